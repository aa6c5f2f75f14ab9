/*
 * Declares what the rest of the app asks of the bank the app is built for. This covers the server
 * address and API environment, country and currency, languages, and the formatting of amounts,
 * dates, times and phone numbers. It also covers intents into other screens, the session's
 * agreement and its service configuration, and display switches. The interface holds no state or
 * default code of its own; every answer comes from the implementing class.
 */
package dk.daldelia.android.configuration;

import android.content.Context;
import android.content.Intent;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

import dk.daldelia.android.AbstractSignActivity;
import dk.daldelia.android.integration.SessionHandler;
import dk.daldelia.android.login.login.model.AgreementConfiguration;
import dk.daldelia.android.login.login.model.UserAndAgreement;
import dk.daldelia.android.model.Amount;
import dk.daldelia.android.model.enumeration.CurrencyType;
import dk.daldelia.android.model.login.ServiceConfiguration;
import dk.daldelia.android.model.miscellanious.WidgetServiceConfigurationModel;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.joda.time.LocalDate;

/**
 * The configuration of the bank the app is built for: its server, country, languages, formats and
 * the session's agreement. One instance per process, reached through
 * MobilebankConfiguration.getInstance().
 */
public interface BankConfiguration {

    String getBaseURL();

    String getName();

    String getApplicationName();

    String getVersionName();

    boolean isTestMode();

    /**
     * The chosen environment. Its getServiceBaseUrl fills the environment's URL pattern with its
     * root URL and name, so the base address follows from those two fields.
     */
    ApiServiceEnvironment getSelectedApiService();

    String[] getEnvironments();

    String[] getEikaEnvironments();

    String[] getPossibleAppIds();

    String getDETACTCookieName();

    SessionHandler createNewSessionHandler();

    String getCountryCode();

    String getMsisdnCountryCode();

    CurrencyType getCurrency();

    CurrencyType getDefaultToCurrencyConverterCountryCode();

    Collection<CurrencyType> getDefaultCurrencies();

    List<Language> getAvailableLanguages();

    void setLanguage(Language language);

    Language getLocaleByLanguage(String language);

    String getStartLanguage();

    AccountIdFormatter getAccountIdFormatter();

    int getSSNLenght();

    Set<Integer> specialTelephoneNumberLengthRequirements();

    /**
     * The amount comes as an Amount, a long or a BigDecimal. Only the Amount form has a
     * showCurrency switch, and only the long form also takes a currency string.
     */
    String formatAmount(Amount amount, boolean showCurrency);

    String formatAmount(long amount);

    String formatAmount(long amount, String currency);

    String formatAmount(BigDecimal amount);

    String formatAmount(BigDecimal amount, int decimals, int maxDecimals);

    String formatAmountWithoutOre(Amount amount);

    String formatAmountCurrency(CurrencyType currencyType);

    String formatCreditCardNumber(String fullCardNumber);

    /**
     * Dates come in Long, Date and Joda-Time LocalDate forms; LocalDate here is not java.time.
     */
    String formatDate(Long date);

    String formatDate(Date date);

    String formatDate(LocalDate localDate);

    String formatLongDate(Date date);

    String formatTime(long time);

    String formatTime(Date date);

    String formatWeekday(Date date);

    /**
     * The format is a libphonenumber PhoneNumberFormat such as E164 or INTERNATIONAL. The country
     * code is passed as a separate string.
     */
    String formatTelephoneNumber(String countryCode, String phoneNumber, PhoneNumberUtil.PhoneNumberFormat format);

    boolean formatTypePaymentCard();

    String getDateSeparator();

    AbstractSignActivity.State getSignState();

    Intent getBisaIntent();

    Intent getDefaultIntent(Context context);

    /**
     * Besides the context, this takes a URI, a card id and a token. The other intent builders take
     * at most a context and an account id.
     */
    Intent getNextLauncherIntent(Context context, String uri, String effectiveCardID, String token);

    Intent getPaymentNoIntent(Context context, String accountId);

    Intent getSnapcashIntent(Context context, String accountId);

    UserAndAgreement getPreferredAgreement();

    AgreementConfiguration getAgreementConfiguration();

    ServiceConfiguration getServiceConfiguration();

    WidgetServiceConfigurationModel getOperationalStatusWidgetConfiguration();

    Amount getMaxPaymentAmount();

    boolean showFeatureIntroduction();

    boolean showCustomerInformationInSettings();

    boolean shouldLoadSharedAgreementAccounts();

    int getOwnMessageMaxLength();

    /**
     * Whether screens lay their overlays (guides) over themselves.
     */
    boolean isDisplayOverlayEnabled();

    boolean useAppIconInActionBar();

    boolean showOnlyPortrait();
}
