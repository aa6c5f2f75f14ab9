/*
 * Account movement list fragment that allows reservations to be requested once per instance:
 * requestReservations returns true and sets the inherited reservationsRequested flag on the first
 * call, and false on every later call.
 */
package dk.daldelia.android.accounttransaction;

import dk.daldelia.android.account.model.Account;

public class DKAccountMovementListFragment extends AbstractAccountMovementListFragment {
    public static AbstractAccountMovementListFragment newInstance(Account account, boolean refresh,
                                                                  boolean movements) {
        AbstractAccountMovementListFragment f = new DKAccountMovementListFragment();
        f.setArguments(createInitialArgsBundle(account, refresh, movements));
        return f;
    }

    @Override
    protected boolean requestReservations() {
        if (reservationsRequested) {
            return false;
        }

        reservationsRequested = true;
        return true;
    }
}
