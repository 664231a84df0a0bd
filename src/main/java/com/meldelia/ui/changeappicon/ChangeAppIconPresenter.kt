/*
 * Works out which launcher name belongs to the stored company code and hands the view that name
 * plus every other launcher name. changeNewLogo is the entry point: it saves three icon flags,
 * asks the view to show its dialog, then runs the lookup. The lookup refills testDisableNames from
 * WebKeys.appIconList, sets activeName from the company code and removes that name from the copy
 * by index. activeName and testDisableNames are only meaningful after a run, and the result
 * reaches the view only through updateNewIcon.
 */
package com.meldelia.ui.changeappicon

import com.meldelia.constants.AdvocatePreference
import com.meldelia.web.WebKeys

import java.util.ArrayList

class ChangeAppIconPresenter(mChangeIconView: ChangeIconView) {
    /**
     * Set on each progreesToChangeIcon run; reading it before the first run throws
     * UninitializedPropertyAccessException.
     */
    lateinit var activeName: String
    /**
     * Working copy of WebKeys.appIconList, in the same order, minus the active launcher name. The
     * view receives this same list object, so if it keeps it, a later run changes it in place.
     */
    private val testDisableNames = ArrayList<String>()
    val mChangeIconView: ChangeIconView = mChangeIconView

    fun setDefualtIcon() {
    }

    fun changeNewLogo() {
        // These flags are written before the icon work starts. is_change_app_icon set to true is
        // what later sends ChangeAppIconActivity's no path to the default-icon screen.
        AdvocatePreference.saveBooleanValue("ischange_icon_final_screen_done", true)
        AdvocatePreference.saveBooleanValue("reset_company_code", false)
        AdvocatePreference.saveBooleanValue("is_change_app_icon", true)
        mChangeIconView.showDialog()
        progreesToChangeIcon()
    }

    private fun progreesToChangeIcon() {

        // Clearing and then refilling makes each run start from the full list, with indices that
        // match WebKeys.appIconList, which removeActiveCompany relies on.
        testDisableNames.clear()
        testDisableNames.addAll(WebKeys.appIconList as List<String>)

        // Yields an empty string when no company code is stored, and that falls through to the
        // else branch.
        val code = AdvocatePreference.getStringValue(WebKeys.GetDesignAPIKeys.COMPANY_CODE.key, "")
        // Each branch sets the launcher name for a company code and removes it from the copy.
        // Codes are compared as exact strings, so a code stored with a leading zero or surrounding
        // spaces matches no branch.
        when (code) {
            "191", "346", "472", "742", "1235", "1562", "2287", "2376", "2537", "2590", "3138", "3233", "3389", "3941", "4380", "5174", "6160", "6172", "6922", "7287", "7401", "7851", "8063", "8501", "9264", "9850" -> {
                activeName = WebKeys.SUNPOWER_LAUNCHER
                removeActiveCompany(activeName)
            }
            "2692" -> {
                activeName = WebKeys.GUARDIAN_PROTECTION_LAUNCHER
                removeActiveCompany(activeName)
            }
            "1817" -> {
                activeName = WebKeys.ARISE_SOLAR_LAUNCHER
                removeActiveCompany(activeName)
            }
            "427" -> {
                activeName = WebKeys.CALSOLAR_LANUCHER
                removeActiveCompany(activeName)
            }
            "5021" -> {
                activeName = WebKeys.DEMO_COMAPANY_LANUCHER
                removeActiveCompany(activeName)
            }
            "9312" -> {
                activeName = WebKeys.BROOKLYN_SOLAR_WORK_LANUCHER
                removeActiveCompany(activeName)
            }
            "4566" -> {
                activeName = WebKeys.ALWAYS_PROTECTED
                removeActiveCompany(activeName)
            }
            "2827" -> {
                activeName = WebKeys.GREEN_POWER_LAUNCHER
                removeActiveCompany(activeName)
            }
            "9990" -> {
                activeName = WebKeys.OBIE_LAUNCHER
                removeActiveCompany(activeName)
            }
            "9332" -> {
                activeName = WebKeys.MIRA_SOL_LAUNCHER
                removeActiveCompany(activeName)
            }
            "4476" -> {
                activeName = WebKeys.ZOETIC_SOLAR
                removeActiveCompany(activeName)
            }
            "1924" -> {
                activeName = WebKeys.USA_SOLAR_INC
                removeActiveCompany(activeName)
            }
            "7372" -> {
                activeName = WebKeys.VMVENTURES
                removeActiveCompany(activeName)
            }
            "8676" -> {
                activeName = WebKeys.POWERCO_SOLAR
                removeActiveCompany(activeName)
            }
            "106" -> {
                activeName = WebKeys.EDGEENERGY
                removeActiveCompany(activeName)
            }
            "2357" -> {
                activeName = WebKeys.SOUTH_TEXAS_SOLAR
                removeActiveCompany(activeName)
            }
            "5185" -> {
                activeName = WebKeys.VINYASUN
                removeActiveCompany(activeName)
            }
            "7174" -> {
                activeName = WebKeys.CAROLINA_ENERGY_CONSERVATION
                removeActiveCompany(activeName)
            }
            "8900" -> {
                activeName = WebKeys.FLEX_ADVISERS_LANUCHER
                removeActiveCompany(activeName)
            }
            "1004" -> {
                activeName = WebKeys.AZSUN_LAUNCHER
                removeActiveCompany(activeName)
            }
            "6061" -> {
                activeName = WebKeys.PELICAN_WATER_SYSTEMS
                removeActiveCompany(activeName)
            }
            "4545" -> {
                activeName = WebKeys.EN_VISION_LAUNCHER
                removeActiveCompany(activeName)
            }
            "5220" -> {
                activeName = WebKeys.UNIVERSAL_SOLAR_DIRECT
                removeActiveCompany(activeName)
            }
            "1012" -> {
                activeName = WebKeys.SOLAROO
                removeActiveCompany(activeName)
            }
            else -> {
                // Any unlisted code, including the empty default, gets the default launcher name.
                activeName = WebKeys.DEFAULT_LAUNCHER
                removeActiveCompany(activeName)
            }
        }
        // The view gets the chosen name and every other name in list order; for example, list [A,
        // B, C] with B active gives [A, C].
        mChangeIconView.updateNewIcon(activeName, testDisableNames)
    }

    /**
     * Scans WebKeys.appIconList for the name and deletes the same index from testDisableNames.
     * This works because the copy was just refilled in the same order. For example, with
     * appIconList [A, B, C] and activeName B, the name matches at index 1 and removeAt(1) leaves
     * [A, C]. A name that is not in the list removes nothing.
     */
    private fun removeActiveCompany(activeName: String) {
        for (i in WebKeys.appIconList.indices) {
            if (WebKeys.appIconList[i] == activeName)
                testDisableNames.removeAt(i)
        }
    }
}
