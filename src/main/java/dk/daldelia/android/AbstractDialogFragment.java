package dk.daldelia.android;

import android.app.Dialog;
import android.view.View;

import androidx.fragment.app.DialogFragment;

import dk.daldelia.android.integration.ActivityProvider;

/**
 * Base of the app's dialogs: reports to the AbstractTaskActivity that shows it and shows the
 * progress view (R.id.progressBarCircle) of its layout while it works.
 */
public abstract class AbstractDialogFragment extends DialogFragment implements ActivityProvider {

    /**
     * Independent of the progress view and not saved in the instance state.
     */
    private boolean running;

    @Override
    public AbstractTaskActivity getTaskActivity() {
        return (AbstractTaskActivity) getActivity();
    }

    protected MobilebankApplication getMobilbankApplication() {
        return MobilebankApplication.getMobilbankApplication();
    }

    protected void showProgressIndicator() {
        setProgressVisibility(View.VISIBLE);
    }

    protected void hideProgressIndicator() {
        setProgressVisibility(View.INVISIBLE);
    }

    /**
     * The progress view is looked up in the dialog's window, or else in the fragment's view.
     */
    private void setProgressVisibility(int visibility) {
        Dialog dialog = getDialog();
        View progress = null;
        if (dialog != null) {
            progress = dialog.findViewById(R.id.progressBarCircle);
        }
        if (progress == null && getView() != null) {
            progress = getView().findViewById(R.id.progressBarCircle);
        }
        if (progress != null) {
            progress.setVisibility(visibility);
        }
    }

    protected boolean isRunning() {
        return running;
    }

    protected void running() {
        running = true;
    }

    protected void stopped() {
        running = false;
    }
}
