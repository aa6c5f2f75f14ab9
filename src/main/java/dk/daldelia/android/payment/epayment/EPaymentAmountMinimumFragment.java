/*
 * Amount step variant that adds a radio choice between the claimed amount and a minimum amount.
 * Both amounts travel in the fragment arguments. onActivityCreated reads them and wires each
 * button to write its amount into the field. It then sets mInitialized so changed() may touch the
 * radio views, and from then on changed() keeps the checked button in step with the typed amount.
 */
package dk.daldelia.android.payment.epayment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import dk.daldelia.android.account.model.Account;
import dk.daldelia.android.model.Amount;
import dk.daldelia.android.payment.R;

/**
 * Fragment interface for picking amount for a new
 * or edited epayment.
 */
public class EPaymentAmountMinimumFragment extends EPaymentAmountFragment {

	private static final String DATA_MIN_AMOUNT = EPaymentAmountMinimumFragment.class.getName() + ".MinAmount";
	private static final String DATA_ORIG_AMOUNT = EPaymentAmountMinimumFragment.class.getName() + ".OrigAmount";

	public static final int BUTTON_CLAIM = 0;
	public static final int BUTTON_MIN = 1;

	private RadioGroup radioGroupAmountsView;
	private RadioButton radioOrigAmountView;
	private RadioButton radioMinAmountView;
	private Amount mMinAmount;
	private Amount mOrigAmount;
	/**
	 * Remembers which radio button was tapped last; it starts as the claim button.
	 */
	private int mButtonClicked = BUTTON_CLAIM;

	/**
	 * Keeps changed() from reaching the radio views before onActivityCreated has looked them up.
	 */
	private boolean mInitialized;

	public static EPaymentAmountMinimumFragment newInstance(long amount, Amount min_amount, Amount disp_amount, Account account) {
		EPaymentAmountMinimumFragment f = new EPaymentAmountMinimumFragment();
		f.setArguments(newArguments(account, amount, min_amount, disp_amount));
		return f;
	}

	public static Bundle newArguments(Account account, long numericAmount,
									  Amount min_amount, Amount disp_amount) {
		Bundle b = newArguments(account, numericAmount, false);
		b.putSerializable(DATA_MIN_AMOUNT, min_amount);
		b.putSerializable(DATA_ORIG_AMOUNT, disp_amount);
		return b;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.amount_min_layout, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// When no minimum was supplied, both amounts stay null; changed() then hides the radio
		// group, so the click listeners that call getValue cannot be reached.
		if (getArguments() != null && getArguments().containsKey(DATA_MIN_AMOUNT)) {
			mMinAmount = (Amount) getArguments().getSerializable(DATA_MIN_AMOUNT);
			mOrigAmount = (Amount) getArguments().getSerializable(DATA_ORIG_AMOUNT);
		}

		radioGroupAmountsView = (RadioGroup) findViewById(R.id.radioGroup_amounts);
		radioOrigAmountView = (RadioButton) findViewById(R.id.radioButton_orig_amount);

		radioMinAmountView = (RadioButton) findViewById(R.id.radioButton_min_amount);

		radioOrigAmountView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mButtonClicked = BUTTON_CLAIM;
				setNumericAmount(mOrigAmount.getValue());
				notifyDataSetChanged();
			}});

		radioMinAmountView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mButtonClicked = BUTTON_MIN;
				setNumericAmount(mMinAmount.getValue());
				notifyDataSetChanged();
			}});

		// Set only after the views and listeners exist, and the following changed() call brings
		// the radio state in line with the starting amount.
		mInitialized = true;
		changed();
	}

	@Override
	protected void changed() {
		super.changed();
		if (!mInitialized)
			return;

		// Order matters when the claim and the minimum are equal: the claim button is checked
		// unless the minimum button was tapped last. Example: claim 500, minimum 500, user taps
		// minimum, so the second test fails on mButtonClicked and the third checks the minimum
		// button. An amount that matches neither clears both buttons.
		if (mMinAmount == null)
			radioGroupAmountsView.setVisibility(View.GONE);
		else if (getNumericAmount() == mOrigAmount.getValue() && mButtonClicked == BUTTON_CLAIM)
			radioOrigAmountView.setChecked(true);
		else if (getNumericAmount() == mMinAmount.getValue())
			radioMinAmountView.setChecked(true);
		else
			radioGroupAmountsView.clearCheck();
	}

	@Override
	protected boolean isValid() {
		return getNumericAmount() > 0;
	}
}
