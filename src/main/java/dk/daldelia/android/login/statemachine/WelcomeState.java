/*
 * Decides where a first launch goes after the splash screen: to the welcome pages when there are
 * any, otherwise to the login, or to sign-up when the user picks it. Each path to the login here
 * first records the welcome and this version's news as shown.
 */
package dk.daldelia.android.login.statemachine;

import android.content.Intent;

import dk.daldelia.android.login.LoginConfigurationProvider;
import dk.daldelia.android.login.launch.WelcomeLaunchActivity;
import dk.daldelia.android.login.launch.service.LaunchService;

/**
 * First launch: the splash screen loads the welcome pages, which offer sign-up and login.
 */
public class WelcomeState extends State {

    @Override
    public boolean shouldWelcomePagesBeDisplayed() {
        return true;
    }

    @Override
    public Intent process(StateMachine.Event event) {
        switch (event) {
            case LAUNCH_IMAGES_LOADED:
            case LAUNCH_IMAGES_LOAD_FAILED:
            case LAUNCH_NO_IMAGES_IN_LAUNCH_DATA:
                // Failed or absent images still lead to the pages if the launch data has welcome
                // pages; only without any does the flow skip straight to the login.
                if (LaunchService.isWelcomePagesAvailable()) {
                    return WelcomeLaunchActivity.getLauncherIntent(getContext());
                }
                setLaunchPagesShown(true);
                return goToLogin();
            case LAUNCH_DATA_LOAD_FAILED:
            case SPLASHSCREEN_MAX_DISPLAY_TIME_EXCEEDED:
                // Continue with the launch data in the assets.
                return actionIntent(StateMachine.Action.GO_TO_DEFAULT_DATA);
            case BUILD_WITHOUT_ASSETS:
                setLaunchPagesShown(true);
                return goToLogin();
            case LOGIN_SELECTED:
                setLaunchPagesShown(true);
                return goToLogin();
            case SIGN_UP_SELECTED:
                // The machine switches to the sign-up state before the intent is returned, so the
                // sign-up screen's events are handled by that state.
                getStateMachine().setState(StateMachine.signUpState);
                return LoginConfigurationProvider.getLoginConfiguration().getSignupIntent(getContext());
            default:
                return null;
        }
    }
}
