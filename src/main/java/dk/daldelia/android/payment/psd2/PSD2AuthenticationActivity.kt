/*
 * Hosts the PSD2 authentication screen and ends the session when the user closes it. The launch
 * intent carries an ssn, which goes to PSD2AuthenticationFragment, and a redirect URL, which
 * onAppClose uses. The fragment calls onAppClose through AppCloseInterface. That call removes the
 * fragment, logs out, opens the redirect target if an app can handle it, and finishes every
 * activity in the task.
 */
package dk.daldelia.android.payment.psd2

import android.content.Context
import android.content.Intent
import android.os.Bundle

import dk.daldelia.android.AbstractTaskActivity
import dk.daldelia.android.MobilebankApplication
import dk.daldelia.android.model.login.ServiceConfiguration
import dk.daldelia.android.payment.R

import kotlin.jvm.JvmStatic

class PSD2AuthenticationActivity : AbstractTaskActivity(), AppCloseInterface {

    override fun getTitleId(): Int {
        return R.string.payment_psd2_authentication_title
    }

    override fun isSecure(): Boolean {
        return true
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

        // After recreation the fragment manager has already restored the tagged fragment, so it is
        // reused and not created again with the intent's ssn.
        val fragment: PSD2AuthenticationFragment = fm.findFragmentByTag(TAG_AUTHENTICATION_FRAGMENT) as PSD2AuthenticationFragment?
                ?: PSD2AuthenticationFragment.newInstance(
                    intent.getStringExtra(ARGS_SSN)
                )

        if (!fragment.isAdded) fm.beginTransaction()
            .add(mainContentFrameResourceId, fragment, TAG_AUTHENTICATION_FRAGMENT).commit()
    }

    override fun onAppClose() {
        val fm = supportFragmentManager
        fm.popBackStack()
        val transaction = fm.beginTransaction()

        // The tagged fragment must be present here, otherwise the !! throws before logout happens.
        val fragment = fm.findFragmentByTag(TAG_AUTHENTICATION_FRAGMENT)!!

        transaction.remove(fragment).commit()
        // Swaps in an empty layout so no authentication UI stays visible while the logout and
        // redirect run.
        setContentView(R.layout.psd2_empty)
        MobilebankApplication.getMobilbankApplication().logout()
        val redirectUrl = intent.getStringExtra(ARGS_REDIRECT_URL)
        val deepLinkActivator = RedirectNavigator(this)
        // The redirect only happens when RedirectNavigator finds an installed app for the URL; a
        // null or unmatched URL just closes the screens.
        if (deepLinkActivator.isAppInstalled(redirectUrl)) {
            deepLinkActivator.openApp(redirectUrl)
        }
        // Closes this activity and the activities below it in the task, so the user is not left
        // inside the app after logging out.
        finishAffinity()
    }

    companion object {

        private const val ARGS_SSN = "ssn"
        private const val ARGS_REDIRECT_URL = "redirectUrl"

        private const val TAG_AUTHENTICATION_FRAGMENT = "TAG_AUTHENTICATION_FRAGMENT"

        @JvmStatic
        fun getLauncherIntent(context: Context?, ssn: String?, redirectUrl: String?): Intent {
            val intent = Intent(context, PSD2AuthenticationActivity::class.java)
            intent.putExtra(ARGS_SSN, ssn)
            intent.putExtra(ARGS_REDIRECT_URL, redirectUrl)
            return intent
        }
    }
}
