/*
 * Screen that loads the company's sales reps through SalesRepPresenter, shows them in a
 * RecyclerView, and remembers the rep the list reports as chosen. The presenter gets this activity
 * as its view together with the shared loading dialog and answers through showSalesRep or
 * showErrorMessage, and both hide the dialog. Next copies the chosen rep into
 * WebKeys.selectedSales and AppConstants.selectedSaleReps, then opens the create account form and
 * closes this screen.
 */
package com.meldelia.ui.salesRep

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.meldelia.R
import com.meldelia.baseclass.BaseActivity
import com.meldelia.constants.AdvocatePreference
import com.meldelia.database.DBHelper
import com.meldelia.interfaces.InternetConnection
import com.meldelia.model.ResultSaleReps
import com.meldelia.ui.createaccount.CreateAccountActivity
import com.meldelia.utils.AppConstants
import com.meldelia.utils.ComponentColor
import com.meldelia.web.WebKeys

/**
 * Lists the company's sales reps (when there is more than one); the chosen one is kept for the
 * new account and the create account form follows.
 */
class SalesRepActivity : BaseActivity(), SalesRepView, InternetConnection {

    private lateinit var salesRepPresenter: SalesRepPresenter
    /**
     * Stays null until onSaleRepsSelection is called; Next refuses to continue while it is null.
     */
    private var selectedSaleRep: ResultSaleReps? = null

    override fun getLayout(): Int {
        return R.layout.activity_sales_rep
    }

    override fun init() {
        salesRepPresenter = SalesRepPresenter(this, mCustomDialog)
        // The title is set before any loading starts, so it is already in place whenever the
        // dialog appears.
        mCustomDialog.setDialogTitle("Getting Sales Rep Information...")

        val navigationLayout = findViewById<View>(R.id.nl_sales_rep)
        ComponentColor.setNavigationBarTheme(navigationLayout, 1, this, findViewById(R.id.iv_sales_rep_background))
        ComponentColor.setNavigationRightSideView(navigationLayout)
        navigationLayout.findViewById<TextView>(R.id.ivAddReferral).visibility = View.INVISIBLE
        navigationLayout.findViewById<TextView>(R.id.textTitle).text =
            DBHelper.getTitleName("scr_title_select_sales_rep", mCompanyCode, "Select Sales Rep")
        navigationLayout.findViewById<ImageView>(R.id.imgBack).setOnClickListener { finish() }

        ComponentColor.setTextColor(
            findViewById(R.id.tv_sales_rep_message),
            AdvocatePreference.getStringValue(WebKeys.DesignAPIKeys.APP_TEXT_COLOR.key, "")!!
        )
        val btnNext = findViewById<Button>(R.id.btn_sales_rep_next)
        ComponentColor.setButtonBorderDrawable(btnNext)
        ComponentColor.setTextColor(btnNext, AdvocatePreference.getStringValue(WebKeys.GetDesignAPIKeys.APP_BUTTON_TEXT_COLOR.key, "")!!)
        btnNext.setOnClickListener { openCreateAccount() }

        // Only the layout manager is set here; the adapter arrives later through showSalesRep.
        findViewById<RecyclerView>(R.id.rv_sales_rep).layoutManager = LinearLayoutManager(this)
        loadSalesRep()
    }

    private fun loadSalesRep() {
        // The list is requested only when AppConstants.isInternetConnected returns true; Retry
        // calls this method again.
        if (AppConstants.isInternetConnected(this, this, findViewById<RelativeLayout>(R.id.rel_sales_rep_main), 0)) {
            salesRepPresenter.loadSaleRepList()
        }
    }

    override fun showSalesRep(salesRepAdapter: SalesRepAdapter) {
        hideDialogCustom()
        findViewById<RecyclerView>(R.id.rv_sales_rep).adapter = salesRepAdapter
    }

    override fun showErrorMessage(errorMessage: String) {
        hideDialogCustom()
        showToast(errorMessage)
    }

    override fun onSaleRepsSelection(resultSaleReps: ResultSaleReps) {
        selectedSaleRep = resultSaleReps
    }

    private fun openCreateAccount() {
        // Copied into a local val so the null check smart casts it for the lines below.
        val saleRep = selectedSaleRep
        if (saleRep == null) {
            showToast("Select Sales Rep")
            return
        }
        WebKeys.selectedSales = saleRep
        AppConstants.selectedSaleReps = saleRep
        startActivity(Intent(this, CreateAccountActivity::class.java).putExtra("accountType", "create"))
        // Finishing removes this screen, so Back from the form does not return to the rep list.
        finish()
    }

    /**
     * Retry from the connection interface reloads the list; the position argument is not used.
     */
    override fun Retry(pos: Int) {
        loadSalesRep()
    }
}
