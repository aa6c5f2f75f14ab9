/*
 * Shows a bottom sheet that asks for a fingerprint to sign the transaction described by a
 * SigningBase and SigningDetail, then sends the signature through OTPService. onResume starts
 * fingerprint listening through a new FingerprintKeystoreManager and onPause cancels it. When a
 * decrypted payload arrives, signWithFingerprint shows a spinner and forwards the outcome both to
 * the host activity's Callback and to the listener given to newInstance. Most fingerprint failures
 * switch to PIN signing through Callback.usePinSigning. The mResultReported flag is shared by the
 * success path and reportCancelled, so no cancellation is reported after a success or after an
 * earlier cancellation.
 */
package dk.daldelia.android;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import dk.daldelia.android.fingerprint.FingerprintAuthentication;
import dk.daldelia.android.fingerprint.FingerprintKeystoreManager;
import dk.daldelia.android.integration.ActivityProvider;
import dk.daldelia.android.integration.NetworkError;
import dk.daldelia.android.integration.OTPService;
import dk.daldelia.android.integration.RestApiException;
import dk.daldelia.android.model.StatusMessage;
import dk.daldelia.android.model.fingerprint.FingerprintPayload;
import dk.daldelia.android.model.signing.SigningBase;
import dk.daldelia.android.model.signing.SigningDetail;
import dk.daldelia.android.task.IResponseListener;

import java.security.PrivateKey;

public class BiometricSigningFragment extends BottomSheetDialogFragment implements ActivityProvider, FingerprintAuthentication {

    /**
     * Implemented by the host activity; onAttach casts the context to this type.
     */
    public interface Callback {

        public void biometricSigningCancelled();

        public void biometricSigningDone();

        public void biometricSigningError(NetworkError error, Object errorDetails);

        public void biometricSigningSucces();

        public void usePinSigning();
    }

    private static final String DATA_SIGNING_DETAIL = BiometricSigningFragment.class.getSimpleName() + ".DATA_SIGNING_DETAIL";
    private static final String DATA_SIGNING_BASE = BiometricSigningFragment.class.getSimpleName() + ".DATA_SIGNING_BASE";
    private static final String TAG = BiometricSigningFragment.class.getSimpleName() + ".TAG";

    /**
     * Set only by newInstance and not saved in the arguments, so it is null in an instance the
     * system recreates after a restart.
     */
    private IResponseListener<StatusMessage> mOriginalTransactionListener;
    private FingerprintKeystoreManager mFingerprintKeystoreManager;

    private Callback callback;

    private BottomSheetBehavior mBehavior;
    private FingerprintImageView mFingerprintImage;
    private TextView mUsePinView;
    private Toolbar mToolbar;
    private Toast mToast;
    private View mView, mProgressIndicator;

    private SigningDetail mSigningDetail;
    private SigningBase mSigningBase;

    /**
     * Set true when signing starts and false when its done callback arrives.
     */
    private boolean running;

    /**
     * Becomes true on success or on the first cancellation; once true, reportCancelled does
     * nothing.
     */
    private boolean mResultReported;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host activity that does not implement Callback makes this cast throw
        // ClassCastException.
        callback = (Callback) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restored by the system after its process ended: the listener went with the process, so
        // no signing result could reach it, and the sheet closes before it shows.
        if (mOriginalTransactionListener == null) {
            dismiss();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Detail and base travel in the arguments as Serializable values. The transaction listener is
     * held only in a field, so it is not part of the arguments; a fragment restored without it
     * closes in onCreate.
     */
    public static BiometricSigningFragment newInstance(SigningBase base, SigningDetail detail, IResponseListener<StatusMessage> transactionListener) {
        BiometricSigningFragment fragment = new BiometricSigningFragment();

        Bundle args = new Bundle();
        args.putSerializable(DATA_SIGNING_DETAIL, detail);
        args.putSerializable(DATA_SIGNING_BASE, base);

        fragment.setArguments(args);
        fragment.mOriginalTransactionListener = transactionListener;

        return fragment;
    }

    /**
     * Builds the sheet dialog so that the back key, a touch outside and a cancel all lead to
     * reportCancelled.
     */
    protected Dialog createSheetDialog() {
        final Dialog dialog = new BottomSheetDialog(getActivity(), getTheme()) {

            // Hiding the sheet ends in dismiss() through the sheet callback, and onDismiss reports
            // cancellation only when no result has been reported yet, so the host receives
            // biometricSigningCancelled once for one close.
            @Override
            public void onBackPressed() {
                mBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                reportCancelled();
            }
        };

        // A touch outside cancels the dialog, which reaches the OnCancelListener below.
        dialog.setCanceledOnTouchOutside(true);

        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                reportCancelled();
            }
        });

        dialog.setCancelable(true);

        return (dialog);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = createSheetDialog();

        // Inflated without a parent because setContentView below supplies the sheet container.
        mView = View.inflate(getContext(), R.layout.signing_biometric_fragment, null);
        mToolbar = (Toolbar) mView.findViewById(R.id.topToolbar);

        Drawable closeDrawable = ContextCompat.getDrawable(getActivity(), R.drawable.ic_close_white_24dp);

        closeDrawable.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorComplementaryPrimary), PorterDuff.Mode.SRC_ATOP);

        mToolbar.setNavigationIcon(closeDrawable);
        mToolbar.setNavigationContentDescription(R.string.app_close_action);

        // Takes the toolbar's child at index 1 as the close control, so it relies on the toolbar's
        // child order; getChildAt returns null for an index out of range, and this call then
        // throws.
        mToolbar.getChildAt(1).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                mBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                reportCancelled();
            }
        });

        mUsePinView = (TextView) mView.findViewById(R.id.usePin);

        mUsePinView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Only tells the host; no cancellation is reported here, so closing the sheet is
                // left to the host.
                callback.usePinSigning();
            }
        });

        // Read from the arguments that newInstance wrote; the detail supplies the text shown
        // below.
        mSigningDetail = (SigningDetail) getArguments().getSerializable(DATA_SIGNING_DETAIL);
        mSigningBase = (SigningBase) getArguments().getSerializable(DATA_SIGNING_BASE);

        TextView signingDetails = (TextView) mView.findViewById(R.id.signingDetails);
        signingDetails.setText(mSigningDetail.getDefaultSigningText());

        dialog.setContentView(mView);

        // The parent of mView exists only after setContentView, so this must follow it.
        mBehavior = BottomSheetBehavior.from((View) mView.getParent());
        // With collapsing skipped and hiding allowed, a drag down hides the sheet instead of
        // collapsing it.
        mBehavior.setSkipCollapsed(true);
        mBehavior.setHideable(true);

        mBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {

            @Override
            public void onStateChanged(View bottomSheet, int newState) {
                if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                    // Hiding leads to dismiss and then onDismiss, which reports cancellation
                    // unless a result came first.
                    dismiss();
                }
            }

            @Override
            public void onSlide(View bottomSheet, float slideOffset) {
                // slideOffset runs from -1 when hidden to 0 when collapsed, so the sheet fades as
                // it is dragged down: an offset of -0.5 gives alpha 0.5.
                bottomSheet.setAlpha(slideOffset + 1.f);
            }
        });

        mBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        // A peek height of 2000 pixels lets the collapsed state show the whole sheet on screens no
        // taller than that.
        mBehavior.setPeekHeight(2000);

        mFingerprintImage = (FingerprintImageView) mView.findViewById(R.id.fingerprintImageView);
        mProgressIndicator = mView.findViewById(R.id.progressIndicator);

        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Retaining the instance keeps the listener field across configuration changes, which the
        // arguments alone could not carry.
        setRetainInstance(true);
    }

    @Override
    public void onResume() {
        super.onResume();

        setCancelable(true);

        // A fresh manager on each resume; onPause cancels the one created here.
        mFingerprintKeystoreManager = new FingerprintKeystoreManager(this);
        mFingerprintKeystoreManager.loginFingerprint();
    }

    @Override
    public void onPause() {
        super.onPause();
        mFingerprintKeystoreManager.doCancel();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // A dismissal is reported as cancellation unless a result was already reported.
        reportCancelled();
        super.onDismiss(dialog);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public AbstractTaskActivity getTaskActivity() {
        return (AbstractTaskActivity) getActivity();
    }

    public IResponseListener getOriginalTransactionListener() {
        return mOriginalTransactionListener;
    }

    @Override
    public void onAuthenticationSucceededAwaitingEncryption() {
        // currently not applied
    }

    @Override
    public void onAuthenticationFailed(String message) {
        // The image is shown first so the error animation is visible.
        mFingerprintImage.animateShow();
        mFingerprintImage.animateError();
        showNonStackableToast(message);
    }

    @Override
    public void onFingerprintProcessFailed(String message) {
        showNonStackableToast(getString(R.string.sign_fingerprint_expired_label));
        callback.usePinSigning();
    }

    @Override
    public void onFingerprintCapabilityCheckFailed(String message) {
        DefaultToast.showShortToast(message);
    }

    @Override
    public void onAuthenticationError(int errorCode, String errString) {
        Log.i(TAG, "onAuthenticationError: " + errString + "(" + errorCode + ")");
        // A cancelled sensor operation is only logged; any other error shows its message and
        // switches to PIN signing.
        if (errorCode != FingerprintManager.FINGERPRINT_ERROR_CANCELED) {
            showNonStackableToast(errString);
            callback.usePinSigning();
        }
    }

    @Override
    public void onAuthenticationHelp(int helpMsgId, String helpString) {
        Log.i(TAG, "onAuthenticationHelp: " + helpString);
        mFingerprintImage.animateWarning();
        showNonStackableToast(helpString);
    }

    @Override
    public void onAuthenticationSucceededAwaitingDecryption() {
        // A null payload is treated like an expired fingerprint: error animation, message, then
        // PIN signing.
        FingerprintPayload mFingerprintPayload = mFingerprintKeystoreManager.decryptPayload();

        if (mFingerprintPayload == null) {
            mFingerprintImage.animateError();
            showNonStackableToast(getString(R.string.sign_fingerprint_expired_label));
            callback.usePinSigning();
        } else {
            mFingerprintImage.animateSuccess();
            signWithFingerprint(mFingerprintPayload, mFingerprintKeystoreManager.getPrivateKey());
        }
    }

    /*
     * Sign with fingerprint payload
     */
    private void signWithFingerprint(FingerprintPayload fingerprintPayload, PrivateKey dsVerificationKey) {
        runAndShowProgressIndicator();

        // Each outcome goes first to the host Callback and then to the original listener; done
        // hides the spinner before either is told.
        OTPService.signWithFingerprint(new AbstractTransactionResponseListener(this) {

            @Override
            public void success(StatusMessage statusMessage) {
                // Set before the host hears of success, so a dismissal the host then causes is not
                // reported as cancellation.
                mResultReported = true;
                callback.biometricSigningSucces();
                mOriginalTransactionListener.success(statusMessage);
            }

            @Override
            public void error(NetworkError networkError, StatusMessage errorDetails) {
                callback.biometricSigningError(networkError, errorDetails);
                getOriginalTransactionListener().error(networkError, errorDetails);

            }

            @Override
            public void apiException(RestApiException ex) {
                // An API exception is reported to the host as cancellation, unless a result was
                // already reported, and then passed on unchanged.
                reportCancelled();
                getOriginalTransactionListener().apiException(ex);
            }

            @Override
            public void handleStatusMessage(StatusMessage message) {
                // Status messages are passed on only when the original listener is of the subtype
                // that handles them.
                if (mOriginalTransactionListener instanceof AbstractTransactionResponseListener) {
                    ((AbstractTransactionResponseListener) getOriginalTransactionListener()).handleStatusMessage(message);
                }
            }

            @Override
            public void done() {
                stopAndHideProgressIndicator();

                if (getOriginalTransactionListener() != null) {
                    getOriginalTransactionListener().done();
                }

                callback.biometricSigningDone();
            }
        }, fingerprintPayload, MobilebankApplication.getDeviceId_2(), mSigningBase, dsVerificationKey, mOriginalTransactionListener.getOtpListenerNotificationDomainState());
    }

    /**
     * Shows a new toast only when no earlier one is still on screen, so a message that arrives
     * while a toast is visible is dropped rather than queued.
     */
    private void showNonStackableToast(String errString) {
        if (mToast == null || !mToast.getView().isShown()) {
            mToast = DefaultToast.makeText(getContext(), errString, Toast.LENGTH_SHORT);
            mToast.show();
        }
    }

    /**
     * Guards the host against hearing of cancellation after a success or more than once.
     */
    private void reportCancelled() {
        if (!mResultReported) {
            mResultReported = true;
            callback.biometricSigningCancelled();
        }
    }

    private void running() {
        this.running = true;
    }

    private void stopped() {
        this.running = false;
    }

    private boolean isRunning() {
        return running;
    }

    /**
     * Swaps the fingerprint image for the progress view. The circular bar is made visible, and
     * with touch exploration on and the view shown a loading toast is spoken, but only when the
     * bar was not visible already.
     */
    private void showProgressIndicator() {
        mFingerprintImage.setVisibility(View.INVISIBLE);
        mProgressIndicator.setVisibility(View.VISIBLE);

        View view = mView;

        if (view != null) {
            View progressBar = view.findViewById(R.id.progressBarCircle);
            if (progressBar != null && progressBar.getVisibility() != View.VISIBLE) {
                progressBar.setVisibility(View.VISIBLE);
                AccessibilityManager accessibilityManager = (AccessibilityManager) getContext().getSystemService(Context.ACCESSIBILITY_SERVICE);
                if (accessibilityManager.isTouchExplorationEnabled() && view.isShown()) {
                    DefaultToast.showShortToast(R.string.app_loading_label);
                }
            }
        }
    }

    /**
     * Reverses showProgressIndicator and shows the fingerprint image again.
     */
    private void hideProgressIndicator() {
        mProgressIndicator.setVisibility(View.INVISIBLE);

        View view = mView;

        if (view != null) {
            View progressBar = view.findViewById(R.id.progressBarCircle);
            if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
                progressBar.setVisibility(View.INVISIBLE);
            }
        }

        mFingerprintImage.setVisibility(View.VISIBLE);
    }

    private void runAndShowProgressIndicator() {
        running();
        showProgressIndicator();
    }

    private void stopAndHideProgressIndicator() {
        stopped();
        hideProgressIndicator();
    }
}
