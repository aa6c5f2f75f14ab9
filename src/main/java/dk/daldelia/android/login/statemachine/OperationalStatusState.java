/*
 * Handles the events of the operational status screen: each resume asks that screen to refresh the
 * status, and continuing leads to the login or to sign-up.
 */
package dk.daldelia.android.login.statemachine;

import android.content.Intent;

import dk.daldelia.android.login.LoginConfigurationProvider;

/**
 * An operational status is shown; the user continues to the login or to sign-up from it.
 */
public class OperationalStatusState extends State {

    @Override
    public Intent process(StateMachine.Event event) {
        switch (event) {
            case OPERATIONAL_STATUS_ONRESUME:
                return actionIntent(StateMachine.Action.REFRESH_OPERATIONAL_STATUS);
            case CONTINUE_LOGIN:
                return goToLogin();
            case CONTINUE_SIGNUP:
                getStateMachine().setState(StateMachine.signUpState);
                return LoginConfigurationProvider.getLoginConfiguration().getSignupIntent(getContext());
            // The login state then answers this same LOGIN_ONRESUME, so the login screen gets its
            // refresh action from that state.
            case LOGIN_ONRESUME:
                getStateMachine().setState(StateMachine.loginState);
                return getStateMachine().getCurrentState().process(event);
            default:
                return null;
        }
    }
}
