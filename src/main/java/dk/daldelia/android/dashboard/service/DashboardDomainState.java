package dk.daldelia.android.dashboard.service;

import dk.daldelia.android.dashboard.model.DashboardDomain;

import java.util.List;

/**
 * The dashboard layout of a bank: its tabs (domains) and the widgets on each.
 */
public interface DashboardDomainState {

    /**
     * The domains of a logged-in user who has no saved dashboard. A new list is returned on each
     * call, as the dashboard changes it.
     */
    List<DashboardDomain> getDefaultDomains();

    /**
     * The domains shown while nobody is logged in.
     */
    List<DashboardDomain> getUnathorizedDomains();
}
