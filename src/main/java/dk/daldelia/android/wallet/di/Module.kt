/*
 * Registers a Koin module whose viewModel factory supplies a new AddToWalletViewModel.
 */
package dk.daldelia.android.wallet.di

import dk.daldelia.android.wallet.addtowallet.AddToWalletViewModel
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

object Module {
    val module = module {
        viewModel { AddToWalletViewModel() }
    }
}
