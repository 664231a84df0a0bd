/*
 * Builds and shows a dialog with six single-digit fields for a code sent to a given phone number,
 * and passes the user's actions to an IPhoneNumberVerification callback. Text watchers move focus
 * forward once a field gets text, and the shared onKey handler moves focus back when delete is
 * pressed in an empty field. The six field properties are set inside openDialogView, so onKey only
 * works after that method has run. The verify button joins the digits into one code, while the
 * close and resend buttons hand the dialog itself to the callback.
 */
package com.meldelia.utils

import android.app.Dialog
import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Toast

import com.meldelia.R
import com.meldelia.interfaces.IPhoneNumberVerification
import kotlinx.android.synthetic.main.one_time_password_verification_layout.*
import android.widget.EditText

class OneTimePasswordDialog(var mContext: Context) : View.OnKeyListener {
    /**
     * Set to the current dialog's views on each openDialogView call; because it is lateinit,
     * reading it before the first call throws.
     */
    private lateinit var edFirstDigit: EditText
    private lateinit var edSecondDigit: EditText
    private lateinit var edThirdDigit: EditText
    private lateinit var edFourthDigit: EditText
    private lateinit var edFifthDigit: EditText
    private lateinit var edSixthDigit: EditText

    fun openDialogView(phoneNumber: String, onIPhoneNumberVerification: IPhoneNumberVerification) {
        // A new Dialog is built on every call and passed to each callback, so the caller decides
        // when to dismiss it.
        val dialog = Dialog(mContext)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.one_time_password_verification_layout)
        dialog.setCanceledOnTouchOutside(false)
        // With no window background, only the layout's own drawing shows; the window fills the
        // width and wraps the content's height.
        dialog.window?.setBackgroundDrawable(null)
        dialog.window?.setDimAmount(0.2f)
        dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)


        dialog.iv_close.setOnClickListener {
            dialog.dismiss()
        }

        dialog.tv_dialog_title.text = "Please enter verification code sent \n On: "+phoneNumber

        /*Enter OTP And Verify*/
        edFirstDigit = dialog.ed_first_digit
        edSecondDigit = dialog.ed_two_digit
        edThirdDigit = dialog.ed_third_digit
        edFourthDigit = dialog.ed_four_digit
        edFifthDigit = dialog.ed_five_digit
        edSixthDigit = dialog.ed_six_digit

        // Listeners are added only after all six fields are assigned, because the watchers and
        // onKey read those fields.
        dialog.ed_first_digit.addTextChangedListener(OtpFirstDigitWatcher(dialog))
        // This watcher moves focus to the third field as soon as the second one holds non-blank
        // text.
        dialog.ed_two_digit.addTextChangedListener(OtpSecondDigitWatcher(dialog))

        // Digits three to five share this forward step: non-blank text in the field moves focus to
        // the next field. The sixth field has no watcher, so focus stays on it.
        edThirdDigit.addTextChangedListener(object :TextWatcher{
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

                if (edThirdDigit.text.toString().trim().isNotEmpty()){
                    edFourthDigit.requestFocus()
                }
            }

            override fun afterTextChanged(s: Editable?) {

            }

        })

        edFourthDigit.addTextChangedListener(object :TextWatcher{
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

                if (edFourthDigit.text.toString().trim().isNotEmpty()){
                    edFifthDigit.requestFocus()
                }
            }

            override fun afterTextChanged(s: Editable?) {

            }

        })

        edFifthDigit.addTextChangedListener(object :TextWatcher{
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

                if (edFifthDigit.text.toString().trim().isNotEmpty()){
                    edSixthDigit.requestFocus()
                }
            }

            override fun afterTextChanged(s: Editable?) {

            }

        })

        // Back-navigation on delete is wired for fields two to six only; the first field has no
        // earlier field to return to.
        edThirdDigit.setOnKeyListener(this)
        edSecondDigit.setOnKeyListener(this)
        edFourthDigit.setOnKeyListener(this)
        edFifthDigit.setOnKeyListener(this)
        edSixthDigit.setOnKeyListener(this)

        dialog.btn_verify_otp.setOnClickListener {
            if (edFirstDigit.text.toString().isNotEmpty() && edSecondDigit.text.toString().isNotEmpty() && edThirdDigit.text.toString().isNotEmpty()
                && edFourthDigit.text.toString().isNotEmpty() && edFifthDigit.text.toString().isNotEmpty() && edSixthDigit.text.toString().isNotEmpty()) {
                // The digits are joined in field order, so 1, 2, 3, 4, 5 and 6 become "123456".
                // The dialog stays open here, and the callback gets it along with the code.
                onIPhoneNumberVerification.onVerifyCode(StringBuilder().append(edFirstDigit.text).append(edSecondDigit.text).append(edThirdDigit.text)
                    .append(edFourthDigit.text).append(edFifthDigit.text).append(edSixthDigit.text).toString(), dialog)
            }else{
                // A toast is shown if any of the six fields is empty, and no code is sent.
                Toast.makeText(mContext,"Enter Verification Code", Toast.LENGTH_SHORT).show()
            }
        }

        // This replaces the dismiss-only listener set earlier, so the close icon now only calls
        // onClose, and the callback must dismiss the dialog itself.
        dialog.iv_close.setOnClickListener {
            onIPhoneNumberVerification.onClose(dialog)
        }

        dialog.btn_resend_code.setOnClickListener {
            onIPhoneNumberVerification.onReSendCode(dialog)
        }

        dialog.show()
    }

    /**
     * The listener is shared by fields two to six and tells them apart by view id. Delete on an
     * empty field moves focus to the previous field; for example, delete in an empty fifth field
     * focuses the fourth.
     */
    override fun onKey(v: View?, keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_DEL){
            when(v?.id){
                com.SixtyFourRoofing.sixtyfourroofing.R.id.ed_two_digit->{
                    if (edSecondDigit.text.toString().trim().isEmpty()){
                        edFirstDigit.requestFocus()
                    }
                }
                com.SixtyFourRoofing.sixtyfourroofing.R.id.ed_third_digit ->{
                    if (edThirdDigit.text.toString().trim().isEmpty()){
                        edSecondDigit.requestFocus()
                    }
                }
                com.SixtyFourRoofing.sixtyfourroofing.R.id.ed_four_digit ->{
                    if (edFourthDigit.text.toString().trim().isEmpty()){
                        edThirdDigit.requestFocus()
                    }
                }
                com.SixtyFourRoofing.sixtyfourroofing.R.id.ed_five_digit ->{
                    if (edFifthDigit.text.toString().trim().isEmpty()){
                        edFourthDigit.requestFocus()
                    }
                }
                com.SixtyFourRoofing.sixtyfourroofing.R.id.ed_six_digit ->{
                    if (edSixthDigit.text.toString().trim().isEmpty()){
                        edFifthDigit.requestFocus()
                    }
                }
            }
        }
        // Returning false leaves the key event unconsumed, so the focused field still handles the
        // delete normally.
        return false
    }
}
