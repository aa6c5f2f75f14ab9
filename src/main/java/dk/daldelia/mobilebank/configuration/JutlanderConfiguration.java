package dk.daldelia.mobilebank.configuration;

import android.content.Context;

import dk.daldelia.android.dashboard.service.DashboardDomainState;
import dk.daldelia.android.dashboard.service.DashboardDomainStateJutlander;

/**
 * Configuration of the Jutlander bank (bank id 9217): the Danish configuration with the bank's own
 * dashboard, whose tabs embed the bank's web views.
 */
public class JutlanderConfiguration extends DanishBaseConfiguration {

    private final DashboardDomainState dashboardDomainState = new DashboardDomainStateJutlander();

    public JutlanderConfiguration(Context context) throws Exception {
        super(context);
    }

    @Override
    public DashboardDomainState getDashboardDomainState() {
        return dashboardDomainState;
    }
}
