/*
 * Runs a step-by-step wizard for editing a card payment with a KID reference. A view pager shows
 * one fragment per Page, and each fragment's callback writes its value into the shared
 * paymentCard. saveResult packs that card, the short creditor name and the debtor message into the
 * result intent. The current page is kept as an extra on the activity's own intent, so a recreated
 * activity reopens on it. The receiver message and the KID disable each other's input, and
 * entering a KID skips the receiver message page. Search menu visibility and the query listener
 * are stored so they can be applied whenever the options menu is built.
 */
package dk.daldelia.android.payment.kid;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.SearchView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import dk.daldelia.android.AbstractTaskActivity;
import dk.daldelia.android.EditDoneInterface;
import dk.daldelia.android.MobilebankConfiguration;
import dk.daldelia.android.account.WizardAccountFragment;
import dk.daldelia.android.account.model.AccountImpl;
import dk.daldelia.android.account.model.Payment;
import dk.daldelia.android.account.model.PaymentResourceCreditorPaymentCard;
import dk.daldelia.android.account.model.Receipt;
import dk.daldelia.android.model.Amount;
import dk.daldelia.android.model.login.ServiceConfiguration;
import dk.daldelia.android.payment.PaymentReceiptFragment;
import dk.daldelia.android.payment.R;
import dk.daldelia.android.sharedpayment.AbstractAmountFragment;
import dk.daldelia.android.sharedpayment.AbstractDateFragment;
import dk.daldelia.android.sharedpayment.AmountFragment;
import dk.daldelia.android.sharedpayment.DateFragment;
import dk.daldelia.android.sharedpayment.MessageFragment;
import dk.daldelia.android.sharedpayment.PaymentReceiverAccountFragment;
import dk.daldelia.android.sharedpayment.outbox.model.OutboxDetailsPaymentCard;
import dk.daldelia.android.util.MobilbankPageFragmentStatePagerAdapter;
import dk.daldelia.android.wizard.AbstractTextFragment;
import dk.daldelia.android.wizard.OnNavigationListener;

import java.util.Date;

import org.joda.time.LocalDate;

public class PaymentEditActivity extends AbstractTaskActivity implements WizardAccountFragment.OnAccountSelectedListener,
    EditDoneInterface, AbstractAmountFragment.OnAmountChangedListener, AbstractDateFragment.OnDateChangedListener,
    AbstractTextFragment.Callback, PaymentReceiptFragment.Callback, PaymentReceiverAccountFragment.Callback,
    PaymentKidFragment.Callback, OnNavigationListener {

    /**
     * The same key carries the card into the activity at launch and back out in the result intent.
     * All keys are prefixed with the class name so they don't clash with other extras.
     */
    private static final String DATA_PAYMENT_CARD = PaymentEditActivity.class.getName() + "DATA_PAYMENT_CARD";
    public static final String DATA_CREDITOR_NAME_SHORT = PaymentEditActivity.class.getName() + "DATA_CREDITOR_NAME_SHORT";
    public static final String DATA_DEBTOR_MESSAGE = PaymentEditActivity.class.getName() + "DATA_DEBTOR_MESSAGE";
    private static final String DATA_PAGE = PaymentEditActivity.class.getName() + "DATA_PAGE";

    private static final String DATA_SEARCH_MENU_VISIBLE = PaymentEditActivity.class.getName() + "DATA_SEARCH_MENU_VISIBLE";

    /**
     * onCreate reads startPage back through getCurrentPage to choose the first page and subtitle,
     * so callers pass a real Page here.
     */
    public static Intent getLauncherIntent(Context context, Payment<PaymentResourceCreditorPaymentCard> payment, Page startPage) {
        Intent intent = new Intent(context, PaymentEditActivity.class);
        intent.putExtra(DATA_PAYMENT_CARD, payment);
        intent.putExtra(DATA_PAGE, startPage);

        return intent;
    }

    private Payment<PaymentResourceCreditorPaymentCard> paymentCard;

    /**
     * Each ordinal is also the pager position: getItem maps ordinals to fragments, getCount is the
     * number of values, and nextPage steps by one. Reordering constants therefore changes the
     * wizard order and the KID skip, which relies on RECEIVER_MESSAGE following KID and RECEIPT
     * coming last.
     */
    public enum Page {
        SENDER_ACCOUNT(R.string.payment_senderAccount_title),
        AMOUNT(R.string.payment_amount_label),
        TRANSFER_DATE(R.string.payment_date_label),
        SENDER_MESSAGE(R.string.payment_senderMessage_placeholder),
        RECEIVER_ACCOUNT(R.string.payment_receiver_title),
        KID(R.string.payment_kid_title),
        RECEIVER_MESSAGE(R.string.payment_receiverMessage_placeholder),
        RECEIPT(R.string.payment_receipt_title);

        private int titleId;

        Page(int titleId) {
            this.titleId = titleId;
        }

        int getTitleId() {
            return titleId;
        }
    }
    private AbstractPaymentAdapter adapter;
    private String creditorNameShort;
    private String debtorMessage;

    /**
     * Restored from saved state and applied when the options menu is inflated, which can happen
     * after onCreate.
     */
    private boolean searchItemMenuVisibility = false;
    private SearchView searchView;
    /**
     * Kept so that a listener set before the menu exists is attached once onCreateOptionsMenu
     * creates the SearchView.
     */
    private SearchView.OnQueryTextListener onQueryTextListener;

    private MenuItem searchViewMenuItem;

    @Override
    protected int getTitleId() {
        return R.string.payment_title;
    }

    /**
     * Reads the card from an intent using the same private key, so code outside the class can
     * unpack a result built by saveResult.
     */
    static Payment<PaymentResourceCreditorPaymentCard> parsePayment(Intent intent) {
        return (Payment<PaymentResourceCreditorPaymentCard>) intent.getSerializableExtra(PaymentEditActivity.DATA_PAYMENT_CARD);
    }

    @Override
    protected PagerType getPagerType() {
        return PagerType.LineIndicator;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setSubtitle(R.string.payment_senderAccount_title);

        // A launch without a card starts from a fresh payment object instead.
        paymentCard = (Payment<PaymentResourceCreditorPaymentCard>) getIntent().getSerializableExtra(DATA_PAYMENT_CARD);
        if (paymentCard == null) {
            paymentCard = OutboxDetailsPaymentCard.createNewPaymentObject();
        }

        // The adapter is kept in a field because the fragment callbacks reach the other pages'
        // fragments through it.
        getViewPager().setAdapter(adapter = new CreatePayAdapter());

        getLinePageIndicator().setViewPager(getViewPager());
        getLinePageIndicator().setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

            @Override
            public void onPageSelected(int position) {
                final Page currentPage;
                // getPage returns null while the fragment at this position is not yet registered.
                // In that case the page already stored in the intent is reused.
                if (adapter.getPage(position) != null){
                    currentPage = adapter.getPage(position);
                } else {
                    currentPage = getCurrentPage();
                }
                // Storing the page in the intent lets the last lines of onCreate return to it when
                // the activity is recreated.
                getIntent().putExtra(DATA_PAGE, currentPage);
                getSupportActionBar().setSubtitle(currentPage.getTitleId());
            }

            @Override
            public void onPageScrollStateChanged(int state) {}
        });

        // Only the search visibility and the two loose strings are restored here; the card itself
        // is read from the intent above.
        if (savedInstanceState != null) {
            searchItemMenuVisibility = savedInstanceState.getBoolean(DATA_SEARCH_MENU_VISIBLE);
            creditorNameShort = savedInstanceState.getString(DATA_CREDITOR_NAME_SHORT);
            debtorMessage = savedInstanceState.getString(DATA_DEBTOR_MESSAGE);
        }

        getSupportActionBar().setSubtitle(getCurrentPage().getTitleId());
        // Works because each Page ordinal equals its pager position.
        getViewPager().setCurrentItem(getCurrentPage().ordinal());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.payment_creditor_menu, menu);

        SearchManager searchManager = (SearchManager) getSystemService(SEARCH_SERVICE);
        searchViewMenuItem = menu.findItem(R.id.search);
        searchView = (SearchView) searchViewMenuItem.getActionView();
        // Connects the SearchView to this activity's searchable configuration.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

        // Apply listener if it has already been set
        if (onQueryTextListener != null) {
            searchView.setOnQueryTextListener(onQueryTextListener);
        }

        // hide/show search item menu when needed
        adjustSearchMenuItem(searchItemMenuVisibility);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Visibility is saved only once the menu exists. Otherwise the key is absent and
        // getBoolean returns false on restore.
        if(searchViewMenuItem != null) outState.putBoolean(DATA_SEARCH_MENU_VISIBLE,searchViewMenuItem.isVisible());
        // Empty strings are not saved, so after a restore these fields are null rather than "".
        if (!TextUtils.isEmpty(creditorNameShort)) {
            outState.putString(DATA_CREDITOR_NAME_SHORT, this.creditorNameShort);
        }
        if (!TextUtils.isEmpty(debtorMessage)) {
            outState.putString(DATA_DEBTOR_MESSAGE, this.debtorMessage);
        }
    }

    @Override
    public void onBackPressed() {
        // Pressing back still returns RESULT_OK with whatever has been entered so far.
        saveResult();
        super.onBackPressed();
    }

    /**
     * Each getter returns the fragment registered for its Page, or null if the pager has not
     * created it yet. That is why the callbacks check for null before pushing values into other
     * pages.
     */
    private abstract class AbstractPaymentAdapter extends MobilbankPageFragmentStatePagerAdapter<Page, Fragment> {

        public AbstractPaymentAdapter() {
            super(getSupportFragmentManager());
        }

        AmountFragment getAmountFragment() {
            return (AmountFragment) getRegisteredPage(Page.AMOUNT);
        }

        MessageFragment getSenderMessageFragment() {
            return (MessageFragment) getRegisteredPage(Page.SENDER_MESSAGE);
        }

        PaymentKidFragment getKidFragment() {
            return (PaymentKidFragment) getRegisteredPage(Page.KID);
        }

        PaymentReceiverMessageFragment getReceiverMessageFragment() {
            return (PaymentReceiverMessageFragment) getRegisteredPage(Page.RECEIVER_MESSAGE);
        }

        abstract boolean isLastPage(Fragment fragment);
    }

    private class CreatePayAdapter extends AbstractPaymentAdapter {

        @Override
        public Fragment getItem(int position) {
            final Fragment fragment;

            if (position == Page.SENDER_ACCOUNT.ordinal()) {
                fragment = WizardAccountFragment.newInstance(paymentCard.getDebtorResource().getId());

            } else if (position == Page.AMOUNT.ordinal()) {
                // A card with no amount opens the amount page at 0.
                fragment = PaymentAmountFragment.newInstance(paymentCard.getAmount() == null ? 0 : paymentCard.getAmount().getValue(),
                        paymentCard.getDebtorResource().getId());

            } else if (position == Page.TRANSFER_DATE.ordinal()) {
                // A missing payment date is shown as today, which matches the date callback
                // storing null for today.
                fragment = DateFragment.newInstance(paymentCard.getPaymentDate() == null ? new Date() : paymentCard.getPaymentDate().toDate());

            } else if (position == Page.SENDER_MESSAGE.ordinal()) {
                fragment = MessageFragment.newInstance(paymentCard.getDebtorResource().getMessage(),
                        getString(R.string.payment_senderMessage_placeholder),
                        getResources().getInteger(R.integer.payment_message_max), true);

            } else if (position == Page.RECEIVER_ACCOUNT.ordinal()) {
                fragment = PaymentReceiverAccountFragment.newInstance(paymentCard.getCreditorResource().getId(),
                        paymentCard.getCreditorResource().getCreditorName());

            } else if (position == Page.KID.ordinal()) {
                // The flag is true when the card already has a debtor identifier (KID).
                fragment = PaymentKidFragment.newInstance(
                        !TextUtils.isEmpty(paymentCard.getCreditorResource().getDebtorIdentifier()),
                        paymentCard.getCreditorResource().getDebtorIdentifier());

            } else if (position == Page.RECEIVER_MESSAGE.ordinal()) {
                // The opposite flag is passed here: the receiver message is editable only when no
                // KID is set, the same rule onKidChanged applies later.
                fragment = PaymentReceiverMessageFragment.newInstance(TextUtils.isEmpty(paymentCard.getCreditorResource().getDebtorIdentifier()),
                        paymentCard.getCreditorResource().getMessage());

            } else if (position == Page.RECEIPT.ordinal()) {
                fragment = PaymentReceiptFragment.newInstance(paymentCard.getCreditorResource().getReceiptChoice());

            } else {
                // Not reached for positions below getCount, since every Page has a branch.
                throw new IllegalStateException(String.format("Position %d is not supported", position));
            }

            // Registers the fragment under its Page so the getRegisteredPage lookups can find it.
            return addPage(fragment, Page.values()[position]);
        }

        @Override
        public int getCount() {
            return Page.values().length;
        }

        @Override
        boolean isLastPage(Fragment fragment) {
            final Page currentPage = getPage(fragment);
            // For example RECEIPT has ordinal 7, and 7 + 1 equals the count of 8, so only that
            // page is last. A fragment with no registered page is never last.
            return (currentPage != null) && (currentPage.ordinal() + 1 == getCount());
        }
    }

    private Page getCurrentPage() {
        return (Page) getIntent().getSerializableExtra(DATA_PAGE);
    }

    // AccountFragment callback
    @Override
    public void onInitialized(AccountImpl account) {
        // A null account stores a null debtor id. The amount page, if it exists, is told the
        // account as well.
        paymentCard.getDebtorResource().setId(account != null ? account.getId() : null);
        if (adapter.getAmountFragment() != null) {
            adapter.getAmountFragment().setAccount(account);
        }
    }

    @Override
    public void onChanged(AccountImpl account) {
        // An explicit user choice also advances the wizard, unlike onInitialized.
        onInitialized(account);

        // Go to next page
        nextPage();
    }

    // EditDoneInterface callback
    @Override
    public void onEditDoneOrNext() {
        // Finishing after saveResult returns the edited card with RESULT_OK.
        saveResult();
        finish();
    }

    @Override
    public void onEditNext() {
        nextPage();
    }

    // AmountFragment callback
    @Override
    public void onAmountChanged(long amountInDkk, boolean fromUser) {
        // The amount in DKK is wrapped in an Amount unchanged.
        paymentCard.setAmount(new Amount(amountInDkk));
    }

    private void nextPage() {
        // ViewPager clamps the index to the adapter's range, so calling this on the last page
        // keeps it there.
        getViewPager().setCurrentItem(getViewPager().getCurrentItem() + 1);
    }

    // DateFragment callback
    @Override
    public void onChanged(LocalDate date, boolean fromUser) {
        // Picking today's date stores null, so the card keeps "no date" rather than an explicit
        // date for today.
        paymentCard.setPaymentDate(DateUtils.isToday(date.toDate().getTime()) ? null : date);
    }

    private void saveResult() {
        Intent resultIntent = new Intent();
        resultIntent.putExtra(DATA_PAYMENT_CARD, paymentCard);
        resultIntent.putExtra(DATA_CREDITOR_NAME_SHORT, creditorNameShort);
        resultIntent.putExtra(DATA_DEBTOR_MESSAGE, debtorMessage);
        setResult(RESULT_OK, resultIntent);
    }

    // MessageFragment callback
    @Override
    public void onTextChanged(AbstractTextFragment fragment, String text, boolean fromUser) {
        // Reference comparison tells which registered fragment sent the text. An unregistered page
        // yields null and never matches.
        if (fragment == adapter.getSenderMessageFragment()) {
            paymentCard.getDebtorResource().setMessage(text);
        }
        if (fragment == adapter.getReceiverMessageFragment()) {
            if (adapter.getKidFragment() != null) {
                // A non-empty receiver message disables KID entry.
                adapter.getKidFragment().setEditTextEnabled(TextUtils.isEmpty(text));
            }
            paymentCard.getCreditorResource().setMessage(text);
        }
    }

    @Override
    public void onTextSelected(AbstractTextFragment fragment, String text, boolean more) {
        // The text is committed first. Then the wizard either advances or, when no more pages are
        // wanted, saves and finishes.
        onTextChanged(fragment, text, true);

        if (more) {
            nextPage();
        }
        else{
            onEditDoneOrNext();
        }
    }

    // From PaymentReceiverAccountFragment
    @Override
    public void onToAccountSelected(String accountId, String accountName, String accountNameShort,
                                    String kid, String paymentMessageReceiver, String paymentMessageSender) {
        // This runs first because it clears the creditor name. The name is set afterwards; in the
        // other order it would be wiped.
        onToAccountChanged(accountId);

        paymentCard.getCreditorResource().setCreditorName(accountName);
        // The short name and the sender message are kept outside the card and only leave through
        // the result intent and saved state.
        creditorNameShort = accountNameShort;

        debtorMessage = paymentMessageSender;

        // Values go into the card and, if already created, into the live fragments. Pages built
        // later read them from the card in getItem.
        paymentCard.getCreditorResource().setDebtorIdentifier(kid);
        if (adapter.getKidFragment() != null) {
            adapter.getKidFragment().setKid(kid);
        }

        paymentCard.getCreditorResource().setMessage(paymentMessageReceiver);
        if (adapter.getReceiverMessageFragment() != null) {
            adapter.getReceiverMessageFragment().setMessage(paymentMessageReceiver);
        }

        // Go to next page
        nextPage();
    }

    @Override
    public void onToAccountChanged(String accountId) {
        paymentCard.getCreditorResource().setCreditorName(null);
        // The account id is converted to API form by the configured formatter before it is stored.
        paymentCard.getCreditorResource().setId(MobilebankConfiguration.getInstance().getAccountIdFormatter().formatAccountIdForApi(accountId));
    }

    // PaymentReceiptFragment callback
    @Override
    public void onReceiptSelected(Receipt choice) {
        // RECEIPT is the final page, so choosing a receipt ends the wizard.
        paymentCard.getCreditorResource().setReceiptChoice(choice);

        // All done so finish
        onEditDoneOrNext();
    }

    // PaymentKidFragment callback
    @Override
    public void onKidChanged(String kid, boolean fromUser) {
        paymentCard.getCreditorResource().setDebtorIdentifier(kid);

        // Disable / enable message field
        if (adapter.getReceiverMessageFragment() != null) {
            // An empty KID enables the receiver message; any KID disables it.
            adapter.getReceiverMessageFragment().setEditTextEnabled(kid.length() == 0);
        }
    }

    @Override
    public void onKidSelected(String kid, boolean more) {
        onKidChanged(kid, true);

        if (more) {
            // Going forward from KID (position 5) reaches RECEIVER_MESSAGE (6). A second step for
            // a non-empty KID lands on RECEIPT (7).
            nextPage();
            if (kid.length() != 0) {
                // A kid has been entered so skip the receiver message
                nextPage();
            }
        }
        else{
            onEditDoneOrNext();
        }
    }

    @Override
    protected boolean isServiceAvailable(ServiceConfiguration serviceConfiguration) {
        // The wizard is available only when the service configuration enables payment cards.
        return serviceConfiguration.isPaymentCard();
    }

    @Override
    public boolean isLastPage(Fragment fragment) {
        return adapter.isLastPage(fragment);
    }

    @Override
    public boolean isFirstPage(Fragment fragment) {
        // The fragment registered at position 0, the sender account page, counts as first.
        return adapter.getRegisteredFragment(0) == fragment;
    }

    @Override
    public void clearSearchBar() {
        // Relies on searchView having been created in onCreateOptionsMenu.
        searchView.clearFocus();
    }

    private void adjustSearchMenuItem(boolean visibility) {
        if(searchViewMenuItem != null){
            searchViewMenuItem.setVisible(visibility);
        }
    }

    @Override
    public void setOnQueryTextListener(SearchView.OnQueryTextListener listener){
        if(searchView != null){
            searchView.setOnQueryTextListener(listener);
        }
        onQueryTextListener = listener;
    }

    @Override
    public void enableSearchBar(boolean enable){
        // When disabling, focus is cleared and an expanded search view collapsed before the item
        // is hidden.
        if (!enable) {
            searchView.clearFocus();
            searchViewMenuItem.collapseActionView();
        }

        adjustSearchMenuItem(enable);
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
