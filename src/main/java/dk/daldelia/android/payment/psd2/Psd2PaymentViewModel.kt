/*
 * Drives the approval of a PSD2 payment and publishes its progress as a single ScreenState through
 * LiveData. startApproval marks the state Running with the payment id, then hands the id to
 * PSD2Service with a listener whose success, error, cancel and done callbacks rewrite that same
 * state by copying it. cancelSigning later reads the stored id back to cancel signing and closes
 * the app.
 */
package dk.daldelia.android.payment.psd2

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import android.content.SharedPreferences
import dk.daldelia.android.AbstractTransactionResponseListener
import dk.daldelia.android.OtpListenerNotificationDomainState
import dk.daldelia.android.PreferenceUtils
import dk.daldelia.android.integration.ActivityProvider
import dk.daldelia.android.integration.NetworkError
import dk.daldelia.android.model.StatusMessage
import dk.daldelia.android.payment.psd2.model.NetworkStatus
import dk.daldelia.android.payment.psd2.service.PSD2Service
import dk.daldelia.android.task.SilentListener

class Psd2PaymentViewModel : ViewModel() {

  data class ScreenState(
      val networkStatus: NetworkStatus,
      val paymentId: String? = "",
      val isPaymentCompleted: Boolean = false,
      val isError: Boolean = false
  )

  /**
   * Every callback updates this by copying its current value, so it must have been set first. If
   * it holds null, each ?.copy result is null and the state stays null.
   */
  internal val mutableScreenState: MutableLiveData<ScreenState> = MutableLiveData()
  /**
   * Exposes the mutable holder as read-only LiveData, so observers cannot post their own states.
   */
  val screenState: LiveData<ScreenState> by lazy {
    mutableScreenState
  }

  fun startApproval(
      activityProvider: ActivityProvider,
      isRunning: Boolean,
      paymentId: String?
  ) {
    // Lets the caller block a second approval while one is in flight; the existing state is left
    // untouched.
    if (isRunning) {
      return
    }
    // Stores paymentId here so that the success callback and cancelSigning can read it back later.
    mutableScreenState.value = ScreenState(NetworkStatus.Running, paymentId, isError = false)
    PSD2Service.approvePSD2(
        paymentId,
        object : AbstractTransactionResponseListener(
            activityProvider,
            OtpListenerNotificationDomainState.PSD2
        ) {
          override fun success(result: StatusMessage) {
            mutableScreenState.value = mutableScreenState.value?.copy(
                networkStatus = NetworkStatus.Success,
                isPaymentCompleted = true,
                isError = false
            )

            PreferenceUtils.editPreferences(object : PreferenceUtils.PreferenceEditor {
              override fun edit(editor: SharedPreferences.Editor) {
                // Saves the id held in the state, which is the one given to startApproval. Passing
                // null to putString removes the key instead.
                editor.putString(
                    PreferenceUtils.PreferenceKeys.lastPsd2PaymentIdCompleted.name,
                    mutableScreenState.value?.paymentId
                )
              }
            })
          }

          override fun error(
              networkError: NetworkError,
              result: StatusMessage?
          ) {
            super.error(networkError, result)
            mutableScreenState.value = mutableScreenState.value?.copy(
                networkStatus = NetworkStatus.Error,
                isPaymentCompleted = false,
                isError = true
            )
          }

          override fun cancel() {
            super.cancel()

            // Reports Error status but keeps isError false, which tells a cancellation apart from
            // a failure.
            mutableScreenState.value = mutableScreenState.value?.copy(
                networkStatus = NetworkStatus.Error,
                isPaymentCompleted = false,
                isError = false
            )
          }

          override fun done() {
            // Only changes a state that is neither completed nor failed: after success (true,
            // false) or error (false, true) it does nothing, while a (false, false) state becomes
            // Error.
            if (mutableScreenState.value?.isPaymentCompleted == false
                && mutableScreenState.value?.isError == false
            ) {
              mutableScreenState.value = mutableScreenState.value?.copy(
                  networkStatus = NetworkStatus.Error,
                  isPaymentCompleted = false,
                  isError = false
              )
            }
          }

        })

  }

  fun cancelSigning(appCloseInterface: AppCloseInterface?) {
    // Uses the id stored by startApproval, which is null if no approval was started.
    PSD2Service.cancelSigning(mutableScreenState.value?.paymentId, object : SilentListener<Void>() {
      override fun destroyed(rs: Void?) {
        appCloseInterface?.onAppClose()
      }

      override fun error(
          networkError: NetworkError,
          result: Void?
      ) {
        // The app is closed whether the cancel request ends in destroyed or in error.
        appCloseInterface?.onAppClose()
      }

    })
  }


}
