/*
 * Registers two security providers under the names Android apps use for hardware-backed keys, all
 * backed by one static map from alias to key. The generators put each new key or key pair into
 * that map under the alias read from the key spec, and Store reads, lists and deletes the same
 * entries. The ciphers pass all work to the JVM's SunJCE implementations. install() has to run
 * before the app first asks for these names and can be called repeatedly. Nothing here clears the
 * map, so keys last as long as the JVM runs.
 */
package host;

import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.AlgorithmParameters;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

/**
 * Stand-in for the phone's hardware key store (a device), which the JVM under Robolectric lacks:
 * the providers "AndroidKeyStore" (KeyStore, AES KeyGenerator, RSA/EC KeyPairGenerator taking
 * KeyGenParameterSpec or KeyPairGeneratorSpec, and the AES/CBC/PKCS7Padding cipher) and
 * "AndroidKeyStoreBCWorkaround" (the RSA ciphers), keeping keys in memory for the run.
 */
public final class DeviceKeyStore {
    /**
     * Holds one SecretKey or KeyPair per alias and is shared by every Store instance and
     * generator.
     */
    private static final Map<String, Object> ENTRIES = new ConcurrentHashMap<>();

    private DeviceKeyStore() {
    }

    /**
     * synchronized around the check, so concurrent calls register the two providers once; checking
     * only the first is enough because both are added together.
     */
    public static synchronized void install() {
        if (Security.getProvider("AndroidKeyStore") == null) {
            // addProvider appends at the lowest preference, so lookups without a provider name
            // still reach the JVM's own RSA and EC first, which the pair generator relies on.
            Security.addProvider(new KeyStoreProvider());
            Security.addProvider(new CipherProvider());
        }
    }

    private static final class KeyStoreProvider extends Provider {
        KeyStoreProvider() {
            super("AndroidKeyStore", "1.0", "the phone's key store");
            put("KeyStore.AndroidKeyStore", Store.class.getName());
            put("KeyGenerator.AES", AesGenerator.class.getName());
            put("KeyPairGenerator.RSA", RsaPairGenerator.class.getName());
            put("KeyPairGenerator.EC", EcPairGenerator.class.getName());
            put("Cipher.AES/CBC/PKCS7Padding", AesCbc.class.getName());
        }
    }

    private static final class CipherProvider extends Provider {
        CipherProvider() {
            super("AndroidKeyStoreBCWorkaround", "1.0", "the phone's key store ciphers");
            put("Cipher.RSA/ECB/PKCS1Padding", RsaPkcs1.class.getName());
            put("Cipher.RSA/ECB/OAEPWithSHA-256AndMGF1Padding", RsaOaep.class.getName());
            // Both providers register the AES transformation, so it resolves under either provider
            // name.
            put("Cipher.AES/CBC/PKCS7Padding", AesCbc.class.getName());
        }
    }

    /** A certificate that only carries the public key of a pair made here. */
    private static final class KeyCertificate extends Certificate {
        private final PublicKey key;

        KeyCertificate(PublicKey key) {
            // Typed X.509, though getEncoded gives only the public key's own encoding.
            super("X.509");
            this.key = key;
        }

        @Override
        public byte[] getEncoded() {
            return key.getEncoded();
        }

        @Override
        public void verify(PublicKey key) {
        }

        @Override
        public void verify(PublicKey key, String sigProvider) {
        }

        @Override
        public String toString() {
            return "certificate of " + key.getAlgorithm() + " key";
        }

        @Override
        public PublicKey getPublicKey() {
            return key;
        }
    }

    public static final class Store extends KeyStoreSpi {
        @Override
        public Key engineGetKey(String alias, char[] password) {
            Object entry = ENTRIES.get(alias);
            // A pair answers with its private half, a secret key is returned as it is, and an
            // unknown alias gives null.
            return entry instanceof KeyPair ? ((KeyPair) entry).getPrivate() : (Key) entry;
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            Certificate certificate = engineGetCertificate(alias);
            // Returns a one-element chain, or null when there is no certificate.
            return certificate == null ? null : new Certificate[] {certificate};
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            Object entry = ENTRIES.get(alias);
            // Only key pairs have a certificate; secret keys and unknown aliases give null.
            return entry instanceof KeyPair ? new KeyCertificate(((KeyPair) entry).getPublic()) : null;
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            // No date is kept: any known alias reports the time of the call.
            return ENTRIES.containsKey(alias) ? new Date() : null;
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            // Stored as given, so a single key put here has no public half and later gives no
            // certificate.
            ENTRIES.put(alias, key);
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineDeleteEntry(String alias) {
            ENTRIES.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            // Enumerates the map's live key set, so entries added during iteration may or may not
            // appear.
            return Collections.enumeration(ENTRIES.keySet());
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return ENTRIES.containsKey(alias);
        }

        @Override
        public int engineSize() {
            return ENTRIES.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            // Every entry counts as a key entry, matching engineIsCertificateEntry's false.
            return ENTRIES.containsKey(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            return null;
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
        }

        /**
         * Neither load nor store touches a stream, so load(null) before use succeeds and nothing
         * outlives the map.
         */
        @Override
        public void engineLoad(InputStream stream, char[] password) {
        }
    }

    /**
     * Reads the alias from either Android key spec; any other spec, null included, is refused with
     * IllegalArgumentException.
     */
    private static String alias(AlgorithmParameterSpec spec) {
        if (spec instanceof KeyGenParameterSpec) {
            return ((KeyGenParameterSpec) spec).getKeystoreAlias();
        }
        if (spec instanceof KeyPairGeneratorSpec) {
            return ((KeyPairGeneratorSpec) spec).getKeystoreAlias();
        }
        throw new IllegalArgumentException("not a key store spec: " + spec);
    }

    public static final class AesGenerator extends KeyGeneratorSpi {
        private String alias;

        @Override
        protected void engineInit(SecureRandom random) {
            // Init by size or random alone is refused, because without a spec there is no alias to
            // store under.
            throw new IllegalStateException("the key store needs a KeyGenParameterSpec");
        }

        @Override
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) {
            alias = alias(params);
        }

        @Override
        protected void engineInit(int keysize, SecureRandom random) {
            throw new IllegalStateException("the key store needs a KeyGenParameterSpec");
        }

        @Override
        protected SecretKey engineGenerateKey() {
            try {
                // Always makes a fresh 256-bit key from SunJCE, whatever the spec asks for; it
                // replaces any entry under the same alias.
                KeyGenerator generator = KeyGenerator.getInstance("AES", "SunJCE");
                generator.init(256);
                SecretKey key = generator.generateKey();
                // Without a prior spec init the alias is null, ConcurrentHashMap rejects it with
                // NullPointerException, and the catch below wraps that in IllegalStateException.
                ENTRIES.put(alias, key);
                return key;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private abstract static class PairGenerator extends KeyPairGeneratorSpi {
        private final String algorithm;
        private String alias;
        /**
         * Kept so that generation can read the legacy spec's key type.
         */
        private AlgorithmParameterSpec spec;

        PairGenerator(String algorithm) {
            this.algorithm = algorithm;
        }

        @Override
        public void initialize(int keysize, SecureRandom random) {
            throw new IllegalStateException("the key store needs a key spec");
        }

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random) {
            alias = alias(params);
            spec = params;
        }

        @Override
        public KeyPair generateKeyPair() {
            try {
                // Starts from the generator's own algorithm; this is the only thing that differs
                // between the RSA and EC subclasses.
                String type = algorithm;
                if (spec instanceof KeyPairGeneratorSpec && ((KeyPairGeneratorSpec) spec).getKeyType() != null) {
                    type = ((KeyPairGeneratorSpec) spec).getKeyType();
                }
                // as on Android, the legacy spec's key type overrides the generator's algorithm
                KeyPairGenerator generator = KeyPairGenerator.getInstance(type);
                // EC keys always use the secp256r1 curve and RSA keys 2048 bits; sizes given in
                // the spec are not read.
                if ("EC".equalsIgnoreCase(type)) {
                    generator.initialize(new ECGenParameterSpec("secp256r1"));
                } else {
                    generator.initialize(2048);
                }
                KeyPair pair = generator.generateKeyPair();
                // A new pair replaces any earlier entry under the same alias.
                ENTRIES.put(alias, pair);
                return pair;
            } catch (RuntimeException e) {
                // Runtime exceptions pass through unchanged; only checked ones, such as an unknown
                // algorithm, are wrapped.
                throw e;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public static final class RsaPairGenerator extends PairGenerator {
        public RsaPairGenerator() {
            super("RSA");
        }
    }

    public static final class EcPairGenerator extends PairGenerator {
        public EcPairGenerator() {
            super("EC");
        }
    }

    /** A cipher of the JVM's own providers under the key store's transformation name. */
    private abstract static class Delegate extends CipherSpi {
        private final Cipher cipher;

        Delegate(String transformation) {
            try {
                // One SunJCE cipher is created per instance at construction, so an unknown
                // transformation fails at once as IllegalStateException.
                cipher = Cipher.getInstance(transformation, "SunJCE");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        /**
         * Mode and padding are fixed by the constructor's transformation, so requests to change
         * them do nothing.
         */
        @Override
        protected void engineSetMode(String mode) {
        }

        @Override
        protected void engineSetPadding(String padding) {
        }

        @Override
        protected int engineGetBlockSize() {
            return cipher.getBlockSize();
        }

        @Override
        protected int engineGetOutputSize(int inputLen) {
            return cipher.getOutputSize(inputLen);
        }

        @Override
        protected byte[] engineGetIV() {
            return cipher.getIV();
        }

        @Override
        protected AlgorithmParameters engineGetParameters() {
            return cipher.getParameters();
        }

        @Override
        protected void engineInit(int opmode, Key key, SecureRandom random) throws java.security.InvalidKeyException {
            // Each init and update goes straight to the wrapped cipher, along with its own checks
            // on the key and the parameters.
            cipher.init(opmode, key, random);
        }

        @Override
        protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
            throws java.security.InvalidKeyException, java.security.InvalidAlgorithmParameterException {
            cipher.init(opmode, key, params, random);
        }

        @Override
        protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
            throws java.security.InvalidKeyException, java.security.InvalidAlgorithmParameterException {
            cipher.init(opmode, key, params, random);
        }

        @Override
        protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
            return cipher.update(input, inputOffset, inputLen);
        }

        @Override
        protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
            throws javax.crypto.ShortBufferException {
            return cipher.update(input, inputOffset, inputLen, output, outputOffset);
        }

        @Override
        protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
            throws javax.crypto.IllegalBlockSizeException, javax.crypto.BadPaddingException {
            return cipher.doFinal(input, inputOffset, inputLen);
        }

        @Override
        protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
            throws javax.crypto.ShortBufferException, javax.crypto.IllegalBlockSizeException, javax.crypto.BadPaddingException {
            return cipher.doFinal(input, inputOffset, inputLen, output, outputOffset);
        }

        @Override
        protected int engineGetKeySize(Key key) {
            // Size in bits from the encoded length: a 32-byte AES key gives 256, and a key with no
            // encoding gives 0.
            return key.getEncoded() == null ? 0 : key.getEncoded().length * 8;
        }
    }

    public static final class AesCbc extends Delegate {
        public AesCbc() {
            // Android's PKCS7Padding name is served by SunJCE's PKCS5Padding, which pads AES's
            // 16-byte blocks in the same way.
            super("AES/CBC/PKCS5Padding");
        }
    }

    public static final class RsaPkcs1 extends Delegate {
        public RsaPkcs1() {
            super("RSA/ECB/PKCS1Padding");
        }
    }

    public static final class RsaOaep extends Delegate {
        public RsaOaep() {
            // OAEP with SHA-256 is served by SunJCE under the same transformation name.
            super("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
        }
    }
}
