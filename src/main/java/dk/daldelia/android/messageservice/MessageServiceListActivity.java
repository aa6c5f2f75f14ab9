/*
 * Hosts the notification subscription list and turns its events into navigation. The list fragment
 * reports the loaded subscription list, a tapped subscription or a request for a new one. This
 * activity then opens the form, convert or fee-account screen with data from that list. The loaded
 * list is kept in mSubscriptions and also decides whether the convert and fee-account menu items
 * show. That visibility is refreshed both when the menu is built and when data arrives, since
 * either can happen first. While alive, the activity is registered for user-notification changes
 * and refreshes the list fragment when one arrives.
 */
package dk.daldelia.android.messageservice;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import dk.daldelia.android.AbstractSignActivity;
import dk.daldelia.android.UserNotificationListener;
import dk.daldelia.android.integration.GenericListener;
import dk.daldelia.android.messageservice.model.Action;
import dk.daldelia.android.messageservice.model.MessageServiceEventType;
import dk.daldelia.android.messageservice.model.MessageServiceSubscription;
import dk.daldelia.android.messageservice.model.MessageServiceSubscriptionList;
import dk.daldelia.android.model.login.ServiceConfiguration;

public class MessageServiceListActivity extends AbstractSignActivity implements MessageServiceListFragment.Callback, UserNotificationListener {

    private static final String TAG = MessageServiceListActivity.class.getName() + ".TAG";
    /**
     * Tag under which the list fragment is added, used to find it again in getListFragment.
     */
    private static final String TAG_MESSAGE_SERVICE_FRAGMENT = MessageServiceListActivity.class.getName() + "TAG_MESSAGE_SERVICE_FRAGMENT";
    private MenuItem mMenuItemConvert;
    /**
     * Latest list from the list fragment; null until onMessageServiceSubscriptionsLoaded runs.
     */
    private MessageServiceSubscriptionList mSubscriptions;
    private MenuItem mMenuItemFeeAccount;

    public static Intent getLauncherIntent(Context context) {
        return new Intent(context, MessageServiceListActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the fragment manager restores the list fragment itself, so adding it again
        // would create a duplicate.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(getMainContentFrameResourceId(), MessageServiceListFragment.newInstance(), TAG_MESSAGE_SERVICE_FRAGMENT).commit();
        }
        // Paired with unregisterListener in onDestroy, so the registry does not keep this activity
        // after it is destroyed.
        GenericListener.registerListener(this, UserNotificationListener.class);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.message_service_list_top_toolbar, menu);
        mMenuItemConvert = menu.findItem(R.id.action_convert);
        // Each menu item is null-checked, so a menu resource without it is tolerated.
        if (mMenuItemConvert != null) {
            mMenuItemConvert.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    startActivity(MessageServiceConvertActivity.getLauncherIntent(MessageServiceListActivity.this, mSubscriptions.getConvertable()));
                    // Returning false leaves the click unconsumed, so the menu's normal item
                    // handling still runs after the launch.
                    return false;
                }
            });
            // The menu may be built after the data has loaded, so visibility is set here as well
            // as in onMessageServiceSubscriptionsLoaded.
            refreshVisibilityMenuItemConvert();
        }
        mMenuItemFeeAccount = menu.findItem(R.id.action_feeaccount);
        if (mMenuItemFeeAccount != null) {
            mMenuItemFeeAccount.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    startActivity(MessageServiceFeeAccountActivity.getLauncherIntent(MessageServiceListActivity.this, mSubscriptions.getFeeAccount()));
                    return false;
                }
            });
            refreshVisibilityMenuItemFeeAccount();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        GenericListener.unregisterListener(this, UserNotificationListener.class);
        super.onDestroy();
    }

    @Override
    protected int getTitleId() {
        return R.string.notification_title;
    }

    @Override
    protected boolean isServiceAvailable(ServiceConfiguration configuration) {
        // The screen is available with either read or write permission for user notification
        // services.
        return configuration.isUserNotificationsServicesRead() || configuration.isUserNotificationsServicesWrite();
    }

    @Override
    public void onMessageServiceSubscriptionSelected(MessageServiceSubscription subscription) {
        // Opens the form for the tapped subscription together with the loaded action list and fee
        // account.
        startActivity(MessageServiceFormActivity.getLauncherIntent(this, subscription, mSubscriptions.getActions(), mSubscriptions.getFeeAccount()));
    }

    @Override
    public void onMessageServiceNewSubscription(MessageServiceEventType messageServiceEventType) {
        // A new subscription starts from only its event type, with the same actions and fee
        // account.
        startActivity(MessageServiceFormActivity.getLauncherIntent(this, messageServiceEventType, mSubscriptions.getActions(), mSubscriptions.getFeeAccount()));
    }

    @Override
    public void onUserNotificationsChanged() {
        // The list fragment is found by the tag it was added under in onCreate. GenericListener
        // calls off the main thread, so the refresh is run on it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getListFragment().refresh();
            }
        });
    }

    private MessageServiceListFragment getListFragment() {
        // Returns null if no fragment is registered under the tag.
        return (MessageServiceListFragment) getSupportFragmentManager().findFragmentByTag(TAG_MESSAGE_SERVICE_FRAGMENT);
    }

    @Override
    public void onMessageServiceSubscriptionsLoaded(MessageServiceSubscriptionList subscriptions) {
        // Stores the list and reapplies menu visibility. Items not yet created are skipped by the
        // null checks.
        mSubscriptions = subscriptions;
        refreshVisibilityMenuItemConvert();
        refreshVisibilityMenuItemFeeAccount();
    }

    private void refreshVisibilityMenuItemConvert() {
        if (mMenuItemConvert != null) {
            // Visible only for a non-empty convertible list; a null list or an empty one hides it.
            mMenuItemConvert.setVisible(mSubscriptions != null && mSubscriptions.getConvertable() != null && mSubscriptions.getConvertable().size() > 0);
        }
    }

    private void refreshVisibilityMenuItemFeeAccount() {
        // Shows the fee-account item as soon as any action has charges. This method never hides
        // it, so otherwise the item keeps the visibility it already has.
        if (mMenuItemFeeAccount != null && mSubscriptions != null) {
            for (Action action : mSubscriptions.getActions()) {
                if (action.isChargesApply()) {
                    mMenuItemFeeAccount.setVisible(true);
                    break;
                }
            }
        }
    }

    @Override
    protected boolean showActionbarUp() {
        return true;
    }

    @Override
    protected boolean isSecure() {
        return true;
    }

}
