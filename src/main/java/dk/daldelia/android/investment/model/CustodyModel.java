package dk.daldelia.android.investment.model;

import dk.daldelia.android.account.model.AccountBase;
import dk.daldelia.android.model.RestApiModel;

import java.util.List;

/**
 * A custody (deposit) account of securities, with the cash account its yield goes to. Two
 * custodies are equal when their ids are.
 */
public class CustodyModel implements RestApiModel {

    private String id;
    private String name;
    private String displayId;
    private AccountBase yieldAccount;
    private Properties properties;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDisplayId() {
        return displayId;
    }

    public AccountBase getYieldAccount() {
        return yieldAccount;
    }

    public Properties getProperties() {
        return properties;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof CustodyModel)) return false;
        CustodyModel that = (CustodyModel) o;
        return id == null ? that.id == null : id.equals(that.id);
    }

    @Override
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }

    /**
     * What may be done with the custody: a closed custody takes no new orders, and the trade
     * options limit the order types offered for it.
     */
    public static class Properties implements RestApiModel {

        private boolean closed;
        private List<OrderType> tradeOptions;

        public boolean isClosed() {
            return closed;
        }

        public List<OrderType> getTradeOptions() {
            return tradeOptions;
        }
    }
}
