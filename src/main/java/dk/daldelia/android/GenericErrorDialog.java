/*
 * Shows an error message in a one-button AlertDialog and keeps a static flag, shared by all
 * instances, that says whether such a dialog is on screen. Title, text, a session-deleted flag,
 * request code and error code travel in the arguments Bundle. Pressing OK either notifies the
 * host's Callback or, when the session was deleted, runs onDialogClosed, which clears the flag,
 * logs out and restarts the app, and may finish the host activity. Cancelling also runs
 * onDialogClosed, and any dismissal clears the flag.
 */
package dk.daldelia.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;

/**
 * Used for dialogs showing errors.
 */
public class GenericErrorDialog extends AbstractDialogFragment {

    /** Class TAG used for logging */
    private static final String TAG = GenericErrorDialog.class.getSimpleName();

    private static final String DATA_TITLE = GenericErrorDialog.class.getName() + ".TitleId";
    private static final String DATA_TEXT = GenericErrorDialog.class.getName() + ".TextId";
    private static final String DATA_SESSION_DELETED = GenericErrorDialog.class.getName() + ".SesseionDeleted";
    private static final String DATA_REQUEST_CODE = GenericErrorDialog.class.getName() + ".RequestCode";
    private static final String DATA_ERROR_CODE = GenericErrorDialog.class.getName() + ".DATA_ERROR_CODE";
    private Callback callback;
    /**
     * Static, so one value covers every instance: it is set true when a dialog is built and set
     * false again on dismiss or close.
     */
    private static boolean showing;

    /**
     * Returns a flag indicating if an error dialog is currently showing.
     * @return true while an error dialog is showing
     */
    public static boolean isShowing() {
        return showing;
    }

    static GenericErrorDialog newInstance(String title, String text, boolean sessionDeleted, int requestCode, int errorCode) {
        if (Log.isLoggable(TAG, Log.INFO)) {
            // The new Exception is passed only so the log entry records the caller's stack trace;
            // it is never thrown, and nothing is logged unless INFO is loggable for TAG.
            Log.i(TAG, "Error displayed", new Exception());
        }
        Bundle args = new Bundle();
        args.putString(DATA_TITLE, title);
        args.putString(DATA_TEXT, text);
        args.putBoolean(DATA_SESSION_DELETED, sessionDeleted);
        args.putInt(DATA_REQUEST_CODE, requestCode);
        args.putInt(DATA_ERROR_CODE, errorCode);
        GenericErrorDialog fragment = new GenericErrorDialog();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement Callback, or this cast throws ClassCastException.
        callback = (Callback)activity;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String title = getArguments().getString(DATA_TITLE);
        String text = getArguments().getString(DATA_TEXT);
        // The flag is set when the dialog is created, before it is actually on screen.
        showing = true;
        return new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(text)
                .setPositiveButton(R.string.app_ok_action, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (!getArguments().getBoolean(DATA_SESSION_DELETED)) {
                            // The error code reads as 0 if absent, though newInstance always
                            // stores one.
                            callback.errorDismissed(getArguments().getInt(DATA_REQUEST_CODE), getArguments().getInt(DATA_ERROR_CODE, 0));
                        } else {
                            onDialogClosed();
                        }
                    }
                }).create();
    }

    private void onDialogClosed() {
        showing = false;
        if(getArguments().getBoolean(DATA_SESSION_DELETED)) {
            MobilebankApplication.getMobilbankApplication().logoutAndRestart();
        }

        if (getActivity() != null) {
            // The host is assumed to be an AbstractTaskActivity, and its closeOnError decides
            // whether the activity finishes after the error.
            AbstractTaskActivity activityToCHeck = ((AbstractTaskActivity) getActivity());
            if (activityToCHeck.closeOnError()) {
                getActivity().finish();
            }
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        onDialogClosed();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        showing = false;
    }

    /**
     * Callback interface for objects that should be notified when the dialog is dismissed
     */
    public interface Callback {
        void errorDismissed(int requestCode, int errorCode);
    }
}
