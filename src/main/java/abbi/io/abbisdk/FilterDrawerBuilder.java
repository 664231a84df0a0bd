/*
 * Builds a DrawerLayout whose main child is the given content layout and whose drawer is a 300 dp
 * ListView on the right edge. Each row is a (key, text) pair: "Title" rows head sections, the
 * "Button" row clears the selection, and other rows carry a color or type key and a text of the
 * form "name (count)". The counts are taken from PromotionStore's promotions when build runs. A
 * click toggles the row's name in selectedFilters, which FilterAdapter also holds; then the
 * adapter is refreshed and the listener gets a copy of the checked names.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import android.app.Activity;
import android.graphics.Color;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.drawerlayout.widget.DrawerLayout;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds the campaigns screen's filter drawer: the screen's content with a drawer on the right
 * listing the campaign types, statuses and labels (with their counts) to filter by, and a
 * "Clear All" button. Every change is reported with the checked terms.
 */
public class FilterDrawerBuilder {

    public interface FilterListener {
        void onFilterChanged(ArrayList<String> terms);
    }

    private static final String LABEL_COLOR = "#FF9E9E9E";

    private final Activity activity;
    private final LinearLayout contentLayout;
    /**
     * Passed to FilterAdapter by reference, so the adapter sees every change made here.
     */
    private final ArrayList<String> selectedFilters = new ArrayList<>();
    /**
     * first is the row key ("Title", "Button", a type key or a color); second is the displayed
     * text.
     */
    private final ArrayList<Pair<String, String>> items = new ArrayList<>();
    private FilterAdapter adapter;
    private FilterListener filterListener;

    public FilterDrawerBuilder(Activity activity, LinearLayout contentLayout) {
        this.activity = activity;
        this.contentLayout = contentLayout;
    }

    public void setFilterListener(FilterListener listener) {
        this.filterListener = listener;
    }

    /**
     * A missing key starts at 1. Since the maps are LinkedHashMaps, a new key is listed after the
     * ones seeded in buildItems.
     */
    private void count(Map<String, Integer> counts, String key) {
        Integer n = counts.get(key);
        counts.put(key, n == null ? 1 : n + 1);
    }

    private void buildItems() {
        // Seeded with 0 so all five types are listed even with no campaigns, in this order.
        Map<String, Integer> types = new LinkedHashMap<>();
        types.put("Walk-Thru", 0);
        types.put("Smart Walk-Thru", 0);
        types.put("ShoutOut", 0);
        types.put("Launcher", 0);
        types.put("Survey", 0);
        Map<String, Integer> statuses = new LinkedHashMap<>();
        statuses.put("Published", 0);
        statuses.put("Draft", 0);
        Map<String, Integer> labels = new LinkedHashMap<>();
        ArrayList<WMPromotionObject> promotions = PromotionStore.getInstance().getPromotions();
        if (promotions != null) {
            for (WMPromotionObject promotion : promotions) {
                if (promotion == null) {
                    continue;
                }
                count(types, CampaignListFragment2.typeLabel(promotion));
                count(statuses, CampaignListFragment2.statusLabel(promotion));
                for (String label : CampaignListFragment2.labelNames(promotion)) {
                    count(labels, label);
                }
            }
        }
        // Keys are matched to type entries by position, so the five seeded types get these keys. A
        // type label not seeded here, added later by count, gets LABEL_COLOR.
        String[] typeKeys = {"WalkThru", "SWT", "ShoutOut", "Launcher", "Survey"};
        items.clear();
        items.add(new Pair<>("Title", "Campaign Type"));
        int i = 0;
        for (Map.Entry<String, Integer> type : types.entrySet()) {
            String key = i < typeKeys.length ? typeKeys[i] : LABEL_COLOR;
            items.add(new Pair<>(key, type.getKey() + " (" + type.getValue() + ")"));
            i++;
        }
        items.add(new Pair<>("Title", "Status"));
        // Only the two seeded statuses are listed; other status labels are counted but get no row.
        items.add(new Pair<>("#FF00EB97", "Published (" + statuses.get("Published") + ")"));
        items.add(new Pair<>("#FFFF6060", "Draft (" + statuses.get("Draft") + ")"));
        // The Labels section appears only when at least one promotion has a label.
        if (!labels.isEmpty()) {
            items.add(new Pair<>("Title", "Labels"));
            for (Map.Entry<String, Integer> label : labels.entrySet()) {
                items.add(new Pair<>(LABEL_COLOR, label.getKey() + " (" + label.getValue() + ")"));
            }
        }
        items.add(new Pair<>("Button", "Clear All"));
    }

    private void notifyChanged() {
        // adapter is null until build has run, so only the listener is told before that.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
            adapter.updateButtonColor();
        }
        if (filterListener != null) {
            // The listener gets a copy, so it cannot change the drawer's selection.
            filterListener.onFilterChanged(new ArrayList<>(selectedFilters));
        }
    }

    public DrawerLayout build() {
        DrawerLayout drawerLayout = new DrawerLayout(activity);
        drawerLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        DrawerLayout.LayoutParams contentParams = new DrawerLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // The content is added first, as the main view; the drawer list is added at the end of
        // build.
        drawerLayout.addView(contentLayout, contentParams);

        // items must be filled before the adapter wraps them.
        buildItems();
        ListView drawerList = new ListView(activity);
        drawerList.setBackgroundColor(Color.WHITE);
        adapter = new FilterAdapter(activity, items, selectedFilters);
        AdapterView.OnItemClickListener clickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A null parent or an out-of-range position is handled like "Clear All".
                Pair<String, String> item = parent != null && position < items.size() ? items.get(position) : null;
                if (item == null || "Button".equals(item.first)) {
                    // the "Clear All" button
                    selectedFilters.clear();
                } else if ("Title".equals(item.first)) {
                    // Section headers are not selectable; returning here skips the refresh and the
                    // listener call.
                    return;
                } else {
                    // Strips the count: "Draft (3)" becomes "Draft". lastIndexOf keeps an inner "
                    // (" in the name, so "Beta (x) (2)" gives "Beta (x)".
                    String term = item.second.substring(0, item.second.lastIndexOf(" ("));
                    if (selectedFilters.contains(term)) {
                        selectedFilters.remove(term);
                    } else {
                        selectedFilters.add(term);
                    }
                }
                notifyChanged();
            }
        };
        // The same listener goes to the adapter and to the list, so a click toggles the same term
        // by either path.
        adapter.setOnItemClickListener(clickListener);
        drawerList.setAdapter(adapter);
        drawerList.setOnItemClickListener(clickListener);

        // The drawer is 300 dp wide, converted to pixels. Gravity.RIGHT anchors it to the right
        // edge.
        DrawerLayout.LayoutParams drawerParams = new DrawerLayout.LayoutParams(ViewUtils.dpToPx(300), ViewGroup.LayoutParams.MATCH_PARENT);
        drawerParams.gravity = Gravity.RIGHT;
        drawerLayout.addView(drawerList, drawerParams);
        return drawerLayout;
    }
}
