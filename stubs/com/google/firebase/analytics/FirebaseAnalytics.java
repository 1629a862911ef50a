// Stand-in for the Firebase analytics service: writes what it gets to android.util.Log.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.TreeSet;

public final class FirebaseAnalytics {
    private static final String TAG = "FirebaseAnalytics";
    private static FirebaseAnalytics instance;

    public static final class Param {
        public static final String CONTENT_TYPE = "content_type";
        public static final String ITEM_ID = "item_id";
        public static final String VALUE = "value";
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    /** Minimum session duration in milliseconds. */
    public void setMinimumSessionDuration(long millis) {
        Log.i(TAG, "minimum session duration " + millis);
    }

    /**
     * Unlike Firebase, nothing is sent, only logged with sorted keys; null params throw here,
     * though Firebase accepts them.
     */
    public void logEvent(String name, Bundle params) {
        StringBuilder text = new StringBuilder(name);
        for (String key : new TreeSet<>(params.keySet())) {
            text.append(", ").append(key).append('=').append(params.get(key));
        }
        Log.i(TAG, text.toString());
    }
}
