/*
 * Caches the user's card array in a static field and wraps each card REST call (list, block,
 * unblock, delete) and the Google Pay tokenization call in an AbstractAsync task. Each task runs
 * the matching synchronous static method and hands the result to an IResponseListener. A static
 * initializer clears the cache on wallet OTP success, agreement change and logout. The cache and a
 * generation counter are shared static state, written under the class lock; every reset bumps the
 * generation, so a fetch begun earlier will not store its result. Block, unblock and delete notify
 * OnCardsInvalidatedListener observers after the server call returns, and leave the cache itself
 * untouched.
 */
package dk.daldelia.android.wallet.service;

import dk.daldelia.android.OtpListenerNotificationDomainState;
import dk.daldelia.android.integration.AbstractService;
import dk.daldelia.android.integration.GenericListener;
import dk.daldelia.android.integration.OTPService;
import dk.daldelia.android.integration.OnAgreementChangedListener;
import dk.daldelia.android.integration.OnLogoutListener;
import dk.daldelia.android.integration.SessionHandler;
import dk.daldelia.android.model.StatusMessage;
import dk.daldelia.android.task.AbstractAsync;
import dk.daldelia.android.task.IResponseListener;
import dk.daldelia.android.wallet.model.Card;
import dk.daldelia.android.wallet.model.GoogleTokenizationRequest;
import dk.daldelia.android.wallet.model.GoogleTokenizationResponse;

import org.springframework.http.MediaType;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

/**
 * Service for the user's wallet cards: fetching, blocking, unblocking and deleting cards, and Google Pay
 * tokenization.
 */
public class WalletService {

    /**
     * These constants are concatenated into relative URLs, so for card id 42 the block path is
     * "cards/42/block/" and the delete path is "cards/42/".
     */
    private static final String REST_API_CARDS = "cards/";
    private static final int REST_API_VERSION_2 = 2;
    private static final String SLASH = "/";
    private static final String REST_API_CARDS_BLOCK = SLASH + "block" + SLASH;
    private static final String GOOGLE_WALLET = "wallets/googlepay";
    private static final String GOOGLE_WALLET_CARDS = SLASH + "cards";
    private static final String REST_API_CARDS_UNBLOCK = SLASH + "unblock" + SLASH;
    /**
     * The Google Pay endpoint is called with API version 1, while all card endpoints use version
     * 2.
     */
    private static final int GOOGLE_WALLET_CARDS_VERSION = 1;

    /**
     * Simple Card cache to avoid repeated REST calls to the server.
     */
    private static Card[] mCardCache;

    /**
     * Incremented on every reset, so a fetch started before a reset does not refill the cache.
     */
    private static volatile int mCardCacheGeneration;

    /**
     * Register listeners that clear the card cache on wallet OTP success, agreement change and logout.
     */
    static {
        // Only OTP successes in the WALLET domain clear the cache, and they do so with
        // notification; other domains are ignored.
        OTPService.registerSuccessfulOTPListener(new OTPService.OnSuccessfulOTPListener() {
            @Override
            public void successfulOTP(OtpListenerNotificationDomainState domainState) {
                if (domainState == OtpListenerNotificationDomainState.WALLET) {
                    resetCards();
                }
            }
        });

        GenericListener.registerListener(new OnAgreementChangedListener() {
            @Override
            public void agreementChanged() {
                resetCards();
            }
        }, OnAgreementChangedListener.class);

        // Logout calls resetCards(true), which clears the cache without notifying
        // OnCardsInvalidatedListener observers.
        GenericListener.registerListener(new OnLogoutListener() {
            @Override
            public void loggedOut(SessionHandler sessionHandler) {
                resetCards(true);
            }
        }, OnLogoutListener.class);
    }

    /**
     * Observers are keyed by the interface class in GenericListener. They are called on notifying
     * resets and after a successful block, unblock or delete.
     */
    public static void registerOnCardsInvalidatedListener(OnCardsInvalidatedListener listener) {
        GenericListener.registerListener(listener, OnCardsInvalidatedListener.class);
    }

    public static void unregisterOnCardsInvalidated(OnCardsInvalidatedListener listener) {
        GenericListener.unregisterListener(listener, OnCardsInvalidatedListener.class);
    }

    /**
     * The public reset always passes false, so observers are always notified.
     */
    public static void resetCards() {
        resetCards(false);
    }

    // Clears the cache; listeners are only notified when the flag is false.
    private static void resetCards(boolean promptCacheByUser) {
        // Clearing the cache and bumping the generation happen under the same lock that guards the
        // compare-and-store in getWalletCards. A fetch therefore cannot store its result between
        // these two writes.
        synchronized (WalletService.class) {
            mCardCache = null;
            mCardCacheGeneration++;
        }
        // Notification runs after the lock is released, so listener callbacks do not hold the
        // class lock.
        if (!promptCacheByUser) {
            GenericListener.notify(new GenericListener.Visitor<OnCardsInvalidatedListener>() {
                @Override
                public void visit(OnCardsInvalidatedListener l) {
                    l.cardsInvalidated();
                }
            }, OnCardsInvalidatedListener.class);
        }
    }

    /**
     * Get the list of wallet cards of the User.
     *
     * @param listener IResponseListener that receives the array of cards.
     */
    public static void getWalletCards(IResponseListener<Card[]> listener, final boolean promptCacheByUser) {
        // The fetch runs inside AbstractAsync with the given listener, and the task is started at
        // once. Unlike the block, unblock and delete wrappers, this method returns nothing.
        new AbstractAsync<Void, Card[]>(listener) {
            @Override
            protected Card[] doInBackgroundImp(Void... params) throws Exception {
                return getWalletCards(promptCacheByUser);
            }
        }.execute();
    }

    /**
     * Passing true skips a non-null cache and always calls the server. The fresh result is still
     * stored if no reset intervened.
     */
    static Card[] getWalletCards(boolean promptCacheByUser) throws Exception {
        // The generation is captured before the request. For example, if it reads 3 and a logout
        // bumps it to 4 during the call, the response is returned but not cached.
        final int generation = mCardCacheGeneration;
        final Card[] tmp = mCardCache;
        if (tmp != null && !promptCacheByUser) {
            return tmp;
        }
        MultiValueMap<String, String> mvm = new LinkedMultiValueMap<String, String>();
        // The flag is sent as the "clearcache" parameter with the value "true" or "false".
        mvm.add("clearcache", String.valueOf(promptCacheByUser));
        // The response replaces the cache unless a reset ran meanwhile. If the call throws, the
        // previous cache stays. A null response leaves the cache empty, so the next call fetches again.
        final Card[] cards = AbstractService.restApiGet(REST_API_CARDS, REST_API_VERSION_2,
                mvm,
                Card[].class, MediaType.APPLICATION_JSON);
        synchronized (WalletService.class) {
            if (generation == mCardCacheGeneration) {
                mCardCache = cards;
            }
        }
        // The caller receives the server result even when a concurrent reset kept it out of the
        // cache.
        return cards;
    }

    public static AbstractAsync.AsyncTaskWrapper<Void, StatusMessage> blockCard(IResponseListener<StatusMessage> listener, final Card card) {

        return new AbstractAsync<Void, StatusMessage>(listener) {
            @Override
            protected StatusMessage doInBackgroundImp(Void... params) throws Exception {
                return blockCard(card);
            }
        }.execute();
    }

    /**
     * Sends a POST with a null body to "cards/<id>/block/". Observers are notified only when the
     * call returns without throwing; an exception propagates to the caller unchanged.
     */
    static StatusMessage blockCard(Card card) throws Exception {
        try {
            String str_url = REST_API_CARDS + card.getId() + REST_API_CARDS_BLOCK;
            StatusMessage responseDTO = AbstractService
                    .restApiPostJson(str_url, REST_API_VERSION_2, null,
                            StatusMessage.class, true);
            GenericListener.notify(new GenericListener.Visitor<OnCardsInvalidatedListener>() {
                @Override
                public void visit(OnCardsInvalidatedListener l) {
                    l.cardsInvalidated();
                }
            }, OnCardsInvalidatedListener.class);

            return responseDTO;
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Returns the AsyncTaskWrapper from execute(), so callers can keep a handle to the running
     * delete.
     */
    public static AbstractAsync.AsyncTaskWrapper<Void, StatusMessage> deleteCard(IResponseListener<StatusMessage> listener, final Card card) {
        return new AbstractAsync<Void, StatusMessage>(listener) {
            @Override
            protected StatusMessage doInBackgroundImp(Void... params) throws Exception {
                return deleteCard(card);
            }
        }.execute();
    }

    /**
     * Sends a DELETE to "cards/<id>/" with form-urlencoded media type. As with block, observers
     * are notified only after a non-throwing response.
     */
    static StatusMessage deleteCard(Card card) throws Exception {
        try {
            String str_url = REST_API_CARDS + card.getId() + SLASH;
            StatusMessage deletedCard = AbstractService
                    .restApiDelete(str_url, REST_API_VERSION_2, null,
                            StatusMessage.class, MediaType.APPLICATION_FORM_URLENCODED);
            GenericListener.notify(new GenericListener.Visitor<OnCardsInvalidatedListener>() {
                @Override
                public void visit(OnCardsInvalidatedListener l) {
                    l.cardsInvalidated();
                }
            }, OnCardsInvalidatedListener.class);

            return deletedCard;
        } catch (Exception e) {
            throw e;
        }
    }

    public static AbstractAsync.AsyncTaskWrapper<Void, StatusMessage> unBlockCard(IResponseListener<StatusMessage> listener, final Card card) {

        return new AbstractAsync<Void, StatusMessage>(listener) {
            @Override
            protected StatusMessage doInBackgroundImp(Void... params) throws Exception {
                return unBlockCard(card);
            }
        }.execute();
    }

    /**
     * This mirrors blockCard except for the "/unblock/" path segment.
     */
    static StatusMessage unBlockCard(Card card) throws Exception {
        try {
            String str_url = REST_API_CARDS + card.getId() + REST_API_CARDS_UNBLOCK;
            StatusMessage responseDTO = AbstractService
                    .restApiPostJson(str_url, REST_API_VERSION_2, null,
                            StatusMessage.class, true);
            GenericListener.notify(new GenericListener.Visitor<OnCardsInvalidatedListener>() {
                @Override
                public void visit(OnCardsInvalidatedListener l) {
                    l.cardsInvalidated();
                }
            }, OnCardsInvalidatedListener.class);

            return responseDTO;
        } catch (Exception e) {
            throw e;
        }
    }

    public static void getEncryptedCardData(IResponseListener<GoogleTokenizationResponse> listener, final GoogleTokenizationRequest googleTokenizationRequest) {
        new AbstractAsync<Void, GoogleTokenizationResponse>(listener) {
            @Override
            protected GoogleTokenizationResponse doInBackgroundImp(Void... params) throws Exception {
                return getEncryptedCardData(googleTokenizationRequest);
            }
        }.execute();
    }

    /**
     * Posts the request object as the JSON body to "wallets/googlepay/cards" at version 1. It
     * neither touches the card cache nor notifies observers.
     */
    static GoogleTokenizationResponse getEncryptedCardData(GoogleTokenizationRequest googleTokenizationRequest) throws Exception {
        try {
            String str_url = GOOGLE_WALLET + GOOGLE_WALLET_CARDS;
            GoogleTokenizationResponse response = AbstractService
                    .restApiPostJson(str_url, GOOGLE_WALLET_CARDS_VERSION, googleTokenizationRequest,
                            GoogleTokenizationResponse.class, false);
            return response;
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Listener notified when the user's cards have been invalidated.
     */
    public static interface OnCardsInvalidatedListener {

        /**
         * Cards invalidated.
         */
        void cardsInvalidated();
    }

}
