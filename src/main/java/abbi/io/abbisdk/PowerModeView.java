/*
 * Builds the power-mode panel. Its header bar holds two actions: app info and exit power mode. Its
 * content area holds a two-by-two grid of further actions: new capture, captured items, preview
 * and edit, and simulate. Every action button hides the panel first and then forwards the tap to
 * the matching PowerModeListener callback. The constructor builds the header actions with the
 * inherited createActionBar; createCloseBar then builds the grid through createRow and
 * createActionButton and stores it in rowsLayout. updateLayoutForOrientation later replaces the
 * grid's layout parameters to match the inherited landscape flag.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

public class PowerModeView extends ActionRow {
    /**
     * Kept here so the grid buttons built in createCloseBar can reach the listener; it is set
     * before createCloseBar runs, and the click handlers read it at tap time.
     */
    private PowerModeListener listener;
    /**
     * Vertical container of the two grid rows; it is null until createCloseBar runs, which is why
     * updateLayoutForOrientation checks it.
     */
    private LinearLayout rowsLayout;

    public PowerModeView(@NonNull Context context, @NonNull final PowerModeListener listener) {
        super(context, listener);
        this.listener = listener;
        final List<ActionItem> items = new ArrayList<>();
        items.add(new ActionItem("APP INFO", ImagePaths.appInfoIcon, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
                if (listener != null) {
                    listener.onAppInfoClicked();
                }
            }
        }));
        items.add(new ActionItem("EXIT POWER MODE", ImagePaths.exitPowerModeIcon, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
                if (listener != null) {
                    listener.onExitPowerMode();
                }
            }
        }));
        // The header action bar is stored in the inherited actionsContainer field and placed into
        // headerLayout before the grid is built.
        actionsContainer = createActionBar(context, items);
        headerLayout.addView(actionsContainer);
        // The app name is shown only when the superclass has created valueView.
        if (valueView != null) {
            valueView.setText(SdkManager.getInstance().getAppName());
        }
        // Runs last, after the listener field is set, and uses the inherited contentLayout and
        // landscape values.
        createCloseBar(context);
    }

    /**
     * Returns a full-height wrapper whose 0-width, weight-1 params give each button an equal share
     * of its row, so two items get half the width each. Inside, a 140x114 dp clickable box is
     * centred, with its label 80 dp from the box's top; the icon sits in the wrapper 26 dp from
     * the top, horizontally centred. Only the inner box carries the click listener.
     */
    private RelativeLayout createActionButton(@NonNull Context context, String title, String imageKey, View.OnClickListener listener) {
        RelativeLayout wrapper = new RelativeLayout(context);
        RelativeLayout button = new RelativeLayout(context);
        RelativeLayout.LayoutParams buttonLayoutParams = new RelativeLayout.LayoutParams(ViewUtils2.dp(140), ViewUtils2.dp(114));
        buttonLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        wrapper.addView(button, buttonLayoutParams);

        TextView labelView = new TextView(context);
        labelView.setText(title);
        labelView.setTextColor(Color.parseColor("#202225"));
        labelView.setTextSize(13);
        labelView.setGravity(Gravity.CENTER_HORIZONTAL);
        RelativeLayout.LayoutParams labelLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewUtils2.dp(14));
        labelLayoutParams.topMargin = ViewUtils2.dp(80);
        labelLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        button.addView(labelView, labelLayoutParams);

        ImageView imageView = new ImageView(context);
        RelativeLayout.LayoutParams imageLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        imageLayoutParams.topMargin = ViewUtils2.dp(26);
        imageLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        wrapper.addView(imageView, imageLayoutParams);
        // The icon is loaded by key through ElementRegistry into the view, not set here directly.
        ElementRegistry.getInstance().loadImage(imageKey, imageView);
        button.setOnClickListener(listener);
        wrapper.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));

        return wrapper;
    }

    /**
     * Builds one horizontal row with a grey divider between buttons only, not at the ends. A
     * height of 0 with weight 1 makes both rows split the height of the vertical rowsLayout
     * equally.
     */
    private LinearLayout createRow(@NonNull Context context, List<ActionItem> items) {
        LinearLayout bar = new LinearLayout(context);
        bar.setOrientation(LinearLayout.HORIZONTAL);
        for (ActionItem item : items) {
            View button = createActionButton(context, item.getTitle(), item.getImageKey(), item.getClickListener());
            bar.addView(button);
        }
        ColorDrawable cd = new ColorDrawable(Color.parseColor("#7f7f7f"));
        bar.setDividerDrawable(cd);
        bar.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
        layoutParams.weight = 1;
        bar.setLayoutParams(layoutParams);
        return bar;
    }

    private void createCloseBar(@NonNull Context context) {
        final List<ActionItem> items = new ArrayList<>();
        items.add(new ActionItem("NEW CAPTURE", ImagePaths.captureIcon, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
                if (listener != null) {
                    listener.onNewCapture();
                }
            }
        }));
        items.add(new ActionItem("CAPTURED ITEMS", ImagePaths.capturedItemsIcon, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
                if (listener != null) {
                    listener.onCapturedItems();
                }
            }
        }));
        // createRow builds its buttons immediately, so the list can be cleared and reused for the
        // second row without changing the first.
        LinearLayout topBar = createRow(context, items);
        items.clear();
        items.add(new ActionItem("PREVIEW & EDIT", ImagePaths.previewImage, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
                if (listener != null) {
                    listener.onPreviewEdit();
                }
            }
        }));
        items.add(new ActionItem("SIMULATE", ImagePaths.simulateModeIcon, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
                if (listener != null) {
                    listener.onSimulate();
                }
            }
        }));
        LinearLayout bottomBar = createRow(context, items);
        rowsLayout = new LinearLayout(context);
        rowsLayout.setOrientation(LinearLayout.VERTICAL);
        // The same grey divider is drawn between the two rows, so together with the row dividers
        // the grid gets its inner lines.
        ColorDrawable cd = new ColorDrawable(Color.parseColor("#7f7f7f"));

        rowsLayout.setDividerDrawable(cd);
        rowsLayout.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);

        rowsLayout.addView(topBar);
        rowsLayout.addView(bottomBar);

        RelativeLayout.LayoutParams layoutParams;
        // Landscape fills the content area with 20 dp top and bottom margins. Portrait uses a
        // fixed height of 86% of the screen size's x value and pins the grid 36 dp from the top;
        // for example, 1080 px gives 928.8, cast down to 928 px.
        if (landscape) {
            layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            layoutParams.topMargin = ViewUtils2.dp(20);
            layoutParams.bottomMargin = ViewUtils2.dp(20);
        } else {
            float width = ViewUtils2.getScreenSize().x * 0.86F;
            layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) width);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            layoutParams.topMargin = ViewUtils2.dp(36);
        }
        // Both orientations keep 15 dp side margins; this block must match
        // updateLayoutForOrientation, which rebuilds the same parameters.
        layoutParams.leftMargin = ViewUtils2.dp(15);
        layoutParams.rightMargin = ViewUtils2.dp(15);
        contentLayout.addView(rowsLayout, layoutParams);
    }

    /**
     * Supplies the header icon: the logo image on an oval filled with the primary colour, centred
     * without being scaled up.
     */
    @Override
    protected ImageView createIconView(@NonNull Context context) {
        ImageView imageView = ViewUtils.createImageView(ViewUtils2.dp(1), ImagePaths.logoImage, null, context);
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.OVAL);
        shape.setColor(Color.parseColor(UiConstants.primaryColor));
        ViewUtils2.setBackground(imageView, shape);
        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        return imageView;
    }

    /**
     * Reapplies the grid's size and margins after the superclass handles rotation; the values
     * mirror createCloseBar, so the grid looks the same whether it was built in an orientation or
     * rotated into it.
     */
    @Override
    public void updateLayoutForOrientation() {
        super.updateLayoutForOrientation();
        if (rowsLayout != null) {
            RelativeLayout.LayoutParams layoutParams;
            if (landscape) {
                layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                layoutParams.topMargin = ViewUtils2.dp(20);
                layoutParams.bottomMargin = ViewUtils2.dp(20);
            } else {
                float width = ViewUtils2.getScreenSize().x * 0.86F;
                layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) width);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                layoutParams.topMargin = ViewUtils2.dp(36);
            }
            layoutParams.leftMargin = ViewUtils2.dp(15);
            layoutParams.rightMargin = ViewUtils2.dp(15);
            rowsLayout.setLayoutParams(layoutParams);
        }
    }

    @Override
    protected String getMainTitle() {
        return "POWER MODE";
    }

    /**
     * Callbacks for the six panel actions; each one is called after the panel has been hidden.
     */
    public interface PowerModeListener extends DismissListener {
        void onNewCapture();

        void onCapturedItems();

        void onPreviewEdit();

        void onSimulate();

        void onAppInfoClicked();

        void onExitPowerMode();
    }
}
