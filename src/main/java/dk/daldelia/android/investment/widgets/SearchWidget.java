/*
 * Dashboard widget with no title, header or footer menu whose only job is to open the security
 * search screen. Both the search text button and the search icon launch SecuritySearchActivity,
 * and each is wired only if the layout contains it. The widget requires markets to be enabled in
 * the widget configuration and securities to be allowed in the investment config.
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
import dk.daldelia.android.model.login.ServiceConfiguration;
import dk.daldelia.android.model.miscellanious.Overview;
import dk.daldelia.android.model.miscellanious.WidgetAction;
import dk.daldelia.android.model.miscellanious.WidgetServiceConfigurationModel;
import dk.daldelia.android.widget.AbstractWidget;

import java.util.ArrayList;
import java.util.Map;

public class SearchWidget extends AbstractWidget {

    public SearchWidget(String name, boolean isEnabled, Map<String, Object> settings) {
        super(name, isEnabled, settings);
    }
    @Override
    protected View onCreateView(ViewGroup container, Bundle savedInstanceState) {
        return LayoutInflater.from(getContext()).inflate(R.layout.search_widget, container, false);
    }
    @Override
    public void onWidgetCreated(Bundle savedInstanceState) {
        super.onWidgetCreated(savedInstanceState);

        // Either view may be absent; each one present opens the same search screen.
        TextView textView = (TextView) findViewById(R.id.buttonSearch);
        if (textView != null) {
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(SecuritySearchActivity.getLauncherIntent(getContext()));
                }
            });
        }

        View searchIcon = findViewById(R.id.iconSearch);
        if (searchIcon != null) {
            searchIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(SecuritySearchActivity.getLauncherIntent(getContext()));
                }
            });
        }
    }

    @Override
    public boolean isServiceAvailable(ServiceConfiguration config) {return config != null && config.getInvestment() != null ? config.getInvestment().isSecurity() : false;}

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
        // Builds one action that opens search, labelled with the search header; its overview count
        // is -1 for any overview.
        ArrayList<WidgetAction> actions = new ArrayList<>();
        actions.add( new WidgetAction(){
            @Override
            public Intent getAction() {return SecuritySearchActivity.getLauncherIntent(context);}
            @Override
            public CharSequence getlabel() {return context.getResources().getString(R.string.investment_widget_search_header);}
            @Override
            public int getOverviewCount(Overview overview) {return -1;}
        });
        return actions;
    }

    @Override
    protected boolean hasHeaderView() { return false;  }

    @Override
    protected boolean isSecure() {return false;}

    /**
     * Reads isMarkeds() directly, so configuration must not be null.
     */
    @Override
    public boolean isWidgetAvailable(WidgetServiceConfigurationModel configuration) {return configuration.isMarkeds();}
}
