/*
 * Lets the user key in an amount on a numeric keypad and reports it to the hosting activity, which
 * must implement Callback. The amount is kept as a long in hundredths of the currency unit; when
 * showOre is false, digits are typed and deleted in whole units. newInstance puts the start values
 * into the arguments, and onActivityCreated wires the views, so it must run before any key event.
 * Every change goes through notifyDataSetChanged, which redraws the amount and the remaining
 * balance, and the amount is restored after recreation from onSaveInstanceState.
 */
package dk.daldelia.android.paymentagreement.formfragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import dk.daldelia.android.account.model.Account;
import dk.daldelia.android.keyboard.NumericKeyboard;
import dk.daldelia.android.keyboard.OnNumberPressedListenerHelper;
import dk.daldelia.android.model.Amount;
import dk.daldelia.android.model.enumeration.CurrencyType;
import dk.daldelia.android.paymentagreement.R;

public class AmountFormInputFragment extends AbstractFormInputFragment {

    /**
     * The keys are prefixed with the class name so they cannot clash with other entries in the
     * same Bundle.
     */
    private static final String DATA_AMOUNT = AmountFormInputFragment.class.getName() + "DATA_AMOUNT";
    private static final String DATA_ACCOUNT = AmountFormInputFragment.class.getName() + "DATA_ACCOUNT";
    private static final String DATA_SHOW_ORE = AmountFormInputFragment.class.getName() + "DATA_SHOW_ORE";

    private Callback mListener;
    /**
     * Starts true, so the keypad cap and the remaining-amount line are active unless
     * setLimitDefined turns them off.
     */
    private boolean mLimitDefined = true;
    private NumericKeyboard mKeyboard;
    private Account mAccount;
    private TextView mAmount;
    private TextView mRemainingAmount;
    private TextView mStatus;
    /**
     * Entered amount in hundredths; for example, 12500 is shown as 125 when øre are hidden.
     */
    private long mNumericAmount;

    public static AmountFormInputFragment newInstance(long amount, Account account, boolean showOre) {
        AmountFormInputFragment fragment = new AmountFormInputFragment();
        Bundle arguments = new Bundle();
        arguments.putLong(DATA_AMOUNT, amount);
        arguments.putSerializable(DATA_ACCOUNT, account);
        arguments.putBoolean(DATA_SHOW_ORE, showOre);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the host activity does not implement Callback.
        mListener = (Callback) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.payment_agreement_amount_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mAccount = (Account) getArguments().getSerializable(DATA_ACCOUNT);

        mKeyboard = (NumericKeyboard) getView().findViewById(R.id.numericKeyboard);
        mKeyboard.setListener(new NumericPadListener());
        mKeyboard.getPrimaryButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reports the current amount together with isValid() as the confirmed flag.
                mListener.onAmountSet(getNumericAmount(), AmountFormInputFragment.this.isValid());
            }
        });
        mKeyboard.getSecondaryButton().setText(R.string.app_cancel_action);
        mKeyboard.getSecondaryButton().setEnabled(true);

        mKeyboard.getSecondaryButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onCancelled();
            }
        });

        mStatus = (TextView) getView().findViewById(R.id.statusText);
        mAmount = (TextView) getView().findViewById(R.id.amount);
        mRemainingAmount = (TextView) getView().findViewById(R.id.remainingAmount);
        mAmount.setText(formatAmount());
        // With no account, the status line is left empty instead of showing the available label.
        setText(R.id.statusText, getAccount() == null ? "" : getString(R.string.account_available_label));
        getView().findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isShowOre()) {
                    // When øre are shown, each digit is one hundredth, so integer division drops
                    // the last digit: 12345 becomes 1234.
                    mNumericAmount = mNumericAmount / 10;
                } else {
                    // In whole units the last two digits are always zero; dividing by 1000 drops
                    // them and the last whole digit, and multiplying by 100 restores the scale:
                    // 12300 becomes 1200.
                    mNumericAmount = (mNumericAmount / 1000) * 100;
                }
                notifyDataSetChanged();

            }
        });
        getView().findViewById(R.id.delete).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A long press clears the whole entry at once.
                mNumericAmount = 0;
                notifyDataSetChanged();
                return true;
            }
        });

        // The amount from the arguments is removed after first use, so a later recreation does not
        // apply it again; a saved state read next overrides it.
        if (getArguments() != null && getArguments().containsKey(DATA_AMOUNT)) {
            mNumericAmount = getArguments().getLong(DATA_AMOUNT);
            getArguments().remove(DATA_AMOUNT);
        }
        if (savedInstanceState != null && savedInstanceState.containsKey(DATA_AMOUNT)) {
            mNumericAmount = savedInstanceState.getLong(DATA_AMOUNT);
        }

        notifyDataSetChanged();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under the same key that onActivityCreated reads back from savedInstanceState.
        outState.putLong(DATA_AMOUNT, mNumericAmount);
    }

    @Override
    public int getTitle() {
        return R.string.payment_agreements_amount_title;
    }

    private boolean isShowOre() {
        // A missing flag counts as true, so øre are shown by default.
        return getArguments().getBoolean(DATA_SHOW_ORE, true);
    }

    private void notifyDataSetChanged() {
        mAmount.setText(formatAmount());
        // The primary button is enabled only while isValid() is true.
        mKeyboard.getPrimaryButton().setEnabled(isValid());
        if (isLimitDefined()) {
            Amount amount = getCalculatedRemainingLimit();
            mRemainingAmount.setText(getBankConfiguration().formatAmount(amount, true));
            int defaultTextColor = getPrimaryTextColor();
            int errorTextColor = getErrorTextColor();
            // A negative remaining amount is drawn in the error colour, so an entry above the
            // balance stays visible but is flagged.
            mRemainingAmount.setTextColor(amount.getValue() < 0 ? errorTextColor : defaultTextColor);
        }
    }

    private Account getAccount() {
        return mAccount;
    }

    private void setAccount(Account account) {
        mAccount = account;
        getArguments().putSerializable(DATA_ACCOUNT, account);
    }

    private void setLimitDefined(boolean limitDefined) {
        // GONE removes the line from the layout entirely, whereas getCalculatedRemainingLimit may
        // later switch it to INVISIBLE or VISIBLE.
        mRemainingAmount.setVisibility(limitDefined ? View.VISIBLE : View.GONE);
        mLimitDefined = limitDefined;
        notifyDataSetChanged();
    }

    private final boolean isLimitDefined() {
        return mLimitDefined;
    }

    private TextView getStatus() {
        return mStatus;
    }

    private TextView getRemainingAmount() {
        return mRemainingAmount;
    }

    private long getNumericAmount() {
        return mNumericAmount;
    }

    private void setNumericAmount(long amount) {
        mNumericAmount = amount;
    }

    private void reset() {
        mNumericAmount = 0;
        notifyDataSetChanged();
    }

    private String formatAmount() {
        Amount amount = new Amount(mNumericAmount);
        // Chooses between formatting with øre and formatting in whole units, matching how digits
        // are entered.
        return isShowOre() ? getBankConfiguration().formatAmount(amount, false) : getBankConfiguration().formatAmountWithoutOre(amount);
    }

    private Amount getCalculatedRemainingLimit() {

        Amount newAmount;

        // Without an account, the balance is the maximum limit minus the entry and the line is
        // INVISIBLE, which keeps its space; with an account, it is the available amount minus the
        // entry, for example 50000 - 12500 = 37500.
        if (getAccount() == null) {
            mRemainingAmount.setVisibility(View.INVISIBLE);
            newAmount = new Amount(getMaximumLimit() - mNumericAmount, getCurrency());
        } else {
            mRemainingAmount.setVisibility(View.VISIBLE);
            newAmount = new Amount(getAccount().getAvailableAmount().getValue() - mNumericAmount, getCurrency());
        }

        return newAmount;
    }

    private NumericKeyboard getKeyboard() {
        return mKeyboard;
    }

    private CurrencyType getCurrency() {
        // Uses the account's currency when there is one, otherwise the bank configuration's
        // currency.
        return getAccount() == null ? getBankConfiguration().getCurrency() : getAccount().getCurrency();
    }

    private long getMaximumLimit() {
        // Integer.MAX_VALUE returned as a long, so the remaining-limit arithmetic runs in long.
        return Integer.MAX_VALUE;
    }

    private boolean isValid() {
        return true;
    }

    private class NumericPadListener extends OnNumberPressedListenerHelper {

        @Override
        public void onNumericPressed(int value, String letters, String buttonText) {

            // Appends the pressed digit at the lowest shown position: with øre, 1234 and 5 give
            // 12345; in whole units, 1200 and 5 give 12000 + 500 = 12500.
            long newAmount = (mNumericAmount * 10) + (isShowOre() ? value : 100 * value);
            // A key that would push the amount past the maximum limit is ignored while the limit
            // is defined, and the amount stays unchanged.
            if (newAmount > getMaximumLimit() && isLimitDefined()) {
                return;
            }
            mNumericAmount = newAmount;
            notifyDataSetChanged();
        }
    }

    public interface Callback extends AbstractFormInputFragment.Callback {

        /**
         * amount is in hundredths; confirmed is the value of isValid() at the moment the primary
         * button is pressed.
         */
        void onAmountSet(long amount, boolean confirmed);
    }
}
