/*
 * Fetches operational status from status/operational/overview and keeps it in a static field, so
 * repeated calls reuse the first response until clearCache runs. The async getOperationalStatus
 * can clear that cache first, which also resets the network-error flag that flagNetworkError sets.
 * Widget configuration is fetched on every call and handed to the application object rather than
 * cached here.
 */
package dk.daldelia.android.login.launch.service;

import dk.daldelia.android.MobilebankApplication;
import dk.daldelia.android.integration.AbstractService;
import dk.daldelia.android.login.launch.model.OperationalStatus;
import dk.daldelia.android.model.miscellanious.WidgetServiceConfigurationModel;
import dk.daldelia.android.task.AbstractAsync;
import dk.daldelia.android.task.IResponseListener;

import org.springframework.http.MediaType;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

public class OperationalStatusService {

	/**
	 * Set only by flagNetworkError and cleared only through clearCache, that is, when a status
	 * load is requested with clearCache true.
	 */
	private static boolean networkError;

	private static OperationalStatus operationalStatusResponse;

	/**
	 * Issues the request only when no status is cached; a failing request throws and leaves the
	 * field null, so the next call retries.
	 */
	static OperationalStatus getOperationalStatus() throws Exception {

		if (!isOperationalStatusAvailable()) {
			final MultiValueMap<String, String> arguments = new LinkedMultiValueMap<>();
			arguments.add("targetClient", "smartphone");

			operationalStatusResponse = AbstractService.restApiGet("status/operational/overview", 1, arguments,
					OperationalStatus.class, MediaType.APPLICATION_FORM_URLENCODED);
		}

		return operationalStatusResponse;
	}

	public static AbstractAsync.AsyncTaskWrapper<Void, OperationalStatus> getOperationalStatus(IResponseListener<OperationalStatus> listener, final boolean clearCache) {
		return new AbstractAsync<Void, OperationalStatus>(listener) {

			@Override
			protected OperationalStatus doInBackgroundImp(Void... params) throws Exception {

				// Clearing runs on the background thread just before the fetch, so this reload
				// always goes to the server.
				if (clearCache) {
					clearCache();
				}

				return getOperationalStatus();
			}

		}.execute();
	}

	private static WidgetServiceConfigurationModel getWidgetConfiguration() throws Exception {
		return AbstractService.restApiGet("miscellaneous/widget/configuration", 1, null,
				WidgetServiceConfigurationModel.class, MediaType.APPLICATION_FORM_URLENCODED);
	}

	public static AbstractAsync.AsyncTaskWrapper<Void, WidgetServiceConfigurationModel> getWidgetConfiguration(IResponseListener<WidgetServiceConfigurationModel> listener) {
		return new AbstractAsync<Void, WidgetServiceConfigurationModel>(listener) {

			@Override
			protected WidgetServiceConfigurationModel doInBackgroundImp(Void... params) throws Exception {
				WidgetServiceConfigurationModel response = getWidgetConfiguration();
				// The response, even if null, is handed to the application on each call; nothing
				// is cached in this class.
				MobilebankApplication.getMobilbankApplication().setOperationalStatusWidgetConfiguration(response);
				return response;
			}

		}.execute();
	}

	public static void flagNetworkError() {
		networkError = true;
	}

	public static boolean hasNetworkError() {
		return networkError;
	}

	public static boolean isOperationalStatusAvailable() {
		return operationalStatusResponse != null;
	}

	private static void clearCache() {
		networkError = false;
		operationalStatusResponse = null;
	}

}
