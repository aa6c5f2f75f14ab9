/*
 * Hosts the details screen for one payment of an outbox receipt. getLauncherIntent puts the
 * receipt id and the selected LineItem into the intent as extras. onCreate reads both back and
 * hands them to the fragment's newInstance, and it takes the toolbar subtitle from the LineItem's
 * debtor account text. The fragment is first looked up by its tag, so when the activity is
 * recreated it reuses the fragment that the fragment manager restored rather than adding a second
 * one.
 */
package dk.daldelia.android.sharedpayment.outbox;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import dk.daldelia.android.AbstractTaskActivity;
import dk.daldelia.android.model.login.ServiceConfiguration;
import dk.daldelia.android.sharedpayment.R;
import dk.daldelia.android.sharedpayment.outbox.model.LineItem;

/**
 * Activity for OutboxReceipt payment details, containing a {@link OutboxReceiptPaymentDetailsFragment}.
 *
 */
public class OutboxReceiptPaymentDetailsActivity extends AbstractTaskActivity {

    /**
     * Each key is the full class name plus a suffix, so it differs from keys built from other
     * class names that may sit in the same intent or fragment manager.
     */
    private static final String TAG_OUTBOX_RECEIPT_PAYMENT_DETAILS_FRAGMENT;
    private static final String DATA_OUTBOX_RECEIPT_ID;
    private static final String DATA_OUTBOX_RECEIPT_PAYMENT_DETAILS;

    static {
        TAG_OUTBOX_RECEIPT_PAYMENT_DETAILS_FRAGMENT = OutboxReceiptPaymentDetailsActivity.class.getName() + ".TAG_OUTBOX_RECEIPT_PAYMENT_DETAILS_FRAGMENT";
        DATA_OUTBOX_RECEIPT_ID = OutboxReceiptPaymentDetailsActivity.class.getName() + ".DATA_OUTBOX_RECEIPT_ID";
        DATA_OUTBOX_RECEIPT_PAYMENT_DETAILS = OutboxReceiptPaymentDetailsActivity.class.getName() + ".DATA_OUTBOX_RECEIPT_PAYMENT_DETAILS";
    }

    /**
     * Creates an intent launching this activity.
     *
     * @param applicationContext The context of Android application.
     * @param outboxReceiptId Based on the outboxReceiptId a network call is made to see details.
     * @param lineItem The payment whose details are shown; also gives the subtitle.
     * @return An Intent to use as launcher.
     */
    public static Intent getLauncherIntent(Context applicationContext,
                                            String outboxReceiptId,
                                            LineItem lineItem) {

        Intent paymentDetailsIntent = new Intent(applicationContext, OutboxReceiptPaymentDetailsActivity.class);

        // getOutboxReceiptId reads this extra back with getString, so both sides must use the same
        // key.
        paymentDetailsIntent.putExtra(DATA_OUTBOX_RECEIPT_ID, outboxReceiptId);

        // Stored as a serializable extra, because getOutboxReceiptPayment reads it with
        // getSerializable and casts it to LineItem.
        paymentDetailsIntent.putExtra(DATA_OUTBOX_RECEIPT_PAYMENT_DETAILS, lineItem);

        return paymentDetailsIntent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        FragmentManager fragmentManager = getSupportFragmentManager();

        // Fragment
        OutboxReceiptPaymentDetailsFragment fragment =
                (OutboxReceiptPaymentDetailsFragment)
                        fragmentManager
                                .findFragmentByTag(TAG_OUTBOX_RECEIPT_PAYMENT_DETAILS_FRAGMENT);

        // A new fragment is built only when the tag lookup finds none. A restored fragment keeps
        // the arguments it was created with, so the extras are not passed to it again.
        if (fragment == null) {
            fragment = OutboxReceiptPaymentDetailsFragment.newInstance (
                            getOutboxReceiptId(),
                            getOutboxReceiptPayment());

            fragmentManager
                    .beginTransaction()
                    .add(getMainContentFrameResourceId(), fragment, TAG_OUTBOX_RECEIPT_PAYMENT_DETAILS_FRAGMENT)
                    .commit();
        }

        // Subtitle
        setSubtitle(getOutboxReceiptPayment().getDebtorAccountText());
    }

    /**
     * Returns false, while the payments list activity returns true for the same hook of the base
     * class.
     */
    @Override
    protected boolean isSecure() {

        return false;
    }

    /**
     * Reports the service as available for every configuration; the argument is not read.
     */
    @Override
    protected boolean isServiceAvailable(ServiceConfiguration configuration) {
        return true;
    }

    @Override
    protected int getTitleId() {

        return R.string.outbox_receipts_payment_details_title;
    }

    @Override
    protected boolean showActionbarUp() {

        return true;
    }

    /**
     * Reads the extra on every call instead of caching it. It needs the intent built by
     * getLauncherIntent, since it calls getExtras without a null check.
     */
    private String getOutboxReceiptId() {
        return getIntent().getExtras().getString(DATA_OUTBOX_RECEIPT_ID);
    }

    /**
     * Gets OutboxReceiptPayment from intent.
     *
     * @return the OutboxReceiptPayment
     */
    private LineItem getOutboxReceiptPayment() {
        // Called twice in onCreate: once for the fragment's arguments and once for the subtitle.
        return (LineItem) getIntent().getExtras().getSerializable(DATA_OUTBOX_RECEIPT_PAYMENT_DETAILS);
    }
}
