/*
 * Stand-in for Firebase's FirebaseMessagingService (com.google.firebase.messaging), written from
 * the app's FcmMessageService: a Service whose onMessageReceived the app overrides. The push
 * service is out of reach; deliver() plays it: a message pushed to the token that
 * FirebaseInstanceId made on this machine reaches the app's subclass as the platform delivers it.
 */
package com.google.firebase.messaging;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.google.firebase.iid.FirebaseInstanceId;

import java.util.List;
import java.util.Map;

public class FirebaseMessagingService extends Service {

    /** The action the app's messaging service declares in its manifest intent filter. */
    private static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";

    /** Called on the main thread for each message pushed to this app. */
    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Pushes a message to a token. If the token is the one FirebaseInstanceId made on this
     * machine, the app's messaging service (the service of the application's package declaring
     * action com.google.firebase.MESSAGING_EVENT) is made, attached to the application and
     * created, and gets onMessageReceived with the data, all on the main looper. Returns whether
     * the message was delivered.
     */
    public static boolean deliver(String token, Map<String, String> data) {
        FirebaseInstanceId instanceId = FirebaseInstanceId.getInstance();
        // A creation time of 0 means no token exists (getToken would make a new one).
        if (instanceId == null || token == null || instanceId.getCreationTime() == 0
                || !token.equals(instanceId.getToken())) {
            return false;
        }
        final Application application = currentApplication();
        Intent intent = new Intent(ACTION_MESSAGING_EVENT).setPackage(application.getPackageName());
        List<ResolveInfo> services = application.getPackageManager().queryIntentServices(intent, 0);
        if (services == null || services.isEmpty()) return false;

        final FirebaseMessagingService service;
        try {
            // Each message gets a fresh instance that never receives onDestroy, unlike a service
            // the platform starts, which it keeps while running and destroys afterwards.
            service = (FirebaseMessagingService) Class.forName(services.get(0).serviceInfo.name, true,
                    application.getClassLoader()).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | ClassCastException e) {
            return false;
        }
        final RemoteMessage message = new RemoteMessage(data);
        // Runs on the main looper, unlike Firebase, which calls onMessageReceived on a background
        // worker thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                service.attachBaseContext(application);
                service.onCreate();
                service.onMessageReceived(message);
            }
        });
        return true;
    }

    private static Application currentApplication() {
        try {
            return (Application) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }
}
