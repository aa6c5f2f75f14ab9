/*
 * Final step of the quick transfer: shows both accounts and the message, then sends the payment
 * from a Pay menu item. The accounts come from the fragment arguments. Amount and text are pushed
 * in by the activity through setAmount and setOwnText, and are held in fields read when Pay is
 * tapped. Pay builds a PaymentTransfer and calls TransferService.doTransfer. While the request
 * runs, the pager cannot scroll and the menu shows progress. On success the activity finishes.
 * done restores scrolling and clears the running state.
 */
package dk.daldelia.android.transfer;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import dk.daldelia.android.AbstractTaskFragment;
import dk.daldelia.android.AbstractTransactionResponseListener;
import dk.daldelia.android.DefaultToast;
import dk.daldelia.android.account.model.Account;
import dk.daldelia.android.account.model.PaymentResourceAccount;
import dk.daldelia.android.account.model.PaymentResourceCreditorAccount;
import dk.daldelia.android.model.Amount;
import dk.daldelia.android.model.StatusMessage;
import dk.daldelia.android.sharedpayment.TransferService;
import dk.daldelia.android.sharedpayment.model.PaymentTransfer;

public class QuickTransferConfirm extends AbstractTaskFragment {
    /**
     * These key strings equal the activity's intent keys, but they are used only in this
     * fragment's own arguments bundle.
     */
    private static final String ARG_DATA_TO_ACCOUNT = QuickTransferActivity.class.getName() + ".ToAccount";
    private static final String ARG_DATA_FROM_ACCOUNT = QuickTransferActivity.class.getName() + ".FromAccount";

    private Account fromAccount;
    private Account toAccount;
    /**
     * Boxed, and stays null until the activity calls setAmount on a visit to the confirm page.
     */
    private Long amount;
    private String ownText = "";

    static QuickTransferConfirm newInstance(final Account fromAccount, final Account toAccount) {
        QuickTransferConfirm fragment = new QuickTransferConfirm();

        Bundle args = new Bundle();
        args.putSerializable(ARG_DATA_FROM_ACCOUNT, fromAccount);
        args.putSerializable(ARG_DATA_TO_ACCOUNT, toAccount);

        fragment.setArguments(args);

        return fragment;
    }


    void setAmount(long amount) {
        this.amount = amount;
        // Expects the fragment view to exist already. The amount is formatted in the debtor
        // account's currency.
        final TextView amountTextView = (TextView) getView().findViewById(R.id.amount);
        if (amountTextView != null) {
            Account fromAccount = ((Account) getArguments().getSerializable(ARG_DATA_FROM_ACCOUNT));
            amountTextView.setText(getResources().getString(R.string.app_amount_label_android,
                    getBankConfiguration().formatAmount(new Amount(amount, fromAccount.getCurrency()), true)));
        }
    }


    void setOwnText(String ownText) {
        this.ownText = ownText;
        // Stores the text even if the view has no message field, so onActivityCreated and Pay
        // still see it.
        final TextView myTextView = ((TextView) getView().findViewById(R.id.messageValue));
        if (myTextView != null) {
            myTextView.setText(this.ownText);
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu to be called, because the Pay action lives in the options
        // menu.
        setHasOptionsMenu(true);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.quicktransfer_confirm, container, false);
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Both accounts come back from the arguments, so they are restored after recreation
        // without extra saved state.
        fromAccount = ((Account) getArguments().getSerializable(ARG_DATA_FROM_ACCOUNT));
        toAccount = ((Account) getArguments().getSerializable(ARG_DATA_TO_ACCOUNT));

        ((TextView) getView().findViewById(R.id.fromAccount)).setText(fromAccount.getOwnName());
        ((TextView) getView().findViewById(R.id.FromAccountNo)).setText(getBankConfiguration().getAccountIdFormatter().formatAccount(fromAccount.getId()));
        ((TextView) getView().findViewById(R.id.toAccount)).setText(toAccount.getOwnName());
        ((TextView) getView().findViewById(R.id.toAccountNo)).setText(getBankConfiguration().getAccountIdFormatter().formatAccount(toAccount.getId()));
        ((TextView) getView().findViewById(R.id.messageValue)).setText(ownText);
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.quick_confirm_menu, menu);

        MenuItem payItem = menu.findItem(R.id.action_pay);
        payItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Ignores taps while a transfer is running, so one tap sends at most one request.
                if (isRunning()) {
                    return false;
                }

                running();
                showMenuProgressIndicator(R.id.action_pay);
                // Pager scrolling stays off until done, so the amount and text cannot change
                // during the request.
                getTaskActivity().getViewPager().setScrollable(false);
                PaymentTransfer paymentTransfer = new PaymentTransfer();
                PaymentResourceAccount paymentResourceDebtorAccount = PaymentResourceAccount.create(fromAccount);
                // The own text travels as the message of the debtor resource.
                paymentResourceDebtorAccount.setMessage(ownText);
                paymentTransfer.setDebtorResource(paymentResourceDebtorAccount);

                paymentTransfer.setCreditorResource(PaymentResourceCreditorAccount.create(toAccount));
                paymentTransfer.setAmount(new Amount(amount, fromAccount.getCurrency()));


                TransferService.doTransfer(new AbstractTransactionResponseListener(QuickTransferConfirm.this) {
                    @Override
                    public void success(final StatusMessage message) {
                        // A non-empty status message from the response is shown as is. Otherwise
                        // the generic transfer-success text is used.
                        if (message != null && !TextUtils.isEmpty(message.getStatusMsg())) {
                            DefaultToast.showLongToast(message.getStatusMsg());
                        } else {
                            DefaultToast.createText(getActivity(), R.string.transfer_success_label,
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                        getActivity().finish();
                    }


                    @Override
                    public void done() {
                        // Runs after the request ends. It undoes the running state, the scroll
                        // lock and the progress indicator set before sending.
                        super.done();
                        getTaskActivity().getViewPager().setScrollable(true);
                        stopped();
                        hideMenuProgressIndicator();
                    }
                }, paymentTransfer);

                return true;
            }
        });

        // When the menu is rebuilt while a transfer is still running, the progress indicator is
        // shown again on the Pay item.
        if (isRunning()) {
            showMenuProgressIndicator(R.id.action_pay);
        }

    }


    interface OnQuickTransferCompleteListener {
        void quickTransferComplete();
    }
}
