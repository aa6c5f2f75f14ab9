/*
 * Holds a phone number and its localized text; setNumber may prepend the configured country code,
 * while the constructor stores its argument unchanged.
 */
package dk.daldelia.android.model;

import android.text.TextUtils;

import dk.daldelia.android.MobilebankConfiguration;

public class PhoneNo implements RestApiModel {

    private static final long serialVersionUID = 1L;

    private String number;

    private String localizedNumber;

    public PhoneNo(String number) {
        this.number = number;
    }

    public PhoneNo() {
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(final String number) {

        // Kept as given when null or empty, when starting with "+", or when its length is not in
        // the configured set; so if that set holds 8, an unprefixed eight-digit number gains the
        // country code.
        this.number = (TextUtils.isEmpty(number)
                || !MobilebankConfiguration.getInstance().specialTelephoneNumberLengthRequirements().contains(number.length())
                || number.startsWith("+"))
                ? number
                : MobilebankConfiguration.getInstance().getMsisdnCountryCode() + number;
    }

    public String getLocalizedNumber() {
        return localizedNumber;
    }

    public void setLocalizedNumber(String localizedNumber) {
        this.localizedNumber = localizedNumber;
    }
}
