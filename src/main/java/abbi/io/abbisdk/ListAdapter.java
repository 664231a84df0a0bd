/*
 * Base list adapter for ListRow items. It builds rows in code and filters them by text.
 * createPromotionRow and createCheckRow build a row with an icon box, a title block, and a
 * trailing Show button or tinted checkbox. Each build stores its child views in the protected
 * fields, which ItemAdapter reads right after the call. filter rebuilds visibleItems from the
 * allItems snapshot. Because visibleItems is the same list object as items, getCount and getItem
 * follow the filter. getView here returns null, and ItemAdapter supplies the real rows.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.core.widget.CompoundButtonCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class ListAdapter extends BaseAdapter {
    protected Context context;
    /**
     * getCount, getItem and getItemId read this list. Filtering changes its contents through
     * visibleItems.
     */
    protected List<? extends ListRow > items;
    protected List<ListRow> visibleItems;
    /**
     * A copy taken once in the constructor. filter always rebuilds from it, so items added to the
     * caller's list afterwards are dropped by the next filter.
     */
    protected List<ListRow> allItems;
    /**
     * imageView, typeView, titleView, showButton and checkBox are overwritten by every row build
     * and hold the views of the most recent row only.
     */
    protected ImageView imageView;
    protected TextView typeView;
    protected TextView titleView;
    protected Button showButton;
    protected CheckBox checkBox;
    protected HashMap<Long, Boolean> selectionMap;

    public ListAdapter(Context context, List<? extends ListRow> items) {
        super();
        this.context = context;
        this.items = items;
        // The visible list is the adapter's own list, so filtering changes what is shown
        this.visibleItems = (List<ListRow>) items;
        // The copy must be made before any filtering, because filter clears the shared list.
        this.allItems = new ArrayList<>(this.visibleItems);
    }
    /**
     * Builds a promotion row: a horizontal LinearLayout with a 15dp-padded icon box and the title,
     * placed left of a right-aligned, vertically centred Show button. The top and bottom padding
     * is 5dp, while the left and right padding is 7 raw pixels with no dp conversion.
     */
    protected RelativeLayout createPromotionRow() {
        int padding = ViewUtils.dpToPx(5);

        RelativeLayout relativeLayout = new RelativeLayout(this.context);
        // Blocking descendant focus keeps taps and focus on the whole row instead of its children.
        relativeLayout.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        relativeLayout.setPadding(7, padding, 7, padding);

        LinearLayout contentL = new LinearLayout(this.context);
        contentL.setOrientation(LinearLayout.HORIZONTAL);

        LinearLayout imageLay = new LinearLayout(this.context);
        LinearLayout.LayoutParams imageLp = new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        int Ipadding = ViewUtils.dpToPx(15);
        imageLay.setPadding(Ipadding, Ipadding, Ipadding, Ipadding);
        imageLp.gravity = Gravity.START;
        imageLp.gravity = Gravity.CENTER;
        imageLay.setLayoutParams(imageLp);
        imageView = new ImageView(this.context);
        imageView.setId(R.id.abbi_walk_power_mode_image_view);
        imageLay.addView(imageView);

        LinearLayout textLay = new LinearLayout(this.context);
        textLay.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        textLay.setOrientation(LinearLayout.VERTICAL);
        textLay.setPadding(padding,0,padding,0);

        titleView = new TextView(context);
        titleView.setFocusable(false);
        titleView.setFocusableInTouchMode(false);
        titleView.setClickable(false);
        // ItemAdapter finds the title through this id after the row is built.
        titleView.setId(R.id.abbi_walk_power_mode_promotion_title_row_list);
        titleView.setText("promotion title");
        // A failure to set the direction is logged and otherwise ignored.
        try {
            ViewCompat.setLayoutDirection(titleView, ViewCompat.LAYOUT_DIRECTION_LTR);
        } catch (Throwable ex) {
            Logger.logError(ex.getMessage());
        }
        titleView.setTextColor(Color.parseColor(UiConstants.darkGrayColor));
        titleView.setTextSize(UiConstants.fontSize);
        titleView.setGravity(Gravity.CENTER_VERTICAL);
        RelativeLayout.LayoutParams titleLp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        titleView.setLayoutParams(titleLp);
        textLay.addView(titleView);

        contentL.addView(imageLay);
        contentL.addView(textLay);
        contentL.setGravity(Gravity.CENTER_VERTICAL);
        RelativeLayout.LayoutParams contentLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        // The LTR direction and both placement rules are applied only on API 17 and up. Below
        // that, the content's params carry no rules.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                relativeLayout.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
                relativeLayout.setTextDirection(View.TEXT_DIRECTION_LTR);
            } catch (Throwable ex) {
                Logger.logError(ex.getMessage());
            }
            // LEFT_OF refers to the button by id. RelativeLayout resolves sibling ids at layout
            // time, so adding the button later in this method still satisfies the rule.
            contentLp.addRule(RelativeLayout.LEFT_OF, R.id.abbi_walk_power_mode_show_button_view);
            contentLp.addRule(RelativeLayout.ALIGN_PARENT_START, RelativeLayout.TRUE);
        }
        contentL.setLayoutParams(contentLp);
        // The margin still takes effect after setLayoutParams, because the same params object is
        // changed before layout.
        contentLp.setMargins(0,0,padding,0);

        showButton = new Button(this.context);
        showButton.setBackgroundColor(Color.TRANSPARENT);
        showButton.setGravity(Gravity.CENTER);
        showButton.setTextColor(Color.parseColor(UiConstants.primaryColor));
        showButton.setId(R.id.abbi_walk_power_mode_show_button_view);
        showButton.setPadding(padding,padding,padding*2,padding);
        RelativeLayout.LayoutParams uninstallParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        uninstallParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        uninstallParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        showButton.setLayoutParams(uninstallParams);
        showButton.setFocusable(false);
        showButton.setFocusableInTouchMode(false);
        // With the button neither clickable nor focusable, taps on it go to the list row.
        showButton.setClickable(false);
        showButton.setText("Show");
        showButton.setTextSize(UiConstants.fontSize);

        relativeLayout.addView(showButton);
        relativeLayout.addView(contentL);
        return relativeLayout;
    }

    /**
     * true loads the visible icon and false the invisible one, and ElementRegistry's singleton
     * does the image loading. A null status throws on unboxing.
     */
    protected void setStateIcon(ImageView imgV, Boolean status){
        String id = (status)? ImagePaths.visibleIcon : ImagePaths.invisibleIcon;
        ElementRegistry.getInstance().loadImage(id, imgV);
    }

    /**
     * Filters the list by title or id, ignoring case.
     * @param inputText text to search for
     */
    public void filter(String inputText) {
        // The query is lower-cased with the default locale. Titles are lower-cased the same way,
        // but ids are compared as they are. For example, "Home" becomes "home" and matches the
        // title "Home Screen", and "12" matches the id "1234".
        final String query = inputText.toLowerCase(Locale.getDefault());
        // This clears the list the adapter reads, which is the caller's list, not a private copy.
        visibleItems.clear();
        // An empty query restores every item in the snapshot.
        if (query.length() == 0) {
            visibleItems.addAll(allItems);
        } else {
            for (ListRow cmp : this.allItems) {
                if (cmp.getTitle().toLowerCase(Locale.getDefault()).contains(query) || String.valueOf(cmp.getId()).contains(query)) {
                    visibleItems.add(cmp);
                }
            }
        }
        // The list changes on the calling thread, but the change notification is posted to the
        // main looper so the ListView refreshes on the UI thread.
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                notifyDataSetChanged();
            }
        });
    }

    /**
     * Returns a 23dp oval filled with the given colour. Color.parseColor throws
     * IllegalArgumentException for a string it cannot parse.
     */
    protected GradientDrawable createDot(String colorCode){
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.OVAL);
        int px = ViewUtils.dpToPx(23);
        shape.setSize(px,px);
        shape.setColor(Color.parseColor(colorCode));
        return shape;
    }
    /**
     * Builds a row shaped like the promotion row, but with a 12sp type line under a 20sp title and
     * a tinted checkbox in place of the Show button.
     */
    protected RelativeLayout createCheckRow() {
        int padding = ViewUtils.dpToPx(5);

        RelativeLayout relativeLayout = new RelativeLayout(this.context);
        relativeLayout.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        relativeLayout.setPadding(7, padding, 7, padding);

        LinearLayout contentL = new LinearLayout(this.context);
        contentL.setOrientation(LinearLayout.HORIZONTAL);

        LinearLayout imageLay = new LinearLayout(this.context);
        LinearLayout.LayoutParams imageLp = new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        int Ipadding = ViewUtils.dpToPx(15);
        imageLay.setPadding(Ipadding, Ipadding, Ipadding, Ipadding);
        imageLp.gravity = Gravity.LEFT;
        imageLp.gravity = Gravity.CENTER;
        imageLay.setLayoutParams(imageLp);
        imageView = new ImageView(this.context);
        imageView.setId(R.id.abbi_walk_power_mode_image_view);
        imageLay.addView(imageView);

        LinearLayout textLay = new LinearLayout(this.context);
        textLay.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        textLay.setOrientation(LinearLayout.VERTICAL);
        textLay.setPadding(padding,0,padding,0);

        titleView = new TextView(context);
        titleView.setFocusable(false);
        titleView.setFocusableInTouchMode(false);
        titleView.setClickable(false);
        titleView.setId(R.id.abbi_walk_power_mode_promotion_title_row_list);
        titleView.setText("title");
        try {
            ViewCompat.setLayoutDirection(titleView, ViewCompat.LAYOUT_DIRECTION_LTR);
        } catch (Throwable ex) {
            Logger.logError(ex.getMessage());
        }
        titleView.setTextColor(Color.parseColor(UiConstants.darkGrayColor));
        titleView.setTextSize(20);
        RelativeLayout.LayoutParams titleLp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        titleView.setLayoutParams(titleLp);
        textLay.addView(titleView);

        typeView = new TextView(context);
        typeView.setId(R.id.abbi_walk_power_mode_promotion_type_row_list);
        typeView.setPadding(0, padding/2, 0, 0);
        typeView.setText("type");
        typeView.setTextColor(Color.parseColor(UiConstants.shadowColor));
        typeView.setTextSize(12);
        RelativeLayout.LayoutParams typeLP = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        typeLP.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.abbi_walk_power_mode_promotion_title_row_list);
        typeView.setLayoutParams(typeLP);
        textLay.addView(typeView);

        contentL.addView(imageLay);
        contentL.addView(textLay);
        contentL.setGravity(Gravity.CENTER_VERTICAL);
        RelativeLayout.LayoutParams contentLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                relativeLayout.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
                relativeLayout.setTextDirection(View.TEXT_DIRECTION_LTR);
            } catch (Throwable ex) {
                Logger.logError(ex.getMessage());
            }
            // The rule targets the checkbox id, which RelativeLayout resolves at layout time even
            // though the checkbox is added after the content.
            contentLp.addRule(RelativeLayout.LEFT_OF, R.id.abbi_walk_power_mode_check_box_view);
            contentLp.addRule(RelativeLayout.ALIGN_PARENT_START, RelativeLayout.TRUE);
        }
        contentL.setLayoutParams(contentLp);
        contentLp.setMargins(0,0,padding,0);
        relativeLayout.addView(contentL);

        checkBox = new CheckBox(this.context);
        checkBox.setGravity(Gravity.CENTER);
        checkBox.setId(R.id.abbi_walk_power_mode_check_box_view);
        checkBox.setPadding(padding,padding,padding*2,padding);
        RelativeLayout.LayoutParams uninstallParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        uninstallParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        uninstallParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        checkBox.setLayoutParams(uninstallParams);
        checkBox.setFocusable(false);
        checkBox.setFocusableInTouchMode(false);
        // The checkbox only shows state, so taps reach the row instead.
        checkBox.setClickable(false);

        // A negative attribute means "not checked". The first matching state set wins, so an
        // unchecked box gets the border colour and a checked one the link colour.
        int[][] states = new int[][] {new int[] { -android.R.attr.state_checked },new int[] {android.R.attr.state_checked}};
        int[] colors = new int[] {Color.parseColor(UiConstants.borderColor),Color.parseColor(UiConstants.linkColor)};
        ColorStateList colorStateList = new ColorStateList(states, colors);
        CompoundButtonCompat.setButtonTintList(checkBox, colorStateList);

        relativeLayout.addView(checkBox);
        return relativeLayout;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Parses the row's string id as a long, so "-1" gives -1. A non-numeric or null id throws.
        return Long.parseLong(items.get(position).getId());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // This returns no row; ItemAdapter overrides this method to build the views.
        return null;
    }
}
