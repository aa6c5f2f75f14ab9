/*
 * Central configuration shared by the app's variants, exposing formatting helpers, environment
 * selection, session-backed agreement lookups, dashboard widget creation and the default state
 * objects and launcher intents for many screens. The constructor reads the API root URLs from
 * resources into a map keyed by protocol and host, then picks the current environment from stored
 * preferences; createNewSessionHandler repeats that choice so later preference changes reach the
 * next session. The amount, weekday and long-date formatters are installed by setLanguage, so it
 * must run before those formatting methods are used. Agreement getters read attributes held by the
 * session handler and fall back to null objects. Subclasses supply the date formatter and four
 * widget kinds, and may override the constant feature flags.
 */
package dk.daldelia.mobilebank.configuration;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;

import androidx.fragment.app.Fragment;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import dk.daldelia.android.AbstractSignActivity;
import dk.daldelia.android.CoreConfiguration;
import dk.daldelia.android.MobilebankApplication;
import dk.daldelia.android.MobilebankConfiguration;
import dk.daldelia.android.PreferenceUtils;
import dk.daldelia.android.SessionKey;
import dk.daldelia.android.account.AccountConfiguration;
import dk.daldelia.android.account.AccountListWidget;
import dk.daldelia.android.account.AmountPreferences;
import dk.daldelia.android.account.DefaultAmountPreferences;
import dk.daldelia.android.account.model.Account;
import dk.daldelia.android.account.model.AccountImpl;
import dk.daldelia.android.account.model.PaymentResourceType;
import dk.daldelia.android.account.service.AccountService;
import dk.daldelia.android.accounttransaction.AbstractAccountMovementListFragment;
import dk.daldelia.android.accounttransaction.AccountMovementActivity;
import dk.daldelia.android.accounttransaction.AccountTransactionConfiguration;
import dk.daldelia.android.accounttransaction.AccountTransactionListWidget;
import dk.daldelia.android.accounttransaction.CreateTransactionListWidget;
import dk.daldelia.android.accounttransaction.service.SpendingOverviewService;
import dk.daldelia.android.accounttransaction.spendingoverview.SpendingOverviewWidget;
import dk.daldelia.android.configuration.ApiServiceEnvironment;
import dk.daldelia.android.configuration.Language;
import dk.daldelia.android.currency.CurrencyWidget;
import dk.daldelia.android.dashboard.DashboardConfiguration;
import dk.daldelia.android.dashboard.model.DomainWidget;
import dk.daldelia.android.deposit.DepositConfiguration;
import dk.daldelia.android.deposit.DepositContentActivity;
import dk.daldelia.android.deposit.DepositContentDetailActivity;
import dk.daldelia.android.findus.FindusWidget;
import dk.daldelia.android.integration.AbstractService;
import dk.daldelia.android.integration.SessionHandler;
import dk.daldelia.android.investment.InvestmentConfiguration;
import dk.daldelia.android.investment.favorites.FavoritesWidget;
import dk.daldelia.android.investment.widgets.MarketsWidget;
import dk.daldelia.android.investment.widgets.OrdersWidget;
import dk.daldelia.android.investment.widgets.SearchWidget;
import dk.daldelia.android.investment.widgets.TradeWidget;
import dk.daldelia.android.login.LoginConfiguration;
import dk.daldelia.android.login.launch.AbstractLaunchActivity;
import dk.daldelia.android.login.launch.SplashScreenActivity;
import dk.daldelia.android.login.launch.WelcomeLaunchActivity;
import dk.daldelia.android.login.login.AgreementsActivity;
import dk.daldelia.android.login.login.LoginActivity;
import dk.daldelia.android.login.login.LoginAutoFragment;
import dk.daldelia.android.login.login.LoginState;
import dk.daldelia.android.login.login.model.AgreementConfiguration;
import dk.daldelia.android.login.login.model.AgreementEntityKey;
import dk.daldelia.android.login.login.model.UserAndAgreement;
import dk.daldelia.android.login.signup.SignupActivityWeb;
import dk.daldelia.android.messageservice.MessageServiceWidget;
import dk.daldelia.android.messagethread.MessageThreadWidget;
import dk.daldelia.android.model.Amount;
import dk.daldelia.android.model.enumeration.CurrencyType;
import dk.daldelia.android.model.login.ServiceConfiguration;
import dk.daldelia.android.model.miscellanious.WidgetServiceConfigurationModel;
import dk.daldelia.android.payment.PaymentConfiguration;
import dk.daldelia.android.payment.epayment.DefaultEPaymentEditDetailsActivity;
import dk.daldelia.android.payment.epayment.EPaymentActivity;
import dk.daldelia.android.payment.epayment.QuickEpaymentActivity;
import dk.daldelia.android.payment.epayment.model.EFakturaModel;
import dk.daldelia.android.payment.giro.GiroActivity;
import dk.daldelia.android.payment.giro.GiroEditActivity;
import dk.daldelia.android.payment.giro.GiroFragment;
import dk.daldelia.android.payment.giro.GiroPage;
import dk.daldelia.android.payment.kid.PaymentEditActivity;
import dk.daldelia.android.payment.kid.PaymentFragment;
import dk.daldelia.android.payment.psd2.PSD2AuthenticationActivity;
import dk.daldelia.android.payment.psd2.PSD2PaymentActivity;
import dk.daldelia.android.paymentagreement.PaymentAgreementWidget;
import dk.daldelia.android.paymentagreement.PaymentAgreementsConfiguration;
import dk.daldelia.android.paymentagreement.avtalegiro.AvtaleGiroFormActivity;
import dk.daldelia.android.paymentagreement.avtalegiro.NewAvtaleGiroFormActivity;
import dk.daldelia.android.paymentagreement.betalingsservice.BetalingsserviceFormActivity;
import dk.daldelia.android.paymentagreement.einvoice.EinvoiceFormActivity;
import dk.daldelia.android.paymentagreement.einvoicemaster.EinvoiceMasterFormActivity;
import dk.daldelia.android.paymentagreement.regulartransfer.RegularTransferFormActivity;
import dk.daldelia.android.sharedpayment.AbstractDateFragment;
import dk.daldelia.android.sharedpayment.EditMode;
import dk.daldelia.android.sharedpayment.PaymentWidget;
import dk.daldelia.android.sharedpayment.SharedPaymentConfiguration;
import dk.daldelia.android.sharedpayment.model.PaymentCard;
import dk.daldelia.android.sharedpayment.model.PaymentTransfer;
import dk.daldelia.android.sharedpayment.outbox.AbstractKidOutboxFragment;
import dk.daldelia.android.sharedpayment.outbox.OutboxActivity;
import dk.daldelia.android.sharedpayment.outbox.OutboxDetailsActivityDK;
import dk.daldelia.android.sharedpayment.outbox.OutboxListItem;
import dk.daldelia.android.sharedpayment.outbox.OutboxWidget;
import dk.daldelia.android.sharedpayment.outbox.model.OutboxDetailsPaymentCard;
import dk.daldelia.android.sharedpayment.outbox.model.OutboxPaymentListItem;
import dk.daldelia.android.transfer.DKTransferFragment;
import dk.daldelia.android.transfer.Page;
import dk.daldelia.android.transfer.QuickTransferActivity;
import dk.daldelia.android.transfer.TransferActivityNoWizard;
import dk.daldelia.android.transfer.TransferConfiguration;
import dk.daldelia.android.transfer.TransferViewModel;
import dk.daldelia.android.transfer.TransferWizardActivityDK;
import dk.daldelia.android.videomeeting.VideoMeetingWidget;
import dk.daldelia.android.wallet.WalletConfiguration;
import dk.daldelia.android.wallet.WalletWidget;
import dk.daldelia.android.wallet.blockcard.BlockCardWidget;
import dk.daldelia.android.wallet.blockcard.BlockcardConfiguration;
import dk.daldelia.android.widget.AbstractWidget;
import dk.daldelia.mobilebank.R;
import dk.daldelia.mobilebank.settings.SettingsActivity;
import dk.daldelia.mobilebank.widget.CustomWebWidget;
import dk.daldelia.mobilebank.widget.LaanOgSparWebWidget;

import java.math.BigDecimal;
import java.net.URL;
import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.joda.time.LocalDate;

public abstract class AbstractAppConfiguration implements AppConfiguration, CoreConfiguration, BlockcardConfiguration,
    PaymentConfiguration, TransferConfiguration, LoginConfiguration, DepositConfiguration, SharedPaymentConfiguration,
    AccountTransactionConfiguration, AccountConfiguration, PaymentAgreementsConfiguration, DashboardConfiguration,
    InvestmentConfiguration, WalletConfiguration {
    /**
     * Returned unchanged by getDETACTCookieName.
     */
    private static final String COOKIE_NAME_M_ID = "mId";
    /**
     * Log tag shared by the phone-number parser and the widget factory, so both kinds of log line
     * appear under the same tag.
     */
    private static final String TAG = AbstractAppConfiguration.class.getName() + "ErrorParsingNumber";
    protected final Resources resources;
    final LinkedHashMap<String, ApiServiceEnvironment> apiEnvironments;
    final String[] possibleAppIds;
    /**
     * Static, so one list is shared by every instance; the constructor appends to it in test mode,
     * so it must already refer to a mutable list before construction.
     */
    protected static List<Language> availableLanguages;
    /**
     * Set to the default implementation at the end of construction; protected so subclasses can
     * replace it.
     */
    protected AmountPreferences amountPreferences;
    private final Context applicationContext;
    private final String name;
    private final boolean testMode;
    /**
     * Static formatter, replaced on every setLanguage call by whichever instance makes it, and
     * null until the first call.
     */
    private static DateFormat dateLongFormatter;
    /**
     * Instance formatters installed by setLanguage and null before it; the BigDecimal one is
     * mutated per call by the synchronized formatAmount overload.
     */
    private DecimalFormat bigDecimalFormatter;
    private NumberFormat currencyFormatter, currencyWithoutDecimalsFormatter;
    /**
     * Static like the long-date formatter, and replaced by setLanguage.
     */
    private static DateFormat weekdayFormatter;
    /**
     * Created lazily on the first formatTime call and never replaced, so a later language change
     * does not affect it.
     */
    private static DateFormat timeFormatter;
    /**
     * Replaced by every setCurrentApi call, which happens at construction and each time a new
     * session handler is created.
     */
    private ApiServiceEnvironment currentEnvironment;

    /**
     * Declared to throw Exception because building a URL from a malformed root URL entry fails
     * here, aborting construction.
     */
    AbstractAppConfiguration(Context applicationContext) throws Exception {
        // Bitwise test of the manifest debuggable flag; a debuggable build counts as test mode.
        testMode = (applicationContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;

        // Debuggable builds offer one extra language, appended to the shared static list.
        if (isTestMode()) {
            availableLanguages.add(Language.XX_DK);
        }

        resources = applicationContext.getResources();
        this.applicationContext = applicationContext;
        // The trimmed name is handed to every environment built below and returned by getName.
        name = resources.getString(R.string.name).trim();
        String[] environmentRootUrls;
        // Screenshot mode replaces the whole configured list with a single local environment.
        if (resources.getBoolean(R.bool.screenshotMode)) {
            environmentRootUrls = new String[] { "http://localhost:9997/restapi" };
        } else {
            environmentRootUrls = resources.getStringArray(R.array.environmentRootUrl);
        }
        String sdcMobileBankUrlPattern = resources.getString(R.string.sdcMobileBankUrlPattern);
        apiEnvironments = new LinkedHashMap<>();
        // A later root URL with the same protocol and host replaces the earlier environment under
        // that key, while the LinkedHashMap keeps the key at its first position.
        for (String environmentRootUrl : environmentRootUrls) {
            URL apiEnvironmentUrl = new URL(environmentRootUrl);
            String host = apiEnvironmentUrl.getHost();
            ApiServiceEnvironment environment;
            environment = new ApiServiceEnvironment(sdcMobileBankUrlPattern, environmentRootUrl, name);

            apiEnvironments.put(apiEnvironmentUrl.getProtocol() + "://" + host, environment);
        }

        possibleAppIds = resources.getStringArray(R.array.possibleAppIds) != null ?
            resources.getStringArray(R.array.possibleAppIds) :
            null;

        // Must run after the loop, since it looks up the stored key in apiEnvironments and falls
        // back to its first value.
        setCurrentApi();

        amountPreferences = new DefaultAmountPreferences();
    }

    private void setCurrentApi() {
        String currentApiEnvironmentName =
            PreferenceUtils.getString(PreferenceUtils.PreferenceKeys.environment, "test.mobil-banken.dk");
        currentEnvironment = apiEnvironments.get(currentApiEnvironmentName);
        if (currentEnvironment == null) {
            currentEnvironment = new ArrayList<>(apiEnvironments.values()).get(0);
        }

        // A non-empty override renames the selected environment object itself, which is the same
        // instance held in apiEnvironments, so the new name stays on that entry for later
        // selections too.
        String appIdOverwrite = PreferenceUtils.getString(PreferenceUtils.PreferenceKeys.appIdOverwrite, "");
        if (!TextUtils.isEmpty(appIdOverwrite)) {
            currentEnvironment.setName(appIdOverwrite);
        }

    }

    /**
     * Amounts hold an unscaled value plus a scale, so value 12345 with scale 2 becomes 123.45
     * before formatting, and the same value with scale 0 stays 12345. The number passes through a
     * double, then one trailing character is removed when it sorts above '9' in character order; a
     * trailing digit is always kept. A null amount yields an empty string.
     */
    private String formatAmount(Amount amount, NumberFormat formatter) {
        if (amount == null) {
            return "";
        }
        //Not all currencies have 100 digits behind the decimal point -> we may need to scale the value
        BigDecimal bigDecimal = new BigDecimal(amount.getValue()).scaleByPowerOfTen(amount.getScale() * -1);
        String formattedValue = formatter.format(bigDecimal.doubleValue());
        return formattedValue.charAt(formattedValue.length() - 1) > '9' ?
            formattedValue.substring(0, formattedValue.length() - 1) :
            formattedValue;
    }

    /**
     * The currency code is appended, after a space, only when formatAmountCurrency returns
     * something, that is, only for a currency other than the app's own.
     */
    private String formatAmount(Amount amount, CurrencyType currency, NumberFormat formatter) {
        String currencyString = formatAmountCurrency(currency);
        if (!TextUtils.isEmpty(currencyString)) {
            return formatAmount(amount, formatter) + " " + currencyString;
        }
        return formatAmount(amount, formatter);
    }

    /**
     * Formats the entered amount
     *
     * @param amount        Amount
     * @param showCurrency: Identify whether currency should be added
     * @return
     */
    @Override
    public String formatAmount(Amount amount, boolean showCurrency) {
        if (amount == null) {
            return "";
        } else if (showCurrency && amount.getCurrency() != null) {
            return formatAmount(amount, amount.getCurrency(), currencyFormatter);
        }

        return formatAmount(amount, currencyFormatter);
    }

    @Override
    public String formatAmountWithoutOre(Amount amount) {
        return formatAmount(amount, currencyWithoutDecimalsFormatter);
    }

    @Override
    public String formatAmountCurrency(CurrencyType currencyType) {
        String result = "";
        if (currencyType == null) {
            return result;
        }

        if (getCurrency() != currencyType) {
            result = currencyType.name();
        }

        return result;
    }

    @Override
    public String formatCreditCardNumber(String fullCardNumber) {
        if (fullCardNumber == null) {
            return null;
        } else if (fullCardNumber.length() != 16) {
            return fullCardNumber;
        } else {
            return fullCardNumber.substring(0, 4) + " " + fullCardNumber.substring(4, 8) + " " +
                fullCardNumber.substring(8, 12) + " " + fullCardNumber.substring(12);
        }
    }

    @Override
    public synchronized String formatAmount(BigDecimal amount, int decimals, int maxDecimals) {
        if (bigDecimalFormatter.getMinimumFractionDigits() != decimals) {
            bigDecimalFormatter.setMinimumFractionDigits(decimals);
        }
        if (bigDecimalFormatter.getMaximumFractionDigits() != maxDecimals) {
            bigDecimalFormatter.setMaximumFractionDigits(maxDecimals);
        }
        String result = bigDecimalFormatter.format(amount.doubleValue()).trim();
        return result.charAt(result.length() - 1) > '9' ? result.substring(0, result.length() - 1) : result;
    }

    @Override
    public String formatAmount(BigDecimal amount) {
        return formatAmount(amount, 2, 2);
    }

    @Override
    public String formatWeekday(Date date) {
        String day = weekdayFormatter.format(date);
        return day.substring(0, 1).toUpperCase() + day.substring(1);
    }

    @Override
    public String formatLongDate(Date date) {
        if (date == null) {
            return "";
        }
        return dateLongFormatter.format(date);
    }

    @Override
    public String formatDate(Long date) {
        if (date == null) {
            return "";
        }
        return formatDate(new Date(date));
    }

    @Override
    public String formatDate(Date date) {
        return (date == null) ? "" : getDateFormatter().format(date);
    }

    @Override
    public String formatDate(LocalDate localDate) {
        return (localDate == null) ? "" : getDateFormatter().format(localDate.toDate());
    }

    @Override
    public String formatTime(long time) {
        return formatTime(new Date(time));
    }

    @Override
    public String formatTime(Date date) {
        if (timeFormatter == null) {
            timeFormatter = android.text.format.DateFormat.getTimeFormat(applicationContext);
        }
        return timeFormatter.format(date);
    }

    @Override
    public String getApplicationName() {
        return applicationContext.getString(R.string.mobilebank_app_title);
    }

    @Override
    public String getVersionName() {
        String versionName;
        try {
            versionName =
                applicationContext.getPackageManager().getPackageInfo(applicationContext.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            versionName = "Unknown";
        }
        return versionName;
    }

    @Override
    public ApiServiceEnvironment getSelectedApiService() {
        return currentEnvironment;
    }

    @Override
    public String[] getEnvironments() {
        return apiEnvironments.keySet().toArray(new String[] {});
    }

    @Override
    public String[] getPossibleAppIds() {
        return possibleAppIds;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getBaseURL() {
        return currentEnvironment.rootUrl;
    }

    @Override
    public boolean isTestMode() {
        return testMode;
    }

    @Override
    public List<Language> getAvailableLanguages() {
        return availableLanguages;
    }

    @Override
    public SessionHandler createNewSessionHandler() {
        setCurrentApi();
        return new SessionHandler(currentEnvironment.getServiceBaseUrl());
    }

    @Override
    public Collection<CurrencyType> getDefaultCurrencies() {
        return Collections.emptyList();
    }

    @Override
    public void setLanguage(Language language) {
        //Set locale values
        currencyFormatter = language.getCurrencyFormatter();
        bigDecimalFormatter = language.getBigDecimalFormatter();
        currencyWithoutDecimalsFormatter = language.getCurrencyWithoutDecimalsFormatter();

        DateFormatSymbols symbols = new DateFormatSymbols(language.locale);
        // Weekday names come from the application rather than from the locale, while the other
        // symbols follow the locale.
        symbols.setWeekdays(MobilebankApplication.getWeekDays());

        weekdayFormatter = new SimpleDateFormat("EEEE", symbols);
        dateLongFormatter = DateFormat.getDateInstance(DateFormat.LONG, language.locale);
    }

    @Override
    public Language getLocaleByLanguage(String language) {
        for (Language lang : availableLanguages) {
            if (lang.locale.getLanguage().equals(language)) {
                return lang;
            }
        }
        return availableLanguages.get(0);
    }

    /**
     * A single stateless instance kept in a field and reused for every call, unlike most of the
     * state getters below, which build a new object each time.
     */
    private final AccountMovementActivity.DKState accountMovementDKState = new AccountMovementActivity.DKState() {
        @Override
        public Intent getGiroLauncherIntent(Context context) {
            return GiroActivity.getLauncherIntent(context);
        }

        @Override
        public Intent getGiroLauncherIntent(Context context, String accountId) {
            return GiroActivity.getLauncherIntent(context, accountId);
        }

        @Override
        public Intent getTransferLauncherIntent(Context context, AccountImpl account) {
            return TransferActivityNoWizard.getLauncherIntent(context, account);
        }
    };

    @Override
    public AccountMovementActivity.State getAccountMovementState() {
        return accountMovementDKState;
    }

    @Override
    public OutboxActivity.State getOutboxState() {
        return new OutboxActivity.DKState();
    }

    @Override
    public EPaymentActivity.State getEPaymentState() {
        return new EPaymentActivity.DKState();
    }

    @Override
    public AccountService.State getAccountServiceState() {
        return new AccountService.GenericState();
    }

    @Override
    public AbstractSignActivity.State getSignState() {
        return new AbstractSignActivity.DKState();
    }

    @Override
    public GiroActivity.State getGiroState() {
        return new GiroActivity.DKState();
    }

    @Override
    public AbstractDateFragment.State getWizardDateState() {
        return new AbstractDateFragment.DefaultState();
    }

    @Override
    public DepositContentDetailActivity.State getDepositContentDetailState() {
        return new DepositContentDetailActivity.DefaultState();
    }

    @Override
    public DepositContentActivity.State getDepositContentActivityState() {
        return new DepositContentActivity.DefaultState();
    }

    @Override
    public AmountPreferences getAmountPreferences() {
        return amountPreferences;
    }

    @Override
    public String getDefaultPaymentAccountId() {
        return getAgreementConfiguration().getDefaultPaymentAccountId();
    }

    @Override
    public String getPreferredAgreementEntityKey() {
        UserAndAgreement agreement = getPreferredAgreement();
        if (agreement == null) {
            return null;
        }
        AgreementEntityKey entityKey = agreement.getEntityKey();
        if (entityKey == null) {
            return null;
        }
        return entityKey.getKey();
    }

    @Override
    public String formatTelephoneNumber(String countryCode, String phoneNumber, PhoneNumberUtil.PhoneNumberFormat format) {
        try {
            String number;
            if (TextUtils.isEmpty(countryCode)) {
                phoneNumber = phoneNumber.replaceAll("^00*", "+");
                number = phoneNumber.replaceAll("[-()\\' 's]", "");
            } else {
                number = "+" + countryCode + phoneNumber.replaceAll("[-()\\' 's]", "");
            }
            if (!PhoneNumberUtil.getInstance()
                .isPossibleNumber(number, MobilebankConfiguration.getInstance().getCountryCode())) {
                return "";
            }

            Phonenumber.PhoneNumber parsedNumber =
                PhoneNumberUtil.getInstance().parse(number, MobilebankConfiguration.getInstance().getCountryCode());
            if (PhoneNumberUtil.getInstance().isValidNumber(parsedNumber)) {
                return PhoneNumberUtil.getInstance().format(parsedNumber, format).toString();
            }
        } catch (Exception e) {
            Log.w(TAG, "Error parsing number", e);
        }

        return "";
    }

    @Override
    public Set<Integer> specialTelephoneNumberLengthRequirements() {
        Set<Integer> requirements = new HashSet<Integer>();

        requirements.add(4);
        return requirements;
    }

    @Override
    public LoginActivity.State getLoginState() {
        return LoginState.DEFAULT;
    }

    @Override
    public LoginActivity.LoginSuccessState getLoginSuccessState() {
        return new LoginActivity.DefaultLoginSuccessState();
    }

    @Deprecated
    @Override
    public String formatAmount(long amount) {
        return formatAmount(new Amount(amount), false);
    }

    @Deprecated
    @Override
    public String formatAmount(long amount, String currency) {
        return formatAmount(new Amount(amount, CurrencyType.lookUp(currency)), true);
    }

    @Override
    public AbstractLaunchActivity.State getFirstLaunchState() {
        return new WelcomeLaunchActivity.DefaultState();
    }

    @Override
    public AgreementsActivity.State getSignupAgreementState() {
        return new AgreementsActivity.StateDefault();
    }

    @Override
    public LoginAutoFragment.State getAutoLoginAgreementState() {
        return new LoginAutoFragment.DefaultAutoLoginAgreementState();
    }

    @Override
    public Intent getSignupIntent(Context context) {
        return SignupActivityWeb.getLauncherIntent(MobilebankApplication.getMobilbankApplication());
    }

    @Override
    public SplashScreenActivity.State getSplashScreenState() {
        return new SplashScreenActivity.DefaultState();
    }

    @Override
    public Intent getDashBoardIntent(Context context, Intent intent) {
        return LoginActivity.getLaucherIntent(context, intent);
    }

    @Override
    public Intent getQuickEpaymentIntent(Context context, Account account, EFakturaModel eFakturaModel) {
        return QuickEpaymentActivity.getLauncherIntent(context, account, eFakturaModel);
    }

    @Override
    public Intent getQuickTransferIntent(Context context, Account fromAccount, Account toAccount) {
        return QuickTransferActivity.getLauncherIntent(context, fromAccount, toAccount);
    }

    /**
     * One reusable state object that chooses detail fragments and edit intents for outbox entries.
     */
    private final OutboxDetailsActivityDK.State outboxDetailsActivityStateDK =
        new OutboxDetailsActivityDK.State() {
            @Override
            public Fragment getOutboxDetailedFragment(OutboxListItem outboxListItem) {
                // A creditor resource of type ACCOUNT means a transfer and gets the transfer
                // fragment built from the whole list item; every other type gets the giro fragment
                // built from the payment alone.
                if (outboxListItem.getOutboxPayment()
                    .getCreditorResource()
                    .getPaymentResourceType()
                    .equals(PaymentResourceType.ACCOUNT)) {
                    return DKTransferFragment.newInstance(outboxListItem);
                }

                return GiroFragment.newInstance(outboxListItem.getOutboxPayment());
            }

            @Override
            public Intent getGiroEditActivityIntent(Context context, PaymentCard paymentCard,
                                                    Enum<?> page) {
                GiroPage giroPage;
                // The page arrives as any enum; only a GiroPage is honoured, and any other value,
                // including null, starts editing at SENDER_ACCOUNT.
                if (page instanceof GiroPage) {
                    giroPage = (GiroPage) page;
                } else {
                    giroPage = GiroPage.SENDER_ACCOUNT;
                }
                return GiroEditActivity.newInstance(context, paymentCard, giroPage, EditMode.Edit);
            }

            @Override
            public Intent getTransferEditActivityIntent(Context context, PaymentTransfer paymentTransfer,
                                                        Enum<?> page) {
                Page transferPage;
                // Same fallback as the giro case, with the transfer wizard built from a view model
                // of the stored transfer.
                if (page instanceof Page) {
                    transferPage = (Page) page;
                } else {
                    transferPage = Page.SENDER_ACCOUNT;
                }
                return TransferWizardActivityDK.getLauncherIntent(context,
                    TransferViewModel.getTransferViewModel(paymentTransfer), transferPage);
            }
        };

    @Override
    public OutboxDetailsActivityDK.State getOutboxDetailState() {
        return outboxDetailsActivityStateDK;
    }

    @Override
    public AbstractKidOutboxFragment getKidOutboxFragment(OutboxPaymentListItem outboxItem) {
        return PaymentFragment.newInstance(outboxItem);
    }

    @Override
    public Intent getPaymentEditActivity(Context context, OutboxDetailsPaymentCard outboxDetailsPaymentCard, Enum<?> page) {
        PaymentEditActivity.Page paymentEditPage;
        if (page instanceof PaymentEditActivity.Page) {
            paymentEditPage = (PaymentEditActivity.Page) page;
        } else {
            paymentEditPage = PaymentEditActivity.Page.SENDER_ACCOUNT;
        }
        return PaymentEditActivity.getLauncherIntent(context, outboxDetailsPaymentCard, paymentEditPage);
    }

    @Override
    public boolean showFeatureIntroduction() {
        return !PreferenceUtils.getBoolean(PreferenceUtils.PreferenceKeys.messageServiceFeatureIntroductionShown,
            false);
    }

    @Override
    public UserAndAgreement getPreferredAgreement() {
        MobilebankApplication app = MobilebankApplication.getMobilbankApplication();
        UserAndAgreement preferredAgreement;
        SessionHandler sessionHandler = AbstractService.getSessionHandler();
        if (!MobilebankApplication.isLoggedIn()) {
            return UserAndAgreement.NULL_AGREEMENT;
        } else if (AbstractService.getSessionHandler().getAttribute(SessionKey.PREFERRED_AGREEMENT) != null) {
            return (UserAndAgreement) sessionHandler.getAttribute(SessionKey.PREFERRED_AGREEMENT);
        }
        UserAndAgreement[] userAndAgreements = (UserAndAgreement[]) sessionHandler.getAttribute(SessionKey.AGREEMENTS);

        String username =
            PreferenceUtils.getMobilbankPreferences().getString(PreferenceUtils.PreferenceKeys.username.name(), null);
        String entityKey = null;
        // The stored entity key is consulted only when a username has been remembered, so with no
        // username the stored-key match is skipped.
        if (username != null) {
            entityKey =
                PreferenceUtils.getMobilbankPreferences()
                    .getString(PreferenceUtils.PreferenceKeys.agreementEntityKey.name(), null);
        }
        if (entityKey != null && userAndAgreements != null) {
            for (UserAndAgreement candidateAgreement : userAndAgreements) {
                if (entityKey.equals(candidateAgreement.getEntityKey().getKey())) {
                    // A match is handed to the application together with its key and returned
                    // straight away, without reaching the session write at the end of this method.
                    app.setPreferredAgreement(candidateAgreement, entityKey);
                    return candidateAgreement;
                }
            }
        }

        //In case there is only one agreement - use this as the preferred
        if (userAndAgreements != null && userAndAgreements.length == 1) {
            preferredAgreement = userAndAgreements[0];
        } else {
            preferredAgreement = null;
        }
        sessionHandler.setAttribute(SessionKey.PREFERRED_AGREEMENT, preferredAgreement);
        return preferredAgreement;
    }

    @Override
    public WidgetServiceConfigurationModel getOperationalStatusWidgetConfiguration() {
        SessionHandler sessionHandler = AbstractService.getSessionHandler();
        WidgetServiceConfigurationModel operationalStatusWidgetConfiguration =
            (WidgetServiceConfigurationModel) sessionHandler.getAttribute(SessionKey.OPERATIONAL_STATUS_WIDGET_CONFIGURATION);
        if (operationalStatusWidgetConfiguration == null) {
            operationalStatusWidgetConfiguration = WidgetServiceConfigurationModel.NULL_CONFIGURATION;
        }
        return operationalStatusWidgetConfiguration;
    }

    @Override
    public AgreementConfiguration getAgreementConfiguration() {
        SessionHandler sessionHandler = AbstractService.getSessionHandler();
        AgreementConfiguration agreementConfiguration =
            (AgreementConfiguration) sessionHandler.getAttribute(SessionKey.AGREEMENT_CONFIGURATION);
        if (agreementConfiguration == null) {
            agreementConfiguration = AgreementConfiguration.NULL_CONFIGURATION;
        }
        return agreementConfiguration;
    }

    @Override
    public ServiceConfiguration getServiceConfiguration() {
        return getAgreementConfiguration().getServiceConfiguration();
    }

    @Override
    public Amount getMaxPaymentAmount() {
        return getAgreementConfiguration().getPaymentProfile().getMaxPaymentAmount();
    }

    @Override
    public boolean isSharedAgreementsAccount() {
        UserAndAgreement[] userAndAgreements = MobilebankApplication.getMobilbankApplication().getAgreements();
        return userAndAgreements != null &&
            userAndAgreements.length > 1 &&
            getAgreementConfiguration() != null &&
            getServiceConfiguration().isSharedAgreementAccounts() &&
            shouldLoadSharedAgreementAccounts();
    }

    @Override
    public boolean isSpendingOverviewServiceConfigurationEnabled() {
        return getServiceConfiguration().isSpendingOverview();
    }

    @Override
    public boolean isSpendingOverviewEnabled() {
        return isSpendingOverviewServiceConfigurationEnabled() &&
            AbstractService.getSessionHandler().hasUserEnabledSpendingOverview();
    }

    /**
     * Takes the user name from the first agreement, so the application must hold at least one
     * agreement.
     */
    public String getAgreementUserName() {
        UserAndAgreement[] userAndAgreements = MobilebankApplication.getMobilbankApplication().getAgreements();
        return userAndAgreements[0].getUserName();
    }

    /**
     * For a logged-out user the null agreement is returned by getPreferredAgreement, so its first
     * name is what comes back.
     */
    public String getFirstNameOfPreferredAgreement() {
        UserAndAgreement userAndAgreement = getPreferredAgreement();
        if (userAndAgreement == null) {
            return null;
        }
        return userAndAgreement.getFirstName();
    }

    @Override
    public RegularTransferFormActivity.State getRegularTransferFormState() {
        return new RegularTransferFormActivity.DKState();
    }

    @Override
    public BetalingsserviceFormActivity.State getBetalingsserviceFormState() {
        return new BetalingsserviceFormActivity.DKState();
    }

    @Override
    public AvtaleGiroFormActivity.State getAvtaleGiroFormState() {
        return new AvtaleGiroFormActivity.NOState();
    }

    @Override
    public EinvoiceFormActivity.State getEinvoiceFormState() {
        return new EinvoiceFormActivity.NOState();
    }

    @Override
    public String getStartLanguage() {
        return Locale.getDefault().getLanguage();
    }

    @Override
    public AbstractWidget getWidget(DomainWidget domainWidget) {
        AbstractWidget widget = null;
        switch (domainWidget.getType()) {
            case FINDUS:
                widget = new FindusWidget(domainWidget.getId(), !domainWidget.isCollapsed(),
                    domainWidget.getArguments());
                break;
            case MESSAGE_THREAD:
                widget =
                    new MessageThreadWidget(domainWidget.getId(), !domainWidget.isCollapsed(),
                        domainWidget.getArguments());
                break;
            case BLOCK_CARD:
                widget = new BlockCardWidget(domainWidget.getId(), !domainWidget.isCollapsed(),
                    domainWidget.getArguments());
                break;
            case ACCOUNT_LIST:
                widget = new AccountListWidget(domainWidget.getId(), !domainWidget.isCollapsed(),
                    domainWidget.getArguments());
                break;
            case PAYMENT_AGREEMENTS:
                widget = new PaymentAgreementWidget(domainWidget.getId(), !domainWidget.isCollapsed(),
                    domainWidget.getArguments());
                break;
            case SNAPCASH:
                return getSnapCashWidget(domainWidget);
            case OUTBOX:
                widget = new OutboxWidget(domainWidget.getId(), !domainWidget.isCollapsed(),
                    domainWidget.getArguments());
                break;
            case ORDERS:
                widget = new OrdersWidget(domainWidget.getId(), !domainWidget.isCollapsed(),
                    domainWidget.getArguments());
                break;
            case MARKETS:
                widget = new MarketsWidget(domainWidget.getId(), !domainWidget.isCollapsed(),
                    domainWidget.getArguments());
                break;
            case SECURITY_SEARCH:
                widget = new SearchWidget(domainWidget.getId(), !domainWidget.isCollapsed(),
                    domainWidget.getArguments());
                break;
            case SECURITY_TRADE:
                widget = new TradeWidget(domainWidget.getId(), !domainWidget.isCollapsed(),
                    domainWidget.getArguments());
                break;
            case SECURITY_FAV_LIST:
                widget = new FavoritesWidget(domainWidget.getId(), !domainWidget.isCollapsed(),
                    domainWidget.getArguments());
                break;
            case NEW_TRANSACTION_LIST:
                widget = new CreateTransactionListWidget(domainWidget.getId(), !domainWidget.isCollapsed(),
                    domainWidget.getArguments());
                break;
            case EPAYMENT:
                return getEpaymentWidget(domainWidget);
            case CURRENCY:
                widget = new CurrencyWidget(domainWidget.getId(), !domainWidget.isCollapsed(),
                    domainWidget.getArguments());
                break;
            case PAYMENT:
                widget = new PaymentWidget(domainWidget.getId(), !domainWidget.isCollapsed(),
                    domainWidget.getArguments());
                break;
            case VIDEO_MEETING:
                widget = new VideoMeetingWidget(domainWidget.getId(), !domainWidget.isCollapsed(),
                    domainWidget.getArguments());
                break;
            case ACCOUNT_TRANSACTION:
                widget = new AccountTransactionListWidget(domainWidget.getId(),
                    !domainWidget.isCollapsed(), domainWidget.getArguments());
                break;
            case SPENDING_OVERVIEW:
                widget = new SpendingOverviewWidget(domainWidget.getId(), !domainWidget.isCollapsed(),
                    domainWidget.getArguments());
                break;
            case CUSTODIES:
                widget = getCustodyWidget(domainWidget);
                break;
            case TOTALKREDIT:
                return getTotalkreditWidget(domainWidget);
            case MESSAGE_SERVICE:
                widget =
                    new MessageServiceWidget(domainWidget.getId(), !domainWidget.isCollapsed(),
                        domainWidget.getArguments());
                break;
            case CUSTOM_WEBVIEW_LAANOGSPAR:
                widget = new LaanOgSparWebWidget(domainWidget.getId(), !domainWidget.isCollapsed(), domainWidget.getArguments());
                break;
            case CUSTOM_WEBVIEW:
                widget = new CustomWebWidget(domainWidget.getId(), !domainWidget.isCollapsed(), domainWidget.getArguments());
                break;
            case WALLET:
                widget = new WalletWidget(domainWidget.getId(), !domainWidget.isCollapsed(), domainWidget.getArguments());
                break;
        }
        // Types without a case, and a null custody widget, leave widget null; this is logged and
        // null is returned to the caller.
        if (widget == null) {
            Log.e(TAG, "Widget type not found: " + domainWidget.getType());
        }
        return widget;
    }

    @Override
    public Intent getLoginForResultIntent(Context context) {
        Intent launcherIntent = new Intent(LoginActivity.ACTION_LOGIN_FOR_RESULT);
        launcherIntent = LoginActivity.getLaucherIntent(context, launcherIntent);
        return launcherIntent;
    }

    @Override
    public String getUserAndAgreementIdentifier() {
        UserAndAgreement preferredAgreement =
            (UserAndAgreement) AbstractService.getSessionHandler().getAttribute(SessionKey.PREFERRED_AGREEMENT);
        return (preferredAgreement != null && preferredAgreement.getEntityKey() != null) ?
            preferredAgreement.getEntityKey().getKey() :
            null;
    }

    @Override
    public Intent getSelectAgreementIntent(Context context, boolean isWizard) {
        return AgreementsActivity.getLauncherIntent(context, isWizard);
    }

    @Override
    public AccountListWidget.State getAccountListWidgetState() {
        return new AccountListWidget.DefaultState();
    }

    @Override
    public SpendingOverviewService.State getSpendingOverviewServiceState() {
        return new SpendingOverviewService.GenericState();
    }

    @Override
    public Intent getAccountMovementIntent(Context context, AccountImpl accountImpl,
                                           int positionViewedAccounts) {
        return AccountMovementActivity.getLauncherIntent(context, accountImpl.getId(),
            positionViewedAccounts, false);
    }

    @Override
    public Intent getAccountMovementIntent(Context context, String id) {
        // A position of -1 is passed when only the account id is known.
        int positionViewedAccounts = -1;
        return AccountMovementActivity.getLauncherIntent(context, id, positionViewedAccounts, false);
    }

    @Override
    public Intent getPSD2SigningIntent(Context context, String userName, String userId) {
        return PSD2PaymentActivity.getLauncherIntent(context, userName, userId);
    }

    @Override
    public Intent getPSD2AuthenticationIntent(Context context, String userName, String userId) {
        return PSD2AuthenticationActivity.getLauncherIntent(context, userName, userId);
    }

    @Override
    public Intent getSettingsIntent(Context context, String fromSection) {
        return SettingsActivity.getLauncherIntent(context, fromSection);
    }

    @Override
    public boolean isOpenSettingsEnabled() {
        return MobilebankApplication.isLoggedIn() &&
            dk.daldelia.android.fingerprint.FingerprintKeystoreManager.isFlagEnableFingerprintLogin();
    }

    @Override
    public boolean isPromptEnableFingerprintLogin() {
        return MobilebankApplication.isLoggedIn() &&
            dk.daldelia.android.fingerprint.FingerprintKeystoreManager.promptEnableFingerprint();
    }

    @Override
    public void setFlagUserPromptedForFingerprintLoginOnFirstLaunch() {
        dk.daldelia.android.fingerprint.FingerprintKeystoreManager.setFlagUserPromptedForEnableFingerprintLoginOnFirstLaunch();
    }

    @Override
    public DefaultEPaymentEditDetailsActivity.State getPaymentEditDetailState() {
        return new DefaultEPaymentEditDetailsActivity.DKState();
    }

    @Override
    public AbstractAccountMovementListFragment.State getAbstractAccountMovementListFragmentState() {
        return new AbstractAccountMovementListFragment.DefaultState();
    }

    @Override
    public PaymentAgreementWidget.State getPaymentAgreementState() {
        return new PaymentAgreementWidget.DKState();
    }

    @Override
    public Intent getNextLauncherIntent(Context context, String uri, String effectiveCardID, String token) {
        return LoginActivity.getLaucherIntent(context, getDefaultIntent(context), uri, effectiveCardID, token);
    }

    /**
     * The constant flags from here on are defaults for every variant, to be overridden where a
     * variant differs.
     */
    @Override
    public boolean isBusinessApp() {
        return false;
    }

    @Override
    public boolean isDisplayOverlayEnabled() {
        return true;
    }

    @Override
    public boolean shouldLoadSharedAgreementAccounts() {
        return false;
    }

    @Override
    public boolean useAppIconInActionBar() {
        return true;
    }

    @Override
    public boolean showOnlyPortrait() {
        return true;
    }

    @Override
    public boolean useMobileFavorites() {
        return true;
    }

    @Override
    public boolean enableCurrencyFragment() {
        return false;
    }

    @Override
    public boolean showCustomerInformationInSettings() {
        return false;
    }

    public boolean enableSnapCashRequestMoney() {
        return true;
    }

    /**
     * Supplies the pattern used by all formatDate overloads.
     */
    protected abstract DateFormat getDateFormatter();

    @Override
    public boolean formatTypePaymentCard() {
        return false;
    }

    @Override
    public String getDateSeparator() {
        return "-";
    }

    @Override
    public Intent getBisaIntent() {
        return null;
    }

    @Override
    public String getDETACTCookieName() {
        return COOKIE_NAME_M_ID;
    }

    @Override
    public String[] getEikaEnvironments() {
        return new String[0];
    }

    @Override
    public int getSecurityModel() {
        return 0;
    }

    @Override
    public EinvoiceMasterFormActivity.State getEinvoiceMasterFormState() {
        return new EinvoiceMasterFormActivity.NOState();
    }

    @Override
    public NewAvtaleGiroFormActivity.State getNewAvtaleGiroFormState() {
        return new NewAvtaleGiroFormActivity.NOState();
    }

    /**
     * The four widget hooks are called from getWidget for TOTALKREDIT, EPAYMENT, SNAPCASH and
     * CUSTODIES.
     */
    abstract AbstractWidget getTotalkreditWidget(DomainWidget domainWidget);

    abstract AbstractWidget getEpaymentWidget(DomainWidget domainWidget);

    abstract AbstractWidget getSnapCashWidget(DomainWidget domainWidget);

    abstract AbstractWidget getCustodyWidget(DomainWidget domainWidget);
}
