/*
 * Shows one payment agreement in a bottom-sheet dialog and lets the user act on it. The agreement
 * arrives in the fragment arguments, and its details are fetched through PaymentAgreementService.
 * The details fill a label/value list and decide which toolbar menu items and which edit button
 * are shown. Menu and button handlers call the delete, reject, block and unblock services, or open
 * the edit form that matches the agreement type, and report results to the hosting activity
 * through Callback. A running flag from the base class lets only one request start at a time, and
 * fetched details plus the sheet state are saved so a recreated dialog can skip the fetch.
 */
package dk.daldelia.android.paymentagreement;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.clans.fab.FloatingActionButton;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import dk.daldelia.android.AbstractResponseListener;
import dk.daldelia.android.AbstractTransactionResponseListener;
import dk.daldelia.android.OtpListenerNotificationDomainState;
import dk.daldelia.android.model.StatusMessage;
import dk.daldelia.android.paymentagreement.avtalegiro.AvtaleGiroFormActivity;
import dk.daldelia.android.paymentagreement.betalingsservice.BetalingsserviceFormActivity;
import dk.daldelia.android.paymentagreement.einvoice.EinvoiceFormActivity;
import dk.daldelia.android.paymentagreement.einvoicemaster.EinvoiceMasterFormActivity;
import dk.daldelia.android.paymentagreement.model.PaymentAgreement;
import dk.daldelia.android.paymentagreement.model.PaymentAgreementDetails;
import dk.daldelia.android.paymentagreement.model.ValueObjectAvtaleGiro;
import dk.daldelia.android.paymentagreement.model.ValueObjectBetalingsservice;
import dk.daldelia.android.paymentagreement.model.ValueObjectEinvoice;
import dk.daldelia.android.paymentagreement.model.ValueObjectEinvoiceMaster;
import dk.daldelia.android.paymentagreement.model.ValueObjectRegularTransfer;
import dk.daldelia.android.paymentagreement.regulartransfer.RegularTransferFormActivity;
import dk.daldelia.android.paymentagreement.service.AvtaleGiroService;
import dk.daldelia.android.paymentagreement.service.PaymentAgreementService;
import dk.daldelia.android.ui.LabelValueRecyclerViewAdapter;
import dk.daldelia.android.util.ObjectMapperUtils;

import java.util.ArrayList;

/**
 * Also acts as the click listener for the sheet header and the toolbar navigation icon; both close
 * the dialog.
 */
public class PaymentAgreementSheetDetailsFragment extends AbstractDialogSheetFragment implements View.OnClickListener {
    /**
     * Each of these five strings is compared with the entries of getAvailableActions() in
     * setActions; any other entry is ignored.
     */
    private static final String ACTION_UPDATE = "UPDATE";
    private static final String ACTION_DELETE = "DELETE";
    private static final String ACTION_REJECT_PAYMENT = "REJECT_PAYMENT";
    private static final String ACTION_BLOCK = "BLOCK";
    private static final String ACTION_UNBLOCK = "UNBLOCK";
    /**
     * Keys for the saved-state bundle, prefixed with the class name so they cannot clash with keys
     * used by other fragments in the same bundle.
     */
    private static final String DATA_PAYMENT_AGREEMENT_DETAILS = PaymentAgreementSheetDetailsFragment.class.getName() + ".paymentAgreementDetails";
    private static final String DATA_SHEET_STATE = PaymentAgreementSheetDetailsFragment.class.getName() + ".paymentAgreementsSheetState";
    /**
     * Arguments key written by newInstance and read in onCreateDialog; a fragment built another
     * way has no agreement and fails there.
     */
    protected static final String DATA_PAYMENT_AGREEMENT = PaymentAgreementSheetDetailsFragment.class.getName() + ".paymentAgreement";

    /**
     * Hidden by default and made visible in onCreateDialog only for agreements of type
     * "EINVOICE_MASTER".
     */
    protected TextView mEinvoiceMasterText;
    private RecyclerView mRecyclerView;
    private BottomSheetBehavior mBehavior;
    private PaymentAgreement mPaymentAgreement;
    /**
     * Null until a details fetch succeeds or saved details are restored; it is also written to the
     * saved state, so null there means "fetch again".
     */
    private PaymentAgreementDetails mPaymentAgreementDetails;
    private Toolbar mToolbar;

    protected View mView;
    /**
     * Set in onAttach from the hosting context and used only by the service success handlers.
     */
    private Callback listener;

    /**
     * Stores the agreement as a Serializable argument so it is restored along with the fragment
     * after recreation.
     */
    public static PaymentAgreementSheetDetailsFragment newInstance(PaymentAgreement paymentAgreement) {
        final PaymentAgreementSheetDetailsFragment fragment = new PaymentAgreementSheetDetailsFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable(DATA_PAYMENT_AGREEMENT, paymentAgreement);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the hosting activity does not implement Callback, so every
        // host must implement it.
        listener = (Callback) context;
    }

    /**
     * Creating the sheet dialog
     */
    protected Dialog createSheetDialog() {
        // Back press closes the dialog directly instead of passing through any other back
        // handling.
        return new BottomSheetDialog(getActivity(), getTheme()) {
            @Override
            public void onBackPressed() {
                dismiss();
            }
        };
    }

    /**
     * Creating the fragment with the detailed view on payment agreements
     *
     * @param savedInstanceState The saved state
     * @return The dialog
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The dialog returned by the superclass is not used; the sheet dialog built below replaces
        // it.
        super.onCreateDialog(savedInstanceState);

        final Dialog dialog = createSheetDialog();

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {

                // Removing the bottom sheet behavior when sheet effects are disabled
                if (!isSheetEffectEnabled()) {
                    // Clearing the layout behaviour of the standard design_bottom_sheet container
                    // stops the sheet from being dragged or animated as a bottom sheet; subclasses
                    // control this through isSheetEffectEnabled.
                    FrameLayout bottomSheet = ((BottomSheetDialog) dialog).findViewById(R.id.design_bottom_sheet);
                    CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) bottomSheet.getLayoutParams();
                    params.setBehavior(null);
                }

                // A details fetch started in onCreateDialog can still be running when the dialog
                // first shows, so the progress indicator is turned on here as well.
                if (isRunning()) {
                    showProgressIndicator();
                }
                // Runs after onCreateDialog has returned, so mToolbar, assigned further down, is
                // already set by the time this listener fires.
                mToolbar.setNavigationContentDescription(PaymentAgreementSheetDetailsFragment.this.getString(R.string.app_close_action));
            }
        });

        mPaymentAgreement = (PaymentAgreement) getArguments().getSerializable(DATA_PAYMENT_AGREEMENT);

        mView = View.inflate(getContext(), R.layout.payment_agreement_sheet_details_fragment, null);
        final TextView title = mView.findViewById(R.id.sheetHeader);
        title.setText(mPaymentAgreement.getDescription());
        mView.findViewById(R.id.sheetHeader).setOnClickListener(this);

        mRecyclerView = mView.findViewById(R.id.sheetRecyclerView);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        mRecyclerView.setAdapter(new LabelValueRecyclerViewAdapter(new ArrayList<>()));

        dialog.setContentView(mView);
        // setContentView must run first: the parent of mView is then the sheet container that
        // carries the BottomSheetBehavior.
        mBehavior = BottomSheetBehavior.from((View) mView.getParent());

        // skipCollapsed plus hideable lets a downward drag move straight from expanded to hidden,
        // which the callback below treats as closing.
        mBehavior.setSkipCollapsed(true);
        mBehavior.setHideable(true);
        mBehavior.setPeekHeight(BottomSheetBehavior.PEEK_HEIGHT_AUTO);
        mBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(View bottomSheet, int newState) {
                // With skipCollapsed and hideable set, reaching the collapsed or hidden state means
                // the user dragged the sheet down, so the dialog is closed.
                if (BottomSheetBehavior.STATE_COLLAPSED == newState || BottomSheetBehavior.STATE_HIDDEN == newState) {
                    dismiss();
                }
            }

            @Override
            public void onSlide(View bottomSheet, float slideOffset) {
            }
        });

        // A fresh sheet fetches details; a recreated one reuses the saved details and sheet state,
        // and fetches only when no details were saved.
        if (savedInstanceState == null) {
            loadDetailsAndRefreshView(mPaymentAgreement);
        } else {
            // Restores the sheet state saved in onSaveInstanceState before the content is
            // refreshed; refreshView later sets it to expanded anyway.
            mBehavior.setState(savedInstanceState.getInt(DATA_SHEET_STATE));
            mPaymentAgreementDetails = (PaymentAgreementDetails) savedInstanceState.getSerializable(DATA_PAYMENT_AGREEMENT_DETAILS);
            if (mPaymentAgreementDetails == null) {
                loadDetailsAndRefreshView(mPaymentAgreement);
            } else {
                // This path runs before mToolbar is assigned below, which works because setActions
                // looks up the toolbar on its own.
                refreshView(mPaymentAgreementDetails, mPaymentAgreement.getDescription());
            }
        }

        mToolbar = mView.findViewById(R.id.topToolbar);
        mToolbar.setNavigationOnClickListener(this);
        // The close icon is tinted with the complementary colour using SRC_ATOP, so the icon shape
        // is kept and only its colour changes.
        Drawable drawable = ContextCompat.getDrawable(getActivity(), R.drawable.ic_close_white_24dp);
        drawable.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorComplementaryPrimary), PorterDuff.Mode.SRC_ATOP);
        mToolbar.setNavigationIcon(drawable);

        mEinvoiceMasterText = (TextView) mView.findViewById(R.id.einvoice_master_edit_text);
        if (mPaymentAgreement.getType().equals("EINVOICE_MASTER")){
            mEinvoiceMasterText.setVisibility(View.VISIBLE);
        }

        return dialog;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // May store null if the fetch has not finished; the recreated dialog then fetches again.
        outState.putSerializable(DATA_PAYMENT_AGREEMENT_DETAILS, mPaymentAgreementDetails);
        // Saves the current BottomSheetBehavior state, for example STATE_EXPANDED, for the next
        // onCreateDialog.
        outState.putInt(DATA_SHEET_STATE, mBehavior.getState());
    }

    /**
     * Skipped while another request is in flight. On success the host gets the agreement type and
     * the status text, which is null when no StatusMessage came back; done() clears the running
     * flag, hides progress and closes the sheet.
     */
    private void deletePaymentAgreement(final PaymentAgreement paymentAgreement, final PaymentAgreementDetails paymentAgreementDetails) {
        if (isRunning()) return;
        running();

        showProgressIndicator();
        PaymentAgreementService.deletePaymentAgreement(new AbstractTransactionResponseListener(this, OtpListenerNotificationDomainState.PAYMENT_AGREEMENT) {
            @Override
            public void success(StatusMessage statusMessage) {
                String statusMsg = null;
                if (statusMessage != null) {
                    statusMsg = statusMessage.getStatusMsg();
                }
                listener.onPaymentAgreementDeleted(paymentAgreement.getType(), statusMsg);
            }

            @Override
            public void done() {
                stopped();
                hideProgressIndicator();
                dismiss();
            }
        }, paymentAgreementDetails.getValueObject(), paymentAgreement.getType());
    }

    /**
     * Same flow as delete, but reports onPaymentAgreementChanged and reads the status text
     * straight from the StatusMessage.
     */
    private void rejectPaymentAgreement(final PaymentAgreement paymentAgreement, final PaymentAgreementDetails paymentAgreementDetails) {
        if (isRunning()) return;
        running();

        showProgressIndicator();
        PaymentAgreementService.rejectPaymentAgreement(new AbstractTransactionResponseListener(this, OtpListenerNotificationDomainState.PAYMENT_AGREEMENT) {
            @Override
            public void success(StatusMessage statusMessage) {
                listener.onPaymentAgreementChanged(paymentAgreement.getType(), statusMessage.getStatusMsg());
            }

            @Override
            public void done() {
                stopped();
                hideProgressIndicator();
                dismiss();
            }
        }, paymentAgreementDetails.getValueObject(), paymentAgreement.getType());
    }

    /**
     * Converts the generic value object into ValueObjectAvtaleGiro with the shared Jackson
     * ObjectMapper to get its entity key; the host is always told the type "AVTALE_GIRO", whatever
     * the agreement's own type is.
     */
    private void blockPaymentAgreement(final PaymentAgreementDetails paymentAgreementDetails) {
        if (isRunning()) return;
        running();

        showProgressIndicator();
        ValueObjectAvtaleGiro valueObject = ObjectMapperUtils.getObjectMapper().convertValue(paymentAgreementDetails.getValueObject(), ValueObjectAvtaleGiro.class);
        AvtaleGiroService.blockAvtaleGiroAgreement(new AbstractTransactionResponseListener(this, OtpListenerNotificationDomainState.PAYMENT_AGREEMENT) {
            @Override
            public void success(StatusMessage statusMessage) {
                listener.onPaymentAgreementChanged("AVTALE_GIRO", statusMessage.getStatusMsg());
            }

            @Override
            public void done() {
                stopped();
                hideProgressIndicator();
                dismiss();
            }
        }, valueObject.getEntityKey());
    }

    /**
     * Mirrors blockPaymentAgreement, but calls the unblock service with the same converted entity
     * key.
     */
    private void unblockPaymentAgreement(final PaymentAgreementDetails paymentAgreementDetails) {
        if (isRunning()) return;
        running();

        showProgressIndicator();
        ValueObjectAvtaleGiro valueObject = ObjectMapperUtils.getObjectMapper().convertValue(paymentAgreementDetails.getValueObject(), ValueObjectAvtaleGiro.class);
        AvtaleGiroService.unblockAvtaleGiroAgreement(new AbstractTransactionResponseListener(this, OtpListenerNotificationDomainState.PAYMENT_AGREEMENT) {
            @Override
            public void success(StatusMessage statusMessage) {
                listener.onPaymentAgreementChanged("AVTALE_GIRO", statusMessage.getStatusMsg());
            }

            @Override
            public void done() {
                stopped();
                hideProgressIndicator();
                dismiss();
            }
        }, valueObject.getEntityKey());
    }

    /**
     * Fetches details by entity key and type. A non-null response is stored and shown, while a
     * null response leaves the list empty and shows no actions. Unlike the action methods, done()
     * does not dismiss, so the sheet stays open.
     */
    private void loadDetailsAndRefreshView(PaymentAgreement paymentAgreement) {
        if (isRunning()) return;
        running();

        showProgressIndicator();
        PaymentAgreementService.getPaymentAgreementDetails(new AbstractResponseListener<PaymentAgreementDetails>(this, OtpListenerNotificationDomainState.PAYMENT_AGREEMENT) {
            @Override
            public void success(PaymentAgreementDetails response) {
                if (response != null) {
                    mPaymentAgreementDetails = response;
                    refreshView(mPaymentAgreementDetails, paymentAgreement.getDescription());
                }
            }

            @Override
            public void done() {
                stopped();
                hideProgressIndicator();
            }
        }, paymentAgreement.getEntityKey(), paymentAgreement.getType());
    }

    /**
     * Swaps the adapter's list field for the new label/value pairs, then notifies so the rows are
     * rebound, builds the actions and expands the sheet.
     */
    private void refreshView(final PaymentAgreementDetails paymentAgreementDetails, String creditorName) {
        ((LabelValueRecyclerViewAdapter) mRecyclerView.getAdapter()).mList = paymentAgreementDetails.getLabelValuePair();
        mRecyclerView.getAdapter().notifyDataSetChanged();
        setActions(paymentAgreementDetails, creditorName);

        mBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    /**
     * Maps the type string to a local code, then maps the code to an edit form launched for a
     * result. For example "BS" gives 2 and opens BetalingsserviceFormActivity with the converted
     * value object. An unknown type keeps -1, so no case matches and nothing is launched.
     */
    private void updatePaymentAgreement(final PaymentAgreement paymentAgreement, final PaymentAgreementDetails paymentAgreementDetails, String creditorName) {
        String paymentAgreementType = paymentAgreement.getType();
        final int REGULAR_TRANSFER = 0;
        final int REGULAR_TRANSFER_3RD = 1;
        final int BETALINGSSERVICE = 2;
        final int AVTALEGIRO = 3;
        final int EINVOICE = 4;
        final int EINVOICE_MASTER = 5;
        int paymentAgreementCode = -1;
        switch (paymentAgreementType) {
            case "REGULAR_TRANSFER":
                paymentAgreementCode = REGULAR_TRANSFER;
                break;
            case "REGULAR_TRANSFER_3RD_PARTY":
                paymentAgreementCode = REGULAR_TRANSFER_3RD;
                break;
            case "BS":
                paymentAgreementCode = BETALINGSSERVICE;
                break;
            case "EINVOICE":
                paymentAgreementCode = EINVOICE;
                break;
            case "AVTALE_GIRO":
                paymentAgreementCode = AVTALEGIRO;
                break;
            case "EINVOICE_MASTER":
                paymentAgreementCode = EINVOICE_MASTER;
                break;
            default:
                break;
        }
        switch (paymentAgreementCode) {
            case REGULAR_TRANSFER:
                ValueObjectRegularTransfer valueObjectRegulerTransfer = ObjectMapperUtils.getObjectMapper().convertValue(paymentAgreementDetails.getValueObject(), ValueObjectRegularTransfer.class);
                // The boolean tells the form whether the transfer is third-party: false here, true
                // in the REGULAR_TRANSFER_3RD_PARTY case below; both use the same request code.
                Intent intent = RegularTransferFormActivity.getLauncherIntent(getContext(), valueObjectRegulerTransfer, false,
                        mPaymentAgreement.getDescription());
                startActivityForResult(intent, RegularTransferFormActivity.REQUEST_CODE_REGULARTRANSFER_FORM);
                break;
            case REGULAR_TRANSFER_3RD:
                ValueObjectRegularTransfer valueObjectRegulerTransfer3rd = ObjectMapperUtils.getObjectMapper().convertValue(paymentAgreementDetails.getValueObject(), ValueObjectRegularTransfer.class);
                Intent intent3rd = RegularTransferFormActivity.getLauncherIntent(getContext(), valueObjectRegulerTransfer3rd, true,
                        mPaymentAgreement.getDescription());
                startActivityForResult(intent3rd, RegularTransferFormActivity.REQUEST_CODE_REGULARTRANSFER_FORM);
                break;
            case BETALINGSSERVICE:
                ValueObjectBetalingsservice valueObjectBetalingsservice = ObjectMapperUtils.getObjectMapper().convertValue(paymentAgreementDetails.getValueObject(), ValueObjectBetalingsservice.class);
                // Reuses the intent variable declared in the REGULAR_TRANSFER case; the Java
                // switch shares one scope across cases, so this compiles even though that case did
                // not run.
                intent = BetalingsserviceFormActivity.getLauncherIntent(getContext(), valueObjectBetalingsservice);
                startActivityForResult(intent, BetalingsserviceFormActivity.REQUEST_CODE_BETALINGSSERVICE_FORM);
                break;
            case AVTALEGIRO:
                ValueObjectAvtaleGiro valueObjectAvtaleGiro = ObjectMapperUtils.getObjectMapper().convertValue(paymentAgreementDetails.getValueObject(), ValueObjectAvtaleGiro.class);
                intent = AvtaleGiroFormActivity.getLauncherIntent(getContext(), valueObjectAvtaleGiro);
                startActivityForResult(intent, AvtaleGiroFormActivity.REQUEST_CODE_AVTALEGIRO_FORM);
                break;
            case EINVOICE:
                ValueObjectEinvoice valueObjectEinvoice = ObjectMapperUtils.getObjectMapper().convertValue(paymentAgreementDetails.getValueObject(), ValueObjectEinvoice.class);
                // The creditor name passed in, which is the agreement description, is copied into
                // both e-invoice value objects before the form opens.
                valueObjectEinvoice.setCreditorName(creditorName);
                intent = EinvoiceFormActivity.getLauncherIntent(getContext(), valueObjectEinvoice);
                startActivityForResult(intent, EinvoiceFormActivity.REQUEST_CODE_EINVOICE_FORM);
                break;
            case EINVOICE_MASTER:
                ValueObjectEinvoiceMaster valueObjectEinvoiceMaster = ObjectMapperUtils.getObjectMapper().convertValue(paymentAgreementDetails.getValueObject(), ValueObjectEinvoiceMaster.class);
                valueObjectEinvoiceMaster.setCreditorName(creditorName);
                intent = EinvoiceMasterFormActivity.getLauncherIntent(getContext(), valueObjectEinvoiceMaster);
                startActivityForResult(intent, EinvoiceMasterFormActivity.REQUEST_CODE_EINVOICE_MASTER_FORM);
                break;
        }
    }

    /**
     * Called from refreshView each time details are shown. It makes the toolbar visible and sets
     * up the edit button, and fills the menu only when the details list at least one available
     * action.
     */
    private void setActions(final PaymentAgreementDetails paymentAgreementDetails, String creditorName) {
        mToolbar = mView.findViewById(R.id.topToolbar);
        mToolbar.setVisibility(View.VISIBLE);

        FloatingActionButton fabButton = (FloatingActionButton) mView.findViewById(R.id.fabButton);
        fabButton.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorComplementaryPrimary), PorterDuff.Mode.SRC_ATOP);
        fabButton.setContentDescription(getString(R.string.app_edit_action));

        // This tinted edit drawable is built with the same colour filter as the close icon.
        Drawable drawable = ContextCompat.getDrawable(getActivity(), R.drawable.icon_edit_white);
        drawable.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorComplementaryPrimary), PorterDuff.Mode.SRC_ATOP);

        // Configuring actions
        ArrayList<String> actionList = paymentAgreementDetails.getAvailableActions();
        // With a null or empty action list the edit button is hidden and no menu is inflated, so
        // only the close icon remains.
        if (actionList != null && !actionList.isEmpty()) {

            // Third-party regular transfers use a separate menu resource, matched without regard
            // to case; every other type shares the standard menu.
            if (this.mPaymentAgreement.getType().equalsIgnoreCase("REGULAR_TRANSFER_3RD_PARTY")) {
                mToolbar.inflateMenu(R.menu.payment_3rd_party_agreement_details_top_toolbar);
            } else {
                mToolbar.inflateMenu(R.menu.payment_agreement_details_top_toolbar);
            }

            // Routes each menu item to its action method. Those methods return early while a
            // request is running, so repeated taps start only one call; the listener always
            // reports the click as handled.
            mToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    if (item.getItemId() == R.id.action_reject) {
                        rejectPaymentAgreement(mPaymentAgreement, paymentAgreementDetails);
                    } else if (item.getItemId() == R.id.action_delete) {
                        deletePaymentAgreement(mPaymentAgreement, paymentAgreementDetails);
                    } else if (item.getItemId() == R.id.action_block) {
                        blockPaymentAgreement(paymentAgreementDetails);
                    } else if (item.getItemId() == R.id.action_unblock) {
                        unblockPaymentAgreement(paymentAgreementDetails);
                    } else if (item.getItemId() == R.id.action_logout) {
                        // Logout goes through the task activity from the base class; the item
                        // shows only when enableLogoutMenuItem returns true.
                        getTaskActivity().logoutWithGetOverview(true);
                    }
                    return true;
                }
            });

            // Each action string is turned into a local code, then the code picks what to show.
            // For example ["UPDATE", "DELETE"] shows the edit button wired to
            // updatePaymentAgreement and makes the delete item visible. Strings that match no
            // constant keep -1 and change nothing.
            for (String action : actionList) {
                int actionCode = -1;
                final int ACTION_UPDATE_CODE = 0;
                final int ACTION_REJECT_PAYMENT_CODE = 1;
                final int ACTION_DELETE_CODE = 2;
                final int ACTION_BLOCK_CODE = 3;
                final int ACTION_UNBLOCK_CODE = 4;

                switch (action) {
                    case ACTION_UPDATE:
                        actionCode = ACTION_UPDATE_CODE;
                        break;
                    case ACTION_REJECT_PAYMENT:
                        actionCode = ACTION_REJECT_PAYMENT_CODE;
                        break;
                    case ACTION_DELETE:
                        actionCode = ACTION_DELETE_CODE;
                        break;
                    case ACTION_BLOCK:
                        actionCode = ACTION_BLOCK_CODE;
                        break;
                    case ACTION_UNBLOCK:
                        actionCode = ACTION_UNBLOCK_CODE;
                        break;
                    default:
                        break;
                }
                switch (actionCode) {
                    case ACTION_UPDATE_CODE:
                        fabButton.setVisibility(View.VISIBLE);
                        fabButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                updatePaymentAgreement(mPaymentAgreement, paymentAgreementDetails, creditorName);
                            }
                        });
                        break;
                    case ACTION_REJECT_PAYMENT_CODE:
                        // enableMenuItem only sets items visible; an item whose action is not
                        // listed keeps whatever visibility the menu resource gives it.
                        enableMenuItem(mToolbar.getMenu(), R.id.action_reject);
                        break;
                    case ACTION_DELETE_CODE:
                        enableMenuItem(mToolbar.getMenu(), R.id.action_delete);
                        break;
                    case ACTION_BLOCK_CODE:
                        enableMenuItem(mToolbar.getMenu(), R.id.action_block);
                        break;
                    case ACTION_UNBLOCK_CODE:
                        enableMenuItem(mToolbar.getMenu(), R.id.action_unblock);
                        break;
                    default:
                        break;
                }
            }

            // Checked once after the loop, so the logout item depends only on the subclass hook,
            // not on the action list.
            if (enableLogoutMenuItem())
                enableMenuItem(mToolbar.getMenu(), R.id.action_logout);
        } else {
            // In this branch no menu is inflated and no menu click listener is set.
            fabButton.setVisibility(View.GONE);
        }

    }

    /**
     * Scans only the top-level items of the menu and shows every item with the given id; an id not
     * in the menu leaves it unchanged.
     */
    private void enableMenuItem(Menu menu, int id) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getItemId() == id) {
                item.setVisible(true);
            }
        }
    }

    /**
     * Shared by the header text and the toolbar navigation icon; any click on either closes the
     * sheet.
     */
    @Override
    public void onClick(View view) {
        dismiss();
    }

    /**
     * @return true if menuItem for logout should be enabled; false otherwise
     */
    protected boolean enableLogoutMenuItem() {
        return false;
    }

    /**
     * @return true if the bottom sheet effect should be enabled; false otherwise
     */
    protected boolean isSheetEffectEnabled() {
        return true;
    }

    /**
     * Notified when a payment agreement has been changed or deleted
     */
    interface Callback {
        void onPaymentAgreementChanged(String paymentAgreementType, String statusMessage);

        void onPaymentAgreementDeleted(String paymentAgreementType, String statusMessage);
    }
}
