/*
 * Shows a dialog with one number picker for choosing a payment frequency from a supplied list, and
 * reports the choice or a cancellation to a listener. newInstance puts the list and the
 * preselected frequency into the arguments and keeps the listener in a field. onCreateDialog
 * labels the picker with each entry's frequency label, then preselects the entry whose id matches
 * the given frequency or, when none is given, the entry flagged as default. OK hands the listener
 * the frequency at the picked position; Cancel, Back or a tap outside report a cancellation.
 */
package dk.daldelia.android.paymentagreement.regulartransfer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.NumberPicker;

import dk.daldelia.android.AbstractDialogFragment;
import dk.daldelia.android.paymentagreement.R;
import dk.daldelia.android.paymentagreement.model.Frequency;
import dk.daldelia.android.paymentagreement.model.FrequencyModelList;

import java.util.ArrayList;

public class FrequencyPickerDialog extends AbstractDialogFragment {

    //We use the packagename as prefix for bundle arguments.
    private static final String ARGUMENT_LIST = FrequencyPickerDialog.class.getPackage().getName() + ".ARGUMENT_LIST";
    private static final String ARGUMENT_SELECTED_FREQUENCY = FrequencyPickerDialog.class.getPackage().getName() + ".ARGUMENT_INDEX";

    public interface FrequencyPickerDialogListener {
        void frequencyPickerCancelled();
        void frequencySelected(final Frequency chosenFrequency);
    }

    /**
     * payFrequencies must be non-empty, since the picker's maximum is its size minus one;
     * selectedFrequency may be null to fall back to the default entry.
     */
    public static FrequencyPickerDialog newInstance(final ArrayList<FrequencyModelList> payFrequencies, final Frequency selectedFrequency, FrequencyPickerDialogListener listener) {
        FrequencyPickerDialog instance = new FrequencyPickerDialog();
        instance.mListener = listener;
        instance.setArguments(new Bundle());
        instance.getArguments().putSerializable(ARGUMENT_LIST, payFrequencies);
        instance.getArguments().putSerializable(ARGUMENT_SELECTED_FREQUENCY, selectedFrequency);
        return instance;
    }

    private FrequencyPickerDialogListener mListener;

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        // Keeps this fragment instance across activity recreation, so mListener, which is not
        // stored in the bundle, survives.
        setRetainInstance(true);
        final ArrayList<FrequencyModelList> paymentFrequencies = (ArrayList<FrequencyModelList>) getArguments().getSerializable(ARGUMENT_LIST);
        Frequency selectedFrequency = (Frequency) getArguments().getSerializable(ARGUMENT_SELECTED_FREQUENCY);

        View root = getActivity().getLayoutInflater().inflate(R.layout.frequency_picker_dialog, getTaskActivity().getMainContentFrame(), false);

        final NumberPicker frequencyPicker = (NumberPicker) root.findViewById(R.id.frequencyPicker);
        frequencyPicker.setMaxValue(paymentFrequencies.size() - 1);
        frequencyPicker.setMinValue(0);
        frequencyPicker.setDisplayedValues(getLabels(paymentFrequencies));
        // The picker positions follow the list order, the same order that getLabels uses for the
        // labels.
        frequencyPicker.setValue(getIndex(paymentFrequencies, selectedFrequency));

        // Build dialog
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getContext().getResources().getString(R.string.payment_agreements_chooseFrequency_title));
        builder.setView(root);
        builder.setNegativeButton(R.string.app_cancel_action, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                mListener.frequencyPickerCancelled();
            }
        });
        builder.setPositiveButton(R.string.app_ok_action, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                // The picker value is a position in paymentFrequencies, so it maps straight back
                // to that entry's Frequency.
                Frequency selectedFrequency = paymentFrequencies.get(frequencyPicker.getValue()).getFrequency();
                mListener.frequencySelected(selectedFrequency);
            }
        });
        return builder.create();
    }

    @Override
    public void onCancel(final DialogInterface dialog) {
        // Back or a tap outside cancels without the Cancel button, so the listener is told here.
        super.onCancel(dialog);
        mListener.frequencyPickerCancelled();
    }

    private String[] getLabels(final ArrayList<FrequencyModelList> paymentFrequencies){
        ArrayList<String> listItems = new ArrayList<String>();

        for (final FrequencyModelList current : paymentFrequencies) {
            listItems.add(current.getFrequency().getLabel());
        }
        return listItems.toArray(new String[listItems.size()]);
    }

    /**
     * With no selection, the last entry flagged as default wins; otherwise the last entry whose id
     * equals the selected id wins. If nothing matches, position 0 is used. For example, with
     * defaults flagged at positions 1 and 3, the result is 3.
     */
    private int getIndex(final ArrayList<FrequencyModelList> paymentFrequencies, Frequency selectedFrequency){
        int frequencyIndex = 0;
        int index = 0;

        if(selectedFrequency == null) {
            while(frequencyIndex < paymentFrequencies.size()){
                if(paymentFrequencies.get(frequencyIndex).getDefault()){
                    index = frequencyIndex;
                }
                frequencyIndex++;
            }
        } else {
            while(frequencyIndex < paymentFrequencies.size()){
                Frequency current = paymentFrequencies.get(frequencyIndex).getFrequency();
                if(current.getId().equals(selectedFrequency.getId())){
                    index = frequencyIndex;
                }
                frequencyIndex++;
            }
        }
        return index;
    }
}
