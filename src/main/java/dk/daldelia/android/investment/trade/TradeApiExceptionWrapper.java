/*
 * Wraps a RestApiException from trade calls, pointing the shared base wrapper at
 * TradeExceptionType and naming UNKNOWN as the fallback value.
 */
package dk.daldelia.android.investment.trade;

import dk.daldelia.android.integration.AbstractRestApiExceptionWrapper;
import dk.daldelia.android.integration.RestApiException;

public class TradeApiExceptionWrapper extends AbstractRestApiExceptionWrapper<TradeApiExceptionWrapper.TradeExceptionType> {

    public TradeApiExceptionWrapper(RestApiException exception) {
        super(exception);
    }

    @Override
    protected TradeExceptionType getDefault() {
        return TradeExceptionType.UNKNOWN;
    }

    @Override
    protected Class<TradeExceptionType> getRestApiExceptionClass() {
        return TradeExceptionType.class;
    }

    /**
     * The base class receives this enum through getRestApiExceptionClass.
     */
    public enum TradeExceptionType {
        PRICE_CHANGED,
        UNKNOWN
    }
}
