/*
 * Holds the screen state for an authentication step and runs the authenticate and cancel calls
 * through PSD2Service. callAuthenticated publishes Running, then either Success with
 * isCallCompleted set or Error, into mutableScreenState, which views read through screenState.
 * After one successful call, later calls do nothing. cancelAuthentication closes the app through
 * the given interface whether the service call succeeds or fails.
 */
package dk.daldelia.android.payment.psd2

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import dk.daldelia.android.AbstractResponseListener
import dk.daldelia.android.integration.ActivityProvider
import dk.daldelia.android.integration.NetworkError
import dk.daldelia.android.payment.psd2.model.NetworkStatus
import dk.daldelia.android.payment.psd2.service.PSD2Service

public class Psd2AuthenticationViewModel : ViewModel() {

    /**
     * Represents the state of the screen
     * @property networkStatus - Represents the [NetworkStatus] of the network call.
     * @property isCallCompleted - Indicates if callAuthenticated has been completed
     */
    public data class ScreenState(
        val networkStatus: NetworkStatus,
        val isCallCompleted: Boolean = false
    )

    /**
     * This [MutableLiveData] holds the screen state values.
     */
    internal val mutableScreenState: MutableLiveData<ScreenState> =
        MutableLiveData()

    /**
     * This [LiveData] can be observed by the view as it is for view purposes only.
     */
    public val screenState: LiveData<ScreenState> by lazy {
        /**
         * This is the same object as mutableScreenState, exposed only through the read-only
         * LiveData type.
         */
        mutableScreenState
    }

    public fun callAuthenticated(
        activityProvider: ActivityProvider,
        isRunning: Boolean
    ) {
        // Nothing happens while isRunning is true.
        if (!isRunning) {
            val screenStateValue = mutableScreenState.value
            // Example: on the first call the value is null, so the call starts. After an Error,
            // isCallCompleted is false, so the call runs again. After a Success, it is true, so
            // the call is skipped.
            if (screenStateValue == null || !screenStateValue.isCallCompleted) {
                // Running is published before the request starts, so observers show progress while
                // it is in flight.
                mutableScreenState.value = ScreenState(NetworkStatus.Running)
                PSD2Service.callAuthenticated(object : AbstractResponseListener<Void>(activityProvider) {
                    override fun success(result: Void?) {
                        mutableScreenState.value = ScreenState(
                            NetworkStatus.Success, true
                        )
                    }

                    override fun error(networkError: NetworkError?, result: Void?) {
                        // The base listener's error handling runs before the Error state is
                        // published.
                        super.error(networkError, result)
                        // Error leaves isCallCompleted false, which lets a later callAuthenticated
                        // try again.
                        mutableScreenState.value = ScreenState(NetworkStatus.Error)
                    }
                })
            }
        }
    }

    public fun cancelAuthentication(
        activityProvider: ActivityProvider,
        ssn: String?,
        appCloseInterface: AppCloseInterface?
    ) {
        PSD2Service.cancelAuthentication(object : AbstractResponseListener<Void>(activityProvider) {
            override fun success(result: Void?) {
                appCloseInterface?.onAppClose()
            }

            override fun error(networkError: NetworkError?, result: Void?) {
                // A failed cancel closes the app too, so the user ends up in the same place on
                // either outcome.
                appCloseInterface?.onAppClose()
            }
        }, ssn)
    }

}
