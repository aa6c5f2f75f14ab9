/*
 * Hosts AvtaleGiroTermsFragment on a screen marked secure and turns the user's choice into the
 * activity result: RESULT_OK when the terms are accepted, RESULT_CANCELED when they are declined.
 * A decline can come from the fragment, the toolbar close icon or the back button, and every path
 * finishes the activity. A caller that starts it for a result therefore receives one of those two
 * codes.
 */
package dk.daldelia.android.paymentagreement.avtalegiro;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import dk.daldelia.android.AbstractTaskActivity;
import dk.daldelia.android.model.login.ServiceConfiguration;
import dk.daldelia.android.paymentagreement.R;

public class AvtaleGiroTermsActivity extends AbstractTaskActivity implements AvtaleGiroTermsFragment.Callback
{
    private static final String TAG_FRAGMENT = AvtaleGiroTermsActivity.class.getName() + "_TAG_TERMSACTIVITY";

    public static Intent getLauncherIntent(Context context)
    {
        return new Intent(context, AvtaleGiroTermsActivity.class);
    }

    @Override
    protected int getTitleId()
    {
        return R.string.payment_agreements_avtalegiro_create_terms_title;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getTitleId());

        // showActionbarUp returns true in this class, so the close icon and its decline handler
        // are always installed.
        if (showActionbarUp())
        {
            toolbar.setNavigationIcon(R.drawable.ic_close_black_24dp);

            toolbar.setNavigationOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    termsDeclined();
                }
            });
        }

        // After recreation the fragment manager restores the fragment under this tag, so a new one
        // is added only on first creation and never stacked twice.
        if (getSupportFragmentManager().findFragmentByTag(TAG_FRAGMENT) == null)
        {
            final AvtaleGiroTermsFragment termsFragment = AvtaleGiroTermsFragment.newInstance();
            getSupportFragmentManager().beginTransaction().replace(getContentFrameResourceId(), termsFragment, TAG_FRAGMENT).commit();

        }
    }

    @Override
    public void onBackPressed()
    {
        // Back does not simply close the screen; it records a decline as the result before
        // finishing.
        termsDeclined();
    }

    @Override
    protected int getMainLayoutResourceId()
    {
        return R.layout.payment_agreement_avtale_giro_terms_activity;
    }

    /**
     * Container that the terms fragment is placed into by onCreate.
     */
    protected int getContentFrameResourceId()
    {
        return R.id.termsContentFrame;

    }

    @Override
    public void termsAccepted()
    {
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void termsDeclined()
    {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    protected boolean isSecure()
    {
        return true;
    }

    @Override
    protected boolean isServiceAvailable(ServiceConfiguration serviceConfiguration)
    {
        return true;
    }

    @Override
    protected boolean showActionbarUp()
    {
        return true;
    }
}
