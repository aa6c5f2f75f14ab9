/*
 * Shows a modal bottom sheet that lists the payment agreements of one type and lets the user open
 * one or start a create form. newInstance packs the title, the type string and the allowed actions
 * into the arguments. onCreateDialog builds the dialog, wires the sheet behavior, restores or
 * loads the list, and sets up the floating button through setActions. Service callbacks turn the
 * returned agreements into item view models held in mSheetItemList, which the inner adapter
 * renders as agreement rows or as a single empty-state row. Tapping a row hands its agreement to
 * the host through Callback, while back, the close icon and swiping all collapse or hide the
 * sheet, which dismisses it.
 */
package dk.daldelia.android.paymentagreement;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.clans.fab.FloatingActionButton;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import dk.daldelia.android.AbstractResponseListener;
import dk.daldelia.android.MobilebankConfiguration;
import dk.daldelia.android.paymentagreement.betalingsservice.BetalingsserviceFormActivity;
import dk.daldelia.android.paymentagreement.einvoice.CreateEfakturaSEActivity;
import dk.daldelia.android.paymentagreement.einvoicemaster.EinvoiceMasterFormActivity;
import dk.daldelia.android.paymentagreement.model.PaymentAgreement;
import dk.daldelia.android.paymentagreement.regulartransfer.RegularTransferFormActivity;
import dk.daldelia.android.paymentagreement.service.AvtaleGiroService;
import dk.daldelia.android.paymentagreement.service.BetalingsserviceService;
import dk.daldelia.android.paymentagreement.service.ECardService;
import dk.daldelia.android.paymentagreement.service.EInvoiceService;
import dk.daldelia.android.paymentagreement.service.RegularPaymentService;
import dk.daldelia.android.paymentagreement.service.RegularTransferService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Serves as the click listener for the toolbar navigation icon only. Row clicks are handled by
 * ViewHolderAgreement, and the floating button gets its own anonymous listeners in setActions.
 */
public class PaymentAgreementSheetListFragment extends AbstractDialogSheetFragment implements View.OnClickListener {

    /**
     * Bundle keys are prefixed with the class name so they cannot clash with other keys in the
     * same arguments or saved-state bundle. This key also serves as the log tag in
     * ViewHolderAgreement.onClick.
     */
    private static final String DATA_PAYMENT_AGREEMENTS_SHEET_LIST = PaymentAgreementSheetListFragment.class.getName() + ".paymentAgreementsList";
    private static final String DATA_SHEET_STATE = PaymentAgreementSheetListFragment.class.getName() + ".paymentAgreementsSheetState";
    private static final String DATA_SHEET_TITLE = PaymentAgreementSheetListFragment.class.getName() + ".sheetTitle";
    /**
     * Row kinds are stored in each PaymentAgreementItemViewModel and returned unchanged by
     * getItemViewType, so onCreateViewHolder and onBindViewHolder switch on the same two values.
     */
    private static final int VIEW_TYPE_AGREEMENT = 0;
    private static final int VIEW_TYPE_EMPTY = 1;
    private static final String DATA_PAYMENT_AGREEMENT_TYPE = PaymentAgreementSheetListFragment.class.getName() + ".paymentAgreementType";
    private static final String DATA_AVAILABLE_ACTIONS = PaymentAgreementSheetListFragment.class.getName() + ".availableActions";

    /**
     * Holds the current rows of the sheet. Each successful load replaces the whole list,
     * refreshView passes it to the adapter, and onSaveInstanceState writes it out so a recreated
     * dialog can show it without fetching again.
     */
    private ArrayList<PaymentAgreementItemViewModel> mSheetItemList;

    private Toolbar mToolbar;
    /**
     * Taken from the sheet's parent view in onCreateDialog. Every close path goes through its
     * state, because the callback set there dismisses the dialog on collapsed or hidden.
     */
    private BottomSheetBehavior mBehavior;
    private RecyclerView mRecyclerView;
    private View mView;
    /**
     * The host context, cast in onAttach; it receives the agreement of a tapped row.
     */
    private Callback mListener;

    /**
     * The actions are stored with putSerializable, so they must be passed as an ArrayList;
     * setActions reads them back and iterates over them. The type string selects both the service
     * in loadPaymentAgreementsAndRefreshView and the create action in setActions.
     */
    public static PaymentAgreementSheetListFragment newInstance(String title, String paymentAgreementType, ArrayList<String> availableActions) {

        PaymentAgreementSheetListFragment fragment = new PaymentAgreementSheetListFragment();
        Bundle args = new Bundle();
        args.putString(DATA_SHEET_TITLE, title);
        args.putString(DATA_PAYMENT_AGREEMENT_TYPE, paymentAgreementType);
        args.putSerializable(DATA_AVAILABLE_ACTIONS, availableActions);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // This cast makes Callback a requirement on the host: attaching to a context that does not
        // implement it throws ClassCastException.
        mListener = (Callback) context;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);

        // Create a modal bottom sheet dialog with a preselected theme
        BottomSheetDialog dialog = new BottomSheetDialog(getActivity(), getTheme()) {

            // Back does not dismiss directly. Setting the collapsed state lets the sheet callback
            // below call dismiss().
            @Override
            public void onBackPressed() {
                mBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            }
        };

        // Remember to set close content description after the toolbar is available.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            // This runs when the dialog is shown, after onCreateDialog has returned, so mToolbar
            // is already assigned even though it is set further down.
            @Override
            public void onShow(DialogInterface dialog) {
                mToolbar.setNavigationContentDescription(getString(R.string.app_close_action));
            }
        });

        String paymentAgreementType = getArguments().getString(DATA_PAYMENT_AGREEMENT_TYPE);

        // The view is inflated without a parent because setContentView attaches it. After that,
        // mView.getParent() is the sheet container that BottomSheetBehavior.from needs.
        mView = View.inflate(getContext(), R.layout.payment_agreement_sheet_list_fragment, null);

        ((TextView) mView.findViewById(R.id.sheetHeader)).setText(getArguments().getString(DATA_SHEET_TITLE));

        // Setup recyclerview
        mRecyclerView = (RecyclerView) mView.findViewById(R.id.sheetRecyclerView);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        mRecyclerView.addItemDecoration(new DividerItemDecoration(getActivity()));

        // Apply sheet view
        dialog.setContentView(mView);

        // Get bottom sheet behavior from parent
        mBehavior = BottomSheetBehavior.from((View) mView.getParent());
        // Skipping the collapsed state and using a zero peek height leave the sheet no partly open
        // resting position: it is either expanded or, through the callback, dismissed.
        mBehavior.setSkipCollapsed(true);
        mBehavior.setHideable(true);
        mBehavior.setPeekHeight(0);
        mBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                // Dismiss the dialog when the sheet is collapsed or hidden.
                if (newState == BottomSheetBehavior.STATE_COLLAPSED || newState == BottomSheetBehavior.STATE_HIDDEN) {
                    dismiss();
                }
            }

            // Slide progress is not used.
            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {
            }
        });

        // A fresh start fetches from the service. After recreation, the saved list and sheet
        // state are reused, and a load is only started again if the saved list is empty.
        if (savedInstanceState == null) {
            // Starting fresh, load data.
            mSheetItemList = new ArrayList<>();
            // The adapter starts with this empty list, so only the progress bar shows until the
            // service answers.
            mRecyclerView.setAdapter(new PaymentAgreementAdapter(mSheetItemList));
            loadPaymentAgreementsAndRefreshView(paymentAgreementType);

        } else {
            // Saved state exists.
            mSheetItemList = (ArrayList<PaymentAgreementItemViewModel>) savedInstanceState.getSerializable(DATA_PAYMENT_AGREEMENTS_SHEET_LIST);
            // The restored list may be null if none was saved. The adapter's getItemCount treats
            // null as zero rows, so refreshView below still works.
            mRecyclerView.setAdapter(new PaymentAgreementAdapter(mSheetItemList));
            // Reapplies the sheet position saved in onSaveInstanceState. If a reload follows,
            // loadingBegin expands the sheet again when needed.
            mBehavior.setState(savedInstanceState.getInt(DATA_SHEET_STATE));
            refreshView(mSheetItemList);
            // This covers a recreation that happened before the first load finished, when the
            // saved list was still the empty list created above.
            if (mSheetItemList == null || mSheetItemList.isEmpty()) {
                loadPaymentAgreementsAndRefreshView(paymentAgreementType);
            }
        }

        mToolbar = (Toolbar) mView.findViewById(R.id.topToolbar);
        // Navigation clicks go to this fragment's onClick, which collapses the sheet and so closes
        // it.
        mToolbar.setNavigationOnClickListener(this);

        // The close icon gets the same complementary tint that setActions applies to the floating
        // button.
        Drawable icon = ContextCompat.getDrawable(getActivity(), R.drawable.ic_close_white_24dp);
        icon.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorComplementaryPrimary), PorterDuff.Mode.SRC_ATOP);
        mToolbar.setNavigationIcon(icon);

        // This runs whether the list came from saved state or from a fresh load, so the floating
        // button is set up again after every recreation.
        setActions(paymentAgreementType);

        return dialog;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The list is saved with putSerializable, so every item view model must be serializable
        // when the bundle is written. The behavior state is saved next to it so onCreateDialog can
        // reapply it.
        outState.putSerializable(DATA_PAYMENT_AGREEMENTS_SHEET_LIST, mSheetItemList);
        outState.putInt(DATA_SHEET_STATE, mBehavior.getState());
    }

    /**
     * The cast is unchecked because the Bundle returns a plain Serializable. newInstance is where
     * an ArrayList of strings is stored under this key.
     */
    @SuppressWarnings("unchecked")
    private ArrayList<String> getAvailableActions() {
        return (ArrayList<String>) getArguments().getSerializable(DATA_AVAILABLE_ACTIONS);
    }

    /**
     * Starts one asynchronous fetch for the given type and returns at once. Every branch uses a
     * listener of the same shape. success rebuilds mSheetItemList through getSheetItemList only
     * when the payload is not null, so a null payload keeps the rows already shown. done() calls
     * stopped(), which pairs with the isRunning guard below, and then hides the progress bar.
     */
    protected void loadPaymentAgreementsAndRefreshView(String paymentAgreementType) {
        // Check if we are already refreshing
        if (this.isRunning()) {
            return;
        }

        // Shows the progress bar and expands the sheet before the request is made, so the spinner
        // is visible while waiting.
        loadingBegin();

        // The type string picks the service. Eight values are recognised, and apart from the
        // service call the listener bodies match.
        switch (paymentAgreementType) {

            case "BS":
                // Arrays.asList wraps the returned array as a list view before getSheetItemList
                // copies it into view models. This case and the ones below all do the same.
                BetalingsserviceService.getBetalingsServiceAgreements(new AbstractResponseListener<PaymentAgreement[]>(PaymentAgreementSheetListFragment.this) {
                    @Override
                    public void success(PaymentAgreement[] paymentAgreementsData) {
                        if (paymentAgreementsData != null) {
                            // A new list is assigned rather than the old one being filled, so
                            // refreshView must hand it to the adapter before the change shows.
                            mSheetItemList = getSheetItemList(Arrays.asList(paymentAgreementsData));
                            refreshView(mSheetItemList);
                        }
                    }

                    @Override
                    public void done() {
                        // Completion path of the listener: it ends the running state checked at
                        // the top of this method, then hides the spinner.
                        stopped();
                        loadingCompleted();
                    }
                });
                break;

            case "REGULAR_TRANSFER":
                RegularTransferService.getRegularTransferAgreements(new AbstractResponseListener<PaymentAgreement[]>(PaymentAgreementSheetListFragment.this) {
                    @Override
                    public void success(PaymentAgreement[] paymentAgreementsData) {
                        if (paymentAgreementsData != null) {
                            mSheetItemList = getSheetItemList(Arrays.asList(paymentAgreementsData));
                            refreshView(mSheetItemList);
                        }
                    }

                    @Override
                    public void done() {
                        stopped();
                        loadingCompleted();
                    }
                });
                break;

            case "REGULAR_TRANSFER_3RD_PARTY":
                // Third-party regular transfers come from a separate payment service but end up in
                // the same list shape.
                RegularPaymentService.getRegularPaymentAgreements(new AbstractResponseListener<PaymentAgreement[]>(PaymentAgreementSheetListFragment.this) {
                    @Override
                    public void success(PaymentAgreement[] paymentAgreementsData) {
                        if (paymentAgreementsData != null) {
                            mSheetItemList = getSheetItemList(Arrays.asList(paymentAgreementsData));
                            refreshView(mSheetItemList);
                        }
                    }

                    @Override
                    public void done() {
                        stopped();
                        loadingCompleted();
                    }
                });
                break;

            case "ECARD":
                ECardService.getEcardAgreements(new AbstractResponseListener<PaymentAgreement[]>(PaymentAgreementSheetListFragment.this) {
                    @Override
                    public void success(PaymentAgreement[] paymentAgreementsData) {
                        if (paymentAgreementsData != null) {
                            mSheetItemList = getSheetItemList(Arrays.asList(paymentAgreementsData));
                            refreshView(mSheetItemList);
                        }
                    }

                    @Override
                    public void done() {
                        stopped();
                        loadingCompleted();
                    }
                });
                break;

            case "EINVOICE":
                // EINVOICE, EFAKTURA_SE and EINVOICE_MASTER each call their own EInvoiceService
                // method.
                EInvoiceService.getEinvoiceAgreements(new AbstractResponseListener<PaymentAgreement[]>(PaymentAgreementSheetListFragment.this) {
                    @Override
                    public void success(PaymentAgreement[] paymentAgreementsData) {
                        if (paymentAgreementsData != null) {
                            mSheetItemList = getSheetItemList(Arrays.asList(paymentAgreementsData));
                            refreshView(mSheetItemList);
                        }
                    }

                    @Override
                    public void done() {
                        stopped();
                        loadingCompleted();
                    }
                });
                break;

            case "EFAKTURA_SE":
                EInvoiceService.getEinvoiceAgreementsSE(new AbstractResponseListener<PaymentAgreement[]>(PaymentAgreementSheetListFragment.this) {
                    @Override
                    public void success(PaymentAgreement[] paymentAgreementsData) {
                        if (paymentAgreementsData != null) {
                            mSheetItemList = getSheetItemList(Arrays.asList(paymentAgreementsData));
                            refreshView(mSheetItemList);
                        }
                    }

                    @Override
                    public void done() {
                        stopped();
                        loadingCompleted();
                    }
                });
                break;

            case "EINVOICE_MASTER":
                EInvoiceService.getEinvoiceMasterAgreements(new AbstractResponseListener<PaymentAgreement[]>(PaymentAgreementSheetListFragment.this) {
                    @Override
                    public void success(PaymentAgreement[] paymentAgreementsData) {
                        if (paymentAgreementsData != null) {
                            mSheetItemList = getSheetItemList(Arrays.asList(paymentAgreementsData));
                            refreshView(mSheetItemList);
                        }
                    }

                    @Override
                    public void done() {
                        stopped();
                        loadingCompleted();
                    }
                });
                break;

            // Avtale giro agreements
            case "AVTALE_GIRO":
                AvtaleGiroService.getAvtaleGiroAgreements(new AbstractResponseListener<PaymentAgreement[]>(PaymentAgreementSheetListFragment.this) {
                    @Override
                    public void success(PaymentAgreement[] paymentAgreementsResponse) {
                        // Populate the payment agreements view

                        if (paymentAgreementsResponse != null) {
                            mSheetItemList = getSheetItemList(Arrays.asList(paymentAgreementsResponse));
                            refreshView(mSheetItemList);
                        }
                    }

                    @Override
                    public void done() {
                        stopped();
                        loadingCompleted();
                    }
                });

                break;
        }
    }

    /**
     * Afterwards the fragment and the adapter share the same list object. notifyDataSetChanged
     * rebinds every visible row because no finer change is reported. A null list shows zero rows.
     */
    private void refreshView(ArrayList<PaymentAgreementItemViewModel> list) {

        PaymentAgreementAdapter adapter = (PaymentAgreementAdapter) mRecyclerView.getAdapter();
        adapter.list = list;
        adapter.notifyDataSetChanged();
    }

    private void loadingBegin() {

        // Show the loading progress bar
        mView.findViewById(R.id.progressBarCircle).setVisibility(View.VISIBLE);

        // Ensure that the Expanded state is active so the loading progress bar can be seen
        if (mBehavior.getState() != BottomSheetBehavior.STATE_EXPANDED) {
            mBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        }
    }

    /**
     * Only hides the progress bar; the sheet state stays as it is.
     */
    private void loadingCompleted() {

        // Hide the loading progress bar
        mView.findViewById(R.id.progressBarCircle).setVisibility(View.GONE);
    }

    /**
     * Builds one agreement row per agreement and keeps the agreement for binding and selection.
     * With three agreements the result has three rows. With none it has a single empty-state row
     * carrying the localized empty label, so the list is never blank after a successful load.
     */
    private ArrayList<PaymentAgreementItemViewModel> getSheetItemList(List<PaymentAgreement> agreements) {

        ArrayList<PaymentAgreementItemViewModel> items = new ArrayList<>();
        for (PaymentAgreement agreement : agreements) {
            items.add(new PaymentAgreementItemViewModel(VIEW_TYPE_AGREEMENT, agreement.getType(), agreement.getDescription(), null, agreement));
        }
        if (items.isEmpty()) {
            items.add(new PaymentAgreementItemViewModel(VIEW_TYPE_EMPTY, null, getString(R.string.payment_agreements_list_active_empty_label), null));
        }

        return items;
    }

    /**
     * Sets up the single floating button from the arguments. For each available action, the type
     * is mapped to a case number: REGULAR_TRANSFER 0, REGULAR_TRANSFER_3RD_PARTY 1, BS 2,
     * EINVOICE_MASTER 3, EFAKTURA_SE 4. ECARD, EINVOICE and AVTALE_GIRO stay at -1 and match no
     * case. The button is shown and given a listener only when the action equals that case's
     * create action. For example, type BS with actions [CREATE_BS] shows it and opens the
     * Betalingsservice form.
     */
    private void setActions(String paymentAgreementType) {

        FloatingActionButton newTransfer = (FloatingActionButton) mView.findViewById(R.id.fabButton);
        newTransfer.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorComplementaryPrimary), PorterDuff.Mode.SRC_ATOP);

        for (final String action : getAvailableActions()) {

            // -1 marks a type that has no create action here.
            int i = -1;
            switch (paymentAgreementType) {

                case "REGULAR_TRANSFER":
                    i = 0;
                    break;

                case "REGULAR_TRANSFER_3RD_PARTY":
                    i = 1;
                    break;

                case "BS":
                    i = 2;
                    break;

                case "EINVOICE_MASTER":
                    i = 3;
                    break;

                case "EFAKTURA_SE":
                    i = 4;
                    break;
            }

            switch (i) {

                case 0:
                    // "regular-transfer" create action
                    if (action.equals("CREATE_REGULAR_TRANSFER")) {
                        newTransfer.setVisibility(View.VISIBLE);
                        newTransfer.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Both regular-transfer kinds use one request code. The boolean
                                // tells the form whether the transfer goes to a third party.
                                startActivityForResult(RegularTransferFormActivity.getLauncherIntent(getContext(), null, false, getArguments().getString(DATA_SHEET_TITLE)), RegularTransferFormActivity.REQUEST_CODE_REGULARTRANSFER_FORM);
                            }
                        });
                    }
                    break;

                case 1:
                    // "regular-transfer-3rd-party" create action
                    if (action.equals("CREATE_REGULAR_TRANSFER_TO_3RD_PARTY")) {
                        newTransfer.setVisibility(View.VISIBLE);
                        newTransfer.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // true marks the third-party variant of the same form.
                                startActivityForResult(RegularTransferFormActivity.getLauncherIntent(getContext(), null, true, getArguments().getString(DATA_SHEET_TITLE)), RegularTransferFormActivity.REQUEST_CODE_REGULARTRANSFER_FORM);
                            }
                        });
                    }
                    break;

                case 2:
                    // "bs" create action
                    if (action.equals("CREATE_BS")) {
                        newTransfer.setVisibility(View.VISIBLE);
                        newTransfer.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                startActivityForResult(BetalingsserviceFormActivity.getLauncherIntent(getContext(), null), BetalingsserviceFormActivity.REQUEST_CODE_BETALINGSSERVICE_FORM);
                            }
                        });
                    }
                    break;

                case 3:
                    // "einvoice-master" create action
                    if (action.equals("CREATE_EINVOICE_MASTER")) {
                        newTransfer.setVisibility(View.VISIBLE);
                        newTransfer.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                startActivityForResult(EinvoiceMasterFormActivity.getLauncherIntent(getContext(), null), EinvoiceMasterFormActivity.REQUEST_CODE_EINVOICE_MASTER_FORM);
                            }
                        });
                    }
                    break;

                case 4:
                    // "efaktura_se" create action
                    if (action.equals("CREATE_EFAKTURA_SE")) {
                        newTransfer.setVisibility(View.VISIBLE);
                        newTransfer.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Unlike the other create actions, this form is started without a
                                // request code, so no result is requested.
                                startActivity(CreateEfakturaSEActivity.getLauncherIntent(getContext()));
                            }
                        });
                    }
                    break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Collapsing goes through the sheet callback, which dismisses the dialog.
        mBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
    }

    /**
     * The hosting context must implement this; see onAttach.
     */
    interface Callback {
        void onPaymentAgreementSelected(PaymentAgreement paymentAgreement);
    }

    /**
     * {@link RecyclerView.Adapter} that can display a {@link PaymentAgreementItemViewModel}.
     */
    private class PaymentAgreementAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * refreshView reassigns this directly, and it may be null after a restore.
         */
        private List<PaymentAgreementItemViewModel> list;

        public PaymentAgreementAdapter(List<PaymentAgreementItemViewModel> items) {
            list = items;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            // viewType comes from getItemViewType, which reads the row's own model.
            switch (viewType) {

                case VIEW_TYPE_EMPTY:

                    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.payment_agreement_item_empty, parent, false);
                    // Only empty rows get the no_divider tag; agreement rows carry no tag.
                    view.setTag("no_divider");
                    return new ViewHolderEmpty(view);

                case VIEW_TYPE_AGREEMENT:
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.payment_agreement_item_agreement, parent, false);
                    return new ViewHolderAgreement(view);
            }

            return null;
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder baseHolder, int position) {

            PaymentAgreementItemViewModel item = list.get(position);

            switch (item.getViewType()) {

                // Agreement view
                case VIEW_TYPE_AGREEMENT:

                    // Cast ViewHolder type to class.
                    ViewHolderAgreement holder = (ViewHolderAgreement) baseHolder;

                    // The icon is always hidden for agreement rows.
                    holder.icon.setVisibility(View.GONE);

                    // Each field is set on both branches, so a recycled holder never keeps text
                    // from an agreement it showed before.
                    if (item.getPaymentAgreement().getDescription() != null) {
                        holder.description.setText(item.getPaymentAgreement().getDescription());
                    } else {
                        holder.description.setText("");
                    }
                    if (item.getPaymentAgreement().getAmount() != null && item.getPaymentAgreement().getAmount().getLocalizedValue() != null) {
                        holder.amount.setText(item.getPaymentAgreement().getAmount().getLocalizedValue());
                    } else {
                        holder.amount.setText("");
                    }
                    // Status text appears only for agreements that are not active. An ACTIVE
                    // identifier, or a missing status or identifier, leaves it blank; any other
                    // identifier shows the status label.
                    if (item.getPaymentAgreement().getStatus() != null && item.getPaymentAgreement().getStatus().getIdentifier() != null && !item.getPaymentAgreement().getStatus().getIdentifier().equals("ACTIVE")) {
                        holder.status.setText(item.getPaymentAgreement().getStatus().getLabel());
                    } else {
                        holder.status.setText("");
                    }
                    if (item.getPaymentAgreement().getPaymentDate() != null) {
                        // Dates are formatted by the shared MobilebankConfiguration instance.
                        holder.date.setText(MobilebankConfiguration.getInstance().formatDate(item.getPaymentAgreement().getPaymentDate()));
                    } else {
                        holder.date.setText("");
                    }
                    break;

                // Empty view
                case VIEW_TYPE_EMPTY:

                    // Cast ViewHolder type to class.
                    ViewHolderEmpty emptyHolder = (ViewHolderEmpty) baseHolder;
                    // Shows the text given to the empty row in getSheetItemList.
                    emptyHolder.text.setText(item.getText());
                    break;
            }
        }

        @Override
        public int getItemCount() {

            // Returns zero for a null list, so a restored null list shows no rows.
            return list == null ? 0 : list.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Takes the row kind from the model, so the holder type always matches the item at
            // that position.
            return list.get(position).getViewType();
        }

        @Override
        public long getItemId(int position) {
            // The adapter position is used as the item id.
            return position;
        }

        public class ViewHolderAgreement extends RecyclerView.ViewHolder implements View.OnClickListener {
            public ImageView icon;
            public TextView amount;
            public TextView date;
            public TextView description;
            public TextView status;

            public ViewHolderAgreement(View view) {
                super(view);
                // The whole row is clickable, and the holder is its own listener.
                view.setOnClickListener(this);
                icon = (ImageView) view.findViewById(R.id.icon);
                description = (TextView) view.findViewById(R.id.description);
                date = (TextView) view.findViewById(R.id.date);
                status = (TextView) view.findViewById(R.id.status);
                amount = (TextView) view.findViewById(R.id.amount);
            }

            @Override
            public void onClick(View v) {
                try {
                    // The position is read from the layout manager at click time and then used to
                    // index the adapter's current list. If that list has been replaced by a
                    // shorter one, the lookup throws and the click is only logged.
                    int position = mRecyclerView.getLayoutManager().getPosition(v);
                    PaymentAgreementItemViewModel item = list.get(position);

                    // Hands the tapped agreement to the host through Callback.
                    mListener.onPaymentAgreementSelected(item.getPaymentAgreement());
                } catch (IndexOutOfBoundsException iode) {
                    Log.e(DATA_PAYMENT_AGREEMENTS_SHEET_LIST, "Unable to find agreement in current list", iode);
                }
            }
        }
    }
}
