/*
 * Backs a paged list of account transactions, merging future payments, reservations and posted
 * movements into one row list and binding each row to the transaction_item layout. Loading walks
 * backwards through time: toDate marks the end of the next window to fetch, each
 * addAccountTransaction batch moves it back, and loadMore stays true until toDate is no longer
 * after finalDate. Future payments are always inserted at the front, reservations are taken only
 * while the list is still empty, and movements are appended, so the position helpers expect future
 * payments, then reservations, then movements. All views and resources come from the activity
 * returned by the ActivityProvider.
 */
package dk.daldelia.android.accounttransaction;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import dk.daldelia.android.ListViewPagerAdapter;
import dk.daldelia.android.MobilebankConfiguration;
import dk.daldelia.android.ViewHolder;
import dk.daldelia.android.account.model.ClearingType;
import dk.daldelia.android.accounttransaction.model.AccountTransaction;
import dk.daldelia.android.accounttransaction.model.FuturePaymentListItem;
import dk.daldelia.android.accounttransaction.model.Icon;
import dk.daldelia.android.accounttransaction.model.Transaction;
import dk.daldelia.android.accounttransaction.spendingoverview.barometer.SpendingOverviewCircle;
import dk.daldelia.android.accounttransaction.spendingoverview.recategorization.SpendingOverviewRecategorizationListActivity;
import dk.daldelia.android.integration.ActivityProvider;
import dk.daldelia.android.model.Amount;
import dk.daldelia.android.model.enumeration.CurrencyType;
import dk.daldelia.android.util.ColorUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class AccountTransactionAdapter extends ListViewPagerAdapter {

	/**
	 * Every row in display order; getCount and getItem read only this list, while the three lists
	 * below track each kind separately.
	 */
	private final ArrayList<AccountTransaction> mainlist;
	/**
	 * Movements only; its size is what getPagerCount reports.
	 */
	private final ArrayList<AccountTransaction> transactionsList;
	private final ArrayList<AccountTransaction> futurepaymentsList;
	private final ArrayList<AccountTransaction> reservationList;

	/**
	 * End of the next date window to request; moved back after each loaded batch and re-anchored
	 * on clear.
	 */
	private final Calendar toDate;
	/**
	 * Oldest date to load, daysBack days before the clock at construction, not before
	 * referenceDate.
	 */
	private final Calendar finalDate;
	private final int daysToloadBeforeToday;

	private final CurrencyType accountCurrency;
	private final ActivityProvider activityProvider;
	private final boolean isLiquidityZone;

	private boolean empty = false;
	private boolean futurePaymentsLoaded = false;
	private boolean loadMore = false;
	private final int daysToLoad;
	private boolean initialLoad = false;
	private final boolean hideBalance;

	public AccountTransactionAdapter(int daysToLoad, int daysBack, int daysToloadBeforeToday, ActivityProvider activityProvider,
			CurrencyType accountCurrency, boolean hideBalance, boolean isLiquidityZone) {
		this(daysToLoad, daysBack, daysToloadBeforeToday, activityProvider, System.currentTimeMillis(), accountCurrency, hideBalance,
				isLiquidityZone);
	}

	public AccountTransactionAdapter(int daysToLoad, int daysBack, int daysToloadBeforeToday, ActivityProvider activityProvider,
			long referenceDate, CurrencyType accountCurrency, boolean hideBalance, boolean isLiquidityZone) {
		this.daysToloadBeforeToday = daysToloadBeforeToday;
		this.activityProvider = activityProvider;
		this.daysToLoad = daysToLoad;
		toDate = Calendar.getInstance();
		toDate.setTimeInMillis(referenceDate);
		// The first window starts ahead of the reference date, e.g. daysToloadBeforeToday 5 puts
		// toDate five days after it.
		toDate.add(Calendar.DAY_OF_MONTH, daysToloadBeforeToday);

		finalDate = Calendar.getInstance();
		finalDate.add(Calendar.DAY_OF_MONTH, -daysBack);

		transactionsList = new ArrayList<AccountTransaction>();
		mainlist = new ArrayList<AccountTransaction>();
		futurepaymentsList = new ArrayList<AccountTransaction>();
		reservationList = new ArrayList<AccountTransaction>();
		this.accountCurrency = accountCurrency;
		this.isLiquidityZone = isLiquidityZone;

		// The colours are set on the shared TransactionType constants, so they apply to every
		// adapter; future payments get the base colour at 20% alpha and reservations a faint fixed
		// tint.
		AccountTransaction.TransactionType.FUTURE_PAYMENT.setBackgroundColor(ColorUtils.adjustAlpha(ColorUtils.getBaseColor(getContext()),
				0.2f));
		AccountTransaction.TransactionType.RESERVATION.setBackgroundColor(0x09000000);

		this.hideBalance = hideBalance;
	}

	/**
	 * Returns to the just-built state, except that toDate is re-anchored on the current clock
	 * rather than referenceDate and initialLoad keeps its value.
	 */
	public void clear() {
		loadMore = false;
		empty = false;
		futurePaymentsLoaded = false;
		mainlist.removeAll(mainlist);
		transactionsList.removeAll(transactionsList);
		futurepaymentsList.removeAll(futurepaymentsList);
		reservationList.clear();
		toDate.setTimeInMillis(System.currentTimeMillis());
		toDate.add(Calendar.DAY_OF_MONTH, daysToloadBeforeToday);
		notifyDataSetChanged();
	}

	/**
	 * Replaces the movements while keeping future payment and reservation rows, in their order,
	 * ahead of the new movements.
	 */
	public void setTransactionList(List<Transaction> transactionList) {
		transactionsList.clear();
		transactionsList.addAll(transactionList);

		ArrayList<AccountTransaction> newList = new ArrayList<AccountTransaction>();

		for (AccountTransaction tran : mainlist) {
			if (tran.getTransactionType() != AccountTransaction.TransactionType.MOVEMENT) {
				newList.add(tran);
			}
		}

		newList.addAll(transactionList);
		mainlist.clear();
		mainlist.addAll(newList);
		notifyDataSetChanged();
	}

	public ArrayList<AccountTransaction> getTransactionsList() {
		return transactionsList;
	}

	public ArrayList<AccountTransaction> getReservationList() {
		return reservationList;
	}

	/**
	 * Moves the date window back after adding.
	 */
	public void addAccountTransaction(List<AccountTransaction> newList, List<AccountTransaction> reservationList) {
		addAccountTransaction(newList, reservationList, true);
	}

	public void addAccountTransaction(List<AccountTransaction> newList, List<AccountTransaction> reservationList, boolean setdate) {

		// Reservations are taken only on the first batch; once any row is present, including
		// future payments, later reservation lists are ignored.
		if (mainlist.size() == 0) {
			this.reservationList.addAll(reservationList);
			mainlist.addAll(reservationList);
		}

		transactionsList.addAll(newList);
		mainlist.addAll(newList);

		if (setdate) {
			// Steps back one day more than the window length so windows don't overlap: with a
			// 30-day span, getFromDate asked for toDate minus 30, and the next toDate lands one
			// day before that.
			toDate.add(Calendar.DAY_OF_MONTH, -(getDaysToLoad() + 1));
		}
		adjustEmpty();
		// More can be loaded while the window end is still later than finalDate.
		loadMore = toDate.after(finalDate);

		// Set by the first batch and never cleared, even by clear.
		initialLoad = true;

		notifyDataSetChanged();
	}

	private void adjustEmpty() {
		// Empty only when no row of any kind exists and the window has already passed finalDate,
		// so an empty early window still allows loading more.
		empty = (transactionsList.size() == 0 && toDate.before(finalDate) && futurepaymentsList.size() == 0&& reservationList.size() == 0);
	}

	public void addFuturePayments(AccountTransaction[] futurePayments) {
		addFuturePayments(Arrays.asList(futurePayments));
	}

	public void addFuturePayments(List<AccountTransaction> futurePayments) {
		futurepaymentsList.addAll(futurePayments);
		// Future payments always go to the front, ahead of reservations and movements.
		mainlist.addAll(0, futurePayments);
		futurePaymentsLoaded = true;
		adjustEmpty();
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycled views are reused; ViewHolder lookups return the child views of whichever view
		// is bound.
		if (null == convertView) {
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.transaction_item, parent, false);
		}

		final AccountTransaction transaction = getItem(position);
		TextView mainTextTextView = ViewHolder.getTextView(convertView, R.id.transactionName);
		TextView date = ViewHolder.getTextView(convertView, R.id.date);

		// Instant-clearing entries get a prefixed title and show their sign date instead of the
		// booking date.
		if (transaction.getDayClearing() != null && transaction.getDayClearing() == ClearingType.Straks) {
			mainTextTextView.setText(getContext().getResources().getString(R.string.account_straksclearing_title) + ": "
					+ transaction.getText());
			Date signDate = transaction.getSignDate();
			date.setText(MobilebankConfiguration.getInstance().formatDate(signDate));
		} else {
			mainTextTextView.setText(transaction.getText());
			date.setText(MobilebankConfiguration.getInstance().formatDate(transaction.getDate()));
		}
		mainTextTextView.setContentDescription(createContentDescription(transaction.getTransactionType(), mainTextTextView.getText()));
		Amount amount = transaction.getAmount();

		TextView amountTextView = ViewHolder.getTextView(convertView, R.id.amount);
		String formattedAmount = getContext().getResources().getString(R.string.transactions_amountAndCurreny_label_android,
				MobilebankConfiguration.getInstance().formatAmount(amount, false));

		// The currency code is added only when both currencies are known and differ from the
		// account's.
		if (amount.getCurrency() != null && accountCurrency != null && !amount.getCurrency().equals(accountCurrency)) {
			formattedAmount += " " + amount.getCurrency();
		}

		amountTextView.setText(formattedAmount);
		amountTextView.setTextColor(amount.getValue() < 0 ? ColorUtils.getErrorTextColor(getContext()) : ColorUtils
				.getPrimaryTextColor(getContext()));

		amountTextView.setContentDescription(getContext().getResources().getString(R.string.transactionDetails_amount_label) + " "
				+ formattedAmount);

		FrameLayout transactionItemFrame = (FrameLayout) ViewHolder.get(convertView, R.id.transaction_item_frame);

		Amount balance = transaction.getBalance();
		TextView availableAmountTV = ViewHolder.getTextView(convertView, R.id.availableAmount);
		// The balance column appears only when the row has a balance and balances are not hidden;
		// otherwise it is removed from layout.
		if (balance != null && !hideBalance) {
			transactionItemFrame.setForeground(null);
			availableAmountTV.setVisibility(View.VISIBLE);
			formattedAmount = getContext().getResources().getString(R.string.transactions_amountAndCurreny_label_android,
					MobilebankConfiguration.getInstance().formatAmount(balance, false));
			availableAmountTV.setText(formattedAmount);

			availableAmountTV.setTextColor(balance.getValue() < 0 ? ColorUtils.getErrorTextColor(getContext()) : ColorUtils
					.getPrimaryTextColor(getContext()));
			availableAmountTV.setContentDescription(getContext().getResources().getString(R.string.transactionList_balance_label) + " "
					+ availableAmountTV.getText());

		} else {
			availableAmountTV.setVisibility(View.GONE);
		}

		FrameLayout spendingCircleIcon = (FrameLayout) ViewHolder.get(convertView, R.id.spending_circleViewIcon);
		AccessibilityManager am = (AccessibilityManager) getContext().getSystemService(Context.ACCESSIBILITY_SERVICE);
		// The spending circle is left out while touch exploration is on.
		final boolean isScreenReaderOn = am.isTouchExplorationEnabled();
		if (AccountTransactionConfigurationProvider.getInstance().isSpendingOverviewEnabled()
				&& transaction.getTransactionType() == AccountTransaction.TransactionType.MOVEMENT && isLiquidityZone && !isScreenReaderOn) {
			spendingCircleIcon.setVisibility(View.VISIBLE);

			// Only negative amounts open recategorization; the listener is cleared otherwise
			// because the view may be recycled from a spending row.
			if (transaction.getAmount().getValue() < 0) {
				spendingCircleIcon.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						((Activity) getContext()).startActivityForResult(SpendingOverviewRecategorizationListActivity.getLauncherIntent(
								getContext(), (HashMap<String, String>) transaction.getEntityKey(), transaction.getText(), transaction
										.getSpendingOverviewCategoryLabel(), transaction.getSpendingOverviewSubCategoryLabel()),
								SpendingOverviewRecategorizationListActivity.REQUEST_CODE_RECATEGORIZATION);
					}
				});
			} else {
				spendingCircleIcon.setOnClickListener(null);
				spendingCircleIcon.setClickable(false);
			}

			// Removes circles added by an earlier binding of this recycled view, walking backwards
			// so removals don't shift the indices still to be visited.
			for (int i = spendingCircleIcon.getChildCount() - 1; i >= 0; i--) {
				if (spendingCircleIcon.getChildAt(i) instanceof SpendingOverviewCircle) {
					spendingCircleIcon.removeViewAt(i);
				}
			}

			Icon icon = transaction.getSpendingOverviewIcon();
			if (icon != null && icon.getName() != null && icon.getColor() != null) {
				int drawableRessourceID = getContext().getResources().getIdentifier(icon.getName(), "drawable",
						getContext().getPackageName());

				// getIdentifier returns 0 when no drawable has that name, in which case no circle
				// is drawn.
				if (drawableRessourceID != 0) {
					spendingCircleIcon.addView(new SpendingOverviewCircle(getContext(), "#" + icon.getColor(), "#FFFFFF", null,
							drawableRessourceID));
				}
			}
		} else {
			spendingCircleIcon.setVisibility(View.GONE);
		}

		// Background comes from the shared per-type colour, so movements use whatever colour
		// MOVEMENT holds.
		transactionItemFrame.setBackgroundColor(transaction.getTransactionType().getBackgroundColor());

		return convertView;
	}

	/**
	 * Prefixes a spoken label for future payments and reservations; movements get the text alone,
	 * and null text becomes an empty string.
	 */
	private CharSequence createContentDescription(AccountTransaction.TransactionType transactionType, CharSequence text) {
		String typeDescription = "";
		if (transactionType == AccountTransaction.TransactionType.FUTURE_PAYMENT) {
			typeDescription = getContext().getResources().getString(R.string.transactions_futurePayments_contentDescription) + ": ";
		} else if (transactionType == AccountTransaction.TransactionType.RESERVATION) {
			typeDescription = getContext().getResources().getString(R.string.transactions_reservation_contentDescription) + ": ";
		}

		return typeDescription + (text == null ? "" : text);
	}

	public ArrayList<AccountTransaction> getFuturepaymentsList() {
		return futurepaymentsList;
	}

	public boolean isFuturePaymentsLoaded() {
		return futurePaymentsLoaded;
	}

	@Override
	public int getCount() {
		return mainlist != null ? mainlist.size() : 0;
	}

	@Override
	public int getPagerCount() {
		return transactionsList != null ? transactionsList.size() : 0;
	}

	@Override
	public AccountTransaction getItem(int position) {
		return mainlist != null ? mainlist.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}

	@Override
	public boolean isLoadmore() {
		return loadMore;
	}

	@Override
	public boolean isEmpty() {
		return empty;
	}

	public boolean isInitialLoad() {
		return initialLoad;
	}

	public Date getToDate() {
		return toDate.getTime();
	}

	/**
	 * Start of the current window: toDate minus the span, clamped to one day before finalDate,
	 * e.g. with finalDate on day 10 and toDate on day 25 minus 30 days, the result is day 9.
	 */
	public Date getFromDate() {
		Calendar fromDate = Calendar.getInstance();
		fromDate.setTime(toDate.getTime());
		fromDate.add(Calendar.DAY_OF_MONTH, -getDaysToLoad());
		if (fromDate.before(finalDate)) {
			fromDate.setTime(finalDate.getTime());
			fromDate.add(Calendar.DAY_OF_MONTH, -1);
		}
		return fromDate.getTime();
	}

	/**
	 * Maps a list position to an index in the movements by skipping future payments and
	 * reservations; positions inside those sections give negative results.
	 */
	public int getMovementPosition(int position) {
		return position - futurepaymentsList.size() - reservationList.size();
	}

	public int getReservationPosition(int position) {
		// Index among reservations, valid only for positions after the future payments.
		return position - futurepaymentsList.size();
	}

	public FuturePaymentListItem[] getFuturePayments() {
		ArrayList<FuturePaymentListItem> futurePaymentItems = new ArrayList<FuturePaymentListItem>(futurepaymentsList.size());
		for (AccountTransaction futurePaymentAccountTransaction : futurepaymentsList) {
			// Each future payment must be a FuturePaymentListItem, or this cast throws
			// ClassCastException.
			futurePaymentItems.add((FuturePaymentListItem) futurePaymentAccountTransaction);
		}
		return futurePaymentItems.toArray(new FuturePaymentListItem[futurePaymentItems.size()]);

	}

	/**
	 * While toDate is still in the future (the first window) the span is the days ahead plus 30,
	 * e.g. 5 gives 35; later windows use daysToLoad.
	 */
	private int getDaysToLoad() {
		if (Calendar.getInstance().getTimeInMillis() < toDate.getTimeInMillis()) {
			return (daysToloadBeforeToday + 30);
		}
		return daysToLoad;
	}

	/**
	 * getView casts this to Activity to start recategorization, so the provider must return an
	 * Activity.
	 */
	private Context getContext() {
		return activityProvider.getTaskActivity();
	}
}
