/*
 * Shows a list of clearing options and reports the one the user confirms to the hosting activity,
 * which must implement Callback or the cast in onAttach throws ClassCastException. newInstance
 * stores an exception status in the arguments, and onActivityCreated turns that status into two or
 * three title strings through getSpinnerItems. Tapping a row sets selectedIndex, shows the
 * matching help text and redraws the rows so the adapter can move the radio mark. The OK button
 * passes the index to handleSelectedClearing, which maps the title text back to a ClearingChoice.
 * Because the instance is retained, the adapter and selectedIndex live on across activity
 * recreation.
 */
package dk.daldelia.android.transfer;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import dk.daldelia.android.sharedpayment.SharedPaymentApiExceptionWrapper;
import dk.daldelia.android.sharedpayment.model.ClearingChoice;

public class ClearingQuestionFragment extends Fragment {

    /**
     * Argument key, prefixed with the class name so it cannot clash with keys from other classes
     * in the same bundle.
     */
    private static final String DATA_STATUS = ClearingQuestionFragment.class.getName() + ".DATA_STATUS";
    /**
     * -1 means no row chosen yet: the help label stays hidden and the OK button does nothing.
     * ClearingAdapter.getView reads this field to decide which radio button is checked.
     */
    private int selectedIndex = -1;
    private ClearingAdapter adapter;

    private Callback callback;

    static ClearingQuestionFragment newInstance(SharedPaymentApiExceptionWrapper.SharedPaymentExceptionType status) {
        ClearingQuestionFragment f = new ClearingQuestionFragment();
        f.setArguments(new Bundle());
        f.getArguments().putSerializable(DATA_STATUS, status);
        return f;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        this.callback = (Callback) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.clearing_question_fragment, container, false);
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A retained fragment keeps its fields across configuration changes, which is why the
        // adapter is only built when null and why a non -1 selectedIndex is restored into the
        // label below.
        setRetainInstance(true);

        if (adapter == null){
            // The status is read only from the arguments set in newInstance, not from saved state.
            SharedPaymentApiExceptionWrapper.SharedPaymentExceptionType status = (SharedPaymentApiExceptionWrapper.SharedPaymentExceptionType) getArguments().getSerializable(DATA_STATUS);
            String[] items = getSpinnerItems(status);
            adapter = new ClearingAdapter(getActivity(), R.layout.wizard_select_item, items);
        }

        ((ListView) getView().findViewById(R.id.clearing_question_listview)).setAdapter(adapter);
        ((ListView) getView().findViewById(R.id.clearing_question_listview)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // notifyDataSetChanged below redraws every row so only the row at this position
                // shows a checked radio.
                selectedIndex = position;
                TextView labelText = (TextView) getView().findViewById(R.id.clearing_question_text_label);
                labelText.setText(getHelpText(adapter.getItem(selectedIndex)));
                getView().findViewById(R.id.clearing_question_text_label).setVisibility(View.VISIBLE);

                adapter.notifyDataSetChanged();
            }
        });

        // After recreation the retained selection needs its help text set again, because the view
        // is new.
        if (selectedIndex != -1) {
            TextView labelText = (TextView) getView().findViewById(R.id.clearing_question_text_label);
            labelText.setText(getHelpText(adapter.getItem(selectedIndex)));
            getView().findViewById(R.id.clearing_question_text_label).setVisibility(View.VISIBLE);
        }

        getView().findViewById(R.id.clearing_question_ok_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a selection the click is ignored rather than reporting a default.
                if (selectedIndex != -1){
                    handleSelectedClearing(selectedIndex);
                }
            }
        });
    }


    /**
     * Row order follows these cases, for example CHOOSE_CLEARING_STANDARD_STRAKS gives standard at
     * 0 and straks at 1. A null status or any other case returns null.
     */
    private String[] getSpinnerItems(SharedPaymentApiExceptionWrapper.SharedPaymentExceptionType status) {
        if (status==null){
            return null;
        }

        String[] items = null;
        switch (status) {
            case CHOOSE_CLEARING_STANDARD_INTRADAY_STRAKS:
                items = new String[3];
                items[0] = getResources().getString(R.string.transfer_dayclearing_standard_title);
                items[1] = getResources().getString(R.string.transfer_dayclearing_day_title);
                items[2] = getResources().getString(R.string.transfer_straksclearing_title);
                break;
            case CHOOSE_CLEARING_STANDARD_INTRADAY:
                items = new String[2];
                items[0] = getResources().getString(R.string.transfer_dayclearing_standard_title);
                items[1] = getResources().getString(R.string.transfer_dayclearing_day_title);
                break;
            case CHOOSE_CLEARING_STANDARD_STRAKS:
                items = new String[2];
                items[0] = getResources().getString(R.string.transfer_dayclearing_standard_title);
                items[1] = getResources().getString(R.string.transfer_straksclearing_title);
                break;
            default:
                break;
        }
        return items;
    }

    /**
     * Matches the row title case-insensitively against the same string resources used in
     * getSpinnerItems, so both places must use the same strings. With the STANDARD_STRAKS list,
     * index 1 matches the straks title and reports Express. A title that matches none sends no
     * callback.
     */
    public void handleSelectedClearing(int selectedIndex) {
        if (adapter.getItem(selectedIndex).equalsIgnoreCase(getResources().getString(R.string.transfer_dayclearing_standard_title))) {
            callback.ClearingSet(ClearingChoice.Standard);
        } else if (adapter.getItem(selectedIndex).equalsIgnoreCase(getResources().getString(R.string.transfer_dayclearing_day_title))) {
            callback.ClearingSet(ClearingChoice.Intraday);
        } else if (adapter.getItem(selectedIndex).equalsIgnoreCase(getResources().getString(R.string.transfer_straksclearing_title))) {
            callback.ClearingSet(ClearingChoice.Express);
        }
    }

    /**
     * Uses the same title matching as handleSelectedClearing. An unmatched title returns the empty
     * string, which clears the label.
     */
    private String getHelpText(String clearingTitel) {
        String helpText = "";

        if (clearingTitel.equalsIgnoreCase(getResources().getString(R.string.transfer_dayclearing_standard_title))){
            helpText = getResources().getString(R.string.transfer_dayclearing_standardInfo_label);
        } else if (clearingTitel.equalsIgnoreCase(getResources().getString(R.string.transfer_dayclearing_day_title))){
            helpText = getResources().getString(R.string.transfer_dayclearing_dayInfo_label);
        } else if (clearingTitel.equalsIgnoreCase(getResources().getString(R.string.transfer_straksclearing_title))){
            helpText = getResources().getString(R.string.transfer_straksclearing_info_label);
        }

        return helpText;
    }

    /**
     * Implemented by the host activity; receives the confirmed choice from handleSelectedClearing.
     */
    public interface Callback {
        public void ClearingSet(ClearingChoice clearingChoice);
    }

    /**
     * Backed by the title array. getView is overridden to add the radio mark based on the outer
     * selectedIndex.
     */
    private class ClearingAdapter extends ArrayAdapter<String> {

        public ClearingAdapter(Context context, int textViewResourceId,
                               String[] objects) {
            super(context, textViewResourceId, objects);
        }


        /**
         * Reuses convertView when given and inflates wizard_select_item only when none is passed.
         * The radio is checked only when position equals selectedIndex, so each redraw shows the
         * current selection.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.wizard_select_item, parent, false);
            }

            ((TextView) convertView.findViewById(android.R.id.text1)).setText(getItem(position));
            ((RadioButton) convertView.findViewById(R.id.selected)).setChecked(selectedIndex == position);
            return convertView;
        }


    }
}
