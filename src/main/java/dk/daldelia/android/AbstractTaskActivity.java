package dk.daldelia.android;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;


import dk.daldelia.android.configuration.BankConfiguration;
import dk.daldelia.android.ui.CustomViewPagerIndicator;
import dk.daldelia.android.configuration.Language;
import dk.daldelia.android.model.login.ServiceConfiguration;

/**
 * Base of every screen. It lays out the toolbar and either a content frame or a view pager with its
 * page indicator (getPagerType), shows progress and dialogs for its fragments and tasks, closes
 * itself when the app restarts or the session it needs is gone, and logs out on request.
 * <p>
 * A subclass with its own layout (getMainLayoutResourceId) supplies the views it needs; the views
 * of the standard layout that it lacks are left out.
 */
public abstract class AbstractTaskActivity extends AppCompatActivity implements GenericDialog.Callback,
        GenericErrorDialog.Callback, Pingable, LogoutWorker.Callback, CommonTaskWorker.Callback {

    /**
     * How the standard layout shows the screen's content.
     */
    public enum PagerType {
        /**
         * The content frame, no pager.
         */
        None,
        /**
         * A view pager with a line page indicator.
         */
        LineIndicator,
        /**
         * A view pager without indicator.
         */
        Default
    }

    /**
     * A layout laid over the screen, e.g. a guide to it, until the user taps it.
     */
    public interface Overlay {

        int getResourceId();

        /**
         * True when the overlay is shown only the first time, ever.
         */
        boolean onlyShowOnce();

        void overlayClosed();
    }

    private static final String TAG_COMMON_TASK_WORKER = AbstractTaskActivity.class.getName() + ".CommonTaskWorker";
    private static final String TAG_LOGOUT_WORKER = AbstractTaskActivity.class.getName() + ".LogoutWorker";
    private static final String TAG_DIALOG = AbstractTaskActivity.class.getName() + ".Dialog";
    private static final String TAG_ERROR_DIALOG = AbstractTaskActivity.class.getName() + ".ErrorDialog";
    private static final String PREFERENCE_OVERLAY_SHOWN = AbstractTaskActivity.class.getName() + ".OverlayShown.";
    private static final String DATA_LOGOUT_RESTART = AbstractTaskActivity.class.getName() + ".LogoutRestart";
    /**
     * Request code of the question whether to log out with payments in the outbox.
     */
    private static final int REQUEST_CODE_LOGOUT = 0x10ac;

    protected CommonTaskWorker commonTaskWorker;
    protected LogoutWorker logoutWorker;

    private ProgressDialog progressDialog;
    private Menu menu;
    private boolean taskActivityDestroyed;
    private boolean logoutRestart;
    private View overlayView;

    private final BroadcastReceiver closeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    protected abstract int getTitleId();

    /**
     * True when the screen needs a logged in session.
     */
    protected abstract boolean isSecure();

    /**
     * Whether the agreement offers the service of this screen; asked only when logged in.
     */
    protected abstract boolean isServiceAvailable(ServiceConfiguration serviceConfiguration);

    protected abstract boolean showActionbarUp();

    protected int getMainLayoutResourceId() {
        return R.layout.task_activity_main;
    }

    protected PagerType getPagerType() {
        return PagerType.None;
    }

    /**
     * True when Up leads back to the start screen instead of the previous one.
     */
    protected boolean reloadWithNavigationDrawer() {
        return false;
    }

    /**
     * False when the layout's own toolbar is not to be the action bar.
     */
    protected boolean hasStandardToolBar() {
        return true;
    }

    /**
     * The menu resource of the screen, 0 for none.
     */
    public int getMenuLayout() {
        return 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getBankConfiguration().showOnlyPortrait()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(getMainLayoutResourceId());

        Toolbar toolbar = (Toolbar) findViewById(R.id.taskActivityToolbar);
        if (toolbar != null && hasStandardToolBar()) {
            if (getBankConfiguration().useAppIconInActionBar() && getApplicationInfo().icon != 0) {
                toolbar.setLogo(getApplicationInfo().icon);
            }
            setSupportActionBar(toolbar);
        }
        if (getTitleId() != 0) {
            setTitle(getTitleId());
        }
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(showActionbarUp());
        }

        View pagerFrame = findViewById(R.id.taskActivityPagerFrame);
        View contentFrame = findViewById(getMainContentFrameResourceId());
        PagerType pagerType = getPagerType();
        if (pagerFrame != null && contentFrame != null) {
            pagerFrame.setVisibility(pagerType == PagerType.None ? View.GONE : View.VISIBLE);
            contentFrame.setVisibility(pagerType == PagerType.None ? View.VISIBLE : View.GONE);
        }
        if (getLinePageIndicator() != null) {
            getLinePageIndicator().setVisibility(pagerType == PagerType.LineIndicator ? View.VISIBLE : View.GONE);
        }

        FragmentManager fm = getSupportFragmentManager();
        commonTaskWorker = (CommonTaskWorker) fm.findFragmentByTag(TAG_COMMON_TASK_WORKER);
        logoutWorker = (LogoutWorker) fm.findFragmentByTag(TAG_LOGOUT_WORKER);
        if (commonTaskWorker == null) {
            commonTaskWorker = new CommonTaskWorker();
            fm.beginTransaction().add(commonTaskWorker, TAG_COMMON_TASK_WORKER).commit();
        }
        if (logoutWorker == null) {
            logoutWorker = LogoutWorker.newInstance();
            fm.beginTransaction().add(logoutWorker, TAG_LOGOUT_WORKER).commit();
        }
        if (savedInstanceState != null) {
            logoutRestart = savedInstanceState.getBoolean(DATA_LOGOUT_RESTART);
        }

        IntentFilter closeFilter = new IntentFilter(MobilebankApplication.BROADCAST_ACTION_CLOSE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(closeReceiver, closeFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(closeReceiver, closeFilter);
        }

        if (isSecure() && MobilebankApplication.isLoggedIn()) {
            ServiceConfiguration serviceConfiguration = getBankConfiguration().getServiceConfiguration();
            if (serviceConfiguration != null && !isServiceAvailable(serviceConfiguration)) {
                finish();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        getMobilbankApplication().setInBackground(false);
        // A session that ran out while the app was in the background ends here.
        getMobilbankApplication().checkLogoutAndRestart();
        if (isSecure() && !MobilebankApplication.isLoggedIn()) {
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        getMobilbankApplication().setInBackground(true);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(DATA_LOGOUT_RESTART, logoutRestart);
    }

    @Override
    protected void onDestroy() {
        taskActivityDestroyed = true;
        cancelProgressDialog();
        unregisterReceiver(closeReceiver);
        super.onDestroy();
    }

    public boolean isTaskActivityDestroyed() {
        return taskActivityDestroyed;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.menu = menu;
        if (getMenuLayout() != 0) {
            getMenuInflater().inflate(getMenuLayout(), menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        this.menu = menu;
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            if (reloadWithNavigationDrawer()) {
                Intent intent = getBankConfiguration().getDefaultIntent(this);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                finish();
            } else {
                onBackPressed();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Called by fragments when they come to the foreground.
     */
    @Override
    public void ping() {
        getMobilbankApplication().checkLogoutAndRestart();
    }

    @Override
    public void workerReady() {
    }

    public MobilebankApplication getMobilbankApplication() {
        return MobilebankApplication.getMobilbankApplication();
    }

    public BankConfiguration getBankConfiguration() {
        return MobilebankConfiguration.getInstance();
    }

    public int getMainContentFrameResourceId() {
        return R.id.taskActivityContentFrame;
    }

    public ViewGroup getMainContentFrame() {
        return (ViewGroup) findViewById(getMainContentFrameResourceId());
    }

    public MobilebankViewPager getViewPager() {
        return (MobilebankViewPager) findViewById(R.id.taskActivityViewPager);
    }

    public CustomViewPagerIndicator getLinePageIndicator() {
        return (CustomViewPagerIndicator) findViewById(R.id.taskActivityLinePageIndicator);
    }

    public void setSubtitle(CharSequence subtitle) {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setSubtitle(subtitle);
        }
    }

    // Progress

    public void showProgressIndicator() {
        setVisible(R.id.taskActivityProgressIndicator, true);
    }

    public void hideProgressIndicator() {
        setVisible(R.id.taskActivityProgressIndicator, false);
    }

    public void showProgressBar() {
        setVisible(R.id.taskActivityProgressBar, true);
    }

    public void hideProgressBar() {
        setVisible(R.id.taskActivityProgressBar, false);
    }

    private void setVisible(int viewId, boolean visible) {
        View view = findViewById(viewId);
        if (view != null) {
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Shows a modal progress dialog with the message; a shown one only gets the new message.
     */
    public void showProgressDialog(CharSequence message) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
        }
        progressDialog.setMessage(message);
        if (!progressDialog.isShowing() && !isFinishing()) {
            progressDialog.show();
        }
    }

    public void showProgressDialog(int messageId) {
        showProgressDialog(getString(messageId));
    }

    public void cancelProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Shows a spinner in place of the menu item's icon.
     */
    public void showMenuProgressIndicator(int menuItemId) {
        MenuItem item = menu == null ? null : menu.findItem(menuItemId);
        if (item != null) {
            item.setActionView(new ProgressBar(this));
        }
    }

    public void hideMenuProgressIndicator() {
        if (menu != null) {
            for (int i = 0; i < menu.size(); i++) {
                if (menu.getItem(i).getActionView() instanceof ProgressBar) {
                    menu.getItem(i).setActionView(null);
                }
            }
        }
    }

    public void enableMenuItems(boolean enable) {
        if (menu != null) {
            for (int i = 0; i < menu.size(); i++) {
                menu.getItem(i).setEnabled(enable);
            }
        }
    }

    // Overlay

    /**
     * Lays the overlay over the whole screen until it is tapped, if the configuration displays
     * overlays. An overlay shown once is not shown again when it says onlyShowOnce.
     */
    public void insertOverlay(final Overlay overlay) {
        final String shownKey = PREFERENCE_OVERLAY_SHOWN + getResources().getResourceEntryName(overlay.getResourceId());
        if (!getBankConfiguration().isDisplayOverlayEnabled() || overlayView != null
                || (overlay.onlyShowOnce() && PreferenceUtils.getBoolean(shownKey, false))) {
            return;
        }
        final ViewGroup root = (ViewGroup) findViewById(android.R.id.content);
        overlayView = LayoutInflater.from(this).inflate(overlay.getResourceId(), root, false);
        overlayView.setClickable(true);
        overlayView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                root.removeView(overlayView);
                overlayView = null;
                if (overlay.onlyShowOnce()) {
                    PreferenceUtils.editPreferences(new PreferenceUtils.PreferenceEditor() {
                        @Override
                        public void edit(android.content.SharedPreferences.Editor editor) {
                            editor.putBoolean(shownKey, true);
                        }
                    });
                }
                overlay.overlayClosed();
            }
        });
        root.addView(overlayView);
    }

    // Dialogs

    public void showAlertDialog(int titleId, int textId) {
        showAlertDialog(titleId, textId, 0);
    }

    public void showAlertDialog(int titleId, int textId, int requestCode) {
        showCustomDialog(GenericDialog.newAlertInstance(titleId, textId, requestCode));
    }

    public void showAlertDialog(int titleId, int textId, boolean enabledDynamicBtnText, int btnTextId) {
        showCustomDialog(GenericDialog.newAlertInstance(titleId, textId, 0, enabledDynamicBtnText, btnTextId));
    }

    public void showAlertDialog(String title, String text) {
        showAlertDialog(title, text, 0);
    }

    public void showAlertDialog(String title, String text, int requestCode) {
        showCustomDialog(GenericDialog.newAlertWithStringInstance(title, text, requestCode));
    }

    public void showConfirmationDialog(int titleId, int textId, int requestCode) {
        showCustomDialog(GenericDialog.newConfirmationInstance(titleId, textId, requestCode));
    }

    public void showConfirmationDialog(int titleId, int textId, boolean enabledDynamicBtnText, int btnTextId, int requestCode) {
        showCustomDialog(GenericDialog.newConfirmationInstance(titleId, textId, requestCode, enabledDynamicBtnText, btnTextId));
    }

    public void showConfirmationDialog(int titleId, int textId, boolean enabledDynamicBtnText, int btnTextId, int negativeBtnTextId, int requestCode) {
        showCustomDialog(GenericDialog.newConfirmationInstance(titleId, textId, requestCode, enabledDynamicBtnText, btnTextId, negativeBtnTextId));
    }

    public void showConfirmationDialog(String title, String text, int requestCode) {
        showCustomDialog(GenericDialog.newConfirmationWithStringInstance(title, text, requestCode));
    }

    public void showConfirmationDialog(String title, String text, boolean enabledDynamicBtnText, int btnTextId, int negativeBtnTextId, int requestCode) {
        showCustomDialog(GenericDialog.newConfirmationInstance(title, text, requestCode, enabledDynamicBtnText, btnTextId, negativeBtnTextId));
    }

    public void showConfirmationDialog(String title, String text, boolean enabledDynamicBtnText, int btnTextId, int negativeBtnTextId, int neutralBtnTextId, int requestCode) {
        showCustomDialog(GenericDialog.newConfirmationInstance(title, text, requestCode, enabledDynamicBtnText, btnTextId, negativeBtnTextId, neutralBtnTextId));
    }

    public void showCustomDialog(GenericDialog dialog) {
        if (!isTaskActivityDestroyed()) {
            getSupportFragmentManager().beginTransaction().add(dialog, TAG_DIALOG).commitAllowingStateLoss();
        }
    }

    /**
     * Shows an error. With sessionDeleted, closing it logs out and restarts the app.
     *
     * @param type        handed back to errorDismissed as its error code
     * @param requestCode handed back to errorDismissed
     */
    public void commitErrorDialog(String title, String message, boolean sessionDeleted, int type, int requestCode) {
        if (isTaskActivityDestroyed()) {
            return;
        }
        cancelProgressDialog();
        Fragment shown = getSupportFragmentManager().findFragmentByTag(TAG_ERROR_DIALOG);
        if (shown != null) {
            getSupportFragmentManager().beginTransaction().remove(shown).commitAllowingStateLoss();
        }
        getSupportFragmentManager().beginTransaction()
                .add(GenericErrorDialog.newInstance(title, message, sessionDeleted, requestCode, type), TAG_ERROR_DIALOG)
                .commitAllowingStateLoss();
    }

    /**
     * True when the screen closes once an error shown on it is closed.
     */
    protected boolean closeOnError() {
        return false;
    }

    /**
     * True when the screen closes once the message of a signed transaction is closed.
     */
    protected boolean finishActivityOnDialogDismiss() {
        return false;
    }

    @Override
    public void questionOk(int requestCode) {
        if (requestCode == REQUEST_CODE_LOGOUT) {
            logout(logoutRestart);
        }
    }

    @Override
    public void questionNeutral(int requestCode) {
    }

    @Override
    public void questionCancelled(int requestCode) {
    }

    @Override
    public void alertOk(int requestCode) {
    }

    @Override
    public void errorDismissed(int requestCode, int errorCode) {
        if (closeOnError()) {
            finish();
        }
    }

    /**
     * Starts the app's main screen, e.g. after login, in place of this one.
     */
    protected void startMainActivity(Intent intent) {
        startActivity(intent);
        finish();
    }

    // Logout and restart

    public void logoutAndRestart() {
        getMobilbankApplication().logoutAndRestart();
    }

    /**
     * Logs out, after asking first when payments wait in the outbox.
     *
     * @param restart true to start the app again afterwards, false to stay on this screen
     */
    public void logoutWithGetOverview(boolean restart) {
        logoutWorker.getOverview(restart);
    }

    @Override
    public void logoutGetOverviewDone(int numberInOutbox, boolean restart) {
        hideProgressIndicator();
        if (numberInOutbox > 0) {
            logoutRestart = restart;
            showConfirmationDialog(getString(R.string.app_logoutOutbox_title),
                    getString(R.string.app_logoutOutbox_label, numberInOutbox),
                    REQUEST_CODE_LOGOUT);
        } else {
            logout(restart);
        }
    }

    private void logout(boolean restart) {
        if (restart) {
            logoutAndRestart();
        } else {
            getMobilbankApplication().logout();
        }
    }

    /**
     * Switches the app to the language and starts it again in it.
     */
    public void onLanguageChangeRequested(Language language) {
        getMobilbankApplication().setLanguage(language);
        onRestartRequested();
    }

    /**
     * Closes every screen and starts the app again.
     */
    public void onRestartRequested() {
        getMobilbankApplication().restart();
    }
}
