/*
 * Shows the terms-and-conditions screen. getLayout supplies the layout, and init styles the
 * navigation bar, sets its title and hides its right-hand text. It also makes the back icon close
 * the activity and fills the body with text read from a stored preference.
 */
package com.meldelia.ui.policies

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.meldelia.R
import com.meldelia.baseclass.BaseActivity
import com.meldelia.constants.AdvocatePreference
import com.meldelia.database.DBHelper
import com.meldelia.utils.ComponentColor
import com.meldelia.web.WebKeys

class TermsAndConditionActivity : BaseActivity() {


    /**
     * init only delegates to applyThemes, so all view setup for this screen happens there.
     */
    override fun init() {
        applyThemes()
    }

    private fun applyThemes() {

        // Styles the bar and the main image through ComponentColor; the literal 1 is passed as it
        // stands.
        ComponentColor.setNavigationBarTheme(
            findViewById<View>(R.id.nl_termsAndCondition),
            1,
            this,
            findViewById<ImageView>(R.id.img_terms_main)
        )


        // Only the title and back icon stay visible on the bar.
        findViewById<View>(R.id.nl_termsAndCondition).findViewById<TextView>(R.id.textRight).visibility =
            View.GONE

        // The title is looked up by the key string and mCompanyCode, with the bundled string
        // resource as the third argument.
        findViewById<View>(R.id.nl_termsAndCondition).findViewById<TextView>(R.id.textTitle).text =
            DBHelper.getTitleName(
                "scr_title_teams_and_conditions",
                mCompanyCode,
                resources.getString(R.string.terms_condition_title)
            )

        findViewById<View>(R.id.nl_termsAndCondition).findViewById<ImageView>(R.id.imgBack)
            .setOnClickListener {
                // finish closes this activity and returns to the screen beneath it in the task.
                finish()
            }

        // The !! throws if the preference lookup returns null.
        ComponentColor.setTextColor(
            findViewById<TextView>(R.id.terms_condition_textview),
            AdvocatePreference.getStringValue(
                WebKeys.DesignAPIKeys.APP_TEXT_COLOR.key,
                ""
            )!!
        )

        // The body text comes from the stored preference, with an empty string as the default.
        findViewById<TextView>(R.id.terms_condition_textview).text =
            AdvocatePreference.getStringValue(
                "franchisee_terms_and_conditions",
                ""
            )


    }

    override fun getLayout(): Int {
        return R.layout.activity_terms_and_condition
    }
}
