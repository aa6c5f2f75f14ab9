/*
 * Hosts a single MessageServiceDetailsFragment for the subscription carried in the launch intent
 * and uses that subscription's account name as the subtitle. getLauncherIntent and getSubscription
 * share the fragment's DATA_MESSAGE_SERVICE_SUBSCRIPTION key, so the intent must come from
 * getLauncherIntent or set that same extra.
 */
package dk.daldelia.android.messageservice;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import dk.daldelia.android.AbstractTaskActivity;
import dk.daldelia.android.messageservice.model.MessageServiceSubscription;
import dk.daldelia.android.model.login.ServiceConfiguration;

/**
 * Activity for showing details.
 */
public class MessageServiceDetailsActivity extends AbstractTaskActivity  {

    public static Intent getLauncherIntent(final Context context, MessageServiceSubscription pMessageServiceSubscription) {
        final Intent intent = new Intent(context, MessageServiceDetailsActivity.class);
        intent.putExtra(MessageServiceDetailsFragment.DATA_MESSAGE_SERVICE_SUBSCRIPTION, pMessageServiceSubscription);
        return intent;
    }

    /**
     * The fixed tag lets onCreate find a fragment that the fragment manager restored after
     * recreation.
     */
    private static final String TAG_MESSAGE_SERVICE_DETAILS_FRAGMENT = MessageServiceDetailsActivity.class.getName() + ".TAG_MESSAGE_SERVICE_DETAILS_FRAGMENT";

    @Override
    protected boolean isServiceAvailable(ServiceConfiguration serviceConfiguration) {
        return true;
    }

    @Override
    protected boolean isSecure() {
        return false;
    }

    @Override
    protected int getTitleId() {
        return R.string.notification_title;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FragmentManager fragmentManager = getSupportFragmentManager();
        MessageServiceDetailsFragment messageServiceDetailsFragment = (MessageServiceDetailsFragment) fragmentManager.findFragmentByTag(TAG_MESSAGE_SERVICE_DETAILS_FRAGMENT);

        // Adds the fragment only on first creation; otherwise the restored one is kept and no
        // second copy is stacked on top.
        if (messageServiceDetailsFragment == null) {
            messageServiceDetailsFragment = MessageServiceDetailsFragment.newInstance(getSubscription());
            fragmentManager.beginTransaction().add(getMainContentFrameResourceId(), messageServiceDetailsFragment, TAG_MESSAGE_SERVICE_DETAILS_FRAGMENT).commit();
        }

        // Requires the extra to be present and its account to be non-null; if either is missing
        // this throws NullPointerException.
        setSubtitle(getSubscription().getAccount().getName());
    }

    private MessageServiceSubscription getSubscription() {
        // Reads the subscription again from the intent on each call rather than caching it.
        return (MessageServiceSubscription) getIntent().getExtras().getSerializable(MessageServiceDetailsFragment.DATA_MESSAGE_SERVICE_SUBSCRIPTION);
    }

    @Override
    protected boolean showActionbarUp() {
        return true;
    }
}
