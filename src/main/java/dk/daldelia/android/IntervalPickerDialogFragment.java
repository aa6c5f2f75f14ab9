/*
 * Shows a modal dialog with a wheel of text labels so the user can pick one by index, and reports
 * the choice to the host. newInstance stores the labels and the starting index in the arguments,
 * onAttach requires the host context to implement IntervalPickerDialogListener, and onCreateDialog
 * builds the picker from those arguments. onStart disables OK, so the user must move to a
 * different index before confirming. Cancel calls intervalPickerCancelled and OK passes the picked
 * index to intervalSelected.
 */
package dk.daldelia.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;

public class IntervalPickerDialogFragment extends AbstractDialogFragment {

    /**
     * Argument keys are prefixed with the package name so they do not collide with other entries
     * in the argument bundle.
     */
    private final static String ARGUMENT_LABELS = IntervalPickerDialogFragment.class.getPackage().getName() + ".ARGUMENT_LABELS";
    private final static String ARGUMENT_INDEX = IntervalPickerDialogFragment.class.getPackage().getName() + ".ARGUMENT_INDEX";
    /**
     * Index shown first. It is read back from the arguments on every onCreateDialog, so it
     * survives recreation, and the value listener compares against it to decide whether OK is
     * enabled.
     */
    private int mStartIndex;
    private IntervalPickerDialogListener mListener;

    public interface IntervalPickerDialogListener {
        void intervalPickerCancelled();
        void intervalSelected(int interval);
    }

    public static IntervalPickerDialogFragment newInstance(String[] labels, int startIndex) {
        final IntervalPickerDialogFragment fragment = new IntervalPickerDialogFragment();
        fragment.setArguments(new Bundle());
        fragment.getArguments().putStringArray(ARGUMENT_LABELS, labels);
        fragment.getArguments().putInt(ARGUMENT_INDEX, startIndex);
        return fragment;
    }

    public IntervalPickerDialogFragment() {
        super();
    }

    /**
     * Clears the dismiss message of a retained dialog before its view is destroyed.
     */
    @Override
    public void onDestroyView() {
        final Dialog dialog = getDialog();

        if ((dialog != null) && getRetainInstance())
            dialog.setDismissMessage(null);

        super.onDestroyView();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Fails at attach time when the host cannot receive the result, since both buttons call
        // mListener without a null check.
        if (!(context instanceof IntervalPickerDialogListener))
            throw new IllegalStateException("Activity must implement the IntervalPickerDialogListener interface");

        mListener = (IntervalPickerDialogListener) context;
    }

    @Override
    public void onStart() {
        // The dialog's buttons exist only once it is shown, so the positive button is disabled
        // here rather than in onCreateDialog. It starts disabled because the picker starts on
        // mStartIndex.
        super.onStart();
        ((AlertDialog) getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final String[] stringValues = getArguments().getStringArray(ARGUMENT_LABELS);
        mStartIndex = getArguments().getInt(ARGUMENT_INDEX);

        final LayoutInflater inflater = getActivity().getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.interval_picker_dialog, getTaskActivity().getMainContentFrame(), false);

        final NumberPicker picker = dialogView.findViewById(R.id.numberPicker);
        // Picker values are array indices from 0 to length minus 1, and setDisplayedValues shows
        // the matching label. For example, labels Day, Week, Month with startIndex 1 show Week
        // first, and intervalSelected receives 0, 1 or 2.
        picker.setMaxValue(stringValues.length - 1);
        picker.setMinValue(0);
        picker.setDisplayedValues(stringValues);
        picker.setValue(mStartIndex);

        picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                final Dialog dialog = getDialog();

                // OK is enabled only while the selection differs from the start index, so
                // scrolling back to the start index disables it again.
                if (mStartIndex != newVal)
                    ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                else
                    ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
            }
        });

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.app_chooseInterval_title);
        builder.setView(dialogView);
        builder.setNegativeButton(R.string.app_cancel_action, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mListener.intervalPickerCancelled();
            }
        });
        builder.setPositiveButton(R.string.app_ok_action, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mListener.intervalSelected(picker.getValue());
            }
        });

        return builder.create();
    }
}
