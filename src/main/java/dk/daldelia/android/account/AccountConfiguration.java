/*
 * Supplies the account screens with configurable settings: list-item and service state objects,
 * amount preferences, the default payment account, whether shared agreement accounts are shown,
 * and intents for quick transfers and account movements.
 */
package dk.daldelia.android.account;

import android.content.Context;
import android.content.Intent;

import dk.daldelia.android.account.model.Account;
import dk.daldelia.android.account.model.AccountImpl;
import dk.daldelia.android.account.service.AccountService;

public interface AccountConfiguration {

    AccountListWidget.State getAccountListWidgetState();

    AmountPreferences getAmountPreferences();

    String getDefaultPaymentAccountId();

    AccountService.State getAccountServiceState();

    boolean isSharedAgreementsAccount();

    String getPreferredAgreementEntityKey();

    Intent getQuickTransferIntent(Context context, Account sourceAccount, Account destination);

    Intent getAccountMovementIntent(Context context, AccountImpl account, int groupIndex);
}
