/*
 * Builds a power-mode screen entirely in code, picking its layout, toolbar title, menu items and
 * content from the integer extra "activity_state" stored in the state field. onCreate reads the
 * mode, creates the search bar and loads icons, then builds the window: a vertical content layout
 * with the toolbar on top, wrapped in a right-side filter drawer for modes 1 and 2.
 * onCreateOptionsMenu adds the search, filter and simulate items and then, once only, attaches the
 * mode's content: a single list fragment or a tabbed ViewPager. The search bar's query listener is
 * switched to whichever list fragment is showing. Picks, simulation submits and back presses close
 * the screen and send a BroadcastHub message whose bundle carries the mode under "state".
 */
package abbi.io.abbisdk.powermode.ui.testcampaigns;

import abbi.io.abbisdk.BitmapHolder;
import abbi.io.abbisdk.BroadcastHub;
import abbi.io.abbisdk.CampaignListFragment;
import abbi.io.abbisdk.CampaignListFragment2;
import abbi.io.abbisdk.CampaignItem;
import abbi.io.abbisdk.FilterDrawerBuilder;
import abbi.io.abbisdk.ElementRegistry;
import abbi.io.abbisdk.ImagePaths;
import abbi.io.abbisdk.ListRow;
import abbi.io.abbisdk.Logger;
import abbi.io.abbisdk.MultiSelectFragment;
import abbi.io.abbisdk.PromoStore;
import abbi.io.abbisdk.R;
import abbi.io.abbisdk.SearchBar;
import abbi.io.abbisdk.SimpleListFragment;
import abbi.io.abbisdk.SimulatePagerAdapter;
import abbi.io.abbisdk.SingleSelectFragment;
import abbi.io.abbisdk.TabPagerAdapter;
import abbi.io.abbisdk.UiConstants;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;

public class WMPromotionsActivity extends AppCompatActivity implements CampaignListFragment2.Listener
{
    /**
     * One instance is created in onCreate and becomes the search menu item's action view; its
     * query listener is rebound whenever the visible list fragment changes.
     */
    private SearchBar searchView;
    private Toolbar toolbar;
    private BitmapHolder expandedSearchIcon;
    private BitmapHolder simulateIcon;
    private BitmapHolder searchIcon;
    private BitmapHolder backIcon;
    /**
     * Mode read from the intent, 0 when the extra is absent; modes 1, 2, 3 and 5 each get a title
     * and content, and any other value gets a toolbar with no title and no content.
     */
    private int state;
    /**
     * Set only in mode 2, where page 0 holds campaigns and page 1 holds goals; the filter listener
     * and submitSimulation reach those pages through it.
     */
    private PagerAdapter pagerAdapter;
    private ViewPager viewPager;
    private LinearLayout contentLayout;
    private MenuItem searchMenuItem;
    private MenuItem simulateMenuItem;
    private MenuItem filterMenuItem;
    private DrawerLayout drawerLayout;
    /**
     * Set only in mode 1; the filter listener prefers it over the pager when it is non-null.
     */
    private CampaignListFragment2 filterFragment;
    private BitmapHolder filterIcon;
    private BitmapHolder filterActiveIcon;
    /**
     * Keeps showStateFragment to a single run even when onCreateOptionsMenu is called again for
     * the same activity.
     */
    private boolean stateFragmentShown;

    /**
     * The holders are created and filled before setupWindowAndViews because setupToolbar reads
     * backIcon's bitmap. Any exception from loading or layout is caught and dropped here, so the
     * window is left as far as setup had reached.
     */
    private void registerIcons()
    {
        try {
            expandedSearchIcon = new BitmapHolder();
            simulateIcon = new BitmapHolder();
            searchIcon = new BitmapHolder();
            backIcon = new BitmapHolder();
            filterIcon = new BitmapHolder();
            filterActiveIcon = new BitmapHolder();
            ElementRegistry.getInstance().loadImage(ImagePaths.expandedSearchIconPath, expandedSearchIcon);
            ElementRegistry.getInstance().loadImage(ImagePaths.simulateIcon, simulateIcon);
            ElementRegistry.getInstance().loadImage(ImagePaths.searchIcon, searchIcon);
            ElementRegistry.getInstance().loadImage(ImagePaths.arrowBackIcon, backIcon);
            ElementRegistry.getInstance().loadImage(ImagePaths.filterListIcon, filterIcon);
            ElementRegistry.getInstance().loadImage(ImagePaths.filterListActiveIcon, filterActiveIcon);
            setupWindowAndViews();
        }catch (Exception ignored){}
    }

    /**
     * The switch reads the state field; intState is used only as the "state" argument for the mode
     * 1 fragment.
     */
    private void showStateFragment(int intState)
    {
        switch (state){
            case 1:
                // After the activity is recreated, the fragment manager restores fragments, so an
                // existing list in the container is reused and rebound to the search bar instead
                // of adding a second one.
                if (getSupportFragmentManager().findFragmentById(R.id.abbi_walk_power_mode_main_activity_layout) instanceof CampaignListFragment2) {
                    filterFragment = (CampaignListFragment2) getSupportFragmentManager().findFragmentById(R.id.abbi_walk_power_mode_main_activity_layout);
                    searchView.setOnQueryTextListener(filterFragment);
                    break;
                }
                // The new fragment is bound to the search bar before the commit, which runs
                // asynchronously.
                filterFragment = new CampaignListFragment2();
                Bundle bundle = new Bundle();
                bundle.putInt("state", intState);
                filterFragment.setArguments(bundle);
                searchView.setOnQueryTextListener(filterFragment);
                getSupportFragmentManager().beginTransaction()
                        .add(R.id.abbi_walk_power_mode_main_activity_layout, filterFragment)
                        .commit();
                break;
            case 2:
                // Mode 2 shows the campaigns/goals pager and mode 5 the tab pager; both share the
                // same tab and pager setup.
                setupTabbedPager();
                setupSecondPagerAdapter();
                break;
            case 3:
                // Mode 3 adds a CampaignListFragment only when the container is empty, so a
                // restored fragment is not duplicated.
                if (getSupportFragmentManager().findFragmentById(R.id.abbi_walk_power_mode_main_activity_layout) != null) {
                    break;
                }
                getSupportFragmentManager().beginTransaction()
                        .add(R.id.abbi_walk_power_mode_main_activity_layout, new CampaignListFragment(), "")
                        .commit();
                break;
            case 5:
                setupTabbedPager();
                setupFirstPagerAdapter();
                break;

        }
    }

    private void setupWindowAndViews()
    {
        // Must come before any setContentView call; setupContentLayout, called next, is where the
        // content view is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setupContentLayout();
        setupToolbar();
        styleStatusBar();
    }

    private void styleStatusBar()
    {
        Window window = this.getWindow();
        // Status bar colouring needs API 21; older devices keep the default status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.parseColor(UiConstants.blueDarkColor));
        }
    }

    private void setupToolbar()
    {
        RelativeLayout.LayoutParams toolbarParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        toolbarParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        toolbar = new Toolbar(this);
        //@id to uniquely identify the toolbar when you find it in the view hierarchy
        toolbar.setId(R.id.abbi_walk_power_mode_searchtoolbar);
        toolbar.setBackgroundColor(Color.parseColor(UiConstants.blueColor));
        toolbar.setTitleTextColor(Color.WHITE);
        toolbar.setLayoutParams(toolbarParams);
        // Relies on registerIcons having filled backIcon; a null bitmap there throws and aborts
        // the rest of setup.
        toolbar.setNavigationIcon(new BitmapDrawable(getResources(), backIcon.getBitmap()));

        // Titles by mode: 1 is "Preview", 2 is "Simulate", 3 is "App Info" and 5 is "Captured
        // Items"; other modes leave the title unset.
        switch (state){
            case 1:
                toolbar.setTitle("Preview");
                break;
            case 2:
                toolbar.setTitle("Simulate");
                break;
            case 3:
                toolbar.setTitle("App Info");
                break;
            case 5:
                toolbar.setTitle("Captured Items");
                break;
        }
        ViewCompat.setElevation(toolbar, 1);
        // Making the toolbar the action bar is what lets onCreateOptionsMenu place its items on
        // it.
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Routes the toolbar arrow through onBackPressed, so it first closes an open
                // filter drawer and otherwise sends the activity-gone broadcast.
                onBackPressed();
            }
        });
        // The toolbar is the first child of the vertical content layout, so fragments and the
        // pager added to the same container later appear below it.
        contentLayout.addView(toolbar);
    }

    private void setupContentLayout()
    {
        contentLayout = new LinearLayout(this);
        RelativeLayout.LayoutParams contentParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setBackgroundColor(Color.WHITE);
        //@id to uniquely identify contentLayout when you find it in the view hierarchy
        contentLayout.setId(R.id.abbi_walk_power_mode_main_activity_layout);

        // In modes 1 and 2 the content layout is placed inside the drawer, and setupFilterDrawer
        // sets the drawer as the content view; other modes use the content layout directly.
        if (state == 2 || state == 1){
            setupFilterDrawer();
        } else {
           contentLayout.setLayoutParams(contentParams);
           setContentView(contentLayout);
        }
    }

    private void setupFilterDrawer()
    {
        try {
            FilterDrawerBuilder filterView = new FilterDrawerBuilder(this, contentLayout);
            drawerLayout = filterView.build();
            DrawerLayout.LayoutParams containerParams = new DrawerLayout.LayoutParams(DrawerLayout.LayoutParams.MATCH_PARENT, DrawerLayout.LayoutParams.MATCH_PARENT);
            // Right gravity matches the Gravity.RIGHT used when opening and closing the drawer in
            // onOptionsItemSelected and onBackPressed.
            containerParams.gravity = Gravity.RIGHT;
            setContentView(drawerLayout, containerParams);

            filterView.setFilterListener(new FilterDrawerBuilder.FilterListener()
            {
                @Override
                public void onFilterChanged(ArrayList<String> terms)
                {
                    // An empty term list shows the plain filter icon and any terms show the active
                    // icon; filterMenuItem is only created for modes 1 and 2, the same modes that
                    // build this drawer.
                    if(terms.isEmpty()){
                        filterMenuItem.setIcon(new BitmapDrawable(getResources(), filterIcon.getBitmap()));
                    } else {
                        filterMenuItem.setIcon(new BitmapDrawable(getResources(), filterActiveIcon.getBitmap()));
                    }
                    // Mode 1 sends the terms to filterFragment, mode 2 to pager page 0 cast to
                    // CampaignListFragment2; when neither exists the icon still changes but no
                    // list is filtered.
                    CampaignListFragment2 f;
                    if (filterFragment != null) {
                        f = filterFragment;
                    } else if(pagerAdapter != null) {
                        f = (CampaignListFragment2) pagerAdapter.instantiateItem(viewPager, 0);
                    } else {
                        return;
                    }
                    f.setFilterTerms(terms);
                }
            });

        } catch (Exception ex){
            Logger.logError("Failed to create filter view" + ex.getMessage());
        }
    }

    /**
     * Collapsing the search restores the coloured toolbar and simulate icon, and expanding turns
     * the toolbar white with the expanded icon; the icon only changes in mode 2, as
     * setToolbarColorAndIcon shows.
     */
    private void bindSearchListeners()
    {
        if (searchView != null) {
            searchView.setOnSearchViewCollapsedEventListener(new SearchBar.SearchCollapseListener()
            {
                @Override
                public void onSearchCollapsed()
                {
                    setToolbarColorAndIcon(Color.parseColor("#FF0084FF"), new BitmapDrawable(getResources(), simulateIcon.getBitmap()));
                }
            });
            searchView.setOnSearchViewExpandedEventListener(new SearchBar.SearchExpandListener()
            {
                @Override
                public void onSearchExpanded()
                {
                    setToolbarColorAndIcon(Color.WHITE, new BitmapDrawable(getResources(), expandedSearchIcon.getBitmap()));
                }
            });
        }
    }

    private void createSearchView()
    {
        searchView = new SearchBar(this);
        searchView.setQueryHint("Search Campaigns");
        // With submit disabled, queries reach the fragments only through the listener that is
        // bound at the time.
        searchView.setSubmitButtonEnabled(false);
    }

    /**
     * Builds a vertical container holding a ViewPager with a TabLayout inside it as a top decor
     * child; Material's TabLayout links itself to a parent ViewPager when attached, so no explicit
     * setupWithViewPager call appears.
     */
    private void setupTabbedPager()
    {
        final LinearLayout pagerAndTabsContainer = new LinearLayout(this);
        ViewGroup.LayoutParams pagerAndTabsContainerParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        pagerAndTabsContainer.setOrientation(LinearLayout.VERTICAL);
        pagerAndTabsContainer.setLayoutParams(pagerAndTabsContainerParams);
        viewPager = new ViewPager(this);
        LinearLayout.LayoutParams viewPagerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        viewPager.setLayoutParams(viewPagerParams);
        viewPager.setId(R.id.abbi_walk_power_mode_view_pager);
        try {
            TabLayout tabLayout = new TabLayout(this);
            LinearLayout.LayoutParams tabLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            tabLayout.setBackgroundColor(Color.parseColor(UiConstants.blueColor));
            tabLayout.setLayoutParams(tabLayoutParams);
            // Separate try so a failure setting tab text colours is logged while the rest of the
            // tab setup continues.
            try {
                tabLayout.setTabTextColors(Color.parseColor(UiConstants.whiteColor), Color.parseColor(UiConstants.whiteColor));
            } catch (Throwable t) {
                Logger.logError(t.getMessage());
            }
            tabLayout.setSelectedTabIndicatorColor(Color.parseColor(UiConstants.royalBlueColor));
            ViewPager.LayoutParams tabLayoutContainerParams = new ViewPager.LayoutParams();
            tabLayoutContainerParams.height = ViewPager.LayoutParams.WRAP_CONTENT;
            tabLayoutContainerParams.width = ViewPager.LayoutParams.MATCH_PARENT;
            tabLayoutContainerParams.gravity = Gravity.TOP;
            viewPager.addView(tabLayout, tabLayoutContainerParams);
        } catch (Throwable t) {
            Logger.logError(t.getMessage());
        }
        pagerAndTabsContainer.addView(viewPager);
        contentLayout.addView(pagerAndTabsContainer);
    }

    private void setupFirstPagerAdapter()
    {
        // Per the casts below, the adapter's page 0 is a SingleSelectFragment and other pages are
        // SimpleListFragment.
        final TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener()
        {
            @Override
            public void onPageSelected(int position)
            {
                // Each page change rebinds the search bar so typed queries filter only the visible
                // page.
                searchView.setOnQueryTextListener(position == 0
                        ? (SingleSelectFragment) adapter.instantiateItem(viewPager, position)
                        : (SimpleListFragment) adapter.instantiateItem(viewPager, position));
            }
        };
        viewPager.addOnPageChangeListener(pageChangeListener);
        // force update
        viewPager.post(new Runnable()
        {
            @Override
            public void run()
            {
                pageChangeListener.onPageSelected(viewPager.getCurrentItem());
            }
        });
    }

    private void setupSecondPagerAdapter()
    {
        pagerAdapter = new SimulatePagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        pagerAdapter.notifyDataSetChanged();
        final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener()
        {
            @Override
            public void onPageSelected(int position)
            {
                // Page 0 (campaigns) shows the filter item and page 1 (goals) hides it, since the
                // filter drawer only applies to the campaign list.
                if (position == 0) {
                    searchView.setOnQueryTextListener((CampaignListFragment2)pagerAdapter.instantiateItem(viewPager, position));
                    filterMenuItem.setVisible(true);
                } else {
                    searchView.setOnQueryTextListener((MultiSelectFragment) pagerAdapter.instantiateItem(viewPager, position));
                    filterMenuItem.setVisible(false);
                }
            }
        };
        viewPager.addOnPageChangeListener(pageChangeListener);
        // force update
        viewPager.post(new Runnable()
        {
            @Override
            public void run()
            {
                pageChangeListener.onPageSelected(viewPager.getCurrentItem());
            }
        });
    }

    /**
     * Collects selections from page 0 (campaigns) and page 1 (goals) and publishes only when at
     * least one is non-empty; for example, no campaigns and two goals publishes an empty campaign
     * array and both goal ids, then stores the goal names. Outside mode 2 pagerAdapter is null and
     * nothing happens.
     */
    private void submitSimulation()
    {
        if (pagerAdapter != null) {
            CampaignListFragment2 campaignsFragment = (CampaignListFragment2) pagerAdapter.instantiateItem(viewPager, 0);
            MultiSelectFragment goalsFragment = (MultiSelectFragment) pagerAdapter.instantiateItem(viewPager, 1);
            if (goalsFragment.getSelectedIds().length > 0 || campaignsFragment.getSelectedIds().length > 0) {
                publishPromotionsAndGoals(campaignsFragment.getSelectedIds(), goalsFragment.getSelectedIds());
                // Runs after publishPromotionsAndGoals has called finish; finish only schedules
                // the close, so the goal names are still stored.
                PromoStore.getInstance().putDefaultValue(PromoStore.sdkPrefsName, "POWER_MODE_SIMULATE_GOALS_NAMES", goalsFragment.getSelectedIdNames());
            }
        }
    }

    /**
     * Posts to the UI thread so callers on any thread can use it; the icon applies only in mode 2,
     * the one mode where simulateMenuItem exists.
     */
    public void setToolbarColorAndIcon(final int color, final Drawable icon)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                toolbar.setBackgroundColor(color);
                if(state == 2){
                    simulateMenuItem.setIcon(icon);
                }
            }
        });
    }

    @Override
    public void onCampaignSelected(final CampaignItem item)
    {
        try {
            finish();
            final Bundle bundle = new Bundle();
            bundle.putString("element", item.getName());
            bundle.putInt("state", state);
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    BroadcastHub.getInstance().send("walkme.sdk.BUS_KEY_SHOW_ELEMENT_CHOSEN", bundle);
                }
            }, 200);
        } catch (Exception ex) {
            Logger.logError("Problem selecting promotions: " +  ex.getLocalizedMessage());
        }
    }

    @Override
    public void onItemSelected(final ListRow item)
    {
        try {
            finish();
            final Bundle bundle = new Bundle();
            bundle.putString("screen", item.getId());
            bundle.putInt("state", state);
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    BroadcastHub.getInstance().send("walkme.sdk.BUS_KEY_RECAPTURE_SCREEN_CHOSEN", bundle);
                }
            }, 200);
        } catch (Exception ex) {
            Logger.logError("Problem selecting promotions: " +  ex.getLocalizedMessage());
        }
    }

    /**
     * Ignores calls made before the toolbar exists; only Errors are caught, not Exceptions.
     */
    public void setToolbarTitle(String title)
    {
        try{
            if(toolbar != null){
                toolbar.setTitle(title);
            }
        } catch (Error ex){
            Logger.logError(ex.getMessage());
        }
    }

    @Override
    public void onSelectionChanged(long[] promotions)
    {
        try {
            finish();
            final Bundle bundle = new Bundle();
            bundle.putLongArray("promotions", promotions);
            bundle.putInt("state", state);
            BroadcastHub.getInstance().send("walkme.sdk.BUS_KEY_PROMOTION_CHOSEN", bundle);
        } catch (Exception ex) {
            Logger.logError("Problem selecting promotions: " +  ex.getLocalizedMessage());
        }
    }

    /**
     * Sends both id arrays and the mode in one broadcast; either array may be empty, because
     * submitSimulation only requires one of them to have entries.
     */
    public void publishPromotionsAndGoals(long[] selectedPromos, long[] selectedGoals)
    {
        try {
            finish();
            final Bundle bundle = new Bundle();
            bundle.putLongArray("promotions", selectedPromos);
            bundle.putInt("state", state);
            bundle.putLongArray("goals", selectedGoals);
            BroadcastHub.getInstance().send("walkme.sdk.BUS_KEY_PROMOTION_CHOSEN", bundle);
        } catch (Exception ex) {
            Logger.logError("Problem selecting promotions: " +  ex.getLocalizedMessage());
        }
    }

    @Override
    public void onBackPressed()
    {
        // While the filter drawer is open, back only closes it; the activity stays and no
        // broadcast is sent.
        if(drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.RIGHT)){
            drawerLayout.closeDrawer(Gravity.RIGHT);
        } else {
            Bundle bundle = new Bundle();
            bundle.putInt("state", state);
            // Announces that the screen is going away, with its mode, before the default back
            // handling finishes the activity.
            BroadcastHub.getInstance().send("walkme.sdk.BUS_KEY_PROMOTION_ACTIVITY_GONE", bundle);
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle saved)
    {
        super.onCreate(saved);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Read before any view is built because every setup step branches on it.
        state = getIntent().getIntExtra("activity_state", 0);
        // Created before registerIcons builds the layout, so the search bar exists when fragments
        // and pager listeners bind to it and when the menu uses it as an action view.
        createSearchView();
        registerIcons();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Mode 3 gets no menu items; the other modes always get search, modes 1 and 2 add filter,
        // and mode 2 adds simulate.
        if (state != 3) {
            searchMenuItem = menu.add(Menu.NONE, 123, Menu.NONE, "Search");
            searchMenuItem.setIcon(new BitmapDrawable(getResources(), searchIcon.getBitmap()));
            // With collapse-action-view, the search bar shows as an icon and expands on tap, which
            // fires the expand and collapse listeners bound next.
            searchMenuItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
            searchMenuItem.setActionView(searchView);
            bindSearchListeners();
            if(state == 2 || state == 1){
                filterMenuItem = menu.add(Menu.NONE, R.id.abbi_walk_power_mode_filter_toolbar_icon, Menu.NONE, "Filter");
                filterMenuItem.setIcon(new BitmapDrawable(getResources(), filterIcon.getBitmap()));
                filterMenuItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            }
            if (state == 2) {
                simulateMenuItem = menu.add(Menu.NONE, R.id.abbi_walk_power_mode_simulate_toolbar_icon, Menu.NONE, "Simulate");
                simulateMenuItem.setIcon(new BitmapDrawable(getResources(), simulateIcon.getBitmap()));
                simulateMenuItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            }
        }
        // Content is attached here, after the menu items exist, so filterMenuItem is already set
        // when the mode 2 pager's posted page callback calls setVisible on it.
        if (!stateFragmentShown && (state == 1 || state == 2 || state == 3 || state == 5)) {
            stateFragmentShown = true;
            showStateFragment(state);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        // Simulate submits the pager selections and filter opens the right-side drawer; the result
        // of the default handling is returned in every case.
        if (id == R.id.abbi_walk_power_mode_simulate_toolbar_icon) {
            submitSimulation();
        }
        else if(id == R.id.abbi_walk_power_mode_filter_toolbar_icon){
            drawerLayout.openDrawer(Gravity.RIGHT);
        }
        return super.onOptionsItemSelected(item);
    }
}
