/*
 * Shows balloons over the activity. show() removes any balloon with the same id from the decor
 * view, then adds a full-screen TooltipView that fades in after the builder's delay. On every
 * layout, TooltipView finds its target, picks a side that fits, clamps the balloon to the screen
 * and points the drawable's arrow at the target. A touch outside the balloon is never consumed and
 * may dismiss it. hide() runs once: it tells the step listener, plays the exit animation, then
 * removes the view and calls onFinish.
 */
package abbi.io.abbisdk;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A balloon pointing at a target (a view or a rectangle of the screen) with an arrow, on the side the
 * builder asks for when it fits there, else on another side. It is laid over the whole activity; only the
 * balloon takes touches.
 */
public class Tooltip {
    /** Turns the tooltip's debug log on. */
    public static boolean enabled = false;
    private static final String TAG = "Tooltip";

    /**
     * CENTER puts the balloon in the middle of the screen with no arrow. It is also used when
     * there is no target or no side fits.
     */
    public enum Gravity {
        LEFT, RIGHT, TOP, BOTTOM, CENTER
    }

    /**
     * In this class, dismiss passes false for isStepChanged.
     */
    public interface OnDismissListener {
        /**
         * @param reportTouchOutside the user touched outside the balloon
         * @param isStepChanged      the walkthrough moved to another step
         */
        void onDismiss(boolean reportTouchOutside, boolean isStepChanged);
    }

    /**
     * When the listener is a View, its leaving the window hides the balloon.
     */
    public interface OnStepListener {
        /** The balloon starts hiding. */
        void onHide();

        /** The balloon is gone. */
        void onFinish();
    }

    /**
     * The shown balloon.
     */
    public interface DirectionalView {
        void setTargetRect(Rect rect);

        void setVisibility(int visibility);

        /** The room the balloon needs beside its target (its height with the arrow), 0 before it is laid out. */
        int getMinDistance();

        /** Sets the listener and plays the step's appear animation. */
        void setStepListener(OnStepListener listener, AnimationStyle animation);

        /** The side of the target the balloon is on. */
        Gravity getPosition();

        void hide();
    }

    /**
     * What a touch on the balloon does.
     */
    public static class Options {
        /**
         * closeOnTouch closes the balloon on an ACTION_UP inside it that its children did not
         * handle. consumeTouch reports every touch inside the balloon as handled.
         */
        boolean closeOnTouch;
        boolean consumeTouch;

        public Options setFlags(boolean closeOnTouch, boolean consumeTouch) {
            this.closeOnTouch = closeOnTouch;
            this.consumeTouch = consumeTouch;
            return this;
        }
    }

    /**
     * TooltipView keeps this builder and reads its fields directly. setTargetRect writes back into
     * it, so it changes with the shown balloon.
     */
    public static class Builder {
        /**
         * Balloons with the same id replace each other in show().
         */
        final int id;
        float cornerRadius = ViewUtils.dpToPx(4);
        /**
         * Also decides the text color through its luminance.
         */
        int fillColor = Color.parseColor("#333333");
        View content;
        boolean contentReplacesText;
        CharSequence text;
        Typeface typeface;
        /**
         * Added to the arrow padding on each side of the balloon.
         */
        int padding = ViewUtils.dpToPx(8);
        double textSize;
        String alignment;
        View anchorView;
        Gravity gravity = Gravity.TOP;
        /**
         * Used only when the balloon is above or below its target.
         */
        Integer offsetX;
        Rect targetRect;
        Options options = new Options();
        long showDelay;
        boolean cancelable = true;
        StepsPromotion promotion;
        /**
         * The fade-in duration. hideDuration is used for the fade-out only when there is no
         * animation style.
         */
        long animationDuration = 200;
        long hideDuration = 200;
        boolean touchable = true;
        SpotlightTarget spotlight;
        OnStepListener stepListener;
        OnDismissListener dismissListener;

        public Builder(int id) {
            this.id = id;
        }

        /**
         * A view shown in the balloon: instead of the text when replaceText, else below it.
         */
        public Builder setContent(View content, boolean replaceText) {
            this.content = content;
            this.contentReplacesText = replaceText;
            return this;
        }

        /**
         * @param offsetX a horizontal shift of the balloon, in dp (null for none)
         */
        public Builder setTarget(View view, Gravity gravity, Integer offsetX) {
            this.anchorView = view;
            // A null gravity keeps the one set before (TOP by default), but offsetX is always
            // overwritten, even with null.
            if (gravity != null) {
                this.gravity = gravity;
            }
            this.offsetX = offsetX;
            return this;
        }

        /** The target's rectangle in window coordinates; it wins over the target view. */
        public Builder setTargetRect(Rect rect) {
            this.targetRect = rect;
            return this;
        }

        public Builder setOptions(Options options, long showDelay) {
            if (options != null) {
                this.options = options;
            }
            this.showDelay = showDelay;
            return this;
        }

        /** A cancelable balloon closes when the user touches outside it. */
        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder setPromotion(StepsPromotion promotion) {
            this.promotion = promotion;
            return this;
        }

        public Builder setText(CharSequence text) {
            this.text = text;
            return this;
        }

        public Builder setTypeface(Typeface typeface) {
            this.typeface = typeface;
            return this;
        }

        public Builder setPadding(int padding) {
            this.padding = padding;
            return this;
        }

        /** In sp; 0 keeps the default size. */
        public Builder setTextSize(double textSize) {
            this.textSize = textSize;
            return this;
        }

        /** "left", "center" or "right". */
        public Builder setAlignment(String alignment) {
            this.alignment = alignment;
            return this;
        }

        /** The balloon's color; null keeps the default. */
        public Builder setShadowColor(Integer color) {
            if (color != null) {
                this.fillColor = color;
            }
            return this;
        }

        public Builder setAnimationDuration(long duration) {
            this.animationDuration = duration;
            return this;
        }

        /** When false the balloon lets every touch through. */
        public Builder setTouchable(boolean touchable) {
            this.touchable = touchable;
            return this;
        }

        /** The spotlight of the step: its rectangle is the target when there is no other. */
        public Builder setTheme(SpotlightTarget spotlight) {
            this.spotlight = spotlight;
            return this;
        }

        public Builder setHideDuration(long duration) {
            this.hideDuration = duration;
            return this;
        }

        public Builder setOnStepListener(OnStepListener listener) {
            this.stepListener = listener;
            return this;
        }

        public Builder setOnDismissListener(OnDismissListener listener) {
            this.dismissListener = listener;
            return this;
        }

        /**
         * Returns the same builder; nothing is checked here.
         */
        public Builder build() {
            return this;
        }
    }

    /**
     * Lays the balloon over the activity and fades it in after the builder's delay.
     */
    public static DirectionalView show(Activity activity, Builder builder) {
        // With no activity or builder, nothing is shown and the caller gets null.
        if (activity == null || builder == null) {
            return null;
        }
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        // one balloon per id: a new one replaces the one shown before
        for (int i = decor.getChildCount() - 1; i >= 0; i--) {
            // Walking from the last child down means a removal does not shift the children still
            // to visit.
            View child = decor.getChildAt(i);
            if (child instanceof TooltipView && ((TooltipView) child).builder.id == builder.id) {
                decor.removeView(child);
            }
        }
        final TooltipView view = new TooltipView(activity, builder);
        // The overlay fills the decor view so the balloon can be placed anywhere, and so it sees
        // every touch before the views below it.
        decor.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The balloon is invisible until the delayed fade. It is laid out and handles touches
        // during the delay, because touch dispatch does not check alpha.
        view.setAlpha(0f);
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                view.animate().alpha(1f).setDuration(view.builder.animationDuration).start();
            }
        }, builder.showDelay);
        SdkUtils.logWithLevel(TAG, Log.DEBUG, "show tooltip %d", builder.id);
        return view;
    }

    @SuppressLint("ViewConstructor")
    static class TooltipView extends FrameLayout implements DirectionalView {
        /**
         * Package-visible so that show() can compare ids of balloons already shown.
         */
        final Builder builder;
        private final LinearLayout bubble;
        private final ArrowBubbleDrawable drawable;
        /**
         * Room kept on each side of the balloon for the arrow. It is added to the builder's
         * padding and passed to the drawable.
         */
        private final int arrowPadding = ViewUtils.dpToPx(10);
        private Gravity position;
        private OnStepListener stepListener;
        private AnimationStyle animation;
        /**
         * Set once hide() starts; it blocks touches and a second hide.
         */
        private boolean hiding;

        /** The balloon goes when the view listening to its steps leaves the screen. */
        private final OnAttachStateChangeListener ownerWatcher = new OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                // The watcher removes itself, so it fires once per owner view.
                v.removeOnAttachStateChangeListener(this);
                hide();
            }
        };

        TooltipView(Context context, Builder builder) {
            super(context);
            this.builder = builder;
            // At this point stepListener is still null, so watchOwner only adds the watcher to the
            // builder's listener.
            watchOwner(builder.stepListener);
            this.stepListener = builder.stepListener;
            setClipChildren(false);

            drawable = new ArrowBubbleDrawable(context, builder);
            bubble = new LinearLayout(context);
            bubble.setOrientation(LinearLayout.VERTICAL);
            bubble.setBackground(drawable);
            // For example, the default 8dp padding plus the 10dp arrow room gives 18dp on each
            // side.
            bubble.setPadding(arrowPadding + builder.padding, arrowPadding + builder.padding, arrowPadding + builder.padding, arrowPadding + builder.padding);

            boolean rtl = builder.promotion != null && "rtl".equals(builder.promotion.getDirection());
            // The text is shown unless the content replaces it. With both, the text comes first
            // and the content sits below it.
            if (builder.content == null || !builder.contentReplacesText) {
                if (builder.text != null) {
                    bubble.addView(createText(context, rtl));
                }
            }
            if (builder.content != null) {
                // A view can have only one parent, so the content is taken out of its old one;
                // addView would throw otherwise.
                if (builder.content.getParent() instanceof ViewGroup) {
                    ((ViewGroup) builder.content.getParent()).removeView(builder.content);
                }
                ViewGroup.LayoutParams contentParams = builder.content.getLayoutParams();
                // Only width and height are kept from the content's own params; margins and other
                // fields are dropped.
                bubble.addView(builder.content, contentParams != null
                        ? new LinearLayout.LayoutParams(contentParams.width, contentParams.height)
                        : new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            }
            addView(bubble, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }

        private TextView createText(Context context, boolean rtl) {
            TextView textView = new TextView(context);
            textView.setText(builder.text);
            if (builder.typeface != null) {
                textView.setTypeface(builder.typeface);
            }
            if (builder.textSize > 0) {
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, (float) builder.textSize);
            }
            // Perceived brightness with the 0.299/0.587/0.114 weights. For the default #333333,
            // each channel is 51, so 51/255 = 0.2, which gives white text. A white fill gives 1.0,
            // which gives black text.
            double luminance = (0.299 * Color.red(builder.fillColor) + 0.587 * Color.green(builder.fillColor) + 0.114 * Color.blue(builder.fillColor)) / 255;
            textView.setTextColor(luminance > 0.5 ? Color.BLACK : Color.WHITE);
            int textGravity;
            // A null or unknown alignment centers the text.
            if ("left".equals(builder.alignment)) {
                textGravity = android.view.Gravity.START;
            } else if ("right".equals(builder.alignment)) {
                textGravity = android.view.Gravity.END;
            } else {
                textGravity = android.view.Gravity.CENTER_HORIZONTAL;
            }
            textView.setGravity(textGravity);
            if (rtl) {
                textView.setTextDirection(View.TEXT_DIRECTION_RTL);
            }
            return textView;
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            // The balloon keeps 8dp clear on each side. For example, 1080px at density 3 gives
            // 1080 - 48 = 1032px. A wider balloon is measured again with that as its maximum, so
            // its text wraps and its height grows freely.
            int maxWidth = MeasureSpec.getSize(widthMeasureSpec) - 2 * ViewUtils.dpToPx(8);
            if (maxWidth > 0 && bubble.getMeasuredWidth() > maxWidth) {
                bubble.measure(MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            }
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);
            // The position is recomputed on each layout, so a rotation or size change moves the
            // balloon on the next pass.
            positionBubble();
        }

        /**
         * The target in this view's coordinates, or null when there is none.
         */
        private Rect getTarget() {
            // Sources in order: the explicit rectangle, the anchor view's visible rectangle, then
            // the spotlight's rectangle. An anchor that is not visible gives null, which means a
            // centered balloon with no arrow.
            Rect target = null;
            if (builder.targetRect != null) {
                // Copied, so the offset below does not change the builder's rectangle.
                target = new Rect(builder.targetRect);
            } else if (builder.anchorView != null) {
                target = new Rect();
                if (!builder.anchorView.getGlobalVisibleRect(target)) {
                    target = null;
                }
            } else if (builder.spotlight != null) {
                target = builder.spotlight.getRect();
            }
            if (target != null) {
                int[] location = new int[2];
                // Shifts the target by this view's position in the window, so both share one
                // coordinate space.
                getLocationInWindow(location);
                target.offset(-location[0], -location[1]);
            }
            return target;
        }

        /**
         * Checks only the axis of that side. For example, TOP fits when target.top is 300 and the
         * height is 200 (300 - 200 >= 0). CENTER always fits.
         */
        private boolean fits(Gravity gravity, Rect target, int width, int height) {
            switch (gravity) {
                case TOP:
                    return target.top - height >= 0;
                case BOTTOM:
                    return target.bottom + height <= getHeight();
                case LEFT:
                    return target.left - width >= 0;
                case RIGHT:
                    return target.right + width <= getWidth();
                default:
                    return true;
            }
        }

        /**
         * Order tried: the requested side, its opposite, then TOP, BOTTOM, RIGHT, LEFT, and
         * finally CENTER. For example, a TOP request with target.top 100 and height 200 fails, so
         * BOTTOM is tried next.
         */
        private Gravity resolveGravity(Rect target, int width, int height) {
            Gravity requested = builder.gravity;
            if (requested == Gravity.CENTER || fits(requested, target, width, height)) {
                return requested;
            }
            Gravity opposite;
            switch (requested) {
                case TOP:
                    opposite = Gravity.BOTTOM;
                    break;
                case BOTTOM:
                    opposite = Gravity.TOP;
                    break;
                case LEFT:
                    opposite = Gravity.RIGHT;
                    break;
                // Only RIGHT reaches this branch, because CENTER returned above.
                default:
                    opposite = Gravity.LEFT;
                    break;
            }
            if (fits(opposite, target, width, height)) {
                return opposite;
            }
            for (Gravity gravity : new Gravity[]{Gravity.TOP, Gravity.BOTTOM, Gravity.RIGHT, Gravity.LEFT}) {
                if (fits(gravity, target, width, height)) {
                    return gravity;
                }
            }
            return Gravity.CENTER;
        }

        private void positionBubble() {
            int width = bubble.getMeasuredWidth();
            int height = bubble.getMeasuredHeight();
            // Before the balloon and overlay are measured nothing is placed; the next layout tries
            // again.
            if (width == 0 || height == 0 || getWidth() == 0) {
                return;
            }
            Rect target = getTarget();
            Gravity gravity = target != null ? resolveGravity(target, width, height) : Gravity.CENTER;
            int x;
            int y;
            // offsetX is in dp and is converted to pixels here.
            int offset = builder.offsetX != null ? ViewUtils.dpToPx(builder.offsetX) : 0;
            switch (gravity) {
                case TOP:
                    x = target.centerX() - width / 2 + offset;
                    y = target.top - height;
                    break;
                case BOTTOM:
                    x = target.centerX() - width / 2 + offset;
                    y = target.bottom;
                    break;
                case LEFT:
                    x = target.left - width;
                    y = target.centerY() - height / 2;
                    break;
                case RIGHT:
                    x = target.right;
                    y = target.centerY() - height / 2;
                    break;
                default:
                    x = (getWidth() - width) / 2;
                    y = (getHeight() - height) / 2;
                    break;
            }
            // Keeps the balloon on screen. For example, with a 1080px overlay, a 400px balloon and
            // x 800, min(800, 680) gives 680. If the balloon is wider than the overlay, max pins
            // it to 0.
            x = Math.max(0, Math.min(x, getWidth() - width));
            y = Math.max(0, Math.min(y, getHeight() - height));
            bubble.setX(x);
            bubble.setY(y);
            // Stored for getPosition().
            position = gravity;
            if (gravity == Gravity.CENTER || target == null) {
                drawable.setArrow(null, arrowPadding, null);
            } else {
                // The arrow aims at the target's center, measured from the balloon's corner less
                // the arrow room. For example, a center of (540, 300) with the balloon at (340,
                // 100) gives (190, 190). The point is computed after clamping, so the arrow still
                // meets the target when the balloon was shifted.
                drawable.setArrow(gravity, arrowPadding, new Point(target.centerX() - x - arrowPadding, target.centerY() - y - arrowPadding));
            }
            SdkUtils.logWithLevel(TAG, Log.VERBOSE, "tooltip %d at %d,%d (%s)", builder.id, x, y, gravity);
        }

        /**
         * Uses getX/getY, which include the position set through setX/setY in positionBubble.
         */
        private boolean isInsideBubble(MotionEvent event) {
            return event.getX() >= bubble.getX() && event.getX() <= bubble.getX() + bubble.getWidth()
                    && event.getY() >= bubble.getY() && event.getY() <= bubble.getY() + bubble.getHeight();
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            // Returning false lets the touch reach the views under the overlay. A non-touchable or
            // hiding balloon passes every touch through.
            if (!builder.touchable || hiding) {
                return false;
            }
            if (isInsideBubble(event)) {
                boolean handled = super.dispatchTouchEvent(event);
                // The balloon closes only when its children left the ACTION_UP unhandled.
                if (!handled && event.getActionMasked() == MotionEvent.ACTION_UP && builder.options.closeOnTouch) {
                    dismiss(false);
                }
                return handled || builder.options.consumeTouch;
            }
            // Only the ACTION_DOWN outside the balloon closes it. The touch still goes through to
            // the views below.
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN && builder.cancelable) {
                dismiss(true);
            }
            return false;
        }

        private void dismiss(boolean touchOutside) {
            // The balloon starts hiding before the dismiss listener is told.
            hide();
            if (builder.dismissListener != null) {
                builder.dismissListener.onDismiss(touchOutside, false);
            }
        }

        @Override
        public void setTargetRect(Rect rect) {
            // Written into the builder, so this rectangle wins over the anchor view in later
            // layouts as well.
            builder.targetRect = rect;
            positionBubble();
        }

        @Override
        public int getMinDistance() {
            return bubble.getMeasuredHeight();
        }

        private void watchOwner(OnStepListener listener) {
            // Moves the detach watcher from the old listener's view to the new one.
            if (stepListener instanceof View) {
                ((View) stepListener).removeOnAttachStateChangeListener(ownerWatcher);
            }
            if (listener instanceof View) {
                ((View) listener).addOnAttachStateChangeListener(ownerWatcher);
            }
        }

        @Override
        public void setStepListener(OnStepListener listener, AnimationStyle animation) {
            // Must run before the field is replaced, since watchOwner reads the old listener.
            watchOwner(listener);
            this.stepListener = listener;
            // Kept so that hide() plays this animation in reverse.
            this.animation = animation;
            if (animation != null) {
                ObjectAnimator animator = ViewAnimations.createAnimator(this, animation, true);
                if (animator != null) {
                    animator.start();
                }
            }
        }

        @Override
        public Gravity getPosition() {
            // Before the first positioning, this is the side the builder asked for.
            return position != null ? position : builder.gravity;
        }

        @Override
        public void hide() {
            if (hiding) {
                return;
            }
            hiding = true;
            if (stepListener != null) {
                stepListener.onHide();
            }
            // Either the step's animation with the exit flag, or a fade from the current alpha to
            // 0.
            ObjectAnimator animator = animation != null ? ViewAnimations.createAnimator(this, animation, false)
                    : ObjectAnimator.ofFloat(this, View.ALPHA, getAlpha(), 0f);
            // With no animator the balloon is removed at once.
            if (animator == null) {
                remove();
                return;
            }
            if (animation == null) {
                // An animation style keeps its own duration; only the fallback fade uses
                // hideDuration.
                animator.setDuration(builder.hideDuration);
            }
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator a) {
                    remove();
                }
            });
            animator.start();
        }

        private void remove() {
            // The view may already be detached, and onFinish is still called in that case.
            if (getParent() instanceof ViewGroup) {
                ((ViewGroup) getParent()).removeView(this);
            }
            if (stepListener != null) {
                stepListener.onFinish();
            }
            SdkUtils.logWithLevel(TAG, Log.DEBUG, "tooltip %d removed", builder.id);
        }
    }
}
