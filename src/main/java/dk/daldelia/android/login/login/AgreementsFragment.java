/*
 * Lists the user's agreements, each with a radio button. A tap on the preferred agreement is
 * reported straight back; any other tap asks UserService for that agreement's configuration and
 * reports the selection once the call succeeds. All data comes from the host activity through
 * Callback, which onAttach casts the activity to, so the host must implement it. A device-token
 * error from the fetch goes to onMustEnableApp instead of the generic handler. The running flag
 * and selectedIndex carry state across the call and across recreation, so the progress dialog
 * returns on resume and the tapped row stays checked.
 */
package dk.daldelia.android.login.login;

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
import dk.daldelia.android.ViewHolder;
import dk.daldelia.android.integration.RestApiException;
import dk.daldelia.android.login.LoginApiExceptionWrapper;
import dk.daldelia.android.login.R;
import dk.daldelia.android.login.login.model.AgreementConfiguration;
import dk.daldelia.android.login.login.model.UserAndAgreement;
import dk.daldelia.android.login.login.service.UserService;

public class AgreementsFragment extends AbstractTaskFragment {

    /**
     * No row tapped yet; the adapter then checks the preferred agreement instead.
     */
    private static final int NO_SELECT = -1;

    /**
     * Bundle key under which onSaveInstanceState keeps selectedIndex.
     */
    static final String DATA_SELECTED_INDEX = AgreementsFragment.class.getName() + "DATA_SELECTED_INDEX";

    private AgreementAdapter adapter;
    private Callback listener;
    /**
     * True from the start of getAgreement until done(); onResume uses it to show the loading
     * dialog again.
     */
    private boolean running;
    private int selectedIndex = NO_SELECT;

    public static AgreementsFragment newInstance() {
        return new AgreementsFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        listener = (Callback) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.default_listview_empty_item, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The empty text starts blank; handleEmptyText runs only from setAdapter.
        getEmptyView().setText("");
        if (savedInstanceState != null) {
            selectedIndex = savedInstanceState.getInt(DATA_SELECTED_INDEX);
        }

        // The shared layout has navigation buttons that this screen does not use.
        View v = getView().findViewById(R.id.navigationButtons);
        v.setVisibility(View.GONE);

        setupListView();
    }

    protected void setupListView() {
        ListView lv = (ListView) getView().findViewById(android.R.id.list);
        lv.setAdapter(adapter = new AgreementAdapter());
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Recorded before any call, so the tapped row stays checked while the fetch runs.
                selectedIndex = position;
                final UserAndAgreement agreement = adapter.getItem(position);
                // Tapping the current preferred agreement needs no server round trip.
                if (agreement.equals(listener.getPreferredAgreement())) {
                    listener.preferredAgreementSelected(agreement);
                    // Redraws the rows so the radio moves to selectedIndex.
                    adapter.notifyDataSetChanged();
                } else {
                    getAgreement(agreement);
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        if (running) {
            showProgressDialog(R.string.agreements_loading_label);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt(DATA_SELECTED_INDEX, selectedIndex);
    }


    // ------------------------------------------ Protected methods --------------------------------
    protected void getAgreement(final UserAndAgreement agreement) {
        // The label differs depending on whether the user is choosing a first agreement or
        // switching from a preferred one.
        if (listener.getPreferredAgreement() == null) {
            showProgressDialog(R.string.agreements_selecting_label);
        } else {
            showProgressDialog(R.string.agreements_loading_label);
        }
        running = true;
        // Refreshes so the radio shows the tapped row during the call.
        adapter.notifyDataSetChanged();

        UserService.getAgreement(new AbstractResponseListener<AgreementConfiguration>(this) {
            @Override
            public void success(AgreementConfiguration object) {
                listener.agreementSelected(agreement);
            }

            @Override
            public void apiException(RestApiException e) {
                LoginApiExceptionWrapper wrapper = new LoginApiExceptionWrapper(e);
                switch (wrapper.getApiExceptionType()) {
                    case DEVICE_TOKEN_NEEDED:
                    case DEVICE_TOKEN_RENEWAL_NEEDED:
                        if (listener != null) {
                            listener.onMustEnableApp(agreement);
                        }
                        break;

                    default:
                        super.apiException(e);
                        break;
                }
            }

            // Clearing running stops onResume from reopening the dialog.
            @Override
            public void done() {
                running = false;
                cancelProgressDialog();
            }
        }, agreement);
    }

    private TextView getEmptyView() {
        return (TextView) getView().findViewById(android.R.id.empty);
    }

    /**
     * Shows the host's empty text only when the list is empty and the host gives a nonzero
     * resource. AgreementsActivity returns 0, so the view stays hidden there.
     */
    private void handleEmptyText() {
        TextView emptyTv = getEmptyView();
        if (adapter.isEmpty() && listener.getEmptyItemTextResourceId() != 0) {
            emptyTv.setVisibility(View.VISIBLE);
            emptyTv.setText(listener.getEmptyItemTextResourceId());
        } else {
            emptyTv.setVisibility(View.GONE);
            emptyTv.setText("");
        }
    }

    protected int getSelectedIndex() {
        return selectedIndex;
    }

    protected void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    protected AgreementAdapter getAdapter() {
        return adapter;
    }

    /**
     * Replacing the adapter here re-evaluates the empty text; setupListView assigns the field
     * directly and skips that step.
     */
    protected void setAdapter(AgreementAdapter adapter) {
        this.adapter = adapter;
        handleEmptyText();
    }

    protected Callback getListener() {
        return listener;
    }

    // ------------------------------------------ Inner classes ------------------------------------
    public interface Callback {
        UserAndAgreement[] getAgreements();

        void agreementSelected(UserAndAgreement agreement);

        void preferredAgreementSelected(UserAndAgreement preferredAgreement);

        UserAndAgreement getPreferredAgreement();

        int getEmptyItemTextResourceId();

        void onMustEnableApp(UserAndAgreement agreement);
    }

    /**
     * Reads the host's agreement array on every call instead of caching it, so rows follow
     * whatever getAgreements returns at that moment.
     */
    public class AgreementAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Zero rows when there is no host or the host has no agreements.
            return listener != null && listener.getAgreements() != null ? listener.getAgreements().length : 0;
        }

        @Override
        public UserAndAgreement getItem(int position) {
            return listener.getAgreements()[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View v, ViewGroup parent) {
            if (v == null) {
                v = getActivity().getLayoutInflater().inflate(R.layout.agreement_item, parent, false);
            }

            final UserAndAgreement agreement = getItem(position);
            ViewHolder.getTextView(v, R.id.primary).setText(agreement.getPrimaryLabel());
            ViewHolder.getTextView(v, R.id.secondary).setText(agreement.getSecondaryLabel());

            RadioButton selected = (RadioButton) ViewHolder.get(v, R.id.selected);

            boolean checked;

            // Before any tap, the preferred agreement's row is checked. After tapping position 2,
            // only position 2 is checked, whatever the preference.
            if (selectedIndex == NO_SELECT) {
                checked = agreement.equals(listener.getPreferredAgreement());
            } else {
                checked = selectedIndex == position;
            }

            selected.setChecked(checked);

            return v;
        }
    }
}
