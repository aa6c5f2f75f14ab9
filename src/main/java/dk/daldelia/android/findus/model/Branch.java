/*
 * Carries one branch to the find-us map, list and info windows through FindUsEntityInterface, next
 * to Atm; isAtm returning false is what tells the two apart. Every field except distance comes
 * from the server's data, and only distance has a setter. getStringDistance formats it for
 * display. Opening hours come as two parallel sets of seven weekday strings, one for the counter
 * and one for the cash service, plus a holiday link. All of these are passed on unparsed.
 */
package dk.daldelia.android.findus.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import dk.daldelia.android.model.RestApiModel;

import java.math.BigDecimal;

/**
 * A branch of the bank as the server sends it, with its contact details and its opening hours
 * (the counter's and the cash service's) per weekday. The distance is worked out in the app from
 * the user's position. Unknown JSON fields are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Branch implements RestApiModel, FindUsEntityInterface {
    private static final long serialVersionUID = 1L;

    private String name;
    private String address;
    private String zipcode;
    private String city;
    private float latitude;
    private float longitude;
    /**
     * Null until setDistance is called, and getStringDistance then gives empty text.
     */
    private BigDecimal distance;
    private String email;
    private String telephone;
    private String telefax;
    /**
     * Counter hours per weekday, kept as the server's text; a day the server leaves out reads as
     * null.
     */
    private String openingHoursMonday;
    private String openingHoursTuesday;
    private String openingHoursWednesday;
    private String openingHoursThursday;
    private String openingHoursFriday;
    private String openingHoursSaturday;
    private String openingHoursSunday;
    /**
     * Cash-service hours per weekday, in the same order as the counter set. They may differ from
     * the counter hours for the same day.
     */
    private String openingHoursMondayForCash;
    private String openingHoursTuesdayForCash;
    private String openingHoursWednesdayForCash;
    private String openingHoursThursdayForCash;
    private String openingHoursFridayForCash;
    private String openingHoursSaturdayForCash;
    private String openingHoursSundayForCash;
    /**
     * Address for holiday opening hours; it is only carried, never checked or formatted here.
     */
    private String openingHoursHolidayUrl;

    /**
     * JsonIgnore keeps this constant flag from being bound as an "atm" JSON property.
     */
    @JsonIgnore
    @Override
    public boolean isAtm() {
        return false;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getAddress() {
        return address;
    }

    public String getZipcode() {
        return zipcode;
    }

    public String getCity() {
        return city;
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

    /**
     * The only mutator; passing null clears the distance, so getStringDistance shows nothing.
     */
    public void setDistance(BigDecimal distance) {
        this.distance = distance;
    }

    @JsonIgnore
    @Override
    public String getStringDistance() {
        // toPlainString avoids exponent notation. For example, a distance of 1E+1 is shown as "10
        // km", not "1E+1 km", and 2.4 as "2.4 km".
        return distance == null ? "" : distance.toPlainString() + " km";
    }

    public String getEmail() {
        return email;
    }

    public String getTelephone() {
        return telephone;
    }

    public String getTelefax() {
        return telefax;
    }

    public String getOpeningHoursMonday() {
        return openingHoursMonday;
    }

    public String getOpeningHoursTuesday() {
        return openingHoursTuesday;
    }

    public String getOpeningHoursWednesday() {
        return openingHoursWednesday;
    }

    public String getOpeningHoursThursday() {
        return openingHoursThursday;
    }

    public String getOpeningHoursFriday() {
        return openingHoursFriday;
    }

    public String getOpeningHoursSaturday() {
        return openingHoursSaturday;
    }

    public String getOpeningHoursSunday() {
        return openingHoursSunday;
    }

    public String getOpeningHoursMondayForCash() {
        return openingHoursMondayForCash;
    }

    public String getOpeningHoursTuesdayForCash() {
        return openingHoursTuesdayForCash;
    }

    public String getOpeningHoursWednesdayForCash() {
        return openingHoursWednesdayForCash;
    }

    public String getOpeningHoursThursdayForCash() {
        return openingHoursThursdayForCash;
    }

    public String getOpeningHoursFridayForCash() {
        return openingHoursFridayForCash;
    }

    public String getOpeningHoursSaturdayForCash() {
        return openingHoursSaturdayForCash;
    }

    public String getOpeningHoursSundayForCash() {
        return openingHoursSundayForCash;
    }

    public String getOpeningHoursHolidayUrl() {
        return openingHoursHolidayUrl;
    }
}
