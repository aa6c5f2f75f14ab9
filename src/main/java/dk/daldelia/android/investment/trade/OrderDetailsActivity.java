/*
 * Shows one trade order by hosting a single OrderDetailsFragment, launched either with a full
 * TradeOrder or with a TradeOrderListItem as the intent extra. The fragment is created once and
 * found again by its tag after recreation, while the title is set from the order's trade type on
 * every create. The fragment reports whether the order may be deleted through its Callback, and
 * that flag controls the delete menu item. Choosing delete opens a confirmation dialog, and its OK
 * is routed back to the fragment's deleteOrder. After deletion, every TradeOrderListener is
 * notified and the screen closes.
 */
package dk.daldelia.android.investment.trade;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.FragmentManager;

import dk.daldelia.android.AbstractSignActivity;
import dk.daldelia.android.integration.GenericListener;
import dk.daldelia.android.integration.TradeOrderListener;
import dk.daldelia.android.investment.R;
import dk.daldelia.android.investment.model.TradeOrder;
import dk.daldelia.android.investment.model.TradeOrderListItem;
import dk.daldelia.android.investment.model.TradeType;
import dk.daldelia.android.model.login.ServiceConfiguration;

public class OrderDetailsActivity extends AbstractSignActivity implements OrderDetailsFragment.Callback {

    /**
     * The extra keys carry the class name as a prefix so they can't clash with other extras, and
     * onCreate checks the TradeOrder extra before the list item extra.
     */
    private static final String TAG_INVESTMENT_SELECTED_ORDER = OrderDetailsActivity.class.getName() + "TAG_INVESTMENT_SELECTED_ORDER";
    private static final String TAG_INVESTMENT_SELECTED_ORDER_LIST_ITEM = OrderDetailsActivity.class.getName() + "TAG_INVESTMENT_SELECTED_ORDER_LIST_ITEM";
    private static final String TAG_INVESTMENT_ORDER_DETAILS_FRAGMENT = OrderDetailsActivity.class.getName() + "TAG_INVESTMENT_ORDER_DETAILS_FRAGMENT";

    /**
     * questionOk compares against this code to tell the delete confirmation apart from questions
     * that the superclass handles.
     */
    private int REQ_DELETE_CONFIRMATION_DIALOG_REQUEST_CODE = 1;

    /**
     * Keeps the last value from onSetOrderDeletable, so adjustMenu can still apply it if the menu
     * is created after the fragment has reported.
     */
    private boolean orderDeleteable = false;
    /**
     * Stays null until onCreateOptionsMenu runs, and adjustMenu skips its work while it is null.
     */
    private MenuItem mMenuItem;

    /**
     * Carries only the list item, from which the fragment loads the full order details.
     */
    public static Intent getLauncherIntent(Context context, TradeOrderListItem item) {
        Intent intent = new Intent(context, OrderDetailsActivity.class);
        intent.putExtra(TAG_INVESTMENT_SELECTED_ORDER_LIST_ITEM, item);
        return intent;
    }

    public static Intent getLauncherIntent(Context context, TradeOrder item) {
        Intent intent = new Intent(context, OrderDetailsActivity.class);
        intent.putExtra(TAG_INVESTMENT_SELECTED_ORDER, item);
        return intent;

    }

    @Override
    protected int getTitleId() {
        return R.string.emptyString; // overriden by setTitle in onCreate
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FragmentManager fm = getSupportFragmentManager();

        // After a configuration change the fragment manager restores the fragment under this tag,
        // so adding a new one here would stack a second copy.
        OrderDetailsFragment fragment = (OrderDetailsFragment) fm.findFragmentByTag(TAG_INVESTMENT_ORDER_DETAILS_FRAGMENT);
        if (fragment == null) {
            // A passed TradeOrder wins, and the list item extra is read only when no order was
            // given.
            TradeOrder tradeOrder = (TradeOrder) getIntent().getSerializableExtra(TAG_INVESTMENT_SELECTED_ORDER);

            if (tradeOrder == null) {
                TradeOrderListItem tradeOrderListItem = (TradeOrderListItem) getIntent().getSerializableExtra(TAG_INVESTMENT_SELECTED_ORDER_LIST_ITEM);
                fragment = OrderDetailsFragment.newInstance(tradeOrderListItem);
                setTitle(tradeOrderListItem);
            } else {
                fragment = OrderDetailsFragment.newInstance(tradeOrder);
                setTitle(tradeOrder);
            }

            // Committed under the tag so that getFragment and the restore branch below can find
            // it.
            fm.beginTransaction().add(getMainContentFrameResourceId(),
                    fragment,
                    TAG_INVESTMENT_ORDER_DETAILS_FRAGMENT).commit();

        } else {
            // The restored fragment keeps its state, but the title must be set again.
            TradeOrder tradeOrder = (TradeOrder) getIntent().getSerializableExtra(TAG_INVESTMENT_SELECTED_ORDER);
            if (tradeOrder == null) {
                setTitle((TradeOrderListItem) getIntent().getSerializableExtra(TAG_INVESTMENT_SELECTED_ORDER_LIST_ITEM));
            } else {
                setTitle(tradeOrder);
            }
        }
    }

    private OrderDetailsFragment getFragment() {
        FragmentManager fm = getSupportFragmentManager();
        return (OrderDetailsFragment) fm.findFragmentByTag(TAG_INVESTMENT_ORDER_DETAILS_FRAGMENT);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.order_details_menu, menu);
        // The menu may be built before or after the fragment reports deletability, so adjustMenu
        // is called both here and in onSetOrderDeletable to cover either order.
        mMenuItem = menu.findItem(R.id.action_delete_order);
        adjustMenu();
        return super.onCreateOptionsMenu(menu);
    }


    /**
     * Called by the fragment once the delete request has succeeded.
     */
    @Override
    public void onOrderDeleted() {
        // The overview's count of active orders is out of date now.
        GenericListener.notify(new GenericListener.Visitor<TradeOrderListener>() {
            @Override
            public void visit(TradeOrderListener listener) {
                listener.onOrderDeleted();
            }
        }, TradeOrderListener.class);
        // Listeners are notified before finish, while this activity is still alive.
        finish();
    }

    @Override
    public void onSetOrderDeletable(boolean orderDeleteable) {
        this.orderDeleteable = orderDeleteable;
        adjustMenu();
    }

    private void adjustMenu() {
        if (mMenuItem != null) {
            mMenuItem.setVisible(orderDeleteable);
        }
    }

    /**
     * Runs when the user confirms a question dialog, and only the delete code is handled here.
     */
    @Override
    public void questionOk(int requestCode) {
        if (REQ_DELETE_CONFIRMATION_DIALOG_REQUEST_CODE == requestCode) {
            getFragment().deleteOrder();
        } else {
            super.questionOk(requestCode);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.action_delete_order) {

            // The order comes from the fragment's loaded details, and its id is formatted into the
            // confirmation message.
            TradeOrder order = getFragment().getOrder();

            showConfirmationDialog(
                    getString(R.string.investment_delete_confirmation_title),
                    getString(R.string.investment_delete_confirmation_message, order.getId()),
                REQ_DELETE_CONFIRMATION_DIALOG_REQUEST_CODE);

            return true;
        }

        return super.onOptionsItemSelected(item);

    }


    /**
     * The fragment calls this only after the edit screen returned RESULT_OK.
     */
    @Override
    public void onOrderEdited() {
        finish();
    }

    private void setTitle(TradeOrderListItem item) {
        if (item != null) {
            setTitle(item.getTradeType());
        }
    }

    private void setTitle(TradeOrder item) {
        if (item != null) {
            setTitle(item.getTradeType());
        }
    }

    /**
     * Maps BUY and SELL to their strings, while null or any other type gives the empty string
     * resource and so a blank title; for example SELL gives investment_trade_sell.
     */
    private void setTitle(TradeType type) {

        int resource = R.string.emptyString;

        if (type != null) {

            switch (type) {

                case BUY:
                    resource = R.string.investment_trade_buy;
                    break;
                case SELL:
                    resource = R.string.investment_trade_sell;
                    break;
                default:
                    resource = R.string.emptyString;
            }
        }

        // Calls the Activity's own setTitle with the resolved text, and none of the private
        // overloads here are involved.
        super.setTitle(getString(resource));
    }

    /**
     * These three hooks answer the base activity with a constant true, and what each flag controls
     * is decided there.
     */
    @Override
    protected boolean isSecure() {
        return true;
    }

    @Override
    protected boolean isServiceAvailable(ServiceConfiguration configuration) {
        return true;
    }

    @Override
    protected boolean showActionbarUp() {
        return true;
    }
}
