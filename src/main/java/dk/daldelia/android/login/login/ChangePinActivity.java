/*
 * Hosts a ChangePinFragment in the main content frame, optionally seeding it with the old password
 * from the launch intent. It finishes with RESULT_OK once the fragment reports that the PIN
 * changed. The fragment is added only when none is found under its tag, so recreation reuses the
 * restored one.
 */
package dk.daldelia.android.login.login;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.FragmentTransaction;

import dk.daldelia.android.AbstractSignActivity;
import dk.daldelia.android.login.R;
import dk.daldelia.android.model.login.ServiceConfiguration;

public class ChangePinActivity extends AbstractSignActivity implements ChangePinFragment.Callback {

    private static final String TAG_FRAGMENT = ChangePinActivity.class.getName() + ".changePinFragment";

    private static final String DATA_OLD_PASSWORD = ChangePinActivity.class.getName() + ".changePinFragment";

    /**
     * Builds the intent carrying the old password as a string extra; it may be null or empty.
     */
    public static Intent getLaucherIntent(Context context, String oldPassword) {
        Intent i = new Intent(context, ChangePinActivity.class);
        i.putExtra(DATA_OLD_PASSWORD, oldPassword);
        return i;
    }

    @Override
    protected int getTitleId() {
        return R.string.login_changePin_title;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.login_changePin_title);
        ChangePinFragment fragment = getFragment();
        if (fragment == null) {
            String oldPassword = getIntent().getStringExtra(DATA_OLD_PASSWORD);

            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            // A null or empty old password selects the factory that takes no password.
            ChangePinFragment f = TextUtils.isEmpty(oldPassword) ? ChangePinFragment.newInstance() : ChangePinFragment.newInstance(oldPassword);
            ft.add(getMainContentFrameResourceId(), f, TAG_FRAGMENT);
            ft.commit();
        }
    }

    private ChangePinFragment getFragment() {
        return (ChangePinFragment) getSupportFragmentManager().findFragmentByTag(TAG_FRAGMENT);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Replaces the stored intent so later getIntent calls see the newest extras; the existing
        // fragment is not rebuilt.
        setIntent(intent);
    }

    @Override
    public void onPinChanged() {
        // The result intent is empty; callers learn of success only through RESULT_OK.
        setResult(RESULT_OK, new Intent());
        finish();
    }

    @Override
    protected boolean isSecure() {
        return false;
    }

    @Override
    protected boolean isServiceAvailable(ServiceConfiguration serviceConfiguration) {
        return true;
    }

    @Override
    protected boolean showActionbarUp() {
        return false;
    }
}
