/*
 * Stand-in for Firebase's instance id (com.google.firebase.iid.FirebaseInstanceId), the push
 * service's token source, written from SmartSwitchService's calls. The push service is out of
 * reach, so the token is made on this machine: random, kept with its creation time in the
 * application's SharedPreferences until deleteInstanceId forgets it. FirebaseMessagingService
 * .deliver accepts pushes addressed to this token.
 */
package com.google.firebase.iid;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.IOException;
import java.security.SecureRandom;

public class FirebaseInstanceId {

    private static final String PREFS_NAME = "com.google.firebase.iid";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_CREATION_TIME = "creation_time";

    private static FirebaseInstanceId sInstance;

    private final Application mApplication;

    private FirebaseInstanceId(Application application) {
        mApplication = application;
    }

    /**
     * The instance id of the running application, or null when no application is running. No
     * caller passes a Context, so the application is taken from the process's ActivityThread, as
     * the platform knows it.
     */
    public static synchronized FirebaseInstanceId getInstance() {
        Application application = currentApplication();
        // Firebase's getInstance never gives null: without an initialized default FirebaseApp it
        // throws IllegalStateException. Here a missing application gives null.
        if (application == null) return null;
        if (sInstance == null || sInstance.mApplication != application) {
            sInstance = new FirebaseInstanceId(application);
        }
        return sInstance;
    }

    private static Application currentApplication() {
        try {
            return (Application) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    private SharedPreferences prefs() {
        return mApplication.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** The token of this instance id, made (with a new creation time) when there is none. */
    public String getToken() {
        synchronized (FirebaseInstanceId.class) {
            SharedPreferences prefs = prefs();
            String token = prefs.getString(KEY_TOKEN, null);
            // The token is made at once from local random bytes, unlike Firebase's getToken, which
            // can return null while the token is still being fetched from the server.
            if (token == null) {
                byte[] bytes = new byte[32];
                new SecureRandom().nextBytes(bytes);
                token = Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
                prefs.edit()
                        .putString(KEY_TOKEN, token)
                        .putLong(KEY_CREATION_TIME, System.currentTimeMillis())
                        .commit();
            }
            return token;
        }
    }

    /** When the current token was made (ms since the epoch), 0 when there is none. */
    public long getCreationTime() {
        synchronized (FirebaseInstanceId.class) {
            return prefs().getLong(KEY_CREATION_TIME, 0);
        }
    }

    /** Forgets the token: the next getToken makes a new one, and pushes to the old one are refused. */
    public void deleteInstanceId() throws IOException {
        synchronized (FirebaseInstanceId.class) {
            if (!prefs().edit().remove(KEY_TOKEN).remove(KEY_CREATION_TIME).commit()) {
                throw new IOException("could not forget the instance id");
            }
        }
    }
}
