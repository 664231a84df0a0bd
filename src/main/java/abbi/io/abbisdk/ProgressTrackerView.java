/*
 * Draws a horizontal step tracker: a colored bar split into one cell per step, markers on wait,
 * data and automation steps, a dock block with a downward arrow over the current step, the total
 * count, and a dock button at the right end. setData stores the step list and counts, then refresh
 * derives the cell width, decides whether the cells overflow (compact mode), builds cellRects and
 * cellStates, and either places the dock at once or animates it to the new step. onDraw reads
 * those rects and a few shared Paint objects that the draw helpers recolor as they go, so the
 * order of calls in onDraw matters. toggleDock switches between a full-width docked bar and a
 * floating bar with side margins.
 */
package abbi.io.abbisdk;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class ProgressTrackerView extends View {
    /**
     * Each size is converted from dp to pixels once, when the class loads.
     */
    private static final int STEP_GAP = ViewUtils.dpToPx(12);
    private static final int STEP_WIDTH = ViewUtils.dpToPx(34);
    private static final int ROW_HEIGHT = ViewUtils.dpToPx(20);
    private static final int SEPARATOR_HEIGHT = ViewUtils.dpToPx(10);
    private static final int ARROW_HEIGHT = ViewUtils.dpToPx(7);
    private static final int ARC_HEIGHT = ViewUtils.dpToPx(16);
    private static final int TEXT_SIZE = ViewUtils.dpToPx(15);
    private static final int DOCK_WIDTH = ViewUtils.dpToPx(50);
    /**
     * Left edge of the dock block; updateCurrentX sets it directly and animateToCurrentStep moves
     * it frame by frame. reset sets it to -1.
     */
    private float currentStepX;
    /**
     * How far a compact layout runs past the screen's right edge; -1 means not yet measured, and
     * layoutCells fills it only while it is still -1.
     */
    private float overflowOffset;
    private int stepCount;
    private int currentStep;
    private float cellWidth;
    /**
     * Left edge of the first cell; it equals sideMargin except while a compact animation is
     * shifting it left.
     */
    private float cellStartX = 0;
    /**
     * 0 when docked, 20dp when floating; the track is inset by this amount on both sides.
     */
    private int sideMargin = 0;
    private Boolean docked = true;
    private Boolean firstCellShadow = false;
    private boolean compact;
    private int top;
    /**
     * Step the dock was last placed at; -1 after reset, so the next refresh places the dock
     * without animating.
     */
    private int lastStep;
    /**
     * Top of the short separator ticks, set in initialize.
     */
    private float separatorY;
    private BitmapHolder idleIcon = new BitmapHolder();
    private BitmapHolder dockedIcon = new BitmapHolder();
    private boolean hidden;
    /**
     * cellRects and cellStates are rebuilt together by layoutCells and hold one entry per step, in
     * step order.
     */
    private ArrayList<RectF> cellRects;
    private ArrayList<Integer> cellStates;
    private List<PromotionStep2> steps;
    /**
     * Any value above 0 selects the alternate palette in the color helpers.
     */
    private int themeMode;
    private Paint cellPaint;
    private Paint dockPaint;
    private Paint separatorPaint;
    private Paint currentPaint;
    private Paint textPaint;
    private Paint dotPaint;
    private Paint flagPaint;
    private Paint arrowPaint;

    public ProgressTrackerView(final Context context) {
        super(context);
        initialize();
    }

    /**
     * Ascent is negative and descent positive, so subtracting half their sum moves the baseline
     * down until the text sits centered on the rect.
     */
    private int textBaseline(final RectF rect) {
        float textHeight = textPaint.descent() + textPaint.ascent();
        return (int) (rect.centerY() - (textHeight / 2.0f));
    }

    private void drawTrack(final Canvas canvas) {
        // This is the shared cellPaint, so the shadow applied here stays on it until drawCells
        // clears it for cells other than the current one.
        Paint bkgPaint = cellPaint;
        bkgPaint.setColor(Color.parseColor((themeMode > 0)
                ? UiConstants.mutedRoseColor
                : UiConstants.successColor));
        applyShadow(bkgPaint, 1, 0, 0);
        RectF bkgRect =
                new RectF(sideMargin, top, getScreenWidth() - sideMargin, top + ROW_HEIGHT);
        canvas.drawRect(bkgRect, bkgPaint);
    }

    /**
     * Fills a triangle hanging under the row, with its tip ARROW_HEIGHT below the bottom edge and
     * centered on the dock block.
     */
    private void drawArrow(final Canvas canvas, final float startX, final float endX) {
        Path arrow = new Path();
        arrow.setFillType(Path.FillType.EVEN_ODD);

        float arrowY = top + ROW_HEIGHT;
        float topArrowY = arrowY + ARROW_HEIGHT; // Arrow tip y
        float centerX = startX + STEP_WIDTH / 2; // Arrow tip x

        arrow.moveTo(startX, arrowY);
        arrow.lineTo(centerX, topArrowY);
        arrow.lineTo(endX, arrowY);
        arrow.lineTo(startX, arrowY);
        arrow.close();

        Paint arrowPaint = dockPaint;
        applyShadow(arrowPaint, 2, 0, 2);
        canvas.drawPath(arrow, arrowPaint);
    }

    /**
     * Fills the area between the row's bottom edge and a cubic curve that dips toward ARC_HEIGHT
     * below it, forming the tab under the docked button; failures are logged, not thrown.
     */
    private void drawDockCurve(final Canvas canvas, final float startX, final float endX, Paint paint) {
        try {
            Path btn = new Path();
            btn.setFillType(Path.FillType.EVEN_ODD);

            float baseline = top + ROW_HEIGHT;
            float controlY = baseline + ARC_HEIGHT;
            float centerX = startX + DOCK_WIDTH / 2;

            btn.moveTo(startX, baseline);
            btn.cubicTo(startX, baseline, centerX, controlY, endX, baseline);
            btn.lineTo(startX, baseline);
            btn.close();

            applyShadow(paint, 2, 0, 2);
            canvas.drawPath(btn, paint);
        } catch (Exception e) {
            Logger.logError("drawDockedButton failed " + e.getMessage());
        }
    }

    private void drawCloseButton(final Canvas canvas, Paint paint) {
        try {
            // This rect uses the field top; the local top declared below shadows it only from that
            // point on, and the icon positions are computed from that local.
            canvas.drawRect(new RectF(getScreenWidth() - sideMargin - DOCK_WIDTH, top, getScreenWidth() - sideMargin, top + ROW_HEIGHT),
                    paint);
            float minus = 0f;
            float top = 0f;
            RectF dstRec;
            BitmapHolder btnImg;

            // Docked: a 16dp icon starting 18dp into the dock area at ROW_HEIGHT/3, plus the curve
            // below the row. Floating: a 14dp icon starting 22dp in at ROW_HEIGHT/5.
            minus = getScreenWidth() - sideMargin - DOCK_WIDTH + ViewUtils.dpToPx(18);
            if (docked) {
                top = ROW_HEIGHT / 3;
                dstRec = new RectF(minus, top, minus + ViewUtils.dpToPx(16), top + ViewUtils.dpToPx(16));
                btnImg = dockedIcon;

                drawDockCurve(canvas,
                        getScreenWidth() - sideMargin - DOCK_WIDTH,
                        getScreenWidth() - sideMargin,
                        paint);
            } else {
                minus = getScreenWidth() - sideMargin - DOCK_WIDTH + ViewUtils.dpToPx(22);
                top = ROW_HEIGHT / 5;
                dstRec = new RectF(minus, top, minus + ViewUtils.dpToPx(14), top + ViewUtils.dpToPx(14));
                btnImg = idleIcon;
            }

            Bitmap bmp = btnImg.getBitmap();

            // The icon is loaded asynchronously through ElementRegistry, so it can still be null
            // here; the button is then drawn without it.
            if (bmp != null) {
                canvas.drawBitmap(bmp, null, dstRec, paint);
            }
        } catch (Exception e) {
            Logger.logError("Failed creating close circle. message: %s. ", e.getMessage());
        }
    }

    /**
     * Draws a 50-pixel-wide pill centered on the given x; the 90-pixel corner radius is larger
     * than the row's half-height, which rounds the ends fully.
     */
    private void drawStepHighlight(final Canvas canvas, Paint paint, float left) {
        final RectF rect = new RectF(left - 25, top, left + 25, top + ROW_HEIGHT);
        canvas.drawRoundRect(rect, 90, 90, paint);
    }

    /**
     * Besides the shadow, this switches the whole view to a hardware layer drawn with the given
     * paint.
     */
    private void applyShadow(Paint paint, float radius, float dx, float dy) {
        paint.setShadowLayer(radius, dx, dy, Color.parseColor("#80000000"));
        setLayerType(View.LAYER_TYPE_HARDWARE, paint);
    }

    /**
     * Two neighboring steps that both have a state form a group; layoutCells then leaves a 1-pixel
     * gap before the later cell, and needsSeparator draws no tick there.
     */
    private boolean isGrouped(final int step) {
        return step > 0 && steps.get(step - 1).hasState() && steps.get(step).hasState();
    }

    private void drawCells(final Canvas canvas) {
        try {
            dotPaint.setColor(Color.parseColor(UiConstants.yellowColor));
            flagPaint.setColor(Color.DKGRAY);
            int circleDiameter = ViewUtils.dpToPx(5);
            Paint paint;

            for (int index = 0; index < stepCount; ++index) {
                // Steps without a recorded state keep whatever color cellPaint last held.
                if (index < cellStates.size()) {
                    setCellColor(cellStates.get(index));
                }

                RectF rect = cellRects.get(index);
                if (index == currentStep) {
                    paint = currentPaint;
                } else {
                    paint = cellPaint;
                    // Removes the shadow that drawTrack left on cellPaint, so plain cells are
                    // drawn flat.
                    paint.clearShadowLayer();
                }

                if (firstCellShadow && index == 0) {
                    drawStepHighlight(canvas, paint, rect.left);
                }

                canvas.drawRect(rect, paint);
                // Marker size is 5dp, capped at the cell's width so it stays within narrow cells.
                float radius = circleDiameter < rect.width() ? circleDiameter : rect.width();

                // Markers are skipped on the current cell because the dock block covers it.
                if (index != currentStep && steps.get(index).isWaitStep()) {
                    canvas.drawCircle(rect.centerX(), rect.centerY(), radius, dotPaint);
                }

                if (index != currentStep && steps.get(index).isDataStep()) {
                    canvas.drawCircle(rect.centerX(), rect.centerY(), radius, flagPaint);
                }

                if (index != currentStep && steps.get(index).hasAutomation()) {
                    // The path traces a right-pointing triangle centered on the cell.
                    Path rhombus = new Path();
                    rhombus.setFillType(Path.FillType.EVEN_ODD);

                    rhombus.moveTo(rect.centerX() - circleDiameter / 2, rect.centerY() - circleDiameter);
                    rhombus.lineTo(rect.centerX() + circleDiameter, rect.centerY());
                    rhombus.lineTo(rect.centerX() - circleDiameter / 2, rect.centerY() + circleDiameter);
                    rhombus.lineTo(rect.centerX() - circleDiameter / 2, rect.centerY() - circleDiameter);
                    rhombus.close();

                    canvas.drawPath(rhombus, arrowPaint);
                }
            }

            // A copy, so darkening its color to a 0.9 scale of cellPaint leaves cellPaint
            // unchanged for the next frame.
            Paint rectPaint = new Paint(cellPaint);
            rectPaint.setColor(ViewUtils.scaleColor(cellPaint.getColor(), 0.9f));
            drawStepHighlight(canvas, rectPaint, getScreenWidth() - sideMargin);

            drawCloseButton(canvas, rectPaint);
        } catch (Exception e) {
            Logger.logError("Draw progress tracker cells error: " + e.getLocalizedMessage());
        }
    }

    /**
     * A tick goes at a cell's left edge unless it is the first cell, the current cell or the one
     * right after it (those edges touch the dock), or either neighbor has a state. A lookup
     * failure is logged and counts as no separator.
     */
    private boolean needsSeparator(int index) {
        try {
            return index != 0
                    && index != currentStep
                    && index != currentStep + 1
                    && !steps.get(index).hasState()
                    && !steps.get(index - 1).hasState();
        } catch (Exception e) {
            Logger.logError("Draw progress tracker separator error: " + e.getLocalizedMessage());
        }

        return false;
    }

    private void drawSeparators(final Canvas canvas) {
        try {
            for (int index = 0; index < cellRects.size(); ++index) {
                // Ticks are SEPARATOR_HEIGHT tall starting at separatorY, while the closing line
                // at the right of the last cell spans the full row.
                if (needsSeparator(index)) {
                    float x = cellRects.get(index).left;
                    canvas.drawLine(x, separatorY, x, separatorY + SEPARATOR_HEIGHT, separatorPaint);
                }

                if (index == cellRects.size() - 1) {
                    float x = cellRects.get(index).right;
                    canvas.drawLine(x, top, x, top + ROW_HEIGHT, separatorPaint);
                }
            }
        } catch (Exception e) {
            Logger.logError("Draw progress tracker separator error: " + e.getLocalizedMessage());
        }
    }

    /**
     * setCurrentStepColor recolors dockPaint before use, since drawLastCell may have changed it
     * earlier in the same onDraw pass.
     */
    private void drawCurrentStep(final Canvas canvas) {
        setCurrentStepColor(dockPaint);
        canvas.drawRect(currentStepX, top, currentStepX + STEP_WIDTH, top + ROW_HEIGHT, dockPaint);
        drawArrow(canvas, currentStepX, currentStepX + STEP_WIDTH);

        // hidden removes only the step number; the dock block and arrow are still drawn.
        if (!hidden) {
            drawCurrentStepLabel(canvas);
        }
    }

    /**
     * Sets up paints, dock icons and the initial layout state.
     */
    private void initialize() {
        initPaints();
        ElementRegistry.getInstance().loadImage(ImagePaths.dockUpIcon, idleIcon);
        ElementRegistry.getInstance().loadImage(ImagePaths.dockDownIcon, dockedIcon);
        top = 0;
        // With a 20dp row and 10dp ticks, starting 5dp down centers the ticks vertically.
        separatorY = top + ViewUtils.dpToPx(5);
        // Sets the sentinels before any data arrives; onDraw draws nothing while stepCount is 0.
        reset();
    }

    private void drawCurrentStepLabel(final Canvas canvas) {
        try {
            // Step numbers are shown 1-based.
            String name = Integer.toString(currentStep + 1);
            Paint curTextPaint = textPaint;

            if (cellRects != null && currentStep < cellRects.size()) {
                final RectF rect = cellRects.get(currentStep);
                // x follows the dock's current position, so during an animation the number moves
                // with the block; y comes from the cell rect, which has the same height.
                float x = currentStepX + STEP_WIDTH / 2;
                float y = textBaseline(rect);
                // Wait steps draw their number with dotPaint, whose color depends on the theme and
                // on whether a state exists for this step.
                if (steps.get(currentStep).isWaitStep()) {
                    if (themeMode > 0 && currentStep < cellStates.size()) {
                        dotPaint.setColor(Color.parseColor(UiConstants.yellowColor));
                    } else {
                        dotPaint.setColor(Color.parseColor(UiConstants.greenColor));
                    }
                    curTextPaint = dotPaint;
                }
                canvas.drawText(name, x, y, curTextPaint);
            }
        } catch (Exception e) {
            Logger.logError(e.getMessage());
        }
    }

    /**
     * In compact mode the total gets its own cell at the screen's far right edge, outside
     * sideMargin; otherwise it is written into the last cell.
     */
    private void drawTotalLabel(final Canvas canvas) {
        String name = Integer.toString(stepCount);
        final RectF rect;
        if (compact) {
            rect = drawLastCell(canvas);
        } else {
            rect = cellRects.get(cellRects.size() - 1);
        }
        canvas.drawText(name, rect.centerX(), textBaseline(rect), textPaint);
    }

    private RectF drawLastCell(final Canvas canvas) {
        // Shares dockPaint, so it changes the color drawCurrentStep will use unless that is set
        // again.
        Paint lastCellPaint = dockPaint;
        lastCellPaint.setColor(Color.parseColor((themeMode > 0)
                ? UiConstants.plumColor
                : UiConstants.greenColor));
        final RectF rect = new RectF(getScreenWidth() - STEP_WIDTH, top, getScreenWidth(), top + ROW_HEIGHT);
        canvas.drawRect(rect, lastCellPaint);
        return rect;
    }

    private void updateCurrentX() {
        try {
            // When the first cell is narrower than the dock block, centering on it would push the
            // block past the left edge, so it is pinned to x = 0.
            if (currentStep == 0 && cellWidth < STEP_WIDTH) {
                currentStepX = 0;
            } else {
                // Otherwise the block is centered on the current cell; STEP_WIDTH / 2 uses integer
                // division.
                currentStepX = cellRects.get(currentStep).centerX() - STEP_WIDTH / 2;
            }
        } catch (Exception e) {
            Logger.logError(e.getMessage());
        }
    }

    /**
     * Uses the display width, not this view's width; 0 if it can't be read.
     */
    private int getScreenWidth() {
        try {
            return ViewUtils.getDisplaySize().x;
        } catch (Exception e) {
            Logger.logError("Could not get screen width: " + e.getLocalizedMessage());
        }

        return 0;
    }

    private void checkOverflow() {
        compact = false;

        try {
            // Compact mode is chosen when the dock plus one gap per remaining step won't fit on
            // screen, or the total count's text is wider than a cell minus 2 pixels. Example: 30
            // steps give STEP_WIDTH + 29 * STEP_GAP.
            float fusedWidth = STEP_WIDTH + (stepCount - 1) * STEP_GAP;
            if (fusedWidth > getScreenWidth()
                    || textPaint.measureText(Integer.toString(stepCount)) > cellWidth - 2) {
                compact = true;
            }
        } catch (Exception e) {
            Logger.logError("Could not get progress tracker overlay data: " + e.getLocalizedMessage());
            compact = false;
        }
    }

    private void layoutCells() {
        try {
            float prevRight = cellStartX;
            int maxRight = getScreenWidth();
            // Both lists are replaced, not cleared, on every call, including each frame of a
            // compact animation.
            cellRects = new ArrayList<>();
            cellStates = new ArrayList<>();

            for (int index = 0; index < stepCount; ++index) {
                // In compact mode the current cell widens to STEP_WIDTH so the dock fits it; all
                // other cells keep cellWidth.
                float localCellWidth = compact && index == currentStep ? STEP_WIDTH : cellWidth;
                float left = prevRight;
                float right = left + localCellWidth;

                // Cells are clipped at the screen's right edge, so in compact mode later cells can
                // end up narrower or empty.
                if (right > maxRight) {
                    right = maxRight;
                }

                // For grouped cells only the left edge moves by 1 pixel, so the cell is 1 pixel
                // narrower rather than shifted.
                if (isGrouped(index)) {
                    left = prevRight + 1;
                }

                final RectF rect = new RectF(left, top, right, top + ROW_HEIGHT);
                cellRects.add(rect);
                cellStates.add(steps.get(index).getState());
                prevRight = right;
            }

            // prevRight now holds the right edge of the last cell, so the offset is how far that
            // edge passes the screen width.
            if (compact && overflowOffset == -1) {
                overflowOffset = prevRight - getScreenWidth();
            }
        } catch (Exception e) {
            Logger.logError("Could not update progress tracker cells data: " + e.getLocalizedMessage());
        }
    }

    private void animateToCurrentStep() {
        try {
            // The property names only serve as keys for getAnimatedValue; no target object is set
            // on the animator.
            PropertyValuesHolder currentStepProp =
                    PropertyValuesHolder.ofFloat("currentStepStartX",
                            this.currentStepX,
                            this.cellRects.get(currentStep)
                                    .centerX() - STEP_WIDTH / 2);
            PropertyValuesHolder cellStartProp =
                    PropertyValuesHolder.ofFloat("cellStartX", cellStartX, cellStartX - overflowOffset / (stepCount - 1));
            ValueAnimator animator = new ValueAnimator();
            if (compact) {
                animator.setValues(currentStepProp, cellStartProp);
            } else {
                animator.setValues(currentStepProp);
            }
            animator.setDuration(500);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    // Each frame in compact mode re-lays the cells from the new start so they
                    // slide together with the dock.
                    if (compact) {
                        cellStartX =
                                (float) animation.getAnimatedValue("cellStartX");
                        layoutCells();
                    }
                    currentStepX =
                            (float) animation.getAnimatedValue("currentStepStartX");
                    invalidate();
                }
            });
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(final Animator animation) {
                    super.onAnimationEnd(animation);
                    setCurrentStepColor(currentPaint);
                    invalidate();
                }

                @Override
                public void onAnimationStart(final Animator animation) {
                    super.onAnimationStart(animation);

                    // For a state-0 step the current cell starts in the plain cell color while the
                    // dock travels; onAnimationEnd then applies the proper current color.
                    if (currentStep < cellStates.size() && cellStates.get(currentStep) == 0) {
                        currentPaint.setColor(cellPaint.getColor());
                    }
                }
            });
            animator.start();
        } catch (Exception e) {
            Logger.logError("Could not init progress tracker animations: " + e.getLocalizedMessage());
        }
    }

    /**
     * Initialize paint objects.
     */
    private void initPaints() {
        initBasePaint();
        initDockPaint();
        initCurrentPaint();
        initSeparatorPaint();
        initTextPaint();
    }

    private void initBasePaint() {
        this.cellPaint = new Paint();
        this.cellPaint.setStyle(Paint.Style.FILL);
        this.cellPaint.setAntiAlias(true);
        this.cellPaint.setStrokeWidth(1.0f);
    }

    private void initDockPaint() {
        // dockPaint carries a 5-pixel shadow from the start, which drawArrow and drawDockCurve
        // later replace with a 2-pixel offset shadow.
        dockPaint = new Paint();
        dockPaint.setStyle(Paint.Style.FILL);
        dockPaint.setAntiAlias(true);
        dockPaint.setStrokeWidth(1.0f);
        dockPaint.setColor(Color.parseColor(UiConstants.greenColor));
        applyShadow(dockPaint, 5, 0, 0);
    }

    private void initCurrentPaint() {
        this.currentPaint = new Paint();
        currentPaint.setStyle(Paint.Style.FILL);
        currentPaint.setAntiAlias(true);
        currentPaint.setStrokeWidth(1.0f);
        currentPaint.setColor(Color.parseColor(UiConstants.greenColor));
    }

    private void initSeparatorPaint() {
        separatorPaint = new Paint();
        separatorPaint.setColor(Color.parseColor(UiConstants.whiteColor));
        separatorPaint.setStyle(Paint.Style.STROKE);
        separatorPaint.setStrokeWidth(1.0f);
    }

    private void initTextPaint() {
        textPaint = new Paint();
        textPaint.setColor(Color.parseColor(UiConstants.whiteColor));
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextSize(TEXT_SIZE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        dotPaint = new Paint();
        dotPaint.setColor(Color.parseColor(UiConstants.greenColor));
        dotPaint.setStyle(Paint.Style.FILL);
        dotPaint.setTextSize(TEXT_SIZE);
        dotPaint.setTextAlign(Paint.Align.CENTER);
        flagPaint = new Paint();
        flagPaint.setColor(Color.parseColor(UiConstants.greenColor));
        flagPaint.setStyle(Paint.Style.FILL);
        flagPaint.setTextSize(TEXT_SIZE);
        flagPaint.setTextAlign(Paint.Align.CENTER);

        arrowPaint = new Paint();
        arrowPaint.setColor(Color.parseColor(UiConstants.deepBlueColor));
        arrowPaint.setStyle(Paint.Style.FILL);
    }

    /**
     * With themeMode above 0, states 0 to 3 map to three colors (2 and 3 share one) and other
     * states leave the color unchanged; otherwise every cell uses the same color.
     */
    private void setCellColor(final int state) {
        if (themeMode > 0) {
            switch (state) {
                case 0:
                    cellPaint.setColor(Color.parseColor(UiConstants.mutedRoseColor));
                    break;
                case 1:
                    cellPaint.setColor(Color.parseColor(UiConstants.alertPinkColor));
                    break;
                case 2:
                case 3:
                    cellPaint.setColor(Color.parseColor(UiConstants.softPinkColor));
                    break;
                default:
                    break;
            }
        } else {
            cellPaint.setColor(Color.parseColor(UiConstants.successColor));
        }
    }

    private void setCurrentStepColor(Paint currPaint) {
        try {
            // Themed colors go by the current step's state; otherwise the color goes by step type,
            // with wait steps checked before data steps.
            if (themeMode > 0 && currentStep < cellStates.size()) {
                switch (cellStates.get(currentStep)) {
                    case 0:
                        currPaint.setColor(Color.parseColor(UiConstants.plumColor));
                        break;
                    case 1:
                        currPaint.setColor(Color.parseColor(UiConstants.alertPinkColor));
                        break;
                    case 2:
                    case 3:
                        currPaint.setColor(Color.parseColor(UiConstants.softPinkColor));
                        break;
                    default:
                        break;
                }
            } else {
                if (currentStep < steps.size()) {
                    if (steps.get(currentStep).isWaitStep())
                        currPaint.setColor(Color.parseColor(UiConstants.yellowColor));
                    else if (steps.get(currentStep).isDataStep())
                        currPaint.setColor(Color.DKGRAY);
                    else
                        currPaint.setColor(Color.parseColor(UiConstants.greenColor));
                }
            }
        } catch (Exception e) {
            Logger.logError(e.getMessage());
        }
    }

    /**
     * Toggles between docked and floating state.
     */
    public void toggleDock() {
        // sideMargin serves as the mode flag: 0 means docked, so this switches to floating with
        // 20dp margins and the first-cell pill.
        if (sideMargin == 0) {
            sideMargin = ViewUtils.dpToPx(20);
            docked = false;
            firstCellShadow = true;
        } else {
            sideMargin = 0;
            docked = true;
            firstCellShadow = false;
        }
        // Restarts the cells at the new margin before refresh re-lays them.
        cellStartX = sideMargin;
        refresh();
        invalidate();
    }

    public void setData(StepEntry data) {
        try {
            // stepCount takes getStepIndex, currentStep takes getStepCount and themeMode takes
            // getLimit.
            stepCount = data.getStepIndex();
            currentStep = data.getStepCount();
            steps = data.getSteps();
            themeMode = data.getLimit();
            refresh();
        } catch (Exception e) {
            Logger.logError("Could not update progress tracker data: " + e.getLocalizedMessage());
        }
    }

    private void refresh() {
        try {
            hidden = false;
            // Operands are ints, so the division truncates: 930 available pixels over 7 steps
            // gives 132. stepCount 0 throws ArithmeticException, which is logged and stops the
            // refresh.
            cellWidth = (getScreenWidth() - DOCK_WIDTH - (sideMargin * 2)) / stepCount;
            checkOverflow();
            layoutCells();

            // The first refresh after reset adopts the current step without animating.
            if (lastStep == -1) {
                lastStep = currentStep;
            }

            // A changed step animates the dock; an unchanged one only updates its color and
            // position, for example after toggleDock.
            if (lastStep != currentStep) {
                animateToCurrentStep();
                lastStep = currentStep;
            } else {
                setCurrentStepColor(currentPaint);
                updateCurrentX();
            }
        } catch (Exception e) {
            Logger.logError("Could not update progress tracker view: " + e.getLocalizedMessage());
        }
    }

    /**
     * Sentinel values make the next refresh place the dock without animating and let the next
     * compact layout measure the overflow again.
     */
    public void reset() {
        cellStartX = sideMargin;
        currentStepX = -1;
        overflowOffset = -1;
        lastStep = -1;
        compact = false;
    }

    public void toggleHidden() {
        hidden = !hidden;
        invalidate();
    }

    public void hide() {
        hidden = true;
        invalidate();
    }

    public int getEndX() {
        return getScreenWidth() - sideMargin;
    }

    public int getEndY() {
        // When docked, the button area also includes the curved tab below the row.
        return docked ? top + ROW_HEIGHT + ARC_HEIGHT : top + ROW_HEIGHT;
    }

    public int getStartX() {
        return getScreenWidth() - sideMargin - DOCK_WIDTH;
    }

    public int getStartY() {
        return top;
    }

    /**
     * Building blocks on screen here
     */
    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);

        // Draw order sets stacking: the track first, then cells, separators and the total, with
        // the dock block last so it sits on top.
        if (stepCount > 0) {
            drawTrack(canvas);
            drawCells(canvas);
            drawSeparators(canvas);
            drawTotalLabel(canvas);
            drawCurrentStep(canvas);
        }
    }
}
