package abbi.io.abbisdk;

import android.graphics.Point;

/**
 * A step of a walkthrough as a cell of the steps graph ({@link NodeGrid}): its type, title, place in
 * the grid and number, and its display state. "Active" is the cell the editor tapped (selected),
 * "current" the step the preview is on; a modified cell is a step with unsaved edits, a flagged one
 * a step that could not be found (status 1).
 */
public class PromotionCell extends DirectionState {

    public static final int STATUS_FLAGGED = 1;

    private final int type;
    private final String title;
    private final boolean first;
    private final boolean automated;
    private final Point position;
    private final Integer id;
    private final int viewMode;
    private final boolean modified;
    private final String icon;
    private final boolean readOnly;
    private int number;
    private boolean selected;
    private boolean dimmed;
    private boolean current;
    private boolean clicked;
    private int status;

    public PromotionCell(int type, String title, boolean first, boolean automated, Point position, Integer id,
                         int viewMode, boolean modified, String icon, boolean readOnly) {
        this.type = type;
        this.title = title;
        this.first = first;
        this.automated = automated;
        this.position = position;
        this.id = id;
        this.viewMode = viewMode;
        this.modified = modified;
        this.icon = icon;
        this.readOnly = readOnly;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public int getNumber() {
        return number;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
        if (!selected) {
            clicked = false;
        }
    }

    public boolean isActive() {
        return selected;
    }

    public void setDimmed(boolean dimmed) {
        this.dimmed = dimmed;
    }

    public boolean isDimmed() {
        return dimmed;
    }

    /** Marks the cell as the step the preview is on. */
    public void setActive(boolean current) {
        this.current = current;
    }

    public boolean isCurrent() {
        return current;
    }

    public void setState(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }

    public boolean isFlagged() {
        return status == STATUS_FLAGGED;
    }

    public boolean isModified() {
        return modified;
    }

    public Integer getId() {
        return id;
    }

    public int getType() {
        return type;
    }

    public int getCls() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getName() {
        return title;
    }

    /** The icon of a connected campaign (type 7). */
    public String getIcon() {
        return icon;
    }

    public String getColor() {
        return readOnly ? UiConstants.mutedRoseColor : UiConstants.successColor;
    }

    public Point getPosition() {
        return position;
    }

    /** An automated step plays by itself and can't be picked. */
    public boolean isLocked() {
        return automated;
    }

    public void setClicked(boolean clicked) {
        this.clicked = clicked;
    }

    public boolean isSelectable() {
        return !automated;
    }

    /** The current step of a kind that can be (re)captured: tapping it again edits it. */
    public boolean isActionable() {
        return current && (type == 0 || type == 1 || type == 6 || isFlagged());
    }

    /** Editing is only possible in the preview panel of a campaign that is not read only. */
    public boolean isEnabled() {
        return !readOnly && viewMode == 0;
    }
}
