/*
 * Builds a new dialog on each call that fills the screen over a transparent background, loads the
 * URL into its image with Glide, and closes on the close text, Back, or a tap outside.
 */
package com.meldelia.utils

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import com.meldelia.R
import com.bumptech.glide.Glide

/**
 * Full screen pop-up that shows one image from its URL.
 */
class ImagePopScreen(var mContext: Context) {

    fun openDialogImageShow(imageUrl: String) {
        val dialog = Dialog(mContext)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCancelable(true)
        dialog.setCanceledOnTouchOutside(true)
        dialog.setContentView(R.layout.image_pop_screen_layout)
        // The transparent background replaces the default dialog frame, and MATCH_PARENT stretches
        // the window across the whole screen.
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.window!!.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)

        Glide.with(mContext)
            .load(imageUrl)
            .into(dialog.findViewById<ImageView>(R.id.iv_image_pop_screen))

        dialog.findViewById<TextView>(R.id.tv_image_pop_screen_close).setOnClickListener {
            dialog.dismiss()
        }
        dialog.show()
    }
}
