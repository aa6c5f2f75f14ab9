package dk.daldelia.android.sharedpayment.outbox;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import dk.daldelia.android.AbstractSignActivity;
import dk.daldelia.android.model.login.ServiceConfiguration;
import dk.daldelia.android.sharedpayment.R;
import dk.daldelia.android.sharedpayment.SharedPaymentConfigurationProvider;
import dk.daldelia.android.sharedpayment.outbox.model.OutboxPaymentListItem;

/**
 * The outbox: the payments waiting to be paid, which can be paid or deleted together, opened for
 * details, or left for the receipts. Paying may need signing, hence a sign activity.
 */
public class OutboxActivity extends AbstractSignActivity implements OutboxFragment.Callback {

    private static final String TAG_OUTBOX_FRAGMENT = OutboxActivity.class.getName() + "TAG_OUTBOX_FRAGMENT";

    private static final int REQUEST_CODE_DETAILS = 41;

    private static final int REQUEST_CODE_CONFIRM_DELETION = 44;

    public static Intent getLauncherIntent(Context context) {
        return new Intent(context, OutboxActivity.class);
    }

    /**
     * Country specific part of the outbox: the screen that shows the details of its payments.
     */
    public interface State {
        /**
         * @return the details screen of the payments, opened at the one with the entity key
         */
        Intent getDetailsIntent(Context context, OutboxPaymentListItem[] payments, Object entityKey);
    }

    /**
     * DK: transfers and giro payments, in {@link OutboxDetailsActivityDK}.
     */
    public static class DKState implements State {
        @Override
        public Intent getDetailsIntent(Context context, OutboxPaymentListItem[] payments, Object entityKey) {
            return OutboxDetailsActivityDK.getLauncherIntent(context, payments, entityKey);
        }
    }

    private OutboxFragment fragment;

    @Override
    protected int getTitleId() {
        return R.string.outbox_title;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FragmentManager fragmentManager = getSupportFragmentManager();
        fragment = (OutboxFragment) fragmentManager.findFragmentByTag(TAG_OUTBOX_FRAGMENT);
        if (fragment == null) {
            fragment = OutboxFragment.newInstance();
            fragmentManager.beginTransaction()
                    .add(getMainContentFrameResourceId(), fragment, TAG_OUTBOX_FRAGMENT).commit();
        }
    }

    @Override
    public void detailsSelected(OutboxPaymentListItem[] payments, Object entityKey) {
        Intent intent = SharedPaymentConfigurationProvider.getSharedPaymentConfiguration().getOutboxState()
                .getDetailsIntent(this, payments, entityKey);
        startActivityForResult(intent, REQUEST_CODE_DETAILS);
    }

    /**
     * The details screen answers RESULT_OK when it changed, paid or deleted the payment; the list
     * is then loaded again.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_DETAILS && resultCode == Activity.RESULT_OK) {
            fragment.getOutbox();
            updateOccured();
        }
    }

    @Override
    public void onShowConfirmDeletionDialog() {
        showConfirmationDialog(R.string.outbox_confirmDeletion_title, R.string.outbox_confirmDeletion_label,
                REQUEST_CODE_CONFIRM_DELETION);
    }

    @Override
    public void questionOk(int requestCode) {
        if (requestCode == REQUEST_CODE_CONFIRM_DELETION) {
            fragment.deleteConfirmed();
        } else {
            super.questionOk(requestCode);
        }
    }

    /**
     * RESULT_OK tells the caller the outbox changed.
     */
    @Override
    public void updateOccured() {
        setResult(RESULT_OK, new Intent());
    }

    @Override
    protected boolean isServiceAvailable(ServiceConfiguration serviceConfiguration) {
        return serviceConfiguration.isOutbox();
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
