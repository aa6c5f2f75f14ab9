/*
 * Dashboard widget with a button that opens the orders screen and a badge for the number of active
 * orders; it has no title, header view or footer menu. It asks the base class for the overview on
 * creation and on refresh. When the overview arrives, the active order count goes both to the base
 * class's counter and to the badge.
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
import dk.daldelia.android.investment.trade.OrdersActivity;
import dk.daldelia.android.model.login.ServiceConfiguration;
import dk.daldelia.android.model.miscellanious.Overview;
import dk.daldelia.android.model.miscellanious.WidgetAction;
import dk.daldelia.android.model.miscellanious.WidgetServiceConfigurationModel;
import dk.daldelia.android.widget.AbstractWidget;
import dk.daldelia.android.widget.CounterBatchDrawable;

import java.util.ArrayList;
import java.util.Map;

public class OrdersWidget extends AbstractWidget {

    public OrdersWidget(String name, boolean isEnabled, Map<String, Object> settings) {
        super(name, isEnabled, settings);
    }
    @Override
    protected View onCreateView(ViewGroup container, Bundle savedInstanceState) {
        return LayoutInflater.from(getContext()).inflate(R.layout.orders_widget, container, false);
    }
    @Override
    public void onWidgetCreated(Bundle savedInstanceState) {
        super.onWidgetCreated(savedInstanceState);

        TextView textViewBrowse = (TextView) findViewById(R.id.buttonOrders);
        // The button may be missing from the layout, in which case no click handler is set.
        if (textViewBrowse != null) {
            textViewBrowse.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(OrdersActivity.getLauncherIntent(getContext()));
                }
            });
        }
        loadOverView();
    }

    @Override
    public boolean isServiceAvailable(ServiceConfiguration config) {return config != null && config.getInvestment() != null ? config.getInvestment().isOrderBook() : false;}

    @Override
    public void onRefresh() { loadOverView(); }

    @Override
    protected CharSequence getTitle() {
        return null;
    }

    @Override
    protected int getWidgetFooterMenuResourceId() {return 0;}

    @Override
    protected Toolbar.OnMenuItemClickListener getWidgetFooterOnMenuItemClickListener() {return null;}

    @Override
    public ArrayList<WidgetAction> getWidgetActions(final Context context) {
        ArrayList<WidgetAction> actions = new ArrayList<>();
        actions.add( new WidgetAction(){
            @Override
            public int getOverviewCount(Overview overview) {return overview.getInvestmentActiveOrderCount();}
            @Override
            public Intent getAction() {return OrdersActivity.getLauncherIntent(context);}
            @Override
            public CharSequence getlabel() {return context.getResources().getString(R.string.investment_widget_order_header);}
        });
        return actions;
    }

    @Override
    protected boolean hasHeaderView() { return false;  }

    @Override
    protected boolean isSecure() {return false;}

    @Override
    public boolean isWidgetAvailable(WidgetServiceConfigurationModel configuration) {return true;}

    @Override
    protected void onOverViewLoaded(Overview result) {
        // The base handling of the overview runs before the counter and badge are updated.
        super.onOverViewLoaded(result);
        onCounterBatchChanged(result.getInvestmentActiveOrderCount());
        setCounterBadge(result.getInvestmentActiveOrderCount());
    }

    /**
     * Shows the badge, with the count drawn as text, for any count above zero and hides it for
     * zero or below; for example, 3 shows "3" and 0 hides the badge. A missing badge view leaves
     * nothing to update.
     */
    private void setCounterBadge(int count) {
        View counterBadge = findViewById(R.id.counterBadge);
        if (count>0) {
            if (counterBadge != null) {
                counterBadge.setVisibility(View.VISIBLE);
                counterBadge.setBackground(new CounterBatchDrawable(getContext(), String.valueOf(count), 8));
            }
        } else if (counterBadge != null) {
            counterBadge.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean isOverviewChangedListener() {return true;}

}
