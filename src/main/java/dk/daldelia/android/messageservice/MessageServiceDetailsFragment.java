/*
 * Shows the account name of one subscription in a header, or an empty view when there is no
 * subscription. The subscription comes from the arguments set by newInstance on first creation and
 * from the saved state after that. onSaveInstanceState writes it back under the same key, so it
 * survives recreation.
 */
package dk.daldelia.android.messageservice;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import dk.daldelia.android.AbstractTaskFragment;
import dk.daldelia.android.HeaderOneLine;
import dk.daldelia.android.messageservice.model.MessageServiceSubscription;

import java.util.ArrayList;

/**
 * Fragment for showing details.
 */
public class MessageServiceDetailsFragment extends AbstractTaskFragment {

    /**
     * Key shared by the fragment arguments, the saved state and the activity's launch intent
     * extra.
     */
    protected static final String DATA_MESSAGE_SERVICE_SUBSCRIPTION = MessageServiceDetailsFragment.class.getName() + "DATA_MESSAGE_SERVICE_SUBSCRIPTION";

    private RecyclerView mRecyclerView;
    private HeaderOneLine mTitleView;

    private MessageServiceSubscription mMessageServiceSubscription;

    public static MessageServiceDetailsFragment newInstance(MessageServiceSubscription pMessageServiceSubscription) {
        MessageServiceDetailsFragment messageServiceDetailsFragment = new MessageServiceDetailsFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable(DATA_MESSAGE_SERVICE_SUBSCRIPTION, pMessageServiceSubscription);
        messageServiceDetailsFragment.setArguments(bundle);
        return messageServiceDetailsFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers this fragment for options menu callbacks.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        return layoutInflater.inflate(R.layout.message_service_details_fragment, viewGroup, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mTitleView = (HeaderOneLine) findViewById(R.id.title);

        mRecyclerView = (RecyclerView) findViewById(R.id.detailsRecyclerView);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        mRecyclerView.setAdapter(new MessageServiceDetailsLabelValueRecyclerViewAdapter(new ArrayList<>()));

        // Null saved state means first creation, so the arguments are read; after recreation the
        // saved copy is used instead.
        if (savedInstanceState == null) {

            mMessageServiceSubscription = (MessageServiceSubscription) getArguments().getSerializable(DATA_MESSAGE_SERVICE_SUBSCRIPTION);

        } else {
            mMessageServiceSubscription = (MessageServiceSubscription) savedInstanceState.get(DATA_MESSAGE_SERVICE_SUBSCRIPTION);
        }

        // Runs after the views above are found, since refreshView touches all of them.
        refreshView(mMessageServiceSubscription);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored under the key that onActivityCreated reads back after recreation.
        outState.putSerializable(DATA_MESSAGE_SERVICE_SUBSCRIPTION, mMessageServiceSubscription);
    }

    private void refreshView(MessageServiceSubscription pMessageServiceSubscription) {
        // Non-null: header and list are shown, the empty view is hidden, and the header shows the
        // account name, which must be non-null. Null: the reverse, showing only the empty view.
        if (pMessageServiceSubscription != null) {
            mTitleView.setVisibility(View.VISIBLE);
            mRecyclerView.setVisibility(View.VISIBLE);
            findViewById(android.R.id.empty).setVisibility(View.GONE);

            mTitleView.setTextFirst(pMessageServiceSubscription.getAccount().getName());

        } else {
            mTitleView.setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.GONE);
            findViewById(android.R.id.empty).setVisibility(View.VISIBLE);
        }
    }
}
