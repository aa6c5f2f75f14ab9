/*
 * Lets the user pick which of the subscriptions passed in by newInstance to convert, then sends
 * that choice through MessageService. The list adapter owns all selection state. Child clicks,
 * group clicks and every notifyDataSetChanged from the adapter call toggleConvertButton, which
 * enables the bottom toolbar's convert action only while at least one child is selected. The
 * adapter object itself is written to the saved state and read back in onActivityCreated. The host
 * activity must implement Callback, which is told after the convert request succeeds or fails.
 */
package dk.daldelia.android.messageservice;

import android.app.Activity;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import androidx.appcompat.widget.Toolbar;

import dk.daldelia.android.AbstractTaskFragment;
import dk.daldelia.android.AbstractTransactionResponseListener;
import dk.daldelia.android.DefaultToast;
import dk.daldelia.android.OtpListenerNotificationDomainState;
import dk.daldelia.android.integration.NetworkError;
import dk.daldelia.android.messageservice.model.MessageServiceSubscription;
import dk.daldelia.android.messageservice.service.MessageService;
import dk.daldelia.android.model.StatusMessage;

import java.util.ArrayList;

public class MessageServiceConvertFragment extends AbstractTaskFragment {

    /**
     * Implemented by the host activity; subscriptionsUpdated is called after every convert request
     * that ends in success or error.
     */
    protected interface Callback {
        void subscriptionsUpdated();
    }

    /**
     * Arguments key for the subscription list, written by newInstance and read by
     * getConvertableSubscriptions.
     */
    private static final String DATA_CONVERTABLE_SUBSCRIPTIONS = MessageServiceConvertFragment.class.getName() + "DATA_CONVERTABLE_SUBSCRIPTIONS";

    private static final String TAG = MessageServiceConvertFragment.class.getSimpleName() + ".TAG";

    private ExpandableListView mExpandableListView;

    private MessageServiceConvertListAdapter mMessageServiceConvertListAdapter;

    private Toolbar mBottomToolbar;

    private Callback mListener;

    /**
     * Saved-state key under which onSaveInstanceState stores the whole adapter, selections
     * included.
     */
    private static final String DATA_LIST = MessageServiceConvertFragment.class.getSimpleName() + ".DATA_LIST";

    private final ExpandableListView.OnChildClickListener mOnChildClickListener = new ExpandableListView.OnChildClickListener() {
        @Override
        public boolean onChildClick(ExpandableListView expandableListView, View view, int groupPosition, int childPosition, long l) {
            // Flips the tapped child's selected flag; returning true below marks the click as
            // handled.
            mMessageServiceConvertListAdapter.toggleChild(groupPosition, childPosition);
            toggleConvertButton();

            return true;
        }
    };

    private ExpandableListView.OnGroupClickListener mOnGroupClickListener = new ExpandableListView.OnGroupClickListener() {
        @Override
        public boolean onGroupClick(ExpandableListView expandableListView, View view, int groupPosition, long l) {
            toggleConvertButton();

            // Returning false leaves the default expand or collapse of the group to the list view.
            return false;
        }
    };

    /**
     * The supported way to build this fragment, since getConvertableSubscriptions reads the list
     * back from the arguments and would throw on null arguments.
     */
    public static MessageServiceConvertFragment newInstance(ArrayList<MessageServiceSubscription> convertSubscriptions) {
        MessageServiceConvertFragment messageServiceConvertFragment = new MessageServiceConvertFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable(DATA_CONVERTABLE_SUBSCRIPTIONS, convertSubscriptions);
        messageServiceConvertFragment.setArguments(bundle);
        return messageServiceConvertFragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Throws ClassCastException if the activity does not implement Callback.
        mListener = (Callback) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.message_service_convert_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mExpandableListView = (ExpandableListView) findViewById(R.id.expandableListView);

        mMessageServiceConvertListAdapter = new MessageServiceConvertListAdapter(getContext(), mExpandableListView);
        mExpandableListView.setOnChildClickListener(mOnChildClickListener);
        mExpandableListView.setOnGroupClickListener(mOnGroupClickListener);
        if (savedInstanceState == null) {
            // First creation: groups are built from the arguments before the adapter is attached.
            mMessageServiceConvertListAdapter.setData(getConvertableSubscriptions());
            mExpandableListView.setAdapter(mMessageServiceConvertListAdapter);
            mMessageServiceConvertListAdapter.notifyDataSetChanged();

        } else {
            // After recreation the adapter created above is replaced by the saved one; the click
            // listeners read the field, so they act on the restored adapter.
            mMessageServiceConvertListAdapter = (MessageServiceConvertListAdapter) savedInstanceState.getSerializable(DATA_LIST);
            mExpandableListView.setAdapter(mMessageServiceConvertListAdapter);
            mMessageServiceConvertListAdapter.notifyDataSetChanged();
        }
        // Every notifyDataSetChanged on the adapter in use, new or restored, re-evaluates whether
        // convert is enabled. That includes checkbox taps inside rows.
        mMessageServiceConvertListAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                toggleConvertButton();
            }
        });

        setupBottomToolbar();
        // The observer was registered after the notifyDataSetChanged calls above, and
        // setupBottomToolbar enables the action unconditionally, so this call sets the real
        // starting state, e.g. disabled when nothing is selected.
        toggleConvertButton();
    }

    private void setupListView() {

    }

    private void setupBottomToolbar() {
        mBottomToolbar = (Toolbar) findViewById(R.id.bottomToolbar);

        // Without the toolbar view there is no convert action, and the enable and disable helpers
        // do nothing.
        if (mBottomToolbar != null) {
            mBottomToolbar.setVisibility(View.VISIBLE);
            mBottomToolbar.inflateMenu(R.menu.message_service_convert_bottom_toolbar);
            mBottomToolbar.getMenu().findItem(R.id.action_convert).setEnabled(true);
            mBottomToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(final MenuItem item) {
                    if (item.getItemId() == R.id.action_convert) {

                        // Disabled while the request runs so further taps cannot send it again;
                        // done re-enables it.
                        item.setEnabled(false);

                        runAndShowProgressIndicator();

                        // The request body comes from the adapter's current selection; done runs
                        // after success or error, restoring the action and hiding the progress
                        // indicator.
                        MessageService.convertSubscriptions(new AbstractTransactionResponseListener(MessageServiceConvertFragment.this, OtpListenerNotificationDomainState.NOTIFICATION) {

                            @Override
                            public void success(StatusMessage pStatusMessage) {
                                DefaultToast.showShortToast(R.string.notification_converted_label);
                                mListener.subscriptionsUpdated();
                            }

                            @Override
                            public void error(NetworkError pError, StatusMessage pStatusMessage) {

                                // The status message is shown only when one was returned; the host
                                // is still told to refresh before the base class handles the
                                // error.
                                if (pStatusMessage != null) {
                                    DefaultToast.showLongToast(pStatusMessage.toString());
                                }
                                mListener.subscriptionsUpdated();
                                super.error(pError, pStatusMessage);
                            }

                            @Override
                            public void done() {
                                item.setEnabled(true);
                                stopAndHideProgressIndicator();
                                super.done();
                            }
                        }, mMessageServiceConvertListAdapter.getConvertSubscription());
                    }
                    // Consumes every menu click, including items other than convert.
                    return true;
                }
            });
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        // Pairs with the restore branch in onActivityCreated.
        outState.putSerializable(DATA_LIST, mMessageServiceConvertListAdapter);

        super.onSaveInstanceState(outState);
    }

    private void toggleConvertButton() {
        // Counts selections across all groups: 0 disables the action, 1 or more enables it.
        if (mMessageServiceConvertListAdapter.getSelectedEntityKeys().size() > 0) {
            enableConvertButton();
        } else {
            disableConvertButton();
        }
    }

    private void enableConvertButton() {
        if (mBottomToolbar != null) {
            mBottomToolbar.getMenu().findItem(R.id.action_convert).setEnabled(true);
        }
    }

    private void disableConvertButton() {
        if (mBottomToolbar != null) {
            mBottomToolbar.getMenu().findItem(R.id.action_convert).setEnabled(false);
        }
    }

    private ArrayList<MessageServiceSubscription> getConvertableSubscriptions() {
        return (ArrayList<MessageServiceSubscription>) getArguments().getSerializable(DATA_CONVERTABLE_SUBSCRIPTIONS);
    }
}
