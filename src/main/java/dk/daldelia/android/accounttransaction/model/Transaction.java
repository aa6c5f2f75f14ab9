package dk.daldelia.android.accounttransaction.model;

import java.util.Map;

/**
 * A booked movement on an account.
 */
public interface Transaction extends AccountTransaction {

    /**
     * The movement's key as the server gave it, sent back to ask for details or changes.
     */
    @Override
    Map<String, Object> getEntityKey();

    boolean isReconciled();
}
