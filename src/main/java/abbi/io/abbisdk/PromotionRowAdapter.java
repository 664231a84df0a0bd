/*
 * Binds each ListRow to a check-box row showing its title and type text, a colored dot for the
 * row's own selected flag, and a check box driven by a shared selection map keyed by the row's
 * numeric id. The map comes from the caller and is only read here, so check state follows whatever
 * the caller puts in it.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

public class PromotionRowAdapter extends ListAdapter {

    public PromotionRowAdapter(Context context, List<ListRow> items, HashMap<Long, Boolean> slectionmap) {
        super(context, items);
        // The map is kept by reference, so the caller's later changes show on the next getView.
        selectionMap = slectionmap;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View row = convertView;

        if (row == null) {
            row = createCheckRow();

        } else {
            // On a recycled row the inherited view fields are re-pointed at its children, so the
            // binding below writes into this row and not the one bound last.
            titleView = (TextView) row.findViewById(R.id.abbi_walk_power_mode_promotion_title_row_list);
            typeView = (TextView) row.findViewById(R.id.abbi_walk_power_mode_promotion_type_row_list);
            imageView = (ImageView) row.findViewById(R.id.abbi_walk_power_mode_image_view);
            checkBox = (CheckBox) row.findViewById(R.id.abbi_walk_power_mode_check_box_view);

        }

        ListRow Item = items.get(position);
        titleView.setText(Item.getTitle());
        typeView.setText(Item.getType());

        // One dot color marks selected rows and another marks the rest.
        if (Item.isSelected()) {
            imageView.setImageDrawable(createDot("#FF00EB97"));
        } else {
            imageView.setImageDrawable(createDot("#FFFF6060"));
        }

        // The id must parse as a decimal long, so "42" looks up key 42. A missing key or a false
        // value leaves the box unchecked, which also clears a check left over on a recycled row.
        if (selectionMap.containsKey(Long.parseLong(Item.getId()))) {
            if (selectionMap.get(Long.parseLong(Item.getId()))) {
                checkBox.setChecked(true);
            } else
                checkBox.setChecked(false);

        } else {
            checkBox.setChecked(false);
        }

        return row;
    }
}
