/*
 * Feeds an Android expandable list with an account's transactions in up to three groups: future
 * payments, reserved payments and booked movements. Callers push data through setTransactionList,
 * addAccountTransaction and addFuturePayments. Each of these updates the flat lists
 * (transactionsList, reservationList, futurepaymentsList and the combined mainlist) and the
 * matching child list in mData, then calls notifyDataSetChanged so the list view asks getGroupView
 * and getChildView again. Paging walks backwards in time: toDate moves back after each batch,
 * getFromDate and getToDate give the next window to fetch, and isLoadmore stays true while toDate
 * is after finalDate. GroupData holds each header's title, second text and progress-bar flag.
 */
package dk.daldelia.android.accounttransaction;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;
import android.widget.BaseExpandableListAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.util.Pair;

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

public class AccountTransactionExpandableAdapter extends BaseExpandableListAdapter {

    /**
     * Supplies the Context used for inflating views, reading resources and launching the
     * recategorisation activity.
     */
    private final ActivityProvider activityProvider;
    private final ArrayList<AccountTransaction> transactionsList;
    private final ArrayList<AccountTransaction> reservationList;
    private final ArrayList<AccountTransaction> futurepaymentsList;
    /**
     * Mixes all three kinds: future payments are inserted at the front, reservations come from the
     * first batch, and movements are appended after them.
     */
    private final ArrayList<AccountTransaction> mainlist;
    /**
     * Oldest date paging may reach. It is computed from the device clock at construction, not from
     * the date argument.
     */
    private final Calendar finalDate;
    /**
     * Read only by getDaysToLoad while toDate still lies in the future.
     */
    private final int daysToloadBeforeToday;
    /**
     * Upper bound of the next window to fetch. It starts at the given time plus
     * daysToloadAfterToday, and each adjusted batch moves it back by getDaysToLoad() + 1 days.
     */
    private final Calendar toDate;
    private final int daysToLoad;
    private final CurrencyType accountCurrency;
    private final boolean isLiquidityZone;
    private final boolean hideBalance;
    /**
     * Returned by isEmpty and recomputed by adjustEmpty after every batch.
     */
    private boolean empty = false;
    private boolean futurePaymentsLoaded = false;
    private boolean futurePaymentsLoading = false;
    private boolean loadMore = false;
    /**
     * Becomes true after the first addAccountTransaction call and is never reset.
     */
    private boolean initialLoad = false;
    private boolean mSupportFuturePayments;
    /**
     * One Pair per group: header data and its children. The list order matches the GROUP_INDEX
     * values.
     */
    private List<Pair<GroupData, ArrayList<AccountTransaction>>> mData;
    /**
     * These indices are static, so each constructor call rewrites them for every adapter instance.
     * When future payments are unsupported this one is -1, and no group position matches it in
     * getGroupView.
     */
    private static int GROUP_INDEX_FUTURE_PAYMENTS;
    private static int GROUP_INDEX_RESERVED_PAYMENTS = 1;
    private static int GROUP_INDEX_TRANSACTIONS = 2;
    private GroupData mFuturePaymentsGroupData;
    private GroupData mReservedPaymentsGroupData;
    private GroupData mTransactionsGroupData;

    public AccountTransactionExpandableAdapter(int daysToLoad, int daysToloadBeforeToday, int daysToloadAfterToday,
                                               ActivityProvider activityProvider, CurrencyType accountCurrency,
                                               boolean hideBalance, boolean isLiquidityZone, boolean supportFuturePayments) {
        this(daysToLoad, daysToloadBeforeToday, daysToloadAfterToday, activityProvider, System.currentTimeMillis(), accountCurrency,
                hideBalance, isLiquidityZone, supportFuturePayments);

    }

    /**
     * The date argument is the reference time for toDate. Passing it in lets a caller fix the
     * starting point instead of using the clock.
     */
    public AccountTransactionExpandableAdapter(int daysToLoad, int daysToloadBeforeToday, int daysToloadAfterToday, ActivityProvider activityProvider,
                                               long date, CurrencyType accountCurrency, boolean hideBalance, boolean isLiquidityZone, boolean supportFuturePayments) {
        this.daysToloadBeforeToday = daysToloadAfterToday;
        this.activityProvider = activityProvider;
        this.daysToLoad = daysToLoad;

        toDate = Calendar.getInstance();
        toDate.setTimeInMillis(date);
        // Example: date is now and daysToloadAfterToday is 30, so the first window ends 30 days
        // ahead and can include scheduled payments.
        toDate.add(Calendar.DATE, daysToloadAfterToday);

        finalDate = Calendar.getInstance();
        finalDate.add(Calendar.DATE, -daysToloadBeforeToday);

        transactionsList = new ArrayList<>();
        mainlist = new ArrayList<>();
        futurepaymentsList = new ArrayList<>();
        reservationList = new ArrayList<>();
        this.accountCurrency = accountCurrency;
        this.isLiquidityZone = isLiquidityZone;
        // Row colours are stored on the shared enum constants, so they apply to every row and
        // header of that type. The future-payment colour is the base colour at 20% alpha.
        AccountTransaction.TransactionType.FUTURE_PAYMENT.setBackgroundColor(ColorUtils.adjustAlpha(ColorUtils.getBaseColor(getContext()), 0.2f));
        AccountTransaction.TransactionType.RESERVATION.setBackgroundColor(0x12000000);
        this.hideBalance = hideBalance;
        this.mSupportFuturePayments = supportFuturePayments;
        // The group order must match the order of the pairs built into mData below, because every
        // mData.get call relies on these indices.
        if (!mSupportFuturePayments) {
            GROUP_INDEX_FUTURE_PAYMENTS = -1;
            GROUP_INDEX_RESERVED_PAYMENTS = 0;
            GROUP_INDEX_TRANSACTIONS = 1;
        } else {
            GROUP_INDEX_FUTURE_PAYMENTS = 0;
            GROUP_INDEX_RESERVED_PAYMENTS = 1;
            GROUP_INDEX_TRANSACTIONS = 2;
        }

        // Only the future-payments header gets a title here. Headers with an empty title are
        // hidden by getGroupView. The reservations header gets its title once reservations arrive.
        mFuturePaymentsGroupData = new GroupData(getContext().getString(R.string.transactions_futurePayments_label),
                getContext().getString(R.string.transactions_fetch_label));
        mReservedPaymentsGroupData = new GroupData("", "");
        mTransactionsGroupData = new GroupData("", "");

        if (mSupportFuturePayments) {
            mData = new ArrayList<>(Arrays.asList(
                    new Pair<GroupData, ArrayList<AccountTransaction>>(mFuturePaymentsGroupData, new ArrayList<AccountTransaction>()),
                    new Pair<GroupData, ArrayList<AccountTransaction>>(mReservedPaymentsGroupData, new ArrayList<AccountTransaction>()),
                    new Pair<GroupData, ArrayList<AccountTransaction>>(mTransactionsGroupData, new ArrayList<AccountTransaction>())));
        } else {
            mData = new ArrayList<>(Arrays.asList(
                    new Pair<GroupData, ArrayList<AccountTransaction>>(mReservedPaymentsGroupData, new ArrayList<AccountTransaction>()),
                    new Pair<GroupData, ArrayList<AccountTransaction>>(mTransactionsGroupData, new ArrayList<AccountTransaction>())));
        }
    }

    /**
     * Replaces all movements while keeping the future payments and reservations already in
     * mainlist ahead of them. It does not move toDate or recompute loadMore or empty.
     */
    public void setTransactionList(List<Transaction> transactions) {
        transactionsList.clear();
        transactionsList.addAll(transactions);

        ArrayList<AccountTransaction> newMainlist = new ArrayList<>();
        // Only MOVEMENT entries are dropped, so the new movements replace the old ones without
        // disturbing the other two kinds.
        for (AccountTransaction transaction : mainlist) {
            if (transaction.getTransactionType() != AccountTransaction.TransactionType.MOVEMENT) {
                newMainlist.add(transaction);
            }
        }
        newMainlist.addAll(transactions);
        mainlist.clear();
        mainlist.addAll(newMainlist);

        mData.get(GROUP_INDEX_TRANSACTIONS).second.clear();
        mData.get(GROUP_INDEX_TRANSACTIONS).second.addAll(transactionsList);

        notifyDataSetChanged();
    }

    public ArrayList<AccountTransaction> getTransactionsList() {
        return transactionsList;
    }

    public ArrayList<AccountTransaction> getReservationList() {
        return reservationList;
    }

    /**
     * Same as the three-argument form with adjustDate true, so toDate moves back after the batch.
     */
    public void addAccountTransaction(List<AccountTransaction> movementList, List<AccountTransaction> reservationList) {
        addAccountTransaction(movementList, reservationList, true);
    }

    public void addAccountTransaction(List<AccountTransaction> movementList, List<AccountTransaction> reservationList, boolean adjustDate) {
        // Reservations are taken only while mainlist is empty. That means only from the first
        // batch, and only if no future payments were added before it.
        if (mainlist.size() == 0) {
            this.reservationList.addAll(reservationList);
            mainlist.addAll(reservationList);
            mData.get(GROUP_INDEX_RESERVED_PAYMENTS).second.addAll(reservationList);
        }
        this.transactionsList.addAll(movementList);
        mainlist.addAll(movementList);

        mData.get(GROUP_INDEX_TRANSACTIONS).second.addAll(movementList);

        // The reservations header stays hidden, with an empty title, until at least one
        // reservation exists.
        if (this.reservationList.size() != 0) {
            mReservedPaymentsGroupData.setGroupTitle(getContext().getString(R.string.transactions_reservedPayments_label));
        }

        if (adjustDate) {
            // Example: toDate is 31 March and getDaysToLoad returns 30. The window just loaded ran
            // from 1 to 31 March, and toDate becomes 28 February, one day before that window, so
            // windows never overlap.
            toDate.add(Calendar.DATE, -(getDaysToLoad() + 1));
        }

        adjustEmpty();

        // Paging continues while the new toDate is still after finalDate. Once it passes
        // finalDate, loadMore turns false.
        loadMore = toDate.after(finalDate);
        initialLoad = true;

        notifyDataSetChanged();
    }

    private void adjustEmpty() {
        // Empty only when there are no movements, future payments or reservations and paging has
        // already passed finalDate. While older days remain, the list is not reported empty.
        empty = this.transactionsList.size() == 0 && toDate.before(finalDate) && futurepaymentsList.size() == 0 && this.reservationList.size() == 0;
    }

    public void addFuturePayments(AccountTransaction[] futurePayments) {
        addFuturePayments(Arrays.asList(futurePayments));
    }

    /**
     * Future payments go to the front of mainlist and are appended to the first group in mData.
     * The loaded flag is set even for an empty list.
     */
    public void addFuturePayments(List<AccountTransaction> futurePayments) {
        futurepaymentsList.addAll(futurePayments);
        mainlist.addAll(0, futurePayments);

        mData.get(0).second.addAll(futurePayments);

        futurePaymentsLoaded = true;

        adjustEmpty();

        notifyDataSetChanged();
    }

    /**
     * Prefixes the row text with a spoken label for future payments and reservations. Other types
     * keep the plain text, and null text becomes an empty string, so the result never contains
     * "null".
     */
    private CharSequence createContentDescription(AccountTransaction.TransactionType transactionType, CharSequence text) {
        String contentDescription = "";
        if (transactionType == AccountTransaction.TransactionType.FUTURE_PAYMENT) {
            contentDescription = getContext().getResources().getString(R.string.transactions_futurePayments_contentDescription) + ": ";
        } else if (transactionType == AccountTransaction.TransactionType.RESERVATION) {
            contentDescription = getContext().getResources().getString(R.string.transactions_reservation_contentDescription) + ": ";
        }
        contentDescription += (text == null ? "" : text);
        return contentDescription;
    }

    public ArrayList<AccountTransaction> getFuturepaymentsList() {
        return futurepaymentsList;
    }

    public boolean isFuturePaymentsLoading() {
        return futurePaymentsLoading;
    }

    public boolean isFuturePaymentsLoaded() {
        return futurePaymentsLoaded;
    }

    /**
     * The header then shows a progress bar in place of its second text. See getGroupView.
     */
    public void showFuturePaymentsLoading(boolean state) {
        this.futurePaymentsLoading = state;

        mFuturePaymentsGroupData.setShowRightAlignedProgressBar(state);

        notifyDataSetChanged();
    }

    /**
     * Does not call notifyDataSetChanged; the new text appears on the next redraw.
     */
    public void setFuturePaymentsSecondText(String secondText) {
        mFuturePaymentsGroupData.setSecondText(secondText);
    }

    public void setReservedPaymentsSecondText(String secondText) {
        mReservedPaymentsGroupData.setSecondText(secondText);
    }

    public boolean isInitialLoad() {
        return initialLoad;
    }

    public Date getToDate() {
        return toDate.getTime();
    }

    /**
     * Start of the next window: toDate minus getDaysToLoad() days, clamped at the lower end.
     * Example: toDate is 31 March, the window is 30 days and finalDate is 10 March. The start 1
     * March is before finalDate, so it becomes 9 March, one day before finalDate.
     */
    public Date getFromDate() {
        final Calendar fromDate = Calendar.getInstance();
        fromDate.setTime(toDate.getTime());
        fromDate.add(Calendar.DATE, -getDaysToLoad());
        if (fromDate.before(finalDate)) {
            fromDate.setTime(finalDate.getTime());
            fromDate.add(Calendar.DATE, -1);
        }
        return fromDate.getTime();
    }

    /**
     * Converts a position in mainlist order (future payments, then reservations, then movements)
     * into an index in transactionsList. Positions of future payments or reservations give a
     * negative result.
     */
    public int getMovementPosition(int position) {
        return position - futurepaymentsList.size() - reservationList.size();
    }

    /**
     * Casts each entry, so any future payment that is not a FuturePaymentListItem throws
     * ClassCastException.
     */
    public FuturePaymentListItem[] getFuturePayments() {
        ArrayList<FuturePaymentListItem> fpa = new ArrayList<>(futurepaymentsList.size());
        for (AccountTransaction aFuturepaymentsList : futurepaymentsList) {
            fpa.add((FuturePaymentListItem) aFuturepaymentsList);
        }
        return fpa.toArray(new FuturePaymentListItem[fpa.size()]);
    }

    /**
     * While toDate is still ahead of the clock, the window is daysToloadBeforeToday + 30 days.
     * Example: a value of 30 gives a 60-day first window. After that, daysToLoad applies.
     */
    private int getDaysToLoad() {
        if (Calendar.getInstance().getTimeInMillis() < toDate.getTimeInMillis()) {
            return daysToloadBeforeToday + 30;
        }
        return daysToLoad;
    }

    /**
     * Each call asks the provider for its current activity, so views and resources follow
     * whichever activity is active at the time.
     */
    private Context getContext() {
        return activityProvider.getTaskActivity();
    }

    //pager stuff
    public int getPagerCount() {
        // Counts movements only; future payments and reservations are not included.
        return transactionsList != null ? transactionsList.size() : 0;
    }

    public boolean isLoadmore() {
        return loadMore;
    }

    @Override
    public boolean isEmpty() {
        // Overrides the default count-based isEmpty. Groups always exist, so the flag from
        // adjustEmpty decides instead.
        return empty;
    }

    @Override
    public int getGroupCount() {
        // Always 3 groups with future-payment support and 2 without, even when some groups have no
        // children.
        return mData.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return mData.get(groupPosition).second.size();
    }

    @Override
    public GroupData getGroup(int groupPosition) {
        return mData.get(groupPosition).first;
    }

    @Override
    public AccountTransaction getChild(int groupPosition, int childPosition) {
        return mData.get(groupPosition).second.get(childPosition);
    }

    /**
     * Ids are plain positions. That is why hasStableIds below returns false: ids shift whenever
     * data changes.
     */
    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, final ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(R.layout.account_transactionlist_groupview, parent, false);
        }
        GroupData group = getGroup(groupPosition);

        // An empty title hides the whole header content. Empty reservation and movement groups
        // still take a row but show nothing.
        if (group.getGroupTitle().isEmpty()) {
            TextView title = ViewHolder.getTextView(view, R.id.groupTitle);
            if (title.getVisibility() != View.GONE) {
                title.setVisibility(View.GONE);
            }
            TextView secondTextView = ViewHolder.getTextView(view, R.id.secondText);
            if (secondTextView.getVisibility() != View.GONE) {
                secondTextView.setVisibility(View.GONE);
            }
            ProgressBar rightAlignedProgressBar = (ProgressBar) ViewHolder.get(view, R.id.rightAlignedProgressBar);
            if (rightAlignedProgressBar.getVisibility() != View.GONE) {
                rightAlignedProgressBar.setVisibility(View.GONE);
            }
            ImageView expandCollapseImage = (ImageView) ViewHolder.get(view, R.id.groupExpandCollapseImage);
            if (expandCollapseImage.getVisibility() != View.GONE) {
                expandCollapseImage.setVisibility(View.GONE);
            }
        } else {
            TextView title = ViewHolder.getTextView(view, R.id.groupTitle);
            title.setText(group.getGroupTitle());
            if (title.getVisibility() != View.VISIBLE) {
                title.setVisibility(View.VISIBLE);
            }

            TextView secondTextView = ViewHolder.getTextView(view, R.id.secondText);
            secondTextView.setText(group.getSecondText());
            // The second text and the progress bar are mutually exclusive. While loading, only the
            // progress bar is visible.
            if (!group.isShowRightAlignedProgressBar()) {
                if (secondTextView.getVisibility() != View.VISIBLE) {
                    secondTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (secondTextView.getVisibility() != View.GONE) {
                    secondTextView.setVisibility(View.GONE);
                }
            }

            ProgressBar rightAlignedProgressBar = (ProgressBar) ViewHolder.get(view, R.id.rightAlignedProgressBar);
            if (group.isShowRightAlignedProgressBar()) {
                if (rightAlignedProgressBar.getVisibility() != View.VISIBLE) {
                    rightAlignedProgressBar.setVisibility(View.VISIBLE);
                }
            } else {
                if (rightAlignedProgressBar.getVisibility() != View.GONE) {
                    rightAlignedProgressBar.setVisibility(View.GONE);
                }
            }

            ImageView expandCollapseImage = (ImageView) ViewHolder.get(view, R.id.groupExpandCollapseImage);
            if (isExpanded) {
                expandCollapseImage.setImageResource(R.drawable.ic_expand_less_black_24dp);
            } else {
                expandCollapseImage.setImageResource(R.drawable.ic_expand_more_black_24dp);
            }
            if (expandCollapseImage.getVisibility() != View.VISIBLE) {
                expandCollapseImage.setVisibility(View.VISIBLE);
            }

            View groupLayout = ViewHolder.get(view, R.id.groupLayout);
            // The header takes the row colour of its transaction type. Only these two groups are
            // given a colour here.
            if (groupPosition == GROUP_INDEX_FUTURE_PAYMENTS) {
                groupLayout.setBackgroundColor(AccountTransaction.TransactionType.FUTURE_PAYMENT.getBackgroundColor());
            } else if (groupPosition == GROUP_INDEX_RESERVED_PAYMENTS) {
                groupLayout.setBackgroundColor(AccountTransaction.TransactionType.RESERVATION.getBackgroundColor());
            }
        }

        return view;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(R.layout.transaction_item, parent, false);
        }
        final AccountTransaction accountTransaction = getChild(groupPosition, childPosition);

        TextView transactionName = ViewHolder.getTextView(view, R.id.transactionName);
        TextView date = ViewHolder.getTextView(view, R.id.date);
        // Rows with Straks clearing get a prefixed name and show the signing date instead of the
        // booking date.
        if (accountTransaction.getDayClearing() != null && accountTransaction.getDayClearing() == ClearingType.Straks) {
            transactionName.setText(getContext().getResources().getString(R.string.account_straksclearing_title) + ": " + accountTransaction.getText());
            date.setText(MobilebankConfiguration.getInstance().formatDate(accountTransaction.getSignDate()));
        } else {
            transactionName.setText(accountTransaction.getText());
            date.setText(MobilebankConfiguration.getInstance().formatDate(accountTransaction.getDate()));
        }
        transactionName.setContentDescription(createContentDescription(accountTransaction.getTransactionType(), transactionName.getText()));

        Amount amount = accountTransaction.getAmount();
        TextView amountTextView = ViewHolder.getTextView(view, R.id.amount);
        String amountText = getContext().getResources().getString(R.string.transactions_amountAndCurreny_label_android,
                MobilebankConfiguration.getInstance().formatAmount(amount, false));

        // The amount's currency is appended only when both currencies are known and differ from
        // the account currency.
        if (amount.getCurrency() != null && accountCurrency != null && !amount.getCurrency().equals(accountCurrency)) {
            amountText = amountText + " " + amount.getCurrency();
        }
        amountTextView.setText(amountText);
        // Only negative amounts use the error colour; zero uses the primary text colour.
        amountTextView.setTextColor(amount.getValue() < 0 ? ColorUtils.getErrorTextColor(getContext()) : ColorUtils.getPrimaryTextColor(getContext()));
        amountTextView.setContentDescription(getContext().getResources().getString(R.string.transactionDetails_amount_label) + " " + amountText);


        FrameLayout transaction_item_frame = (FrameLayout) ViewHolder.get(view, R.id.transaction_item_frame);
        TextView availableAmount = ViewHolder.getTextView(view, R.id.availableAmount);
        Amount balance = accountTransaction.getBalance();
        // The balance column is shown only when the row has a balance and balances are not hidden.
        if (balance != null && !hideBalance) {
            transaction_item_frame.setForeground(null);
            availableAmount.setVisibility(View.VISIBLE);
            availableAmount.setText(getContext().getResources().getString(R.string.transactions_amountAndCurreny_label_android,
                    MobilebankConfiguration.getInstance().formatAmount(balance, false)));
            availableAmount.setTextColor(balance.getValue() < 0 ? ColorUtils.getErrorTextColor(getContext()) : ColorUtils.getPrimaryTextColor(getContext()));
            availableAmount.setContentDescription(getContext().getResources().getString(R.string.transactionList_balance_label) + " " + availableAmount.getText());
        } else {
            availableAmount.setVisibility(View.GONE);
        }

        FrameLayout circleViewIcon = (FrameLayout) ViewHolder.get(view, R.id.spending_circleViewIcon);
        AccessibilityManager am = (AccessibilityManager) getContext().getSystemService(Context.ACCESSIBILITY_SERVICE);
        // The circle icon is hidden while touch exploration is on, so it is never a target in that
        // mode.
        boolean isTalkBackEnabled = am.isTouchExplorationEnabled();
        if (AccountTransactionConfigurationProvider.getInstance().isSpendingOverviewEnabled()
                && accountTransaction.getTransactionType() == AccountTransaction.TransactionType.MOVEMENT
                && isLiquidityZone
                && !isTalkBackEnabled) {
            // Shown only for movement rows in the liquidity zone with spending overview enabled.
            circleViewIcon.setVisibility(View.VISIBLE);
            // Only outgoing amounts open recategorisation. The result returns to the hosting
            // activity with REQUEST_CODE_RECATEGORIZATION.
            if (accountTransaction.getAmount().getValue() < 0) {
                circleViewIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((Activity) getContext()).startActivityForResult(SpendingOverviewRecategorizationListActivity.getLauncherIntent(getContext(),
                                (HashMap) accountTransaction.getEntityKey(),
                                accountTransaction.getText(),
                                accountTransaction.getSpendingOverviewCategoryLabel(),
                                accountTransaction.getSpendingOverviewSubCategoryLabel()), SpendingOverviewRecategorizationListActivity.REQUEST_CODE_RECATEGORIZATION);
                    }
                });
            } else {
                // Incoming amounts clear the listener a recycled view may still hold from an
                // outgoing row.
                circleViewIcon.setOnClickListener(null);
                circleViewIcon.setClickable(false);
            }

            // Removes any circle left from an earlier row before adding this one. Walking
            // backwards keeps the remaining indices valid while views are removed.
            for (int i = circleViewIcon.getChildCount() - 1; i >= 0; i--) {
                if (circleViewIcon.getChildAt(i) instanceof SpendingOverviewCircle) {
                    circleViewIcon.removeViewAt(i);
                }
            }
            Icon spendingOverviewIcon = accountTransaction.getSpendingOverviewIcon();
            if (spendingOverviewIcon != null && spendingOverviewIcon.getName() != null && spendingOverviewIcon.getColor() != null) {
                // The icon name is looked up as a drawable at runtime. 0 means no such drawable,
                // and then no circle is added. The colour is stored without a leading hash, which
                // is added here.
                int resourceId = getContext().getResources().getIdentifier(spendingOverviewIcon.getName(), "drawable", getContext().getPackageName());
                if (resourceId != 0) {
                    circleViewIcon.addView(new SpendingOverviewCircle(getContext(),
                            "#" + spendingOverviewIcon.getColor(),
                            "#FFFFFF",
                            null,
                            resourceId));
                }
            }
        } else {
            circleViewIcon.setVisibility(View.GONE);
        }

        // Uses the type colours set in the constructor, so future payments and reservations stand
        // out from movements.
        transaction_item_frame.setBackgroundColor(accountTransaction.getTransactionType().getBackgroundColor());

        return view;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Every row can be selected, including future payments and reservations.
        return true;
    }

    /**
     * Mutable header state that getGroupView reads. Changes appear only after the next
     * notifyDataSetChanged or redraw.
     */
    public class GroupData {
        private String mGroupTitle;
        private String mSecondText;
        private boolean mShowRightAlignedProgressBar;

        public GroupData(String groupTitle, String secondText) {
            mGroupTitle = groupTitle;
            mSecondText = secondText;
        }

        public String getGroupTitle() {
            return mGroupTitle;
        }

        public void setGroupTitle(String groupTitle) {
            mGroupTitle = groupTitle;
        }

        public String getSecondText() {
            return mSecondText;
        }

        public void setSecondText(String secondText) {
            mSecondText = secondText;
        }

        public boolean isShowRightAlignedProgressBar() {
            return mShowRightAlignedProgressBar;
        }

        public void setShowRightAlignedProgressBar(boolean showRightAlignedProgressBar) {
            mShowRightAlignedProgressBar = showRightAlignedProgressBar;
        }
    }
}
