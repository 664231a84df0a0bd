/*
 * Lists the goals from PromotionStore as rows, flips a row's check on each click, and reports the
 * checked goals. selectionMap (id to checked) is handed to PromotionRowAdapter so the rows can
 * show their checks. names keeps each clicked row's title so that getSelectedIdNames can pair ids
 * with titles.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * The goals page of simulate: the app's goals (API or rule based), checked to be simulated.
 */
public class MultiSelectFragment extends BaseListFragment {

    private final HashMap<Long, Boolean> selectionMap = new HashMap<>();
    private final HashMap<Long, String> names = new HashMap<>();

    @Override
    protected BaseAdapter createAdapter(Context context) {
        List<ListRow> rows = new ArrayList<>();
        List<ListRow> goals = PromotionStore.getInstance().getSecondaryItems();
        if (goals != null) {
            for (ListRow goal : goals) {
                // A null title becomes empty on the stored row object itself, not on a copy.
                if (goal.getTitle() == null) {
                    goal.setTitle("");
                }
                rows.add(goal);
            }
        }
        return new PromotionRowAdapter(context, rows, selectionMap);
    }

    @Override
    protected void onRowClicked(int position) {
        ListRow row = (ListRow) adapter.getItem(position);
        // Row ids must parse as a long, or this throws NumberFormatException.
        long id = Long.parseLong(row.getId());
        Boolean checked = selectionMap.get(id);
        // A missing entry counts as unchecked, so the first click checks. Unchecking keeps the id
        // mapped to false rather than removing it.
        selectionMap.put(id, checked == null || !checked);
        names.put(id, row.getTitle());
        adapter.notifyDataSetChanged();
    }

    /** The ids of the checked goals. */
    public long[] getSelectedIds() {
        List<Long> ids = new ArrayList<>();
        for (Map.Entry<Long, Boolean> entry : selectionMap.entrySet()) {
            // Ids mapped to false are skipped, and the order follows HashMap iteration, not the
            // list order.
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

    /** The checked goals as a JSON object text, goal id to goal name. */
    public String getSelectedIdNames() {
        JSONObject json = new JSONObject();
        try {
            for (long id : getSelectedIds()) {
                // Example: one click on goal 7 titled "Signup" gives {"7":"Signup"}.
                json.put(String.valueOf(id), names.get(id));
            }
        } catch (Exception e) {
            Logger.logError(e.getMessage());
        }
        return json.toString();
    }
}
