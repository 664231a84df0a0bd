/*
 * Turns a list of string pairs into rows for an Android list view. getView checks each pair's
 * first string: "Public" or "Private" yields a bold section header showing that word, and anything
 * else yields a two-line row with the first string as title and the second as value. Both kinds of
 * row are built fresh on every call by createRowLayout or createHeaderView. Those methods also
 * store their new TextViews in the shared fields, and getView then reassigns the fields from the
 * returned view before setting the text.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import java.util.ArrayList;

public class AttributeAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<Pair<String, String>> items;

    public AttributeAdapter(Context context, ArrayList<Pair<String, String>> items) {
        super();
        this.context = context;
        this.items = items;
    }

    /**
     * These fields hold the views from the latest create call; each getView call replaces them, so
     * they point only at the most recently built row.
     */
    private TextView titleView, headerView;
    private TextView valueView;
    private RelativeLayout createRowLayout() {
        int padding = ViewUtils.dpToPx(5);
        int hPadding = ViewUtils.dpToPx(8);

        RelativeLayout relativeLayout = new RelativeLayout(this.context);
        // Descendants cannot take focus, so focus goes to the row itself rather than to its text
        // views.
        relativeLayout.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        relativeLayout.setPadding(hPadding, padding, hPadding, padding);

        LinearLayout contentL = new LinearLayout(this.context);
        contentL.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        contentL.setOrientation(LinearLayout.VERTICAL);
        contentL.setPadding(padding,padding,padding,padding);

        titleView = new TextView(context);
        titleView.setFocusable(false);
        titleView.setFocusableInTouchMode(false);
        titleView.setClickable(false);
        titleView.setId(R.id.abbi_walk_power_mode_promotion_title_row_list);
        // Placeholder text; getView always replaces it with the pair's first string.
        titleView.setText("User Attributes title");

        // A failure while forcing left-to-right direction is only logged, and the row is still
        // built.
        try {
            ViewCompat.setLayoutDirection(titleView, ViewCompat.LAYOUT_DIRECTION_LTR);
        } catch (Throwable ex) {
            Logger.logError(ex.getMessage());
        }
        titleView.setTextAppearance(context, android.R.style.TextAppearance_Widget_TextView);
        titleView.setTextColor(Color.parseColor(UiConstants.darkGrayColor));
        titleView.setTextSize(20);
        LinearLayout.LayoutParams titleLp = new LinearLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        titleView.setLayoutParams(titleLp);
        contentL.addView(titleView);

        valueView = new TextView(context);
        valueView.setId(R.id.abbi_walk_power_mode_promotion_type_row_list);
        // Half of the 5dp padding separates the value from the title above it.
        valueView.setPadding(0, padding/2, 0, 0);
        // Placeholder text; getView replaces it with the pair's second string.
        valueView.setText("User Attributes value");
        valueView.setTextColor(Color.parseColor(UiConstants.shadowColor));
        valueView.setTextSize(12);
        LinearLayout.LayoutParams cateLP = new LinearLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        valueView.setLayoutParams(cateLP);
        contentL.addView(valueView);
        relativeLayout.addView(contentL);

        return relativeLayout;
    }

    private TextView createHeaderView(){
        int margin = ViewUtils.dpToPx(15);
        headerView = new TextView(this.context);
        // Placeholder text; getView sets the pair's first string, which is "Public" or "Private"
        // whenever a header is built.
        headerView.setText("Public");
        headerView.setTextSize(UiConstants.fontSize);
        headerView.setId(R.id.abbi_walk_power_mode_list_header_view);
        headerView.setPadding(margin, margin, margin,margin );
        headerView.setTextColor(Color.BLACK);
        headerView.setTypeface(null, Typeface.BOLD);
        headerView.setBackgroundColor( Color.parseColor("#f6f6f6"));
        return headerView;
    }


    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public Object getItem(int position) {
        return this.items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // The recycled view argument is not used; each call builds new views.
        Pair<String, String> item = this.items.get(position);
        View rowView;
        TextView my_Label;
        String my_Text;
        // For example, ("Private", "x") gives a header reading "Private" and its second string is
        // not shown, while ("plan", "gold") gives a row titled "plan" with the value "gold". A
        // null first string throws here.
        if(item.first.equals("Public") || item.first.equals("Private")){
            rowView = createHeaderView();
            // The header TextView carries this id itself, so the lookup returns the root view.
            my_Label = rowView.findViewById(R.id.abbi_walk_power_mode_list_header_view);
            headerView = my_Label;
            my_Text = item.first;
        }else{
            rowView = createRowLayout();
            titleView = rowView.findViewById(R.id.abbi_walk_power_mode_promotion_title_row_list);
            valueView = rowView.findViewById(R.id.abbi_walk_power_mode_promotion_type_row_list);
            titleView.setText(item.first);
            my_Label = valueView;
            my_Text = item.second;
        }
        my_Label.setText(my_Text);
        return rowView;
    }
}
