/*
 * Makes every HTTPS connection from this Spring request factory use a new TLS SSLContext whose
 * only trust manager comes from TrustManagerProvider, so server certificate checks follow that
 * trust manager. Plain HTTP connections are left as the superclass prepared them.
 */
package dk.daldelia.android.integration;

import java.io.IOException;
import java.net.HttpURLConnection;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.springframework.http.client.SimpleClientHttpRequestFactory;

public class PinningClientHttpRequestFactory extends SimpleClientHttpRequestFactory {

	public PinningClientHttpRequestFactory() {
		super();
	}

	@Override
	protected void prepareConnection(HttpURLConnection connection, String httpMethod) throws IOException {

		super.prepareConnection(connection, httpMethod);

		if (connection instanceof HttpsURLConnection) {
			TrustManager[] trustManagers =        new TrustManager[] { TrustManagerProvider.getX509TrustManager() };
			try {
				SSLContext sc = SSLContext.getInstance("TLS");
				sc.init(null, trustManagers, null);

				HttpsURLConnection httpsConnection = (HttpsURLConnection) connection;
				
				httpsConnection.setSSLSocketFactory(sc.getSocketFactory());
				
			} catch (Exception e) {
				// Any setup failure surfaces as an IOException, with the original exception as its
				// cause.
				throw new IOException("SSLContext exception", e);
			}
		}
	}
}
