/*
 * Stand-in for the device's Android Keystore, which Robolectric lacks: a JCA provider named "AndroidKeyStore" with
 * just what NativeBiometricPlugin calls. Key pairs are real JDK RSA keys kept in memory under their alias; the
 * private key stays opaque, as on a device, and only this provider's OAEP cipher decrypts with it, with the
 * device's defaults (SHA-256 digest, MGF1 with SHA-1). Compiled with the tests only; tests register it.
 */
package keystore;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.MGF1ParameterSpec;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

public final class AndroidKeyStoreProvider extends Provider {

    private static final Map<String, KeyPair> ENTRIES = new ConcurrentHashMap<>();

    public AndroidKeyStoreProvider() {
        super("AndroidKeyStore", "1.0", "Stand-in for the Android Keystore");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyPairGenerator.RSA", Generator.class.getName());
        put("Cipher.RSA/ECB/OAEPWithSHA-256AndMGF1Padding", OaepCipher.class.getName());
    }

    /** The private half of a stored pair: opaque, usable only through this provider. */
    static final class KeystorePrivateKey implements PrivateKey {
        final PrivateKey key;

        KeystorePrivateKey(PrivateKey key) {
            this.key = key;
        }

        public String getAlgorithm() {
            return "RSA";
        }

        public String getFormat() {
            return null;
        }

        public byte[] getEncoded() {
            return null;
        }
    }

    public static final class Store extends KeyStoreSpi {
        public void engineLoad(InputStream stream, char[] password) {
        }

        public Key engineGetKey(String alias, char[] password) {
            KeyPair pair = ENTRIES.get(alias);
            return pair == null ? null : new KeystorePrivateKey(pair.getPrivate());
        }

        public Certificate engineGetCertificate(String alias) {
            KeyPair pair = ENTRIES.get(alias);
            return pair == null ? null : new Certificate("X.509") {
                public PublicKey getPublicKey() {
                    return pair.getPublic();
                }

                // The certificate here offers only its public key, and its encoding and verify
                // throw. The Android Keystore returns a real X.509 certificate for a generated
                // pair, which supports both.
                public byte[] getEncoded() {
                    throw new UnsupportedOperationException();
                }

                public void verify(PublicKey key) {
                    throw new UnsupportedOperationException();
                }

                public void verify(PublicKey key, String sigProvider) {
                    throw new UnsupportedOperationException();
                }

                public String toString() {
                    return "certificate of " + alias;
                }
            };
        }

        public void engineDeleteEntry(String alias) {
            ENTRIES.remove(alias);
        }

        public Certificate[] engineGetCertificateChain(String alias) { throw new UnsupportedOperationException(); }
        public Date engineGetCreationDate(String alias) { throw new UnsupportedOperationException(); }
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { throw new UnsupportedOperationException(); }
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
        public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
        public Enumeration<String> engineAliases() { throw new UnsupportedOperationException(); }
        /**
         * Alias queries such as containsAlias, aliases and size throw here, whereas the Android
         * Keystore answers them.
         */
        public boolean engineContainsAlias(String alias) { throw new UnsupportedOperationException(); }
        public int engineSize() { throw new UnsupportedOperationException(); }
        public boolean engineIsKeyEntry(String alias) { throw new UnsupportedOperationException(); }
        public boolean engineIsCertificateEntry(String alias) { throw new UnsupportedOperationException(); }
        public String engineGetCertificateAlias(Certificate cert) { throw new UnsupportedOperationException(); }
        public void engineStore(OutputStream stream, char[] password) { throw new UnsupportedOperationException(); }
    }

    public static final class Generator extends KeyPairGeneratorSpi {
        private KeyGenParameterSpec spec;

        public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec)) {
                throw new InvalidAlgorithmParameterException("KeyGenParameterSpec required");
            }
            spec = (KeyGenParameterSpec) params;
        }

        public void initialize(int keysize, SecureRandom random) {
            throw new UnsupportedOperationException("KeyGenParameterSpec required");
        }

        /**
         * Only the alias and key size are taken from the spec. Purposes, paddings, digests and any
         * user-authentication requirement are ignored, all of which the Android Keystore enforces
         * on use.
         */
        public KeyPair generateKeyPair() {
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
                generator.initialize(spec.getKeySize() > 0 ? spec.getKeySize() : 2048);
                KeyPair pair = generator.generateKeyPair();
                ENTRIES.put(spec.getKeystoreAlias(), pair);
                return new KeyPair(pair.getPublic(), new KeystorePrivateKey(pair.getPrivate()));
            } catch (GeneralSecurityException e) {
                throw new ProviderException(e);
            }
        }
    }

    public static final class OaepCipher extends CipherSpi {
        private Cipher cipher;

        protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
            if (!(key instanceof KeystorePrivateKey)) {
                throw new InvalidKeyException("Not an AndroidKeyStore private key");
            }
            try {
                cipher = Cipher.getInstance("RSA/ECB/OAEPPadding", "SunJCE");
                cipher.init(opmode, ((KeystorePrivateKey) key).key,
                        new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT), random);
            } catch (GeneralSecurityException e) {
                throw new InvalidKeyException(e);
            }
        }

        protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen) throws IllegalBlockSizeException, BadPaddingException {
            return cipher.doFinal(input, inputOffset, inputLen);
        }

        /**
         * Explicit parameters are refused here, while the Android Keystore cipher accepts an
         * OAEPParameterSpec, so only the default init works.
         */
        protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random) { throw new UnsupportedOperationException(); }
        protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random) { throw new UnsupportedOperationException(); }
        protected void engineSetMode(String mode) { throw new UnsupportedOperationException(); }
        protected void engineSetPadding(String padding) { throw new UnsupportedOperationException(); }
        protected int engineGetBlockSize() { throw new UnsupportedOperationException(); }
        protected int engineGetOutputSize(int inputLen) { throw new UnsupportedOperationException(); }
        protected byte[] engineGetIV() { throw new UnsupportedOperationException(); }
        protected AlgorithmParameters engineGetParameters() { throw new UnsupportedOperationException(); }
        protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) { throw new UnsupportedOperationException(); }
        protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) { throw new UnsupportedOperationException(); }
        protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) { throw new UnsupportedOperationException(); }
    }
}
