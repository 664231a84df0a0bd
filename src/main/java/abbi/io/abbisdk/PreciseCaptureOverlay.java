/*
 * Full-screen overlay for picking a view in the current activity by dragging a marker or tapping.
 * Each reported position is hit-tested against the activity's root view on the main thread, and
 * any view found there is passed to an ElementNavigator built with this overlay as its callback.
 * Through onHighlight, the navigator gets one highlight box drawn, and the new depth is reported
 * through CaptureCallback. highlightView holds that single box, which onFinished removes before a
 * replacement is added and on recenter.
 */
package abbi.io.abbisdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;

public class PreciseCaptureOverlay extends RelativeLayout implements ElementNavigator.NavigationCallback, DraggableButton.DragCallback, View.OnTouchListener {
    private DraggableButton dragView;
    private ElementNavigator captureHelper;
    private CaptureCallback callback;
    private RelativeLayout highlightView;

    @SuppressLint("ClickableViewAccessibility")
    public PreciseCaptureOverlay(Context context, CaptureCallback callback) {
        super(context);
        setClickable(true);
        setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        dragView = new DraggableButton(context, this);
        captureHelper = new ElementNavigator(this);
        addView(dragView);
        setOnTouchListener(this);
        this.callback = callback;
    }

    @Override
    public void onFinished() {
        // Removes the box only while it is still attached; later calls then do nothing.
        if(highlightView != null && highlightView.getParent() != null) {
            removeView(highlightView);
            highlightView = null;
        }
    }

    @Override
    public void onPositionChanged(int x, int y, boolean isDone) {
        // Posted to the main looper because the hit test and any view changes must run on the UI
        // thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                ViewGroup parent = (ViewGroup) ViewUtils.getRootView(EventManager.getInstance().getCurrentActivity());
                View candidateView = ViewHitTester.findTopViewAt(parent, x, y);
                // When no view is under the point, there is no callback and the navigator is not
                // started.
                if (candidateView != null) {
                    if(isDone) {
                        // A finished pick first reports level 0, with canGoDeeper true when the
                        // hit view has a View parent. onHighlight may report again afterwards.
                        callback.onCaptureChosen(0,
                                candidateView.getParent() != null &&
                                        candidateView.getParent() instanceof View);
                    }
                    captureHelper.start(candidateView, x, y, isDone);
                }
            }
        });
    }

    @Override
    public void onHighlight(View v, RectF rect, boolean isCapturable) {
        // When both are null there is nothing to draw, and the existing box stays.
        if(v == null && rect == null)
            return;
        onFinished();
        // The capturable case uses the color unchanged. Otherwise an alpha component is added
        // after "#", giving a translucent variant.
        int color = Color.parseColor(isCapturable ? UiConstants.dangerColor :UiConstants.dangerColor.replace("#", "#7D"));

        if(v != null) {
            highlightView = ViewUtils.createHighlight(v, color, 10);
        } else {
            highlightView = ViewUtils.createRectHighlight(rect, color, 10);
        }
        addView(highlightView);
        callback.onCaptureChosen(captureHelper.getDepth(), captureHelper.canGoDeeper());
    }

    /**
     * Integer division centers the marker. The box is cleared and the navigator is reset without
     * notifying the callback.
     */
    public void recenter() {
        dragView.setX((this.getWidth()-dragView.getWidth())/2);
        dragView.setY((this.getHeight()-dragView.getHeight())/2);
        onFinished();
        captureHelper.reset();
    }

    public void startDetection() {
        captureHelper.stepForward();
    }
    public void stopDetection() {
        captureHelper.stepBack();
    }

    @Nullable
    public ElementNavigator getResult() {
        // prepare() runs on every call. The navigator is returned only when it succeeds.
        return captureHelper != null && captureHelper.prepare() ? captureHelper : null;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // A tap anywhere moves the marker there and runs a finished pick. Returning false leaves
        // the event to onTouchEvent, and because the overlay is clickable the event is consumed
        // there rather than reaching the views beneath.
        if(motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            int rawX = (int) motionEvent.getRawX();
            int rawY = (int) motionEvent.getRawY();
            dragView.centerAt(rawX, rawY);
            onPositionChanged(rawX, rawY, true);
        }
        return false;
    }

    public interface CaptureCallback {
        void onCaptureChosen(int level, boolean canGoDeeper);
    }

}
