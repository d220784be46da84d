/*
 * Encrypts a string with freshly generated keys and keeps both the ciphertext and the keys in
 * AppStorage under the fixed names c_text and k_text. save runs encrypt and then store; load reads
 * both back and passes them to decrypt. Failures never reach the caller: encrypt and decrypt print
 * the stack trace and return null, and save logs a warning.
 */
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
     * Holds the keys and the ciphertext of one encryption, which are written and read back as a
     * pair.
     */
    private static class EncryptedPair {
        private CryptoModels.SecretKeys key;
        private CryptoModels.CipherText ciphertext;

        public EncryptedPair(CryptoModels.SecretKeys key, CryptoModels.CipherText ciphertext) {
            this.key = key;
            this.ciphertext = ciphertext;
        }

        public CryptoModels.SecretKeys getKey() {
            return key;
        }

        public CryptoModels.CipherText getCiphertext() {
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


        EncryptedPair ep = null;

        try {
            // New keys are made on every call, so each save replaces both the stored keys and the
            // stored ciphertext.
            CryptoModels.SecretKeys kph = CryptoModels.generateKeys();
            CryptoModels.CipherText sc = CryptoModels.encrypt(text, kph);

            ep = new EncryptedPair(kph, sc);
        } catch (GeneralSecurityException | UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return ep;
    }

    public static String load(Context context) {

        // Uses the same names that store writes, so it reads back the pair from the latest
        // successful save.
        CryptoModels.CipherText sc = AppStorage.loadCipherText(context, "c_text");
        CryptoModels.SecretKeys kph = AppStorage.loadKeys(context, "k_text");

        return decrypt(kph, sc);
    }

    public static String decrypt(CryptoModels.SecretKeys kph, CryptoModels.CipherText sc) {

        String plainText = null;
        try {
            // Note the argument order: ciphertext first, then keys, the reverse of this method's
            // parameters.
            plainText = CryptoModels.decrypt(sc, kph);
        } catch (UnsupportedEncodingException | GeneralSecurityException e) {
            e.printStackTrace();
        }

        return plainText;
    }

    private static void store(Context context, EncryptedPair ep) throws IOException, KeyStoreException {
        // Ciphertext is written before the keys; an exception from either write ends store and is
        // handled in save.
        AppStorage.saveCipherText(context, "c_text", ep.getCiphertext());
        AppStorage.saveKeys(context, "k_text", ep.getKey());
    }

    public static void save(Context context, String text) {
        EncryptedPair ep = encrypt(text);
        // A null pair means encryption failed; nothing is written, so the previously stored value
        // stays.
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
