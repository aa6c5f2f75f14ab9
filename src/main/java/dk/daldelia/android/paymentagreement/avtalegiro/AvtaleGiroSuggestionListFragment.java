/*
 * Shows AvtaleGiro suggestions fetched from AvtaleGiroService in a RecyclerView and opens the new
 * AvtaleGiro form for the one the user taps. The fragment owns one ArrayList and hands it to the
 * adapter; the network callback and state restore both fill that same instance and then call
 * notifyDataSetChanged. On a fresh start onActivityCreated requests suggestions from the service.
 * After recreation it restores the list saved in onSaveInstanceState and skips the request. A
 * progress indicator is shown before a fetch and hidden in done().
 */
package dk.daldelia.android.paymentagreement.avtalegiro;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import dk.daldelia.android.AbstractResponseListener;
import dk.daldelia.android.AbstractTaskFragment;
import dk.daldelia.android.paymentagreement.R;
import dk.daldelia.android.paymentagreement.model.ValueObjectNewAvtaleGiro;
import dk.daldelia.android.paymentagreement.service.AvtaleGiroService;
import dk.daldelia.android.ui.RecyclerListItemDecoration;

import java.util.ArrayList;

public class AvtaleGiroSuggestionListFragment extends AbstractTaskFragment
{
    protected AbstractAvtaleGiroFormFragment.Callback mListener;

    private RecyclerView mRecyclerView;

    private AvtaleGiroSuggestionListAdapter mAvtaleGiroSuggestionListAdapter;

    private TextView mNoResultTextView;

    /**
     * Bundle key, prefixed with the class name to keep it apart from other keys stored in the same
     * Bundle.
     */
    protected static final String DATA_LIST = AvtaleGiroSuggestionListFragment.class.getName() + "DATA_LIST";

    /**
     * The single list instance shared with the adapter; assigning a new list here instead of
     * mutating this one would leave the adapter showing the old data.
     */
    private ArrayList<ValueObjectNewAvtaleGiro> mValueObjectNewAvtaleGiroList = new ArrayList<>();

    static AvtaleGiroSuggestionListFragment newInstance()
    {
        AvtaleGiroSuggestionListFragment fragment = new AvtaleGiroSuggestionListFragment();
        // An empty argument Bundle; nothing is read from it in this class.
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.payment_agreement_avtale_giro_suggestion_list_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);

        mNoResultTextView = (TextView) findViewById(R.id.empty_list_view);
        mRecyclerView = (RecyclerView) findViewById(android.R.id.list);
        mRecyclerView.addItemDecoration(new RecyclerListItemDecoration(getContext(), LinearLayoutManager.VERTICAL));
        // The listener field is initialised during construction, so it is already set here even
        // though it is declared further down.
        mAvtaleGiroSuggestionListAdapter = new AvtaleGiroSuggestionListAdapter(getContext(), mValueObjectNewAvtaleGiroList, mAvtaleGiroSuggestionListListener);
        mRecyclerView.setAdapter(mAvtaleGiroSuggestionListAdapter);

        if (savedInstanceState != null)
        {
            // Restore into the list instance the adapter already holds
            final ArrayList<ValueObjectNewAvtaleGiro> savedList = (ArrayList<ValueObjectNewAvtaleGiro>) savedInstanceState.getSerializable(DATA_LIST);
            if (savedList != null)
            {
                mValueObjectNewAvtaleGiroList.addAll(savedList);
            }
            mAvtaleGiroSuggestionListAdapter.notifyDataSetChanged();
        }
        else
        {
            // Only a fresh start calls the service; a recreated fragment relies on the saved list.
            fetchAvtaleGiroSuggestions();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // The field is typed as ArrayList so it can be stored with putSerializable.
        outState.putSerializable(DATA_LIST, mValueObjectNewAvtaleGiroList);
    }

    private final AvtaleGiroSuggestionListAdapter.AvtaleGiroSuggestionListListener mAvtaleGiroSuggestionListListener = new AvtaleGiroSuggestionListAdapter.AvtaleGiroSuggestionListListener()
    {
        @Override
        public void onSuggestionClicked(ValueObjectNewAvtaleGiro avtaleGiro)
        {
            // Opens the form prefilled with the chosen suggestion. The result comes back under
            // REQUEST_CODE_AVTALEGIRO_FORM.
            startActivityForResult(NewAvtaleGiroFormActivity.getLauncherIntent(getContext(), avtaleGiro), NewAvtaleGiroFormActivity.REQUEST_CODE_AVTALEGIRO_FORM);
        }
    };

    public void fetchAvtaleGiroSuggestions()
    {
        // Returns while a task is still running, so repeated calls do not start overlapping
        // requests or show the progress indicator twice.
        if (isRunning())
        {
            return;
        }
        showProgressIndicator();
        AvtaleGiroService.getAvtaleGiroSuggestions(new AbstractResponseListener<ValueObjectNewAvtaleGiro[]>(this)
        {
            @Override
            public void success(ValueObjectNewAvtaleGiro[] result)
            {
                // Cleared first so a repeat fetch replaces the previous suggestions instead of
                // appending to them.
                mValueObjectNewAvtaleGiroList.clear();

                // For example, three results are copied in, the adapter is redrawn and the
                // empty-list text is hidden; zero results only make the empty-list text visible.
                if (result.length > 0)
                {
                    for (int i = 0; i < result.length; i++)
                    {
                        mValueObjectNewAvtaleGiroList.add(result[i]);
                    }
                    mAvtaleGiroSuggestionListAdapter.notifyDataSetChanged();

                    //Hide empty list text when there are items
                    if (mNoResultTextView.getVisibility() != View.GONE)
                    {
                        mNoResultTextView.setVisibility(View.GONE);
                    }
                }
                else if (mNoResultTextView.getVisibility() != View.VISIBLE)
                {
                    mNoResultTextView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void done()
            {
                // Ends the task through stopped() and removes the indicator shown before the
                // request.
                AvtaleGiroSuggestionListFragment.this.stopped();
                AvtaleGiroSuggestionListFragment.this.hideProgressIndicator();
            }
        });
    }
}
