/*
 * A ViewPager that accepts only an SdcPagerAdapter, keeps a typed reference to it for getAdapter,
 * and notifies registered listeners each time an adapter is set. setBlockSwipe switches off
 * swiping between pages by making the pager ignore touch events.
 */
package dk.daldelia.android.dashboard.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import dk.daldelia.android.dashboard.SdcPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class SdcDomainViewPager extends ViewPager {

    /**
     * Listeners are called in registration order, and a listener added twice is called twice. The
     * list is iterated directly, so a listener must not add or remove listeners while being
     * notified.
     */
    final List<AdapterChangedListener> mAdapterChangedListenerList = new ArrayList<>();

    private SdcPagerAdapter mSdcPagerAdapter;
    private boolean mBlockSwipe = false;

    public SdcDomainViewPager(Context context) {
        this(context, null);
    }

    public SdcDomainViewPager(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
    }

    public void addAdapterChangedListener(AdapterChangedListener listener) {
        mAdapterChangedListenerList.add(listener);
    }

    public void removeAdapterChangedListener(AdapterChangedListener listener) {
        mAdapterChangedListenerList.remove(listener);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While swiping is blocked, returning false here and in onTouchEvent means the pager
        // neither takes touches from its children nor handles them itself.
        if (mBlockSwipe) {
            return false;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mBlockSwipe) {
            return false;
        }
        return super.onTouchEvent(ev);
    }

    public void setBlockSwipe(boolean blockSwipe) {
        mBlockSwipe = blockSwipe;
    }

    @Override
    public SdcPagerAdapter getAdapter() {
        return mSdcPagerAdapter;
    }

    @Override
    public void setAdapter(PagerAdapter adapter) {
        // null also fails the instanceof test, so the adapter cannot be cleared through this
        // method.
        if (!(adapter instanceof SdcPagerAdapter)) {
            throw new IllegalArgumentException("SdcDomainViewPager only accepts SdcPagerAdapter");
        }
        super.setAdapter(adapter);

        // The typed field is set only after super.setAdapter returns, and listeners are notified
        // only after that.
        mSdcPagerAdapter = (SdcPagerAdapter)adapter;

        for (AdapterChangedListener listener : mAdapterChangedListenerList) {
            listener.onAdapterChanged(mSdcPagerAdapter);
        }
    }

    interface AdapterChangedListener {
        void onAdapterChanged(SdcPagerAdapter adapter);
    }
}
