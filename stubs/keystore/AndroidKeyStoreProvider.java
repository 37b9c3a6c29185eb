// Stand-in for the device key store: Android's "AndroidKeyStore" JCA provider, which Robolectric
// lacks. The host installs it (tests, the start command) through install(); app code only names
// it. Entries live in this process, one store for the whole device. An RSA key pair is made from a
// KeyGenParameterSpec with its alias, key size and purposes. As on a device, the private key does
// not leave the store: getKey returns a handle that only this stand-in's OAEP cipher and PSS
// signature accept, and only for the purposes the key was made with; they do the work with the
// platform's RSA. As on a device they sit first in the provider list (Android's
// "AndroidKeyStoreBCWorkaround"), so a PSS signature whose parameters are set before its key
// still reaches them; public keys are handed on to the platform's RSA.
package keystore;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.OAEPParameterSpec;

public final class AndroidKeyStoreProvider extends Provider {
    private static final String STORE = "AndroidKeyStore";
    private static final String WORKAROUND = "AndroidKeyStoreBCWorkaround";

    /** alias -> entry; shared by every KeyStore instance, like the device's store. */
    private static final Map<String, Entry> entries = Collections.synchronizedMap(new LinkedHashMap<>());

    private AndroidKeyStoreProvider(String name) {
        super(name, "1.0", "Device key store stand-in");
        if (name.equals(STORE)) {
            put("KeyStore.AndroidKeyStore", Store.class.getName());
            // Only RSA pairs and the store are offered here; Android's AndroidKeyStore also
            // provides EC pair generation and symmetric KeyGenerators such as AES and HmacSHA256.
            put("KeyPairGenerator.RSA", Generator.class.getName());
        } else {
            // This provider has just OAEP and PSS, while Android's workaround provider also
            // handles other RSA paddings, ECDSA signatures and AES cipher modes for store keys.
            put("Cipher.RSA/ECB/OAEPPadding", OaepCipher.class.getName());
            put("Signature.SHA256withRSA/PSS", PssSignature.class.getName());
        }
    }

    /** Registers the store last and its cipher and signature first, as a device does at boot. */
    public static void install() {
        Security.removeProvider(STORE);
        Security.removeProvider(WORKAROUND);
        Security.addProvider(new AndroidKeyStoreProvider(STORE));
        Security.insertProviderAt(new AndroidKeyStoreProvider(WORKAROUND), 1);
    }

    private record Entry(StoredKey key, StoredCertificate certificate, Date created) {}

    /** Handle to a private key held in the store; it exports nothing. */
    private static final class StoredKey implements PrivateKey {
        final PrivateKey key;
        final int purposes;

        StoredKey(PrivateKey key, int purposes) {
            this.key = key;
            this.purposes = purposes;
        }

        @Override public String getAlgorithm() { return key.getAlgorithm(); }
        @Override public String getFormat() { return null; }
        @Override public byte[] getEncoded() { return null; }
    }

    /** The store's certificate for a key: it carries the public key. */
    private static final class StoredCertificate extends Certificate {
        final PublicKey publicKey;

        StoredCertificate(PublicKey publicKey) {
            super("X.509");
            this.publicKey = publicKey;
        }

        @Override public PublicKey getPublicKey() { return publicKey; }
        /**
         * Android's keystore makes a self-signed X.509 certificate whose encoding and verification
         * work; this stub's certificate throws on getEncoded and on both verify calls.
         */
        @Override public byte[] getEncoded() { throw new UnsupportedOperationException(); }
        @Override public void verify(PublicKey key) { throw new UnsupportedOperationException(); }
        @Override public void verify(PublicKey key, String sigProvider) { throw new UnsupportedOperationException(); }
        @Override public String toString() { return "AndroidKeyStore certificate " + publicKey; }
    }

    private static PrivateKey unwrap(Key key, int purpose) throws InvalidKeyException {
        if (!(key instanceof StoredKey stored)) {
            throw new InvalidKeyException("Not an AndroidKeyStore key");
        }
        // Only the purposes are checked in this stub; a device key also fails at init when the
        // digest or padding is not among those its KeyGenParameterSpec named, or when user
        // authentication it requires is missing.
        if ((stored.purposes & purpose) == 0) {
            throw new InvalidKeyException("Key was not made for purpose " + purpose);
        }
        return stored.key;
    }

    public static final class Store extends KeyStoreSpi {
        private static Entry entry(String alias) { return entries.get(alias); }

        @Override public Key engineGetKey(String alias, char[] password) {
            Entry entry = entry(alias);
            return entry == null ? null : entry.key();
        }

        @Override public Certificate[] engineGetCertificateChain(String alias) {
            Entry entry = entry(alias);
            return entry == null ? null : new Certificate[] {entry.certificate()};
        }

        @Override public Certificate engineGetCertificate(String alias) {
            Entry entry = entry(alias);
            return entry == null ? null : entry.certificate();
        }

        @Override public Date engineGetCreationDate(String alias) {
            Entry entry = entry(alias);
            return entry == null ? null : entry.created();
        }

        /**
         * Android's store imports private keys through setEntry with a KeyProtection and keeps
         * trusted certificate entries; this stub refuses all three set calls, so
         * engineIsCertificateEntry can only be false.
         */
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("Keys are made by the AndroidKeyStore KeyPairGenerator");
        }

        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("Keys are made by the AndroidKeyStore KeyPairGenerator");
        }

        @Override public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
            throw new KeyStoreException("Keys are made by the AndroidKeyStore KeyPairGenerator");
        }

        @Override public void engineDeleteEntry(String alias) { entries.remove(alias); }

        @Override public Enumeration<String> engineAliases() {
            synchronized (entries) {
                return Collections.enumeration(new ArrayList<>(entries.keySet()));
            }
        }

        @Override public boolean engineContainsAlias(String alias) { return entries.containsKey(alias); }
        @Override public int engineSize() { return entries.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return entries.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }

        @Override public String engineGetCertificateAlias(Certificate cert) {
            synchronized (entries) {
                for (Map.Entry<String, Entry> entry : entries.entrySet()) {
                    // Matching is by identity here, so only the object this store handed out finds
                    // its alias; Android compares the certificate's encoded bytes.
                    if (entry.getValue().certificate() == cert) return entry.getKey();
                }
            }
            return null;
        }

        @Override public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("The device store is not written to a stream");
        }

        /** The device store loads from no stream: load(null) only opens it. */
        @Override public void engineLoad(InputStream stream, char[] password) {
            if (stream != null) throw new IllegalArgumentException("InputStream not supported");
        }
    }

    public static final class Generator extends KeyPairGeneratorSpi {
        private KeyGenParameterSpec spec;

        @Override public void initialize(int keysize, SecureRandom random) {
            throw new IllegalArgumentException("AndroidKeyStore needs a KeyGenParameterSpec");
        }

        @Override public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec keySpec)) {
                throw new InvalidAlgorithmParameterException("AndroidKeyStore needs a KeyGenParameterSpec");
            }
            spec = keySpec;
        }

        /** Makes the pair with the platform's RSA (2048 bits unless the spec asks otherwise) and stores it. */
        @Override public KeyPair generateKeyPair() {
            if (spec == null) throw new IllegalStateException("Not initialized");
            KeyPairGenerator rsa;
            try {
                rsa = KeyPairGenerator.getInstance("RSA");
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
            // The spec's RSAKeyGenParameterSpec public exponent, certificate subject and validity
            // dates are ignored here; Android uses them for the key and its certificate.
            rsa.initialize(spec.getKeySize() > 0 ? spec.getKeySize() : 2048);
            KeyPair pair = rsa.generateKeyPair();
            StoredKey key = new StoredKey(pair.getPrivate(), spec.getPurposes());
            entries.put(spec.getKeystoreAlias(), new Entry(key, new StoredCertificate(pair.getPublic()), new Date()));
            return new KeyPair(pair.getPublic(), key);
        }
    }

    /** RSA/ECB/OAEPPadding for keys of the store; other keys go on to the next provider. */
    public static final class OaepCipher extends CipherSpi {
        private Cipher cipher;

        @Override protected void engineSetMode(String mode) throws java.security.NoSuchAlgorithmException {
            throw new java.security.NoSuchAlgorithmException(mode);
        }

        @Override protected void engineSetPadding(String padding) throws NoSuchPaddingException {
            throw new NoSuchPaddingException(padding);
        }

        @Override protected int engineGetBlockSize() { return 0; }
        @Override protected int engineGetOutputSize(int inputLen) { return cipher.getOutputSize(inputLen); }
        @Override protected byte[] engineGetIV() { return null; }
        @Override protected AlgorithmParameters engineGetParameters() { return cipher == null ? null : cipher.getParameters(); }

        @Override protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
            try {
                engineInit(opmode, key, (AlgorithmParameterSpec) null, random);
            } catch (InvalidAlgorithmParameterException e) {
                throw new InvalidKeyException(e);
            }
        }

        @Override protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
            try {
                engineInit(opmode, key, params == null ? null : params.getParameterSpec(OAEPParameterSpec.class), random);
            } catch (java.security.spec.InvalidParameterSpecException e) {
                throw new InvalidAlgorithmParameterException(e);
            }
        }

        @Override protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
            boolean decrypt = opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE;
            // A store key in encrypt or wrap mode passes here when it was made for
            // PURPOSE_ENCRYPT; Android's keystore cipher refuses RSA private keys in those modes
            // with OAEP padding.
            PrivateKey privateKey = unwrap(key, decrypt ? KeyProperties.PURPOSE_DECRYPT : KeyProperties.PURPOSE_ENCRYPT);
            try {
                cipher = Cipher.getInstance("RSA/ECB/OAEPPadding");
            } catch (GeneralSecurityException e) {
                throw new InvalidKeyException(e);
            }
            cipher.init(opmode, privateKey, params, random);
        }

        @Override protected byte[] engineUpdate(byte[] input, int offset, int len) { return cipher.update(input, offset, len); }

        @Override protected int engineUpdate(byte[] input, int offset, int len, byte[] output, int outputOffset) throws ShortBufferException {
            return cipher.update(input, offset, len, output, outputOffset);
        }

        @Override protected byte[] engineDoFinal(byte[] input, int offset, int len) throws IllegalBlockSizeException, BadPaddingException {
            return cipher.doFinal(input, offset, len);
        }

        @Override protected int engineDoFinal(byte[] input, int offset, int len, byte[] output, int outputOffset) throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
            return cipher.doFinal(input, offset, len, output, outputOffset);
        }
    }

    /** SHA256withRSA/PSS: signs with keys of the store, verifies with any RSA public key. */
    public static final class PssSignature extends SignatureSpi {
        private AlgorithmParameterSpec params = new PSSParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, 32, 1);
        private Signature signature;

        private void start() throws InvalidKeyException {
            try {
                signature = Signature.getInstance("RSASSA-PSS");
                signature.setParameter(params);
            } catch (GeneralSecurityException e) {
                throw new InvalidKeyException(e);
            }
        }

        @Override protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
            PrivateKey key = unwrap(privateKey, KeyProperties.PURPOSE_SIGN);
            start();
            signature.initSign(key);
        }

        @Override protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
            start();
            signature.initVerify(publicKey);
        }

        @Override protected void engineSetParameter(AlgorithmParameterSpec params) throws InvalidAlgorithmParameterException {
            if (signature != null) signature.setParameter(params);
            this.params = params;
        }

        @Override protected void engineUpdate(byte b) throws SignatureException { signature.update(b); }
        @Override protected void engineUpdate(byte[] b, int off, int len) throws SignatureException { signature.update(b, off, len); }
        @Override protected byte[] engineSign() throws SignatureException { return signature.sign(); }
        @Override protected boolean engineVerify(byte[] sigBytes) throws SignatureException { return signature.verify(sigBytes); }

        @Override @Deprecated protected void engineSetParameter(String param, Object value) {
            throw new InvalidParameterException(param);
        }

        @Override @Deprecated protected Object engineGetParameter(String param) {
            throw new InvalidParameterException(param);
        }
    }
}
