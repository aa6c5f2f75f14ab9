package dk.daldelia.android.login.statemachine;

import android.content.Intent;

import dk.daldelia.android.MobilebankConfiguration;

/**
 * The launch pages are done with: the launcher opens the default intent, and the login screen
 * refreshes the operational status each time it is shown.
 */
public class LoginState extends State {

    @Override
    public boolean useDefaultIntent() {
        return true;
    }

    @Override
    public boolean shouldLoginPageBeDisplayed() {
        return true;
    }

    @Override
    public Intent process(StateMachine.Event event) {
        switch (event) {
            case LOGIN_ONRESUME:
                return actionIntent(StateMachine.Action.REFRESH_OPERATIONAL_STATUS);
            case LAUNCH_IMAGES_LOADED:
            case LAUNCH_IMAGES_LOAD_FAILED:
            case BUILD_WITHOUT_ASSETS:
                // A splash screen shown in this state goes straight on.
                return MobilebankConfiguration.getInstance().getDefaultIntent(getContext());
            default:
                return null;
        }
    }
}
