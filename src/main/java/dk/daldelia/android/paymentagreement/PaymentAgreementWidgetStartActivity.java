/*
 * Hosts PaymentAgreementDetailsFragment for the single agreement passed in as a Serializable extra
 * by getLauncherIntent. The fragment is looked up by tag before it is created, so after a
 * configuration change the restored fragment is reused rather than added a second time. Each path
 * out of this screen calls finish(): a change, a delete, a successful child result and back. The
 * change and delete callbacks first show any non-null message as a toast.
 */
package dk.daldelia.android.paymentagreement;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import dk.daldelia.android.AbstractSignActivity;
import dk.daldelia.android.DefaultToast;
import dk.daldelia.android.model.login.ServiceConfiguration;
import dk.daldelia.android.paymentagreement.model.PaymentAgreement;

public class PaymentAgreementWidgetStartActivity extends AbstractSignActivity implements PaymentAgreementDetailsFragment.Callback {

    private final static String DATA_PAYMENT_AGREEMENT = PaymentAgreementWidgetStartActivity.class.getName() + "DATA_PAYMENT_AGREEMENT";
    private static final String TAG_PAYMENT_AGREEMENTS_DETAILS_FRAGMENT = PaymentAgreementWidgetStartActivity.class.getName() + "TAG_PAYMENT_AGREEMENTS_DETAILS_FRAGMENT";

    private PaymentAgreementDetailsFragment mFragment;

    public static Intent getLauncherIntent(Context context, PaymentAgreement paymentAgreement) {
        Intent intent = new Intent(context, PaymentAgreementWidgetStartActivity.class);
        intent.putExtra(DATA_PAYMENT_AGREEMENT, paymentAgreement);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        PaymentAgreement paymentAgreement = (PaymentAgreement) intent.getSerializableExtra(DATA_PAYMENT_AGREEMENT);

        FragmentManager fm = getSupportFragmentManager();
        // The fragment is added without a container id, only under its tag, and the tag lookup is
        // what prevents duplicates on recreation.
        mFragment = (PaymentAgreementDetailsFragment) fm.findFragmentByTag(TAG_PAYMENT_AGREEMENTS_DETAILS_FRAGMENT);

        if (mFragment == null) {
            mFragment = PaymentAgreementDetailsFragment.newInstance(paymentAgreement);
            fm.beginTransaction().add(mFragment, TAG_PAYMENT_AGREEMENTS_DETAILS_FRAGMENT).commit();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK is acted on. The DATA_AGREEMENTTYPE extra is passed as the id argument
        // with a null message, so the screen closes without a toast.
        if (resultCode == RESULT_OK) {
            onPaymentAgreementChanged(data.getExtras().getString(PaymentAgreementListActivity.DATA_AGREEMENTTYPE), null);
        }
    }

    @Override
    protected int getMainLayoutResourceId() {
        return R.layout.payment_agreement_widget_start_activity;
    }

    @Override
    public void onPaymentAgreementChanged(String paymentAgreementId, String message) {
        if (message != null) {
            DefaultToast.showLongToast(message);
        }
        finish();
    }

    @Override
    public void onPaymentAgreementDeleted(String paymentAgreementId, String message) {
        if (message != null) {
            DefaultToast.showLongToast(message);
        }
        finish();
    }

    /**
     * Back closes the screen directly instead of going through the default back handling.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected int getTitleId() {
        return R.string.payment_agreements_title;
    }

    @Override
    protected boolean showActionbarUp() {
        return true;
    }

    @Override
    protected boolean isSecure() {
        return true;
    }

    @Override
    protected boolean isServiceAvailable(ServiceConfiguration configuration) {
        return true;
    }

}
