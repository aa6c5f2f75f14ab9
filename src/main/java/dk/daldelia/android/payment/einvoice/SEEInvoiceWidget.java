/*
 * Shows up to three new e-invoices on a dashboard card as two-row list items with creditor,
 * amount, creditor id and payment date, fetched through EInvoiceService. On creation the widget
 * restores the saved item array from the Bundle, or starts a load when there is none; the load's
 * success callback keeps the first MAX_SIZE new invoices, records whether any paid invoices exist,
 * and setupEInvoiceList then switches between the empty view and the list and shows or hides the
 * toolbar. refresh clears the items and reloads, triggered by onRefresh or by an EINVOICE OTP
 * success, which the widget listens for from onAttached until onDestroy.
 */
package dk.daldelia.android.payment.einvoice;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;

import dk.daldelia.android.IDashboardWidget;
import dk.daldelia.android.MobilebankApplication;
import dk.daldelia.android.MobilebankConfiguration;
import dk.daldelia.android.OtpListenerNotificationDomainState;
import dk.daldelia.android.integration.OTPService;
import dk.daldelia.android.model.login.ServiceConfiguration;
import dk.daldelia.android.model.miscellanious.Overview;
import dk.daldelia.android.model.miscellanious.WidgetAction;
import dk.daldelia.android.model.miscellanious.WidgetServiceConfigurationModel;
import dk.daldelia.android.payment.R;
import dk.daldelia.android.payment.einvoice.model.EInvoiceListSE;
import dk.daldelia.android.payment.einvoice.model.EInvoiceSE;
import dk.daldelia.android.payment.einvoice.service.EInvoiceService;
import dk.daldelia.android.ui.ListItemModel;
import dk.daldelia.android.ui.StyledText;
import dk.daldelia.android.widget.AbstractWidget;
import dk.daldelia.android.widget.AbstractWidgetListAdapter;
import dk.daldelia.android.widget.WidgetList;
import dk.daldelia.android.widget.WidgetListAdapterTwoRows;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.joda.time.LocalDate;

/**
 * Dashboard widget listing new e-invoices
 */
public class SEEInvoiceWidget extends AbstractWidget implements OTPService.OnSuccessfulOTPListener {
    /**
     * Bundle key for the item array, prefixed with the simple class name, giving
     * "SEEInvoiceWidget.DATA_EINVOICE_LIST_ITEMS".
     */
    private static final String DATA_EINVOICE_LIST_ITEMS = SEEInvoiceWidget.class.getSimpleName() + ".DATA_EINVOICE_LIST_ITEMS";
    /**
     * Cap on shown invoices: with five new invoices the load loop adds three and then breaks.
     */
    private static final int MAX_SIZE = 3;
    /**
     * Null means nothing is loaded yet and makes onWidgetCreated fetch; an empty array means a
     * finished load with no new invoices, and setupEInvoiceList shows the empty view for both.
     */
    private EInvoiceListItem[] mEInvoiceListItems;
    private EInvoiceListSE mEInvoices;
    private WidgetList mWidgetList;
    /**
     * Set on each successful load from whether the paid list is non-empty; it keeps the toolbar
     * visible when there are no new invoices but paid ones exist.
     */
    boolean mIsSignedEInvoiceInList;
    private final Toolbar.OnMenuItemClickListener mOnMenuItemClickListener = new Toolbar.OnMenuItemClickListener() {

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            FragmentActivity activity = getParentFragment().getActivity();
            // Only the view-all item opens the full list; any other item returns false as
            // unhandled.
            if (item.getItemId() == R.id.einvoice_widget_action_view_all) {
                Intent intent = SEEInvoiceListActivity.getLauncherIntent(activity);
                startActivity(intent);
                return true;
            }
            return false;
        }

    };

    public SEEInvoiceWidget(String identifier, boolean isMinimal, Map<String, Object> parameters) {
        super(identifier, isMinimal, parameters);
    }

    @Override
    protected View onCreateView(ViewGroup parent, Bundle savedInstanceState) {
        return LayoutInflater.from(getContext()).inflate(R.layout.einvoice_widget, parent, false);
    }

    @Override
    public void onAttached(IDashboardWidget.WidgetContainer container) {
        super.onAttached(container);
        // Paired with the unregister call in onDestroy, so OTP successes reach successfulOTP only
        // while the widget is alive.
        OTPService.registerSuccessfulOTPListener(this);
    }

    @Override
    public void onWidgetCreated(Bundle savedInstanceState) {
        super.onWidgetCreated(savedInstanceState);
        mWidgetList = (WidgetList) findViewById(R.id.eInvoiceWidgetList);
        if (savedInstanceState != null) {
            // getArray turns the serialized value back into a typed EInvoiceListItem array after
            // the widget is recreated.
            mEInvoiceListItems = MobilebankApplication.getArray(savedInstanceState.getSerializable(DATA_EINVOICE_LIST_ITEMS), EInvoiceListItem.class);
        }
        // Restored items are shown without a network request; only a missing array triggers
        // loadEInvoices.
        if (mEInvoiceListItems != null) {
            setupEInvoiceList();
        } else {
            loadEInvoices();
        }
        // Runs whether the items were restored or fetched; its result arrives in onOverViewLoaded.
        loadOverView();
    }

    @Override
    public void onSaveWidgetInstanceState(Bundle savedInstanceState) {
        super.onSaveWidgetInstanceState(savedInstanceState);
        // Only the item array is saved, possibly null; mIsSignedEInvoiceInList is not stored, so
        // after a restore it keeps its default false.
        savedInstanceState.putSerializable(DATA_EINVOICE_LIST_ITEMS, mEInvoiceListItems);
    }

    @Override
    protected void onOverViewLoaded(Overview overview) {
        super.onOverViewLoaded(overview);
        // The badge uses the overview's eCardCount, the same value that getWidgetActions reports
        // as its count.
        onCounterBatchChanged(overview.geteCardCount());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        OTPService.unregisterSuccessfulOTPListener(this);
    }

    private void onEInvoiceListLoaded(EInvoiceListItem[] listItems) {
        mEInvoiceListItems = listItems;
        setupEInvoiceList();
    }


    private void setupEInvoiceList() {
        View emptyListView = findViewById(android.R.id.empty);
        // Null and zero-length arrays both take the empty branch.
        if (mEInvoiceListItems == null || mEInvoiceListItems.length < 1) {
            emptyListView.setVisibility(View.VISIBLE);
            mWidgetList.setVisibility(View.GONE);
            if (!mIsSignedEInvoiceInList) { //hide the toolbar when there are neither new nor paid e-invoices
                hideToolBar();
            }
        } else {
            emptyListView.setVisibility(View.GONE);
            mWidgetList.setVisibility(View.VISIBLE);
            showToolBar();
            // A new adapter is built from the current array on every call, so a refresh replaces
            // the old rows.
            WidgetListAdapterTwoRows<EInvoiceListItem> adapter = new WidgetListAdapterTwoRows<>(getContext(), mEInvoiceListItems);
            adapter.setOnItemSelectedListener(new AbstractWidgetListAdapter.OnItemSelectedListener<EInvoiceListItem>() {
                @Override
                public void onItemSelected(View view, EInvoiceListItem model) {
                    // The tapped row's domain model supplies the e-invoice passed to the form
                    // screen.
                    Intent launchIntent = SEEInvoiceFormActivity.getLauncherIntent(getContext(), model.domainModel.getEinvoice());
                    startActivity(launchIntent);
                }
            });
            mWidgetList.setWidgetListAdapter(adapter);
        }
    }

    @Override
    protected CharSequence getTitle() {
        return getResources().getString(getTitleResourceId());
    }

    private int getTitleResourceId() {
        return R.string.einvoice_title;
    }

    @Override
    public boolean isServiceAvailable(ServiceConfiguration serviceConfiguration) {
        return serviceConfiguration.isEpayment();
    }

    @Override
    public boolean isWidgetAvailable(WidgetServiceConfigurationModel configuration) {
        return configuration.isEPayments();
    }

    @Override
    public void successfulOTP(final OtpListenerNotificationDomainState state) {
        // Other OTP states are ignored; the refresh is posted to mHandler so it runs on that
        // handler's thread instead of the notifier's.
        if (state == OtpListenerNotificationDomainState.EINVOICE) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    refresh();
                }
            });


        }
    }


    private void loadEInvoices() {
        // Prevents overlapping requests; running() here is cleared by done() in the listener's
        // done override, which lets the next load start.
        if (isRunning()) return;
        running();
        // The click listener handed to WidgetResponseListener retries the whole load.
        EInvoiceService.getEInvoices(new WidgetResponseListener<EInvoiceListSE>(this, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadEInvoices();
            }
        }
        ) {
            @Override
            public void success(EInvoiceListSE data) {
                // A null response leaves the previous items and flag untouched, though done still
                // clears the running state.
                if (data != null) {
                    mEInvoices = data;
                    List<EInvoiceListItem> einvoicesTmp = new ArrayList<>();
                    if (mEInvoices.getNew() != null && mEInvoices.getNew().size() > 0) {
                        for (EInvoiceSE item : mEInvoices.getNew()) {
                            einvoicesTmp.add(EInvoiceListItem.createEInvoiceListItem(getContext(), item));
                            if (einvoicesTmp.size() >= MAX_SIZE) {
                                break;
                            }
                        }
                    }
                    // Paid invoices are never listed; they only decide whether the toolbar stays
                    // visible on an empty list.
                    if (mEInvoices.getPaid() != null && mEInvoices.getPaid().size() > 0) {
                        mIsSignedEInvoiceInList = true;
                    } else {
                        mIsSignedEInvoiceInList = false;
                    }

                    EInvoiceListItem[] listItems = einvoicesTmp.toArray(new EInvoiceListItem[einvoicesTmp.size()]);
                    onEInvoiceListLoaded(listItems);
                }
            }

            @Override
            public void done() {
                super.done();
                // Clears the widget's running state so that later loadEInvoices calls are not
                // skipped.
                SEEInvoiceWidget.this.done();
            }
        });
    }

    private void refresh() {
        // Clearing first means that, if the reload is skipped or fails, saved state holds null and
        // the next recreation fetches again.
        mEInvoiceListItems = null;
        loadEInvoices();
    }

    @Override
    protected int getWidgetFooterMenuResourceId() {
        return R.menu.einvoice_widget_menu;
    }

    @Override
    public Toolbar.OnMenuItemClickListener getWidgetFooterOnMenuItemClickListener() {
        return mOnMenuItemClickListener;
    }

    @Override
    public void onRefresh() {
        refresh();
    }

    @Override
    public ArrayList<WidgetAction> getWidgetActions(final Context context) {
        ArrayList<WidgetAction> actions = new ArrayList<>();
        actions.add(new WidgetAction() {
            @Override
            public int getOverviewCount(Overview data) {
                // Counter for this action comes from the overview's eCardCount.
                return data.geteCardCount();
            }

            @Override
            public Intent getAction() {
                // Opens the full e-invoice list, the same screen as the footer's view-all item.
                return SEEInvoiceListActivity.getLauncherIntent(context);

            }

            @Override
            public CharSequence getlabel() {
                return context.getResources().getString(getTitleResourceId());
            }
        });
        return actions;
    }

    @Override
    public boolean isOverviewChangedListener() {
        return true;
    }

    @Override
    protected boolean isSecure() {
        return true;
    }

    /**
     * Serializable so the item array can be stored in the Bundle under DATA_EINVOICE_LIST_ITEMS.
     */
    private static class EInvoiceListItem extends ListItemModel<EInvoiceSE> implements Serializable {

        public EInvoiceListItem(CharSequence mainLabel, CharSequence amountLabel, CharSequence subTitleLabel, CharSequence descriptionLabel, EInvoiceSE domainModel) {
            super(mainLabel, amountLabel, subTitleLabel, descriptionLabel, domainModel);
        }

        public static EInvoiceListItem createEInvoiceListItem(Context context, EInvoiceSE einvoice) {
            StyledText mainLabel = new StyledText(einvoice.getCreditorResource().getCreditorName()).makeBold();
            StyledText amountText = new StyledText(MobilebankConfiguration.getInstance().formatAmount(einvoice.getAmount(), false)).makeBold();
            // Built as the creditor type's enum constant name, a space, then the creditor resource
            // id.
            String creditorId = einvoice.getCreditorResource().getCreditorType().name() +
                    " " +
                    einvoice.getCreditorResource().getId();
            // A date after today is plain text; today or an earlier date is colored with the color
            // StyledText gives for the number -1.
            CharSequence date = einvoice.getPaymentDate().isAfter(LocalDate.now()) //upcoming payment dates are shown without highlighting
                    ? MobilebankConfiguration.getInstance().formatDate(einvoice.getPaymentDate())
                    : new StyledText(MobilebankConfiguration.getInstance().formatDate(einvoice.getPaymentDate()))
                    .setColor(StyledText.getColorForNumber(context, Integer.valueOf(-1)));
            return new EInvoiceListItem(mainLabel, amountText, creditorId, date, einvoice);
        }
    }
}
