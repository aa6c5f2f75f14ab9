/*
 * Message step of the e-payment wizard, built on the shared message fragment. It adds form-style
 * navigation buttons and mirrors the typed text into the status line, showing the fixed message
 * label while the text is empty. On resume it takes or drops keyboard focus depending on whether
 * the page is visible to the user.
 */
package dk.daldelia.android.payment.epayment;

import android.os.Bundle;
import android.text.TextUtils;

import dk.daldelia.android.payment.R;
import dk.daldelia.android.sharedpayment.MessageFragment;
import dk.daldelia.android.wizard.NavigationButtonHandling;

public class EPaymentMessageFragment extends MessageFragment {

	public static EPaymentMessageFragment newInstance(String toAccountNumber, String toAccountName, int currentMessageLength, boolean shouldDisplayMessage){
		EPaymentMessageFragment f = new EPaymentMessageFragment();
		f.setArguments(newArguments(toAccountNumber, toAccountName, currentMessageLength, shouldDisplayMessage));
		return f;
	}

	@Override
	protected void onCreateView(Bundle savedInstanceState) {
		super.onCreateView(savedInstanceState);
		NavigationButtonHandling.newFormStyle(getView(), this, navigationListener);
	}

	@Override
	protected void changed(){
		super.changed();

		getStatusText().setText(
				TextUtils.isEmpty(getEditText().getText().toString()) ?
						getString(R.string.payment_message_label) : getEditText().getText().toString());
	}

	@Override
	public void onResume() {
		super.onResume();
		handleKeyboard();
	}

	private void handleKeyboard() {
		// getUserVisibleHint is false for a page not currently shown, so only the visible page
		// takes focus and the others clear theirs.
		if (getUserVisibleHint()) {
			getEditText().requestFocus();
		} else {
			getEditText().clearFocus();
		}
	}

}
