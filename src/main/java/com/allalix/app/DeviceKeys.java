/*
 * Holds one process-wide RSA key pair for decrypting values sent to the device. It prefers a key
 * kept in the Android Keystore under a fixed alias and falls back to an in-memory software key
 * pair that is never stored. warmUp builds it on a low-priority thread. get is synchronized and
 * caches the first success in a volatile field, so ready can be polled without locking. Callers
 * share publicKey and the padding label, and decrypt with decrypt.
 */
package com.allalix.app;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;

import javax.crypto.Cipher;

final class DeviceKeys {
    private static final String ALIAS = "sonali-drm-device";
    /**
     * Volatile so that ready() sees a key published by the synchronized get() without taking the
     * lock.
     */
    private static volatile DeviceKeys instance;
    final PublicKey publicKey;
    private final PrivateKey privateKey;
    /**
     * Both creation paths set "oaep-sha1". cipher() maps "pkcs1" to PKCS#1 v1.5 padding and any
     * other value to OAEP with SHA-1.
     */
    final String padding;

    private DeviceKeys(PublicKey publicKey, PrivateKey privateKey, String padding) {
        this.publicKey = publicKey;
        this.privateKey = privateKey;
        this.padding = padding;
    }

    static boolean ready() {
        return instance != null;
    }

    /**
     * Uses the application context so the thread holds no activity. Priority 2 is below the normal
     * thread priority of 5.
     */
    static void warmUp(Context context) {
        Context app = context.getApplicationContext();
        Thread setup = new Thread(() -> {
            try {
                get(app);
            } catch (Exception ignored) {
                // Warm-up only; a later call to get() reports the failure.
            }
        }, "sonali-drm-key");
        setup.setPriority(2);
        setup.start();
    }

    /** Prefers the Android Keystore; falls back to a software RSA key pair. */
    static synchronized DeviceKeys get(Context context) {
        // Later calls return the cached pair, so the key is created at most once per process.
        if (instance != null) return instance;
        try {
            // Any keystore failure, including a failed self-test, falls through to the software
            // key pair.
            instance = fromKeyStore(context.getApplicationContext());
        } catch (Exception ignored) {
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                generator.initialize(2048);
                KeyPair pair = generator.generateKeyPair();
                instance = new DeviceKeys(pair.getPublic(), pair.getPrivate(), "oaep-sha1");
            } catch (Exception error) {
                throw new IllegalStateException("This device cannot create a DRM key.", error);
            }
        }
        return instance;
    }

    private static DeviceKeys fromKeyStore(Context context) throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        // The pair is generated only once per alias, and later processes reuse the stored key.
        if (!store.containsAlias(ALIAS)) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore");
            // Both OAEP and PKCS#1 padding and both digests are allowed, so either cipher() mode
            // can use this key.
            generator.initialize(new KeyGenParameterSpec.Builder(ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setKeySize(2048)
                .setDigests(KeyProperties.DIGEST_SHA1, KeyProperties.DIGEST_SHA256)
                .setEncryptionPaddings(
                    KeyProperties.ENCRYPTION_PADDING_RSA_OAEP,
                    KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
                .build());
            generator.generateKeyPair();
        }
        // Keystore entries are loaded with a null password.
        PrivateKey privateKey = (PrivateKey) store.getKey(ALIAS, null);
        PublicKey publicKey = store.getCertificate(ALIAS).getPublicKey();
        DeviceKeys keys = new DeviceKeys(publicKey, privateKey, "oaep-sha1");
        // An encrypt-then-decrypt round trip proves the stored key works with the chosen padding.
        // If it throws, get() switches to the software pair.
        keys.decrypt(keys.encryptForTest(new byte[16]));
        return keys;
    }

    private Cipher cipher() throws Exception {
        return Cipher.getInstance("pkcs1".equals(padding)
            ? "RSA/ECB/PKCS1Padding" : "RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
    }

    private byte[] encryptForTest(byte[] value) throws Exception {
        Cipher cipher = cipher();
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        return cipher.doFinal(value);
    }

    /**
     * Uses the same padding the cipher() call selects for encryption.
     */
    byte[] decrypt(byte[] value) throws Exception {
        Cipher cipher = cipher();
        cipher.init(Cipher.DECRYPT_MODE, privateKey);
        return cipher.doFinal(value);
    }
}
