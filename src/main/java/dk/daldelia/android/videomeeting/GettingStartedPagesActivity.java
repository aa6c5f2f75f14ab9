/*
 * A walkthrough of six fixed getting-started pages, shown in a swipeable pager with a page
 * indicator and a toolbar close button. onCreate attaches a fragment-state adapter to the pager,
 * links the indicator to the pager, and then supplies the page array. The adapter builds a new
 * GettingStartedPageFragment for each position on demand. The close icon and the back button both
 * end the activity through dismissed().
 */
package dk.daldelia.android.videomeeting;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import dk.daldelia.android.MobilebankViewPager;
import dk.daldelia.android.messagethread.R;
import dk.daldelia.android.ui.CustomViewPagerIndicator;
import dk.daldelia.android.util.MobilbankFragmentStatePagerAdapter;
import dk.daldelia.android.videomeeting.model.GettingStartedPage;

public class GettingStartedPagesActivity extends FragmentActivity {
	/**
	 * Each page pairs a title string id and a text string id with a drawable id. The array built
	 * in getGettingStartedPages sets the order in which they appear.
	 */
	private static final GettingStartedPage gettingStartedPage1 = new GettingStartedPage(R.string.videomeeting_gettingstarted_page1_title, R.string.videomeeting_gettingstarted_page1_text, R.drawable.gettingstarted_page1);
	private static final GettingStartedPage gettingStartedPage2 = new GettingStartedPage(R.string.videomeeting_gettingstarted_page2_title, R.string.videomeeting_gettingstarted_page2_text, R.drawable.gettingstarted_page2);
	private static final GettingStartedPage gettingStartedPage3 = new GettingStartedPage(R.string.videomeeting_gettingstarted_page3_title, R.string.videomeeting_gettingstarted_page3_text_android , R.drawable.gettingstarted_page3);
	private static final GettingStartedPage gettingStartedPage4 = new GettingStartedPage(R.string.videomeeting_gettingstarted_page4_title, R.string.videomeeting_gettingstarted_page4_text, R.drawable.gettingstarted_page4);
	private static final GettingStartedPage gettingStartedPage5 = new GettingStartedPage(R.string.videomeeting_gettingstarted_page5_title, R.string.videomeeting_gettingstarted_page5_text, R.drawable.gettingstarted_page5);
	private static final GettingStartedPage gettingStartedPage6 = new GettingStartedPage(R.string.videomeeting_gettingstarted_page6_title, R.string.videomeeting_gettingstarted_page6_text, R.drawable.gettingstarted_page6);

	private MobilebankViewPager mPager;
	private GettingStartedPagerAdapter mPagerAdapter;
	private CustomViewPagerIndicator mCustomViewPagerIndicator;
	private Toolbar mToolbar;

	public static Intent getLauncherIntent(Context context) {
		return new Intent(context, GettingStartedPagesActivity.class);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.setContentView(R.layout.gettingstarted_activity_layout);
		mPager = (MobilebankViewPager)findViewById(R.id.viewPager);
		// The adapter starts empty, because getCount returns 0 until setItems is called, so it can
		// be attached before the pages exist.
		mPagerAdapter = new GettingStartedPagerAdapter();
		mPager.setAdapter(mPagerAdapter);
		mCustomViewPagerIndicator= (CustomViewPagerIndicator)findViewById(R.id.viewPagerIndicator);
		mCustomViewPagerIndicator.setViewPager(mPager);

		// This runs after the pager and indicator are connected. Its notifyDataSetChanged makes
		// the pager re-read getCount, which goes from 0 to 6 pages.
		mPagerAdapter.setItems(getGettingStartedPages());
		
		mCustomViewPagerIndicator.getIndicator().setUnselectedColor(Color.WHITE);

		mToolbar = (Toolbar) findViewById(R.id.gettingstarted_toolbar);
		Drawable closeIcon = ContextCompat.getDrawable(this, R.drawable.ic_close_black_24dp);
		// SRC_ATOP keeps the icon's shape and paints it black.
		closeIcon.setColorFilter(Color.BLACK , PorterDuff.Mode.SRC_ATOP);
		mToolbar.setNavigationIcon(closeIcon);
		mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismissed();
			}
		});
	}
	
	@Override
	public void onBackPressed() {
		// Back is routed to dismissed() instead of super, so back and the close button end the
		// activity the same way.
		dismissed();
	}
	
	private void dismissed() {
		finish();
	}

	/**
	 * Builds a new array on each call; position 0 to 5 follows this order.
	 */
	private GettingStartedPage[] getGettingStartedPages() {
		GettingStartedPage[] pages = new GettingStartedPage[] {
				gettingStartedPage1, 
				gettingStartedPage2, 
				gettingStartedPage3,
				gettingStartedPage4,
				gettingStartedPage5,
				gettingStartedPage6
		};
		
		return pages;
	}
	/**
	 * This is an inner, non-static class because its constructor needs the enclosing activity's
	 * getSupportFragmentManager().
	 */
	private class GettingStartedPagerAdapter extends MobilbankFragmentStatePagerAdapter<GettingStartedPageFragment> {
		private GettingStartedPage[] gettingStartedPages;

		public GettingStartedPagerAdapter() {
			super(getSupportFragmentManager());
		}

		@Override
		public GettingStartedPageFragment getItem(int position) {
			// FragmentStatePagerAdapter calls this only for positions with no live fragment. It
			// indexes the array directly, so the position must be below getCount.
			return GettingStartedPageFragment.newInstance(gettingStartedPages[position]);
		}
		
		/**
		 * Keeps the caller's array reference as given and tells the pager to query the count and
		 * items again.
		 */
		public void setItems(GettingStartedPage[] GettingStartedPages) {
			gettingStartedPages = GettingStartedPages;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return gettingStartedPages == null ? 0 : gettingStartedPages.length;
		}

	}	
}
