/*
 * Lets the user pick a date with a spinner-style DatePicker and passes the chosen year, month and
 * day to the host activity. The OK button is enabled only for dates the BankDaysHandler accepts,
 * or for today when the caller allows it. showDialog puts the start time and the today flag into
 * the fragment arguments. onCreateDialog rebuilds the calendar from saved state or arguments and
 * builds the AlertDialog, onActivityCreated wires the picker and its bounds, and onResume sets the
 * first OK state. The shared calendar field follows every picker change and is what
 * onSaveInstanceState stores.
 */
package dk.daldelia.android.transfer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.DatePicker;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import dk.daldelia.android.AbstractDialogFragment;
import dk.daldelia.android.MobilebankConfiguration;
import dk.daldelia.android.integration.BankDayService;
import dk.daldelia.android.util.BankDaysHandler;

import java.util.Calendar;
import java.util.Date;

@Deprecated
public class NonBankDayPickerDialog extends AbstractDialogFragment {

    /**
     * Keys are prefixed with the class name. DATA_TIME_IN_MILIS is written both to the arguments
     * and to the saved state, so onCreateDialog reads either bundle with the same key.
     */
    private static final String DATA_TIME_IN_MILIS = NonBankDayPickerDialog.class.getName() + ".timeInMilis";
    private static final String DATA_TODAY_ALWAYS_VALID = NonBankDayPickerDialog.class.getName() + ".todayAlwayValid";

    /**
     * Assigned in onAttach by casting the host activity. Any activity that shows this dialog must
     * implement OnBankDateSetListener, or attaching fails with a ClassCastException.
     */
    private OnBankDateSetListener mCallback = null;

    /**
     * The date currently shown. The picker listener writes it on each change and
     * onSaveInstanceState persists it.
     */
    private Calendar calendar;
    private DatePicker mDatePicker;


    public interface OnBankDateSetListener {
        /**
         * monthOfYear is zero-based, as DatePicker reports it, so March arrives as 2.
         */
        void onDateSet(int year, int monthOfYear,
                       int dayOfMonth);
    }


    /**
     * Removes any fragment already tagged "dialog" in the same transaction, so two pickers never
     * stack. The transaction goes on the back stack so Back pops the dialog.
     */
    public static void showDialog(FragmentActivity act, Calendar calendar, boolean todayAlwayValid) {
        final FragmentTransaction ft = act.getSupportFragmentManager().beginTransaction();
        final Fragment prev = act.getSupportFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        // Create and show the dialog.
        final DialogFragment newFragment = new NonBankDayPickerDialog();
        Bundle args = new Bundle();
        args.putLong(DATA_TIME_IN_MILIS, calendar.getTimeInMillis());
        args.putBoolean(DATA_TODAY_ALWAYS_VALID, todayAlwayValid);
        newFragment.setArguments(args);
        newFragment.show(ft, "dialog");
    }


    /**
     * Same as the three-argument form with todayAlwayValid false, so today must also pass the
     * bank-day check.
     */
    public static void showDialog(FragmentActivity act, Calendar startDate) {
        showDialog(act, startDate, false);
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mCallback = (OnBankDateSetListener) activity;
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Skipped when this instance already holds a calendar, so the date picked so far is kept.
        if (calendar == null) {
            calendar = Calendar.getInstance();
            Bundle data;
            // Saved state takes precedence over the arguments, so after recreation the dialog
            // reopens on the last picked date instead of the start date.
            data = savedInstanceState == null ? getArguments() : savedInstanceState;
            calendar.setTimeInMillis(data.getLong(DATA_TIME_IN_MILIS));
        }

        View view = getActivity().getLayoutInflater().inflate(R.layout.nonbankday_picker, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        builder.setTitle(formatWeekday(calendar.getTime()));

        builder.setPositiveButton(R.string.app_ok_action, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Reads the picker's own values, not the calendar field, and forwards them
                // unchanged through onDateSet to the activity callback.
                onDateSet(mDatePicker.getYear(), mDatePicker.getMonth(), mDatePicker.getDayOfMonth());
                getDialog().dismiss();
            }
        });

        mDatePicker = (DatePicker) view.findViewById(R.id.datepicker);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mDatePicker.setSpinnersShown(true);
            mDatePicker.setCalendarViewShown(false);
            mDatePicker.getCalendarView().setFirstDayOfWeek(Calendar.getInstance().getFirstDayOfWeek());
        }

        return builder.create();
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final BankDaysHandler bankDayHandler = BankDayService.getBankDaysHandler();

        DatePicker.OnDateChangedListener onDateChangedListener = new DatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(DatePicker datePicker, int year, int month, int day) {
                calendar.set(year, month, day);

                // Update Title
                getAlertDialog().setTitle(formatWeekday(calendar.getTime()));

                // The dialog has not yet been created (first startup), dont want to go further
                if (getAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE) == null) {
                    return;
                }

                // With todayAlwayValid set, today enables OK even when isValid would reject it.
                // Every other date must pass bankDayHandler.isValid.
                if (DateUtils.isToday(calendar.getTimeInMillis())
                        && getArguments().getBoolean(DATA_TODAY_ALWAYS_VALID, false)) {
                    getAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                } else {
                    getAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(bankDayHandler.isValid(year, month, day));
                }
            }
        };
        mDatePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar
                .get(Calendar.DAY_OF_MONTH), onDateChangedListener);

        if (android.os.Build.VERSION.SDK_INT > 11) {
            // A start date earlier than the first banking day is moved forward to it. The picker
            // is then bounded from getFirstBankingDay to getLastNoneBankDay.
            if (calendar.getTimeInMillis() < bankDayHandler.getFirstBankingDay().toDate().getTime()) {
                calendar.setTimeInMillis(bankDayHandler.getFirstBankingDay().toDate().getTime());
            }

            mDatePicker.setMinDate(bankDayHandler.getFirstBankingDay().toDate().getTime());
            mDatePicker.setMaxDate(bankDayHandler.getLastNoneBankDay().toDate().getTime());
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        final BankDaysHandler bankDaysHandler = BankDayService.getBankDaysHandler();
        // Gives the OK button a state that matches the current calendar before the user changes
        // anything. Unlike the change listener, it does not consult the todayAlwayValid flag.
        getAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(bankDaysHandler.isValid(calendar.getTime()));
    }


    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putLong(DATA_TIME_IN_MILIS, calendar.getTimeInMillis());
    }


    private void onDateSet(int year, int month, int day) {
        mCallback.onDateSet(year, month, day);
    }


    private AlertDialog getAlertDialog() {
        // The cast holds because onCreateDialog always returns an AlertDialog.
        return (AlertDialog) getDialog();
    }


    /**
     * Format the weekday with a capitalized first letter
     */
    private String formatWeekday(Date date) {
        // Capitalizes only the first character of the configured weekday text, for example
        // "monday, 3" becomes "Monday, 3". The text must be non-empty for substring(0, 1).
        String formatWeekday = MobilebankConfiguration.getInstance().formatWeekday(date);
        return formatWeekday.substring(0, 1).toUpperCase() +
                formatWeekday.substring(1);
    }
}
