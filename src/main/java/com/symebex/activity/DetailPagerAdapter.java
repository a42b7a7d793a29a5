/*
 * Supplies the detail screen's tabs to a ViewPager: lift details at 0, chat at 1 when enabled, and
 * the map last. Turning chat off moves the map from position 2 to 1. getItem creates the
 * fragments, and the getters find them again later by the tag FragmentPagerAdapter gave them. The
 * getters return null until that fragment has been added.
 */
package com.symebex.activity;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.symebex.R;

public class DetailPagerAdapter extends FragmentPagerAdapter {

  private FragmentManager fragmentManager;
  private ViewPager viewPager;
  private boolean chatEnabled;

  public DetailPagerAdapter(ViewPager viewPager, FragmentManager fm, boolean chatEnabled) {
    super(fm);
    fragmentManager = fm;
    this.viewPager = viewPager;
    this.chatEnabled = chatEnabled;
  }

  @Override
  public int getCount() {
    return chatEnabled ? 3 : 2;
  }

  @Override
  public CharSequence getPageTitle(int position) {
    switch (position) {
      case 0:
        return viewPager.getContext().getString(R.string.tab_lift);
      case 1:
        return viewPager.getContext().getString(chatEnabled ? R.string.tab_chat : R.string.tab_map);
      case 2:
        return viewPager.getContext().getString(R.string.tab_map);
    }
    return "";
  }

  @Override
  public Fragment getItem(int position) {
    switch (position) {
    case 0:
      return new RideDetailFragment();
    case 1:
      return chatEnabled ? new ChatFragment() : new RideMapFragment();
    case 2:
      return new RideMapFragment();
    }
    // Positions outside the count yield no fragment.
    return null;
  }

  public Fragment getFragmentAt(int position) {
    // Rebuilds FragmentPagerAdapter's default tag from pager id and position; for example, pager
    // id 7 and position 1 give "android:switcher:7:1".
    String name = "android:switcher:" + viewPager.getId() + ":" + position;
    return fragmentManager.findFragmentByTag(name);
  }

  public Fragment getChatFragment() {
    return chatEnabled ? getFragmentAt(1) : null;
  }

  public Fragment getLiftFragment() {
    return getFragmentAt(0);
  }

  public Fragment getMapFragment() {
    return getFragmentAt(chatEnabled ? 2 : 1);
  }

  public boolean isChatTabSelected() {
    return chatEnabled && viewPager.getCurrentItem() == 1;
  }

  public boolean isLiftTabSelected() {
    return viewPager.getCurrentItem() == 0;
  }
}
