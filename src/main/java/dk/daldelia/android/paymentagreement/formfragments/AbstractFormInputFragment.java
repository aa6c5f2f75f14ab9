package dk.daldelia.android.paymentagreement.formfragments;

import dk.daldelia.android.AbstractTaskFragment;

/**
 * One input step of a form (an account, an amount, a text, a number...), shown over the form by
 * the hosting activity. The host puts the step's title in its subtitle and is told through its
 * Callback when the step is cancelled; each step reports its value through its own Callback.
 */
public abstract class AbstractFormInputFragment extends AbstractTaskFragment {

    /**
     * @return the string resource id of the step's title
     */
    public abstract int getTitle();

    public interface Callback {
        void onCancelled();
    }
}
