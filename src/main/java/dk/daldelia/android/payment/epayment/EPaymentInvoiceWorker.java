/*
 * Fetches the URL of an e-faktura invoice and opens it in the in-app web view. openInvoice hands a
 * response listener to the service. On success and on error the host's Callback.done runs first,
 * when a callback is attached. After that, success either starts the web view or shows a toast
 * saying the document is empty, and error falls through to the base handling.
 */
package dk.daldelia.android.payment.epayment;

import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import dk.daldelia.android.AbstractResponseListener;
import dk.daldelia.android.AbstractWorker;
import dk.daldelia.android.DefaultToast;
import dk.daldelia.android.WebViewActivity;
import dk.daldelia.android.integration.NetworkError;
import dk.daldelia.android.payment.R;
import dk.daldelia.android.payment.epayment.model.EFakturaModel;
import dk.daldelia.android.payment.epayment.model.EFakturaUrl;
import dk.daldelia.android.payment.epayment.service.EPaymentService;

public class EPaymentInvoiceWorker extends AbstractWorker<EPaymentInvoiceWorker.Callback> {

	interface Callback {
		void done();
	}

	static EPaymentInvoiceWorker newInstance() {
		return new EPaymentInvoiceWorker();
	}

	void openInvoice(final EFakturaModel efakturaModel, final String toAccountRecipient) {
		final AbstractResponseListener<EFakturaUrl> l = new AbstractResponseListener<EFakturaUrl>(this) {
			@Override
			public void success(EFakturaUrl eFakturaUrl) {
				if (hasCallback())
					getCallback().done();

				//Open url in webviewer
				if (eFakturaUrl.getUrl() != null && !TextUtils.isEmpty(eFakturaUrl.getUrl())) {
					// The recipient name is passed as the web view configuration's second
					// argument; the third is left null.
					final Intent i = WebViewActivity.getLauncherIntent(getActivity(), WebViewActivity.WebViewConfiguration.getNormalConfiguration(eFakturaUrl.getUrl(), toAccountRecipient, null));
					startActivity(i);
				}else{
					DefaultToast.createText(getActivity(), R.string.epayment_welcome_openPDF_empty_label, Toast.LENGTH_LONG).show();
				}
			}

			@Override
			public void error(NetworkError networkError, EFakturaUrl eFakturaUrl) {
				if (hasCallback())
					getCallback().done();

				// The base error handling still runs after the callback, so the usual error
				// reporting is kept.
				super.error(networkError, eFakturaUrl);
			}
		};

		EPaymentService.getEFakturaUrl(l, efakturaModel);
	}
}
