/*
 * Provides a recipient account number input that uses only the numeric pad. The creditor name and
 * receiver number come from the saved state when one exists, otherwise from the arguments. The
 * field's text-changed callback, and the end of setup, run changed(), which recomputes key limits,
 * OK availability and the formatted display. OK and Cancel hide the pad and report to the
 * listener. Typing, deleting or picking a listed account clears the creditor name, so a name is
 * never reported for a number it no longer matches. Once shared agreement accounts are loaded,
 * creditors are fetched unless they are already loaded or a load is running.
 */
package dk.daldelia.android.paymentagreement.formfragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import dk.daldelia.android.AbstractResponseListener;
import dk.daldelia.android.account.model.Account;
import dk.daldelia.android.account.model.AccountImpl;
import dk.daldelia.android.keyboard.NumericKeyboard;
import dk.daldelia.android.keyboard.OnNumberPressedListenerHelper;
import dk.daldelia.android.paymentagreement.R;
import dk.daldelia.android.sharedpayment.TransferService;
import dk.daldelia.android.sharedpayment.model.CreditorListTransfer;
import dk.daldelia.android.ui.AbstractTextViewWithCopyPaste;

/*
 * This is recipient (toAccount) input.
 * Only features numpad no other keyboards.
 */
public class ToAccountFormInputFragment extends AbstractToAccountFormInputFragment {

    /**
     * The key is built from the abstract parent's class name, not this class's. The same key is
     * used for writing the saved state and for reading both the state and the arguments.
     */
    private static final String DATA_CREDITOR_NAME = AbstractToAccountFormInputFragment.class.getName() + "DATA_CREDITOR_NAME";

    private AbstractTextViewWithCopyPaste mAccountTextView;
    private NumericKeyboard mKeyboard = null;
    private String mCreditorName;

    /**
     * creditorName may be null. In that case getString later returns null and no name is reported
     * with OK.
     */
    public static ToAccountFormInputFragment newInstance(String senderAccountNo, String receiverAccountNo, String creditorName) {

        Bundle args = new Bundle();
        args.putString(DATA_RECEIVER_ACCOUNT_NO, receiverAccountNo);
        args.putString(DATA_SENDER_ACCOUNT_NO, senderAccountNo);
        args.putString(DATA_CREDITOR_NAME, creditorName);

        ToAccountFormInputFragment fragment = new ToAccountFormInputFragment();
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.payment_agreement_toaccount_fragment, container, false);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The saved state or the arguments are read only while the field is null, so a name already
        // held by this instance is kept when the view is rebuilt.
        if (mCreditorName == null)
            mCreditorName = (savedInstanceState != null ? savedInstanceState : getArguments()).getString(DATA_CREDITOR_NAME);
        mAccountTextView = (AbstractTextViewWithCopyPaste) getView().findViewById(R.id.account);
        mKeyboard = (NumericKeyboard) getView().findViewById(R.id.numericKeyboard);
        // mKeyboard must be assigned before the configure calls, because each of them reaches
        // through it to the keypad buttons.
        mKeyboard.setListener(new NumericPadListener());
        configureOKButton();
        configureCancelButton();
        configureDeleteButton();

        // The expand button and a tap on the field (below) run the same toggle, which is decided
        // by the pad's current visibility.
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
        registerForContextMenu(mAccountTextView);
        mAccountTextView.setOnInnerTextChangedListener(new AbstractTextViewWithCopyPaste.OnInnerTextChangedListener() {
            @Override
            public void textChanged(String text) {
                changed();
            }

            @Override
            public void textPasted(String text) {

            }
        });

        // When saved state exists, only that state is consulted. If it lacks this key, getString
        // yields null, and the field stays empty, as it does for an empty string.
        String receiverAccountNo = (savedInstanceState != null ? savedInstanceState : getArguments()).getString(DATA_RECEIVER_ACCOUNT_NO);
        if (!TextUtils.isEmpty(receiverAccountNo))
            mAccountTextView.setInnerText(receiverAccountNo);

        mAccountTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mKeyboard.getVisibility() == View.VISIBLE) {
                    hideKeyboard();
                } else {
                    showKeyboard();
                }
            }
        });
        // Runs once with the initial text, so the key and OK states are correct even when no text
        // was set.
        changed();
    }

    private void changed() {
        // Digits stay enabled only while the raw text is shorter than the formatter's length. For
        // example, with a length of 14, the 14th digit disables them. OK needs at least the reg-no
        // length plus the minimum account length.
        mKeyboard.enableNumericKeys(mAccountTextView.getInnerText().length() < getBankConfiguration().getAccountIdFormatter().getLength());
        mKeyboard.getPrimaryButton()
                .setEnabled(mAccountTextView.getInnerText().length() >= getBankConfiguration().getAccountIdFormatter().getRegNoLength()
                        + getBankConfiguration().getAccountIdFormatter().getMinimumAccountNoLength());
        // The inner text stays raw digits. Only the shown text is formatted.
        mAccountTextView.setText(getBankConfiguration().getAccountIdFormatter().formatAccount(mAccountTextView.getInnerText()));
        getAccountAdapter().notifyDataSetChanged();
    }

    /**
     * The icon and content description are swapped so they describe the action a tap on expand
     * will now perform.
     */
    private void showKeyboard() {
        ((ImageButton) getView().findViewById(R.id.expand)).setImageResource(R.drawable.ic_navigation_expand);
        getView().findViewById(R.id.expand).setContentDescription(getString(R.string.app_hideKeyboard_label));
        mKeyboard.setVisibility(View.VISIBLE);

    }

    private void hideKeyboard() {
        ((ImageButton) getView().findViewById(R.id.expand)).setImageResource(R.drawable.ic_navigation_collapse);
        getView().findViewById(R.id.expand).setContentDescription(getString(R.string.app_showKeyboard_label));
        mKeyboard.setVisibility(View.GONE);
    }


    private void configureOKButton() {
        mKeyboard.getPrimaryButton().setText(R.string.app_ok_action);

        mKeyboard.getPrimaryButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                // The raw inner text is reported, together with the creditor name, which is null
                // if any edit happened since it was set.
                final AccountImpl account = new AccountImpl();
                account.setId(mAccountTextView.getInnerText());
                getListener().onToAccountSelected(account.getId(), mCreditorName);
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
                getListener().onCancelled();
            }
        });
    }


    private void configureDeleteButton() {
        getView().findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any deletion invalidates the creditor name.
                mCreditorName = null;
                mAccountTextView.deleteChar();
            }
        });
        getView().findViewById(R.id.delete).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                mCreditorName = null;
                mAccountTextView.deleteAll();
                // Returning true consumes the long press, so the single-character click handler
                // does not also run.
                return true;
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the creditor name is stored here. The receiver number is read back under its own
        // key in onActivityCreated.
        outState.putString(DATA_CREDITOR_NAME, mCreditorName);
    }

    @Override
    String getmCreditorName() {
        return mCreditorName;
    }

    @Override
    String getSelectedAccountId() {
        // Returns null until onActivityCreated has found the view. Otherwise the raw digits are
        // converted to the API format.
        return mAccountTextView == null ? null : getBankConfiguration().getAccountIdFormatter().formatAccountIdForApi(mAccountTextView.getInnerText());
    }

    @Override
    void accountsLoaded() {
        // With no listed accounts to pick from, the pad is opened straight away.
        if (getAccountAdapter().getListItems().size() == 0)
            showKeyboard();
    }

    @Override
    void sharedAgreementAccountsLoaded() {
        if (!creditorsLoaded())
            loadCreditors();
        else
            hideLoadmore();
    }

    private void loadCreditors() {
        // Prevents a second request while one is already in progress.
        if (isLoadmoreRunning())
            return;
        showLoadmore(R.string.account_loadCreditors_label);
        TransferService.getCreditorTransferList(new AbstractResponseListener<CreditorListTransfer[]>(this) {
            @Override
            public void success(CreditorListTransfer[] creditorListTransfers) {
                setCreditors(creditorListTransfers);
            }

            @Override
            public void done() {
                super.done();
                hideLoadmore();
            }
        });

    }

    @Override
    void onAccountSelected(Account account) {
        // Picking the sender's own account is ignored. Otherwise the listener is told first, with
        // no creditor name, and then the field shows the chosen id.
        if (account.getId().equals(getSenderAccountNo()))
            return;
        mCreditorName = null;
        getListener().onToAccountSelected(account.getId(), null);
        mAccountTextView.setInnerText(account.getId());
    }


    private class NumericPadListener extends OnNumberPressedListenerHelper {
        @Override
        public void onNumericPressed(int number, String zero, String symbol) {
            // Every digit typed clears the creditor name before the text grows.
            mCreditorName = null;
            mAccountTextView.addText(String.valueOf(number));
        }
    }
}
