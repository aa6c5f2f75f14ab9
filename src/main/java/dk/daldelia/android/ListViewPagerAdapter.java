package dk.daldelia.android;

import android.widget.BaseAdapter;

/**
 * Adapter of a ListViewPager: tells whether more items can be loaded and how many pages are shown.
 */
public abstract class ListViewPagerAdapter extends BaseAdapter {

    public abstract boolean isLoadmore();

    public abstract int getPagerCount();
}
