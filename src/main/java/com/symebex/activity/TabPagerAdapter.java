/*
 * Supplies a two-page pager with a new-trip page at position 0 and a map page at position 1. The
 * first tab's title depends on whether donation is enabled. Fragments are created only by getItem,
 * and getFragmentAt looks up one that already exists through the fragment manager.
 */
package com.symebex.activity;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.symebex.AppSession;
import com.symebex.R;

/**
 * Add fragments for each pager tab here
 */
public class TabPagerAdapter extends FragmentPagerAdapter {
    private FragmentManager fragmentManager;
    private ViewPager viewPager;

    public TabPagerAdapter(ViewPager pager, FragmentManager fragmentManager) {
        super(fragmentManager);
        this.fragmentManager = fragmentManager;
        this.viewPager = pager;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        switch (position) {
            case 0:
                return viewPager.getContext().getString(
                    AppSession.getInstance().isDonationEnabled() ? R.string.tab_ride : R.string.tab_drive
                );
            case 1:
                return viewPager.getContext().getString(R.string.tab_map);
        }

        // Positions other than 0 and 1 get an empty title.
        return "";
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0: return new NewDrideFragment();
            case 1: return new RideMapFragment();
        }

        return null;
    }

    public Fragment getFragmentAt(int position) {
        // Builds the tag FragmentPagerAdapter gives its page fragments from the pager's view id
        // and the position; the lookup returns null if that page hasn't been created yet.
        String name = "android:switcher:" + viewPager.getId() + ":" + position;
        return fragmentManager.findFragmentByTag(name);
    }

    @Override
    public int getCount() {
        return 2;
    }
}
