/*
 * Builds a filter menu for an Android list. Each (kind, label) pair becomes a grey title row, a
 * right-aligned action button row, or a check row with an icon, a label and a checkbox. The
 * checkbox is ticked when the label's name is in selectedFilters. The constructor starts loading
 * five icon bitmaps into holders that getView reads later. Each call to createCheckRow or
 * createButtonRow stores its new icon view or button in a field. getView sets the icon right after
 * the check row is built, and updateButtonColor recolors the last built button. Taps on the button
 * go to the listener given through setOnItemClickListener.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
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

public class FilterAdapter extends BaseAdapter {
    private Context context;
    /**
     * Each pair's first value selects the row kind: "Button", "Title", one of the five icon names,
     * or a color string. The second value is the row's text.
     */
    private ArrayList<Pair<String, String>> filterItems;
    /**
     * The adapter keeps the caller's list itself, so updateButtonColor and later row builds see
     * any changes the caller makes to it.
     */
    private ArrayList<String> selectedFilters;
    private AdapterView.OnItemClickListener itemClickListener;
    /**
     * Points at the image view of the most recently built check row and is replaced on every
     * createCheckRow call.
     */
    private ImageView iconView;
    /**
     * Points at the button of the most recently built button row, and is only assigned inside
     * createButtonRow.
     */
    private Button actionButton;
    private BitmapHolder walkThruSource;
    private BitmapHolder swtSource;
    private BitmapHolder shoutOutSource;
    private BitmapHolder launcherSource;
    private BitmapHolder surveySource;

    /**
     * Starts a load for each of the five type icons into its own BitmapHolder. getView wraps each
     * holder's bitmap in a BitmapDrawable whenever it builds a check row of that type.
     */
    public FilterAdapter(Context context, ArrayList<Pair<String, String>> items, ArrayList<String> selectedFilters) {
        this.context = context;
        this.filterItems = items;
        this.selectedFilters = selectedFilters;
        walkThruSource = new BitmapHolder();
        swtSource = new BitmapHolder();
        shoutOutSource = new BitmapHolder();
        launcherSource = new BitmapHolder();
        surveySource = new BitmapHolder();
        ElementRegistry.getInstance().loadImage(ImagePaths.walkthruIcon, walkThruSource);
        ElementRegistry.getInstance().loadImage(ImagePaths.smartWalkthruIcon, swtSource);
        ElementRegistry.getInstance().loadImage(ImagePaths.shoutoutIcon, shoutOutSource);
        ElementRegistry.getInstance().loadImage(ImagePaths.launcherIcon, launcherSource);
        ElementRegistry.getInstance().loadImage(ImagePaths.surveyIcon, surveySource);


    }

    /**
     * Wraps a grey 16sp label on a white background, with 15dp padding on every side, in a
     * RelativeLayout so it can serve as a list row.
     */
    private RelativeLayout createTitleRow(String title) {
        RelativeLayout titleRow = new RelativeLayout(this.context);

        //title text
        int paddingTop = ViewUtils2.dp(15);
        int paddingRight = ViewUtils2.dp(15);
        int paddingBottom = ViewUtils2.dp(15);
        int paddingLeft = ViewUtils2.dp(15);

        TextView titleText = new TextView(this.context);
        titleText.setText(title);
        titleText.setTextColor(Color.GRAY);
        titleText.setTextSize(16);
        titleText.setBackgroundColor(Color.WHITE);
        titleText.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
        ViewGroup.LayoutParams buttonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        titleText.setLayoutParams(buttonParams);


        //add elements to layouts
        titleRow.addView(titleText);
        return titleRow;
    }

    /**
     * The vertical LinearLayout's RIGHT gravity pushes the transparent-backed button to the right
     * edge of the white row.
     */
    private RelativeLayout createButtonRow(String title) {
        RelativeLayout buttonRow = new RelativeLayout(this.context);

        //create button
        int paddingTop = ViewUtils2.dp(15);
        int paddingRight = ViewUtils2.dp(15);
        int paddingBottom = ViewUtils2.dp(15);
        int paddingLeft = ViewUtils2.dp(15);

        //create button layout
        LinearLayout buttonLayout = new LinearLayout(this.context);
        {
            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            buttonLayout.setOrientation(LinearLayout.VERTICAL);
            buttonLayout.setLayoutParams(layoutParams);
            buttonLayout.setBackgroundColor(Color.WHITE);
            buttonLayout.setGravity(Gravity.RIGHT);


            actionButton = (new Button(this.context));
            actionButton.setText(title);
            actionButton.setTextSize(14);
            actionButton.setBackgroundColor(Color.TRANSPARENT);
            actionButton.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
            actionButton.setGravity(Gravity.RIGHT);

            // With no filters selected the text starts grey; otherwise it keeps the button's
            // default color until updateButtonColor runs.
            if (selectedFilters.isEmpty()) {
                actionButton.setTextColor(Color.GRAY);
            }

            ViewGroup.LayoutParams buttonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            actionButton.setLayoutParams(buttonParams);

            actionButton.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Needs setOnItemClickListener to have been called before the first
                            // tap. The listener always receives a null parent and view, with
                            // position 0 and id 0, whatever the button's list position.
                            itemClickListener.onItemClick(null, null, 0, 0);
                            Logger.logDebug("");
                        }
                    }
            );

            //add elements to layouts
            buttonLayout.addView(actionButton);
        }

        //add elements to layouts
        buttonRow.addView(buttonLayout);
        return buttonRow;
    }

    private RelativeLayout createCheckRow(String title) {
        RelativeLayout checkRow = new RelativeLayout(this.context);
        // Blocks focus on the children so that the row, not the checkbox or text, takes list item
        // clicks. The checkbox is only a display of state.
        checkRow.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

        int paddingTop = ViewUtils2.dp(5);
        int paddingRight = ViewUtils2.dp(5);
        int paddingBottom = ViewUtils2.dp(5);
        int paddingLeft = ViewUtils2.dp(5);
        // The left and right padding are 7 raw pixels, not converted through dp; only the top and
        // bottom use the 5dp values.
        checkRow.setPadding(7, paddingTop, 7, paddingBottom);

        //general width/height of the elements
        int width = ViewGroup.LayoutParams.MATCH_PARENT;
        int height = ViewGroup.LayoutParams.WRAP_CONTENT;

        //create inner row that contains image and text
        {
            LinearLayout row = new LinearLayout(this.context);
            row.setOrientation(LinearLayout.HORIZONTAL);

            //create the square layout which contains the icon image
            LinearLayout squareLayout = new LinearLayout(this.context);
            {
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                int padding = ViewUtils2.dp(15);
                squareLayout.setPadding(padding, padding, padding, padding);
                layoutParams.gravity = Gravity.LEFT;
                // This assignment replaces the LEFT set on the line above, so the icon box ends up
                // centered.
                layoutParams.gravity = Gravity.CENTER;
                squareLayout.setLayoutParams(layoutParams);

                // Reassigns the shared field. getView sets the image on this view right after this
                // method returns.
                iconView = new ImageView(this.context);
                iconView.setId(R.id.abbi_walk_power_mode_image_view);
                squareLayout.addView(iconView);
            }

            //create text layout, which contains the checkbox label
            LinearLayout textLayout = new LinearLayout(this.context);
            {
                ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(width, height);
                textLayout.setOrientation(LinearLayout.VERTICAL);
                // The right and left values are swapped here, but all four padding values are 5dp,
                // so the result is symmetric.
                textLayout.setPadding(paddingRight, 0, paddingLeft, 0);
                textLayout.setLayoutParams(layoutParams);

                TextView titleText = new TextView(this.context);
                titleText.setFocusable(false);
                titleText.setFocusableInTouchMode(false);
                titleText.setClickable(false);
                titleText.setId(R.id.abbi_walk_power_mode_promotion_title_row_list);
                titleText.setText(title);

                try {
                    ViewCompat.setLayoutDirection(titleText, ViewCompat.LAYOUT_DIRECTION_LTR);
                } catch (Throwable error) {
                    Logger.logError(error.getMessage());
                }

                titleText.setTextColor(Color.parseColor(UiConstants.darkGrayColor));
                titleText.setTextSize(20);
                titleText.setLayoutParams(new RelativeLayout.LayoutParams(width, height));

                textLayout.addView(titleText);
            }

            //add elements to inner row
            row.addView(squareLayout);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.addView(textLayout);

            RelativeLayout.LayoutParams rowParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            // On API levels below 17 none of these rules are added, so the icon-and-text row is
            // not kept to the left of the checkbox.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                try {
                    checkRow.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
                } catch (Throwable error) {
                    Logger.logError(error.getMessage());
                }
                checkRow.setTextDirection(View.TEXT_DIRECTION_LTR);
                rowParams.addRule(RelativeLayout.LEFT_OF, R.id.abbi_walk_power_mode_check_box_view);
                rowParams.addRule(RelativeLayout.ALIGN_PARENT_START, RelativeLayout.TRUE);
            }
            row.setLayoutParams(rowParams);
            // The margin still takes effect even though setLayoutParams was called first, because
            // rowParams is the same object the row already holds.
            rowParams.setMargins(0, 0, paddingRight, 0);
            checkRow.addView(row);
        }

        //create check box
        CheckBox checkBox = new CheckBox(this.context);
        {
            checkBox.setGravity(Gravity.CENTER);
            checkBox.setId(R.id.abbi_walk_power_mode_check_box_view);

            // The right padding is doubled to 10dp, which keeps the checkbox clear of the row's
            // right edge.
            checkBox.setPadding(paddingRight, paddingTop, paddingLeft * 2, paddingBottom);
            RelativeLayout.LayoutParams checkboxParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            checkboxParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
            checkboxParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
            checkBox.setLayoutParams(checkboxParams);

            // The checkbox cannot take focus or clicks, so the row's item click handler has to
            // change selectedFilters and rebuild the row.
            checkBox.setFocusable(false);
            checkBox.setFocusableInTouchMode(false);
            checkBox.setClickable(false);

            // The title must contain " ("; otherwise lastIndexOf returns -1, substring throws, and
            // getView's catch logs the error. For example, "Surveys (4)" is cut at its last " ("
            // to "Surveys", and that name is then looked up in selectedFilters.
            if (selectedFilters.contains(title.substring(0, title.lastIndexOf(" (")))) {
                checkBox.setChecked(true);
            }

            // The negated attribute matches the unchecked state, so unchecked boxes are tinted
            // borderColor and checked boxes linkColor.
            ColorStateList colorStates =
                    new ColorStateList(
                            new int[][]{
                                    new int[]{-android.R.attr.state_checked},
                                    new int[]{android.R.attr.state_checked}
                            },
                            new int[]{
                                    Color.parseColor(UiConstants.borderColor),
                                    Color.parseColor(UiConstants.linkColor)
                            }
                    );

            CompoundButtonCompat.setButtonTintList(checkBox, colorStates);
        }
        //add check box to outer row
        checkRow.addView(checkBox);
        checkRow.setBackgroundColor(Color.WHITE);

        return checkRow;
    }

    /**
     * Builds a 23dp filled oval. Color.parseColor throws IllegalArgumentException for a string it
     * cannot parse.
     */
    private GradientDrawable createDotIcon(String color) {
        GradientDrawable iconSource = new GradientDrawable();
        iconSource.setShape(GradientDrawable.OVAL);
        iconSource.setSize(ViewUtils2.dp(23), ViewUtils2.dp(23));
        iconSource.setColor(Color.parseColor(color));
        return iconSource;
    }

    /**
     * Builds the same 23dp size as createDotIcon, but as a filled square.
     */
    private GradientDrawable createSquareIcon(String color) {
        GradientDrawable squareShape = new GradientDrawable();
        squareShape.setShape(GradientDrawable.RECTANGLE);
        squareShape.setSize(ViewUtils2.dp(23), ViewUtils2.dp(23));
        squareShape.setColor(Color.parseColor(color));
        return squareShape;
    }


    /**
     * Needs a button row to have been built through getView first, since actionButton is null
     * until then. It recolors only the most recently built button.
     */
    public void updateButtonColor() {
        if (selectedFilters.isEmpty()) {
            actionButton.setTextColor(Color.GRAY);
        } else {
            actionButton.setTextColor(Color.BLACK);
        }
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        itemClickListener = listener;
    }

    @Override
    public int getCount() {
        return filterItems.size();
    }

    @Override
    public Object getItem(int i) {
        return filterItems.get(i);
    }

    /**
     * Every item reports id 0, so ids cannot tell rows apart.
     */
    @Override
    public long getItemId(int i) {
        return 0;
    }

    /**
     * Ignores the recycled view and builds a new row on every call, so each row always reflects
     * the current selectedFilters.
     */
    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        try {
            Pair<String, String> rawItem = filterItems.get(position);
            switch (rawItem.first) {
                case "Button": {
                    view = createButtonRow(rawItem.second);
                    break;
                }
                case "Title": {
                    view = createTitleRow(rawItem.second);
                    break;
                }
                default: {
                    // Must run before the icon switch below, because that switch writes to the
                    // iconView field this call has just reassigned.
                    view = createCheckRow(rawItem.second);

                    switch (rawItem.first) {
                        case "WalkThru": {
                            iconView.setImageDrawable(new BitmapDrawable(context.getResources(), walkThruSource.getBitmap()));
                            break;
                        }
                        case "SWT": {
                            iconView.setImageDrawable(new BitmapDrawable(context.getResources(), swtSource.getBitmap()));
                            break;
                        }
                        case "ShoutOut": {
                            iconView.setImageDrawable(new BitmapDrawable(context.getResources(), shoutOutSource.getBitmap()));
                            break;
                        }
                        case "Launcher": {
                            iconView.setImageDrawable(new BitmapDrawable(context.getResources(), launcherSource.getBitmap()));
                            break;
                        }
                        case "Survey": {
                            iconView.setImageDrawable(new BitmapDrawable(context.getResources(), surveySource.getBitmap()));
                            break;
                        }
                        // Only these two exact color strings get a round dot. They are passed to
                        // Color.parseColor unchanged.
                        case "#FF00EB97": {
                            iconView.setImageDrawable(createDotIcon(rawItem.first));
                            break;
                        }
                        case "#FFFF6060": {
                            iconView.setImageDrawable(createDotIcon(rawItem.first));
                            break;
                        }
                        // Any other kind is treated as a color string for a square icon; a kind
                        // that is not a valid color makes parseColor throw into the catch below.
                        default: {
                            iconView.setImageDrawable(createSquareIcon(rawItem.first));
                            break;
                        }
                    }
                    break;
                }
            }
        } catch (Exception e) {
            // Errors are logged and not rethrown. If the failure came before a row was assigned,
            // getView returns the view it was passed, which may be null.
            Logger.logError("Failed to create filter " + e.getMessage());
        }

        return view;
    }
}
