/*
 * Runs the power-mode simulation campaign. On start it shows a dialog offering to stop simulating
 * or exit power mode. Bus broadcasts trigger either a segmentation error dialog or a goal-reached
 * toast. Dispatched touches feed a hold detector whose hold callback opens the login screen.
 * Stopping clears dynamic promotions, the stored simulation keys and goal names before any
 * navigation, while the goal-name map read once in the constructor decides which goal toasts
 * appear.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.Toast;

import java.util.HashMap;

import org.json.JSONObject;

public class PowerModeSimulator extends BaseCampaign implements Lifecycle, HoldGestureDetector.GestureListener {

    /**
     * Receives every touch passed to onTouchDispatched and calls back onHoldDetected on this
     * object.
     */
    private HoldGestureDetector                  touchHandler;
    /**
     * Goal names keyed by Long, read once at construction; stays null if the store throws, and
     * then no goal toast is ever shown.
     */
    private HashMap<Long, String>                goals;

    public PowerModeSimulator( PowerModeSession sdk) {
        super( sdk);
        touchHandler = new HoldGestureDetector( this);

        try {
            goals = PromoStore.getInstance().getGoalNames();
        }
        catch (Exception e) {
            Logger.logError(e.getMessage());
        }
    }

    private void showGoalToast(final String goalName) {
        // Only a non-empty name found among the map's values gets a toast; names are matched as
        // values, not keys.
        if(!TextUtils.isEmpty(goalName) && goals != null && goals.containsValue(goalName)) {
            // Toasts must be built on the main thread, so the work is posted to the main looper.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {

                    Toast toast = Toast.makeText(EventManager.getInstance().getCurrentActivity(), "Reached Goal " + goalName, Toast.LENGTH_SHORT);
                    // A negative offset lifts the toast above center by a sixth of the screen
                    // height, e.g. 320 px on a 1920 px tall screen.
                    toast.setGravity(Gravity.CENTER, 0, -ViewUtils2.getScreenSize().y / 6);
                    toast.show();
                }
            });
        }
    }

    private void showSimulateDialog() {
        final Activity activity = EventManager.getInstance().getCurrentActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder( activity, UiConstants.alertDialogTheme);
        builder.setTitle( "Simulate");
        builder.setItems(new String[]{"Stop simulate", "Exit Power Mode"}, new DialogInterface.OnClickListener() {
            public void onClick( DialogInterface dialog, int which) {
                try {
                    // Both menu choices first stop the simulation and dismiss campaigns, so
                    // exiting power mode also wipes the simulation data.
                    stopSimulation();
                    dismissAllCampaigns();
                    // which is the item index: 0 for "Stop simulate", 1 for "Exit Power Mode".
                    switch (which) {
                        case 0:
                            try {
                                JSONObject json = new JSONObject();
                                json.put("action", "stop_simulate");
                                // A failed event send is only logged and does not block the
                                // navigation below.
                                PowerModeEventTracker.getInstance().sendEvent("pm_action", sdk, json);
                            }
                            catch (Exception e) {
                                Logger.logError( e.getMessage());
                            }
                            Logger.logDebug( "showSelectAdminActionDialog - Stop Simulate");
                            navigateTo( new PowerModeEntry( sdk));
                            break;
                        case 1:
                            Logger.logDebug( "showSelectAdminActionDialog - Exit Power Mode");
                            exitPowerMode();
                            break;
                    }
                    // If any step above throws, the outer catch logs it and this dismiss is
                    // skipped.
                    dialog.dismiss();
                }
                catch (Exception e) {
                    Logger.logError( e.toString());
                }
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick( DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        showStyledDialog( builder);
    }

    private void stopSimulation() {
        if (PromotionManager.getInstance().getDynamicPromotions() != null) {
            PromotionManager.getInstance().getDynamicPromotions().clearAll();
        }
        // The simulation data is cleared only when a simulated device id is stored; the three keys
        // and goal names below are removed either way.
        boolean wasSimulate = PromoStore.getInstance().getDefaultString( "WalkMeUser", "POWER_MODE_SIMULATE_DEVICE_ID") != null;
        if (wasSimulate) {
            PromoStore.getInstance().clearSimulateData();
        }
        PromoStore.getInstance().removeDefault( "WalkMeUser", "POWER_MODE_SIMULATE_DEVICE_ID");
        PromoStore.getInstance().removeDefault( "WalkMeUser", "POWER_MODE_SIMULATE_PROMOTIONS");
        PromoStore.getInstance().removeDefault( "WalkMeUser", "POWER_MODE_SIMULATE_GOALS_IDS");
        PromoStore.getInstance().clearGoalNames();
    }

    @Override
    public void register() {
        super.register();
        // The bubble listener and loading state are set only when getCampaigns returns non-null.
        if (getCampaigns() != null) {
            sdk.getOverlay().setBubbleClickListener( this);
            publishEvent( BubbleStateFactory.createLoading());
        }
    }

    @Override
    public void onTouchDispatched( MotionEvent ev) {
        touchHandler.onTouchEvent(ev);
    }

    public void showErrorDialog( String message) {
        final Activity activity = EventManager.getInstance().getCurrentActivity();
        final AlertDialog.Builder builder = new AlertDialog.Builder( activity, UiConstants.alertDialogTheme);
        builder.setTitle( "Campaign Segmentation Failed");
        builder.setMessage( message);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        Logger.logDebug( "### simulate dialog show");
        // The builder is prepared on the calling thread but shown from the main looper.
        new Handler( Looper.getMainLooper()).post( new Runnable() {
            @Override
            public void run() {
                showStyledDialog( builder);
            }
        });
    }

    @Override
    public void onBroadcast( String bus, Bundle info) {
        super.onBroadcast(bus, info);
        // Comparing on the constant means a null bus matches neither branch.
        if ("walkme.sdk.BUS_KEY_SIMULATE_ERROR_MESSAGE".equals( bus)) {
            showErrorDialog( info.getString( "message"));
        }
        else if ("walkme.sdk.BUS_KEY_SIMULATE_GOAL_REACHED_MESSAGE".equals( bus)) {
            showGoalToast( info.getString("goalName"));
        }
    }

    @Override
    public void unregister() {
        super.unregister();
    }

    @Override
    public void onStart() {
        // Every start shows the simulate dialog again.
        showSimulateDialog();
    }

    @Override
    public void onHoldDetected() {
        // A hold opens the login screen without calling stopSimulation, so the stored simulation
        // data remains.
        navigateTo( new PowerModeLogin(sdk));
    }

    @Override
    public void onStop() {
    }
}
