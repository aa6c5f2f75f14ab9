/*
 * Stores the payment configuration for the whole process and registers Module.module with Koin in
 * the same call.
 */
package dk.daldelia.android.payment

import dk.daldelia.android.payment.psd2.di.Module
import kotlin.jvm.JvmStatic
import org.koin.core.context.loadKoinModules

object PaymentConfigurationProvider {

    /**
     * Reading this before setupPaymentConfiguration runs throws
     * UninitializedPropertyAccessException.
     */
    @JvmStatic
    lateinit var paymentConfiguration: PaymentConfiguration
        private set

    @JvmStatic
    fun setupPaymentConfiguration(paymentConfiguration: PaymentConfiguration) {
        this.paymentConfiguration = paymentConfiguration
        loadKoinModules(Module.module)
    }
}
