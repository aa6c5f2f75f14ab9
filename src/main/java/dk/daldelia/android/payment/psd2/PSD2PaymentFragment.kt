/*
 * Shows the progress and outcome of approving one payment, whose id travels in the fragment
 * arguments. onCreateView binds the views, routes the close, retry and back actions to the view
 * model, observes its screen state and then starts approval. ScreenStateObserver maps each state's
 * network status to one of the show methods, which set the header text, the icon and which buttons
 * are visible. The hosting activity, cast in onAttach, receives requests to close the app.
 */
package dk.daldelia.android.payment.psd2

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatImageView
import androidx.lifecycle.Observer
import dk.daldelia.android.AbstractTaskFragment
import dk.daldelia.android.payment.R
import dk.daldelia.android.payment.psd2.model.NetworkStatus
import kotlin.LazyThreadSafetyMode
import org.koin.androidx.viewmodel.ext.android.getViewModel

class PSD2PaymentFragment() : AbstractTaskFragment() {

    /**
     * The first access resolves the view model through Koin; LazyThreadSafetyMode.NONE adds no
     * locking, so this lazy is only reliable when used from one thread.
     */
    private val paymentViewModel by lazy(LazyThreadSafetyMode.NONE) {
        getViewModel<Psd2PaymentViewModel>()
    }

    private lateinit var statusHeaderTextView: TextView
    private lateinit var statusImageView: AppCompatImageView
    private lateinit var completedTextView: TextView
    private lateinit var successCloseButton: Button
    private lateinit var closeButton: Button
    private lateinit var retryButton: Button

    /**
     * Set in onAttach and null before that; every use goes through ?., so a click while it is null
     * sends nothing to the host.
     */
    private var appCloseInterface: AppCloseInterface? = null

    companion object {

        private const val KEY_DATA_PAYMENT = "dataPayment"

        /**
         * Creates a new instance of the payment fragment for the given payment.
         *
         * @param paymentId the payment to approve. Can be `null`.
         * @return the newly created `PSD2PaymentFragment`.
         */
        fun newInstance(paymentId: String?) = PSD2PaymentFragment().apply {
            // A null id is stored as it is; getString later returns null, and that null is passed
            // on to startApproval.
            arguments = Bundle().apply {
                putString(KEY_DATA_PAYMENT, paymentId)
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.psd2_payment, container, false)

        // The payment id is taken from the arguments set by newInstance, which are kept when the
        // fragment is recreated.
        val bundle = arguments

        statusImageView = view.findViewById(R.id.statusImageView)
        statusHeaderTextView = view.findViewById(R.id.statusHeaderTextView)
        completedTextView = view.findViewById(R.id.completedTextView)
        successCloseButton = view.findViewById(R.id.button_success_close)
        // Closing after success goes straight to the host and makes no cancel call.
        successCloseButton.setOnClickListener { appCloseInterface?.onAppClose() }

        closeButton = view.findViewById(R.id.button_close)
        // The close button cancels signing through the view model, the same path as the back
        // button.
        closeButton.setOnClickListener { paymentViewModel.cancelSigning(appCloseInterface) }

        retryButton = view.findViewById(R.id.button_retry)
        // Retry first resets the screen to the fetching state, then restarts approval with the
        // same payment id read from the arguments.
        retryButton.setOnClickListener {
            showRetryUI()
            paymentViewModel.startApproval(this, isRunning, bundle?.getString(KEY_DATA_PAYMENT))
        }

        // The callback is tied to viewLifecycleOwner, so it is removed with the view. Because it
        // is created enabled, back presses cancel signing instead of using the default back
        // navigation.
        requireActivity().onBackPressedDispatcher.addCallback(
            viewLifecycleOwner,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    paymentViewModel.cancelSigning(appCloseInterface)
                }
            })

        // Observing with viewLifecycleOwner stops updates once the view is destroyed.
        paymentViewModel.screenState.observe(viewLifecycleOwner, ScreenStateObserver())
        paymentViewModel.startApproval(this, isRunning, bundle?.getString(KEY_DATA_PAYMENT))
        return view
    }

    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        // The host activity must implement AppCloseInterface; for any other activity this cast
        // throws ClassCastException.
        appCloseInterface = activity as AppCloseInterface?
    }

    /**
     * Only the success close button stays usable. Close and retry are set to INVISIBLE, so they
     * keep their space in the layout.
     */
    private fun showSuccessUI() {
        stopAndHideProgressIndicator()
        statusHeaderTextView.visibility = View.VISIBLE
        statusHeaderTextView.text = getString(R.string.payment_psd2_signing_success_label)
        statusImageView.setImageDrawable(
            AppCompatResources.getDrawable(
                requireContext(),
                R.drawable.ic_check_circle_green_24dp
            )
        )
        statusImageView.visibility = View.VISIBLE
        completedTextView.visibility = View.VISIBLE
        successCloseButton.visibility = View.VISIBLE
        closeButton.visibility = View.INVISIBLE
        retryButton.visibility = View.INVISIBLE
    }

    private fun showRunningUI() {
        // Only the progress indicator changes; the other views keep whatever the previous state
        // set.
        runAndShowProgressIndicator()
    }

    /**
     * The error and cancel screens differ only in their label and icon; both offer close and
     * retry.
     */
    private fun showErrorUI() {
        stopAndHideProgressIndicator()
        statusHeaderTextView.visibility = View.VISIBLE
        statusHeaderTextView.text = getString(R.string.payment_psd2_signing_error_label)
        statusImageView.setImageDrawable(
            AppCompatResources.getDrawable(
                requireContext(),
                R.drawable.ic_cancel_red_24dp
            )
        )
        statusImageView.visibility = View.VISIBLE
        completedTextView.visibility = View.INVISIBLE
        successCloseButton.visibility = View.INVISIBLE
        closeButton.visibility = View.VISIBLE
        retryButton.visibility = View.VISIBLE
    }

    private fun showCancelUI() {
        stopAndHideProgressIndicator()
        statusHeaderTextView.visibility = View.VISIBLE
        statusHeaderTextView.text = getString(R.string.payment_psd2_signing_cancelled_label)
        statusImageView.setImageDrawable(AppCompatResources.getDrawable(requireContext(), R.drawable.ic_help_grey_24dp))
        statusImageView.visibility = View.VISIBLE
        completedTextView.visibility = View.INVISIBLE
        successCloseButton.visibility = View.INVISIBLE
        closeButton.visibility = View.VISIBLE
        retryButton.visibility = View.VISIBLE
    }

    /**
     * Shows only the fetching label, with the icon and every button hidden, until the view model
     * publishes its next state.
     */
    private fun showRetryUI() {
        stopAndHideProgressIndicator()
        statusHeaderTextView.visibility = View.VISIBLE
        statusHeaderTextView.text = getString(R.string.payment_psd2_fetching_data_label)
        statusImageView.visibility = View.INVISIBLE
        completedTextView.visibility = View.INVISIBLE
        successCloseButton.visibility = View.INVISIBLE
        closeButton.visibility = View.INVISIBLE
        retryButton.visibility = View.INVISIBLE
    }

    inner class ScreenStateObserver : Observer<Psd2PaymentViewModel.ScreenState> {
        override fun onChanged(screenState: Psd2PaymentViewModel.ScreenState?) {
            // A null state, or a status other than these three, falls to else and shows the error
            // screen.
            when (screenState?.networkStatus) {
                NetworkStatus.Success -> showSuccessUI()
                NetworkStatus.Error -> handleScreenError(screenState)
                NetworkStatus.Running -> showRunningUI()
                else -> showErrorUI()
            }
        }

        private fun handleScreenError(screenState: Psd2PaymentViewModel.ScreenState?) {
            // screenState is non-null here, because Error could only match through
            // screenState?.networkStatus. isError true shows the error screen, and false is shown
            // as a cancellation.
            if (screenState!!.isError) {
                showErrorUI()
            } else {
                showCancelUI()
            }
        }
    }

}
