package abbi.io.abbisdk;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * The elements page of the captured items: the captured elements, those of the current screen
 * first. Tapping one shows it on the screen.
 */
public class SingleSelectFragment extends BaseListFragment {

    @Override
    protected BaseAdapter createAdapter(Context context) {
        List<CampaignItem> items = new ArrayList<>();
        List<CampaignItem> campaigns = PromotionStore.getInstance().getCampaigns();
        if (campaigns != null) {
            for (CampaignItem item : campaigns) {
                if (item.getTitle() == null) {
                    item.setTitle("");
                }
                if (item.getId() == null) {
                    item.setId("-1");
                }
                items.add(item);
            }
        }
        return new ItemAdapter(context, items) {
            @Override
            public long getItemId(int position) {
                return position;
            }
        };
    }

    @Override
    protected void onRowClicked(int position) {
        CampaignItem item = (CampaignItem) adapter.getItem(position);
        // the section headers have the id -1
        if (listener != null && !"-1".equals(item.getId())) {
            listener.onCampaignSelected(item);
        }
    }
}
