/*
 * Shows the contents of one custody chosen elsewhere. getLauncherIntent stores the selected
 * CustodyDetailsModel as a serializable extra. onCreate places a CustodyFragment built from that
 * model into the base class's main content frame. Unlike the help and date popups, this screen
 * reports isSecure as true.
 */
package dk.daldelia.android.investment.custody;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import dk.daldelia.android.AbstractTaskActivity;
import dk.daldelia.android.investment.R;
import dk.daldelia.android.investment.model.CustodyDetailsModel;
import dk.daldelia.android.model.login.ServiceConfiguration;

public class CustodyActivity extends AbstractTaskActivity {

    private static final String TAG_INVESTMENT_CUSTODY_FRAGMENT = CustodyActivity.class.getName() + "TAG_INVESTMENT_CUSTODY_FRAGMENT";

    private static final String TAG_INVESTMENT_CUSTODY_SELECTED = CustodyActivity.class.getName() + "TAG_INVESTMENT_CUSTODY_SELECTED";

    public static Intent getLauncherIntent(Context callingContext, CustodyDetailsModel custodyDetailsModel) {
        Intent intent = new Intent(callingContext, CustodyActivity.class);
        // The model is read back with getSerializableExtra, so CustodyDetailsModel must be
        // Serializable for this round trip to work.
        intent.putExtra(TAG_INVESTMENT_CUSTODY_SELECTED, custodyDetailsModel);
        return intent;
    }

    @Override
    protected boolean isServiceAvailable(ServiceConfiguration config) {
        return true;
    }

    @Override
    protected boolean isSecure() {
        return true;
    }

    @Override
    protected int getTitleId() {
        return R.string.custody_content_title;
    }

    @Override
    protected boolean showActionbarUp() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FragmentManager fm = getSupportFragmentManager();
        CustodyFragment custodyFragment = (CustodyFragment) fm.findFragmentByTag(TAG_INVESTMENT_CUSTODY_FRAGMENT);
        // When the fragment survives recreation under this tag, it is reused and the intent extra
        // is not read again.
        if (custodyFragment == null) {
            // Add the fragment
            CustodyDetailsModel custodyDetailsModel = (CustodyDetailsModel) getIntent().getSerializableExtra(TAG_INVESTMENT_CUSTODY_SELECTED);
            custodyFragment = CustodyFragment.newInstance(custodyDetailsModel);
            // Uses the base class's main content frame id rather than a local getContentFrame as
            // the popup activities do.
            fm.beginTransaction().add(getMainContentFrameResourceId(), custodyFragment, TAG_INVESTMENT_CUSTODY_FRAGMENT).commit();
        }
    }
}
