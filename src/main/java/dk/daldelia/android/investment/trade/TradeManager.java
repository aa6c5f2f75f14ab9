/*
 * Holds the state of one trade form: order type, buy or sell, amount or quantity input, create or
 * edit, plus the security, custody and a TradeOrder that is built in the constructor. The show and
 * can predicates derive what the screen displays and allows from these flags. The update methods
 * change both the manager's fields and the order, keeping orderType and custody in step with the
 * order. The validation checks read the order, and prepareTradeOrder clears whichever of amount,
 * quantity or price the chosen mode does not use.
 */
package dk.daldelia.android.investment.trade;

import dk.daldelia.android.account.model.AccountImpl;
import dk.daldelia.android.investment.helper.AmountHelper;
import dk.daldelia.android.investment.model.BaseAmount;
import dk.daldelia.android.investment.model.CustodyModel;
import dk.daldelia.android.investment.model.OrderAmount;
import dk.daldelia.android.investment.model.OrderType;
import dk.daldelia.android.investment.model.PriceLimit;
import dk.daldelia.android.investment.model.Quantity;
import dk.daldelia.android.investment.model.SecurityDetailsModel;
import dk.daldelia.android.investment.model.SecurityExtraDetails;
import dk.daldelia.android.investment.model.SecurityModel;
import dk.daldelia.android.investment.model.TradeInputType;
import dk.daldelia.android.investment.model.TradeOrder;
import dk.daldelia.android.investment.model.TradeOrderAction;
import dk.daldelia.android.investment.model.TradeType;
import dk.daldelia.android.investment.model.UnitType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.joda.time.LocalDate;

class TradeManager implements Serializable {
    private OrderType orderType;
    private TradeType tradeType;
    private TradeInputType tradeInputType;
    private TradeOrderAction tradeOrderAction;

    private SecurityModel security;
    private SecurityDetailsModel securityDetails;
    private SecurityExtraDetails securityExtraDetails;
    private CustodyModel custody;

    /**
     * Created once per manager. Its order type, trade type, security and deposit mirror the
     * manager fields set at construction.
     */
    private TradeOrder mTradeOrder;

    TradeManager(CustodyModel custody, SecurityModel security, SecurityDetailsModel securityDetails,
                 SecurityExtraDetails securityExtraDetails, OrderType orderType, TradeType tradeType,
                 TradeInputType tradeInputType, TradeOrderAction tradeOrderAction) {
        this(custody, security, securityDetails, securityExtraDetails, orderType, tradeType, tradeInputType, tradeOrderAction, null);
    }

    /**
     * Edit entry point. An order with a non-null amount opens in AMOUNT input and any other order
     * in QUANTITY. Only the id, deposit, security, order type and trade type carry over, so
     * amounts, price, account and expiration start empty. Details stay null until
     * setSecurityDetails or updateSecurityExtraDetails is called.
     */
    TradeManager(TradeOrder tradeOrder) {
        this(tradeOrder.getDeposit(), tradeOrder.getSecurity(), null, null, tradeOrder.getOrderType(), tradeOrder.getTradeType(), (tradeOrder.getOrderAmount().getAmount() != null
                ? TradeInputType.AMOUNT
                : TradeInputType.QUANTITY), TradeOrderAction.EDIT, tradeOrder.getId());
    }

    /**
     * The fields must be assigned before initializeTradeOrder runs, because it copies orderType,
     * tradeType, security and custody into the new order.
     */
    private TradeManager(CustodyModel custody, SecurityModel security, SecurityDetailsModel securityDetails,
                         SecurityExtraDetails securityExtraDetails, OrderType orderType, TradeType tradeType,
                         TradeInputType tradeInputType, TradeOrderAction tradeOrderAction, String tradeOrderId) {
        this.custody = custody;
        this.security = security;
        this.securityDetails = securityDetails;
        this.securityExtraDetails = securityExtraDetails;
        this.orderType = orderType;
        this.tradeType = tradeType;
        this.tradeInputType = tradeInputType;
        this.tradeOrderAction = tradeOrderAction;
        initializeTradeOrder(tradeOrderId);
    }
    
    /**
     * INSTANT and ORDER types, and orders without an expiration, always pass. Otherwise the
     * timestamp must not fall before midnight today: an expiry at 09:00 today is valid, while
     * yesterday's date or a null timestamp is not.
     */
    boolean isValidExpireDate() {
        if (OrderType.INSTANT.equals(orderType) || OrderType.ORDER.equals(orderType) || mTradeOrder.getExpiration() == null) {
            return true;
        }
        Date date = mTradeOrder.getExpiration().getTimestamp();

        LocalDate dateTime = LocalDate.fromDateFields(new Date());
        dateTime.toDateTimeAtStartOfDay();

        return date != null && !date.before(dateTime.toDate());
    }

    boolean isEmptyCustody() {
        return custody == null;
    }
    
    /**
     * Has a side effect: when no account is set, it fills in the deposit's yield account before
     * testing.
     */
    boolean isEmptyAccount() {
        if (mTradeOrder.getAccount() == null && mTradeOrder.getDeposit() != null) {
            mTradeOrder.setAccount(mTradeOrder.getDeposit().getYieldAccount());
        }
        return mTradeOrder.getAccount() == null;
    }

    /**
     * Amount input never needs a quantity. Otherwise the quantity must exist and be above zero, so
     * a quantity of 0.0 counts as empty.
     */
    boolean isEmptyQuantity() {
        if (isAmountInput()) {
            return false;
        }
        return !(this.mTradeOrder.getOrderAmount().getQuantity() != null && this.mTradeOrder.getOrderAmount().getQuantity().getQuantity() > 0.0D);
    }
    
    /**
     * Quantity input skips this check. Amount input needs an amount whose value is above zero.
     */
    boolean isValidAmount() {
        if (!isAmountInput())
            return true;

        if (mTradeOrder.getOrderAmount().getAmount() != null) {
            BaseAmount amount = mTradeOrder.getOrderAmount().getAmount();
            return amount != null && amount.getValue() > 0;
        }

        return false;
    }

    private void initializeTradeOrder(String tradeOrderId) {

        mTradeOrder = new TradeOrder();

        if (tradeOrderId != null){
            mTradeOrder.setId(tradeOrderId);
        }

        // The order starts with an empty Quantity but no amount or price, so getQuantity is
        // non-null right after construction.
        OrderAmount orderAmount = new OrderAmount();
        orderAmount.setQuantity(new Quantity());
        mTradeOrder.setOrderAmount(orderAmount);
        mTradeOrder.setOrderType(orderType);
        mTradeOrder.setTradeType(tradeType);
        mTradeOrder.setSecurity(this.security);
        mTradeOrder.setDeposit(custody);
    }

    /**
     * A null type, or a change that canChangeOrderType refuses, is silently ignored.
     */
    void updateOrderType(OrderType orderType) {
        if ((orderType != null) && canChangeOrderType()) {
            this.orderType = orderType;
            mTradeOrder.setOrderType(orderType);
        }
    }

    /**
     * Null is ignored, keeping the previous custody on both the manager and the order.
     */
    void updateCustody(CustodyModel custody) {
        if (custody != null) {
            this.custody = custody;
            this.mTradeOrder.setDeposit(custody);
        }
    }

    boolean showInstantPrice() {
        return isInstant();
    }

    /**
     * LIMITORDER and MARKET show a limit price, and showExpireDate follows the same rule.
     */
    boolean showLimitPrice() {
        return isLimitOrder() || isMarket();
    }
    
    boolean showExpireDate() {
        return showLimitPrice();
    }

    boolean showMinQuantity() {
        return isInstant();
    }

    boolean showMaxQuantity() {
        return isInstant();
    }

    boolean showAmountInput(){
        return isAmountInput();
    }

    boolean showQuantityInput(){
        return isQuantityInput();
    }

    boolean canChangeDeposit() {
        return !isClosedCustody() && !isEdit();
    }
    
    /**
     * Only allowed when creating. A custody with properties allows it unless closed. A custody
     * without properties refuses it, and no custody at all allows it.
     */
    boolean canChangeAccount() {
        if (!isCreate()) {
            return false;
        }
        if (custody != null && custody.getProperties() != null) {
            return !custody.getProperties().isClosed();
        } else {
            return custody == null;
        }
    }

    /**
     * In edit mode only ORDER and LIMITORDER may switch, matching the list built by
     * getOrderTypesForEdit.
     */
    private boolean canChangeOrderType() {
        return isCreate() || (isEdit() && (isLimitOrder() || isOrder()));
    }

    /**
     * tradeType must be non-null here, since equals is called on it; every type other than BUY
     * counts as a sell.
     */
    boolean isBuy() {
        return tradeType.equals(TradeType.BUY);
    }

    boolean isSell() {
        return !isBuy();
    }

    boolean isInstant() {
        return OrderType.INSTANT.equals(orderType);
    }

    boolean isMarket() {
        return OrderType.MARKET.equals(orderType);
    }

    boolean isOrder() {
        return OrderType.ORDER.equals(orderType);
    }

    boolean isLimitOrder() {
        return OrderType.LIMITORDER.equals(orderType);
    }

    boolean isCreate() {
        return TradeOrderAction.CREATE.equals(tradeOrderAction);
    }

    boolean isEdit() {
        return TradeOrderAction.EDIT.equals(tradeOrderAction);
    }

    boolean isAmountInput() {
        return TradeInputType.AMOUNT.equals(tradeInputType);
    }

    boolean isQuantityInput() {
        return !isAmountInput();
    }

    boolean showMinMaxQuantities() {
        return showMaxQuantity() || showMinQuantity();
    }

    boolean showEstimatedTotalAmount() {
        return showQuantityInput();
    }

    boolean showEstimatedQuantity() {
        return showAmountInput();
    }

    /**
     * Returns null outside edit mode. Both ORDER and LIMITORDER yield [ORDER, LIMITORDER]: for
     * LIMITORDER, ORDER is inserted at index 0. Any other type yields a one-element list.
     */
    List<OrderType> getOrderTypesForEdit() {
        if (!isEdit())
            return null;

        List<OrderType> orderTypes = new ArrayList<>();

        orderTypes.add(orderType);

        if (OrderType.ORDER.equals(orderType))
            orderTypes.add(OrderType.LIMITORDER);
        else if (OrderType.LIMITORDER.equals(orderType))
            orderTypes.add(0, OrderType.ORDER);

        return orderTypes;
    }

    /**
     * Without extra details this is false. Any unit type other than UNIT, null included, counts as
     * nominal.
     */
    boolean isNominal() {
        return securityExtraDetails != null && !UnitType.UNIT.equals(securityExtraDetails.getUnitType());
    }

    /**
     * Only the flag changes; the order keeps both amount and quantity until prepareTradeOrder
     * clears the unused one.
     */
    void updateInputType(TradeInputType inputType) {
        this.tradeInputType = inputType;
    }

    boolean showAvailable() {
        return isSell();
    }

    TradeOrder getTradeOrder() {
        return mTradeOrder;
    }

    boolean hasCustodyTradeOptions() {
        return custody != null && custody.getProperties() != null && custody.getProperties().getTradeOptions() != null;
    }

    List<OrderType> getCustodyTradeOptions() {
        // With no trade options it returns a new empty list rather than null.
        return hasCustodyTradeOptions() ? this.custody.getProperties().getTradeOptions() : new ArrayList<OrderType>();
    }

    CustodyModel getCustody() {
        return custody;
    }

    OrderType getOrderType() {
        return orderType;
    }

    void updateAccount(AccountImpl account) {
        mTradeOrder.setAccount(account);
    }

    boolean isClosedCustody() {
        return custody != null && custody.getProperties().isClosed();
    }

    /**
     * Same pattern as isValidAmount: skipped unless a limit price is shown, and otherwise a price
     * above zero is required.
     */
    boolean isValidLimitPrice() {
        if (!showLimitPrice())
            return true;

        if (mTradeOrder.getOrderAmount().getPrice() != null) {
            BaseAmount price = mTradeOrder.getOrderAmount().getPrice();
            return price != null && price.getValue() > 0;
        }
        return false;
    }

    /**
     * Null when the instant price is unknown; otherwise it picks the buy or sell side to match the
     * trade direction.
     */
    PriceLimit getPriceLimit() {
        if (securityExtraDetails == null || securityExtraDetails.getInstantPrice() == null)
            return null;

        if (isBuy())
            return securityExtraDetails.getInstantPrice().getBuy();
        return securityExtraDetails.getInstantPrice().getSell();
    }

    /**
     * Leaves only the input that matches the mode, so the order carries either an amount or a
     * quantity, never both. ORDER types also drop the price.
     */
    void prepareTradeOrder() {
        if (isAmountInput()) {
            mTradeOrder.getOrderAmount().setQuantity(null);
        } else {
            mTradeOrder.getOrderAmount().setAmount(null);
        }

        if (isOrder()) {
            mTradeOrder.getOrderAmount().setPrice(null);
        }
    }

    void updateQuantity(double quantity) {

        // Recreates the Quantity if prepareTradeOrder has cleared it, so updating after
        // preparation does not hit null.
        if (mTradeOrder.getOrderAmount().getQuantity() == null) {
            mTradeOrder.getOrderAmount().setQuantity(new Quantity());
        }

        mTradeOrder.getOrderAmount().getQuantity().setQuantity(quantity);
    }

    void updateAmount(double amount) {
        mTradeOrder.getOrderAmount().setAmount(AmountHelper.makeBaseAmount(amount));
    }

    void updatePrice(double price) {
        mTradeOrder.getOrderAmount().setPrice(AmountHelper.makeBaseAmount(price));
    }
    
    void updatePrice(BaseAmount price) {
        mTradeOrder.getOrderAmount().setPrice(price);
    }

    void updateSecurityExtraDetails(SecurityExtraDetails securityExtraDetails) {
        this.securityExtraDetails = securityExtraDetails;
    }

    /**
     * A no-op for non-instant orders or when no price limit is known; otherwise it copies the buy
     * or sell instant price into the order's price.
     */
    void setInstantPriceOnOrder() {

        if (!isInstant())
            return;

        PriceLimit priceLimit = getPriceLimit();

        if (priceLimit != null) {
            updatePrice(priceLimit.getValue());
        }
    }

    public SecurityModel getSecurity() {
        return security;
    }

    SecurityDetailsModel getSecurityDetails() {
        return securityDetails;
    }

    void setSecurityDetails(SecurityDetailsModel securityDetails) {
        this.securityDetails = securityDetails;
    }

    SecurityExtraDetails getSecurityExtraDetails() {
        return securityExtraDetails;
    }
}
