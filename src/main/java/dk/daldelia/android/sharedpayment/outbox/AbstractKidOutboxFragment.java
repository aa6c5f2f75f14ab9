package dk.daldelia.android.sharedpayment.outbox;

import dk.daldelia.android.TaskManagerFragment;
import dk.daldelia.android.sharedpayment.outbox.model.OutboxDetailsPaymentCard;

/**
 * A page of the NO outbox details: a KID payment form that loads its outbox entry and answers the
 * outbox actions of the host's menu.
 */
public abstract class AbstractKidOutboxFragment extends TaskManagerFragment<Void, OutboxDetailsPaymentCard>
        implements OutboxActionInterface {

    /**
     * @return true when the fragment handled back itself (e.g. left edit mode)
     */
    protected abstract boolean handleOnBackPressed();
}
