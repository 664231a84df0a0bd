/*
 * BaseListFragment builds its list view in code and fills it with the adapter from createAdapter.
 * Row clicks go to onRowClicked, which does nothing unless a subclass overrides it. The host is
 * kept as listener between onAttach and onDetach. Search text changes filter the rows, but only
 * when the adapter is a ListAdapter.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;

/**
 * A list page of the power mode screen ({@code WMPromotionsActivity}): a list view with an adapter
 * of the page, filtered by the toolbar's search field. The "state" argument says what it lists.
 */
public abstract class BaseListFragment extends Fragment implements SearchView.OnQueryTextListener {

    protected ListView listView;
    protected BaseAdapter adapter;
    protected CampaignListFragment2.Listener listener;

    protected int getState() {
        // Without arguments, or without a "state" key, the state is 0.
        return getArguments() != null ? getArguments().getInt("state", 0) : 0;
    }

    protected abstract BaseAdapter createAdapter(Context context);

    protected void onRowClicked(int position) {
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // A host that does not implement the listener leaves listener null, so subclasses must
        // allow for that.
        if (context instanceof CampaignListFragment2.Listener) {
            listener = (CampaignListFragment2.Listener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        listView = new ListView(context);
        listView.setBackgroundColor(Color.WHITE);
        listView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        adapter = createAdapter(context);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onRowClicked(position);
            }
        });
        return listView;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves the submit to the search view's default handling. Filtering
        // happens as the text changes.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // A null query filters as an empty one. The change is reported as handled even when the
        // adapter cannot filter.
        if (adapter instanceof ListAdapter) {
            ((ListAdapter) adapter).filter(newText != null ? newText : "");
        }
        return true;
    }
}
