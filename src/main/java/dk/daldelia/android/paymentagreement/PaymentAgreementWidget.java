/*
 * Shows a dashboard card with up to three of the user's payment agreements and a footer menu for
 * opening the full list or creating new agreements. On creation, the card either restores the rows
 * and the server-sent action codes from saved state or fetches them through
 * PaymentAgreementService. A successful load stores both and then rebuilds the list and the menu.
 * A successful one-time-password event for payment agreements clears the rows and fetches again.
 * Tapping a row opens either an external link or PaymentAgreementWidgetStartActivity, depending on
 * the agreement type.
 */
package dk.daldelia.android.paymentagreement;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;

import dk.daldelia.android.DefaultToast;
import dk.daldelia.android.IDashboardWidget;
import dk.daldelia.android.MobilebankApplication;
import dk.daldelia.android.MobilebankConfiguration;
import dk.daldelia.android.OtpListenerNotificationDomainState;
import dk.daldelia.android.integration.OTPService;
import dk.daldelia.android.model.login.ServiceConfiguration;
import dk.daldelia.android.model.miscellanious.Overview;
import dk.daldelia.android.model.miscellanious.WidgetAction;
import dk.daldelia.android.model.miscellanious.WidgetServiceConfigurationModel;
import dk.daldelia.android.paymentagreement.avtalegiro.AvtaleGiroSuggestionListActivity;
import dk.daldelia.android.paymentagreement.betalingsservice.BetalingsserviceFormActivity;
import dk.daldelia.android.paymentagreement.einvoice.CreateEfakturaSEActivity;
import dk.daldelia.android.paymentagreement.einvoicemaster.EinvoiceMasterFormActivity;
import dk.daldelia.android.paymentagreement.model.PaymentAgreement;
import dk.daldelia.android.paymentagreement.model.PaymentAgreementList;
import dk.daldelia.android.paymentagreement.regulartransfer.RegularTransferFormActivity;
import dk.daldelia.android.paymentagreement.service.PaymentAgreementService;
import dk.daldelia.android.ui.StyledText;
import dk.daldelia.android.widget.AbstractWidget;
import dk.daldelia.android.widget.AbstractWidgetListAdapter;
import dk.daldelia.android.widget.WidgetList;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PaymentAgreementWidget extends AbstractWidget implements OTPService.OnSuccessfulOTPListener {

    /**
     * Upper bound on the rows kept from a load. With five agreements returned, only the first
     * three become list items.
     */
    private static final int MAX_SIZE = 3;
    /**
     * Bundle keys are prefixed with the simple class name so they stay distinct from keys that
     * other widgets write into the same bundle.
     */
    private static final String DATA_PAYMENT_AGREEMENT_LIST_ITEMS = PaymentAgreementWidget.class.getSimpleName() + ".DATA_PAYMENT_AGREEMENT_LIST_ITEMS";
    private static final String DATA_PAYMENT_AGREEMENT_AVAILABLE_ACTIONS = PaymentAgreementWidget.class.getSimpleName() + ".DATA_PAYMENT_AGREEMENT_AVAILABLE_ACTIONS";
    private static final String TAG = PaymentAgreementWidget.class.getName() + ".TAG";
    private static final String TAG_ACTIVE = "ACTIVE";

    private WidgetList mWidgetList;
    /**
     * Holds null until a load or a restore has run. An empty array means the load finished but
     * found nothing, and the card then shows the empty view.
     */
    private PaymentAgreementListItem[] mPaymentAgreementListItems;
    /**
     * Action codes from the server that decide which "new ..." menu items are made visible.
     */
    private ArrayList<String> mPaymentAgreementAvailableActions;

    /**
     * Maps each footer menu id to the screen it launches and returns true when it handles the
     * item. The two regular-transfer items open the same form and differ only in the boolean flag
     * passed to it. Unknown ids return false so the click can be handled elsewhere.
     */
    private final Toolbar.OnMenuItemClickListener mOnMenuItemClickListener = new Toolbar.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            final FragmentActivity activity = getParentFragment().getActivity();
            int itemId = item.getItemId();
            if (itemId == R.id.payment_agreement_widget_action_view_all) {
                startActivity(PaymentAgreementListActivity.getLauncherIntent(activity));
                return true;
            }
            if (itemId == R.id.payment_agreement_widget_action_new_regulartransfer) {
                startActivity(RegularTransferFormActivity.getLauncherIntent(activity, null, false));
                return true;
            }
            if (itemId == R.id.payment_agreement_widget_action_new_regular_payments) {
                startActivity(RegularTransferFormActivity.getLauncherIntent(activity, null, true));
                return true;
            }
            if (itemId == R.id.payment_agreement_widget_action_new_betalingsservice) {
                startActivity(BetalingsserviceFormActivity.getLauncherIntent(activity, null));
                return true;
            }
            if (itemId == R.id.payment_agreement_widget_action_new_einvoicemaster) {
                startActivity(EinvoiceMasterFormActivity.getLauncherIntent(activity, null));
                return true;
            }
            if (itemId == R.id.payment_agreement_widget_action_new_efaktura_se) {
                startActivity(CreateEfakturaSEActivity.getLauncherIntent(activity));
                return true;
            }
            if (itemId == R.id.payment_agreement_widget_action_new_avtale_giro) {
                startActivity(AvtaleGiroSuggestionListActivity.getLauncherIntent(activity));
                return true;
            }
            return false;
        }
    };

    public PaymentAgreementWidget(String id, boolean paging, Map<String, Object> settings) {
        super(id, paging, settings);
    }

    @Override
    protected View onCreateView(ViewGroup parent, Bundle savedInstanceState) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        return inflater.inflate(R.layout.payment_agreement_widget, parent, false);
    }

    @Override
    public void onAttached(IDashboardWidget.WidgetContainer container) {
        super.onAttached(container);
        // Registering here and unregistering in onDestroy limits OTP callbacks to the period while
        // this card exists.
        OTPService.registerSuccessfulOTPListener(this);
    }

    @Override
    public void onWidgetCreated(Bundle savedInstanceState) {
        super.onWidgetCreated(savedInstanceState);

        mWidgetList = (WidgetList) findViewById(R.id.paymentAgreementWidgetList);

        // After recreation the rows and actions come back from the bundle, so no network call is
        // needed. The actions are only applied when the rows were restored as well.
        if (savedInstanceState != null) {
            mPaymentAgreementListItems = MobilebankApplication.getArray(savedInstanceState.getSerializable(DATA_PAYMENT_AGREEMENT_LIST_ITEMS), PaymentAgreementListItem.class);
            mPaymentAgreementAvailableActions = savedInstanceState.getStringArrayList(DATA_PAYMENT_AGREEMENT_AVAILABLE_ACTIONS);
        }

        if (mPaymentAgreementListItems != null) {
            setupPaymentAgreementList();
            if (mPaymentAgreementAvailableActions != null) {
                setupAvailableActions();
            }
        } else {
            // Nothing was restored, so the data is fetched from the service.
            loadPaymentAgreements();
        }
        // Runs on every creation, whichever branch was taken above.
        loadOverView();
    }

    @Override
    public void onSaveWidgetInstanceState(Bundle bundle) {
        super.onSaveWidgetInstanceState(bundle);
        // The item array goes into the bundle as Serializable, which is why
        // PaymentAgreementListItem implements Serializable.
        bundle.putSerializable(DATA_PAYMENT_AGREEMENT_LIST_ITEMS, mPaymentAgreementListItems);
        bundle.putSerializable(DATA_PAYMENT_AGREEMENT_AVAILABLE_ACTIONS, mPaymentAgreementAvailableActions);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        OTPService.unregisterSuccessfulOTPListener(this);
    }

    /**
     * Called from the service success callback. Both fields must be stored before the setup
     * methods run, because those methods read the fields and not the parameters.
     */
    private void onPaymentAgreementListLoaded(PaymentAgreementListItem[] paymentAgreementListItems, ArrayList<String> availableActions) {
        mPaymentAgreementListItems = paymentAgreementListItems;
        mPaymentAgreementAvailableActions = availableActions;
        setupPaymentAgreementList();
        setupAvailableActions();
    }

    private void setupPaymentAgreementList() {
        View emptyView = findViewById(android.R.id.empty);
        // A null array and an empty array both show the empty view and hide the list.
        if (mPaymentAgreementListItems == null || mPaymentAgreementListItems.length < 1) {
            emptyView.setVisibility(View.VISIBLE);
            mWidgetList.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            mWidgetList.setVisibility(View.VISIBLE);
            WidgetListAdapterTwoRowsWithIcon<PaymentAgreementListItem> adapter = new WidgetListAdapterTwoRowsWithIcon<>(getContext(), mPaymentAgreementListItems);
            adapter.setOnItemSelectedListener(new AbstractWidgetListAdapter.OnItemSelectedListener<PaymentAgreementListItem>() {
                @Override
                public void onItemSelected(View v, PaymentAgreementListItem paymentAgreementListItem) {
                    // EFAKTURA_SE agreements are opened by handing their details URL to any app
                    // that can view it. A blank URL makes the tap do nothing, and a URL that no
                    // app can handle shows a toast and logs a warning. All other agreement types
                    // open the in-app details activity.
                    if (paymentAgreementListItem.domainModel.getType().equalsIgnoreCase("EFAKTURA_SE")) {
                        if(!TextUtils.isEmpty(paymentAgreementListItem.domainModel.getDetailsUrl())) {
                            try {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(paymentAgreementListItem.domainModel.getDetailsUrl())));
                            } catch (ActivityNotFoundException e) {
                                DefaultToast.showLongToast(R.string.einvoice_link_error);
                                Log.w(TAG, "activity not found for url ["+paymentAgreementListItem.domainModel.getDetailsUrl()+"]");
                            }
                        }
                    } else {
                        startActivity(PaymentAgreementWidgetStartActivity.getLauncherIntent(getContext(), paymentAgreementListItem.domainModel));
                    }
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
        return R.string.payment_agreements_title;
    }

    @Override
    public boolean isServiceAvailable(ServiceConfiguration configuration) {
        return configuration.isPaymentAgreement();
    }

    @Override
    public boolean isWidgetAvailable(WidgetServiceConfigurationModel widgetServiceConfigurationModel) {
        return widgetServiceConfigurationModel.isPaymentAgreement();
    }

    /**
     * The isRunning guard drops a second request while one is still pending. The retry click
     * listener passed to WidgetResponseListener simply calls this method again.
     */
    private void loadPaymentAgreements() {
        if (isRunning()) {
            return;
        }
        running();
        PaymentAgreementService.getPaymentAgreements(new WidgetResponseListener<PaymentAgreementList>(this, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadPaymentAgreements();
            }
        }) {
            @Override
            public void success(PaymentAgreementList paymentAgreementList) {
                // A null response leaves the current rows and actions untouched.
                if (paymentAgreementList != null) {
                    ArrayList<PaymentAgreement> fullList = paymentAgreementList.getList();

                    List<PaymentAgreementListItem> restrictedList = new ArrayList<>();
                    // Converts agreements in server order and stops at MAX_SIZE. The available
                    // actions are passed on in full.
                    int i = 0;
                    for (PaymentAgreement item : fullList) {
                        if (i >= MAX_SIZE) {
                            break;
                        }
                        restrictedList.add(PaymentAgreementListItem.createPaymentAgreementListItem(getContext(), item));
                        i++;
                    }

                    onPaymentAgreementListLoaded(restrictedList.toArray(new PaymentAgreementListItem[restrictedList.size()]), paymentAgreementList.getAvailableActions());
                }
            }

            // Runs the listener's own completion and then clears the widget's running state, so a
            // later refresh is not blocked by the isRunning guard.
            @Override
            public void done() {
                super.done();
                PaymentAgreementWidget.this.done();
            }
        });
    }

    /**
     * The rows are cleared before the reload. If the card is recreated while the request is
     * pending, it therefore loads again instead of restoring stale rows.
     */
    private void refresh() {
        mPaymentAgreementListItems = null;
        loadPaymentAgreements();
    }

    @Override
    public void successfulOTP(OtpListenerNotificationDomainState notificationDomainState) {
        // Only OTP confirmations for the PAYMENT_AGREEMENT domain trigger a reload. The refresh is
        // posted through mHandler rather than run inside the OTP callback.
        if (notificationDomainState == OtpListenerNotificationDomainState.PAYMENT_AGREEMENT) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    PaymentAgreementWidget.this.refresh();
                }
            });
        }
    }

    @Override
    protected int getWidgetFooterMenuResourceId() {
        return R.menu.payment_agreement_widget_menu;
    }

    @Override
    public Toolbar.OnMenuItemClickListener getWidgetFooterOnMenuItemClickListener() {
        return mOnMenuItemClickListener;
    }

    /**
     * This method only turns items visible and never hides them, so items hidden by default in the
     * menu resource stay hidden unless their code arrives. Unknown codes are ignored. Calling it
     * twice with the same codes has no further effect.
     */
    private void setupAvailableActions() {
        for (String action : mPaymentAgreementAvailableActions) {
            switch (action) {
                case "CREATE_REGULAR_TRANSFER":
                    getWidgetToolbar().getMenu().findItem(R.id.payment_agreement_widget_action_new_regulartransfer).setVisible(true);
                    break;
                case "CREATE_REGULAR_TRANSFER_TO_3RD_PARTY":
                    getWidgetToolbar().getMenu().findItem(R.id.payment_agreement_widget_action_new_regular_payments).setVisible(true);
                    break;
                case "CREATE_BS":
                    getWidgetToolbar().getMenu().findItem(R.id.payment_agreement_widget_action_new_betalingsservice).setVisible(true);
                    break;
                case "CREATE_EINVOICE_MASTER":
                    getWidgetToolbar().getMenu().findItem(R.id.payment_agreement_widget_action_new_einvoicemaster).setVisible(true);
                    break;
                case "CREATE_EFAKTURA_SE":
                    getWidgetToolbar().getMenu().findItem(R.id.payment_agreement_widget_action_new_efaktura_se).setVisible(true);
                    break;
                case "CREATE_AVTALE_GIRO":
                    getWidgetToolbar().getMenu().findItem(R.id.payment_agreement_widget_action_new_avtale_giro).setVisible(true);
                    break;
            }
        }
    }

    @Override
    public void onRefresh() {
        refresh();
    }

    /**
     * Supplies one shortcut that opens the full agreement list and uses the widget title as its
     * label.
     */
    @Override
    public ArrayList<WidgetAction> getWidgetActions(final Context context) {
        ArrayList<WidgetAction> widgetActions = new ArrayList<>();

        widgetActions.add(new WidgetAction() {

            @Override
            public Intent getAction() {
                return PaymentAgreementListActivity.getLauncherIntent(context);
            }

            @Override
            public CharSequence getlabel() {
                return context.getResources().getString(getTitleResourceId());
            }

            @Override
            public int getOverviewCount(Overview overview) {
                return -1;
            }

        });
        return widgetActions;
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
     * Per-market strategy for the label placed before the next payment date in each row. Which
     * implementation is used comes from PaymentAgreementsConfigurationProvider.
     */
    public interface State {
        String getNextLabel(Context context);
    }

    public static class DefaultState implements State {

        @Override
        public String getNextLabel(Context context) {
            return context.getString(R.string.payment_agreements_next_label);
        }

    }

    /**
     * Returns an empty label, so rows built with this state show only the formatted date.
     */
    public static class DKState implements State {

        @Override
        public String getNextLabel(Context context) {
            return "";
        }

    }

    /**
     * Row model that carries the full PaymentAgreement as its domain model, so a tap can launch
     * details without another lookup.
     */
    private static class PaymentAgreementListItem extends ListItemWithIconModel<PaymentAgreement> implements Serializable {

        public PaymentAgreementListItem(int iconResId, CharSequence startTop, CharSequence endTop, CharSequence startBottom, CharSequence endBottom, PaymentAgreement paymentAgreement) {
            super(iconResId, startTop, endTop, startBottom, endBottom, paymentAgreement);
        }

        /**
         * Builds the four texts of a row. The description and amount are bold, and the amount is
         * blank when it is missing. The frequency sits bottom-left and the next date bottom-right.
         * This relies on PaymentAgreementsConfigurationProvider having been set before any row is
         * built.
         */
        public static PaymentAgreementListItem createPaymentAgreementListItem(Context context, PaymentAgreement paymentAgreement) {
            int iconResId = PaymentAgreementHelper.getImageResource(paymentAgreement.getType());
            CharSequence startTop = new StyledText(paymentAgreement.getDescription()).makeBold();
            CharSequence endTop = paymentAgreement.getAmount() == null ? "" : new StyledText(paymentAgreement.getAmount().getLocalizedValue()).makeBold();
            CharSequence startBottom = paymentAgreement.getPaymentFrequencyText();
            String nextLabel = PaymentAgreementsConfigurationProvider.getPaymentAgreementsConfiguration().getPaymentAgreementState().getNextLabel(context);
            String date = MobilebankConfiguration.getInstance().formatDate(paymentAgreement.getPaymentDate());
            // The label prefix is added only when the label is non-empty and a payment date
            // exists. For example, with label "Next" and a date, the text is "Next: <date>".
            // Otherwise the formatted date is shown on its own.
            String text = (paymentAgreement!=null && !TextUtils.isEmpty(nextLabel) && paymentAgreement.getPaymentDate()!= null)?nextLabel + ": " + date:date;
            CharSequence endBottom = text;
            return new PaymentAgreementListItem(iconResId, startTop, endTop, startBottom, endBottom, paymentAgreement);
        }

    }
}
