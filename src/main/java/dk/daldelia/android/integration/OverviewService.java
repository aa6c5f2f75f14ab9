/*
 * Caches the overview loaded from miscellaneous/overview in a static field and clears it whenever
 * an app event may change its content. The static initializer registers GenericListener listeners
 * for those events, and each one calls resetOverview, which nulls the cache, bumps a generation
 * counter and, unless silent, notifies OnOverviewChangedListener listeners. getOverview serves the
 * cache when it is set; otherwise it fetches and stores the result only if no reset happened
 * meanwhile. Events fired before this class is initialized do not reach it.
 */
package dk.daldelia.android.integration;

import dk.daldelia.android.OtpListenerNotificationDomainState;
import dk.daldelia.android.model.TransferType;
import dk.daldelia.android.model.miscellanious.Overview;
import dk.daldelia.android.task.AbstractAsync;
import dk.daldelia.android.task.IResponseListener;

import org.springframework.http.MediaType;

public class OverviewService {

	static {

        GenericListener.registerListener(new OnActivityListChanged() {

            @Override
            public void changed() {
                resetOverview();
            }

        }, OnActivityListChanged.class);

        GenericListener.registerListener(new OTPService.OnSuccessfulOTPListener() {
            @Override
            public void successfulOTP(OtpListenerNotificationDomainState otpListenerNotificationDomainState) {
                resetOverview();
            }
        }, OTPService.OnSuccessfulOTPListener.class);

        GenericListener.registerListener(new OnAgreementChangedListener() {

            @Override
            public void agreementChanged() {
                resetOverview();
            }
        }, OnAgreementChangedListener.class);

        GenericListener.registerListener(new OnLogoutListener() {

            @Override
            public void loggedOut(SessionHandler sessionHandler) {
                // Silent: the cache and generation are cleared, but OnOverviewChangedListener
                // listeners are not called. The logout request itself is then sent by
                // CoreService.silentLogOut in its own task.
                resetOverview(true);
                CoreService.silentLogOut(sessionHandler);
            }
        }, OnLogoutListener.class);

        //Reset the overview if the user deletes or modifies an outbox object
		GenericListener.registerListener(new OnOutboxChanged() {

            @Override
            public void outboxDeleted() {
                resetOverview();
            }

            @Override
            public void outboxChanged() {
                resetOverview();
            }
        }, OnOutboxChanged.class);
		//Reset the overview when messages are read
		GenericListener.registerListener(new MessageThreadListener() {
			
			// Only onMessagesRead resets; creating a thread or adding a message leaves the cache
			// as it is.
			@Override
			public void onNewMessageThreadCreated() {
				//Do nothing
			}
			
			@Override
			public void onMessagesRead() {
				resetOverview();
			}
			
			@Override
			public void onMessageAdded() {
				//Do nothing
			}
		}, MessageThreadListener.class);
		//Reset the overview when a transfer or giro is put in the outtray
		GenericListener.registerListener(new OnTransferCreatedListener() {
			
			@Override
			public void giroCreated(TransferType transferType) {
				// Only outtray resets; that case falls through to default's break, so other types
				// do nothing.
				switch (transferType) {
				case outtray:
					resetOverview();
				default:
					break;
				}
			}
			
			@Override
			public void transferCreated(TransferType transferType) {
				switch (transferType) {
				case outtray:
					resetOverview();
				default:
					break;
				}
			}
		}, OnTransferCreatedListener.class);

        GenericListener.registerListener(new OnEPaymentChanged() {
            @Override
            public void onEPaymentDeleted() {
                resetOverview();
            }

            @Override
            public void onEPaymentPayed() {
                resetOverview();
            }

            @Override
            public void onEPaymentOutboxed() {
                resetOverview();
            }
        }, OnEPaymentChanged.class);

        GenericListener.registerListener(new TradeOrderListener() {
            @Override
            public void onOrderCreated() {
                resetOverview();
            }

            @Override
            public void onOrderDeleted() {
                resetOverview();
            }
        }, TradeOrderListener.class);

        //Reset the overview when accounts are enrolled (its count of enrollable accounts changes)
        GenericListener.registerListener(new OnAccountsChanged() {
            @Override
            public void onAccountsChanged() {
                resetOverview();
            }
        }, OnAccountsChanged.class);
	}

    public static void getOverview(IResponseListener<Overview> listener) {
        new AbstractAsync<Void, Overview>(listener) {
            @Override
            protected Overview doInBackgroundImp(Void... v) throws Exception {
                Overview cached;
                int gen;
                // The cache and the generation are read together under the lock; the request then
                // runs outside it.
                synchronized (OverviewService.class) {
                    cached = overview;
                    gen = generation;
                }
                if (cached != null) {
                    return cached;
                }
                Overview fetched = getOverview();
                synchronized (OverviewService.class) {
                    // Example: gen 5 is read, an OTP signing resets to 6, the fetch returns, 5
                    // differs from 6, so overview stays null and the fetched value is only
                    // returned.
                    if (gen == generation) {
                        overview = fetched;
                    }
                }
                return fetched;
            }
        }.execute();

	}

    /**
     * Blocking request with no caching; getOverview(listener) wraps the cache around it.
     */
    static Overview getOverview() throws Exception{

        return AbstractService.restApiGet("miscellaneous/overview", 3, null, Overview.class, MediaType.APPLICATION_FORM_URLENCODED);
    }

    /**
     * Volatile so getCachedOverview can read it without the lock; writes happen under the
     * OverviewService.class lock together with generation.
     */
    private static volatile Overview overview;
    /**
     * Counts resets. It is guarded by the OverviewService.class lock and is read only inside it.
     */
    private static int generation;


    /**
     * Returns null until a fetch has stored a value, and again after each reset; it never starts a
     * request.
     */
    public static Overview getCachedOverview() {
        return overview;
    }

    public static void resetOverview() {
        resetOverview(false);
    }
    public static void resetOverview(boolean silent) {
        synchronized (OverviewService.class) {
            overview = null;
            generation++;
        }

        // Listeners run after the cache is cleared and the lock is released, so one that calls
        // getOverview fetches anew.
        if (!silent) {
            GenericListener.notify(new GenericListener.Visitor<OnOverviewChangedListener>() {

                @Override
                public void visit(OnOverviewChangedListener listener) {

                    listener.overviewChanged();
                }
            }, OnOverviewChangedListener.class);
        }
    }
}
