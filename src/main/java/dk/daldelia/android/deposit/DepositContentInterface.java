package dk.daldelia.android.deposit;

import dk.daldelia.android.deposit.model.DepositContentContainer;

/**
 * Interface that a fragment needs to implement in order for the Activity to know which deposit is currently
 * showing
 */
interface DepositContentInterface {
    /**
     * Return the current deposit for a fragment
     * @return The model of the data for this fragment.
     */
    DepositContentContainer getCurrentDeposit();
}
