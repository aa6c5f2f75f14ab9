package dk.daldelia.android.investment.model;

import dk.daldelia.android.model.LabelValuePair;
import dk.daldelia.android.model.RestApiModel;

import java.util.List;

/**
 * What can be known and done about a security beyond its quote: key figures, risk, dividends,
 * documents, whether and how it can be traded, and the size of a unit.
 */
public class SecurityExtraDetails implements RestApiModel {

    private boolean tradable;
    private List<LabelValuePair> details;
    private Risk risk;
    private String fundTypeName;
    private String information;
    private List<Dividend> dividends;
    private List<Link> links;
    private List<OrderType> tradeOptions;
    private InstantPrice instantPrice;
    private double unitSize;
    private UnitType unitType;

    public boolean isTradable() {
        return tradable;
    }

    public List<LabelValuePair> getDetails() {
        return details;
    }

    public Risk getRisk() {
        return risk;
    }

    public String getFundTypeName() {
        return fundTypeName;
    }

    public String getInformation() {
        return information;
    }

    public List<Dividend> getDividends() {
        return dividends;
    }

    public List<Link> getLinks() {
        return links;
    }

    public List<OrderType> getTradeOptions() {
        return tradeOptions;
    }

    public InstantPrice getInstantPrice() {
        return instantPrice;
    }

    public double getUnitSize() {
        return unitSize;
    }

    public UnitType getUnitType() {
        return unitType;
    }

    /**
     * The instant prices to buy and to sell at.
     */
    public static class InstantPrice implements RestApiModel {

        private PriceLimit buy;
        private PriceLimit sell;

        public PriceLimit getBuy() {
            return buy;
        }

        public PriceLimit getSell() {
            return sell;
        }
    }
}
