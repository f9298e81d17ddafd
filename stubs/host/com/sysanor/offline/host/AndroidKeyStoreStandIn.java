/*
 * STAND-IN for the phone's Android Keystore, which Robolectric does not have. A plain JCA provider
 * registered under the name the code asks for, "AndroidKeyStore": a KeyStore of secret keys kept in
 * memory and the AES and HmacSHA256 KeyGenerators that take a KeyGenParameterSpec and store the new
 * key under its alias. The keys are ordinary SecretKeySpecs, so the JDK's own Cipher and Mac use them.
 * No hardware protection. Robolectric installs it before each test's application starts (see
 * AndroidKeyStoreStandIn.Plugin, named in META-INF/services); install() puts in a fresh, empty one.
 */
package com.sysanor.offline.host;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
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

public final class AndroidKeyStoreStandIn extends Provider {
    public static final String NAME = "AndroidKeyStore";

    private final Map<String, SecretKey> keys = new ConcurrentHashMap<>();

    private AndroidKeyStoreStandIn() {
        super(NAME, "1.0", "Android Keystore stand-in (keys in memory)");
        putService(new Service(this, "KeyStore", NAME, KeyStoreSpi.class.getName(), null, null) {
            @Override
            public Object newInstance(Object parameter) {
                return new Store();
            }
        });
        // Only AES and HmacSHA256 keys can be generated here, whereas the phone's keystore also
        // generates other HMAC digests and EC and RSA key pairs.
        for (String algorithm : new String[] {"AES", "HmacSHA256"}) {
            putService(new Service(this, "KeyGenerator", algorithm, KeyGeneratorSpi.class.getName(), null, null) {
                @Override
                public Object newInstance(Object parameter) {
                    return new Generator(algorithm);
                }
            });
        }
    }

    /** Replaces any earlier one, so each test starts with an empty keystore. */
    public static void install() {
        Security.removeProvider(NAME);
        Security.insertProviderAt(new AndroidKeyStoreStandIn(), 1);
    }

    /** Robolectric calls this before it creates the application under test. */
    public static final class Plugin implements org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin {
        @Override
        public void onSetupApplicationState() {
            install();
        }
    }

    private final class Store extends KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] password) { return keys.get(alias); }
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Certificate engineGetCertificate(String alias) { return null; }
        /**
         * Gives the time of the call, not the time the key was made, which is what the phone's
         * keystore returns.
         */
        @Override public Date engineGetCreationDate(String alias) { return keys.containsKey(alias) ? new Date() : null; }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            // Keys other than SecretKey fail this cast, whereas the phone's keystore also holds
            // private keys with certificate chains.
            keys.put(alias, (SecretKey) key);
        }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException("encoded key entries");
        }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException("certificate entries");
        }
        @Override public void engineDeleteEntry(String alias) { keys.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(keys.keySet()); }
        @Override public boolean engineContainsAlias(String alias) { return keys.containsKey(alias); }
        @Override public int engineSize() { return keys.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return keys.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        @Override public void engineStore(OutputStream stream, char[] password) { }
        @Override public void engineLoad(InputStream stream, char[] password) { }
    }

    private final class Generator extends KeyGeneratorSpi {
        private final String algorithm;
        private String alias;
        private int keySizeBits = 256;
        private SecureRandom random = new SecureRandom();

        Generator(String algorithm) {
            this.algorithm = algorithm;
        }

        // The spec is android.security.keystore.KeyGenParameterSpec, read by reflection so that this
        // class needs no Android class at all.
        @Override
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) {
            try {
                // Only the alias and size are read, and the spec's purposes, block modes, padding
                // and user-authentication rules are ignored, so every use of the key works,
                // whereas the phone's keystore refuses uses its spec does not allow.
                alias = (String) params.getClass().getMethod("getKeystoreAlias").invoke(params);
                int size = (Integer) params.getClass().getMethod("getKeySize").invoke(params);
                if (size > 0) keySizeBits = size;
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("KeyGenParameterSpec expected", e);
            }
            if (random != null) this.random = random;
        }

        @Override
        protected void engineInit(SecureRandom random) {
            throw new IllegalStateException("AndroidKeyStore key generation needs a KeyGenParameterSpec");
        }

        @Override
        protected void engineInit(int keySize, SecureRandom random) {
            engineInit(random);
        }

        @Override
        protected SecretKey engineGenerateKey() {
            if (alias == null) throw new IllegalStateException("not initialised");
            byte[] material = new byte[keySizeBits / 8];
            random.nextBytes(material);
            SecretKey key = new SecretKeySpec(material, algorithm);
            keys.put(alias, key);
            return key;
        }
    }
}
