/*
 * Hosts the fragment that lists the payments of one outbox receipt, and opens the payment details
 * activity for the payment the user picks. The receipt id comes from the intent extra set by
 * getLauncherIntent. It is read again each time it is needed: for the fragment's newInstance and
 * for the details launch intent. As the fragment's Callback, this activity receives the picked
 * payment in onPaymentSelected.
 */
package dk.daldelia.android.sharedpayment.outbox;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import dk.daldelia.android.AbstractTaskActivity;
import dk.daldelia.android.model.login.ServiceConfiguration;
import dk.daldelia.android.sharedpayment.R;
import dk.daldelia.android.sharedpayment.outbox.model.LineItem;

/**
 * Activity that offers access to OutboxReceiptPaymentsFragment,
 * listing the payments of a receipt.
 * 
 *
 */
public class OutboxReceiptPaymentsActivity extends AbstractTaskActivity implements OutboxReceiptPaymentsFragment.Callback {

    /**
     * Identifies the payment details launch made in onPaymentSelected.
     */
    private static final int REQUEST_CODE_RECEIPT_PAYMENT_DETAILS = 0x7c;

    private static final String TAG_OUTBOX_RECEIPT_PAYMENTS_FRAGMENT;
    private static final String DATA_RECEIPT_ID;

    static {
        // The class name is joined to the key name directly, with no separator between them.
        TAG_OUTBOX_RECEIPT_PAYMENTS_FRAGMENT = OutboxReceiptPaymentsActivity.class.getName() + "TAG_OUTBOX_RECEIPT_PAYMENTS_FRAGMENT";
        DATA_RECEIPT_ID = OutboxReceiptPaymentsActivity.class.getName() + "DATA_RECEIPT_ID";
    }

    /**
     * Creates an intent launching this activity.
     *
     * @param applicationContext The context of Android application.
     * @param receiptId The outbox receipt id.
     * @return Intent to use as launcher.
     */
    public static Intent getLauncherIntent(Context applicationContext, String receiptId) {

        Intent paymentsIntent = new Intent(applicationContext, OutboxReceiptPaymentsActivity.class);

        paymentsIntent.putExtra(DATA_RECEIPT_ID, receiptId);

        return paymentsIntent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The fragment is added only when there is no saved state. On recreation the fragment
        // manager restores the one added earlier, and adding it again would put a second list in
        // the container.
        super.onCreate(savedInstanceState);

        // When first created
        if (savedInstanceState == null) {

            // Fragment
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(getMainContentFrameResourceId(), OutboxReceiptPaymentsFragment.newInstance(getReceiptId()), TAG_OUTBOX_RECEIPT_PAYMENTS_FRAGMENT)
                    .commit();
        }
    }

    /**
     * Returns true, while the payment details activity returns false for the same hook of the base
     * class.
     */
    @Override
    protected boolean isSecure() {

        return true;
    }

    @Override
    protected boolean isServiceAvailable(ServiceConfiguration configuration) {

        return true;
    }

    @Override
    protected int getTitleId() {

        return R.string.outbox_receipts_payments_title;
    }

    @Override
    protected boolean showActionbarUp() {

        return true;
    }

    @Override
    public void onPaymentSelected(LineItem element) {
        // Passes on this activity's own receipt id together with the chosen LineItem, which is
        // what the details screen needs to make its service call.
        startActivityForResult(OutboxReceiptPaymentDetailsActivity.getLauncherIntent(this, getReceiptId(), element), REQUEST_CODE_RECEIPT_PAYMENT_DETAILS);
    }

    /**
     * Needs the extra set by getLauncherIntent, since getExtras is used without a null check.
     */
    private String getReceiptId() {
        return getIntent().getExtras().getString(DATA_RECEIPT_ID);
    }

}
