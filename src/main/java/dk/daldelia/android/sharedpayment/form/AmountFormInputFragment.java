/*
 * Collects a payment amount in hundredths of a unit through a numeric keypad, a delete button and
 * pasted text, and reports it to the host activity through Callback. newInstance stores the
 * starting amount, the account and the display flag in the arguments bundle. onActivityCreated
 * wires the views and restores the amount from the arguments the first time, or from saved state
 * after that. Every change to the amount goes through notifyDataSetChanged, which reformats the
 * display and recomputes the remaining amount shown against the account.
 */
package dk.daldelia.android.sharedpayment.form;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import dk.daldelia.android.account.model.Account;
import dk.daldelia.android.account.service.AccountService;
import dk.daldelia.android.keyboard.NumericKeyboard;
import dk.daldelia.android.keyboard.OnNumberPressedListenerHelper;
import dk.daldelia.android.model.Amount;
import dk.daldelia.android.model.enumeration.CurrencyType;
import dk.daldelia.android.paymentagreement.formfragments.AbstractFormInputFragment;
import dk.daldelia.android.sharedpayment.R;
import dk.daldelia.android.ui.TextViewWithCopyPaste;

public class AmountFormInputFragment extends AbstractFormInputFragment {

  /**
   * Keys are prefixed with the class name so they cannot clash with other keys in the same bundle.
   */
  private final static String DATA_AMOUNT = AmountFormInputFragment.class.getName() + "DATA_AMOUNT";
  private final static String DATA_ACCOUNT = AmountFormInputFragment.class.getName() + "DATA_ACCOUNT";
  private final static String DATA_SHOW_ORE = AmountFormInputFragment.class.getName() + "DATA_SHOW_ORE";

  private NumericKeyboard mKeyboard;
  /**
   * The amount in hundredths, so 1275 is 12.75; when isShowOre() is false, digits enter as
   * multiples of 100, so the last two digits stay zero.
   */
  private long mNumericAmount;
  private TextView mStatus;
  private TextView mRemainingAmount;
  /**
   * Starts true, so the keypad and paste checks against getMaximumLimit() apply and the remaining
   * amount is refreshed on every change.
   */
  private boolean mLimitDefined = true;
  private TextViewWithCopyPaste mAmountTextViewWithCopyPaste;

  private Account mAccount;
  private Callback mListener;

  public interface Callback extends AbstractFormInputFragment.Callback {
    public void onAmountSet(long amount, boolean valid);
  }

  public static AmountFormInputFragment newInstance(long amount, Account account, boolean showOre) {
    AmountFormInputFragment amountFormFragment = new AmountFormInputFragment();

    Bundle args = new Bundle();
    args.putLong(DATA_AMOUNT, amount);
    args.putSerializable(DATA_ACCOUNT, account);
    args.putBoolean(DATA_SHOW_ORE, showOre);
    amountFormFragment.setArguments(args);

    return amountFormFragment;
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);

    // The host activity must implement Callback, or this cast throws ClassCastException.
    this.mListener = (Callback) activity;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.form_amount_fragment, container, false);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    // Looks the account up again by id through AccountService; this copy only decides the status
    // label, while the remaining-amount figure uses the copy held in the arguments.
    if (this.getAccount() != null) {
      mAccount = AccountService.getAccountById(this.getAccount().getId());
    }

    mKeyboard = getView().findViewById(R.id.numericKeyboard);
    mKeyboard.setListener(new NumericPadListener());
    mKeyboard.getPrimaryButton().setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        mListener.onAmountSet(getmNumericAmount(), isValid());
      }
    });

    mKeyboard.getSecondaryButton().setText(R.string.app_cancel_action);
    mKeyboard.getSecondaryButton().setEnabled(true);
    mKeyboard.getSecondaryButton().setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        mListener.onCancelled();
      }
    });

    mStatus = getView().findViewById(R.id.statusText);

    mAmountTextViewWithCopyPaste = getView().findViewById(R.id.amount);
    mAmountTextViewWithCopyPaste.setOnInnerTextChangedListener(mOnInnerTextChangedListener);
    mAmountTextViewWithCopyPaste.setText(formatAmount());

    // Registering the amount view lets a long press open the copy/paste menu built in
    // onCreateContextMenu.
    registerForContextMenu(mAmountTextViewWithCopyPaste);

    String status = mAccount == null ? "" : getString(R.string.account_available_label);
    setText(R.id.statusText, status);
    mRemainingAmount = getView().findViewById(R.id.remainingAmount);

    getView().findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Removes the last digit typed. With hundredths shown, 1275 becomes 127; otherwise the
        // last whole-unit digit goes, so 1200 (12 units) becomes (1200 / 1000) * 100 = 100.
        if (isShowOre()) {
          mNumericAmount = mNumericAmount / 10;
        } else {
          mNumericAmount = (mNumericAmount / 1000) * 100;
        }
        notifyDataSetChanged();
      }
    });
    getView().findViewById(R.id.delete).setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View view) {
        // A long press clears the whole amount at once.
        mNumericAmount = 0;
        notifyDataSetChanged();
        return true;
      }
    });
    // The argument is removed after its first read, so a recreated fragment takes the amount saved
    // in onSaveInstanceState rather than the original starting amount.
    if (this.getArguments() != null && this.getArguments().containsKey(DATA_AMOUNT)) {
      mNumericAmount = this.getArguments().getLong(DATA_AMOUNT);
      this.getArguments().remove(DATA_AMOUNT);
    } else if (savedInstanceState != null && savedInstanceState.containsKey(DATA_AMOUNT)) {
      mNumericAmount = savedInstanceState.getLong(DATA_AMOUNT);
    }

    notifyDataSetChanged();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putLong(DATA_AMOUNT, mNumericAmount);
  }

  @Override
  public int getTitle() {
    return R.string.form_amount_title;
  }

  private boolean isShowOre() {
    // Defaults to true when the flag is absent.
    return this.getArguments().getBoolean(DATA_SHOW_ORE, true);
  }

  /**
   * Refreshes the text, enables the primary button from isValid(), and shows the remaining amount
   * in the error colour when it is negative.
   */
  private void notifyDataSetChanged() {
    mAmountTextViewWithCopyPaste.setText(formatAmount());
    mKeyboard.getPrimaryButton().setEnabled(isValid());

    if (ismLimitDefined()) {
      Amount remainingAmount = getCalculatedRemainingLimit();

      mRemainingAmount.setText(getBankConfiguration().formatAmount(remainingAmount, true));

      int colorPrimaryText = getPrimaryTextColor();
      int errorTextColor = getErrorTextColor();
      mRemainingAmount.setTextColor(remainingAmount.getValue() < 0 ? errorTextColor : colorPrimaryText);
    }
  }

  private boolean isValid() {
    return true;
  }

  private Account getAccount() {
    return (Account) this.getArguments().getSerializable(DATA_ACCOUNT);
  }

  private class NumericPadListener extends OnNumberPressedListenerHelper {

    @Override
    public void onNumericPressed(int number, String img1, String img2) {
      // Appends a digit: 127 with a 5 pressed gives 1275, or without hundredths 1200 with a 3
      // gives 12000 + 300 = 12300. A press that would exceed the limit while a limit is defined is
      // ignored.
      long newAmount = mNumericAmount * 10 + (isShowOre() ? number : number * 100);
      if (newAmount <= getMaximumLimit() || !ismLimitDefined()) {
        mNumericAmount = newAmount;
        notifyDataSetChanged();
      }
    }
  }

  private long getMaximumLimit() {
    // The limit is Integer.MAX_VALUE, which caps typed and pasted amounts.
    return Integer.MAX_VALUE;
  }

  /**
   * Touches mRemainingAmount, so it needs the views set up by onActivityCreated.
   */
  private void setmLimitDefined(boolean mLimitDefined) {
    mRemainingAmount.setVisibility(mLimitDefined ? View.VISIBLE : View.GONE);
    this.mLimitDefined = mLimitDefined;
    notifyDataSetChanged();
  }

  private final boolean ismLimitDefined() {
    return mLimitDefined;
  }

  private TextView getmStatus() {
    return mStatus;
  }

  private TextView getRemaindingAmount() {
    return mRemainingAmount;
  }

  private long getmNumericAmount() {
    return mNumericAmount;
  }

  private void setmNumericAmount(long numericAmount) {
    this.mNumericAmount = numericAmount;
  }

  private void reset() {
    mNumericAmount = 0;
    notifyDataSetChanged();
  }

  private String formatAmount() {
    Amount amount = new Amount(mNumericAmount);
    return isShowOre() ? getBankConfiguration().formatAmount(amount, false) : getBankConfiguration().formatAmountWithoutOre(amount);
  }

  /**
   * With no account in the arguments, the figure is computed against getMaximumLimit() and the
   * view is hidden but keeps its space. With an account, it is the available amount minus the
   * entry, so 50000 available and 1275 entered gives 48725. Also sets the view's visibility as a
   * side effect.
   */
  private Amount getCalculatedRemainingLimit() {
    Amount RemainingAmount;
    if (getAccount() == null) {
      mRemainingAmount.setVisibility(View.INVISIBLE);
      RemainingAmount = new Amount(getMaximumLimit() - mNumericAmount, getCurrency());
    } else {
      mRemainingAmount.setVisibility(View.VISIBLE);
      RemainingAmount = new Amount(getAccount().getAvailableAmount().getValue() - mNumericAmount, getCurrency());
    }
    return RemainingAmount;
  }

  private NumericKeyboard getmKeyboard() {
    return mKeyboard;
  }

  private CurrencyType getCurrency() {
    // The account's currency if there is one, else the bank configuration's.
    return getAccount() != null ? getAccount().getCurrency() : getBankConfiguration().getCurrency();
  }

  private final TextViewWithCopyPaste.OnInnerTextChangedListener mOnInnerTextChangedListener = new TextViewWithCopyPaste.OnInnerTextChangedListener() {

    @Override
    public void textPasted(String value) {

    }

    @Override
    public void textChanged(String value) {
      try {
        // The pasted text is in whole units, so "12.75" gives 1275 (hundredths). Unparsable or null
        // text only logs, leaving the amount unchanged.
        long newAmount = Math.round(Double.parseDouble(value) * 100);
        // Negative values are rejected, and the same limit rule as the keypad applies.
        if (newAmount >= 0 && (newAmount <= getMaximumLimit() || !ismLimitDefined())) {
          mNumericAmount = newAmount;
          notifyDataSetChanged();
        }
      } catch (Exception e) {
        Log.d("SDC", "Exception " + e.getMessage());
      }
    }
  };

  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, v, menuInfo);

    // Records which view opened the menu, so that onContextItemSelected handles the items only for
    // this view.
    sObjectWithCopyPaste = mAmountTextViewWithCopyPaste;

    menu.add(Menu.FIRST, R.id.action_copy, Menu.NONE, R.string.app_copy_action);
    menu.add(Menu.FIRST, R.id.action_paste, Menu.NONE, R.string.app_paste_action);
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {

    // Copy and paste go to the amount view only when the menu was opened from it; anything else
    // goes to the superclass.
    if (sObjectWithCopyPaste != null && mAmountTextViewWithCopyPaste != null && sObjectWithCopyPaste.hashCode() == mAmountTextViewWithCopyPaste.hashCode() && mAmountTextViewWithCopyPaste != null) {
      return mAmountTextViewWithCopyPaste.handleAction(item.getItemId());
    }

    return super.onContextItemSelected(item);
  }

}
