/*
 * Stand-in for Firebase's RemoteMessage (com.google.firebase.messaging), written from the app's
 * FcmMessageService: a pushed message carrying its data as string pairs.
 */
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

    private final Map<String, String> mData;

    RemoteMessage(Map<String, String> data) {
        mData = Collections.unmodifiableMap(new HashMap<String, String>(data));
    }

    /** The message's data pairs. */
    public Map<String, String> getData() {
        return mData;
    }
}
