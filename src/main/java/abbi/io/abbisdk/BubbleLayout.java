/*
 * Builds a horizontal strip of bubble controls that sits at the top centre of a RelativeLayout
 * parent, just below the status bar. It holds a secondary bubble, a precise-capture bar, the main
 * bubble and a small "!" badge. All four start hidden, and callers show or update them through the
 * getters.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

public class BubbleLayout extends LinearLayout {

    private BubbleStateView mainBubbleView;
    private PreciseCaptureBar preciseCaptureButtonsLayout;
    private StateBubbleView secondaryBubbleView;
    private TextView editWtBadge;
    private BubbleActionListener mActionListener;

    static private int bubbleSize = ViewUtils.dpToPx(70);

    public BubbleLayout(Context context, BubbleActionListener listener) {
        super(context);
        // The listener must be stored before setMainLayout runs, because the capture bar receives
        // mActionListener there and would otherwise get null.
        mActionListener = listener;
        setMainLayout(context);
    }

    private TextView createBadge(Context context) {
        TextView badge = new TextView(context);

        int size = ViewUtils.dpToPx(25);
        RelativeLayout.LayoutParams badgeLayoutParams = new RelativeLayout.LayoutParams(size, size);

        badgeLayoutParams.addRule(RelativeLayout.ALIGN_RIGHT, R.id.abbi_walk_me_bubble_view);
        // The negative left margin pulls the 25dp badge 20dp back over the preceding main bubble,
        // so it overlaps that bubble's right edge, 4dp down from the top.
        badgeLayoutParams.setMargins(-ViewUtils.dpToPx(20), ViewUtils.dpToPx(4), 0, 0);

        badge.setText("!");
        badge.setGravity(Gravity.CENTER);
        badge.setTextSize(12);
        badge.setTextColor(Color.parseColor(UiConstants.mutedRoseColor));
        badge.setTypeface(null, Typeface.BOLD);

        GradientDrawable shape = new GradientDrawable();
        // A radius larger than half the badge's side makes the corners meet, so the white
        // background draws as a circle.
        shape.setCornerRadius(100);
        shape.setColor(Color.WHITE);

        // setBackground exists only from API 16, so on older versions the badge has no white
        // background.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            badge.setBackground(shape);
        }

        // The elevation lifts the badge above the bubble it overlaps and gives it a shadow on
        // versions that support elevation.
        ViewCompat.setElevation(badge, 20);

        badge.setLayoutParams(badgeLayoutParams);

        return badge;
    }

    private void setMainLayout(Context context) {

        mainBubbleView = new BubbleStateView(context, 80, 45, 10);
        // createBadge's ALIGN_RIGHT rule targets this id, so the id must be set before the badge
        // is created.
        mainBubbleView.setId(R.id.abbi_walk_me_bubble_view);

        preciseCaptureButtonsLayout = new PreciseCaptureBar(context, mActionListener, 45, 10);

        secondaryBubbleView = new StateBubbleView(context, 45, 10);
        secondaryBubbleView.setId(R.id.abbi_walk_me_secondary_bubble_view);

        editWtBadge = createBadge(context);

        this.setClipToPadding(false);
        // Turning clipping off lets the overlapping badge and any shadows draw outside the
        // children's bounds.
        this.setClipChildren(false);
        this.setGravity(Gravity.CENTER_VERTICAL);

        // Forcing LTR keeps the child order fixed in right-to-left locales; if this fails, the
        // error is only logged and layout continues.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                this.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
            } catch (Throwable ex) {
                Logger.logError(ex.getMessage());
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.setClipToOutline(false);
        }


        // These are RelativeLayout params, so the rules apply only when the parent is a
        // RelativeLayout.
        RelativeLayout.LayoutParams viewParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // Center the bubble horizontally at the top of the screen
        viewParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        viewParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        // keep it below the status bar
        int statusBarHeight = ViewUtils.getStatusBarHeight(context);
        viewParams.topMargin = statusBarHeight;
        this.setLayoutParams(viewParams);

        // The add order sets the left-to-right order; the badge is added last so that it follows
        // the main bubble.
        this.addView(secondaryBubbleView);
        this.addView(preciseCaptureButtonsLayout);
        this.addView(mainBubbleView);
        this.addView(editWtBadge);

        mainBubbleView.setVisibility(View.GONE);
        secondaryBubbleView.setVisibility(View.GONE);
        preciseCaptureButtonsLayout.setVisibility(View.GONE);
        editWtBadge.setVisibility(View.GONE);
    }

    public TextView getEditWtBadge() {
        return editWtBadge;
    }

    public BubbleStateView getMainBubbleView() {
        return mainBubbleView;
    }

    public PreciseCaptureBar getPreciseCaptureButtonsLayout() {
        return preciseCaptureButtonsLayout;
    }

    public StateBubbleView getSecondaryBubbleView() {
        return secondaryBubbleView;
    }

    public interface BubbleActionListener {
        void onPrimaryClick();

        void onSecondaryClick();
    }
}
