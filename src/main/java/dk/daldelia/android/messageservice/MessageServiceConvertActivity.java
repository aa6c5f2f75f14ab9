/*
 * Hosts a MessageServiceConvertFragment for a list of convertible subscriptions carried in the
 * launch intent. It closes once the fragment reports that the subscriptions were updated.
 */
package dk.daldelia.android.messageservice;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import dk.daldelia.android.AbstractSignActivity;
import dk.daldelia.android.messageservice.model.MessageServiceSubscription;
import dk.daldelia.android.model.login.ServiceConfiguration;

import java.util.ArrayList;

public class MessageServiceConvertActivity extends AbstractSignActivity implements MessageServiceConvertFragment.Callback {

    private static final String TAG_MESSAGE_SERVICE_CONVERT_FRAGMENT = MessageServiceConvertActivity.class.getName() + "TAG_MESSAGE_SERVICE_CONVERT_FRAGMENT";
    private static final String DATA_CONVERTABLE_SUBSCRIPTIONS = MessageServiceConvertActivity.class.getName() + "DATA_CONVERTABLE_SUBSCRIPTIONS";

    /**
     * Callers should start the activity with this intent, since getConvertableSubscriptions reads
     * the list from these extras.
     */
    public static Intent getLauncherIntent(Context context, ArrayList<MessageServiceSubscription> convertableSubscriptions) {
        Intent intent = new Intent(context, MessageServiceConvertActivity.class);
        intent.putExtra(DATA_CONVERTABLE_SUBSCRIPTIONS, convertableSubscriptions);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // After recreation, the fragment manager restores the fragment under the same tag, so it
        // is added only on first creation.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(getMainContentFrameResourceId(), MessageServiceConvertFragment.newInstance(getConvertableSubscriptions()), TAG_MESSAGE_SERVICE_CONVERT_FRAGMENT).commit();
        }

        setSubtitle(getString(R.string.notification_convert_title_label));
    }

    @Override
    protected int getTitleId() {
        return R.string.notification_title;
    }

    private ArrayList<MessageServiceSubscription> getConvertableSubscriptions() {
        // Fails if the intent carries no extras, as when it was not built by getLauncherIntent.
        return (ArrayList<MessageServiceSubscription>) getIntent().getExtras().getSerializable(DATA_CONVERTABLE_SUBSCRIPTIONS);
    }

    @Override
    public void subscriptionsUpdated() {
        finish();
    }

    @Override
    protected boolean isSecure() {
        return true;
    }

    @Override
    protected boolean isServiceAvailable(ServiceConfiguration serviceConfiguration) {
        // Reports the service as available for any configuration.
        return true;
    }

    @Override
    protected boolean showActionbarUp() {
        return true;
    }

}
