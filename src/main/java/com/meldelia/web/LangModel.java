/*
 * Holds a Gson-parsed JSON response that carries two arrays of language entries, under
 * su_res_language and su_res_language_left. Gson maps each array element onto the inner
 * SuResLanguage class through its @SerializedName keys. Values are set only by Gson or the
 * setters, and nothing here computes or checks them.
 */
package com.meldelia.web;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class LangModel {

    @SerializedName("su_res_language")
    @Expose
    private List<SuResLanguage> suResLanguage = null;

    /**
     * Uses the same element type as suResLanguage, so both arrays are read with identical entry
     * keys.
     */
    @SerializedName("su_res_language_left")
    @Expose
    private List<SuResLanguage> suLeftMenu = null;


    public List<SuResLanguage> getSuResLanguage() {
        return suResLanguage;
    }

    public void setSuResLanguage(List<SuResLanguage> suResLanguage) {
        this.suResLanguage = suResLanguage;
    }

    public List<SuResLanguage> getSuLeftMenu() {
        return suLeftMenu;
    }

    public void setSuLeftMenu(List<SuResLanguage> suLeftMenu) {
        this.suLeftMenu = suLeftMenu;
    }

    /**
     * This is a non-static inner class, so code that creates one directly needs an enclosing
     * LangModel, as in outer.new SuResLanguage().
     */
    public class SuResLanguage {

        @SerializedName("id")
        @Expose
        private Integer id;
        @SerializedName("lang_code")
        @Expose
        private String langCode;
        @SerializedName("lang_key")
        @Expose
        private String langKey;
        @SerializedName("lang_value")
        @Expose
        private String langValue;
        @SerializedName("added_on")
        @Expose
        private String addedOn;
        /**
         * Declared as Object, so Gson picks the runtime type from the JSON value: null stays null,
         * a string becomes String and a number becomes Double.
         */
        @SerializedName("modified_on")
        @Expose
        private Object modifiedOn;
        @SerializedName("company_code")
        @Expose
        private String companyCode;
        /**
         * Boxed, so an absent is_default stays null; unboxing it unchecked throws
         * NullPointerException.
         */
        @SerializedName("is_default")
        @Expose
        private Integer isDefault;

        public Integer getId() {
            return id;
        }

        public void setId(Integer id) {
            this.id = id;
        }

        public String getLangCode() {
            return langCode;
        }

        public void setLangCode(String langCode) {
            this.langCode = langCode;
        }

        public String getLangKey() {
            return langKey;
        }

        public void setLangKey(String langKey) {
            this.langKey = langKey;
        }

        public String getLangValue() {
            return langValue;
        }

        public void setLangValue(String langValue) {
            this.langValue = langValue;
        }

        public String getAddedOn() {
            return addedOn;
        }

        public void setAddedOn(String addedOn) {
            this.addedOn = addedOn;
        }

        public Object getModifiedOn() {
            return modifiedOn;
        }

        public void setModifiedOn(Object modifiedOn) {
            this.modifiedOn = modifiedOn;
        }

        public String getCompanyCode() {
            return companyCode;
        }

        public void setCompanyCode(String companyCode) {
            this.companyCode = companyCode;
        }

        public Integer getIsDefault() {
            return isDefault;
        }

        public void setIsDefault(Integer isDefault) {
            this.isDefault = isDefault;
        }

    }

}
