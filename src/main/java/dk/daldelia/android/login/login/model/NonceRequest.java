package dk.daldelia.android.login.login.model;

import java.io.Serializable;
import java.util.List;

/**
 * Asks devices/attestation for a nonce on behalf of the app package and its signing certificates.
 */
public class NonceRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String packageName;
    private final List<String> apkCertificateDigests;

    public NonceRequest(String packageName, List<String> apkCertificateDigests) {
        this.packageName = packageName;
        this.apkCertificateDigests = apkCertificateDigests;
    }

    public String getPackageName() {
        return packageName;
    }

    /**
     * Base64 SHA-256 digests of the app's signing certificates.
     */
    public List<String> getApkCertificateDigests() {
        return apkCertificateDigests;
    }
}
