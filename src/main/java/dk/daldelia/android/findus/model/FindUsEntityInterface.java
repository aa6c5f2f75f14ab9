package dk.daldelia.android.findus.model;

import java.math.BigDecimal;

/**
 * What the map, the list and the info windows show of an ATM or a branch.
 */
public interface FindUsEntityInterface {

    /**
     * @return true for an ATM, false for a branch
     */
    boolean isAtm();

    String getName();

    String getAddress();

    float getLatitude();

    float getLongitude();

    /**
     * @return the distance in km from the user's position, with one decimal
     */
    BigDecimal getDistance();

    /**
     * @return the distance as it is shown, e.g. "2.4 km"
     */
    String getStringDistance();
}
