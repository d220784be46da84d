// Stand-in for Firebase Cloud Messaging's RemoteMessage (com.google.firebase.messaging), whose
// served versions need AndroidX. It holds the data payload of one push message.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

    private final Map<String, String> data;

    public RemoteMessage(Bundle extras) {
        Map<String, String> values = new HashMap<>();
        if (extras != null) {
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                if (value != null) {
                    values.put(key, value.toString());
                }
            }
        }
        data = Collections.unmodifiableMap(values);
    }

    public Map<String, String> getData() {
        return data;
    }
}
