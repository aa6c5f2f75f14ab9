/*
 * Wraps the Android keystore to hold an AES key that needs user authentication and a signing key
 * pair, and prepares a shared Cipher for encrypting or decrypting strings. Callers run
 * initiateKeystore with a cipher mode first. It clears the fields, loads the keystore, makes or
 * reuses the AES key, builds the cipher and initialises it. encryptString and decryptString then
 * run on that same mCipher. The signing-key methods and the key getters read mKeyStore, which only
 * initiateKeystore loads, so they depend on it having run successfully.
 */
package dk.daldelia.android.fingerprint;

import android.content.SharedPreferences;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;

import dk.daldelia.android.MobilebankApplication;
import dk.daldelia.android.PreferenceUtils;

import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.util.Calendar;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.security.auth.x500.X500Principal;

/** package visible, encapsulating the KeyStore, Cipher and KeyPairGenerator
 * It is important to note that when the initCipher(...) is called in this class
 * The lock screen and pin must have been set, since the encryption key requires user authentication.
 * See the AndroidKeyStore documentation.
 *
 * The class stores the IV generated in encrypt mode in the shared preferences,
 * and reads it back from there when the cipher is initialised in decrypt mode.
 */
class KeystoreHandler
{
    private static final String TAG = KeystoreHandler.class.getSimpleName();

    private static final String KEYSTORE = "AndroidKeyStore";
    /**
     * The RSA and EC methods both use KEY_SIGNING. Unless createNewKey forces a deletion,
     * whichever type was generated first is the one kept and reused.
     */
    private static final String KEY_ENCRYPT_DECRYPT = "sdc_fingerprint_encrypt_decrypt";
    private static final String KEY_SIGNING = "sdc_fingerprint_signing";

    /**
     * Used for signing keys only: the validity window starts now and ends this many years later.
     */
    private static final int KEY_EXPIRY_YEARS = 5;
    private static final String ENCODING = "UTF-8";

    private KeyStore mKeyStore;
    private KeyGenerator mKeyGenerator;
    private KeyPairGenerator mKeyPairGenerator;
    /**
     * Shared state: set by initiateKeystore and used by encryptString, decryptString and
     * getCipher. It is null until createCipher succeeds.
     */
    private Cipher mCipher;

    /**
     * Needs mCipher initialised in encrypt mode. The text is encrypted as UTF-8 bytes and returned
     * as single-line Base64. Any failure, including a null cipher or null input, is logged and
     * yields null.
     */
    String encryptString(String plainText)
    {
        String encryptedString = null;
        try
        {
            byte[] bytes = mCipher.doFinal(plainText.getBytes(ENCODING));
            encryptedString = Base64.encodeToString(bytes, Base64.NO_WRAP);
        }
        catch (Exception e)
        {
            Log.d(TAG + " encryptString", e.toString());
        }
        return encryptedString;
    }

    /**
     * Reverses encryptString. The input must be NO_WRAP Base64 made with the same key, and the
     * cipher must have been initialised with the IV saved by that encryption. Any failure is
     * logged and yields null.
     */
    String decryptString(String encryptedString)
    {
        String decryptedString = null;
        try
        {
            byte[] encryptedBytes = Base64.decode(encryptedString, Base64.NO_WRAP);
            byte[] decryptedBytes = mCipher.doFinal(encryptedBytes);
            decryptedString = new String(decryptedBytes, ENCODING);
        }
        catch (Exception e)
        {
            Log.d(TAG + " decryptString", e.toString());
        }
        return decryptedString;
    }

    /**
     * Each step depends on the one before and the chain stops at the first failure. In
     * ENCRYPT_MODE, createNewKey(true) deletes and regenerates the AES key, so text encrypted
     * earlier can no longer be decrypted. DECRYPT_MODE passes false and reuses the stored key.
     */
    boolean initiateKeystore(int cipherMode)
    {
        // Clearing first means a failed step leaves null fields rather than objects left over from
        // an earlier call.
        init();
        if (!getKeyStore())
            return false;

        if (!createNewKey(cipherMode == Cipher.ENCRYPT_MODE))
            return false;

        if (!createCipher())
            return false;

        if (!initCipher(cipherMode))
            return false;

        return true;
    }

    /**
     * Returns null when initiateKeystore failed before createCipher, or has not been called.
     */
    Cipher getCipher()
    {
        return mCipher;
    }

    /**
     * Only KeyStoreException is caught here. If the signing entry is missing, getCertificate
     * returns null and the resulting NullPointerException reaches the caller, whereas
     * getPublicKeyAsString catches it and returns null.
     */
    PublicKey getPublicKey()
    {
        PublicKey publicKey = null;
        try
        {
            publicKey = mKeyStore.getCertificate(KEY_SIGNING).getPublicKey();
        }
        catch (KeyStoreException e)
        {
            Log.d(TAG + " getPublicKey", e.toString());
        }
        return publicKey;
    }

    String getPublicKeyAsString()
    {
        String publicKeyString = null;
        try
        {
            PublicKey publicKey = mKeyStore.getCertificate(KEY_SIGNING).getPublicKey();
            // The encoded public key bytes are returned as one-line Base64.
            publicKeyString = Base64.encodeToString(publicKey.getEncoded(), Base64.NO_WRAP);
        }
        catch (KeyStoreException | NullPointerException e)
        {
            Log.d(TAG + " getPublicKeyAsString", e.toString());
        }
        return publicKeyString;
    }

    PrivateKey getPrivateKey()
    {
        PrivateKey privateKey = null;
        try
        {
            // AndroidKeyStore entries take no password, so null is passed.
            privateKey = (PrivateKey) mKeyStore.getKey(KEY_SIGNING, null);
        }
        catch (Exception e)
        {
            Log.d(TAG + " getPrivateKey", e.toString());
        }
        return privateKey;
    }

    /**
     * load(null) must run before any entry can be queried. Any listed failure leaves the method
     * returning false.
     */
    private boolean getKeyStore()
    {
        boolean retval = false;
        try
        {
            mKeyStore = KeyStore.getInstance(KEYSTORE);
            mKeyStore.load(null);
            retval = true;
        }
        catch (KeyStoreException | CertificateException | NoSuchAlgorithmException | IOException e)
        {
            Log.d(TAG + " getKeyStore", e.toString());
        }
        return retval;
    }
    
    /**
     * With true, the old entry is deleted first. A key is generated only when the alias is absent,
     * so false reuses an existing key and still returns true. The key is restricted to CBC with
     * PKCS7 padding and requires user authentication.
     */
    private boolean createNewKey(boolean createNewKey)
    {
        boolean retval = false;
        try
        {
            if (createNewKey)
                mKeyStore.deleteEntry(KEY_ENCRYPT_DECRYPT);

            if (!mKeyStore.containsAlias(KEY_ENCRYPT_DECRYPT))
            {
                mKeyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE);
                mKeyGenerator.init(
                        new KeyGenParameterSpec.Builder(KEY_ENCRYPT_DECRYPT,
                                                        KeyProperties.PURPOSE_ENCRYPT |
                                                                KeyProperties.PURPOSE_DECRYPT)
                                .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                                .setUserAuthenticationRequired(true)
                                .build());
                mKeyGenerator.generateKey();
            }
            retval = true;
        }
        catch (Exception e)
        {
            Log.d(TAG + " createNewKey", e.toString());
        }
        return retval;
    }

    private boolean createCipher()
    {
        boolean retval = false;
        try
        {
            // The transformation, AES/CBC/PKCS7Padding, is built from the same constants as the
            // key spec so the key and cipher agree.
            mCipher = Cipher.getInstance(
                    KeyProperties.KEY_ALGORITHM_AES + "/"
                            + KeyProperties.BLOCK_MODE_CBC + "/"
                            + KeyProperties.ENCRYPTION_PADDING_PKCS7);
            retval = true;
        }
        catch (NoSuchAlgorithmException |
                NoSuchPaddingException e)
        {
            Log.d(TAG + " createCipher", e.toString());
        }
        return retval;
    }
    
    private boolean initCipher(int cipherMode)
    {
        try
        {
            // Reloads the keystore so getKey sees the entry that createNewKey may just have
            // generated.
            mKeyStore.load(null);
            SecretKey secretKey = (SecretKey) mKeyStore.getKey(KEY_ENCRYPT_DECRYPT, null);
            if (cipherMode == Cipher.ENCRYPT_MODE)
            {
                // No IV is passed, so the cipher picks one. It must be saved, because decrypt mode
                // needs the same IV.
                mCipher.init(cipherMode, secretKey);
                PreferenceUtils.editPreferences(new PreferenceUtils.PreferenceEditor()
                {
                    @Override
                    public void edit(SharedPreferences.Editor editor)
                    {
                        editor.putString(PreferenceUtils.PreferenceKeys.fingerprintCryptoIv.name(),
                                Base64.encodeToString(mCipher.getIV(), Base64.NO_WRAP));
                    }
                });
            }
            else
            {
                // The IV must be the one saved by the last encrypt-mode initialisation. A
                // different IV garbles the output or makes doFinal fail.
                String encodedIv = PreferenceUtils.getString(PreferenceUtils.PreferenceKeys.fingerprintCryptoIv, "");
                byte[] iv = Base64.decode(encodedIv, Base64.NO_WRAP);
                IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
                mCipher.init(cipherMode, secretKey, ivParameterSpec);
            }
            return true;
        }
        catch (KeyPermanentlyInvalidatedException e) // key invalidated, in encrypt mode delete it and create a new one
        {
            // Returns false even after regenerating, so the caller has to run initiateKeystore
            // again to use the new key. In decrypt mode the invalid key is left in place.
            if (cipherMode == Cipher.ENCRYPT_MODE)
                createNewKey(true);
            Log.d(TAG + " initCipher", e.toString());
        }
        catch (Exception e)
        {
            Log.d(TAG + " initCipher", e.toString());
        }
        return false;
    }
    
    /**
     * Builds an RSA pair through the older KeyPairGeneratorSpec, which needs the application
     * context. The pair comes with a self-signed certificate: subject CN plus the alias, serial
     * number 1, valid from start to end, and no user authentication. True means the key was
     * created or already present.
     */
    boolean createNewRSAKeyPair(boolean createNewKey)
    {
        boolean retval = false;
        try
        {
            if (createNewKey)
                mKeyStore.deleteEntry(KEY_SIGNING);

            if (!mKeyStore.containsAlias(KEY_SIGNING))
            {
                Calendar notBefore = Calendar.getInstance();
                Date start = notBefore.getTime();
                // The same Calendar is advanced after start is captured, so end is exactly
                // KEY_EXPIRY_YEARS (5) years after start.
                notBefore.add(Calendar.YEAR, KEY_EXPIRY_YEARS);
                Date end = notBefore.getTime();

                mKeyPairGenerator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, KEYSTORE);
                mKeyPairGenerator.initialize(
                        new KeyPairGeneratorSpec.Builder(
                                MobilebankApplication.getMobilbankApplication().getApplicationContext())
                                .setAlias(KEY_SIGNING)
                                .setSubject(new X500Principal("CN=" + KEY_SIGNING))
                                .setSerialNumber(BigInteger.ONE)
                                .setStartDate(start)
                                .setEndDate(end)
                                .build());

                mKeyPairGenerator.generateKeyPair();
            }

            retval = true;
        }
        catch (Exception e)
        {
            Log.d(TAG + " createNewRSAKeyPair", e.toString());
        }
        return retval;
    }

    /**
     * Makes an EC pair for signing only, with SHA-256 or SHA-512 digests, no user authentication
     * and the same five-year validity. It shares KEY_SIGNING with the RSA pair, so it replaces
     * that pair only when createNewKey is true.
     */
    boolean createNewECKeyPair(boolean createNewKey)
    {
        boolean retval = false;
        try
        {
            if (createNewKey)
                mKeyStore.deleteEntry(KEY_SIGNING);

            if (!mKeyStore.containsAlias(KEY_SIGNING))
            {
                Calendar notBefore = Calendar.getInstance();
                Date start = notBefore.getTime();
                notBefore.add(Calendar.YEAR, KEY_EXPIRY_YEARS);
                Date end = notBefore.getTime();

                mKeyPairGenerator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, KEYSTORE);
                mKeyPairGenerator.initialize(
                        new KeyGenParameterSpec.Builder(KEY_SIGNING, KeyProperties.PURPOSE_SIGN)
                                .setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA512)
                                .setUserAuthenticationRequired(false)
                                .setKeyValidityStart(start)
                                .setKeyValidityEnd(end)
                                .build());

                mKeyPairGenerator.generateKeyPair();
            }

            retval = true;
        }
        catch (Exception e)
        {
            Log.d(TAG + " createNewECKeyPair", e.toString());
        }
        return retval;
    }

    /**
     * Resets every cached object so that initiateKeystore starts from a clean state.
     */
    private void init()
    {
        mCipher = null;
        mKeyStore = null;
        mKeyGenerator = null;
        mKeyPairGenerator = null;
    }
}
