/*
 * Hosts the details screen for a single mortgage loan that arrives as a Serializable intent extra.
 * getLauncherIntent writes the loan under the details fragment's key. onCreate reads it back to
 * build the fragment once and to set the loan title as subtitle. The overrides configure the base
 * activity, with isSecure false, unlike the list activity.
 */
package dk.daldelia.android.totalkredit;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;

import dk.daldelia.android.AbstractTaskActivity;
import dk.daldelia.android.model.login.ServiceConfiguration;
import dk.daldelia.android.totalkredit.model.TotalkreditMortgageLoan;

public class TotalkreditMortgageLoanDetailsActivity extends AbstractTaskActivity {

    private static final String TAG_TOTALKREDIT_MORTGAGELOAN_DETAILS_FRAGMENT = TotalkreditMortgageLoanDetailsActivity.class.getName() + ".TAG_TOTALKREDIT_MORTGAGELOAN_DETAILS_FRAGMENT";

    public static Intent getLauncherIntent(Context context, TotalkreditMortgageLoan mortgageLoan) {
        Intent intent = new Intent(context, TotalkreditMortgageLoanDetailsActivity.class);
        // The key is the fragment's own constant, which it also uses for its arguments and saved
        // state.
        intent.putExtra(TotalkreditMortgageLoanDetailsFragment.DATA_TOTALKREDIT_MORTGAGELOAN_DETAILS, mortgageLoan);
        return intent;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FragmentManager fm = getSupportFragmentManager();
        // Created only on a fresh start; after recreation the manager restores the existing
        // fragment along with its own saved loan.
        if (fm.findFragmentByTag(TAG_TOTALKREDIT_MORTGAGELOAN_DETAILS_FRAGMENT) == null) {
            TotalkreditMortgageLoanDetailsFragment detailsFragment = TotalkreditMortgageLoanDetailsFragment.newInstance(getTotalkreditLoan());
            fm.beginTransaction().add(getMainContentFrameResourceId(), detailsFragment, TAG_TOTALKREDIT_MORTGAGELOAN_DETAILS_FRAGMENT).commit();
        }
        // Runs on every onCreate and takes the title from the intent, not from the fragment.
        setSubtitle(getTotalkreditLoan().getTitle());
    }

    @Override
    protected int getTitleId() {
        return R.string.totalkredit_title;
    }

    private TotalkreditMortgageLoan getTotalkreditLoan() {
        // Requires the launching intent to carry extras with this key, as getLauncherIntent
        // provides; getExtras returns null for an intent that has no extras at all.
        return (TotalkreditMortgageLoan) getIntent().getExtras().getSerializable(TotalkreditMortgageLoanDetailsFragment.DATA_TOTALKREDIT_MORTGAGELOAN_DETAILS);
    }

    @Override
    protected boolean isSecure() {
        return false;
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
