/*
 * Shows a dashboard widget that lists up to three custody deposits with their total value, and
 * opens the full overview or a single deposit's screen on tap. The overview model is the shared
 * state: it comes from saved instance state, from CustodyService, or stays null, and
 * onCustodyOverviewLoaded renders it either as the list or as the empty view. Loads go through
 * loadCustodyOverview, which is guarded by the widget's running flag. A cache-reset notification
 * from CustodyService only sets a flag, and the reload waits until onResume, while refresh reloads
 * with the backend cache cleared.
 */
package dk.daldelia.android.investment.widgets;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import dk.daldelia.android.MobilebankApplication;
import dk.daldelia.android.MobilebankConfiguration;
import dk.daldelia.android.investment.R;
import dk.daldelia.android.investment.custody.CustodyActivity;
import dk.daldelia.android.investment.custody.CustodyOverviewActivity;
import dk.daldelia.android.investment.helper.ColorHelper;
import dk.daldelia.android.investment.integration.CustodyService;
import dk.daldelia.android.investment.model.CustodyDetailsModel;
import dk.daldelia.android.investment.model.CustodyOverviewModel;
import dk.daldelia.android.model.login.ServiceConfiguration;
import dk.daldelia.android.model.miscellanious.Overview;
import dk.daldelia.android.model.miscellanious.WidgetAction;
import dk.daldelia.android.model.miscellanious.WidgetServiceConfigurationModel;
import dk.daldelia.android.ui.ListItemModel;
import dk.daldelia.android.ui.StyledText;
import dk.daldelia.android.widget.AbstractWidget;
import dk.daldelia.android.widget.AbstractWidgetListAdapter;
import dk.daldelia.android.widget.WidgetList;
import dk.daldelia.android.widget.WidgetListAdapterTwoRows;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CustodyWidget extends AbstractWidget implements CustodyService.OnCustodyOverviewCacheReset {
	private static final String DATA_OVERVIEW = CustodyWidget.class.getName() + ".DATA_OVERVIEW";
	private MenuItem mMenuItemFullscreen;
	private WidgetList mWidgetList;
	private CustodyOverviewModel custodyOverviewModel;
	private List<CustodyListItem> mCustodyListItems;
	/**
	 * Cap on how many deposits the widget lists; the rest are reachable through the show-all
	 * action.
	 */
	private static final int CUSTODY_LIST_SIZE_STATE_WIDGET = 3;
	/**
	 * Set by the cache-reset callback and consumed by onResume, so a reset while the widget is in
	 * the background triggers one reload on return.
	 */
	private boolean reloadCustodyOverview = false;

	public CustodyWidget(String action, boolean trusted, Map<String, Object> params) {
		super(action, trusted, params);
	}

	@Override
	protected View onCreateView(ViewGroup container, Bundle savedInstanceState) {
		return LayoutInflater.from(getContext()).inflate(R.layout.custody_list_widget, container, false);
	}

	@Override
	public void onWidgetCreated(Bundle savedInstanceState) {
		super.onWidgetCreated(savedInstanceState);
		mMenuItemFullscreen = getWidgetToolbar().getMenu().findItem(R.id.action_show_all);
		// Disable until custody overview is loaded
		if (mMenuItemFullscreen != null) {
			mMenuItemFullscreen.setEnabled(false);
		}
		mWidgetList = (WidgetList) findViewById(R.id.custodyWidgetListView);

		// A restored model skips the network call, for example after a configuration change.
		if (savedInstanceState != null) {
			custodyOverviewModel = (CustodyOverviewModel) savedInstanceState.getSerializable(DATA_OVERVIEW);
		}
		// Without an investment deposit service the model stays null, and onCustodyOverviewLoaded
		// shows the empty state instead of loading.
		if (custodyOverviewModel == null && hasDepositService()) {
			loadCustodyOverview(false);
		} else {
			onCustodyOverviewLoaded();
		}
		// Registered here and unregistered in onDestroy so the service stops calling back into a
		// destroyed widget.
		CustodyService.registerOnCustodyOverviewResetListener(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		CustodyService.unregisterOnCustodyOverviewResetListener(this);
	}

	@Override
	public void onSaveWidgetInstanceState(Bundle outState) {
		super.onSaveWidgetInstanceState(outState);
		// The model may be null here; restoring null leads back to either a load or the empty
		// state.
		outState.putSerializable(DATA_OVERVIEW, custodyOverviewModel);
	}

	@Override
	protected CharSequence getTitle() {
		return getResources().getString(getTitleResourceId());
	}

	private int getTitleResourceId() {
		return R.string.investment_custody_header;
	}

	@Override
	public boolean isWidgetAvailable(WidgetServiceConfigurationModel widgetServiceConfigurationModel) {
		return widgetServiceConfigurationModel.isCustody();
	}

	@Override
	protected boolean hasFooterToolbar() {
		return super.hasFooterToolbar();
	}

	@Override
	protected int getWidgetFooterMenuResourceId() {
		return R.menu.custody_list_widget_menu;
	}

	@Override
	protected Toolbar.OnMenuItemClickListener getWidgetFooterOnMenuItemClickListener() {
		return new Toolbar.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				if (item.getItemId() == R.id.action_show_all) {
					startActivity(CustodyOverviewActivity.getLauncherIntent(getContext()));
				}
				return false;
			}
		};
	}

	private boolean hasDepositService() {
		// Each level is null-checked because the configuration or its investment part may be
		// absent.
		ServiceConfiguration serviceConfiguration = MobilebankConfiguration.getInstance().getServiceConfiguration();
		//If the user has investment and deposits
		return serviceConfiguration != null && serviceConfiguration.getInvestment() != null
				&& serviceConfiguration.getInvestment().isDeposit();
	}

	private void onCustodyOverviewLoaded() {
		View summaryContainer = findViewById(R.id.summaryContainer);
		View divider = findViewById(R.id.custodiesListWidgetDivider);
		View emptyTextView = findViewById(android.R.id.empty);
		// Null and zero deposits both give the empty view and hide the toolbar; the show-all item
		// is not re-enabled on this path.
		if (custodyOverviewModel == null || custodyOverviewModel.getDeposits().length < 1) {
			summaryContainer.setVisibility(View.GONE);
			divider.setVisibility(View.GONE);
			mWidgetList.setVisibility(View.GONE);
			emptyTextView.setVisibility(View.VISIBLE);
			hideToolBar();
		} else {
			emptyTextView.setVisibility(View.GONE);
			summaryContainer.setVisibility(View.VISIBLE);
			divider.setVisibility(View.VISIBLE);
			mWidgetList.setVisibility(View.VISIBLE);
			showToolBar();
			if (mMenuItemFullscreen != null) {
				mMenuItemFullscreen.setEnabled(true);
			}
			//Summary
			TextView summaryLabel = (TextView) findViewById(R.id.summaryLabel);
			summaryLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
			TextView summaryValue = (TextView) findViewById(R.id.summaryValue);
			summaryValue.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
			summaryValue.setText(custodyOverviewModel.getTotalValue().getLocalizedValueWithCurrency());

			// The list is rebuilt on every call, so a reload replaces the items rather than
			// appending to them; for example, five deposits give items for only the first three,
			// in the model's order.
			mCustodyListItems = new ArrayList<>();
			int count = 0;
			for (CustodyDetailsModel custodyModel : custodyOverviewModel.getDeposits()) {
				if (count >= CUSTODY_LIST_SIZE_STATE_WIDGET) {
					break;
				}
				mCustodyListItems.add(CustodyListItem.createCustodyListItem(custodyModel));
				count++;
			}

			WidgetListAdapterTwoRows<CustodyListItem> listAdapterTwoRows = new WidgetListAdapterTwoRows(getContext(), mCustodyListItems);
			listAdapterTwoRows.setOnItemSelectedListener(new AbstractWidgetListAdapter.OnItemSelectedListener<CustodyListItem>() {
				@Override
				public void onItemSelected(View view, CustodyListItem item) {
					// Each item carries its deposit model, which is passed to the detail screen.
					startActivity(CustodyActivity.getLauncherIntent(getContext(), item.domainModel));
				}
			});
			mWidgetList.setWidgetListAdapter(listAdapterTwoRows);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		//If cache is cleared reload custody overview
		if (reloadCustodyOverview) {
			loadCustodyOverview(false);
			reloadCustodyOverview = false;
		}
	}

	private void loadCustodyOverview(final boolean clearBackendCache) {
		// Skips a load while one is in progress; running() marks the start, and the listener's
		// done() ends it by calling the widget's done().
		if (isRunning()) {
			return;
		}
		running();
		CustodyService.getCustodyOverview(new WidgetResponseListener<CustodyOverviewModel>(this,
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								loadCustodyOverview(clearBackendCache);
							}
						}) {
					@Override
					public void success(CustodyOverviewModel response) {
						// Stores the response before rendering, since onCustodyOverviewLoaded
						// reads the field and saved state persists it.
						custodyOverviewModel = response;
						onCustodyOverviewLoaded();
					}

					@Override
					public void done() {
						super.done();
						CustodyWidget.this.done();
					}
				}, clearBackendCache
		);
	}

	@Override
	public void custodyOverviewCacheReset() {
		// Only flags the reload; the actual load happens in onResume.
		reloadCustodyOverview = true;
	}

	@Override
	public void onRefresh() {
		// Refresh asks the service to clear its backend cache, unlike the initial and post-reset
		// loads.
		loadCustodyOverview(true);
	}

	/**
	 * Adapts one deposit to the two-row list layout: bold name and bold value on top, display id
	 * and colored intraday change below, keeping the deposit for navigation.
	 */
	private static class CustodyListItem extends ListItemModel<CustodyDetailsModel> implements Serializable {
		public CustodyListItem(CharSequence labelTopLeft, CharSequence labelTopRight, CharSequence labelBottomLeft, CharSequence labelBottomRight, CustodyDetailsModel domainModel) {
			super(labelTopLeft, labelTopRight, labelBottomLeft, labelBottomRight, domainModel);
		}

		public static CustodyListItem createCustodyListItem(CustodyDetailsModel custodyModel) {
			CharSequence labelTopLeft = new StyledText(custodyModel.getName()).makeBold();
			CharSequence labelTopRight = new StyledText(custodyModel.getDepositValue().getLocalizedValueWithCurrency()).makeBold();
			CharSequence labelBottomLeft = custodyModel.getDisplayId();
			// Stays empty when the deposit has no intraday change or no factor.
			CharSequence labelBottomRight = "";
			if (custodyModel.getIntradayChange() != null && custodyModel.getIntradayChange().getFactor() != null) {
				// Only factors above zero get an explicit plus; for example, 1.5 gives a leading
				// "+", while 0.0 or a negative factor gets none. A NaN factor also fails the <=
				// test and gets a plus.
				String signal = !(custodyModel.getIntradayChange().getFactor().getFactor() <= 0.0) ? "+" : "";
				labelBottomRight = signal +
						custodyModel.getIntradayChange().getFactor().getLocalizedWithPercent();
				// The color is resolved with the application object because this static factory
				// has no widget context.
				int colorRes = ColorHelper.getFactorColor(MobilebankApplication.getMobilbankApplication(), custodyModel.getIntradayChange().getFactor());
				labelBottomRight = new StyledText(labelBottomRight.toString()).setColor(colorRes);
			}
			return new CustodyListItem(labelTopLeft, labelTopRight, labelBottomLeft, labelBottomRight, custodyModel);
		}
	}

	@Override
	public ArrayList<WidgetAction> getWidgetActions(final Context context) {
		ArrayList<WidgetAction> widgetActions = new ArrayList<>();
		widgetActions.add(new WidgetAction() {
			@Override
			public Intent getAction() {
				return CustodyOverviewActivity.getLauncherIntent(context);
			}

			@Override
			public CharSequence getlabel() {
				return context.getResources().getString(getTitleResourceId());
			}

			@Override
			public int getOverviewCount(Overview overview) {
				// Returns -1 for every overview; no count is derived for this action.
				return -1;
			}
		});
		return widgetActions;
	}

	@Override
	protected boolean isSecure() {
		return false;
	}

	@Override
	public boolean isServiceAvailable(ServiceConfiguration serviceConfiguration) {
		return true;
	}
}
