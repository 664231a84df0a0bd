/*
 * Builds ObjectAnimators that show or hide a view, either by fading its alpha or by sliding it
 * along X or Y translation. createAnimator is the entry point: it reads the AnimationStyle type (0
 * fade, 1 slide), turns side 4 into a concrete side, and sends Tooltip.DirectionalView instances
 * to short 100-pixel slides with a fade, and other views to screen-sized slides without one. Side
 * codes are 0 left, 1 top, 2 right, 3 bottom: the edge a view enters from and leaves toward.
 * Callers start the returned animator themselves.
 */
package abbi.io.abbisdk;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.graphics.Point;
import android.view.View;

import androidx.interpolator.view.animation.FastOutLinearInInterpolator;
import androidx.interpolator.view.animation.LinearOutSlowInInterpolator;

public class ViewAnimations {
    // Side 4 means "automatic": take it from the view's own position
    private static int resolveSlideSide(View v, int slideSide) {
        // Maps the tooltip's position to the opposite side: LEFT gives 2, TOP gives 3, BOTTOM
        // gives 1, and any other position gives 0. The cast requires a DirectionalView, which
        // createAnimator checks before calling.
        if (slideSide == 4) {
            switch (((Tooltip.DirectionalView) v).getPosition()) {
                case LEFT:
                    slideSide = 2;
                    break;
                case TOP:
                    slideSide = 3;
                    break;
                case BOTTOM:
                    slideSide = 1;
                    break;
                default:
                    slideSide = 0;
            }
        }
        return slideSide;
    }

    private static ObjectAnimator fadeIn(View v) {
        ObjectAnimator  fader = ObjectAnimator.ofPropertyValuesHolder(v,
                PropertyValuesHolder.ofFloat(View.ALPHA, 0, 1));
        // Tooltips fade in over 700 ms, other views over 200 ms.
        int duration = v instanceof Tooltip.DirectionalView ? 700 : 200;
        fader.setDuration(duration);
        fader.setInterpolator(new LinearOutSlowInInterpolator());
        return fader;
    }

    private static ObjectAnimator slideIn(View v, int slideSide, long duration, float size, boolean withFade) {
        PropertyValuesHolder slideIn;
        switch (slideSide) {
            // Any side outside 0 to 3 behaves like side 2 and starts the view offset to the right.
            default:
                slideIn = PropertyValuesHolder.ofFloat(View.TRANSLATION_X, size, 0);
                break;
            case 0:
                slideIn = PropertyValuesHolder.ofFloat(View.TRANSLATION_X, -size, 0);
                break;
            case 1:
                slideIn = PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, -size, 0);
                break;
            case 2:
                slideIn = PropertyValuesHolder.ofFloat(View.TRANSLATION_X, size, 0);
                break;
            case 3:
                slideIn = PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, size, 0);
                break;
        }
        ObjectAnimator  anim;
        // With a fade, one animator drives both the translation and alpha, so they share one
        // duration and interpolator.
        if (withFade) {
            anim = ObjectAnimator.ofPropertyValuesHolder(v,
                    slideIn,
                    PropertyValuesHolder.ofFloat(View.ALPHA, 0, 1));
        } else {
            anim = ObjectAnimator.ofPropertyValuesHolder(v, slideIn);
        }
        anim.setDuration(duration);
        anim.setInterpolator(new LinearOutSlowInInterpolator());
        return anim;
    }

    public static ObjectAnimator createAnimator(View v, AnimationStyle st, boolean appear) {
        // Returns null for a null view or an unknown type, so callers must check before starting.
        if(v == null) {
            return null;
        }
        if (st == null) {
            // A null style takes whatever type and side the AnimationStyle constructor sets by
            // default.
            st = new AnimationStyle();
        }

        switch (st.getType()) {
            case 0:
                return appear ? fadeIn(v) : fadeOut(v);
            case 1:
                boolean isDView = v instanceof Tooltip.DirectionalView;
                int ss = st.getSide();
                // Only side 4 is resolved. DirectionalViews use their tooltip position, and other
                // views use their size and place on screen.
                ss = isDView ? resolveSlideSide(v, ss) : resolveSlideSideByPosition(v, ss);

                return appear ? (isDView ? slideInWithFade(v, ss) : slideInFromEdge(v, ss)) :
                        (isDView ? slideOutWithFade(v, ss) : slideOutToEdge(v, ss));
            default:
                return null;
        }
    }

    private static boolean isHorizontalSide(int slideSide) {
        return slideSide == 0 || slideSide == 2;
    }

    /**
     * Reads the raw side, so side 4 counts as not vertical even when it would resolve to 1 or 3.
     */
    public static boolean isVerticalSlide(AnimationStyle st) {
        return st.getType() == 1 && (st.getSide() == 1 || st.getSide() == 3);
    }

    private static int resolveSlideSideByPosition(View v, int slideSide) {
        if (slideSide == 4) {
            Point ds = ViewUtils.getScreenSize();
            // Picks a vertical slide when the view leaves less free width than free height. On a
            // 1080x1920 screen, a 1000x200 view gives 80 < 1720, so it slides from the bottom if
            // its y is past 960, otherwise from the top. A view not yet measured (width or height
            // 0) falls back to side 0.
            if (v.getWidth() > 0 && v.getHeight() > 0 && ds.x - v.getWidth() < ds.y - v.getHeight()) {
                return v.getY() > ds.y / 2 ? 3 : 1;
            } else {
                return 0;
            }
        } else {
            return slideSide;
        }
    }

    private static ObjectAnimator fadeOut(View view) {
        ObjectAnimator  fader = ObjectAnimator.ofPropertyValuesHolder(view,
                PropertyValuesHolder.ofFloat(View.ALPHA, 1, 0));
        // Hiding uses a fixed 100 ms fade with an accelerating curve, whatever the view type.
        fader.setDuration(100);
        fader.setInterpolator(new FastOutLinearInInterpolator());
        return fader;
    }

    private static ObjectAnimator slideOut(View v, int slideSide, long duration, float size, boolean withFade) {
        PropertyValuesHolder slideOut;
        switch (slideSide) {
            default:
                slideOut = PropertyValuesHolder.ofFloat(View.TRANSLATION_X, 0, size);
                break;
            case 0:
                slideOut = PropertyValuesHolder.ofFloat(View.TRANSLATION_X, 0, -size);
                break;
            case 1:
                slideOut = PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, 0, -size);
                break;
            case 2:
                slideOut = PropertyValuesHolder.ofFloat(View.TRANSLATION_X, 0, size);
                break;
            case 3:
                slideOut = PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, 0, size);
                break;
        }

        ObjectAnimator  anim;
        if (withFade) {
            anim = ObjectAnimator.ofPropertyValuesHolder(v,
                    slideOut,
                    PropertyValuesHolder.ofFloat(View.ALPHA, 1, 0));
        } else {
            anim = ObjectAnimator.ofPropertyValuesHolder(v, slideOut);
        }
        anim.setDuration(duration);
        anim.setInterpolator(new FastOutLinearInInterpolator());
        return anim;
    }

    private static ObjectAnimator slideInWithFade(View v, int slideSide) {
        // Tooltip slides travel only 100 pixels over 250 ms, with the fade covering the rest of
        // the motion.
        return slideIn(v, slideSide, 250, 100, true);
    }

    private static ObjectAnimator slideOutWithFade(View v, int slideSide) {
        return slideOut(v, slideSide, 200, 100, true);
    }

    private static ObjectAnimator slideInFromEdge(View v, int slideSide) {
        Point ds = ViewUtils.getScreenSize();
        // The travel distance equals the screen width for horizontal sides and the screen height
        // for vertical ones, so the view starts about one screen length away from its place.
        return slideIn(v, slideSide, 300, isHorizontalSide(slideSide) ? ds.x : ds.y, false);
    }

    private static ObjectAnimator slideOutToEdge(View v, int slideSide) {
        Point ds = ViewUtils.getScreenSize();
        // Leaves over 250 ms, 50 ms faster than it enters, using the same screen-length distance.
        return slideOut(v, slideSide, 250, isHorizontalSide(slideSide) ? ds.x : ds.y, false);
    }
}
