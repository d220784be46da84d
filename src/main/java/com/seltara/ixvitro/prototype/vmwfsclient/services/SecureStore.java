package com.seltara.ixvitro.prototype.vmwfsclient.services;

import android.content.Context;

import com.seltara.ixvitro.prototype.vmwfsclient.logging.EventLogger;
import com.seltara.ixvitro.prototype.vmwfsclient.typography.AppStorage;
import com.seltara.ixvitro.prototype.vmwfsclient.typography.CryptoModels;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.KeyStoreException;

/**
 * For secure storage of sensitive data.
 * Encrypts the data before storing it.
 */
public class SecureStore {

    /**
     * Holds the key pair together with the ciphertext it produced. One cannot be decrypted without
     * the other.
     */
    private static class EncryptedPair {
        private CryptoModels.KeyPairHolder key;
        private CryptoModels.StoredConfig ciphertext;

        public EncryptedPair(CryptoModels.KeyPairHolder key, CryptoModels.StoredConfig ciphertext) {
            this.key = key;
            this.ciphertext = ciphertext;
        }

        public CryptoModels.KeyPairHolder getKey() {
            return key;
        }

        public CryptoModels.StoredConfig getCiphertext() {
            return ciphertext;
        }
    }

    /**
     * Encrypt text with a newly generated key pair
     *
     * @param text Text in plain text
     * @return the key pair and ciphertext, or null if encryption failed
     */
    public static EncryptedPair encrypt(String text) {


        // Stays null if key generation or encryption throws.
        EncryptedPair ep = null;

        try {
            // Every call makes a new key pair, so each save replaces both the key and the
            // ciphertext.
            CryptoModels.KeyPairHolder kph = CryptoModels.generateKeyPair();
            CryptoModels.StoredConfig sc = CryptoModels.encrypt(text, kph);

            ep = new EncryptedPair(kph, sc);
        } catch (GeneralSecurityException | UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return ep;
    }

    public static String load(Context context) {

        // The names "c_text" and "k_text" must match the ones store writes.
        CryptoModels.StoredConfig sc = AppStorage.loadConfig(context, "c_text");
        CryptoModels.KeyPairHolder kph = AppStorage.loadKeyPair(context, "k_text");

        return decrypt(kph, sc);
    }

    /**
     * Returns null if decryption throws. Callers cannot tell that apart from a stored null.
     */
    public static String decrypt(CryptoModels.KeyPairHolder kph, CryptoModels.StoredConfig sc) {

        String plainText = null;
        try {
            plainText = CryptoModels.decrypt(sc, kph);
        } catch (UnsupportedEncodingException | GeneralSecurityException e) {
            e.printStackTrace();
        }

        return plainText;
    }

    private static void store(Context context, EncryptedPair ep) throws IOException, KeyStoreException {
        // The ciphertext is written first, then the key pair, both under fixed names. Each save
        // overwrites the previous pair.
        AppStorage.saveConfig(context, "c_text", ep.getCiphertext());
        AppStorage.saveKeyPair(context, "k_text", ep.getKey());
    }

    /**
     * Storage failures are logged as warnings and not rethrown, so the caller cannot tell whether
     * the text was saved.
     */
    public static void save(Context context, String text) {
        EncryptedPair ep = encrypt(text);
        if (ep == null) {
            EventLogger.logWarning("Security", "Security error");
            return;
        }
        try {
            SecureStore.store(context, ep);
        } catch (IOException e) {
            EventLogger.logWarning("Security", "Security error");
        } catch (KeyStoreException e) {
            EventLogger.logWarning("Security", "Security error");
        }

    }
}
