package dk.daldelia.android.account;

/**
 * Told when the user has saved a new order of the account list.
 */
public interface OnAccountOrderChanged {

    void accountOrderChanged();
}
