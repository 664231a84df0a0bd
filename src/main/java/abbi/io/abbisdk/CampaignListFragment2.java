/*
 * Builds one row per promotion held by PromotionStore, skipping null entries and those the current
 * filter terms reject, and shows them through PromotionRowAdapter. The adapter shares this
 * fragment's selection map. A row keeps the promotion id as text, the type label, and the active
 * flag as its selected state. A click in state 1 reports that single id to the listener at once;
 * in any other state it toggles the id in the selection map, which getSelectedIds reads later.
 * setFilterTerms swaps the terms and rebuilds the adapter so the list follows them.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The campaigns page: the app's campaigns with their type and status (green dot: published).
 * In preview (state 1) tapping a campaign previews it; in simulate (state 2) campaigns are
 * checked for simulation. The filter drawer narrows the list by type, status and label.
 */
public class CampaignListFragment2 extends BaseListFragment {

    /** What the power mode screen does with a choice made on one of its pages. */
    public interface Listener {
        void onCampaignSelected(CampaignItem item);

        void onItemSelected(ListRow item);

        /**
         * In state 1 this gets a one-element array holding the clicked campaign's id.
         */
        void onSelectionChanged(long[] promotions);
    }

    /**
     * Checked state per promotion id, shared with the adapter; an id with no entry counts as
     * unchecked, and unchecking stores false rather than removing the entry.
     */
    private final HashMap<Long, Boolean> selectionMap = new HashMap<>();
    /**
     * Compared by exact text against a campaign's type label, status label and label names; an
     * empty list shows every campaign.
     */
    private ArrayList<String> filterTerms = new ArrayList<>();

    /**
     * Both survey classes map to "Survey", so one filter term covers both; other known classes
     * fall back to their type name, and a missing class gives "".
     */
    static String typeLabel(WMPromotionObject promotion) {
        if (promotion.getCls() == null) {
            return "";
        }
        switch (promotion.getCls()) {
            case WALKTHROUGH:
                return "Walk-Thru";
            case SWT:
                return "Smart Walk-Thru";
            case PROMOTION:
                return "ShoutOut";
            case LAUNCHER:
                return "Launcher";
            case SURVEY:
            case NATIVE_SURVEY:
                return "Survey";
            default:
                return promotion.getCls().getTypeName();
        }
    }

    static String statusLabel(WMPromotionObject promotion) {
        return promotion.isActive() ? "Published" : "Draft";
    }

    /** Label names of the campaign, from the app's labels. */
    static List<String> labelNames(WMPromotionObject promotion) {
        // Each label id of the campaign is compared as text against every app label's id, so id 42
        // matches a label whose id is "42". A label listed twice adds its name twice.
        List<String> names = new ArrayList<>();
        ArrayList<CampaignLabel> labels = PromotionStore.getInstance().getTips();
        if (promotion.getLabels() != null && labels != null) {
            for (Long id : promotion.getLabels()) {
                for (CampaignLabel label : labels) {
                    if (label.getId() != null && label.getId().equals(String.valueOf(id))) {
                        names.add(label.getName());
                    }
                }
            }
        }
        return names;
    }

    private boolean matchesFilter(WMPromotionObject promotion) {
        if (filterTerms.isEmpty()) {
            return true;
        }
        // A campaign needs to match only one term, so terms combine as "or": ["Survey", "Draft"]
        // keeps every survey and every draft.
        if (filterTerms.contains(typeLabel(promotion)) || filterTerms.contains(statusLabel(promotion))) {
            return true;
        }
        for (String name : labelNames(promotion)) {
            if (filterTerms.contains(name)) {
                return true;
            }
        }
        return false;
    }

    private List<ListRow> buildRows() {
        List<ListRow> rows = new ArrayList<>();
        ArrayList<WMPromotionObject> promotions = PromotionStore.getInstance().getPromotions();
        if (promotions != null) {
            for (WMPromotionObject promotion : promotions) {
                // Null entries are skipped, so row positions need not equal store indexes.
                if (promotion == null || !matchesFilter(promotion)) {
                    continue;
                }
                ListRow row = new ListRow();
                row.setId(String.valueOf(promotion.getPromotionId()));
                row.setTitle(promotion.getName() != null ? promotion.getName() : "");
                row.setType(typeLabel(promotion));
                // The selected flag is the active state, which the adapter shows as the published
                // mark.
                row.setSelected(promotion.isActive());
                rows.add(row);
            }
        }
        return rows;
    }

    @Override
    protected BaseAdapter createAdapter(Context context) {
        return new PromotionRowAdapter(context, buildRows(), selectionMap);
    }

    @Override
    protected void onRowClicked(int position) {
        ListRow row = (ListRow) adapter.getItem(position);
        // The id was written from getPromotionId in buildRows, so parsing it gives the promotion
        // id back.
        long id = Long.parseLong(row.getId());
        if (getState() == 1) {
            if (listener != null) {
                listener.onSelectionChanged(new long[]{id});
            }
        } else {
            Boolean checked = selectionMap.get(id);
            // A missing entry counts as unchecked, so the first click checks it; the redraw then
            // reads the shared map.
            selectionMap.put(id, checked == null || !checked);
            adapter.notifyDataSetChanged();
        }
    }

    /** Shows only the campaigns of the given types, statuses or labels (all when empty). */
    public void setFilterTerms(ArrayList<String> terms) {
        // The terms are copied so later changes to the caller's list do not change the filter;
        // null clears it.
        filterTerms = terms != null ? new ArrayList<>(terms) : new ArrayList<String>();
        // Before the list view exists, only the terms are kept.
        if (listView != null) {
            adapter = createAdapter(listView.getContext());
            listView.setAdapter(adapter);
        }
    }

    /** The ids of the checked campaigns. */
    public long[] getSelectedIds() {
        List<Long> ids = new ArrayList<>();
        // Only entries holding true are returned, in the map's iteration order, not the click
        // order.
        for (Map.Entry<Long, Boolean> entry : selectionMap.entrySet()) {
            if (entry.getValue()) {
                ids.add(entry.getKey());
            }
        }
        long[] result = new long[ids.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = ids.get(i);
        }
        return result;
    }
}
