/*
 * Paged ExpandableListView: when the adapter reports more to load and the end of the list is
 * visible, it either loads at once (if every row fits on screen) or arms a pull-up gesture. That
 * gesture's progress goes to the PullToloadMoreTransformer and triggers a load at half the view
 * height. setAdapter supplies both the adapter and the transformer, and setLoadMoreListener
 * installs the scroll listener, so paging starts only after both calls. waitForNewData blocks
 * further triggers from a load until the adapter signals a data change.
 */
package dk.daldelia.android.accounttransaction;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ExpandableListView;

import dk.daldelia.android.PullToloadMoreTransformer;

public class ExpandableListViewPager extends ExpandableListView {
    public interface LoadMoreListener {
        void loadMoreItems();
    }
    /**
     * Fraction of the view height the finger must travel upward to trigger a load; with a height
     * of 1000 px that is 500 px.
     */
    private static final float DEFAULT_REFRESH_SCROLL_DISTANCE = 0.5f;
    private final String TAG = ExpandableListViewPager.class.getSimpleName();

    LoadMoreListener loadMoreListener = null;
    AccountTransactionExpandableAdapter mInnerAdapter = null;
    private PullToloadMoreTransformer mPullToloadMoreTransformer = null;
    final DataSetObserver dataObserver = new DataSetObserver() {

        @Override
        public void onChanged() {
            // On each data change the transformer is reset, and new triggers stay blocked only if
            // it still reports running.
            waitForNewData = false;

            mPullToloadMoreTransformer.reset();
            waitForNewData = mPullToloadMoreTransformer.isRunning();

            // When the adapter has no more pages, the scroll listener is removed so no further
            // loads fire; refresh puts it back.
            if (!mInnerAdapter.isLoadmore()) {
                clear();
            }
        }
    };

    private boolean waitForNewData = false;
    private boolean mReadyForPullToLoadMore = false;
    private AbsListView.OnScrollListener onScrollListener = new OnScrollListener() {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // No action while a load is pending or before both the transformer and the listener
            // are set.
            if (waitForNewData || mPullToloadMoreTransformer == null || (loadMoreListener == null)) {

            } else if (!mInnerAdapter.isLoadmore()) {
            } else if (firstVisibleItem == 0 && visibleItemCount == totalItemCount) {
                loadMore();
            } else if ((firstVisibleItem + visibleItemCount) >= totalItemCount) {
                mPullToloadMoreTransformer.prepare();
                mReadyForPullToLoadMore = true;
            } else {
                mReadyForPullToLoadMore = false;
            }
        }
    };

    private float mBeginY = 0.0F;

    private float scrollLength = 0.0F;

    public ExpandableListViewPager(Context context) {
        super(context);
    }

    public ExpandableListViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExpandableListViewPager(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setLoadMoreListener(LoadMoreListener loadMoreListener) {
        // Paging starts here, not in setAdapter, because the scroll listener is only attached once
        // a load-more listener exists.
        this.setOnScrollListener(this.onScrollListener);
        this.loadMoreListener = loadMoreListener;
    }


    public void setAdapter(AccountTransactionExpandableAdapter adapter,
                           PullToloadMoreTransformer transformer) {

        this.mPullToloadMoreTransformer = transformer;
        // A transformer that is already running counts as a pending load.
        waitForNewData = mPullToloadMoreTransformer.isRunning();

        this.setFooterDividersEnabled(false);
        mInnerAdapter = adapter;

        View footers[] = transformer.getFooters();
        for (View f : footers) {
            // Transformer footers are added as non-selectable rows before the adapter is set.
            this.addFooterView(f, null, false);
        }
        adapter.registerDataSetObserver(dataObserver);

        super.setAdapter(mInnerAdapter);
    }

    public void clear() {
        // Only detaches the scroll listener; the adapter and its data are untouched.
        this.setOnScrollListener(null);
    }

    public int getInnerCount() {
        return ((mInnerAdapter != null) ? mInnerAdapter.getPagerCount() : 0);
    }

    public void refresh() {
        this.clear();
        this.setOnScrollListener(onScrollListener);
    }

    private void loadMore() {
        // Marks the load as pending and disarms the pull before asking the listener, so scroll
        // events during the request do not trigger a second load.
        mPullToloadMoreTransformer.beginLoadMore();
        waitForNewData = true;
        mReadyForPullToLoadMore = false;
        loadMoreListener.loadMoreItems();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches are handled here only while the end of the list is armed; otherwise the list
        // scrolls normally.
        if (mReadyForPullToLoadMore) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                mPullToloadMoreTransformer.cancel();
                // On release the pull is cancelled; if the finger had moved up, the event is
                // consumed so the list does not act on it.
                mBeginY = 0.0f;
                if (scrollLength > 0) {
                    scrollLength = 0.0F;
                    return true;
                }
            } else {
                final float currenty = event.getY();
                // Zero serves as "no start position yet", so the first move event records where
                // the pull began.
                if (mBeginY == 0.0f) {
                    mBeginY = currenty;
                }

                // Positive when the finger has moved up from the start point.
                scrollLength = mBeginY - currenty;

                // A downward move is left to the normal list scrolling.
                if (scrollLength < 0) {

                } else {
                    float refreshY = this.getHeight() * DEFAULT_REFRESH_SCROLL_DISTANCE;
                    // For example, with a height of 800 px the threshold is 400 px: a 200 px pull
                    // reports 0.5 to the transformer, and a 400 px pull gives 1.0, which resets
                    // tracking and loads.
                    float pullRatio = scrollLength / refreshY;
                    if (pullRatio < 1.0f) {
                        mPullToloadMoreTransformer.onPulled(pullRatio);
                    } else {
                        mBeginY = 0.0f;
                        scrollLength = 0.0F;
                        loadMore();
                    }
                    return true;
                }
            }

        }
        return super.onTouchEvent(event);
    }



}
