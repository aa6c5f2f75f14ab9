package dk.daldelia.android.login.statemachine;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import dk.daldelia.android.MobilebankApplication;
import dk.daldelia.android.MobilebankConfiguration;
import dk.daldelia.android.PreferenceUtils;

/**
 * A state of the launch and login flow. process takes an event, may move the StateMachine to
 * another state, and returns what should happen next: an intent to start, an intent carrying an
 * Action under StateMachine.DATA_ACTION_EXTRAS_KEY, or null for nothing.
 */
public abstract class State {

    private StateMachine stateMachine;

    public abstract Intent process(StateMachine.Event event);

    /**
     * True when the launcher goes straight to the configuration's default intent instead of the
     * splash screen.
     */
    public boolean useDefaultIntent() {
        return false;
    }

    public boolean shouldWelcomePagesBeDisplayed() {
        return false;
    }

    public boolean shouldWhatsNewPagesBeDisplayed() {
        return false;
    }

    /**
     * True when the flow may go on to the login without any launch pages.
     */
    public boolean shouldLoginPageBeDisplayed() {
        return false;
    }

    void setStateMachine(StateMachine stateMachine) {
        this.stateMachine = stateMachine;
    }

    protected StateMachine getStateMachine() {
        return stateMachine;
    }

    protected static Context getContext() {
        return MobilebankApplication.getMobilbankApplication();
    }

    /**
     * Moves to the login state and returns the default intent, which asks for the login. The launch
     * screens below it are closed.
     */
    protected Intent goToLogin() {
        getStateMachine().setState(StateMachine.loginState);
        Intent intent = MobilebankConfiguration.getInstance().getDefaultIntent(getContext());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return intent;
    }

    /**
     * An intent that only carries the action for the current screen's ActionHandler.
     */
    protected static Intent actionIntent(StateMachine.Action action) {
        return new Intent().putExtra(StateMachine.DATA_ACTION_EXTRAS_KEY, action);
    }

    protected static boolean hasShownWelcome() {
        return PreferenceUtils.getBoolean(PreferenceUtils.PreferenceKeys.hasShownWelcome, false);
    }

    /**
     * True once the what's new pages of this app version have been dealt with.
     */
    protected static boolean hasShownNewsOfThisVersion() {
        return getVersionName().equals(PreferenceUtils.getString(PreferenceUtils.PreferenceKeys.newsShownInVersion, null));
    }

    /**
     * Records that the welcome pages (when welcomeShown) and the news of this version are done
     * with.
     */
    protected static void setLaunchPagesShown(final boolean welcomeShown) {
        PreferenceUtils.editPreferences(new PreferenceUtils.PreferenceEditor() {
            @Override
            public void edit(SharedPreferences.Editor editor) {
                if (welcomeShown) {
                    editor.putBoolean(PreferenceUtils.PreferenceKeys.hasShownWelcome.name(), true);
                }
                editor.putString(PreferenceUtils.PreferenceKeys.newsShownInVersion.name(), getVersionName());
            }
        });
    }

    private static String getVersionName() {
        return MobilebankConfiguration.getInstance().getVersionName();
    }
}
