package dk.daldelia.android.paymentagreement;

import android.app.Dialog;
import android.view.View;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import dk.daldelia.android.AbstractTaskActivity;
import dk.daldelia.android.integration.ActivityProvider;

/**
 * Base for the payment agreement bottom sheets. It reports its requests to the hosting task
 * activity, keeps a running flag so one request runs at a time, and shows the progress view with
 * id progressBarCircle inside the sheet while a request runs.
 */
public abstract class AbstractDialogSheetFragment extends BottomSheetDialogFragment implements ActivityProvider {

    /**
     * Set by running() and cleared by stopped(); not saved in the instance state.
     */
    private boolean running;

    @Override
    public AbstractTaskActivity getTaskActivity() {
        return (AbstractTaskActivity) getActivity();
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

    protected void showProgressIndicator() {
        setProgressVisibility(View.VISIBLE);
    }

    protected void hideProgressIndicator() {
        setProgressVisibility(View.GONE);
    }

    /**
     * Does nothing while the sheet has no dialog or its layout has no progress view.
     */
    private void setProgressVisibility(int visibility) {
        Dialog dialog = getDialog();
        View progress = dialog == null ? null : dialog.findViewById(R.id.progressBarCircle);
        if (progress != null) {
            progress.setVisibility(visibility);
        }
    }
}
