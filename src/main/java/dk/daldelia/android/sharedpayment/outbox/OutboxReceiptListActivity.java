/*
 * Hosts the outbox receipt list fragment and, when the fragment reports a chosen receipt, starts
 * the payments screen for that receipt's id. The fragment is added only on first creation, and the
 * base-class hooks supply the up button, the title and the service check.
 */
package dk.daldelia.android.sharedpayment.outbox;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import dk.daldelia.android.AbstractTaskActivity;
import dk.daldelia.android.model.login.ServiceConfiguration;
import dk.daldelia.android.sharedpayment.R;
import dk.daldelia.android.sharedpayment.outbox.model.OutboxReceipt;

public class OutboxReceiptListActivity extends
        AbstractTaskActivity implements
        OutboxReceiptListFragment.Callback{

    /**
     * Identifies the request when the receipt payments screen is started for a result.
     */
    private static final int REQUEST_CODE_RECEIPT_PAYMENTS = 123;

    private static final String TAG_OUTBOX_RECEIPT_LIST_FRAGMENT = OutboxReceiptListActivity.class.getName() + "TAG_OUTBOX_RECEIPT_LIST_FRAGMENT";

    public static Intent getLauncherIntent(Context pContext) {
        return new Intent(pContext, OutboxReceiptListActivity.class);
    }

    @Override
    protected void onCreate(Bundle pSavedInstanceState) {
        super.onCreate(pSavedInstanceState);

        if (pSavedInstanceState == null) {
            // Hvis activit'en restartes (fx ved telefon vending) s√•
            // skal fragmentet ikke laves igen.
            FragmentManager lFragmentManager = getSupportFragmentManager();
            FragmentTransaction lTransaction = lFragmentManager.beginTransaction();

            // Placed in the base class's main content frame under a fixed tag, so the
            // FragmentManager can find it by that tag.
            lTransaction.add(getMainContentFrameResourceId(),
                    OutboxReceiptListFragment.newInstance(),
                    TAG_OUTBOX_RECEIPT_LIST_FRAGMENT).commit();
        }
    }

    @Override
    protected boolean showActionbarUp() {
        return true;
    }

    @Override
    protected int getTitleId() {
        return R.string.outbox_receipts_title;
    }

    @Override
    public void onReceiptSelected(OutboxReceipt pReceipt) {
        // Only the receipt's id is passed to the payments screen.
        Intent aReceiptPaymentsIntent = OutboxReceiptPaymentsActivity.getLauncherIntent(this,
                pReceipt.getId());

        startActivityForResult(aReceiptPaymentsIntent, REQUEST_CODE_RECEIPT_PAYMENTS);
    }


    @Override
    protected boolean isSecure() {
        return true;
    }

    @Override
    protected boolean isServiceAvailable(ServiceConfiguration pServiceConfiguration) {
        // Reports the service as available for any configuration.
        return true;
    }
}
