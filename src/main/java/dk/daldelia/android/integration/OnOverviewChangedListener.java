package dk.daldelia.android.integration;

/**
 * Notified through GenericListener when the cached overview has been reset.
 */
public interface OnOverviewChangedListener {

    void overviewChanged();
}
