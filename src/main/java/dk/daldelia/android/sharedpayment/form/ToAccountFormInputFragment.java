/*
 * Edits the receiving account number using a custom numeric keypad, a list of known accounts and
 * creditors, and copy and paste from a context menu. Digits, deletions and list picks all change
 * the inner text of the account field. Each change is trimmed to the bank's account length,
 * reported to the listener, and then changed() reformats the display and enables or disables the
 * keys. A chosen creditor's name is kept alongside the number and cleared whenever the user edits
 * the digits. OK reports the typed number, and Cancel reports the original number from the
 * arguments before cancelling.
 */
package dk.daldelia.android.sharedpayment.form;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import dk.daldelia.android.AbstractResponseListener;
import dk.daldelia.android.account.model.Account;
import dk.daldelia.android.account.model.AccountImpl;
import dk.daldelia.android.keyboard.NumericKeyboard;
import dk.daldelia.android.keyboard.OnNumberPressedListenerHelper;
import dk.daldelia.android.sharedpayment.R;
import dk.daldelia.android.sharedpayment.TransferService;
import dk.daldelia.android.sharedpayment.model.AccountCreditor;
import dk.daldelia.android.sharedpayment.model.CreditorListTransfer;
import dk.daldelia.android.ui.AccountNumberCopyPasteTextView;
import dk.daldelia.android.ui.TextViewWithCopyPaste;

public class ToAccountFormInputFragment extends AbstractToAccountFormInputFragment
{
    /**
     * Holds the name of the creditor whose account is in the field, or null when the number was
     * typed or picked from ordinary accounts.
     */
    private static final String DATA_CREDITOR_NAME = AbstractToAccountFormInputFragment.class.getName() + "DATA_CREDITOR_NAME";
    private AccountNumberCopyPasteTextView mAccountTextView;
    private NumericKeyboard mKeyboard = null;
    private String mCreditorName;

    private final TextViewWithCopyPaste.OnInnerTextChangedListener mOnInnerTextChangedListener = new TextViewWithCopyPaste.OnInnerTextChangedListener() {
        @Override
        public void textPasted(String string) {
        }

        @Override
        public void textChanged(String string) {
            // Text longer than the account length is cut to that length. The one exception is text
            // exactly one character over that contains a ".", which is kept. With a length of 14,
            // a 15-character string with "." is kept, one without "." is cut to 14, and a
            // 16-character string is always cut.
            if (string.length() > getMaxLength() && !(string.length() - getMaxLength() == 1 && string.contains("."))) {
                string = string.substring(0, getMaxLength());
            }
            mAccountTextView.updateInnerText(string);
            mAccountTextView.updateTextView();
            // The listener is told of every change, including those from typing, deleting and
            // pasting, before the display and keys are refreshed.
            getListener().onToAccountChanged(string);
            changed();
        }
    };

    public static ToAccountFormInputFragment newInstance(String valueFromDomain, String oppositeSideAccountId, String creditorName) {
        final Bundle args = new Bundle();
        // oppositeSideAccountId becomes the initial receiver number shown in the field, and
        // valueFromDomain is stored as the sender account.
        args.putString(DATA_RECEIVER_ACCOUNT_NO, oppositeSideAccountId);
        args.putString(DATA_SENDER_ACCOUNT_NO, valueFromDomain);
        args.putString(DATA_CREDITOR_NAME, creditorName);
        final ToAccountFormInputFragment fragment = new ToAccountFormInputFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(android.view.LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.toaccount_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The name is read only when the field is still null, and saved state takes precedence
        // over the arguments.
        if (mCreditorName == null) {
            mCreditorName = (savedInstanceState != null ? savedInstanceState : getArguments()).getString(DATA_CREDITOR_NAME);
        }
        mAccountTextView = getView().findViewById(R.id.account);
        mAccountTextView.setOnInnerTextChangedListener(mOnInnerTextChangedListener);

        //A click toggles the keyboard; copy and paste is done using the context menu.
        mAccountTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mKeyboard is assigned further down, but it is set before any click can arrive.
                if (mKeyboard.getVisibility() == View.VISIBLE) {
                    hideKeyboard();
                } else {
                    showKeyboard();
                }
            }
        });
        registerForContextMenu(mAccountTextView);

        mKeyboard = getView().findViewById(R.id.numericKeyboard);
        mKeyboard.setListener(new NumericPadListener());

        configureOKButton();
        configureCancelButton();
        configureDeleteButton();


        getView().findViewById(R.id.expand).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mKeyboard.getVisibility() == View.VISIBLE) {
                    hideKeyboard();
                } else {
                    showKeyboard();
                }
            }
        });

        //Select best source of initial input value
        Bundle sourceForInitialValue = savedInstanceState == null ? getArguments() : savedInstanceState;

        // An empty or missing value leaves the field as it is, and changed() still runs below so
        // the keys and OK button match.
        String initialValue = sourceForInitialValue.getString(DATA_RECEIVER_ACCOUNT_NO);
        if (!TextUtils.isEmpty(initialValue)) {
            mAccountTextView.setInnerText(initialValue);
        }

        changed();
    }

    private void changed() {
        // Digit keys stay enabled while the number is shorter than the full account length.
        mKeyboard.enableNumericKeys(mAccountTextView.getInnerText().length() < getBankConfiguration().getAccountIdFormatter().getLength());
        // OK needs at least the registration number length plus the minimum account number length,
        // e.g. 4 + 1 means 5 digits.
        mKeyboard.getPrimaryButton().setEnabled(mAccountTextView.getInnerText().length() >= getBankConfiguration().getAccountIdFormatter().getRegNoLength() + getBankConfiguration().getAccountIdFormatter().getMinimumAccountNoLength());
        mAccountTextView.setText(getBankConfiguration().getAccountIdFormatter().formatAccount(mAccountTextView.getInnerText()));

        // Refreshing the adapter lets the account list respond to the new number.
        getAccountAdapter().notifyDataSetChanged();
    }

    private void showKeyboard() {
        ((ImageButton) getView().findViewById(R.id.expand)).setImageResource(R.drawable.ic_navigation_expand);
        mKeyboard.setVisibility(View.VISIBLE);
    }

    private void hideKeyboard() {
        ((ImageButton) getView().findViewById(R.id.expand)).setImageResource(R.drawable.ic_navigation_collapse);
        mKeyboard.setVisibility(View.GONE);
    }

    private void configureOKButton() {
        mKeyboard.getPrimaryButton().setText(R.string.app_ok_action);
        mKeyboard.getPrimaryButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                // The raw inner text is reported unformatted, together with the current creditor
                // name.
                String accountNo = mAccountTextView.getInnerText();

                AccountImpl account = new AccountImpl();
                account.setId(accountNo);
                getListener().onToAccountSelected(account.getId(),mCreditorName);
            }
        });
    }

    private void configureCancelButton() {
        mKeyboard.getSecondaryButton().setText(R.string.app_cancel_action);
        mKeyboard.getSecondaryButton().setEnabled(true);
        mKeyboard.getSecondaryButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                // Cancel restores the receiver number given to newInstance, reports it as
                // selected, and only then signals cancellation.
                String accountNo = (String) getArguments().getSerializable(DATA_RECEIVER_ACCOUNT_NO);
                AccountImpl account = new AccountImpl();
                account.setId(accountNo);
                getListener().onToAccountSelected(account.getId(),mCreditorName);
                getListener().onCancelled();
            }
        });
    }

    private void configureDeleteButton() {
        getView().findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Editing the digits means the number no longer matches a chosen creditor, so the
                // name is dropped.
                mCreditorName = null;
                mAccountTextView.deleteChar();
            }
        });
        getView().findViewById(R.id.delete).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                mCreditorName = null;
                mAccountTextView.deleteAll();
                return true;
            }
        });
    }


    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // This saved name is read back in onActivityCreated when the field is null.
        outState.putString(DATA_CREDITOR_NAME, mCreditorName);
    }

    @Override
    String getmCreditorName() {
        return mCreditorName;
    }

    @Override
    String getSelectedAccountId() {
        // Returns null until onActivityCreated has found the account field. After that the inner
        // text is converted to the format used for the API.
        return mAccountTextView == null ? null : getBankConfiguration().getAccountIdFormatter().formatAccountIdForApi(mAccountTextView.getInnerText());
    }

    @Override
    void accountsLoaded() {
        // With no accounts to choose from, the keypad is opened so the number can be typed.
        if(getAccountAdapter().getListItems().size()==0) {
            showKeyboard();
        }
    }

    @Override
    void sharedAgreementAccountsLoaded() {
        // Creditors are fetched only once. After that this call just hides the load-more
        // indicator.
        if(!creditorsLoaded()){
            loadCreditors();
        } else {
            hideLoadmore();
        }
    }

    private void loadCreditors(){
        // Returns early while a load is already running, so repeated calls do not start duplicate
        // requests.
        if(isLoadmoreRunning())return;

        showLoadmore(R.string.account_loadCreditors_label);
        TransferService.getCreditorTransferList(new AbstractResponseListener<CreditorListTransfer[]>(this) {
            @Override
            public void success(CreditorListTransfer[] sharedAccountCreditors) {
                setCreditors(sharedAccountCreditors);
            }

            @Override
            public void done() {
                // done() hides the indicator that was shown before the request started.
                super.done();
                hideLoadmore();
            }
        });
    }

    @Override
    void onAccountSelected(Account account) {
        if (account instanceof AccountCreditor) {
            // Picking the creditor that is already selected does not notify the listener again.
            // The assignment inside the call updates mCreditorName at the same moment it is
            // reported.
            if(!account.getOwnName().equals(mCreditorName)) {
                getListener().onToAccountSelected(account.getId(), mCreditorName = account.getOwnName());
            }
        } else {
            // A plain account always notifies the listener and clears any creditor name.
            getListener().onToAccountSelected(account.getId(), mCreditorName = null);
        }
        mAccountTextView.setInnerText(account.getId());
    }


    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Records which view opened the menu, so onContextItemSelected acts only for this
        // fragment's account field.
        sObjectWithCopyPaste = mAccountTextView;
        menu.add(Menu.FIRST, R.id.action_copy, 0, R.string.app_copy_action);
        menu.add(Menu.FIRST, R.id.action_paste, 0, R.string.app_paste_action);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The match is made by hashCode. A menu item for any other view falls through to the
        // default handling.
        if (sObjectWithCopyPaste != null && mAccountTextView != null && sObjectWithCopyPaste.hashCode() == mAccountTextView.hashCode()) {
            if (mAccountTextView != null) {
                return mAccountTextView.handleAction(item.getItemId());
            }
        }
        return super.onContextItemSelected(item);
    }

    private int getMaxLength() {
        // The bank's full account length, used both to trim input and to enable the digit keys.
        return getBankConfiguration().getAccountIdFormatter().getLength();
    }

    private class NumericPadListener extends OnNumberPressedListenerHelper {
        @Override
        public void onNumericPressed(int digit, String valueBeforePress, String symbol) {
            // A typed digit drops the creditor name, just as the delete button does, and is then
            // appended to the field.
            mCreditorName = null;
            mAccountTextView.addText(String.valueOf(digit));
        }
    }
}
