/*
 * Supplies the Faroe Islands settings that the shared configuration base asks for: DKK as home
 * currency, EUR as default converter target, Faroese and English as languages, a day-month-year
 * date format, Faroese start language, and the FO variants of the block-card, login and dashboard
 * states alongside the DK variants of the transfer, e-payment and regular-transfer states. Most
 * methods return a constant or a new state object per call, while the account formatter and
 * dashboard state are built once per instance and reused. The widget factories build widgets from
 * a DomainWidget's id, arguments and an expanded flag that is the inverse of its collapsed flag,
 * and the Totalkredit and Snap cash factories return null. getDefaultIntent picks the start screen
 * from accessibility and a stored preference without writing it.
 */
package dk.daldelia.mobilebank.configuration;

import android.content.Context;
import android.content.Intent;
import android.view.accessibility.AccessibilityManager;

import dk.daldelia.android.MobilebankConfiguration;
import dk.daldelia.android.PreferenceUtils;
import dk.daldelia.android.configuration.AccountIdFormatter;
import dk.daldelia.android.configuration.DanishAccountIdFormatter;
import dk.daldelia.android.configuration.Language;
import dk.daldelia.android.dashboard.AccessibilityActivity;
import dk.daldelia.android.dashboard.DashboardActivity;
import dk.daldelia.android.dashboard.model.DomainWidget;
import dk.daldelia.android.dashboard.service.DashboardDomainState;
import dk.daldelia.android.dashboard.service.DashboardDomainStateFO;
import dk.daldelia.android.investment.widgets.CustodyWidget;
import dk.daldelia.android.login.login.LoginActivity;
import dk.daldelia.android.login.login.LoginState;
import dk.daldelia.android.model.enumeration.CurrencyType;
import dk.daldelia.android.payment.epayment.DKEpaymentWidget;
import dk.daldelia.android.payment.epayment.EPaymentActivity;
import dk.daldelia.android.payment.giro.GiroActivity;
import dk.daldelia.android.paymentagreement.regulartransfer.RegularTransferFormActivity;
import dk.daldelia.android.transfer.TransferActivity;
import dk.daldelia.android.transfer.TransferActivityNoWizard;
import dk.daldelia.android.wallet.blockcard.BlockCardState;
import dk.daldelia.android.widget.AbstractWidget;
import dk.daldelia.mobilebank.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Locale;

public class FaroeIslandsBaseConfiguration extends AbstractAppConfiguration {
    /**
     * Static, so every instance shares one formatter; the pattern gives two-digit day, two-digit
     * month and four-digit year joined by dashes.
     */
    private static DateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");
    /**
     * Account ids are formatted with the Danish formatter, while the dashboard state is the FO
     * one; both are built once per configuration.
     */
    private final AccountIdFormatter accountFormatter = new DanishAccountIdFormatter();
    private final DashboardDomainState dashboardDomainState = new DashboardDomainStateFO();


    static {
        // Runs once when the class is initialized and replaces the inherited static
        // availableLanguages list; Faroese is added first, so it heads the list.
        availableLanguages = new ArrayList<Language>();
        availableLanguages.add(Language.FO_FO);
        availableLanguages.add(Language.EN_GB);
    }

    /**
     * Any exception from the base constructor propagates to the caller, which wraps it.
     */
    public FaroeIslandsBaseConfiguration(Context context) throws Exception {
        super(context);
    }

    @Override
    public String getCountryCode() {
        return MobilebankConfiguration.CountryCode.FO.name();
    }

    @Override
    public Intent getDefaultIntent(Context context) {
        // The accessibility screen is chosen when touch exploration is on or the simple menu
        // preference is set; unlike the Danish configuration, nothing is stored, so turning touch
        // exploration off returns the next launch to the dashboard unless the preference was set
        // elsewhere.
        AccessibilityManager accessibilityManager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        final boolean isTouchExploration = accessibilityManager.isTouchExplorationEnabled();
        boolean simpleMenuEnabled = PreferenceUtils.getBoolean(PreferenceUtils.PreferenceKeys.simpleMenuEnabled, false);
        if (isTouchExploration || simpleMenuEnabled) {
            return AccessibilityActivity.getLauncherIntent(context, true);
        } else {
            return DashboardActivity.getLauncherIntent(context, true);
        }
    }

    @Override
    public EPaymentActivity.State getEPaymentState() {
        return new EPaymentActivity.DKState();
    }

    @Override
    public CurrencyType getDefaultToCurrencyConverterCountryCode() {
        return CurrencyType.EUR;
    }

    @Override
    public CurrencyType getCurrency() {
        return CurrencyType.DKK;
    }

    @Override
    public Collection<CurrencyType> getDefaultCurrencies() {
        // Arrays.asList gives a fixed-size list, so callers cannot add or remove currencies from
        // it.
        return Arrays.asList(CurrencyType.SEK, CurrencyType.NOK, CurrencyType.USD);
    }

    @Override
    public AccountIdFormatter getAccountIdFormatter() {
        return accountFormatter;
    }

    @Override
    public TransferActivity.State getTransferState() {
        return new TransferActivity.DKState();
    }

    @Override
    public TransferActivityNoWizard.State getTransferNoWizardState() {
        return new TransferActivityNoWizard.DKState();
    }

    @Override
    protected DateFormat getDateFormatter() {
        return dateFormat;
    }

    @Override
    public BlockCardState getBlockCardState() {
        // Block-card uses the FO state even though transfers and e-payments use DK states.
        return new BlockCardState.FOState();
    }

    @Override
    public RegularTransferFormActivity.State getRegularTransferFormState() {
        // Overrides the regular-transfer form state with the DK variant.
        return new RegularTransferFormActivity.DKState();
    }

    @Override
    public String getStartLanguage() {
        // With the screenshotMode resource flag set, the start language follows the device locale;
        // otherwise it is always Faroese, whatever the device language.
        if(resources.getBoolean(R.bool.screenshotMode)) {
            return Locale.getDefault().getLanguage();
        } else {
            return Language.FO_FO.toString();
        }
    }

    @Override
    public Intent getTransferIntent(Context context) {
        // Transfers open the no-wizard screen rather than the wizard one.
        return TransferActivityNoWizard.getLauncherIntent(context, null);
    }

    @Override
    public Intent getPaymentIntent(Context context) {
        return GiroActivity.getLauncherIntent(context);
    }

    @Override
    AbstractWidget getEpaymentWidget(DomainWidget domainWidget) {
        return new DKEpaymentWidget(domainWidget.getId(), !domainWidget.isCollapsed(), domainWidget.getArguments());
    }

    @Override
    AbstractWidget getCustodyWidget(DomainWidget domainWidget) {
        return new CustodyWidget(domainWidget.getId(), !domainWidget.isCollapsed(), domainWidget.getArguments());
    }

    @Override
    public DashboardDomainState getDashboardDomainState() {
        return dashboardDomainState;
    }

    @Override
    public LoginActivity.State getLoginState() {
        // Returns the shared LoginState.FO constant, not a new object.
        return LoginState.FO;
    }

    @Override
    public String getMsisdnCountryCode() {
        // Dialling code without a leading plus or zeros.
        return "298";
    }

    @Override
    public boolean useMobileFavorites() {
        return false;
    }

    @Override
    public int getOwnMessageMaxLength() {
        return 20;
    }

    @Override
    public Intent getPaymentNoIntent(Context context, String accountId) {
        // There is no payment-number screen here, so callers get null and must handle it.
        return null;
    }

    @Override
    public int getPaymentTitleResourceId() {
        return R.string.giro_title;
    }

    @Override
    public int getSSNLenght() {
        return 34;
    }

    @Override
    AbstractWidget getSnapCashWidget(DomainWidget domainWidget) {
        // No Snap cash widget or intent exists here; both methods return null.
        return null;
    }

    @Override
    public Intent getSnapcashIntent(Context context, String accountId) {
        return null;
    }

    @Override
    AbstractWidget getTotalkreditWidget(DomainWidget domainWidget) {
        // Unlike the Danish configuration, no Totalkredit widget is built; callers receive null.
        return null;
    }

    @Override
    public int getTransferTitleResourceId() {
        return R.string.transfer_title;
    }

    @Override
    public boolean showCustomerInformationInSettings() {
        // Turns on the customer information entry in settings for this country.
        return true;
    }
}
