/*
 * Edits a payment-card payment as a wizard of swipeable pages, then hands the edited payment back
 * to the caller. The launching Intent supplies the payment, the starting page and the edit mode; a
 * subclass supplies the adapter that decides which pages exist and in what order. The account,
 * amount, date and text pages report back through listener callbacks that write straight into the
 * one shared payment object. Each page change is written back into the Intent's page extra so the
 * subtitle follows the visible page. Moving past the last page or pressing back puts the payment
 * into the result with RESULT_OK.
 */
package dk.daldelia.android.payment.giro;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import dk.daldelia.android.AbstractTaskActivity;
import dk.daldelia.android.EditDoneInterface;
import dk.daldelia.android.account.WizardAccountFragment;
import dk.daldelia.android.account.model.AccountImpl;
import dk.daldelia.android.account.model.Payment;
import dk.daldelia.android.account.model.PaymentResourceCreditorPaymentCard;
import dk.daldelia.android.model.Amount;
import dk.daldelia.android.model.login.ServiceConfiguration;
import dk.daldelia.android.payment.R;
import dk.daldelia.android.sharedpayment.AbstractAmountFragment;
import dk.daldelia.android.sharedpayment.AbstractDateFragment;
import dk.daldelia.android.sharedpayment.AmountFragment;
import dk.daldelia.android.sharedpayment.EditMode;
import dk.daldelia.android.sharedpayment.model.PaymentCard;
import dk.daldelia.android.sharedpayment.outbox.OutboxDetailsActivityDK;
import dk.daldelia.android.util.MobilbankFragmentStatePagerAdapter;
import dk.daldelia.android.wizard.AbstractTextFragment;
import dk.daldelia.android.wizard.OnNavigationListener;

import java.util.HashMap;
import java.util.Map;

import org.joda.time.LocalDate;

public abstract class AbstractGiroEditActivity extends
		AbstractTaskActivity implements EditDoneInterface,
		WizardAccountFragment.OnAccountSelectedListener,
		AbstractAmountFragment.OnAmountChangedListener,
		AbstractDateFragment.OnDateChangedListener,
		AbstractTextFragment.Callback,
		OnNavigationListener {

	/**
	 * Keeps a map from each GiroPage to its live fragment so activity callbacks can reach a page's
	 * fragment; subclasses define page order through getPage and getPagePos.
	 */
	protected abstract class AbstractGiroAdapter extends MobilbankFragmentStatePagerAdapter<Fragment> {

		public AbstractGiroAdapter() {
			super(getSupportFragmentManager());
		}

		/**
		 * Filled in instantiateItem and emptied in destroyItem, so it holds only fragments the
		 * pager currently keeps; lookups for any other page return null.
		 */
		private Map<GiroPage, Fragment> registeredPages = new HashMap<>();
		
		@SuppressWarnings("unchecked")
		public <T extends Fragment> T getFragment(GiroPage page) {
			return (T) registeredPages.get(page);
		}
		
		@NonNull
		@Override
		public Fragment instantiateItem(@NonNull ViewGroup container, int position) {
			Fragment f = (Fragment)super.instantiateItem(container, position);
			registeredPages.put(getPage(position), f);
			return f;
		}
		
		@Override
		public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
			registeredPages.remove(getPage(position));
			super.destroyItem(container, position, object);
		}
		
		protected void clearMap() {
			registeredPages.clear();
		}
		
		protected Fragment addPage(Fragment fragment, GiroPage page) {
			// The fragment must already have an arguments Bundle, otherwise getArguments() is null
			// and this throws.
			fragment.getArguments().putSerializable(DATA_PAGE, page);
			return fragment;
		}

		abstract GiroPage getPage(int pos);

		abstract int getPagePos(GiroPage page);

		abstract boolean isLastPage(Fragment fragment);
		
		@Override
		public int getItemPosition(@NonNull Object object) {
			// POSITION_NONE makes the pager rebuild every item on notifyDataSetChanged, so the set
			// of pages can change at runtime.
			return POSITION_NONE;
		}
	}

	/**
	 * Key used both as an Intent extra for the current page and as a fragment argument set by
	 * addPage.
	 */
	static final String DATA_PAGE = GiroEditActivity.class.getName()
			+ "Page";

	private static final String DATA_PAYMENT = GiroEditActivity.class.getName()
			+ "Payment";
	
	private static final String DATA_MODE = GiroEditActivity.class.getName()
			+ "Mode";

	/**
	 * Writes all three extras into the given Intent and returns that same Intent.
	 */
	public static Intent newInstance(Intent intent, Payment<PaymentResourceCreditorPaymentCard> payment, GiroPage page, EditMode mode) {
		intent.putExtra(DATA_PAYMENT, payment);
		intent.putExtra(DATA_PAGE, page);
		intent.putExtra(DATA_MODE, mode);
		return intent;
	}

	private PaymentCard payment;
	AbstractGiroAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The extra must hold a PaymentCard or this cast throws.
		payment = (PaymentCard) getIntent().getSerializableExtra(DATA_PAYMENT);
		// Needs the page extra; without it getCurrentPage returns null and getTitleId throws.
		getSupportActionBar().setSubtitle(getCurrentPage().getTitleId());
		EditMode mode = (EditMode)getIntent().getSerializableExtra(DATA_MODE);
		// The adapter field is assigned here because the page listener and setCurrentItem below
		// rely on it.
		getViewPager().setAdapter(this.adapter = getNewAdapter(mode));
		getLinePageIndicator().setViewPager(getViewPager());
		getLinePageIndicator().setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// Falls back to the stored page when the adapter has no page for this position,
				// then stores the chosen page so getCurrentPage follows the visible page.
				final GiroPage page = adapter.getPage(position) != null ? adapter.getPage(position) : getCurrentPage();
				getIntent().putExtra(DATA_PAGE, page);
				getSupportActionBar().setSubtitle(page.getTitleId());
			}
			@Override
			public void onPageScrollStateChanged(int state) {
			}
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}
		});
		getViewPager().setCurrentItem(adapter.getPagePos(getCurrentPage()));
	}

	@Override
	protected PagerType getPagerType() {
		return PagerType.LineIndicator;
	}

	@Override
	protected int getTitleId() {
		return R.string.giro_title;
	}

	@Override
	protected boolean isServiceAvailable(
			ServiceConfiguration serviceConfiguration) {
		return serviceConfiguration.isPaymentCard();
	}

	protected AbstractGiroAdapter getAdapter() {
		return adapter;
	}

	@Override
	public void onEditDoneOrNext() {
		// The result is set before finish so the caller receives the edited payment.
		saveGiroVO();
		this.finish();
	}

	@Override
	public void onEditNext() {
		nextPage();
	}

	@Override
	public void onBackPressed() {
		// Back also returns the payment with RESULT_OK, so leaving this way keeps the edits
		// instead of cancelling them.
		saveGiroVO();
		super.onBackPressed();
	}

	protected PaymentCard getPaymentVO() {
		return payment;
	}

	@Override
	public void onChanged(AccountImpl account) {
		// Points the debtor at the chosen account and moves any existing amount to that account's
		// currency before advancing.
		payment.getDebtorResource().setId(account.getId());
		if (payment.getAmount() != null) {
			payment.setAmount(payment.getAmount().changeCurrency(account.getCurrency()));
		}
		final AmountFragment amountFragment = this.adapter.getFragment(GiroPage.AMOUNT);
		// Null when the amount page is not currently instantiated, in which case it gets no
		// account update.
		if (amountFragment != null) {
			amountFragment.setAccount(account);
		}
		nextPage();
	}

	@Override
	public void onInitialized(AccountImpl account) {
		// ignored
	}

	@Override
	public void onAmountChanged(long value, boolean result) {
		// A false result leaves the stored amount untouched.
		if (!result) {
			return;
		}
		if (payment.getAmount() != null) {
			payment.setAmount(payment.getAmount().changeValue(value));
		} else {
			payment.setAmount(Amount.createDefaultAmount(value));
		}
	}

	@Override
	public void onChanged(LocalDate value, boolean result) {

		// A date equal to today is stored as null, while any other date is kept as chosen.
		payment.setPaymentDate((DateUtils.isToday(value.toDate().getTime())) ? null : value);

	}

	@Override
	public void onTextChanged(AbstractTextFragment sender, String text, boolean next) {
		// Identity comparison against the registered fragments; text from any other fragment is
		// ignored.
		if (sender == adapter.getFragment(GiroPage.SENDER_MESSAGE)) {
			payment.getDebtorResource().setMessage(text);
		} else if (sender == adapter.getFragment(GiroPage.RECEIVER_MESSAGE)) {
			payment.getCreditorResource().setMessage(text);
		}
	}
	
	@Override
	public void onTextSelected(AbstractTextFragment sender, String text, boolean next) {
		// Stores the text first, then either advances or finishes depending on the next flag.
		onTextChanged(sender, text, true);
		if (next) {
			nextPage();
		} else {
			onEditDoneOrNext();
		}
	}

	protected void nextPage() {
		// With four pages and the current index 3, 4 is not below 4, so the wizard finishes
		// instead of moving.
		if (getViewPager().getCurrentItem() + 1 < adapter.getCount()) {
			getViewPager().setCurrentItem(getViewPager().getCurrentItem() + 1);
		} else {
			onEditDoneOrNext();
		}
	}

	private GiroPage getCurrentPage() {
		return (GiroPage) getIntent().getSerializableExtra(DATA_PAGE);
	}

	private void saveGiroVO() {
		// A fresh Intent carrying only the payment, under the key the outbox details screen reads.
		final Intent intent = new Intent();
		intent.putExtra(OutboxDetailsActivityDK.DATA_GIRO, payment);
		setResult(Activity.RESULT_OK, intent);
	}
	
	/**
	 * Called once from onCreate with the mode taken from the launching Intent.
	 */
	abstract AbstractGiroAdapter getNewAdapter(EditMode mode);

	@Override
	protected boolean isSecure() {
		return true;
	}

}
