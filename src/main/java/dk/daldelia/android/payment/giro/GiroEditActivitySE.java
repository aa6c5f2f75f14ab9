/*
 * Drives a payment wizard with a fixed page order, trimmed once when the adapter is built if the
 * payment already carries an invoice. Callbacks copy the receiver account, OCR text and both
 * messages into the shared payment from getPaymentVO(). They also keep OCR and receiver message
 * exclusive: text in the receiver message disables the OCR page, and OCR text disables editing of
 * the receiver message. Pages that have not been created yet are skipped when these updates are
 * pushed.
 */
package dk.daldelia.android.payment.giro;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import dk.daldelia.android.account.WizardAccountFragment;
import dk.daldelia.android.account.model.CreditorType;
import dk.daldelia.android.account.model.Payment;
import dk.daldelia.android.account.model.PaymentResourceCreditorPaymentCard;
import dk.daldelia.android.account.model.PaymentResourceType;
import dk.daldelia.android.payment.R;
import dk.daldelia.android.sharedpayment.AmountFragment;
import dk.daldelia.android.sharedpayment.EditMode;
import dk.daldelia.android.sharedpayment.MessageFragment;
import dk.daldelia.android.sharedpayment.model.PaymentCard;
import dk.daldelia.android.wizard.AbstractTextFragment;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * A Activity with different form fragments and two-way data binding
 **/
public class GiroEditActivitySE extends AbstractGiroEditActivity implements
        ReceiverAccountFragment.Callback,
        GiroReceiverOCRFragment.Callback {

    /**
     * The full page order; the receiver pages come after the sender message, so the receiver
     * message ends the wizard unless it is removed.
     */
    private static final GiroPage[] ALL_PAGES = new GiroPage[]{
            GiroPage.SENDER_ACCOUNT,
            GiroPage.AMOUNT,
            GiroPage.DATE,
            GiroPage.SENDER_MESSAGE,
            GiroPage.RECEIVER_ACCOUNT,
            GiroPage.RECEIVER_OCR,
            GiroPage.RECEIVER_MESSAGE
    };

    public static Intent newInstance(final Context ctx,
                                     final Payment<PaymentResourceCreditorPaymentCard> payment,
                                     final GiroPage uri,
                                     final EditMode editMode) {

        // Targets this activity and hands the intent to the inherited overload with the payment,
        // start page and edit mode.
        return newInstance(new Intent(ctx, GiroEditActivitySE.class), payment, uri, editMode);
    }


    static Intent newInstance(final Context ctx,
                              final Payment<PaymentResourceCreditorPaymentCard> payment,
                              final GiroPage uri) {
        // This shorter overload is package-private and defaults to EditMode.New.
        return newInstance(ctx, payment, uri, EditMode.New);
    }

    @Override
    AbstractGiroAdapter getNewAdapter(final EditMode editMode) {
        // The edit mode is ignored, so the page list depends only on the payment's invoice and OCR
        // at construction.
        return new GiroAdapter();
    }

    @Override
    public void onTextChanged(AbstractTextFragment source, String text, boolean isEmpty) {
        Fragment senderMsg = getAdapter().getFragment(GiroPage.SENDER_MESSAGE);
        // The source is compared by identity with the sender message page, and any other text
        // source is treated as the receiver message.
        if (source == senderMsg)
            getPaymentVO().getDebtorResource().setMessage(text);
        else {
            getPaymentVO().getCreditorResource().setMessage(text);
            // OCR can only be entered when there is no receiver message
            Fragment ocrFragment = getAdapter().getFragment(GiroPage.RECEIVER_OCR);
            // The instanceof test also skips the case where the OCR page has not been created; OCR
            // stays enabled only while the receiver message is empty.
            if (ocrFragment instanceof GiroReceiverOCRFragment) {
                ((GiroReceiverOCRFragment) ocrFragment).setEnabled(TextUtils.isEmpty(text));
            }
        }
    }

    @Override
    public void onToAccountSelected() {
        nextPage();
    }

    @Override
    public void onToAccountChanged(final String accountNo,
                                   final String accountDescription,
                                   final CreditorType creditorType) {
        final Payment<PaymentResourceCreditorPaymentCard> payment = getPaymentVO();
        // Picking a receiver account sets the resource type, creditor type, id and name together,
        // so they always describe the same account.
        payment.getCreditorResource().setPaymentResourceType(PaymentResourceType.PAYMENT_CARD);
        payment.getCreditorResource().setCreditorType(creditorType);
        payment.getCreditorResource().setId(accountNo);
        payment.getCreditorResource().setCreditorName(accountDescription);
        // An existing OCR page is told the new creditor type; one built later reads it from the
        // payment in getItem.
        GiroReceiverOCRFragment ocrFragment = (GiroReceiverOCRFragment) getAdapter().getFragment(GiroPage.RECEIVER_OCR);
        if (ocrFragment != null) {
            ocrFragment.setGiroType(creditorType);
        }
    }

    @Override
    public void onReceiverOCRChanged(final String text) {
        // The OCR text is stored as the creditor's debtor identifier.
        getPaymentVO().getCreditorResource().setDebtorIdentifier(text);
        ReceiverMessageFragmentSE messageFragmentSE = (ReceiverMessageFragmentSE) getAdapter().getFragment(GiroPage.RECEIVER_MESSAGE);
        if (messageFragmentSE != null) {
            // Receiver message editing is enabled only while the OCR text is empty.
            messageFragmentSE.setEditTextEnabled(TextUtils.isEmpty(text));
        }

    }

    @Override
    public void onDone() {
        nextPage();
    }

    @Override
    public boolean isLastPage(final Fragment fragment) {
        return adapter.isLastPage(fragment);
    }

    @Override
    public boolean isFirstPage(final Fragment fragment) {
        return adapter.getRegisteredFragment(0) == fragment;
    }

    @Override
    protected boolean showActionbarUp() {
        return true;
    }

    private class GiroAdapter extends AbstractGiroAdapter {

        private final List<GiroPage> pages;

        public GiroAdapter() {
            // The list is copied into an ArrayList because the fixed-size list from Arrays.asList
            // would throw UnsupportedOperationException on remove.
            this.pages = new ArrayList<>(Arrays.asList(ALL_PAGES));

            // The page list is settled once here, so later changes to the invoice or OCR do not
            // change the page count.
            final PaymentCard paymentVO = getPaymentVO();

            // An invoice already carries the receiver, so skip those pages
            if (paymentVO != null && paymentVO.getInvoice() != null) {
                pages.remove(GiroPage.RECEIVER_ACCOUNT);
                pages.remove(GiroPage.RECEIVER_OCR);

                // For example, an invoice with OCR leaves four pages ending at SENDER_MESSAGE, and
                // an invoice without OCR leaves five pages ending at RECEIVER_MESSAGE.
                if (!TextUtils.isEmpty(paymentVO.getCreditorResource().getDebtorIdentifier()))
                    pages.remove(GiroPage.RECEIVER_MESSAGE);
            }
        }

        @Override
        public Fragment getItem(final int position) {
            final Payment paymentVO = getPaymentVO();
            // Positions go through the trimmed list, so position 4 is RECEIVER_ACCOUNT without an
            // invoice but RECEIVER_MESSAGE with an invoice and empty OCR.
            switch (getPage(position)) {
                case SENDER_ACCOUNT:
                    return addPage(WizardAccountFragment.newInstance(paymentVO.getDebtorResource().getId()), GiroPage.SENDER_ACCOUNT);

                case RECEIVER_ACCOUNT:
                    return addPage(ReceiverAccountFragment.newInstance(((PaymentResourceCreditorPaymentCard) paymentVO.getCreditorResource()).getId(),
                            ((PaymentResourceCreditorPaymentCard) paymentVO.getCreditorResource()).getCreditorName(),
                            ((PaymentResourceCreditorPaymentCard) paymentVO.getCreditorResource()).getCreditorType()), GiroPage.RECEIVER_ACCOUNT);

                case RECEIVER_OCR:
                    return addPage(GiroReceiverOCRFragment.newInstance(
                            ((PaymentResourceCreditorPaymentCard) paymentVO.getCreditorResource()).getCreditorType(),
                            ((PaymentResourceCreditorPaymentCard) paymentVO.getCreditorResource()).getDebtorIdentifier(),
                            TextUtils.isEmpty(((PaymentResourceCreditorPaymentCard) paymentVO.getCreditorResource()).getId())),
                            GiroPage.RECEIVER_OCR);

                case AMOUNT:
                    return addPage(AmountFragment.newInstance(
                            paymentVO.getAmount().getValue(),
                            paymentVO.getDebtorResource().getId()),
                            GiroPage.AMOUNT);

                case DATE:
                    return addPage(GiroDateFragment.newInstance(paymentVO.getPaymentDate() == null ?
                            new Date() : paymentVO.getPaymentDate().toDate()), GiroPage.DATE);

                case SENDER_MESSAGE:
                    return addPage(
                            MessageFragment.newInstance(paymentVO.getDebtorResource().getMessage(),
                                    getString(R.string.giro_senderMessage_placeholder),
                                    30,
                                    true), GiroPage.SENDER_MESSAGE);
                case RECEIVER_MESSAGE:
                    return addPage(
                            ReceiverMessageFragmentSE.newInstance(TextUtils.isEmpty(((PaymentResourceCreditorPaymentCard) paymentVO.getCreditorResource()).getDebtorIdentifier()),
                                    ((PaymentResourceCreditorPaymentCard) paymentVO.getCreditorResource()).getMessage()),
                            GiroPage.RECEIVER_MESSAGE);
                default:
                    throw new IllegalStateException(String.format("Position %d is not supported", position));
            }
        }

        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        int getPagePos(final GiroPage page) {
            // Falls back to 0 when the page has been removed, for example RECEIVER_OCR when an
            // invoice is present.
            for (int i = 0; i < pages.size(); i++) {
                if (pages.get(i) == page)
                    return i;
            }
            return 0;

        }

        @Override
        protected GiroPage getPage(int position) {
            return pages.get(position);
        }

        @Override
        boolean isLastPage(Fragment fragment) {
            // The page key in the fragment's arguments is compared by identity with the final
            // entry, so with an invoice and OCR the SENDER_MESSAGE page is last.
            Serializable arg = fragment.getArguments().getSerializable(DATA_PAGE);
            // The last page in this adapter's page list counts as last.
            return pages.get(pages.size() - 1) == arg;
        }
    }

}
