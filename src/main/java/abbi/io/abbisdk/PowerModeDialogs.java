/*
 * Builds the Power Mode login and progress dialog contents in code, creating every view against
 * the activity that EventManager reports as current. createInputField makes the styled EditText
 * fields that buildLoginDialog then stacks as its two inputs. Both dialog builders return an
 * AlertDialog.Builder rather than a dialog, so creating, showing and setting any other button
 * handlers is left to the caller.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Builders for the Power Mode login and progress dialogs.
 */
public class PowerModeDialogs {

    /**
     * Builds the login dialog around the given input fields.
     *
     * @return A builder
     */
    public static AlertDialog.Builder buildLoginDialog(EditText labelInput, EditText valueInput) {
        final Activity activity = EventManager.getInstance().getCurrentActivity();

        // create vertical layout
        LinearLayout verticalLayout = new LinearLayout(activity);
        // Padding is 24dp left, 20dp right, 8dp bottom and none on top, each converted with
        // dpToPx.
        verticalLayout.setPadding(ViewUtils.dpToPx(24), 0, ViewUtils.dpToPx(20),
                ViewUtils.dpToPx(8));
        verticalLayout.setOrientation(LinearLayout.VERTICAL);

        // create dialog's title
        final TextView dialogTitle = new TextView(activity);
        dialogTitle.setTextSize(15);
        dialogTitle.setLineSpacing(1, 1);
        // The leading newline puts a blank line above the two-line prompt.
        dialogTitle.setText("\nLogin with your Acme credentials\n" +
                "to activate Power Mode");
        dialogTitle.setTextColor(Color.BLACK);

        // add title to vertical layout
        LinearLayout titleContainer = new LinearLayout(activity);
        // The 60 bottom padding is in raw pixels and is not passed through dpToPx.
        titleContainer.setPadding(ViewUtils.dpToPx(1), 0, 0, 60);
        titleContainer.setOrientation(LinearLayout.VERTICAL);
        titleContainer.addView(dialogTitle);
        verticalLayout.addView(titleContainer);

        // create container for the first input
        LinearLayout horizontalLayout = new LinearLayout(activity);
        horizontalLayout.setPadding(0, 0, 0, ViewUtils.dpToPx(8));
        horizontalLayout.setOrientation(LinearLayout.VERTICAL);

        // add label input to layout
        horizontalLayout.addView(labelInput);
        verticalLayout.addView(horizontalLayout);

        // add input to layout
        verticalLayout.addView(valueInput);
        // Only the value field is tinted here; fields made by createInputField are already tinted
        // gray there.
        ViewUtils.tintEditText(valueInput, Color.GRAY);

        // assemble the dialog
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity, UiConstants.alertDialogTheme);
        alertDialog.setView(verticalLayout);
        // The LOGIN and Cancel handlers are empty, but an AlertDialog button still dismisses the
        // dialog when clicked. Callers can set their own listeners on the builder before creating
        // the dialog.
        alertDialog.setPositiveButton("LOGIN", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        return alertDialog;
    }

    /**
     * Lays out a centered column with the logo on top and, below it, the given title and progress
     * bar side by side, 70px under the logo.
     */
    public static AlertDialog.Builder buildProgressDialog(TextView title, ProgressBar progress) {
        final Activity activity = EventManager.getInstance().getCurrentActivity();

        // create container layout
        LinearLayout container = new LinearLayout(activity);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams.gravity = Gravity.CENTER;
        container.setLayoutParams(layoutParams);
        container.setPadding(100, 100, 100, 100);
        container.setOrientation(LinearLayout.VERTICAL);

        // create logo
        LinearLayout.LayoutParams logoLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        logoLayoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        ImageView logo = ViewUtils.createImageView(0, ImagePaths.logoTitleImage, logoLayoutParams, activity);

        // create title.loading...
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        titleParams.topMargin = 70;
        LinearLayout herizontalLayout = new LinearLayout(activity);
        herizontalLayout.setOrientation(LinearLayout.HORIZONTAL);
        herizontalLayout.setLayoutParams(titleParams);
        title.setTextSize(18);
        title.setLineSpacing(1, 1);
        title.setTextColor(Color.BLACK);

        // A view can have only one parent, and addView throws IllegalStateException if it already
        // has one. The title and bar are therefore detached from any earlier layout, which lets
        // the same two views be reused across repeated builds.
        if (title.getParent() != null) {
            (((ViewGroup) title.getParent())).removeView(title);
        }
        if (progress.getParent() != null) {
            (((ViewGroup) progress.getParent())).removeView(progress);
        }

        herizontalLayout.addView(title);
        herizontalLayout.addView(progress);


        container.addView(logo);
        container.addView(herizontalLayout);

        // assemble the dialog
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity, UiConstants.alertDialogTheme);
        alertDialog.setView(container);
        return alertDialog;
    }

    /**
     * Creates a gray-tinted EditText of the given input type. A null or empty content leaves the
     * field empty, so only the hint shows. Errors while setting the hint or text are logged, and
     * the field is still returned.
     */
    public static EditText createInputField(String content, String hint, int type) {
        Activity activity = EventManager.getInstance().getCurrentActivity();
        EditText input = new EditText(activity);
        input.setInputType(type);
        input.setTextColor(Color.BLACK);
        input.setHintTextColor(Color.GRAY);
        try {
            input.setHint(hint);
            if (!TextUtils.isEmpty(content)) {
                input.setText(content);
            }
        } catch (Exception e) {
            Logger.logError(e.toString());
        }


        // mutate() gives this field its own background drawable state, so the color filter doesn't
        // spread to other EditTexts sharing the same drawable.
        input.getBackground().mutate().setColorFilter(Color.parseColor(UiConstants.hintColor), PorterDuff.Mode.SRC_ATOP);
        // The underline switches to the accent color while focused and back to the hint color when
        // focus leaves.
        input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    v.getBackground().mutate().setColorFilter(Color.parseColor(UiConstants.accentColor), PorterDuff.Mode.SRC_ATOP);
                } else {
                    v.getBackground().mutate().setColorFilter(Color.parseColor(UiConstants.hintColor), PorterDuff.Mode.SRC_ATOP);
                }
            }
        });
        ViewUtils.tintEditText(input, Color.GRAY);
        return input;
    }

    public interface DialogCallback {
        void onConfirm();
        void onSubmit(String userName, String password);
    }
}
