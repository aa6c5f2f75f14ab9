/*
 * Shows the user's message-service subscriptions in a pull-to-refresh list and builds a floating
 * action menu for creating new ones. Loading goes through MessageService.getSubscriptions. On
 * success the result is stored in mSubscriptions and reported to the host. When the call is done,
 * view models are rebuilt from its notifications and handed to refreshView. refreshView chooses
 * between the list, an empty message and a convert prompt, then rebuilds the action menu from the
 * loaded actions. The host activity must implement Callback, which receives row taps,
 * new-subscription requests and each loaded list, and the view-model list survives recreation
 * through the saved-instance bundle.
 */
package dk.daldelia.android.messageservice;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;

import dk.daldelia.android.AbstractResponseListener;
import dk.daldelia.android.AbstractTaskActivity;
import dk.daldelia.android.AbstractTaskFragment;
import dk.daldelia.android.messageservice.model.Action;
import dk.daldelia.android.messageservice.model.ContactType;
import dk.daldelia.android.messageservice.model.MessageServiceEventType;
import dk.daldelia.android.messageservice.model.MessageServiceItemViewModel;
import dk.daldelia.android.messageservice.model.MessageServiceSubscription;
import dk.daldelia.android.messageservice.model.MessageServiceSubscriptionList;
import dk.daldelia.android.messageservice.service.MessageService;
import dk.daldelia.android.ui.StyledText;

import java.util.ArrayList;

public class MessageServiceListFragment extends AbstractTaskFragment {

    /**
     * Bundle key for the view-model list, prefixed with the class's simple name so it does not
     * clash with other keys in the same bundle.
     */
    protected static final String DATA_MESSAGE_SERVICE_LIST  = MessageServiceListFragment.class.getSimpleName() + ".DATA_MESSAGE_SERVICE_LIST";
    private static final String TAG = MessageServiceListFragment.class.getName() + ".TAG";

    /**
     * Host activity seen through Callback, set in onAttach and used for every outward event: load
     * results, row taps and new-subscription requests.
     */
    private Callback mListener;
    private RecyclerView mRecyclerView;
    /**
     * View models currently shown. getViewModelSubscriptionList replaces this list on every
     * completed load, and onSaveInstanceState saves it.
     */
    private ArrayList<MessageServiceItemViewModel> mViewModelSubscriptionList;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Latest list returned by the service, null until the first successful load. A null result
     * keeps the previous value, so the convert prompt and the action menu keep using the old data.
     */
    private MessageServiceSubscriptionList mSubscriptions;
    private FloatingActionMenu mFabMenu;


    public static MessageServiceListFragment newInstance() {
        return new MessageServiceListFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Throws ClassCastException at attach time if the host activity does not implement
        // Callback, rather than failing later at the first callback.
        mListener = (Callback) context;
    }

    @Override
    public View onCreateView(LayoutInflater aInflater, ViewGroup aContainer, Bundle aSavedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return aInflater.inflate(R.layout.message_service_list_fragment, aContainer, false);
    }

    @Override
    public void onActivityCreated(Bundle aSavedInstanceState) {
        super.onActivityCreated(aSavedInstanceState);

        // View lookups happen here rather than in onCreateView because the fragment's view already
        // exists at this point.
        mSwipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        mRecyclerView = getView().findViewById(R.id.recyclerView);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        mRecyclerView.addItemDecoration(new DividerItemDecoration(getContext()));
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The reset runs before the reload, so the following getSubscriptions call starts
                // only after MessageService.resetCache has completed.
                MessageService.resetCache();
                loadSubscriptionsAndRefreshView();
            }
        });

        // A fresh start fetches from the service. After recreation the list is restored from the
        // bundle without a call, but mSubscriptions stays null, so the convert prompt and the
        // action menu stay hidden until the next load.
        if (aSavedInstanceState == null) {
            loadSubscriptionsAndRefreshView();
        } else {

            // Unchecked cast of the saved list. It can be null if no load finished before saving,
            // and refreshView then shows the empty state.
            mViewModelSubscriptionList = (ArrayList<MessageServiceItemViewModel>) aSavedInstanceState.getSerializable(DATA_MESSAGE_SERVICE_LIST);
            // Setting the adapter first means refreshView finds it and only swaps its list instead
            // of creating a second adapter.
            mRecyclerView.setAdapter(new MessageServiceListAdapter(mViewModelSubscriptionList));
            refreshView(mViewModelSubscriptionList);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle aBundle) {
        // Only the view models are saved, not mSubscriptions, which is why the restore path cannot
        // rebuild the actions or the convert data.
        aBundle.putSerializable(DATA_MESSAGE_SERVICE_LIST, mViewModelSubscriptionList);

        super.onSaveInstanceState(aBundle);
    }

    private void loadSubscriptionsAndRefreshView() {
        // Drops a request while a load is in flight, for example a pull-to-refresh during the
        // initial load. The request is not queued, and any spinner it started is cleared by the
        // running load's done.
        if (isRunning()) {
            return;
        }

        // A swipe gesture already shows its own spinner, so the separate progress indicator is
        // only shown for loads started in code.
        if (!mSwipeRefreshLayout.isRefreshing()) {
            showProgressIndicator();
        }
        // Marks the task as running so the guard above applies until done calls stopped.
        running();
        MessageService.getSubscriptions(new AbstractResponseListener<MessageServiceSubscriptionList>(this) {

            @Override
            public void success(MessageServiceSubscriptionList aSubscriptionList) {
                // A null result leaves mSubscriptions untouched, so done re-renders whatever data
                // was loaded before.
                if (aSubscriptionList != null) {
                    mSubscriptions = aSubscriptionList;
                    mListener.onMessageServiceSubscriptionsLoaded(mSubscriptions);
                }
            }

            @Override
            public void done() {
                // Clears the running flag and both indicators first. Then it rebuilds the view
                // models from the current mSubscriptions, which is the previous data when success
                // did not replace it.
                stopped();

                hideProgressIndicator();
                mSwipeRefreshLayout.setRefreshing(false);
                refreshView(getViewModelSubscriptionList());
            }
        });
    }

    private void refreshView(final ArrayList<MessageServiceItemViewModel> aPossibleSubscription) {
        final View emptyListView = findViewById(R.id.subscription_list_empty);
        final View convertableTextView = findViewById(R.id.subscription_list_empty_convert);

        // A null or empty list hides the recycler and shows one of two panels. For example, no
        // notifications but two convertable subscriptions shows the convert prompt. No
        // notifications and no convertable ones shows the plain empty message.
        if (aPossibleSubscription == null || aPossibleSubscription.size() < 1) {
            mRecyclerView.setVisibility(View.GONE);
            if (showConvertBeskedServiceToNotificationsOption()) {
                convertableTextView.setVisibility(View.VISIBLE);

                Button convertButton = findViewById(R.id.convert_button);
                convertButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The convertable list is read when the button is clicked, not when the
                        // prompt is drawn, so it reflects the latest load.
                        startActivity(MessageServiceConvertActivity.getLauncherIntent(getContext(), mSubscriptions.getConvertable()));
                    }
                });

                TextView description = findViewById(R.id.convert);
                // The label is formatted with the convertable counts per contact type and then
                // parsed as HTML. For example, three convertable subscriptions, two MOBILE and one
                // EMAIL, pass 2 and 1 as the format arguments.
                description.setText(Html.fromHtml(getString(R.string.notification_subscription_list_convert_label,
                        getConvertableTypeCount(ContactType.MOBILE), getConvertableTypeCount(ContactType.EMAIL))));
            } else {
                convertableTextView.setVisibility(View.GONE);
                emptyListView.setVisibility(View.VISIBLE);
            }
        } else {
            emptyListView.setVisibility(View.GONE);
            convertableTextView.setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.VISIBLE);

            // An existing adapter is reused by replacing its list field directly.
            // notifyDataSetChanged then rebinds every row, since no item-level diff is computed.
            MessageServiceListAdapter adapter = ((MessageServiceListAdapter) mRecyclerView.getAdapter());
            if (adapter == null) {
                mRecyclerView.setAdapter(new MessageServiceListAdapter(aPossibleSubscription));
            } else {
                adapter.list = aPossibleSubscription;
                adapter.notifyDataSetChanged();
            }
        }

        // The action menu is rebuilt on every refresh, whether or not the list is empty.
        setupAvailableActions();
    }

    /**
     * True only when a load has succeeded and its convertable list is non-null with at least one
     * entry.
     */
    protected boolean showConvertBeskedServiceToNotificationsOption() {
        return mSubscriptions != null && mSubscriptions.getConvertable() != null && mSubscriptions.getConvertable().size() > 0;
    }

    /**
     * Also stores the new list in mViewModelSubscriptionList, so the saved state matches what is
     * displayed. It returns an empty list when nothing has been loaded, and one view model per
     * notification otherwise.
     */
    private ArrayList<MessageServiceItemViewModel> getViewModelSubscriptionList() {
        mViewModelSubscriptionList = new ArrayList<>();
        if (mSubscriptions != null) {
            for (MessageServiceSubscription messageServiceSubscription : mSubscriptions.getNotifications()) {
                mViewModelSubscriptionList.add(new MessageServiceItemViewModel(messageServiceSubscription));
            }
        }

        return mViewModelSubscriptionList;
    }

    private void setupAvailableActions() {
        mFabMenu = findViewById(R.id.fabMenu);
        // Tints the menu icon and the main button with the same complementary colour used for
        // every added button.
        mFabMenu.getMenuIconView().setColorFilter(ContextCompat.getColor(getContext(), R.color.colorComplementaryPrimary),
                PorterDuff.Mode.SRC_ATOP);
        // Override default "+" description for fab to something more accurate if available
        View mainFabButtonView = mFabMenu.getChildAt(0);
        // Only the menu's first child is treated as the main button. instanceof already rejects
        // null, so any other child type is left untouched.
        if (mainFabButtonView != null && mainFabButtonView instanceof FloatingActionButton) {
            FloatingActionButton mainFabButton = (FloatingActionButton) mainFabButtonView;
            mainFabButton.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorComplementaryPrimary),
                    PorterDuff.Mode.SRC_ATOP);
            mainFabButton.setContentDescription(getString(R.string.notification_new_notification_action));
        }

        // The menu is shown only when the last load returned at least one action. Otherwise it is
        // hidden entirely.
        if (mSubscriptions != null && mSubscriptions.getActions() != null &&
                !mSubscriptions.getActions().isEmpty()) {

            mFabMenu.setVisibility(View.VISIBLE);
            // Existing buttons are removed first so repeated refreshes do not stack duplicate
            // entries.
            mFabMenu.removeAllMenuButtons();

            Drawable symbol = ContextCompat.getDrawable(getActivity(), R.drawable.ic_plus);
            symbol.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorComplementaryPrimary),
                    PorterDuff.Mode.SRC_ATOP);

            // The three balance event types collapse into one button that always requests BALANCE.
            // For example, actions containing only BALANCE_LESS_THAN still produce a button that
            // passes BALANCE to the host.
            if (isTypeInActionList(MessageServiceEventType.BALANCE) || isTypeInActionList(MessageServiceEventType.BALANCE_GRT_THAN) ||
                    isTypeInActionList(MessageServiceEventType.BALANCE_LESS_THAN)) {
                addActionMenuItem(getString(R.string.notification_new_balance_subscription_action), MessageServiceEventType.BALANCE);
            }

            // Any of the five payment-related types yields a single button that always requests
            // INCOMPLETE_PAYMENT.
            if (isTypeInActionList(MessageServiceEventType.DEPOSIT_GRT_THAN) || isTypeInActionList(MessageServiceEventType.PAYMENT_GRT_THAN) ||
                    isTypeInActionList(MessageServiceEventType.EXPRESS_PAYMENT) || isTypeInActionList(MessageServiceEventType.INCOMPLETE_PAYMENT) ||
                    isTypeInActionList(MessageServiceEventType.EXPRES_TRANSFER_STATUS)) {
                addActionMenuItem(getString(R.string.notification_new_payment_subscription_action), MessageServiceEventType.INCOMPLETE_PAYMENT);
            }

            // Letter and secure-message buttons appear only while no subscription of that type
            // exists, unlike the balance and payment buttons, which appear even when such
            // subscriptions already exist.
            if (isTypeInActionList(MessageServiceEventType.LETTER) && !isTypeInSubscriptionList(MessageServiceEventType.LETTER)) {
                addActionMenuItem(getString(R.string.notification_documents_action), MessageServiceEventType.LETTER);
            }

            if (isTypeInActionList(MessageServiceEventType.SECURE_MESSAGE) && !isTypeInSubscriptionList(MessageServiceEventType.SECURE_MESSAGE)) {
                addActionMenuItem(getString(R.string.notification_secure_action), MessageServiceEventType.SECURE_MESSAGE);
            }

        } else {
            mFabMenu.setVisibility(View.GONE);
        }
    }

    private void addActionMenuItem(String aLabel, final MessageServiceEventType aEventType) {
        // Wrapping the activity context applies the MenuButtonsSmall style to the button created
        // from it.
        ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(getActivity(), R.style.MenuButtonsSmall);
        FloatingActionButton b = new FloatingActionButton(contextThemeWrapper);
        b.setLabelText(aLabel);
        b.setContentDescription(aLabel);
        b.setImageResource(R.drawable.ic_plus);
        b.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorComplementaryPrimary),
                PorterDuff.Mode.SRC_ATOP);

        b.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ((FloatingActionMenu) findViewById(R.id.fabMenu)).close(true);
                // The menu is closed with animation before the host is told, so it is not left
                // open behind whatever the host shows next.
                mListener.onMessageServiceNewSubscription(aEventType);
            }
        });
        mFabMenu.addMenuButton(b);
    }

    /**
     * Linear scan of the loaded actions. It is only called after setupAvailableActions has checked
     * that getActions is non-null and non-empty.
     */
    private boolean isTypeInActionList(MessageServiceEventType aEventType) {
        if (mSubscriptions != null) {
            for (Action action : mSubscriptions.getActions()) {
                if (action.getEventType() == aEventType) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Linear scan of the loaded notifications, returning true on the first one whose event type
     * matches.
     */
    private boolean isTypeInSubscriptionList(MessageServiceEventType aEventType) {
        if (mSubscriptions != null) {
            for (MessageServiceSubscription actionSub : mSubscriptions.getNotifications()) {
                if (actionSub.getEventType() == aEventType) {
                    return true;
                }
            }
        }
        return false;
    }

    private class MessageServiceListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * Replaced directly by refreshView on reload, so it always points to the fragment's latest
         * view-model list.
         */
        private ArrayList<MessageServiceItemViewModel> list;

        MessageServiceListAdapter(ArrayList<MessageServiceItemViewModel> aList) {
            list = aList;
            notifyDataSetChanged();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.message_service_list_item,
                    parent, false);
            return new ViewHolderSubscription(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Every case below sets all four text views because holders are recycled; a view left
            // unset would keep text from the row it showed before.
            MessageServiceItemViewModel viewModel = list.get(position);
            ViewHolderSubscription viewHolder = (ViewHolderSubscription) holder;
            MessageServiceSubscription messageServiceSubscription = viewModel.getmMessageServiceSubscription();

            switch (messageServiceSubscription.getEventType()) {
                case PAYMENT_GRT_THAN:
                case DEPOSIT_GRT_THAN:
                case BALANCE_LESS_THAN:
                case BALANCE_GRT_THAN:
                    // Account and amount
                    viewHolder.getTopStartTextView().setText(new StyledText(messageServiceSubscription.getEventType().getLabel()).makeBold());

                    // Built only for the content description, so accessibility services read the
                    // label followed by the amount while the screen shows just the amount in bold.
                    String amountText = MessageServiceListFragment.this.getContext().getResources().getString(R.string.notification_balance_amount_label);
                    amountText += " " + messageServiceSubscription.getAmount().getLocalizedValue();
                    viewHolder.getTopEndTextView().setText(new StyledText(messageServiceSubscription.getAmount().getLocalizedValue()).makeBold());
                    viewHolder.getTopEndTextView().setContentDescription(amountText);

                    viewHolder.getBottomStartTextView().setText(getAccountText(messageServiceSubscription));
                    viewHolder.getBottomEndTextView().setText("");
                    break;
                case BALANCE:
                    // Account and balance day
                    viewHolder.getTopStartTextView().setText(new StyledText(messageServiceSubscription.getEventType().getLabel()).makeBold());
                    // For a plain balance subscription, the top-end slot shows the day taken from
                    // the frequency's id instead of an amount.
                    viewHolder.getTopEndTextView().setText(new StyledText(messageServiceSubscription.getFrequency().getId().getDay()).makeBold());
                    viewHolder.getBottomStartTextView().setText(getAccountText(messageServiceSubscription));
                    viewHolder.getBottomEndTextView().setText("");
                    break;
                case LETTER:
                case SECURE_MESSAGE:
                    // Text = Communication and message type
                    viewHolder.getTopStartTextView().setText(new StyledText(getString(R.string.notification_communication_title)).makeBold());
                    viewHolder.getTopEndTextView().setText("");
                    viewHolder.getBottomStartTextView().setText(messageServiceSubscription.getEventType().getLabel());
                    viewHolder.getBottomEndTextView().setText("");
                    break;
                case INCOMPLETE_PAYMENT:
                case EXPRES_TRANSFER_STATUS:
                    // Account and type
                    viewHolder.getTopStartTextView().setText(new StyledText(messageServiceSubscription.getEventType().getLabel()).makeBold());
                    viewHolder.getTopEndTextView().setText("");
                    viewHolder.getBottomStartTextView().setText(getAccountText(messageServiceSubscription));
                    viewHolder.getBottomEndTextView().setText("");
                    break;

                case ECARD:
                    // ECard contact type and value
                    viewHolder.getTopStartTextView().setText("");
                    // Shows the contact type's enum constant name as text, for example MOBILE,
                    // with the contact value in the bottom-end slot.
                    viewHolder.getTopEndTextView().setText(new StyledText(messageServiceSubscription.getContact().getType().name()).makeBold());
                    viewHolder.getBottomStartTextView().setText(messageServiceSubscription.getEventType().getLabel());
                    viewHolder.getBottomEndTextView().setText(messageServiceSubscription.getContact().getValue());
                    break;

                default:
                    // All other show fallback values
                    viewHolder.getTopStartTextView().setText(R.string.notification_type_not_supported_label);
                    viewHolder.getTopEndTextView().setText("");
                    viewHolder.getBottomStartTextView().setText(messageServiceSubscription.getEventType().getLabel());
                    viewHolder.getBottomEndTextView().setText("");
                    break;
            }
        }

        /**
         * Rows with no account show a bold warning in the account-missing colour instead of "name
         * - account id".
         */
        private CharSequence getAccountText(MessageServiceSubscription messageServiceSubscription) {
            if (messageServiceSubscription.getAccount() != null) {
                return messageServiceSubscription.getAccount().getName() + " - " + messageServiceSubscription.getAccount().getLocalizedAccountId();
            } else {
                return new StyledText(MessageServiceListFragment.this.getContext().getString(R.string.notification_account_missing)).makeBold().setColor(
                        MessageServiceListFragment.this.getContext().getResources()
                                .getColor(R.color.colorAccountMissing));
            }
        }

        @Override
        public int getItemCount() {
            // A null list, as after restoring a state that never held one, yields zero rows
            // instead of an exception.
            return list == null ? 0 : list.size();
        }

        public ArrayList<MessageServiceItemViewModel> getList() {
            return list;
        }

        public class ViewHolderSubscription extends RecyclerView.ViewHolder implements View.OnClickListener {
            private TextView topStartTextView;
            private TextView topEndTextView;
            private TextView bottomStartTextView;
            private TextView bottomEndTextView;


            public ViewHolderSubscription(View itemView) {
                super(itemView);
                // The holder itself handles clicks on the whole row.
                itemView.setOnClickListener(this);
                topStartTextView = itemView.findViewById(R.id.topStart);
                topEndTextView = itemView.findViewById(R.id.topEnd);
                bottomStartTextView = itemView.findViewById(R.id.bottomStart);
                bottomEndTextView = itemView.findViewById(R.id.bottomEnd);
            }

            @Override
            public void onClick(View view) {
                // The row's position is taken from the layout manager and looked up in the
                // adapter's current list at click time.
                int position = mRecyclerView.getLayoutManager().getPosition(view);
                MessageServiceItemViewModel item = list.get(position);

                if (item != null) {
                    // Passes the underlying subscription, not the view model, to the host.
                    mListener.onMessageServiceSubscriptionSelected(item.getmMessageServiceSubscription());
                }
            }

            public TextView getTopStartTextView() {
                return topStartTextView;
            }

            public TextView getTopEndTextView() {
                return topEndTextView;
            }

            public TextView getBottomStartTextView() {
                return bottomStartTextView;
            }

            public TextView getBottomEndTextView() {
                return bottomEndTextView;
            }
        }
    }

    @Override
    public AbstractTaskActivity getTaskActivity() {
        // Assumes the host activity is an AbstractTaskActivity, which the base fragment uses for
        // its task handling.
        return (AbstractTaskActivity) getActivity();
    }

    /**
     * Must be implemented by the hosting activity, since onAttach casts the context to it.
     */
    public interface Callback {

        void onMessageServiceSubscriptionSelected(MessageServiceSubscription messageServiceSubscription);

        void onMessageServiceNewSubscription(MessageServiceEventType messageServiceEventType);

        void onMessageServiceSubscriptionsLoaded(MessageServiceSubscriptionList messageServiceSubscriptionList);
    }

    /**
     * Refresh the list of subscription in this view.
     */
    public void refresh() {
        // Goes through the same running guard as other loads, but unlike pull-to-refresh it does
        // not reset the service cache first.
        loadSubscriptionsAndRefreshView();
    }

    /**
     * Counts convertable subscriptions whose contact has the given type. It is only reached after
     * showConvertBeskedServiceToNotificationsOption has confirmed that a convertable list exists.
     */
    private int getConvertableTypeCount(ContactType aType) {
        int count = 0;
        for (MessageServiceSubscription subscription : mSubscriptions.getConvertable()) {
            if (subscription.getContact().getType().equals(aType)) {
                count++;
            }
        }
        return count;
    }
}
