/*
 * Light order entry from the order lists. It holds what a list row shows, plus the custody id and
 * order id that TradeOrderKey needs to fetch the order's details. Unlike TradeOrderDetails, it
 * stores the custody id as a plain string rather than reading it from a custody object.
 */
package dk.daldelia.android.investment.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import dk.daldelia.android.model.RestApiModel;

/**
 * An order as listed: enough to show it and to fetch its details. Completed is set by the list
 * the order came in.
 */
public class TradeOrderListItem implements RestApiModel, TradeOrderKey {

    private String id;
    private SecurityModel security;
    private OrderAmount orderAmount;
    private String depositId;
    private Timestamp expiration;
    private TradeType tradeType;
    private OrderType orderType;
    /**
     * Primitive, so an item reads as not completed until setCompleted(true) is called.
     */
    private boolean completed;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public SecurityModel getSecurity() {
        return security;
    }

    public void setSecurity(SecurityModel security) {
        this.security = security;
    }

    public OrderAmount getOrderAmount() {
        return orderAmount;
    }

    public void setOrderAmount(OrderAmount orderAmount) {
        this.orderAmount = orderAmount;
    }

    @Override
    public String getDepositId() {
        return depositId;
    }

    public void setDepositId(String depositId) {
        this.depositId = depositId;
    }

    /**
     * JsonIgnore keeps this alias of id out of the JSON. getDepositId has no such mark, because it
     * reads the real depositId field.
     */
    @JsonIgnore
    @Override
    public String getTradeOrderId() {
        return id;
    }

    public Timestamp getExpiration() {
        return expiration;
    }

    public void setExpiration(Timestamp expiration) {
        this.expiration = expiration;
    }

    public TradeType getTradeType() {
        return tradeType;
    }

    public void setTradeType(TradeType tradeType) {
        this.tradeType = tradeType;
    }

    /**
     * Unlike the other fields, orderType has no setter, so it can't be changed after the item is
     * filled.
     */
    public OrderType getOrderType() {
        return orderType;
    }

    public boolean isCompleted() {
        return completed;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }
}
