/*
 * Lets the user pick a receiving account. The receiver and sender numbers and a
 * WizardAccountFragment.AccountType, credit by default, are stored in the arguments. Accounts are
 * chosen from the response by that type, and the number dialer container is hidden. A selection is
 * written back to the arguments and passed to the listener by id, with null as the second value.
 */
package dk.daldelia.android.sharedpayment.form;

import android.os.Bundle;
import android.view.View;

import dk.daldelia.android.account.WizardAccountFragment;
import dk.daldelia.android.account.model.Account;
import dk.daldelia.android.account.model.AccountImpl;
import dk.daldelia.android.account.model.AccountsResponse;
import dk.daldelia.android.sharedpayment.R;

public class NOToAccountFormInputFragment extends AbstractToAccountFormInputFragment {

  private final static String DATA_ACCOUNT_TYPE = NOToAccountFormInputFragment.class.getName() + "DATA_ACCOUNT_TYPE";

  public static NOToAccountFormInputFragment newInstance(String senderAccountNo, String receiverAccount) {
    return newInstance(senderAccountNo, receiverAccount, WizardAccountFragment.AccountType.credit);
  }

  public static NOToAccountFormInputFragment newInstance(String senderAccountNo, String receiverAccount, WizardAccountFragment.AccountType accountType) {
    Bundle args = new Bundle();
    args.putString(DATA_RECEIVER_ACCOUNT_NO, receiverAccount);
    args.putString(DATA_SENDER_ACCOUNT_NO, senderAccountNo);
    args.putSerializable(DATA_ACCOUNT_TYPE, accountType);

    NOToAccountFormInputFragment fragment = new NOToAccountFormInputFragment();
    fragment.setArguments(args);

    return fragment;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    findViewById(R.id.numberDialerContainer).setVisibility(View.GONE);
  }

  @Override
  AccountImpl[] getAccountsFromResponse(AccountsResponse response) {
    // credit gives all creditable accounts, all gives every account, and any other type gives the
    // debit accounts.
    switch ((WizardAccountFragment.AccountType) getArguments().getSerializable(DATA_ACCOUNT_TYPE)) {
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
    return getArguments().getString(DATA_RECEIVER_ACCOUNT_NO);
  }

  @Override
  void sharedAgreementAccountsLoaded() {
    hideLoadmore();
  }

  @Override
  void accountsLoaded() {
  }

  @Override
  void onAccountSelected(Account account) {
    // Storing the id makes getSelectedAccountId return the new choice on later reads.
    getArguments().putString(DATA_RECEIVER_ACCOUNT_NO, account.getId());
    getListener().onToAccountSelected(account.getId(), null);
  }

  @Override
  String getmCreditorName() {
    // No creditor name is supplied.
    return null;
  }
}
