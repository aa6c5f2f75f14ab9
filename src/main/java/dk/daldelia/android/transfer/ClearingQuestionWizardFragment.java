/*
 * Wizard step showing clearing choices that TaskManagerFragment loads through the TaskProvider
 * from getTaskProvider. Every tap reports the choice to the host at once through
 * Callback.onClearingSet, with no separate confirm button. Navigation buttons are wired by
 * NavigationButtonHandling.newFormStyle with the activity's OnNavigationListener. The host
 * activity must implement both interfaces, otherwise onAttach throws ClassCastException. The
 * selected choice and loaded list are kept in saved state, and resetClearingChoice lets outside
 * code move the selection back to the first loaded entry.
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
import dk.daldelia.android.TaskManagerFragment;
import dk.daldelia.android.TaskProvider;
import dk.daldelia.android.sharedpayment.TransferService;
import dk.daldelia.android.sharedpayment.model.ClearingChoice;
import dk.daldelia.android.task.AbstractAsync;
import dk.daldelia.android.wizard.NavigationButtonHandling;
import dk.daldelia.android.wizard.OnNavigationListener;

public class ClearingQuestionWizardFragment extends TaskManagerFragment<Void, ClearingChoice[]> {

    private static final String DATA_CLEARING_CHOICE = ClearingQuestionWizardFragment.class.getName() + ".DATA_CLEARING_CHOICE";
    private static final String DATA_CLEARING_CHOICE_LIST = ClearingQuestionWizardFragment.class.getName() + ".DATA_CLEARING_CHOICE_LIST";
    private ClearingAdapter adapter;
    private Callback callback;
    /**
     * Taken from the host activity and passed to NavigationButtonHandling in onActivityCreated.
     */
    private OnNavigationListener navigationListener;
    private ClearingChoice[] clearingChoiceList = null;
    private ClearingChoice clearingChoice;

    static ClearingQuestionWizardFragment newInstance(ClearingChoice clearingChoice) {
        ClearingQuestionWizardFragment f = new ClearingQuestionWizardFragment();
        f.setArguments(new Bundle());
        f.getArguments().putSerializable(DATA_CLEARING_CHOICE, clearingChoice);
        return f;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        this.callback = (Callback) activity;
        this.navigationListener = (OnNavigationListener) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.clearing_question_wizard_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (adapter == null) {
            adapter = new ClearingAdapter();
        }

        if (clearingChoice == null) {
            // Saved state, when present, takes precedence over the arguments from newInstance.
            clearingChoice = (ClearingChoice) getSerializable(DATA_CLEARING_CHOICE, savedInstanceState != null ? savedInstanceState : getArguments());
        }

        // Missing or Unknown falls back to Standard, so the label always has text.
        if (clearingChoice == null || clearingChoice == ClearingChoice.Unknown) {
            clearingChoice = ClearingChoice.Standard;
        }

        if (clearingChoiceList == null && savedInstanceState != null) {
            // The list is only restored from saved state; otherwise it arrives through dataLoaded.
            clearingChoiceList = (ClearingChoice[]) getSerializable(DATA_CLEARING_CHOICE_LIST, savedInstanceState);
        }

        if (clearingChoiceList != null) {
            findViewById(R.id.clearing_question_text_label).setVisibility(View.VISIBLE);
        }

        ((ListView) findViewById(R.id.listView)).setAdapter(adapter);
        ((ListView) findViewById(R.id.listView)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Unlike the form variant, each tap is reported to the host immediately, before
                // the rows are redrawn.
                clearingChoice = adapter.getItem(position);
                TextView labelText = (TextView) findViewById(R.id.clearing_question_text_label);
                labelText.setText(clearingChoice.getInfoId());
                callback.onClearingSet(clearingChoice);
                adapter.notifyDataSetChanged();
            }
        });

        // Shows the info text of the initial or restored choice before any tap.
        if (clearingChoice != null) {
            TextView labelText = (TextView) findViewById(R.id.clearing_question_text_label);
            labelText.setText(clearingChoice.getInfoId());
        }

        NavigationButtonHandling.newFormStyle(this.getView(), this, navigationListener);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putSerializable(DATA_CLEARING_CHOICE, clearingChoice);
        outState.putSerializable(DATA_CLEARING_CHOICE_LIST, clearingChoiceList);
    }


    @Override
    protected TaskProvider<Void, ClearingChoice[]> getTaskProvider() {
        return new TaskProvider<Void, ClearingChoice[]>() {
            @Override
            public AbstractAsync.AsyncTaskWrapper<Void, ClearingChoice[]> loadData(AbstractResponseListener<ClearingChoice[]> listener) {
                return TransferService.getClearingChoice(listener);
            }

            @Override
            public void dataLoaded(ClearingChoice[] data) {
                clearingChoiceList = data;
                adapter.notifyDataSetChanged();
                findViewById(R.id.clearing_question_text_label).setVisibility(View.VISIBLE);
            }
        };

    }

    @Override
    protected boolean isLoaded() {
        return clearingChoiceList != null;
    }


    /**
     * With a loaded list, selects its first entry and redraws. Without one, the current choice is
     * left unchanged. In both cases it returns the resulting choice, so callers can report it.
     */
    public ClearingChoice resetClearingChoice() {

        if (clearingChoiceList != null) {
            clearingChoice = clearingChoiceList[0];
        }

        // The adapter is null until onActivityCreated has run, so calls made before that skip the
        // redraw.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        return clearingChoice;
    }

    public interface Callback {
        public void onClearingSet(ClearingChoice clearingChoice);
    }

    private class ClearingAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return clearingChoiceList == null ? 0 : clearingChoiceList.length;
        }

        @Override
        public ClearingChoice getItem(int i) {
            // Only called for positions below getCount, so the list is non-null here.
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
