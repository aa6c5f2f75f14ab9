/*
 * Hosts the terms fragment in its own layout and turns the outcome into an activity result for the
 * caller. Accepting gives RESULT_OK. Declining, tapping the close icon or pressing back gives
 * RESULT_CANCELED.
 */
package dk.daldelia.android.paymentagreement.einvoice;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import dk.daldelia.android.AbstractSignActivity;
import dk.daldelia.android.model.login.ServiceConfiguration;
import dk.daldelia.android.paymentagreement.R;

public class CreateEfakturaSETermsActivity extends AbstractSignActivity implements CreateEfakturaSETermsFragment.Callback {

    private static final String TAG_FRAGMENT = CreateEfakturaSETermsActivity.class.getName() + "_TAG_" + "TERMSACTIVITY";

    public static Intent getLauncherIntent(final Context context) {
        return new Intent(context, CreateEfakturaSETermsActivity.class);
    }

    @Override
    protected int getTitleId() {
        return R.string.payment_agreements_efakturaSE_create_title;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getTitleId());

        // Up navigation is shown as a close icon, and tapping it counts as declining the terms.
        if (showActionbarUp()) {
            toolbar.setNavigationIcon(R.drawable.ic_close_black_24dp);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    termsDeclined();
                }
            });
        }

        // The fragment is added only when none was restored by tag, so recreation does not stack a
        // second one.
        if (getSupportFragmentManager().findFragmentByTag(TAG_FRAGMENT) == null) {
            final CreateEfakturaSETermsFragment termsFragment = CreateEfakturaSETermsFragment.newInstance();

            getSupportFragmentManager().beginTransaction().replace(getContentFrameResourceId(), termsFragment, TAG_FRAGMENT).commit();
        }
    }

    @Override
    public void onBackPressed() {
        // Back sets an explicit RESULT_CANCELED and finishes. The calling activity treats this as
        // a refusal and closes itself.
        termsDeclined();
    }

    @Override
    protected int getMainLayoutResourceId() {
        return R.layout.create_efaktura_se_terms_activity;
    }

    /**
     * The frame inside create_efaktura_se_terms_activity that holds the terms fragment.
     */
    protected int getContentFrameResourceId() {
        return R.id.termsContentFrame;
    }

    @Override
    public void termsAccepted() {
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void termsDeclined() {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    protected boolean isSecure() {
        return true;
    }

    @Override
    protected boolean isServiceAvailable(final ServiceConfiguration serviceConfiguration) {
        return true;
    }

    @Override
    protected boolean showActionbarUp() {
        return true;
    }
}
