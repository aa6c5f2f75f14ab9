/*
 * Bridges the platform fingerprint callback to a smaller listener interface. startAuth records the
 * cipher mode and a new cancellation signal, then asks FingerprintManager to authenticate with
 * this object as the callback. Platform results are forwarded with their CharSequence texts turned
 * into Strings. Success passes back the recorded mode, so the listener knows whether encryption or
 * decryption should follow. cancel stops the most recently started attempt.
 */
package dk.daldelia.android.fingerprint;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;

import dk.daldelia.android.MobilebankApplication;
import dk.daldelia.android.R;

class FingerprintHandler extends FingerprintManager.AuthenticationCallback {

    private CancellationSignal mCancellationSignal;
    private FingerprintManagerHandlerListener mListener;
    private int mCipherMode;

    FingerprintHandler(FingerprintManagerHandlerListener listener) {
        this.mListener = listener;
    }

    void startAuth(FingerprintManager.CryptoObject cryptoObject, int cipherMode) {
        // Kept so onAuthenticationSucceeded can report which mode this attempt began with. A later
        // startAuth overwrites it.
        this.mCipherMode = cipherMode;
        // Each attempt gets a fresh signal, and cancel acts on whichever signal was created last.
        mCancellationSignal = new CancellationSignal();
        try {
            FingerprintManager fingerprintManager = (FingerprintManager) MobilebankApplication.getMobilbankApplication().getSystemService(Context.FINGERPRINT_SERVICE);
            //noinspection ConstantConditions
            fingerprintManager.authenticate(cryptoObject, mCancellationSignal, 0, this, null);
        } catch (Exception e) {
            // Any exception from fetching the service or starting authentication is reported as a
            // failure carrying the exception's message.
            mListener.onAuthenticationFailed(e.getMessage());
        }
    }

    @Override
    public void onAuthenticationError(int errorCode, CharSequence errString) {
        mListener.onAuthenticationError(errorCode, errString.toString());
    }

    @Override
    public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
        mListener.onAuthenticationHelp(helpCode, helpString.toString());
    }

    @Override
    public void onAuthenticationFailed() {
        // The platform callback supplies no text for a rejected finger, so a localized string
        // resource is sent instead.
        mListener.onAuthenticationFailed(MobilebankApplication.getMobilbankApplication().getApplicationContext().getString(R.string.fingerprint_authenticationfailed_error));
    }

    @Override
    public void onAuthenticationSucceeded(
            FingerprintManager.AuthenticationResult result) {
        mListener.onAuthenticationSucceeded(mCipherMode);
    }

    void cancel() {
        // Null until startAuth has run at least once, so cancelling beforehand does nothing.
        if (mCancellationSignal != null) {
            mCancellationSignal.cancel();
        }
    }

    interface FingerprintManagerHandlerListener {
        void onAuthenticationError(int errMsgId, String text);

        void onAuthenticationHelp(int helpMsgId, String text);

        void onAuthenticationFailed(String text);

        void onAuthenticationSucceeded(int cipherMode);
    }
}
