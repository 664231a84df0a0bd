/*
 * Builds the pages of a two-tab pager; the tabTitles array sets both the page count and each tab's
 * title, so getItem and the array must stay in step.
 */
package abbi.io.abbisdk;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

/**
 * The pages of simulate: the campaigns and the goals to simulate.
 */
public class SimulatePagerAdapter extends FragmentPagerAdapter {
    private final String[] tabTitles = new String[]{"CAMPAIGNS", "GOALS"};

    public SimulatePagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        Bundle args = new Bundle();
        args.putInt("state", 2);
        // Any position other than 0 gets a MultiSelectFragment, so a third title would add another
        // one of those.
        Fragment fragment = position == 0 ? new CampaignListFragment2() : new MultiSelectFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getCount() {
        return tabTitles.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return tabTitles[position];
    }
}
