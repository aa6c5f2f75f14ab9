/*
 * Shows a dialog with two number pickers for choosing a month and a year, and reports the choice
 * or a cancellation to a listener. newInstance puts the banking-day list, the preselected month
 * and year strings and a caller tag into the argument bundle. onCreateDialog reads them back,
 * fills the month picker with the twelve month names of the default locale, fills the year picker
 * with every year from the first to the last banking day, and preselects both. OK passes the
 * zero-based month, the displayed year and the tag to the listener; Cancel, Back or a tap outside
 * report a cancellation.
 */
package dk.daldelia.android.paymentagreement.regulartransfer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.NumberPicker;

import androidx.fragment.app.Fragment;

import dk.daldelia.android.AbstractDialogFragment;
import dk.daldelia.android.paymentagreement.R;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class EndOfMonthPickerDialog extends AbstractDialogFragment {
    //We use the packagename as prefix for bundle arguments.
    private static final String ARGUMENT_LIST = EndOfMonthPickerDialog.class.getPackage().getName() + ".ARGUMENT_LIST";
    /**
     * Holds the preselected month as a one-based number in a string, or an empty string to start
     * at the current month.
     */
    private static final String ARGUMENT_MONTH_INDEX = EndOfMonthPickerDialog.class.getPackage().getName() + ".ARGUMENT_MONTH_INDEX";
    private static final String ARGUMENT_YEAR_INDEX = EndOfMonthPickerDialog.class.getPackage().getName() + ".ARGUMENT_YEAR_INDEX";
    private static final String DIALOGUE_TAG = EndOfMonthPickerDialog.class.getPackage().getName() + ".DIALOGUE_TAG";



    /**
     * chosenMonth is the picker position, so 0 is the first month; chosenYear is the full
     * displayed year; tag is the string given to newInstance.
     */
    public interface EndOfMonthPickerDialogListener {
        void endOfMonthPickerCancelled();
        void endOfMonthSelected(final int chosenMonth, final int chosenYear, final String tag);
    }

    /**
     * workingDays must be non-empty and each entry must start with a four-digit year, because the
     * year range comes from its first and last entries. The listener is kept only in a field, not
     * in the bundle, so getListener has to find it again after recreation.
     */
    public static EndOfMonthPickerDialog newInstance(final ArrayList<String> workingDays, final String selectedMonth, final String selectedYear, final String tag, EndOfMonthPickerDialogListener listener) {
         EndOfMonthPickerDialog instance = new EndOfMonthPickerDialog();
         instance.mListener = listener;
         instance.setArguments(new Bundle());
         instance.getArguments().putSerializable(ARGUMENT_LIST, workingDays);
         instance.getArguments().putString(ARGUMENT_MONTH_INDEX, selectedMonth);
         instance.getArguments().putString(ARGUMENT_YEAR_INDEX, selectedYear);
         instance.getArguments().putString(DIALOGUE_TAG, tag);
         return instance;
     }
    private EndOfMonthPickerDialogListener mListener;



    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final ArrayList<String> workingDays = getBankingDays();
        View root = getActivity().getLayoutInflater().inflate(R.layout.end_of_month_picker_dialog, getTaskActivity().getMainContentFrame(), false);

        final NumberPicker monthPicker = (NumberPicker) root.findViewById(R.id.monthPicker);
        List<String> months = Arrays.asList(getMonths());
        monthPicker.setMaxValue(months.size() - 1);
        monthPicker.setMinValue(0);
        monthPicker.setDisplayedValues(months.toArray(new String[0]));
        // Calendar.MONTH is zero-based like the picker, so it can be used as the position
        // directly.
        if(TextUtils.isEmpty(getArguments().getString(ARGUMENT_MONTH_INDEX))) {
            final int currentMonth = Calendar.getInstance().get(Calendar.MONTH);
            monthPicker.setValue(currentMonth);
        } else {
            // A month argument of "3" becomes position 2, the third month.
            monthPicker.setValue(getSelectedMonth());
        }

        final NumberPicker yearPicker = (NumberPicker) root.findViewById(R.id.yearPicker);
        // If the first banking day starts with year Y and the last with Y+2, the picker shows Y,
        // Y+1 and Y+2.
        List<String> years = Arrays.asList(getYears(workingDays));
        yearPicker.setMaxValue(years.size() - 1);
        yearPicker.setMinValue(0);
        yearPicker.setDisplayedValues(years.toArray(new String[0]));
        final String selectedYear = getSelectedYear();
        // A null year or one not in the range leaves the picker on the first year.
        int selectedYearIndex = getYearIndex(years, selectedYear);
        yearPicker.setValue(selectedYearIndex);

        // Build dialog
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getContext().getResources().getString(R.string.payment_agreements_endOfMonth_title));
        builder.setView(root);
        builder.setNegativeButton(R.string.app_cancel_action, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                final EndOfMonthPickerDialogListener listener = getListener();
                if (listener != null) {
                    listener.endOfMonthPickerCancelled();
                }
            }
        });
        builder.setPositiveButton(R.string.app_ok_action, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                final EndOfMonthPickerDialogListener listener = getListener();
                if (listener != null) {
                    // The picker value is only a position, so the year is read from the displayed
                    // string at that position and parsed back to a number.
                    listener.endOfMonthSelected(monthPicker.getValue(), Integer.valueOf(yearPicker.getDisplayedValues()[yearPicker.getValue()]), getDialogueTag());
                }
            }
        });

        return builder.create();
    }

    @Override
    public void onCancel(final DialogInterface dialog) {
        // Back or a tap outside cancels without the Cancel button, so the listener is told here.
        super.onCancel(dialog);
        final EndOfMonthPickerDialogListener listener = getListener();
        if (listener != null) {
            listener.endOfMonthPickerCancelled();
        }
    }

    private String[] getMonths(){
        ArrayList<String> listItems = new ArrayList<String>();

        for (int i=0; i<12; i++) {
            listItems.add(new DateFormatSymbols().getMonths()[i]);
        }
        return listItems.toArray(new String[listItems.size()]);
    }

    private String[] getYears(ArrayList<String> workingDays){
        ArrayList<String> listItems = new ArrayList<String>();

        // Only the first four characters of an entry are parsed, so anything after the year is
        // ignored; an empty list fails here on get(0).
        int firstYear = Integer.valueOf(workingDays.get(0).substring(0, 4));
        int lastYear =  Integer.valueOf(workingDays.get(workingDays.size() - 1).substring(0, 4));
        for(int i=firstYear; i<=lastYear; i++) {
            listItems.add(Integer.toString(i));
        }
        return listItems.toArray(new String[listItems.size()]);
    }

    /**
     * Scans every year without stopping and compares the first four characters, so the last match
     * wins; with no match or a null year the result stays 0.
     */
    private int getYearIndex(List<String> years, String selectedYear){
        int yearIndex = 0;
        int index = 0;

        if(selectedYear != null){
            while(yearIndex < years.size()) {
                String currentYear = years.get(yearIndex);
                if(currentYear.substring(0, 4).equals(selectedYear)){
                    index = yearIndex;
                }
                yearIndex++;
            }
        }
        return index;
    }

    private int getSelectedMonth(){
        // Turns the one-based month string into a zero-based picker position.
        return getArguments().getString(ARGUMENT_MONTH_INDEX) == "" ? 0 : Integer.valueOf(getArguments().getString(ARGUMENT_MONTH_INDEX)) - 1;
    }

    private String getSelectedYear(){
        return getArguments().getString(ARGUMENT_YEAR_INDEX);
    }

    private EndOfMonthPickerDialogListener getListener(){
        // A recreated dialog has lost the field, so the listener is looked up again among the
        // fragments of the manager that shows this dialog.
        if (mListener == null) {
            // The loop does not break, so if several fragments implement the listener, the last
            // one in the manager's list is used.
            for (Fragment fragment : getFragmentManager().getFragments()) {
                if (fragment instanceof EndOfMonthPickerDialogListener) {
                    mListener = (EndOfMonthPickerDialogListener) fragment;
                }
            }
        }
        return mListener;
    }

    private String getDialogueTag(){
        return getArguments().getString(DIALOGUE_TAG);
    }

    /**
     * Unchecked cast of the list that newInstance stored as a Serializable.
     */
    private ArrayList<String> getBankingDays(){
        return (ArrayList<String>) getArguments().getSerializable(ARGUMENT_LIST);
    }
}
