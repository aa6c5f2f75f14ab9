/*
 * Hosts CardDetailsFragment and turns the fragment's Callback requests into confirmation dialogs,
 * then routes the user's answers back to the fragment by request code. The card travels as an
 * intent extra from getLauncherIntent and reaches the fragment only when the fragment is first
 * created; after recreation the existing fragment is found again by its tag. Unblocking chains two
 * dialogs: confirming the compromised question opens a call-bank dialog, whose confirmation dials
 * the physical card's default number. Cancelling the compromised question instead reports
 * onCardNotCompromisedConfirmed to the fragment.
 */
package dk.daldelia.android.wallet.carddetails;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import dk.daldelia.android.AbstractSignActivity;
import dk.daldelia.android.model.login.ServiceConfiguration;
import dk.daldelia.android.wallet.R;
import dk.daldelia.android.wallet.model.Card;

/**
 * Activity that displays the Card details fragment and ensures that
 * only the authenticated user can open it.
 *
 */
public class CardDetailsActivity extends AbstractSignActivity implements CardDetailsFragment.Callback {

    /**
     * These codes must stay distinct, because questionOk and questionCancelled pick their action
     * only by matching them, and any unmatched code goes to the base class.
     */
    private static final int DATA_CONFIRMATION_DIALOG_REQUEST_CODE_BLOCK_PHYSICAL_CARD = 121212;
    private static final int DATA_CONFIRMATION_DIALOG_REQUEST_CODE_UNBLOCK_VIRTUAL_CARD = 221212;
    private static final int DATA_CONFIRMATION_DIALOG_REQUEST_CODE_IS_CARD_COMPROMISED = 324955;
    private static final int DATA_CONFIRMATION_DIALOG_REQUEST_CODE_CALL_BANK = 404455;

    /**
     * Both keys are prefixed with the class name, which keeps them apart from extras and fragment
     * tags used elsewhere.
     */
    private static final String TAG_CARD_DETAILS_FRAGMENT = CardDetailsActivity.class.getName() + "TAG_CARD_DETAILS_FRAGMENT";
    private static final String ARGUMENT_SELECTED_CARD = CardDetailsActivity.class.getName() + "ARGUMENT_SELECTED_CARD";

    /**
     * Set in onCreate and used by every dialog handler, so dialog answers assume onCreate has
     * already run.
     */
    private CardDetailsFragment fragment;

    /**
     * Gets the intent required to open the activity.
     *
     * @param context The current context required to create the intent.
     * @param card    The selected card, which the user wants to inspect for details.
     * @return an intent with which to open the activity.
     */
    public static Intent getLauncherIntent(Context context, Card card) {
        Intent intent = new Intent(context, CardDetailsActivity.class);
        // Read back with getSerializableExtra in onCreate, so the card travels as a Serializable.
        intent.putExtra(ARGUMENT_SELECTED_CARD, card);
        return intent;
    }

    /*
     * (non-Javadoc)
     * @see dk.daldelia.android.AbstractActivity#getTitleId()
     */
    @Override
    protected int getTitleId() {
        return R.string.wallet_cardDetails_title;
    }

    /*
     * (non-Javadoc)
     * @see dk.daldelia.android.AbstractActivity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FragmentManager supportFragmentManager = getSupportFragmentManager();
        // Looking up by tag first keeps a recreated activity from adding a second fragment on top
        // of the one the FragmentManager restored.
        fragment = (CardDetailsFragment) supportFragmentManager.findFragmentByTag(TAG_CARD_DETAILS_FRAGMENT);
        if (fragment == null) {
            // The extra is read only here, on first creation; a restored fragment keeps the card
            // it was created with.
            Card card = (Card) getIntent().getSerializableExtra(CardDetailsActivity.ARGUMENT_SELECTED_CARD);
            fragment = CardDetailsFragment.newInstance(card);
            supportFragmentManager.beginTransaction()
                    .add(getMainContentFrameResourceId(), fragment, TAG_CARD_DETAILS_FRAGMENT)
                    .commit();
        }
    }

    /*
     * (non-Javadoc)
     * @see dk.daldelia.android.AbstractActivity#isSecure()
     */
    @Override
    protected boolean isSecure() {
        return true;
    }

    /*
     * (non-Javadoc)
     * @see dk.daldelia.android.AbstractActivity#isServiceAvailable(dk.daldelia.android.model.login.ServiceConfiguration)
     */
    @Override
    protected boolean isServiceAvailable(ServiceConfiguration serviceConfiguration) {
        // Wallet service is always available
        return true;
    }

    /*
     * (non-Javadoc)
     * @see dk.daldelia.android.wallet.carddetails.CardDetailsFragment.Callback#onShowConfirmBlockPhysicalCardDialog()
     */
    @Override
    public void onShowConfirmBlockPhysicalCardDialog() {
        boolean cancelable = true;
        this.showConfirmationDialog(R.string.wallet_blockcard_dialog_title,
                R.string.wallet_block_virtualcards_dialog_description, cancelable,
                R.string.wallet_card_block_action,
                DATA_CONFIRMATION_DIALOG_REQUEST_CODE_BLOCK_PHYSICAL_CARD);
    }

    /*
     * (non-Javadoc)
     * @see dk.daldelia.android.wallet.carddetails.CardDetailsFragment.Callback#onShowConfirmUnblockVirtualCardDialog()
     */
    @Override
    public void onShowConfirmUnblockVirtualCardDialog() {
        boolean cancelable = true;
        this.showConfirmationDialog(R.string.wallet_unblockcard_dialog_title,
                R.string.wallet_unblock_virtualcards_dialog_description, cancelable,
                R.string.wallet_card_unblock_action,
                DATA_CONFIRMATION_DIALOG_REQUEST_CODE_UNBLOCK_VIRTUAL_CARD);
    }

    /*
     * (non-Javadoc)
     * @see dk.daldelia.android.AbstractActivity#questionOk(int)
     */
    @Override
    public void questionOk(int requestCode) {
        // Each confirmed dialog hands the answer to the fragment or opens the next dialog in the
        // chain.
        if (DATA_CONFIRMATION_DIALOG_REQUEST_CODE_BLOCK_PHYSICAL_CARD == requestCode) {
            fragment.blockPhysicalCardConfirmed();
        } else if (DATA_CONFIRMATION_DIALOG_REQUEST_CODE_UNBLOCK_VIRTUAL_CARD == requestCode) {
            fragment.onBlockVirtualCardsConfirmed();
        } else if (DATA_CONFIRMATION_DIALOG_REQUEST_CODE_IS_CARD_COMPROMISED == requestCode) {
            // Answering yes to the compromised question does not unblock; it opens the call-bank
            // dialog under the CALL_BANK code instead.
            boolean showCancel = true;
            this.showConfirmationDialog(R.string.wallet_unblockcard_dialog_title,
                    R.string.wallet_card_unblock_otherpeopleaccess_warning,
                    showCancel,
                    R.string.wallet_call_bank_action,
                    R.string.app_close_action,
                    DATA_CONFIRMATION_DIALOG_REQUEST_CODE_CALL_BANK);
        } else if (DATA_CONFIRMATION_DIALOG_REQUEST_CODE_CALL_BANK == requestCode) {
            // Always dials the physical card's default number, whichever dialog raised CALL_BANK.
            // For example, a number 12345678 becomes tel:12345678, which ACTION_VIEW opens in the
            // dialer.
            String telephoneNumber = "tel:" + fragment.getPhysicalCard().getPhoneNumberDefault();
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(telephoneNumber));
            startActivity(intent);
        } else {
            // Codes not defined here, such as those raised by the base activity, keep the base
            // handling.
            super.questionOk(requestCode);
        }
    }

    /*
     * (non-Javadoc)
     * @see dk.daldelia.android.AbstractActivity#questionCancelled(int)
     */
    @Override
    public void questionCancelled(int requestCode) {
        // Only the compromised question reacts to cancellation; cancelling any other dialog does
        // nothing here, and the base method is not called.
        if (DATA_CONFIRMATION_DIALOG_REQUEST_CODE_IS_CARD_COMPROMISED == requestCode) {
            fragment.onCardNotCompromisedConfirmed();
        }
    }

    /*
     * (non-Javadoc)
     * @see dk.daldelia.android.wallet.carddetails.CardDetailsFragment.Callback#onShowIsCardCompromisedDialog()
     */
    @Override
    public void onShowIsCardCompromisedDialog() {
        boolean cancelable = true;
        // Two-button dialog: yes goes to questionOk, and the other answer is handled through
        // questionCancelled under the same code.
        this.showConfirmationDialog(R.string.wallet_unblockcard_dialog_title,
                R.string.wallet_card_unblock_otherpeopleaccess_question,
                cancelable,
                R.string.app_yes_action,
                R.string.app_no_action,
                DATA_CONFIRMATION_DIALOG_REQUEST_CODE_IS_CARD_COMPROMISED);
    }

    /*
     * (non-Javadoc)
     * @see dk.daldelia.android.wallet.carddetails.CardDetailsFragment.Callback#onShowCallBankDialog()
     */
    @Override
    public void onShowCallBankDialog(String title, String question) {
        boolean cancelable = true;
        // Unlike the other dialogs, the title and text arrive as ready strings from the fragment.
        // Sharing the CALL_BANK code means confirming also dials the physical card's number.
        this.showConfirmationDialog(
                title,
                question,
                cancelable,
                R.string.wallet_call_bank_action,
                R.string.app_close_action,
                DATA_CONFIRMATION_DIALOG_REQUEST_CODE_CALL_BANK);
    }

	/*
     * (non-Javadoc)
	 * @see dk.daldelia.android.AbstractActivity#showActionbarUp()
	 */
    @Override
    protected boolean showActionbarUp() {
        // Shows the up arrow in the action bar for this screen.
        return true;
    }
}
