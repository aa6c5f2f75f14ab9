package dk.daldelia.android.accounttransaction;

import dk.daldelia.android.accounttransaction.service.SpendingOverviewService;

/**
 * Host configuration read by the movement screens and the spending overview: the country states,
 * whether spending overview is on and whether shared-agreement accounts are shown.
 */
public interface AccountTransactionConfiguration {

    AccountMovementActivity.State getAccountMovementState();

    AbstractAccountMovementListFragment.State getAbstractAccountMovementListFragmentState();

    SpendingOverviewService.State getSpendingOverviewServiceState();

    /**
     * Whether the agreement's service configuration offers spending overview.
     */
    boolean isSpendingOverviewServiceConfigurationEnabled();

    /**
     * Whether spending overview is offered and the user has turned it on.
     */
    boolean isSpendingOverviewEnabled();

    boolean isSharedAgreementsAccount();
}
