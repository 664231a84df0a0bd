/*
 * Lays a graph of promotion steps out as a grid of DirectionState cells for a flow-chart view. The
 * constructor places steps from the root with placeNode. Next-step and "no" links run straight
 * down, and each "yes" chain goes in the first column to its right whose rows are free. It then
 * moves every position down one row, sizes the grid, fills it with numbered PromotionCell objects
 * and blank arrows, and lets layoutBranch draw connectors. The public methods scan the finished
 * grid to set selection, active and state flags.
 */
package abbi.io.abbisdk;

import android.graphics.Point;

import java.util.HashMap;

public class NodeGrid {
    /**
     * Indexed [x][y], column first; once construction completes every slot holds a PromotionCell
     * or an ArrowObject.
     */
    private DirectionState[][] cells;
    /**
     * Scratch occupancy grid of step ids, sized count by count and used only while placing nodes;
     * it is set to null once placement ends, so findFreeRow and shiftNodeDown only work inside
     * placeNode.
     */
    private Integer[][] ids;
    private int columns;
    private int rows;
    /**
     * Number of steps; bounds both dimensions of ids and the column search in findFreeRow.
     */
    private int count;
    /**
     * Step uuid to grid point; shiftNodeDown and the constructor's one-row shift mutate these
     * Point objects in place, so getPosition returns final drawn coordinates.
     */
    private HashMap<Integer, Point> positions;

    public NodeGrid(HashMap<Integer, PromotionStep2> steps, Integer rootStepId, int fileId, boolean pink) {
        try {
            positions = new HashMap<>();
            count = steps.size();
            ids = new Integer[count][count];
            // If rootStepId is not a key of steps, nothing is placed and the grid ends up as a
            // single blank cell.
            placeNode(steps, rootStepId, 0, 0);
            ids = null;
            int maxYesX = -1;
            int maxX = 0;
            int maxY = 0;
            for(Integer id : positions.keySet()) {
                Point pt = positions.get(id);
                // Every point moves down one row, leaving row 0 without steps, so writes at y - 1
                // above any step stay inside the grid.
                pt.y += 1;
                if(pt.x > maxX) maxX = pt.x;
                if(pt.y > maxY) maxY = pt.y;
                PromotionStep2 s = steps.get(id);
                if (s != null) {
                    if (s.getStepType() == 5 && pt.x > maxYesX) maxYesX = pt.x;
                }
            }
            // If the rightmost type-5 step is in the last column, one more column is added;
            // layoutBranch writes an arrow at pt.x + 1 beside steps with a next-step map. Example:
            // a type-5 step at x = 2 with maxX = 2 gives columns = 4 instead of 3.
            if(maxYesX == maxX) maxX++;
            columns = maxX + 1;
            rows = maxY + 1;
            cells = new DirectionState[columns][rows];
            for(Integer id : positions.keySet()) {
                PromotionStep2 step = steps.get(id);
                Point pt = positions.get(id);
                if(step != null) {
                    PromotionResolver.PromotionTarget target = null;
                    if (step.getStepType() == 7) {
                        target = step.getCampaign();
                    }
                    // Type-7 steps show their campaign's name and type instead of the display
                    // text; the first-cell flag is true only at (0, 1), the root's starting point
                    // after the shift.
                    cells[pt.x][pt.y] = new PromotionCell(step.getStepType(), target == null ? step.getDisplayText() : target.getName(),
                            pt.x == 0 && pt.y == 1, step.hasAutomation(), pt, step.getStepUuid(), fileId, step.hasState(), target != null ? target.getType() : null, pink);
                }
            }
            // Numbers run row by row, left to right, from 1: steps at (0,1), (0,2) and (1,2) get
            // 1, 2 and 3.
            int number = 1;
            for(int y=0; y<rows; y++) {
                for(int x=0; x<columns; x++) {
                    if(cells[x][y] != null) {
                        ((PromotionCell) cells[x][y]).setNumber(number);
                        number++;
                    } else {
                        // Empty slots get blank arrows so every cell is non-null before
                        // layoutBranch overwrites them or drawConnector calls setDirection on
                        // them.
                        cells[x][y] = new ArrowObject("blank");
                    }
                }
            }
            layoutBranch(steps, rootStepId);
        } catch(Exception e) {
            Logger.logError(e.getMessage());
        }
    }

    /**
     * Returns the first column x at or after startX whose rows rangeStart through rangeEnd,
     * inclusive, are all empty in ids, or -1 if none exists within count columns or a lookup
     * throws.
     */
    private int findFreeRow(int startX, int rangeStart, int rangeEnd, HashMap<Integer, PromotionStep2> steps) {
        try {
            for(int x = startX; x < count; x++) {
                boolean free = true;
                for(int y = rangeStart; y <= rangeEnd; y++) {
                    if (ids[x][y] != null) {
                        free = false;
                        break;
                    }
                    else if(x == startX && startX > 0 && ids[startX - 1][y] != null && steps.get(ids[startX - 1][y]).getNextStepMap() != null && steps.get(ids[startX - 1][y]).getNextStepMap().get("yes") == null) {
                        free = false;
                        break;
                    }
                }
                if (free) return x;
            }
        } catch(Exception e) {
            Logger.logError(e.getMessage());
        }
        return -1;
    }

    /**
     * Counts the steps of a chain from rootId, following the next-step id or else the "no" link,
     * stopping after the first already-placed step or at the chain's end, and returns startY plus
     * that count. Example: three unplaced steps from startY = 2 return 5, covering rows 3 to 5 for
     * a yes chain placed from row 3.
     */
    private int measureChain(HashMap<Integer, PromotionStep2> steps, Integer rootId, int startY) {
        int y = 0;
        try {
            PromotionStep2 step = steps.get(rootId);
            while (step != null) {
                y++;
                // A step that is already placed is still counted, so the range reaches one row
                // into the existing layout.
                if (positions.containsKey(step.getStepUuid())) {
                    break;
                } else {
                    if (step.getNextStepId() != null) {
                        step = steps.get(step.getNextStepId());
                    } else {
                        HashMap<String, Integer> map = step.getNextStepMap();
                        if(map != null && map.get("no") != null) step = steps.get(map.get("no"));
                        else step = null;
                    }
                }
            }
        } catch(Exception e) {
            Logger.logError(e.getMessage());
        }
        return startY + y;
    }

    /**
     * Only when child lies left of parent, restyles the row above child: "left" at child's column,
     * "horizontal" between, "right" at parent's column, changing existing cells through
     * setDirection rather than replacing them.
     */
    private void drawConnector(Point parent, Point child) {
        try {
            if (child != null && parent != null) {
                if (child.x < parent.x) {
                    cells[child.x][child.y - 1].setDirection("left");
                    for (int i = child.x + 1; i < parent.x; i++) {
                        cells[i][child.y - 1].setDirection("horizontal");
                    }
                    cells[parent.x][child.y - 1].setDirection("right");
                }
            }
        } catch(Exception e) {
            Logger.logError(e.getMessage());
        }
    }

    /**
     * Recursively draws arrows for the step at branchId and everything reachable from it, first
     * its straight-down successor, then its "yes" branch.
     */
    private void layoutBranch(HashMap<Integer, PromotionStep2> steps, Integer branchId) {
        try {
            PromotionStep2 root = steps.get(branchId);
            Point pt = positions.get(branchId);
            HashMap<String, Integer> map = root.getNextStepMap();
            // The straight-down link is the next-step id when present, otherwise the "no" entry,
            // the same order placeNode uses.
            Integer noId = root.getNextStepId() != null ? root.getNextStepId() : (map != null && map.get("no") != null ? map.get("no") : null);
            Point noPt = null;
            if (noId != null) {
                noPt = positions.get(noId);
                // Vertical arrows fill the gap only when the successor is in the same column or to
                // the left and more than one row below; example: pt (1,2) and noPt (1,5) fill rows
                // 3 and 4 of column 1.
                if (pt != null && noPt != null && pt.x >= noPt.x && noPt.y - pt.y > 1) {
                    for (int i = pt.y + 1; i < noPt.y; i++) {
                        cells[pt.x][i] = new ArrowObject("vertical");
                    }
                }
                layoutBranch(steps, noId);
                drawConnector(pt, noPt);
            }
            boolean drawVerticalYes = false;
            Point yesPt = null;
            if (map != null) {
                if (map.get("yes") != null) {
                    yesPt = positions.get(map.get("yes"));
                    if (yesPt != null) {
                        // A yes step to the right gets a corner arrow in the row above it and
                        // horizontal arrows along the parent's row between them; the corner then
                        // stands in for yesPt below.
                        if (yesPt.x > pt.x) {
                            cells[yesPt.x][yesPt.y - 1] = new ArrowObject("horizontal_vertical");
                            yesPt = new Point(yesPt.x, yesPt.y - 1);
                            drawVerticalYes = true;
                            for (int i = pt.x + 1; i < yesPt.x; i++) {
                                cells[i][pt.y] = new ArrowObject("horizontal");
                            }
                        }
                    }
                    layoutBranch(steps, map.get("yes"));
                }
                // Otherwise the corner goes directly right of the step on its own row, which also
                // happens when the map has no "yes" entry.
                if (!drawVerticalYes) {
                    cells[pt.x + 1][pt.y] = new ArrowObject("horizontal_vertical");
                    yesPt = new Point(pt.x + 1, pt.y);
                }
                // From the corner, vertical arrows run down to just above the yes step, and
                // drawConnector adds a run only if that step lies left of the corner.
                if(positions.get(map.get("yes")) != null) {
                    for (int i = yesPt.y + 1; i < positions.get(map.get("yes")).y; i++) {
                        cells[yesPt.x][i] = new ArrowObject("vertical");
                    }
                    drawConnector(yesPt, positions.get(map.get("yes")));
                }
            }
        } catch(Exception e) {
            Logger.logError(e.getMessage());
        }
    }

    /**
     * Depth-first placement: records the step at (x, y) in ids and positions, places its next-step
     * or "no" successor directly below, and places its "yes" successor one row down in the column
     * findFreeRow returns over the rows measureChain predicts.
     */
    private void placeNode(HashMap<Integer, PromotionStep2> steps, Integer stepId, int x, int y) {
        try {
            PromotionStep2 step = steps.get(stepId);
            if (step != null) {
                if (positions.get(step.getStepUuid()) != null) {
                    // A step reached again is not duplicated; it and its descendants are pushed
                    // down below this latest parent.
                    shiftNodeDown(steps, stepId, y);
                } else {
                    ids[x][y] = step.getStepUuid();
                    positions.put(step.getStepUuid(), new Point(x, y));
                    HashMap<String, Integer> map = step.getNextStepMap();
                    if (step.getNextStepId() != null) {
                        placeNode(steps, step.getNextStepId(), x, y + 1);
                    } else if (map != null) {
                        // "no" is placed before "yes" so its rows are already marked in ids when
                        // findFreeRow searches for the yes column.
                        if(map.get("no") != null) {
                            placeNode(steps, map.get("no"), x, y + 1);
                        }
                        if(map.get("yes") != null) {
                            int endY = measureChain(steps, map.get("yes"), y);
                            // A result of -1 makes the ids write in the nested call throw, which
                            // is logged, and that yes branch stays unplaced.
                            int yesStartX = findFreeRow(x + 1, y + 1, endY, steps);
                            placeNode(steps, map.get("yes"), yesStartX, y + 1);
                        }
                    }
                }
            }
        } catch(Exception e) {
            Logger.logError(e.getMessage());
        }
    }

    /**
     * Moves the step to row y when y is lower on the grid than its current row, updating ids, then
     * recurses into successors with y + 1 even if this step did not move. Example: a step at row 2
     * reached from row 4 moves to 4, and its child at row 3 moves to 5.
     */
    private void shiftNodeDown(HashMap<Integer, PromotionStep2> steps, Integer stepId, int y) {
        try {
            PromotionStep2 step = steps.get(stepId);
            if(step != null && positions.get(step.getStepUuid()) != null) {
                Point pt = positions.get(step.getStepUuid());
                if (y > pt.y) {
                    // pt is the Point stored in positions, so changing pt.y updates positions too.
                    ids[pt.x][pt.y] = null;
                    pt.y = y;
                    ids[pt.x][pt.y] = step.getStepUuid();
                }
                HashMap<String, Integer> map = step.getNextStepMap();
                if (step.getNextStepId() != null) {
                    shiftNodeDown(steps, step.getNextStepId(), y + 1);
                } else if (map != null) {
                    if (map.get("no") != null) {
                        shiftNodeDown(steps, map.get("no"), y + 1);
                    }
                    if (map.get("yes") != null) {
                        shiftNodeDown(steps, map.get("yes"), y + 1);
                    }
                }
            }
        } catch(Exception e) {
            Logger.logError(e.getMessage());
        }
    }

    public int getCellCount() {
        return columns * rows;
    }

    /**
     * Marks the PromotionCell at the given point selected and dims every other one; null clears
     * both flags on all of them.
     */
    public void selectCell(Point cell) {
        for(int x=0; x<columns; x++) {
            for(int y=0; y<rows; y++) {
                if(cells[x][y] != null && cells[x][y] instanceof PromotionCell) {
                    ((PromotionCell) cells[x][y]).setSelected(cell != null && cell.x == x && cell.y == y);
                    ((PromotionCell) cells[x][y]).setDimmed(cell != null && (cell.x != x || cell.y != y));
                }
            }
        }
    }

    /**
     * Sets the active flag only on cells whose id equals the given id and clears it on the rest.
     */
    public void setSelectedId(Integer id) {
        try {
            for (int x = 0; x < columns; x++) {
                for (int y = 0; y < rows; y++) {
                    if (cells[x][y] != null && cells[x][y] instanceof PromotionCell) {
                        ((PromotionCell) cells[x][y]).setActive(((PromotionCell) cells[x][y]).getId().equals(id));
                    }
                }
            }
        } catch(Exception e) {
            Logger.logError(e.getMessage());
        }
    }

    public void setStateById(Integer id, int state) {
        try {
            for (int x = 0; x < columns; x++) {
                for (int y = 0; y < rows; y++) {
                    if(cells[x][y] != null && cells[x][y] instanceof PromotionCell && ((PromotionCell) cells[x][y]).getId().equals(id)) {
                        ((PromotionCell) cells[x][y]).setState(state);
                    }
                }
            }
        } catch(Exception e) {
            Logger.logError(e.getMessage());
        }
    }

    public int getColumns() {
        return columns;
    }

    /**
     * Returns null for a null point, a point past the last column or row, an unbuilt grid, or a
     * slot holding an arrow.
     */
    public PromotionCell getCell(Point pt) {
        return cells != null && pt != null && pt.x < columns && pt.y < rows && cells[pt.x][pt.y] instanceof PromotionCell ? (PromotionCell) cells[pt.x][pt.y] : null;
    }

    public Point getPosition(Integer id) {
        return positions != null ? positions.get(id) : null;
    }

    /**
     * Returns the live array, so changes made by callers affect this grid.
     */
    public DirectionState[][] getCells() {
        return cells;
    }
}
