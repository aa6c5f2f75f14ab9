package dk.daldelia.mobilebank.di

import org.koin.dsl.module

/**
 * Koin module loaded by startKoin in BankApplication; it is currently empty.
 */
object Module {
    val module = module {

        // Add other app-specific overrides here

    }
}
