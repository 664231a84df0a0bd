/*
 * Turns lists of filter elements, screens and goals into selectable display rows that carry a
 * title, id, type label and selected flag. Each static builder reads every source item once and
 * returns a new linked list. A failure on one item is logged and ends the loop, so callers get
 * back only the rows built before it.
 */
package abbi.io.abbisdk;

import java.util.LinkedList;
import java.util.List;

public class ListRow {
    private String title;
    private String type;
    private boolean selected;
    private String id;

    /**
     * Each element becomes a CampaignItem built from the element itself, titled by its label and
     * unselected; a null list throws inside the try, so the result is then an empty list.
     */
    public static List<CampaignItem> fromFilters(List<ElementData> list) {
        List<CampaignItem> filters = new LinkedList<>();

        try {
            for (int i = 0; i < list.size(); i++) {
                ElementData el = list.get(i);
                CampaignItem item = new CampaignItem(el);
                item.setTitle(el.getLabel());
                item.setId(el.getElementId());
                item.setSelected(false);
                filters.add(item);
            }
        } catch (Exception ex) {
            Logger.logError(ex.toString());
        }
        return filters;
    }

    public static List<ListRow> fromScreens(List<NamedData> list) {
        List<ListRow> listItem = new LinkedList<>();
        // A null or empty list skips the loop and returns an empty list.
        if (list != null) {
            try {
                if (list.size() != 0) {
                    int size = list.size();

                    for (int i = 0; i < size; i++) {
                        NamedData item = list.get(i);

                        ListRow screen = new ListRow();
                        screen.setId(item.getItemId());
                        screen.setTitle(item.getName());
                        // The item's data string is shown as the row's type label.
                        screen.setType(item.getData());
                        // Screen rows always start unselected, whatever the source says.
                        screen.setSelected(false);
                        listItem.add(screen);
                    }
                }
            } catch (Exception e) {
                Logger.logError("Can't add screensObject object from JSON - " + e.getMessage());
            }
        }

        return listItem;
    }

    public static List<ListRow> fromGoals(List<Goal> list) {
        List<ListRow> listItem = new LinkedList<>();
        if (list != null) {
            try {
                if (list.size() != 0) {
                    int size = list.size();

                    for (int i = 0; i < size; i++) {
                        Goal item = list.get(i);

                        ListRow screen = new ListRow();
                        screen.setId(item.getId());
                        screen.setTitle(item.getName());
                        // Only the type "RBG" maps to "Rule Based Goal"; any other value, such as
                        // "API", shows as "API Goal". A null type throws here and stops the loop.
                        screen.setType(!item.getType().equals("RBG") ? "API Goal" : "Rule Based Goal");
                        // Unlike screens and filters, goal rows keep the goal's own selected
                        // state.
                        screen.setSelected(item.isSelected());
                        listItem.add(screen);
                    }
                }
            } catch (Exception e) {
                Logger.logError("Can't add screensObject object from JSON - " + e.getMessage());
            }
        }

        return listItem;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getTitle() {
        return this.title;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return this.id;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isSelected() {
        return this.selected;
    }

    public String getType() {
        return this.type;
    }
}
