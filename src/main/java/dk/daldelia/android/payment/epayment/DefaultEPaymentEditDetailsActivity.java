/*
 * Runs a paged wizard that edits one e-payment's details: debit account, amount, payment date and,
 * for some configurations, message and receipt. The page list comes from a State supplied by the
 * payment configuration; the pager adapter builds one fragment per page, prefilled from the
 * details model. Fragments report edits through the implemented listener interfaces, which write
 * straight into that model. The model arrives in the launch intent along with the starting page.
 * On back, on done, or on advancing past the last page, the edited model is returned as RESULT_OK
 * under the same extra key.
 */
package dk.daldelia.android.payment.epayment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import dk.daldelia.android.AbstractTaskActivity;
import dk.daldelia.android.MobilebankConfiguration;
import dk.daldelia.android.MobilebankViewPager;
import dk.daldelia.android.account.WizardAccountFragment;
import dk.daldelia.android.account.model.Account;
import dk.daldelia.android.account.model.AccountImpl;
import dk.daldelia.android.account.model.Receipt;
import dk.daldelia.android.account.service.AccountService;
import dk.daldelia.android.model.login.ServiceConfiguration;
import dk.daldelia.android.payment.PaymentConfigurationProvider;
import dk.daldelia.android.payment.PaymentReceiptFragment;
import dk.daldelia.android.payment.R;
import dk.daldelia.android.sharedpayment.AbstractAmountFragment;
import dk.daldelia.android.sharedpayment.AbstractDateFragment;
import dk.daldelia.android.sharedpayment.model.EPaymentViewModel;
import dk.daldelia.android.util.MobilbankFragmentStatePagerAdapter;
import dk.daldelia.android.wizard.AbstractTextFragment;
import dk.daldelia.android.wizard.OnNavigationListener;

import java.util.Arrays;
import java.util.List;

import org.joda.time.LocalDate;

/**
 * An edit activity to fill the payment details.
 */
public class DefaultEPaymentEditDetailsActivity extends AbstractTaskActivity
        implements WizardAccountFragment.OnAccountSelectedListener,
        AbstractAmountFragment.OnAmountChangedListener,
        AbstractDateFragment.OnDateChangedListener,
        OnNavigationListener,
        AbstractTextFragment.Callback,
        PaymentReceiptFragment.Callback {
    /**
     * Used only in the launch intent to pick the page the wizard opens on.
     */
    static final String EXTRA_PAGE = DefaultEPaymentEditDetailsActivity.class.getPackage().getName() + ".Page";
    /**
     * Used both for the model passed in at launch and for the edited model sent back in the
     * result.
     */
    static final String EXTRA_EPAYMENT = DefaultEPaymentEditDetailsActivity.class.getPackage().getName() + ".EPayment";
    private EditDetailsViewPagerAdapter adapter;
    /**
     * Edited in place by every callback and returned as a whole by setResult().
     */
    private EPaymentViewModel details;
    private State state;

    /**
     * Callers that already hold an intent can use addExtra to fill it instead.
     */
    static Intent getLauncherIntent(Context context, Page page, EPaymentViewModel details) {
        return addExtra(new Intent(context, DefaultEPaymentEditDetailsActivity.class), page, details);
    }

    static Intent addExtra(Intent intent, Page page, EPaymentViewModel details) {
        intent.putExtra(EXTRA_PAGE, page);
        intent.putExtra(EXTRA_EPAYMENT, details);
        return intent;
    }

    @Override
    protected PagerType getPagerType() {
        return PagerType.LineIndicator;
    }

    @Override
    protected int getTitleId() {
        return R.string.epayment_title;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        details = (EPaymentViewModel) getIntent().getSerializableExtra(EXTRA_EPAYMENT);

        MobilebankViewPager serviceViewPager = getViewPager();

        // Must be assigned before the adapter is set, because the adapter's getCount and getItem
        // read state.
        state = PaymentConfigurationProvider.getPaymentConfiguration().getPaymentEditDetailState();
        serviceViewPager.setAdapter(adapter = new EditDetailsViewPagerAdapter());

        getLinePageIndicator().setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
                // do nothing
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // do nothing
            }

            @Override
            public void onPageSelected(int position) {
                // Keeps the subtitle in step with the title of the selected page in the current
                // State.
                getSupportActionBar().setSubtitle(state.getPage(position).getTitleId());
            }

        });
        getSupportActionBar().setSubtitle(Page.values()[0].getTitleId());
        getLinePageIndicator().setViewPager(serviceViewPager);
        // Opens on the requested page's position within this State's list, not on its enum
        // ordinal.
        getViewPager().setCurrentItem(state.getPageIndex(getPage()));


    }

    private Page getPage() {
        return (Page) getIntent().getSerializableExtra(EXTRA_PAGE);
    }

    private EPaymentAmountFragment getAmountFragment() {
        // Position 1 is the second page; every State lists AMOUNT or AMOUNT_MIN second.
        return (EPaymentAmountFragment) adapter.getRegisteredFragment(1);
    }

    @Override
    public void onChanged(AccountImpl item) {
        // Choosing an account stores it as debtor, converts any existing amount to the account's
        // currency via changeCurrency, tells the amount page, then advances.
        details.setDebtorResourceId(item.getId());

        if (details.getAmount() != null) {
            details.setAmount(details.getAmount().changeCurrency(item.getCurrency()));
        }

        getAmountFragment().setAccount(item);

        changePage();
    }

    @Override
    public void onInitialized(AccountImpl item) {
        // The initial selection only informs the amount page and does not move the pager.
        getAmountFragment().setAccount(item);
    }

    @Override
    public void onChanged(LocalDate date, boolean creatingViews) {
        // Today is stored as null and any other date as given; getItem applies the same rule when
        // prefilling the date page.
        details.setPaymentDate(DateUtils.isToday(date.toDate().getTime()) ? null : date);
    }

    @Override
    public void onTextChanged(AbstractTextFragment fragment, String value, boolean creatingViews) {
        // The message is written onto the creditor resource of the model.
        details.getCreditorResource().setMessage(value);

    }

    @Override
    public void onTextSelected(AbstractTextFragment fragment, String value, boolean creatingViews) {
    }

    private void changePage() {
        // Advances one page, or on the last page returns the result and closes; for example, with
        // DKState's three pages, position 1 goes to 2 and position 2 finishes.
        if (getViewPager().getCurrentItem() < adapter.getCount() - 1) {
            getViewPager().setCurrentItem(getViewPager().getCurrentItem() + 1);
        } else {
            setResult();
            finish();
        }
    }

    @Override
    public void onReceiptSelected(Receipt receipt) {
        details.setReceipt(receipt);
    }

    @Override
    public void onBackPressed() {
        hideKeyboard();
        // The result is set before the superclass handles back, so it is in place when the
        // activity finishes.
        setResult();
        super.onBackPressed();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back press counts; repeats from a held key are ignored here.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            setResult();
        }

        return super.onKeyDown(keyCode, event);
    }

    private void setResult() {
        Intent data = new Intent();

        data.putExtra(EXTRA_EPAYMENT, details);

        setResult(RESULT_OK, data);
    }

    private void hideKeyboard() {
        // Hide the keyboard if a view has focus
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    @Override
    public void onAmountChanged(long amount, boolean creatingViews) {
        if (creatingViews) {
            details.setAmount(details.getAmount().changeValue(amount));
        }
    }

    @Override
    protected boolean isServiceAvailable(ServiceConfiguration serviceConfiguration) {
        return serviceConfiguration.isEpayment();
    }

    @Override
    public void onEditNext() {
        changePage();
    }

    @Override
    public void onEditDoneOrNext() {
        hideKeyboard();
        setResult();
        finish();
    }

    @Override
    public boolean isLastPage(Fragment baseFragment) {
        return adapter.isLastPage(baseFragment);
    }

    @Override
    public boolean isFirstPage(Fragment baseFragment) {
        // A fragment is the first page when it is the one registered at position 0.
        return adapter.getRegisteredFragment(0) == baseFragment;
    }

    @Override
    protected boolean showActionbarUp() {
        return true;
    }

    protected EPaymentViewModel getDetails() {
        return details;
    }

    @Override
    protected boolean isSecure() {
        return true;
    }

    /**
     * Defines the wizard's page sequence; the adapter and the subtitle listener map pager
     * positions to pages through it.
     */
    public interface State {

        int getCount();

        Page getPage(int position);

        int getPageIndex(Page page);
    }

    /**
     * Five pages: the plain amount page plus message and receipt.
     */
    public static class NOState extends AbstractState {

        @Override
        public List<Page> getPages() {
            return Arrays.asList(
                    Page.ACCOUNT,
                    Page.AMOUNT,
                    Page.DATE,
                    Page.MESSAGE,
                    Page.RECEIPT
            );

        }

    }

    /**
     * Only account, amount and date pages; no message or receipt.
     */
    public static class DKState extends AbstractState {
        @Override
        public List<Page> getPages() {
            return Arrays.asList(
                    Page.ACCOUNT,
                    Page.AMOUNT,
                    Page.DATE
            );
        }

    }

    /**
     * Same as EikaState: the minimum-amount page replaces the plain amount page, and message and
     * receipt are included.
     */
    public static class StorebrandState extends AbstractState {

        @Override
        public List<Page> getPages() {
            return Arrays.asList(
                    Page.ACCOUNT,
                    Page.AMOUNT_MIN,
                    Page.DATE,
                    Page.MESSAGE,
                    Page.RECEIPT
            );

        }

    }

    public static class EikaState extends AbstractState {

        @Override
        public List<Page> getPages() {
            return Arrays.asList(
                    Page.ACCOUNT,
                    Page.AMOUNT_MIN,
                    Page.DATE,
                    Page.MESSAGE,
                    Page.RECEIPT
            );

        }

    }

    /**
     * Each page carries its subtitle string; AMOUNT and AMOUNT_MIN share a label, and the adapter
     * tells them apart to choose the fragment.
     */
    public enum Page {
        ACCOUNT(R.string.epayment_account_label),
        AMOUNT(R.string.epayment_amount_label),
        AMOUNT_MIN(R.string.epayment_amount_label),
        DATE(R.string.epayment_date_label),
        MESSAGE(R.string.payment_message_label),
        RECEIPT(R.string.payment_receipt_title);
        
        private int titleId;

        Page(int titleId) {
            this.titleId = titleId;
        }

        int getTitleId() {
            return titleId;
        }

    }

    /**
     * Derives count, lookup and index from getPages(), which is called again for every query.
     */
    public static abstract class AbstractState implements State {

        @Override
        public Page getPage(int position) {
            return getPages().get(position);
        }

        @Override
        public int getPageIndex(Page page) {
            return getPages().indexOf(page);
        }

        @Override
        public int getCount() {
            return getPages().size();
        }

        /**
         * List order is pager order.
         */
        public abstract List<Page> getPages();
    }

    public static class EPaymentWizardAccountFragment extends WizardAccountFragment {
        public static EPaymentWizardAccountFragment newInstance(String selectedItemId) {
            EPaymentWizardAccountFragment fragment = new EPaymentWizardAccountFragment();
            fragment.setArguments(WizardAccountFragment.getArguments(selectedItemId));
            return fragment;
        }

        @Override
        protected boolean isEnabled(Account account) {
            // Only accounts in the currency set in the app configuration can be chosen.
            return account.getCurrency().equals(MobilebankConfiguration.getInstance().getCurrency());
        }
    }

    private class EditDetailsViewPagerAdapter extends MobilbankFragmentStatePagerAdapter<Fragment> {

        public EditDetailsViewPagerAdapter() {
            super(getSupportFragmentManager());

            // With at most five pages in any State, a limit of five keeps every page alive,
            // including the amount page that getAmountFragment looks up.
            getViewPager().setOffscreenPageLimit(5);
        }

        @Override
        public Fragment getItem(int position) {
            Page page = state.getPage(position);
            if (page == Page.ACCOUNT) {
                // No debtor yet means the account page starts with no account selected.
                return EPaymentWizardAccountFragment.newInstance(details.getDebtorResource() != null ? details.getDebtorResource().getId() : null);
            } else if (page == Page.AMOUNT) {
                return EPaymentAmountFragment.newInstance(details.getAmount().getValue(), AccountService.getAccountById(details.getDebtorResource() != null ? details.getDebtorResource().getId() : null));
            } else if (page == Page.AMOUNT_MIN) {
                // Besides the current amount and the debtor account, this page also gets the
                // model's minimum and original amounts.
                return EPaymentAmountMinimumFragment.newInstance(details.getAmount().getValue(),details.getMinimumAmount(),details.getOrigAmount(), AccountService.getAccountById(details.getDebtorResource() != null ? details.getDebtorResource().getId() : null));
            } else if (page == Page.DATE) {
                // A missing date or today's date passes null; any other date is passed as a
                // java.util.Date.
                return EPaymentDateFragment.newInstance(details.getPaymentDate() == null || DateUtils.isToday(details.getPaymentDate().toDate().getTime()) ? null : details.getPaymentDate().toDate());
            } else if (page == Page.MESSAGE) {
                return EPaymentMessageFragment.newInstance(details.getCreditorResource().getMessage(), getString(R.string.payment_message_label), 999, false);
            } else if (page == Page.RECEIPT) {
                return PaymentReceiptFragment.newInstance(getDetails().getReceipt());
            } else {
                // Every Page constant has a branch above, so this is reached only for a page added
                // without one.
                throw new IllegalStateException("Fragment does not exists. Position: " + position);
            }
        }

        @Override
        public int getCount() {
            return state.getCount();
        }

        public boolean isLastPage(Fragment baseFragment) {
            // A fragment is the last page when its position plus one equals the page count; for
            // example, position 2 of 3.
            return getPosition(baseFragment) + 1 == getCount();
        }

    }
}
