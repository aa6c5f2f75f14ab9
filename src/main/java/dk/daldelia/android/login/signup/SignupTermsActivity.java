/*
 * Shows TermsFragment for the agreement number passed in the launcher intent and finishes with
 * RESULT_OK once the fragment reports the terms as accepted. The fragment is added only on first
 * creation; after recreation the fragment manager restores it. Leaving any other way, such as with
 * back, sets no result here, so the caller gets Android's default RESULT_CANCELED.
 */
package dk.daldelia.android.login.signup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import dk.daldelia.android.AbstractTaskActivity;
import dk.daldelia.android.login.R;
import dk.daldelia.android.model.login.ServiceConfiguration;

public class SignupTermsActivity extends AbstractTaskActivity implements TermsFragment.Callback {
    
    /**
     * Keys are prefixed with the class name, keeping them distinct from other keys in the same
     * intent or fragment manager.
     */
    private static final String TAG_TERMS_FRAGMENT = SignupTermsActivity.class.getName() + ".TAG_TERMS_FRAGMENT";
    private static final String EXTRA_AGREEMENT_NO = SignupTermsActivity.class.getName() + ".DATA_AGREEMENT_NO";
    

    /**
     * Returns a new launcher intent for the SignupTermsActivity.
     * @param context for accessing application resources
     * @param agreementNo the agreement number whose terms are shown
     * @return <code>Intent</code> used for starting the <code>SignupTermsActivity</code>
     */
    public static Intent getLauncherIntent(final Context context, String agreementNo) {
        final Intent result = new Intent(context, SignupTermsActivity.class);
        // A null agreementNo makes TermsFragment throw IllegalArgumentException when it starts.
        result.putExtra(EXTRA_AGREEMENT_NO, agreementNo);
        return result;
    }    
    

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        FragmentManager manager = getSupportFragmentManager();
        
        if (savedInstanceState == null) { // add fragment if starting for the first time
            // Requires an intent built by getLauncherIntent; without extras getExtras() returns
            // null and this line throws.
            TermsFragment fragment = TermsFragment.newInstance(getIntent().getExtras().getString(EXTRA_AGREEMENT_NO));
            manager.beginTransaction().add(getMainContentFrameResourceId(), fragment, TAG_TERMS_FRAGMENT).commit();
        }
    
    }
    
    @Override
    public void termsAccepted() {
        // The intent carries no data; only the result code tells the caller the terms were
        // accepted.
        Intent intent = new Intent();
        setResult(Activity.RESULT_OK, intent);
        finish();
    }
    
    // ABSTRACT OVERRIDES

    @Override
    protected int getTitleId() {
        // Sets the action bar subtitle as a side effect of supplying the title, so an action bar
        // must exist when this is called.
        this.getSupportActionBar().setSubtitle(R.string.signup_acceptterms_title);
    
        return R.string.signup_title;
    }


    @Override
    protected boolean showActionbarUp() {
        return false;
    }


    @Override
    protected boolean isServiceAvailable(ServiceConfiguration serviceConfiguration) {
        return true;
    }

    @Override
    protected boolean isSecure() {
        return false;
    }

}
