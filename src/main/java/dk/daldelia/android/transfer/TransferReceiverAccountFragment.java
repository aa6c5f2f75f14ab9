/*
 * Lets the user type or pick the receiving account for a transfer wizard step. It combines a
 * numeric keyboard, a formatted account text view and an account list supplied by the base class.
 * Digit keys, deletes and list selections all edit the inner digits of the account view. Text
 * changes reported by that view go to the wizard listener and then to changed(), which limits
 * input length, enables the Next button and reformats the display using the bank's account
 * formatter. A creditor name is kept only while the digits come from a creditor picked in the
 * list; typing or deleting clears it. Creditors are fetched after the shared agreement accounts
 * have loaded, unless they are already present.
 */
package dk.daldelia.android.transfer;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import dk.daldelia.android.AbstractResponseListener;
import dk.daldelia.android.account.model.Account;
import dk.daldelia.android.keyboard.NumericKeyboard;
import dk.daldelia.android.keyboard.OnNumberPressedListenerHelper;
import dk.daldelia.android.sharedpayment.TransferService;
import dk.daldelia.android.sharedpayment.model.AccountCreditor;
import dk.daldelia.android.sharedpayment.model.CreditorListTransfer;
import dk.daldelia.android.ui.AccountNumberCopyPasteTextView;
import dk.daldelia.android.ui.TextViewWithCopyPaste;
import dk.daldelia.android.wizard.Mode;
import dk.daldelia.android.wizard.NavigationButtonHandling;
import dk.daldelia.android.wizard.OnNavigationListener;

public class TransferReceiverAccountFragment extends AbstractTransferReceiverAccountFragment {

    /**
     * Keys are prefixed with the fully qualified class name, for example the class name followed
     * by ".Mode", which keeps them apart from other keys in the same bundle.
     */
    private static final String DATA_MODE = TransferReceiverAccountFragment.class.getName()
            + ".Mode";
    private static final String DATA_CREDITOR_NAME = TransferReceiverAccountFragment.class
            .getName()
            + ".CreditorName";
    /**
     * Name of the creditor whose account was picked from the list; null once the digits are edited
     * by hand or a non-creditor account is picked.
     */
    private String creditorName;
    private AccountNumberCopyPasteTextView accountTextView;
    /**
     * Taken from the hosting activity in onAttach, so that activity must implement
     * OnNavigationListener or the cast throws ClassCastException.
     */
    private OnNavigationListener navigationListener;
    /**
     * Null until onActivityCreated, so changed(), showKeyboard() and hideKeyboard() must not run
     * before the view has been wired.
     */
    private NumericKeyboard keyboard = null;

    /**
     * Starts from the base class's bundle of sender and receiver ids and adds the creditor name
     * and the wizard mode under this class's own keys.
     */
    public static TransferReceiverAccountFragment newInstance(final String senderAccountNo,
            final String creditorName,
            final String receiverAccountId,
            final Mode mode) {
        final Bundle bundle = newBundle(senderAccountNo, receiverAccountId);
        bundle.putString(DATA_CREDITOR_NAME, creditorName);
        bundle.putSerializable(DATA_MODE, mode);
        final TransferReceiverAccountFragment f = new TransferReceiverAccountFragment();
        f.setArguments(bundle);
        return f;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.navigationListener = (OnNavigationListener) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The argument is only the starting value. A name already held by this instance is kept
        // when the view is rebuilt, and a recreated instance reads the name saved with it, so the
        // name follows the account text that the view restores.
        creditorName = (savedInstanceState != null ? savedInstanceState : getArguments())
                .getString(DATA_CREDITOR_NAME);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.select_account, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Wires the view once it exists: Next goes on the primary key and OK on the secondary key,
        // tapping the expand button or the account text toggles the keyboard, and the account view
        // gets a context menu. The starting digits are then restored, and changed() runs once so
        // button states and formatting match them.
        super.onActivityCreated(savedInstanceState);

        accountTextView = getView().findViewById(R.id.account);

        keyboard = getView().findViewById(R.id.numericKeyboard);
        keyboard.setListener(new NumericPadListener());
        keyboard.getPrimaryButton().setText(R.string.app_next_action);
        keyboard.getSecondaryButton().setText(R.string.app_ok_action);
        keyboard.getSecondaryButton().setEnabled(true);

        configureDeleteButton();
        final View expandButton = getView().findViewById(R.id.expand);
        expandButton.setOnClickListener((View v) -> {
            if (keyboard.getVisibility() == View.VISIBLE) {
                hideKeyboard();
            } else {
                showKeyboard();
            }
        });
        accountTextView = getView().findViewById(R.id.account);
        registerForContextMenu(accountTextView);
        accountTextView.setOnInnerTextChangedListener(mOnInnerTextChangedListener);

        // With no saved state, the recipient id comes from the arguments, so the receiver passed
        // to newInstance is shown on first display; otherwise the same key is read from the saved
        // state.
        if (savedInstanceState == null) {
            savedInstanceState = getArguments();
        }
        final String recipientAccountId = savedInstanceState.getString(DATA_RECIPIENT_ACCOUNT_ID);
        // A null or empty id leaves the account view as it was inflated.
        if (!TextUtils.isEmpty(recipientAccountId)) {
            accountTextView.setInnerText(recipientAccountId);
        }

        accountTextView.setOnClickListener((View v) -> {
            if (keyboard.getVisibility() == View.VISIBLE) {
                hideKeyboard();
            } else {
                showKeyboard();
            }
        });

        NavigationButtonHandling.newFormStyle(getView(), this, navigationListener);
        changed();
    }

    /**
     * Reads all limits from the bank's account formatter. Example with length 14, reg no length 4
     * and minimum account length 7: digit keys stay enabled while fewer than 14 digits are
     * entered, and Next is enabled from 4 + 7 = 11 digits.
     */
    private void changed() {
        keyboard.enableNumericKeys(accountTextView.getInnerText().length() < getBankConfiguration()
                .getAccountIdFormatter().getLength());
        keyboard.getPrimaryButton()
                .setEnabled(accountTextView.getInnerText().length() >= getBankConfiguration()
                        .getAccountIdFormatter().getRegNoLength()
                        + getBankConfiguration().getAccountIdFormatter()
                        .getMinimumAccountNoLength());
        // The visible text is always regenerated as the formatted form of the raw inner digits, so
        // display and inner text are kept separate.
        accountTextView.setText(getBankConfiguration().getAccountIdFormatter()
                .formatAccount(accountTextView.getInnerText()));
        // The adapter can be null before the base class creates it; when present it is refreshed
        // after every change.
        final AccountAdapter adapter = getAccountAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate of a recreated instance.
        outState.putString(DATA_CREDITOR_NAME, creditorName);
    }

    /**
     * Shows the keyboard and sets the expand icon; hideKeyboard does the reverse, using View.GONE
     * so the hidden keyboard takes no layout space.
     */
    private void showKeyboard() {
        final ImageButton expandButton = getView().findViewById(R.id.expand);
        expandButton.setImageResource(R.drawable.ic_navigation_expand);
        keyboard.setVisibility(View.VISIBLE);
    }

    private void hideKeyboard() {
        final ImageButton expandButton = getView().findViewById(R.id.expand);
        expandButton.setImageResource(R.drawable.ic_navigation_collapse);
        keyboard.setVisibility(View.GONE);
    }

    /**
     * A tap removes one character and a long press clears everything. Both drop creditorName
     * first, because the text no longer belongs to the picked creditor. Returning true consumes
     * the long press, so the tap handler does not also fire.
     */
    private void configureDeleteButton() {
        final View deleteButton = getView().findViewById(R.id.delete);
        deleteButton.setOnClickListener((View v) -> {
            creditorName = null;
            accountTextView.deleteChar();
        });
        deleteButton.setOnLongClickListener((View v) -> {
            creditorName = null;
            accountTextView.deleteAll();
            return true;
        });
    }

    /**
     * Forwards the raw digits to mListener, inherited from the base class, before updating limits
     * and formatting. Pasted text gets no extra handling here.
     */
    private final TextViewWithCopyPaste.OnInnerTextChangedListener mOnInnerTextChangedListener = new TextViewWithCopyPaste.OnInnerTextChangedListener() {
        @Override
        public void textChanged(String text) {
            mListener.onReceiverAccountChanged(text);
            changed();
        }

        @Override
        public void textPasted(String text) {
        }
    };

    /**
     * Each digit key appends one digit and clears the creditor name.
     */
    private class NumericPadListener extends OnNumberPressedListenerHelper {

        @Override
        public void onNumericPressed(int number, String prefix, String postfix) {
            creditorName = null;
            accountTextView.addText(String.valueOf(number));
        }
    }

    @Override
    String getCreditorName() {
        return creditorName;
    }

    /**
     * Returns null before onActivityCreated has found the view; otherwise it converts the raw
     * digits to the API form through the formatter.
     */
    @Override
    String getSelectedAccountId() {
        return accountTextView == null ? null : getBankConfiguration().getAccountIdFormatter()
                .formatAccountIdForApi(accountTextView.getInnerText());
    }

    /**
     * With no accounts in the list to choose from, the keyboard opens straight away so the account
     * can be typed.
     */
    @Override
    void accountsLoaded() {
        if (getAccountAdapter().getAccounts().size() == 0) {
            showKeyboard();
        }
    }

    /**
     * Creditors are requested only after the shared agreement accounts; if they are already
     * loaded, only the loading indicator is closed.
     */
    @Override
    void sharedAgreementAccountsLoaded() {
        if (!creditorsLoaded()) {
            loadCreditors();
        } else {
            loadMoreDone();
        }
    }

    /**
     * While a load-more is running, this returns without starting a second request. The indicator
     * opened here is closed in done(), after the base listener's own done handling.
     */
    private void loadCreditors() {
        if (isLoadmoreRunning()) {
            return;
        }
        showLoadmore(R.string.account_loadCreditors_label);
        TransferService.getCreditorTransferList(new AbstractResponseListener<CreditorListTransfer[]>(
                this) {
            @Override
            public void success(CreditorListTransfer[] response) {
                setCreditors(response);
            }

            @Override
            public void done() {
                super.done();
                loadMoreDone();
            }
        });
    }

    /**
     * A creditor account updates the name and notifies the listener only when its name differs
     * from the current one, so picking the same creditor again sends no second notification. Any
     * other account clears the name and notifies with null. In both cases the digits are replaced
     * by the account id.
     */
    @Override
    void onAccountSelected(Account account) {
        if (account instanceof AccountCreditor) {
            if (!account.getOwnName().equals(creditorName)) {
                creditorName = account.getOwnName();
                mListener.onReceiverAccountSelected(account.getId(), creditorName);
            }
        } else {
            creditorName = null;
            mListener.onReceiverAccountSelected(account.getId(), null);
        }
        accountTextView.setInnerText(account.getId());
    }
}
