/*
 * Builds a single, lazily created X509TrustManager that accepts a server only when the leaf
 * certificate's public key matches the key of a certificate bundled under the app's "certificates"
 * assets folder. Every file in that folder is parsed as an X.509 certificate when the manager is
 * first requested. Server checks then need an RSA-based auth type and compare encoded public keys
 * byte for byte, not whole certificates or issuers.
 */
package dk.daldelia.android.integration;

import android.content.res.AssetManager;
import android.util.Log;

import dk.daldelia.android.MobilebankApplication;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.X509TrustManager;

public class TrustManagerProvider {

    private static final String TAG = TrustManagerProvider.class.getName();
    private static final String CERTIFICATES_DIR = "certificates";

    /**
     * Cached for the life of the process; written only inside the synchronized getter.
     */
    private static X509TrustManager x509TrustManager;

    /**
     * If loading the certificates throws, the field stays null, so the next call tries to load
     * them again.
     */
    public static synchronized X509TrustManager getX509TrustManager() throws IOException {
        if (x509TrustManager == null) {
            x509TrustManager = new PinningTrustManager(getCertificates());

        }
        return x509TrustManager;
    }

    private static synchronized Certificate[] getCertificates() throws IOException {
        List<Certificate> certificatesToReturn = new ArrayList<>();

        Log.d(TAG, "Start loading certificates");
        AssetManager assetManager = MobilebankApplication.getMobilbankApplication().getAssets();
        // Lists file names in the folder, not paths, so each name is joined back onto the folder
        // name below. An empty folder gives an empty pinned set, which makes every server check
        // fail.
        String[] certificateAssets = assetManager.list(CERTIFICATES_DIR);

        for (String cert : certificateAssets) {
            InputStream is = assetManager.open(CERTIFICATES_DIR + "/" + cert);
            Certificate certToAdd = loadCertificate(is);
            certificatesToReturn.add(certToAdd);
        }

        return certificatesToReturn.toArray(new Certificate[certificatesToReturn.size()]);
    }

    private static Certificate loadCertificate(InputStream is) {
        Certificate certificate;
        CertificateFactory certificateFactory;
        BufferedInputStream bufferedInputStream = null;
        try {
            certificateFactory = CertificateFactory.getInstance("X.509");
            bufferedInputStream = new BufferedInputStream(is);
            certificate = certificateFactory.generateCertificate(bufferedInputStream);
        } catch (CertificateException e) {
            // A file that does not parse as a certificate aborts the whole load, since the
            // exception is not caught in getCertificates.
            throw new IllegalArgumentException("asset is not valid certificate format", e);
        } finally {
            // Closing the buffered wrapper also closes the asset stream it wraps.
            if (bufferedInputStream != null) {
                try {
                    bufferedInputStream.close();
                } catch (IOException e) {
                    // Do nothing on close
                }
            }
        }
        return certificate;
    }

    private static class PinningTrustManager implements X509TrustManager {
        private final Certificate[] pinnedCertificates;

        private PinningTrustManager(Certificate[] certificates) {
            if (certificates == null) {
                throw new IllegalArgumentException("no valid cerficates provides ti PinningTrustManager");
            }

            pinnedCertificates = certificates;
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chains, String authType) throws CertificateException {

        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            if (chain == null) {
                throw new IllegalArgumentException("checkServerTrusted: X509Certificate array is null");
            }

            if (!(chain.length > 0)) {
                throw new IllegalArgumentException("checkServerTrusted: X509Certificate is empty");
            }

            // Auth types other than RSA or ECDHE_RSA, compared ignoring case, are rejected before
            // the key is read. This check runs before the cast to RSAPublicKey below.
            if (null == authType || (!authType.equalsIgnoreCase("RSA") && !authType.equalsIgnoreCase("ECDHE_RSA"))) {
                throw new CertificateException("checkServerTrusted: AuthType is not RSA");
            }

            //Perform pinning trust
            RSAPublicKey pubKey = (RSAPublicKey) chain[0].getPublicKey();
            byte[] currentPubKeyEncoded = pubKey.getEncoded();

            // Only chain[0], the server's own certificate, is checked. A pinned certificate with
            // the same encoded public key is enough, even if the certificate itself was reissued
            // with a new validity period or issuer.
            for (Certificate pinnedCert : pinnedCertificates) {
                byte[] pinnedPubKeyEncoded = pinnedCert.getPublicKey().getEncoded();

                if (Arrays.equals(currentPubKeyEncoded, pinnedPubKeyEncoded)) {
                    return;
                }
            }
            // Reached when no pinned key matches, including when no certificates were loaded.
            throw new CertificateException("No valid public key found");
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return null;
        }

    }
}
