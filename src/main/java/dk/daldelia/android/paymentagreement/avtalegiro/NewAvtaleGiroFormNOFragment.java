/*
 * Shows the AvtaleGiro form and submits it. The prefilled agreement and amount text are read from
 * the arguments and drawn by updateView, which the host also calls after each edit. The editable
 * fields take no typing; taps are sent to mListener, and the host opens an input fragment for
 * them. The save action first checks whether the master agreement is accepted and asks the host
 * for terms if it is not. Otherwise it validates the fields and sends a copy of the agreement to
 * AvtaleGiroService; on success it resets the agreements cache and notifies the host.
 */
package dk.daldelia.android.paymentagreement.avtalegiro;

import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;

import dk.daldelia.android.AbstractTransactionResponseListener;
import dk.daldelia.android.account.GenericEditTextWatcher;
import dk.daldelia.android.model.Amount;
import dk.daldelia.android.model.StatusMessage;
import dk.daldelia.android.paymentagreement.R;
import dk.daldelia.android.paymentagreement.model.ValueObjectNewAvtaleGiro;
import dk.daldelia.android.paymentagreement.service.AvtaleGiroService;
import dk.daldelia.android.paymentagreement.service.PaymentAgreementService;

public class NewAvtaleGiroFormNOFragment extends NewAbstractAvtaleGiroFormFragment implements GenericEditTextWatcher.Callback {

    private TextView mAmountTextView;
    private EditText mCollectionTextEditText;
    private TextView mAmountLimitEditText;
    private EditText mDebitorAccountEditText;
    private TextView mReceiverNameTextView;
    private TextView mReceiverNumberTextView;
    private CheckBox mNotificationCheckbox;
    private TextView mKIDEditText;
    /**
     * Stored so the enabled state can be applied when the toolbar menu is inflated.
     */
    private boolean mSaveEnabled;
    private String mAmount = "";

    /**
     * Replaced by whatever object updateView receives, so after a host refresh it is the host's
     * own instance.
     */
    private ValueObjectNewAvtaleGiro mAvtaleGiro;

    /**
     * Also fires when updateView calls setChecked, which writes the same value back into the
     * object.
     */
    private final CompoundButton.OnCheckedChangeListener mOnNotificationChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            mAvtaleGiro.setNotification(isChecked);
        }
    };

    /**
     * The arguments are written with the base class helpers under keys that onActivityCreated
     * reads as DATA_AVTALEGIRO and DATA_AMOUNT.
     */
    static NewAvtaleGiroFormNOFragment newInstance() {
        final NewAvtaleGiroFormNOFragment fragment = new NewAvtaleGiroFormNOFragment();
        fragment.setArguments(NewAbstractAvtaleGiroFormFragment.fillWithArguments());
        return fragment;
    }

    static NewAvtaleGiroFormNOFragment newInstance(@NonNull final ValueObjectNewAvtaleGiro avtaleGiro, final String amount) {
        final NewAvtaleGiroFormNOFragment fragment = new NewAvtaleGiroFormNOFragment();
        fragment.setArguments(NewAbstractAvtaleGiroFormFragment.fillWithArguments(avtaleGiro, amount));
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.payment_agreement_new_avtalegiro_form_no_fragment, container, false);
        mCollectionTextEditText = (EditText) view.findViewById(R.id.collectionTextEditText);
        mAmountTextView = (TextView) view.findViewById(R.id.amountTextView);
        // Amount, limit and KID views are made non-editable and non-focusable; the limit view
        // still reacts to taps because it later receives a click listener.
        mAmountTextView.setClickable(false);
        mAmountTextView.setFocusable(false);
        mAmountTextView.setFocusableInTouchMode(false);
        mAmountTextView.setMovementMethod(null);
        mAmountTextView.setKeyListener(null);
        mAmountLimitEditText = (TextView) view.findViewById(R.id.amountLimitEditText);
        mAmountLimitEditText.setClickable(false);
        mAmountLimitEditText.setFocusable(false);
        mAmountLimitEditText.setFocusableInTouchMode(false);
        mAmountLimitEditText.setMovementMethod(null);
        mAmountLimitEditText.setKeyListener(null);
        mNotificationCheckbox = (CheckBox) view.findViewById(R.id.notificationCheckBox);
        mNotificationCheckbox.setOnCheckedChangeListener(mOnNotificationChangeListener);
        mDebitorAccountEditText = (EditText) view.findViewById(R.id.debitorAccountEditText);
        mReceiverNameTextView = (TextView) view.findViewById(R.id.receiverNameTextView);
        mReceiverNumberTextView = (TextView) view.findViewById(R.id.receiverNumberTextView);
        mKIDEditText = (TextView) view.findViewById(R.id.payment_kid);
        mKIDEditText.setClickable(false);
        mKIDEditText.setFocusable(false);
        mKIDEditText.setFocusableInTouchMode(false);
        mKIDEditText.setMovementMethod(null);
        mKIDEditText.setKeyListener(null);
        return view;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mAvtaleGiro = (ValueObjectNewAvtaleGiro) getArguments().getSerializable(DATA_AVTALEGIRO);
        mAmount = getArguments().getString(DATA_AMOUNT);
        // The toolbar is set up before enableSaveButton, which looks it up. The text watcher is
        // added only after updateView, so filling the fields the first time does not trigger
        // onEditTextChanged.
        setupBottomToolbar();
        setupInputFields();
        mAmountTextView.setText(mAmount);
        updateView(mAvtaleGiro);
        setupTextWatchers();
        enableSaveButton();
    }

    @Override
    public void updateView(final ValueObjectNewAvtaleGiro avtaleGiro) {
        mAvtaleGiro = avtaleGiro;
        mCollectionTextEditText.setText(avtaleGiro.getCollectionText());
        mReceiverNameTextView.setText(avtaleGiro.getCreditorName());
        mReceiverNumberTextView.setText(getBankConfiguration().getAccountIdFormatter().formatAccount(avtaleGiro.getCreditorAccount()));
        mKIDEditText.setText(avtaleGiro.getKid());
        // A null limit and a limit of 0 both show an empty field; for example, the 0 preloaded by
        // the host for a missing limit stays blank.
        if (mAvtaleGiro.getAmountLimit() == null) {
            mAmountLimitEditText.setText(null);
        } else if (mAvtaleGiro.getAmountLimit().getValue() != 0) {
            mAmountLimitEditText.setText(getBankConfiguration().formatAmountWithoutOre(mAvtaleGiro.getAmountLimit()));
        } else {
            mAmountLimitEditText.setText(null);
        }
        mNotificationCheckbox.setChecked(avtaleGiro.getNotification());
        final String debtorAccountId = avtaleGiro.getDebtorAccount();
        // Without a debtor account the field is left as it is, so earlier text is not cleared.
        if (debtorAccountId != null) {
            mDebitorAccountEditText.setText(getBankConfiguration().getAccountIdFormatter().formatAccount(debtorAccountId));
        }
    }

    @Override
    public void saveAvtaleGiro() {
        // isRunning blocks a second submission while one is still in flight.
        if (isRunning()) {
            return;
        }
        runAndShowProgressIndicator();
        final ValueObjectNewAvtaleGiro avtaleGiro = new ValueObjectNewAvtaleGiro();
        avtaleGiro.setMasterAgreementAccepted(mAvtaleGiro.getMasterAgreementAccepted());
        avtaleGiro.setDebtorAccount(mAvtaleGiro.getDebtorAccount());
        avtaleGiro.setCollectionText(mAvtaleGiro.getCollectionText());
        avtaleGiro.setCreditorAccount(mAvtaleGiro.getCreditorAccount());
        avtaleGiro.setCreditorName(mAvtaleGiro.getCreditorName());
        avtaleGiro.setId(mAvtaleGiro.getId());
        avtaleGiro.setKid(mAvtaleGiro.getKid());
        avtaleGiro.setNotification(mAvtaleGiro.getNotification());
        // A null limit is sent as Amount(9999999L), not as null.
        if (mAvtaleGiro.getAmountLimit() == null) {
            avtaleGiro.setAmountLimit(new Amount(9999999L));
        } else {
            avtaleGiro.setAmountLimit(mAvtaleGiro.getAmountLimit());
        }
        // done calls stopped and hideProgressIndicator, which balances runAndShowProgressIndicator
        // and lets a later save run again.
        AvtaleGiroService.createAvtaleGiroAgreement(new AbstractTransactionResponseListener(this) {
            @Override
            public void success(final StatusMessage statusMessage) {
                // The cache is reset before the host is notified, and the host then finishes the
                // activity.
                PaymentAgreementService.resetCache();
                mListener.onAvtaleGiroSaved();
            }

            @Override
            public void done() {
                stopped();
                hideProgressIndicator();
            }
        }, avtaleGiro);
    }


    private void setupBottomToolbar() {
        final Toolbar toolbar = (Toolbar) findViewById(R.id.bottomToolbar);
        toolbar.setVisibility(View.VISIBLE);
        toolbar.inflateMenu(R.menu.payment_agreement_avtalegiro_bottom_toolbar);
        // Applies the stored mSaveEnabled, which is still false at this point unless
        // enableSaveButton already ran.
        toolbar.getMenu().findItem(R.id.action_save).setEnabled(mSaveEnabled);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(final MenuItem item) {
                if (item.getItemId() == R.id.action_save) {
                    // Without an accepted master agreement the host runs the terms flow; with one,
                    // the fields are validated before saving.
                    if (!mAvtaleGiro.getMasterAgreementAccepted()) {
                        mListener.acceptTermsNeeded();
                    } else if (!hasErrors()) {
                        saveAvtaleGiro();
                    }
                }
                return true;
            }
        });
    }

    /**
     * Only ever enables the button. If no toolbar is found, neither the flag nor the item is
     * changed.
     */
    private void enableSaveButton() {
        final Toolbar toolbar = (Toolbar) findViewById(R.id.bottomToolbar);
        if (toolbar != null) {
            final MenuItem item = toolbar.getMenu().findItem(R.id.action_save);
            mSaveEnabled = true;
            item.setEnabled(true);
        }
    }

    private void setupInputFields() {
        // TYPE_NULL keeps the soft keyboard from opening, so a tap clears the field's error and
        // hands the current value to the host for editing.
        mCollectionTextEditText.setInputType(InputType.TYPE_NULL);
        mCollectionTextEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeError(mCollectionTextEditText);
                mListener.onCollectionTextClicked(mAvtaleGiro.getCollectionText());
            }
        });
        mAmountLimitEditText.setInputType(InputType.TYPE_NULL);
        mAmountLimitEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onAmountLimitClicked(mAvtaleGiro.getAmountLimit());
            }
        });
        mNotificationCheckbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checked-change listener has already updated the local object; the host is
                // told as well so its copy matches.
                enableSaveButton();
                mListener.onNotificationClicked(mNotificationCheckbox.isChecked());
            }
        });
        mDebitorAccountEditText.setInputType(InputType.TYPE_NULL);
        mDebitorAccountEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeError(mDebitorAccountEditText);
                mListener.onDebitorAccountClicked(mAvtaleGiro.getDebtorAccount());
            }
        });
    }

    private void setupTextWatchers() {
        // Only the collection text is watched; any change to it enables the save button.
        mCollectionTextEditText.addTextChangedListener(new GenericEditTextWatcher(this, mCollectionTextEditText));
    }

    @Override
    public void onEditTextChanged() {
        enableSaveButton();
    }

    /**
     * Clears all errors, then checks for a negative limit and an empty collection text.
     * registerError keeps the first failing field as the focus target, so when both fail, the
     * amount limit field gets focus. Returns true when any check failed.
     */
    public boolean hasErrors() {
        EditText currentFocus = null;
        removeAllErrors();

        if (mAvtaleGiro.getAmountLimit() != null && mAvtaleGiro.getAmountLimit().getValue() < 0) {
            currentFocus = registerError(mAmountLimitEditText.getId(), currentFocus, R.string.payment_agreements_amountTooSmall_error);
        }
        if (TextUtils.isEmpty(mAvtaleGiro.getCollectionText())) {
            currentFocus = registerError(mCollectionTextEditText.getId(), currentFocus, R.string.payment_agreements_collectionText_error);
        }

        if (currentFocus != null) {
            showError(currentFocus);
        }
        return currentFocus != null;
    }

    /**
     * Sets the error on the field but returns the earlier target when one exists, so the first
     * error found keeps focus.
     */
    private EditText registerError(final int id, final EditText currentFocus, final int errorTextId) {
        final EditText focusAfter = setErrorOnTextView(id, errorTextId);
        return currentFocus == null ? focusAfter : currentFocus;
    }

    private EditText setErrorOnTextView(int id, int errorTextId) {
        EditText editText = (EditText) getView().findViewById(id);
        editText.requestFocus();
        editText.setError(getString(errorTextId));
        return editText;
    }

    private void showError(final EditText currentFocus) {
        // Focus-in-touch-mode is switched on only long enough for requestFocus to succeed in touch
        // mode, then switched off again.
        currentFocus.setFocusableInTouchMode(true);
        currentFocus.requestFocus();
        currentFocus.setFocusableInTouchMode(false);
    }

    /**
     * Clears both the errors and the focus on the two fields that hasErrors checks.
     */
    private void removeAllErrors() {
        mAmountLimitEditText.setError(null);
        mAmountLimitEditText.clearFocus();
        mCollectionTextEditText.setError(null);
        mCollectionTextEditText.clearFocus();
    }

    private void removeError(final EditText editText) {
        editText.setError(null);
        editText.clearFocus();
    }
}
