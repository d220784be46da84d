/*
 * Encrypt-then-MAC helper. generateKeys makes a separate AES key and MAC key. encrypt draws a
 * fresh random IV on each call, encrypts the UTF-8 text, then MACs the IV followed by the
 * ciphertext. decrypt recomputes that MAC and rejects the input before any decryption if it
 * differs. The same SecretKeys pair must be kept to decrypt whatever it encrypted.
 */
package com.seltara.ixvitro.prototype.vmwfsclient.typography;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-CBC encryption with an HMAC-SHA256 over iv + ciphertext. The cipher key encrypts, the MAC
 * key signs.
 */
public class CryptoModels {

    private static final String CIPHER = "AES/CBC/PKCS5Padding";
    private static final String HMAC = "HmacSHA256";
    /**
     * The AES cipher key is 128 bits; generateKeys makes the MAC key twice that length.
     */
    private static final int KEY_BITS = 128;
    /**
     * AES works on 16-byte blocks, and CBC needs an IV of exactly one block.
     */
    private static final int IV_BYTES = 16;

    public static class SecretKeys {
        private final SecretKey cipherKey;
        private final SecretKey macKey;

        public SecretKeys(SecretKey cipherKey, SecretKey macKey) {
            this.cipherKey = cipherKey;
            this.macKey = macKey;
        }

        public SecretKey getCipherKey() {
            return cipherKey;
        }

        public SecretKey getMacKey() {
            return macKey;
        }
    }

    /**
     * Stored as JSON through Gson.
     */
    public static class CipherText {
        private final byte[] cipherText;
        private final byte[] iv;
        private final byte[] mac;

        public CipherText(byte[] cipherText, byte[] iv, byte[] mac) {
            this.cipherText = cipherText;
            this.iv = iv;
            this.mac = mac;
        }

        @Override
        public String toString() {
            // Produces "iv:mac:ciphertext", each part Base64 without line breaks; the standard
            // Base64 alphabet has no ':', so the string splits cleanly into its three parts.
            return Base64.encodeToString(iv, Base64.NO_WRAP) + ":"
                    + Base64.encodeToString(mac, Base64.NO_WRAP) + ":"
                    + Base64.encodeToString(cipherText, Base64.NO_WRAP);
        }
    }

    public static SecretKeys generateKeys() throws GeneralSecurityException {
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        generator.init(KEY_BITS);
        SecretKey first = generator.generateKey();
        // 128 / 8 * 2 = 32 random bytes, the same length as an HMAC-SHA256 output. The "AES" label
        // is only a tag, because sign rewraps the raw bytes as an HmacSHA256 key.
        byte[] second = new byte[KEY_BITS / 8 * 2];
        new SecureRandom().nextBytes(second);
        return new SecretKeys(first, new SecretKeySpec(second, "AES"));
    }

    public static CipherText encrypt(String text, SecretKeys keys)
            throws UnsupportedEncodingException, GeneralSecurityException {
        byte[] iv = new byte[IV_BYTES];
        // A new random IV on every call, so encrypting the same text twice gives different
        // ciphertexts.
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance(CIPHER);
        cipher.init(Cipher.ENCRYPT_MODE, keys.getCipherKey(), new IvParameterSpec(iv));
        // PKCS5 padding rounds up to whole 16-byte blocks and always adds at least one byte: 5
        // bytes of text give 16 bytes of ciphertext, 16 bytes give 32.
        byte[] cipherText = cipher.doFinal(text.getBytes("UTF-8"));
        return new CipherText(cipherText, iv, sign(iv, cipherText, keys.getMacKey()));
    }

    public static String decrypt(CipherText config, SecretKeys keys)
            throws UnsupportedEncodingException, GeneralSecurityException {
        byte[] mac = sign(config.iv, config.cipherText, keys.getMacKey());
        // The MAC is checked before decrypting, so a changed IV or ciphertext fails here with
        // GeneralSecurityException instead of reaching the cipher.
        if (!MessageDigest.isEqual(mac, config.mac)) {
            throw new GeneralSecurityException("MAC does not match");
        }
        Cipher cipher = Cipher.getInstance(CIPHER);
        cipher.init(Cipher.DECRYPT_MODE, keys.getCipherKey(), new IvParameterSpec(config.iv));
        return new String(cipher.doFinal(config.cipherText), "UTF-8");
    }

    private static byte[] sign(byte[] iv, byte[] cipherText, SecretKey key)
            throws GeneralSecurityException {
        Mac hmac = Mac.getInstance(HMAC);
        // The key is rebuilt from its encoded bytes, so a SecretKey with any algorithm label can
        // drive the HMAC.
        hmac.init(new SecretKeySpec(key.getEncoded(), HMAC));
        // IV first, then ciphertext; encrypt and decrypt both sign through this method, so the
        // order stays the same for both.
        hmac.update(iv);
        return hmac.doFinal(cipherText);
    }
}
