package dk.daldelia.android.login.statemachine;

import android.app.Activity;
import android.content.Intent;

/**
 * 
 * StateMachine keeps track of the current State of the login flow.
 * 
 * It consists of two elements: States and Events. Each State is bound to this StateMachine, and the current State can be read and replaced.
 *
 * 
 */
public class StateMachine {

    public static final String DATA_ACTION_EXTRAS_KEY = "DATA_ACTION_EXTRAS_KEY";

    /**
     * The screen States are static and shared; the constructor passes the single StateMachine to
     * each of them through setStateMachine.
     */
    protected static final State initialState = new InitialState();
    protected static final State welcomeState = new WelcomeState();
    protected static final State whatsNewState = new WhatsNewState();
    protected static final State loginState = new LoginState();
    protected static final State signUpState = new SignUpState();
    protected static final State operationalStatusState = new OperationalStatusState();
    private static StateMachine singleton = null;
    private State currentState;

    public static final String DATA_ACTION_START_ACTIVITY_FOR_RESULT_KEY = "DATA_ACTION_START_ACTIVITY_FOR_RESULT_KEY";

    /**
     * Singleton getter Return the singleton instance of the StateMachine
     */
    public static StateMachine getInstance() {
        // Created on the first call; every later call returns the same instance, so the States are
        // bound only once.
        if (singleton == null) {
            singleton = new StateMachine();
        }
        return singleton;
    }

    /**
     * Constructor Initialize the state machine to the initial state
     */
    private StateMachine() {
        // A new machine always starts in initialState.
        currentState = initialState;
        initialState.setStateMachine(this);
        welcomeState.setStateMachine(this);
        whatsNewState.setStateMachine(this);
        signUpState.setStateMachine(this);
        loginState.setStateMachine(this);
        operationalStatusState.setStateMachine(this);
    }

    /**
     * Returns the current state of the state machine
     */
    public State getCurrentState() {
        return currentState;
    }

    /**
     * Sets the current state of the state machine.
     *
     */
    public void setState(State currentState) {
        this.currentState = currentState;
    }

    /**
     * A non-null extra under DATA_ACTION_START_ACTIVITY_FOR_RESULT_KEY starts the intent for a
     * result with request code 999; otherwise it is a plain start. The intent must not be null.
     */
    public static void handleNextState (Intent intent, Activity activity) {
        if (intent.getExtras() != null && intent.getExtras().getSerializable(StateMachine.DATA_ACTION_START_ACTIVITY_FOR_RESULT_KEY) != null) {
            activity.startActivityForResult(intent, 999);
        } else {
            activity.startActivity(intent);
        }

    }
    /**
     * A null intent does nothing. An Action under DATA_ACTION_EXTRAS_KEY wins over both starts: it
     * goes only to the handler and no activity is launched. Any other type stored under that key
     * fails the cast.
     */
    public static void handleNextState (Intent intent, Activity activity, ActionHandler handler) {
        if (intent != null) {
            if (intent.getExtras() != null && intent.getExtras().getSerializable(StateMachine.DATA_ACTION_EXTRAS_KEY) != null) {
                handler.handleAction(((Action) intent.getExtras().getSerializable(StateMachine.DATA_ACTION_EXTRAS_KEY)));
            } else if (intent.getExtras() != null && intent.getExtras().getSerializable(StateMachine.DATA_ACTION_START_ACTIVITY_FOR_RESULT_KEY) != null) {
                activity.startActivityForResult(intent, 999);
            } else {
                activity.startActivity(intent);
            }
        }

    }

    // Definition of all possible events that can occur in these scenarios.
    public enum Event {
        LAUNCH_DATA_LOAD_FAILED, // event raised if no launch data could be loaded
        SPLASHSCREEN_MAX_DISPLAY_TIME_EXCEEDED, // event raised if splash screen displays for too long
        SIGNUP_SELECTED, // event raised when user selects sign up
        LOGIN_SELECTED, // event raised when user selects log in
        WHATSNEW_DISMISSED, // event raised when operator dismiss or swipe away the whats new popup
        LOGIN_SUCCESSFULL, // event raised when operator has authenticated
        SPLASHSCREEN_TIMER_EXPIRED, // event raised when the splash screen timer has expired
        LAUNCH_IMAGES_LOAD_FAILED, // event raised if launch data was received, but images where not loaded
        LAUNCH_IMAGES_LOADED, // event raised if both launch data and images was loaded successfully
        SIGN_UP_SELECTED, // event raised when operator selects to go to sign up
        // Resume events
        LOGGED_IN_SUCCESSFULLY, // event raised when the login session is now valid
        WELCOME_ONRESUME,
        WHATS_NEW_ONRESUME,
        SIGN_UP_ONRESUME,
        LOGIN_ONRESUME,
        LOGIN_ONRESTART,
        SPLASH_SCREEN_ONCREATE,
        LAUNCH_NO_IMAGES_IN_LAUNCH_DATA,// event raised when launch data is loaded but contains no images
        BUILD_WITHOUT_ASSETS, //event raised when the build does not include assets that can be displayed
        OPERATIONAL_STATUS_ONRESUME,
        OPERATIONAL_STATUS,
        CONTINUE_LOGIN,
        CONTINUE_SIGNUP
    }

    /**
     * Actions travel in intent extras under DATA_ACTION_EXTRAS_KEY, which works because enums are
     * Serializable.
     */
    public enum Action {
        GO_TO_DEFAULT_DATA,
        REFRESH_OPERATIONAL_STATUS

    }

    public interface ActionHandler {
        void handleAction(Action action);
    }
}
