package dk.daldelia.android.login.statemachine;

import android.content.Intent;

/**
 * Sign-up was chosen on the welcome screen. A finished sign-up continues as a login; going back to
 * the welcome screen returns to the welcome state.
 */
public class SignUpState extends State {

    @Override
    public Intent process(StateMachine.Event event) {
        switch (event) {
            case LOGGED_IN_SUCCESSFULLY:
                setLaunchPagesShown(true);
                getStateMachine().setState(StateMachine.loginState);
                return null;
            case WELCOME_ONRESUME:
                getStateMachine().setState(StateMachine.welcomeState);
                return null;
            case LOGIN_ONRESUME:
                getStateMachine().setState(StateMachine.loginState);
                return getStateMachine().getCurrentState().process(event);
            default:
                return null;
        }
    }
}
