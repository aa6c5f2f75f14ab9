package dk.daldelia.android.sharedpayment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;

import dk.daldelia.android.AbstractDialogFragment;
import dk.daldelia.android.AbstractResponseListener;
import dk.daldelia.android.MobilebankApplication;
import dk.daldelia.android.account.model.PaymentResource;
import dk.daldelia.android.integration.NetworkError;
import dk.daldelia.android.sharedpayment.model.Creditor;
import dk.daldelia.android.sharedpayment.model.CreditorListPaymentCard;
import dk.daldelia.android.sharedpayment.model.CreditorListTransfer;

/**
 * Dialog fragment for entering a creditor name, offering the available creditors for completion.
 * 
 */
public class CreditorDialog extends AbstractDialogFragment {

	/**
     * Indicator for the transfer/payment type to know the current payment type in creditor management.
     */
	public enum PaymentType {
		/** 
		 * To manage payment.
		 */
		PAYMENT,
		/** 
		 * To manage transfer.
		 */ 
		TRANSFER
	}

	/**
	 * Activity to be invoked on completion of dialog.
	 *
	 */
	public interface Callback {

		/**
		 * Creditor was selected, is either named or unnamed.
		 * 
		 * @param creditorId the Id of the selected carditor. The ID is set to 0 if the name is a new one. 
		 */
		public void creditorPaymentSelected(long creditorId, long paymentId, String creditorName);

		/**
		 * Creditor payment was cancelled.
		 */
		public void creditorPaymentCancelled();
	}

	private static final String DATA_CREDITORS = CreditorDialog.class.getName() + ".Creditors";
	private static final String DATA_CREDITOR_ID = CreditorDialog.class.getName() + ".CreditorId";
	private static final String DATA_PAYMENT_ID = CreditorDialog.class.getName() + ".PaymentId";
	private static final String DATA_PAYMENT_TYPE = CreditorDialog.class.getName() + ".PaymentType";
	private static final String DATA_CREDITOR_NAME = CreditorDialog.class.getName() + ".CreditorName";
	private static final String DATA_FOCUS_CREDITOR_NAME = CreditorDialog.class.getName() + ".FocusCreditorName";

	private AutoCompleteTextView creditorsAutoComplete;
	private Creditor <? extends PaymentResource> mSelectedCreditor;
	private PaymentType mPaymentType;
	private Callback mCallback;

	/**
	 * Creates the dialog with associated data.
	 * 
	 * @param creditorId
	 *            Id of the preselected creditor, or 0
	 * @param paymentResourceId
	 *            Id of the payment resource
	 * @param creditorName
	 *            Name to show if no creditor is preselected
	 * @param creditorTransfers
	 *            Creditors to present
	 * @param focusCreditorName
	 *            True if the creditor name should get focus and show the keyboard
	 * @return New fragment with associated data.
	 */
	public static CreditorDialog getInstance(final long creditorId, final long paymentResourceId,
			final String creditorName, final CreditorListTransfer[] creditorTransfers,final boolean focusCreditorName){
		return getInstance(creditorId,paymentResourceId, creditorName, creditorTransfers, focusCreditorName, PaymentType.TRANSFER);
	}

	/**
	 * Creates the dialog with associated data.
	 * 
	 * @param creditorId
	 *            Id of the preselected creditor, or 0
	 * @param paymentResourceId
	 *            Id of the payment resource
	 * @param creditorName
	 *            Name to show if no creditor is preselected
	 * @param creditorPayments
	 *            Creditors to present
	 * @param focusCreditorName
	 *            True if the creditor name should get focus and show the keyboard
	 * @return New fragment with associated data.
	 */
	public static CreditorDialog getInstance(final long creditorId, final long paymentResourceId,
			final String creditorName, final CreditorListPaymentCard[] creditorPayments ,final boolean focusCreditorName){
		return getInstance(creditorId,paymentResourceId, creditorName, creditorPayments, focusCreditorName, PaymentType.PAYMENT);
	}

	
	/**
	 * Creates the dialog with associated data.
	 * 
	 * @param creditorId
	 *            Id of the preselected creditor, or 0
	 * @param paymentResourceId
	 *            Id of the payment resource
	 * @param creditorName
	 *            Name to show if no creditor is preselected
	 * @param creditorPayments
	 *            Creditors to present
	 * @param focusCreditorName
	 *            True if the creditor name should get focus and show the keyboard
	 * @param paymentType
	 *            Payment or transfer
	 * @return New fragment with associated data.
	 */
	private static CreditorDialog getInstance(final long creditorId, final long paymentResourceId,
			final String creditorName, final Creditor <? extends PaymentResource>[] creditorPayments ,final boolean focusCreditorName,
					final PaymentType paymentType){

		final CreditorDialog dialog = new CreditorDialog();
		dialog.setArguments(new Bundle());

		dialog.getArguments().putSerializable(DATA_CREDITORS, creditorPayments);

		// A nonzero creditor id takes precedence, and the name is stored only when the id is 0. So
		// onCreateDialog sees at most one of the two.
		if (creditorId != 0l) {
			dialog.getArguments().putLong(DATA_CREDITOR_ID, creditorId);
		} else if (!TextUtils.isEmpty(creditorName)) {
			dialog.getArguments().putString(DATA_CREDITOR_NAME, creditorName);
		}
		
		dialog.getArguments().putLong(DATA_PAYMENT_ID, paymentResourceId);
		dialog.getArguments().putBoolean(DATA_FOCUS_CREDITOR_NAME, focusCreditorName);
		dialog.getArguments().putSerializable(DATA_PAYMENT_TYPE, paymentType);
		return dialog;
	}

	@Override
	public void onAttach(final Context activity) {
		super.onAttach(activity);

		mCallback = (Callback) activity;
	}

	@SuppressWarnings("unchecked")
	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {
		final View view = getActivity().getLayoutInflater().inflate(R.layout.payment_creditor, getTaskActivity()
				.getMainContentFrame(), false);

		/* Load the creditor data */
		final Creditor[] creditors = MobilebankApplication.getArray(getArguments().getSerializable(DATA_CREDITORS), Creditor.class);

		/* Setup creditors list */
		creditorsAutoComplete = (AutoCompleteTextView) view.findViewById(R.id.creditors);
		mPaymentType = (PaymentType)getArguments().get(DATA_PAYMENT_TYPE);
		
		if (getArguments().containsKey(DATA_CREDITOR_ID) 
				&& getArguments().getLong(DATA_CREDITOR_ID) != 0) {
			// This expects a non-empty creditor array. An id not found in the array selects the
			// first creditor.
			mSelectedCreditor = creditors[getCreditorIndex(getArguments().getLong(DATA_CREDITOR_ID))];
			creditorsAutoComplete.setText(mSelectedCreditor.getName());
		} else if (getArguments().containsKey(DATA_CREDITOR_NAME) 
				&& !TextUtils.isEmpty(getArguments().getString(DATA_CREDITOR_NAME))) {
			creditorsAutoComplete.setText(getArguments().getString(DATA_CREDITOR_NAME));
		} 
		
		
		creditorsAutoComplete.setAdapter(new ArrayAdapter<Creditor>(getActivity(),
				android.R.layout.simple_spinner_dropdown_item, android.R.id.text1, creditors));
		creditorsAutoComplete.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
				// The picked creditor is kept only while its name equals the entered text, as
				// checked in validateCreditorName.
				mSelectedCreditor = (Creditor)parent.getAdapter().getItem(position);
			}
		});

		/* Set background, as the color is not set in older versions */
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				view.setBackgroundColor(Color.WHITE);
		}
		/* Create dialog with view */
		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.payment_savePayment_title);
		builder.setView(view);

		/* Setup fields */
		builder.setNegativeButton(R.string.app_cancel_action, new Dialog.OnClickListener() {

			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				mCallback.creditorPaymentCancelled();
			}
		});
		// A positive button must exist for getButton to return it. Its real click handler is
		// installed in onShow, so pressing it does not dismiss the dialog before validation.
		builder.setPositiveButton(R.string.app_ok_action, new Dialog.OnClickListener() {

			@Override
			public void onClick(final DialogInterface dialog, final int which) {
			}
		});

		/* Create alert to do fancy button handling */
		final AlertDialog alertDialog = builder.create();

		/* If no text entered on creditor, then disable button */
		final TextWatcher watcher = new TextWatcher() {

			@Override
			public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) { }

			@Override
			public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {	}

			@Override
			public void afterTextChanged(final Editable s) {
				final String creditor = creditorsAutoComplete.getText().toString().trim();
				// The text is trimmed, so whitespace alone keeps OK disabled.
				alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(!TextUtils.isEmpty(creditor));
			}
		};
		creditorsAutoComplete.addTextChangedListener(watcher);
				
		/* Override the positive button so the creditor name is verified before closing */
		alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {

			@Override
			public void onShow(final DialogInterface d) {
				// Buttons exist only once the dialog is shown, so the initial enabled state is set
				// here. The Editable argument is unused, so null is fine.
				watcher.afterTextChanged(null);

				alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(final View v) {
						validateCreditorName(alertDialog);
					}

				});
			}
		});

		/* Show keyboard if we need a new favorite */
		if (getArguments().getBoolean(DATA_FOCUS_CREDITOR_NAME, true)) {
			creditorsAutoComplete.requestFocusFromTouch();
			// Posting waits until the field is attached, because showing the soft input earlier
			// would not reach it.
			creditorsAutoComplete.post(new Runnable() {

				@Override
				public void run() {
					final InputMethodManager inputMethodManager = (InputMethodManager) getActivity().
							getSystemService(Context.INPUT_METHOD_SERVICE);
					inputMethodManager.showSoftInput(creditorsAutoComplete, 0);
				}
			});
		}

		return alertDialog;
	}

	/**
	 * Validate the name of a new creditor
	 * @param dialog
	 * 			dialog to close if the name is valid.
	 */
	private void validateCreditorName(final Dialog dialog) {
		/* Keep reference to the creditor as the dialog might be cancelled during the progress dialog */
		final long creditorId = (mSelectedCreditor != null && mSelectedCreditor.getName().equals(creditorsAutoComplete.getText().toString().trim())) ? 
				mSelectedCreditor.getCreditorId() : 0;
		final long paymentResourceid = getArguments().getLong(DATA_PAYMENT_ID);
		// Once the text is edited away from the picked creditor's name, creditorId is 0, which
		// marks a new name.
		String creditorName = creditorsAutoComplete.getText().toString().trim() ;	
		
		/* An existing creditor keeps its own name, so no name lookup is needed */
		if(creditorId != 0 && !isRunning()){
			dialog.dismiss();
			mCallback.creditorPaymentSelected(creditorId,paymentResourceid,creditorName);
			return;
		}
		// The running flag stops repeated OK presses from starting a second lookup. The listener's
		// done() clears it.
		if(!isRunning()){
			running();
			showProgressIndicator();
			if(mPaymentType == PaymentType.PAYMENT){
	        	verifyCreditorNamesForPayments(dialog,creditorId,paymentResourceid,creditorName);        				
    		}else{
    			verifyCreditorNamesForTransfers(dialog,creditorId,paymentResourceid,creditorName);                         	
    		}		
		}
	}
	
	
	private void verifyCreditorNamesForPayments(final Dialog dialog, final long creditorId, final long paymentResourceId,final String creditorName){
		final AbstractResponseListener<String[]> payments = new AbstractResponseListener<String[]>(this) {

			@Override
			public void success(final String[] creditorNames) {
				boolean creditorNameExists = false;
				/* Name checks here */
				FOR:
				for (int i=0; i<creditorNames.length;i++){
					// The comparison ignores case, so "Rent" and "rent" count as the same name and
					// keep the dialog open.
					if(creditorNames[i].equalsIgnoreCase(creditorName)){
						/* the creditor name already exist , show error and wait for further input */
						creditorsAutoComplete.setError(getString(R.string.creditors_save_nameexists_error));
						creditorNameExists = true;
						break FOR;
					}
				}
				if(!creditorNameExists){
					dialog.dismiss();
					// The validated creditorName is passed on, so edits made during the request
					// do not change it.
					mCallback.creditorPaymentSelected(creditorId,paymentResourceId,creditorName);
				}
			}

			@Override
			public void error(NetworkError error, String[] data) {
				super.error(error, data);
			}

			@Override
			public void done() {
				super.done();
				// stopped() allows validateCreditorName to start a new lookup.
				stopped();
				hideProgressIndicator();
			}
		};
		// The lookup is asynchronous, so the dialog stays open until success dismisses it.
		TransferService.getCreditorNamesForPayments(payments);
	}

	private void verifyCreditorNamesForTransfers(final Dialog dialog, final long creditorId, final long paymentResourceId,final String creditorName){
		final AbstractResponseListener<String[]> transfers = new AbstractResponseListener<String[]>(this) {

			@Override
			public void success(final String[] creditorNames) {
				boolean creditorNameExists = false;
				/* Name checks here */
				FOR:
				for (int i=0; i<creditorNames.length;i++){
					if(creditorNames[i].equalsIgnoreCase(creditorName)){
						/* the creditor name already exist , show error and wait for further input */
						creditorsAutoComplete.setError(getString(R.string.creditors_save_nameexists_error));
						creditorNameExists = true;
						break FOR;
					}
				}
				if(!creditorNameExists){
					dialog.dismiss();
					mCallback.creditorPaymentSelected(creditorId,paymentResourceId,creditorName);
				}
			}

			@Override
			public void error(NetworkError error, String[] data) {
				super.error(error, data);
			}

			@Override
			public void done() {
				super.done();
				stopped();
				hideProgressIndicator();
			}
		};

		TransferService.getCreditorNamesForTransfers(transfers);
	}
	
	
	
	/**
	 * Retrieves the index of the creditor in the initially provided list of creditors
	 * 
	 * @param creditorId
	 *            Id of the creditor that should be selected in the list of creditors.
	 * @return index of the creditor with the given id, otherwise 0
	 */
	@SuppressWarnings("unchecked")
	private int getCreditorIndex(final long creditorId) {
		final Creditor[] creditors = MobilebankApplication.getArray(getArguments().getSerializable(DATA_CREDITORS), Creditor.class);

		// A linear scan that returns 0 when no creditor has the id.
		for (int i = 0; i < creditors.length; i++) {
			if (creditors[i].getCreditorId() == creditorId) {
				return i;
			}
		}

		/* If not found select first */
		return 0;
	}
}
