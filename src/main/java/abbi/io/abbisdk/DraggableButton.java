/*
 * Shows the capture-region marker image as a view the user drags with a finger, centered in a
 * RelativeLayout parent and raised by elevation. Each touch-down records where the finger and the
 * view started. Each move shifts the view by the finger's travel and reports the view's center to
 * the DragCallback as unfinished. Release reports the center once more, marked as finished.
 */
package abbi.io.abbisdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.view.ViewCompat;

public class DraggableButton extends AppCompatImageView implements View.OnTouchListener {

    /**
     * View position at touch-down, which each move adds the finger's offset to.
     */
    private int startX, startY;
    /**
     * Raw screen coordinates at touch-down, so the offset does not depend on the view's own
     * movement.
     */
    private float downRawX, downRawY;


    private DragCallback callback;
    @SuppressLint("ClickableViewAccessibility")
    public DraggableButton(Context context, DragCallback callback) {
        super(context);
        RelativeLayout.LayoutParams preciseIconParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        preciseIconParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        setLayoutParams(preciseIconParams);
        ViewCompat.setElevation(this, 4.0F);
        ElementRegistry.getInstance().loadImage(ImagePaths.captureRegionMarker, this);
        setOnTouchListener(this);
        this.callback = callback;
    }

    /**
     * Uses the current size; before layout the width and height are 0, so the top-left corner
     * lands on (x, y). Integer division: a width of 41 shifts x by 20.
     */
    public void centerAt(int x, int y) {
        setX(x - getWidth() / 2);
        setY(y - getHeight() / 2);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downRawX = motionEvent.getRawX();
                downRawY = motionEvent.getRawY();
                startX = (int) view.getX();
                startY = (int) view.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Example: down at raw x 100 with the view at 50, then a move to raw 130 gives dx
                // 30 and view x 80.
                float dx = motionEvent.getRawX() - downRawX;
                float dy = motionEvent.getRawY() - downRawY;
                view.setX((int) (startX + dx));
                view.setY((int) (startY + dy));
                break;
            // Release returns here, so it skips the unfinished report below and sends a single
            // finished report instead.
            case MotionEvent.ACTION_UP:

                callback.onPositionChanged((int) view.getX() + view.getWidth()/2, (int) view.getY() + view.getHeight()/2, true);
                return true;
            // Other actions, such as cancel, return without reporting any position.
            default:
                return true;
        }
        // Reached only from down and move.
        callback.onPositionChanged((int) view.getX() + view.getWidth()/2, (int) view.getY() + view.getHeight()/2, false);

        return true;
    }


    public interface DragCallback {
        void onPositionChanged(int x, int y, boolean didFinish);
    }
}
