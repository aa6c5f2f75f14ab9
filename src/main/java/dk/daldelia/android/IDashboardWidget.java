package dk.daldelia.android;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import dk.daldelia.android.integration.ActivityProvider;
import dk.daldelia.android.model.login.ServiceConfiguration;
import dk.daldelia.android.model.miscellanious.WidgetAction;
import dk.daldelia.android.model.miscellanious.WidgetServiceConfigurationModel;
import dk.daldelia.android.task.IResponseListener;
import dk.daldelia.android.ui.dragdrop.DropzoneDropListener;
import dk.daldelia.android.ui.dragdrop.DropzoneRecyclerAdapter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Standard interface for a dashboard widget.
 * The widget is layed out on the dashboard and displays
 * the views from the server.
 * The widget may update itself, and the widget is able
 * to perform actions.
 */
public interface IDashboardWidget {
    /**
     * Equals Integer.MIN_VALUE (-2147483648), the lowest int, used as the marker for "no resource
     * id".
     */
    int INVALID_RESOURCE_ID = -0x80000000;

    /**
     * Initializes the widget.
     * It may send simple data retrieval tasks.
     *
     * @param contentView container of the widget view
     * @param savedInstanceState previously saved state
     */
    @SuppressWarnings("SameParameterValue")
    View onCreateWidgetView(ViewGroup contentView, Bundle savedInstanceState);

    /**
     * Defines name of widget.
     *
     * @return id of the widget
     */
    String getId();

    /**
     * Attempts to sync data with the server.
     */
    void onRefresh();

    /**
     * When widget is expanded.
     */
    void expand();

    /**
     * When widget is shrinked.
     */
    void collapse();

    /**
     * Uses to interact with GUI through method
     * calls from the widget.
     *
     * @param activityProvider may provide activity for
     *                         e.g. dialogs
     */
    void onAttached(WidgetContainer activityProvider);

    /**
     * Invoked when the fragment the widget belongs to is created.
     *
     * @param arguments need at duration of life cycle
     */
    void onFragmentCreated(Bundle arguments);

    /**
     * Saves instance on the same as the outer fragment.
     * When widget layout changes the widget may have to
     * notify the fragment to preserve data
     *
     * @param bundle that will be saved
     */
    void onSaveInstanceState(Bundle bundle);

    /**
     * Returns title and subtitle to the menu of available widgets.
     *
     * @param context to create views
     * @return title and subtitle
     */
    ArrayList<WidgetAction> getWidgetActions(Context context);

    /**
     * Preserved widget may be detached.
     * Unregister listeners etc at this point.
     */
    void onDestroy();

    /**
     * Message generated from a dialog.
     *
     * @param resultCode as set when dialog was invoked
     */
    void questionOk(int resultCode);

    /**
     * Sets focus to widget
     */
    void onVisible();

    /**
     * Pause widget and cancel all actions
     */
    void onPause();

    /**
     * Resume all actions after pause
     */
    void onResume();

    /**
     * Message generated from a dialog.
     *
     * @param resultCode as set when dialog was invoked
     */
    void alertOk(int resultCode);

    /**
     * When requested associated activity has responded to a startactivityforresult
     *
     * @param requestCode passed in originally
     * @param resultCode passed in from activity
     * @param data data received later
     */
    void onActivityResult(int requestCode, int resultCode, Intent data);

    /**
     * Listener to model changes in widgets contents.
     * This may be a transaction list that is not known when the widget is added.
     *
     * @return true if listener
     */
    boolean isOverviewChangedListener();

    /**
     * When permissions for a given activity are retrieved.
     *
     * @param requestCode defined at invocation time
     * @param permissions actually given
     * @param grantResults are retrieved in same order as the request
     */
    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);

    /**
     * Checks for access rights related to a configuration stored beforehand. The
     * check is performed on restore when a widget has been on the dashbord before exit
     *
     * @param widgetServiceConfigurationModel holds information on the configuration
     * @return true if access rights are still available
     */
    boolean isWidgetAvailable(WidgetServiceConfigurationModel widgetServiceConfigurationModel);

    /**
     * Given the configuration, the availablity to construct the widget
     * are returned.
     *
     * @param serviceConfiguration for the current user
     * @return true if access rights are granted
     */
    boolean isServiceAvailable(ServiceConfiguration serviceConfiguration);

    /**
     * Able to provide the widgets own layout to insert in a list together with drag-n-drop functionality.
     *
     * @return layout of the widget
     */
    ViewGroup getRootView();

    /**
     * Host through which a widget reaches the GUI. Most calls take the widget's uid so the host
     * knows which widget asked. Dialog, activity and permission requests also carry a requestCode
     * chosen by the widget, so it can tell its results apart in questionOk, alertOk,
     * onActivityResult and onRequestPermissionsResult.
     */
    interface WidgetContainer extends ActivityProvider {
        /**
         * Returns current context
         *
         * @return context not to be used in case of dialogs
         */
        Context getContext();

        /**
         * When a dialog is created properscrolling has to be done.
         *
         * @param view to visible when keyboard visible
         */
        void scrollToView(View view);

        /**
         * Same as scrollToView(View), but also takes a listener from the calling widget.
         */
        void scrollToView(View view, IResponseListener listener);

        /**
         * Adds listener to any costumer in a account transaction list widget.
         * The widget lives in a hashmap to support many such pr fragment.
         *
         * @param arguments given by the including fragment
         * @param caller that is calling
         */
        void addAccountTransactionListWidget(HashMap<String, Object> arguments, String caller);

        /**
         * Passes an argument on to an account transaction list widget.
         *
         * @param caller to id of calling widget
         * @param stringSerializable to pass along
         * @param calledUid to target widget
         */
        @SuppressWarnings("SameParameterValue")
        void updateAccountTransactionListWidgetArgument(String caller, Serializable stringSerializable, String calledUid);

        /**
         * Reports the count of batches waiting for the widget with the given uid.
         */
        void counterBatchChanged(String uid, int batchesWaiting);

        /**
         * Called by the widget with its own uid when its layout has happened.
         */
        void onWidgetLayout(String uid);

        /**
         * @return actual size of fragment. Header and footers are subtracted.
         */
        int getContainerHeight();

        /**
         * Open a dialog to inform user has to log in
         *
         * @param uid to widget that has requested an invocation
         */
        void onLoginRequested(String uid);

        /**
         * Alert is only used for information purpose message.
         * MessageUid is provided with dialog so presser may
         * act upon it.<p>
         *     It assumes defaults for title, alert and cancel texts.
         * </p>
         * @param messageUid key to identify invoker
         * @param serverAlertMessage message
         */
        void showAlertDialog(String messageUid, String serverAlertMessage);

        /**
         * Opens up a simple dialog containing only the message - and a single choice.
         *
         *
         * @param header as display
         * @param message as display
         * @param positive text for positive
         * @param requestCode defined by invoker to identify result
         */
        @SuppressWarnings("SameParameterValue")
        void showAlertDialog(String header, String message, String positive, int requestCode);

        /**
         * Opens up a simple dialog containing only the message - and a single choice.
         *
         *
         * @param headerId for the display
         * @param messageId of display
         */
        @SuppressWarnings("SameParameterValue")
        void showAlertDialog(int headerId, int messageId);

        /**
         * Opens up a dialog asking the user for a choice when result can not be undone.
         *
         * @param header as display
         * @param message as display
         * @param positive text for positive
         * @param requestCode defined by invoker to identify result
         */
        @SuppressWarnings("SameParameterValue")
        void showConfirmationDialog(String header, int message, int positive, int requestCode);

        /**
         * Opens up a dialog asking the user for a choice.
         *
         * @param header as display
         * @param message as display
         * @param positive text for positive
         * @param requestCode defined by invoker to identify result
         */
        @SuppressWarnings("SameParameterValue")
        void showConfirmationDialog(String header, String message, String positive, int requestCode);

        /**
         *
         * @param uid to identify widget. Set from it.
         * @param intent to start activity with
         */
        void startActivity(String uid, Intent intent);

        /**
         * Starts activity.
         *
         * @param uid to identify widget. Set from it.
         * @param requestCode to identify result
         * @param intent to start activity with
         */
        void startActivityForResult(String uid, int requestCode, Intent intent);

        /**
         * Shows a custom dialog on behalf of a widget.
         *
         * @param dialogUid to identify in the callback
         * @param dialog that was opened to the user
         * @param requestCode defined by invoker to identify result
         */
        void showCustomDialog(String dialogUid, GenericDialog dialog, int requestCode);

        /**
         * The widget may be removed completely.
         *
         * @param uid of the widget
         * @param permanently to preserve state
         */
        void removeWidget(String uid, boolean permanently);

        /**
         * The widget may be marked as expanded or not.
         *
         * @param uid of widget
         * @param expanded itself
         */
        void onExpand(String uid, boolean expanded);

        /**
         * Closes module section selection
         */
        void closeSelector();

        /**
         * Opens module section selection.
         *
         * @param adapter to pass along the list of available objects
         * @param dropListener for client callback to complete
         * @param currentIndex in list to pass along and possibly highlight
         */
        @SuppressWarnings("SameParameterValue")
        void openSelector(DropzoneRecyclerAdapter adapter, DropzoneDropListener dropListener, int currentIndex);

        /**
         * Request permissions on behalf of the widget. When permissions have been granted
         * the invoking method must be reinvoked to confirm.
         *
         * @param uid unique identifying associated widget
         * @param permissions to be granted
         * @param requestCode defined by widget
         */
        void requestPermissions(String uid, String[] permissions, int requestCode);

        /**
         * Requests a full screen layout for a widget.
         *
         * @param uid with method attached requested it
         * @param onFullScreenLayoutListener to callback when final callback for layout has been performed.
         */
        void onFullScreenLayout(String uid, OnFullScreenLayoutListener onFullScreenLayoutListener);

        /**
         * May be rarely used except from the overview widget. A client may wants a layout
         * to be transferred to tabbar.
         *
         * @return layout to be added on tab button bar
         */
        View getTabTitleView();

        /**
         * @return true if widget is allowed in the default domain
         */
        boolean isWidgetInDefaultDomain();

        /**
         * @return parent fragment to include dialogs. This constructs does not really follow the model but is for conveniance.
         */
        @Deprecated
        Fragment getParent();

        /**
         * Passed to onFullScreenLayout; the widget should only act on full-screen layout once this
         * fires.
         */
        interface OnFullScreenLayoutListener {
            /**
             * Only observed when transition between normal and full mode has completely been performed.
             */
            void onFullScreenLayoutCompleted();
        }
    }
}
