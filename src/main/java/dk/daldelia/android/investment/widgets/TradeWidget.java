/*
 * Offers buy and sell shortcuts for securities as a dashboard widget. It inflates a trade layout
 * with no title, header or footer menu, then wires the buy button to the security search screen
 * and the sell button to the sell overview. The same two destinations are also exposed as widget
 * actions. The widget is offered only when the investment section of the service configuration
 * reports trading as enabled.
 */
package dk.daldelia.android.investment.widgets;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import dk.daldelia.android.investment.R;
import dk.daldelia.android.investment.search.SecuritySearchActivity;
import dk.daldelia.android.investment.trade.SecuritySellOverviewActivity;
import dk.daldelia.android.model.login.ServiceConfiguration;
import dk.daldelia.android.model.miscellanious.Overview;
import dk.daldelia.android.model.miscellanious.WidgetAction;
import dk.daldelia.android.model.miscellanious.WidgetServiceConfigurationModel;
import dk.daldelia.android.widget.AbstractWidget;

import java.util.ArrayList;
import java.util.Map;

public class TradeWidget extends AbstractWidget {

	public TradeWidget(String name, boolean enabled, Map<String, Object> parameters) {
		super(name, enabled, parameters);
	}

	@Override
	protected View onCreateView(ViewGroup container, Bundle savedInstanceState) {

		// Passing false for attachToRoot uses the container only for layout parameters; the
		// inflated view is returned unattached.
		return LayoutInflater.from(getContext()).inflate(R.layout.trade_widget, container, false);

	}

	@Override
	protected CharSequence getTitle() {
		// Together with the zero footer menu id, the missing header and the null menu listener,
		// this leaves the widget showing only its inflated content.
		return null;
	}

	@Override
	protected int getWidgetFooterMenuResourceId() {
		return 0;
	}

	@Override
	protected boolean hasHeaderView() {
		return false;
	}

	@Override
	protected Toolbar.OnMenuItemClickListener getWidgetFooterOnMenuItemClickListener() {
		return null;
	}

	@Override
	public void onWidgetCreated(Bundle savedInstanceState) {
		super.onWidgetCreated(savedInstanceState);
		TextView buy = ((TextView) findViewById(R.id.buttonBuy));
		// Each button is optional, so a layout lacking one still works; that button just gets no
		// click listener.
		if (buy != null) {
			buy.setOnClickListener(new android.view.View.OnClickListener() {
				@Override
				public void onClick(View view) {
					startActivity(SecuritySearchActivity.getLauncherIntent(getContext()));
				}
			});
		}
		TextView sell = ((TextView) findViewById(R.id.buttonSell));
		if (sell != null) {
			sell.setOnClickListener(new android.view.View.OnClickListener() {
				@Override
				public void onClick(View view) {
					startActivity(SecuritySellOverviewActivity.getLauncherIntent(getContext()));
				}
			});
		}
	}

	@Override
	protected boolean isSecure() {
		return false;
	}

	@Override
	public boolean isServiceAvailable(ServiceConfiguration serviceConfiguration) {

		// A missing configuration or investment section yields false, so trading is shown only
		// when it is explicitly enabled.
		if (serviceConfiguration != null && serviceConfiguration.getInvestment() != null) {
			return serviceConfiguration.getInvestment().isTrade();
		}
		return false;
	}

	@Override
	public boolean isWidgetAvailable(WidgetServiceConfigurationModel serviceConfiguration) {
		// Returns true for any configuration, so availability rests on isServiceAvailable alone.
		return true;
	}

	@Override
	public ArrayList<WidgetAction> getWidgetActions(final Context context) {
		// Builds buy first and sell second, and both resolve intents and labels from the passed
		// context rather than the widget's own.
		ArrayList<WidgetAction> res = new ArrayList<WidgetAction>();
		WidgetAction ac = new WidgetAction() {
			@Override
			public Intent getAction() {
				return SecuritySearchActivity.getLauncherIntent(context);
			}

			@Override
			public CharSequence getlabel() {
				return context.getResources().getString(R.string.investment_action_buy);
			}

			@Override
			public int getOverviewCount(Overview currentOverview) {
				// Both actions return -1 for every overview, whatever it contains.
				return -1;
			}
		};
		res.add(ac);

		WidgetAction ac2 = new WidgetAction() {
			@Override
			public Intent getAction() {
				return SecuritySellOverviewActivity.getLauncherIntent(context);
			}

			@Override
			public CharSequence getlabel() {
				return context.getResources().getString(R.string.investment_action_sell);
			}

			@Override
			public int getOverviewCount(Overview currentOverview) {
				return -1;
			}
		};
		res.add(ac2);
		return res;
	}

}
