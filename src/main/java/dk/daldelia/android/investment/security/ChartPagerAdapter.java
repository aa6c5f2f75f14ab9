/*
 * Provides a fixed two-page chart pager. Page 0 is the history fragment for the SecurityModel and
 * page 1 the market-depth fragment for the SecurityDetailsModel. Both are created once in the
 * constructor and the same instances are returned on every call.
 */
package dk.daldelia.android.investment.security;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import dk.daldelia.android.investment.model.SecurityDetailsModel;
import dk.daldelia.android.investment.model.SecurityModel;

public class ChartPagerAdapter extends FragmentPagerAdapter {
  private static int NUM_ITEMS = 2;
  private SecurityHistoryFragment mSecurityHistoryFragment;
  private SecurityMarketDepthFragment mSecurityMarketDepthFragment;

  public ChartPagerAdapter(FragmentManager fragmentManager, SecurityDetailsModel security, SecurityModel security1) {
    super(fragmentManager);
    mSecurityHistoryFragment = SecurityHistoryFragment.newInstance(security1);
    mSecurityMarketDepthFragment = SecurityMarketDepthFragment.newInstance(security);
  }

  // Returns total number of pages
  @Override public int getCount() {
    return NUM_ITEMS;
  }

  // Returns the fragment to display for that page
  @Override public Fragment getItem(int position) {
    // Positions outside 0–1 return null; getCount reports 2, which keeps the pager within range.
    switch (position) {
      case 0: {
        return mSecurityHistoryFragment;
      }
      case 1: {
        return mSecurityMarketDepthFragment;
      }
      default:
        return null;
    }
  }
}
