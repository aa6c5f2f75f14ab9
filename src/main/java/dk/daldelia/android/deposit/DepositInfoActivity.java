package dk.daldelia.android.deposit;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import dk.daldelia.android.AbstractTaskActivity;
import dk.daldelia.android.deposit.model.DepositContentContainer;
import dk.daldelia.android.model.login.ServiceConfiguration;

public class DepositInfoActivity extends AbstractTaskActivity {
    private static final String DATA_DEPOSIT =
                "DATA_DEPOSIT";

    /**
     * The deposit travels as a Serializable extra; onCreate reads it back and calls getLabel, so
     * an intent without it fails there.
     */
    public static Intent getLauncherIntent(Context context, DepositContentContainer deposit) {
        final Intent intent = new Intent(context, DepositInfoActivity.class);
        intent.putExtra(DATA_DEPOSIT, deposit);

        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DepositContentContainer mDeposit = (DepositContentContainer) getIntent().getSerializableExtra(DATA_DEPOSIT);
        setTitle(mDeposit.getLabel());

        FragmentManager fm = getSupportFragmentManager();
        // The lookup by tag reuses the fragment the FragmentManager restores after recreation,
        // rather than adding a second copy.
        Fragment fragment = fm.findFragmentByTag(DepositInfoFragment.class.getName());
        if (fragment == null) {
            fragment = DepositInfoFragment.newInstance(mDeposit);
            fm.beginTransaction()
                    .add(getMainContentFrameResourceId(), fragment, DepositInfoFragment.class.getName())
                    .commit();
        }

    }

    @Override
    protected boolean isServiceAvailable(ServiceConfiguration serviceConfiguration) {
        return serviceConfiguration.isCustody();
    }

    @Override
    protected int getTitleId() {
        // Returns 0 because the title comes from the deposit label, which is set in onCreate.
        return 0;
    }

    @Override
    protected boolean isSecure() {
        return true;
    }

    @Override
    protected boolean showActionbarUp() {
        return true;
    }
}
