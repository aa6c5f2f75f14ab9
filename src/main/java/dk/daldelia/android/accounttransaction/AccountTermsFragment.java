/*
 * Shows an account's terms as a list in which each header is followed by its label/value rows. The
 * base TaskManagerFragment is handed a TaskProvider that loads AccountTerms through AccountService
 * for the account in the arguments, and dataLoaded flattens the result into the adapter. isLoaded
 * reports true once the adapter holds a list. The flattened rows are saved in onSaveInstanceState
 * and put back into the adapter in onActivityCreated.
 */
package dk.daldelia.android.accounttransaction;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import dk.daldelia.android.AbstractResponseListener;
import dk.daldelia.android.TaskManagerFragment;
import dk.daldelia.android.TaskProvider;
import dk.daldelia.android.account.model.Account;
import dk.daldelia.android.account.model.AccountTerms;
import dk.daldelia.android.account.model.TermsContextModel;
import dk.daldelia.android.account.model.TermsPresentationModel;
import dk.daldelia.android.account.service.AccountService;
import dk.daldelia.android.integration.ActivityProvider;
import dk.daldelia.android.model.LabelValuePair;
import dk.daldelia.android.task.AbstractAsync;
import dk.daldelia.android.ui.LabelValueAdapter;

import java.util.ArrayList;
import java.util.Arrays;

public class AccountTermsFragment extends TaskManagerFragment<Void, AccountTerms> implements ActivityProvider {

    private static final String DATA_DATASET = "DATA_DATASET";
    /**
     * Under this key the arguments hold the whole Account object, which loadData reads back.
     */
    private static final String ENTITY_KEY = "account_no";
    private static final String ACCOUNT_NAME = "ACCOUNT_NAME";
    private LabelValueAdapter mAccountTermsListAdapter;


    public static AccountTermsFragment newInstance(Account account, String accountName) {
        AccountTermsFragment fragment = new AccountTermsFragment();
        Bundle b = new Bundle();
        b.putSerializable(ENTITY_KEY, account);
        b.putString(ACCOUNT_NAME, accountName);
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.account_terms, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // An adapter already created by this instance is reused, so rows it holds survive a new
        // view.
        if (mAccountTermsListAdapter == null) {
            mAccountTermsListAdapter = new LabelValueAdapter(getActivity());
        }
        ((ListView) getView().findViewById(R.id.list)).setAdapter(mAccountTermsListAdapter);
        if (savedInstanceState != null) {
            // A missing or null dataset leaves the adapter empty, and the task provider then loads
            // the terms.
            LabelValuePair[] dataSet = (LabelValuePair[]) getSerializable(DATA_DATASET, savedInstanceState);
            if (dataSet != null) {
                ArrayList<LabelValuePair> pairs = new ArrayList<LabelValuePair>(Arrays.asList(dataSet));
                mAccountTermsListAdapter.setValuePairs(pairs);
            }
        }
    }

    @Override
    protected TaskProvider<Void, AccountTerms> getTaskProvider() {
        return new TaskProvider<Void, AccountTerms>() {
            @Override
            public AbstractAsync.AsyncTaskWrapper<Void, AccountTerms> loadData(AbstractResponseListener<AccountTerms> listener) {
                // Fetch data using custom service
                return AccountService.getAccountTerms(listener, ((Account)getArguments().getSerializable("account_no")).getEntityKey());
            }

            @Override
            public void dataLoaded(AccountTerms data) {
                // Null data leaves the adapter unchanged, so isLoaded keeps its previous answer.
                if (data != null) {
                    displayAccountTerms(data);
                }
            }
        };
    }

    @Override
    protected boolean isLoaded() {
        // Any non-null list, even an empty one, counts as loaded.
        if (mAccountTermsListAdapter == null || mAccountTermsListAdapter.getValuePairs() == null) {
            return false;
        } else {
            return true;
        }
    }

    @Override
    protected boolean isFragmentVisible() {
        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // This may be null before anything has loaded, and the restore path in onActivityCreated
        // checks for null.
        outState.putSerializable(DATA_DATASET, mAccountTermsListAdapter.getValuePairs());
    }

    /**
     * Each presentation model becomes a header row (the single-argument LabelValuePair) followed
     * by one row for each of its context models. For example, a model with 2 rows followed by a
     * model with 1 row gives header, row, row, header, row, which is 5 entries.
     */
    private void displayAccountTerms(AccountTerms data)
    {
        ArrayList<LabelValuePair> pairs = new ArrayList<LabelValuePair>();
        for (TermsPresentationModel model : data.getAccountTermsPresentationModels()) {
            pairs.add(new LabelValuePair(model.getHeaderText()));
            for (TermsContextModel cModel : model.getAccountTermsContextModels()) {
                pairs.add(new LabelValuePair(cModel.getLabelValuePair().getLabel(), cModel.getLabelValuePair().getValue()));
            }
        }
        // The built list replaces whatever the adapter held before.
        mAccountTermsListAdapter.setValuePairs(pairs);
    }
}
