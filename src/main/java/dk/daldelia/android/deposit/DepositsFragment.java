/*
 * Lists the user's deposits by name and secondary label. The list is taken, in order of
 * preference, from saved instance state, from the fragment arguments, or from a DepositService
 * request; the result is kept in mDeposits and saved again in onSaveInstanceState.
 * onDepositsLoaded then shows either the no-custodies label or the list. The host activity must
 * implement Callback, which receives the adapter's list and the tapped position. The base class's
 * isRunning, runAndShowProgressIndicator and stopped track one request in flight.
 */
package dk.daldelia.android.deposit;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import dk.daldelia.android.AbstractResponseListener;
import dk.daldelia.android.AbstractTaskFragment;
import dk.daldelia.android.ViewHolder;
import dk.daldelia.android.deposit.model.DepositListItem;
import dk.daldelia.android.deposit.model.DepositsResponse;
import dk.daldelia.android.deposit.service.DepositService;

import java.util.ArrayList;
import java.util.Arrays;

public class DepositsFragment extends AbstractTaskFragment {

    private static final String DATA_DEPOSITLIST =
            DepositsFragment.class.getName() + "DATA_DEPOSITLIST";
    private Callback listener;

    private ListView listView;

    interface Callback {
        void onDepositSelected(ArrayList<DepositListItem> deposits, int selectedDepositIndex);
    }

    private DepositsAdapter depositsAdapter;

    /**
     * Null means no list has been obtained yet; an empty list means the user has no deposits.
     */
    private ArrayList<DepositListItem> mDeposits;

    static DepositsFragment newInstance(ArrayList<DepositListItem> depositList) {
        final DepositsFragment depositsFragment = new DepositsFragment();
        final Bundle args = new Bundle();
        args.putSerializable(DATA_DEPOSITLIST, depositList);
        depositsFragment.setArguments(args);
        return depositsFragment;
    }

    static DepositsFragment newInstance() {
        return new DepositsFragment();
    }

    public DepositsFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the host activity does not implement Callback.
        this.listener = (Callback) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.deposits_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Saved state comes first, so a list fetched after start survives recreation without a new
        // request.
        if (savedInstanceState != null) {
            mDeposits = (ArrayList<DepositListItem>) savedInstanceState.getSerializable(DATA_DEPOSITLIST);
        }

        listView = (ListView) getView().findViewById(R.id.deposits_list);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                listener.onDepositSelected(depositsAdapter.getDeposits(), i);
            }
        });

        if (mDeposits == null) {
            // Arguments are used only when nothing was restored, for example on first creation
            // from DepositsActivity with a list.
            if (getArguments() != null && getArguments().getSerializable(DATA_DEPOSITLIST) != null) {
                mDeposits = (ArrayList<DepositListItem>) getArguments().getSerializable(DATA_DEPOSITLIST);
            }
        }

        if (mDeposits != null) {
            onDepositsLoaded();
         } else {
            // Only a null list triggers the service request; a restored empty list just shows the
            // empty label.
            loadDeposits();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves mDeposits even when it is null, in which case the next creation falls back to the
        // arguments or to a fetch.
        outState.putSerializable(DATA_DEPOSITLIST, mDeposits);
    }


    private void loadDeposits() {
        // The isRunning guard keeps a second request from starting while one is still pending.
        if (isRunning()) return;
        runAndShowProgressIndicator();

        DepositService.getDeposits(new AbstractResponseListener<DepositsResponse>(DepositsFragment.this) {
            @Override
            public void success(DepositsResponse depositsResponse) {
                // A null response leaves mDeposits null. onDepositsLoaded then takes its else
                // branch and binds an adapter over null, which has zero rows.
                if (depositsResponse != null) {
                    mDeposits = new ArrayList<>(Arrays.asList(depositsResponse.getDepositlist()));
                }
                onDepositsLoaded();
            }

            @Override
            public void done() {
                // Hides the progress indicator and clears the running state, so a later
                // loadDeposits is not blocked by the guard.
                super.done();
                hideProgressIndicator();
                DepositsFragment.this.stopped();
            }
        });
    }


    private void onDepositsLoaded() {
        ListView depositList = (ListView) findViewById(R.id.deposits_list);
        TextView emptyView = (TextView) getView().findViewById(android.R.id.empty);
        // Only a non-null empty list shows the no-custodies label. For example, size 0 hides the
        // list, while null or size 3 shows it.
        if (mDeposits != null && mDeposits.size() < 1) {
            emptyView.setText(R.string.custody_noCustodies_label);
            emptyView.setVisibility(View.VISIBLE);
            depositList.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            depositList.setVisibility(View.VISIBLE);

            // The adapter is built once and keeps the list it was given first.
            if (depositsAdapter == null) {
                depositsAdapter = new DepositsAdapter(mDeposits);
            }

            listView.setAdapter(depositsAdapter);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Shows the indicator again after resuming while the request started by loadDeposits is
        // still running.
        if (isRunning()) {
            showProgressIndicator();
        }
    }

    private class DepositsAdapter extends BaseAdapter {
        private ArrayList<DepositListItem> deposits;

        private DepositsAdapter(ArrayList<DepositListItem> deposits) {
            this.deposits = deposits;
        }

        public ArrayList<DepositListItem> getDeposits() {
            return deposits;
        }

        @Override
        public int getCount() {
            return deposits == null ? 0 : deposits.size();
        }

        @Override
        public DepositListItem getItem(int i) {
            return deposits.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The row id is the position.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // Reuses the recycled row when one is given and inflates a new one only otherwise.
            if (view == null) {
                view = getActivity().getLayoutInflater().inflate(R.layout.deposit_item, null);
            }

            final TextView name = (TextView) ViewHolder.get(view, R.id.deposit_name);
            name.setText(deposits.get(i).getLabel());

            final TextView number = (TextView) ViewHolder.get(view,R.id.deposit_numberValue);
            number.setText(deposits.get(i).getSecondaryLabel());

            return view;
        }
    }
}
