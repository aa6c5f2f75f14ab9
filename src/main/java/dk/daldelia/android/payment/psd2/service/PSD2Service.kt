/*
 * Sends four PSD2 calls (login success, login cancel, payment approve and payment cancel) as JSON
 * POSTs through restApiPostJson. Each public entry point wraps a private blocking overload in an
 * AbstractAsync task built with the caller's listener, starts it with execute() and returns the
 * task wrapper. The private overloads pick the endpoint path, API version and request body. Only
 * payment approval uses version 2 and reads a StatusMessage reply; the other three read Void.
 */
package dk.daldelia.android.payment.psd2.service

import dk.daldelia.android.integration.AbstractService.restApiPostJson
import dk.daldelia.android.model.StatusMessage
import dk.daldelia.android.payment.psd2.model.Psd2CancelAuthenticationRequest
import dk.daldelia.android.payment.psd2.model.Psd2PaymentRequest
import dk.daldelia.android.task.AbstractAsync
import dk.daldelia.android.task.IResponseListener
import kotlin.jvm.JvmStatic

object PSD2Service {
    /**
     * Version sent with both cancel calls and the login-success call.
     */
    private const val VERSION_1 = 1
    private const val VERSION_2 = 2

    /**
     * Relative endpoint paths, each used by exactly one private overload.
     */
    private const val PSD2_LOGIN_SUCCESS = "logon/psd2/success"
    private const val PSD2_LOGIN_CANCEL = "logon/psd2/cancel"
    private const val PSD2_PAYMENT_APPROVE = "payment/psd2/approve"
    private const val PSD2_PAYMENT_CANCEL = "payment/psd2/cancel"

    @JvmStatic
    fun approvePSD2(
            paymentId: String?,
            listener: IResponseListener<StatusMessage>?,
    ): AbstractAsync.AsyncTaskWrapper<Void?, StatusMessage> {
        return object : AbstractAsync<Void?, StatusMessage>(listener) {
            override fun doInBackgroundImp(
                    vararg params: Void?
            ): StatusMessage {
                // Resolves to the private one-argument overload rather than this public method,
                // because the argument counts differ; paymentId is captured from the enclosing
                // call.
                return approvePSD2(paymentId)
            }
        }.execute()
    }

    /**
     * Declares Exception so failures can leave doInBackgroundImp; nothing in this object catches
     * them.
     */
    @Throws(Exception::class)
    private fun approvePSD2(paymentId: String?): StatusMessage {
        // A null paymentId is not rejected here and is still wrapped in the request body.
        return restApiPostJson(
                PSD2_PAYMENT_APPROVE, VERSION_2, Psd2PaymentRequest(paymentId), StatusMessage::class.java, false)
    }

    @JvmStatic
    fun cancelSigning(
            paymentId: String?,
            listener: IResponseListener<Void>?,
    ): AbstractAsync.AsyncTaskWrapper<Void?, Void> {
        return object : AbstractAsync<Void?, Void>(listener) {
            override fun doInBackgroundImp(vararg params: Void?): Void? {
                return cancelSigning(paymentId)
            }
        }.execute()
    }

    @Throws(Exception::class)
    private fun cancelSigning(paymentId: String?): Void? {
        // Same body type as approval, but at version 1 and with the reply read as Void, so no
        // result value is produced.
        return restApiPostJson(
                PSD2_PAYMENT_CANCEL, VERSION_1, Psd2PaymentRequest(paymentId), Void::class.java, false)
    }

    @JvmStatic
    fun callAuthenticated(listener: IResponseListener<Void>): AbstractAsync.AsyncTaskWrapper<Void?, Void> {
        return object : AbstractAsync<Void?, Void>(listener) {
            override fun doInBackgroundImp(vararg params: Void?): Void? {
                return callAuthenticated()
            }
        }.execute()
    }

    @Throws(Exception::class)
    private fun callAuthenticated(): Void? {
        // Passes null as the body, so this call carries only the path and version.
        return restApiPostJson(
                PSD2_LOGIN_SUCCESS, VERSION_1, null, Void::class.java, false
        )
    }

    /** Cancel authentication for specified ssn */
    @JvmStatic
    fun cancelAuthentication(listener: IResponseListener<Void>, ssn: String?): AbstractAsync.AsyncTaskWrapper<Void?, Void> {
        return object : AbstractAsync<Void?, Void>(listener) {
            override fun doInBackgroundImp(vararg params: Void?): Void? {
                // ssn is captured from the enclosing call and passed on unchecked, even when null.
                return cancelAuthentication(ssn)
            }
        }.execute()
    }

    @Throws(Exception::class)
    private fun cancelAuthentication(ssn: String?): Void? {
        // Wraps ssn in Psd2CancelAuthenticationRequest and posts it to the login-cancel path at
        // version 1.
        return restApiPostJson(
                PSD2_LOGIN_CANCEL, VERSION_1, Psd2CancelAuthenticationRequest(ssn), Void::class.java, false
        )
    }
}
