/*
 * Runs one PSD2 authentication attempt and shows whether it succeeded. Creating the view starts
 * observing the view model's screenState and then calls callAuthenticated. Each state is drawn as
 * running, success or error. Retry starts the call again. Close and back both go to
 * cancelAuthentication, with the ssn argument and the host's AppCloseInterface. The success close
 * button calls the host's onAppClose directly.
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
import androidx.lifecycle.Observer

import dk.daldelia.android.AbstractTaskFragment
import dk.daldelia.android.integration.ActivityProvider
import dk.daldelia.android.payment.R
import dk.daldelia.android.payment.psd2.model.NetworkStatus

import org.koin.androidx.viewmodel.ext.android.viewModel

class PSD2AuthenticationFragment : AbstractTaskFragment() {

    /**
     * Koin supplies the view model, so Module.module must already be loaded through
     * PaymentConfigurationProvider.
     */
    private val authenticationViewModel: Psd2AuthenticationViewModel by viewModel()

    /**
     * Set in onAttach and passed on as the close callback. It stays null if the button handlers
     * run before attachment.
     */
    private var appCloseInterface: AppCloseInterface? = null
    private lateinit var successCloseButton: Button
    private lateinit var closeButton: Button
    private lateinit var retryButton: Button
    private lateinit var statusHeaderTextView: TextView
    private lateinit var completedTextView: TextView


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val rootView: View = inflater.inflate(R.layout.psd2_authentication, container, false)

        statusHeaderTextView = rootView.findViewById(R.id.statusHeaderTextView)
        completedTextView = rootView.findViewById(R.id.completedTextView)
        successCloseButton = rootView.findViewById(R.id.button_success_close)
        successCloseButton.setOnClickListener {
            run {
                appCloseInterface?.onAppClose()
            }
        }
        closeButton = rootView.findViewById(R.id.button_close)
        closeButton.setOnClickListener {
            run {
                // Inside the listener lambda, this is still the fragment, and the cast requires
                // the fragment to be an ActivityProvider.
                authenticationViewModel.cancelAuthentication(
                    this as ActivityProvider,
                    arguments?.getString(ARGS_SSN),
                    appCloseInterface
                )
            }
        }
        retryButton = rootView.findViewById(R.id.button_retry)
        retryButton.setOnClickListener {
            run {
                // isRunning comes from the fragment's base class and is forwarded unchanged, so
                // the view model can decide how to treat a retry while a task is running.
                authenticationViewModel.callAuthenticated(
                    this as ActivityProvider,
                    isRunning
                )
            }
        }

        // Enabled from the start, so a back press never pops the screen directly and always goes
        // through cancelAuthentication.
        val onBackPressedCallback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                authenticationViewModel.cancelAuthentication(
                    this@PSD2AuthenticationFragment as ActivityProvider,
                    arguments?.getString(ARGS_SSN),
                    appCloseInterface
                )
            }
        }
        // Back press cancels the authentication like the close button
        requireActivity().onBackPressedDispatcher.addCallback(
            viewLifecycleOwner,
            onBackPressedCallback
        )

        // Observation starts before the first call, so the running, success or error state the
        // call produces is drawn.
        authenticationViewModel.screenState.observe(viewLifecycleOwner, ScreenStateObserver())
        authenticationViewModel.callAuthenticated(this as ActivityProvider, isRunning)

        return rootView
    }

    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        // Any host activity must implement AppCloseInterface, otherwise this cast throws while the
        // fragment attaches.
        appCloseInterface = activity as AppCloseInterface
    }

    private fun showSuccessUI() {
        stopAndHideProgressIndicator()
        statusHeaderTextView.setText(R.string.payment_psd2_authentication_success_label)
        statusHeaderTextView.visibility = View.VISIBLE
        completedTextView.visibility = View.VISIBLE
        successCloseButton.visibility = View.VISIBLE
        // INVISIBLE keeps the space of the hidden buttons, so the layout does not shift between
        // the success and error states.
        closeButton.visibility = View.INVISIBLE
        retryButton.visibility = View.INVISIBLE
    }

    private fun showErrorUI() {
        stopAndHideProgressIndicator()
        statusHeaderTextView.setText(R.string.payment_psd2_authentication_error_label)
        statusHeaderTextView.visibility = View.VISIBLE
        completedTextView.visibility = View.VISIBLE
        successCloseButton.visibility = View.INVISIBLE
        closeButton.visibility = View.VISIBLE
        retryButton.visibility = View.VISIBLE
    }

    /**
     * Only the progress indicator and header change here; the buttons keep whatever visibility the
     * previous state set.
     */
    private fun showRunningUI() {
        runAndShowProgressIndicator()
        statusHeaderTextView.setText(R.string.payment_psd2_authentication_label)
        statusHeaderTextView.visibility = View.VISIBLE
    }

    inner class ScreenStateObserver : Observer<Psd2AuthenticationViewModel.ScreenState> {
        override fun onChanged(screenState: Psd2AuthenticationViewModel.ScreenState?) {
            // A null state or any status other than Success or Running falls into the error
            // branch.
            when (screenState?.networkStatus) {
                NetworkStatus.Success -> showSuccessUI()
                NetworkStatus.Running -> showRunningUI()
                else -> {
                    showErrorUI()
                }
            }
        }
    }

    companion object {

        private const val ARGS_SSN = "ssn"

        /**
         * The ssn travels in the arguments Bundle, so the fragment still has it after the system
         * recreates it.
         */
        fun newInstance(ssn: String?): PSD2AuthenticationFragment {
            val arguments = Bundle().apply {
                putString(ARGS_SSN, ssn)
            }

            return PSD2AuthenticationFragment().apply {
                this.arguments = arguments
            }
        }
    }

}
