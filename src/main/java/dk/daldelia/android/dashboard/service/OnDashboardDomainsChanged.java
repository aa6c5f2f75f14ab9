package dk.daldelia.android.dashboard.service;

/**
 * Told through GenericListener when the dashboard domains were reloaded, e.g. after a change of
 * agreement or language.
 */
public interface OnDashboardDomainsChanged {

    void onDashboardDomainsChanged();
}
