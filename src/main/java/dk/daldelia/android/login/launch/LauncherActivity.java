/*
 * Entry activity with no UI of its own. It records or clears a pending push-message deep link in
 * shared preferences, then starts either the configured default intent or the splash screen,
 * depending on the state machine's current state, and finishes itself. The deep link is handled
 * first, so the started activity finds the preference already in place.
 */
package dk.daldelia.android.login.launch;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import dk.daldelia.android.MobilebankConfiguration;
import dk.daldelia.android.PreferenceUtils;
import dk.daldelia.android.login.statemachine.StateMachine;
import dk.daldelia.android.pushmessage.model.DeepLink;

public class LauncherActivity extends Activity {

    public static final String TAG = LauncherActivity.class.getSimpleName() + ".TAG";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prepareDeepLink();
        prepareActivity();

    }

    private void prepareDeepLink() {
        Log.d(TAG, "prepareDeepLink ");
        // Without an intent carrying a DeepLink extra, any deep link stored by an earlier launch
        // is removed, so only the current launch's link is kept.
        if (getIntent() != null && getIntent().getSerializableExtra(DeepLink.getTag()) != null) {
            Log.d(TAG, "prepareDeepLink - deeplink available");

            final DeepLink deepLink = (DeepLink) getIntent().getSerializableExtra(DeepLink.getTag());
            final String lastPsd2PaymentIdCompleted = PreferenceUtils.getString(PreferenceUtils.PreferenceKeys.lastPsd2PaymentIdCompleted, "");
            // A link whose payment id matches the last completed PSD2 payment is dropped instead
            // of stored; any other id replaces the stored link.
            if (lastPsd2PaymentIdCompleted.equals(deepLink.getPaymentId())) {
                Log.d(TAG, "prepareDeepLink - PaymentId already completed");
                removeDeeplinkPref();
            } else {
                PreferenceUtils.editPreferences(new PreferenceUtils.PreferenceEditor() {
                    @Override
                    public void edit(SharedPreferences.Editor editor) {
                        // The link is stored in its toString() form under the deepLink key.
                        editor.putString(PreferenceUtils.PreferenceKeys.deepLink.name(), deepLink.toString());
                    }
                });
            }
        } else {
            removeDeeplinkPref();
        }
    }

    private void removeDeeplinkPref() {
        Log.d(TAG, "prepareDeepLink - Remove");
        PreferenceUtils.editPreferences(new PreferenceUtils.PreferenceEditor() {
            @Override
            public void edit(SharedPreferences.Editor editor) {
                editor.remove(PreferenceUtils.PreferenceKeys.deepLink.name());
            }
        });
    }

    private void prepareActivity() {
        if (StateMachine.getInstance().getCurrentState().useDefaultIntent()) {
            startActivity(MobilebankConfiguration.getInstance().getDefaultIntent(this));
        } else {
            startActivity(SplashScreenActivity.getLauncherIntent(this));
        }
        // finish removes this activity, so the back button does not return to it.
        finish();
    }

}
