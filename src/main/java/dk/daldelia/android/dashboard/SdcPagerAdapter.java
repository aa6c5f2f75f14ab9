/*
 * Serves the dashboard domains as pager pages and, through the inner TabAdapter, as a tab strip
 * drawn by an SdcTabLayout. The internal list wraps the given domains with the EMPTY_DOMAIN
 * sentinel at each end. The pager skips the sentinels: count is size minus two, and getItem
 * offsets by one. The tab adapter draws them as transparent spacers sized to center the tabs.
 * setDashboardDomains rebuilds the list and refreshes both adapters, and a tab icon tapped while
 * logged out asks the Callback for a login.
 */
package dk.daldelia.android.dashboard;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import dk.daldelia.android.MobilebankApplication;
import dk.daldelia.android.dashboard.model.DashboardDomain;
import dk.daldelia.android.dashboard.model.DomainTab;
import dk.daldelia.android.dashboard.widget.SdcTab;
import dk.daldelia.android.dashboard.widget.SdcTabLayout;
import dk.daldelia.android.dashboard.widget.SdcTabView;
import dk.daldelia.android.util.MobilbankFragmentStatePagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class SdcPagerAdapter extends MobilbankFragmentStatePagerAdapter<DomainFragment> {

	private static final String TAG = SdcPagerAdapter.class.getSimpleName();

	public static final int TYPE_SPACE = 1;
	public static final int TYPE_TAB = 2;

	private final TabAdapter mTabAdapter;
	private List<DashboardDomain> mDashboardDomains;
	private Callback mCallback;

	/**
	 * A shared sentinel compared by identity in getItemViewType, so only this exact instance is
	 * treated as a spacer.
	 */
	private static final DashboardDomain EMPTY_DOMAIN = new DashboardDomain(null, null, false);

	public SdcPagerAdapter(FragmentManager fm, List<DashboardDomain> dashboardDomains, Callback callback) {
		super(fm);

		createDashboardDomains(dashboardDomains);

		this.mTabAdapter = new TabAdapter();
		this.mCallback = callback;
	}

	private void createDashboardDomains(List<DashboardDomain> dashboardDomains) {
		// Leaves room for the two spacer entries around the real domains.
		int initialSize = 2;
		if (dashboardDomains != null) {
			initialSize += dashboardDomains.size();
		}
		mDashboardDomains = new ArrayList<>(initialSize);
		//space
		mDashboardDomains.add(EMPTY_DOMAIN);
		if (dashboardDomains != null) {
			mDashboardDomains.addAll(dashboardDomains);
		}
		mDashboardDomains.add(EMPTY_DOMAIN);
	}

	public void setDashboardDomains(List<DashboardDomain> newDashboardDomains) {
		createDashboardDomains(newDashboardDomains);
		notifyDataSetChanged();
	}

	public TabAdapter getTabAdapter() {
		return mTabAdapter;
	}

	@Override
	public int getCount() {

		// Excludes the two spacers; 3 domains give a list of 5 and 3 pages.
		return mDashboardDomains != null ? (mDashboardDomains.size() - 2) : 0;
	}

	@Override
	public Fragment getItem(int position) {
		// Pager position 0 maps to list index 1, the first real domain, skipping the leading
		// spacer.
		DashboardDomain dashboardDomain = mDashboardDomains.get(position + 1);

		DomainFragment domainFragment = (DomainFragment) dashboardDomain.getDomainTab().getDomainFragmentInstance(position);
		return domainFragment;
	}

	@Override
	public void notifyDataSetChanged() {
		// Keeps the tab strip in step with the pager whenever the data changes.
		super.notifyDataSetChanged();
		mTabAdapter.notifyDataSetChanged();
	}

	interface Callback {
		void onLoginRequested();
	}

	public static class TabViewHolder extends RecyclerView.ViewHolder {
		public final SdcTabView mCircleView;
		public final AppCompatTextView mAppCompatTextView;
		public final SdcTab mSdcRecycleTab;

		public TabViewHolder(SdcTab parent) {
			super(parent);

			mCircleView = (SdcTabView) parent.findViewById(R.id.tabIcon);
			mAppCompatTextView = (AppCompatTextView) parent.findViewById(R.id.tabTitle);
			mSdcRecycleTab = parent;
		}

		public SdcTab getSdcRecycleTab() {
			return mSdcRecycleTab;
		}
	}

	public class TabAdapter extends RecyclerView.Adapter<TabViewHolder> {

		@Override
		public int getItemViewType(int position) {
			return (mDashboardDomains.get(position) == EMPTY_DOMAIN) ? TYPE_SPACE : TYPE_TAB;
		}

		@Override
		public TabViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			// The adapter must be attached to an SdcTabLayout, whose sizes drive the layout below.
			final SdcTabLayout sdcRecyclerView = (SdcTabLayout) parent;
			final SdcTab sdcRecycleTab = (SdcTab) LayoutInflater.from(parent.getContext()).inflate(
					R.layout.tabitem_layout, parent, false);
			ImageView circleView = (ImageView) sdcRecycleTab.findViewById(R.id.tabIcon);

			RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) sdcRecycleTab.getLayoutParams();
			params.height = sdcRecyclerView.getChildHeight();
			if (viewType == TYPE_SPACE) {
				final int tabItemWidth = sdcRecyclerView.getChildWidth();
				final int tabItemMargin = sdcRecyclerView.getChildMargin();
				// Spacer width centers the tabs; with child width 100, margin 10, and 5 items, the
				// tabs use 120*3=360, a 600 px strip leaves 600-(360+20)=220, and each spacer is
				// 110.
				final int usedTabsWidth = (tabItemWidth + 2 * tabItemMargin) * (getItemCount() - 2);
				final int availableExtraSpace = sdcRecyclerView.getWidth() - (usedTabsWidth + 2 * tabItemMargin * 1);
				final int spaceWidth = availableExtraSpace / 2;

				params.width = spaceWidth;

				circleView.setVisibility(View.GONE);
				sdcRecycleTab.findViewById(R.id.tabTitle).setVisibility(View.GONE);
				sdcRecycleTab.setBackgroundColor(Color.TRANSPARENT);
				sdcRecycleTab.findViewById(R.id.footer).setBackgroundColor(Color.TRANSPARENT);
			} else if (viewType == TYPE_TAB) {
				params.width = sdcRecyclerView.getChildWidth();

				circleView.setColorFilter(ContextCompat.getColor(MobilebankApplication.getMobilbankApplication(), R.color.menuForegroundColor));
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
					circleView.setElevation(6f);
				}

				// The icon is the tab width minus the icon offset, divided by 1 plus the scale
				// factor; width 100, offset 20 and factor 0.25 give 80/1.25 = a 64 px square.
				float currentScaleFactor = 1 + sdcRecyclerView.getScaleFactor();
				float currentPercentageScaleFactor = 100 * currentScaleFactor;
				final float widthWithoutIcon = (float) params.width - sdcRecyclerView.getChildIconOffsetWidth();
				final float currentWidthWithoutIcons = widthWithoutIcon / currentPercentageScaleFactor * 100;
				int currentSize = (int) currentWidthWithoutIcons;
				ViewGroup.LayoutParams iconParams = circleView.getLayoutParams();
				iconParams.width = currentSize;
				iconParams.height = currentSize;

				sdcRecycleTab.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The position read here is the adapter position, so it includes the
						// leading spacer.
						sdcRecyclerView.setCurrentTab(((SdcTab) v).getAdapterPosition());
					}
				});

				sdcRecycleTab.setScalingParameters(
						new SdcTab.ScalingParameters(
								sdcRecyclerView.getPointScaleMax(),
								sdcRecyclerView.getScaleRadius(),
								sdcRecyclerView.getScaleFactor())
				);

				sdcRecyclerView.registerTabViewHolder(sdcRecycleTab);
			}

			TabViewHolder tabViewHolder = new TabViewHolder(sdcRecycleTab);

			return tabViewHolder;
		}

		@Override
		public void onBindViewHolder(TabViewHolder holder, int position) {
			final DashboardDomain dashboardDomain = mDashboardDomains.get(position);
			final DomainTab domainTab = dashboardDomain.getDomainTab();
			// Stored on the tab so its click handler can read the position it was bound to.
			holder.getSdcRecycleTab().setAdapterPosition(position);
			// Items without a DomainTab are left blank.
			if (domainTab != null) {
				// Login state is read on every bind, so reused holders follow it.
				boolean loggedIn = MobilebankApplication.getMobilbankApplication().isLoggedIn();
				if (!loggedIn) {
					// Tapping the icon while logged out asks for a login
					holder.mCircleView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							mCallback.onLoginRequested();
						}
					});
				} else {
					// When logged in, the icon drops its listener and stops consuming clicks.
					holder.mCircleView.setOnClickListener(null);
					holder.mCircleView.setClickable(false);
				}
				final AppCompatTextView textView = holder.mAppCompatTextView;
				// A zero resource id means none is set, so the text is not touched.
				if (domainTab.titleResource != 0) {
					textView.setText(domainTab.titleResource);
				}
				final SdcTabView sdcTabView = holder.mCircleView;
				if (domainTab.iconResource != 0) {
					Glide.with(holder.mCircleView.getContext()).load(domainTab.iconResource).fitCenter().into(holder.mCircleView);
					final int batchCount = dashboardDomain.getBatchCount();
					// A count of zero or less passes null instead of a number.
					final String batchText = batchCount > 0 ? String.valueOf(batchCount) : null;
					sdcTabView.setBatchText(batchText);
				}
			}
		}

		@Override
		public int getItemCount() {
			// Counts every list entry, including the two spacers.
			return mDashboardDomains != null ? mDashboardDomains.size() : null;
		}
	}
}
