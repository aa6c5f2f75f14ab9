/*
 * Shows a dashboard card with up to three of the user's push-notification subscriptions, plus a
 * footer menu for opening the full list, converting existing services or creating new
 * subscriptions. If the push token still needs syncing, a "device not ready" message replaces the
 * list, and the token-registration callbacks later either build the list or show the message
 * again. Subscriptions are fetched through MessageService and kept in a single field, which is
 * saved in the instance state and cleared and reloaded on refresh or when a notification-change
 * event arrives. After the list is built, a two-step tap-target introduction may be shown, and its
 * completion is recorded in shared preferences.
 */
package dk.daldelia.android.messageservice;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;

import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetView;

import dk.daldelia.android.IDashboardWidget;
import dk.daldelia.android.PreferenceUtils;
import dk.daldelia.android.UserNotificationListener;
import dk.daldelia.android.integration.GenericListener;
import dk.daldelia.android.messageservice.model.Action;
import dk.daldelia.android.messageservice.model.ContactType;
import dk.daldelia.android.messageservice.model.MessageServiceEventType;
import dk.daldelia.android.messageservice.model.MessageServiceSubscription;
import dk.daldelia.android.messageservice.model.MessageServiceSubscriptionList;
import dk.daldelia.android.messageservice.service.MessageService;
import dk.daldelia.android.model.login.ServiceConfiguration;
import dk.daldelia.android.model.miscellanious.Overview;
import dk.daldelia.android.model.miscellanious.WidgetAction;
import dk.daldelia.android.model.miscellanious.WidgetServiceConfigurationModel;
import dk.daldelia.android.pushmessage.OnMessageServiceTokenRegistration;
import dk.daldelia.android.pushmessage.service.PushService;
import dk.daldelia.android.task.SilentListener;
import dk.daldelia.android.ui.ListItemModel;
import dk.daldelia.android.ui.StyledText;
import dk.daldelia.android.widget.AbstractWidget;
import dk.daldelia.android.widget.AbstractWidgetListAdapter;
import dk.daldelia.android.widget.WidgetList;
import dk.daldelia.android.widget.WidgetListAdapterTwoRows;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Widget that also listens for user-notification changes and for the result of push-token
 * registration. Both listeners are registered in onAttached and removed in onDestroy.
 */
public class MessageServiceWidget extends AbstractWidget
        implements UserNotificationListener, OnMessageServiceTokenRegistration {

    private static final String TAG = MessageServiceWidget.class.getSimpleName() + "_TAG";
    /**
     * Bundle key for the saved subscription list. It is prefixed with the simple class name,
     * giving "MessageServiceWidget.DATA_MESSAGE_SERVICE_SUBSCRIPTION_LIST".
     */
    private static final String DATA_MESSAGE_SERVICE_SUBSCRIPTION_LIST
            = MessageServiceWidget.class.getSimpleName() + ".DATA_MESSAGE_SERVICE_SUBSCRIPTION_LIST";

    /**
     * Maximum number of rows drawn on the card. Subscriptions beyond it are still scanned for
     * LETTER and SECURE_MESSAGE types, which hide menu entries.
     */
    private static final int MAX_SIZE = 3;

    private WidgetList widgetList;
    private View emptyView;

    /**
     * The last loaded list. It is null until a load succeeds and again while a refresh is in
     * flight, and the menu and row-click handlers check it before using it.
     */
    private MessageServiceSubscriptionList messageServiceSubscriptions;
    /**
     * Shown in place of the list while the device's push token is not synced.
     */
    private TextView deviceNotReadyView;

    public MessageServiceWidget(
            String configurationWidgetName,
            boolean widgetVisible,
            Map<String, Object> configuration) {
        super(configurationWidgetName, widgetVisible, configuration);
    }

    @Override
    public void onAttached(IDashboardWidget.WidgetContainer container) {
        // Registers for notification-change events and token-registration results after the base
        // attach. The matching unregistrations are in onDestroy.
        super.onAttached(container);
        GenericListener.registerListener(this, UserNotificationListener.class);
        PushService.registerOnMessageServiceTokenRegistrationListener(this);
    }

    @Override
    protected View onCreateView(final ViewGroup container, final Bundle savedInstanceState) {
        return LayoutInflater.from(getContext()).inflate(R.layout.message_service_widget, container, false);
    }

    @Override
    public void onWidgetCreated(final Bundle savedInstanceState) {
        super.onWidgetCreated(savedInstanceState);
        // The views are looked up before branching because both the not-ready path and the list
        // path change their visibility.
        widgetList = (WidgetList) findViewById(R.id.messageServiceWidgetList);
        emptyView = findViewById(android.R.id.empty);
        deviceNotReadyView = (TextView) this.findViewById(R.id.deviceNotReady);
        // When a sync is required, no list is restored or loaded here. The list is then built only
        // after onRegistrationSuccess calls showList.
        if (PushService.syncRequired()) {
            showDeviceNotReadyForPushNotifications();
        } else {
            // savedInstanceState is null on first creation. A restored list lets showList draw the
            // rows without fetching; if the saved value was null, showList fetches.
            if (savedInstanceState != null) {
                messageServiceSubscriptions = (MessageServiceSubscriptionList) savedInstanceState.getSerializable(
                        DATA_MESSAGE_SERVICE_SUBSCRIPTION_LIST);
            }
            showList();
        }
        // Runs on both paths, but this widget's onOverViewLoaded does nothing with the result.
        loadOverView();
    }

    @Override
    public void onSaveWidgetInstanceState(Bundle outState) {
        super.onSaveWidgetInstanceState(outState);
        // Stores the current field even when it is null, for example mid-refresh. A null restore
        // then leads to a fresh fetch in onWidgetCreated.
        outState.putSerializable(DATA_MESSAGE_SERVICE_SUBSCRIPTION_LIST, messageServiceSubscriptions);
    }

    @Override
    public void onDestroy() {
        // The finally block makes sure both listeners are removed even if the base onDestroy
        // throws.
        try {
            super.onDestroy();
        } finally {
            GenericListener.unregisterListener(this, UserNotificationListener.class);
            PushService.unregisterOnMessageServiceTokenRegistrationListener(this);
        }
    }

    @Override
    protected CharSequence getTitle() {
        return getResources().getString(getTitleResourceId());
    }

    private int getTitleResourceId() {
        return R.string.notification_title;
    }

    @Override
    public boolean isServiceAvailable(final ServiceConfiguration serviceConfiguration) {
        // The service counts as available when the configuration grants either read or write
        // rights to user-notification services.
        return serviceConfiguration.isUserNotificationsServicesRead() ||
                serviceConfiguration.isUserNotificationsServicesWrite();
    }

    @Override
    public boolean isWidgetAvailable(final WidgetServiceConfigurationModel configuration) {
        return configuration.isUserNotifications();
    }

    @Override
    public ArrayList<WidgetAction> getWidgetActions(final Context context) {
        // Returns a single action that opens the full subscription list, labelled with the same
        // string resource as the widget title.
        ArrayList<WidgetAction> actions = new ArrayList<WidgetAction>();
        actions.add(new WidgetAction() {
            @Override
            public Intent getAction() {
                return MessageServiceListActivity.getLauncherIntent(context);
            }

            @Override
            public CharSequence getlabel() {
                return context.getResources().getString(getTitleResourceId());
            }

            @Override
            public int getOverviewCount(final Overview overView) {
                // Always returns -1; no count is taken from the overview.
                return -1;
            }
        });
        return actions;
    }

    @Override
    public void onRefresh() {
        // Skipped while a token sync is required, because the list is not shown then. Setting the
        // field to null first stops showList-style reuse, so the load always fetches, and the
        // click handlers ignore taps until the new list arrives.
        if (!PushService.syncRequired()) {
            messageServiceSubscriptions = null;
            loadMessageServiceSubscriptions();
        }
    }

    @Override
    protected int getWidgetFooterMenuResourceId() {
        return R.menu.message_service_widget_menu;
    }

    @Override
    protected boolean isSecure() {
        return true;
    }

    @Override
    public Toolbar.OnMenuItemClickListener getWidgetFooterOnMenuItemClickListener() {
        return mOnMenuItemClickListener;
    }

    private final Toolbar.OnMenuItemClickListener mOnMenuItemClickListener = new Toolbar.OnMenuItemClickListener() {

        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {
            final FragmentActivity activity = getParentFragment().getActivity();
            final int id = menuItem.getItemId();
            // onRefresh clears the list while it loads, and it stays cleared when the load fails;
            // until a list comes, only "view all" is started.
            if (messageServiceSubscriptions == null && id != R.id.message_service_widget_action_view_all) {
                return true;
            }
            // View all needs no loaded list. Every other entry reads actions, the fee account or
            // convertable subscriptions from the loaded list.
            if (id == R.id.message_service_widget_action_view_all) {
                startActivity(MessageServiceListActivity.getLauncherIntent(activity));
                return true;
            } else if (id == R.id.message_service_widget_action_convert) {

                startActivity(MessageServiceConvertActivity.getLauncherIntent(activity,
                        messageServiceSubscriptions.getConvertable()));
                return true;

            }
            else if (id == R.id.message_service_widget_action_new_balance_subscription) {
                // The balance, payment, documents and secure entries all open the same form
                // activity. They differ only in the fixed event type passed to it.
                startActivity(MessageServiceFormActivity.getLauncherIntent(activity, MessageServiceEventType.BALANCE, messageServiceSubscriptions.getActions(), messageServiceSubscriptions.getFeeAccount()));
                return true;
            } else if (id == R.id.message_service_widget_action_new_payment_subscription) {
                startActivity(MessageServiceFormActivity.getLauncherIntent(activity, MessageServiceEventType.INCOMPLETE_PAYMENT, messageServiceSubscriptions.getActions(), messageServiceSubscriptions.getFeeAccount()));
                return true;
            } else if (id == R.id.message_service_widget_action_documents) {
                startActivity(MessageServiceFormActivity.getLauncherIntent(activity, MessageServiceEventType.LETTER, messageServiceSubscriptions.getActions(), messageServiceSubscriptions.getFeeAccount()));
                return true;
            } else if (id == R.id.message_service_widget_action_secure) {
                startActivity(MessageServiceFormActivity.getLauncherIntent(activity, MessageServiceEventType.SECURE_MESSAGE, messageServiceSubscriptions.getActions(), messageServiceSubscriptions.getFeeAccount()));
                return true;
            }
            // Returning false tells the toolbar that the item was not handled here.
            return false;
        }

    };

    /**
     * The base class's running flag guards the load. A second call while a fetch is in progress
     * returns at once, and the flag is cleared through MessageServiceWidget.this.done() when the
     * listener finishes. The click listener passed to WidgetResponseListener calls this method
     * again, so it acts as a retry.
     */
    private void loadMessageServiceSubscriptions() {
        if (isRunning()) {
            return;
        }
        running();
        MessageService.getSubscriptions(
                new WidgetResponseListener<MessageServiceSubscriptionList>(this,
                        new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                loadMessageServiceSubscriptions();
                            }
                        }) {

                    @Override
                    public void success(final MessageServiceSubscriptionList result) {
                        // A null result leaves the field and the views as they were. After a
                        // refresh that means the field stays null.
                        if (result != null) {
                            messageServiceSubscriptions = result;
                            setupMessageServiceList();
                        }
                    }

                    @Override
                    public void done() {
                        // The listener's own done runs first. Then the widget's running state is
                        // cleared so that later loads are allowed.
                        super.done();
                        MessageServiceWidget.this.done();
                    }
                });
    }

    /**
     * Used on creation and after token registration succeeds. It draws an already loaded list
     * directly and otherwise starts a fetch.
     */
    private void showList() {
        if (messageServiceSubscriptions != null) {
            setupMessageServiceList();
        } else {
            loadMessageServiceSubscriptions();
        }
    }

    private void showDeviceNotReadyForPushNotifications() {
        // Hides the list and the whole footer toolbar, so no menu entry can be reached until
        // setupMessageServiceList makes the toolbar visible again. The app title is formatted into
        // the message string.
        String mobileBankTitle = getResources().getString(R.string.mobilebank_app_title);
        widgetList.setVisibility(View.GONE);
        deviceNotReadyView.setVisibility(View.VISIBLE);
        deviceNotReadyView.setText(getResources().getString(R.string.notification_error_device_not_ready, mobileBankTitle));
        getWidgetToolbar().setVisibility(View.GONE);
    }

    /**
     * Builds the rows and sets view and menu visibility from the loaded list. It needs
     * messageServiceSubscriptions to be non-null. Example: with five notifications whose fifth is
     * a LETTER, three rows are shown and the documents entry is later hidden.
     */
    private void setupMessageServiceList() {

        TextView convertTextView = (TextView) findViewById(R.id.convert);

        Menu menu = getWidgetToolbar().getMenu();

        final List<ListItemModel<MessageServiceSubscription>> items = new ArrayList<>();
        getWidgetToolbar().setVisibility(View.VISIBLE);

        boolean enableDocuments = true;
        boolean enableSecureMessages = true;

        for (final MessageServiceSubscription subscription : messageServiceSubscriptions.getNotifications()) {
            // Rows stop at MAX_SIZE, but the loop keeps going so that every notification's event
            // type is checked.
            if (items.size() < MAX_SIZE) {
                items.add(MessageServiceListItem.createMessageServiceListItem(getContext(), subscription));
            }
            // Any existing LETTER or SECURE_MESSAGE subscription disables the menu entry for
            // creating another one of that type. Other types leave both flags set.
            switch (subscription.getEventType()) {
                case LETTER:
                    enableDocuments = false;
                    break;
                case SECURE_MESSAGE:
                    enableSecureMessages = false;
                    break;
            }
        }

        // Empty case: the list and the not-ready text are hidden, and view-all is hidden. The
        // convert text and menu entry are shown only when there are convertable subscriptions.
        if (items.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
            deviceNotReadyView.setVisibility(View.GONE);
            widgetList.setVisibility(View.GONE);


            if (menu != null) {
                menu.findItem(R.id.message_service_widget_action_view_all).setVisible(false);
            }
            if (showConvertCurrentServiceToNotificationsOption()) {
                // The two counts fill the label's format arguments. Example: two convertable
                // subscriptions with MOBILE contacts and one with EMAIL format the label with 2
                // and 1.
                String text = getResources().getString(R.string.notification_subscription_list_convert_label,
                        getConvertablesCounter(ContactType.MOBILE),
                        getConvertablesCounter(ContactType.EMAIL)
                );
                // The formatted label is parsed as HTML before it is set, so markup in the string
                // resource is rendered.
                convertTextView.setText(Html.fromHtml(text));

                convertTextView.setVisibility(View.VISIBLE);
                if (menu != null) {
                    menu.findItem(R.id.message_service_widget_action_convert).setVisible(true);
                }
            }

        } else {
            // Non-empty case: the rows are shown, and both the convert text and the convert entry
            // are hidden.
            emptyView.setVisibility(View.GONE);
            deviceNotReadyView.setVisibility(View.GONE);
            widgetList.setVisibility(View.VISIBLE);
            convertTextView.setVisibility(View.GONE);
            if (menu != null) {
                menu.findItem(R.id.message_service_widget_action_convert).setVisible(false);
            }

            // Every element of items comes from createMessageServiceListItem, so copying into a
            // MessageServiceListItem array stores only that subtype.
            WidgetListAdapterTwoRows<MessageServiceListItem> adapter
                    = new WidgetListAdapterTwoRows<>(
                    getContext(),
                    items.toArray(new MessageServiceListItem[0]));
            adapter.setOnItemSelectedListener(new AbstractWidgetListAdapter.OnItemSelectedListener<MessageServiceListItem>() {
                @Override
                public void onItemSelected(View view, MessageServiceListItem info) {
                    // A tap opens the form for that subscription, with the list's current actions
                    // and fee account; while a refresh has cleared the list, it does nothing.
                    if (messageServiceSubscriptions == null) {
                        return;
                    }
                    // info.domainModel is the subscription the row was built from, so the form
                    // opens for that subscription.
                    startActivity(MessageServiceFormActivity.getLauncherIntent(getContext(), info.domainModel,
                            messageServiceSubscriptions.getActions(),
                            messageServiceSubscriptions.getFeeAccount()));
                }
            });
            widgetList.setWidgetListAdapter(adapter);
            if (menu != null) {
                menu.findItem(R.id.message_service_widget_action_view_all).setVisible(true);
            }
        }
        // Runs in both cases, after the loop has set the two flags. The introduction is then
        // started once the list and menu are in place.
        setupAvailableActions(enableDocuments, enableSecureMessages);

        showIntro();

    }

    /**
     * Only makes entries visible, driven by the event types of the available actions. The
     * documents and secure entries follow the flags passed in. Entries whose type has no action
     * keep the visibility they already had. Example: actions BALANCE_GRT_THAN and LETTER, with an
     * existing LETTER subscription, show the balance entry and hide documents.
     */
    private void setupAvailableActions(final boolean enableDocuments, final boolean enableSecureMessages) {
        for (Action action : messageServiceSubscriptions.getActions()) {
            switch (action.getEventType()) {
                case LETTER:
                    getWidgetToolbar().getMenu().findItem(
                            R.id.message_service_widget_action_documents).setVisible(enableDocuments);
                    break;
                case SECURE_MESSAGE:
                    getWidgetToolbar().getMenu().findItem(
                            R.id.message_service_widget_action_secure).setVisible(enableSecureMessages);
                    break;
                case BALANCE_LESS_THAN:
                case BALANCE_GRT_THAN:
                case BALANCE:
                    getWidgetToolbar().getMenu().findItem(
                            R.id.message_service_widget_action_new_balance_subscription).setVisible(true);
                    break;
                case PAYMENT_GRT_THAN:
                case DEPOSIT_GRT_THAN:
                case EXPRES_TRANSFER_STATUS:
                case EXPRESS_PAYMENT:
                case INCOMPLETE_PAYMENT:
                    getWidgetToolbar().getMenu().findItem(
                            R.id.message_service_widget_action_new_payment_subscription).setVisible(true);
                    break;
            }
        }
    }

    private boolean showConvertCurrentServiceToNotificationsOption() {
        // True only when the list is loaded, has at least one convertable subscription and has no
        // notifications, either null or empty. Example: one convertable subscription and an empty
        // notification list give true.
        return messageServiceSubscriptions != null &&
                messageServiceSubscriptions.getConvertable() != null &&
                messageServiceSubscriptions.getConvertable().size() > 0 &&
                (messageServiceSubscriptions.getNotifications() == null ||
                        messageServiceSubscriptions.getNotifications().isEmpty());
    }

    /**
     * Counts the convertable subscriptions whose contact has the given type. Subscriptions without
     * a contact count for no type.
     */
    private int getConvertablesCounter(final ContactType contactType) {
        int counter = 0;
        for (final MessageServiceSubscription subscription : messageServiceSubscriptions.getConvertable()) {
            if (shouldIncrementConvertableCounter(contactType, subscription)) {
                counter++;
            }
        }
        return counter;
    }

    private boolean shouldIncrementConvertableCounter(
            final ContactType contactType,
            final MessageServiceSubscription subscription) {
        // A null contact yields false instead of comparing.
        return subscription.getContact() != null
                && contactType.equals(subscription.getContact().getType());
    }


    private void showIntro() {
        // Returns early when the bank configuration turns feature introductions off.
        if (!getBankConfiguration().showFeatureIntroduction()) return;
        // The no-argument Handler posts to the looper of the thread that calls showIntro. The
        // first step appears 3500 ms later, and only if the context at that moment is an Activity.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                Context context = getContext();
                if (context instanceof Activity) {
                    Activity activity = (Activity) context;
                    try {
                        TapTargetView.showFor(activity,
                                TapTarget.forView(
                                        getTabTitleView(),
                                        getResources().getString(R.string.highlight_newfeature_notification_title_step1),
                                        getResources().getString(R.string.highlight_newfeature_notification_body_step1))
                                        .targetRadius(80)
                                        .outerCircleAlpha(0.90f)
                                        .textColor(dk.daldelia.android.account.R.color.colorComplementaryPrimary)
                                        .descriptionTextAlpha(1f),
                                new TapTargetView.Listener() {
                                    @Override
                                    public void onTargetClick(TapTargetView view) {
                                        super.onTargetClick(view);
                                        // Tapping the target clicks the tab title, then scrolls to
                                        // the widget's root view. Step two starts only when the
                                        // scroll listener reports done, and any exception from it
                                        // is printed.
                                        getTabTitleView().performClick();
                                        scrollToView(
                                                getWidgetView().getRootView(),
                                                new SilentListener() {
                                                    @Override
                                                    public void done() {
                                                        try {
                                                            showIntroStep2();
                                                        } catch (Exception ex) {
                                                            ex.printStackTrace();
                                                        }
                                                    }
                                                });
                                    }

                                    @Override
                                    public void onOuterCircleClick(TapTargetView view) {
                                        super.onOuterCircleClick(view);
                                    }

                                    @Override
                                    public void onTargetDismissed(TapTargetView view, boolean userInitiated) {
                                        // Records the introduction as shown whenever the first
                                        // step is dismissed, whether or not the user started the
                                        // dismissal.
                                        setFeatureIntroductionShown();
                                    }
                                });
                    } catch (Exception ex) {
                        // Failures while building or showing the first step are printed and do not
                        // stop the widget.
                        ex.printStackTrace();
                    }
                }
            }
        }, 3500);
    }

    /**
     * Second step: highlights the footer toolbar's overflow menu. It does nothing if the context
     * is not an Activity or the toolbar is null. A failure is wrapped and thrown to the scroll
     * listener in showIntro, which prints it.
     */
    private void showIntroStep2() throws Exception {
        Context context = getContext();
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            if (getWidgetToolbar() != null) {
                try {
                    TapTargetView.showFor(activity,
                            TapTarget.forToolbarOverflow(getWidgetToolbar(),
                                    getResources().getString(R.string.highlight_newfeature_notification_title_step2),
                                    getResources().getString(R.string.highlight_newfeature_notification_body_step2))
                                    .outerCircleAlpha(0.90f)
                                    .textColor(R.color.colorComplementaryPrimary)
                                    .descriptionTextAlpha(1f),
                            new TapTargetView.Listener() {
                                @Override
                                public void onTargetClick(TapTargetView view) {
                                    super.onTargetClick(view);
                                    // Tapping the overflow target records the introduction as
                                    // shown. Dismissing this step records nothing.
                                    setFeatureIntroductionShown();
                                }

                                @Override
                                public void onOuterCircleClick(TapTargetView view) {
                                    super.onOuterCircleClick(view);
                                }

                                @Override
                                public void onTargetDismissed(TapTargetView view, boolean userInitiated) {
                                }
                            });
                } catch (Exception ex) {
                    throw new Exception(ex);
                }
            }
        }
    }

    private void setFeatureIntroductionShown() {
        // Writes true under the preference key named after the
        // messageServiceFeatureIntroductionShown enum constant.
        PreferenceUtils.editPreferences(new PreferenceUtils.PreferenceEditor() {
            @Override
            public void edit(SharedPreferences.Editor editor) {
                editor.putBoolean(PreferenceUtils.PreferenceKeys.messageServiceFeatureIntroductionShown.name(), true);
            }
        });
    }

    /**
     * Called when the user's notifications has been changed
     */
    @Override
    public void onUserNotificationsChanged() {
        // Refreshes through mHandler rather than inline, so the reload runs as a posted message on
        // that handler's thread.
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                onRefresh();
            }
        });
    }

    @Override
    protected void onOverViewLoaded(final Overview overView) {
        // ignore
    }

    @Override
    public void onRegistrationSuccess() {
        // A successful token registration builds the list, reusing a loaded one or fetching.
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                showList();
            }
        });
    }

    @Override
    public void onRegistrationError() {
        // A failed registration hides the list and toolbar and shows the not-ready message.
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                showDeviceNotReadyForPushNotifications();
            }
        });
    }

    /**
     * Row model for one subscription. The subscription is kept as domainModel so the row-click
     * handler can open its form.
     */
    private static class MessageServiceListItem extends ListItemModel<MessageServiceSubscription>
        implements Serializable {

        public MessageServiceListItem(
                final CharSequence title,
                final CharSequence subtitle,
                final CharSequence accountName,
                final CharSequence footer,
                final MessageServiceSubscription domainModel) {
            super(title, subtitle, accountName, footer, domainModel);
        }

        /**
         * Chooses title, subtitle and account text by event type; the footer is always empty.
         * Example: a BALANCE subscription gets its bold type label as title, its frequency day in
         * bold as subtitle, and "Name - id" as account.
         */
        public static MessageServiceListItem createMessageServiceListItem(final Context context,
                final MessageServiceSubscription subscription) {
            CharSequence title;
            CharSequence subtitle = "";
            CharSequence account = "";
            CharSequence footer = "";

            switch (subscription.getEventType()) {
                case LETTER:
                case SECURE_MESSAGE:
                    title = new StyledText(context.getString(R.string.notification_communication_title)).makeBold();
                    account = subscription.getEventType().getLabel();
                    break;
                case BALANCE:
                    title = new StyledText(subscription.getEventType().getLabel()).makeBold();
                    // The BALANCE case reads the frequency, and the threshold cases read the
                    // amount. Each relies on the subscription carrying that value for its type.
                    subtitle = new StyledText(subscription.getFrequency().getId().getDay()).makeBold();
                    account = getAccountText(context, subscription);
                    break;
                case BALANCE_LESS_THAN:
                case BALANCE_GRT_THAN:
                case DEPOSIT_GRT_THAN:
                case PAYMENT_GRT_THAN:
                    title = new StyledText(subscription.getEventType().getLabel()).makeBold();
                    subtitle = new StyledText(subscription.getAmount().getLocalizedValue()).makeBold();
                    account = getAccountText(context, subscription);
                    break;
                case INCOMPLETE_PAYMENT:
                case EXPRES_TRANSFER_STATUS:
                    title = new StyledText(subscription.getEventType().getLabel()).makeBold();
                    account = getAccountText(context, subscription);
                    break;
                case ECARD:
                    // ECARD rows use the contact type's enum name as title, for example "MOBILE"
                    // for a MOBILE contact. This needs a non-null contact.
                    title = new StyledText(subscription.getContact().getType().name()).makeBold();
                    account = subscription.getEventType().getLabel();
                    break;
                default:
                    // Any other event type gets a generic "not supported" title, with the type
                    // label in the account line.
                    title = new StyledText(context.getString(R.string.notification_type_not_supported_label)).makeBold();
                    account = subscription.getEventType().getLabel();
                    break;
            }

            return new MessageServiceListItem(title, subtitle, account, footer, subscription);
        }

        private static CharSequence getAccountText(final Context context, MessageServiceSubscription subscription) {
            // With an account, returns "Name - localizedAccountId". Without one, returns the
            // "account missing" string in bold, coloured with colorAccountMissing.
            return (subscription.getAccount() != null) ? subscription.getAccount().getName() + " - " + subscription.getAccount().getLocalizedAccountId() :
                            new StyledText(context.getString(R.string.notification_account_missing)).makeBold().
                                    setColor(context.getResources().getColor(R.color.colorAccountMissing));

        }
    }
}
