/*
 * Screen that hosts AddToWalletFragment and handles results from the wallet provisioning flows.
 * onCreate adds the fragment once under a fixed tag, and the Koin viewModel delegate supplies
 * AddToWalletViewModel. onActivityResult routes each known request code to a handler that logs,
 * shows a toast and, for token results, clears the cards held by WalletService. The fragment calls
 * back through AddToWalletFragmentListener, whose finishActivity closes the screen.
 */
package dk.daldelia.android.wallet.addtowallet

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import dk.daldelia.android.AbstractSignActivity
import dk.daldelia.android.DefaultToast
import dk.daldelia.android.model.login.ServiceConfiguration
import dk.daldelia.android.wallet.R
import dk.daldelia.android.wallet.service.WalletService
import org.koin.androidx.viewmodel.ext.android.viewModel

class AddToWalletActivity : AbstractSignActivity(), AddToWalletFragment.AddToWalletFragmentListener {
    private val addToWalletViewModel: AddToWalletViewModel by viewModel()

    override fun getTitleId(): Int {
        return R.string.wallet_addcard_action
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val fragmentManager = supportFragmentManager
        var fragment =
            fragmentManager.findFragmentByTag(TAG_ADD_TO_WALLET_FRAGMENT) as AddToWalletFragment?

        if (fragment == null) {
            fragment = AddToWalletFragment.newInstance()

            fragmentManager.beginTransaction()
                .add(mainContentFrameResourceId, fragment, TAG_ADD_TO_WALLET_FRAGMENT).commit()
        }
    }

    override fun isServiceAvailable(configuration: ServiceConfiguration) = true

    override fun isSecure() = true

    override fun finishActivity() {
        finish()
    }

    override fun showActionbarUp() = true

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Request codes of the wallet provisioning flows
        when (requestCode) {
            // 30313 goes to handlePushTokenize, which checks resultCode; 30314 and 30315 clear the
            // cards whatever the result; 30316 goes to handleCreateWallet; any other code is
            // ignored after the superclass call.
            30313 -> handlePushTokenize(resultCode)
            30314, 30315 -> handleToken()
            30316 -> handleCreateWallet(resultCode)
        }
    }

    private fun handlePushTokenize(resultCode: Int) {
        when (resultCode) {
            Activity.RESULT_OK -> {
                Log.d(TAG, "provisioning successful")
                // A successful provisioning clears the cards before the confirmation toast, as the
                // token result codes do directly.
                handleToken()
                DefaultToast.showLongToast(R.string.wallet_googlepay_card_added_label)
            }

            Activity.RESULT_CANCELED -> {
                Log.d(TAG, "cancelled")
                DefaultToast.showLongToast(R.string.wallet_googlepay_enrollment_cancelled_label)
            }

            else -> {
                // Any result other than OK or CANCELED, including custom result codes, is treated
                // as a failure.
                Log.d(TAG, "provisioning failed")
                DefaultToast.showLongToast(R.string.wallet_googlepay_other_error)
            }
        }
    }

    private fun handleToken() {
        WalletService.resetCards()
    }

    private fun handleCreateWallet(resultCode: Int) {
        when (resultCode) {
            Activity.RESULT_OK -> {
                Log.d(TAG, "create wallet success")
                DefaultToast.showLongToast("Wallet created")
            }

            else -> {
                // Unlike handlePushTokenize, cancellation is not told apart here, so every non-OK
                // result shows the failure toast.
                Log.d(TAG, "create wallet failed")
                DefaultToast.showLongToast("Wallet not created")
            }
        }
    }

    companion object {
        private val TAG = AddToWalletActivity::class.java.simpleName
        /**
         * Prefixing the tag with the class name keeps it distinct from fragment tags used by other
         * activities.
         */
        private val TAG_ADD_TO_WALLET_FRAGMENT =
            AddToWalletActivity::class.java.name + "TAG_ADD_TO_WALLET_FRAGMENT"

        @JvmStatic
        fun getLauncherIntent(context: Context): Intent {
            return Intent(context, AddToWalletActivity::class.java)
        }
    }
}
