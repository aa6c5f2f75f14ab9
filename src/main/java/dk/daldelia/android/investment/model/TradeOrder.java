package dk.daldelia.android.investment.model;

import dk.daldelia.android.account.model.AccountBase;
import dk.daldelia.android.model.RestApiModel;

/**
 * A buy or sell order of a security in a custody, paid from or to a cash account. The app sends
 * it to prepare and place an order, and the server returns the placed order with its id.
 */
public class TradeOrder implements RestApiModel {

    private String id;
    private SecurityModel security;
    private CustodyModel deposit;
    private OrderAmount orderAmount;
    private OrderType orderType;
    private TradeType tradeType;
    private AccountBase account;
    private Timestamp expiration;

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

    public CustodyModel getDeposit() {
        return deposit;
    }

    public void setDeposit(CustodyModel deposit) {
        this.deposit = deposit;
    }

    public OrderAmount getOrderAmount() {
        return orderAmount;
    }

    public void setOrderAmount(OrderAmount orderAmount) {
        this.orderAmount = orderAmount;
    }

    public OrderType getOrderType() {
        return orderType;
    }

    public void setOrderType(OrderType orderType) {
        this.orderType = orderType;
    }

    public TradeType getTradeType() {
        return tradeType;
    }

    public void setTradeType(TradeType tradeType) {
        this.tradeType = tradeType;
    }

    public AccountBase getAccount() {
        return account;
    }

    public void setAccount(AccountBase account) {
        this.account = account;
    }

    public Timestamp getExpiration() {
        return expiration;
    }

    public void setExpiration(Timestamp expiration) {
        this.expiration = expiration;
    }
}
