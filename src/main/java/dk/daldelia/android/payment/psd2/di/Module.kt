/*
 * Koin module that registers factories for the PSD2 authentication and payment view models, each
 * built with a no-argument constructor.
 */
package dk.daldelia.android.payment.psd2.di

import dk.daldelia.android.payment.psd2.Psd2AuthenticationViewModel
import dk.daldelia.android.payment.psd2.Psd2PaymentViewModel
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

/**
 * Module containing ViewModels for psd2
 */
object Module {
    val module = module {
    viewModel {
        Psd2AuthenticationViewModel()
    }
    viewModel {
        Psd2PaymentViewModel()
    }
}
}
