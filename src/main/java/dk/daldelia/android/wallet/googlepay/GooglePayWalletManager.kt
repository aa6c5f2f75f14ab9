/*
 * Wraps a TapAndPayClient bound to one FragmentActivity to run Google Pay push provisioning and
 * wallet queries, and reports their outcomes to a GooglePayWalletManagerListener. Construction
 * creates the client, registers a data-changed listener that forwards to the manager's listener,
 * removes it when the activity is destroyed, and logs the environment. The wallet lookup is a
 * chain: the active wallet ID is saved to preferences, then the stable hardware ID is fetched and
 * saved, and only then is onActiveWallet reported. Provisioning, select, delete and create-wallet
 * each launch Google Pay UI from the activity with a fixed request code, so their outcomes come
 * back through the activity's result handling under those codes.
 */
package dk.daldelia.android.wallet.googlepay

import android.util.Log
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.tapandpay.TapAndPay
import com.google.android.gms.tapandpay.TapAndPayClient
import com.google.android.gms.tapandpay.TapAndPayStatusCodes
import com.google.android.gms.tapandpay.issuer.PushTokenizeRequest
import com.google.android.gms.tapandpay.issuer.TokenStatus
import com.google.android.gms.tapandpay.issuer.UserAddress
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import dk.daldelia.android.PreferenceUtils
import dk.daldelia.android.wallet.model.GoogleTokenizationResponse

/**
 * Implements OnConnectionFailedListener so that a client connection failure is passed on as
 * onGoogleApiClientConnectionFailure.
 */
class GooglePayWalletManager(
    private val googlePayWalletManagerListener: GooglePayWalletManagerListener,
    private val fragmentActivity: FragmentActivity
) : GoogleApiClient.OnConnectionFailedListener {

    /**
     * Assigned in the init block, so every public method sees an initialized client once
     * construction has finished.
     */
    private lateinit var tapAndPayClient: TapAndPayClient

    init {
        initGoogleApiClientAndApi()
    }

    private fun initGoogleApiClientAndApi() {
        tapAndPayClient = TapAndPayClient.getClient(fragmentActivity)

        // Kept in a local so the exact instance registered here can be removed later on destroy.
        val dataChangedListener = object : TapAndPay.DataChangedListener {
            override fun onDataChanged() {
                Log.d(TAG, "onDataChanged()")
                googlePayWalletManagerListener.onWalletDataChanged()
            }
        }
        tapAndPayClient.registerDataChangedListener(dataChangedListener)
        // Unregistering on ON_DESTROY stops data-change callbacks from reaching this manager after
        // its activity has gone.
        fragmentActivity.lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY) {
                tapAndPayClient.removeDataChangedListener(dataChangedListener)
            }
        })

        // Runs asynchronously and only writes to the log, so it does not hold up construction.
        logCurrentEnvironment()
    }

    /**
     * Although the card bytes are nullable, they must be non-null here: the !! in the logging call
     * throws before pushTokenize is reached.
     */
    fun initPushProvisioning(
        opaquePaymentCard: ByteArray?,
        cardNetwork: Int,
        tokenServiceProvider: Int,
        displayName: String,
        lastDigits: String,
        userAddress: UserAddress
    ) {
        // Call tapAndPayClient's pushTokenize method to initiate add to wallet flow.
        val pushTokenizeRequest = PushTokenizeRequest.Builder()
            .setOpaquePaymentCard(opaquePaymentCard)
            .setNetwork(cardNetwork)
            .setTokenServiceProvider(tokenServiceProvider)
            .setDisplayName(displayName)
            .setLastDigits(lastDigits)
            .setUserAddress(userAddress)
            .build()

        // The bytes are decoded to a String only so that their length can be logged; that is a
        // character count after decoding, which can differ from the byte count.
        logPushProvisioning(
            cardNetwork, tokenServiceProvider, displayName, lastDigits, userAddress,
            String(opaquePaymentCard!!)
        )

        // Request code for the push tokenize result.
        tapAndPayClient.pushTokenize(fragmentActivity, pushTokenizeRequest, 30313)
    }

    // Logs the pushTokenize request parameters.
    private fun logPushProvisioning(
        cardNetwork: Int,
        tokenServiceProvider: Int,
        displayName: String,
        lastDigits: String,
        userAddress: UserAddress,
        byteToString: String
    ) {
        // Only the length of the opaque card data goes into the message, never its contents.
        val paramsMsg = "Calling pushTokenize with these params: " +
                "\nopc length: ${byteToString.length}" +
                "\ncardNetwork: " + cardNetwork +
                "\ntokenServiceProvider: " + tokenServiceProvider +
                "\ndisplayName: " + displayName +
                "\nlastFourDigits: " + lastDigits +

                "\nuserAddress-companyName: " + userAddress.companyName +
                "\nuserAddress-name: " + userAddress.name +
                "\nuserAddress-address1: " + userAddress.address1 +
                "\nuserAddress-address2: " + userAddress.address2 +
                "\nuserAddress-address3: " + userAddress.address3 +
                "\nuserAddress-address4: " + userAddress.address4 +
                "\nuserAddress-address5: " + userAddress.address5 +
                "\nuserAddress-postalCode: " + userAddress.postalCode +
                "\nuserAddress-administrativeArea: " + userAddress.administrativeArea +
                "\nuserAddress-locality: " + userAddress.locality +
                "\nuserAddress-country: " + userAddress.countryCode
        Log.d(TAG, paramsMsg)
    }

    /**
     * Returns nothing; the result reaches the caller only through listener callbacks from the
     * success or error handlers.
     */
    fun getActiveWalletId() {
        tapAndPayClient.activeWalletId
            .addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    onActiveWalletIdSuccess(task.result)
                } else {
                    onActiveWalletIdError(task)
                }
            }
    }

    /**
     * The wallet ID is saved before the hardware ID is requested, so it stays stored even if that
     * second lookup fails.
     */
    private fun onActiveWalletIdSuccess(activeWalletId: String) {
        Log.d(TAG, "Wallet ID: $activeWalletId")
        PreferenceUtils.editPreferences { it.putString(PreferenceUtils.PreferenceKeys.walletId.name, activeWalletId) }
        getStableHardwareId(activeWalletId)
    }

    private fun onActiveWalletIdError(result: Task<String>) {
        val exception = result.exception as ApiException
        Log.d(TAG, exception.statusCode.toString())

        // Three outcomes: no active wallet goes to onNoActiveWallet, API unavailable goes to
        // onApiUnavailable, and every other status code goes to onWalletError.
        when (exception.statusCode) {
            TapAndPayStatusCodes.TAP_AND_PAY_NO_ACTIVE_WALLET -> {
                Log.d(TAG, "There is no active wallet available")
                googlePayWalletManagerListener.onNoActiveWallet()
            }
            TapAndPayStatusCodes.TAP_AND_PAY_UNAVAILABLE -> {
                Log.d(
                    TAG,
                    "The Tap and Pay API is unavailable. Please check if package name has been whitelisted by Google"
                )
                Log.d(TAG, "Package name: " + fragmentActivity.applicationContext.packageName)
                googlePayWalletManagerListener.onApiUnavailable()
            }
            else -> {
                Log.d(TAG, "Error getting active wallet id: " + exception.statusMessage)
                googlePayWalletManagerListener.onWalletError()
            }
        }
    }

    /**
     * Second step of the wallet lookup; onActiveWallet fires only when both IDs have been obtained
     * and the hardware ID has been stored.
     */
    private fun getStableHardwareId(activeWalletId: String) {
        tapAndPayClient.stableHardwareId.addOnCompleteListener {
            if (it.isSuccessful) {
                val hardwareId = it.result
                Log.d(TAG, "Stable hardwareId: $hardwareId")
                PreferenceUtils.editPreferences { editor -> editor.putString(PreferenceUtils.PreferenceKeys.stableDeviceHardwareId.name, hardwareId) }
                googlePayWalletManagerListener.onActiveWallet(activeWalletId, hardwareId)
            } else {
                Log.d(TAG, "Error getting stable hardware id")
                googlePayWalletManagerListener.onWalletError()
            }
        }
    }

    /**
     * getTokenStatus takes the provider first and the reference ID second, which is the reverse of
     * this method's parameters.
     */
    fun getCardTokenStatus(tokenReferenceId: String, tokenServiceProvider: Int) {
        Log.d(TAG, "getCardTokenStatus: $tokenReferenceId - $tokenServiceProvider")
        tapAndPayClient.getTokenStatus(tokenServiceProvider, tokenReferenceId)
            .addOnCompleteListener(object : OnCompleteListener<TokenStatus> {
                override fun onComplete(task: Task<TokenStatus>) {
                    if (task.isSuccessful) {
                        // A successful task with a null result is reported as untokenized and not
                        // selected.
                        val tokenState = task.result?.tokenState
                            ?: TapAndPay.TOKEN_STATE_UNTOKENIZED
                        val selected = task.result?.isSelected ?: false
                        googlePayWalletManagerListener.onTokenStatus(
                            tokenReferenceId,
                            tokenState,
                            selected
                        )
                    } else {
                        Log.d(TAG, "Could not get token status, or card not found")
                        // 99 marks a token whose status could not be read.
                        googlePayWalletManagerListener.onTokenStatus(
                            tokenReferenceId,
                            99,
                            false
                        )
                    }
                }
            })
    }

    /**
     * Opens the Google Pay prompt to make this token the default card, using request code 30314.
     */
    fun setDefaultCardInWallet(tokenReferenceId: String?, tokenServiceProvider: Int) {
        tapAndPayClient.requestSelectToken(
            fragmentActivity,
            tokenReferenceId, tokenServiceProvider,
            30314
        )
    }

    /**
     * Opens the Google Pay prompt to delete this token, using request code 30315; each flow has
     * its own code (30313 to 30316) so results can be told apart.
     */
    fun deleteCardTokenFromWallet(tokenReferenceId: String?, tokenServiceProvider: Int) {
        tapAndPayClient.requestDeleteToken(
            fragmentActivity,
            tokenReferenceId, tokenServiceProvider,
            30315
        )
    }

    /**
     * Launches wallet creation with request code 30316, for example after onNoActiveWallet has
     * been reported.
     */
    fun createWallet() {
        tapAndPayClient.createWallet(fragmentActivity, 30316)
    }

    /**
     * True only when the response itself and all seven fields are non-null; after the first ?.
     * check, the remaining fields are read without safe calls. For example, a response with every
     * field set except displayName returns false.
     */
    fun isGoogleTokenizationValid(googleTokenizationResponse: GoogleTokenizationResponse?): Boolean {
        return googleTokenizationResponse?.opc !=
                null && googleTokenizationResponse.cardId != null && googleTokenizationResponse.cardNetwork !=
                null && googleTokenizationResponse.tokenServiceProvider != null && googleTokenizationResponse.lastDigits !=
                null && googleTokenizationResponse.userAddress != null && googleTokenizationResponse.displayName != null
    }

    private fun logCurrentEnvironment() {
        tapAndPayClient.environment
            .addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    Log.d(TAG, "Environment: ${task.result}")
                } else {
                    Log.d(TAG, "Could not get environment status")
                }
            }
    }

    /**
     * Logs the error message from the connection result and passes the failure to the listener.
     */
    override fun onConnectionFailed(connectionResult: ConnectionResult) {
        Log.d(TAG, "Wallet onConnectionFailed - ${connectionResult.errorMessage}")
        googlePayWalletManagerListener.onGoogleApiClientConnectionFailure()
    }

    companion object {
        /**
         * Resolves to the simple class name, GooglePayWalletManager, which tags every log line
         * this class writes.
         */
        internal val TAG: String = GooglePayWalletManager::class.java.simpleName
    }
}
