// Stand-in for the device's hardware keystore, Android's "AndroidKeyStore" provider (Robolectric has none):
// KeyStore "AndroidKeyStore" (load, containsAlias, getCertificate, getEntry as a PrivateKeyEntry) and
// KeyPairGenerator "EC", which takes a KeyGenParameterSpec and keeps the pair it generates under the spec's
// alias, in memory, as long as the process lives. The pairs come from the next provider of EC keys, so
// signing stays with the platform's own SHA256withECDSA. install() puts it in place as the device's keystore.
package tech.branolix.relyvpn.host;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AndroidKeyStoreStandIn extends java.security.Provider {
    public static final String NAME = "AndroidKeyStore";
    private static final Map<String, KeyPair> keys = new ConcurrentHashMap<>();

    public AndroidKeyStoreStandIn() {
        super(NAME, "1.0", "stand-in for the device's hardware keystore");
        put("KeyStore." + NAME, Store.class.getName());
        put("KeyPairGenerator.EC", Generator.class.getName());
    }

    /** Makes this the device's keystore (again), with the keys it already holds. */
    public static void install() {
        Security.removeProvider(NAME);
        Security.addProvider(new AndroidKeyStoreStandIn());
    }

    /** The certificate the keystore shows for a key: only its public key is read. */
    private static Certificate certificate(PublicKey publicKey) {
        return new Certificate("X.509") {
            @Override public PublicKey getPublicKey() { return publicKey; }
            // getEncoded gives the public key's encoding rather than a certificate's, and verify
            // throws, where the real keystore returns an encoded X.509 certificate.
            @Override public byte[] getEncoded() { return publicKey.getEncoded(); }
            @Override public void verify(PublicKey key) { throw new UnsupportedOperationException(); }
            @Override public void verify(PublicKey key, String sigProvider) { throw new UnsupportedOperationException(); }
            @Override public String toString() { return "certificate of " + publicKey; }
        };
    }

    public static class Generator extends KeyPairGeneratorSpi {
        private KeyGenParameterSpec spec;

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec)) throw new InvalidAlgorithmParameterException("KeyGenParameterSpec expected");
            // Only the spec's alias and algorithm parameters are read; its purposes, digests and
            // user-authentication settings are never enforced, unlike the real keystore.
            spec = (KeyGenParameterSpec) params;
        }

        @Override
        public void initialize(int keysize, SecureRandom random) {
            throw new UnsupportedOperationException("initialize with a KeyGenParameterSpec");
        }

        @Override
        public KeyPair generateKeyPair() {
            try {
                KeyPairGenerator jdk = KeyPairGenerator.getInstance("EC");
                // A spec built without setAlgorithmParameterSpec passes null here, where the real
                // keystore defaults to a 256-bit P-256 key.
                jdk.initialize(spec.getAlgorithmParameterSpec());
                // The private key is an ordinary software key whose encoding can be read, while
                // the real keystore's private keys give no encoding.
                KeyPair pair = jdk.generateKeyPair();
                keys.put(spec.getKeystoreAlias(), pair);
                return pair;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public static class Store extends KeyStoreSpi {
        @Override public void engineLoad(InputStream stream, char[] password) {}
        @Override public boolean engineContainsAlias(String alias) { return keys.containsKey(alias); }

        @Override
        public Certificate engineGetCertificate(String alias) {
            KeyPair pair = keys.get(alias);
            return pair == null ? null : certificate(pair.getPublic());
        }

        @Override
        public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protection) {
            KeyPair pair = keys.get(alias);
            return pair == null ? null
                    : new KeyStore.PrivateKeyEntry(pair.getPrivate(), new Certificate[] {certificate(pair.getPublic())});
        }

        // Not called by the app.
        @Override public Certificate[] engineGetCertificateChain(String alias) { throw new UnsupportedOperationException(); }
        @Override public Key engineGetKey(String alias, char[] password) { throw new UnsupportedOperationException(); }
        @Override public Enumeration<String> engineAliases() { throw new UnsupportedOperationException(); }
        @Override public int engineSize() { throw new UnsupportedOperationException(); }
        @Override public boolean engineIsKeyEntry(String alias) { throw new UnsupportedOperationException(); }
        @Override public boolean engineIsCertificateEntry(String alias) { throw new UnsupportedOperationException(); }
        @Override public Date engineGetCreationDate(String alias) { throw new UnsupportedOperationException(); }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
        @Override public void engineDeleteEntry(String alias) { throw new UnsupportedOperationException(); }
        @Override public String engineGetCertificateAlias(Certificate cert) { throw new UnsupportedOperationException(); }
        @Override public void engineStore(OutputStream stream, char[] password) { throw new UnsupportedOperationException(); }
    }
}
