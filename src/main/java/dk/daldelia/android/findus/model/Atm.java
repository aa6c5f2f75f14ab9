package dk.daldelia.android.findus.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import dk.daldelia.android.model.RestApiModel;

import java.math.BigDecimal;

/**
 * An ATM of the bank as the server sends it. The distance is worked out in the app from the user's
 * position. Unknown JSON fields are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Atm implements RestApiModel, FindUsEntityInterface {
    private static final long serialVersionUID = 1L;

    private String name;
    private String address;
    private float latitude;
    private float longitude;
    private BigDecimal distance;

    @JsonIgnore
    @Override
    public boolean isAtm() {
        return true;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getAddress() {
        return address;
    }

    @Override
    public float getLatitude() {
        return latitude;
    }

    @Override
    public float getLongitude() {
        return longitude;
    }

    @Override
    public BigDecimal getDistance() {
        return distance;
    }

    public void setDistance(BigDecimal distance) {
        this.distance = distance;
    }

    @JsonIgnore
    @Override
    public String getStringDistance() {
        return distance == null ? "" : distance.toPlainString() + " km";
    }
}
