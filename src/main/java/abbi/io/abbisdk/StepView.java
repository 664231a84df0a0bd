/*
 * Renders one PromotionCell as a fixed 136x96 dp tile with an icon, a number, a bottom label and
 * badges. The constructor builds the child views and paints once. setObject stores the cell and
 * calls updateState, which sets visibility, text, icon and badges from the cell's type and flags.
 * draw then adds connector lines and, for a current inactive cell, a dashed frame with corner
 * brackets and a pointer triangle. onClick may mark the cell clicked, refreshes the tile and
 * reports the cell's position to the listener.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

public class StepView extends RelativeLayout implements View.OnClickListener {
    private ImageView iconView;
    private TextView numberView;
    private ImageView arrowIcon;
    private TextView noLabel;
    private TextView splitLabel;
    private TextView bottomLabel;
    private View dimOverlay;
    private PromotionCell stepObject;
    private Paint borderPaint;
    private Paint dashedPaint;
    private Paint linePaint;
    private TextView modifiedBadge;
    private TextView dotBadge;
    private OnStepClickListener listener;
    /**
     * Path of the icon last loaded into iconView; updateState reloads and resizes the icon only
     * when the new path differs from it, ignoring case.
     */
    private String lastIcon;

    /**
     * These labels and colors are static, so every StepView instance shares them.
     */
    private static String labelGoToStep = "GO TO THIS STEP";
    private static String labelPreviewCampaign="Preview Campaign";
    private static String labelGoToSplit="GO TO THIS SPLIT";
    private static String labelCaptureStep="CAPTURE STEP";
    private static String labelRecaptureStep="RE-CAPTURE STEP";
    private static String labelPreviewStep="PREVIEW STEP";
    private static String colorOrange="#ff9634";
    private static String colorPink="#ff3299";

    public StepView(Context context, OnStepClickListener listener) {
        super(context);

        this.listener = listener;

        // The 136 dp width is what draw's centre lines (getWidth() >> 1) and the 48 dp icon offset
        // in the triangle example below are based on.
        setLayoutParams(new RelativeLayout.LayoutParams(ViewUtils.dpToPx(136), ViewUtils.dpToPx(96)));
        setBackgroundColor(Color.TRANSPARENT);
        setOnClickListener(this);

        bottomLabel = new TextView(context);
        bottomLabel.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        bottomLabel.setTextColor(Color.parseColor("#333333"));
        bottomLabel.setTextSize(11f);
        bottomLabel.setIncludeFontPadding(false);
        bottomLabel.setEllipsize(TextUtils.TruncateAt.END);
        bottomLabel.setMaxLines(1);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, ViewUtils.dpToPx(32));
        params.addRule(ALIGN_PARENT_BOTTOM);
        params.addRule(ALIGN_PARENT_LEFT);
        addView(bottomLabel, params);

        iconView = new ImageView(context);
        params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(CENTER_HORIZONTAL);
        params.addRule(ALIGN_PARENT_TOP);
        params.topMargin = ViewUtils.dpToPx(16);
        ViewCompat.setElevation(iconView, 2);
        addView(iconView, params);

        numberView = new TextView(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            numberView.setTextAlignment(TEXT_ALIGNMENT_TEXT_START);
        }
        numberView.setTextSize(11f);
        numberView.setTextColor(Color.parseColor("#202225"));
        params = new LayoutParams(ViewUtils.dpToPx(24), ViewUtils.dpToPx(16));
        params.addRule(ALIGN_PARENT_LEFT);
        params.addRule(ALIGN_PARENT_TOP);
        params.topMargin = ViewUtils.dpToPx(4);
        params.leftMargin = ViewUtils.dpToPx(8);

        addView(numberView, params);

        arrowIcon = new ImageView(context);
        // The arrow starts hidden; updateState shows it only for active, non-current cells and
        // moves it to the icon's vertical centre.
        arrowIcon.setVisibility(INVISIBLE);
        loadIcon(ImagePaths.gotoStepIcon, arrowIcon);
        params = new LayoutParams(ViewUtils.dpToPx(24), ViewUtils.dpToPx(18));
        params.addRule(ALIGN_PARENT_LEFT);
        params.addRule(ALIGN_PARENT_TOP);
        params.leftMargin = ViewUtils.dpToPx(16);

        addView(arrowIcon, params);

        noLabel = new TextView(context);
        noLabel.setVisibility(INVISIBLE);
        noLabel.setGravity(Gravity.CENTER_HORIZONTAL);
        noLabel.setTextColor(Color.parseColor(colorOrange));
        noLabel.setTextSize(10f);
        params = new LayoutParams(LayoutParams.MATCH_PARENT, ViewUtils.dpToPx(16));
        params.addRule(CENTER_HORIZONTAL);
        params.addRule(ALIGN_PARENT_BOTTOM);

        addView(noLabel, params);

        splitLabel = new TextView(context);
        splitLabel.setVisibility(INVISIBLE);
        splitLabel.setGravity(Gravity.CENTER_HORIZONTAL);
        splitLabel.setTextColor(Color.parseColor(colorOrange));
        splitLabel.setTextSize(13f);
        // This second setTextColor replaces the orange set two lines above, so the split label is
        // drawn in dark grey.
        splitLabel.setTextColor(Color.parseColor("#333333"));
        params = new LayoutParams(LayoutParams.MATCH_PARENT, ViewUtils.dpToPx(16));
        params.addRule(CENTER_HORIZONTAL);
        params.addRule(ALIGN_PARENT_TOP);
        params.topMargin = ViewUtils.dpToPx(48);

        addView(splitLabel, params);

        modifiedBadge = new TextView(context);
        modifiedBadge.setText("MODIFIED");
        modifiedBadge.setTextColor(Color.WHITE);
        modifiedBadge.setTextSize(8f);
        modifiedBadge.setGravity(Gravity.CENTER);
        modifiedBadge.setVisibility(INVISIBLE);
        GradientDrawable badgeDrawable = new GradientDrawable();
        badgeDrawable.setShape(GradientDrawable.RECTANGLE);
        badgeDrawable.setColor(Color.parseColor(colorPink));
        int r = ViewUtils.dpToPx(8);
        // GradientDrawable reads these as x/y radius pairs for top-left, top-right, bottom-right
        // and bottom-left. The badge is rounded only on its left side and stays square where it
        // meets the tile's right edge.
        badgeDrawable.setCornerRadii(new float[]{r, r, 0f, 0f, 0f, 0f, r, r});
        modifiedBadge.setBackground(badgeDrawable);
        params = new LayoutParams(ViewUtils.dpToPx(47), ViewUtils.dpToPx(16));
        params.addRule(ALIGN_PARENT_RIGHT);
        params.addRule(ALIGN_PARENT_TOP);
        params.topMargin = ViewUtils.dpToPx(8);
        addView(modifiedBadge, params);

        dotBadge = new TextView(context);
        dotBadge.setVisibility(INVISIBLE);
        badgeDrawable = new GradientDrawable();
        badgeDrawable.setShape(GradientDrawable.OVAL);
        badgeDrawable.setColor(Color.parseColor(colorPink));
        badgeDrawable.setCornerRadius(ViewUtils.dpToPx(8));
        dotBadge.setBackground(badgeDrawable);
        params = new LayoutParams(ViewUtils.dpToPx(16), ViewUtils.dpToPx(16));
        params.addRule(ALIGN_PARENT_RIGHT);
        params.addRule(ALIGN_PARENT_TOP);
        params.topMargin = ViewUtils.dpToPx(8);
        params.rightMargin = ViewUtils.dpToPx(33);
        addView(dotBadge, params);

        // Added last so it sits above all earlier children; at 50% alpha it washes out the tile
        // when the cell is dimmed.
        dimOverlay = new View(context);
        dimOverlay.setBackgroundColor(Color.parseColor("#fafafa"));
        dimOverlay.setAlpha(0.5f);
        dimOverlay.setVisibility(INVISIBLE);
        addView(dimOverlay, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));


        borderPaint = new Paint();
        borderPaint.setColor(Color.parseColor("#01b768"));
        borderPaint.setStrokeWidth(ViewUtils.dpToPx(1));
        borderPaint.setStyle(Paint.Style.FILL);
        borderPaint.setStrokeJoin(Paint.Join.ROUND);

        DashPathEffect dashPathEffect = new DashPathEffect(new float[]{ViewUtils.dpToPx(2), ViewUtils.dpToPx(2)}, 0);
        dashedPaint = new Paint();
        dashedPaint.setAntiAlias(true);
        dashedPaint.setStrokeWidth(ViewUtils.dpToPx(1));
        dashedPaint.setColor(Color.parseColor("#9bc6e2"));
        dashedPaint.setStyle(Paint.Style.STROKE);
        dashedPaint.setPathEffect(dashPathEffect);
        // Draws the whole view in a software layer, so the dashed and cornered paints in draw are
        // rendered on that layer.
        setLayerType(LAYER_TYPE_SOFTWARE, null);

        linePaint = new Paint();
        linePaint.setColor(Color.parseColor(colorOrange));
        linePaint.setStrokeWidth(ViewUtils.dpToPx(1));
        linePaint.setStyle(Paint.Style.STROKE);
    }

    /**
     * Recomputes every child's state from stepObject. Each badge and the extra labels are hidden
     * first, so nothing from a previous cell remains visible. The label follows one pattern:
     * active and current gives an action label, active only gives "GO TO THIS STEP" (or the split
     * or preview text), and inactive gives the cell's title.
     */
    private void updateState() {
        if (stepObject == null) {
            // A null cell makes the tile fully transparent, but it stays in the layout and still
            // receives clicks.
            setAlpha(0f);
            return;
        }

        setAlpha(1f);

        String label = null;
        String icon = null;

        dimOverlay.setVisibility(stepObject.isDimmed() ? VISIBLE : INVISIBLE);
        modifiedBadge.setVisibility(INVISIBLE);
        dotBadge.setVisibility(INVISIBLE);

        noLabel.setVisibility(INVISIBLE);
        splitLabel.setVisibility(INVISIBLE);

        bottomLabel.setVisibility(VISIBLE);

        setBackgroundColor(stepObject.isActive() ? Color.WHITE : Color.TRANSPARENT);
        // Active cells are raised with a white background. draw returns early for them, so they
        // never get the connector lines or the frame.
        ViewCompat.setElevation(this, stepObject.isActive() ? 20 : 0);

        iconView.setVisibility(VISIBLE);

        numberView.setText(String.format("%d", stepObject.getNumber()));
        numberView.setVisibility(stepObject.isActive() ? VISIBLE : INVISIBLE);

        // A type outside 0–7 leaves icon and label null. The bottom label then becomes empty and
        // the previous icon stays.
        switch (stepObject.getType()) {
            case 0:
            case 1:
                icon = stepObject.isActive() && stepObject.isCurrent() ? ImagePaths.captureIcon : ImagePaths.screenIcon;
                label = stepObject.isActive() ? (stepObject.isCurrent() ? labelRecaptureStep : labelGoToStep) : stepObject.getTitle();
                break;
            case 2:
                icon = ImagePaths.startIcon;
                label = stepObject.isActive() ? (stepObject.isCurrent() ? labelPreviewStep : labelGoToStep) : stepObject.getTitle();
                break;
            case 3:
                icon = ImagePaths.goalIcon;
                label = stepObject.isActive() ? (stepObject.isCurrent() ? labelPreviewStep : labelGoToStep) : stepObject.getTitle();
                break;
            case 4:
                icon = ImagePaths.campaignIcon;
                label = stepObject.isActive() ? labelGoToStep : stepObject.getTitle();
                break;
            case 5:
                icon = ImagePaths.splitOutlinedIcon;
                label = stepObject.isActive() ? labelGoToSplit : stepObject.getTitle();

                // An inactive type-5 cell shows its title in splitLabel under a "NO" marker
                // instead of in bottomLabel. draw's vertical line for type 5 runs through these
                // two labels.
                if(!stepObject.isActive()) {
                    noLabel.setVisibility(VISIBLE);
                    noLabel.setText("NO");

                    splitLabel.setVisibility(VISIBLE);
                    splitLabel.setText(label);

                    bottomLabel.setVisibility(INVISIBLE);
                }

                break;
            case 6:

                icon = stepObject.isActive() ? ImagePaths.annotationActiveIcon : ImagePaths.annotationIcon;
                label = stepObject.isActive() ? (stepObject.isCurrent() ? labelCaptureStep : labelGoToStep) : stepObject.getTitle();

                break;

            case 7:

                icon = stepObject.getIcon();
                label = stepObject.isActive() ? labelPreviewCampaign : stepObject.getTitle();
                break;
        }

        // The flag check runs after the switch, so a flagged cell uses the flagged/capture icon
        // and step labels whatever its type.
        if (stepObject.isFlagged()) {
            icon = stepObject.isActive() && stepObject.isCurrent() ? ImagePaths.captureIcon : ImagePaths.flaggedIcon;
            label = stepObject.isActive() ? (stepObject.isCurrent() ? labelRecaptureStep : labelGoToStep) : stepObject.getTitle();
        }

        bottomLabel.setText(label != null ? label : "");
        if (icon != null && !icon.equalsIgnoreCase(lastIcon)) {
            loadIcon(icon, iconView);
            lastIcon = icon;

            // The split icon is shown at 24 dp and every other icon at 40 dp. The size changes
            // only when a different icon is loaded.
            int size = ViewUtils.dpToPx(icon.equalsIgnoreCase(ImagePaths.splitOutlinedIcon) ? 24 : 40);
            RelativeLayout.LayoutParams params = (LayoutParams) iconView.getLayoutParams();
            params.height = size;
            params.width = size;
        }

        if (stepObject.isActive() && !stepObject.isCurrent()) {
            arrowIcon.setVisibility(VISIBLE);
            RelativeLayout.LayoutParams iconParams = (LayoutParams) iconView.getLayoutParams();
            RelativeLayout.LayoutParams params = (LayoutParams) arrowIcon.getLayoutParams();
            // Centres the arrow on the icon. For a 40 dp icon with a 16 dp top margin and the 18
            // dp arrow, this gives 16 + 20 − 9 = 27 dp. It uses the layout param height, so it
            // depends on the icon branch above having set a size at least once.
            params.topMargin = iconParams.topMargin + iconParams.height / 2 - params.height / 2;
        } else {
            arrowIcon.setVisibility(INVISIBLE);
            if (stepObject.isCurrent()) {
                // Asks for a redraw because the dashed frame and pointer in draw appear only for
                // current cells.
                invalidate();
            }
        }

        if (stepObject.isModified()) {
            if (stepObject.isActive()) {
                modifiedBadge.setVisibility(VISIBLE);
            } else {
                dotBadge.setVisibility(VISIBLE);
            }
        }
    }


    /**
     * Passes the path to ElementRegistry's singleton, which fills imageView with the image.
     */
    private void loadIcon(String icon, ImageView imageView) {
        ElementRegistry.getInstance().loadImage(icon, imageView);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        if (stepObject == null) {
            return;
        }

        if (stepObject.isActive()) {
            return;
        }


        borderPaint.setColor(Color.parseColor(stepObject.getColor()));

        // For type 5, this draws a vertical centre line from the top of noLabel to the bottom of
        // splitLabel. It also draws a horizontal line from the icon's right edge to the tile's
        // right edge at the icon's mid height.
        if (stepObject.getType() == 5) {
            canvas.drawLine(getWidth() >> 1, noLabel.getY(), getWidth() >> 1, splitLabel.getY() + splitLabel.getHeight(), linePaint);
            canvas.drawLine(iconView.getX() + iconView.getWidth(), iconView.getY() + (iconView.getHeight() >> 1), getWidth(), iconView.getY() + (iconView.getHeight() >> 1), linePaint);
        }

        // Draws a line from the tile's top to the icon's top unless the position is null or its y
        // equals 1.
        if(stepObject.getPosition() != null && stepObject.getPosition().y != 1) {
            canvas.drawLine(getWidth() >> 1, 0, getWidth() >> 1, iconView.getY(), linePaint);
        }

        if (!stepObject.isCurrent()) {
            return;
        }


        // borderPaint is shared between draws, so its style and path effect are set again here
        // before each use and switched back to FILL for the triangle.
        borderPaint.setStyle(Paint.Style.STROKE);
        CornerPathEffect corner = new CornerPathEffect(ViewUtils.dpToPx(8));
        borderPaint.setPathEffect(corner);

        // Each of the four paths is an L-shaped bracket with 20 dp arms at one corner. The dashed
        // lines below fill the gaps between the brackets. The right and bottom edges use size − 1
        // so the strokes stay inside the view.
        int offset = ViewUtils.dpToPx(20);
        Path path = new Path();
        path.moveTo(0, offset);
        path.lineTo(0, 0);
        path.lineTo(offset, 0);
        canvas.drawPath(path, borderPaint);

        path = new Path();
        path.moveTo(0, getHeight() - offset);
        path.lineTo(0, getHeight() - 1);
        path.lineTo(offset, getHeight() - 1);
        canvas.drawPath(path, borderPaint);

        path = new Path();
        path.moveTo(getWidth() - 1, offset);
        path.lineTo(getWidth() - 1, 0);
        path.lineTo(getWidth() - offset, 0);
        canvas.drawPath(path, borderPaint);

        path = new Path();
        path.moveTo(getWidth() - 1, getHeight() - offset);
        path.lineTo(getWidth() - 1, getHeight() - 1);
        path.lineTo(getWidth() - offset, getHeight() - 1);
        canvas.drawPath(path, borderPaint);

        canvas.drawLine(offset, 0, getWidth() - offset, 0, dashedPaint);
        canvas.drawLine(offset, getHeight() - 1, getWidth() - offset, getHeight() - 1, dashedPaint);

        canvas.drawLine(0, offset, 0, getHeight() - offset, dashedPaint);
        canvas.drawLine(getWidth() - 1, offset, getWidth() - 1, getHeight() - offset, dashedPaint);

        if (iconView == null) {
            return;
        }

        borderPaint.setPathEffect(new CornerPathEffect(ViewUtils.dpToPx(4)));
        borderPaint.setStyle(Paint.Style.FILL);
        // A filled triangle whose tip sits 8 dp left of the icon, at its mid height, with a 24 dp
        // tall base 16 dp further left. For a 40 dp icon centred at x = 48 dp, the tip is at 40 dp
        // and the base at 24 dp.
        int cX = (int)iconView.getX() - ViewUtils.dpToPx(8);
        int cY = (int)iconView.getY() + iconView.getHeight() / 2;
        path = new Path();
        path.setFillType(Path.FillType.EVEN_ODD);
        path.moveTo(cX,cY);
        path.lineTo(cX - ViewUtils.dpToPx(16), cY - ViewUtils.dpToPx(12));
        path.lineTo(cX - ViewUtils.dpToPx(16), cY + ViewUtils.dpToPx(12));
        path.lineTo(cX,cY);
        path.close();
        canvas.drawPath(path, borderPaint);




    }

    public PromotionCell getCurrentObject() {
        return stepObject;
    }

    @Override
    public void onClick(View view) {
        if (stepObject != null) {

            if (!stepObject.isLocked() && (stepObject.getType() != 7 || !stepObject.isCurrent() && stepObject.getStatus() != 1)) {
                stepObject.setClicked(true);
            }

            updateState();
        }
        if (listener != null) {
            listener.onStepClick(stepObject != null ? stepObject.getPosition() : null);
        }
    }

    /**
     * Passing null hides the tile through updateState's zero-alpha branch. Any non-null cell is
     * rendered at once.
     */
    public void setObject(PromotionCell object) {
        this.stepObject = object;
        updateState();
    }

    /**
     * Receives the clicked cell's position, or null when the tile has no cell.
     */
    public interface OnStepClickListener {
        void onStepClick(Point point);
    }
}
