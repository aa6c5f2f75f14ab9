/*
 * Drives a form for creating or editing a buy or sell order for one security. It fills the form
 * from the fragment arguments and loads custodies, accounts, currencies and security details
 * through a data loader, keeping a TradeManager in step with every field the user changes. The
 * loader's listener stores results in shared fields (mCustodies, mAccounts, mCurrencies) and in
 * the TradeManager, after which updateTabs and updateViews rebuild the order-type tabs and decide
 * which rows are visible. Field watchers, the tab and radio listeners and the picker results for
 * custody, account and expiry date all write through the TradeManager and then refresh the
 * estimates, which convert between account and security currency using the loaded currencies. The
 * bottom toolbar validates the form and calls prepareOrder, placeOrder submits the order, and both
 * report outcomes through the Callback the host activity implements.
 */
package dk.daldelia.android.investment.trade;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextSwitcher;
import android.widget.TextView;

import androidx.appcompat.view.menu.ActionMenuItemView;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.tabs.TabLayout;

import dk.daldelia.android.AbstractResponseListener;
import dk.daldelia.android.AbstractTaskFragment;
import dk.daldelia.android.AbstractTransactionResponseListener;
import dk.daldelia.android.MobilebankApplication;
import dk.daldelia.android.MobilebankConfiguration;
import dk.daldelia.android.account.model.AccountBase;
import dk.daldelia.android.account.model.AccountImpl;
import dk.daldelia.android.account.model.AccountsResponse;
import dk.daldelia.android.currency.CurrencyConverter;
import dk.daldelia.android.currency.model.Currency;
import dk.daldelia.android.integration.RestApiException;
import dk.daldelia.android.investment.DatePickerActivity;
import dk.daldelia.android.investment.HelpActivity;
import dk.daldelia.android.investment.R;
import dk.daldelia.android.investment.helper.ColorHelper;
import dk.daldelia.android.investment.helper.TextSwitcherHelper;
import dk.daldelia.android.investment.helper.TimelinessHelper;
import dk.daldelia.android.investment.integration.TradeService;
import dk.daldelia.android.investment.model.BaseAmount;
import dk.daldelia.android.investment.model.CustodyDetailsModel;
import dk.daldelia.android.investment.model.CustodyModel;
import dk.daldelia.android.investment.model.CustodySecurity;
import dk.daldelia.android.investment.model.Factor;
import dk.daldelia.android.investment.model.OrderDepth;
import dk.daldelia.android.investment.model.OrderType;
import dk.daldelia.android.investment.model.PreOrderDetails;
import dk.daldelia.android.investment.model.PriceLimit;
import dk.daldelia.android.investment.model.Quantity;
import dk.daldelia.android.investment.model.SecurityDetailsModel;
import dk.daldelia.android.investment.model.SecurityExtraDetails;
import dk.daldelia.android.investment.model.SecurityModel;
import dk.daldelia.android.investment.model.Timestamp;
import dk.daldelia.android.investment.model.TradeInputType;
import dk.daldelia.android.investment.model.TradeOrder;
import dk.daldelia.android.investment.model.TradeOrderAction;
import dk.daldelia.android.investment.model.TradeOrderDetails;
import dk.daldelia.android.investment.model.TradeType;
import dk.daldelia.android.investment.model.UnitType;
import dk.daldelia.android.investment.ui.DecimalDigitsInputFilter;
import dk.daldelia.android.investment.ui.DepthGraphAdapter;
import dk.daldelia.android.ui.NumericEditText;
import dk.daldelia.android.model.Amount;
import dk.daldelia.android.model.ExecutionOutputObject;
import dk.daldelia.android.model.StatusMessage;
import dk.daldelia.android.model.enumeration.CurrencyType;
import dk.daldelia.android.util.ObjectMapperUtils;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Treats the TradeManager as the single holder of the order being built; the views mirror it, and
 * most handlers update the manager first and then call updateViews or updateEstimates to redraw.
 */
public class SecurityTradeFragment extends AbstractTaskFragment {

    private static final String TAG = SecurityTradeFragment.class.getName();

    /**
     * Unit-size string at which updateViews hides the "unit size of" hint. It is compared with
     * String.valueOf of the security's double unit size, so a unit size of 0.01 prints as "0.01",
     * matches, and the hint stays hidden.
     */
    public static final String DEFAULT_NOMINAL_SIZE = "0.01";

    private static final String DATA_INVESTMENT_TRADE_IS_BUY = SecurityTradeFragment.class.getName() + "DATA_INVESTMENT_TRADE_IS_BUY";

    private static final String DATA_CURRENT_TAB_INDEX = SecurityTradeFragment.class.getName() + "DATA_CURRENT_TAB_INDEX";

    private static final String DATA_INVESTMENT_TRADE_MANAGER = SecurityTradeFragment.class.getName() + "DATA_INVESTMENT_SECURITY";

    private static final String DATA_INVESTMENT_SECURITY = SecurityTradeFragment.class.getName() + "DATA_INVESTMENT_SECURITY";

    private static final String DATA_INVESTMENT_SECURITY_DETAILS = SecurityTradeFragment.class.getName() + "DATA_INVESTMENT_SECURITY_DETAILS";

    private static final String DATA_INVESTMENT_SECURITY_EXTRA_DETAILS = SecurityTradeFragment.class.getName() + "DATA_INVESTMENT_SECURITY_EXTRA_DETAILS";

    private static final String DATA_INVESTMENT_CUSTODY_SECURITIES = SecurityTradeFragment.class.getName() + "DATA_INVESTMENT_CUSTODY_SECURITIES";

    private static final String DATA_INVESTMENT_CUSTODY = SecurityTradeFragment.class.getName() + "DATA_INVESTMENT_CUSTODY";

    private static final String DATA_INVESTMENT_TRADE_ORDER_DETAILS = SecurityTradeFragment.class.getName() + "DATA_INVESTMENT_TRADE_ORDER_DETAILS";

    private static final String DATA_INVESTMENT_TRADE_ACTION = SecurityTradeFragment.class.getName() + "DATA_INVESTMENT_TRADE_ACTION";

    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult to tell the
     * custody, account and date pickers' results apart.
     */
    private static final int REQ_CODE_SELECT_CUSTODY = 1;

    private static final int REQ_CODE_SELECT_ACCOUNT = 2;

    private static final int REQ_CODE_SELECT_DATE = 3;

    private View mScrollContainer;

    private View mButtonRetry;

    private View mProgressIndicatorFrame;

    private RadioGroup mInputTypeRadioGroup;

    private RadioButton mInputTypeQuantityView;

    private RadioButton mInputTypeAmountView;

    /**
     * Result-extra key under which the account picker returns the chosen AccountImpl;
     * onActivityResult reads it for REQ_CODE_SELECT_ACCOUNT.
     */
    public static final String DATA_INVESTMENT_SELECTED_ACCOUNT = "DATA_INVESTMENT_SELECTED_ACCOUNT";

    /**
     * Result-extra key under which the custody picker returns the chosen CustodyModel;
     * onActivityResult reads it for REQ_CODE_SELECT_CUSTODY.
     */
    public static final String DATA_INVESTMENT_SELECTED_CUSTODY = "DATA_INVESTMENT_SELECTED_CUSTODY";

    /**
     * Label and order type for each of INSTANT, MARKET, ORDER and LIMITORDER, filled in
     * onCreateView; setOrderTypeTabs looks up every enabled order type here to build its tab.
     */
    private Map<OrderType, TabConfig> mOrderTypeTabConfigs;

    private TabLayout mOrderTypeTabLayout;

    private EditText mCustodyView;

    private EditText mAccountView;

    private TextView mAvailableView;

    private TextView mAvailableLabelView;

    private NumericEditText mLimitPriceView;

    private TextView mUnitSizeOfView;

    private TextView mAmountLabelView;

    private NumericEditText mAmountView;

    private NumericEditText mQuantityView;

    private TextView mEstimatedQuantityView;

    private TextView mEstimatedQuantityLabelView;

    private TextView mEstimatedTotalAmountView;

    private NumericEditText mInstantPriceView;

    private NumericEditText mMinQuantityView;

    private TextView mMinQuantityLabelView;

    private NumericEditText mMaxQuantityView;

    private TextView mMaxQuantityLabelView;

    private NumericEditText mMinQuantityViewEstimated;

    private TextView mMinQuantityLabelViewEstimated;

    private NumericEditText mMaxQuantityViewEstimated;

    private TextView mMaxQuantityLabelViewEstimated;

    private Toolbar mBottomToolbar;

    /**
     * Accounts from the loader; setAccount and findAccountImpl search them for the custody's yield
     * account, and the account picker lists them.
     */
    private AccountImpl[] mAccounts;

    /**
     * Custodies from the loader, null until loaded; loadData also uses the null state to decide
     * whether custodies still have to be fetched.
     */
    private CustodyModel[] mCustodies;

    /**
     * Holdings of this security per custody, taken from the arguments or saved state; on sell
     * orders they limit the custody choice and supply the held quantity.
     */
    private CustodySecurity[] mCustodySecurities;

    /**
     * Currency records used for conversion; while this is null, convertCurrency returns amounts
     * unchanged.
     */
    private Currency[] mCurrencies;

    /**
     * Order type of the selected tab. It can be restored from saved state before any tab exists
     * and is passed to a newly built TradeManager as its starting order type.
     */
    private OrderType mCurrentTabOrderType;

    /**
     * Replaced on every call to convertCurrency with a converter for that call's currency pair.
     */
    private CurrencyConverter currencyConverter;

    /**
     * Order under construction, restored from saved state or created in onActivityCreated; the
     * listeners and update methods dereference it, so it has to be set before any of them runs.
     */
    private TradeManager tradeManager;

    /**
     * Created once by loadData, set to null by the retry button so a fresh loader is built, and
     * checked in onResume to show the progress frame again.
     */
    private SecurityTradeFragmentDataLoader mSecurityTradeFragmentDataLoader;

    private EditText mExpireDateView;

    private TextView mQuantityLabelView;

    /**
     * Account chosen by the user, auto-picked when only one account exists, or set to the
     * custody's yield account by setAccount; its currency is the target or source of every
     * conversion.
     */
    private AccountImpl mSelectedAccount;

    /**
     * Host activity, cast in onAttach; it receives the prepare, create and price-changed outcomes.
     */
    private Callback listener;

    private TextView mAvailableAmount;

    /**
     * Order types shown as tabs: the security's own list, narrowed to the edit types in edit mode
     * or to the custody's trade options.
     */
    private List<OrderType> mEnabledOrderTypes = new ArrayList<>();

    /**
     * Order types the security itself permits, rebuilt by determineEnabledOrderTypesForSecurity
     * from the extra details.
     */
    private List<OrderType> mEnabledOrderTypesSecurity = new ArrayList<>();

    /**
     * Table rows that updateViews shows or hides as a whole through showOrHide; showView and
     * hideView accept null for any row missing from the layout.
     */
    private View mTableRowMinMaxQuantity;
    private View mTableRowExpireDate;
    private View mTableRowLimitPrice;
    private View mTableRowInstantPrice;
    private View mTableRowAmount;
    private View mTableRowQuantity;
    private View mTableRowEstimatedTotalAmount;
    private View mTableRowEstimatedQuantity;
    private View mTableRowAvailable;

    /**
     * Pairs a tab label with its order type; the order type becomes the tab's tag, which the tab
     * listener and selectOrderTypeTab read back.
     */
    private class TabConfig {

        private String text;

        private OrderType orderType;

        TabConfig(String text, OrderType orderType) {
            this.text = text;
            this.orderType = orderType;
        }

        public String getText() {
            return this.text;
        }

        public OrderType getOrderType() {
            return this.orderType;
        }
    }

    /**
     * Keeps the order's quantity in step with the quantity field. The estimated total is
     * recomputed here only while the field has focus, so text set from code, such as the edit
     * prefill, does not trigger it; updateViews and updateEstimates cover those cases.
     */
    protected NumericEditText.NumericValueWatcher mOnQuantityChangeListener = new NumericEditText.NumericValueWatcher() {

        @Override
        public void onChanged(double value) {
            Log.d(TAG, "Quantity changed: " + value);
            if (getActivity().getCurrentFocus() == mQuantityView) {
                updateEstimatedTotalAmountView();
            }
            // Any error left by validateTradeOrder is cleared as soon as the value changes.
            mQuantityView.setError(null);
            updateTradeOrderQuantity(value);
        }

        @Override
        public void onCleared() {
            // An emptied field counts as zero quantity, and the estimated total is blanked rather
            // than left showing the old figure.
            updateTradeOrderQuantity(0);
            mEstimatedTotalAmountView.setText("");
        }
    };

    /**
     * Keeps the order's amount in step with the amount field; the estimated quantity is recomputed
     * only while the user types in the field.
     */
    protected NumericEditText.NumericValueWatcher mOnAmountChangeListener = new NumericEditText.NumericValueWatcher() {

        @Override
        public void onChanged(double value) {
            Log.d(TAG, "Amount changed to " + value);
            if (getActivity().getCurrentFocus() == mAmountView) {
                updateEstimatedQuantityView();
            }
            mAmountView.setError(null);
            updateTradeOrderAmount(value);
        }

        @Override
        public void onCleared() {
            // An emptied field counts as a zero amount and blanks the estimated quantity.
            updateTradeOrderAmount(0);
            mEstimatedQuantityView.setText("");
        }
    };

    /**
     * A price change affects the sell "available" value and both estimates, so all of them are
     * refreshed, again only while the field has focus.
     */
    protected NumericEditText.NumericValueWatcher mOnLimitPriceChangeListener = new NumericEditText.NumericValueWatcher() {

        @Override
        public void onChanged(double value) {
            Log.d(TAG, "Price changed to " + value);
            if (getActivity().getCurrentFocus() == mLimitPriceView) {
                updateAvailable();
                updateEstimates();
            }
            mLimitPriceView.setError(null);
            updateTradeOrderPrice(value);
        }

        @Override
        public void onCleared() {
            // For limit and market orders the calculation price is now 0, so
            // updateEstimatedQuantityView returns early and the estimated total becomes zero.
            updateTradeOrderPrice(0);
            updateEstimates();
        }
    };

    /**
     * Receives the loader's results. Each callback stores its data and redraws what depends on it;
     * updateViews does nothing until both detail objects are present, so the detail callbacks can
     * run in either order.
     */
    private final SecurityTradeFragmentDataLoader.SecurityTradeFragmentDataLoaderListener mLoaderListener = new SecurityTradeFragmentDataLoader.SecurityTradeFragmentDataLoaderListener() {

        @Override
        public void onCustodiesLoaded(CustodyModel[] custodies) {
            mCustodies = custodies;

            // Without a custody on the trade order, pick the only one if there is just one;
            // with a custody already set, lock it. Then update tabs.
            if (tradeManager.getCustody() == null) {
                if (mCustodies != null && mCustodies.length == 1) {
                    updateTradeOrderCustody(mCustodies[0]);
                    // With the single custody chosen the field is locked; updateCustodyViewAndTabs
                    // then also derives the linked account and narrows the tabs to that custody's
                    // trade options. With several custodies and none on the order, nothing is
                    // chosen and the user picks one.
                    mCustodyView.setEnabled(false);
                    updateCustodyViewAndTabs();
                }
            }
            else {
                mCustodyView.setEnabled(false);
                updateCustodyViewAndTabs();
            }
        }

        @Override
        public void onAccountsLoaded(final AccountsResponse response) {
            // A null response leaves mAccounts as it was. A lone account is auto-selected only
            // when none is chosen yet, and setAccount may still replace it with the custody's
            // yield account.
            if (response != null) {
                mAccounts = response.getAccounts();
                if (mAccounts != null && mAccounts.length == 1 && mSelectedAccount == null) {
                    mSelectedAccount = mAccounts[0];
                    updateTradeOrderAccount(mSelectedAccount);
                    updateViews();
                }
                setAccount();
            }
        }

        @Override
        public void onCurrenciesLoaded(final Currency[] currencies) {
            // A null result keeps the earlier currencies, so conversions go on using the last
            // loaded set.
            if (currencies != null) {
                mCurrencies = currencies;
            }
        }

        @Override
        public void onSecurityDetailsLoaded(final SecurityDetailsModel securityDetailsModel) {
            // Arrives when the fragment was opened without details; the header, price, intraday
            // change and depth chart are then drawn from them.
            tradeManager.setSecurityDetails(securityDetailsModel);
            displayDetails();
            updateViews();
        }

        @Override
        public void onSecurityExtraDetailsLoaded(final SecurityExtraDetails securityExtraDetails) {
            // Also runs after a PRICE_CHANGED response reloads the extra details, so an instant
            // order gets the new price written onto the order and into the instant price field
            // before tabs, rows and toolbar are rebuilt.
            tradeManager.updateSecurityExtraDetails(securityExtraDetails);
            if (tradeManager.isInstant()) {
                tradeManager.setInstantPriceOnOrder();
                PriceLimit priceLimit = tradeManager.getPriceLimit();
                if (priceLimit != null) {
                    mInstantPriceView.setText(priceLimit.getValue().getLocalizedValueWithCurrency());
                }
            }
            updateTabs();
            updateViews();
            adjustBottomToolbar();
        }

        @Override
        public void onDone() {
            hideProgressIndicator();
        }

        @Override
        public void onPreExecute() {
            showProgressIndicator();
        }

        @Override
        public void onError() {
            // Replaces the form and toolbar with the retry button; the retry handler brings them
            // back.
            mScrollContainer.setVisibility(View.GONE);
            mBottomToolbar.setVisibility(View.GONE);
            mButtonRetry.setVisibility(View.VISIBLE);
        }

    };

    /**
     * Creates a fragment for a new order from a security summary; without details in the
     * arguments, loadData asks the loader for security details as well.
     */
    static SecurityTradeFragment newInstance(final SecurityModel security, final CustodySecurity[] custodySecurities, final boolean isBuy, final CustodyDetailsModel custodyModel) {
        SecurityTradeFragment fragment = new SecurityTradeFragment();
        Bundle params = new Bundle();
        params.putSerializable(SecurityTradeFragment.DATA_INVESTMENT_CUSTODY_SECURITIES, custodySecurities);
        params.putSerializable(SecurityTradeFragment.DATA_INVESTMENT_SECURITY, security);
        params.putSerializable(SecurityTradeFragment.DATA_INVESTMENT_CUSTODY, custodyModel);
        params.putBoolean(DATA_INVESTMENT_TRADE_IS_BUY, isBuy);
        params.putString(DATA_INVESTMENT_TRADE_ACTION, TradeOrderAction.CREATE.name());
        fragment.setArguments(params);
        return fragment;
    }

    /**
     * Variant for a new order whose details and extra details are already known; the details are
     * shown at once and loadData passes false for the details flag.
     */
    static SecurityTradeFragment newInstance(final SecurityDetailsModel security, final SecurityExtraDetails securityExtraDetails, final CustodySecurity[] custodySecurities, final boolean isBuy,
            final CustodyDetailsModel custodyDetailsModel) {
        SecurityTradeFragment fragment = new SecurityTradeFragment();
        Bundle params = new Bundle();
        params.putSerializable(SecurityTradeFragment.DATA_INVESTMENT_SECURITY_DETAILS, security);
        params.putSerializable(SecurityTradeFragment.DATA_INVESTMENT_SECURITY_EXTRA_DETAILS, securityExtraDetails);
        params.putSerializable(SecurityTradeFragment.DATA_INVESTMENT_CUSTODY_SECURITIES, custodySecurities);
        params.putSerializable(SecurityTradeFragment.DATA_INVESTMENT_CUSTODY, custodyDetailsModel);
        params.putBoolean(DATA_INVESTMENT_TRADE_IS_BUY, isBuy);
        params.putString(DATA_INVESTMENT_TRADE_ACTION, TradeOrderAction.CREATE.name());
        fragment.setArguments(params);
        return fragment;
    }

    /**
     * Opens an existing order for editing; buy or sell follows the order's trade type, and
     * onActivityCreated takes the security from the order itself.
     */
    static SecurityTradeFragment newInstance(final TradeOrderDetails tradeOrderDetails) {
        SecurityTradeFragment fragment = new SecurityTradeFragment();
        Bundle params = new Bundle();
        params.putSerializable(SecurityTradeFragment.DATA_INVESTMENT_TRADE_ORDER_DETAILS, tradeOrderDetails);
        params.putBoolean(DATA_INVESTMENT_TRADE_IS_BUY, TradeType.BUY.equals(tradeOrderDetails.getTradeType()));
        params.putString(DATA_INVESTMENT_TRADE_ACTION, TradeOrderAction.EDIT.name());
        fragment.setArguments(params);
        return fragment;
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        // The host must implement Callback; any other context fails this cast.
        this.listener = (Callback) context;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.security_trade_fragment, container, false);

        this.mOrderTypeTabLayout = view.findViewById(R.id.orderTypeTabLayout);
        mOrderTypeTabLayout.addOnTabSelectedListener(onOrderTypeTabSelectedListener);

        mOrderTypeTabConfigs = new HashMap<>();
        mOrderTypeTabConfigs.put(OrderType.INSTANT, new TabConfig(getString(R.string.investment_ordertype_instant), OrderType.INSTANT));
        mOrderTypeTabConfigs.put(OrderType.MARKET, new TabConfig(getString(R.string.investment_ordertype_market), OrderType.MARKET));
        mOrderTypeTabConfigs.put(OrderType.ORDER, new TabConfig(getString(R.string.investment_ordertype_order), OrderType.ORDER));
        mOrderTypeTabConfigs.put(OrderType.LIMITORDER, new TabConfig(getString(R.string.investment_ordertype_limit), OrderType.LIMITORDER));

        ImageView helpIcon = view.findViewById(R.id.helpIcon);
        helpIcon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = HelpActivity.getLauncherIntent(getActivity(), getResources().getString(R.string.investment_trade_help_body), R.string.investment_trade_help_title);
                startActivity(intent);
            }
        });

        setUpViewMembers(view);
        return view;
    }

    /**
     * Looks up every view the fragment drives and wires the retry button. The two radio buttons
     * get their TradeInputType as tag, which the input-type listener reads back to tell quantity
     * input from amount input.
     */
    private void setUpViewMembers(final View view) {
        mScrollContainer = view.findViewById(R.id.scrollContainer);

        mButtonRetry = view.findViewById(R.id.buttonRetry);
        mButtonRetry.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Dropping the loader reference makes loadData build a new loader instead of
                // keeping the failed one.
                mSecurityTradeFragmentDataLoader = null;
                loadData();
                mScrollContainer.setVisibility(View.VISIBLE);
                mButtonRetry.setVisibility(View.GONE);
                mBottomToolbar.setVisibility(View.VISIBLE);
            }
        });
        mProgressIndicatorFrame = view.findViewById(R.id.progressIndicatorFrame);
        mTableRowMinMaxQuantity = view.findViewById(R.id.tableRowMinMaxQuantity);
        mTableRowExpireDate = view.findViewById(R.id.tableRowExpireDate);
        mTableRowLimitPrice = view.findViewById(R.id.tableRowLimitPrice);
        mTableRowInstantPrice = view.findViewById(R.id.tableRowInstantPrice);
        mTableRowAmount = view.findViewById(R.id.tableRowAmount);
        mTableRowQuantity = view.findViewById(R.id.tableRowQuantity);
        mTableRowEstimatedTotalAmount = view.findViewById(R.id.tableRowEstimatedTotalAmount);
        mTableRowEstimatedQuantity = view.findViewById(R.id.tableRowEstimatedQuantity);
        mTableRowAvailable = view.findViewById(R.id.tableRowAvailable);
        mCustodyView = (EditText) view.findViewById(R.id.custody);
        mAccountView = (EditText) view.findViewById(R.id.account);
        mAvailableAmount = (TextView) view.findViewById(R.id.availableAmount);
        mAvailableView = (TextView) view.findViewById(R.id.available);
        mAvailableLabelView = (TextView) view.findViewById(R.id.availableLabel);
        mLimitPriceView = (NumericEditText) view.findViewById(R.id.limitPrice);
        mInstantPriceView = (NumericEditText) view.findViewById(R.id.instantPrice);
        mAmountLabelView = (TextView) view.findViewById(R.id.amountLabel);
        mAmountView = (NumericEditText) view.findViewById(R.id.amount);
        mEstimatedTotalAmountView = (TextView) view.findViewById(R.id.estimatedTotalAmount);
        mQuantityView = (NumericEditText) view.findViewById(R.id.quantity);
        mEstimatedQuantityView = (TextView) view.findViewById(R.id.estimatedQuantity);
        mEstimatedQuantityLabelView = (TextView) view.findViewById(R.id.estimatedQuantityLabel);
        mMinQuantityView = (NumericEditText) view.findViewById(R.id.quantityMin);
        mMinQuantityLabelView = (TextView) view.findViewById(R.id.quantityMinLabel);
        mMaxQuantityView = (NumericEditText) view.findViewById(R.id.quantityMax);
        mMaxQuantityLabelView = (TextView) view.findViewById(R.id.quantityMaxLabel);
        mMinQuantityViewEstimated = (NumericEditText) view.findViewById(R.id.quantityMinEstimated);
        mMinQuantityLabelViewEstimated = (TextView) view.findViewById(R.id.quantityMinLabelEstimated);
        mMaxQuantityViewEstimated = (NumericEditText) view.findViewById(R.id.quantityMaxEstimated);
        mMaxQuantityLabelViewEstimated = (TextView) view.findViewById(R.id.quantityMaxLabelEstimated);

        mExpireDateView = (EditText) view.findViewById(R.id.expireDate);
        mQuantityLabelView = (TextView) view.findViewById(R.id.quantityLabel);

        mInputTypeRadioGroup = (RadioGroup) view.findViewById(R.id.inputTypeRadioGroup);
        mInputTypeQuantityView = (RadioButton) mInputTypeRadioGroup.findViewById(R.id.inputTypeQuantity);
        mUnitSizeOfView = (TextView) view.findViewById(R.id.unitSizeOf);
        if (mInputTypeQuantityView != null) {
            mInputTypeQuantityView.setTag(TradeInputType.QUANTITY);
        }
        mInputTypeAmountView = (RadioButton) mInputTypeRadioGroup.findViewById(R.id.inputTypeAmount);
        if (mInputTypeAmountView != null) {
            mInputTypeAmountView.setTag(TradeInputType.AMOUNT);
        }
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        SecurityModel securityModel = (SecurityModel) getArguments().getSerializable(DATA_INVESTMENT_SECURITY);
        SecurityDetailsModel securityDetails = (SecurityDetailsModel) getArguments().getSerializable(DATA_INVESTMENT_SECURITY_DETAILS);
        SecurityExtraDetails securityExtraDetails = (SecurityExtraDetails) getArguments().getSerializable(DATA_INVESTMENT_SECURITY_EXTRA_DETAILS);
        mCustodySecurities = (CustodySecurity[]) getArguments().getSerializable(DATA_INVESTMENT_CUSTODY_SECURITIES);
        CustodyDetailsModel custody = (CustodyDetailsModel) getArguments().getSerializable(DATA_INVESTMENT_CUSTODY);
        TradeOrderDetails tradeOrderDetails = (TradeOrderDetails) getArguments().getSerializable(DATA_INVESTMENT_TRADE_ORDER_DETAILS);
        String tradeAction = getArguments().getString(DATA_INVESTMENT_TRADE_ACTION);
        TradeOrderAction action = TradeOrderAction.valueOf(tradeAction);

        // The security is taken from the arguments first, then from an edited order, then from the
        // details, which are assignable to SecurityModel.
        if (securityModel == null && tradeOrderDetails != null) {
            securityModel = tradeOrderDetails.getSecurity();
        }
        if (securityModel == null && securityDetails != null) {
            securityModel = securityDetails;
        }

        // Saved state is restored before the manager is created, so a restored TradeManager is
        // kept instead of one rebuilt from the arguments, and a restored tab order type seeds a
        // new manager.
        restoreSavedData(savedInstanceState);

        // Edit mode builds the manager from the existing order; a new order starts with quantity
        // input, the arguments' buy flag, the current tab type (possibly null) and the action from
        // the arguments.
        if (this.tradeManager == null && tradeOrderDetails != null) {
            this.tradeManager = new TradeManager(tradeOrderDetails);
        }
        else if (this.tradeManager == null) {
            boolean isBuy = getArguments().getBoolean(DATA_INVESTMENT_TRADE_IS_BUY);
            this.tradeManager = new TradeManager(custody, securityModel, securityDetails, securityExtraDetails, mCurrentTabOrderType, isBuy ? TradeType.BUY : TradeType.SELL, TradeInputType.QUANTITY, action);
        }

        View view = findViewById(R.id.factor);
        // The intraday change switcher is styled once here; displayDetails later sets its text and
        // colour.
        TextSwitcherHelper.configureSubViews(view, R.style.ListText_MultiLine_Secondary, 14);
        setSecurityHeader();

        mCustodyView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                selectCustody();
            }
        });

        mAccountView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                selectAccount();
            }
        });

        if (mQuantityView != null) {
            mQuantityView.addNumericValueChangedListener(this.mOnQuantityChangeListener);
        }
        if (mAmountView != null) {
            mAmountView.addNumericValueChangedListener(this.mOnAmountChangeListener);
        }
        if (mLimitPriceView != null) {
            mLimitPriceView.addNumericValueChangedListener(this.mOnLimitPriceChangeListener);
        }

        if (mExpireDateView != null) {
            // TYPE_NULL keeps the soft keyboard away from the expire date field; a tap opens the
            // date picker instead.
            mExpireDateView.setInputType(InputType.TYPE_NULL);
            mExpireDateView.setOnClickListener(new OpenDatePickerClickListener());
        }

        // When editing, the form is prefilled from the order: the remaining quantity or the order
        // amount, then the price and expiry for limit and market orders.
        if (tradeOrderDetails != null) {
            if (this.tradeManager.isMarket()) {
                // For market orders the quantity is fixed to the remaining quantity: the field is
                // disabled and amount input cannot be chosen.
                mQuantityView.setText(tradeOrderDetails.getTradeStatistics().getRemaining().getLocalizedQuantity());
                mInputTypeRadioGroup.check(R.id.inputTypeQuantity);
                mInputTypeQuantityView.setSelected(true);
                mQuantityView.setEnabled(false);
                mInputTypeAmountView.setEnabled(false);
            }
            else if (this.tradeManager.isLimitOrder() || this.tradeManager.isOrder()) {
                if (this.tradeManager.isQuantityInput()) {
                    mQuantityView.setText(tradeOrderDetails.getTradeStatistics().getRemaining().getLocalizedQuantity());
                    mInputTypeRadioGroup.check(R.id.inputTypeQuantity);
                    mInputTypeQuantityView.setSelected(true);
                }
                else {
                    mAmountView.setText(tradeOrderDetails.getOrderAmount().getAmount().getLocalizedValue());
                    mInputTypeRadioGroup.check(R.id.inputTypeAmount);
                    mInputTypeAmountView.setSelected(true);
                }
            }

            if (this.tradeManager.isLimitOrder() || this.tradeManager.isMarket()) {
                String price = getFormattedPrice(tradeOrderDetails.getOrderAmount().getPrice());
                mLimitPriceView.setText(price);
                if (tradeOrderDetails.getExpiration() != null) {
                    mExpireDateView.setText(tradeOrderDetails.getExpiration().getDisplayValue());
                }
            }
        }
        else {
            // Default is quantity
            mInputTypeRadioGroup.check(R.id.inputTypeQuantity);
        }
        // Registered after the initial check calls, because RadioGroup.check notifies the listener
        // and those programmatic selections would otherwise run the handler during setup.
        mInputTypeRadioGroup.setOnCheckedChangeListener(onInputTypeCheckedChangeListener);

        // With details in the arguments the header is drawn at once; otherwise it waits for
        // onSecurityDetailsLoaded.
        if (securityDetails != null) {
            displayDetails();
        }
        // updateTabs only builds tabs when extra details are already known; otherwise
        // onSecurityExtraDetailsLoaded builds them later.
        updateTabs();
        setupBottomToolbar();
        loadData();
    }

    /**
     * Rebuilds the price from its unscaled value and scale, so value 12345 with scale 2 gives
     * 123.45, and formats it through the bank configuration with the bounds 2 and 7; a null price
     * gives null.
     */
    private String getFormattedPrice(BaseAmount price) {
        if (price == null)
            return null;
        BigDecimal priceAsBigDecimal = new BigDecimal(BigInteger.valueOf(price.getValue()), price.getScale());
        return getBankConfiguration().formatAmount(priceAsBigDecimal, 2, 7);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A load still running when the fragment resumes gets its progress frame shown again.
        if (mSecurityTradeFragmentDataLoader != null && mSecurityTradeFragmentDataLoader.isRunning()) {
            this.showProgressIndicator();
        }
    }

    /**
     * Builds the loader only once per fragment. Its two flags are true when security details are
     * still missing and, outside edit mode, when no custodies are loaded yet; edit mode passes
     * false for custodies, matching updateViews, which locks the custody field when editing.
     */
    private void loadData() {
        //
        // Get order type tabs and security details
        //
        if (this.mSecurityTradeFragmentDataLoader == null) {
            this.mSecurityTradeFragmentDataLoader = SecurityTradeFragmentDataLoader.createLoader(this.tradeManager.getSecurity(),
                    this,
                    this.mLoaderListener,
                    this.tradeManager.getSecurityDetails() == null,
                    tradeManager.isEdit() ? false : mCustodies == null);
        }
    }

    /**
     * Tabs depend on extra details; without them nothing changes, so the first call from
     * onActivityCreated may do nothing until the loader delivers them.
     */
    private void updateTabs() {
        if (this.tradeManager.getSecurityExtraDetails() != null) {
            determineEnabledOrderTypesForSecurity();
            setOrderTypeTabs();
        }
    }

    private void determineEnabledOrderTypesForSecurity() {
        mEnabledOrderTypesSecurity = new ArrayList<>();
        // Start from all order types the security can be traded with
        SecurityExtraDetails securityExtraDetails = this.tradeManager.getSecurityExtraDetails();
        List<OrderType> orderTypes = securityExtraDetails.getTradeOptions();
        mEnabledOrderTypesSecurity.addAll(orderTypes);
        // If we do not have instant price we remove instant from enabled tabs
        if (securityExtraDetails.getInstantPrice() == null) {
            mEnabledOrderTypesSecurity.remove(OrderType.INSTANT);
        }
    }

    /**
     * Rebuilds every tab on each call. Tabs are added unselected, and selectOrderTypeTab then
     * selects one, which runs onTabSelected and so updateViews.
     */
    private void setOrderTypeTabs() {
        this.mOrderTypeTabLayout.removeAllTabs();

        // When editing, limit to the order types allowed for edit; otherwise to the custody's trade options
        mEnabledOrderTypes = new ArrayList<>(mEnabledOrderTypesSecurity);
        if (tradeManager.isEdit()) {
            mEnabledOrderTypes.retainAll(this.tradeManager.getOrderTypesForEdit());
            // Editing pins the current type to the order's own type, so that tab is the one
            // selected.
            this.mCurrentTabOrderType = this.tradeManager.getOrderType();
        }
        else if (this.tradeManager.hasCustodyTradeOptions()) {
            mEnabledOrderTypes.retainAll(this.tradeManager.getCustodyTradeOptions());
        }

        for (OrderType key : mEnabledOrderTypes) {
            TabConfig tabConfig = mOrderTypeTabConfigs.get(key);
            mOrderTypeTabLayout.addTab(this.mOrderTypeTabLayout.newTab().setText(tabConfig.getText()).setTag(tabConfig.getOrderType()), false);

        }
        selectOrderTypeTab();
    }

    private void selectOrderTypeTab() {
        // If an order type is already set and present in list of enabled order
        // types, select it.
        if (mCurrentTabOrderType == null || !mEnabledOrderTypes.contains(this.mCurrentTabOrderType)) {
            // Else select first tab
            if (mOrderTypeTabLayout.getTabCount() > 0) {
                // Example: the current type is LIMITORDER but the custody allows only MARKET and
                // ORDER, so the first tab is selected and its type replaces the current one. With
                // no tabs at all, nothing is selected and the current type is left as it was.
                TabLayout.Tab tab = mOrderTypeTabLayout.getTabAt(0);
                tab.select();
                mCurrentTabOrderType = (OrderType) tab.getTag();
            }
            return;
        }

        // Selecting the matching tab fires onTabSelected, which pushes the type and price into the
        // trade manager.
        for (int tabIndex = 0; tabIndex < mOrderTypeTabLayout.getTabCount(); tabIndex++) {
            TabLayout.Tab tab = mOrderTypeTabLayout.getTabAt(tabIndex);
            if (tab.getTag().equals(this.mCurrentTabOrderType)) {
                tab.select();
            }
        }

    }

    /**
     * Central redraw: returns until both security details and extra details are loaded, then sets
     * the custody state, the row visibility, the order price, the quantity field rules and finally
     * the available value and estimates. Most handlers end by calling it.
     */
    private void updateViews() {

        SecurityDetailsModel securityDetails = this.tradeManager.getSecurityDetails();
        SecurityExtraDetails securityExtraDetails = this.tradeManager.getSecurityExtraDetails();
        if (securityDetails == null || securityExtraDetails == null) {
            return;
        }

        // Editing always shows and locks the order's custody; market orders also lock the expiry
        // date and make the limit price field finish with the Done action.
        if (this.tradeManager.isEdit()) {
            updateCustodyView();
            mCustodyView.setEnabled(false);
            if (this.tradeManager.isMarket()) {
                mLimitPriceView.setImeOptions(EditorInfo.IME_ACTION_DONE);
                mExpireDateView.setEnabled(false);
            }
        }
        else if (this.tradeManager.isSell()) {
            // Update custody with available deposit if only 1 to choose from
            if (mCustodySecurities != null && mCustodySecurities.length == 1) {
                // With a single holding, the order's custody is set to that holding's deposit on
                // every redraw.
                updateTradeOrderCustody(mCustodySecurities[0].getDeposit());
                updateCustodyView();
                mCustodyView.setEnabled(false);
            }
            else {
                mCustodyView.setEnabled(true);
            }
        }
        else {
            mCustodyView.setEnabled(true);
        }

        // Quantity input shows the plain min/max fields and amount input the estimated copies of
        // the same limits, so at most one pair is visible.
        showOrHide(this.tradeManager.showMinMaxQuantities() && this.tradeManager.isQuantityInput(), mTableRowMinMaxQuantity);
        showOrHide(this.tradeManager.showMinQuantity() && this.tradeManager.isQuantityInput(), mMinQuantityLabelView);
        showOrHide(this.tradeManager.showMinQuantity() && this.tradeManager.isQuantityInput(), mMinQuantityView);
        showOrHide(this.tradeManager.showMaxQuantity() && this.tradeManager.isQuantityInput(), mMaxQuantityLabelView);
        showOrHide(this.tradeManager.showMaxQuantity() && this.tradeManager.isQuantityInput(), mMaxQuantityView);

        showOrHide(this.tradeManager.showMinQuantity() && this.tradeManager.isAmountInput(), mMinQuantityLabelViewEstimated);
        showOrHide(this.tradeManager.showMinQuantity() && this.tradeManager.isAmountInput(), mMinQuantityViewEstimated);
        showOrHide(this.tradeManager.showMaxQuantity() && this.tradeManager.isAmountInput(), mMaxQuantityLabelViewEstimated);
        showOrHide(this.tradeManager.showMaxQuantity() && this.tradeManager.isAmountInput(), mMaxQuantityViewEstimated);

        showOrHide(this.tradeManager.showAvailable(), mTableRowAvailable);

        // While the limit row is shown, the limit field's value becomes the order price; the
        // instant block below runs later and overrides it with the instant price when that row is
        // shown.
        if (this.tradeManager.showLimitPrice()) {
            this.tradeManager.updatePrice(mLimitPriceView.getNumericValue());
            showView(mTableRowLimitPrice);
        }
        else {
            hideView(mTableRowLimitPrice);
        }

        showOrHide(this.tradeManager.showExpireDate(), mTableRowExpireDate);

        if (this.tradeManager.showInstantPrice()) {
            PriceLimit priceLimit = this.tradeManager.getPriceLimit();
            // The price limit supplies the instant price and the min/max quantities; the plain and
            // estimated min/max fields get the same values, and isQuantityTooHigh and
            // isQuantityTooLow later read the plain ones.
            if (priceLimit != null) {
                mInstantPriceView.setText(priceLimit.getValue().getLocalizedValueWithCurrency());
                this.tradeManager.updatePrice(priceLimit.getValue());
                mMaxQuantityView.setText(priceLimit.getMaximum().getLocalizedQuantity());
                mMaxQuantityViewEstimated.setText(priceLimit.getMaximum().getLocalizedQuantity());
                mMinQuantityView.setText(priceLimit.getMinimum().getLocalizedQuantity());
                mMinQuantityViewEstimated.setText(priceLimit.getMinimum().getLocalizedQuantity());
            }
            showView(mTableRowInstantPrice);
        }
        else {
            hideView(mTableRowInstantPrice);
        }

        showOrHide(this.tradeManager.showAmountInput(), mTableRowAmount);
        showOrHide(this.tradeManager.showQuantityInput(), mTableRowQuantity);
        showOrHide(this.tradeManager.showEstimatedTotalAmount(), mTableRowEstimatedTotalAmount);
        showOrHide(this.tradeManager.showEstimatedQuantity(), mTableRowEstimatedQuantity);

        // Nominal securities take decimal quantities. The allowed decimals are the scale of the
        // unit size's string form, so 0.01 gives 2 and 1000.0 gives 1, falling back to 2 if the
        // string will not parse.
        if (this.tradeManager.isNominal()) {
            mQuantityLabelView.setText(getString(R.string.investment_nominalamount));
            mQuantityView.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL);
            mQuantityView.setMaxLines(1);
            String unitSize = String.valueOf(securityExtraDetails.getUnitSize());
            int numberOfAllowedDecimals = 2;
            try {
                BigDecimal decimalDigits = new BigDecimal(unitSize);
                numberOfAllowedDecimals = decimalDigits.scale();
            }
            catch (NumberFormatException e) {
                numberOfAllowedDecimals = 2;
            }
            // The unit-size hint is shown only for quantity input and for any unit size other than
            // 0.01.
            if (this.tradeManager.isQuantityInput() && !DEFAULT_NOMINAL_SIZE.equals(unitSize)) {
                String formattedUnitSize = getBankConfiguration().formatAmount(new BigDecimal(securityExtraDetails.getUnitSize()), 0, 7);
                mUnitSizeOfView.setText(getString(R.string.investment_trade_unitsize_of) + " " + formattedUnitSize);
                mUnitSizeOfView.setVisibility(View.VISIBLE);
            }
            else {
                mUnitSizeOfView.setVisibility(View.GONE);
            }
            // At most 18 characters, with the derived decimal count passed to
            // DecimalDigitsInputFilter; the key listener accepts digits, dot, comma and space.
            mQuantityView.setFilters(new InputFilter[] {new InputFilter.LengthFilter(18), new DecimalDigitsInputFilter(numberOfAllowedDecimals)});
            mQuantityView.setKeyListener(DigitsKeyListener.getInstance("0123456789., "));            
            mInputTypeQuantityView.setText(R.string.investment_nominalamount);
        }
        else {
            // Whole-unit securities: digits only, at most 15 characters, and no unit-size hint.
            mUnitSizeOfView.setVisibility(View.GONE);
            mQuantityLabelView.setText(getString(R.string.investment_quantity));
            mQuantityView.setInputType(InputType.TYPE_CLASS_NUMBER);
            mQuantityView.setMaxLines(1);
            mQuantityView.setFilters(new InputFilter[] {new InputFilter.LengthFilter(15)});
            mQuantityView.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
            mInputTypeQuantityView.setText(R.string.investment_quantity);
        }
        // The radio label may have changed text, so its layout is measured again.
        mInputTypeQuantityView.requestLayout();
        updateAvailable();
        updateEstimates();
    }

    /**
     * Held quantity of this security in the order's custody, or null when no holdings were passed,
     * no custody is set or no holding matches.
     */
    private Quantity getHeldQuantity() {
        CustodySecurity custodySecurity = findCustodySecurity();
        return custodySecurity != null ? custodySecurity.getQuantity() : null;
    }

    private CustodySecurity findCustodySecurity() {
        if (mCustodySecurities == null || this.tradeManager.getCustody() == null) {
            return null;
        }

        // A holding matches when its deposit id equals the order's custody id; the first match
        // wins.
        for (CustodySecurity cs : mCustodySecurities) {
            if (cs.getDeposit().getId().equals(this.tradeManager.getCustody().getId())) return cs;
        }
        return null;
    }

    private void showOrHide(boolean show, View view) {
        if (show) {
            showView(view);
        }
        else {
            hideView(view);
        }
    }

    private void restoreSavedData(final Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            this.tradeManager = (TradeManager) savedInstanceState.getSerializable(DATA_INVESTMENT_TRADE_MANAGER);
            // Holdings are replaced only when they were saved; otherwise the copy from the
            // arguments, set just before, stays.
            if (savedInstanceState.containsKey(DATA_INVESTMENT_CUSTODY_SECURITIES)) {
                this.mCustodySecurities = (CustodySecurity[]) savedInstanceState.getSerializable(DATA_INVESTMENT_CUSTODY_SECURITIES);
            }
            if (savedInstanceState.containsKey(DATA_CURRENT_TAB_INDEX)) {
                // A saved tab index maps back to an order type through the tab layout if it
                // already holds that many tabs, otherwise through the restored trade manager.
                int tabIndex = savedInstanceState.getInt(DATA_CURRENT_TAB_INDEX);
                if (mOrderTypeTabLayout.getTabCount() > tabIndex && tabIndex >= 0) {
                    mCurrentTabOrderType = (OrderType) mOrderTypeTabLayout.getTabAt(tabIndex).getTag();
                }
                else if (tabIndex >= 0 && this.tradeManager != null) {
                    mCurrentTabOrderType = this.tradeManager.getOrderType();
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        // Saves the manager, holdings and selected tab position. TabLayout gives -1 when no tab is
        // selected, which fails the tabIndex >= 0 checks in restoreSavedData and leaves the
        // current type unset.
        super.onSaveInstanceState(outState);
        outState.putSerializable(DATA_INVESTMENT_TRADE_MANAGER, this.tradeManager);
        outState.putSerializable(DATA_INVESTMENT_CUSTODY_SECURITIES, this.mCustodySecurities);
        outState.putInt(DATA_CURRENT_TAB_INDEX, mOrderTypeTabLayout.getSelectedTabPosition());
    }

    /**
     * Sets the available label for the order direction and input type. Only sell orders fill in a
     * value here; for buy orders only the label changes.
     */
    private void updateAvailable() {
        if (this.tradeManager.isSell()) {
            // Sell orders show the held quantity, or its value for amount input
            Quantity quantity = getHeldQuantity();
            if (quantity != null) {
                if (this.tradeManager.isAmountInput()) {
                    // Example: 50 held at a calculation price of 200 gives 10000 in the security's
                    // currency, which is converted to the account currency when the two differ.
                    double amount = quantity.getQuantity() * getPriceForCalculation();
                    CurrencyType accountCurrencyType = getSelectedAccountCurrencyType();
                    CurrencyType paperCurrencyType = this.tradeManager.getSecurity().getValue().getCurrency();
                    if (accountCurrencyType != paperCurrencyType) {
                        amount = convertCurrency(amount, paperCurrencyType, accountCurrencyType);
                    }

                    mAvailableLabelView.setText(R.string.investment_trade_available_sell_amount);
                    mAvailableView.setText(getBankConfiguration().formatAmount(new BigDecimal(amount)));
                }
                else if (this.tradeManager.isQuantityInput()) {
                    mAvailableLabelView.setText(R.string.investment_trade_available_sell_quantity);
                    mAvailableView.setText(quantity.getLocalizedQuantity());
                }
            }
            else {
                // No holding in the chosen custody, or no custody yet, shows a dash.
                mAvailableLabelView.setText(R.string.investment_trade_available);
                mAvailableView.setText("-");
            }
        }
        else {
            // buy orders
            if (this.tradeManager.isQuantityInput()) {
                mAvailableLabelView.setText(R.string.investment_trade_available_buy_quantity);
            }
            else {
                mAvailableLabelView.setText(R.string.investment_trade_available_buy_amount);
            }
        }
    }

    /**
     * Refreshes the estimate that matches the visible input row: the quantity from the amount, or
     * the total from the quantity.
     */
    private void updateEstimates() {
        if (this.tradeManager.showAmountInput()) {
            updateEstimatedQuantityView();
        }
        if (this.tradeManager.showQuantityInput()) {
            updateEstimatedTotalAmountView();
        }
    }

    /**
     * Fills name and ISIN from the summary model, so the header is shown before the details load.
     */
    private void setSecurityHeader() {
        if (this.tradeManager.getSecurity() == null) {
            return;
        }
        setText(R.id.securityName, this.tradeManager.getSecurity().getName());
        setText(R.id.isin, this.tradeManager.getSecurity().getIsin());
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Sell orders can only pick custodies that hold the security, built from the holdings'
     * deposits; buy orders list all loaded custodies, which may still be null.
     */
    private void selectCustody() {
        CustodyModel[] custodies = mCustodies;
        if (this.tradeManager.isSell() && mCustodySecurities != null) {
            List<CustodyModel> sellableCustodies = new ArrayList<>();
            for (CustodySecurity custodySecurity : mCustodySecurities) {
                sellableCustodies.add(custodySecurity.getDeposit());
            }
            custodies = sellableCustodies.toArray(new CustodyModel[sellableCustodies.size()]);
        }

        Intent intent = CustodyListActivity.getLauncherIntent(getActivity(), custodies, this.tradeManager.getCustody());
        startActivityForResult(new Intent(intent), REQ_CODE_SELECT_CUSTODY);
    }

    private void selectAccount() {
        Intent intent = AccountListActivity.getLauncherIntent(getActivity(), mAccounts, mSelectedAccount);
        startActivityForResult(new Intent(intent), REQ_CODE_SELECT_ACCOUNT);
    }

    /**
     * Shows price, intraday change, timeliness and order depth from the details; does nothing
     * until the details exist.
     */
    private void displayDetails() {

        SecurityDetailsModel securityDetails = this.tradeManager.getSecurityDetails();
        if (securityDetails == null) {
            return;
        }

        setText(R.id.securityName, securityDetails.getName());
        setText(R.id.isin, securityDetails.getIsin());

        if (securityDetails.getValue() != null) {
            setText(R.id.price, securityDetails.getValue().getLocalizedValueWithCurrency());
            // New orders get the current price as their starting limit price; edits keep the
            // order's own price set in onActivityCreated.
            if (mLimitPriceView != null && !this.tradeManager.isEdit()) {
                String priceText = getFormattedPrice(BaseAmount.fromAmount(securityDetails.getValue()));
                mLimitPriceView.setText(priceText);
            }
        }

        // Stays 0 when there is no intraday change, and the timeliness icon is then drawn with 0
        // as its colour.
        Integer factorColor = 0;

        TextSwitcher textSwitcher = (TextSwitcher) findViewById(R.id.factor);
        if (securityDetails.getIntradayChange() != null) {
            Factor intradayChange = securityDetails.getIntradayChange().getFactor();

            if (textSwitcher != null) {
                textSwitcher.setText(intradayChange.getLocalizedWithPercent());
                ColorHelper.setTextColor(getActivity(), textSwitcher, intradayChange.getFactor());
            }
            factorColor = ColorHelper.getFactorColor(getActivity(), intradayChange);
        }

        ImageView imageView = (ImageView) findViewById(R.id.timelinessIndicator);
        if (imageView != null) {
            imageView.setImageDrawable(TimelinessHelper.getTimelinessDrawable(
                    getContext(),
                    securityDetails.getDelay(),
                    factorColor));
        }

        setText(R.id.timeliness, TimelinessHelper.getTimelinessText(getContext(), securityDetails.getDelay()));

        // Both timestamps write the same field, so when both exist the last traded time is the one
        // left visible.
        if (securityDetails.getLastUpdated() != null) {
            setText(R.id.updated, securityDetails.getLastUpdated().getDisplayValue());
        }
        if (securityDetails.getLastTraded() != null) {
            setText(R.id.updated, securityDetails.getLastTraded().getDisplayValue());
        }

        updateChart();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Scales the depth chart by the largest quantity on either side: the two variables hold the
     * biggest bid and ask quantities, so bids of 300 and 120 with asks of 80 and 450 give a
     * maximum of 450.
     */
    private void updateChart() {
        double lowestAskPrice = 0;
        double highestBidPrice = 0;
        SecurityDetailsModel securityDetails = this.tradeManager.getSecurityDetails();
        if (securityDetails != null && securityDetails.getOrderDepth() != null) {
            DepthGraphAdapter depthGraphAdapter = new DepthGraphAdapter(getActivity(), securityDetails.getOrderDepth());
            for (int i = 0; i < securityDetails.getOrderDepth().size(); i++) {
                OrderDepth orderDepth = securityDetails.getOrderDepth().get(i);
                double bidQuantity = orderDepth.getBid().getQuantity().getQuantity();
                if (bidQuantity > highestBidPrice) {
                    highestBidPrice = bidQuantity;
                }
                double askQuantity = orderDepth.getAsk().getQuantity().getQuantity();
                if (askQuantity > lowestAskPrice) {
                    lowestAskPrice = askQuantity;
                }
            }
            double depthGraphMax = Math.max(lowestAskPrice, highestBidPrice);
            depthGraphAdapter.setDepthGraphMax(depthGraphMax);

            View marketDepthChart = findViewById(R.id.marketDepthChart);
            if (marketDepthChart != null) {
                LinearLayout depthChart = (LinearLayout) marketDepthChart;
                // Old rows are removed and the adapter builds one new row per depth level, with no
                // view reuse.
                depthChart.removeAllViews();
                for (int j = 0; j < securityDetails.getOrderDepth().size(); j++) {
                    depthChart.addView(depthGraphAdapter.getView(j, null, depthChart));
                }
            }
        }
    }

    /**
     * Checks every rule and marks every failing field instead of stopping at the first, then
     * returns whether all passed. prepareTradeOrder runs first so the manager's checks see the
     * order as currently entered.
     */
    private boolean validateTradeOrder() {
        this.tradeManager.prepareTradeOrder();
        boolean isValidOrder = true;

        if (this.tradeManager.isEmptyCustody()) {
            mCustodyView.setError(getResources().getString(R.string.investment_trade_chooseCustody));
            isValidOrder = false;
        }
        if (this.tradeManager.isEmptyAccount()) {
            mAccountView.setError(getResources().getString(R.string.investment_trade_chooseAccount));
            isValidOrder = false;
        }

        // Quantity checks can overwrite each other's message on the same field; a quantity that is
        // too high and also breaks the unit size shows only the unit-size message. Min and max
        // apply only to instant orders.
        if (this.tradeManager.isQuantityInput()) {
            if (this.tradeManager.isEmptyQuantity()) {
                mQuantityView.setError(getResources().getString(R.string.investment_trade_error_quantity_zero));
                mQuantityView.requestFocus();
                isValidOrder = false;
            }
            if (isQuantityTooHigh()) {
                mQuantityView.setError(getResources().getString(R.string.investment_quantity_toohigh));
                mQuantityView.requestFocus();
                isValidOrder = false;
            }
            if (isQuantityTooLow()) {
                mQuantityView.setError(getResources().getString(R.string.investment_quantity_toolow));
                mQuantityView.requestFocus();
                isValidOrder = false;
            }
            // Nominal quantities must be a whole multiple of the unit size.
            if (this.tradeManager.isNominal() && !isDivisibleByUnitSize()) {
                mQuantityView.setError(getResources().getString(R.string.investment_quantity_doesnotfitunitsize));
                mQuantityView.requestFocus();
                isValidOrder = false;
            }
            // A sell quantity above the holding in the chosen custody fails; with no known holding
            // this check is skipped.
            if (this.tradeManager.isSell()) {
                Quantity heldQuantity = getHeldQuantity();
                if (heldQuantity != null && isQuantityGreaterThanHeld(heldQuantity.getQuantity())) {
                    mQuantityView.setError(getResources().getString(R.string.investment_quantity_toohigh));
                    mQuantityView.requestFocus();
                    isValidOrder = false;
                }
            }
        }
        else {
            // Amount input is judged by the manager alone.
            if (!this.tradeManager.isValidAmount()) {
                mAmountView.setError(getResources().getString(R.string.investment_trade_amount_error));
                isValidOrder = false;
            }
        }

        // Price and expiry are checked for every input type; which order types need them is
        // decided inside the manager.
        if (!this.tradeManager.isValidLimitPrice()) {
            mLimitPriceView.setError(getResources().getString(R.string.investment_trade_limitprice_error));
            isValidOrder = false;
        }

        if (!this.tradeManager.isValidExpireDate()) {
            mExpireDateView.setError(getResources().getString(R.string.investment_trade_expire_error));
            isValidOrder = false;
        }

        return isValidOrder;
    }

    /**
     * Pass-throughs used by the field watchers and the tab listener, so every field change reaches
     * the manager the same way.
     */
    public void updateTradeOrderAmount(final double amount) {
        this.tradeManager.updateAmount(amount);
    }

    public void updateTradeOrderQuantity(final double value) {
        this.tradeManager.updateQuantity(value);
    }

    public void updateTradeOrderPrice(final double value) {
        this.tradeManager.updatePrice(value);
    }

    public void updateOrderExpireDate(final Date expireDate) {
        // Wraps the picked date in a Timestamp on the order, then shows it in the field.
        Timestamp timestamp = new Timestamp();
        timestamp.setTimestamp(expireDate);
        this.tradeManager.getTradeOrder().setExpiration(timestamp);
        updateOrderExpireDateView();
    }

    private void updateOrderExpireDateView() {
        mExpireDateView.setText(MobilebankConfiguration.getInstance().formatDate(this.tradeManager.getTradeOrder().getExpiration().getTimestamp()));
        // The raw date is kept as the field's tag so the date picker opens on the current choice.
        mExpireDateView.setTag(this.tradeManager.getTradeOrder().getExpiration().getTimestamp());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Results without data are ignored. Each result updates the manager and then redraws what
        // depends on it: a new custody changes the linked account and the allowed tabs, and a new
        // account changes the currency the estimates convert to.
        if (data != null) {
            switch (requestCode) {
                case REQ_CODE_SELECT_CUSTODY:
                    CustodyModel custodyModel = (CustodyModel) data.getSerializableExtra(DATA_INVESTMENT_SELECTED_CUSTODY);
                    updateTradeOrderCustody(custodyModel);
                    updateCustodyViewAndTabs();
                    updateEstimates();
                    break;
                case REQ_CODE_SELECT_ACCOUNT:
                    mSelectedAccount = (AccountImpl) data.getSerializableExtra(DATA_INVESTMENT_SELECTED_ACCOUNT);
                    updateTradeOrderAccount(mSelectedAccount);
                    updateEstimates();
                    break;
                case REQ_CODE_SELECT_DATE:
                    Date expireDate = (Date) data.getSerializableExtra(DatePickerActivity.DATA_EXPIRE_DATE);
                    // Falls through into default, which only breaks.
                    updateOrderExpireDate(expireDate);
                default:
                    break;
            }
        }

    }

    /**
     * Writes the account to the manager and redraws the field from mSelectedAccount, so each
     * caller sets mSelectedAccount first.
     */
    private void updateTradeOrderAccount(AccountImpl account) {
        this.tradeManager.updateAccount(account);
        updateAccountView();
    }

    /**
     * Only updates the manager; callers decide whether to redraw the custody field and tabs.
     */
    private void updateTradeOrderCustody(final CustodyModel custodyModel) {
        this.tradeManager.updateCustody(custodyModel);
    }

    private void updateCustodyViewAndTabs() {
        updateCustodyView();
        setOrderTypeTabs();
    }

    /**
     * Requires a custody on the order; also clears the "choose custody" error and derives the
     * account again through setAccount.
     */
    private void updateCustodyView() {
        mCustodyView.setError(null);
        mCustodyView.setText(this.tradeManager.getCustody().getName());
        setAccount();
    }

    /**
     * Needs both loaded accounts and a custody. When the deposit cannot change, or no account is
     * chosen yet, the custody's yield account is taken if it is among the loaded accounts and
     * locked if the deposit cannot change; otherwise the account field is enabled for a free
     * choice.
     */
    private void setAccount() {
        if (mAccounts == null || this.tradeManager.getCustody() == null) {
            return;
        }
        // Get linked cash account
        if (!this.tradeManager.canChangeDeposit() || mSelectedAccount == null) {
            AccountImpl yieldAccount = findAccountImpl(this.tradeManager.getCustody().getYieldAccount(), mAccounts);
            if (yieldAccount != null) {
                mSelectedAccount = yieldAccount;
                updateTradeOrderAccount(mSelectedAccount);
                updateAccountView();
                if (!this.tradeManager.canChangeDeposit()) {
                    mAccountView.setEnabled(false);
                }
            }
        }
        else {
            mAccountView.setEnabled(true);
        }
    }

    /**
     * Shows name, available amount and an amount label followed by the account currency's enum
     * name in parentheses; without an account only the available amount becomes a dash.
     */
    private void updateAccountView() {
        mAccountView.setError(null);
        if (mSelectedAccount != null) {
            mAccountView.setText(mSelectedAccount.getOwnName());
            String formattedAmount = MobilebankApplication.getConfiguration().formatAmount(mSelectedAccount.getAvailableAmount(), true);
            mAvailableAmount.setText(formattedAmount);
            mAmountLabelView.setText(getString(R.string.investment_amount) + " (" + mSelectedAccount.getCurrency().name() + ")");
        }
        else {
            mAvailableAmount.setText("-");
        }
    }

    /**
     * Matches accounts by id; a null base or list, or no match, gives null.
     */
    private AccountImpl findAccountImpl(AccountBase base, AccountImpl[] accounts) {
        if (base == null || accounts == null) return null;
        for (AccountBase acc : accounts) {
            if (acc.getId().equals(base.getId())) return (AccountImpl) acc;
        }
        return null;
    }

    private boolean isQuantityWithinRange() {
        double quantity = mQuantityView.getNumericValue();
        if (this.tradeManager.isInstant()) {
            double minimum = mMinQuantityView.getNumericValue();
            double maximum = mMaxQuantityView.getNumericValue();

            return minimum <= quantity && quantity <= maximum;
        }

        return true;
    }

    /**
     * Only instant orders have a maximum here: with a maximum of 500, a quantity of 600 is too
     * high.
     */
    private boolean isQuantityTooHigh() {
        double quantity = mQuantityView.getNumericValue();
        return this.tradeManager.isInstant() && mMaxQuantityView.getNumericValue() < quantity;
    }

    /**
     * Only instant orders have a minimum here: with a minimum of 10, a quantity of 5 is too low.
     */
    private boolean isQuantityTooLow() {
        double quantity = mQuantityView.getNumericValue();
        return this.tradeManager.isInstant() && quantity < mMinQuantityView.getNumericValue();
    }

    /**
     * Example: 100 held and 150 entered on a sell order with quantity input returns true.
     */
    private boolean isQuantityGreaterThanHeld(final double quantityHeld) {
        return this.tradeManager.isSell() && this.tradeManager.isQuantityInput() && quantityHeld < mQuantityView.getNumericValue();
    }

    /**
     * Compares the remainder with a zero of the same scale, because BigDecimal.equals also
     * compares scale. With unit size 0.01, 250.5 leaves 0.00 and matches the built zero, while
     * 250.505 leaves 0.005 and fails.
     */
    private boolean isDivisibleByUnitSize() {
        double unitSize = this.tradeManager.getSecurityExtraDetails().getUnitSize();
        BigDecimal remainder = getRemainder(mQuantityView.getNumericValue(), unitSize);
        BigDecimal expectedRemainder = new BigDecimal(new BigInteger("0"), remainder.scale());

        return expectedRemainder.equals(remainder);
    }

    /**
     * Goes through String.valueOf so both doubles keep their short decimal form, such as 0.01
     * instead of its binary expansion; the remainder takes the sign of the dividend.
     */
    private BigDecimal getRemainder(final double dividend, final double unitSize) {
        BigDecimal firstNumber = new BigDecimal(String.valueOf(dividend));
        BigDecimal secondNumber = new BigDecimal(String.valueOf(unitSize));
        BigDecimal[] divisionResult = firstNumber.divideAndRemainder(secondNumber);
        return divisionResult[1];
    }

    private double getAmount() {
        return mAmountView.getNumericValue();
    }

    private double getQuantity() {
        return mQuantityView.getNumericValue();
    }

    /**
     * Per-unit price used by every estimate: the price from preparePrice times prepareFactor.
     */
    private double getPriceForCalculation() {
        return preparePrice() * prepareFactor();
    }

    private double prepareFactor() {
        // PART unit types scale the price by 0.01, so a price of 105.5 counts as 1.055 per unit;
        // any other or missing unit type uses 1.
        return this.tradeManager.getSecurityExtraDetails() != null && this.tradeManager.getSecurityExtraDetails().getUnitType() != null && UnitType.PART.equals(this.tradeManager.getSecurityExtraDetails().getUnitType()) ? 0.01 : 1.00;
    }

    /**
     * Instant orders use the instant field, limit and market orders the limit field, and every
     * other order type the security's current price.
     */
    private double preparePrice() {
        double price = 0;
        if (this.tradeManager.isInstant()) {
            price = getInstantPrice();
        }
        else if (this.tradeManager.isLimitOrder() || this.tradeManager.isMarket()) {
            price = getLimitPrice();
        }
        else {
            price = getSecurityPrice();
        }

        return price;
    }

    private double getLimitPrice() {
        return mLimitPriceView.getNumericValue();
    }

    private double getInstantPrice() {
        return mInstantPriceView.getNumericValue();
    }

    private double getSecurityPrice() {
        // Prefers the summary model's value, then the details' value, else 0, which makes the
        // estimated quantity skip its update and the total come out as zero.
        if (this.tradeManager.getSecurity() != null && this.tradeManager.getSecurity().getValue() != null) {
            return this.tradeManager.getSecurity().getDoubleValue();
        }
        else if (this.tradeManager.getSecurityDetails() != null && this.tradeManager.getSecurityDetails().getValue() != null) {
            return this.tradeManager.getSecurityDetails().getDoubleValue();
        }
        return 0;
    }

    /**
     * Estimates how much an entered amount buys or sells. It returns early, leaving the previous
     * text, when the calculation price is at or below 0.01 or the amount in the security's
     * currency is below 0.001.
     */
    private void updateEstimatedQuantityView() {

        double price = getPriceForCalculation();
        if (price <= 0.01) {
            return;
        }

        double amount = getAmount();
        // Convert input amount to paper currency (if needed) in order to base
        // calculation on paper price
        amount = convertToPaperCurrency(amount);
        if (amount < 0.001) {
            return;
        }

        // Nominal securities are adjusted to the unit size; whole-unit securities get an integer
        // count.
        double unsignedQuantity = amount / price;
        if (this.tradeManager.isNominal()) {
            mEstimatedQuantityLabelView.setText(getString(R.string.investment_nominal_estimate));
            double unitSize = this.tradeManager.getSecurityExtraDetails().getUnitSize();
            BigDecimal nominal = getAdjustedNominal(unsignedQuantity, unitSize);
            int numberOfDecimals = findNumberOfDecimals(unitSize);
            String formattedNominalAmount = MobilebankApplication.getConfiguration().formatAmount(nominal, numberOfDecimals, numberOfDecimals);
            mEstimatedQuantityView.setText(formattedNominalAmount);
        }
        else {
            // Buys truncate and sells round up to cover the amount: 1000 at a price of 300 gives
            // 3.33, shown as 3 for a buy, while a sell starts at 3, finds 900 below 1000 and stops
            // at 4. A sell below one unit starts from 1.
            long quantity = (long) unsignedQuantity;
            if (this.tradeManager.isSell()) {
                if (quantity < 1) {
                    quantity = 1L;
                }
                while (quantity * price < amount && quantity >= 1) {
                    quantity++;
                }
            }
            mEstimatedQuantityLabelView.setText(getString(R.string.investment_quantity_estimate));
            mEstimatedQuantityView.setText(String.valueOf(quantity));
        }
    }

    /**
     * Buys round down to the unit size and sells round up. With unit size 0.01 and 12.345 the
     * remainder is 0.005, so a buy gives about 12.34 and a sell adds 0.01 minus 0.005 to give
     * about 12.35; BigDecimal(double) keeps binary trailing digits that go on to the formatter. An
     * exact multiple is returned unchanged.
     */
    private BigDecimal getAdjustedNominal(double unsignedQuantity, double unitSize) {
        BigDecimal unsignedRemainder = getRemainder(unsignedQuantity, unitSize);
        if (BigDecimal.ZERO.compareTo(unsignedRemainder) == 0) return new BigDecimal(unsignedQuantity);
        
        if (this.tradeManager.isBuy()) {
            return new BigDecimal(unsignedQuantity).subtract(unsignedRemainder).abs();
        }
        else {
            BigDecimal remainderInverse = BigDecimal.valueOf(unitSize).subtract(unsignedRemainder);
            return new BigDecimal(unsignedQuantity).add(remainderInverse);
        }
    }

    /**
     * Whole numbers get 0 decimals and others the scale of their string form: 1000.0 gives 0 and
     * 0.01 gives 2, with 2 used only if parsing fails.
     */
    private int findNumberOfDecimals(double amount) {
        int numberOfDecimals = 2;
        try {
            if (amount % 1 == 0) {
                numberOfDecimals = 0; // No need for decimals
            }
            else {
                BigDecimal bigDecimal = new BigDecimal(String.valueOf(amount));
                numberOfDecimals = bigDecimal.scale();
            }
        }
        catch (NumberFormatException e) {
            numberOfDecimals = 2;
        }
        return numberOfDecimals;
    }

    /**
     * Shows price times quantity in the account's currency; without a chosen account there is no
     * target currency and the view is left as it was.
     */
    private void updateEstimatedTotalAmountView() {
        
        CurrencyType accountCurrencyType = getSelectedAccountCurrencyType();
        if (accountCurrencyType == null) {
            return;
        }

        double amount = Double.valueOf(getPriceForCalculation() * getQuantity());
        amount = convertToAccountCurrency(amount);

        // BigDecimal.valueOf goes through the double's string form, so 1234.5 becomes unscaled
        // 12345 with scale 1 for the Amount.
        BigDecimal bigDecimal = BigDecimal.valueOf(Double.valueOf(amount));
        Amount adjustedAmount = new Amount(bigDecimal.unscaledValue().longValue(), bigDecimal.scale(), accountCurrencyType);
        String formattedAmount = MobilebankApplication.getConfiguration().formatAmount(adjustedAmount, true);
        mEstimatedTotalAmountView.setText(formattedAmount);
    }

    /**
     * Security currency to account currency, used for the estimated total.
     */
    private double convertToAccountCurrency(final double amount) {
        CurrencyType toCurrencyType = getSelectedAccountCurrencyType();
        CurrencyType fromCurrencyType = getPaperCurrencyType();
        return convertCurrency(amount, fromCurrencyType, toCurrencyType);
    }

    /**
     * Account currency to security currency, so the estimated quantity is worked out against the
     * security's own price.
     */
    private double convertToPaperCurrency(final double amount) {
        CurrencyType fromCurrencyType = getSelectedAccountCurrencyType();
        CurrencyType toCurrencyType = getPaperCurrencyType();
        return convertCurrency(amount, fromCurrencyType, toCurrencyType);
    }

    /**
     * Equal non-null currencies pass through. When either currency's record is not found in
     * mCurrencies, for example before currencies load, the amount also passes through unconverted.
     */
    private double convertCurrency(final double amount, final CurrencyType fromCurrencyType, final CurrencyType toCurrencyType) {
        if (fromCurrencyType != null && fromCurrencyType.equals(toCurrencyType)) {
            return amount;
        }
        Currency fromCurrency = getCurrency(fromCurrencyType);
        Currency toCurrency = getCurrency(toCurrencyType);
        if (fromCurrency == null || toCurrency == null) {
            return amount;
        }
        currencyConverter = new CurrencyConverter(fromCurrency, toCurrency);
        return currencyConverter.convertDouble(amount);
    }

    private CurrencyType getPaperCurrencyType() {
        // Null when the summary model has no value; convertCurrency then finds no record for it
        // and returns the amount unconverted.
        if (this.tradeManager.getSecurity() != null && this.tradeManager.getSecurity().getValue() != null) {
            return this.tradeManager.getSecurity().getValue().getCurrency();
        }
        return null;
    }

    private CurrencyType getSelectedAccountCurrencyType() {
        if (mSelectedAccount != null) {
            return mSelectedAccount.getCurrency();
        }
        return null;
    }

    /**
     * Linear lookup by currency code; null while currencies are not loaded or when none matches.
     */
    private Currency getCurrency(final CurrencyType currencyType) {
        if (mCurrencies != null) {
            for (Currency currency : mCurrencies) {
                if (currency.getCurrencyCode().equals(currencyType)) {
                    return currency;
                }
            }
        }
        return null;
    }

    /**
     * Both helpers accept null views, since several rows may be absent from the layout.
     */
    private void hideView(final View view) {
        if (view != null) {
            view.setVisibility(View.GONE);
        }
    }

    private void showView(final View view) {
        if (view != null) {
            view.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Submits the manager's current trade order. A success reaches onTradeOrderCreated only when
     * the returned output converts into a trade order with id, security and deposit; every other
     * success path, including a null message, reports onTradeOrderMaybeCreated.
     */
    public void placeOrder() {
        showProgressIndicator();
        TradeService.placeOrder(new AbstractTransactionResponseListener(SecurityTradeFragment.this) {

            @Override
            public void success(final StatusMessage statusMessage) {
                if (statusMessage != null) {
                    if (statusMessage.getExecutionOutputObject() != null) {
                        ExecutionOutputObject executionOutputObject = statusMessage.getExecutionOutputObject();
                        TradeOrder tradeOrder = null;
                        try {
                            // Jackson's convertValue throws IllegalArgumentException when the
                            // output object does not fit TradeOrder; it is caught below and
                            // logged.
                            tradeOrder = ObjectMapperUtils.getObjectMapper().convertValue(executionOutputObject.getOutputObject(), TradeOrder.class);
                            if (tradeOrder == null || tradeOrder.getId() == null || tradeOrder.getSecurity() == null || tradeOrder.getDeposit() == null) {
                                Log.e(TAG, "Unable to convert signing response's executionObject into trade order");
                            }
                            else {
                                // The returned order's security is replaced by the details this
                                // fragment loaded before it is passed on.
                                tradeOrder.setSecurity(getSecurityDetails());
                                listener.onTradeOrderCreated(tradeOrder);
                                return;
                            }
                        }
                        catch (IllegalArgumentException e) {
                            Log.e(TAG, "Unable to convert signing response's executionObject into trade order: " + e.getMessage());
                        }

                    }
                    else {
                        Log.e(TAG, "New trade order created but no execution object (trade order) returned.");
                    }
                }
                listener.onTradeOrderMaybeCreated();
            }

            @Override
            public void apiException(RestApiException exception) {
                TradeApiExceptionWrapper wrapper = new TradeApiExceptionWrapper(exception);
                switch (wrapper.getApiExceptionType()) {
                    // A changed price is reported to the host and the extra details are reloaded,
                    // which through onSecurityExtraDetailsLoaded refreshes the instant price on
                    // the order and in the form.
                    case PRICE_CHANGED:
                        listener.onPriceChanged(exception.getErrorMessage());
                        mSecurityTradeFragmentDataLoader.loadSecurityExtraDetails();
                        break;
                    default:
                        super.apiException(exception);
                        break;
                }

            }

            @Override
            public void done() {
                super.done();
                hideProgressIndicator();
            }
        }, this.tradeManager.getTradeOrder());
    }

    /**
     * Called from the toolbar after validation. The place-order button stays disabled while the
     * request runs and is re-enabled in done whatever the outcome.
     */
    public void prepareOrder() {
        showProgressIndicator();
        enablePlaceOrderButton(false);
        TradeService.prepareOrder(new AbstractResponseListener<PreOrderDetails>(this) {

            @Override
            public void success(final PreOrderDetails details) {
                if (details != null) {
                    // Details are handed on with the loaded security details attached; a null
                    // result is only logged and the form stays as it was.
                    details.setSecurityDetailsModel(getSecurityDetails());
                    listener.onTradeOrderPrepared(details);
                } else {
                    Log.e(TAG, "No data returned from prepareOrder");
                }
            }

            @Override
            public void apiException(RestApiException exception) {
                TradeApiExceptionWrapper wrapper = new TradeApiExceptionWrapper(exception);
                switch (wrapper.getApiExceptionType()) {
                    case PRICE_CHANGED:
                        listener.onPriceChanged(exception.getErrorMessage());
                        mSecurityTradeFragmentDataLoader.loadSecurityExtraDetails();
                        break;
                    default:
                        super.apiException(exception);
                        break;
                }

            }

            @Override
            public void done() {
                super.done();
                hideProgressIndicator();
                enablePlaceOrderButton(true);
            }
        }, this.tradeManager.getTradeOrder());
    }

    /**
     * Shows the toolbar and its menu; in edit mode the place-order item is relabelled.
     */
    private void setupBottomToolbar() {
        this.mBottomToolbar = (Toolbar) findViewById(R.id.bottomToolbar);
        mBottomToolbar.setVisibility(View.VISIBLE);
        mBottomToolbar.inflateMenu(R.menu.investment_trade_bottom_toolbar);
        if (this.tradeManager.isEdit()) {
            TextView placeOrderTitle = (TextView) this.mBottomToolbar.findViewById(R.id.action_placeOrder);
            if (placeOrderTitle != null) {
                placeOrderTitle.setText(R.string.investment_trade_edit);
            }
        }
        mBottomToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(final MenuItem menuItem) {
                // Validation runs first, and only a valid form goes to prepareOrder; every item
                // click is reported as handled.
                if (menuItem.getItemId() == R.id.action_placeOrder && validateTradeOrder()) {
                    prepareOrder();
                }
                return true;
            }
        });
    }

    /**
     * Missing extra details count as tradable; a security flagged as not tradable hides the
     * toolbar and shows an alert, so no order can be sent from this form.
     */
    private void adjustBottomToolbar() {
        boolean isTradable = true;
        if (this.tradeManager.getSecurityExtraDetails() != null && !this.tradeManager.getSecurityExtraDetails().isTradable()) {
            isTradable = false;
        }

        this.mBottomToolbar.setVisibility(isTradable ? View.VISIBLE : View.GONE);
        if (!isTradable) {
            showAlertDialog(R.string.investment_security_not_tradable_title, R.string.investment_security_not_tradable_information);
        }
    }

    SecurityDetailsModel getSecurityDetails() {
        return this.tradeManager.getSecurityDetails();
    }

    private void enablePlaceOrderButton(boolean enabled) {
        // Does nothing until setupBottomToolbar has found the toolbar; the menu item's view may
        // also be absent.
        if (this.mBottomToolbar == null) {
            return;
        }
        ActionMenuItemView placeOrderButton = (ActionMenuItemView) this.mBottomToolbar.findViewById(R.id.action_placeOrder);
        if (placeOrderButton != null) {
            placeOrderButton.setEnabled(enabled);
        }
    }

    @Override
    protected void showProgressIndicator() {
        this.mProgressIndicatorFrame.setVisibility(View.VISIBLE);
    }

    @Override
    protected void hideProgressIndicator() {
        this.mProgressIndicatorFrame.setVisibility(View.GONE);
    }

    /**
     * Outcomes the host activity receives; onTradeOrderMaybeCreated covers a successful response
     * that could not be read as a trade order.
     */
    public interface Callback {

        void onTradeOrderPrepared(PreOrderDetails details);

        void onTradeOrderCreated(TradeOrder tradeOrder);

        void onTradeOrderMaybeCreated();

        void onPriceChanged(String message);
    }

    /**
     * Switching between quantity and amount input pushes both fields' current values to the
     * manager so neither is lost, then redraws the rows for the new input type. The input type is
     * the tag set in setUpViewMembers.
     */
    private final RadioGroup.OnCheckedChangeListener onInputTypeCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(final RadioGroup group, final int checkedId) {
            RadioButton checkedRadioButton = (RadioButton) group.findViewById(checkedId);
            TradeInputType inputType = (TradeInputType) checkedRadioButton.getTag();

            tradeManager.updateInputType(inputType);
            tradeManager.updateAmount(mAmountView.getNumericValue());
            tradeManager.updateQuantity(mQuantityView.getNumericValue());

            updateViews();
        }
    };

    /**
     * A tab without a tag is treated as UNKNOWN by the manager, while mCurrentTabOrderType keeps
     * the raw tag. The order price is taken from the instant field for INSTANT and from the limit
     * field otherwise, before the form is redrawn.
     */
    private final TabLayout.OnTabSelectedListener onOrderTypeTabSelectedListener = new TabLayout.OnTabSelectedListener() {

        @Override
        public void onTabSelected(final TabLayout.Tab tab) {
            OrderType orderType = (OrderType) tab.getTag();
            if (orderType == null) {
                orderType = OrderType.UNKNOWN;
            }
            SecurityTradeFragment.this.tradeManager.updateOrderType(orderType);
            mCurrentTabOrderType = (OrderType) tab.getTag();
            switch (orderType) {
                case INSTANT:
                    updateTradeOrderPrice(mInstantPriceView.getNumericValue());
                    break;
                default:
                    updateTradeOrderPrice(mLimitPriceView.getNumericValue());
                    break;
            }
            updateViews();
        }

        @Override
        public void onTabUnselected(final TabLayout.Tab tab) {
        }

        @Override
        public void onTabReselected(final TabLayout.Tab tab) {
        }
    };

    /**
     * Opens the date picker at the date kept in the expire field's tag, null before any choice;
     * the result comes back under REQ_CODE_SELECT_DATE.
     */
    private class OpenDatePickerClickListener implements View.OnClickListener {

        @Override
        public void onClick(final View v) {
            Intent intent = DatePickerActivity.getLauncherIntent(getActivity(), (Date) mExpireDateView.getTag());
            startActivityForResult(intent, REQ_CODE_SELECT_DATE);
        }
    }
}
