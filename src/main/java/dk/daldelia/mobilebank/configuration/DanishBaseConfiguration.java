/*
 * Supplies the Denmark settings that the shared configuration base asks for: DKK as home currency,
 * EUR as default converter target, English and Danish as languages, a day-month-year date format,
 * and the Danish variants of the transfer, e-payment, block-card, login and dashboard states. Most
 * methods return a constant or a new state object on each call, while the account formatter and
 * dashboard state are built once per instance and handed back every time. The widget factories
 * turn a DomainWidget into a concrete widget from its id, its arguments and an expanded flag that
 * is the inverse of its collapsed flag. getDefaultIntent picks the start screen from accessibility
 * and a stored preference, and may write that preference.
 */
package dk.daldelia.mobilebank.configuration;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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
import dk.daldelia.android.dashboard.service.DashboardDomainStateDK;
import dk.daldelia.android.investment.widgets.CustodyWidget;
import dk.daldelia.android.login.login.LoginActivity;
import dk.daldelia.android.login.login.LoginState;
import dk.daldelia.android.model.enumeration.CurrencyType;
import dk.daldelia.android.payment.epayment.DKEpaymentWidget;
import dk.daldelia.android.payment.epayment.EPaymentActivity;
import dk.daldelia.android.payment.giro.GiroActivity;
import dk.daldelia.android.totalkredit.TotalkreditWidget;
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

public class DanishBaseConfiguration extends AbstractAppConfiguration {
    /**
     * Static, so every instance shares one formatter; the pattern gives two-digit day, two-digit
     * month and four-digit year joined by dashes.
     */
    private static DateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");
    /**
     * Created once per configuration, so getAccountIdFormatter and getDashboardDomainState return
     * the same objects on every call.
     */
    private final AccountIdFormatter accountFormatter = new DanishAccountIdFormatter();
    private final DashboardDomainState dashboardDomainState = new DashboardDomainStateDK();


    static {
        // Runs once when the class is initialized and replaces the inherited static
        // availableLanguages list; the order of the adds is the list order, English first.
        availableLanguages = new ArrayList<Language>();
        availableLanguages.add(Language.EN_GB);
        availableLanguages.add(Language.DA_DK);
    }

    /**
     * Any exception from the base constructor propagates to the caller, which wraps it.
     */
    public DanishBaseConfiguration(Context context) throws Exception {
        super(context);
    }


    @Override
    public CurrencyType getDefaultToCurrencyConverterCountryCode() {
        return CurrencyType.EUR;
    }

    @Override
    public String getCountryCode() {
        return MobilebankConfiguration.CountryCode.DK.name();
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
    protected DateFormat getDateFormatter() {
        return dateFormat;
    }

    @Override
    public Intent getDefaultIntent(Context context) {
        // The accessibility screen is chosen when touch exploration is on or the simple menu
        // preference is set; otherwise the dashboard is chosen.
        AccessibilityManager accessibilityManager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        final boolean isTouchExploration = accessibilityManager.isTouchExplorationEnabled();
        boolean simpleMenuEnabled = PreferenceUtils.getBoolean(PreferenceUtils.PreferenceKeys.simpleMenuEnabled, false);
        // When touch exploration is on but the preference is still false, true is stored, so the
        // simple menu stays on later: a first launch with exploration on writes true, and a later
        // launch with exploration off still reads true and returns the accessibility intent.
        if (isTouchExploration && !simpleMenuEnabled) {
            PreferenceUtils.editPreferences(new PreferenceUtils.PreferenceEditor() {
                @Override
                public void edit(SharedPreferences.Editor sharedPreferenceEditor) {
                    // isTouchExploration is always true inside this branch, so this stores true;
                    // it must be final to be read in the anonymous class.
                    sharedPreferenceEditor.putBoolean(PreferenceUtils.PreferenceKeys.simpleMenuEnabled.name(), isTouchExploration);
                }
            });
        }
        // The local simpleMenuEnabled is not refreshed after the write, which is why touch
        // exploration is checked again here.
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
    AbstractWidget getTotalkreditWidget(final DomainWidget domainWidget) {
        // The widget starts expanded exactly when the domain widget is not collapsed; the
        // e-payment and custody factories follow the same rule.
        return new TotalkreditWidget(domainWidget.getId(), !domainWidget.isCollapsed(), domainWidget.getArguments());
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
    public BlockCardState getBlockCardState() {
        return new BlockCardState.DKState();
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
        // Returns the shared LoginState.DK constant, not a new object.
        return LoginState.DK;
    }

    @Override
    public String getMsisdnCountryCode() {
        // Dialling code without a leading plus or zeros.
        return "45";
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
        // There is no payment-number screen for this country, so callers get null and must handle
        // it.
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
    public int getTransferTitleResourceId() {
        return R.string.transfer_title;
    }
}
