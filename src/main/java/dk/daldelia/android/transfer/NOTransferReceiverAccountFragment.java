/*
 * Lists the accounts a transfer can be received into, using the shared wizard account layout and
 * form-style navigation buttons wired to the hosting activity. The accounts taken from the loaded
 * response depend on the account type stored in the arguments. The chosen id is written back into
 * the arguments, so later calls to getSelectedAccountId return it, and is then reported to the
 * listener.
 */
package dk.daldelia.android.transfer;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import dk.daldelia.android.account.WizardAccountFragment;
import dk.daldelia.android.account.model.Account;
import dk.daldelia.android.account.model.AccountsResponse;
import dk.daldelia.android.wizard.NavigationButtonHandling;
import dk.daldelia.android.wizard.OnNavigationListener;

public class NOTransferReceiverAccountFragment extends AbstractTransferReceiverAccountFragment {

    /**
     * Prefixed with the class name so the key cannot clash with the parent's bundle keys.
     */
    private static final String DATA_ACCOUNT_TYPE = NOTransferReceiverAccountFragment.class.getName() + "DATA_ACCOUNT_TYPE";

    /**
     * Without an explicit type, only creditable accounts are listed.
     */
    public static NOTransferReceiverAccountFragment newInstance(String senderAccountNo, String recipientAccountNo) {
        return newInstance(senderAccountNo, recipientAccountNo, WizardAccountFragment.AccountType.credit);
    }

    public static NOTransferReceiverAccountFragment newInstance(String senderAccountNo, String recipientAccountNo, WizardAccountFragment.AccountType creditAccounts) {
        // newBundle takes the recipient number first and the sender number second, the reverse of
        // this method's parameters.
        final Bundle data = newBundle(recipientAccountNo, senderAccountNo);
        data.putSerializable(DATA_ACCOUNT_TYPE, creditAccounts);
        NOTransferReceiverAccountFragment fragment = new NOTransferReceiverAccountFragment();
        fragment.setArguments(data);
        return fragment;
    }

    protected long numericAmount;
    private OnNavigationListener navigationListener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The hosting activity must implement OnNavigationListener, or this cast throws
        // ClassCastException during attach.
        navigationListener = (OnNavigationListener) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.wizard_accounts, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        NavigationButtonHandling.newFormStyle(getView(), this, navigationListener);
    }

    @Override
    void accountsLoaded() {
    }

    @Override
    Account[] getAccountsFromResponse(AccountsResponse response) {
        final Bundle arguments = getArguments();
        // credit selects creditable accounts and all selects every account; any other type falls
        // through to debit accounts.
        WizardAccountFragment.AccountType type = (WizardAccountFragment.AccountType) arguments.getSerializable(DATA_ACCOUNT_TYPE);
        switch(type) {
            case credit:
                return response.getAllCreditableAccounts();
            case all:
                return response.getAccounts();
            default:
                return response.getDebetAccounts();
        }
    }

    @Override
    String getSelectedAccountId() {
        return getArguments().getString(DATA_RECIPIENT_ACCOUNT_ID);
    }

    @Override
    void sharedAgreementAccountsLoaded() {
        // Loading is marked finished only once the shared agreement accounts arrive, since
        // accountsLoaded does nothing here.
        loadMoreDone();
    }

    @Override
    void onAccountSelected(Account selectedAccount) {
        // Writing the id into the arguments keeps getSelectedAccountId in step with the latest
        // choice; the listener receives null as its second argument.
        getArguments().putString(DATA_RECIPIENT_ACCOUNT_ID, selectedAccount.getId());
        mListener.onReceiverAccountSelected(selectedAccount.getId(),
                null
        );
    }

    @Override
    String getCreditorName() {
        return null;
    }
}
