package dk.daldelia.mobilebank.configuration;

import android.content.Context;

import dk.daldelia.android.dashboard.service.DashboardDomainState;
import dk.daldelia.android.dashboard.service.DashboardDomainStateLaanOgSpar;

/**
 * Configuration of the LaanOgSpar bank (bank id 0400): the Danish configuration with the bank's own
 * dashboard, whose tabs embed the bank's web views.
 */
public class LaanOgSparConfiguration extends DanishBaseConfiguration {

    private final DashboardDomainState dashboardDomainState = new DashboardDomainStateLaanOgSpar();

    public LaanOgSparConfiguration(Context context) throws Exception {
        super(context);
    }

    @Override
    public DashboardDomainState getDashboardDomainState() {
        return dashboardDomainState;
    }
}
