package dk.daldelia.android.sharedpayment;

import android.content.Context;
import android.content.Intent;

import dk.daldelia.android.sharedpayment.outbox.AbstractKidOutboxFragment;
import dk.daldelia.android.sharedpayment.outbox.OutboxActivity;
import dk.daldelia.android.sharedpayment.outbox.OutboxDetailsActivityDK;
import dk.daldelia.android.sharedpayment.outbox.model.OutboxDetailsPaymentCard;
import dk.daldelia.android.sharedpayment.outbox.model.OutboxPaymentListItem;

/**
 * Bank specific settings of the screens payments and transfers share: the payment widget, the
 * outbox and the wizard date page. Set it in SharedPaymentConfigurationProvider.
 */
public interface SharedPaymentConfiguration {

    /**
     * @return the layout of the wizard date page
     */
    AbstractDateFragment.State getWizardDateState();

    /**
     * @return the country variant of the outbox
     */
    OutboxActivity.State getOutboxState();

    /**
     * @return the pages and editors of the DK outbox details
     */
    OutboxDetailsActivityDK.State getOutboxDetailState();

    int getTransferTitleResourceId();

    int getPaymentTitleResourceId();

    /**
     * @return the screen that makes a new transfer
     */
    Intent getTransferIntent(Context context);

    /**
     * @return the screen that makes a new payment
     */
    Intent getPaymentIntent(Context context);

    /**
     * @return the editor of a KID payment of the outbox, opened at the given page
     */
    Intent getPaymentEditActivity(Context context, OutboxDetailsPaymentCard paymentCard, Enum<?> page);

    /**
     * @return the page of the NO outbox details that shows the payment
     */
    AbstractKidOutboxFragment getKidOutboxFragment(OutboxPaymentListItem outboxItem);
}
