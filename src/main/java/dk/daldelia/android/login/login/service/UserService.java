/*
 * Selects an agreement for the logged-in user. getAgreement records the customer name on the
 * application, then on a background task posts the agreement's entity key to
 * logon/selectagreement. With the returned configuration, agreementChanged saves the name in
 * preferences, sets the configuration and preferred agreement on the application object, and
 * notifies every registered OnAgreementChangedListener before the configuration is handed back to
 * the task.
 */
package dk.daldelia.android.login.login.service;

import android.content.SharedPreferences;

import dk.daldelia.android.MobilebankApplication;
import dk.daldelia.android.PreferenceUtils;
import dk.daldelia.android.integration.AbstractService;
import dk.daldelia.android.integration.GenericListener;
import dk.daldelia.android.integration.OnAgreementChangedListener;
import dk.daldelia.android.login.login.model.AgreementConfiguration;
import dk.daldelia.android.login.login.model.AgreementEntityKey;
import dk.daldelia.android.login.login.model.UserAndAgreement;
import dk.daldelia.android.task.AbstractAsync;
import dk.daldelia.android.task.IResponseListener;

/**
 * Various operations all related with the currently logged in user.
 * 
 */
public class UserService {

	private UserService() {
		// Hide c'tor
	}

	/**
	 * Download the currently logged in users preference and agreement
	 * configurations
	 * 
	 * @param listener
	 *            to notify when the http call has completed
	 * @param agreement
	 *            the agreement to get configurations for.
	 */
	public static void getAgreement(IResponseListener<AgreementConfiguration> listener, final UserAndAgreement agreement) {
		// Runs on the calling thread before the request starts, so the name is set even if the
		// request later fails.
		MobilebankApplication.getMobilbankApplication().setCurrentCustomername(agreement.getUserName());

		new AbstractAsync<UserAndAgreement, AgreementConfiguration>(listener) {

			@Override
			protected AgreementConfiguration doInBackgroundImp(UserAndAgreement... params) throws Exception {
				// params[0] is the same agreement object passed to execute below.
				AgreementConfiguration agreementConfiguration = getAgreement(params[0].getEntityKey());
				// Reached only when the request returns without throwing; on an exception,
				// preferences, application state and listeners stay unchanged.
				agreementChanged(agreement, agreementConfiguration);
				return agreementConfiguration;
			}
		}.execute(agreement);
	}

	static AgreementConfiguration getAgreement(AgreementEntityKey agreementEntityKey) throws Exception {
		return AbstractService.restApiPostJson("logon/selectagreement", 3, agreementEntityKey, AgreementConfiguration.class, false);
	}

	private static void agreementChanged(final UserAndAgreement agreement, AgreementConfiguration agreementConfiguration) {
		PreferenceUtils.editPreferences(new PreferenceUtils.PreferenceEditor() {

			@Override
			public void edit(SharedPreferences.Editor edit) {
				edit.putString(PreferenceUtils.PreferenceKeys.customerName.name(), agreement.getUserName());

			}
		});
		MobilebankApplication.getMobilbankApplication().setAgreementConfiguration(agreementConfiguration);
		MobilebankApplication.getMobilbankApplication().setPreferredAgreement(agreement, agreement.getEntityKey().getKey());
		
		// Runs on the request's thread after the application state is updated, so listeners can
		// read the new configuration.
		GenericListener.notify(new GenericListener.Visitor<OnAgreementChangedListener>() {
			@Override
			public void visit(OnAgreementChangedListener listener) {
				listener.agreementChanged();
			}
		}, OnAgreementChangedListener.class);
	}

}
