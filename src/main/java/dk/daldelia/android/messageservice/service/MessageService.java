/*
 * Static facade over the notification-subscription REST endpoints. Each public method wraps a
 * blocking call in an AbstractAsync task that reports to an IResponseListener, while its
 * package-private overload performs the request itself. A static field can hold a subscription
 * list that the async fetch returns instead of calling the server. A static initialiser clears it
 * on agreement change, logout and a successful notification-domain OTP. Only the fetch runs on a
 * named serial executor; the other tasks use plain execute().
 */
package dk.daldelia.android.messageservice.service;

import dk.daldelia.android.OtpListenerNotificationDomainState;
import dk.daldelia.android.UserNotificationListener;
import dk.daldelia.android.account.model.AccountImpl;
import dk.daldelia.android.integration.AbstractService;
import dk.daldelia.android.integration.GenericListener;
import dk.daldelia.android.integration.OTPService;
import dk.daldelia.android.integration.OnAgreementChangedListener;
import dk.daldelia.android.integration.OnLogoutListener;
import dk.daldelia.android.integration.SessionHandler;
import dk.daldelia.android.messageservice.model.ConvertSubscription;
import dk.daldelia.android.messageservice.model.MessageServiceSubscription;
import dk.daldelia.android.messageservice.model.MessageServiceSubscriptionList;
import dk.daldelia.android.model.StatusMessage;
import dk.daldelia.android.task.AbstractAsync;
import dk.daldelia.android.task.IResponseListener;
import dk.daldelia.android.task.SerialExecutor;

import org.springframework.http.MediaType;

/**
 * Service class for notification subscription operation
 * 
 */
public class MessageService {
    /**
     * Version passed to AbstractService: fetch and convert use 1, while create, update, delete and
     * fee account use 2.
     */
    private static final int REST_API_VERSION_1      = 1;
    private static final int REST_API_VERSION_2      = 2;
    private static final String USER_NOTIFICATIONS = "user/notifications/services";
	/**
	 * The %s is filled with the subscription's agreementNumber entity key.
	 */
	private static final String USER_NOTIFICATIONS_DELETE = "user/notifications/services/delete/%s";
    /**
     * The leading slash matters because this is appended straight to USER_NOTIFICATIONS, giving
     * user/notifications/services/convertible/convert.
     */
    private static final String CONVERT            = "/convertible/convert";
	/**
	 * When non-null, this short-circuits the async fetch; resetCache sets it back to null.
	 */
	private static MessageServiceSubscriptionList messageServiceSubscriptionListResponse;
    private static final String MESSAGE_SERVICE_EXECUTOR = "MESSAGE_SERVICE_EXECUTOR";

    static {
        // Register observers
        GenericListener.registerListener(new OnAgreementChangedListener() {
            @Override
            public void agreementChanged() {
                // An agreement change clears the held list without notifying listeners, unlike the
                // OTP path.
                resetCache();
            }
        }, OnAgreementChangedListener.class);

        GenericListener.registerListener(new OnLogoutListener() {
            @Override
            public void loggedOut(SessionHandler handler) {
                // Clearing on logout means a later fetch does not return a list held from the
                // previous session.
                resetCache();
            }
        }, OnLogoutListener.class);

        // Clear cache and notify listeners after a successful OTP in the
        // notification domain
        OTPService.registerSuccessfulOTPListener(new OTPService.OnSuccessfulOTPListener() {
            @Override
            public void successfulOTP(OtpListenerNotificationDomainState type) {
                // Only OTPs in the NOTIFICATION domain touch this class; other domains are
                // ignored.
                if (type == OtpListenerNotificationDomainState.NOTIFICATION) {
                    resetCacheAndNotify();
                }
            }
        });
    }


    public static AbstractAsync.AsyncTaskWrapper<Void, MessageServiceSubscriptionList> getSubscriptions (IResponseListener<MessageServiceSubscriptionList> listener)
    {
        return new AbstractAsync<Void, MessageServiceSubscriptionList>(listener) {
            @Override
            protected MessageServiceSubscriptionList doInBackgroundImp(final Void... pParams) throws Exception {
                // When a list is held, it is returned without a network call; otherwise the server
                // is queried.
                if (messageServiceSubscriptionListResponse != null) {
                    return messageServiceSubscriptionListResponse;
                }

                // Resolves to the static no-argument overload below, which performs the GET; this
                // is not a recursive call to doInBackgroundImp.
                return getSubscriptions();
            }
        }.execute(SerialExecutor.getInstance(MESSAGE_SERVICE_EXECUTOR), new Void[0]);
    }


    static MessageServiceSubscriptionList getSubscriptions() throws Exception {
        // GET with no parameters and a form-urlencoded media type, deserialised into
        // MessageServiceSubscriptionList; any exception propagates to the async wrapper.
        return AbstractService.restApiGet(USER_NOTIFICATIONS, REST_API_VERSION_1, null, MessageServiceSubscriptionList.class, MediaType.APPLICATION_FORM_URLENCODED);
     }

    public static AbstractAsync.AsyncTaskWrapper<Void, StatusMessage> createSubscription(IResponseListener<StatusMessage> listener, final MessageServiceSubscription messageServiceSubscription)
    {
        return new AbstractAsync<Void, StatusMessage>(listener) {
            @Override
            protected StatusMessage doInBackgroundImp(final Void... pParams) throws Exception {
                // Does not touch the held list, so a later fetch reaches the server only after
                // resetCache or resetCacheAndNotify.
                return createSubscription(messageServiceSubscription);
            }
        }.execute();
    }

    static StatusMessage createSubscription(final MessageServiceSubscription messageServiceSubscription) throws Exception {
        // POSTs the subscription as a JSON body to user/notifications/services on version 2.
        return AbstractService.restApiPostJson(USER_NOTIFICATIONS, REST_API_VERSION_2, messageServiceSubscription, StatusMessage.class, false);
    }


	public static AbstractAsync.AsyncTaskWrapper<Void, StatusMessage> deleteSubscription(IResponseListener<StatusMessage> listener, final MessageServiceSubscription messageServiceSubscription)
	{
	return new AbstractAsync<Void, StatusMessage>(listener) {
		@Override
		protected StatusMessage doInBackgroundImp(final Void... pParams) throws Exception {
			return deleteSubscription(messageServiceSubscription);
		}
	}.execute();
}

	static StatusMessage deleteSubscription(final MessageServiceSubscription messageServiceSubscription) throws Exception {
		// Builds the path from the entity key's agreementNumber; for example, 123 gives
		// user/notifications/services/delete/123, and a null value formats as the text null.
		return AbstractService.restApiDelete(String.format(USER_NOTIFICATIONS_DELETE, messageServiceSubscription.getEntityKey().get("agreementNumber")), REST_API_VERSION_2, null, StatusMessage.class, MediaType.APPLICATION_FORM_URLENCODED);
	}


    public static AbstractAsync.AsyncTaskWrapper<Void, StatusMessage> updateSubscription(IResponseListener<StatusMessage> listener, final MessageServiceSubscription messageServiceSubscription)
    {
        return new AbstractAsync<Void, StatusMessage>(listener) {
            @Override
            protected StatusMessage doInBackgroundImp(final Void... pParams) throws Exception {
                return updateSubscription(messageServiceSubscription);
            }
        }.execute();
    }

    static StatusMessage updateSubscription(final MessageServiceSubscription messageServiceSubscription) throws Exception {
        // PUTs the subscription as JSON to user/notifications/services/update.
        return AbstractService.restApiPutJson(USER_NOTIFICATIONS+"/update", REST_API_VERSION_2, messageServiceSubscription, StatusMessage.class, false);
    }

    public static AbstractAsync.AsyncTaskWrapper<Void, StatusMessage> convertSubscriptions(IResponseListener<StatusMessage> listener,final ConvertSubscription convertSubscription)
    {
        return new AbstractAsync<Void, StatusMessage>(listener) {
            @Override
            protected StatusMessage doInBackgroundImp(final Void... pParams) throws Exception {
                return convertSubscriptions(convertSubscription);
            }
        }.execute();
    }

    static StatusMessage convertSubscriptions(final ConvertSubscription convertSubscription) throws Exception {
        // POSTs the ConvertSubscription to user/notifications/services/convertible/convert on
        // version 1.
        return AbstractService.restApiPostJson(USER_NOTIFICATIONS+CONVERT, REST_API_VERSION_1, convertSubscription, StatusMessage.class, false);
    }

    public static AbstractAsync.AsyncTaskWrapper<Void, StatusMessage> setFeeAccount(IResponseListener<StatusMessage> listener,final AccountImpl account)
    {
        return new AbstractAsync<Void, StatusMessage>(listener) {
            @Override
            protected StatusMessage doInBackgroundImp(final Void... pParams) throws Exception {
                return setFeeAccount(account);
            }
        }.execute();
    }

    static StatusMessage setFeeAccount(final AccountImpl account) throws Exception {
        // Sends only the account's entity key, not the whole account, to
        // user/notifications/services/chargedAccount.
        return AbstractService.restApiPostJson(USER_NOTIFICATIONS + "/chargedAccount", REST_API_VERSION_2, account.getEntityKey(), StatusMessage.class, false);
    }

    /**
     * After this call, the next async getSubscriptions goes to the server instead of returning the
     * held list.
     */
    public static void resetCache(){
		messageServiceSubscriptionListResponse = null;
    }

    public static void resetCacheAndNotify(){
        // Clears first, so listeners that refetch in response to the notification get a fresh
        // server read rather than the old list.
        resetCache();
        GenericListener.notify(new GenericListener.Visitor<UserNotificationListener>() {
            @Override
            public void visit(final UserNotificationListener listener) {
                // Each visited UserNotificationListener is told that subscriptions changed.
                listener.onUserNotificationsChanged();
            }
        }, UserNotificationListener.class);
    }
}
