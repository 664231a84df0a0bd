/*
 * Fills ListAdapter rows for a list of campaign items. A row whose id is the string "-1" is drawn
 * as a section header showing the row's title. Any other row is drawn as a promotion row with its
 * title and a visible or invisible icon chosen by isSelected. The null and non-null convertView
 * branches do the same work, so a new view is built on every call. Any exception is logged, and
 * whatever view is held at that point is returned.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

public class ItemAdapter extends ListAdapter {

    public ItemAdapter(Context context, List<CampaignItem> items) {
        super(context, items);
    }

    /**
     * Reassigned on each header build, so it refers only to the last header created.
     */
    private TextView otherHeaderView;
    /**
     * Builds a header with 15dp padding. Its fixed text is replaced by the row title in getView.
     */
    private TextView createOtherHeader(){
        int margin = ViewUtils.dpToPx(15);
        otherHeaderView = new TextView(this.context);
        otherHeaderView.setText("Other screen elements");
        otherHeaderView.setTextSize(UiConstants.fontSize);
        otherHeaderView.setId(R.id.abbi_walk_power_mode_list_header_view);
        otherHeaderView.setPadding(margin, margin, margin,margin );
        return otherHeaderView;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        try {
            ListRow item = this.items.get(position);
            TextView my_Label;
            String my_Text;
            if (view == null) {
                // The id is compared as a string, so only exactly "-1" makes a header. A null id
                // throws, and the catch below logs it.
                if(item.getId().equals("-1")){
                    view = createOtherHeader();
                    my_Label = view.findViewById(R.id.abbi_walk_power_mode_list_header_view);
                    otherHeaderView = my_Label;
                    my_Text = item.getTitle();
                }else {
                    view = createPromotionRow();
                    // These lookups rebind the inherited fields to the views of the row just
                    // built.
                    this.titleView = view.findViewById(R.id.abbi_walk_power_mode_promotion_title_row_list);
                    this.imageView = view.findViewById(R.id.abbi_walk_power_mode_image_view);
                    this.showButton = view.findViewById(R.id.abbi_walk_power_mode_show_button_view);
                    // Picks the icon from the row's selected flag before the title is set.
                    setStateIcon(this.imageView, item.isSelected());
                    my_Label = this.titleView;
                    my_Text = item.getTitle();
                }
            }else{
                if(item.getId().equals("-1")){
                    view = createOtherHeader();
                    my_Label = view.findViewById(R.id.abbi_walk_power_mode_list_header_view);
                    otherHeaderView = my_Label;
                    my_Text = item.getTitle();
                }else {
                    view = createPromotionRow();
                    this.titleView = view.findViewById(R.id.abbi_walk_power_mode_promotion_title_row_list);
                    this.imageView = view.findViewById(R.id.abbi_walk_power_mode_image_view);
                    this.showButton = view.findViewById(R.id.abbi_walk_power_mode_show_button_view);
                    setStateIcon(this.imageView, item.isSelected());
                    my_Label = this.titleView;
                    my_Text = item.getTitle();
                }
            }
            my_Label.setText(my_Text);
        }catch (Exception ex){
            Logger.logError(ex.getMessage());
        }
        return view;
    }
}
