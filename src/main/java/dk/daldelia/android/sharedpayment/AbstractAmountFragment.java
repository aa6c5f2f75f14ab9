/*
 * Drives an amount-entry screen where a numeric keypad, a delete key and copy/paste on the amount
 * text all edit one long, numericAmount, held in hundredths, so 1250 stands for 12.50. Every edit
 * ends in notifyDataSetChanged, which redraws the amount, enables the keypad's primary button by
 * isValid, shows the remaining limit when a limit is defined, calls the subclass hook changed and
 * then tells the host activity. Subclasses supply onCreateView(Bundle), changed and isValid, and
 * may override getMaximumLimit. The host activity must implement both OnAmountChangedListener and
 * OnNavigationListener.
 */
package dk.daldelia.android.sharedpayment;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.math.BigDecimal;

import dk.daldelia.android.AbstractTaskFragment;
import dk.daldelia.android.R;
import dk.daldelia.android.account.model.Account;
import dk.daldelia.android.keyboard.NumericKeyboard;
import dk.daldelia.android.keyboard.OnNumberPressedListenerHelper;
import dk.daldelia.android.model.Amount;
import dk.daldelia.android.model.enumeration.CurrencyType;
import dk.daldelia.android.ui.TextViewWithCopyPaste;
import dk.daldelia.android.wizard.NavigationButtonHandling;
import dk.daldelia.android.wizard.OnNavigationListener;

public abstract class AbstractAmountFragment extends AbstractTaskFragment {

    private static final String DATA_ACCOUNT = AbstractAmountFragment.class.getName() + ".Account";

    private static final String DATA_AMOUNT = AbstractAmountFragment.class.getName() + ".Amount";

    private static final String DATA_SHOW_ORE = AbstractAmountFragment.class.getName() + ".UseOre";


    private static final String DATA_PURE_WIZARD = AbstractAmountFragment.class.getName() + ".PureWizard";

    private Account account;

    private boolean limitDefined = true;

    private TextView remainingAmount;

    private TextView status;

    private long numericAmount;

    private NumericKeyboard keyboard;

    private OnAmountChangedListener changedListener;

    private boolean showOre = true;

    OnNavigationListener navigationListener;

    private TextViewWithCopyPaste mAmountTextViewWithCopyPaste;

    /**
     * Arguments
     */
    public static Bundle newArguments(Account account) {
        return newArguments(account, 0, false);
    }

    public static Bundle newArguments(Account account, long amount) {
        return newArguments(account, amount, false);
    }

    public static Bundle newArguments(long amount) {
        return newArguments(null, amount, false);
    }

    /**
     * The amount is stored as a boxed Long and read back once in onActivityCreated; isPureWizard
     * picks wizard-style over form-style navigation buttons.
     */
    public static Bundle newArguments(Account account, long amount, boolean isPureWizard) {
        Bundle result = new Bundle();
        result.putSerializable(DATA_ACCOUNT, account);
        result.putSerializable(DATA_AMOUNT, amount);
        result.putBoolean(DATA_PURE_WIZARD, isPureWizard);
        return result;
    }

    /**
     * Lifecycle
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Both casts throw ClassCastException if the activity does not implement the interface.
        changedListener = (OnAmountChangedListener) activity;
        navigationListener = (OnNavigationListener) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.amount_layout, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // When the inherited check rejects the saved state, the subclass hook below sees null and
        // starts fresh.
        if (!isCorrectSavedInstanceState(savedInstanceState)) {
            savedInstanceState = null;
        }

        account = (Account) getArguments().getSerializable(DATA_ACCOUNT);

        keyboard = (NumericKeyboard) getView().findViewById(R.id.numericKeyboard);
        keyboard.setListener(new NumericPadListener());

        status = (TextView) getView().findViewById(R.id.statusText);

        mAmountTextViewWithCopyPaste = (TextViewWithCopyPaste) getView().findViewById(R.id.amount);
        mAmountTextViewWithCopyPaste.setOnInnerTextChangedListener(mOnInnerTextChangedListener);
        mAmountTextViewWithCopyPaste.setText(formatAmount());
        registerForContextMenu(mAmountTextViewWithCopyPaste);

        remainingAmount = (TextView) getView().findViewById(R.id.remainingAmount);

        setText(R.id.statusText, account == null ? "" : getString(R.string.account_available_label));
        getView().findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With hundredths shown, delete drops the last digit, e.g. 12503 becomes 1250; in
                // whole units it drops the last whole digit and clears the hundredths, e.g. 12500
                // becomes 1200.
                if (showOre) {
                    numericAmount = numericAmount / 10;
                } else {
                    numericAmount = ((numericAmount / 1000) * 100);
                }
                notifyDataSetChanged();
            }
        });

        getView().findViewById(R.id.delete).setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                numericAmount = 0;
                notifyDataSetChanged();
                return true;
            }
        });

        // The subclass hook runs after all views and listeners are bound, so it may use them; an
        // amount passed in the arguments is applied after it and overrides any amount it set.
        onCreateView(savedInstanceState);

        // Restore passed arguments after onCreateView() has finished
        if (getArguments() != null && getArguments().containsKey(DATA_AMOUNT)) {
            numericAmount = getArguments().getLong(DATA_AMOUNT);
            // Removing the key means the argument amount is applied only once, so a later
            // onActivityCreated on the same arguments does not apply it again.
            getArguments().remove(DATA_AMOUNT);
        }

        initializeNavigation();

        notifyDataSetChanged();
    }

    protected abstract void onCreateView(final Bundle savedInstanceState);

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean(DATA_SHOW_ORE, showOre);
    }

    @Override
    public void onDestroy() {
        if (mAmountTextViewWithCopyPaste != null) {
            unregisterForContextMenu(mAmountTextViewWithCopyPaste);
        }
        sObjectWithCopyPaste = null;
        super.onDestroy();
    }

    protected void initializeNavigation() {
        // A missing flag counts as false, giving form-style buttons.
        if (!getArguments().getBoolean(DATA_PURE_WIZARD, false)) {
            NavigationButtonHandling.newFormStyle(getView(), this, navigationListener);
        } else {
            NavigationButtonHandling.newWizardStyle(getView(), this, navigationListener);
        }
    }


    protected OnNavigationListener getNavigationListener() {
        return navigationListener;
    }

    /**
     * Listener
     */
    protected void notifyDataSetChanged() {
        // The subclass hook changed runs before the host listener is told, and isValid is
        // evaluated again for the listener.
        mAmountTextViewWithCopyPaste.updateInnerText(formatAmount());
        mAmountTextViewWithCopyPaste.updateTextView();

        keyboard.getPrimaryButton().setEnabled(isValid());
        if (isLimitDefined()) {
            Amount calculatedRemainingLimit = getCalculatedRemainingLimit();

            remainingAmount.setText(getBankConfiguration().formatAmount(calculatedRemainingLimit, true));

            // A negative remainder, e.g. an available value of 50000 against an amount of 60000
            // giving -10000, is shown in the error color.
            remainingAmount.setTextColor(calculatedRemainingLimit.getValue() >= 0 ? getPrimaryTextColor() : getErrorTextColor());
        }

        changed();

        if (changedListener != null) {
            changedListener.onAmountChanged(numericAmount, isValid());
        }
    }

    protected abstract void changed();

    protected abstract boolean isValid();

    /**
     * Account
     */
    protected Account getAccount() {
        return account;
    }

    /**
     * Writing the account back into the arguments lets onActivityCreated restore it when the
     * fragment is re-created.
     */
    protected void setAccount(Account account) {
        this.account = account;
        getArguments().putSerializable(DATA_ACCOUNT, account);
    }

    /**
     * Only callable after onActivityCreated, since remainingAmount is bound there. With no
     * account, getCalculatedRemainingLimit then hides the view again.
     */
    protected void setLimitDefined(boolean limitDefined) {
        this.remainingAmount.setVisibility(
                limitDefined == true ? View.VISIBLE : View.GONE);

        this.limitDefined = limitDefined;
        notifyDataSetChanged();
    }

    protected final boolean isLimitDefined() {
        return limitDefined;
    }

    protected TextView getStatus() {
        return status;
    }

    protected TextView getRemaindingAmount() {
        return remainingAmount;
    }

    /**
     * Without an account the remainder is measured against getMaximumLimit; with one it is the
     * account's available value minus the entered amount. Both use the account currency when there
     * is one, else the bank's, and the method also sets the view's visibility as a side effect.
     */
    protected Amount getCalculatedRemainingLimit() {

        if (getAccount() == null) {
            //Hidden when there is no account

            remainingAmount.setVisibility(View.INVISIBLE);
            return new Amount(getMaximumLimit() - numericAmount, getCurrency());
        }

        remainingAmount.setVisibility(View.VISIBLE);

        return new Amount(getAccount().getAvailableAmount().getValue() - numericAmount, getCurrency());
    }

    protected long getMaximumLimit() {
        return Integer.MAX_VALUE;
    }

    protected long getNumericAmount() {
        return numericAmount;
    }

    protected void setNumericAmount(long numericAmount) {
        this.numericAmount = numericAmount;
    }

    public void reset() {
        numericAmount = 0L;
        notifyDataSetChanged();
    }

    private String formatAmount() {
        Amount amount = new Amount(numericAmount);
        return showOre ? getBankConfiguration().formatAmount(amount, false) : getBankConfiguration().formatAmountWithoutOre(amount);
    }

    /**
     * Changes only the mode, not the stored amount or the display; the new format and keypad
     * behaviour take effect on the next notifyDataSetChanged or key press.
     */
    public void setShowOre(boolean showOre) {
        this.showOre = showOre;
    }

    protected NumericKeyboard getKeyboard() {
        return keyboard;
    }

    private CurrencyType getCurrency() {
        return getAccount() != null ? getAccount().getCurrency() : getBankConfiguration().getCurrency();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        // Records which view opened the menu so onContextItemSelected can ignore items from menus
        // opened by another copy/paste view.
        sObjectWithCopyPaste = mAmountTextViewWithCopyPaste;
        menu.add(1, R.id.action_copy, 0, R.string.app_copy_action);
        menu.add(1, R.id.action_paste, 0, R.string.app_paste_action);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Items are handled only when the recorded view matches this fragment's amount view by
        // hashCode; anything else falls through to the superclass.
        if (sObjectWithCopyPaste != null && mAmountTextViewWithCopyPaste != null && sObjectWithCopyPaste.hashCode() == mAmountTextViewWithCopyPaste.hashCode()) {
            if (mAmountTextViewWithCopyPaste != null) {
                return mAmountTextViewWithCopyPaste.handleAction(item.getItemId());
            }
        }
        return super.onContextItemSelected(item);
    }

    private final TextViewWithCopyPaste.OnInnerTextChangedListener mOnInnerTextChangedListener = new TextViewWithCopyPaste.OnInnerTextChangedListener() {

        @Override
        public void textChanged(String text) {
            try {
                Double amount = Double.parseDouble(text);
                // The parsed value is moved two places right and truncated to hundredths, e.g.
                // "12.345" becomes 1234 and "7" becomes 700.
                long newValue = BigDecimal.valueOf(amount).movePointRight(2).longValue();
                // A pasted amount gets the same limit check as a key press.
                if (newValue < 0 || newValue > getMaximumLimit() && isLimitDefined()) {
                    return;
                }
                numericAmount = newValue;
                notifyDataSetChanged();
            } catch (Exception e) {
                // Text that does not parse is logged and leaves the amount unchanged.
                Log.d("SDC", "Exception " + e.getMessage());
            }
        }

        @Override
        public void textPasted(String text) {
            //Nothing to do
        }
    };

    /**
     * Inner classes
     */
    public interface OnAmountChangedListener {
        public void onAmountChanged(long value, boolean isValid);
    }

    private class NumericPadListener extends OnNumberPressedListenerHelper {
        @Override
        public void onNumericPressed(int i, String s, String pinDigit) {

            // A key appends one digit at the hundredths place, or at the ones place when
            // hundredths are hidden, e.g. 1250 with 3 becomes 12503, or 1200 with 5 becomes 12500.
            long newValue = (numericAmount * 10) + (showOre ? i : i * 100);


            // With a limit defined and the default maximum of Integer.MAX_VALUE, a key that would
            // pass it is ignored and the amount stays unchanged.
            if (newValue > getMaximumLimit() && isLimitDefined()) {
                return;
            }

            numericAmount = newValue;

            notifyDataSetChanged();
        }
    }
}
