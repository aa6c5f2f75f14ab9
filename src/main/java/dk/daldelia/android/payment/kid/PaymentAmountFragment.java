package dk.daldelia.android.payment.kid;

import dk.daldelia.android.sharedpayment.AmountFragment;

/**
 * Amount page of the payment editor; shows the new balance of the paying account.
 */
public class PaymentAmountFragment extends AmountFragment {

    /**
     * @param amount          Amount to pay
     * @param debtorAccountId Paying account id, or null.
     */
    public static PaymentAmountFragment newInstance(final long amount, final String debtorAccountId) {
        final PaymentAmountFragment fragment = new PaymentAmountFragment();
        fragment.setArguments(getArguments(amount, debtorAccountId));
        return fragment;
    }
}
