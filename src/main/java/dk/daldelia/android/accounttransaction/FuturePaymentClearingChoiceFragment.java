/*
 * Lets the user pick a clearing choice from a radio-button list. The list comes from the fragment
 * arguments on first creation and from saved state after a restore, and it is fetched from
 * FuturePaymentService when neither holds one. The selection defaults to Standard, sets the info
 * text above the list, and is saved together with the list. The primary button reports the current
 * selection through Callback and the secondary button cancels. The host activity must implement
 * Callback.
 */
package dk.daldelia.android.accounttransaction;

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
import dk.daldelia.android.AbstractTaskFragment;
import dk.daldelia.android.accounttransaction.model.FuturePaymentClearingChoice;
import dk.daldelia.android.accounttransaction.service.FuturePaymentService;

public class FuturePaymentClearingChoiceFragment extends AbstractTaskFragment {
    public interface Callback {
        void onClearingSelected(FuturePaymentClearingChoice clearingChoice);

        void onCancelled();
    }

    private static final String DATA_CLEARING_CHOICE = FuturePaymentClearingChoiceFragment.class.getName()
            + ".DATA_CLEARING_CHOICE";
    private static final String DATA_CLEARING_CHOICE_LIST = FuturePaymentClearingChoiceFragment.class.getName()
            + ".DATA_CLEARING_CHOICE_LIST";

    private Callback mCallback;
    private ClearingAdapter mAdapter;
    private ListView mListView;
    private FuturePaymentClearingChoice mClearingChoice;
    /**
     * Null until a list is known; the adapter then shows no rows.
     */
    private FuturePaymentClearingChoice[] mClearingChoiceList = null;

    static FuturePaymentClearingChoiceFragment newInstance(FuturePaymentClearingChoice[] clearingChoices) {
        FuturePaymentClearingChoiceFragment fragment = new FuturePaymentClearingChoiceFragment();
        fragment.setArguments(new Bundle());
        fragment.getArguments().putSerializable(DATA_CLEARING_CHOICE_LIST, clearingChoices);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Throws ClassCastException if the host activity does not implement Callback.
        mCallback = (Callback) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.futurepayment_clearing_choice_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Kept across view re-creation while the fragment instance lives, so it is created only
        // once.
        if (mAdapter == null) {
            mAdapter = new ClearingAdapter();
        }


        if (mClearingChoice == null) {
            // Reads saved state when present, else the arguments; newInstance puts only the list
            // in the arguments, so on first launch this yields null.
            mClearingChoice = (FuturePaymentClearingChoice) getSerializable(DATA_CLEARING_CHOICE,
                    (savedInstanceState != null ? savedInstanceState : getArguments()));

        }


        // Both a missing choice and Unknown fall back to Standard, so a choice is always selected.
        if (mClearingChoice == null || mClearingChoice == FuturePaymentClearingChoice.Unknown) {
            mClearingChoice = FuturePaymentClearingChoice.Standard;
        }

        if (mClearingChoiceList == null) {
            // A restore reads the list saved by onSaveInstanceState rather than the original
            // arguments.
            if (savedInstanceState == null) {
                mClearingChoiceList = getClearingChoiceList();
            } else {
                mClearingChoiceList = (FuturePaymentClearingChoice[]) getSerializable(DATA_CLEARING_CHOICE_LIST,
                        savedInstanceState);
            }
        }

        // With a list the question label is shown at once; without one the choices are fetched and
        // the label is shown when they arrive.
        if (mClearingChoiceList != null) {
            findViewById(R.id.clearing_question_text_label).setVisibility(View.VISIBLE);
        } else {
            loadClearingChoices();
        }

        mListView = (ListView) findViewById(R.id.listView);

        {
            mListView.setAdapter(mAdapter);
            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // A tap only changes the selection and the info text; the choice is reported
                    // when the primary button is pressed. notifyDataSetChanged redraws the radio
                    // buttons.
                    mClearingChoice = mAdapter.getItem(position);
                    final TextView titleView = (TextView) findViewById(R.id.clearing_question_text_label);
                    titleView.setText(mClearingChoice.getInfoId());
                    mAdapter.notifyDataSetChanged();
                }
            });
        }

        if (mClearingChoice != null) {
            final TextView titleView = (TextView) findViewById(R.id.clearing_question_text_label);
            titleView.setText(mClearingChoice.getInfoId());
        }

        getPrimaryButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reports the current selection, which is Standard unless the user tapped another
                // row.
                mCallback.onClearingSelected(mClearingChoice);
            }
        });

        getSecondaryButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCallback.onCancelled();
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putSerializable(DATA_CLEARING_CHOICE, mClearingChoice);
        outState.putSerializable(DATA_CLEARING_CHOICE_LIST, mClearingChoiceList);
    }

    private FuturePaymentClearingChoice[] getClearingChoiceList() {
        return (FuturePaymentClearingChoice[]) getArguments()
                .getSerializable(DATA_CLEARING_CHOICE_LIST);
    }

    private void loadClearingChoices() {

        // Prevents a second request while one is in progress.
        if (isRunning()) {
            return;
        }

        runAndShowProgressIndicator();

        FuturePaymentService.getClearingChoice(new AbstractResponseListener<FuturePaymentClearingChoice[]>(this) {
            @Override
            public void success(FuturePaymentClearingChoice[] result) {
                // With exactly one choice returned, that choice is selected and reported at once and
                // no list is shown.
                if (result.length == 1) {
                    mClearingChoice = result[0];
                    mCallback.onClearingSelected(mClearingChoice);
                } else {
                    mClearingChoiceList = result;
                    // Redraws the list with the fetched choices; an empty result gives no rows.
                    mAdapter.notifyDataSetChanged();
                    findViewById(R.id.clearing_question_text_label).setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void done() {
                // Runs whatever the outcome, clearing the running state and the progress
                // indicator.
                stopped();
                hideProgressIndicator();
            }
        });
    }

    private TextView getPrimaryButton() {
        return (TextView) getView().findViewById(R.id.primary);
    }

    private TextView getSecondaryButton() {
        return (TextView) getView().findViewById(R.id.secondary);
    }

    private class ClearingAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // Zero rows while no list is known.
            return (mClearingChoiceList == null ? 0 : mClearingChoiceList.length);
        }

        @Override
        public FuturePaymentClearingChoice getItem(int position) {
            return mClearingChoiceList[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, final ViewGroup parent) {
            if (convertView == null) {
                // Reuses a recycled row when the list passes one; otherwise inflates a new one.
                convertView = getActivity().getLayoutInflater()
                        .inflate(R.layout.wizard_select_item, parent, false);
            }

            TextView titleView = (TextView) convertView.findViewById(android.R.id.text1);
            titleView.setText(getItem(position).getTitleId());

            RadioButton radioButton = (RadioButton) convertView.findViewById(R.id.selected);
            // Compares by identity, so only the row holding the selected choice is checked.
            radioButton.setChecked(mClearingChoice == getItem(position));
            return convertView;
        }
    }
}
