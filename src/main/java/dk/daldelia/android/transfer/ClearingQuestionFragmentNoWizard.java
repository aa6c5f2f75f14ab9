/*
 * Form step where the user picks a clearing choice from a list fetched through TransferService,
 * then confirms it with the primary button. The host activity must implement Callback, otherwise
 * the cast in onAttach throws. clearingChoice and clearingChoiceList are shared by the click
 * listener, the adapter and the load callback. Both are written to saved state so a recreated view
 * can restore them. Each onActivityCreated starts a load unless one is already running, and the
 * secondary button is hidden.
 */
package dk.daldelia.android.transfer;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import dk.daldelia.android.AbstractResponseListener;
import dk.daldelia.android.sharedpayment.TransferService;
import dk.daldelia.android.paymentagreement.formfragments.AbstractFormInputFragment;
import dk.daldelia.android.sharedpayment.model.ClearingChoice;

public class ClearingQuestionFragmentNoWizard extends AbstractFormInputFragment {

    /**
     * Used both as an argument key (initial choice from newInstance) and as a saved-state key.
     */
    private static final String DATA_CLEARING_CHOICE = ClearingQuestionFragmentNoWizard.class.getName() + ".DATA_CLEARING_CHOICE";
    /**
     * Saved-state key only; the arguments never carry the list.
     */
    private static final String DATA_CLEARING_CHOICE_LIST = ClearingQuestionFragmentNoWizard.class.getName() + ".DATA_CLEARING_CHOICE_LIST";
    private ClearingAdapter adapter;
    private Callback callback;
    /**
     * Null until a load succeeds or saved state is restored; the adapter reports zero rows
     * meanwhile.
     */
    private ClearingChoice[] clearingChoiceList = null;
    /**
     * Compared with == against list entries in the adapter, so a row is checked only when it is
     * the same object as this value.
     */
    private ClearingChoice clearingChoice;
    private ListView listView;

    static ClearingQuestionFragmentNoWizard newInstance(ClearingChoice clearingChoice) {
        ClearingQuestionFragmentNoWizard f = new ClearingQuestionFragmentNoWizard();
        f.setArguments(new Bundle());
        f.getArguments().putSerializable(DATA_CLEARING_CHOICE, clearingChoice);
        return f;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        this.callback = (Callback) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.clearing_question_fragment_no_wizard, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (adapter == null) {
            adapter = new ClearingAdapter();
        }

        if (clearingChoice == null) {
            // Saved state, when present, takes precedence over the arguments given to newInstance.
            clearingChoice = (ClearingChoice) getSerializable(DATA_CLEARING_CHOICE, savedInstanceState != null ? savedInstanceState : getArguments());
        }

        // A missing or Unknown choice falls back to Standard, so the label and the primary button
        // always have a value.
        if (clearingChoice == null || clearingChoice == ClearingChoice.Unknown) {
            clearingChoice = ClearingChoice.Standard;
        }

        if (clearingChoiceList == null && savedInstanceState != null) {
            clearingChoiceList = (ClearingChoice[]) getSerializable(DATA_CLEARING_CHOICE_LIST, savedInstanceState);
        }

        // The info label only appears once choices exist, either restored here or after a
        // successful load.
        if (clearingChoiceList != null) {
            findViewById(R.id.clearing_question_text_label).setVisibility(View.VISIBLE);
        }

        listView = (ListView) findViewById(R.id.listView);

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A tap only changes the local selection and label; nothing is reported until the
                // primary button is pressed.
                clearingChoice = adapter.getItem(position);
                TextView labelText = (TextView) findViewById(R.id.clearing_question_text_label);
                labelText.setText(clearingChoice.getInfoId());
                adapter.notifyDataSetChanged();
            }
        });

        if (clearingChoice != null) {
            TextView labelText = (TextView) findViewById(R.id.clearing_question_text_label);
            // Shows the info text of the initial or restored choice before any tap.
            labelText.setText(clearingChoice.getInfoId());
        }

        getPrimaryButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends whatever choice is current, including the Standard default if the user
                // never tapped a row.
                callback.onClearingSet(clearingChoice);
            }
        });

        getSecondaryButton().setVisibility(View.GONE);

        // Runs on every onActivityCreated, even when a list was restored, so a restored list gets
        // refreshed.
        loadClearingChoices();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putSerializable(DATA_CLEARING_CHOICE, clearingChoice);
        // Saving the list lets a recreated view show rows before the new load finishes.
        outState.putSerializable(DATA_CLEARING_CHOICE_LIST, clearingChoiceList);
    }

    @Override
    public int getTitle() {
        return R.string.transfer_clearing_label;
    }

    /**
     * running() marks a request in flight so a second call returns early. done() clears the mark
     * with stopped() and hides the progress indicator.
     */
    private void loadClearingChoices() {
        if (isRunning()) {
            return;
        }
        running();
        TransferService.getClearingChoice(new AbstractResponseListener<ClearingChoice[]>(this) {
            @Override
            public void success(ClearingChoice[] clearingChoice) {
                // Replaces the list but keeps clearingChoice; if that object is not among the new
                // entries, no radio is checked.
                clearingChoiceList = clearingChoice;
                adapter.notifyDataSetChanged();
                findViewById(R.id.clearing_question_text_label).setVisibility(View.VISIBLE);
            }

            @Override
            public void done() {
                stopped();
                hideProgressIndicator();
            }
        });
    }

    /**
     * Adds onClearingSet to the base form callback; the host activity implements both.
     */
    public interface Callback extends AbstractFormInputFragment.Callback {
        public void onClearingSet(ClearingChoice clearingChoice);
    }

    private TextView getPrimaryButton() {
        return (TextView) getView().findViewById(dk.daldelia.android.sharedpayment.R.id.primary);
    }

    private TextView getSecondaryButton() {
        return (TextView) getView().findViewById(dk.daldelia.android.sharedpayment.R.id.secondary);
    }

    private class ClearingAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return clearingChoiceList == null ? 0 : clearingChoiceList.length;
        }

        @Override
        public ClearingChoice getItem(int i) {
            // Only called for positions below getCount, so the list is non-null whenever this
            // runs.
            return clearingChoiceList[i];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows reuse convertView when possible. The radio is checked by identity with the
            // current clearingChoice.
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.wizard_select_item, parent, false);
            }

            ((TextView) convertView.findViewById(android.R.id.text1)).setText(getItem(position).getTitleId());
            ((RadioButton) convertView.findViewById(R.id.selected)).setChecked((clearingChoice == getItem(position)));
            return convertView;
        }
    }
}
