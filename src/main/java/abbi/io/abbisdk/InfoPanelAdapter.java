/*
 * Builds the rows of an info panel list from an ordered list of string pairs, where the first
 * element of each pair picks the row kind and supplies the title. getView sends each position to
 * one of three row builders: a separator, a "User Attributes" header, or a title/value info row.
 * Two info rows, the logs row and "Sync app", get an extra right-aligned button that forwards taps
 * to the PanelActionListener given at construction. The builders and getView share the rowLayout,
 * titleView and valueView fields, and each build call overwrites them.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import java.util.ArrayList;

/**
 * Adapter for the info panel list, rendering labeled info rows,
 * a user attributes header and separator rows.
 */
public class InfoPanelAdapter extends BaseAdapter {

    /**
     * Callbacks fired by the row buttons: onSync from the Sync button, and onTrackLogs or
     * onSendLogs from the logs button, depending on that row's value text.
     */
    public interface PanelActionListener {
        void onSync();
        void onSendLogs();
        void onTrackLogs();
    }

    private Context context;

    /**
     * Scratch references to the row being built. Every builder call replaces them, so they only
     * point at the row from the latest getView call.
     */
    private RelativeLayout rowLayout;
    private TextView titleView;
    private TextView valueView;

    /**
     * The list is kept by reference, not copied, so changes the caller makes show up on the next
     * getCount/getView. A pair's first element must not be null, because getView switches on it
     * and a switch on a null String throws NullPointerException.
     */
    private ArrayList<Pair<String, String>> items;
    private PanelActionListener listener;

    /**
     * The CampaignListFragment argument is stored as the PanelActionListener that receives button
     * taps.
     */
    public InfoPanelAdapter(Context context, ArrayList<Pair<String, String>> items, CampaignListFragment listener) {
        this.context = context;
        this.items = items;
        this.listener = listener;
    }

    /**
     * Creates a padded row holding a vertical stack of a 20sp dark-gray title over a 12sp value.
     * The placeholder texts are replaced in getView.
     */
    private RelativeLayout buildInfoRow(){
        int paddingVerticalDp = ViewUtils.dpToPx(5);
        int paddingHorizontalDp = ViewUtils.dpToPx(8);
        rowLayout = new RelativeLayout(context);
        // Keeps the child views from taking focus, so the list row itself stays the focus and
        // click target.
        rowLayout.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        rowLayout.setPadding(paddingHorizontalDp, paddingVerticalDp, paddingHorizontalDp, paddingVerticalDp);

        LinearLayout contentLayout = new LinearLayout(context);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setPadding(paddingVerticalDp, paddingVerticalDp, paddingVerticalDp, paddingVerticalDp);

        contentLayout.setLayoutParams(layoutParams);

        titleView = new TextView(context);
        titleView.setFocusable(false);
        titleView.setFocusableInTouchMode(false);
        titleView.setClickable(false);
        // getView uses these ids to look up the title and value views again after building the
        // row.
        titleView.setId(R.id.abbi_walk_power_mode_promotion_title_row_list);

        titleView.setText("App Info title");
        // Set the text direction to left-to-right
        try {
            // Any Throwable from setting the layout direction is logged and ignored, so row
            // building goes on without it.
            ViewCompat.setLayoutDirection(titleView, ViewCompat.LAYOUT_DIRECTION_LTR);
        }catch (Throwable e){
            Logger.logError(e.getMessage());
        }

        titleView.setTextAppearance(context,android.R.style.TextAppearance_Widget_TextView);
        titleView.setTextColor(Color.parseColor(UiConstants.darkGrayColor));
        titleView.setTextSize(20);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        titleView.setLayoutParams(titleParams);
        contentLayout.addView(titleView);

        valueView = new TextView(context);
        valueView.setId(R.id.abbi_walk_power_mode_promotion_type_row_list);
        // The value gets only a top gap, half the vertical padding, which puts it just below the
        // title.
        valueView.setPadding(0, paddingVerticalDp / 2, 0, 0);
        valueView.setText("App Info value");
        valueView.setTextColor(Color.parseColor(UiConstants.shadowColor));
        valueView.setTextSize(12);
        LinearLayout.LayoutParams valueParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        valueView.setLayoutParams(valueParams);
        contentLayout.addView(valueView);

        rowLayout.addView(contentLayout);

        return rowLayout;
    }

    /**
     * Creates the bold-less black 16sp "User Attributes" header with 15dp padding on every side
     * and no value line.
     */
    private RelativeLayout buildUserAttributesHeader(){
        int paddingDp = ViewUtils.dpToPx(15);
        rowLayout = new RelativeLayout(context);
        rowLayout.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

        titleView = new TextView(context);
        titleView.setText("User Attributes");
        titleView.setTextColor(Color.BLACK);
        titleView.setTextSize(16);
        titleView.setId(R.id.abbi_walk_power_mode_list_header_view);
        titleView.setPadding(paddingDp,paddingDp,paddingDp,paddingDp);

        rowLayout.addView(titleView);

        return rowLayout;
    }

    /**
     * Creates an empty light-gray band that visually splits groups of rows.
     */
    private RelativeLayout buildSeparator(){
        rowLayout = new RelativeLayout(context);
        rowLayout.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);


        View separator=new View(context);
        // The height is 50 raw pixels, not converted through ViewUtils.dpToPx like the other
        // sizes.
        LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 50);
        separator.setLayoutParams(params);
        separator.setBackgroundColor(Color.parseColor("#f6f6f6"));

        rowLayout.addView(separator);

        return rowLayout;
    }

    public int getCount() {
        return items.size();
    }

    public Object getItem(int position) {
        return items.get(position);
    }

    /**
     * Every position reports id 0, so items cannot be told apart by id.
     */
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Builds a fresh row on each call and does not reuse convertView. The row's kind and content
     * come only from the pair at the given position.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi;
        Pair<String, String> item = items.get(position);

        String dataViewHeadline = item.first;

        // Example: ("separator", x) gives a gray band and ("User Attributes", x) gives the header,
        // whatever the second value is. Any other first value becomes an info row.
        switch (dataViewHeadline){
            case "separator":
                vi = buildSeparator();
                break;

            case "User Attributes":
                vi =  buildUserAttributesHeader();
                break;

            default:
                vi = buildInfoRow();

                // Re-fetches the title and value views by id from the newly built row before
                // filling in the pair's two strings.
                titleView = (TextView) vi.findViewById(R.id.abbi_walk_power_mode_promotion_title_row_list);
                valueView = (TextView) vi.findViewById(R.id.abbi_walk_power_mode_promotion_type_row_list);

                titleView.setText(item.first);
                valueView.setText(item.second);


                // A second switch on the title decides which action button, if any, is attached to
                // this info row.
                switch (item.first) {
                    case "WalkMe Logs":
                        // The button is added only if the row does not already contain one with
                        // this id, which keeps one button per row.
                        if (vi.findViewById(R.id.abbi_walk_power_mode_send_logs_button) == null) {
                            Button sendLogsButton = new Button(context);
                            sendLogsButton.setId(R.id.abbi_walk_power_mode_send_logs_button);
                            sendLogsButton.setBackgroundColor(Color.TRANSPARENT);
                            sendLogsButton.setTextColor(Color.parseColor(UiConstants.primaryColor));
                            sendLogsButton.setText("Send Logs");
                            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                                    RelativeLayout.LayoutParams.WRAP_CONTENT);
                            // Setting the layout direction on layout params is applied only on API
                            // levels above 17.
                            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1) {
                                layoutParams.setLayoutDirection(ViewCompat.LAYOUT_DIRECTION_LTR);
                            }
                            // The button is right-aligned inside the RelativeLayout, on top of the
                            // full-width text column.
                            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                            View.OnClickListener listener;
                            // The value text picks the action. For example, the value "Start
                            // Tracking SDK Logs" gives a "Track Logs" button that calls
                            // onTrackLogs, and any other value gives "Send Logs" calling
                            // onSendLogs. The second element must not be null here, since equals
                            // is called on it.
                            if (item.second.equals("Start Tracking SDK Logs")) {
                                sendLogsButton.setText("Track Logs");
                                listener = new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // The qualified field access is needed because the local
                                        // variable named listener shadows the adapter's listener
                                        // field inside this block.
                                        if (InfoPanelAdapter.this.listener != null) {
                                            InfoPanelAdapter.this.listener.onTrackLogs();
                                        }
                                    }
                                };
                            } else {
                                sendLogsButton.setText("Send Logs");
                                listener = new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if (InfoPanelAdapter.this.listener != null) {
                                            InfoPanelAdapter.this.listener.onSendLogs();
                                        }
                                    }
                                };
                            }
                            sendLogsButton.setOnClickListener(listener);
                            ((RelativeLayout) vi).addView(sendLogsButton, layoutParams);

                        }
                        break;
                    case "Sync app":
                        if (vi.findViewById(R.id.abbi_walk_power_mode_sync_button) == null) {
                            Button syncButton = new Button(context);
                            syncButton.setId(R.id.abbi_walk_power_mode_sync_button);
                            syncButton.setBackgroundColor(Color.TRANSPARENT);
                            syncButton.setTextColor(Color.parseColor(UiConstants.primaryColor));
                            syncButton.setText("Sync");
                            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                                    RelativeLayout.LayoutParams.WRAP_CONTENT);
                            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1) {
                                layoutParams.setLayoutDirection(ViewCompat.LAYOUT_DIRECTION_LTR);
                            }
                            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                            syncButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // No local variable shadows the field here, so this plain
                                    // listener is the adapter's PanelActionListener. A null
                                    // listener makes the tap do nothing.
                                    if (listener != null) {
                                        listener.onSync();
                                    }
                                }
                            });
                            ((RelativeLayout) vi).addView(syncButton, layoutParams);
                        }
                        break;
                    default:
                        // For every other title, any send-logs or sync button found in the row is
                        // detached from its parent, so only the logs row and the sync row carry
                        // action buttons.
                        View send_logs_button = vi.findViewById(R.id.abbi_walk_power_mode_send_logs_button);
                        if (send_logs_button != null) {
                            ViewGroup parentView = (ViewGroup) send_logs_button.getParent();
                            parentView.removeView(send_logs_button);
                        }
                        View sync_button = vi.findViewById(R.id.abbi_walk_power_mode_sync_button);
                        if (sync_button != null) {
                            ViewGroup parentView = (ViewGroup) sync_button.getParent();
                            parentView.removeView(sync_button);
                        }
                        break;
                }
        }

        // The returned view is always the row built during this call.
        return vi;

    }
}
