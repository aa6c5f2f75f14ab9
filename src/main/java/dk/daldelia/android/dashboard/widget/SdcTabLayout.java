/*
 * A horizontally scrolling RecyclerView of tabs kept in step with an SdcDomainViewPager. The
 * pager's adapter supplies the tab adapter, and the tab index is always one higher than the pager
 * page. While the list scrolls, each visible SdcTab is rescaled through doScale. When scrolling
 * goes idle, snapToGrid picks the tab nearest the center and smooth-scrolls it there. The next
 * idle event, flagged by mSnapToGridInProgress, commits that tab through tabSelected. The inner
 * layout manager holds back scrollToPosition until the view has a width, so that the target tab
 * can be placed at the center.
 */
package dk.daldelia.android.dashboard.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.appbar.AppBarLayout;

import dk.daldelia.android.dashboard.SdcPagerAdapter;

/**
 * A layout that arranges its children in a horizontal, scrollable list and interacts with {@link SdcDomainViewPager}.
 * Tabs are scaled by their distance from the center of the layout and snapped to the center when scrolling stops.
 */
public class SdcTabLayout extends RecyclerView implements SdcDomainViewPager.AdapterChangedListener{

    private final String TAG = SdcTabLayout.class.getSimpleName();
    private static final boolean DEFAULT_DO_SCALE = true;
    /**
     * When true, touches are neither intercepted nor handled, and snapToGrid does nothing.
     */
    private boolean mBlockSwipe = false;

    private int mChildOffsetHeight;
    private int mChildIconOffsetWidth;
    private int mChildWidth;
    private int mChildMargin;
    private int mScaleRadius;
    /**
     * Default 0.35; read and written only through getScaleFactor and setScaleFactor here.
     */
    private float mScaleFactor = 0.35f;
    private boolean mDoScale = DEFAULT_DO_SCALE;
    /**
     * Shared between snapToGrid and mScrollListener. It is set when a programmatic snap starts and
     * cleared when that snap ends or the user drags.
     */
    private boolean mSnapToGridInProgress;
    private int mCurrentSnapToPosition;
    private int mCurrentSelectedPosition = 0;

    private SdcDomainViewPager mSdcDomainViewPager;

    /**
     * Adds mChildMargin on both sides of every item; getPositionOffset subtracts the same margin
     * so that centering stays consistent.
     */
    private final ItemDecoration dividerItemDecoration = new ItemDecoration() {
        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, State state) {
            outRect.left = mChildMargin;
            outRect.right = mChildMargin;
        }
    };

    public SdcTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Sizes are given in dp and converted to pixels, for example at density 2.0 a child width
        // of 170px and a scale radius of 200px.
        DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
        mChildWidth =  (int)(85f * displayMetrics.density);
        mChildMargin =  (int)(0f*displayMetrics.density);
        mChildOffsetHeight =  (int)(0f*displayMetrics.density);
        mChildIconOffsetWidth =  (int)(10f * displayMetrics.density);
        mScaleRadius =  (int)(100f * displayMetrics.density);
        addOnScrollListener(mScrollListener);
        // getLayoutManager casts to SdcTabLayoutManager, so this manager must stay the one in use.
        setLayoutManager(new SdcTabLayoutManager(getContext()));
        addItemDecoration(dividerItemDecoration);
    }

    public SdcTabLayout(Context context) {
        this(context, null);
    }

    public SdcTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Walks up the parent chain and registers the tab with the first AppBarLayout found; if there
     * is none, the tab gets no offset callbacks.
     */
    public void registerTabViewHolder(SdcTab sdcTab){
        for (ViewParent vp = getParent(); vp != null; vp = vp.getParent()) {
            if (vp instanceof AppBarLayout) {
                final AppBarLayout appBarLayout = (AppBarLayout) vp;
                appBarLayout.addOnOffsetChangedListener(sdcTab);
                break;
            }
        }
    }

    public void setSdcDomainViewPager(SdcDomainViewPager pager) {
        if (pager == null) {
            throw new IllegalArgumentException("SdcPagerAdapter cannot be null");
        }

        mSdcDomainViewPager = pager;
        mSdcDomainViewPager.addAdapterChangedListener(this);
        mSdcDomainViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override public void onPageSelected(int position) {
                // Page index p maps to tab p + 1, for example page 0 selects tab 1; tabSelected
                // applies the inverse.
                setCurrentTab(position + 1, true);
            }
            @Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }
            @Override public void onPageScrollStateChanged(int state) {
            }

        });

        // Applies the pager's current adapter at once, rather than waiting for a later change
        // callback.
        onAdapterChanged(mSdcDomainViewPager.getAdapter());
    }

    @Override
    public void onAdapterChanged(SdcPagerAdapter adapter) {
        if (adapter != null) {
            // Uses super.setAdapter because this class's own setAdapter always throws; a null
            // adapter leaves the previous tab adapter in place.
            super.setAdapter(adapter.getTabAdapter());
        }
    }

    @Override
    public void setAdapter(Adapter adapter) {
        throw new IllegalArgumentException("SetAdapter can not be called directly. Adapter for this layout is provided via ");
    }

    public float getScaleFactor() {
        return mScaleFactor;
    }

    public void setScaleFactor(float scaleFactor) {
        this.mScaleFactor = scaleFactor;
    }

    public int getChildIconOffsetWidth(){
        return mChildIconOffsetWidth;
    }

    public int getChildWidth(){
        return mChildWidth;
    }

    public int getChildMargin(){
        return mChildMargin;
    }

    /**
     * Available height after padding and mChildOffsetHeight, for example 200 - 10 - 10 - 0 = 180.
     */
    public int getChildHeight(){
        return getHeight() - getPaddingTop() - getPaddingBottom() - mChildOffsetHeight;
    }

    /**
     * Horizontal center in this view's own coordinates; it is 0 before layout, which
     * getPositionOffset treats as not ready.
     */
    public int getPointScaleMax() {
        return getWidth() / 2;
    }

    public int getScaleRadius() {
        return mScaleRadius;
    }

    /**
     * Moves the pager to page position - 1, then rescales every visible tab. The footer is shown
     * on the tab equal to mCurrentSelectedPosition.
     */
    private void tabSelected(int position) {
        if (mSdcDomainViewPager != null) {
            mSdcDomainViewPager.setCurrentItem(position - 1);
            SdcTabLayout.SdcTabLayoutManager slm = getLayoutManager();
            int firstVisibleItemPositions = slm.findFirstVisibleItemPosition();
            int lastVisibleItemPositions = slm.findLastVisibleItemPosition();

            // findFirst/LastVisibleItemPosition return -1 when nothing is visible, and the loop is
            // then skipped.
            if(lastVisibleItemPositions > -1 && firstVisibleItemPositions > -1){
                for(int i =  firstVisibleItemPositions; i <=  lastVisibleItemPositions; i++){
                    SdcTab sdcTab = (SdcTab) slm.findViewByPosition(i);
                    sdcTab.doScale(mCurrentSelectedPosition == i);
                }
            }

        }
    }

    @Override
    public SdcTabLayoutManager getLayoutManager() {
        return (SdcTabLayoutManager)super.getLayoutManager();
    }

    public void setCurrentTab(int position) {
        setCurrentTab(position, true);
    }

    public void setCurrentTab(int position, boolean selectTab) {
        mCurrentSelectedPosition = position;
        // Goes through SdcTabLayoutManager.scrollToPosition, which centers the tab or defers the
        // scroll until layout.
        scrollToPosition(position);
        if (selectTab) {
            tabSelected(position);
        }
    }

    public int getCurrentTab(){
        return mCurrentSelectedPosition;
    }

    public View getTabView(int position){
        return getLayoutManager().findViewByPosition(position);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Re-centers the selected tab for the new width.
        setCurrentTab(mCurrentSelectedPosition);
    }

    /**
     * Example: visible positions 3 to 7 give middle 5, or 6 if 5 is a spacer. With more than two
     * positions of spread, the next tab wins when it is closer. With the layout center at 540, a
     * middle center at 360 gives 180 and a next center at 630 gives 90, so tab 6 is chosen.
     */
    public void snapToGrid(){
        SdcTabLayoutManager sdcTabLayoutManager = getLayoutManager();
        int first = sdcTabLayoutManager.findFirstVisibleItemPosition();
        int last = sdcTabLayoutManager.findLastVisibleItemPosition();
        int positionDiff = last - first;
        int middlePosition = first + positionDiff/2;

        // Spacer items are never snap targets. The following position is used instead.
        if(getAdapter().getItemViewType(middlePosition) == SdcPagerAdapter.TYPE_SPACE){
            middlePosition++;
        }

        View viewToSnap = sdcTabLayoutManager.findViewByPosition(middlePosition);
        float scrollDiff =  getScrollDiff(viewToSnap);

        if(positionDiff > 2){
            int nextPosition = middlePosition + 1;
            View nextViewToSnap = sdcTabLayoutManager.findViewByPosition(nextPosition);
            float scrollDiff2 =  - getScrollDiff(nextViewToSnap);
            if(scrollDiff > scrollDiff2){
                viewToSnap = nextViewToSnap;
                middlePosition = nextPosition;
            }
        }

        snapToGrid(middlePosition, viewToSnap);
    }

    public void snapToGrid(int childPosition){
        SdcTabLayoutManager sdcTabLayoutManager = getLayoutManager();
        View viewToSnap = sdcTabLayoutManager.findViewByPosition(childPosition);
        snapToGrid(childPosition, viewToSnap);
    }

    public void snapToGrid(int childPosition, View viewToSnap){

        if(mBlockSwipe){
            return;
        }

        if(Log.isLoggable(TAG, Log.DEBUG)){
            Log.d(TAG, String.format("onScrollStateChanged, childPosition: [%s], viewToSnap [%s]",
                    childPosition, viewToSnap));
        }

        if(viewToSnap != null){
            // Negated so that smoothScrollBy moves the view's center onto the layout center. For
            // example, a view centered at 630 with the center at 540 gives 90, which shifts the
            // content 90px left.
            float scrollDiff =  -getScrollDiff(viewToSnap);

            //snapping phase 2 - center current view item
            mSnapToGridInProgress = true;
            mCurrentSnapToPosition = childPosition;
            smoothScrollBy((int) scrollDiff, 0);
        }
    }

    /**
     * Positive when the view's center lies left of the layout center, negative when it lies to the
     * right.
     */
    private float getScrollDiff(View viewToSnap) {
        float centerOfViewToSnap = viewToSnap.getX() + viewToSnap.getWidth()/2;
        float centerOfLayout = getPointScaleMax();

        return centerOfLayout - centerOfViewToSnap;
    }

    final OnScrollListener mScrollListener = new OnScrollListener() {

        private final String TAG = OnScrollListener.class.getSimpleName();

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            if(Log.isLoggable(TAG, Log.DEBUG)){
                Log.d(TAG, String.format("onScrollStateChanged, newState: [%s], StateIdle [%s], mSnapToGridInProgress [%s]",
                        newState, SCROLL_STATE_IDLE, mSnapToGridInProgress));
            }

            if(newState == SCROLL_STATE_IDLE){
                //snapping phase 1 - detect best candidate and center it
                if(mSnapToGridInProgress){
                    if(Log.isLoggable(TAG, Log.DEBUG)){
                        Log.d(TAG, String.format("onScrollStateChanged, lets snap"));
                    }

                    // Cleared before tabSelected, so the next idle event without a snap in
                    // progress starts a fresh snap.
                    mSnapToGridInProgress = false;
                    tabSelected(mCurrentSnapToPosition);
                }else{
                    // A user scroll or fling has ended. A target is chosen and smooth-scrolled,
                    // and its own idle event then arrives with the flag set.
                    snapToGrid();
                }

            }else if (newState == SCROLL_STATE_DRAGGING) {
                // A user drag cancels a pending snap, so that snap's later idle event does not
                // select a tab.
                mSnapToGridInProgress = false;
            }

        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            if (!mDoScale) {
                return;
            }

            SdcTabLayoutManager slm = getLayoutManager();
            int firstVisibleItemPositions = slm.findFirstVisibleItemPosition();
            int lastVisibleItemPositions = slm.findLastVisibleItemPosition();

            // The i > -1 check skips the loop when the manager reports no visible items.
            for (int i = firstVisibleItemPositions; i > -1 && i <= lastVisibleItemPositions; i++) {
                // Every visible child is cast to SdcTab, so the tab adapter must produce SdcTab
                // item views.
                SdcTab sdcTab = (SdcTab) slm.findViewByPosition(i);
                sdcTab.doScale(mCurrentSelectedPosition == i);
            }

            if(Log.isLoggable(TAG, Log.DEBUG)){
                Log.d(TAG, String.format("onScrolled, first[%s], last[%s]",
                        firstVisibleItemPositions,lastVisibleItemPositions));
            }
        }
    };

    public void setBlockSwipe(boolean blockSwipe) {
        this.mBlockSwipe = blockSwipe;
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        // Always reports that it can scroll in both directions, whatever the content.
        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        // Returning false both here and in onTouchEvent keeps the list from scrolling while swipes
        // are blocked.
        if(mBlockSwipe){
            return false;
        }
        return super.onInterceptTouchEvent(e);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if(mBlockSwipe){
            return false;
        }
        return super.onTouchEvent(e);
    }

    private class SdcTabLayoutManager extends LinearLayoutManager {

        /**
         * The same Integer.MIN_VALUE sentinel serves both as "no pending position" and as "offset
         * not yet known".
         */
        private static final int INVALID_POSITION = Integer.MIN_VALUE;
        private static final int INVALID_POSITION_OFFSET = Integer.MIN_VALUE;

        int mPendingScrollPosition = INVALID_POSITION;

        public SdcTabLayoutManager(Context context, int orientation, boolean reverseLayout) {
            super(context, orientation, reverseLayout);
        }

        public SdcTabLayoutManager(Context context) {
            this(context, HORIZONTAL, false);
        }

        @Override
        public boolean canScrollHorizontally() {
            return true;
        }

        // Without pointScaleMax the scroll stays pending until the RecyclerView has been laid out
        @Override
        public void scrollToPosition(int position) {
            // Before the first layout the width is 0, so the position is stored and retried from
            // requestLayout.
            if (getPositionOffset() == INVALID_POSITION_OFFSET) {
                mPendingScrollPosition = position;
            } else {
                mPendingScrollPosition = INVALID_POSITION;
                scrollToPositionWithOffset(position, getPositionOffset());
            }
        }

        private int getPositionOffset(){
            int pointScaleMax = getPointScaleMax();
            int positionOffSet = INVALID_POSITION_OFFSET;
            if (pointScaleMax > 0) {
                // Offset that puts the tab's center on the layout center. For example, width 1080,
                // child width 170 and margin 0 give 540 - 85 - 0 = 455.
                positionOffSet = getPointScaleMax() - getChildWidth() / 2 - getChildMargin();
            }

            return positionOffSet;
        }

        @Override
        public void scrollToPositionWithOffset(int position, int offset) {
            super.scrollToPositionWithOffset(position, offset);
        }

        /**
         * Retries a deferred scroll on each layout request. The pending value is cleared before
         * scrollToPositionWithOffset, so that call's own layout request finds nothing pending.
         */
        @Override
        public void requestLayout() {
            super.requestLayout();

            if (mPendingScrollPosition != INVALID_POSITION) {
                scrollToPosition(mPendingScrollPosition);
            }
        }
    }
}
