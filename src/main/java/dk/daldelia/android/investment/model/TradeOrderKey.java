package dk.daldelia.android.investment.model;

/**
 * What addresses an order on the server: its custody and its id,
 * "investment/deposits/{depositId}/orders/{tradeOrderId}".
 */
public interface TradeOrderKey {

    String getDepositId();

    String getTradeOrderId();
}
