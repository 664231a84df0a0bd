/*
 * Shows a steps-based promotion as a scrollable grid and reports the user's picks to a listener.
 * The constructor sets the title, preloads icons and calls setupPromotion, which builds the
 * NodeGrid model and BoardAdapter; populateGrid then rebuilds the RecyclerView inside
 * contentLayout. Cell taps come back through onStepClick, which keeps selectedItem across calls: a
 * first tap on a selectable cell reports onItemChanged, and a second tap on the same cell hides
 * the panel and notifies the listener. scrollToItem and setItemState change the shared gridModel
 * and refresh the adapter, while orientation changes and setConnectedPromotion rebuild the views
 * through clearViews.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;
import abbi.io.abbisdk.powermode.ui.sideViews.graph.WMFixedGridLayoutManager;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.lang.reflect.Field;

/**
 * Subclasses supply getViewMode, where mode 0 adds pull-to-refresh and different margins, and
 * onItemChanged, which receives selection changes.
 */
public abstract class BasePanel extends ActionRow implements StepView.OnStepClickListener {

    /**
     * Both callbacks fire only after hide(), when an already selected cell is tapped again:
     * activation if the cell is actionable and enabled, selection otherwise.
     */
    public interface PanelListener extends DismissListener {
        void onItemSelected(Integer itemId);

        void onItemActivated(Integer itemId);
    }

    private NodeGrid gridModel;
    private BoardAdapter gridAdapter;
    private WMPromotionObject promotion;
    private SwipeRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private PanelListener listener;
    /**
     * Vertical scroll position in pixels, reset on each rebuild to 40dp in mode 0 or 0 otherwise.
     * Example in mode 0: after a downward scroll of 41dp it reaches 81dp, which is above the 80dp
     * threshold, so the header expands.
     */
    private int scrollOffset;
    /**
     * Time and point of the last ACTION_DOWN, used to tell a short tap from a drag.
     */
    private long lastTouchTime;
    private Point lastTouchPoint;
    /**
     * Cell chosen by the previous onStepClick; show() resets it so the next tap counts as a first
     * tap.
     */
    private PromotionCell selectedItem;

    public BasePanel(final Context context, WMPromotionObject promotion, final PanelListener listener) {
        super(context, listener);

        this.listener = listener;
        if (valueView != null) {
            valueView.setText(promotion.getName());
        }

        // Requests each preload icon with no target view before any grid view is built.
        clearIcons();
        setupPromotion(context, promotion);
    }

    /**
     * Stores the promotion before the cast, so a promotion that is not a StepsPromotion still
     * replaces the field, while the ClassCastException is logged and gridModel and gridAdapter
     * keep their previous values.
     */
    private void setupPromotion(Context context, WMPromotionObject promotionObject) {
        try {
            this.promotion = promotionObject;
            StepsPromotion steps = (StepsPromotion) promotionObject;
            gridModel = new NodeGrid(steps.getStepsById(), steps.getInitialStepId(), getViewMode(), steps.getPromotionEventsData().isReadOnly());
            // Preselects the promotion's current step so the grid opens on it.
            gridModel.setSelectedId(steps.getCurrentStepId());
            gridAdapter = new BoardAdapter(context, gridModel, this);
            populateGrid(context);
        } catch (Exception e) {
            Logger.logError(e.getMessage());
        }
    }

    private void loadImage(String elementName, ImageView iv) {
        ElementRegistry.getInstance().loadImage(elementName, iv);
    }

    private void populateGrid(final Context context) {
        try {
            // Removes every child of contentLayout, header views included, before the grid is
            // added again.
            clearViews();
            if (promotion == null) {
                return;
            }
            WMFixedGridLayoutManager layoutManager = new WMFixedGridLayoutManager();
            layoutManager.setColumnCount(gridModel.getColumns());
            recyclerView = new RecyclerView(context);
            recyclerView.setAdapter(gridAdapter);
            recyclerView.setHasFixedSize(true);
            recyclerView.setBackgroundColor(Color.TRANSPARENT);
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.addItemDecoration(new WalkThruDecoration(promotion != null ? promotion.getCampaignRevisionId() : ""));
            recyclerView.setOverScrollMode(RecyclerView.OVER_SCROLL_NEVER);
            // Mode 0 starts the offset at 40dp, so the 80dp threshold in onScrolled is reached
            // after 40dp of real scrolling.
            scrollOffset = ViewUtils.dpToPx(getViewMode() == 0 ? 40 : 0);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            lp.addRule(RelativeLayout.CENTER_HORIZONTAL);

            // The view actually added to contentLayout: the bare RecyclerView, or the refresh
            // layout that wraps it.
            ViewGroup parent = recyclerView;
            int topMargin;
            if (getViewMode() == 0) {
                // Pull-to-refresh exists only in mode 0 and only for promotions that are not
                // read-only.
                if (!promotion.getPromotionEventsData().isReadOnly()) {
                    refreshLayout = new SwipeRefreshLayout(context);
                    refreshLayout.addView(recyclerView, lp);
                    parent = refreshLayout;

                    // Hide circle view
                    try {
                        // Reads a private field of SwipeRefreshLayout by reflection; if the lookup
                        // fails, the error is logged and the spinner stays visible.
                        Field Fld = refreshLayout.getClass().getDeclaredField("mCircleView");
                        Fld.setAccessible(true);
                        ImageView circle = (ImageView) Fld.get(refreshLayout);
                        circle.setAlpha(0f);
                    } catch (Exception e) {
                        Logger.logError(e.getMessage());
                    }

                    refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                        @Override
                        public void onRefresh() {
                            // A pull does not reload anything: it only collapses and disables the
                            // refresh layout.
                            collapseRefresh();
                        }
                    });
                }
                // Fresh params for the outer view, because in the editable case the earlier
                // instance is already attached to the RecyclerView inside the refresh layout.
                lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
                topMargin = ViewUtils.dpToPx(70);
            } else {
                topMargin = ViewUtils.dpToPx(108);
            }
            // The negative margin pulls the grid up under the header area, by 70dp in mode 0 and
            // 108dp otherwise.
            lp.topMargin = -topMargin;
            contentLayout.addView(parent, lp);
            updatePadding();

            recyclerView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // A short tap without much movement clears the selection
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        lastTouchTime = System.currentTimeMillis();
                        lastTouchPoint = new Point((int) event.getX(), (int) event.getY());
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        // Example: a down at (200,300) and an up 120ms later at (250,340) give
                        // deltas of 50 and 40, both under 100, so onStepClick(null) runs.
                        // Returning false lets the RecyclerView and its cells still handle the
                        // event.
                        if (System.currentTimeMillis() - lastTouchTime < 500 &&
                                lastTouchPoint != null) {
                            if (Math.abs((int) event.getX() - lastTouchPoint.x) < 100 &&
                                    Math.abs((int) event.getY() - lastTouchPoint.y) < 100) {
                                onStepClick(null);
                            }
                        }
                    }
                    return false;
                }
            });
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    // dy is positive when scrolling down, so the sum tracks distance from the
                    // starting offset.
                    scrollOffset += dy;
                    setHeaderExpanded(scrollOffset > ViewUtils.dpToPx(getViewMode() == 0 ? 80 : 0));
                }
            });
        } catch (Exception e) {
            Logger.logError(e.getMessage());
        }
    }

    /**
     * Adds a 160dp icon 100dp from the top and a label 6dp from the top. The icon and any extra
     * view depend on the promotion class, and the default case returns without loading any image.
     */
    private void addConnectedHeader(Context context, WMPromotionObject promo) {
        if (contentLayout != null) {
            RelativeLayout.LayoutParams lp;
            ImageView iv = new ImageView(context);
            // A unique id lets the step text below be placed with a BELOW rule relative to the
            // icon.
            iv.setId(idCounter++);
            lp = new RelativeLayout.LayoutParams(ViewUtils.dpToPx(160), ViewUtils.dpToPx(160));
            lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
            lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            lp.topMargin = ViewUtils.dpToPx(100);
            contentLayout.addView(iv, lp);

            TextView tv = new TextView(context);
            tv.setGravity(Gravity.CENTER_HORIZONTAL);
            tv.setTextColor(Color.parseColor("#01b768"));
            tv.setTextSize(14);
            tv.setText(String.format("CONNECTED CAMPAIGN:\n%s", promo.getName()));
            lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            lp.topMargin = ViewUtils.dpToPx(6);
            contentLayout.addView(tv, lp);

            String elementName = "";
            switch (promo.getCls()) {
                case PROMOTION:
                    elementName = ImagePaths.shoutoutIcon;
                    break;
                case SURVEY:
                case NATIVE_SURVEY:
                    elementName = ImagePaths.surveyIcon;
                    break;
                case WALKTHROUGH: {
                    elementName = ImagePaths.walkthruIcon;
                    loadImage(elementName, iv);
                    StepsPromotion walkThroughObj = (StepsPromotion) promo;
                    TextView tvStep = new TextView(context);
                    // Shows the current step id plus one, so id 2 in a five-step walkthrough reads
                    // as STEP 3 of 5.
                    tvStep.setText(String.format("STEP %d of %d", walkThroughObj.getCurrentStepId() + 1, walkThroughObj.getStepCount()));
                    tvStep.setTextColor(Color.parseColor("#202225"));
                    tvStep.setTextSize(15);
                    tvStep.setGravity(Gravity.CENTER_HORIZONTAL);
                    lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewUtils.dpToPx(24));
                    lp.addRule(RelativeLayout.BELOW, iv.getId());
                    lp.topMargin = ViewUtils.dpToPx(24);
                    contentLayout.addView(tvStep, lp);
                    return;
                }
                case SWT:
                    elementName = ImagePaths.smartWalkthruIcon;
                    loadImage(elementName, iv);
                    // For SWT the grid is shown, so the label is hidden and only the icon remains.
                    tv.setVisibility(View.GONE);
                    return;
                case LAUNCHER:
                    elementName = ImagePaths.launcherIcon;
                    break;
                default:
                    return;
            }
            loadImage(elementName, iv);
        }
    }

    /**
     * Converts a grid coordinate to an adapter index in row-major order. Example: with 4 columns,
     * point (1,2) gives index 2*4+1 = 9.
     */
    private void scrollToPoint(Point position) {
        if (position == null || recyclerView == null || gridModel == null) {
            return;
        }
        int index = position.y * gridModel.getColumns() + position.x;
        recyclerView.smoothScrollToPosition(index);
    }

    /**
     * Centres the grid by padding each side, with each column taking 152dp. Example: on a 1440px
     * screen the target is 1238.4px; if two columns come to 912px, the padding is (1238-912)/2 =
     * 163px on each side. A grid at least as wide as the target gets a fixed 15dp.
     */
    private void updatePadding() {
        if (recyclerView == null || gridModel == null) {
            return;
        }

        int padding;
        Point sc = ViewUtils.getScreenSize();
        int gridWidth = ViewUtils.dpToPx(gridModel.getColumns() * 152);
        float targetWidth = sc.x * 0.86f;
        if (gridWidth < targetWidth) {
            padding = ((int) targetWidth - gridWidth) / 2;
        } else {
            padding = ViewUtils.dpToPx(15);
        }
        recyclerView.setPadding(padding, 0, padding, 0);
    }

    private void collapseRefresh() {
        if (refreshLayout != null) {
            try {
                // Sets the same -30dp top margin on every frame rather than interpolating, over a
                // 200ms run.
                Animation anim = new Animation() {
                    @Override
                    protected void applyTransformation(float interpolatedTime, Transformation t) {
                        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) refreshLayout.getLayoutParams();
                        lp.topMargin = -ViewUtils.dpToPx(30);
                        refreshLayout.setLayoutParams(lp);
                    }
                };
                anim.setDuration(200);
                refreshLayout.setAnimation(anim);
                refreshLayout.setRefreshing(false);
                // Disabling stops further pulls until populateGrid creates a new refresh layout.
                refreshLayout.setEnabled(false);
            } catch (Exception e) {
                Logger.logError(e.getMessage());
            }
        }
    }

    private void clearViews() {
        if (contentLayout != null && contentLayout.getChildCount() > 0) {
            contentLayout.removeAllViews();
        }
        // Clearing the references makes the null checks in updatePadding, scrollToPoint and
        // collapseRefresh skip their work until populateGrid runs again.
        refreshLayout = null;
        recyclerView = null;
    }

    private void clearIcons() {
        loadImage(ImagePaths.PRELOAD_ICON_1, null);
        loadImage(ImagePaths.PRELOAD_ICON_2, null);
        loadImage(ImagePaths.PRELOAD_ICON_3, null);
        loadImage(ImagePaths.PRELOAD_ICON_4, null);
        loadImage(ImagePaths.PRELOAD_ICON_5, null);
        loadImage(ImagePaths.PRELOAD_ICON_6, null);
        loadImage(ImagePaths.PRELOAD_ICON_8, null);
        loadImage(ImagePaths.PRELOAD_ICON_7, null);
        loadImage(ImagePaths.PRELOAD_ICON_9, null);
        loadImage(ImagePaths.PRELOAD_ICON_10, null);
    }

    /**
     * Receives the class and name of a newly selected cell, or -1 and null when the selection is
     * cleared.
     */
    protected abstract void onItemChanged(int cls, String name);

    @Override
    public void onStepClick(Point position) {
        if (gridModel == null) {
            return;
        }
        PromotionCell cell = gridModel.getCell(position);
        if (cell != null && !cell.isSelectable()) {
            position = null;
            cell = null;
        }
        if (cell != null) {
            if (cell == selectedItem) {
                if (listener != null) {
                    hide();
                    if (selectedItem.isActionable() && selectedItem.isEnabled()) {
                        listener.onItemActivated(selectedItem.getId());
                    } else {
                        listener.onItemSelected(selectedItem.getId());
                    }
                }
            } else {
                onItemChanged(cell.getCls(), cell.getName());
            }
        } else {
            onItemChanged(-1, null);
        }
        selectedItem = cell;
        gridModel.selectCell(position);
        if (gridAdapter != null) {
            gridAdapter.notifyDataSetChanged();
        }
    }

    public void scrollToItem(final Integer itemId) {
        // Posting to the main looper lets callers on any thread trigger this, while gridModel and
        // the adapter are changed only on the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (gridModel == null || gridAdapter == null) {
                        return;
                    }
                    gridModel.setSelectedId(itemId);
                    gridAdapter.notifyDataSetChanged();
                    Point position = gridModel.getPosition(itemId);
                    scrollToPoint(position);
                } catch (Exception e) {
                    Logger.logError(e.getMessage());
                }
            }
        });
    }

    /**
     * The meaning of state is left to NodeGrid.setStateById; the adapter is refreshed so cells
     * redraw with it.
     */
    public void setItemState(Integer itemId, int state) {
        if (gridModel != null) {
            gridModel.setStateById(itemId, state);
            if (gridAdapter != null) {
                gridAdapter.notifyDataSetChanged();
            }
        }
    }

    protected abstract int getViewMode();

    @Override
    public void show() {
        super.show();
        if (gridModel != null && gridAdapter != null) {
            gridModel.selectCell(null);
            gridAdapter.notifyDataSetChanged();
        }
        selectedItem = null;
    }

    @Override
    public void updateLayoutForOrientation() {
        super.updateLayoutForOrientation();
        // Rebuilds the grid so updatePadding uses the new screen width; populateGrid also removes
        // any header views already in contentLayout.
        populateGrid(getContext());
    }

    /**
     * For SWT the grid is rebuilt from the given promotion and the header is drawn above it, and
     * the item decoration at index 0 is the WalkThruDecoration added by populateGrid. For any
     * other class, the grid views are removed and only the header is shown.
     */
    public void setConnectedPromotion(WMPromotionObject promotion) {
        if (promotion == null) {
            return;
        }
        clearViews();
        switch (promotion.getCls()) {
            case SWT:
                setupPromotion(getContext(), promotion);
                addConnectedHeader(getContext(), promotion);
                if (recyclerView != null && recyclerView.getItemDecorationCount() > 0) {
                    WalkThruDecoration decoration = (WalkThruDecoration) recyclerView.getItemDecorationAt(0);
                    decoration.setTipText(promotion.getName());
                    recyclerView.setBackgroundColor(Color.TRANSPARENT);
                }
                break;
            default:
                addConnectedHeader(getContext(), promotion);
                break;
        }
    }
}
