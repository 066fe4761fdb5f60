// Stand-in for com.google.firebase.messaging.RemoteMessage (Firebase Cloud Messaging), which no
// registry here serves. A stand-in: one received push, holding only its data map.
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

    private final Map<String, String> data;

    /** Builds a message carrying a copy of the given data pairs. */
    public RemoteMessage(Map<String, String> data) {
        this.data = Collections.unmodifiableMap(new HashMap<>(data));
    }

    /** The push's data pairs; never null. */
    public Map<String, String> getData() {
        return data;
    }
}
