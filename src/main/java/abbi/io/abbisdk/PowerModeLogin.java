/*
 * Runs the PowerMode sign-in flow: register() opens a login dialog, and its submit sends the
 * credentials through PromotionApi.getPowerModeLogin. The response is routed either to the MFA
 * path or to handleLoginSuccess. The MFA path decodes a reference id from the response, stores it
 * as a linked promotion and shows a code dialog; the entered code goes through the same login call
 * with the app token. Success records a pm_start event and then either applies simulate data or
 * navigates to IntegrationScreen. A failure shows an error dialog whose OK reopens the login or
 * MFA dialog, and cancelling either dialog returns to PowerModeEntry.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

/**
 * Controller for the PowerMode "login" screen — the form the PowerMode tester
 * uses to sign in with their account. It shows the login dialog, submits the
 * entered credentials to the backend, and on success either applies the
 * simulate data or opens the integration screen. If the response indicates a
 * multi-factor-auth (MFA) challenge, it shows the MFA dialog instead and
 * completes login once the code is verified. It also records the PowerMode
 * session start event.
 */
public class PowerModeLogin extends BaseCampaign {

    public PowerModeLogin(PowerModeSession activity) {
        super(activity);
    }


    /**
    * This method creates the login json for the PM screen
    * @param username - the username entered from pop-up
    * @param password - the password entered from pop-up
    */
    private JSONObject buildLoginPayload(String username, String password) {
        // Starts from the SDK's base JSON and adds the credentials to it. The session key is
        // generated here and saved to the store before the request, so the value sent as
        // x-abbi-key matches the stored one. Any exception turns the whole payload into null,
        // which sendLogin passes on unchanged.
        JSONObject payload = SdkManager.getInstance().toJson();
        try {
            String sessionKey = ViewUtils.encodeSessionInfo();
            sdk.getStore().setSessionKey(sessionKey);
            payload.put("username", username);
            payload.put("password", password);
            payload.put("system_name", "Android");
            payload.put("x-abbi-key", sessionKey);
        } catch (Exception e) {
            Logger.logDebug("parsing error. message: %s", e.getMessage());
            payload = null;
        }
        return payload;
    }

    /**
   * This method creates login pop-up for the PM screen
   * @param callback - receives the submitted credentials or the cancel
   */
    private void showLoginDialog(final PowerModeDialogs.DialogCallback callback) {
        // The username field is prefilled from the WalkMeUser/POWER_MODE_USERNAME default, which
        // sendLogin overwrites with every submitted username, so the last name tried reappears the
        // next time the dialog opens.
        final EditText etUsername = PowerModeDialogs.createInputField(PromoStore.getInstance().getDefaultString("WalkMeUser",
                "POWER_MODE_USERNAME"),"Username", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        final EditText etPassword = PowerModeDialogs.createInputField(null,"Password", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        AlertDialog.Builder builder = PowerModeDialogs.buildLoginDialog(etUsername,etPassword);
        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        // The dialog is shown before its buttons are fetched, because AlertDialog only has its
        // buttons once it has been shown; tapping outside does not close it.
        dialog.show();
        styleDialog(dialog);
        //Handle Submit button
        final Button loginButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        loginButton.setTextColor(Color.parseColor(UiConstants.mediumGrayColor));
        // Login starts disabled and grey; the text watcher below enables it only when both fields
        // are non-empty.
        loginButton.setEnabled(false);
        // A listener set on the button itself replaces AlertDialog's own click handling, which
        // would otherwise dismiss the dialog automatically, so this handler dismisses it
        // explicitly before handing the raw field texts to the callback.
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                dismissAllCampaigns();
                callback.onSubmit(etUsername.getText().toString(), etPassword.getText().toString());
            }
        });
        //manage text edit field and configures the style of login button
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // One watcher serves both fields and re-checks both on every edit. For example,
                // typing in both fields and then clearing the password disables the button again,
                // even though the username is still filled.
                if(!etUsername.getText().toString().equals("") && !etPassword.getText().toString().equals("")){
                    loginButton.setEnabled(true);
                    loginButton.setTextColor(Color.parseColor(UiConstants.primaryColor));
                }else{
                    loginButton.setEnabled(false);
                    loginButton.setTextColor(Color.parseColor(UiConstants.mediumGrayColor));
                }
            }
        };
        etUsername.addTextChangedListener(textWatcher);
        etPassword.addTextChangedListener(textWatcher);
        //Handle Cancel button
        Button cancelButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        cancelButton.setTextColor(Color.parseColor(UiConstants.secondaryTextColor));
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Cancel reports a pm_action event with origin login and then calls onConfirm,
                    // which in startLoginFlow navigates back to PowerModeEntry. A failure while
                    // building the event is only logged and does not stop the dialog from closing.
                    JSONObject payload = new JSONObject();
                    payload.put("action", "cancel_pm_menu");
                    payload.put("origin", "login");
                    PowerModeEventTracker.getInstance().sendEvent("pm_action", sdk, payload);
                } catch (Exception e) {
                    Logger.logError(e.getMessage());
                }
                callback.onConfirm();
                dialog.dismiss();
            }
        });
    }

    /**
   * Shows the MFA login error, then the MFA dialog again
   * @param message - error message
   */
    private void showMfaError(String message) {
        Activity activity = EventManager.getInstance().getCurrentActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity,UiConstants.alertDialogTheme);
        builder.setTitle("Failed to Login");
        // An empty error message falls back to Please try again. OK reopens the MFA code dialog,
        // so a wrong code can be retried without logging in again.
        builder.setMessage(message.isEmpty() ? "Please try again" : message);
        builder.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        showMfaDialog();
                    }
                });

        // The dialog is posted to the main looper so that it is shown on the UI thread, whichever
        // thread reports the MFA error.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                showStyledDialog(builder);
            }
        });
    }

    private void sendLogin(String username, String password, PromotionApi.CaptureCallback cb) {
        // The username is remembered before the request is sent, so it is kept even when the login
        // fails.
        PromoStore.getInstance().putDefaultValue("WalkMeUser","POWER_MODE_USERNAME",username);
        PromotionApi api = new PromotionApi();
        // The loader stays up while the request runs; the error paths in startLoginFlow and
        // verifyMfaCode are the ones that remove it.
        addLoaderFragment();
        // The first login call passes null as the third argument, whereas verifyMfaCode passes the
        // stored app token in that position.
        api.getPowerModeLogin(buildLoginPayload(username, password), cb, null);
    }

    private void handleLoginSuccess(JSONObject json) {
        try {
            PowerModeEventTracker.getInstance().sendEvent("pm_start", sdk, null);
            // The login time is written into the response object itself, so it travels with the
            // json to applySimulateData or to IntegrationScreen.
            json.put("login_time", System.currentTimeMillis());
            // A user object without sdk, or an sdk object whose is_integrated is true or absent,
            // applies the simulate data. Only is_integrated false opens IntegrationScreen with its
            // integration_url, for example {user:{sdk:{is_integrated:false}}}. A response with no
            // user object throws on the null result, and the catch block applies the simulate data
            // instead.
            JSONObject integration = json.optJSONObject("user").optJSONObject("sdk");
            boolean isSimulate = integration == null || integration.optBoolean("is_integrated", true);
            if(isSimulate) {
                applySimulateData(json);
            } else{
                navigateTo(new IntegrationScreen(sdk, integration.optString("integration_url"),json));
            }
        } catch (Exception e) {
            applySimulateData(json);
            Logger.logError(e.getMessage());
        }
    }

    private void verifyMfaCode(int code){
        // Without an sdk, no request is sent and nothing is shown to the user.
        if(sdk == null)
            return;
        PromotionApi api = new PromotionApi();
        // The code goes through the same login endpoint as the credentials. A result goes straight
        // to handleLoginSuccess without another MFA check, while an error removes the loader and
        // reopens the MFA dialog through showMfaError.
        api.getPowerModeLogin(buildMfaPayload(code), new PromotionApi.CaptureCallback() {
            @Override
            public void onError(Error error) {
                removeLoaderFragment();
                Logger.logDebug("content promotion of id returned empty.");
                showMfaError(error.getMessage());
            }

            @Override
            public void onResult(JSONObject result) {
                handleLoginSuccess(result);
            }
        },sdk.getStore().getAppToken());
    }

    private void showLoginError(String message){
        Activity activity = EventManager.getInstance().getCurrentActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity,UiConstants.alertDialogTheme);
        builder.setTitle("Failed to Login");
        builder.setMessage(message.isEmpty() ? "Please try again" : message);
        builder.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // OK restarts the whole login flow with a fresh dialog, whose username
                        // field is prefilled with the name that was just tried.
                        startLoginFlow();
                    }
                });
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                showStyledDialog(builder);
            }
        });
    }

    private JSONObject buildMfaPayload(int code){
        JSONObject payload = SdkManager.getInstance().toJson();
        try {
            payload.put("code", code);
            // The MFA payload carries the stored API key as x-abbi-key, rather than the session
            // key generated for the first login.
            payload.put("x-abbi-key", sdk.getStore().getApiKey());
        } catch (Exception e) {
            Logger.logDebug("parsing error. message: %s", e.getMessage());
            payload = null;
        }
        return payload;
    }

    private void startLoginFlow(){
        // onConfirm is the Cancel path of the login dialog, and onSubmit is the Login path.
        showLoginDialog(new PowerModeDialogs.DialogCallback() {
            @Override
            public void onConfirm()
            {
                PowerModeEntry powerModeEntry = new PowerModeEntry(sdk);
                navigateTo(powerModeEntry);
            }

            @Override
            public void onSubmit(String username, String password) {
                dismissAllCampaigns();
                sendLogin(username, password, new PromotionApi.CaptureCallback() {
                    @Override
                    public void onError(final Error error) {
                        // Errors are moved to the main thread before the loader is removed and the
                        // error dialog is shown.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                Logger.logDebug("login onLoginErrorResponse");
                                removeLoaderFragment();
                                showLoginError(error.getMessage());
                            }
                        });
                    }

                    @Override
                    public void onResult(JSONObject result) {
                        Logger.logDebug("login onLoginSuccessfulResponse");
                        handleLoginResponse(result);
                    }
                });
            }
        });
    }

    private void handleLoginResponse(JSONObject json){
        try {
            if (json != null) {
                String mfa = json.optString("mfa");
                // optString gives an empty string for a missing mfa key, so only a value
                // containing the substring MFA takes the MFA branch. A null json does nothing.
                if (mfa != null && mfa.contains("MFA")) {
                    handleLinkedPromotion(json);
                } else {
                    handleLoginSuccess(json);
                }
            }
        } catch (Exception e) {
            Logger.logError("===ERR handleLoginSuccessful " + e.getLocalizedMessage());
        }
    }

    private void showMfaDialog(){
        Activity activity = EventManager.getInstance().getCurrentActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity,UiConstants.alertDialogTheme);
        builder.setTitle("Multi Factor Authentication");
        // The dialog content is built by hand: a padded vertical layout holds the instruction text
        // and a number-only input tinted with the primary color.
        final LinearLayout canvas = new LinearLayout(activity);
        int padding = ViewUtils.dp(24);
        canvas.setPadding(padding,0,padding,ViewUtils.dp(8));
        canvas.setOrientation(LinearLayout.VERTICAL);
        TextView textView = new TextView(activity);
        textView.setTextSize(15.f);
        textView.setLineSpacing(1.f,1.f);
        textView.setText("Enter the 6-digit MFA code from your Google Authenticator");
        LinearLayout layout2 = new LinearLayout(activity);
        layout2.setPadding(4,20,0,20);
        layout2.addView(textView);
        canvas.addView(layout2);

        final EditText input = new EditText(activity);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        canvas.addView(input);
        final int color = Color.GRAY;
        ViewUtils.tintField(input, color);
        input.getBackground().mutate().setColorFilter(Color.parseColor(UiConstants.primaryColor), PorterDuff.Mode.SRC_ATOP);
        builder.setView(canvas);
        builder.setPositiveButton("LOGIN", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // An empty field skips verification; a non-empty one is parsed to an int and sent
                // for verification before the dialog closes.
                if (!input.getText().toString().isEmpty()) {
                    verifyMfaCode(Integer.parseInt(input.getText().toString()));
                    dialog.dismiss();
                }
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Cancel reports origin mfa_login, removes the loader still shown from the first
                // login request, and returns to PowerModeEntry.
                try {
                    JSONObject payload = new JSONObject();
                    payload.put("action", "cancel_pm_menu");
                    payload.put("origin", "mfa_login");
                    PowerModeEventTracker.getInstance().sendEvent("pm_action", sdk, payload);
                } catch (Exception e) {
                    Logger.logError(e.getMessage());
                }
                removeLoaderFragment();
                dialog.dismiss();
                navigateTo(new PowerModeEntry(sdk));
            }
        });

        showStyledDialog(builder);
    }

    private void handleLinkedPromotion(JSONObject json) {
        try {
            // The b64 field is Base64-decoded and read as UTF-8 into a reference id, which is
            // stored as a linked promotion before the MFA dialog opens. If decoding fails, the
            // error is logged and no MFA dialog is shown.
            byte[] valueDecoded = Base64.decode(json.optString("b64").getBytes(), Base64.DEFAULT);
            String referenceId = new String(valueDecoded, "UTF-8");
            sdk.getStore().addLinkedPromotion(referenceId);
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
		   showMfaDialog();
                }
            });
        } catch (Exception e) {
            Logger.logDebug("===ERR handleLinkedPromotions add linked promotion " + e.getLocalizedMessage(), PowerModeLogin.class.getName(), Log.ERROR);
        }
    }


    @Override
    public void register() {
        super.register();
        // Registering this controller opens the login dialog at once.
        startLoginFlow();
    }

    @Override
    public void unregister() {
        super.unregister();
    }
}
