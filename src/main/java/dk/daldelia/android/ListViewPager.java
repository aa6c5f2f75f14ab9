/*
 * Extends ListView with paging: when the user reaches the end of the list, more items are
 * requested through a LoadMoreListener. The request is made at once when every row fits on screen,
 * or otherwise after an upward drag past half the view's height. A PullToloadMoreTransformer
 * passed to setAdapter supplies footer views and shows the pull progress, and the adapter's
 * data-change callback resets it. The scroll listener drives detection; setLoadMoreListener or
 * refresh attaches it and clear detaches it, so setAdapter must be called before loading can
 * start.
 */
package dk.daldelia.android;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

public class ListViewPager extends ListView {


    private final static float  DEFAULT_REFRESH_SCROLL_DISTANCE = 0.5f;
    private final String TAG = ListViewPager.class.getSimpleName();

    LoadMoreListener       loadMoreListener   = null;
    ListViewPagerAdapter mInnerAdapter        = null;

    private PullToloadMoreTransformer mPullToloadMoreTransformer = null;

    /**
     * Runs when the adapter reports new data. The pending load counts as finished unless the
     * transformer is still running, and once the adapter stops reporting isLoadmore the footer is
     * hidden and scroll detection is turned off.
     */
    final DataSetObserver dataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            waitForNewData = false;
            mPullToloadMoreTransformer.reset();
            waitForNewData = mPullToloadMoreTransformer.isRunning();
            if (!mInnerAdapter.isLoadmore()) {
                clear();
            }
        }
    };

    /**
     * waitForNewData blocks further load requests between loadMore and the next data change.
     * mReadyForPullToLoadMore lets onTouchEvent treat drags as pulls once the end of the list is
     * visible.
     */
    private boolean       waitForNewData     = false;
    private boolean       mReadyForPullToLoadMore = false;

    private AbsListView.OnScrollListener onScrollListener = new OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {

        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            if ((waitForNewData==false) &&                   // no load pending
                (mPullToloadMoreTransformer != null) &&      // previously set
                (loadMoreListener!= null) &&
                (mInnerAdapter.isLoadmore())) {              // no reason to do this if no subclass has indicated we should be present

                // When every row, footers included, fits on screen there is nothing to drag, so
                // the next page is requested immediately.
                if ((firstVisibleItem == 0) &&
                    (visibleItemCount == totalItemCount)) {
                    // so all we see is what entails..
                    loadMore();
                } else {
                    if (firstVisibleItem + visibleItemCount >= totalItemCount) {
                        // contents reeaches end and we need to give user hint of pulldown

                        mPullToloadMoreTransformer.prepare();
                        mReadyForPullToLoadMore = true;
                    } else {
                        mReadyForPullToLoadMore = false;
                    }
                }
            }
        }
    };

    private float mBeginY        = 0;
    private float scrollLength  = 0;

    public interface LoadMoreListener {
        void loadMoreItems();
    }

    public ListViewPager(Context context) {
        super(context);

    }

    public ListViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    public ListViewPager(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setLoadMoreListener(LoadMoreListener loadMoreListener) {
        setOnScrollListener(onScrollListener);
        this.loadMoreListener = loadMoreListener;
    }

    /**
     * Must run before the scroll listener can fire, because onScroll and the data observer use the
     * transformer and adapter set here. Footers are added as unselectable views before
     * super.setAdapter receives the adapter.
     */
    public void setAdapter(ListViewPagerAdapter adapter, PullToloadMoreTransformer pullToloadMoreTransformer) {
        mPullToloadMoreTransformer = pullToloadMoreTransformer;
        waitForNewData      = mPullToloadMoreTransformer.isRunning();
        setFooterDividersEnabled(false);

        mInnerAdapter = adapter;

        final View[] views = mPullToloadMoreTransformer.getFooters();
        for (View view: views)
            addFooterView(view, null, false);

        adapter.registerDataSetObserver(dataObserver);

        super.setAdapter(adapter);
    }


    public void clear() {
        if (mPullToloadMoreTransformer != null) {
            mPullToloadMoreTransformer.hide();
        }

        setOnScrollListener(null);
    }

    public int getInnerCount() {
        return (mInnerAdapter != null) ? mInnerAdapter.getPagerCount() : 0;

    }

    public void refresh() {
        clear();
        setOnScrollListener(onScrollListener);
    }

    private void loadMore() {
        mPullToloadMoreTransformer.beginLoadMore();
        waitForNewData = true;
        mReadyForPullToLoadMore = false;
        loadMoreListener.loadMoreItems();
    }


    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        return  super.onInterceptTouchEvent(e);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mReadyForPullToLoadMore) {
            if(ev.getAction() == MotionEvent.ACTION_UP){
                mPullToloadMoreTransformer.cancel();
                mBeginY = 0;
                // A release after an upward drag is consumed so the list does not also handle it.
                if (scrollLength > 0) {
                    scrollLength = 0;
                    return true;
                }
            } else {
                float currentY = ev.getY();
                // Zero marks an unset start point, so the first move event after arming records
                // where the drag began.
                if(mBeginY==0){
                    mBeginY = currentY;
                }
                scrollLength = mBeginY - currentY;

                if (scrollLength >= 0) {


                    // Pull progress is the upward drag divided by half the view height. With a
                    // height of 800 pixels the threshold is 400: a 200 pixel drag passes 0.5 to
                    // onPulled, and reaching 400 starts loading and resets the drag.
                    float refreshScrollDistance = (float) getHeight() *DEFAULT_REFRESH_SCROLL_DISTANCE;

                    float p = scrollLength/refreshScrollDistance;

                    if (p < 1.0f) {
                        mPullToloadMoreTransformer.onPulled(p);
                    } else {
                        mBeginY = 0;
                        scrollLength = 0;
                        loadMore();
                    }

                    return true;
                }
            }
        }
        return super.onTouchEvent(ev);
    }
}
