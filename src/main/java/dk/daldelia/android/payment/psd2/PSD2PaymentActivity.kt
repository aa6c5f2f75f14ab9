/*
 * Hosts the PSD2 payment screen, a sign activity, and ends the session when the user closes it.
 * The launch intent carries a payment id under the dataPayment key, which goes to
 * PSD2PaymentFragment, and a redirect URL, which onAppClose uses. onAppClose removes the fragment,
 * shows an empty layout, logs out, opens the redirect target if an app handles it, and finishes
 * the task's activities.
 */
package dk.daldelia.android.payment.psd2

import android.content.Context
import android.content.Intent
import android.os.Bundle

import dk.daldelia.android.AbstractSignActivity
import dk.daldelia.android.MobilebankApplication
import dk.daldelia.android.model.login.ServiceConfiguration
import dk.daldelia.android.payment.R

import kotlin.jvm.JvmStatic

class PSD2PaymentActivity : AbstractSignActivity(), AppCloseInterface {

    override fun getTitleId(): Int {
        return R.string.payment_psd2_title
    }

    override fun showActionbarUp(): Boolean {
        return false
    }

    override fun isServiceAvailable(configuration: ServiceConfiguration): Boolean {
        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val fm = supportFragmentManager

        // Reuses the tagged fragment the manager restored after recreation, so only a first launch
        // builds one from the intent's payment id.
        val fragment: PSD2PaymentFragment = fm.findFragmentByTag(TAG_PAYMENT_FRAGMENT) as PSD2PaymentFragment?
                ?: PSD2PaymentFragment.newInstance(
                    intent.getStringExtra(ARGS_DATA_PAYMENT)
                )

        if (!fragment.isAdded) fm.beginTransaction()
            .add(mainContentFrameResourceId, fragment, TAG_PAYMENT_FRAGMENT).commit()
    }

    override fun onAppClose() {
        val fm = supportFragmentManager
        // The fragment is looked up before the back stack is popped. The !! below fails if no
        // fragment carries this tag.
        val fragment = fm.findFragmentByTag(TAG_PAYMENT_FRAGMENT) as PSD2PaymentFragment?
        fm.popBackStack()
        val transaction = fm.beginTransaction()
        transaction.remove(fragment!!).commit()
        // The empty layout hides the payment UI while the logout and redirect run.
        setContentView(R.layout.psd2_empty)
        MobilebankApplication.getMobilbankApplication().logout()
        val redirectUrl = intent.getStringExtra(ARGS_REDIRECT_URL)
        val deepLinkActivator = RedirectNavigator(this)
        // A null URL or one with no installed handler skips the redirect, and the activities still
        // close.
        if (deepLinkActivator.isAppInstalled(redirectUrl)) {
            deepLinkActivator.openApp(redirectUrl)
        }
        finishAffinity()
    }

    companion object {

        private const val ARGS_DATA_PAYMENT = "dataPayment"
        private const val ARGS_REDIRECT_URL = "redirectUrl"

        private const val TAG_PAYMENT_FRAGMENT = "TAG_PAYMENT_FRAGMENT"

        @JvmStatic
        fun getLauncherIntent(context: Context?, paymentId: String?, redirectUrl: String?): Intent {
            val intent = Intent(context, PSD2PaymentActivity::class.java)
            intent.putExtra(ARGS_DATA_PAYMENT, paymentId)
            intent.putExtra(ARGS_REDIRECT_URL, redirectUrl)
            return intent
        }
    }
}
