/*
 * Sets up the mobile bank app at process start. onCreate runs the base setup, starts Koin with the
 * app module, then gives one MobilebankAppConfiguration instance to each feature's configuration
 * provider. createBankConfiguration initializes that configuration with this application and
 * returns its instance.
 */
package dk.daldelia.mobilebank

import com.splunk.mint.Mint

import dk.daldelia.android.CoreConfigurationProvider
import dk.daldelia.android.MobilebankApplication
import dk.daldelia.android.account.AccountConfigurationProvider
import dk.daldelia.android.accounttransaction.AccountTransactionConfigurationProvider
import dk.daldelia.android.dashboard.DashboardConfigurationProvider
import dk.daldelia.android.deposit.DepositConfigurationProvider
import dk.daldelia.android.investment.InvestmentConfigurationProvider
import dk.daldelia.android.login.LoginConfigurationProvider
import dk.daldelia.android.payment.PaymentConfigurationProvider
import dk.daldelia.android.paymentagreement.PaymentAgreementsConfigurationProvider
import dk.daldelia.android.sharedpayment.SharedPaymentConfigurationProvider
import dk.daldelia.android.transfer.TransferConfigurationProvider
import dk.daldelia.android.wallet.WalletConfigurationProvider
import dk.daldelia.android.wallet.blockcard.BlockcardConfigurationProvider
import dk.daldelia.mobilebank.configuration.AbstractAppConfiguration
import dk.daldelia.mobilebank.configuration.MobilebankAppConfiguration
import dk.daldelia.mobilebank.di.Module

import org.koin.core.context.startKoin

/**
 * Application class for the mobile bank
 */
class BankApplication : MobilebankApplication() {

    override fun onCreate() {
        super.onCreate()

        // Crash reporting is only started when a collector token is set
        if ("".isNotBlank()) {
            Mint.initAndStartSessionHEC(this, "http://203.0.113.83:8088/services/collector/raw", "")
        }

        // Koin starts before any provider is configured, with Module.module, which declares no
        // definitions of its own. startKoin throws if a Koin context is already running, so this
        // block must run only once per process.
        startKoin {
            modules(Module.module)
        }
        // This one instance goes to every provider below, so all features read the same
        // configuration object. A feature whose provider is not listed here gets nothing from this
        // method.
        val mobilebankConfig = MobilebankAppConfiguration.getInstance()

        CoreConfigurationProvider.setCoreConfiguration(mobilebankConfig)
        PaymentConfigurationProvider.setupPaymentConfiguration(mobilebankConfig)
        TransferConfigurationProvider.setTransferConfiguration(mobilebankConfig)
        LoginConfigurationProvider.setLoginConfiguration(mobilebankConfig)
        DepositConfigurationProvider.setDepositConfiguration(mobilebankConfig)
        SharedPaymentConfigurationProvider.setSharedPaymentConfiguration(mobilebankConfig)
        AccountTransactionConfigurationProvider.setAccountConfiguration(mobilebankConfig)
        AccountConfigurationProvider.setAccountConfiguration(mobilebankConfig)
        BlockcardConfigurationProvider.setBlockcardConfiguration(mobilebankConfig)
        DashboardConfigurationProvider.setDashboardConfiguration(mobilebankConfig)
        PaymentAgreementsConfigurationProvider.setPaymentAgreementsConfiguration(mobilebankConfig)
        InvestmentConfigurationProvider.setInvestmentConfiguration(mobilebankConfig)
        WalletConfigurationProvider.setupWalletConfiguration(mobilebankConfig)

    }

    /**
     * initialize is called with this application before getInstance, so the returned instance is
     * set up with this context. Each call runs initialize again before returning.
     */
    override fun createBankConfiguration(): AbstractAppConfiguration {
        MobilebankAppConfiguration.initialize(this)
        return MobilebankAppConfiguration.getInstance()
    }
}
