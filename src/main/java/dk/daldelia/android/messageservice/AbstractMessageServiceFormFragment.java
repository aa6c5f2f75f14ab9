/*
 * Provides the shared logic for a form that edits one message-service subscription. The
 * subscription, the list of available actions and an optional fee account are read lazily from the
 * fragment arguments. The form wires a bottom toolbar with save and set-fee-account items and
 * sends create, update or delete requests through MessageService. Subclasses supply the title, the
 * input fields, the text watchers and the error checks, which onActivityCreated calls in a fixed
 * order once the toolbar is ready. Results go back to the hosting activity through the Callback it
 * must implement, and a subscription without an entity key counts as new.
 */
package dk.daldelia.android.messageservice;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import dk.daldelia.android.AbstractTaskFragment;
import dk.daldelia.android.AbstractTransactionResponseListener;
import dk.daldelia.android.DefaultToast;
import dk.daldelia.android.MobilebankConfiguration;
import dk.daldelia.android.OtpListenerNotificationDomainState;
import dk.daldelia.android.account.GenericEditTextWatcher;
import dk.daldelia.android.account.model.AccountBase;
import dk.daldelia.android.messageservice.model.Action;
import dk.daldelia.android.messageservice.model.Contact;
import dk.daldelia.android.messageservice.model.ContactType;
import dk.daldelia.android.messageservice.model.MessageServiceEventType;
import dk.daldelia.android.messageservice.model.MessageServiceSubscription;
import dk.daldelia.android.messageservice.service.MessageService;
import dk.daldelia.android.model.StatusMessage;
import dk.daldelia.android.pushmessage.service.PushService;

import java.util.ArrayList;

public abstract class AbstractMessageServiceFormFragment extends AbstractTaskFragment implements GenericEditTextWatcher.Callback {

    /**
     * The class-name prefix keeps these argument keys distinct from other keys in the same Bundle.
     */
    protected static final String DATA_SUBSCRIPTION = AbstractMessageServiceFormFragment.class.getName() + "DATA_SUBSCRIPTION";
    protected static final String DATA_ACTIONS = AbstractMessageServiceFormFragment.class.getName() + "DATA_ACTIONS";
    protected static final String DATA_FEE_ACCOUNT = AbstractMessageServiceFormFragment.class.getName() + "DATA_FEE_ACCOUNT";

    /**
     * These caches are filled on first use by the getters below and stay null until then, so read
     * them through the getters.
     */
    private ArrayList<Action> mActions;
    private MessageServiceSubscription mMessageServiceSubscription;
    private AccountBase mFeeAccount;
    /**
     * Assigned in onActivityCreated and null before that.
     */
    protected InputMethodManager mInputMethodManager;

    private Menu mMenu;
    private MenuItem mDeleteMenuItem;
    protected Callback mListener;

    abstract String getTitle();

    abstract void setupInputFields();

    abstract void setupTextWatchers();

    abstract boolean hasErrors();

    abstract void clearErrors();

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The hosting activity must implement Callback, otherwise this cast throws
        // ClassCastException.
        mListener = (Callback) activity;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Keeps the soft keyboard hidden when the form first opens.
        getActivity().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        mInputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        // Needed so that onCreateOptionsMenu runs and adds the delete item.
        setHasOptionsMenu(true);

        setupBottomToolbar();

        // Fields are set up before the watchers are attached, so text written during setup does
        // not reach onEditTextChanged and enable save.
        setupInputFields();

        setupTextWatchers();

        mListener.onFragmentShown(this);

        // Save starts disabled until the first edit, and updateFeeNotice may then replace save
        // with the fee-account item.
        disableSaveButton();
        updateFeeNotice();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // These views are found here, before onActivityCreated runs. If the layout lacks these
        // ids, they stay null and updateFeeNotice does nothing.
        feeRow = (TableRow) findViewById(R.id.fee_notice_row);
        feeView = (TextView) findViewById(R.id.fee_notice);
    }


    TableRow feeRow;
    TextView feeView;



    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        mMenu = menu;

        inflater.inflate(R.menu.message_service_form_menu, menu);

        mDeleteMenuItem = mMenu.findItem(R.id.action_delete);
        // Delete is visible only for a saved subscription whose event type appears in the actions
        // list. A new subscription, whose entity key is null, never shows it.
        mDeleteMenuItem.setVisible(!isNew() && isTypeInActionList(getSubscription().getEventType()));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_delete) {
            // Nothing is deleted here; the activity shows a confirmation dialog instead.
            mListener.showConfirmDeletionDialog();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onEditTextChanged() {
        // Any edit enables save, and only disableSaveButton turns it off again.
        enableSaveButton();
    }

    protected void updateFeeNotice(){
        if (feeRow != null && feeView != null) {
            // The notice is shown only when the matching action has charges. If no fee account was
            // passed in, save is swapped for the set-fee-account item.
            if (hasTypeCharges(getSubscription().getEventType())) {
                feeView.setText(Html.fromHtml(getString(R.string.notification_fee_notice_label)));
                feeRow.setVisibility(View.VISIBLE);
                if (getFeeAccount() == null){
                    showFeeAccountButton();
                }
            } else {
                feeRow.setVisibility(View.GONE);
            }

        }
    }

    /**
     * Starts false; setupBottomToolbar applies the last stored value when it inflates the menu.
     */
    private boolean mSaveEnabled;

    protected void enableSaveButton() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.bottomToolbar);
        // Without a bottom toolbar in the layout, mSaveEnabled is left unchanged as well.
        if (toolbar != null) {
            final MenuItem item = toolbar.getMenu().findItem(R.id.action_save);
            mSaveEnabled = true;
            item.setEnabled(mSaveEnabled);
        }
    }

    protected void disableSaveButton() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.bottomToolbar);
        if (toolbar != null) {
            final MenuItem item = toolbar.getMenu().findItem(R.id.action_save);
            mSaveEnabled = false;
            item.setEnabled(mSaveEnabled);
        }
    }

    /**
     * Swaps save for the fee-account item; hideFeeAccountButton reverses this.
     */
    protected void showFeeAccountButton() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.bottomToolbar);
        if (toolbar != null) {
            final MenuItem saveItem = toolbar.getMenu().findItem(R.id.action_save);
            saveItem.setVisible(false);
            final MenuItem feeAccountItem = toolbar.getMenu().findItem(R.id.action_set_fee_account);
            feeAccountItem.setVisible(true);
        }
    }

    protected void hideFeeAccountButton() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.bottomToolbar);
        if (toolbar != null) {
            final MenuItem saveItem = toolbar.getMenu().findItem(R.id.action_save);
            saveItem.setVisible(true);
            final MenuItem feeAccountItem = toolbar.getMenu().findItem(R.id.action_set_fee_account);
            feeAccountItem.setVisible(false);
        }
    }

    private void setupBottomToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.bottomToolbar);
        if (toolbar != null) {
            toolbar.setVisibility(View.VISIBLE);
            // The save and fee-account item lookups in the methods above depend on this menu
            // having been inflated.
            toolbar.inflateMenu(R.menu.message_service_form_bottom_toolbar);
            toolbar.getMenu().findItem(R.id.action_save).setEnabled(mSaveEnabled);


            toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // The two ids are checked separately, and the click is always reported as
                    // handled.
                    if (item.getItemId() == R.id.action_save) {
                        // Old error messages are cleared first, so only the current validation
                        // decides whether save runs.
                        clearErrors();
                        if (!hasErrors()) {
                            save();
                        }
                    }
                    if (item.getItemId() == R.id.action_set_fee_account){
                        mListener.showSelectFeeAccount();
                    }
                    return true;
                }
            });
        }
    }

    protected void save() {
        // A second tap while a request is running is ignored. The indicator is stopped in the
        // listener's done().
        if (isRunning()) {
            return;
        }
        runAndShowProgressIndicator();

        // Whether the subscription is new, judged by its entity key, decides between create and
        // update.
        if (this.isNew()) {
            MessageService.createSubscription(new AbstractTransactionResponseListener(this, OtpListenerNotificationDomainState.NOTIFICATION) {
                @Override
                public void success(StatusMessage statusMessage) {
                    DefaultToast.showShortToast(R.string.notification_created_label);
                    mListener.onSaved();
                }

                @Override
                public void done() {
                    stopAndHideProgressIndicator();
                }
            }, getSubscription());
        } else {
            MessageService.updateSubscription(new AbstractTransactionResponseListener(this, OtpListenerNotificationDomainState.NOTIFICATION) {
                @Override
                public void success(StatusMessage statusMessage) {
                    DefaultToast.showShortToast(R.string.notification_updated_label);
                    mListener.onSaved();
                }

                @Override
                public void done() {
                    stopAndHideProgressIndicator();
                }
            }, getSubscription());
        }
    }

    /**
     * Public so the hosting activity can trigger deletion; it uses the same running guard and
     * indicator as save.
     */
    public void delete() {
        if (isRunning()) {
            return;
        }
        runAndShowProgressIndicator();

        MessageService.deleteSubscription(new AbstractTransactionResponseListener(this, OtpListenerNotificationDomainState.NOTIFICATION) {
            @Override
            public void success(StatusMessage statusMessage) {
                DefaultToast.showShortToast(R.string.notification_deleted_label);
                mListener.onDeleted();
            }

            @Override
            public void done() {
                stopAndHideProgressIndicator();
            }
        }, getSubscription());
    }

    public MessageServiceSubscription getSubscription() {
        // Read once; if the argument is absent, the result is null and the read is retried on the
        // next call.
        if (mMessageServiceSubscription == null) {
            mMessageServiceSubscription = (MessageServiceSubscription) getArguments().getSerializable(DATA_SUBSCRIPTION);
        }
        return mMessageServiceSubscription;
    }

    public ArrayList<Action> getActions() {
        if (mActions == null) {
            mActions = (ArrayList<Action>) getArguments().getSerializable(DATA_ACTIONS);
        }
        return mActions;
    }
    private AccountBase getFeeAccount() {
        if (mFeeAccount == null) {
            mFeeAccount = (AccountBase) getArguments().getSerializable(DATA_FEE_ACCOUNT);
        }
        return mFeeAccount;
    }


    public boolean isNew() {
        // Needs the DATA_SUBSCRIPTION argument, otherwise getSubscription returns null and this
        // call fails.
        return getSubscription().getEntityKey() == null;
    }

    /**
     * Builds an APP contact for this device, with the synchronized push token as its value and the
     * device model as its label.
     */
    protected Contact getPushContact() {
        Contact contact = new Contact();
        contact.setType(ContactType.APP);
        contact.setValue(PushService.getSynchronizedMessageServiceToken());
        contact.setLabel(Build.MODEL);

        return contact;
    }

    protected boolean isTypeInActionList(MessageServiceEventType eventType) {
        // A null actions list yields false.
        if (getActions() != null) {
            for (Action action : getActions()) {
                if (action.getEventType() == eventType) {
                    return true;
                }
            }
        }
        return false;
    }

    protected boolean hasTypeCharges(MessageServiceEventType eventType) {
        if (getActions() != null) {
            // The first action whose type matches decides the result, later matches are ignored,
            // and no match yields false.
            for (Action action : getActions()) {
                if (action.getEventType() == eventType) {
                    return action.isChargesApply();
                }
            }
        }
        return false;
    }

    protected void setAmountLabel()
    {
        TextView amountLabel = (TextView) findViewById(R.id.amount_label);
        // When the account's currency differs from the configured one, the label gets the account
        // currency in parentheses; otherwise it shows the plain label.
        if(getSubscription().getAccount() != null && (MobilebankConfiguration.getInstance().getCurrency() != (getSubscription().getAccount().getCurrency()))) {

            amountLabel.setText(getString(R.string.notification_balance_amount_label) + " ("+ getSubscription().getAccount().getCurrency()+")");
        }
        else
        {
            amountLabel.setText(getString(R.string.notification_balance_amount_label));
        }
    }

    /**
     * Implemented by the hosting activity, which onAttach casts to this type.
     */
    protected interface Callback {
        void onFragmentShown(AbstractMessageServiceFormFragment fragment);

        void showConfirmDeletionDialog();

        void showSelectFeeAccount();

        void onSaved();

        void onDeleted();

    }

}
