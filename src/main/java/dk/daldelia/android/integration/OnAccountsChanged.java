package dk.daldelia.android.integration;

/**
 * Told through {@link GenericListener} when accounts have been enrolled on the agreement, or when
 * paying a future payment has changed a balance.
 */
public interface OnAccountsChanged {

    void onAccountsChanged();
}
