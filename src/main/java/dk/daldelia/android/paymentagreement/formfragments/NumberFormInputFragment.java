/*
 * Lets the user type a number of bounded length on an on-screen numeric keyboard and hands it back
 * to the hosting activity with a request id. The start number, maximum length and request id
 * travel in the argument Bundle; the digits typed so far live only in mNumber, which
 * onActivityCreated seeds from the start number. Each change goes through notifyDataSetChanged,
 * which copies mNumber into both the number view and the status view. The primary button reports
 * the number through Callback.onNumberSet, and the secondary one cancels.
 */
package dk.daldelia.android.paymentagreement.formfragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import dk.daldelia.android.keyboard.NumericKeyboard;
import dk.daldelia.android.keyboard.OnNumberPressedListenerHelper;
import dk.daldelia.android.paymentagreement.R;

public class NumberFormInputFragment extends AbstractFormInputFragment {
	
	/* Data keys. */
	private final static String DATA_NUMBER = NumberFormInputFragment.class.getName() + "DATA_NUMBER";
	private final static String DATA_MAX_LENGTH = NumberFormInputFragment.class.getName() + "DATA_MAX_LENGTH";
	private final static String DATA_REQUEST_ID = NumberFormInputFragment.class.getName() + "DATA_REQUEST_ID";

	/* Members. */
	private NumericKeyboard mKeyboard;
	private TextView mNumberView;
	private TextView mStatusView;
	private String mNumber;
	private Callback mListener;
	
	/** 
	 * Create a new instance of a form for inputting a number.
	 * 
	 * @param startNumber The initial number.
	 * @param maxLength The maximum length of the number.
	 * @param requestId The request id passed back with the result.
	 * @return The new fragment.
	 */
	public static NumberFormInputFragment newInstance(
			String startNumber, int maxLength, String requestId) {
		NumberFormInputFragment f = new NumberFormInputFragment();
        
		/* Supply input as an argument. */
        Bundle args = new Bundle();
        args.putString(DATA_NUMBER, startNumber);
        args.putInt(DATA_MAX_LENGTH, maxLength);
        args.putString(DATA_REQUEST_ID, requestId);
        f.setArguments(args);
        
        return f;
    }
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host activity must implement Callback; otherwise this cast throws
		// ClassCastException.
		this.mListener = (Callback) activity;
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {        
        return inflater.inflate(
                R.layout.payment_agreement_number_fragment, container, false);
    }
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		mKeyboard = (NumericKeyboard) getView().findViewById(R.id.numericKeyboard);
        mKeyboard.setListener(new NumericPadListener());
        
        // Sends the current digits, which may be empty, together with the request id from the
        // arguments.
        mKeyboard.getPrimaryButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mListener.onNumberSet(mNumber, getRequestId());				
			}
		});
        
        mKeyboard.getSecondaryButton().setText(R.string.app_cancel_action);
        mKeyboard.getSecondaryButton().setEnabled(true);
        mKeyboard.getSecondaryButton().setOnClickListener(
        		new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						mListener.onCancelled();
					}
				});
        
        mNumberView = (TextView) getView().findViewById(R.id.number);
        mStatusView = (TextView) getView().findViewById(R.id.statusText);
        
        getView().findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Removes the last digit; on an empty number it only refreshes the views.
				if (mNumber.length() != 0) {
					mNumber = mNumber.substring(0, mNumber.length() - 1);
				}
				notifyDataSetChanged();
			}
		});
        
        getView().findViewById(R.id.delete).setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// A long press clears the whole number; returning true consumes the long press so
				// no click follows.
				reset();
				return true;
			}
		});
        
        // Seeded after the views are found, since notifyDataSetChanged writes to them; a missing
        // start number gives an empty string.
        mNumber = getmNumber(); 
        notifyDataSetChanged();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	/**
	 * Get the activity title id.
	 * 
	 * @return The activity title id.
	 */
	@Override
	public int getTitle() {
		return R.string.payment_agreements_number_title;
	}
	
	/** @return The initial number. */
	private String getmNumber() {
		return getArguments().getString(DATA_NUMBER, "");
	}
	
	/** @return The maximum length of the number. */
	private int getMaxLength() {
		// Bundle.getInt gives 0 when the key is absent, and then no digit can be typed.
		return getArguments().getInt(DATA_MAX_LENGTH);
	}
	
	/** @return The request id. */
	private String getRequestId() {
		return getArguments().getString(DATA_REQUEST_ID);
	}

	/** Update the number and status text. */
	private void notifyDataSetChanged() {
		mNumberView.setText(mNumber);
		mStatusView.setText(mNumberView.getText());
		
		// The primary button is enabled on every update, whatever the length.
		mKeyboard.getPrimaryButton().setEnabled(true);
	}
	
	/** Reset the form. */
	private void reset() {
		mNumber = "";
		notifyDataSetChanged();
	}
	
	/**
	 * Get the numeric keyboard.
	 * 
	 * @return The numeric keyboard.
	 */
	private NumericKeyboard getmKeyboard() {
		return mKeyboard;
	}
	
	/* Implements the OnNumberPressedListener interface. */
	private class NumericPadListener extends OnNumberPressedListenerHelper {
		
		@Override
		public void onNumericPressed(int number, String enumerationTxt,
				String alphaTxt) {
			// Example: with a maximum length of 4 and "123", pressing 5 gives "1235"; further
			// presses are ignored.
			if (mNumber.length() < getMaxLength()) {
				mNumber += Integer.toString(number);
				notifyDataSetChanged();
			}
		}
		
	}

	/**
	 * Implemented by the host activity to receive the entered number; onCancelled comes from the
	 * inherited interface.
	 */
	public static interface Callback extends AbstractFormInputFragment.Callback {

		public void onNumberSet(String number, String requestId);
		
	}

}
