/*
 * Collects a third-party account number made only of digits on a numeric keyboard and passes it to
 * the host activity. The digits are held in the accountNo StringBuilder, seeded from the arguments
 * and, after recreation, from the saved state when that is non-empty. Every change runs
 * notifyDataSetChanged, which shows the number and enables the primary and secondary buttons only
 * when the length lies between the configured minimum and 11. Pressing primary sends the number
 * through Callback.onTo3rdPartyAccountSelected.
 */
package dk.daldelia.android.paymentagreement.formfragments;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import dk.daldelia.android.MobilebankConfiguration;
import dk.daldelia.android.keyboard.NumericKeyboard;
import dk.daldelia.android.paymentagreement.R;

public class To3rdPartyAccountFormNOFragment extends AbstractFormInputFragment {

	private static final String DATA_ACCOUNT_NO = To3rdPartyAccountFormNOFragment.class.getName()
			+ ".accountno";

	private TextView number;
	private TextView status;
	private NumericKeyboard keyboard;
	private StringBuilder accountNo = new StringBuilder();
	private Callback callback;

	public static To3rdPartyAccountFormNOFragment newInstance(String accountNo) {
		// Null becomes empty so the regex below always has a string; example: "1234 56.789" is
		// stored as "123456789".
		if (accountNo == null) {
			accountNo = "";
		}
		// Remove any non-digit characters.
		accountNo = accountNo.replaceAll("[^\\d]", "");

		To3rdPartyAccountFormNOFragment tpaffn = new To3rdPartyAccountFormNOFragment();
		Bundle args = new Bundle();
		args.putString(DATA_ACCOUNT_NO, accountNo);
		tpaffn.setArguments(args);
		
		return tpaffn;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		callback = (Callback) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.account_number, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// When built by newInstance this argument is never null, because null input is stored as
		// an empty string.
		accountNo = new StringBuilder(getArguments().getString(DATA_ACCOUNT_NO));
		if (savedInstanceState != null) {
			String s = savedInstanceState.getString(DATA_ACCOUNT_NO);
			// An empty saved value is ignored, matching onSaveInstanceState, which saves nothing
			// for an empty number.
			if (!TextUtils.isEmpty(s)) {
				accountNo = new StringBuilder(s);
			}
		}

		number = (TextView) getView().findViewById(R.id.number);
		status = (TextView) getView().findViewById(R.id.statusText);

		keyboard = (NumericKeyboard) getView().findViewById(R.id.numericKeyboard);
		keyboard.setListener(new NumericPadListener());

		View v = getView().findViewById(R.id.delete);
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (accountNo.length() != 0) {
					accountNo.deleteCharAt(accountNo.length() - 1);
					notifyDataSetChanged();
				}
			}
		});

		v.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				accountNo.delete(0, accountNo.length());
				notifyDataSetChanged();
				// Clears all digits; returning false leaves the long press unconsumed.
				return false;
			}
		});

		notifyDataSetChanged();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only a non-empty number is saved; an empty one falls back to the argument on restore.
		if (accountNo != null && !TextUtils.isEmpty(accountNo.toString())) {
			outState.putString(DATA_ACCOUNT_NO, accountNo.toString());
		}
	}

	/**
	 * Replaces the digits without the non-digit stripping or the 11-digit cap that newInstance and
	 * the keypad apply, and needs onActivityCreated to have found the views, since
	 * notifyDataSetChanged uses them.
	 */
	public void setAccountNo(String accountNo) {
		if (accountNo == null) {
			accountNo = "";
		}
		this.accountNo = new StringBuilder(accountNo);
		notifyDataSetChanged();
	}

    private void notifyDataSetChanged() {
        int min = MobilebankConfiguration.getInstance().getAccountIdFormatter().getMinimumAccountNoLength();

		// Example: with a configured minimum of 9, lengths 9 to 11 enable the buttons and a length
		// of 8 disables them.
		boolean enabled = accountNo.length() >= min
				&& accountNo.length() <= 11;

		keyboard.getPrimaryButton().setEnabled(enabled);
		keyboard.getSecondaryButton().setEnabled(enabled);
		number.setText(accountNo.toString());
	}

	@Override
	public int getTitle() {
		return R.string.transfer_accountNumber_label;
	}

	private class NumericPadListener implements NumericKeyboard.OnNumberPressedListener {
		@Override
		public void onNumericPressed(int number, String enumerationTxt, String alphaTxt) {
			// Caps input at 11 digits, the same upper bound the buttons check.
			if (accountNo.length() >= 11) {
				return;
			}

			accountNo.append(number);

			notifyDataSetChanged();
		}

		@Override
		public void onNumericLongPressed(int number, String enumerationTxt, String alphaTxt) {
		}

		@Override
		public void onPrimaryPressed() {
			callback.onTo3rdPartyAccountSelected(accountNo.toString());
		}

		@Override
		public void onSecondaryPressed() {
		}

		@Override
		public void onSecondaryLongPressed() {
		}
	}

	public static interface Callback {
		void onTo3rdPartyAccountSelected(String number);
	}
}
