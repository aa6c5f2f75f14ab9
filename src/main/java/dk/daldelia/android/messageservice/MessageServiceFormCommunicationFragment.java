/*
 * Shows a one-checkbox form for a letter or secure-message notification subscription. Checking the
 * box keeps or creates the subscription, and unchecking an existing one deletes it.
 * setupInputFields wires the checkbox so that each change updates the save button and the fee
 * notice. save then acts on the box: a checked subscription goes to the base save, an existing
 * unchecked one is deleted through MessageService, and a new unchecked one only reports back.
 * Results reach the hosting activity through the Callback it must implement.
 */
package dk.daldelia.android.messageservice;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import dk.daldelia.android.AbstractTransactionResponseListener;
import dk.daldelia.android.DefaultToast;
import dk.daldelia.android.OtpListenerNotificationDomainState;
import dk.daldelia.android.account.model.AccountBase;
import dk.daldelia.android.messageservice.model.Action;
import dk.daldelia.android.messageservice.model.MessageServiceEventType;
import dk.daldelia.android.messageservice.model.MessageServiceSubscription;
import dk.daldelia.android.messageservice.service.MessageService;
import dk.daldelia.android.model.StatusMessage;

import java.util.ArrayList;

public class MessageServiceFormCommunicationFragment extends AbstractMessageServiceFormFragment {

    protected Callback mListener;
    private TextView mCheckboxDescriptionView;
    private CheckBox mCheckboxView;

    /**
     * Packs the subscription, the available actions and the fee account into the fragment
     * arguments under the base class keys, so they come back with the fragment if the system
     * recreates it.
     */
    static AbstractMessageServiceFormFragment newInstance(MessageServiceSubscription subscription, ArrayList<Action> actions, AccountBase feeAccount) {
        AbstractMessageServiceFormFragment fragment = new MessageServiceFormCommunicationFragment();
        Bundle args = new Bundle();
        args.putSerializable(DATA_SUBSCRIPTION, subscription);
        args.putSerializable(DATA_ACTIONS, actions);
        args.putSerializable(DATA_FEE_ACCOUNT, feeAccount);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The hosting activity must implement Callback, or this cast throws ClassCastException on
        // attach.
        mListener = (Callback) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.message_service_form_communication_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        // Only a subscription that already has an entity key gets the options menu.
        setHasOptionsMenu(getSubscription().getEntityKey() != null);
        // A new subscription can be saved without any change by the user.
        if (isNew()) {
            enableSaveButton();
        }
    }

    @Override
    String getTitle() {
        return getString(R.string.notification_communication_title);
    }

    @Override
    void setupInputFields() {
        mCheckboxDescriptionView = (TextView) findViewById(R.id.checkboxDescription);
        mCheckboxView = (CheckBox) findViewById(R.id.checkbox);
        mCheckboxView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // For a subscription without an entity key, a checked box means create, so
                // checking enables save. For an existing one the box starts checked, so only
                // unchecking it, which means delete, is a change worth saving.
                if (getSubscription().getEntityKey() == null) {
                    if (isChecked) {
                        enableSaveButton();
                    } else {
                        disableSaveButton();
                    }
                } else {
                    if (isChecked) {
                        disableSaveButton();
                    } else {
                        enableSaveButton();
                    }
                }
                updateFeeNotice();
            }
        });
        // Set after the listener is attached, so any state change here goes through the listener.
        // A new subscription then has save enabled, and an existing one has it disabled.
        mCheckboxView.setChecked(true);
        setupText();
        adjustFieldsBasedOnAvailableActions();
    }

    @Override
    void setupTextWatchers() {
        // In the communication fragment there are no fields to listen to.
    }

    @Override
    boolean hasErrors() {
        // In the communication fragment there are no input fields which can have errors.
        return false;
    }

    @Override
    void clearErrors() {
        // In the communication fragment there are no fields showing errors.
    }

    @Override
    protected void save() {
        // Ignores save while a previous request is still running, so no second request is sent.
        if (isRunning()) {
            return;
        }
        if (mCheckboxView.isChecked()) {
            // A subscription with no contact yet gets the push contact before the base save sends
            // it.
            if (getSubscription().getContact() == null) {
                getSubscription().setContact(getPushContact());
            }
            super.save();
        } else if (!isNew()) {
            // Unchecking an existing subscription means delete. The progress indicator shown here
            // is hidden again in done.
            runAndShowProgressIndicator();
            MessageService
                    .deleteSubscription(new AbstractTransactionResponseListener(this, OtpListenerNotificationDomainState.NOTIFICATION) {
                        @Override
                        public void success(StatusMessage message) {
                            // Confirms with a toast and tells the activity the subscription is
                            // gone.
                            DefaultToast.showShortToast(R.string.notification_deleted_label);
                            mListener.onDeleted();
                        }

                        @Override
                        public void done() {
                            stopAndHideProgressIndicator();
                        }
                    }, getSubscription());
        } else {
            // A new subscription left unchecked has nothing to create, so the activity is told the
            // form is finished without any request.
            mListener.onSaved();
        }
    }

    private void setupText() {
        // Picks the description and checkbox label by event type. Any other type shows an error
        // toast and leaves the layout's texts in place.
        switch (getSubscription().getEventType()) {
            case LETTER:
                mCheckboxDescriptionView.setText(R.string.notification_documents_description_label);
                mCheckboxView.setText(R.string.notification_documents_label);
                break;
            case SECURE_MESSAGE:
                mCheckboxDescriptionView.setText(R.string.notification_secure_description_label);
                mCheckboxView.setText(R.string.notification_secure_label);
                break;
            default:
                DefaultToast.showShortToast(R.string.notification_error_invalid_type);
        }
    }

    private void adjustFieldsBasedOnAvailableActions() {
        // Disables the checkbox when the subscription's own type is missing from the action list.
        // For example, a LETTER subscription is locked when the actions hold only SECURE_MESSAGE.
        if (getSubscription().getEventType().equals(MessageServiceEventType.LETTER) &&
                !isTypeInActionList(MessageServiceEventType.LETTER)) {
            mCheckboxView.setEnabled(false);
        }
        if (getSubscription().getEventType().equals(MessageServiceEventType.SECURE_MESSAGE) &&
                !isTypeInActionList(MessageServiceEventType.SECURE_MESSAGE)) {
            mCheckboxView.setEnabled(false);
        }
    }

    /**
     * Adds no methods to the base callback; onAttach requires the activity to implement this type.
     */
    protected interface Callback extends AbstractMessageServiceFormFragment.Callback {

    }
}
