package dk.daldelia.android.login.launch;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ProgressBar;

import dk.daldelia.android.AbstractTaskActivity;
import dk.daldelia.android.login.LoginConfigurationProvider;
import dk.daldelia.android.login.R;
import dk.daldelia.android.login.statemachine.StateMachine;
import dk.daldelia.android.model.login.ServiceConfiguration;

/**
 * Shown while SplashScreenWorker checks the operational status and loads the launch data and the
 * images of the launch pages. When it is done, the state machine decides which screen follows,
 * and this one closes.
 */
public class SplashScreenActivity extends AbstractTaskActivity implements SplashScreenWorker.Callback, StateMachine.ActionHandler {

    private static final String TAG_SPLASH_SCREEN_WORKER = SplashScreenActivity.class.getName() + ".TAG_SPLASH_SCREEN_WORKER";

    private SplashScreenWorker mWorker;
    private ProgressBar mProgressBar;

    public static Intent getLauncherIntent(Context context) {
        return new Intent(context, SplashScreenActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mProgressBar = (ProgressBar) findViewById(R.id.splashProgressBar);

        // A recreated activity keeps the state and the retained worker of the first creation.
        if (savedInstanceState == null) {
            StateMachine.handleNextState(StateMachine.getInstance().getCurrentState().process(StateMachine.Event.SPLASH_SCREEN_ONCREATE), this, this);
        }
        mWorker = (SplashScreenWorker) getSupportFragmentManager().findFragmentByTag(TAG_SPLASH_SCREEN_WORKER);
        if (mWorker == null) {
            mWorker = SplashScreenWorker.newInstance();
            getSupportFragmentManager().beginTransaction().add(mWorker, TAG_SPLASH_SCREEN_WORKER).commit();
        }
    }

    /**
     * Passes the event to the current state and starts what it returns. An action is handled here
     * and the splash screen stays; any other next screen closes it.
     */
    private void continueWith(StateMachine.Event event) {
        Intent intent = StateMachine.getInstance().getCurrentState().process(event);
        StateMachine.handleNextState(intent, this, this);
        if (intent != null && intent.getSerializableExtra(StateMachine.DATA_ACTION_EXTRAS_KEY) == null) {
            finish();
        }
    }

    @Override
    public void onReadyToContinue() {
        continueWith(StateMachine.Event.LAUNCH_IMAGES_LOADED);
    }

    @Override
    public void onLaunchImageDownloadingFailed() {
        // The pages are shown without the images that are still missing.
        mWorker.cancelTasksInProgress(false);
        continueWith(StateMachine.Event.LAUNCH_IMAGES_LOAD_FAILED);
    }

    @Override
    public void onGetLaunchDataHasError() {
        continueWith(StateMachine.Event.LAUNCH_DATA_LOAD_FAILED);
    }

    @Override
    public void setProgressBarProgess(int active, int progress) {
        mProgressBar.setMax(active);
        mProgressBar.setProgress(progress);
    }

    @Override
    public void onBuildWithoutAssets() {
        continueWith(StateMachine.Event.BUILD_WITHOUT_ASSETS);
    }

    @Override
    public void handleAction(StateMachine.Action action) {
        if (action == StateMachine.Action.GO_TO_DEFAULT_DATA) {
            // Continues with the launch data in the assets.
            mWorker.cancelTasksInProgress(true);
        }
    }

    @Override
    protected int getMainLayoutResourceId() {
        return LoginConfigurationProvider.getLoginConfiguration().getSplashScreenState().getLayoutResourceId();
    }

    @Override
    protected int getTitleId() {
        return R.string.login_title;
    }

    @Override
    protected boolean showActionbarUp() {
        return false;
    }

    @Override
    protected boolean hasStandardToolBar() {
        return false;
    }

    @Override
    protected boolean isSecure() {
        return false;
    }

    @Override
    protected boolean isServiceAvailable(ServiceConfiguration serviceConfiguration) {
        return true;
    }

    /**
     * Chooses the layout of the splash screen. The layout holds a horizontal ProgressBar with the id
     * splashProgressBar.
     */
    public interface State {
        int getLayoutResourceId();
    }

    public static class DefaultState implements State {
        @Override
        public int getLayoutResourceId() {
            return R.layout.splash_screen_activity;
        }
    }
}
