/*
 * Stand-in for com.viewpagerindicator.LinePageCounter, which is in no public release of
 * ViewPagerIndicator (the indicators beside it are stand-ins too: the served release is built on
 * the old support-library ViewPager). From
 * its callers: a PagerAdapter implements it to tell how many lines (steps) the line page indicator
 * of a wizard shows, which can differ from the number of pages the pager holds at the moment (e.g.
 * three steps while only the first page can be reached).
 */
package com.viewpagerindicator;

public interface LinePageCounter {

    /**
     * The number of lines the indicator shows.
     */
    int getLinePageCount();
}
