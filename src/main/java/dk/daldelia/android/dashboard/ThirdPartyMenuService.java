/*
 * Fetches the menu list and caches it for the whole process. Agreement changes, logout and
 * language changes clear the cache, and each clear bumps a generation counter so a fetch that
 * started before a clear does not store its stale result. The public method runs the lookup on an
 * AbstractAsync and returns the wrapper, so callers can cancel it. With the feature disabled an
 * empty array is cached, and with no configuration null is returned and nothing is cached.
 */
package dk.daldelia.android.dashboard;

import dk.daldelia.android.MobilebankApplication;
import dk.daldelia.android.configuration.Language;
import dk.daldelia.android.entities.Menus;
import dk.daldelia.android.integration.AbstractService;
import dk.daldelia.android.integration.GenericListener;
import dk.daldelia.android.integration.OnAgreementChangedListener;
import dk.daldelia.android.integration.OnLogoutListener;
import dk.daldelia.android.integration.SessionHandler;
import dk.daldelia.android.model.miscellanious.SharedSessionRequest;
import dk.daldelia.android.task.AbstractAsync;
import dk.daldelia.android.task.IResponseListener;

public class ThirdPartyMenuService {
	private static volatile Menus[] menuItems;
	/**
	 * Incremented on every clear and compared with the value read before a request started.
	 */
	private static volatile int cacheGeneration;

	private static synchronized void clearCache() {
		menuItems = null;
		cacheGeneration++;
	}

	static {
		// These listeners are registered once, when the class is initialized.
		GenericListener.registerListener(new OnAgreementChangedListener() {
			@Override
			public void agreementChanged() {
				clearCache();
			}
		}, OnAgreementChangedListener.class);
		GenericListener.registerListener(new OnLogoutListener() {
			@Override
			public void loggedOut(SessionHandler handler) {
				clearCache();
			}
		}, OnLogoutListener.class);
		MobilebankApplication.registerOnLanguageChangedListener(new MobilebankApplication.OnLanguageChangedListener() {
			@Override
			public void onLanguageChanged(Language newValue) {
				clearCache();
			}
		});
	}

	public static AbstractAsync.AsyncTaskWrapper<String, Menus[]> getThirdPartyMenu(IResponseListener<Menus[]> listener) {
		return new AbstractAsync<String, Menus[]>(listener) {
			@Override
			protected Menus[] doInBackgroundImp(String... params) throws Exception {
				return getThirdPartyMenu();
			}
		}.execute();
	}

	private static Menus[] getThirdPartyMenu() throws Exception {
		// A cached result, including the empty array cached when the feature is off, is returned
		// without a request.
		if (menuItems != null) {
			return menuItems;
		}

		// With no configuration, null is returned and nothing is cached, so the next call checks
		// again.
		if (MobilebankApplication.getAppConfiguration() == null) {
			return null;
		}

		if (MobilebankApplication.getAppConfiguration().isEnableThirdPartyMenu()) {
			// If generation 4 is read and a logout bumps it to 5 during the request, the result
			// still goes to this caller but is not cached.
			int generation = cacheGeneration;
			Menus[] fetched = AbstractService.restApiPostJson("customcontent/menu", 1,
					new SharedSessionRequest(), Menus[].class, false);
			// Uses the same lock as clearCache, so the compare and store cannot interleave with a
			// clear.
			synchronized (ThirdPartyMenuService.class) {
				if (generation == cacheGeneration) {
					menuItems = fetched;
				}
			}
			return fetched;
		} else {
			menuItems = new Menus[0];
		}

		return menuItems;
	}
}
