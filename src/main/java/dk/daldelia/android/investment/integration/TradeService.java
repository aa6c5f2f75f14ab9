/*
 * Fetches, places, edits, deletes and prepares investment trade orders through REST calls under
 * investment/deposits/. Each public method runs its private blocking twin in an AbstractAsync task
 * and delivers the result or failure to the given IResponseListener. The place, delete, edit and
 * prepare methods also return the task wrapper, while the three reads return nothing. Reads are
 * API version 1 GETs carrying a clearcache flag, writes use version 2, and prepareOrder posts
 * under version 1.
 */
package dk.daldelia.android.investment.integration;

import dk.daldelia.android.integration.AbstractService;
import dk.daldelia.android.investment.model.CustodyDetailsModel;
import dk.daldelia.android.investment.model.PreOrderDetails;
import dk.daldelia.android.investment.model.TradeOrder;
import dk.daldelia.android.investment.model.TradeOrderDetails;
import dk.daldelia.android.investment.model.TradeOrderKey;
import dk.daldelia.android.investment.model.TradeOrderListItem;
import dk.daldelia.android.investment.model.TradeOrders;
import dk.daldelia.android.model.StatusMessage;
import dk.daldelia.android.task.AbstractAsync;
import dk.daldelia.android.task.IResponseListener;

import org.springframework.http.MediaType;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

public class TradeService
{
    /**
     * Version used by the order writes: place, edit and delete.
     */
    public static final int REST_API_VERSION_2 = 2;

    /**
     * Version used by the reads and by prepareOrder.
     */
    public static final int REST_API_VERSION_1 = 1;

    /**
     * Prefix for every deposit-scoped path; getOrders writes the same prefix out in full.
     */
    public static final String PATH_INVESTMENT_DEPOSITS_SLASH = "investment/deposits/";

    public static void getOpenOrders(IResponseListener<TradeOrderListItem[]> iResponseListener,
            final CustodyDetailsModel custody, final boolean clearCache)
    {
        // Nothing is returned, so callers have no handle on this task and cannot hold on to it.
        new AbstractAsync<Void, TradeOrderListItem[]>(iResponseListener)
        {
            @Override
            protected TradeOrderListItem[] doInBackgroundImp(Void... voids) throws Exception
            {
                return getOpenOrders(custody, clearCache);
            }
        }.execute();
    }

    private static TradeOrderListItem[] getOpenOrders(CustodyDetailsModel custody,
            boolean clearCache) throws Exception
    {
        MultiValueMap<String, String> params = new LinkedMultiValueMap<String, String>();
        // clearcache is sent as the text true or false produced by String.valueOf.
        params.add("clearcache", String.valueOf(clearCache));
        // custody must not be null; its id becomes the deposit segment, so id 7 gives
        // investment/deposits/7/orders.
        return AbstractService.restApiGet(
                PATH_INVESTMENT_DEPOSITS_SLASH + custody.getId() + "/orders",
                REST_API_VERSION_1,
                params, TradeOrderListItem[].class, MediaType.APPLICATION_FORM_URLENCODED);
    }

    public static void getOrders(IResponseListener<TradeOrders> iResponseListener,
            final boolean clearCache)
    {
        new AbstractAsync<Void, TradeOrders>(iResponseListener)
        {
            @Override
            protected TradeOrders doInBackgroundImp(Void... voids) throws Exception
            {
                return getOrders(clearCache);
            }
        }.execute();
    }

    private static TradeOrders getOrders(boolean clearCache) throws Exception
    {
        MultiValueMap<String, String> params = new LinkedMultiValueMap<String, String>();
        params.add("clearcache", String.valueOf(clearCache));

        // Lists orders across all deposits rather than for one custody.
        return AbstractService.restApiGet("investment/deposits/orders",
                REST_API_VERSION_1,
                params,
                TradeOrders.class, MediaType.APPLICATION_FORM_URLENCODED);
    }

    public static void getOrderDetails(IResponseListener<TradeOrderDetails> iResponseListener,
            final TradeOrderKey tradeOrderKey, final boolean clearCache)
    {
        new AbstractAsync<Void, TradeOrderDetails>(iResponseListener)
        {
            @Override
            protected TradeOrderDetails doInBackgroundImp(Void... voids) throws Exception
            {
                return getOrderDetails(tradeOrderKey, clearCache);
            }
        }.execute();
    }

    private static TradeOrderDetails getOrderDetails(TradeOrderKey tradeOrderKey,
            boolean clearCache) throws Exception
    {
        MultiValueMap<String, String> params = new LinkedMultiValueMap<String, String>();
        params.add("clearcache", String.valueOf(clearCache));

        // Both key parts are path segments, so deposit 7 and order 42 give
        // investment/deposits/7/orders/42.
        return AbstractService.restApiGet(
                PATH_INVESTMENT_DEPOSITS_SLASH + tradeOrderKey.getDepositId() + "/orders/"
                        + tradeOrderKey.getTradeOrderId(),
                REST_API_VERSION_1, params,
                TradeOrderDetails.class, MediaType.APPLICATION_FORM_URLENCODED);
    }

    public static AbstractAsync.AsyncTaskWrapper<Void, StatusMessage> placeOrder(
            IResponseListener<StatusMessage> iResponseListener,
            final TradeOrder order)
    {
        // The returned wrapper lets the caller keep a handle on the order task.
        return new AbstractAsync<Void, StatusMessage>(iResponseListener)
        {
            @Override
            protected StatusMessage doInBackgroundImp(Void... voids) throws Exception
            {
                return placeOrder(order);
            }
        }.execute();
    }

    private static StatusMessage placeOrder(TradeOrder order) throws Exception
    {
        // Sends the whole order as the JSON body to the deposit's orders path, so the order's
        // deposit must be set.
        return AbstractService.restApiPostJson(
                PATH_INVESTMENT_DEPOSITS_SLASH + order.getDeposit().getId() + "/orders",
                REST_API_VERSION_2,
                order, StatusMessage.class, true);
    }

    public static AbstractAsync.AsyncTaskWrapper<Void, StatusMessage> deleteOrder(
            IResponseListener<StatusMessage> iResponseListener,
            final TradeOrderKey tradeOrderKey)
    {
        return new AbstractAsync<Void, StatusMessage>(iResponseListener)
        {
            @Override
            protected StatusMessage doInBackgroundImp(Void... voids) throws Exception
            {
                return deleteOrder(tradeOrderKey);
            }
        }.execute();
    }

    private static StatusMessage deleteOrder(TradeOrderKey tradeOrderKey) throws Exception
    {
        // Same path as getOrderDetails, but a version 2 DELETE with no parameters.
        return AbstractService.restApiDelete(
                PATH_INVESTMENT_DEPOSITS_SLASH + tradeOrderKey.getDepositId() + "/orders/"
                        + tradeOrderKey.getTradeOrderId(), REST_API_VERSION_2, null,
                StatusMessage.class, MediaType.APPLICATION_FORM_URLENCODED);
    }

    public static AbstractAsync.AsyncTaskWrapper<Void, StatusMessage> editOrder(
            IResponseListener<StatusMessage> iResponseListener,
            final TradeOrder order)
    {
        return new AbstractAsync<Void, StatusMessage>(iResponseListener)
        {
            @Override
            protected StatusMessage doInBackgroundImp(Void... voids) throws Exception
            {
                return editOrder(order);
            }
        }.execute();
    }

    private static StatusMessage editOrder(TradeOrder order) throws Exception
    {
        // Same path and body as placeOrder but sent as a PUT. The path carries no order id, only
        // the deposit.
        return AbstractService.restApiPutJson(
                PATH_INVESTMENT_DEPOSITS_SLASH + order.getDeposit().getId() + "/orders",
                REST_API_VERSION_2,
                order, StatusMessage.class, true);
    }

    public static AbstractAsync.AsyncTaskWrapper<Void, PreOrderDetails> prepareOrder(
            IResponseListener<PreOrderDetails> iResponseListener,
            final TradeOrder order)
    {
        return new AbstractAsync<Void, PreOrderDetails>(iResponseListener)
        {
            @Override
            protected PreOrderDetails doInBackgroundImp(Void... voids) throws Exception
            {
                return prepareOrder(order);
            }
        }.execute();
    }

    private static PreOrderDetails prepareOrder(TradeOrder order) throws Exception
    {
        // Same body as placeOrder, but posted to the prepare path under version 1 and read back as
        // PreOrderDetails instead of a StatusMessage.
        return AbstractService.restApiPostJson(
                PATH_INVESTMENT_DEPOSITS_SLASH + order.getDeposit().getId()
                        + "/orders/prepare",
                REST_API_VERSION_1,
                order, PreOrderDetails.class, true);
    }
}
