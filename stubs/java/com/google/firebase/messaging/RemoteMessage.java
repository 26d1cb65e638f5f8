/*
 * Stand-in for Firebase's push message (com.google.firebase:firebase-messaging), part of the
 * push-messaging service that cannot be had here: the message's data are the string extras the
 * push client sent, without the service's own keys (google.*, gcm.*, from, message_type,
 * collapse_key).
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {
    final Map<String, String> data = new HashMap<String, String>();

    public RemoteMessage(Bundle bundle) {
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (value instanceof String && !key.startsWith("google.") && !key.startsWith("gcm.") && !key.equals("from")
                    && !key.equals("message_type") && !key.equals("collapse_key"))
                data.put(key, (String) value);
        }
    }

    public Map<String, String> getData() {
        return data;
    }
}
