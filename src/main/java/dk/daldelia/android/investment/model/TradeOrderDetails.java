package dk.daldelia.android.investment.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import dk.daldelia.android.model.LabelValuePair;
import dk.daldelia.android.model.RestApiModel;

import java.util.List;

/**
 * A placed order as the server describes it: how much is traded, what may still be done with it
 * and its label/value rows.
 */
public class TradeOrderDetails extends TradeOrder implements TradeOrderKey {

    private TradeStatistics tradeStatistics;
    private boolean editAllowed;
    private boolean deleteAllowed;
    private List<LabelValuePair> details;

    public TradeStatistics getTradeStatistics() {
        return tradeStatistics;
    }

    public boolean isEditAllowed() {
        return editAllowed;
    }

    public boolean isDeleteAllowed() {
        return deleteAllowed;
    }

    public List<LabelValuePair> getDetails() {
        return details;
    }

    @JsonIgnore
    @Override
    public String getDepositId() {
        return getDeposit() == null ? null : getDeposit().getId();
    }

    @JsonIgnore
    @Override
    public String getTradeOrderId() {
        return getId();
    }

    /**
     * The quantity traded so far, the quantity left and the traded share as a factor.
     */
    public static class TradeStatistics implements RestApiModel {

        private Quantity traded;
        private Quantity remaining;
        private Factor progress;

        public Quantity getTraded() {
            return traded;
        }

        public Quantity getRemaining() {
            return remaining;
        }

        public Factor getProgress() {
            return progress;
        }
    }
}
