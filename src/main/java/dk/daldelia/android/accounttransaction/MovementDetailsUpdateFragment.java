/*
 * Lets the user replace a transaction's own text and sends the change to the server. The
 * transaction travels in the fragment arguments and, after recreation, in saved state;
 * onCreateView restores it and fills the edit field. As the user types, changed() stores a
 * normalized name and shows it as a preview, while isValid() decides whether saving is allowed.
 * Pressing save reaches onTextSelected, which calls updateTransaction; its response listener
 * reports the server's updated transaction to the hosting activity. onAttach must run before any
 * text events, because it installs the listener that routes them.
 */
package dk.daldelia.android.accounttransaction;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;

import dk.daldelia.android.AbstractResponseListener;
import dk.daldelia.android.MobilebankConfiguration;
import dk.daldelia.android.accounttransaction.model.EditTransactionTextResponse;
import dk.daldelia.android.accounttransaction.model.Transaction;
import dk.daldelia.android.accounttransaction.model.TransactionDetailsImpl;
import dk.daldelia.android.accounttransaction.model.TransactionImpl;
import dk.daldelia.android.wizard.AbstractTextFragment;

/**
 * Fragment to edit a transaction's label.
 */
public class MovementDetailsUpdateFragment extends AbstractTextFragment {
    /**
     * Contract the hosting activity must implement; onAttach casts the activity to it, so an
     * activity without it fails there with a ClassCastException.
     */
    public interface Callback extends AbstractTextFragment.Callback {
        void onCancel();

        /**
         * Receives the transaction and its details as returned by the server after a successful
         * save, not the locally edited object.
         */
        void onTransactionUpdated(TransactionImpl transaction, TransactionDetailsImpl transactionDetails);
    }

    /**
     * Bundle key for the serialized transaction, used both in the arguments and in saved state;
     * the class-name prefix keeps it apart from the keys newArguments writes into the same bundle.
     */
    private static final String DATA_TRANSACTION = MovementDetailsUpdateFragment.class.getName() + ".DATA_TRANSACTION";

    /**
     * Set in onCreateView; until then isValid and changed treat null as not ready.
     */
    private Transaction mTransaction;

    private Callback mListener = null;
    /**
     * Latest normalized text from changed(); this, not the raw field text, is what
     * updateTransaction sends.
     */
    private String mNewTransactionName;

    public static MovementDetailsUpdateFragment newInstance(Transaction transaction) {
        // Passes the current and original text to the base arguments and also stores the whole
        // transaction, which onCreateView needs for its texts and the save needs for its entity
        // key.
        Bundle args = newArguments(transaction.getText(), transaction.getOriginalText());
        args.putSerializable(DATA_TRANSACTION, transaction);

        MovementDetailsUpdateFragment fragment = new MovementDetailsUpdateFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mListener = (Callback) activity;
        // Saves on text selection and forwards text changes to the activity, so the activity sees
        // only Callback events.
        super.setListener(new AbstractTextFragment.Callback() {
            @Override
            public void onTextSelected(AbstractTextFragment source, String newName, boolean viaKeyboard) {
                // Disabled at once to stop a second tap; done() turns it back on when the request
                // finishes.
                getPrimaryButton().setEnabled(false);
                // Uses the name stored by changed(), not the newName argument; formatting an
                // already formatted name leaves it unchanged.
                mNewTransactionName = formatName(mNewTransactionName);
                updateTransaction(mTransaction);
            }

            @Override
            public void onTextChanged(AbstractTextFragment source, String text, boolean isValid) {
                mListener.onTextChanged(source, text, isValid);
            }
        });
    }

    @Override
    protected void onCreateView(Bundle savedInstanceState) {
        // After recreation the saved copy is used instead of the arguments, matching what
        // onSaveInstanceState stored.
        if (savedInstanceState != null) {
            mTransaction = (Transaction) savedInstanceState.getSerializable(DATA_TRANSACTION);
        } else {
            mTransaction = (Transaction) getArguments().getSerializable(DATA_TRANSACTION);
        }

        // Caps typed and pasted text at the configured maximum length.
        InputFilter[] FilterArray = new InputFilter[1];
        FilterArray[0] = new InputFilter.LengthFilter(getMaxLength());
        getEditText().setFilters(FilterArray);
        // The hint shows the original text whenever the field is empty, for example after the user
        // clears an own text.
        getEditText().setHint(mTransaction.getOriginalText());
        getEditText().setText(mTransaction.getText());
        getEditText().setImeOptions(EditorInfo.IME_ACTION_NONE);
        getSecondaryButton().setVisibility(View.VISIBLE);
        getSecondaryButton().setText(R.string.app_cancel_action);
        getSecondaryButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onCancel();
            }
        });
        getPrimaryButton().setText(R.string.app_save_action);

        // Focuses the field, forces the keyboard open and selects all text, so the first keystroke
        // replaces the current text.
        getEditText().setSingleLine(true);
        getEditText().requestFocus();
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        getEditText().selectAll();

        // Starts disabled: the field holds the unchanged text, which isValid rejects.
        getPrimaryButton().setEnabled(false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Lets onCreateView restore the transaction after recreation.
        outState.putSerializable(DATA_TRANSACTION, mTransaction);
    }

    /**
     * Allows saving only for a real change. With text and original both "Rent": "" gives false,
     * "Rent" gives false, "Rent May" gives true. With text "My rent" and original "Rent", "" gives
     * true, which clears the own text.
     */
    @Override
    protected boolean isValid() {
        String newText = getEditText().getText().toString();
        if (mTransaction == null) {
            return false;
        } else if (newText.equals(mTransaction.getText())) {
            return false;
        } else if (mTransaction.getText().equals(mTransaction.getOriginalText()) && TextUtils.isEmpty(newText)) {
            return false;
        } else {
            return true;
        }
    }

    @Override
    protected void changed() {
        // Does nothing before the transaction is loaded, so the stored name and preview stay
        // untouched.
        if (mTransaction == null) {
            return;
        }
        // Keeps the normalized name for saving and shows it in the status text, so the user sees
        // exactly what will be sent.
        mNewTransactionName = formatName(getEditText().getText().toString());
        getStatusText().setText(mNewTransactionName);
    }

    /**
     * Turns each newline into a space, then trims the ends; inner spaces stay. Example: "Coffee\n
     * shop\n" becomes "Coffee  shop", with two spaces.
     */
    private String formatName(String name) {
        name = name.replaceAll("\\n", " "); // Skift nylinjeskift mod mellemrum
        return name.trim();
    }

    private int getMaxLength() {
        return MobilebankConfiguration.getInstance().getOwnMessageMaxLength();
    }

    /**
     * The parameter shadows the field of the same name; it is used only for its entity key.
     */
    protected void updateTransaction(final Transaction mTransaction) {
        // Ignores calls while a request is in flight; running() marks it and done() clears it with
        // stopped().
        if (isRunning()) {
            return;
        }
        showProgressIndicator();
        running();
        AccountMovementUpdateService.updateAccountMovement(new AbstractResponseListener<EditTransactionTextResponse>(this) {
            @Override
            public void success(EditTransactionTextResponse resp) {
                MovementDetailsUpdateFragment.this.mListener.onTransactionUpdated(resp.getTransaction(), resp.getDetails());
            }

            @Override
            public void done() {
                MovementDetailsUpdateFragment.this.stopped();
                MovementDetailsUpdateFragment.this.hideProgressIndicator();
                // Re-enables save only if the field still differs from the transaction's text.
                getPrimaryButton().setEnabled(isValid());
            }
        }, mTransaction.getEntityKey(), mNewTransactionName);
    }
}
