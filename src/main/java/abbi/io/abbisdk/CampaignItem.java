package abbi.io.abbisdk;

public class CampaignItem extends ListItem {
    private ElementData element;
    public CampaignItem(ElementData element) {
        super();
        this.element = element;
    }
    public ElementData getElement(){
        return this.element;
    }
}
