/*
 * Shows a searchable product list built from the shared WebKeys.productTierList and lets the user
 * pick one to start adding a lead. Each search-box change rebuilds the RecyclerView adapter with
 * either the full list or a case-insensitive name match. Tapping a product stores it in
 * WebKeys.selectedProduct and asks for confirmation. Confirming sets WebKeys.ACTION to "ADD_LEAD"
 * and opens AddLeadActivity. A "FINISH_ACTIVITY" broadcast, registered in init and unregistered in
 * onDestroy, closes the screen.
 */
package com.meldelia.ui.product

import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.meldelia.R
import com.meldelia.baseclass.BaseActivity
import com.meldelia.constants.AdvocatePreference
import com.meldelia.database.DBHelper
import com.meldelia.interfaces.IDialogInterface
import com.meldelia.interfaces.onProductSelectionListener
import com.meldelia.model.ProductTierResult
import com.meldelia.ui.leadsdetails.AddLeadActivity
import com.meldelia.utils.AppConstants
import com.meldelia.utils.ComponentColor
import com.meldelia.utils.ConfirmationDialog
import com.meldelia.web.WebKeys

class ProductListActivity : BaseActivity(), onProductSelectionListener,
    IDialogInterface {
    /**
     * Holds the latest search result; each filter run replaces it with a fresh ArrayList, which is
     * why the loop can cast it to ArrayList and add to it.
     */
    var filterProductList: List<ProductTierResult> = ArrayList()
    /**
     * Either "1" or "0", passed to every ProductListAdapter; being lateinit, it must be assigned
     * before the first setProductAdapter call in init.
     */
    private lateinit var listShow: String
    override fun init() {

        /* Set Toolbar Color Theme to Navigation Bar*/
        ComponentColor.setNavigationBarTheme(
            findViewById<View>(R.id.il_product_list),
            1,
            this,
            findViewById<ImageView>(R.id.iv_sales_reps_main_background)
        )

        ComponentColor.setNavigationRightSideView(findViewById<View>(R.id.il_product_list), true)

        // The same "isProductListShow" extra picks the title key and its fallback text here and
        // sets listShow below; a missing extra counts as false.
        val isLeftProductList = intent.getBooleanExtra("isProductListShow", false)

        // DBHelper supplies a per-company title, with "Product List" or "Products" given as the
        // default text.
        findViewById<View>(R.id.il_product_list).findViewById<TextView>(R.id.textTitle).text = if (isLeftProductList) {
            val mTitle = DBHelper.getTitleName(
                "left_product_list",
                mCompanyCode,
                "Product List"
            )
            mTitle
        } else {
            val mTitle = DBHelper.getTitleName(
                "scr_title_select_product",
                mCompanyCode,
                "Products"
            )
            mTitle
        }

        findViewById<View>(R.id.il_product_list).findViewById<ImageView>(R.id.imgBack)
            .setOnClickListener {
                finish()
            }


        listShow = if (intent.getBooleanExtra("isProductListShow", false)) {
            "1"
        } else {
            "0"
        }

        // Toolbar background and search text colours come from stored design keys, with an empty
        // string as the default.
        ComponentColor.setBackgroundColor(
            findViewById<RelativeLayout>(R.id.top_search_layout),
            AdvocatePreference.getStringValue(
                WebKeys.GetDesignAPIKeys.APP_TOOLBAR_COLOR.key,
                ""
            )!!
        )


        ComponentColor.setSearchViewTextColor(
            this,
            findViewById<EditText>(R.id.ed_product_list_search),
            AdvocatePreference.getStringValue(
                WebKeys.GetDesignAPIKeys.APP_TOOLBAR_TEXT_COLOR.key, ""
            )!!
        )

        setProductAdapter(WebKeys.productTierList)
        editTextListener()

        // Pairs with unregisterReceiver in onDestroy.
        AppConstants.registerAppReceiver(this, finishBroadcastReceiver, IntentFilter("FINISH_ACTIVITY"))

    }

    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(finishBroadcastReceiver)
    }

    /**
     * Any broadcast with action "FINISH_ACTIVITY" closes this screen.
     */
    private val finishBroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            finish()
        }
    }

    private fun editTextListener() {
        findViewById<EditText>(R.id.ed_product_list_search).addTextChangedListener(object :
            TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            // Null, empty or blank-only text such as "   " restores the full list; any other text
            // is filtered, so clearing the box undoes a search.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (s != null) {
                    if (s.isNotEmpty() && !s.isBlank()) {

                        if (s.isNotEmpty()) {
                            filterProductList = emptyList()
                            filterStringProductList(s)
                        } else {
                            setProductAdapter(WebKeys.productTierList)
                        }

                    } else {
                        setProductAdapter(WebKeys.productTierList)
                    }
                } else {
                    setProductAdapter(WebKeys.productTierList)
                }
            }

            override fun afterTextChanged(s: Editable?) {}
        })
    }

    /**
     * A new layout manager and adapter are built on every call, with this activity as the
     * selection listener and listShow passed through.
     */
    private fun setProductAdapter(mList: List<ProductTierResult>) {
        findViewById<RecyclerView>(R.id.rv_product_list).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.rv_product_list).adapter =
            ProductListAdapter(mList, this, listShow)
    }

    /**
     * The query is trimmed and lowercased before matching, so " Gold " becomes "gold" and matches
     * both "Gold Plan" and "Rose gold".
     */
    private fun filterStringProductList(s: CharSequence?) {
        val query = s.toString().trim().toLowerCase()
        filterProductList = arrayListOf()

        for (product in WebKeys.productTierList) {
            val name = product.product_name.toLowerCase()
            if (name.contains(query)) {
                (filterProductList as ArrayList<ProductTierResult>).add(product)
            }
        }
        setProductAdapter(filterProductList)
    }

    override fun getLayout(): Int = R.layout.activity_product_list

    /**
     * The product is written to the shared WebKeys.selectedProduct before the dialog opens, so it
     * stays set even if the user then cancels.
     */
    override fun onProductSelection(productInfo: ProductTierResult) {


        WebKeys.selectedProduct = productInfo

        ConfirmationDialog(this, 1, this).openDialogForConfirmation(
            "Are you sure," + " You want to continue with " +
                    "\n ${productInfo.product_name}?", "Ok", "Cancel"
        )

    }

    /**
     * Cancelling only closes the dialog; passType is not checked.
     */
    override fun onNoClick(mDialog: Dialog, passType: Int) {
        mDialog.dismiss()
    }

    /**
     * WebKeys.ACTION is set to "ADD_LEAD" before AddLeadActivity starts, and this screen stays on
     * the back stack.
     */
    override fun onYesClick(mDialog: Dialog, passType: Int) {
        mDialog.dismiss()
        WebKeys.ACTION = "ADD_LEAD"
        startActivity(Intent(this, AddLeadActivity::class.java))

    }
}
