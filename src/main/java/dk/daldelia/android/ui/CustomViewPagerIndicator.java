/*
 * Page indicator that shows a line indicator for small page counts and switches to an "n/m" text
 * once the count exceeds a threshold. It wraps a LinePageIndicator inflated from a layout, listens
 * to it for page changes to keep currentPage and the text current, and forwards each page callback
 * to an optional outside listener. setViewPager binds a pager and registers a DataSetObserver on
 * its adapter, so count changes re-run the choice of view. The observer is dropped on detach and
 * registered again on attach.
 */
package dk.daldelia.android.ui;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.viewpagerindicator.LinePageIndicator;

import dk.daldelia.android.R;

public class CustomViewPagerIndicator extends FrameLayout {

	public static final int DEFAULT_MAX_BEFORE_TEXT = 15;
	public static final int DEFAULT_INITIAL_PAGE = 0;

	private LinePageIndicator indicator;
	private TextView text;
	private int sizeOfList;
	private int currentPage;
	private int maxAmountBeforeText;
	/**
	 * Optional outside listener; callbacks are forwarded only when it is set.
	 */
	private ViewPager.OnPageChangeListener mListener = null;
	private PagerAdapter mAdapter;
	private DataSetObserver mObserver;
	/**
	 * Guards against registering or unregistering the observer twice.
	 */
	private boolean mObserverRegistered;

	public CustomViewPagerIndicator(Context context) {
		this(context, null);
	}

	public CustomViewPagerIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.customviewpagerindicator, this, true);

		text = (TextView) findViewById(R.id.indicatorText);
		indicator = (LinePageIndicator) findViewById(R.id.indicator);
		// The indicator is the listener target, so page changes reach this class through it.
		indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				currentPage = position;
				updateTextView();
				if (mListener != null) {
					mListener.onPageSelected(position);
				}
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				if (mListener != null) {
					mListener.onPageScrollStateChanged(state);
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				if (mListener != null) {
					mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
				}
			}
		});
	}

	/**
	 * The text appears only above the threshold: with the default 15, 15 pages show the line
	 * indicator and 16 show the text.
	 */
	private void showCorrectView(int newAmountOfPages) {
		if (newAmountOfPages > maxAmountBeforeText) {
			updateTextView();
			text.setVisibility(View.VISIBLE);
			indicator.setVisibility(View.GONE);
		} else {
			text.setVisibility(View.GONE);
			indicator.setVisibility(View.VISIBLE);
		}
	}

	public LinePageIndicator getIndicator() {
		return indicator;
	}

	private void updateTextView() {
		// Pages count from 0 but are shown from 1, so page 3 of 20 reads "4/20".
		text.setText((currentPage + 1) + "/" + sizeOfList);
	}

	/**
	 * Bind the indicator to a ViewPager.
	 * 
	 * @param view
	 */
	public void setViewPager(ViewPager view) {
		setViewPager(view, DEFAULT_INITIAL_PAGE, DEFAULT_MAX_BEFORE_TEXT);
	}

	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		this.mListener = listener;
	}

	public void setViewPager(ViewPager view, int initialPosition) {
		setViewPager(view, initialPosition, DEFAULT_MAX_BEFORE_TEXT);
	}

	/**
	 * Bind the indicator to a ViewPager.
	 * 
	 * @param view
	 * @param initialPosition
	 */
	public void setViewPager(ViewPager view, int initialPosition, int maxAmountBeforeText) {
		// The pager must already have an adapter. Each call replaces the previous observer, which
		// keeps the count and the visible view in step with data changes.
		final PagerAdapter adapter = view.getAdapter();
		// Unregistered before mAdapter is replaced, so the old adapter does not keep the old
		// observer.
		unregisterObserver();
		mAdapter = adapter;
		mObserver = new DataSetObserver() {
			 @Override
			public void onChanged() {
				updateData(adapter);
			}
		 };
		adapter.registerDataSetObserver(mObserver);
		mObserverRegistered = true;
		// Set before updateData so the first text shown uses the initial page.
		this.currentPage = initialPosition;
		this.maxAmountBeforeText = maxAmountBeforeText;
		view.setCurrentItem(initialPosition);
		indicator.setViewPager(view);
		indicator.setCurrentItem(initialPosition);
		updateData(adapter);
	}

	private void updateData(PagerAdapter adapter) {
		sizeOfList = adapter.getCount();
		showCorrectView(sizeOfList);
	}

	private void unregisterObserver() {
		if (mObserverRegistered) {
			mAdapter.unregisterDataSetObserver(mObserver);
			mObserverRegistered = false;
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Count changes made while detached were missed, so the count is read again after
		// re-registering.
		if (mAdapter != null && !mObserverRegistered) {
			mAdapter.registerDataSetObserver(mObserver);
			mObserverRegistered = true;
			updateData(mAdapter);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		unregisterObserver();
		super.onDetachedFromWindow();
	}

	public int getCurrentPage() {
		return currentPage;
	}

	public void notifyDataSetChanged() {
		// Only refreshes the line indicator; the count and text follow the adapter observer.
		indicator.notifyDataSetChanged();
	}
}
