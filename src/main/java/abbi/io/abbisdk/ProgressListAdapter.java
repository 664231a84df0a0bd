/*
 * Binds each Widget to a FrameLayout row built by PromotionViewFactory and fills the list's
 * progress bar and text. A row counts as done when it is an OnboardingListItem whose style names a
 * completionGoal that GoalsManager has counted at least once. updateProgress and onBindViewHolder
 * both apply this test. Progress is computed only in the constructor, while rows re-check their
 * done state each time they are bound.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * The rows of a list widget. In an onboarding list a row is done once the user reached its
 * "completionGoal"; a done row takes its done style, and the list's progress bar and text (when shown)
 * count the done rows.
 */
public class ProgressListAdapter extends RecyclerView.Adapter<ProgressListAdapter.RowHolder> {
    private final Context context;
    private final List<Widget> items;
    private final WMPromotionObject promotion;
    private final RelativeLayout.LayoutParams layoutParams;
    private final CtaButton.CtaListener ctaListener;
    private final TextView progressText;
    private final ProgressBar progressBar;
    /**
     * Only its "color" is read, to color the progress text.
     */
    private final JSONObject style;

    static class RowHolder extends RecyclerView.ViewHolder {
        final FrameLayout frame;

        RowHolder(FrameLayout frame) {
            super(frame);
            this.frame = frame;
        }
    }

    public ProgressListAdapter(Context context, List<Widget> items, WMPromotionObject promotion, RelativeLayout.LayoutParams layoutParams, CtaButton.CtaListener ctaListener, TextView progressText, ProgressBar progressBar, JSONObject style) {
        this.context = context;
        this.items = items;
        this.promotion = promotion;
        this.layoutParams = layoutParams;
        this.ctaListener = ctaListener;
        this.progressText = progressText;
        this.progressBar = progressBar;
        this.style = style;
        updateProgress();
    }

    private static boolean isDone(Widget item) {
        // Any other widget, or one without a style, is never done but still counts toward the
        // total.
        if (!(item instanceof OnboardingListItem) || item.getStyle() == null) {
            return false;
        }
        String goal = item.getStyle().optString("completionGoal");
        // An empty or missing "completionGoal" means the row can't become done.
        return !TextUtils.isEmpty(goal) && GoalsManager.getInstance().getGoalCount(goal) > 0;
    }

    private void updateProgress() {
        // Example: 5 rows, 2 of them with reached goals, set the bar to max 5 and progress 2 and
        // the text to "2/5".
        int total = getItemCount();
        int done = 0;
        if (items != null) {
            for (Widget item : items) {
                if (isDone(item)) {
                    done++;
                }
            }
        }
        if (progressBar != null) {
            progressBar.setMax(total);
            progressBar.setProgress(done);
        }
        if (progressText != null) {
            progressText.setText(String.format(Locale.getDefault(), "%d/%d", done, total));
            if (style != null && !TextUtils.isEmpty(style.optString("color"))) {
                try {
                    // parseColor throws on a color it can't read. The error is logged and the text
                    // keeps its current color.
                    progressText.setTextColor(android.graphics.Color.parseColor(style.optString("color")));
                } catch (Exception e) {
                    Logger.logError(e.getMessage());
                }
            }
        }
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        FrameLayout frame = new FrameLayout(context);
        frame.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new RowHolder(frame);
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // Holders are recycled, so the previous row's view must be removed, or rows would pile up
        // in one frame.
        holder.frame.removeAllViews();
        Widget item = items.get(position);
        View row = PromotionViewFactory.createViewForElement(context, promotion, item, layoutParams, false, ctaListener);
        if (row == null) {
            // When the factory makes no view, the frame stays empty.
            return;
        }
        // The done style is applied over the row's background only when the item is done and has
        // one. The cast holds because isDone is true only for an OnboardingListItem.
        if (isDone(item) && ((OnboardingListItem) item).getDoneStyle() != null) {
            PromotionViewFactory.applyBackgroundStyle(row, layoutParams, ((OnboardingListItem) item).getDoneStyle());
        }
        holder.frame.addView(row);
    }

    @Override
    public int getItemCount() {
        // A null list gives zero rows, and the constructor then shows "0/0".
        return items != null ? items.size() : 0;
    }
}
