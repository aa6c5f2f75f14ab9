/*
 * Holds the WalletConfiguration for the wallet feature and loads its Koin module;
 * setupWalletConfiguration must run before walletConfiguration is read, or the lateinit access
 * throws.
 */
package dk.daldelia.android.wallet

import dk.daldelia.android.wallet.di.Module
import org.koin.core.context.loadKoinModules

object WalletConfigurationProvider {
    @JvmStatic
    lateinit var walletConfiguration: WalletConfiguration
        private set

    @JvmStatic
    fun setupWalletConfiguration(walletConfiguration: WalletConfiguration) {
        this.walletConfiguration = walletConfiguration
        loadKoinModules(Module.module)
    }
}
