package dk.daldelia.android;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import dk.daldelia.android.configuration.BankConfiguration;
import dk.daldelia.android.integration.ActivityProvider;
import dk.daldelia.android.model.Amount;
import dk.daldelia.android.ui.AbstractTextViewWithCopyPaste;
import dk.daldelia.android.util.ColorUtils;

import java.io.Serializable;

/**
 * All fragments that performs tasks should extend this class<br>
 * This fragment maintains a reference to the progresswheel<br>
 */
public abstract class AbstractTaskFragment extends Fragment implements ActivityProvider {

    /**
     * The {@link Pingable} instance set to this instance in {@link Fragment#onAttach(Activity)}. May
     * be {@code null} if the {@code Context} this fragment has been attached to does not implement
     * {@link Pingable}.
     */
    private Pingable pingable = null;

    /**
     * Holds the concrete subclass name so isCorrectSavedInstanceState can tell a bundle saved by
     * this class from one saved by another fragment class.
     */
    private static final String DATA_CLASS = AbstractTaskFragment.class.getName() + "Class";

    public static Object sObjectWithCopyPaste = null;

    private AbstractTextViewWithCopyPaste copyPasteView;
    /**
     * Records the requested progress state, not actual visibility. It is saved and restored, but
     * restoring does not redraw the indicator.
     */
    private boolean progressShowing;
    private static final String PROGRESS_SHOWING = "PROGRESS_SHOWING";
    private static final String OTP_SHOWING = "OTP_SHOWING";
    private static final String DATA_OVERLAY_CLOSED = "DATA_OVERLAY_CLOSED";
    private boolean otpShowing;
    private boolean overlayClosed = false;

    /**
     * Subclasses override doRetain to opt out of being retained across configuration changes.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Save state, even if the fragment gets destroyed
        setRetainInstance(doRetain());
    }

    /**
     * @param activity related to this instance of our activity. The AbstractTaskFragment will
     *                 store innerly the correct instance of {@link Pingable} if
     *                 {@param activity} implements it
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // If the activity does not implement Pingable, pingable stays null and ping does nothing.
        if (activity instanceof Pingable) {
            pingable = (Pingable) activity;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(PROGRESS_SHOWING, progressShowing);
        outState.putBoolean(OTP_SHOWING, otpShowing);
        outState.putBoolean(DATA_OVERLAY_CLOSED, overlayClosed);
        outState.putString(DATA_CLASS, getClass().getName());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A retained instance survives recreation, so any view kept from an earlier context menu
        // is dropped here.
        copyPasteView = null;

        // Restored only when the fragment is recreated. On first creation the fields keep their
        // current values.
        if (savedInstanceState != null) {
            progressShowing = savedInstanceState.getBoolean(PROGRESS_SHOWING);
            otpShowing = savedInstanceState.getBoolean(OTP_SHOWING);
        }
        if (savedInstanceState != null) {
            // Defaults to not closed when the key is absent.
            setOverlayClosed(savedInstanceState.getBoolean(DATA_OVERLAY_CLOSED, false));
        }

        // The overlay is inserted only if the subclass supplies one and it was not closed before.
        // It is skipped when the owner is not an AbstractTaskActivity.
        if (!isOverlayClosed() && (getOverlay() != null)) {
            AbstractTaskActivity taskActivity = getAbstractTaskActivity();
            if (taskActivity != null) {
                taskActivity.insertOverlay(getOverlay());
            }
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        ping();
    }

    /**
     * Calls the {@link Pingable#ping()} method on the {@link Pingable} saved internally
     * at {@link Fragment#onAttach(Activity)}
     * <p>
     * If a {@code Pingable} was not found at {@code onAttach} the call to this method will result
     * in a nop.
     */
    protected void ping() {
        if(pingable != null) {
            pingable.ping();
        }
    }

    /**
     * A non-null bundle must contain DATA_CLASS, as written by onSaveInstanceState. Otherwise
     * getString returns null and the equals call throws.
     */
    protected final boolean isCorrectSavedInstanceState(Bundle savedInstanceState) {
        Log.d("TESTDATA", "thisObject:" + this.getClass().getName() +
                "isCorrect:" + (savedInstanceState != null && savedInstanceState.getString(DATA_CLASS).equals(getClass().getName())));
        return (savedInstanceState != null && savedInstanceState.getString(DATA_CLASS).equals(getClass().getName()));
    }


    private boolean isOverlayClosed() {
        return overlayClosed;
    }

    protected void setOverlayClosed(boolean overlayClosed) {
        this.overlayClosed = overlayClosed;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Logout is handled here for every subclass. Returning true consumes the menu event.
        if (item.getItemId() == R.id.action_logout) {
            getTaskActivity().logoutWithGetOverview(true);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // Cleared on every menu so a later menu action only reaches the view the latest menu was
        // opened for.
        copyPasteView = null;

        if (v instanceof AbstractTextViewWithCopyPaste) {
            copyPasteView = (AbstractTextViewWithCopyPaste) v;

            getActivity().getMenuInflater().inflate(
                    R.menu.copy_paste_context_menu, menu);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        pingable = null;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // A context menu opened on a copy-paste view routes its actions to that view instead of
        // the fragment.
        if (copyPasteView != null) {
            return copyPasteView.handleAction(item.getItemId());
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void registerForContextMenu(View view) {
        // Copy-paste text views are never registered through this method. Other views get the
        // default registration.
        if (view instanceof AbstractTextViewWithCopyPaste) {
            return;
        }
        super.registerForContextMenu(view);
    }

    /**
     * @return the instance of the taskActivity that is owning this fragment, returns null if the
     * owning activity is null or if the activity in question is not an instance of {@link AbstractTaskActivity}
     */
    public AbstractTaskActivity getAbstractTaskActivity() {
        // Null before attach and after detach.
        FragmentActivity owner = getActivity();

        if (owner == null) {
            return null;
        }

        if (owner instanceof AbstractTaskActivity) {
            return (AbstractTaskActivity) owner;
        }

        return null;
    }

    /**
     * @return the instance of the taskActivity that is owning this fragment, returns null if the
     * owning activity is null or if the activity in question is not an instance of {@link AbstractSignActivity}
     */
    public AbstractSignActivity getAbstractSignActivity() {
        FragmentActivity owner = getActivity();

        if (owner == null) {
            return null;
        }

        if (owner instanceof AbstractSignActivity) {
            return (AbstractSignActivity) owner;
        }

        return null;
    }

    /**
     * Shows the progress in the center of the screen, N.B the view must have the circular
     * progressbar embedded in the layout
     */
    protected void showProgressIndicator() {
        View rootView = getView();
        if (rootView != null) {
            // Existing circular progress in layout
            View progressLayout = rootView.findViewById(R.id.progressBarCircle);
            // Acts only when the indicator is hidden, so repeated calls do not repeat the loading
            // announcement.
            if (progressLayout != null && progressLayout.getVisibility() != View.VISIBLE) {
                progressLayout.setVisibility(View.VISIBLE);

                AccessibilityManager ac = (AccessibilityManager) getContext().getSystemService(Context.ACCESSIBILITY_SERVICE);

                // Touch-exploration users cannot see the spinner, so it is announced as a toast,
                // but only while the layout is on screen.
                if (ac.isTouchExplorationEnabled() && rootView.isShown()) {
                    DefaultToast.showShortToast(R.string.app_loading_label);
                }
            }
        }

        // Set even when there is no view or no progress view.
        progressShowing = true;
    }


    /**
     * Shows the progress indicator in the menu item with the given id
     */
    protected void showMenuProgressIndicator(int id) {
        getTaskActivity().showMenuProgressIndicator(id);
        progressShowing = true;
    }

    protected void hideProgressIndicator() {
        View rootView = getView();
        if (rootView != null) {
            View progress = rootView.findViewById(R.id.progressBarCircle);
            if (progress != null && progress.getVisibility() == View.VISIBLE) {
                // INVISIBLE keeps the indicator's layout space, so hiding it does not shift the
                // surrounding views.
                progress.setVisibility(View.INVISIBLE);
            }
        }

        progressShowing = false;
    }
    /**
     * Hides the menu progress indicator
     *
     * @param barId
     * Not used
     **/
    @Deprecated
    protected void hideMenuProgressIndicator(int barId) {
        // barId is ignored; this behaves exactly like the no-argument version.
        getTaskActivity().hideMenuProgressIndicator();
        progressShowing = false;
    }

    protected void hideMenuProgressIndicator() {
        getTaskActivity().hideMenuProgressIndicator();
        progressShowing = false;
    }

    /**
     * Convenient delegte method performing delegation to main owning activity
     *
     * @param message
     */
    protected void showProgressDialog(final CharSequence message) {
        AbstractTaskActivity mainActivity = getAbstractTaskActivity();
        if (mainActivity != null) {
            mainActivity.showProgressDialog(message);
        }
    }

    /**
     * Convenient delegte method performing delegation to main owning activity
     *
     * @param messageId
     */
    protected void showProgressDialog(final int messageId) {
        // Does nothing when the owner is not an AbstractTaskActivity, though the string is still
        // resolved first.
        showProgressDialog(getResources().getString(messageId));
    }

    /**
     * Convenient delegte method performing delegation to main owning activity
     */
    protected void cancelProgressDialog() {
        AbstractTaskActivity mainActivity = getAbstractTaskActivity();
        if (mainActivity != null) {
            mainActivity.cancelProgressDialog();
        }
    }

    protected MobilebankApplication getMobilbankApplication() {
        return MobilebankApplication.getMobilbankApplication();
    }

    protected BankConfiguration getBankConfiguration() {
        return MobilebankConfiguration.getInstance();
    }

    @SuppressWarnings("unchecked")
    protected <T extends View> T findViewById(int resourceId) {
        // Returns null instead of throwing when the view is not yet created or already destroyed.
        View parent = getView();
        View result = null;
        if (parent != null) {
            result = parent.findViewById(resourceId);
        }
        return (T) result;
    }

    /**
     * Helper method for displaying dialog
     *
     * @param titleId
     * @param descriptionId
     */
    public void showAlertDialog(final int titleId, final int descriptionId) {
        getTaskActivity().showAlertDialog(titleId, descriptionId);
    }

    /**
     * Helper method for displaying dialog
     *
     * @param title
     * @param description
     */
    public void showAlertDialog(final String title, final String description) {
        getTaskActivity().showAlertDialog(title, description);
    }

    protected int getErrorTextColor() {
        return ColorUtils.getErrorTextColor(getActivity());
    }

    /**
     * Negative amounts share the error colour.
     */
    protected int getNegativeAmountTextColor() {
        return ColorUtils.getErrorTextColor(getActivity());
    }

    protected int getSecondaryTextColor() {
        return ColorUtils.getSecondaryTextColor(getActivity());
    }

    protected int getPrimaryTextColor() {
        return ColorUtils.getPrimaryTextColor(getActivity());
    }

    /**
     * Unlike getAbstractTaskActivity this casts directly, so the owner must be an
     * AbstractTaskActivity. It returns null when detached.
     */
    public AbstractTaskActivity getTaskActivity() {
        return (AbstractTaskActivity) getActivity();
    }

    public boolean isProgressShowing() {
        return progressShowing;
    }

    /**
     * The flag is passed straight to setEnabled, so true enables. The root view and every id must
     * exist.
     */
    protected void enableViews(boolean disable, int... viewIds) {
        View view = getView();
        for (int viewId : viewIds) {
            view.findViewById(viewId).setEnabled(disable);
        }
    }

    protected void enableControls(View view, boolean enable, int... viewIds) {
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;

            for (int i = 0; i < group.getChildCount(); i++) {
                // The recursion covers the whole subtree, and each container is enabled or
                // disabled too.
                enableControls(group.getChildAt(i), enable);
            }
        }

        view.setEnabled(enable);
    }

    public void enableForm(View v, boolean enable) {
        if (v instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) v;

            for (int i = 0; i < group.getChildCount(); i++) {
                enableForm(group.getChildAt(i), enable);
            }
        }

        // EditText, CheckBox and RadioButton all extend TextView, so the TextView test covers
        // them. Buttons are TextViews as well and also change, while containers keep their state.
        if (v instanceof EditText ||
                v instanceof TextView ||
                v instanceof CheckBox ||
                v instanceof RadioButton) {

            v.setEnabled(enable);
        }
    }


    /**
     * Independent of progressShowing and not saved in the instance state.
     */
    private boolean running;

    protected boolean isRunning() {
        return running;
    }

    protected void running() {
        running = true;
    }

    protected void stopped() {
        running = false;
    }

    /**
     * <p>Extracts the requested serializable item from {@param arguments}</p>
     * <p>If the item could not be found, {@code null} should be returned</p>
     *
     * @param key
     * @param arguments
     * @param <T>       The class of the desired serializable item
     * @return     the serializable object requested
     */
    @SuppressWarnings("unchecked")
    protected <T> T getSerializable(String key, Bundle arguments) {
        // arguments must be non-null. A missing key gives null. The cast is unchecked, so a wrong
        // type only fails where the caller uses the result.
        Serializable serializable = arguments.getSerializable(key);
        T result = null;
        if(serializable != null) {
           result = (T) serializable;
        }
        return result;
    }

    protected void runAndShowProgressIndicator() {
        running();
        showProgressIndicator();
    }

    protected void stopAndHideProgressIndicator(){
        stopped();
        hideProgressIndicator();
    }

    protected TextView setAmountText(int aViewId, Amount aAmount) {
        // aAmount must be non-null, since its value is read after formatting.
        TextView view = setText(aViewId, getBankConfiguration().formatAmount(aAmount, false));

        // Only negative values are recoloured. Zero and positive amounts leave the view's current
        // colour unchanged.
        if (view != null && aAmount.getValue() < 0) {
            view.setTextColor(getErrorTextColor());
        }
        return view;
    }

    /**
     * Set the text of the given view id to the given string.
     * @param viewId of the view to set the text on.
     * @param text to set on the view.
     * @return reference to the view that the text is put on.
     *         null is returned if the text could not be set.
     */
    protected TextView setText(int viewId, String text) {
        // Each failure is logged and returns null, so callers must check the result.
        if(getView() == null) {
            Log.e(this.getClass().getSimpleName(), "RootView is null, Cannot set value '" +
                    text + "' in view");
            return null;
        }

        View view = getView().findViewById(viewId);

        if(view == null) {
            Log.e(this.getClass().getSimpleName(), "Cannot find view, Cannot set value '" +
                    text + "' in view");
            return null;
        }

        if(!(view instanceof TextView)) {
            Log.e(this.getClass().getSimpleName(), "View is not a textview, Cannot set value '" +
                    text + "' in view");
            return null;
        }

        TextView tv = (TextView) view;
        tv.setText(text);
        return tv;
    }

    /**
     * @return true if activityState should be maintained in orientationchange
     */
    protected boolean doRetain() {
        return true;
    }

    /**
     * @return The Overlay to show when starting the activity, <code>null</code> will be returned if NO overlay needs to be shown.
     */
    protected AbstractTaskActivity.Overlay getOverlay(){
        return null;
    }

    protected boolean useCampaign(){
        return false;
    }

}
