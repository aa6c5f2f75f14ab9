/*
 * Holds the app settings the bank returns, which Jackson reads through the setters while skipping
 * unknown fields. Flags and the version number are primitives that fall back to false and 0 when
 * the JSON omits them, while objects, strings and the widget list stay null. Two nested types,
 * Country and BankInformation, carry the bank's country code and telephone number. BankMarketing
 * is a separate class in the same package.
 */
package dk.daldelia.android.model.miscellanious;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import dk.daldelia.android.model.Amount;
import dk.daldelia.android.model.RestApiModel;

import java.util.ArrayList;

/**
 * The bank's settings for the app (miscellaneous/siteInformation), kept in the session.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AppConfigurationModel implements RestApiModel {
    private static final long serialVersionUID = 1L;

    /**
     * Amount is an object here, so a reply without a limit leaves this null rather than zero.
     */
    private Amount maxPaymentLimit;
    private boolean enableBiometricLogon;
    private boolean enableGooglePay;
    private String updateLinkAndroid;
    /**
     * Null when the JSON has no list, so callers must test for null before looking up a widget
     * name in it.
     */
    private ArrayList<String> disabledWidgets;
    private String phoneNets;
    private Country country;
    /**
     * The JSON property is bankConfiguration, taken from the getter and setter names, even though
     * the type is BankInformation.
     */
    private BankInformation bankConfiguration;
    private BankMarketing bankMarketing;
    /**
     * signUpUrl and updateLinkAndroid are plain strings and are not parsed as URLs here.
     */
    private String signUpUrl;
    private boolean enableThirdPartyMenu;
    private boolean enableDisplayClearingChoice;
    /**
     * Stays 0 when the reply omits it, and as a plain int it has no null state.
     */
    private int requiredMinVersionAndroid;

    public Amount getMaxPaymentLimit() {
        return maxPaymentLimit;
    }

    public void setMaxPaymentLimit(Amount maxPaymentLimit) {
        this.maxPaymentLimit = maxPaymentLimit;
    }

    public boolean isEnableBiometricLogon() {
        return enableBiometricLogon;
    }

    public void setEnableBiometricLogon(boolean enableBiometricLogon) {
        this.enableBiometricLogon = enableBiometricLogon;
    }

    public boolean isEnableGooglePay() {
        return enableGooglePay;
    }

    public void setEnableGooglePay(boolean enableGooglePay) {
        this.enableGooglePay = enableGooglePay;
    }

    public String getUpdateLinkAndroid() {
        return updateLinkAndroid;
    }

    public void setUpdateLinkAndroid(String updateLinkAndroid) {
        this.updateLinkAndroid = updateLinkAndroid;
    }

    /**
     * Returns the list itself, so any change a caller makes to it shows up in this object.
     */
    public ArrayList<String> getDisabledWidgets() {
        return disabledWidgets;
    }

    public void setDisabledWidgets(ArrayList<String> disabledWidgets) {
        this.disabledWidgets = disabledWidgets;
    }

    public String getPhoneNets() {
        return phoneNets;
    }

    public void setPhoneNets(String phoneNets) {
        this.phoneNets = phoneNets;
    }

    public Country getCountry() {
        return country;
    }

    public void setCountry(Country country) {
        this.country = country;
    }

    public BankInformation getBankConfiguration() {
        return bankConfiguration;
    }

    public void setBankConfiguration(BankInformation bankConfiguration) {
        this.bankConfiguration = bankConfiguration;
    }

    public BankMarketing getBankMarketing() {
        return bankMarketing;
    }

    public void setBankMarketing(BankMarketing bankMarketing) {
        this.bankMarketing = bankMarketing;
    }

    public String getSignUpUrl() {
        return signUpUrl;
    }

    public void setSignUpUrl(String signUpUrl) {
        this.signUpUrl = signUpUrl;
    }

    public boolean isEnableThirdPartyMenu() {
        return enableThirdPartyMenu;
    }

    public void setEnableThirdPartyMenu(boolean enableThirdPartyMenu) {
        this.enableThirdPartyMenu = enableThirdPartyMenu;
    }

    public boolean isEnableDisplayClearingChoice() {
        return enableDisplayClearingChoice;
    }

    public void setEnableDisplayClearingChoice(boolean enableDisplayClearingChoice) {
        this.enableDisplayClearingChoice = enableDisplayClearingChoice;
    }

    /**
     * The lowest version code of the app the bank still serves.
     */
    public int getRequiredMinVersionAndroid() {
        return requiredMinVersionAndroid;
    }

    public void setRequiredMinVersionAndroid(int requiredMinVersionAndroid) {
        this.requiredMinVersionAndroid = requiredMinVersionAndroid;
    }

    /**
     * The country of the bank.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Country implements RestApiModel {
        /**
         * The nested object needs its own serialVersionUID because the outer model is Serializable
         * and holds it as a field.
         */
        private static final long serialVersionUID = 1L;

        /**
         * Kept as the text the bank sends; nothing here checks it against CountryType.
         */
        private String isoCountryCode;

        public String getIsoCountryCode() {
            return isoCountryCode;
        }

        public void setIsoCountryCode(String isoCountryCode) {
            this.isoCountryCode = isoCountryCode;
        }
    }

    /**
     * How the bank itself is reached.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class BankInformation implements RestApiModel {
        private static final long serialVersionUID = 1L;

        /**
         * Kept as sent, with no formatting or validation here.
         */
        private String telephone;

        public String getTelephone() {
            return telephone;
        }

        public void setTelephone(String telephone) {
            this.telephone = telephone;
        }
    }
}
