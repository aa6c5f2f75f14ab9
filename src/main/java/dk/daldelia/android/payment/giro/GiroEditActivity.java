/*
 * Drives a multi-page giro payment wizard whose page order depends on the creditor type stored in
 * the payment being edited. The adapter looks that type up in a static table on every call to
 * getItem, getCount, getPagePos, getPage and isLastPage, so changing the type changes the wizard.
 * Fragment callbacks write user input back into the shared payment from getPaymentVO(), push
 * dependent values to sibling pages that already exist (getFragment returns null for pages not yet
 * created), and then advance with nextPage().
 */
package dk.daldelia.android.payment.giro;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import dk.daldelia.android.account.WizardAccountFragment;
import dk.daldelia.android.account.model.CreditorType;
import dk.daldelia.android.account.model.Payment;
import dk.daldelia.android.account.model.PaymentResourceCreditorPaymentCard;
import dk.daldelia.android.payment.R;
import dk.daldelia.android.sharedpayment.AmountFragment;
import dk.daldelia.android.sharedpayment.EditMode;
import dk.daldelia.android.sharedpayment.MessageFragment;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * A Activity with different form fragments and two-way data binding
 **/
public class GiroEditActivity extends AbstractGiroEditActivity implements
        GiroTypeFragment.Callback,
        GiroReferenceNoFragment.CallBack,
        GiroReceiverAccountFragment.CallBack {

    // Wizard pages shown for each giro type
    private static final Map<CreditorType, GiroPage[]> mapPages = new HashMap<>();

    static {
        // GIRO01 and FI73 get the same seven pages: no reference number page, but a receiver
        // message page at the end.
        mapPages.put(CreditorType.GIRO01,
                new GiroPage[]{
                        GiroPage.SENDER_ACCOUNT, GiroPage.GIRO_TYPE,
                        GiroPage.GIRO_RECEIVER_ACCOUNT, GiroPage.AMOUNT, GiroPage.DATE,
                        GiroPage.SENDER_MESSAGE, GiroPage.RECEIVER_MESSAGE});

        // GIRO04, GIRO15 and FI71 share one seven-page list that adds the reference number page
        // and ends at the sender message, with no receiver message.
        mapPages.put(CreditorType.GIRO04,
                new GiroPage[]{
                        GiroPage.SENDER_ACCOUNT, GiroPage.GIRO_TYPE,
                        GiroPage.GIRO_REFERANCE_NO,
                        GiroPage.GIRO_RECEIVER_ACCOUNT, GiroPage.AMOUNT, GiroPage.DATE,
                        GiroPage.SENDER_MESSAGE});

        mapPages.put(CreditorType.GIRO15,
                new GiroPage[]{
                        GiroPage.SENDER_ACCOUNT, GiroPage.GIRO_TYPE,
                        GiroPage.GIRO_REFERANCE_NO, GiroPage.GIRO_RECEIVER_ACCOUNT,
                        GiroPage.AMOUNT, GiroPage.DATE, GiroPage.SENDER_MESSAGE});

        mapPages.put(CreditorType.FI71,
                new GiroPage[]{GiroPage.SENDER_ACCOUNT, GiroPage.GIRO_TYPE,
                        GiroPage.GIRO_REFERANCE_NO, GiroPage.GIRO_RECEIVER_ACCOUNT,
                        GiroPage.AMOUNT, GiroPage.DATE, GiroPage.SENDER_MESSAGE});

        mapPages.put(CreditorType.FI73,
                new GiroPage[]{
                        GiroPage.SENDER_ACCOUNT, GiroPage.GIRO_TYPE,
                        GiroPage.GIRO_RECEIVER_ACCOUNT, GiroPage.AMOUNT, GiroPage.DATE,
                        GiroPage.SENDER_MESSAGE, GiroPage.RECEIVER_MESSAGE});

        // FI75 is the only type with both the reference number and the receiver message, giving
        // eight pages.
        mapPages.put(CreditorType.FI75,
                new GiroPage[]{
                        GiroPage.SENDER_ACCOUNT, GiroPage.GIRO_TYPE,
                        GiroPage.GIRO_REFERANCE_NO, GiroPage.GIRO_RECEIVER_ACCOUNT,
                        GiroPage.AMOUNT, GiroPage.DATE, GiroPage.SENDER_MESSAGE,
                        GiroPage.RECEIVER_MESSAGE});
    }

    public static Intent newInstance(final Context ctx, final Payment<PaymentResourceCreditorPaymentCard> payment,
                                     final GiroPage uri, final EditMode editMode) {
        // Targets this activity and hands the intent to the inherited overload along with the
        // payment, start page and edit mode.
        return newInstance(new Intent(ctx, GiroEditActivity.class), payment, uri, editMode);
    }

    public static Intent newInstance(final Context ctx,
                                     final Payment<PaymentResourceCreditorPaymentCard> payment,
                                     final GiroPage uri) {

        // Without an edit mode the wizard opens in EditMode.New.
        return newInstance(ctx, payment, uri, EditMode.New);
    }

    @Override
    AbstractGiroAdapter getNewAdapter(final EditMode editMode) {
        // The edit mode is ignored, so every mode gets the same type-driven adapter.
        return new GiroAdapter();
    }

    @Override
    public void onDone() {
        nextPage();
    }

    @Override
    public void onCreditorTypeChanged(final CreditorType typeID) {
        // The new type is written to the payment first because every adapter lookup reads the page
        // list from it.
        Payment<PaymentResourceCreditorPaymentCard> payment = getPaymentVO();
        payment.getCreditorResource().setCreditorType(typeID);

        // Pages that already exist are updated in place so they match the new type; a page not yet
        // created is null and will read the type when it is built.
        GiroReferenceNoFragment giroReferenceNoFragment = (GiroReferenceNoFragment) getAdapter().getFragment(GiroPage.GIRO_REFERANCE_NO);
        if (giroReferenceNoFragment != null) {
            giroReferenceNoFragment.setSecondaryValue(typeID);
        }

        GiroReceiverAccountFragment giroReceiverAccountFragment = (GiroReceiverAccountFragment) getAdapter().getFragment(GiroPage.GIRO_RECEIVER_ACCOUNT);
        if (giroReceiverAccountFragment != null) {
            String secondaryValue = payment.getCreditorResource().getDebtorIdentifier();
            giroReceiverAccountFragment.setSecondaryValue(typeID, secondaryValue);
        }

        // The page set depends on the giro type, so rebuild the pages
        getAdapter().clearMap();
        // After clearMap, this makes the pager ask the adapter again and pick up the new type's
        // page count and order.
        getAdapter().notifyDataSetChanged();

        // Choosing a type also moves the wizard forward one page.
        nextPage();
    }

    @Override
    public void onReferenceNoChanged(final String referenceNo) {
        final Payment<PaymentResourceCreditorPaymentCard> payment = getPaymentVO();
        // An empty reference number is stored as null; for example "" becomes null and "123" is
        // stored as "123".
        if (referenceNo != null && referenceNo.equals("")) {
            payment.getCreditorResource().setDebtorIdentifier(null);
        } else {
            payment.getCreditorResource().setDebtorIdentifier(referenceNo);
        }

        // The receiver account page gets the creditor type already in the payment, together with
        // the reference text as received.
        GiroReceiverAccountFragment giroReceiverAccountFragment = (GiroReceiverAccountFragment) getAdapter().getFragment(GiroPage.GIRO_RECEIVER_ACCOUNT);
        if (giroReceiverAccountFragment != null) {
            CreditorType typeID = payment.getCreditorResource().getCreditorType();
            giroReceiverAccountFragment.setSecondaryValue(typeID, referenceNo);
        }
    }

    @Override
    public void onReceiverAccountChanged(final String accountNo) {
        // The receiver account number is kept as the creditor resource id.
        getPaymentVO().getCreditorResource().setId(accountNo);
    }

    @Override
    public boolean isLastPage(final Fragment fragment) {
        return adapter.isLastPage(fragment);
    }

    @Override
    public boolean isFirstPage(final Fragment fragment) {
        // The first page is matched by identity against the fragment registered at position 0, so
        // it is false while no fragment is registered there.
        return adapter.getRegisteredFragment(0) == fragment;
    }

    public GiroPage getCurrentPage() {
        // Returns the start page passed in the intent under DATA_PAGE, or null if the extra is
        // absent.
        return (GiroPage) getIntent().getSerializableExtra(DATA_PAGE);
    }

    @Override
    protected boolean showActionbarUp() {
        return true;
    }

    private class GiroAdapter extends AbstractGiroAdapter {

        @Override
        public Fragment getItem(final int position) {
            final Payment<PaymentResourceCreditorPaymentCard> paymentVO = getPaymentVO();
            // The position indexes the current type's array, so position 2 is GIRO_REFERANCE_NO
            // under GIRO04 but GIRO_RECEIVER_ACCOUNT under GIRO01; each branch registers its
            // fragment under its page key so getFragment can find it later.
            GiroPage page = mapPages.get(paymentVO.getCreditorResource().getCreditorType())[position];
            switch (page) {
                case SENDER_ACCOUNT:
                    return addPage(WizardAccountFragment.newInstance(paymentVO.getDebtorResource().getId()), GiroPage.SENDER_ACCOUNT);

                case GIRO_TYPE:
                    return addPage(GiroTypeFragment.newInstance(paymentVO.getCreditorResource().getCreditorType()), GiroPage.GIRO_TYPE);

                case GIRO_REFERANCE_NO:
                    return addPage(GiroReferenceNoFragment.newInstance(
                            paymentVO.getCreditorResource().getCreditorType(),
                            paymentVO.getCreditorResource().getDebtorIdentifier()),
                            GiroPage.GIRO_REFERANCE_NO);

                case GIRO_RECEIVER_ACCOUNT:
                    return addPage(GiroReceiverAccountFragment.newInstance(
                            paymentVO.getCreditorResource().getCreditorType(),
                            paymentVO.getCreditorResource().getDebtorIdentifier(),
                            paymentVO.getCreditorResource().getId()),
                            GiroPage.GIRO_RECEIVER_ACCOUNT);

                case AMOUNT:
                    return addPage(AmountFragment.newInstance(
                            paymentVO.getAmount().getValue(),
                            paymentVO.getDebtorResource().getId()),
                            GiroPage.AMOUNT);

                case DATE:
                    // With no payment date set, the date page starts at the current date.
                    return addPage(GiroDateFragment.newInstance(paymentVO.getPaymentDate() == null ?
                            new Date() : paymentVO.getPaymentDate().toDate()), GiroPage.DATE);

                case SENDER_MESSAGE:
                    // The sender message passes the fixed 30 and true, where the receiver message
                    // below passes its type's getReceiverMsgLength() and false.
                    return addPage(
                            MessageFragment.newInstance(paymentVO.getDebtorResource().getMessage(),
                                    getString(R.string.giro_senderMessage_placeholder),
                                    30,
                                    true),
                            GiroPage.SENDER_MESSAGE);
                case RECEIVER_MESSAGE:
                    return addPage(MessageFragment.newInstance(paymentVO.getCreditorResource().getMessage(),
                            getString(R.string.giro_receiverMessage_placeholder), paymentVO.getCreditorResource().getCreditorType().getReceiverMsgLength(), false), GiroPage.RECEIVER_MESSAGE);
                default:
                    throw new IllegalStateException(String.format("Position %d is not supported", position));
            }
        }

        @Override
        public int getCount() {
            // The count is the length of the type's array, for example 7 for GIRO01 and 8 for
            // FI75.
            return mapPages.get(getPaymentVO().getCreditorResource().getCreditorType()).length;
        }

        @Override
        int getPagePos(final GiroPage page) {
            // Uses a linear search and falls back to 0 when the page is not in the type's list, so
            // GIRO_REFERANCE_NO under GIRO01 maps to the sender account page.
            GiroPage[] pages = mapPages.get(getPaymentVO().getCreditorResource().getCreditorType());
            for (int i = 0; i < pages.length; i++) {
                if (pages[i] == page)
                    return i;
            }
            return 0;

        }

        @Override
        protected GiroPage getPage(int position) {
            GiroPage[] pages = mapPages.get(getPaymentVO().getCreditorResource().getCreditorType());
            return pages[position];
        }

        // The receiver message is last; without it the sender message is
        @Override
        boolean isLastPage(Fragment fragment) {
            Payment payment = getPaymentVO();
            // The page key stored in the fragment's arguments under DATA_PAGE is compared by
            // identity with the enum constants.
            Serializable arg = fragment.getArguments().getSerializable(DATA_PAGE);
            GiroPage[] pages = mapPages.get(((PaymentResourceCreditorPaymentCard) payment.getCreditorResource()).getCreditorType());
            // For GIRO04, which has no receiver message, this is false, so the SENDER_MESSAGE page
            // counts as last.
            boolean hasReceiverMessage = Arrays.asList(pages).contains(GiroPage.RECEIVER_MESSAGE);
            return GiroPage.RECEIVER_MESSAGE == arg || (hasReceiverMessage == false && GiroPage.SENDER_MESSAGE == arg);
        }
    }
}
