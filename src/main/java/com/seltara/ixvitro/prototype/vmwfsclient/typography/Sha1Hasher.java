/*
 * Computes the SHA-1 digest of a string's ISO-8859-1 bytes and returns it as 40 lowercase hex
 * characters. A wrapper logs failures and returns null instead of throwing.
 */
package com.seltara.ixvitro.prototype.vmwfsclient.typography;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Sha1Hasher {

    public static String sha1Hex(String input) throws NoSuchAlgorithmException, UnsupportedEncodingException {

        MessageDigest mDigest = MessageDigest.getInstance("SHA-1");
        // ISO-8859-1 encodes each char as one byte, so input.length() equals the byte count;
        // characters outside that charset become a single replacement byte.
        mDigest.update(input.getBytes("iso-8859-1"), 0, input.length());
        byte[] sha1hash = mDigest.digest();

        return toHexString(sha1hash);
    }

    /**
     * Each byte gives two characters, high nibble first. For example, 0x3F gives "3f" and -1 gives
     * "ff", because masking with 0x0F drops the sign-extended bits.
     */
    private static String toHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // high nibble first, then low nibble
            int c = ((b >>> 4) & 0x0F);
            for (int i = 0; i < 2; i++) {
                if (c >= 0 && c <= 9) {
                    sb.append((char)(c + '0'));
                } else {
                    sb.append((char)((c - 10) + 'a'));
                }

                c = b & 0x0F;
            }
        }
        return sb.toString();
    }

    /**
     * Returns null when either checked exception is caught, so callers must handle a null hash.
     */
    public static String sha1OrNull(String input) {
        String nullableSha = null;
        try {
            nullableSha = Sha1Hasher.sha1Hex(input);
        } catch (NoSuchAlgorithmException e) {
            Log.e("AeSha1", "NoSuchAlgorithmException", e);
        } catch (UnsupportedEncodingException e) {
            Log.e("AeSha1", "UnsupportedEncodingException", e);
        }
        return nullableSha;
    }
}
