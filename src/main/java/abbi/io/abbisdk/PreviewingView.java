/*
 * Builds the campaign-preview panel. Its header shows either a two-button action bar (refresh
 * campaign, stop preview) or a step layout with the current step number and text. The constructor
 * builds both views, puts the action bar in the header and wires the icon button to a popup menu
 * for previewing another campaign or changing language. The superclass reports item changes
 * through onItemChanged, which fills the step labels and swaps which view is in the header; show
 * switches back to the action bar. Each action hides the panel before calling the matching
 * PreviewingListener method, and hide also closes any open popup.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.PopupMenu;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class PreviewingView extends BasePanel {
    /**
     * The same listener passed to the superclass, kept here for the action and menu handlers.
     */
    private PreviewingListener listener;
    private TextView stepNumberView;
    private TextView stepTextView;
    private View dividerView2;
    private RelativeLayout stepLayout;
    /**
     * The popup opened by the last icon tap, if any; it is replaced on every tap and dismissed by
     * hide.
     */
    private PopupMenu optionsMenu;
    /**
     * Hold the menu icons, which are loaded once at construction; their drawables are read each
     * time the menu opens.
     */
    private ImageView languageIcon;
    private ImageView previewIcon;

    public PreviewingView(@NonNull Context context, WMPromotionObject promotionObject, @NonNull final PreviewingListener listener) {
        super(context, promotionObject, listener);
        this.listener = listener;
        final List<ActionItem> items = new ArrayList<>();
        items.add(new ActionItem("REFRESH CAMPAIGN", ImagePaths.refreshPreviewIcon, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
                if (listener != null) {
                    listener.onRefreshCampaign();
                }
            }
        }));
        items.add(new ActionItem("STOP PREVIEW", ImagePaths.exitPreviewIcon, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
                if (listener != null) {
                    listener.onStopPreview();
                }
            }
        }));
        // Both header candidates are built before createSlideAnimator, which adds or removes only
        // the ones that are non-null.
        actionsContainer = createActionBar(context, items);
        stepLayout = createCloseBar(context);
        createSlideAnimator(false); //by default we want to show the action bar and not the step layout
        // Attaches the popup-menu handler to the inherited icon button; nothing is attached if the
        // superclass did not create one.
        updatePadding();
        languageIcon = new ImageView(context);
        previewIcon = new ImageView(context);
        ElementRegistry.getInstance().loadImage(ImagePaths.languageIcon, languageIcon);
        ElementRegistry.getInstance().loadImage(ImagePaths.previewAnotherIcon, previewIcon);
    }

    /**
     * Builds the step layout from two label rows, "STEP #:" with the step number and "TEXT:" with
     * the step text. Each row is 24 dp high with 8 dp between them, plus a 1 dp vertical divider
     * on the left that is visible only in landscape. Landscape gives a 240x64 dp box, centred
     * vertically 48 dp from the right; portrait spans the width, 72 dp high at the bottom.
     */
    private RelativeLayout createCloseBar(@NonNull Context context) {
        RelativeLayout bar = new RelativeLayout(context);
        RelativeLayout.LayoutParams layoutParams;

        if (landscape) {
            layoutParams = new RelativeLayout.LayoutParams(ViewUtils2.dp(240), ViewUtils2.dp(64));
            layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
            layoutParams.rightMargin = ViewUtils2.dp(48);
        } else {
            layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewUtils2.dp(72));
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        }
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        bar.setLayoutParams(layoutParams);

        RelativeLayout labelsLayout = new RelativeLayout(context);
        RelativeLayout labelsLayout2 = new RelativeLayout(context);

        TextView stepLabel = new TextView(context);
        stepLabel.setText("STEP #:");
        stepLabel.setTextColor(Color.parseColor("#aabed2"));
        stepLabel.setTextSize(13);
        // Ids come from the inherited idCounter so the RIGHT_OF rules below can refer to each
        // label.
        stepLabel.setId(idCounter++);
        int leftId = stepLabel.getId();
        layoutParams = new RelativeLayout.LayoutParams(ViewUtils2.dp(80), ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        layoutParams.leftMargin = ViewUtils2.dp(16);
        labelsLayout.addView(stepLabel, layoutParams);

        TextView stepLabel2 = new TextView(context);
        stepLabel2.setText("TEXT:");
        stepLabel2.setTextColor(Color.parseColor("#aabed2"));
        stepLabel2.setTextSize(13);
        stepLabel2.setId(idCounter++);
        int leftId2 = stepLabel2.getId();
        // Reuses the first label's parameters, giving the "TEXT:" label the same 80 dp width,
        // top-left placement and 16 dp left margin.
        labelsLayout2.addView(stepLabel2, layoutParams);

        stepNumberView = new TextView(context);
        stepNumberView.setTextColor(Color.parseColor("#202225"));
        stepNumberView.setTextSize(15);
        layoutParams = new RelativeLayout.LayoutParams(ViewUtils2.dp(200), ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        layoutParams.addRule(RelativeLayout.RIGHT_OF, leftId);
        labelsLayout.addView(stepNumberView, layoutParams);

        stepTextView = new TextView(context);
        stepTextView.setTextColor(Color.parseColor("#202225"));
        stepTextView.setTextSize(15);
        layoutParams = new RelativeLayout.LayoutParams(ViewUtils2.dp(200), ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        layoutParams.addRule(RelativeLayout.RIGHT_OF, leftId2);
        labelsLayout2.addView(stepTextView, layoutParams);

        layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewUtils2.dp(24));
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        bar.addView(labelsLayout, layoutParams);
        // The id is assigned before the BELOW rule below reads it, which places the second label
        // row under the first.
        labelsLayout.setId(idCounter++);

        layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewUtils2.dp(24));
        layoutParams.addRule(RelativeLayout.BELOW, labelsLayout.getId());
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        layoutParams.topMargin = ViewUtils2.dp(8);
        bar.addView(labelsLayout2, layoutParams);

        dividerView2 = new View(context);
        dividerView2.setBackgroundColor(Color.parseColor("#7f7f7f"));
        layoutParams = new RelativeLayout.LayoutParams(ViewUtils2.dp(1), ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        bar.addView(dividerView2, layoutParams);
        dividerView2.setVisibility(landscape ? View.VISIBLE : View.INVISIBLE);

        return bar;
    }

    /**
     * Does nothing until the step layout exists; for example, step 3 is shown as "3".
     */
    private void setStepValues(int step, String text) {
        if (stepLayout == null) {
            return;
        }
        if (stepNumberView != null) {
            stepNumberView.setText(String.format("%d", step));
        }
        if (stepTextView != null) {
            stepTextView.setText(text);
        }
    }

    //puts either the step layout or the actions bar into the header and removes the other one
    private void createSlideAnimator(boolean showStepLayout) {
        // Each of the two views is touched only if it exists and its parent state calls for it, so
        // a second call with the same flag changes nothing. The icon button is hidden while the
        // step layout is shown.
        final View viewToAdd = (showStepLayout ? stepLayout : actionsContainer);
        final View viewToRemove = (showStepLayout ? actionsContainer : stepLayout);
        // The view is removed from whatever parent holds it, not assumed to be headerLayout.
        if (viewToRemove != null && viewToRemove.getParent() != null) {
            ViewGroup parent = (ViewGroup) viewToRemove.getParent();
            parent.removeView(viewToRemove);
        }
        if (viewToAdd != null && viewToAdd.getParent() == null) {
            headerLayout.addView(viewToAdd);
        }
        if (iconButton != null) {
            iconButton.setVisibility(showStepLayout ? View.INVISIBLE : View.VISIBLE);
        }
    }

    /**
     * Sets the icon button's click handler, which opens the options popup; without an icon button
     * nothing is set.
     */
    private void updatePadding() {
        if (iconButton != null) {
            iconButton.setOnClickListener((new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Any older popup is dismissed first, so only one menu is open at a time.
                    if (optionsMenu != null) {
                        optionsMenu.dismiss();
                    }
                    optionsMenu = new PopupMenu(getContext(), v);
                    // Item ids 0 and 1 are the values matched by the switch in the click handler
                    // below.
                    MenuItem previewMenuItem = optionsMenu.getMenu().add(0, 0, 0, "Preview Another Campaign");
                    previewMenuItem.setIcon(previewIcon.getDrawable());
                    MenuItem changeLanguageMenuItem = optionsMenu.getMenu().add(0, 1, 0, "Change Campaign Language");
                    changeLanguageMenuItem.setIcon(languageIcon.getDrawable());
                    optionsMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            // With no listener the tap is consumed without hiding the panel;
                            // returning true marks every item click as handled.
                            if (listener != null) {
                                hide();
                                switch (item.getItemId()) {
                                    case 0:
                                        listener.onPreviewAnother();
                                        break;
                                    case 1:
                                        listener.onChangeLanguage();
                                        break;
                                    default:
                                }
                            }
                            return true;
                        }
                    });
                    //menu icons are hidden by default, enable them through reflection
                    if (optionsMenu.getMenu() instanceof MenuBuilder) {
                        // Calls a non-public MenuBuilder method; any failure is only logged, and
                        // the menu is still shown without icons.
                        try {
                            @SuppressLint("DiscouragedPrivateApi") final Method m = optionsMenu.getMenu().getClass().getDeclaredMethod("setOptionalIconsVisible", boolean.class);
                            m.setAccessible(true);
                            m.invoke(optionsMenu.getMenu(), true);
                        } catch (Exception e) {
                            Logger.logError(e.getMessage());
                        }
                    }
                    optionsMenu.show();
                }
            }));
        }
    }

    /** Marks the step the preview is on in the steps graph. */
    public void setStepUuid(Integer stepUuid) {
        scrollToItem(stepUuid);
    }

    /** The step the preview starts from, marked in the steps graph. */
    public void setStartingStep(Integer stepUuid) {
        scrollToItem(stepUuid);
    }

    @Override
    protected int getViewMode() {
        return 0;
    }

    /**
     * Header icon: the preview image on an oval in the success colour, centred without being
     * scaled up.
     */
    @Override
    protected ImageView createIconView(@NonNull Context context) {
        ImageView imageView = ViewUtils.createImageView(ViewUtils2.dp(1), ImagePaths.previewWtIcon, null, context);
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.OVAL);
        shape.setColor(Color.parseColor(UiConstants.successColor));
        ViewUtils2.setBackground(imageView, shape);
        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        return imageView;
    }

    /**
     * The step layout is hidden only when step is -1 and text is null together. For example, (3,
     * "Tap here") shows step 3, while (-1, "Tap") still shows the layout with -1 as the step.
     */
    @Override
    protected void onItemChanged(int step, String text) {
        boolean isStepLayoutVisible = !(step == -1 && text == null);
        if (isStepLayoutVisible) {
            setStepValues(step, text);
        }
        createSlideAnimator(isStepLayoutVisible);
    }

    @Override
    public void onStepClick(Point location) {
        super.onStepClick(location);
    }

    /**
     * Runs super.show first, then resets the header, so a reshown panel opens on the action bar
     * whatever step was last displayed.
     */
    @Override
    public void show() {
        super.show();
        //always show the actions bar
        createSlideAnimator(false);
    }

    /**
     * Closing the popup here keeps it from staying on screen after the panel is hidden, including
     * when an action handler calls hide.
     */
    @Override
    public void hide() {
        super.hide();
        if (optionsMenu != null) {
            optionsMenu.dismiss();
        }
    }

    /**
     * Repeats createCloseBar's step-layout parameters and divider visibility, so both places must
     * change together.
     */
    @Override
    public void updateLayoutForOrientation() {
        super.updateLayoutForOrientation();
        RelativeLayout.LayoutParams layoutParams;
        if (stepLayout != null) {
            if (landscape) {
                layoutParams = new RelativeLayout.LayoutParams(ViewUtils2.dp(240), ViewUtils2.dp(64));
                layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
                layoutParams.rightMargin = ViewUtils2.dp(48);
            } else {
                layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewUtils2.dp(72));
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            }
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            stepLayout.setLayoutParams(layoutParams);
        }
        if (dividerView2 != null) {
            dividerView2.setVisibility(landscape ? View.VISIBLE : View.INVISIBLE);
        }
    }

    @Override
    protected String getMainTitle() {
        return "PREVIEWING";
    }

    /**
     * Adds campaign actions to the base panel callbacks; each one is called after the panel is
     * hidden.
     */
    public interface PreviewingListener extends PanelListener {
        void onRefreshCampaign();

        void onStopPreview();

        void onChangeLanguage();

        void onPreviewAnother();
    }
}
