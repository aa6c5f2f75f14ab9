/*
 * Shows up to three of the user's e-payments on a dashboard widget and opens their details or the
 * full e-payment list on tap. On creation it restores the serialized model from saved state or
 * fetches e-payments through EPaymentService, converts them to list rows, stores the model, then
 * shows either the list or the empty view. An OTP success listener is registered in onAttached and
 * removed in onDestroy. Each successful OTP posts a reload that clears the model and fetches
 * again. The overview's e-card count drives both the badge and the widget action's counter.
 */
package dk.daldelia.android.payment.epayment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;

import dk.daldelia.android.IDashboardWidget;
import dk.daldelia.android.MobilebankConfiguration;
import dk.daldelia.android.OtpListenerNotificationDomainState;
import dk.daldelia.android.integration.OTPService;
import dk.daldelia.android.model.Amount;
import dk.daldelia.android.model.login.ServiceConfiguration;
import dk.daldelia.android.model.miscellanious.Overview;
import dk.daldelia.android.model.miscellanious.WidgetAction;
import dk.daldelia.android.model.miscellanious.WidgetServiceConfigurationModel;
import dk.daldelia.android.payment.R;
import dk.daldelia.android.payment.epayment.model.EPayment;
import dk.daldelia.android.payment.epayment.service.EPaymentService;
import dk.daldelia.android.sharedpayment.model.EPaymentViewModel;
import dk.daldelia.android.ui.ListItemModel;
import dk.daldelia.android.ui.StyledText;
import dk.daldelia.android.widget.AbstractWidget;
import dk.daldelia.android.widget.AbstractWidgetListAdapter;
import dk.daldelia.android.widget.WidgetList;
import dk.daldelia.android.widget.WidgetListAdapterTwoRows;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DKEpaymentWidget extends AbstractWidget implements OTPService.OnSuccessfulOTPListener {

    /**
     * Bundle key for the saved model; the class-name prefix makes it specific to this widget.
     */
    private static final String DATA_EPAYMENT_LIST_ITEMS = DKEpaymentWidget.class.getName() + ".DATA_EPAYMENT_LIST_ITEMS";
    /**
     * Cap on rows built from the fetched payments; for example, five payments yield three rows.
     */
    private static final int MAX_ITEMS = 3;
    /**
     * A Handler built without a Looper binds to the thread that constructs the widget, so posted
     * reloads run there.
     */
    private final Handler mHandler = new Handler();
    /**
     * Null until a load finishes or state is restored; it is also saved into the instance bundle.
     */
    private EpaymentWidgetModel mEpaymentWidgetModel;
    private WidgetList mEpaymentList;
    private View mEmptyView;

    public DKEpaymentWidget(String serviceName, boolean available, Map<String, Object> strings) {
        super(serviceName, available, strings);
    }

    @Override
    public void onAttached(IDashboardWidget.WidgetContainer widgetContainer) {
        super.onAttached(widgetContainer);
        // Each successful OTP triggers successfulOTP, which reloads the list; onDestroy removes
        // this registration.
        OTPService.registerSuccessfulOTPListener(this);
    }

    @Override
    protected View onCreateView(ViewGroup parent, Bundle savedInstanceState) {
        // Inflate the layout
        return LayoutInflater.from(getContext()).inflate(R.layout.epayment_widget_list_dk, getWidgetContainerView(), false);
    }

    @Override
    public void onWidgetCreated(Bundle savedInstanceState) {
        super.onWidgetCreated(savedInstanceState);
        mEpaymentList = (WidgetList) findViewById(R.id.dkEpaymentWidgetList);
        mEmptyView = findViewById(R.id.dkEpaymentWidgetempty);
        // Restoring the model lets a recreated widget redraw without a new service request.
        if (savedInstanceState != null) {
            mEpaymentWidgetModel = (EpaymentWidgetModel) savedInstanceState.getSerializable(DATA_EPAYMENT_LIST_ITEMS);
        }
        if (mEpaymentWidgetModel != null) {
            setupEpaymentList();
        } else {
            loadEpaymentItems();
        }

        // Runs on both the restored and the fetched path, so the badge count is refreshed on every
        // creation.
        loadOverView();
    }

    @Override
    protected void onOverViewLoaded(Overview overview) {
        super.onOverViewLoaded(overview);
        // Update the badge with the number of ePayments
        onCounterBatchChanged(overview.geteCardCount());
    }

    @Override
    public void onSaveWidgetInstanceState(Bundle outState) {
        super.onSaveWidgetInstanceState(outState);
        // Saves the whole model, rows included; EPaymentListItem and EpaymentWidgetModel implement
        // Serializable for this.
        outState.putSerializable(DATA_EPAYMENT_LIST_ITEMS, mEpaymentWidgetModel);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        OTPService.unregisterSuccessfulOTPListener(this);
    }

    /**
     * Called from the fetch listener's success with the freshly built model.
     */
    private void onEpaymentListLoaded(EpaymentWidgetModel dashboardEPaymentModel) {
        mEpaymentWidgetModel = dashboardEPaymentModel;

        setupEpaymentList();
    }

    private void setupEpaymentList() {
        // A null model, a null row array (the service returned null) or an empty array all show
        // the empty view and hide the toolbar.
        if (mEpaymentWidgetModel == null || mEpaymentWidgetModel.getEpaymentListItems() == null || mEpaymentWidgetModel.getEpaymentListItems().length == 0) {
            mEpaymentList.setVisibility(View.GONE);
            mEmptyView.setVisibility(View.VISIBLE);
            hideToolBar();
        } else {
            showToolBar();
            mEpaymentList.setVisibility(View.VISIBLE);
            mEmptyView.setVisibility(View.GONE);
            // A new adapter is built over the model's array on every call, replacing the previous
            // one.
            WidgetListAdapterTwoRows widgetListAdapterTwoRows = new WidgetListAdapterTwoRows<EPaymentListItem>(getContext(), mEpaymentWidgetModel.ePaymentListItems);
            widgetListAdapterTwoRows.setOnItemSelectedListener(new AbstractWidgetListAdapter.OnItemSelectedListener<EPaymentListItem>() {
                @Override
                public void onItemSelected(View view, EPaymentListItem ePaymentListItem) {

                    // The details screen receives the tapped payment's e-card number and a
                    // one-element array holding its domain model.
                    Intent intent = DKEPaymentDetailsActivity.getLauncherIntent(getContext(), ePaymentListItem.domainModel.geteCardNumber(), new EPaymentViewModel[]{ePaymentListItem.domainModel});

                    startActivity(intent);
                }
            });
            mEpaymentList.setWidgetListAdapter(widgetListAdapterTwoRows);

        }
    }

    private void loadEpaymentItems() {
        // Prevents overlapping fetches; running() marks the widget busy until the listener's
        // done() calls the widget's done().
        if (isRunning()) {
            return;
        }
        running();

        // The click handler passed here starts this same load again.
        WidgetResponseListener<EPayment[]> listener = new WidgetResponseListener<EPayment[]>(this, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadEpaymentItems();
            }
        }) {
            @Override
            public void success(EPayment[] ePayments) {
                // Stays null when the service returns null, which setupEpaymentList renders as
                // empty.
                EPaymentListItem[] ePaymentListItems = null;
                if (ePayments != null) {

                    List<EPaymentListItem> listItems = new ArrayList<>();
                    int counter = 0;
                    for (EPayment ePayment : ePayments) {
                        // Pre-increment: the fourth element raises counter to 4 > MAX_ITEMS and
                        // stops the loop, so three rows are added at most.
                        if (++counter > MAX_ITEMS) {
                            break;
                        }
                        listItems.add(EPaymentListItem.createEPaymentListItem(ePayment, getContext()));
                    }

                    ePaymentListItems = listItems.toArray(new EPaymentListItem[listItems.size()]);

                }

                // Only the rows matter here; the total amount is set to Amount.NULL_VALUE.
                onEpaymentListLoaded(new EpaymentWidgetModel(Amount.NULL_VALUE, ePaymentListItems));

            }

            @Override
            public void done() {
                super.done();
                // Ends the widget's running state, which was begun in loadEpaymentItems.
                DKEpaymentWidget.this.done();
            }
        };

        EPaymentService.getEPayments(listener, false);
    }

    private void reload() {
        // Clearing the model first means a save during the fetch stores null rather than the stale
        // list.
        mEpaymentWidgetModel = null;
        // The list view exists only after onWidgetCreated; before that no fetch starts here.
        if (mEpaymentList != null) {
            mEpaymentList.removeAllViews();
            loadEpaymentItems();
        }
    }

    @Override
    public void successfulOTP(OtpListenerNotificationDomainState otpListenerNotificationDomainState) {

        // The reload is posted instead of called directly so the view changes run on the Handler's
        // thread.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                reload();
            }
        });

    }

    @Override
    protected CharSequence getTitle() {
        return getResources().getString(getTitleResourceId());
    }

    private int getTitleResourceId() {
        return R.string.epayment_title;
    }

    @Override
    public boolean isServiceAvailable(ServiceConfiguration serviceConfiguration) {
        // Availability comes from two separate flags: the service configuration here and the
        // widget configuration below.
        return serviceConfiguration.isEpayment();
    }

    @Override
    public boolean isWidgetAvailable(WidgetServiceConfigurationModel widgetServiceConfigurationModel) {
        return widgetServiceConfigurationModel.isEPayments();
    }

    @Override
    protected int getWidgetFooterMenuResourceId() {
        return R.menu.epayment_widget_menu;
    }

    @Override
    protected Toolbar.OnMenuItemClickListener getWidgetFooterOnMenuItemClickListener() {
        return new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                // Only the view-all item is handled; returning false leaves other items to the
                // default handling.
                if (menuItem.getItemId() == R.id.epayment_widget_action_view_all) {
                    startActivity(EPaymentActivity.getLauncherIntent(getTaskActivity()));
                    return true;
                }
                return false;
            }
        };
    }

    @Override
    public ArrayList<WidgetAction> getWidgetActions(final Context context) {
        ArrayList<WidgetAction> actions = new ArrayList<>();
        // Adds a single action that uses the overview's e-card count as its counter, opens the
        // e-payment list, and is labelled with the widget title.
        actions.add(new WidgetAction() {
            @Override

            public int getOverviewCount(Overview overview) {
                return overview.geteCardCount();
            }

            @Override
            public Intent getAction() {

                return EPaymentActivity.getLauncherIntent(context);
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
        return false;
    }

    private static class EPaymentListItem extends ListItemModel<EPayment> implements Serializable {

        private EPaymentListItem(CharSequence mainText, CharSequence priority, CharSequence subText, CharSequence date, EPayment subModel) {
            super(mainText, priority, subText, date, subModel);
        }

        /**
         * Builds a row from the payment: bold label as main text, bold formatted amount in the
         * priority slot, empty subtext, and the payment date formatted by the app configuration.
         */
        public static EPaymentListItem createEPaymentListItem(EPayment ePayment, Context context) {
            StyledText ePaymentAccountNumber = new StyledText(ePayment.getLabel()).makeBold();
            StyledText amount = StyledText.getAmountInstance(context, ePayment.getAmount()).makeBold();
            String dueDate = MobilebankConfiguration.getInstance().formatDate(ePayment.getPaymentDate());
            return new EPaymentListItem(ePaymentAccountNumber, amount, "", dueDate, ePayment);
        }
    }

    /**
     * Saved and restored through the instance-state bundle under DATA_EPAYMENT_LIST_ITEMS.
     */
    private static class EpaymentWidgetModel implements Serializable {
        private final Amount totalAmount;
        private final EPaymentListItem[] ePaymentListItems;

        private EpaymentWidgetModel(Amount totalAmount, EPaymentListItem[] ePaymentListItems) {
            super();
            this.totalAmount = totalAmount;
            this.ePaymentListItems = ePaymentListItems;
        }

        public Amount getTotalAmount() {
            return totalAmount;
        }

        public EPaymentListItem[] getEpaymentListItems() {
            return ePaymentListItems;
        }
    }
}
