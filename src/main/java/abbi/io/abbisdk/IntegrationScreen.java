package abbi.io.abbisdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import org.json.JSONObject;

/**
 * Controller for the PowerMode "integration" screen: uploads the app's details (icon, fonts) to the
 * integration url, for an app the editor logs in to before it was integrated, or when the editor asks
 * to sync the app's assets. Afterwards the session goes on with the login answer (if any) to the menu.
 */
public class IntegrationScreen extends BaseCampaign {

    private final String integrationUrl;
    private final JSONObject loginData;

    public IntegrationScreen(PowerModeSession sdk, String integrationUrl, JSONObject loginData) {
        super(sdk);
        this.integrationUrl = integrationUrl;
        this.loginData = loginData;
    }

    @Override
    public void register() {
        super.register();
        if (TextUtils.isEmpty(integrationUrl)) {
            Logger.logError("No integration url!");
            applySimulateData(loginData);
            return;
        }
        addLoaderFragment();
        new Thread(new Runnable() {
            @Override
            public void run() {
                final boolean integrated = EventTracker.getInstance().getApiClient().integrateSdk(integrationUrl);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        removeLoaderFragment();
                        if (sdk == null) {
                            return;
                        }
                        if (integrated) {
                            applySimulateData(loginData);
                        } else {
                            showFailure();
                        }
                    }
                });
            }
        }, "walkme-integration").start();
    }

    private void showFailure() {
        Activity activity = EventManager.getInstance().getCurrentActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, UiConstants.alertDialogTheme);
        builder.setTitle("Failed to sync the app");
        builder.setMessage("Please try again");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                applySimulateData(loginData);
            }
        });
        showStyledDialog(builder);
    }
}
