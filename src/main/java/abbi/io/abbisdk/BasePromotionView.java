package abbi.io.abbisdk;

import android.content.Context;
import android.widget.RelativeLayout;

/**
 * A campaign laid over the app, with the campaign's animation and a listener told when the user closes it.
 */
public class BasePromotionView extends RelativeLayout {

    /**
     * Told when the user closes the campaign.
     */
    public interface CloseListener {
        void onClose();
    }

    protected RelativeLayout.LayoutParams layoutParams;
    protected AnimationStyle animation;
    protected CloseListener closeListener;

    /**
     * The params may be null. The view then keeps whatever params it gets when it is added to a
     * parent.
     */
    public BasePromotionView(Context context, RelativeLayout.LayoutParams lp) {
        super(context);
        this.layoutParams = lp;
        if (lp != null) {
            setLayoutParams(lp);
        }
    }

    public void setCloseListener(CloseListener closeListener) {
        this.closeListener = closeListener;
    }

    /**
     * Runs every time the view leaves the window, however it was removed, so onHidden is not tied
     * to a close by the user.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        onHidden();
    }

    /**
     * Called once the view is off the screen.
     */
    public void onHidden() {
    }

    /**
     * Lets go of everything the view listens to.
     */
    public void release() {
        // After this a close no longer reaches the old listener.
        closeListener = null;
    }
}
