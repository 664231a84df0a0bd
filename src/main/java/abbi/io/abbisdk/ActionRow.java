/*
 * Builds an abstract slide-in panel laid out left to right. A dark close strip takes 1 part of the
 * width and a white clipping area takes 6.5 parts; the clipping area holds a header (icon, title,
 * value, hidden icon button, divider) above a content area that subclasses fill. The constructor
 * calls the subclass hooks createIconView and getMainTitle through createHeader, so they run
 * before any subclass constructor body. show attaches the panel to the root container and slides
 * it in; hide slides it out, then detaches it and calls the dismiss listener. The landscape flag,
 * taken from the screen size, picks header and action-bar sizes.
 */
package abbi.io.abbisdk;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.interpolator.view.animation.LinearOutSlowInInterpolator;

import java.util.List;

public abstract class ActionRow extends LinearLayout {
    /**
     * Called only after hide's slide-out has finished and the panel has been removed from a parent
     * it still had at that moment.
     */
    public interface DismissListener {
        void onDismissed();
    }

    /**
     * True when the screen width exceeds its height. It is set in the constructor and again in
     * updateLayoutForOrientation, and createHeader and createActionBar read it to choose sizes and
     * placement.
     */
    protected boolean landscape;

    /**
     * The panel's own visibility record. show sets it at the start, hide clears it at the start,
     * and isShown returns it.
     */
    private boolean shown;

    protected RelativeLayout headerLayout;
    protected RelativeLayout contentLayout;
    protected LinearLayout actionsContainer;
    private ImageView iconView;
    protected ImageButton iconButton;
    protected TextView titleView;
    protected TextView valueView;
    private View dividerView;
    /**
     * Next id for views placed by RelativeLayout rules. Ids start at 1 and grow by one per view,
     * so the close bar gets 1, the header 2, the icon 3 and the title 4; subclasses keep drawing
     * ids from here.
     */
    protected int idCounter = 1;

    private DismissListener listener;

    public class ActionItem {
        private String title;
        private String imageKey;
        private View.OnClickListener clickListener;

        public ActionItem(String title, String imageKey, View.OnClickListener clickListener) {
            this.title = title;
            this.imageKey = imageKey;
            this.clickListener = clickListener;
        }

        public String getTitle() {
            return title;
        }

        public String getImageKey() {
            return imageKey;
        }

        public View.OnClickListener getClickListener() {
            return clickListener;
        }
    }

    public ActionRow(Context context, DismissListener listener) {
        super(context);
        this.listener = listener;
        setOrientation(HORIZONTAL);
        // Forces left-to-right layout on API 17 and up, so the close strip stays on the left and
        // the RIGHT_OF and ALIGN_LEFT rules keep their meaning in right-to-left locales.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            setLayoutDirection(LAYOUT_DIRECTION_LTR);
        }
        setTag("WALKME_VIEW");
        // Any exception during the build is logged and swallowed, so fields assigned after the
        // failing step stay null; later methods null-check headerLayout, iconView and the others
        // before use.
        try {
            Point sc = ViewUtils.getScreenSize();
            landscape = sc.x > sc.y;
            // Close button
            LinearLayout.LayoutParams lp;
            // Added first so it sits leftmost, and it takes id 1 before the header's ids are
            // handed out.
            addView(createCloseBar(context));

            //Header
            headerLayout = createHeader(context);
            dividerView = new View(context);
            dividerView.setBackgroundColor(Color.parseColor("#7f7f7f"));
            // A 1dp grey line pinned to the header's bottom and inset 15dp on each side. Its
            // visibility doubles as the header's expanded state in setHeaderExpanded.
            RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewUtils.dpToPx(1));
            rp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            rp.addRule(RelativeLayout.CENTER_HORIZONTAL);
            rp.leftMargin = ViewUtils.dpToPx(15);
            rp.rightMargin = ViewUtils.dpToPx(15);
            headerLayout.addView(dividerView, rp);
            // On a fresh, VISIBLE divider this returns early, so the header starts collapsed:
            // divider shown and no added elevation.
            setHeaderExpanded(false);

            RelativeLayout clipLayout = new RelativeLayout(context);
            clipLayout.setBackgroundColor(Color.WHITE);
            lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
            // Against the close strip's weight of 1, this area gets 6.5/7.5 of the width; a
            // 750px-wide panel splits into 650px and 100px.
            lp.weight = 6.5f;
            addView(clipLayout, lp);
            clipLayout.addView(headerLayout);

            //Content
            contentLayout = new RelativeLayout(context);
            contentLayout.setBackgroundColor(Color.WHITE);
            rp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // The BELOW rule needs the header to be a sibling in the same clipLayout. Together
            // with the bottom alignment it fills the space from the header's bottom to 1dp above
            // the clip area's bottom.
            rp.addRule(RelativeLayout.BELOW, headerLayout.getId());
            rp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            rp.addRule(RelativeLayout.CENTER_HORIZONTAL);
            rp.leftMargin = ViewUtils.dpToPx(0);
            rp.bottomMargin = ViewUtils.dpToPx(1);
            clipLayout.addView(contentLayout, rp);
            // A clickable view consumes touches, so taps on empty parts of the panel do not reach
            // views behind it.
            setClickable(true);
            ViewCompat.setElevation(this, 10);

            addOnAttachStateChangeListener(new OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View view) {

                }

                @Override
                public void onViewDetachedFromWindow(View view) {
                    // If the panel is detached while still marked shown, hide resets the flag and
                    // runs the slide-out.
                    if (shown) {
                        hide();
                    }
                }
            });
        } catch (Exception e) {
            Logger.logError(e.getMessage());
        }
    }

    /**
     * Builds one action cell: a 24dp icon 10dp from the top and a 14dp-tall label 8dp above the
     * bottom, with the whole cell as the click target. Zero width with weight 1 makes the cells
     * share the bar's width equally, so three actions in the 240dp landscape bar get 80dp each.
     */
    private RelativeLayout createActionButton(Context context, String title, String imageKey, final View.OnClickListener clickListener) {
        RelativeLayout layout = new RelativeLayout(context);
        TextView tv = new TextView(context);
        tv.setText(title);
        tv.setTextColor(Color.parseColor("#202225"));
        tv.setTextSize(11);
        tv.setGravity(Gravity.CENTER_HORIZONTAL);
        RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewUtils.dpToPx(14));
        rp.bottomMargin = ViewUtils.dpToPx(8);
        rp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        layout.addView(tv, rp);

        ImageView iv = new ImageView(context);
        rp = new RelativeLayout.LayoutParams(ViewUtils.dpToPx(24), ViewUtils.dpToPx(24));
        rp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        rp.topMargin = ViewUtils.dpToPx(10);
        layout.addView(iv, rp);
        ElementRegistry.getInstance().loadImage(imageKey, iv);

        layout.setOnClickListener(clickListener);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
        lp.weight = 1.0f;
        layout.setLayoutParams(lp);
        return layout;
    }

    /**
     * Animates translationX over 300ms with a decelerating curve. Forward slides in from one
     * screen width to 0, for example 1080 to 0 on a 1080px-wide screen; backward slides from 0 out
     * to 1080. It returns null if building the animator throws, and callers then skip the
     * animation.
     */
    private ObjectAnimator createSlideAnimator(final boolean forward) {
        try {
            Point sc = ViewUtils.getScreenSize();
            PropertyValuesHolder pvh = PropertyValuesHolder.ofFloat(View.TRANSLATION_X, forward ? sc.x : 0f, forward ? 0f : sc.x);
            ObjectAnimator anim = ObjectAnimator.ofPropertyValuesHolder(ActionRow.this, pvh);
            anim.setDuration(300);
            anim.setInterpolator(new LinearOutSlowInInterpolator());
            return anim;
        } catch (Exception e) {
            Logger.logError(e.getMessage());
        }
        return null;
    }

    /**
     * Builds the dark strip, black with applyAlpha at 0.7, holding a transparent "X" button 34dp
     * from the top that hides the panel when tapped.
     */
    private RelativeLayout createCloseBar(Context context) {
        LinearLayout.LayoutParams lp;
        RelativeLayout cb = new RelativeLayout(context);
        lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
        lp.weight = 1.0f;
        cb.setLayoutParams(lp);
        cb.setBackgroundColor(ViewUtils.applyAlpha(0xff000000, 0.7f));
        cb.setId(idCounter++);

        Button close = new Button(context);
        close.setText("X");
        close.setTextColor(Color.parseColor("#aabed2"));
        close.setTextSize(20);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            close.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        }
        close.setBackgroundColor(Color.TRANSPARENT);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });
        RelativeLayout.LayoutParams ip = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        ip.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        ip.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        ip.topMargin = ViewUtils.dpToPx(34);
        cb.addView(close, ip);
        return cb;
    }

    /**
     * The header is 96dp tall in landscape and 200dp in portrait. The 64dp icon sits 16dp from the
     * left, vertically centered in landscape and 40dp from the top in portrait.
     * updateLayoutForOrientation repeats these values, so both places must change together.
     */
    private RelativeLayout createHeader(Context context) {
        RelativeLayout header = new RelativeLayout(context);
        header.setId(idCounter++);
        RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                landscape ? ViewUtils.dpToPx(96) : ViewUtils.dpToPx(200));
        rp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        rp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        header.setLayoutParams(rp);
        header.setBackgroundColor(Color.WHITE);

        //Icon
        rp = new RelativeLayout.LayoutParams(ViewUtils.dpToPx(64), ViewUtils.dpToPx(64));
        if (landscape) {
            rp.addRule(RelativeLayout.CENTER_VERTICAL);
        } else {
            rp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            rp.topMargin = ViewUtils.dpToPx(40);
        }
        rp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        rp.leftMargin = ViewUtils.dpToPx(16);
        iconView = createIconView(context);
        iconView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });
        iconView.setId(idCounter++);
        header.addView(iconView, rp);

        //Label
        titleView = new TextView(context);
        titleView.setId(idCounter++);
        titleView.setTextColor(Color.parseColor("#aabed2"));
        titleView.setTextSize(20);
        String mainTitle = getMainTitle();
        titleView.setText(mainTitle);
        rp = new RelativeLayout.LayoutParams(ViewUtils.dpToPx(200), ViewUtils.dpToPx(24));
        // The title sits 5dp right of the icon, with its top aligned to the icon's top. The value
        // line takes the title's left edge, so both follow the icon.
        rp.addRule(RelativeLayout.RIGHT_OF, iconView.getId());
        rp.addRule(RelativeLayout.ALIGN_TOP, iconView.getId());
        rp.leftMargin = ViewUtils.dpToPx(5);
        header.addView(titleView, rp);

        //Value
        valueView = new TextView(context);
        valueView.setTextColor(Color.BLACK);
        valueView.setTextSize(24);
        valueView.setTypeface(null, Typeface.BOLD);
        // One line, ellipsized at the end, so long names are cut to fit the fixed 200dp width.
        valueView.setEllipsize(TextUtils.TruncateAt.END);
        valueView.setMaxLines(1);
        rp = new RelativeLayout.LayoutParams(ViewUtils.dpToPx(200), ViewUtils.dpToPx(40));
        rp.addRule(RelativeLayout.BELOW, titleView.getId());
        rp.addRule(RelativeLayout.ALIGN_LEFT, titleView.getId());
        header.addView(valueView, rp);

        // Starts GONE. The -9dp right margin pushes it slightly past the header's right edge, and
        // its top margin (6dp in landscape, 24dp in portrait) is also reset in
        // updateLayoutForOrientation.
        iconButton = new ImageButton(context);
        iconButton.setVisibility(GONE);
        iconButton.setBackground(null);

        ElementRegistry.getInstance().loadImage(ImagePaths.HEADER_BUTTON_ICON, iconButton);
        rp = new RelativeLayout.LayoutParams(ViewUtils.dpToPx(66), ViewUtils.dpToPx(66));
        rp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        rp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        rp.topMargin = ViewUtils.dpToPx(landscape ? 6 : 24);
        rp.rightMargin = ViewUtils.dpToPx(-9);
        header.addView(iconButton, rp);
        return header;
    }

    /**
     * Supplies the header icon during construction; this class then sets its click-to-hide
     * listener, id and layout.
     */
    protected abstract ImageView createIconView(Context context);

    /**
     * Builds a horizontal row of action cells in list order. In landscape it is 240x64dp,
     * vertically centered and 48dp from the right; in portrait it is full width and 72dp tall
     * along the bottom. Its RelativeLayout params mean it must go into a RelativeLayout, and
     * updateLayoutForOrientation only repositions it once it is assigned to actionsContainer.
     */
    protected LinearLayout createActionBar(Context context, List<ActionItem> actions) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(HORIZONTAL);
        for (ActionItem item : actions) {
            layout.addView(createActionButton(context, item.getTitle(), item.getImageKey(), item.getClickListener()));
        }
        RelativeLayout.LayoutParams lp;
        if (landscape) {
            lp = new RelativeLayout.LayoutParams(ViewUtils.dpToPx(240), ViewUtils.dpToPx(64));
            lp.addRule(RelativeLayout.CENTER_VERTICAL);
            lp.rightMargin = ViewUtils.dpToPx(48);
        } else {
            lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewUtils.dpToPx(72));
            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        }
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        layout.setLayoutParams(lp);
        return layout;
    }

    /**
     * Expanded hides the divider and raises the header to elevation 20; collapsed shows the
     * divider at elevation 0. The divider's visibility is the only record of this state, and the
     * early return skips work when it already matches, which matters because BasePanel calls this
     * on every scroll event.
     */
    protected void setHeaderExpanded(boolean expanded) {
        if (headerLayout != null) {
            try {
                if (expanded == (dividerView.getVisibility() == INVISIBLE)) {
                    return;
                }
                dividerView.setVisibility(expanded ? INVISIBLE : VISIBLE);
                ViewCompat.setElevation(headerLayout, expanded ? 20 : 0);
            } catch (Exception e) {
                Logger.logError(e.getMessage());
            }
        }
    }

    /**
     * The flag is set even when the panel is already attached. The view is added, sized by
     * getPanelSize and aligned to the top, only when it has no parent, so it is never added twice.
     */
    public void show() {
        try {
            shown = true;
            if (getParent() == null) {
                ViewGroup sw = ViewUtils.getRootContainer();
                Point sc = ViewUtils.getScreenSize();
                Point size = ViewUtils.getPanelSize(sc.x, sc.y);
                ObjectAnimator anim = createSlideAnimator(true);
                if (anim != null) {
                    anim.start();
                }
                RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(size.x, size.y);
                rp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                sw.addView(this, rp);
            }
        } catch (Exception e) {
            Logger.logError(e.getMessage());
        }
    }

    /**
     * Clears the flag first, so isShown is false during the slide-out. Removal and the dismiss
     * callback happen only when the animation ends and the panel still has a parent. If the
     * animator could not be built, nothing is removed.
     */
    public void hide() {
        shown = false;
        try {
            ObjectAnimator anim = createSlideAnimator(false);
            if (anim != null) {
                anim.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        ViewGroup sw;
                        if (getParent() != null) {
                            sw = (ViewGroup) getParent();
                            sw.removeView(ActionRow.this);
                            if (listener != null) {
                                listener.onDismissed();
                            }
                        }
                    }
                });
                anim.start();
            }
        } catch (Exception e) {
            Logger.logError(e.getMessage());
        }
    }

    /**
     * Re-reads the orientation and reapplies the orientation-dependent values from createHeader
     * and createActionBar. The icon and the action bar get new params objects, while the icon
     * button's top margin and the header's height are changed in place on their existing params.
     */
    public void updateLayoutForOrientation() {
        Point sc = ViewUtils.getScreenSize();
        landscape = sc.x > sc.y;

        if (iconView != null) {
            RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(ViewUtils.dpToPx(64), ViewUtils.dpToPx(64));
            if (landscape) {
                rp.addRule(RelativeLayout.CENTER_VERTICAL);
            } else {
                rp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                rp.topMargin = ViewUtils.dpToPx(40);
            }
            rp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            rp.leftMargin = ViewUtils.dpToPx(16);
            iconView.setLayoutParams(rp);
        }

        if (iconButton != null) {
            RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) iconButton.getLayoutParams();
            p.topMargin = ViewUtils.dpToPx(landscape ? 6 : 24);
        }

        if (headerLayout != null) {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) headerLayout.getLayoutParams();
            lp.height = landscape ? ViewUtils.dpToPx(96) : ViewUtils.dpToPx(200);
        }

        // actionsContainer starts null, so this block runs only once it has been assigned; the
        // values mirror createActionBar.
        if (actionsContainer != null) {
            RelativeLayout.LayoutParams lp;
            if (landscape) {
                lp = new RelativeLayout.LayoutParams(ViewUtils.dpToPx(240), ViewUtils.dpToPx(64));
                lp.addRule(RelativeLayout.CENTER_VERTICAL);
                lp.rightMargin = ViewUtils.dpToPx(48);
            } else {
                lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewUtils.dpToPx(72));
                lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            }
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            actionsContainer.setLayoutParams(lp);
        }
    }

    protected abstract String getMainTitle();

    /**
     * Returns the panel's own flag, so the result ignores the view's actual visibility and whether
     * it is attached.
     */
    @Override
    public boolean isShown() {
        return shown;
    }
}
