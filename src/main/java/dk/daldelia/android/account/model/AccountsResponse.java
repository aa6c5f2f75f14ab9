/*
 * Is itself the list of AccountImpl elements, with views derived from them. sortList reorders the
 * elements in place by the id order held in AccountService. The debit, credit, loan and combined
 * creditable arrays are filtered from the elements on their first request and then kept in fields,
 * so each array reflects the list as it stood at that first call. Calling sortList before these
 * getters gives arrays in the sorted order.
 */
package dk.daldelia.android.account.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import dk.daldelia.android.account.service.AccountService;
import dk.daldelia.android.model.RestApiModel;

import java.util.ArrayList;
import java.util.List;

public class AccountsResponse extends ArrayList<AccountImpl> implements RestApiModel {

    private static final long serialVersionUID = 1L;

    private AccountImpl[] debetAccounts = null;
    private AccountImpl[] creditAccounts = null;
    private AccountImpl[] loans = null;
    private AccountImpl[] allCreditableAccounts = null;

    /**
     * Example: elements [A, B, C] with order [C, A] move C and then A into the new list and leave
     * [B], which is appended after them to give [C, A, B]. Ids in the order that match no element
     * are skipped, and a null order leaves the list unchanged.
     */
    public void sortList() {
        AccountsResponse responseListSorted = new AccountsResponse();
        ArrayList<String> accountListOrder = AccountService.getAccountListOrder();
        if (accountListOrder != null) {
            for (String accountID : accountListOrder) {
                for(int k = 0; k < size(); k++) {
                    if (get(k).getId().equals(accountID)) {
                        responseListSorted.add(get(k));
                        // Removing the match at once keeps it from matching again and leaves only
                        // the unmatched elements for the step that appends the rest.
                        remove(k);
                        break;
                    }
                }
            }
            if (size() > 0) { // in case of additional newly added accounts the rest will be placed after sorted ones
                responseListSorted.addAll(this);
                // Empties this list before the sorted elements are copied back, so no element
                // appears twice.
                removeAll(this);
            }
            addAll(responseListSorted);    
        }
    }

    /**
     * Synchronized, like getLoans, so two threads making the first call at the same time do not
     * both build the cached array.
     */
    public synchronized AccountImpl[] getDebetAccounts() {
        if (debetAccounts == null) {
            final List<Account> debetAccountsList = new ArrayList<Account>();
            for (Account a : this) {
                if (a.isDebetAccount()) {
                    debetAccountsList.add(a);
                }
            }
            debetAccounts = debetAccountsList.toArray(new AccountImpl[debetAccountsList.size()]);
        }
        return debetAccounts;
    }

    @JsonIgnore
    public AccountImpl[] getAllCreditableAccounts() {
        if (allCreditableAccounts == null) {
            // Credit accounts come first, then loans, and an account flagged as both appears
            // twice. For 2 credit accounts and 1 loan the result has length 3.
            allCreditableAccounts = joinAccount(getCreditAccounts(), getLoans());
        }
        return allCreditableAccounts;
    }

    public AccountImpl[] getCreditAccounts() {
        if (creditAccounts == null) {
            final List<Account> creditAccountsList = new ArrayList<Account>();
            for (Account a : this) {
                if (a.isCreditAccount()) {
                    creditAccountsList.add(a);
                }
            }
            creditAccounts = creditAccountsList.toArray(new AccountImpl[creditAccountsList.size()]);
        }
        return creditAccounts;
    }
    
    public AccountImpl[] getAccounts() {
        return toArray(new AccountImpl[size()]);
    }

    public synchronized AccountImpl[] getLoans() {
        if (loans == null) {
            final List<Account> loansList = new ArrayList<Account>();
            for (Account a : this) {
                if (a.isLoan()) {
                    loansList.add(a);
                }
            }
            loans = loansList.toArray(new AccountImpl[loansList.size()]);
        }
        return loans;
    }

    @JsonIgnore
    private AccountImpl[] joinAccount(AccountImpl[]... accountArr) {
        AccountImpl[] joinedAccount = new AccountImpl[getTotalLength(accountArr)];
        int k = 0;
        for (AccountImpl[] accounts : accountArr) {
            if (accounts != null) {
                for (AccountImpl a : accounts) {
                    joinedAccount[k++] = a;
                }
            }
        }
        return joinedAccount;
    }

    @JsonIgnore
    private int getTotalLength(AccountImpl[]... accountArr) {
        int totalLength = 0;
        for (AccountImpl[] accounts : accountArr) {
            if (accounts != null) {
                totalLength += accounts.length;
            }
        }
        return totalLength;
    }

}
