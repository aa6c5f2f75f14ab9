package dk.daldelia.android.integration;

/**
 * Told through {@link GenericListener} when accounts have been enrolled on the agreement.
 */
public interface OnAccountsChanged {

    void onAccountsChanged();
}
