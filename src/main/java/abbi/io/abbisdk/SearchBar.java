/*
 * A SearchView that calls optional collapse and expand listeners after the framework has changed
 * its state.
 */
package abbi.io.abbisdk;

import android.content.Context;

import androidx.appcompat.widget.SearchView;

/**
 * The search field of the power mode lists' toolbar; tells when it is expanded or collapsed so the
 * toolbar can change its colors.
 */
public class SearchBar extends SearchView {

    public interface SearchCollapseListener {
        void onSearchCollapsed();
    }

    public interface SearchExpandListener {
        void onSearchExpanded();
    }

    private SearchCollapseListener collapseListener;
    private SearchExpandListener expandListener;

    public SearchBar(Context context) {
        super(context);
    }

    public void setOnSearchViewCollapsedEventListener(SearchCollapseListener listener) {
        this.collapseListener = listener;
    }

    public void setOnSearchViewExpandedEventListener(SearchExpandListener listener) {
        this.expandListener = listener;
    }

    @Override
    public void onActionViewCollapsed() {
        // The base class runs first, so the listener sees the view already collapsed.
        super.onActionViewCollapsed();
        if (collapseListener != null) {
            collapseListener.onSearchCollapsed();
        }
    }

    @Override
    public void onActionViewExpanded() {
        // Likewise, the listener runs after the view has expanded.
        super.onActionViewExpanded();
        if (expandListener != null) {
            expandListener.onSearchExpanded();
        }
    }
}
