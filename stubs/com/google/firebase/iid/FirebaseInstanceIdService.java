/*
 * Stand-in for Firebase's FirebaseInstanceIdService (com.google.firebase.iid), written from the
 * app's FcmInstanceIdService: a Service whose onTokenRefresh the app overrides. The token made on
 * this machine (FirebaseInstanceId) is never rotated from outside, so nothing calls it here.
 */
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    /** Called when the instance id's token has changed. */
    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
