/*
 * Drives the PowerMode main menu: onStart shows a six-item action dialog unless
 * WMPromotionsActivity is in front. Each choice opens a capture submenu, fetches data through
 * PromotionApi, opens WMPromotionsActivity with an activity_state extra, or exits PowerMode.
 * Preview and Simulate both load promotions into PromotionStore first; Simulate then loads goals
 * as secondary items, and on success both end in showPromotionsActivity, which also hands control
 * to PromotionPreviewController. Network callbacks post their UI work to the main looper. The
 * PowerModeView listener methods reuse the same helpers as the dialog items, and onBroadcast
 * handles configuration changes, app sync, log upload and the promotions activity closing.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;
import abbi.io.abbisdk.powermode.ui.testcampaigns.WMPromotionsActivity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/**
 * Controller for the PowerMode "menu" screen. It shows the action menu, dispatches
 * the chosen action (loading campaigns/goals, or opening capture flows), and
 * reacts to bus events such as configuration changes, app sync and log sending.
 */
public class PowerModeMenu extends BaseCampaign implements BroadcastHub.BroadcastListener,
        Lifecycle, PowerModeView.PowerModeListener {

    /**
     * Menu view that hasActiveCampaign hides while it is showing; a configuration change rebuilds
     * it for the current activity, but only if one already exists.
     */
    private ActionRow menuView;


    public PowerModeMenu(PowerModeSession session) {
        super(session);
    }

    /**
     * Shows the PowerMode action menu: capture, preview, simulate, captured items,
     * app info and exit.
     */
    private void showActionMenu(Context context) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(context, UiConstants.alertDialogTheme);
            builder.setTitle("What would you like to do?");
            // The label order fixes the which index used by the switch below, so reordering the
            // labels means renumbering the cases. Preview maps to state 1, Simulate to state 2,
            // and App Info to activity_state 3.
            builder.setItems(new String[]{"Capture", "Preview", "Simulate", "Captured Items", "App Info",
                            "Exit Power Mode"},
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which){
                                case 0:
                                    Logger.logDebug("showSelectAdminActionDialog - Capture");
                                    showCaptureMenu(context);
                                    break;
                                case 1:
                                    sendPmAction("preview");
                                    Logger.logDebug("showSelectAdminActionDialog - preview");
                                    // Preview passes state 1, which opens the promotions activity
                                    // as soon as the campaigns have loaded.
                                    loadCampaigns(1);
                                    break;
                                case 2:
                                    sendPmAction("simulate");
                                    Logger.logDebug("showSelectAdminActionDialog - Simulate");
                                    loadCampaigns(2);
                                    break;
                                case 3:
                                    Logger.logDebug("showSelectAdminActionDialog - Captured Items");
                                    loadElementsAndScreens();
                                    break;
                                case 4:
                                    // App Info fetches nothing and opens WMPromotionsActivity
                                    // directly with state 3; a failure to start it is logged.
                                    try {
                                        sendPmAction("app_info");
                                        Logger.logDebug("showSelectAdminActionDialog - App Info");
                                        Intent intent = new Intent(context, WMPromotionsActivity.class);
                                        intent.putExtra("activity_state", 3);
                                        context.startActivity(intent);
                                    } catch (Exception e) {
                                        Logger.logError(e.getMessage());
                                    }
                                    break;
                                case 5:
                                    Logger.logDebug("showSelectAdminActionDialog - Exit Power Mode");
                                    exitPowerMode();
                                    break;
                            }
                        }
                    });

            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        // Cancel only reports a pm_action event with origin idle; the menu closes
                        // without any navigation.
                        JSONObject payload = new JSONObject();
                        payload.put("action", "cancel_pm_menu");
                        payload.put("origin", "idle");
                        PowerModeEventTracker.getInstance().sendEvent("pm_action", sdk, payload);
                    } catch (Exception e) {
                        Logger.logError(e.getMessage());
                    }
                    dialog.dismiss();
                }
            });

            showStyledDialog(builder);

        } catch (Exception e) {
            Logger.logError(e.toString());
        }
    }

    /**
     * Shows a common error dialog when an SDK api call failed
     * @param popupMessage: Error message
     */
    private void showErrorDialog(String popupMessage) {
        try {
            Activity activity = EventManager.getInstance().getCurrentActivity();
            AlertDialog.Builder builder = new AlertDialog.Builder(activity, UiConstants.alertDialogTheme);
            // The message is used as the dialog title and there is no body text; OK only dismisses
            // the dialog.
            builder.setTitle(popupMessage);
            builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            showStyledDialog(builder);
        } catch (Exception ex) {
            Logger.logError(ex.getMessage());
        }
    }


    /**
     * Internal method to show Element capture  screen.
     * @param elements : List of all elements.
     * @param screens : List of all screens.
     */
    private void showElementCapture(List<ElementData> elements, List<NamedData> screens) {
        // The presenter receives both fetched lists and becomes the active campaign through
        // navigateTo.
        ElementCapturePresenter presenter = new ElementCapturePresenter(sdk, elements, screens);
        navigateTo(presenter);
    }

    /**
     * This function loads campaigns from the server.
     * @param AppState: this is the app state of the PM : Preview , Simulate
     */
    private void loadCampaigns(final int AppState) {
        // AppState 1 is Preview and 2 is Simulate. With no sdk, nothing is requested and no error
        // is shown.
        if(sdk == null)
            return;
        // Promotions and labels are requested one after the other, without either request waiting
        // for the other to finish.
        PromotionApi promotionsAPI = new PromotionApi();

        //Call api to load promotions; in case of simulate the goals are loaded afterwards.
        promotionsAPI.getPromotions(null,sdk.getStore().getApiKey(),sdk.getStore().getAuthKey(), new PromotionApi.PromotionsCallback() {
            @Override
            public void onError() {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // The error text mentions goals only for Simulate, because that path would
                        // have fetched them next.
                        showErrorDialog(AppState == 2 ? "Failed to get campaigns and goals list" : "Failed to get campaigns");
                    }
                });
            }

            @Override
            public void onPromotions(ArrayList<WMPromotionObject> promotions) {
                // Promotions are stored before the main-thread step, so the next step can read
                // them. For AppState 2, loadSimulate then fetches goals; any other state opens the
                // activity with state 1.
                PromotionStore.getInstance().setPromotions(promotions);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if(AppState == 2){
                            loadSimulate();
                        }else{
                            showPromotionsActivity(1);
                        }
                    }
                });
            }
        });
        //Call API to load tips and labels messages
            promotionsAPI.getLabels(sdk.getStore().getApiKey(),sdk.getStore().getAuthKey(), new PromotionApi.LabelsCallback() {
                // A label failure is ignored, and the preview or simulate flow continues without
                // tips.
                @Override
                public void onError() {
                }

                @Override
                public void onLabels(ArrayList<CampaignLabel> tips) {
                    // Tips are stored whenever they arrive, which can be before or after the
                    // promotions.
                    PromotionStore.getInstance().setTips(tips);
                }
            });
    }

    /**
     * Internal method to show capture dialog menu
     * @param context: Current activity
     */
    private void showCaptureMenu(Context context) {
        AlertDialog.Builder builderSingle = new AlertDialog.Builder(context,UiConstants.alertDialogTheme);
        builderSingle.setTitle("Capture");
        // The third label says Smart Walk-Thru or Walk-Thru depending on app data, but both
        // choices open WalkThruCaptureCampaign.
        builderSingle.setItems(new String[]{"Capture Screen","Capture Element",EventManager.getInstance().getAppData().isCaptureSwt() ? "Capture Smart Walk-Thru" : "Capture Walk-Thru"},
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // The dialog is dismissed before the sdk check, so it closes even when
                            // no capture starts.
                            dialog.dismiss();
                            if(sdk == null)
                                return;
                            switch (which){
                                case 0:
                                    sendPmAction("capture_screen");
                                    navigateTo(new PmSaveScreen(sdk,null,null,2,null));
                                    break;
                                case 1:
                                    sendPmAction("capture_element");
                                    navigateTo(new ElementCaptureCampaign(sdk));
                                    break;
                                case 2:
                                    sendPmAction("capture_wt");
                                    navigateTo(new WalkThruCaptureCampaign(sdk));
                                    break;
                            }

                        } catch (Exception e) {
                            Logger.logError(e.getMessage());
                        }
                    }
                });
        
        builderSingle.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                try {
                    // Cancel reports a pm_action event with origin capture_type and then only
                    // closes the dialog.
                    JSONObject payload = new JSONObject();
                    payload.put("action", "cancel_pm_menu");
                    payload.put("origin", "capture_type");
                    PowerModeEventTracker.getInstance().sendEvent("pm_action", sdk, payload);
                } catch (Exception e) {
                    Logger.logError(e.getMessage());
                }
                dialog.dismiss();
            }
        });

        showStyledDialog(builderSingle);
    }

    /**
     * Method to send track api to the backend with PM data
     * @param action: PM action
     */
    private void sendPmAction(String action) {
        // Sends a pm_action event whose payload holds only the action name. Failures are logged
        // and never thrown, so callers always continue with their next step.
        try {
            JSONObject payload = new JSONObject();
            payload.put("action", action);
            PowerModeEventTracker.getInstance().sendEvent("pm_action", sdk, payload);
        } catch (Exception e) {
            Logger.logError(e.getMessage());
        }
    }

    /**
     * Internal method to show the PM activity - preview, Simulate
     * @param AppState: Preview , Simulate
     */
    private void showPromotionsActivity(int AppState) {
        // Uses the current activity as the launch context. Starting the activity and navigating to
        // PromotionPreviewController happen together, so the preview controller is the active
        // campaign while the activity shows state 1 or 2.
        Context context = EventManager.getInstance().getCurrentActivity();
        Intent intent = new Intent(context, WMPromotionsActivity.class);
        intent.putExtra("activity_state", AppState);
        context.startActivity(intent);
        navigateTo(new PromotionPreviewController(sdk));
    }

    private void loadElementsAndScreens() {
        if (sdk == null)
            return;
        PromotionApi promotionsAPI = new PromotionApi();

        // Segments are fetched by app id and auth key, whereas promotions use the API key. Both
        // callbacks move to the main thread before showing any UI.
        promotionsAPI.getSegments(sdk.getStore().getAppId(), sdk.getStore().getAuthKey(), new PromotionApi.SegmentsCallback() {
            @Override
            public void onError() {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        showErrorDialog("Failed to get elements and screens list");
                    }
                });
            }

            @Override
            public void onSegmentsLoaded(List<ElementData> elementsList, List<NamedData> screens) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        showElementCapture(elementsList, screens);
                    }
                });
            }
        });

    }

    /**
     * This function loads list of goals from the server.
     */
    private void loadSimulate() {
        if (sdk == null)
            return;
        PromotionApi promotionsAPI = new PromotionApi();

        // Called only after promotions have loaded for Simulate. Goals are converted to list rows
        // and stored as secondary items before the activity opens in state 2; on failure, Failed
        // to start Simulate is shown and the activity does not open.
        promotionsAPI.getGoals(sdk.getStore().getAppId(), sdk.getStore().getAuthKey(), new PromotionApi.GoalsCallback() {
            @Override
            public void onError() {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        showErrorDialog("Failed to start Simulate");
                    }
                });
            }

            @Override
            public void onGoals(List<Goal> goals) {
                List<ListRow> items = ListRow.fromGoals(goals);
                PromotionStore.getInstance().setSecondaryItems(items);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        showPromotionsActivity(2);
                    }
                });
            }
        });
    }

    @Override
    public void register() {
        super.register();
        try {
            // Setup runs only when getCampaigns() returns non-null: this controller starts
            // listening to the overlay, the bubble is reset to its simple state, stored promotions
            // and element states are cleared, and four icons are preloaded without callbacks.
            if (getCampaigns() != null) {
                sdk.getOverlay().addListener(this);
                publishEvent(BubbleStateFactory.createSimple());
                //clear the promotions
                PromotionStore.getInstance().setPromotions((ArrayList<WMPromotionObject>) null);
                ElementStateManager.getInstance().clear();
                ElementRegistry.getInstance().loadImage(ImagePaths.airplaneBlueIcon, (ImageLoadCallback) null);
                ElementRegistry.getInstance().loadImage(ImagePaths.airplaneWhiteIcon, (ImageLoadCallback) null);
                ElementRegistry.getInstance().loadImage(ImagePaths.searchIcon, (ImageLoadCallback) null);
                ElementRegistry.getInstance().loadImage(ImagePaths.arrowBackIcon, (ImageLoadCallback) null);
            }
        } catch (Exception e) {
            Logger.logError(e.getMessage());
        }
    }
    @Override
    public void onBroadcast(String event, Bundle payload) {
        // The base class handles the event first; events that match no case here are left alone.
        super.onBroadcast(event, payload);
        switch (event) {
            case "walkme.sdk.BUS_KEY_CONFIGURATION_CHANGED":
                if (menuView != null) {
                    try {
                        menuView = new PowerModeView(EventManager.getInstance().getCurrentActivity(),this);
                    } catch (Exception e) {
                        Logger.logError(e.getMessage());
                    }
                }
                break;
            case "walkme.sdk.KEY_SYNC_APP":
                sendPmAction("sync_app_assets");
                try {
                    // After a 1000 ms delay on the main looper, sync navigates to
                    // IntegrationScreen with the stored integration URL and no login json.
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            navigateTo(new IntegrationScreen(sdk,
                                    sdk.getStore().getIntegrationUrl(),null));
                        }
                    }, 1000);
                } catch (Exception e) {
                    Logger.logError(e.getMessage());
                }
                break;
            case "walkme.sdk.KEY_SEND_LOGS":
                sendPmAction("send_logs");
                try {
                    String appUrl = sdk.getStore().getAppUrl();
                    // Without an app URL, nothing is uploaded and the method returns.
                    if(appUrl == null){
                        Logger.logError("No appUrl!");
                        return;
                    }
                    // The upload URL is the app URL with ${ROUTE} replaced by logs, followed by an
                    // auth parameter and then one parameter for each key of the SDK JSON, with the
                    // value URL-encoded. For example, a key os with the value Android 13 appends
                    // &os=Android+13.
                    StringBuilder url = new StringBuilder(String.format("%s?auth=%s", appUrl.replace("${ROUTE}", "logs"), sdk.getStore().getAuthKey()));
                    JSONObject json = SdkManager.getInstance().toJson();
                    Iterator<String> keys = json.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        url.append(String.format("&%s=%s", key, URLEncoder.encode(json.get(key).toString(), "utf-8")));
                    }

                    // The log file is uploaded to that URL; any exception thrown while building
                    // the URL or uploading is logged.
                    new PromotionApi().uploadFile(url.toString(), Logger.getLogFile());
                } catch (Exception e) {
                    Logger.logError("Error on sending logs " + e.getMessage());
                }
                break;
            case "walkme.sdk.BUS_KEY_PROMOTION_ACTIVITY_GONE":
                try {
                    // Whenever the promotions activity goes away, a close_app_info action is
                    // reported, whatever state the activity was opened in.
                    JSONObject payload2 = new JSONObject();
                    payload2.put("action", "close_app_info");
                    PowerModeEventTracker.getInstance().sendEvent("pm_action", sdk, payload2);
                } catch (Exception e) {
                    Logger.logError(e.getMessage());
                }
                break;
        }
    }

    @Override
    public void unregister() {
        super.unregister();
    }

    @Override
    public void onStart() {
        Activity currentActivity = EventManager.getInstance().getCurrentActivity();

        // The menu is not shown while WMPromotionsActivity is the current activity, so that screen
        // is left undisturbed.
        if(!(currentActivity instanceof WMPromotionsActivity)) {
            showActionMenu(currentActivity);
        }
    }

    @Override
    public void onStop() {

    }

    @Override
    public void onAppInfoClicked() {
        // Mirrors the App Info menu item by opening WMPromotionsActivity with state 3.
        sendPmAction("app_info");
        Context context = EventManager.getInstance().getCurrentActivity();
        Intent intent = new Intent(context, WMPromotionsActivity.class);
        intent.putExtra("activity_state", 3);
        context.startActivity(intent);
    }

    @Override
    public void onExitPowerMode() {
        exitPowerMode();
    }

    @Override
    public void onDismissed() {
        // Dismissing the view returns the bubble to its simple state, the same state that register
        // publishes.
        publishEvent(BubbleStateFactory.createSimple());
    }

    @Override
    public boolean hasActiveCampaign() {
        // A showing menu view is hidden and true is returned, so the caller sees an active
        // campaign; otherwise the base class decides.
        if (menuView != null && menuView.isShown()) {
            menuView.hide();
            return true;
        }
        return super.hasActiveCampaign();
    }


    @Override
    public void onNewCapture() {
        // The PowerModeView callbacks below reuse the menu helpers; a new capture opens the
        // capture submenu over the current activity.
        showCaptureMenu(EventManager.getInstance().getCurrentActivity());
    }

    @Override
    public void onCapturedItems() {
        loadElementsAndScreens();
    }

    @Override
    public void onPreviewEdit() {
        // Preview from the view takes the same path as menu item 1, with state 1.
        sendPmAction("preview");
        loadCampaigns(1);
    }

    @Override
    public void onSimulate() {
        // Simulate from the view takes the same path as menu item 2: promotions load first, then
        // goals, then the activity opens with state 2.
        sendPmAction("simulate");
        loadCampaigns(2);
    }
}
