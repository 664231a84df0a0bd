/*
 * Renders a circular status bubble: an oval drawable behind a centred icon, sized from dp values
 * at construction. Calling setState picks the icon image, fill colour and padding for codes 2, 3
 * and 4, then reapplies the background and loads the image through the element registry.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.view.ViewCompat;

public class StateBubbleView extends RelativeLayout {
    private int state;
    private ImageView icon;
    private GradientDrawable background;

    /**
     * The margins are set through LinearLayout params, so the bubble is meant to sit inside a
     * LinearLayout. The one converted size is shared by the oval and the icon so that the two line
     * up.
     */
    public StateBubbleView(final Context context, int sizeInDp, int paddingInDp) {
        super(context);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.leftMargin = ViewUtils.dpToPx(paddingInDp);
        params.rightMargin = ViewUtils.dpToPx(paddingInDp);
        setLayoutParams(params);

        int size = ViewUtils.dpToPx((sizeInDp));
        background = new GradientDrawable();
        background.setShape(GradientDrawable.OVAL);
        background.setSize(size, size);
        icon = new ImageView(context);
        RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(size, size);
        iconParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        icon.setLayoutParams(iconParams);

        // ViewCompat.setElevation takes pixels, so this 12 is not scaled by screen density, unlike
        // the other sizes.
        ViewCompat.setElevation(icon, 12);

        addView(icon);
    }

    public int getState() {
        return state;
    }

    /**
     * The state is stored before the switch, so getState returns the new code even when no image
     * matches it.
     */
    public void setState(final int state) {
        this.state = state;
        String image = null;

        switch (state) {
            case 3:
                image = ImagePaths.captureRegionConfirm;
                background.setColor(Color.parseColor(UiConstants.successColor));
                int selfPadding = ViewUtils.dpToPx(7);
                icon.setPadding(ViewUtils.dpToPx(5), selfPadding, selfPadding, selfPadding);
                break;

            case 2:
                image = ImagePaths.captureRegionCancel;
                background.setColor(Color.parseColor(UiConstants.dangerColor));
                break;

            case 4:
                image = ImagePaths.captureRegionConfirm;
                background.setColor(Color.parseColor(UiConstants.mutedRoseColor));
                // selfPadding is declared in case 3; a Java switch shares one scope across its
                // cases, so it is only reassigned here.
                selfPadding = ViewUtils.dpToPx(7);
                icon.setPadding(ViewUtils.dpToPx(5), selfPadding, selfPadding, selfPadding);
                break;

            default:
                break;
        }

        // The background is reapplied for every code, including ones the switch does not handle,
        // which keep their previous colour.
        ViewUtils.setBackground(icon, background);

        if (image != null) {
            ElementRegistry.getInstance().loadImage(image, icon);
        } else {
            Logger.logError("Failed to load secondary bubble image");
        }
    }
}
