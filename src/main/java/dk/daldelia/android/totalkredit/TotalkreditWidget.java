/*
 * Supplies a widget whose only content is a button that opens the mortgage loan list in
 * TotalkreditActivity. The base-class hooks are answered with constants, so the widget has no
 * header view, a null title and no footer menu. Its availability follows two flags: isTotalkredit
 * on the service configuration and isTotalkreditLoans on the widget configuration.
 * getWidgetActions offers the same launch as a single labelled action.
 */
package dk.daldelia.android.totalkredit;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import dk.daldelia.android.model.login.ServiceConfiguration;
import dk.daldelia.android.model.miscellanious.Overview;
import dk.daldelia.android.model.miscellanious.WidgetAction;
import dk.daldelia.android.model.miscellanious.WidgetServiceConfigurationModel;
import dk.daldelia.android.widget.AbstractWidget;

import java.util.ArrayList;
import java.util.Map;

public class TotalkreditWidget extends AbstractWidget {

    public TotalkreditWidget(String widgetRowId, boolean isExpandable, Map<String, Object> properties) {
        super(widgetRowId, isExpandable, properties);
    }

    @Override
    protected boolean isSecure() {
        return false;
    }

    @Override
    protected boolean hasHeaderView() {
        return false;
    }

    @Override
    protected CharSequence getTitle() {
        return null;
    }

    @Override
    protected int getWidgetFooterMenuResourceId() {
        // Returns 0 rather than a menu resource, paired with the null click listener below.
        return 0;
    }

    @Override
    protected Toolbar.OnMenuItemClickListener getWidgetFooterOnMenuItemClickListener() {
        return null;
    }

    @Override
    protected View onCreateView(final ViewGroup container, final Bundle savedInstanceState) {
        return LayoutInflater.from(getContext()).inflate(R.layout.totalkredit_widget, container, false);
    }

    @Override
    public void onWidgetCreated(final Bundle savedInstanceState) {
        super.onWidgetCreated(savedInstanceState);
        // The view with id buttonTotalKredit is cast to TextView, and clicking it starts the loan
        // list using the widget's context.
        TextView totalkreditWidgetHeader = (TextView) findViewById(R.id.buttonTotalKredit);
        totalkreditWidgetHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                startActivity(TotalkreditActivity.getLauncherIntent(getContext()));
            }
        });
    }

    @Override
    public boolean isServiceAvailable(final ServiceConfiguration serviceConfiguration) {
        return serviceConfiguration.isTotalkredit();
    }

    @Override
    public boolean isWidgetAvailable(final WidgetServiceConfigurationModel widgetServiceConfiguration) {
        return widgetServiceConfiguration.isTotalkreditLoans();
    }

    @Override
    public ArrayList<WidgetAction> getWidgetActions(final Context context) {
        // Builds a new list on each call, holding exactly one action; the anonymous action keeps
        // the passed context for its intent and its label.
        ArrayList<WidgetAction> actions = new ArrayList<>();
        actions.add(new WidgetAction() {
            @Override
            public Intent getAction() {
                return TotalkreditActivity.getLauncherIntent(context);
            }

            @Override
            public CharSequence getlabel() {
                return context.getResources().getString(R.string.totalkredit_title);
            }

            @Override
            public int getOverviewCount(final Overview overview) {
                // A fixed -1 for every overview passed in; the value never depends on loan data.
                return -1;
            }
        });
        return actions;
    }
}
