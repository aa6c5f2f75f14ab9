/*
 * Shows the user's e-invoices in a swipe-to-refresh RecyclerView, with an active section, a signed
 * section and empty-state rows. The fragment fetches an EInvoiceListSE through EInvoiceService.
 * getEInvoiceItemList flattens it into a list of EInvoiceItemViewModel rows. The inner adapter
 * picks a layout for each row from that row's view type. The flattened rows are written to the
 * instance-state bundle, and a recreated fragment rebuilds from them instead of loading again.
 * Taps go to the host activity through Callback: active rows select the invoice, and signed rows
 * ask for its specification PDF.
 */
package dk.daldelia.android.payment.einvoice;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import dk.daldelia.android.AbstractResponseListener;
import dk.daldelia.android.AbstractTaskFragment;
import dk.daldelia.android.HeaderOneLine;
import dk.daldelia.android.payment.R;
import dk.daldelia.android.payment.einvoice.model.EInvoiceItemViewModel;
import dk.daldelia.android.payment.einvoice.model.EInvoiceListSE;
import dk.daldelia.android.payment.einvoice.model.EInvoiceSE;
import dk.daldelia.android.payment.einvoice.service.EInvoiceService;
import dk.daldelia.android.sharedpayment.DividerItemDecoration;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.LocalDate;

public class SEEInvoiceListFragment extends AbstractTaskFragment {
    //Keys used during serialization
    private static final String DATA_EINVOICE_LIST = SEEInvoiceListFragment.class.getName() + ".eInvoiceList";

    /**
     * Row kinds, used both as the model's view type and as the RecyclerView view type, so each
     * value must stay distinct.
     */
    private static final int VIEW_TYPE_EINVOICE_ACTIVE = 0;
    private static final int VIEW_TYPE_EINVOICE_SIGNED = 1;
    private static final int VIEW_TYPE_HEADER = 2;
    private static final int VIEW_TYPE_EMPTY = 3;

    //Views
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Found under android.R.id.list, so the inflated layout must contain a view with that id.
     */
    private RecyclerView mRecyclerView;

    //Data
    private ArrayList<EInvoiceItemViewModel> mEInvoiceItemList;
    /**
     * Last non-null response from the service; a later load that delivers null keeps the previous
     * list.
     */
    private EInvoiceListSE mEInvoiceList;

    //Interface
    private Callback mListener;
    /**
     * The host activity must implement this, because onAttach casts the activity to it
     * unconditionally.
     */
    interface Callback {
        void onDownloadSpecificationPdf(EInvoiceSE eInvoice);
        void onEInvoiceSelected(EInvoiceSE eInvoice);
    }

    /**
     * The array is stored in the arguments under DATA_EINVOICE_LIST; the same key also names the
     * saved row list, but in the separate instance-state bundle.
     */
    public static AbstractTaskFragment newInstance(EInvoiceSE[] eInvoices) {
        AbstractTaskFragment fragment = new SEEInvoiceListFragment();
        Bundle args = new Bundle();
        args.putSerializable(DATA_EINVOICE_LIST, eInvoices);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the activity does not implement Callback.
        mListener = (Callback) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout must provide both swipeRefreshLayout and android.R.id.list, since
        // onActivityCreated looks up both.
        return inflater.inflate(R.layout.einvoice_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Runs after onCreateView, so the inflated views can be looked up here.
        super.onActivityCreated(savedInstanceState);

        //Setup swipe refresh layout
        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);

        //Setup recycler view
        mRecyclerView = (RecyclerView) getView().findViewById(android.R.id.list);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Header and empty rows carry the "no_divider" tag set in onCreateViewHolder.
        mRecyclerView.addItemDecoration(new DividerItemDecoration(getActivity()));

        //Refresh view
        if (savedInstanceState == null) {
            // First creation: fetch from the service.
            loadEInvoicesAndRefreshView();
        } else {
            // Recreation: reuse the saved rows. This can be null if state was saved before any
            // load finished, which getItemCount turns into zero rows.
            mEInvoiceItemList = (ArrayList<EInvoiceItemViewModel>) savedInstanceState.getSerializable(DATA_EINVOICE_LIST);
            mRecyclerView.setAdapter(new EInvoiceAdapter(mEInvoiceItemList));
            // An adapter is already set at this point, so refreshView takes its replace-and-notify
            // branch.
            refreshView(mEInvoiceItemList);
        }

        //Swipe refresh listener
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                //Delete cache and load new e-invoices
                EInvoiceService.clearCache();
                // The service cache is cleared first, so this pull-to-refresh load does not reuse
                // cached invoices.
                loadEInvoicesAndRefreshView();
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the flattened rows, not the raw service response, so a restore needs no rebuild
        // step.
        outState.putSerializable(DATA_EINVOICE_LIST, mEInvoiceItemList);
    }

    /**
     * Reads back the array that newInstance put into the arguments.
     */
    private EInvoiceSE[] getEInvoiceList() {
        return (EInvoiceSE[]) getArguments().getSerializable(DATA_EINVOICE_LIST);
    }

    /**
     * Get e-invoices
     */
    protected void loadEInvoicesAndRefreshView() {
        // Prevents overlapping requests; a second swipe or call while one is in flight is ignored,
        // and the first request's done() clears the spinner.
        if (isRunning()) return;

        // Only show progress indicator if swipe is not active
        if (!mSwipeRefreshLayout.isRefreshing()) showProgressIndicator();

        // Marked running before the request starts, so any call made before done() hits the guard
        // above.
        running();
        EInvoiceService.getEInvoices(new AbstractResponseListener<EInvoiceListSE>(SEEInvoiceListFragment.this) {
            @Override
            public void success(EInvoiceListSE eInvoices) {
                // A null body leaves mEInvoiceList as it was, so the last good data stays on
                // screen.
                if (eInvoices != null) {
                    mEInvoiceList = eInvoices;
                }
            }

            @Override
            public void done() {
                // Resets the running flag and both indicators. If no list has ever been loaded,
                // the view is left untouched rather than built from null.
                stopped();
                mSwipeRefreshLayout.setRefreshing(false);
                hideProgressIndicator();
                //Get model
                if (mEInvoiceList != null) refreshView(getEInvoiceItemList());
            }
        });
    }

    /**
     * Create and populate adapter. Create new adapter on first load or replace current adapter.
     * <p>
     * Data must be loaded or serialized
     */
    private void refreshView(ArrayList<EInvoiceItemViewModel> eInvoices) {
        // Reuses the current adapter when there is one, so the list is swapped in place and is not
        // set up again.
        EInvoiceAdapter adapter = (EInvoiceAdapter)mRecyclerView.getAdapter();
        if (adapter == null) mRecyclerView.setAdapter(new EInvoiceAdapter(eInvoices));
        else {
            adapter.list = eInvoices;
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Get list of view models. Split by new or already signed
     */
    private ArrayList<EInvoiceItemViewModel> getEInvoiceItemList() {
        // Builds the flat row list and also stores it in mEInvoiceItemList for
        // onSaveInstanceState. With 2 new and 1 paid invoices it produces 5 rows: active header
        // (count 2), 2 active rows, signed header (count 1), 1 signed row. With 0 new and 1 paid
        // it produces: active header (count 0), active-empty label, signed header, signed row.
        // With neither, it produces a single empty row.
        ArrayList<EInvoiceItemViewModel> items = new ArrayList<>();
        ArrayList<EInvoiceItemViewModel> activeItems = new ArrayList<>();
        ArrayList<EInvoiceItemViewModel> signedItems = new ArrayList<>();

        //Get Active e-invoices
        if (mEInvoiceList.getNew() != null && mEInvoiceList.getNew().size() > 0) {
            for (EInvoiceSE invoice : mEInvoiceList.getNew()) {
                // The row text is the creditor name, the count is 0 and the invoice itself is kept
                // for binding and clicks.
                activeItems.add(new EInvoiceItemViewModel(VIEW_TYPE_EINVOICE_ACTIVE, invoice.getCreditorResource().getCreditorName(), 0, invoice));
            }
        }
        //Get Signed e-invoices
        if (mEInvoiceList.getPaid() != null && mEInvoiceList.getPaid().size() > 0) {
            for (EInvoiceSE invoice : mEInvoiceList.getPaid()) {
                signedItems.add(new EInvoiceItemViewModel(VIEW_TYPE_EINVOICE_SIGNED, invoice.getCreditorResource().getCreditorName(), 0, invoice));
            }
        }

        //If none show label
        if (activeItems.size() <= 0 && signedItems.size() <= 0) {
            items.add(new EInvoiceItemViewModel(VIEW_TYPE_EMPTY, getString(R.string.einvoice_list_empty_label)));
        }
        //Create list for adapter
        else {
            // The active header is always present when there is anything to show; the signed
            // header appears only when there are signed items.
            items.add(new EInvoiceItemViewModel(VIEW_TYPE_HEADER, getString(R.string.einvoice_list_active_title), activeItems.size()));
            if (activeItems.size() > 0) items.addAll(activeItems);
            else items.add(new EInvoiceItemViewModel(VIEW_TYPE_EMPTY, getString(R.string.einvoice_list_active_empty_label)));
            if (signedItems.size() > 0) {
                items.add(new EInvoiceItemViewModel(VIEW_TYPE_HEADER, getString(R.string.einvoice_list_signed_title), signedItems.size()));
                items.addAll(signedItems);
            }
        }

        //Save items
        mEInvoiceItemList = items;
        return items;
    }

    //Used to show InvoiceList
    private class EInvoiceAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * refreshView assigns this field directly, then calls notifyDataSetChanged.
         */
        private List<EInvoiceItemViewModel> list;

        public EInvoiceAdapter(List<EInvoiceItemViewModel> list) {
            this.list = list;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Header and empty rows are tagged "no_divider"; invoice rows carry no tag.
            switch (viewType) {
                case VIEW_TYPE_HEADER:
                    View headerView = LayoutInflater.from(parent.getContext()).inflate(R.layout.einvoice_item_header, parent, false);
                    headerView.setTag("no_divider");
                    return new ViewHolderHeader(headerView);

                case VIEW_TYPE_EINVOICE_ACTIVE:
                    View activeView = LayoutInflater.from(parent.getContext()).inflate(R.layout.einvoice_item_active, parent, false);
                    return new ViewHolderEInvoiceActive(activeView);

                case VIEW_TYPE_EINVOICE_SIGNED:
                    View signedView = LayoutInflater.from(parent.getContext()).inflate(R.layout.einvoice_item_signed, parent, false);
                    return new ViewHolderEInvoiceSigned(signedView);

                case VIEW_TYPE_EMPTY:
                    View emptyView = LayoutInflater.from(parent.getContext()).inflate(R.layout.einvoice_item_empty, parent, false);
                    emptyView.setTag("no_divider");
                    return new ViewHolderEmpty(emptyView);
            }

            return null;
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
            // The model at this position decides how the holder is cast, so getItemViewType and
            // this switch must use the same view types.
            final EInvoiceItemViewModel model = list.get(position);

            switch (model.getViewType()){
                case VIEW_TYPE_HEADER:
                    ((ViewHolderHeader)holder).header.setTextFirst(model.getText());
                    break;

                case VIEW_TYPE_EINVOICE_ACTIVE:
                    ViewHolderEInvoiceActive activeHolder = ((ViewHolderEInvoiceActive)holder);
                    activeHolder.name.setText(model.getText());
                    activeHolder.amount.setText(getBankConfiguration().formatAmount(model.getEInvoice().getAmount(), false));
                    activeHolder.amount.setContentDescription(getString(R.string.form_amount_label) + " " + activeHolder.amount.getText());
                    activeHolder.id.setText(model.getEInvoice().getCreditorResource().getCreditorType().name() + " " + model.getEInvoice().getCreditorResource().getId());
                    // replace("", " ") puts a space around every character and trim drops the
                    // outer ones, so an id "1234" becomes "1 2 3 4" in the spoken description.
                    activeHolder.id.setContentDescription(getString(R.string.einvoice_id_contentDescription) + " " + model.getEInvoice().getCreditorResource().getCreditorType().name() + " " + model.getEInvoice().getCreditorResource().getId().replace("", " ").trim());
                    activeHolder.date.setText(getBankConfiguration().formatDate(model.getEInvoice().getPaymentDate()));
                    activeHolder.date.setContentDescription(getString(R.string.epayment_date_label) + " " + getBankConfiguration().formatDate(model.getEInvoice().getPaymentDate()));

                    //If date is before today, color the date text red
                    if (model.getEInvoice().getPaymentDate().isBefore(LocalDate.now())) {
                        activeHolder.date.setTextColor(Color.RED);
                    } else {
                        // Restoring the colors captured in the constructor matters because holders
                        // are reused; without this step, a row that once showed an overdue date
                        // would keep red text.
                        activeHolder.date.setTextColor(activeHolder.defaultDateColors);
                    }
                    break;

                // Signed rows are bound like active rows but never recolored by date.
                case VIEW_TYPE_EINVOICE_SIGNED:
                    ViewHolderEInvoiceSigned signedHolder = ((ViewHolderEInvoiceSigned)holder);
                    signedHolder.name.setText(model.getText());
                    signedHolder.amount.setText(getBankConfiguration().formatAmount(model.getEInvoice().getAmount(), false));
                    signedHolder.amount.setContentDescription(getString(R.string.form_amount_label) + " " + signedHolder.amount.getText());
                    signedHolder.id.setText(model.getEInvoice().getCreditorResource().getCreditorType().name() + " " + model.getEInvoice().getCreditorResource().getId());
                    signedHolder.id.setContentDescription(getString(R.string.einvoice_id_contentDescription) + " " + model.getEInvoice().getCreditorResource().getCreditorType().name() + " " + model.getEInvoice().getCreditorResource().getId().replace("", " ").trim());
                    signedHolder.date.setText(getBankConfiguration().formatDate(model.getEInvoice().getPaymentDate()));
                    signedHolder.date.setContentDescription(getString(R.string.epayment_date_label) + " " + getBankConfiguration().formatDate(model.getEInvoice().getPaymentDate()));
                    break;

                case VIEW_TYPE_EMPTY:
                    ((ViewHolderEmpty)holder).text.setText(model.getText());
                    break;
            }
        }

        @Override
        public int getItemCount() {
            // A null list means zero rows, which covers a restore made before any data was loaded.
            return list == null ? 0 : list.size();
        }

        @Override
        public int getItemViewType(int position) {
            // The row's own view type is passed to onCreateViewHolder to choose the layout.
            return list.get(position).getViewType();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        //views holder class for individual items
        public class ViewHolderHeader extends RecyclerView.ViewHolder {
            public HeaderOneLine header;

            public ViewHolderHeader(final View view) {
                super(view);
                header = (HeaderOneLine) view.findViewById(R.id.header);
            }
        }

        //views holder class for individual items
        public class ViewHolderEInvoiceActive extends RecyclerView.ViewHolder implements View.OnClickListener{
            public TextView name;
            public TextView amount;
            public TextView id;
            public TextView date;
            private ColorStateList defaultDateColors;

            public ViewHolderEInvoiceActive(final View view) {
                super(view);
                view.setOnClickListener(this);
                name = (TextView) view.findViewById(R.id.name);
                amount = (TextView) view.findViewById(R.id.amount);
                id = (TextView) view.findViewById(R.id.id);
                date = (TextView) view.findViewById(R.id.date);
                // Captured before any binding changes the color, so it holds the layout's original
                // date colors.
                defaultDateColors = date.getTextColors();
            }

            @Override
            public void onClick(View v) {
                try {
                    // The clicked view's position is asked from the layout manager and used to
                    // index the adapter's current list. A stale position after a list swap raises
                    // IndexOutOfBoundsException, which is logged under the DATA_EINVOICE_LIST tag.
                    mListener.onEInvoiceSelected(list.get(mRecyclerView.getLayoutManager().getPosition(v)).getEInvoice());
                } catch (IndexOutOfBoundsException e) {
                    Log.e(DATA_EINVOICE_LIST, "Unable to find eInvoice in current list", e);
                }
            }
        }

        //views holder class for individual items
        public class ViewHolderEInvoiceSigned extends ViewHolderEInvoiceActive implements View.OnClickListener {
            public ImageView icon;

            public ViewHolderEInvoiceSigned(final View view) {
                super(view);
                // onClick is overridden below, so this holder handles its clicks with the signed
                // behaviour. It inherits the name, amount, id and date lookups, so the signed
                // layout must contain those ids too.
                view.setOnClickListener(this);
                icon = (ImageView) view.findViewById(R.id.icon);
            }

            @Override
            public void onClick(View v) {
                try {
                    // Signed rows ask the activity for the specification PDF instead of selecting
                    // the invoice.
                    mListener.onDownloadSpecificationPdf(list.get(mRecyclerView.getLayoutManager().getPosition(v)).getEInvoice());
                } catch (IndexOutOfBoundsException e) {
                    Log.e(DATA_EINVOICE_LIST, "Unable to find eInvoice in current list", e);
                }
            }
        }

        //views holder class for individual items
        public class ViewHolderEmpty extends RecyclerView.ViewHolder {
            public TextView text;

            public ViewHolderEmpty(final View view) {
                super(view);
                // The empty-row layout must contain a TextView with id empty.
                text = (TextView) view.findViewById(R.id.empty);
            }
        }
    }
}
