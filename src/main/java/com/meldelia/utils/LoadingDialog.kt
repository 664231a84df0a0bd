/*
 * Dialog whose title can be set before or after it is first shown: the setter stores the text and
 * writes it to the view only once onCreate has set the content, and onCreate copies the stored
 * title in.
 */
package com.meldelia.utils

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Window
import android.widget.TextView
import com.meldelia.R

/**
 * Progress dialog with a title, shown while a web call runs.
 */
class LoadingDialog(mContext: Context, themeResId: Int = 0) : Dialog(mContext, themeResId) {

    // the title view exists once the dialog is created (first show)
    private var isContentSet = false

    /**
     * The JVM setter name is changed so that it does not clash with the setDialogTitle function
     * below.
     */
    @set:JvmName("changeDialogTitle")
    var dialogTitle: String = "Loading..."
        set(value) {
            field = value
            if (isContentSet) findViewById<TextView>(R.id.tv_loading_dialog_title).text = value
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.loading_dialog_layout)
        isContentSet = true
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // Back and outside taps do not dismiss it; callers must hide it themselves.
        setCancelable(false)
        setCanceledOnTouchOutside(false)
        findViewById<TextView>(R.id.tv_loading_dialog_title).text = dialogTitle
    }

    fun setDialogTitle(title: String) {
        dialogTitle = title
    }
}
