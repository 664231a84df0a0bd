/*
 * Builds a floating bubble as a RelativeLayout that stacks a logo image, a progress spinner and
 * several icon images at the same spot, and shows one of them at a time. The constructor creates,
 * adds and hides every child except the logo. After that, setMainBubbleState picks the visible
 * child from an integer state from 0 to 8, and getState returns the last value passed in. The logo
 * and the centered icons share one set of layout params sized by stateSize, while the background
 * icon fills the whole bubble.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.ViewCompat;

public class BubbleStateView extends RelativeLayout {
    private Context context;
    /**
     * Last value given to setMainBubbleState, stored even when it matches no case.
     */
    private int state;
    private ImageView mainBubbleView, ringView, backgroundView, checkView, errorView, sentView, readView, failedView;
    private ProgressBar loader;
    /**
     * One params instance, childSize square and centered, shared by the logo and the centered
     * icons; it must be built before the init methods run.
     */
    private final RelativeLayout.LayoutParams layoutParams;

    public BubbleStateView(Context context, int bubbleSize, int stateSize, int radius) {
        super(context);

        this.context = context;
        // Sizes arrive in dp and are converted to pixels: the bubble is parentSize square and each
        // centered icon is childSize square.
        int childSize = ViewUtils.dpToPx(stateSize);
        int parentSize = ViewUtils.dpToPx(bubbleSize);

        // layout params
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(parentSize, parentSize);
        // Horizontal margins equal radius dp; these are LinearLayout params, so they apply when
        // the bubble's parent is a LinearLayout.
        params.leftMargin = ViewUtils.dpToPx(radius);
        params.rightMargin = ViewUtils.dpToPx(radius);

        this.setLayoutParams(params);

        // Runs before any child exists, so mainBubbleView is null: the hiding block is skipped and
        // case 0 returns early, leaving only state set to 0.
        setMainBubbleState(0);

        mainBubbleView = new ImageView(context);
        ringView = new ImageView(context);
        backgroundView = new ImageView(context);
        checkView = new ImageView(context);
        errorView = new ImageView(context);
        sentView = new ImageView(context);
        readView = new ImageView(context);
        failedView = new ImageView(context);

        loader = new ProgressBar(context, null, android.R.attr.progressBarStyleLargeInverse);

        layoutParams = new RelativeLayout.LayoutParams(childSize, childSize);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);

        // Sets an elevation of 15 pixels through ViewCompat, which applies it only on API levels
        // that support elevation.
        ViewCompat.setElevation(this, 15);

        // init main bubble
        initMainBubble();
        // init elements of bubble
        initRingView();
        initBackgroundView();
        initErrorView();
        initCheckView();
        initLoader();
        initSentView();
        initReadView();
        initFailedView();

        // Children are drawn in the order they are added, so ringView is at the bottom and
        // failedView is on top.
        addView(ringView);
        addView(backgroundView);
        addView(mainBubbleView);
        addView(checkView);
        addView(errorView);
        addView(loader);
        addView(sentView);
        addView(readView);
        addView(failedView);

        // The logo is left visible, matching state 0.
        ringView.setVisibility(View.GONE);
        backgroundView.setVisibility(View.GONE);
        checkView.setVisibility(View.GONE);
        errorView.setVisibility(View.GONE);
        sentView.setVisibility(View.GONE);
        readView.setVisibility(View.GONE);
        failedView.setVisibility(View.GONE);
        // Overrides the VISIBLE set inside initLoader.
        loader.setVisibility(View.GONE);
    }

    private void initMainBubble() {
        // Replaces the plain ImageView made in the constructor, passing the shared centered
        // params.
        mainBubbleView = ViewUtils.createImageView(3, ImagePaths.logoImage,
                layoutParams, context);
    }

    private void initLoader() {
        try {
            int padding = ViewUtils.dpToPx(10);
            loader.setIndeterminate(true);
            loader.setVisibility(VISIBLE);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams
                    (ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            loader.setLayoutParams(params);
            loader.setPadding(padding, padding, padding, padding);
            // Before Lollipop the spinner drawable is tinted white through DrawableCompat wrap and
            // unwrap. Later versions apply a white SRC_IN color filter, which keeps the drawable's
            // shape but replaces its color.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                Drawable drawable = DrawableCompat.wrap(loader.getIndeterminateDrawable());
                DrawableCompat.setTint(drawable, ContextCompat.getColor(this.getContext(), android.R.color.white));
                loader.setIndeterminateDrawable(DrawableCompat.unwrap(drawable));
            } else {
                loader.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(this.getContext(),
                        android.R.color.white), PorterDuff.Mode.SRC_IN);
            }
        } catch (Exception e) {
            // A failure is only logged: the spinner still exists, keeping whatever styling was
            // applied before the error.
            Logger.logError("setLoaderView error: " + e.getMessage());
        }
    }

    private void initRingView() {
        ringView = ViewUtils.createImageView(ViewUtils.dpToPx(5), ImagePaths.captureElementIcon,
                layoutParams, context);
    }

    private void initBackgroundView() {
        // Unlike the other icons, the background fills the whole bubble instead of using the
        // childSize params.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);

        backgroundView = ViewUtils.createImageView(0, ImagePaths.stopCaptureIcon,
                params, context);

    }

    private void initErrorView() {
        errorView = ViewUtils.createImageView(ViewUtils.dpToPx(1), ImagePaths.previewIcon,
                layoutParams, context);

    }

    private void initSentView() {
        sentView = ViewUtils.createImageView(ViewUtils.dpToPx(1), ImagePaths.checkmarkIcon,
                layoutParams, context);
    }

    private void initReadView() {
        readView = ViewUtils.createImageView(ViewUtils.dpToPx(1), ImagePaths.editIcon,
                layoutParams, context);
    }

    private void initCheckView() {
        checkView = ViewUtils.createImageView(ViewUtils.dpToPx(1), ImagePaths.simulateIcon,
                layoutParams, context);
    }

    private void initFailedView() {
        failedView = ViewUtils.createImageView(ViewUtils.dpToPx(1), ImagePaths.elementStateIcon,
                layoutParams, context);
    }

    public int getState() {
        return state;
    }

    /**
     * Hides every child, then shows the one for the state: 0 logo, 1 spinner, 2 ringView, 3
     * backgroundView, 4 errorView, 5 checkView, 6 sentView, 7 readView, 8 failedView. For example,
     * setMainBubbleState(6) hides all children, fades sentView back to full alpha and makes it
     * visible, and getState then returns 6.
     */
    public void setMainBubbleState(int state) {

        this.state = state;
        if (mainBubbleView != null) {
            ringView.setVisibility(GONE);
            backgroundView.setVisibility(GONE);
            checkView.setVisibility(GONE);
            errorView.setVisibility(GONE);
            loader.setVisibility(GONE);
            // These fades to 0 are not seen because the view goes GONE at once, but they drive
            // alpha toward 0, so cases 0, 6 and 7 animate alpha back to 1 before showing those
            // views.
            mainBubbleView.animate().alpha(0.0f);
            mainBubbleView.setVisibility(GONE);
            sentView.animate().alpha(0.0f);
            sentView.setVisibility(GONE);
            readView.animate().alpha(0.0f);
            readView.setVisibility(GONE);
            failedView.setVisibility(GONE);
        }

        View visibleView;
        switch (state) {
            case 0:
                // Null only during the constructor's call.
                if (mainBubbleView == null)
                    return;
                mainBubbleView.animate().alpha(1.0f);
                visibleView = mainBubbleView;
                break;
            case 1:
                // The spinner is shown here and the method returns, skipping the shared
                // setVisibility step below.
                loader.setVisibility(VISIBLE);
                return;
            case 2:
                visibleView = ringView;
                break;
            case 3:
                visibleView = backgroundView;
                break;
            case 4:
                visibleView = errorView;
                break;
            case 5:
                visibleView = checkView;
                break;
            case 6:
                sentView.animate().alpha(1.0f);
                visibleView = sentView;
                break;
            case 7:
                readView.animate().alpha(1.0f);
                visibleView = readView;
                break;
            case 8:
                visibleView = failedView;
                break;
            // Unknown states return with all children hidden.
            default:
                return;
        }

        visibleView.setVisibility(VISIBLE);
    }
}
