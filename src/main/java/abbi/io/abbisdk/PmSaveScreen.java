/*
 * Saves what power mode captured: elements, screens and walk-thrus, as new captures or recaptures,
 * plus edits to an existing walk-thru. The capture type code picks the dialog, the JSON category,
 * the tracking event and the endpoint: 0 capture element, 1 capture walk-thru, 2 capture screen, 3
 * recapture element, 4 recapture screen, 5 walk-thru edits. The first constructor asks for a name
 * in a dialog; its Add button builds a payload and calls saveChanges. The second constructor saves
 * walk-thru edits directly as an update. Server results arrive in onResult and onError, or an
 * inline callback for recaptures, and each posts its dialogs and navigation to the main looper.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;

public class PmSaveScreen extends BaseCampaign implements PromotionApi.CaptureCallback {

    /**
     * Set only by the edit constructor, and replaced by the server's parsed promotion after an
     * update; reused to reopen the preview.
     */
    private StepsPromotion walkThru;
    /**
     * Stored code 0–5 read by the dialog callbacks, sendPmAction and saveChanges; the edit
     * constructor forces it to 5.
     */
    private int captureType;

    /**
     * Kept by saveChanges so the retry button in showSaveFailedDialog can resend the same request;
     * isUpdate also picks the bubble state and the navigation target in register and onResult.
     */
    private ElementData elementInfo;
    private boolean isUpdate;
    private JSONObject payload;

    /**
     * Fields are set before the dialog is built because its callbacks read captureType and
     * elementInfo from the fields. For screens, options holds the screen id; for walk-thrus it may
     * be a JSONArray of steps. estimate becomes the prefilled name.
     */
    public PmSaveScreen(PowerModeSession sdk, Object options, String estimate, int captureType, ElementData elementInfo) {
        super(sdk);
        this.captureType = captureType;
        this.elementInfo = elementInfo;
        showNameDialog(options, estimate, captureType, elementInfo);
    }

    /**
     * The long called estimate is sent as the walk-thru's _id, not as a name hint.
     */
    public PmSaveScreen(PowerModeSession sdk, String name, long estimate, StepsPromotion swt) {
        super(sdk);
        this.walkThru = swt;
        this.captureType = 5;
        saveWalkThruEdits(swt, name, estimate);
    }

    /**
     * Element types prefill the field with the given hash value; screen and walk-thru types start
     * empty; an unknown type yields null.
     */
    private ViewUtils.InputFieldViews createNameInput(int captureType, String hashValue) {
        Activity currentActivity = EventManager.getInstance().getCurrentActivity();
        switch (captureType) {
            case 0: // capture element
                return ViewUtils.createInputField(currentActivity, "Element name", hashValue);
            case 3: // recapture element
                return ViewUtils.createInputField(currentActivity, "Element name", hashValue);
            case 2: // capture screen
                return ViewUtils.createInputField(currentActivity, "Screen Name", null);
            case 4: // recapture screen
                return ViewUtils.createInputField(currentActivity, "Screen Name", null);
            case 1: // capture walk-thru
                return ViewUtils.createInputField(currentActivity, "Walk-Thru name", null);
            case 5: // recapture walk-thru
                return ViewUtils.createInputField(currentActivity, "Walk-Thru name", null);
            default:
                return null;
        }
    }

    /**
     * Starts from SdkManager's base JSON and adds capture fields. A non-numeric id makes
     * Long.valueOf throw; the catch logs it and returns the partly filled object. Example: type 2
     * with options 42 gives category "view", _id 42, value set to the current view, type 1 and
     * client_ctx 42 when not cancelled.
     */
    private JSONObject buildCaptureJson(boolean cancelled, String apiId, String viewNameHash, int captureType, Object options, ElementData elementInfo) {
        JSONObject json = SdkManager.getInstance().toJson();
        try {
            String category = "";
            switch (captureType) {
                case 0:
                case 3:
                    category = "element";
                    if (elementInfo != null) {
                        json.put("is_hybrid", elementInfo.getCaptureContext().isHybrid());
                        if (elementInfo.getElementId() != null) {
                            json.put("_id", Long.valueOf(elementInfo.getElementId()));
                        }
                    }
                    break;
                case 1:
                case 5:
                    category = "walkthrough";
                    break;
                case 2:
                case 4:
                    category = "view";
                    if (options != null) {
                        String _id = String.valueOf(options);
                        json.put("_id", Long.valueOf(_id));
                    }
                    // For screens the hash passed in is ignored; the value is the view
                    // EventTracker reports as current.
                    viewNameHash = EventTracker.getInstance().getCurrentView();
                    break;
            }
            json.put("name", apiId);
            json.put("value", viewNameHash);
            json.put("category", category);
            // Only type 1 gets type 3 and the convertToSWT flag. The edit path also passes 1, but
            // a type 5 capture from the dialog gets type 1.
            if (captureType == 1) {
                json.put("type", 3);
                json.put("convertToSWT", EventManager.getInstance().getAppData().isCaptureSwt());
            } else {
                json.put("type", 1);
            }
            // A cancelled build leaves out client_ctx even when options is present.
            if (options != null && !cancelled) {
                json.put("client_ctx", options);
            }
        } catch (Exception ex) {
            Logger.logError("ReportCaptureResults() json exception. message: %s", ex.getMessage());
        }
        return json;
    }

    /**
     * Builds a walk-thru payload whose value is a hash of the steps JSON. It overwrites _id with
     * swtId, adds the context, and adds content as the UTF-8 bytes of the steps JSON in Base64
     * with NO_WRAP, so the string has no line breaks. It saves as an update, and the field
     * captureType 5 routes this to sendPromotionResult.
     */
    private void saveWalkThruEdits(StepsPromotion swt, String name, long swtId) {
        JSONObject stepsJson = swt.getStepsJson();
        String hash = StringEncoder.hash(stepsJson.toString());

        JSONObject json = buildCaptureJson(true, name, hash, 1, null, null);

        try {
            json.put("_id", swtId);
            json.put("context", swt.getContext());

            byte[] contentData = stepsJson.toString().getBytes("UTF-8");
            String content = Base64.encodeToString(contentData, Base64.NO_WRAP);

            json.put("content", content);
            saveChanges(json, true);
        } catch (Exception ex) {
            Logger.logError("Save WT edits exception. message: %s", ex.getMessage());
        }
    }

    private void showNameDialog(final Object options, String hashValue, final int captureType, final ElementData elementInfo) {

        // Define alert dialog data
        final DialogSpec spec;
        // Types 1 and 5 share one title; an unknown type leaves spec null.
        switch (captureType) {
            case 0:
                spec = new DialogSpec("Element Captured", "Edit the element name");
                break;
            case 3:
                spec = new DialogSpec("Element Recaptured", "Are you sure you want to save the changes to element?");
                break;
            case 1:
                spec = new DialogSpec("Walk-Thru Recorded");
                break;
            case 2:
                spec = new DialogSpec("Enter your screen name");
                break;
            case 4:
                spec = new DialogSpec("Screen ReCaptured", "Enter your screen name");
                break;
            case 5:
                spec = new DialogSpec("Walk-Thru Recorded");
                break;
            default:
                spec = null;
        }

        // The default name is the hash cut to its first 50 characters; for example, an
        // 80-character hash keeps characters 0–49. A null hash becomes an empty string.
        final String estimate1;
        if (hashValue == null) {
            estimate1 = "";
        } else {
            int maxSize = 50;
            if (hashValue.length() > maxSize) {
                estimate1 = hashValue.substring(0, maxSize);
            } else {
                estimate1 = hashValue;
            }
        }

        final ViewUtils.InputFieldViews inputViews = createNameInput(captureType, estimate1);

        // Add the new step name input to dialog
        if (spec != null && inputViews != null && this.captureType != 3) {
            spec.setView(inputViews.getLayout());
        }

        // Add Commands to the alert dialog
        if (spec != null) {
            // Add sends the typed name with the hash of the options' string form as the value. The
            // dialog is dismissed and the save event logged before saving starts.
            spec.addButton("Add", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    JSONObject json = null;
                    if (inputViews != null) {
                        json = buildCaptureJson(false, inputViews.getInput().getText().toString(),
                                options != null ? StringEncoder.hash(options.toString()) : null,
                                captureType, options, elementInfo);
                    }
                    spec.dismiss();
                    sendPmAction(options, true);
                    saveChanges(json, false);
                }
            });
            // Cancel always logs cancel_pm_menu with origin "save". Without an sdk it stops there;
            // otherwise it returns to the element's view for a recaptured element, or to the power
            // mode menu.
            spec.addButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        JSONObject event = new JSONObject();
                        event.put("action", "cancel_pm_menu");
                        event.put("origin", "save");
                        PowerModeEventTracker.getInstance().sendEvent("pm_action", sdk, event);
                    } catch (Exception ex) {
                        Logger.logError(ex.getMessage());
                    }
                    if (sdk == null) return;

                    sendPmAction(options, false);
                    if (PmSaveScreen.this.captureType == 3) {
                        navigateTo(new ElementViewPresenter(sdk, PmSaveScreen.this.elementInfo.getElementId()));
                    } else {
                        navigateTo(new PowerModeMenu(sdk));
                    }
                }
            });
        }

        if (inputViews != null) {
            // Keeps Add disabled while the name field is empty.
            inputViews.getInput().addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (spec == null) return;
                    if (TextUtils.isEmpty(s)) {
                        spec.disableAdd();
                    } else {
                        spec.enableAdd();
                    }
                }
            });
        }

        // Sets the starting state of Add from the prefilled text, so screen and walk-thru dialogs
        // open with Add disabled.
        spec.setAddDisabled(inputViews.getInput().getText().toString().isEmpty());
        // Show the alert dialog
        showStyledDialog(spec.build());
    }

    /**
     * Maps the stored capture type and the save flag to an event action. Recaptures report the
     * same action for save and cancel. Type 5 and unknown types return without sending anything.
     * Exceptions from building or sending the event are only logged.
     */
    private void sendPmAction(Object options, boolean save) {
        try {
            JSONObject event = new JSONObject();

            String action = null;
            switch (captureType) {
                case 0:
                    action = save ? "save_element" : "cancel_capture_element";
                    break;
                case 3:
                    action = "recapture_element";
                    break;

                case 1:
                    action = save ? "save_wt" : "cancel_capture_wt";
                    // The step count is added only when options really is a JSONArray.
                    if (options instanceof JSONArray) event.put("num_of_steps", ((JSONArray) options).length());
                    break;

                case 2:
                    action = save ? "save_screen" : "cancel_capture_screen";
                    break;

                case 4:
                    action = "recapture_screen";
                    break;

                default:
                    return;
            }

            event.put("action", action);
            PowerModeEventTracker.getInstance().sendEvent("pm_action", sdk, event);
        } catch (Exception ex) {
            Logger.logError(ex.getMessage());
        }
    }

    /**
     * Does nothing without an sdk. It switches the bubble to main-only while the request runs, and
     * stores the payload and flag for retry. Types 0, 1 and 2 post a new capture with this object
     * as the callback; 3 and 4 send a recapture; 5 sends a promotion update.
     */
    private void saveChanges(JSONObject payload, boolean isUpdate) {
        if (sdk == null) return;

        publishEvent(BubbleStateFactory.createMainOnly());

        this.payload = payload;
        this.isUpdate = isUpdate;

        final PromotionApi api = new PromotionApi();

        final String uri = sdk.getStore().getSegmentationsUrl();
        switch (captureType) {
            case 0:
            case 2:
            case 1:
                api.sendCaptureResult(uri, payload, this);
                break;
            case 3:
            case 4:

                // Example: ".../segmentations?x=1" with _id 7 becomes ".../segmentations/7?x=1".
                // If the URL lacks "segmentations?" it stays unchanged. If anything throws here,
                // the original URL is used and force may be left unset.
                String recapUri = uri;
                try {
                    recapUri = uri.replace("segmentations?",
                            "segmentations/" + payload.optString("_id") + "?");
                    payload.put("force", true);
                } catch (Exception ex) { }

                // Errors mirror onError: message "101" means the element is locked by an active
                // segment, and anything else is treated as a failed save. Work is posted to the
                // main looper so dialogs and navigation run on the UI thread.
                api.sendReCaptureResult(recapUri, payload, new PromotionApi.CaptureCallback() {
                    @Override
                    public void onError(Error error) {
                        if (error != null && error.getMessage().equals("101")) {
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    showSegmentLockedDialog();
                                }
                            });
                        } else {
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    showSaveFailedDialog();
                                }
                            });
                        }
                    }

                    @Override
                    public void onResult(JSONObject result) {
                        // A recaptured element shows the pending bubble, then opens the element's
                        // view after 1000 ms. A recaptured screen goes through this class's
                        // onResult, which returns to the menu because isUpdate is false.
                        if (PmSaveScreen.this.captureType == 3) {
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    publishEvent(BubbleStateFactory.createPending());
                                }
                            });
                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    navigateTo(new ElementViewPresenter(sdk, elementInfo));
                                }
                            }, 1000);
                        } else {
                            PmSaveScreen.this.onResult(result);
                        }
                    }
                });

                break;
            case 5:
                api.sendPromotionResult(uri, payload, this);
                break;
        }
    }

    /**
     * Retry calls saveChanges with the stored payload and flag, which reach the same endpoint
     * because captureType is unchanged. Cancel logs an event with origin "save_failed" and returns
     * to the menu, logging any exception rather than throwing it.
     */
    private void showSaveFailedDialog() {
        publishEvent(BubbleStateFactory.createSimple());
        AlertDialog.Builder builder = new AlertDialog.Builder(EventManager.getInstance().getCurrentActivity(),
                UiConstants.alertDialogTheme);
        builder.setTitle("Failed to save changes");
        builder.setMessage("Check your internet connection and try again");
        builder.setPositiveButton("retry", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                saveChanges(payload, isUpdate);
            }
        });
        builder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                try {
                    JSONObject event = new JSONObject();
                    event.put("action", "cancel_pm_menu");
                    event.put("origin", "save_failed");
                    PowerModeEventTracker.getInstance().sendEvent("pm_action", sdk, event);
                } catch (Exception ex) {
                    Logger.logError(ex.getMessage());
                }
                try {
                    navigateTo(new PowerModeMenu(sdk));
                    dialog.dismiss();
                } catch (Exception ex) {
                    Logger.logError(ex.getMessage());
                }
            }
        });
        showStyledDialog(builder);
    }

    /**
     * Shown for error message "101"; its only button returns to the power mode menu.
     */
    private void showSegmentLockedDialog() {
        publishEvent(BubbleStateFactory.createSimple());
        AlertDialog.Builder builder = new AlertDialog.Builder(EventManager.getInstance().getCurrentActivity(),
                UiConstants.alertDialogTheme);
        builder.setTitle("Failed to save changes");
        builder.setMessage("Your account settings don't allow making changes to an element used in an active Segment. \n\nRemove the element from all active segments to edit it.");
        builder.setNegativeButton("ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                try {
                    navigateTo(new PowerModeMenu(sdk));
                    dialog.dismiss();
                } catch (Exception ex) {
                    Logger.logError(ex.getMessage());
                }
            }
        });
        showStyledDialog(builder);
    }

    @Override
    public void register() {
        super.register();

        // Non-update flows get the simple bubble when registered. When isUpdate is already true,
        // the state set by saveChanges is left in place.
        if (!isUpdate) publishEvent(BubbleStateFactory.createSimple());
    }

    @Override
    public void unregister() {
        super.unregister();
    }

    @Override
    public void onResult(final JSONObject response) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (isReady()) {
                    if (!isUpdate) {
                        publishEvent(BubbleStateFactory.createPending());
                    } else {
                        publishEvent(BubbleStateFactory.createSolid());
                    }
                }
            }
        });
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    // A new capture returns to the menu. An update with a response parses the
                    // first entry of "data"; only a StepsPromotion is stored, kept as walkThru and
                    // opened in preview at its current step. A null response clears the local
                    // edits and reopens the existing walk-thru. Exceptions are logged.
                    if (!isUpdate) {
                        // Repaint power mode menu
                        navigateTo(new PowerModeMenu(sdk));
                    } else {
                        if (response != null) {
                            JSONArray data = response.optJSONArray("data");

                            JSONObject promoJson = (JSONObject) data.get(0);
                            WMPromotionObject promotion = PromotionApi.parsePromotion(promoJson);
                            if (promotion instanceof StepsPromotion) {
                                PromotionStore.getInstance().updatePromotion(promotion);
                                walkThru = (StepsPromotion) promotion;
                                navigateTo(new PromotionPreviewController(sdk, walkThru, walkThru.getCurrentStepId()));
                            }
                        } else {
                            walkThru.clearEdits();
                            navigateTo(new PromotionPreviewController(sdk, walkThru, walkThru.getCurrentStepId()));
                        }
                    }
                } catch (Exception ex) {
                    Logger.logError(ex.getMessage());
                }
            }
        }, 1000);
    }

    @Override
    public void onError(final Error error) {
        // A "101" message opens the segment-locked dialog, and any other error, or a null one,
        // opens the retry dialog, both on the main looper.
        if (error != null && error.getMessage().equals("101")) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    showSegmentLockedDialog();
                }
            });
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    showSaveFailedDialog();
                }
            });
        }
    }
}
