/*
 * Routes a launch after an update to the what's new pages when the launch data has any, and
 * otherwise to the login. Each exit to the login passes false to setLaunchPagesShown, so only this
 * version's news is recorded and the welcome flag is left as it is.
 */
package dk.daldelia.android.login.statemachine;

import android.content.Intent;

import dk.daldelia.android.login.launch.WhatsNewLaunchActivity;
import dk.daldelia.android.login.launch.service.LaunchService;

/**
 * A launch after an update: the splash screen loads the what's new pages of this version, if
 * there are any, before the login.
 */
public class WhatsNewState extends State {

    @Override
    public boolean shouldWhatsNewPagesBeDisplayed() {
        return true;
    }

    /**
     * Unlike WelcomeState, this state lets the flow go on to the login without any launch pages.
     */
    @Override
    public boolean shouldLoginPageBeDisplayed() {
        return true;
    }

    @Override
    public Intent process(StateMachine.Event event) {
        switch (event) {
            case LAUNCH_IMAGES_LOADED:
            case LAUNCH_IMAGES_LOAD_FAILED:
            case LAUNCH_NO_IMAGES_IN_LAUNCH_DATA:
                if (LaunchService.isWhatsNewPagesAvailable()) {
                    return WhatsNewLaunchActivity.getLauncherIntent(getContext());
                }
                setLaunchPagesShown(false);
                return goToLogin();
            case LAUNCH_DATA_LOAD_FAILED:
            case SPLASHSCREEN_MAX_DISPLAY_TIME_EXCEEDED:
                return actionIntent(StateMachine.Action.GO_TO_DEFAULT_DATA);
            case BUILD_WITHOUT_ASSETS:
            // Dismissing the pages and a build without launch assets end the what's new step in
            // the same way.
            case WHATSNEW_DISMISSED:
                setLaunchPagesShown(false);
                return goToLogin();
            default:
                return null;
        }
    }
}
