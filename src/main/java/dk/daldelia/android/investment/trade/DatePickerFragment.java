/*
 * Builds date picker fragments whose start date travels in the fragment arguments, which Android
 * keeps when it recreates a fragment.
 */
package dk.daldelia.android.investment.trade;

import android.os.Bundle;

import dk.daldelia.android.sharedpayment.AbstractDateFragment;

import java.util.Date;

public class DatePickerFragment extends AbstractDateFragment {

    public static DatePickerFragment newInstance(final long timeInMillis) {
    	// A millisecond timestamp is wrapped in a Date and follows the same path as the Date
    	// overload.
    	return newInstance(new Date(timeInMillis));    	
    }
    
    public static DatePickerFragment newInstance(final Date date) {
    	// Call DatePickerFragment constructor
    	DatePickerFragment datePickerFragment = new DatePickerFragment();
    	datePickerFragment.setArguments(newArguments(date));
        return datePickerFragment;
    }
    
	@Override
	protected void onCreateView(Bundle savedInstanceState) {
	}
}
