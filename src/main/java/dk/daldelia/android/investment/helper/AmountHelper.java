/*
 * Converts a double into a BaseAmount stored as an unscaled long plus a scale, optionally tagged
 * with a currency.
 */
package dk.daldelia.android.investment.helper;

import dk.daldelia.android.investment.model.BaseAmount;
import dk.daldelia.android.model.enumeration.CurrencyType;

import java.math.BigDecimal;

public class AmountHelper {

    public static BaseAmount makeBaseAmount(double val) {
        // The currency is left null.
        return makeBaseAmount(val, null);
    }

    public static BaseAmount makeBaseAmount(double val, CurrencyType currencyType) {
        BigDecimal bigDecimal = BigDecimal.valueOf(val);
        BaseAmount baseAmount = new BaseAmount();
        // BigDecimal.valueOf uses the double's shortest decimal string, so 12.5 gives value 125
        // with scale 1, and 100.0 gives value 1000 with scale 1.
        baseAmount.setValue(bigDecimal.unscaledValue().longValue());
        baseAmount.setScale(bigDecimal.scale());
        baseAmount.setCurrency(currencyType);
        return baseAmount;
    }

}
