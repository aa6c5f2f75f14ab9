package dk.daldelia.android.payment.psd2.model

/**
 * State of the network call behind a PSD2 screen.
 */
enum class NetworkStatus {
    Success,
    Error,
    Running
}
