/*
 * Lets a launcher view be dragged by touch, moving it with the finger once it leaves a 50-pixel
 * dead zone around the press point. In "drag" mode a close circle is added to the view's parent
 * and slides up from the bottom of the screen. Hovering over the circle vibrates once per entry,
 * and releasing over it sends a close CTA to the weakly held listener. On release the axis setting
 * decides which coordinates animate back to the start and which are written into the promotion as
 * screen percentages. ACTION_DOWN must come first, because it records the press point and start
 * position that later moves and releases use.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

public class DraggableTouchListener implements View.OnTouchListener {
    private float touchDownX;
    private float touchDownY;
    private int startX;
    private int startY;
    private ImageView closeView;
    private View view;
    /**
     * Set once movement passes the dead zone and cleared on release, so ACTION_UP consumes the
     * event only when a drag actually happened.
     */
    private AtomicBoolean dragging = new AtomicBoolean(false);
    private WeakReference<CtaButton.CtaListener> listenerRef;
    private WMPromotionObject promotion;
    private String axis;
    private String mode;
    private Context context;
    /**
     * Latch that limits vibration to one pulse per entry into the close circle; it is re-armed
     * whenever the finger is outside the circle.
     */
    private boolean canVibrate = true;

    public DraggableTouchListener(Context context, final WMPromotionObject promotionObject, View v, CtaButton.CtaListener ctaListener, ElementProperties elementProperties) {
        this.promotion = promotionObject;
        this.view = v;
        listenerRef = new WeakReference<>(ctaListener);
        this.context = context;
        // The promotion must be a LauncherPromotion or construction throws ClassCastException;
        // axis and mode are read once here, so later changes on the promotion are not seen.
        axis = ((LauncherPromotion) promotion).getAxis();
        mode = ((LauncherPromotion) promotion).getMode();
    }

    /**
     * Builds a translucent light-grey oval with a red stroke and a red-tinted cancel icon; any
     * exception is logged and whatever was built, or null if the ImageView itself failed, is
     * returned.
     */
    private static ImageView createCloseView(){
        ImageView closeCircle = null;
        try {
            closeCircle = new ImageView(ABBI.getInstance().getApplicationContext());
            GradientDrawable shape = new GradientDrawable();
            shape.setColor(Color.LTGRAY);
            shape.setShape(GradientDrawable.OVAL);
            shape.setStroke(5, Color.RED);
            closeCircle.setAlpha(0.4f);
            ViewUtils2.applyBackground(closeCircle, shape);
            closeCircle.setColorFilter(Color.RED);
            ElementRegistry.getInstance().loadImage(ImagePaths.cancelWhiteIcon, closeCircle);
        }catch (Exception e){
            Logger.logError("Failed creating close circle. message: %s. ", e.getMessage());
        }

        return closeCircle;
    }

    /**
     * Moves the view's local drawing rect into screen coordinates so it can be compared with raw
     * event coordinates; e.g. a 70x70 view at screen (100,200) gives rect (100,200)-(170,270),
     * which contains (150,250).
     */
    private boolean isPointInView(View view, int touchX, int touchY){
        Rect hitRect = new Rect();
        int location[] = new int[2];
        view.getDrawingRect(hitRect);
        view.getLocationOnScreen(location);
        hitRect.offset(location[0], location[1]);
        return hitRect.contains(touchX, touchY);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int eventAction = event.getAction();

        switch (eventAction) {

            case MotionEvent.ACTION_DOWN:
                touchDownX = event.getRawX();
                touchDownY = event.getRawY();
                // Start position in the parent, truncated to whole pixels; every move and release
                // offsets from this.
                startX = (int)view.getX();
                startY = (int)view.getY();

                break;

            case MotionEvent.ACTION_MOVE:
                try {
                    // Dead zone of 50 px on either axis: press at (300,400), move to (330,460)
                    // gives dy 60, so dragging starts and the view is placed at startX+30,
                    // startY+60, jumping the full distance at once.
                    if (Math.abs(event.getRawX() - touchDownX) > 50.0f || Math.abs(event.getRawY() - touchDownY) > 50.0f) {
                        dragging.set(true);
                        view.setX((int) (startX + (event.getRawX() - touchDownX)));
                        view.setY((int) (startY + (event.getRawY() - touchDownY)));
                        // The close circle is created once per drag and only in "drag" mode.
                        if(closeView == null && (mode != null && mode.equals("drag"))) {
                            closeView = DraggableTouchListener.createCloseView();
                            RelativeLayout.LayoutParams closeCircleParams = new RelativeLayout.LayoutParams(ViewUtils2.dpToPx(70), ViewUtils2.dpToPx(70));
                            // Centres the 70dp circle horizontally (half the screen width minus
                            // 35dp) and starts it at the screen height, just below the visible
                            // area.
                            closeView.setX(ViewUtils2.getScreenSize().x / 2 - ViewUtils2.dpToPx(35));
                            closeView.setY(ViewUtils2.getScreenSize().y);
                            if (view.getParent() != null) {
                                // The parent must be a RelativeLayout; any other type throws here
                                // and the move is logged as failed.
                                RelativeLayout parentLayout = (RelativeLayout) view.getParent();
                                parentLayout.addView(closeView, closeCircleParams);
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                                    parentLayout.setLayoutDirection(ImageView.LAYOUT_DIRECTION_LTR);
                                }
                            }
                            // Slides the circle up 105dp over 500 ms, leaving its bottom edge 35dp
                            // above the screen bottom.
                            closeView.animate().y(closeView.getY() - ViewUtils2.dpToPx(105)).setDuration(500).start();
                        }

                        if (isPointInView(closeView, (int) event.getRawX(), (int) event.getRawY())) { // Closecircle
                            if (canVibrate) {
                                try {
                                    // check permission
                                    if (ContextCompat.checkSelfPermission(this.context, android.Manifest.permission.VIBRATE) == PackageManager.PERMISSION_GRANTED) {
                                        Vibrator vibrator = (Vibrator) this.context.getSystemService(Context.VIBRATOR_SERVICE);
                                        // Vibrate for 350 milliseconds
                                        if (vibrator != null) {
                                            // API 26 and later use a one-shot VibrationEffect at
                                            // default amplitude; older versions use the
                                            // duration-only call.
                                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                                                vibrator.vibrate(VibrationEffect.createOneShot(350, VibrationEffect.DEFAULT_AMPLITUDE));
                                            } else {
                                                //deprecated in API 26
                                                vibrator.vibrate(350);
                                            }
                                        }
                                    }
                                    canVibrate = false;
                                } catch (Exception e) {
                                    Logger.logError("can't handle with vibrate " + e.getMessage());
                                }
                            }
                        } else {
                            canVibrate = true;
                        }

                        }
                } catch (Exception e) {
                    Logger.logError("Cant handle Action Move " + e.getMessage());
                }
                break;

            case MotionEvent.ACTION_UP:
                try {
                    // Reads and clears the flag in one step so the next gesture starts as a
                    // non-drag.
                    if (dragging.getAndSet(false)) {
                        if(mode != null && mode.equals("drag")) {
                            if (closeView != null) {
                                if (isPointInView(closeView, (int) event.getRawX(), (int) event.getRawY())) {
                                    Logger.logDebug("I'm in the x circle - dismiss campaign");
                                    if (listenerRef != null) {
                                        listenerRef.get().onCtaClicked(-1, "abbi://close", promotion.getPromotionId());
                                    }
                                }
                                // Removes the circle from the parent it was added to and clears
                                // the field so the next drag builds a fresh one.
                                if (view.getParent() != null) {
                                    RelativeLayout parentLayout = (RelativeLayout) view.getParent();
                                    parentLayout.removeView(closeView);
                                    closeView = null;
                                }
                            }
                        }
                        // Axis rules: "vertical" keeps the dropped x and animates y back;
                        // "horizontal" keeps the dropped y and animates x back; "both" returns
                        // fully; "none" stays put. Any other value leaves the view where dropped
                        // and stores nothing.
                        if (axis != null) {
                            switch (axis) {
                                case "vertical":
                                    view.setX((int) (startX + (event.getRawX() - touchDownX)));
                                    // The stored y uses startY rather than view.getY() because the
                                    // animation has only just begun.
                                    view.animate().y(startY).setDuration(500).start();

                                    ((LauncherPromotion) promotion).setX(ViewUtils.pixelsToPercent(view.getX(), "x"));
                                    ((LauncherPromotion) promotion).setY(ViewUtils.pixelsToPercent(startY, "y"));
                                    break;
                                case "horizontal":
                                    view.setY((int) (startY + (event.getRawY() - touchDownY)));
                                    view.animate().x(startX).setDuration(500).start();

                                    ((LauncherPromotion) promotion).setX(ViewUtils.pixelsToPercent(startX, "x"));
                                    ((LauncherPromotion) promotion).setY(ViewUtils.pixelsToPercent(view.getY(), "y"));
                                    break;
                                // Both coordinates return to the start, so nothing is stored.
                                case "both":
                                    view.animate().x(startX).setDuration(500).start();
                                    view.animate().y(startY).setDuration(500).start();
                                    break;
                                case "none":
                                    ((LauncherPromotion) promotion).setX(ViewUtils.pixelsToPercent(view.getX(), "x"));
                                    ((LauncherPromotion) promotion).setY(ViewUtils.pixelsToPercent(view.getY(), "y"));
                                    break;
                            }
                        }
                    // Consuming the release after a drag stops the view from also treating it as a
                    // click.
                    return true;
                    }
                } catch (Exception e) {
                    Logger.logError("Can't handle Action Up" + e.getMessage());
                }

        }

        // Reached for presses, moves, releases without a drag and any other action.
        return false;
    }

}
