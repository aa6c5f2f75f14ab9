/*
 * Handles Firebase Cloud Messaging callbacks: a new token is passed on to PushService, and each
 * data message is counted and, when its "type" entry is "notification", has its "model" JSON
 * parsed into a PushMessageNotification and shown as a system notification. processPushMessage
 * stores the message in mRemoteMessage before processPushMessageNotification reads it, so the two
 * must run in that order. The tap target starts as the app's launch intent and, for a valid deep
 * link, is replaced per channel id with an account movement, PSD2 signing or PSD2 authentication
 * intent when the user is logged in, or else carries the deep link as an extra. A static counter
 * gives each notification its own id and pending intent request code.
 */
package dk.daldelia.android.pushmessage;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import dk.daldelia.android.CoreConfigurationProvider;
import dk.daldelia.android.MobilebankApplication;
import dk.daldelia.android.PreferenceUtils;
import dk.daldelia.android.R;
import dk.daldelia.android.pushmessage.model.DeepLink;
import dk.daldelia.android.pushmessage.model.PushMessageNotification;
import dk.daldelia.android.pushmessage.model.PushMessageNotificationChannel;
import dk.daldelia.android.pushmessage.service.PushService;
import dk.daldelia.android.util.ObjectMapperUtils;

import java.io.IOException;
import java.util.Map;

public class SdcFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = SdcFirebaseMessagingService.class.getSimpleName();
    private static final String CHANNEL_ID_MESSAGE_SERVICE = "message_service";
    private static final String CHANNEL_ID_SIGNING = "signing";
    private static final String CHANNEL_ID_AUTHENTICATION = "authentication";
    /**
     * Base request code; notificationId is added to it so each pending intent gets a distinct
     * code.
     */
    private static final int NOTIFICATION_REQUEST_CODE = 300;

    /**
     * Shared by all instances and read both for the request code and the notify id before being
     * incremented, so the first notification uses id 0 and request code 300, the next id 1 and
     * request code 301.
     */
    private static int notificationId = 0;
    /**
     * Message currently being processed; set in processPushMessage and read in
     * processPushMessageNotification.
     */
    RemoteMessage mRemoteMessage;

    /**
     * Keys looked up in the message's data map: TYPE selects the handler and MODEL holds the
     * notification JSON.
     */
    private static final String TYPE = "type";
    private static final String MODEL = "model";

    /**
     * Constant names must match the "type" value exactly, as it is resolved with valueOf; only
     * notification is handled.
     */
    enum PushMessageType {
        notification
    }

    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);

        Log.d(TAG, "Sync required, new token received");
        PushService.setMessageServiceToken(s);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "onMessageReceived called...");
        super.onMessageReceived(remoteMessage);
        Log.d(TAG, "Incoming remote message - from: "+remoteMessage.getFrom());

        if(remoteMessage != null && remoteMessage.getData() != null) {
            // The count is raised before parsing, so messages whose type or model later fails to
            // parse are still counted.
            incrementMessagesReceivedCounter();

            processPushMessage(remoteMessage);
        } else {
            Log.d(TAG, "remote message is null");
        }
    }

    private void processPushMessage(RemoteMessage remoteMessage) {
        Log.d(TAG, "processPushMessage called...");
        this.mRemoteMessage = remoteMessage;
        try {
            String messageType = remoteMessage.getData().get(TYPE);
            // String.valueOf turns a missing type into the text "null", so valueOf throws
            // IllegalArgumentException rather than NullPointerException and lands in the catch
            // below.
            PushMessageType pushMessageType = PushMessageType.valueOf(String.valueOf(messageType));
            Log.d(TAG, "PushMessage type: " + pushMessageType.name());

            switch (pushMessageType) {
                case notification:
                    processPushMessageNotification();
                    break;
            }
        } catch (IllegalArgumentException e) {
            Log.d(TAG, e.toString());
            for (Map.Entry<String, String> entry : mRemoteMessage.getData().entrySet()) {
                Log.d(TAG, entry.getKey() + ": " + entry.getValue());
            }
        }
    }

    private void processPushMessageNotification() {
        Log.d(TAG, "processPushMessageNotification called");
        ObjectMapper objectMapper = ObjectMapperUtils.getObjectMapper();

        try {
            String messageNotificationJson = mRemoteMessage.getData().get(MODEL);
            // Malformed JSON raises an IOException, which is logged below, and no notification is
            // posted.
            PushMessageNotification messageNotification = objectMapper.readValue(messageNotificationJson, PushMessageNotification.class);

            sendNotification(messageNotification);
        } catch (IOException e) {
            Log.d(TAG, e.toString());
        }
    }


    private void sendNotification(PushMessageNotification messageNotification) {
        Log.d(TAG, "sendNotification called...");
        // Each notification uses its own request code, so a new notification does not overwrite
        // the extras of an earlier notification's pending intent. FLAG_ONE_SHOT lets it fire only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this,
                NOTIFICATION_REQUEST_CODE + notificationId, getIntent(messageNotification), PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // The builder's channel id must match the channel created further down on Oreo and later,
        // or the notification is not shown there.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this,
                messageNotification.getChannel().getId())
                .setSmallIcon(R.drawable.ic_bank_white)
                .setContentTitle(messageNotification.getTitle())
                .setContentText(messageNotification.getBody())
                .setColor(getResources().getColor(R.color.colorPrimaryDark))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(messageNotification.getBody()))
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        if(messageNotification.getDeepLink() != null && messageNotification.getDeepLink().getEventType() != null) {
            MessageServiceType messageServiceType = MessageServiceType.valueOf(messageNotification.getDeepLink().getEventType());
            if (messageServiceType.equals(SdcFirebaseMessagingService.MessageServiceType.PSD2_SIGNING)
                    || messageServiceType.equals(SdcFirebaseMessagingService.MessageServiceType.PSD2_USER_AUTHENTICATION)
            ) {
                // Set 5 minutes expiration on notification of type PSD2_SIGNING & PSD2_USER_AUTHENTICATION
                notificationBuilder.setTimeoutAfter(300000);
                Log.d(TAG, "Setting 5 minutes expiration on notification");
            }
        } else {
            Log.d(TAG,"No expiration set on notification");
        }

        // The channel is built from the id, name and importance in the payload; on Android,
        // creating an existing channel again updates its name but keeps the importance first set.
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // since android Oreo notification channel is needed
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(messageNotification.getChannel().getId(),
                    messageNotification.getChannel().getName(), messageNotification.getChannel().getImportance());
            notificationManager.createNotificationChannel(channel);
        }

        // Post-increment posts under the same id used for the request code, then advances it for
        // the next message.
        notificationManager.notify(notificationId++, notificationBuilder.build());
    }

    private Intent getIntent(PushMessageNotification message) {
        // The launch intent with NEW_TASK and CLEAR_TASK restarts the app's task; it is the
        // fallback when no handler replaces it.
        Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        PushMessageNotificationChannel channel = message.getChannel();
        DeepLink deepLink = message.getDeepLink();

        // Check all necessary parameters before picking a handler by channel
        if(isDeeplinkValid(channel, deepLink, channel.getId())) {

            // Channel ids other than these three leave the launch intent unchanged.
            switch (channel.getId()) {
                case CHANNEL_ID_MESSAGE_SERVICE:
                    intent = handleMessageService(intent, deepLink);
                    break;
                case CHANNEL_ID_SIGNING:
                    intent = handlePsd2Signing(intent, deepLink);
                    break;
                case CHANNEL_ID_AUTHENTICATION:
                    intent = handlePsd2Authentication(intent, deepLink);
                    break;
            }

        } else {
            Log.d(TAG,"Missing values. Unable to set deeplink");
        }

        return intent;
    }

    /**
     * Only balance, deposit, payment and express payment events lead to account movements; other
     * event types such as ECARD or LETTER return the launch intent as given.
     */
    protected Intent handleMessageService(Intent intent, DeepLink deepLink) throws IllegalArgumentException {
        MessageServiceType serviceType = MessageServiceType.valueOf(deepLink.getEventType());
        switch (serviceType) {
            case BALANCE:
            case BALANCE_GRT_THAN:
            case BALANCE_LESS_THAN:
            case PAYMENT_GRT_THAN:
            case DEPOSIT_GRT_THAN:
            case EXPRESS_PAYMENT:
                deepLink.setDeepLinkActivity(DeepLink.DeepLinkActivity.ACCOUNT_MOVEMENT);
                intent = prepareIntentForAccountMovementDeepLink(intent, deepLink);
                    break;
        }

        return intent;
    }

    private Intent handlePsd2Authentication(Intent intent, DeepLink deepLink) throws IllegalArgumentException {
        MessageServiceType serviceType = MessageServiceType.valueOf(deepLink.getEventType());
        switch (serviceType) {
            case PSD2_USER_AUTHENTICATION:
                Log.d(TAG, "PSD2 Authentication message");
                deepLink.setDeepLinkActivity(DeepLink.DeepLinkActivity.PSD2_USER_AUTHENTICATION);
                intent = prepareIntentForPSD2AuthenticationDeepLink(intent, deepLink);
                break;
        }

        return intent;
    }

    private Intent handlePsd2Signing(Intent intent, DeepLink deepLink) throws IllegalArgumentException {
        MessageServiceType serviceType = MessageServiceType.valueOf(deepLink.getEventType());
        switch (serviceType) {
            case PSD2_SIGNING:
                Log.d(TAG, "PSD2 Signing message");
                deepLink.setDeepLinkActivity(DeepLink.DeepLinkActivity.PSD2_SIGNING);
                intent = prepareIntentForPSD2SigningDeepLink(intent, deepLink);
                break;
        }

        return intent;
    }

    /**
     * Requires a channel, a deep link, a channel id and an event type; channelId is passed in as
     * channel.getId().
     */
    private boolean isDeeplinkValid(PushMessageNotificationChannel channel, DeepLink deepLink, String channelId) {
        return channel != null && deepLink != null && channelId != null && deepLink.getEventType() != null;
    }

    /**
     * Event type strings from the deep link are resolved by exact constant name with valueOf.
     */
    protected enum MessageServiceType {
        ECARD,
        LETTER,
        BALANCE,
        BALANCE_LESS_THAN,
        BALANCE_GRT_THAN,
        DEPOSIT_GRT_THAN,
        PAYMENT_GRT_THAN,
        EXPRESS_PAYMENT,
        INCOMPLETE_PAYMENT,
        EXPRES_TRANSFER_STATUS,
        SECURE_MESSAGE,
        PSD2_SIGNING,
        PSD2_USER_AUTHENTICATION
    }

    protected Intent prepareIntentForAccountMovementDeepLink(Intent intent, DeepLink deepLink) {
        // Open account movements directly when logged in, otherwise pass the deep link to the launcher intent
        if (MobilebankApplication.isLoggedIn()) {
            intent = CoreConfigurationProvider.getCoreConfiguration().getAccountMovementIntent(getApplicationContext(), deepLink.getAccountId());
            // setFlags replaces all flags on the configured intent with CLEAR_TOP alone, so an
            // existing copy of that screen is reused with the activities above it cleared.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        } else {
            // The launcher intent keeps its NEW_TASK and CLEAR_TASK flags and carries the deep
            // link under DeepLink.getTag().
            intent.putExtra(DeepLink.getTag(), deepLink);
        }

        return intent;
    }

    protected Intent prepareIntentForPSD2SigningDeepLink(Intent intent, DeepLink deepLink) {
        // Open PSD2 signing directly when logged in, otherwise pass the deep link to the launcher intent
        if (MobilebankApplication.isLoggedIn()) {
            Log.d(TAG, "User is already logged in... Changing intent from Launcher intent to PSD2Signing intent");

            intent = CoreConfigurationProvider.getCoreConfiguration().getPSD2SigningIntent(getApplicationContext(),
                    deepLink.getPaymentId(), deepLink.getRedirectUrl());
            // As with account movements, the configured intent's flags are replaced by CLEAR_TOP
            // alone.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        } else {
            Log.d(TAG, "User is NOT logged in... Keeping launcher intent with deeplink tag");
            intent.putExtra(DeepLink.getTag(), deepLink);
        }

        return intent;
    }

    /**
     * Follows the same pattern as the signing case, passing the deep link's SSN and redirect URL
     * when logged in, otherwise attaching the deep link to the launcher intent.
     */
    protected Intent prepareIntentForPSD2AuthenticationDeepLink(Intent intent, DeepLink deepLink) {
        if (MobilebankApplication.isLoggedIn()) {
            intent = CoreConfigurationProvider.getCoreConfiguration().getPSD2AuthenticationIntent(getApplicationContext(),
                    deepLink.getSsn(), deepLink.getRedirectUrl());
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        } else {
            intent.putExtra(DeepLink.getTag(), deepLink);
        }

        return intent;
    }

    private void incrementMessagesReceivedCounter() {
        // Reads the stored count, starting from 0 when none is saved, then writes the count plus
        // one under the enum key's name through the editor callback.
        final int messageReceivedCount = PreferenceUtils.getInt(
                PreferenceUtils.PreferenceKeys.messageReceivedCount,
                0);

        PreferenceUtils.editPreferences(new PreferenceUtils.PreferenceEditor() {
            @Override
            public void edit(SharedPreferences.Editor editor) {
                editor.putInt(PreferenceUtils.PreferenceKeys.messageReceivedCount.name(), messageReceivedCount + 1);
            }
        });
    }
}
