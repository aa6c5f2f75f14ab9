/*
 * Movement list whose only change from the base list is when reservations are fetched: never for
 * shared favourite accounts, otherwise at most once per fragment instance.
 */
package dk.daldelia.android.accounttransaction;

import android.os.Bundle;

import dk.daldelia.android.account.model.Account;

/**
 * List of movements ("posteringer") on the account. Reservations are requested
 * once, unless the account is a shared favourite account.
 */
@SuppressWarnings("NullableProblems")
public class NOAccountMovementListFragment extends AbstractAccountMovementListFragment {

    /**
     * Builds the fragment from the argument bundle the base class defines, so all five flags reach
     * it.
     */
    public static AbstractAccountMovementListFragment newInstance(Account account, boolean showSection, boolean shouldFilterList, boolean isPendingTransfersAvailable, boolean shouldFilterBalance) {
        AbstractAccountMovementListFragment fragment = new NOAccountMovementListFragment();
        fragment.setArguments(createInitialArgsBundle(account, showSection, shouldFilterList, isPendingTransfersAvailable, shouldFilterBalance));
        return fragment;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    protected boolean requestReservations() {
        if (isSharedFavouriteAccount()) {
            return false;
        }

        // reservationsRequested is inherited; setting it before returning true makes every later
        // call return false, so a reload does not fetch reservations again.
        if (reservationsRequested) {
            return false;
        }
        reservationsRequested = true;
        return true;
    }
}
