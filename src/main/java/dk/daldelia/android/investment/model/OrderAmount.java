package dk.daldelia.android.investment.model;

import dk.daldelia.android.model.RestApiModel;

/**
 * What an order is for: a quantity or an amount of money, and the price (limit) per security.
 */
public class OrderAmount implements RestApiModel {

    private Quantity quantity;
    private BaseAmount amount;
    private BaseAmount price;

    public Quantity getQuantity() {
        return quantity;
    }

    public void setQuantity(Quantity quantity) {
        this.quantity = quantity;
    }

    public BaseAmount getAmount() {
        return amount;
    }

    public void setAmount(BaseAmount amount) {
        this.amount = amount;
    }

    public BaseAmount getPrice() {
        return price;
    }

    public void setPrice(BaseAmount price) {
        this.price = price;
    }
}
