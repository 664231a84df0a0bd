/*
 * Draws a dimmed, spotlighted overlay over a target view during step capture and passes the chosen
 * view to a subclass through handleTouch. showOverlay adds a dim layer to the activity content
 * view and a full-size overlay to the overlay parent; the overlay's spotlight background marks the
 * target. A tap inside the spotlight removes both layers, tags the target and calls handleTouch. A
 * round capture button widens the selection by rebuilding the overlay around the target's parent.
 * The spotlight, layers, button and parentView are fields shared by these callbacks, so
 * showOverlay must run before positionButton or the touch and click handlers use them.
 */
package abbi.io.abbisdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import androidx.core.view.ViewCompat;

import java.util.ArrayList;

public abstract class CaptureOverlay implements BroadcastHub.BroadcastListener, StepNavigator {
    /**
     * View tag key set to true on the target view once a tap inside the spotlight is accepted.
     */
    protected final int touchTagId = R.id.abbi_CaptureViewsMapperAndTouchListener_onTouch_isOnDialog;
    protected CaptureListener listener;
    protected String title;
    /**
     * Thirty dp in pixels, used as the button's width and height, as twice its corner radius and
     * in its placement.
     */
    private int buttonSize = ViewUtils.dpToPx(30);
    private ViewGroup parentView;
    private RelativeLayout overlayLayout;
    private RelativeLayout dimLayout;
    private SpotlightTarget spotlight;
    private ImageButton captureButton;

    public CaptureOverlay(CaptureListener listener) {
        this.listener = listener;
    }

    private void positionButton(View captureButton, Rect parent, View view) {
        // Centres the button under the spotlight; buttonSize / 2 is integer division, so with
        // centerX 200 and buttonSize 90 the result is x = 155.
        final float x = parent.centerX() - buttonSize / 2;
        final float y;
        // Places the button below the spotlight only if it fits inside the root view's height,
        // e.g. bottom 500, size 90, radius 10 and height 800 give 610 < 800, so y = 520; otherwise
        // it goes above the top edge.
        if (parent.bottom + buttonSize + (spotlight.getRadius() * 2) < view.getHeight()) {
            y = parent.bottom + spotlight.getRadius() * 2;
        } else { // keep button inside of the parent view
            y = parent.top - buttonSize - (spotlight.getRadius() * 2);
        }

        captureButton.setX(x);
        captureButton.setY(y);
    }

    public void subscribe() {
        final String[] messageIds = new String[]{"walkme.sdk.ACTIVITY_RESUMED", "walkme.sdk.ACTIVITY_PAUSED"};
        BroadcastHub.getInstance().register(this, messageIds);
    }

    /**
     * Receives the x and y passed to showOverlay, not the touch position, together with the tapped
     * target view.
     */
    abstract void handleTouch(int x, int y, View view);

    @SuppressLint("ClickableViewAccessibility")
    protected void showOverlay(final int x, final int y, final View targetView, final boolean captureEvents) {
        final Activity activity = EventManager.getInstance().getCurrentActivity();
        final View rootView = ViewUtils.findRootView(targetView);
        final int[] rootLocation = new int[2];
        // The target's global visible rect is shifted by the root view's window location so the
        // spotlight is in root-relative coordinates, e.g. global left 120 with the root at x 20
        // gives 100.
        rootView.getLocationInWindow(rootLocation);
        final Rect targetRect = new Rect();
        targetView.getGlobalVisibleRect(targetRect);
        targetRect.left -= rootLocation[0];
        targetRect.right -= rootLocation[0];
        targetRect.top -= rootLocation[1];
        targetRect.bottom -= rootLocation[1];

        spotlight = new SpotlightTarget(activity, targetView, new RectF(targetRect));
        spotlight.setLeft(targetRect.left);
        spotlight.setTop(targetRect.top);
        final SpotlightDrawable spotlightDrawable = new SpotlightDrawable(spotlight);

        overlayLayout = new RelativeLayout(activity);
        overlayLayout.setTag("WALKME_VIEW");
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                overlayLayout.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
            }
        } catch (Throwable e) {
            Logger.logError(e.getMessage());
        }

        dimLayout = new RelativeLayout(activity);
        dimLayout.setTag("WALKME_VIEW");
        // Black at alpha 200 of 255, so the screen behind stays faintly visible.
        dimLayout.setBackgroundColor(Color.argb(200, 0, 0, 0));
        // The dim layer lives in the content view, separate from the overlay parent, so each
        // teardown path removes it on its own.
        ViewUtils.getContentView(activity).addView(dimLayout);

        final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                params.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
            }
        } catch (Throwable e) {
            Logger.logError(e.getMessage());
        }

        overlayLayout.setLayoutParams(params);

        ViewUtils.setBackgroundCompat(overlayLayout, spotlightDrawable);
        overlayLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                final RectF bounds = spotlight.getBounds();
                boolean ret = false;
                // Only touches inside the spotlight bounds select the target; others change
                // nothing here.
                if (bounds.contains(event.getX(), event.getY())) {
                    parentView.removeView(overlayLayout);
                    if (dimLayout.getParent() != null) {
                        ((ViewGroup) dimLayout.getParent()).removeView(dimLayout);
                    }
                    // The tag is set before handleTouch so the subclass and later touch handling
                    // can see the view was chosen.
                    targetView.setTag(touchTagId, true);
                    CaptureOverlay.this.handleTouch(x, y, targetView);
                    if (captureButton != null) {
                        ((ViewGroup) captureButton.getParent()).removeView(captureButton);
                        captureButton = null;
                    }
                    // The touch event itself is forwarded through BroadcastHub after the overlay
                    // is removed.
                    BroadcastHub.getInstance().send(event);
                    ret = true;
                }
                // With captureEvents false every event is reported as consumed; with it true, only
                // a touch inside the spotlight returns false.
                return !captureEvents || !ret;
            }
        });
        overlayLayout.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                // Detaching the overlay by any path also takes the dim layer down, so it cannot
                // outlive the overlay.
                if (dimLayout.getParent() != null) {
                    ((ViewGroup) dimLayout.getParent()).removeView(dimLayout);
                }
            }
        });
        parentView = (ViewGroup) ViewUtils.getOverlayParent();
        // Added as the last child so it draws above existing children, and the elevation of 100
        // lifts it over siblings that have their own elevation.
        parentView.addView(overlayLayout, parentView.getChildCount());
        ViewCompat.setElevation(overlayLayout, 100f);
        // The button is created only when null; every teardown path in this class nulls it, so
        // each new overlay gets a fresh one.
        if (captureButton == null) {
            captureButton = ViewUtils.createImageButton(0, ImagePaths.capturePlusIcon, activity.getApplicationContext());
            captureButton.setId(R.id.abbi_walk_me_capture_plus_button);
            captureButton.setTag("WALKME_VIEW");

            final GradientDrawable shape = new GradientDrawable();
            shape.setColor(Color.parseColor(UiConstants.dangerColor));
            // A corner radius of half the size turns the square background into a circle.
            shape.setCornerRadius(buttonSize / 2);
            captureButton.setBackground(shape);

            final RelativeLayout.LayoutParams captureLayoutParams = new RelativeLayout.LayoutParams(buttonSize, buttonSize);

            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    captureLayoutParams.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
                }
            } catch (Throwable e) {
                Logger.logError(e.getMessage());
            }

            captureButton.setLayoutParams(captureLayoutParams);
            captureButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View vertical) {
                    try {
                        // Nothing happens when the target has no parent; otherwise the current
                        // layers and button are removed and the overlay is rebuilt around the
                        // parent, widening the selection one level per click.
                        if (spotlight.getTargetView().getParent() != null) {
                            if (dimLayout.getParent() != null) {
                                ((ViewGroup) dimLayout.getParent()).removeView(dimLayout);
                            }
                            ((ViewGroup) captureButton.getParent()).removeView(captureButton);
                            parentView.removeView(overlayLayout);
                            captureButton = null;
                            // Recursive call reuses the original x, y and captureEvents; any
                            // exception during the rebuild is swallowed.
                            showOverlay(x, y, (View) spotlight.getTargetView().getParent(), captureEvents);
                        }
                    } catch (Exception ignored) {

                    }
                }
            });

            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    captureButton.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
                }
            } catch (Throwable e) {
                Logger.logError(e.getMessage());
            }

            // Positioned against the spotlight rect and the root view height, then added inside
            // the overlay so it goes away with it.
            positionButton(captureButton, spotlight.getRect(), rootView);
            overlayLayout.addView(captureButton);
        }
    }

    public void setListener(CaptureListener stepCaptureListener) {
        this.listener = stepCaptureListener;
    }

    /**
     * Empty default; subclasses override it to react to a captured view.
     */
    public void onCaptured(View view, CaptureContext context, int distanceSquared, int id, boolean contextCreated) { }

    @Override
    public void onBroadcast(String topic, Bundle data) {
        // Activity resume advances a step and activity pause steps back; other topics are ignored.
        switch (topic) {
            case "walkme.sdk.ACTIVITY_RESUMED":
                moveNext();
                break;

            case "walkme.sdk.ACTIVITY_PAUSED":
                movePrevious();

                break;

            default:
        }
    }

    public void unsubscribe() {
        BroadcastHub.getInstance().unregister(this);
    }

    protected void clearOverlays() {
        // Each layer is removed only if still attached, so calling this twice or before
        // showOverlay does nothing harmful beyond nulling the button.
        if (dimLayout != null && dimLayout.getParent() != null) {
            ((ViewGroup) dimLayout.getParent()).removeView(dimLayout);
        }
        if (overlayLayout != null && overlayLayout.getParent() != null) {
            parentView.removeView(overlayLayout);
        }
        // The button is not detached here; it leaves with the overlay, and nulling it makes the
        // next showOverlay build a new one.
        captureButton = null;
    }

    /**
     * Callbacks for the capture session's outcome, from a created step through to finish or
     * cancel.
     */
    public interface CaptureListener {
        void onStepCreated(CaptureContext context, View target);

        void onStepsReady(ArrayList<WalkthroughElement> capturedSteps);

        void onCancelled();

        void onFinished();
    }
}
