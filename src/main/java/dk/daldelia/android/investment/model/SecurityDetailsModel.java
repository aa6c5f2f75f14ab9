package dk.daldelia.android.investment.model;

import dk.daldelia.android.model.RestApiModel;

import java.util.List;

/**
 * A security with the time of its last trade and quote, its market depth and whether its quote
 * updates by itself and has a price history.
 */
public class SecurityDetailsModel extends SecurityModel {

    private Timestamp lastTraded;
    private Timestamp lastUpdated;
    private Properties properties;
    private List<OrderDepth> orderDepth;

    public Timestamp getLastTraded() {
        return lastTraded;
    }

    public Timestamp getLastUpdated() {
        return lastUpdated;
    }

    public Properties getProperties() {
        return properties;
    }

    public List<OrderDepth> getOrderDepth() {
        return orderDepth;
    }

    /**
     * autoUpdate: the quote changes during the day, so the screens poll it; history: a price
     * history can be charted.
     */
    public static class Properties implements RestApiModel {

        private boolean autoUpdate;
        private boolean history;

        public boolean getAutoUpdate() {
            return autoUpdate;
        }

        public boolean getHistory() {
            return history;
        }
    }
}
