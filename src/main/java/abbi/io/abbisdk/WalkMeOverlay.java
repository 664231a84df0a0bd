/*
 * Builds one full-screen container holding the capture layer, step tracker, hint, bubbles and
 * label, then attaches it to the decor view of an activity. It registers for activity-resumed
 * broadcasts, and each one moves the container to the activity then current and re-applies the
 * last styler. Clicks on the bubbles go to a single Lifecycle listener, and capture events go to a
 * single VisibilityListener. All view changes run on the main thread. Call release to stop the
 * re-attaching and detach the container.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.core.view.ViewCompat;

/**
 * The power mode overlay drawn over the app: the bubbles (main, secondary, precise capture bar),
 * the precise capture layer, the walkthrough step tracker, the text label and the step hint.
 * A screen of the editor styles it with a {@link BubbleStyler} and listens to its bubbles:
 * a click on the main bubble is {@link Lifecycle#onStart()}, on the secondary bubble
 * {@link Lifecycle#onStop()}; the precise capture bar reports to a {@link VisibilityListener}.
 * The overlay follows the user from activity to activity.
 */
public class WalkMeOverlay implements BubbleLayout.BubbleActionListener, PreciseCaptureOverlay.CaptureCallback,
        DialogOverlayView.EditStateListener, VisibilityListener, BroadcastHub.BroadcastListener {

    /**
     * Carries view work to the main looper when a public method is called from another thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * The one container for the whole overlay; its parent changes from one activity's decor view
     * to the next.
     */
    private RelativeLayout root;
    private BubbleLayout bubbleLayout;
    private PreciseCaptureOverlay captureOverlay;
    private ProgressTrackerView tracker;
    private LabelView label;
    private DialogOverlayView hint;
    /**
     * Kept so refreshLayout can style the parts again after the container moves to a new window.
     */
    private BubbleStyler styler;
    private Lifecycle bubbleListener;
    private VisibilityListener captureListener;

    /**
     * Views are built on the calling thread, but attach posts the actual addView to the main
     * thread when needed, so the overlay may appear slightly later.
     */
    public WalkMeOverlay(Activity activity) {
        createViews(activity);
        attach(activity);
        BroadcastHub.getInstance().register(this, "walkme.sdk.ACTIVITY_RESUMED");
    }

    private void createViews(Context context) {
        root = new RelativeLayout(context);
        root.setTag("WALKME_VIEW");
        root.setClipChildren(false);
        root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        ViewCompat.setElevation(root, 100f);

        captureOverlay = new PreciseCaptureOverlay(context, this);
        captureOverlay.setTag("WALKME_VIEW");
        captureOverlay.setVisibility(View.GONE);

        tracker = new ProgressTrackerView(context);
        tracker.setTag("WALKME_VIEW");
        tracker.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        tracker.setVisibility(View.GONE);

        hint = new DialogOverlayView(context, this);
        hint.setTag("WALKME_VIEW");
        hint.setVisibility(View.GONE);

        bubbleLayout = new BubbleLayout(context, this);
        bubbleLayout.setTag("WALKME_VIEW");
        // The label's BELOW rule points at this id, so the bubbles need a real id or the label
        // would not sit under them.
        bubbleLayout.setId(View.generateViewId());
        // The listener field is read when the click happens, so replacing the listener later takes
        // effect, and a click after release is ignored.
        bubbleLayout.getMainBubbleView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (bubbleListener != null) {
                    bubbleListener.onStart();
                }
            }
        });
        bubbleLayout.getSecondaryBubbleView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (bubbleListener != null) {
                    bubbleListener.onStop();
                }
            }
        });
        bubbleLayout.getPreciseCaptureButtonsLayout().setPreciseCaptureListener(this);

        label = new LabelView(context);
        label.setTag("WALKME_VIEW");
        RelativeLayout.LayoutParams labelParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        labelParams.addRule(RelativeLayout.BELOW, bubbleLayout.getId());
        labelParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        label.setLayoutParams(labelParams);
        label.setVisibility(View.GONE);

        // Order of adding sets drawing order: the label is drawn last and the capture layer first,
        // so the bubbles stay above the tracker and the hint.
        root.addView(captureOverlay);
        root.addView(tracker);
        root.addView(hint);
        root.addView(bubbleLayout);
        root.addView(label);
    }

    /**
     * A null activity leaves the container where it is.
     */
    private void attach(final Activity activity) {
        if (activity == null) {
            return;
        }
        runOnMain(new Runnable() {
            @Override
            public void run() {
                try {
                    ViewGroup parent = (ViewGroup) activity.getWindow().getDecorView();
                    // Already in this window: it is only raised above views added since, because
                    // adding it a second time would fail.
                    if (root.getParent() == parent) {
                        root.bringToFront();
                        return;
                    }
                    // A view can have only one parent, so it must leave the previous activity's
                    // decor view before joining this one.
                    if (root.getParent() != null) {
                        ((ViewGroup) root.getParent()).removeView(root);
                    }
                    parent.addView(root);
                } catch (Exception e) {
                    Logger.logError("overlay attach failed " + e.getMessage());
                }
            }
        });
    }

    /**
     * On the main thread the work runs at once, before the caller returns; elsewhere it is queued
     * and runs later.
     */
    private void runOnMain(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            mainHandler.post(r);
        }
    }

    /** Styles every part of the overlay with the given state. */
    public void setResultListener(final BubbleStyler styler) {
        // Stored before posting, so a refreshLayout queued after this call uses this styler.
        this.styler = styler;
        runOnMain(new Runnable() {
            @Override
            public void run() {
                applyStyler(styler);
            }
        });
    }

    /**
     * A null styler changes nothing; an exception stops the remaining steps, so if
     * applyCaptureButtons throws, the tracker, label and hint keep their old look.
     */
    private void applyStyler(BubbleStyler s) {
        if (s == null) {
            return;
        }
        try {
            s.applyBubbles(bubbleLayout);
            s.applyCaptureButtons(captureOverlay);
            s.applyPrimaryAction(tracker);
            s.applyText(label);
            s.applyHint(hint);
        } catch (Exception e) {
            Logger.logError("overlay style failed " + e.getMessage());
        }
    }

    /** Puts the overlay on the current activity again and re-applies the last state. */
    public void refreshLayout() {
        // From a background thread both runnables are queued in this order, so styling always
        // follows re-attaching; with no current activity only the styling happens.
        attach(EventManager.getInstance().getCurrentActivity());
        runOnMain(new Runnable() {
            @Override
            public void run() {
                applyStyler(styler);
            }
        });
    }

    /**
     * This setter, addListener and addLifecycleListener all replace the single listener; a second
     * call drops the first listener.
     */
    public void setBubbleClickListener(Lifecycle listener) {
        this.bubbleListener = listener;
    }

    public void addListener(Lifecycle listener) {
        this.bubbleListener = listener;
    }

    public void addLifecycleListener(Lifecycle listener) {
        this.bubbleListener = listener;
    }

    /**
     * Like addVisibilityListener, this replaces the only capture listener.
     */
    public void setPreciseCaptureListener(VisibilityListener listener) {
        this.captureListener = listener;
    }

    public void addVisibilityListener(VisibilityListener listener) {
        this.captureListener = listener;
    }

    /** The element chosen with the precise capture layer, or null if none is ready. */
    public ElementNavigator getChosenCapture() {
        return captureOverlay.getResult();
    }

    /**
     * Gives the same result as getChosenCapture.
     */
    public ElementNavigator getPendingCapture() {
        return captureOverlay.getResult();
    }

    /**
     * Closes the step hint when it is open.
     * @return true if a hint was open
     */
    public boolean closeDialogIfOpen() {
        if (hint != null && hint.isShowing()) {
            hint.hide();
            return true;
        }
        return false;
    }

    /**
     * Unregistering first stops resume broadcasts from re-attaching, though a direct refreshLayout
     * call would still put the container back.
     */
    public void release() {
        BroadcastHub.getInstance().unregister(this);
        bubbleListener = null;
        captureListener = null;
        runOnMain(new Runnable() {
            @Override
            public void run() {
                if (root.getParent() != null) {
                    ((ViewGroup) root.getParent()).removeView(root);
                }
            }
        });
    }

    @Override
    public void onBroadcast(String key, Bundle extra) {
        // Other keys are ignored, so only a resumed activity triggers a refresh.
        if ("walkme.sdk.ACTIVITY_RESUMED".equals(key)) {
            refreshLayout();
        }
    }

    // the capture bar's plus: one level up the view tree
    @Override
    public void onPrimaryClick() {
        captureOverlay.startDetection();
    }

    // the capture bar's minus: one level down
    @Override
    public void onSecondaryClick() {
        captureOverlay.stopDetection();
    }

    /**
     * The listener hears of the choice before the capture bar's state is updated.
     */
    @Override
    public void onCaptureChosen(int level, boolean canGoDeeper) {
        if (captureListener != null) {
            captureListener.onSelectionMade();
        }
        // State code from the two flags: level above zero and can go deeper gives 6, only deeper
        // gives 5, only above zero gives 7, neither gives 4; for example level 2 with canGoDeeper
        // false gives 7.
        int levels;
        if (level > 0 && canGoDeeper) {
            levels = 6;
        } else if (canGoDeeper) {
            levels = 5;
        } else if (level > 0) {
            levels = 7;
        } else {
            levels = 4;
        }
        bubbleLayout.getPreciseCaptureButtonsLayout().setPreciseCaptureLevelsState(levels);
    }

    @Override
    public void onEditVisibilityChanged(boolean shown) {
        // Only logs; the hint's visibility is not passed on to any listener.
        Logger.logDebug("step hint " + (shown ? "shown" : "hidden"));
    }

    @Override
    public void onSelectionApproved() {
        if (captureListener != null) {
            captureListener.onSelectionApproved();
        }
    }

    @Override
    public void onSelectionMade() {
        if (captureListener != null) {
            captureListener.onSelectionMade();
        }
    }

    @Override
    public void onHide() {
        if (captureListener != null) {
            captureListener.onHide();
        }
    }

    @Override
    public void onReset() {
        // The capture layer is recentred even when no listener is set.
        captureOverlay.recenter();
        if (captureListener != null) {
            captureListener.onReset();
        }
    }
}
