package dk.daldelia.android;

import android.app.Activity;
import android.content.DialogInterface;

public abstract class AbstractSigningFragment extends AbstractDialogFragment {

    /**
     * The key is built from OtpFragmentDialog's class name, not this class.
     */
    static final String DATA_IS_ENABLED = OtpFragmentDialog.class.getName() + ".DATA_IS_ENABLED";
    SigningListener listener;
    private boolean cancable = true;
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The hosting activity must implement SigningListener, or attaching throws
        // IllegalStateException.
        if (!(activity instanceof SigningListener))
            throw new IllegalStateException("Activity must implement the OTP listener interface");
        listener = (SigningListener) activity;
    }

    public void setEnabled(boolean isEnabled) {
        // The flag is stored only when arguments exist; without arguments this call does nothing.
        if (getArguments() != null) {
            getArguments().putBoolean(DATA_IS_ENABLED, isEnabled);
        }
    }

    /**
     * Every cancel, such as back or an outside touch, reaches the activity as otpCancelled.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        listener.otpCancelled();
    }

    public static final int OTP_DISMISS_CODE = 18;

    public void setIsCancable(boolean isCancable) {
        cancable = isCancable;
    }

    protected boolean isCancable(){
        return cancable;
    }

    public abstract void otpReadyforInput();

    public interface SigningListener {
        void otpCancelled();
        void requestOtp();
        void otpSubmitted(String optType, String nobId, int tid);
        void otpSubmitted();
    }

}
