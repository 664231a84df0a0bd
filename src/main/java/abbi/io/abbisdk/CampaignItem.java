package abbi.io.abbisdk;

public class CampaignItem extends ListRow {
    private ElementData element;
    public CampaignItem(ElementData element) {
        super();
        this.element = element;
    }
    public ElementData getElement(){
        return this.element;
    }

    /** The element's id: captured elements are looked up by it. */
    public String getName() {
        return this.element != null ? this.element.getElementId() : null;
    }

    public ElementData getData() {
        return this.element;
    }

    /** Marks the element as found on the current screen (shown with the "visible" icon). */
    public void setVisible(boolean visible) {
        setSelected(visible);
    }
}
