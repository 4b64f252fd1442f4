package com.zalvavel.smartswitch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.zalvavel.smartswitch.services.SmartSwitchService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

import java.util.Collections;

import standin.cloud.CloudServer;
import standin.device.DeviceSimulator;

/** Push messages: the token the app registers with the server, and a device event shown as a notification. */
public class PushTest extends AppTest {
    /**
     * Server-side key of the desk lamp, used both to switch it from the server and as the fcm_mac
     * of the hand-built push.
     */
    private static final String DESK_LAMP = CloudServer.hashString("A4:CF:12:00:00:01");

    /** Plays Android's part: each start of SmartSwitchService the app asked for reaches the service. */
    private void runStartedServices() {
        Intent intent;
        // getNextStartedService removes each intent it returns, so this loop drains the queue;
        // starts for any other component are dropped, not kept for later.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (SmartSwitchService.class.getName().equals(intent.getComponent().getClassName())) {
                // Flags 0 and start id 1 for every start; the service is the one AppTest holds,
                // not a fresh instance.
                service.onStartCommand(intent, 0, 1);
            }
        }
    }

    private static JSONArray pushTokens() throws JSONException {
        // Throws JSONException if the account has no pushTokens array; callers inside waitFor wrap
        // it as an AssertionError.
        return CloudServer.getAccount("demo").getJSONArray("pushTokens");
    }

    @Test
    public void signInRegistersThePushTokenAndADeviceEventBecomesANotification() throws Exception {
        signInToDeviceList();
        // Token registration runs in the service, so each poll has to run the pending starts
        // before asking the server.
        waitFor("the push token on the server", () -> {
            runStartedServices();
            try {
                return pushTokens().length() > 0;
            } catch (JSONException e) {
                // The lambda cannot throw the checked JSONException, so it is rethrown unchecked
                // and fails the test.
                throw new AssertionError(e);
            }
        });
        String token = FirebaseInstanceId.getInstance().getToken();
        // Only index 0 is checked: the first registered token must be exactly the instance token.
        assertEquals(token, pushTokens().getString(0));

        // The user leaves the app: notifications are shown only while it is not in the foreground.
        activity.onBackPressed();
        waitFor("the app to close", () -> activity.isFinishing());
        DeviceSimulator.get().switchFromServer(DESK_LAMP, 0);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor("the notification", () -> {
            runStartedServices();
            // Both must hold: the service stopped being a foreground service and at least one
            // notification was posted.
            return shadowOf(service).isForegroundStopped() && !shadowOf(manager).getAllNotifications().isEmpty();
        });
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals(string(R.string.notification_title, "Desk Lamp", "off"), notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        String text = notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
        // The time must have the form of four digits, dash, two digits, dash, two digits, space,
        // two digits, colon, two digits. The period before the space and line break is escaped
        // here, while the exact check below uses a literal ". \n".
        assertTrue(text, text.matches(string(R.string.notification_message_time, "\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d")
                + "\\. \\n" + string(R.string.notification_tab_here_to_check_device)));

        // An event whose push carries no power event bits is an ordinary one, not a current-limit warning.
        manager.cancelAll();
        // The time under key "5" comes back verbatim in the text below, which shows that this path
        // takes the event's own time rather than the current one.
        String event = new JSONObject().put("0", true).put("5", "2026-07-01 08:00").toString();
        // The payload nests JSON twice: message is a JSON string whose fcm_noti_msg is itself a
        // JSON string.
        assertTrue(FirebaseMessagingService.deliver(token, Collections.singletonMap("message",
                new JSONObject().put("fcm_mac", DESK_LAMP).put("fcm_noti_msg", event).toString())));
        waitFor("the second notification", () -> {
            runStartedServices();
            return shadowOf(service).isForegroundStopped() && !shadowOf(manager).getAllNotifications().isEmpty();
        });
        // Exact match: the time message with the pushed time, then ". " and a line break, then the
        // tap-here text.
        assertEquals(string(R.string.notification_message_time, "2026-07-01 08:00") + ". \n" + string(R.string.notification_tab_here_to_check_device),
                shadowOf(manager).getAllNotifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // A push without a message starts nothing.
        assertTrue(FirebaseMessagingService.deliver(token, Collections.singletonMap("message", "")));
        // Lets any queued work run first, so a start the empty push might cause would already be
        // recorded.
        idle();
        // Every earlier start was drained by the last wait, so any intent here could only come
        // from the empty push.
        assertNull(shadowOf(app).getNextStartedService());
    }
}
