/*
 * Date step fragment whose arguments come from AbstractDateFragment.newArguments; the timestamp
 * factory wraps the milliseconds in a Date and delegates, adding no view setup.
 */
package dk.daldelia.android.sharedpayment;

import android.os.Bundle;

import java.util.Date;

public class DateFragment extends AbstractDateFragment {

    public static DateFragment newInstance(long timestamp) {
        return newInstance(new Date(timestamp));
    }

    public static DateFragment newInstance(Date date) {
        DateFragment fragment = new DateFragment();
        fragment.setArguments(AbstractDateFragment.newArguments(date));

        return fragment;
    }

    @Override
    protected void onCreateView(Bundle savedInstanceState) {}
}
