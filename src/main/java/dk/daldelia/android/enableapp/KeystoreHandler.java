/*
 * Wraps the Android keystore so key pairs can be created, read and deleted by alias, and strings
 * encrypted or decrypted with RSA and sent as Base64 text. The constructor loads the keystore, and
 * every other method works through mKeyStore. Failures are logged at debug level and returned as
 * null, false or "INVALID" instead of being thrown. Generated pairs carry a self-signed
 * certificate with subject CN=alias and serial number 1, valid for five years from creation.
 */
package dk.daldelia.android.enableapp;

import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.util.Base64;
import android.util.Log;

import dk.daldelia.android.MobilebankApplication;

import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Calendar;
import java.util.Date;

import javax.crypto.Cipher;
import javax.security.auth.x500.X500Principal;

public class KeystoreHandler {
    private static final String TAG = KeystoreHandler.class.getSimpleName();
    /**
     * Provider name passed to Cipher.getInstance by both encryptString and decryptString.
     */
    private static final String CIPHER_PROVIDER = "AndroidKeyStoreBCWorkaround";
    private static final String KEYSTORE = "AndroidKeyStore";
    /**
     * Used in both directions, so a string encrypted with an alias's public key can be decrypted
     * only with that alias's private key.
     */
    private static final String CIPHER_TRANSFORMATION = "RSA/ECB/PKCS1Padding";
    /**
     * Added to the creation time to get the certificate end date.
     */
    private static final int KEY_EXPIRY_YEARS = 5;

    /**
     * Set by loadKeyStore; it stays null if KeyStore.getInstance fails.
     */
    private KeyStore mKeyStore;
    /**
     * Assigned only inside the two create methods and not read anywhere else.
     */
    private KeyPairGenerator mKeyPairGenerator;

    /**
     * The boolean result of loadKeyStore is ignored, so a failed load shows only in the log.
     */
    public KeystoreHandler() {
        init();
        loadKeyStore();
    }

    private void init() {
        mKeyStore = null;
        mKeyPairGenerator = null;
    }

    /**
     * Failures such as a keystore error are logged and swallowed; callers get no sign of them.
     */
    public void deleteKeyStoreEntry(String alias) {
        try {
            mKeyStore.deleteEntry(alias);
        } catch (KeyStoreException keyStoreException) {
            Log.d(TAG + " resetKeyStore", keyStoreException.toString());
        }
    }

    private boolean loadKeyStore() {
        try {
            mKeyStore = KeyStore.getInstance(KEYSTORE);
            // A KeyStore must be loaded before use, and AndroidKeyStore is loaded with a null
            // parameter rather than a stream.
            mKeyStore.load(null);
            return true;
        } catch (KeyStoreException | CertificateException | NoSuchAlgorithmException | IOException keyStoreException) {
            Log.d(TAG + " getKeyStore", keyStoreException.toString());
        }
        return false;
    }

    /**
     * Encodes the string with the platform default charset, encrypts it with the public key from
     * the alias's certificate, and returns Base64 text. Any exception, including a failed key
     * lookup, gives null.
     */
    public String encryptString(String stringToEncrypt, String alias) {
        byte[] encodedBytes = null;
        try {
            Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION, CIPHER_PROVIDER);
            cipher.init(Cipher.ENCRYPT_MODE, getPublicKey(alias));
            encodedBytes = cipher.doFinal(stringToEncrypt.getBytes());
        } catch (Exception exception) {
            exception.printStackTrace();
            Log.d(TAG + " encryptString", exception.toString());
            return null;
        }
        // DEFAULT inserts line breaks, unlike the NO_WRAP used for the public key string;
        // decryptString decodes with DEFAULT, which accepts them.
        return Base64.encodeToString(encodedBytes, Base64.DEFAULT);
    }

    /**
     * Reverses encryptString with the alias's private key. On any failure it returns the text
     * "INVALID" rather than null, so a plaintext equal to that text can't be told apart from a
     * failure.
     */
    public String decryptString(String stringToDecrypt, String alias) {
        byte[] decodedBytes = null;
        try {
            Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION, CIPHER_PROVIDER);
            cipher.init(Cipher.DECRYPT_MODE, getPrivateKey(alias));
            decodedBytes = cipher.doFinal(Base64.decode(stringToDecrypt, Base64.DEFAULT));
        } catch (Exception exception) {
            exception.printStackTrace();
            Log.d(TAG + " decryptString", exception.toString());
            return "INVALID";
        }
        // Uses the platform default charset, matching getBytes in encryptString.
        return new String(decodedBytes);

    }

    /**
     * Returns null when the alias has no certificate or the lookup throws.
     */
    public PublicKey getPublicKey(String alias) {
        try {
            Certificate certificate = mKeyStore.getCertificate(alias);
            return certificate != null ? certificate.getPublicKey() : null;
        } catch (KeyStoreException e) {
            Log.d(TAG + " getPublicKey", e.toString());
        }
        return null;
    }

    /**
     * A missing certificate raises the caught NullPointerException, so it gives null. NO_WRAP
     * keeps the encoded key on a single line.
     */
    public String getPublicKeyAsString(String alias) {
        try {
            Certificate certificate = mKeyStore.getCertificate(alias);
            return Base64.encodeToString(certificate.getPublicKey().getEncoded(), Base64.NO_WRAP);
        } catch (KeyStoreException | NullPointerException e) {
            Log.d(TAG + " getPublicKeyAsString", e.toString());
        }
        return null;
    }

    /**
     * No password is given for the key. A lookup failure, or a key that isn't a PrivateKey and
     * fails the cast, gives null.
     */
    public PrivateKey getPrivateKey(String alias) {
        try {
            return (PrivateKey) mKeyStore.getKey(alias, null);
        } catch (Exception exception) {
            Log.d(TAG + " getPrivateKey", exception.toString());
        }
        return null;
    }

    /**
     * With override the old entry is deleted first, so a new pair is always generated. Without it,
     * an existing alias is kept and true is returned with no generation. The generator belongs to
     * the keystore provider, so the new pair is stored under the alias and nothing needs to be
     * returned.
     */
    public boolean createNewRSAKeyPair(String alias, boolean override) {
        try {
            if (override) {
                mKeyStore.deleteEntry(alias);
            }
            if (!mKeyStore.containsAlias(alias)) {
                Calendar start = Calendar.getInstance();
                Date startDate = start.getTime();
                // startDate was taken before this call, so only endDate moves. For example, a key
                // made on 1 March gets an end date of 1 March five years later.
                start.add(Calendar.YEAR, KEY_EXPIRY_YEARS);
                Date endDate = start.getTime();
                mKeyPairGenerator = KeyPairGenerator.getInstance("RSA", KEYSTORE);
                mKeyPairGenerator
                        .initialize(new KeyPairGeneratorSpec.Builder(MobilebankApplication.getMobilbankApplication()
                                .getApplicationContext()).setAlias(alias)
                                .setSubject(new X500Principal("CN=" + alias)).setSerialNumber(BigInteger.ONE)
                                .setStartDate(startDate).setEndDate(endDate).build());
                mKeyPairGenerator.generateKeyPair();
            }
            return true;
        } catch (Exception e) {
            Log.d(TAG + " createNewRSAKey", e.toString());
        }
        return false;
    }

    /**
     * KeyPairGeneratorSpec is deprecated from API 23, hence the suppression.
     */
    @SuppressWarnings("deprecation")
    boolean createNewECKeyPair(String alias, boolean override) {
        try {
            if (override) {
                mKeyStore.deleteEntry(alias);
            }
            if (!mKeyStore.containsAlias(alias)) {
                Calendar start = Calendar.getInstance();
                Date startDate = start.getTime();
                start.add(Calendar.YEAR, KEY_EXPIRY_YEARS);
                Date endDate = start.getTime();
                mKeyPairGenerator = KeyPairGenerator.getInstance("RSA", KEYSTORE);
                mKeyPairGenerator
                        .initialize(new KeyPairGeneratorSpec.Builder(MobilebankApplication.getMobilbankApplication()
                                .getApplicationContext()).setAlias(alias).setKeyType(getKeyAlgorithm())
                        .setSubject(new X500Principal("CN=" + alias)).setSerialNumber(BigInteger.ONE)
                                .setStartDate(startDate).setEndDate(endDate).build());
                mKeyPairGenerator.generateKeyPair();
            }
            return true;
        } catch (Exception e) {
            Log.d(TAG + " createNewECKeyPair", e.toString());
        }
        return false;
    }

    /**
     * Returns "EC" for every SDK level; the version check has an empty body.
     */
    private String getKeyAlgorithm() {
        if (Build.VERSION.SDK_INT >= 23) {}
        return "EC";
    }

    /**
     * Returns false for a null alias or when the lookup throws, so both cases read as "no key".
     */
    public boolean aliasExist(String alias) {
        if (alias != null) {
            try {
                return mKeyStore.containsAlias(alias);
            } catch (KeyStoreException e) {
                Log.d(TAG + " aliasExist", e.toString());
            }
        }
        return false;
    }
}
