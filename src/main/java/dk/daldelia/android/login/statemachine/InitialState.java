package dk.daldelia.android.login.statemachine;

import android.content.Intent;

/**
 * The state of a new app process. The launcher shows the splash screen while welcome or what's new
 * pages may be due, and goes straight to the default intent otherwise.
 */
public class InitialState extends State {

    @Override
    public boolean useDefaultIntent() {
        return hasShownWelcome() && hasShownNewsOfThisVersion();
    }

    @Override
    public Intent process(StateMachine.Event event) {
        switch (event) {
            case SPLASH_SCREEN_ONCREATE:
                getStateMachine().setState(hasShownWelcome() ? StateMachine.whatsNewState : StateMachine.welcomeState);
                return null;
            case LOGIN_ONRESUME:
                // The login was opened from the default intent.
                getStateMachine().setState(StateMachine.loginState);
                return getStateMachine().getCurrentState().process(event);
            default:
                return null;
        }
    }
}
