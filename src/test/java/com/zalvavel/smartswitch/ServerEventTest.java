/*
 * Checks that server events reach the running app. A rename made through the API by another client
 * must show up in the app's database and in its device order list. A password change made
 * elsewhere must sign the user out, and signing in with the new password must bring the events
 * back.
 */
package com.zalvavel.smartswitch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Dialog;
import android.widget.EditText;

import com.zalvavel.smartswitch.utils.API;
import com.zalvavel.smartswitch.utils.DbMgr;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import standin.cloud.CloudServer;

/** Events the server sends over the app's event stream (SmartSwitchService's SSE). */
public class ServerEventTest extends AppTest {
    private static final String DESK_LAMP = CloudServer.hashString("A4:CF:12:00:00:01");

    /**
     * Searches every dialog still showing, not only the top one, for the text.
     */
    private static boolean anyDialogShows(String text) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && visibleText(dialog.getWindow().getDecorView()).contains(text)) return true;
        }
        return false;
    }

    @Test
    public void aDeviceRenamedOnAnotherPhoneReachesTheAppsDevices() {
        signInToDeviceList();
        // A result of 1 means the server took the rename, so a failure here points at the request
        // rather than at the event stream.
        assertEquals(1, API.updateDeivceNameAndRemoteControlStatus("localhost", CloudServer.hashString("demo"), "Demo1234",
                "another-phone", DESK_LAMP, "Study Lamp", 0).optInt("result"));
        waitFor("the new name in the app's devices", () -> "Study Lamp".equals(DbMgr.getInstance(app).getDevice(DESK_LAMP).getDeviceName()));
        // The order list (under its help dialog) shows the names the app keeps.
        tap(R.id.changeDevicePositionBtn);
        waitFor("the order help", () -> dialogShows(string(R.string.change_device_order_help)));
        tapInDialog(R.id.btn2);
        waitFor("the device order list", () -> anyDialogShows("Study Lamp"));
        // The old name must be gone, so the list has to be built from the renamed data.
        assertFalse(anyDialogShows("Desk Lamp"));
    }

    @Test
    public void aPasswordChangedElsewhereSignsTheUserOutAndAfterSigningInAgainEventsArrive() {
        signInToDeviceList();
        changePasswordElsewhere();
        waitFor("the password mismatch dialog", () -> dialogShows(string(R.string.password_mismatch)));
        tapInDialog(R.id.btn2);
        waitFor("the sign-in screen", () -> activity.findViewById(R.id.request_signin_btn) != null);
        // Signing out stops the event stream.
        assertFalse(service.isEventSourceStarted());

        // The device list's ping check starts the stream again, with the old password's headers.
        waitFor("the ping check to restart the event stream", () -> service.isEventSourceStarted());
        ((EditText) activity.findViewById(R.id.signin_username_field)).setText("demo");
        ((EditText) activity.findViewById(R.id.signin_password)).setText("Changed99");
        tap(R.id.request_signin_btn);
        // Signing in again may take long, so this wait gets its own limit of 40000.
        waitFor("the device list", () -> deviceList() != null && screenShows("Desk Lamp"), 40000);
        // The rename now needs the new password. Its arrival in the app shows that the restarted
        // stream carries events again.
        assertEquals(1, API.updateDeivceNameAndRemoteControlStatus("localhost", CloudServer.hashString("demo"), "Changed99",
                "another-phone", DESK_LAMP, "Study Lamp", 0).optInt("result"));
        waitFor("the new name in the app's devices", () -> "Study Lamp".equals(DbMgr.getInstance(app).getDevice(DESK_LAMP).getDeviceName()));
    }
}
