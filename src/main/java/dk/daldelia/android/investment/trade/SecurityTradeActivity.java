/*
 * Hosts SecurityTradeFragment for a buy or a sell and reacts to what it reports through
 * SecurityTradeFragment.Callback and the dialog callbacks. Four launcher intents carry different
 * sets of extras: a security or its details, a custody or its securities, an existing order, and a
 * buy flag. onCreate reads them, sets the title and adds one fitting fragment under a fixed tag. A
 * prepared order opens a pre-order dialog, and confirming it calls placeOrder on that fragment.
 * Once the order is created, the activity returns RESULT_OK, notifies the TradeOrderListener
 * instances, opens the order details and finishes.
 */
package dk.daldelia.android.investment.trade;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;

import androidx.fragment.app.FragmentManager;

import dk.daldelia.android.AbstractSignActivity;
import dk.daldelia.android.GenericDialog;
import dk.daldelia.android.integration.GenericListener;
import dk.daldelia.android.integration.TradeOrderListener;
import dk.daldelia.android.investment.R;
import dk.daldelia.android.investment.model.CustodyDetailsModel;
import dk.daldelia.android.investment.model.CustodySecurity;
import dk.daldelia.android.investment.model.PreOrderDetails;
import dk.daldelia.android.investment.model.SecurityDetailsModel;
import dk.daldelia.android.investment.model.SecurityExtraDetails;
import dk.daldelia.android.investment.model.SecurityModel;
import dk.daldelia.android.investment.model.TradeOrder;
import dk.daldelia.android.investment.model.TradeOrderDetails;
import dk.daldelia.android.investment.model.TradeType;
import dk.daldelia.android.model.login.ServiceConfiguration;

/**
 * Security trade (buy or sell) activity
 */
public class SecurityTradeActivity extends AbstractSignActivity implements SecurityTradeFragment.Callback,
        GenericDialog.Callback
{
    private static final int REQ_TRADE_CONFIRM_DIALOG_REQUEST_CODE = 0x0354;

    /** Investment is buy Key */
    private static final String DATA_INVESTMENT_TRADE_IS_BUY = SecurityTradeActivity.class.getName()
            + "DATA_INVESTMENT_TRADE_IS_BUY";

    /** Start trade from Order details key */
    private static final String DATA_INVESTMENT_TRADE_ORDER_DETAILS = SecurityTradeActivity.class.getName()
            + "DATA_INVESTMENT_TRADE_ORDER_DETAILS";

    /** Investment Security Key */
    private static final String DATA_INVESTMENT_SECURITY = SecurityTradeActivity.class.getName()
            + "DATA_INVESTMENT_SECURITY";

    /** Investment Custody Key */
    private static final String DATA_INVESTMENT_CUSTODY = SecurityTradeActivity.class.getName()
            + "DATA_INVESTMENT_CUSTODY";

    /** Investment Security Details Key */
    private static final String DATA_INVESTMENT_SECURITY_DETAILS = SecurityTradeActivity.class.getName()
            + "DATA_INVESTMENT_SECURITY_DETAILS";

    /** Investment Security Extra Details Key */
    private static final String DATA_INVESTMENT_SECURITY_EXTRA_DETAILS = SecurityTradeActivity.class.getName()
            + "DATA_INVESTMENT_SECURITY_EXTRA_DETAILS";

    /** Investment Securities Key */
    private static final String DATA_INVESTMENT_CUSTODY_SECURITIES = SecurityTradeActivity.class.getName()
            + "DATA_INVESTMENT_CUSTODY_SECURITIES";

    /** Fragment Tag */
    private static final String TAG_INVESTMENT_TRADE_FRAGMENT = SecurityTradeActivity.class.getName()
            + "TAG_INVESTMENT_TRADE_FRAGMENT";

    /**
     * Log tag used by onTradeOrderCreated.
     */
    private String TAG = SecurityTradeActivity.class.getName();

    /** Launcher intent */
    public static Intent getLauncherIntent(final Context context, final SecurityDetailsModel secDetails,
            final SecurityExtraDetails extraDetails, final CustodyDetailsModel custodyModel, final boolean isBuy)
    {
        // Buy or sell from security details, tied to one custody.
        Intent intent = new Intent(context, SecurityTradeActivity.class);
        intent.putExtra(DATA_INVESTMENT_SECURITY_DETAILS, secDetails);
        intent.putExtra(DATA_INVESTMENT_SECURITY_EXTRA_DETAILS, extraDetails);
        intent.putExtra(DATA_INVESTMENT_CUSTODY, custodyModel);
        intent.putExtra(DATA_INVESTMENT_TRADE_IS_BUY, isBuy);
        return intent;
    }

    /** Launcher intent */
    public static Intent getLauncherIntent(final Context context, final SecurityDetailsModel secDetails,
            final SecurityExtraDetails extraDetails, final CustodySecurity[] custodySecurities)
    {
        Intent intent = new Intent(context, SecurityTradeActivity.class);
        intent.putExtra(DATA_INVESTMENT_SECURITY_DETAILS, secDetails);
        intent.putExtra(DATA_INVESTMENT_SECURITY_EXTRA_DETAILS, extraDetails);
        // With null securities, neither securities nor the buy flag is added, so onCreate falls
        // back to its default of true and the screen opens as a buy.
        if (custodySecurities != null)
        {
            intent.putExtra(DATA_INVESTMENT_CUSTODY_SECURITIES, custodySecurities);
            intent.putExtra(DATA_INVESTMENT_TRADE_IS_BUY, false);
        }
        return intent;
    }

    /** Launcher intent */
    public static Intent getLauncherIntent(final Context context, final SecurityModel secModel,
            final CustodySecurity[] custodySecurities, boolean isBuy)
    {
        // The plain SecurityModel is passed without details, which leads onCreate to the
        // newInstance(securityModel, ...) branch.
        Intent intent = new Intent(context, SecurityTradeActivity.class);
        intent.putExtra(DATA_INVESTMENT_SECURITY, secModel);
        intent.putExtra(DATA_INVESTMENT_CUSTODY_SECURITIES, custodySecurities);
        intent.putExtra(DATA_INVESTMENT_TRADE_IS_BUY, isBuy);
        return intent;
    }

    /** Launcher intent */
    public static Intent getLauncherIntent(final Context context, TradeOrderDetails orderDetails)
    {
        Intent intent = new Intent(context, SecurityTradeActivity.class);
        intent.putExtra(DATA_INVESTMENT_TRADE_ORDER_DETAILS, orderDetails);
        // Only the BUY trade type gives true; any other type, including null, opens the screen as
        // a sell.
        intent.putExtra(DATA_INVESTMENT_TRADE_IS_BUY, TradeType.BUY.equals(orderDetails.getTradeType()));
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Get required arguments from intent
        boolean isBuy = getIntent().getBooleanExtra(DATA_INVESTMENT_TRADE_IS_BUY, true);
        

        // Each launcher above puts at least one extra, even when its value is null, so getExtras()
        // is non-null for intents built by them.
        SecurityModel securityModel = (SecurityModel)getIntent().getExtras().get(DATA_INVESTMENT_SECURITY);
        SecurityDetailsModel detailModel = (SecurityDetailsModel) getIntent().getExtras().get(
                DATA_INVESTMENT_SECURITY_DETAILS);
        SecurityExtraDetails extraDetails = (SecurityExtraDetails) getIntent().getExtras().get(
                DATA_INVESTMENT_SECURITY_EXTRA_DETAILS);
        CustodyDetailsModel custodyModel = (CustodyDetailsModel) getIntent().getExtras()
                .get(DATA_INVESTMENT_CUSTODY);
        CustodySecurity[] custodySecurities = (CustodySecurity[]) getIntent().getExtras().get(
                DATA_INVESTMENT_CUSTODY_SECURITIES);

        TradeOrderDetails tradeOrderDetails = (TradeOrderDetails) getIntent().getExtras().get(
                DATA_INVESTMENT_TRADE_ORDER_DETAILS);

        // Set title fitting the intent
        setTitle(getString(isBuy ? R.string.investment_trade_buy : R.string.investment_trade_sell));

        // If no fragment attached, instantiate fragment
        FragmentManager fragmentManager = getSupportFragmentManager();
        // After recreation, the FragmentManager restores the fragment under this tag, so a second
        // one is not added.
        SecurityTradeFragment fragment = (SecurityTradeFragment) fragmentManager
                .findFragmentByTag(TAG_INVESTMENT_TRADE_FRAGMENT);
        if (fragment == null)
        {
            // An existing order takes priority. Next, a bare SecurityModel is used only when no
            // details model came with it; every other case goes to the details variant, even if
            // its models are null.
            if (tradeOrderDetails != null)
            {
                fragment = SecurityTradeFragment.newInstance(tradeOrderDetails);
            }
            else
            {
                // Create fitting fragment
                if (detailModel == null && securityModel != null)
                {
                    fragment = SecurityTradeFragment.newInstance(securityModel, custodySecurities, isBuy, custodyModel);
                }
                else
                {
                    fragment = SecurityTradeFragment.newInstance(detailModel, extraDetails, custodySecurities, isBuy,
                            custodyModel);
                }
            }

            // Commit fragment
            fragmentManager.beginTransaction()
                    .add(getMainContentFrameResourceId(), fragment, TAG_INVESTMENT_TRADE_FRAGMENT).commit();
        }
        // Keeps the soft keyboard hidden when the trade screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    @Override
    protected boolean isServiceAvailable(final ServiceConfiguration serviceConfig)
    {
        // True only when the configuration and its investment part both exist and that part allows
        // trading.
        return serviceConfig != null && serviceConfig.getInvestment() != null ? serviceConfig.getInvestment().isTrade()
                : false;
    }

    private SecurityTradeFragment getFragment()
    {
        // Looks the fragment up by tag on each call instead of holding a reference, so it finds
        // the fragment that is attached at that moment.
        return (SecurityTradeFragment) getSupportFragmentManager().findFragmentByTag(TAG_INVESTMENT_TRADE_FRAGMENT);
    }

    @Override
    public void onTradeOrderCreated(TradeOrder tradeOrder)
    {
        // setResult comes before finish so the caller receives RESULT_OK. Listeners are notified
        // before the order details screen is started and this screen is closed.
        Log.d(TAG, "Trade order created with id: " + tradeOrder.getId());
        setResult(Activity.RESULT_OK);
        GenericListener.notify(new GenericListener.Visitor<TradeOrderListener>()
        {
            @Override
            public void visit(TradeOrderListener listener)
            {
                listener.onOrderCreated();
            }
        }, TradeOrderListener.class);
        startActivity(OrderDetailsActivity.getLauncherIntent(this, tradeOrder));
        finish();
    }

    @Override
    public void onTradeOrderMaybeCreated()
    {
        // Shown when the order outcome is unknown; it uses the same dialog arguments as
        // onPriceChanged.
        commitErrorDialog(getString(R.string.investment_trade_placeorder),
                getString(R.string.investment_trade_unknownresult), false, 0, 1);
    }

    @Override
    public void onPriceChanged(String message)
    {
        // Shows the message supplied by the fragment under the place-order title.
        commitErrorDialog(getString(R.string.investment_trade_placeorder), message, false, 0,
                1);
    }

    @Override
    public void onTradeOrderPrepared(PreOrderDetails preOrderDetails)
    {
        // Confirming this dialog reaches questionOk, which places the order.
        GenericDialog fragment = PreOrderDialogFragment.newInstance(preOrderDetails);
        showCustomDialog(fragment);
    }

    @Override
    public void alertOk(int requestCode)
    {

    }

    @Override
    public void questionOk(int requestCode)
    {
        // Places the order whatever the request code is; this expects the tagged fragment to still
        // be attached.
        getFragment().placeOrder();
    }

    @Override
    public void questionCancelled(int requestCode)
    {
    }

    @Override
    protected int getTitleId()
    {
        return 0; // Title set in onCreate, fitting the intent
    }

    @Override
    protected boolean isSecure()
    {
        return true;
    }

    @Override
    protected boolean showActionbarUp()
    {
        return true;
    }
}
