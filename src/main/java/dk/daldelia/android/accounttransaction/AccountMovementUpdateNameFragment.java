/*
 * Lets the user rename an account in a text-editing wizard step and send the new name through
 * AccountService. The account comes from the fragment arguments on first creation and from the
 * saved state after that, and onSaveInstanceState writes it back. As the text changes, changed()
 * keeps a formatted copy in mNewAccountName and shows it in the status text. Selecting the text
 * saves it: the old name is remembered, the new one is set on the account and the update is sent.
 * On success the activity's Callback gets the new name; otherwise done() restores the old name.
 */
package dk.daldelia.android.accounttransaction;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;

import dk.daldelia.android.AbstractResponseListener;
import dk.daldelia.android.account.model.AccountBase;
import dk.daldelia.android.account.service.AccountService;
import dk.daldelia.android.wizard.AbstractTextFragment;

public class AccountMovementUpdateNameFragment extends AbstractTextFragment {

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException unless the hosting activity implements Callback,
        // which both the cancel button and a successful save report to.
        mListener = (Callback)activity;
        // Text changes pass straight through to the activity, while a selection performs the save.
        super.setListener(new AbstractTextFragment.Callback() {
            @Override
            public void onTextChanged(AbstractTextFragment fragment, String title, boolean isValid) {
                mListener.onTextChanged(fragment, title, isValid);
            }

            @Override
            public void onTextSelected(AbstractTextFragment fragment, String title, boolean isValid) {
                // Save is disabled while the update runs, and done() re-enables it only when the
                // update did not succeed.
                getPrimaryButton().setEnabled(false);
                // The previous name is kept so done() can roll the account object back, because
                // the account is changed before the request is sent.
                mPreviousAccountName = mAccount.getName();
                // Uses the value last stored by changed(), normalised again by formatName.
                mAccount.setName(formatName(mNewAccountName));
                updateAccountName(mAccount);
            }
        });
    }

    public interface Callback extends AbstractTextFragment.Callback {
        void onAccountNameChanged(String newName);
        void onCancel();
    }

    private Callback mListener = null;
    /**
     * The class-name prefix keeps this key distinct from the other keys in the same bundle.
     */
    private static final String DATA_ACCOUNT = AccountMovementUpdateNameFragment.class.getName() + ".DATA_ACCOUNT";
    /**
     * The LengthFilter cuts input off at 34 characters, whether typed or pasted.
     */
    private static final int ACCOUNT_NAME_MAX_LENGTH = 34;
    private AccountBase mAccount;
    private String mNewAccountName;
    private String mPreviousAccountName;


    public static AccountMovementUpdateNameFragment newInstance(AccountBase account) {
        AccountMovementUpdateNameFragment instance = new AccountMovementUpdateNameFragment();
        Bundle args = AccountMovementUpdateNameFragment.newArguments(account.getName(), account.getOwnName());
        args.putSerializable(DATA_ACCOUNT, account);
        instance.setArguments(args);
        return instance;
    }

    /**
     * Sets up the edit text and the buttons for editing the account name.
     * @param savedInstanceState as possibly saved in the onSaveInstance method
     */
    @Override
    protected void onCreateView(Bundle savedInstanceState) {
        // After recreation the saved state holds the account as it was last saved, which can
        // differ from the one in the arguments.
        if (savedInstanceState != null)
        {
            mAccount = (AccountBase)savedInstanceState.getSerializable(DATA_ACCOUNT);
        } else {
            mAccount = (AccountBase)getArguments().getSerializable(DATA_ACCOUNT);
        }


        InputFilter[] FilterArray = new InputFilter[1];
        FilterArray[0] = new InputFilter.LengthFilter(ACCOUNT_NAME_MAX_LENGTH);
        getEditText().setFilters(FilterArray);
        // The current name is both the hint, shown if the field is cleared, and the starting text.
        getEditText().setHint(mAccount.getName());
        getEditText().setText(mAccount.getName());

        getEditText().setImeOptions(EditorInfo.IME_ACTION_NONE);

        // Show the cancel button.
        getSecondaryButton().setVisibility(View.VISIBLE);
        getSecondaryButton().setText(R.string.app_cancel_action);
        getSecondaryButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListener.onCancel();
            }
        });
        getPrimaryButton().setText(R.string.app_save_action);
        getEditText().setSingleLine(true); // Only allow single line
        getEditText().requestFocus();

        // Make sure that the keyboard is displayed
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        // Selecting everything means the first keystroke replaces the whole current name.
        getEditText().selectAll();
        // At startup the text equals the current name, which isValid rejects.
        getPrimaryButton().setEnabled(false); // disable the save button on startup.

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(DATA_ACCOUNT, mAccount);
    }

    @Override
    protected boolean isValid() {

        String txt = getEditText().getText().toString();
        // Valid only when the text is non-blank after trimming, an account is loaded, and the raw
        // text differs from the current name. For example, with the name "Savings" the text
        // "Savings " is valid, although formatName would trim it back to "Savings".
        if (txt.trim().length() > 0 && mAccount != null && !txt.equals(mAccount.getName())) return true;
        return false;

    }

    @Override
    protected void changed() {
        // There is nothing to format until mAccount has been loaded.
        if (mAccount == null) return;

        mNewAccountName = formatName(getEditText().getText().toString());
        getStatusText().setText(mNewAccountName);
    }

    private String formatName(String name)
    {
        // Newlines become spaces and then the ends are trimmed, so "My\nAccount " gives "My
        // Account".
        return name.replaceAll("\\n", " ").trim();
    }

    private void updateAccountName(AccountBase account)
    {
        // hideProgressIndicator in done() hides this indicator again.
        showProgressIndicator();

        // Make the Async call
        AccountService.updateAccountName(new AbstractResponseListener<Void>(this) {
            // Only success() sets this flag, and done() uses it to decide whether to roll back.
            private boolean mUpdated = false;

            @Override
            public void success(Void result) {
                mUpdated = true;
                mListener.onAccountNameChanged(mNewAccountName);
            }

            @Override
            public void done() {
                super.done();
                hideProgressIndicator();
                // Without a success, the old name goes back onto the account and Save follows the
                // current text again.
                if (!mUpdated) {
                    mAccount.setName(mPreviousAccountName);
                    getPrimaryButton().setEnabled(isValid());
                }
            }
        }, account);
    }

}
