package dk.daldelia.android.integration;

/**
 * Told through {@link GenericListener} when the user has renamed an account.
 */
public interface OnAccountNameChanged {

    void onAccountNameChanged();
}
