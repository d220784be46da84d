// Stand-in for Firebase's FirebaseInstanceId (com.google.firebase.iid; served versions need
// AndroidX). It hands out one random registration token per process; refresh() makes a new one.
package com.google.firebase.iid;

import java.security.SecureRandom;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
    private static final char[] ALPHABET =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_".toCharArray();

    private final SecureRandom random = new SecureRandom();
    private String token;

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public synchronized String getToken() {
        if (token == null) {
            refresh();
        }
        return token;
    }

    synchronized void refresh() {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < 152; i++) {
            builder.append(ALPHABET[random.nextInt(ALPHABET.length)]);
        }
        token = builder.toString();
    }
}
