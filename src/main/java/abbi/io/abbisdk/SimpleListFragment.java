/*
 * Lists the captured screens from PromotionStore as rows with a title, a type and a colored dot.
 * Each row is handed to the fragment's listener when tapped.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * The screens page of the captured items: the captured screens, a green dot for the ones the app
 * is on now. Tapping one recaptures it.
 */
public class SimpleListFragment extends BaseListFragment {

    @Override
    protected BaseAdapter createAdapter(Context context) {
        List<ListRow> rows = new ArrayList<>();
        List<ListRow> screens = PromotionStore.getInstance().getPrimaryItems();
        if (screens != null) {
            for (ListRow screen : screens) {
                // A null title is replaced with an empty string on the stored row itself before
                // the row is shown.
                if (screen.getTitle() == null) {
                    screen.setTitle("");
                }
                rows.add(screen);
            }
        }
        return new ListAdapter(context, rows) {
            @Override
            public long getItemId(int position) {
                // Positions serve as ids, since the rows carry none of their own.
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A new row view is built for every position; convertView is not reused.
                View row = createCheckRow();
                ListRow item = (ListRow) getItem(position);
                titleView.setText(item.getTitle());
                typeView.setText(item.getType());
                // The dot is green for a row marked selected, red otherwise.
                imageView.setImageDrawable(createDot(item.isSelected() ? "#FF00EB97" : "#FFFF6060"));
                // The check row's box is hidden here, since this page does not pick several items.
                checkBox.setVisibility(View.GONE);
                return row;
            }
        };
    }

    @Override
    protected void onRowClicked(int position) {
        // Taps are ignored when no listener is set.
        if (listener != null) {
            listener.onItemSelected((ListRow) adapter.getItem(position));
        }
    }
}
