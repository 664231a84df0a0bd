/*
 * Supplies two pager tabs, titled "ELEMENTS" and "SCREENS". Position 0 creates a
 * SingleSelectFragment with "state" 6, and position 1 creates a SimpleListFragment with "state" 7.
 * A new fragment is created on each getItem call.
 */
package abbi.io.abbisdk;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

public class TabPagerAdapter extends FragmentPagerAdapter {
    /**
     * This count must stay in line with the tabTitles length and the switch cases in
     * createFragment.
     */
    final int tabCount = 2;
    private String tabTitles[] = new String[] { "ELEMENTS", "SCREENS" };

    public TabPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    public BaseListFragment createFragment(int position) {
        BaseListFragment fragment = null;
        Bundle args = new Bundle();
        // Any position other than 0 or 1 returns null.
        switch (position) {
            case 0:
                fragment = new SingleSelectFragment();
                args.putInt("state", 6);
                fragment.setArguments(args);
                break;
            case 1:
                fragment = new SimpleListFragment();
                args.putInt("state", 7);
                fragment.setArguments(args);
                break;
        }
        return fragment;
    }

    @Override
    public int getCount() {
        return tabCount;
    }

    @Override
    public Fragment getItem(int position) {
        return createFragment(position);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // A position outside 0–1 throws ArrayIndexOutOfBoundsException.
        return tabTitles[position];
    }

}
