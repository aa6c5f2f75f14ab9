/*
 * Hosts a DepositsFragment that lists deposits, either preloaded from a list in the launch intent
 * or fetched by the fragment itself when the intent carries none. When the user picks a deposit,
 * the fragment calls onDepositSelected, which opens DepositContentActivity with the full list and
 * the chosen index. The screen needs custody to be enabled in the service configuration.
 */
package dk.daldelia.android.deposit;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import dk.daldelia.android.AbstractTaskActivity;
import dk.daldelia.android.deposit.model.DepositListItem;
import dk.daldelia.android.model.login.ServiceConfiguration;

import java.util.ArrayList;
import java.util.Arrays;

public class DepositsActivity extends AbstractTaskActivity implements DepositsFragment.Callback {

    private static final String DATA_DEPOSITLIST =
            DepositsActivity.class.getName() + "DATA_DEPOSITLIST";

    static Intent getLauncherIntent(Context context, DepositListItem[] depositLists) {
        final Intent intent = new Intent(context, DepositsActivity.class);
        // The array is copied into an ArrayList because onCreate casts the extra back to
        // ArrayList, which the list from Arrays.asList is not.
        intent.putExtra(DATA_DEPOSITLIST, new ArrayList<DepositListItem>(Arrays.asList(depositLists)));
        return intent;
    }

    /**
     * Carries no list, so the fragment fetches the deposits itself.
     */
    static Intent getLauncherIntent(Context context) {
        return new Intent(context, DepositsActivity.class);
    }

    private static final String TAG_DEPOSIT_FRAGMENT =
            DepositsActivity.class.getName() + "TAG_DEPOSIT_FRAGMENT";

    private DepositsFragment depositsFragment;

    @Override
    protected int getTitleId() {
        return R.string.custody_title;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FragmentManager fm = getSupportFragmentManager();
        // Reuses the fragment restored after recreation so it is not added twice.
        depositsFragment = (DepositsFragment) fm.findFragmentByTag(TAG_DEPOSIT_FRAGMENT);
        if(depositsFragment == null) {
            ArrayList<DepositListItem> deposits = null;
            if(getIntent().getExtras()!=null) {
                // This is an unchecked cast; the extra is expected to be the ArrayList written by
                // the first getLauncherIntent.
                deposits = (ArrayList<DepositListItem>) getIntent().getExtras().getSerializable(DATA_DEPOSITLIST);
            }

            // With a list, the fragment starts from it; otherwise, for example with the no-list
            // intent, it loads from the service.
            depositsFragment = deposits != null ? DepositsFragment.newInstance(deposits) : DepositsFragment.newInstance();
            fm.beginTransaction()
                    .add(getMainContentFrameResourceId(), depositsFragment, TAG_DEPOSIT_FRAGMENT)
                .commit();
        }
    }

    @Override
    public void onDepositSelected(ArrayList<DepositListItem> depositList, int selectedDepositIndex) {
        // Passes the whole list and the index so the next screen can move between deposits.
        startActivity(DepositContentActivity.getLauncherIntent(this, depositList, selectedDepositIndex));
    }

    @Override
    protected boolean isServiceAvailable(ServiceConfiguration serviceConfiguration) {
        return serviceConfiguration.isCustody();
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
