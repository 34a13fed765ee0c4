// Stand-in for the device's Android keystore (the JCA provider "AndroidKeyStore"), which Robolectric does
// not have. It gives KeyStore "AndroidKeyStore", KeyGenerator "AES" and KeyPairGenerator "RSA"; the
// generators take an android.security.keystore.KeyGenParameterSpec and keep the generated key under its
// alias. Keys are ordinary JCE keys (AES SecretKeySpec, RSA key pair) held in memory for the life of the
// JVM, so the default providers do the ciphers. The host side (start command, tests) calls install();
// the app's code never does.
package hosts.keystore;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class AndroidKeyStoreProvider extends Provider {
    public static final String NAME = "AndroidKeyStore";

    /** The keys by alias, for the life of this JVM. */
    private static final Map<String, Entry> ENTRIES = new ConcurrentHashMap<>();

    @SuppressWarnings("deprecation") // Provider(String, String, String) is Java 9+; the build targets Java 8
    public AndroidKeyStoreProvider() {
        super(NAME, 1.0, "Stand-in for the Android keystore: keys by alias, kept in memory");
        put("KeyStore." + NAME, KeyStoreImpl.class.getName());
        put("KeyGenerator.AES", AesKeyGenerator.class.getName());
        put("KeyPairGenerator.RSA", RsaKeyPairGenerator.class.getName());
    }

    /**
     * Registers the provider once. A provider of that name from another class loader (an earlier
     * Robolectric sandbox) is replaced by this one.
     */
    public static synchronized void install() {
        Provider existing = Security.getProvider(NAME);
        if (existing != null && existing.getClass() == AndroidKeyStoreProvider.class) return;
        if (existing != null) Security.removeProvider(NAME);
        Security.addProvider(new AndroidKeyStoreProvider());
    }

    private static final class Entry {
        final Key key;
        final Certificate certificate;
        final Date created = new Date();

        Entry(Key key, Certificate certificate) {
            this.key = key;
            this.certificate = certificate;
        }
    }

    private static KeyGenParameterSpec keystoreSpec(AlgorithmParameterSpec params) throws InvalidAlgorithmParameterException {
        if (!(params instanceof KeyGenParameterSpec)) {
            throw new InvalidAlgorithmParameterException("KeyGenParameterSpec expected, got " + params);
        }
        return (KeyGenParameterSpec) params;
    }

    /** KeyStore "AndroidKeyStore": the keys generated under their aliases. */
    public static final class KeyStoreImpl extends KeyStoreSpi {
        @Override
        public Key engineGetKey(String alias, char[] password) {
            Entry entry = ENTRIES.get(alias);
            return entry == null ? null : entry.key;
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            Certificate certificate = engineGetCertificate(alias);
            return certificate == null ? null : new Certificate[]{certificate};
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            Entry entry = ENTRIES.get(alias);
            return entry == null ? null : entry.certificate;
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            Entry entry = ENTRIES.get(alias);
            return entry == null ? null : new Date(entry.created.getTime());
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            ENTRIES.put(alias, new Entry(key, chain == null || chain.length == 0 ? null : chain[0]));
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException("encoded key entries are not supported");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            ENTRIES.put(alias, new Entry(null, cert));
        }

        @Override
        public void engineDeleteEntry(String alias) {
            ENTRIES.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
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
            Entry entry = ENTRIES.get(alias);
            return entry != null && entry.key != null;
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            Entry entry = ENTRIES.get(alias);
            return entry != null && entry.key == null && entry.certificate != null;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            for (Map.Entry<String, Entry> e : ENTRIES.entrySet()) {
                if (e.getValue().certificate != null && e.getValue().certificate.equals(cert)) return e.getKey();
            }
            return null;
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("the keystore cannot be exported");
        }

        /** The keystore is always there: load(null) only opens it. */
        @Override
        public void engineLoad(InputStream stream, char[] password) {
        }

        @Override
        public void engineLoad(java.security.KeyStore.LoadStoreParameter param) {
        }
    }

    /** KeyGenerator "AES": a random AES key of the spec's size (256 bits unless set), kept under the spec's alias. */
    public static final class AesKeyGenerator extends KeyGeneratorSpi {
        private KeyGenParameterSpec spec;
        private SecureRandom random = new SecureRandom();

        @Override
        protected void engineInit(SecureRandom random) {
            throw new IllegalStateException("initialise with a KeyGenParameterSpec");
        }

        @Override
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            spec = keystoreSpec(params);
            if (random != null) this.random = random;
        }

        @Override
        protected void engineInit(int keysize, SecureRandom random) {
            throw new IllegalStateException("initialise with a KeyGenParameterSpec");
        }

        @Override
        protected SecretKey engineGenerateKey() {
            if (spec == null) throw new IllegalStateException("not initialised with a KeyGenParameterSpec");
            int bits = spec.getKeySize() > 0 ? spec.getKeySize() : 256;
            byte[] bytes = new byte[bits / 8];
            random.nextBytes(bytes);
            SecretKey key = new SecretKeySpec(bytes, "AES");
            ENTRIES.put(spec.getKeystoreAlias(), new Entry(key, null));
            return key;
        }
    }

    /**
     * KeyPairGenerator "RSA": an RSA key pair of the spec's size (2048 bits unless set) made by a default
     * provider; the private key is kept under the spec's alias, the public key in its certificate.
     */
    public static final class RsaKeyPairGenerator extends KeyPairGeneratorSpi {
        private KeyGenParameterSpec spec;
        private SecureRandom random = new SecureRandom();

        @Override
        public void initialize(int keysize, SecureRandom random) {
            throw new IllegalStateException("initialise with a KeyGenParameterSpec");
        }

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            spec = keystoreSpec(params);
            if (random != null) this.random = random;
        }

        @Override
        public KeyPair generateKeyPair() {
            if (spec == null) throw new IllegalStateException("not initialised with a KeyGenParameterSpec");
            int bits = spec.getKeySize() > 0 ? spec.getKeySize() : 2048;
            KeyPairGenerator generator = null;
            for (Provider provider : Security.getProviders("KeyPairGenerator.RSA")) {
                if (provider instanceof AndroidKeyStoreProvider) continue;
                try {
                    generator = KeyPairGenerator.getInstance("RSA", provider);
                    break;
                } catch (NoSuchAlgorithmException ignored) {
                    // try the next provider
                }
            }
            if (generator == null) throw new IllegalStateException("no RSA key pair generator besides " + NAME);
            generator.initialize(bits, random);
            KeyPair pair = generator.generateKeyPair();
            ENTRIES.put(spec.getKeystoreAlias(), new Entry(pair.getPrivate(), new KeyCertificate(pair.getPublic())));
            return pair;
        }
    }

    /** The certificate of a key pair entry: it only carries the public key (getCertificate(alias).publicKey). */
    static final class KeyCertificate extends Certificate {
        private final PublicKey publicKey;

        KeyCertificate(PublicKey publicKey) {
            super("AndroidKeyStore");
            this.publicKey = publicKey;
        }

        @Override
        public PublicKey getPublicKey() {
            return publicKey;
        }

        @Override
        public byte[] getEncoded() {
            return publicKey.getEncoded();
        }

        @Override
        public void verify(PublicKey key) {
            throw new UnsupportedOperationException("this certificate carries a key only");
        }

        @Override
        public void verify(PublicKey key, String sigProvider) {
            throw new UnsupportedOperationException("this certificate carries a key only");
        }

        @Override
        public String toString() {
            return "AndroidKeyStore key certificate (" + publicKey.getAlgorithm() + ")";
        }
    }
}
