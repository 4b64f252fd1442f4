/*
 * Tests the watch side of SamsungAccessoryProtocolService. Before each test, the app's package is
 * given the test certificate as its signature, the service is created, and a Watch that presents
 * that certificate's public key connects on channel 304. Requests go out through ask. Replies are
 * read by heard, which drains channel 304 and keeps the first message whose method and predicate
 * match, discarding the rest. The tests cover no login, a watch key that does not match,
 * credentials, the device list, per-switch commands, a quick run schedule, a password change
 * notice and a profile switch.
 */
package com.zalvavel.smartswitch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.Signature;

import com.zalvavel.smartswitch.services.SamsungAccessoryProtocolService;
import com.zalvavel.smartswitch.utils.API;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.KeyPairGenerator;
import java.security.cert.CertificateFactory;
import java.util.Base64;
import java.util.Calendar;
import java.util.function.Predicate;

import standin.cloud.CloudServer;
import standin.device.DeviceSimulator;
import standin.device.SimulatedDevice;
import standin.watch.Watch;

/** The Gear watch's requests, answered by SamsungAccessoryProtocolService over the watch link. */
public class WatchTest extends AppTest {
    /**
     * Server-side key of the two-switch Kitchen device.
     */
    private static final String KITCHEN = CloudServer.hashString("A4:CF:12:00:00:02");
    /** The certificate the app and its watch app are signed with (a self-signed test certificate). */
    private static final byte[] CERTIFICATE = Base64.getDecoder().decode(
            "MIIBTjCB9aADAgECAggp5SANKgjfpzAKBggqhkjOPQQDAjAbMRkwFwYDVQQDExBTbWFydFN3aXRjaCB0ZXN0MCAXDTI2MTIxODA0MDcwOVoYDzIxMjYxMTI0MDQwNzA5WjAbMRkwFwYDVQQDExBTbWFydFN3aXRjaCB0ZXN0MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEtTPr7hWjpJLOb/oit+0+/ZWzngKpGTh7xqxfgRHp1CMIdeQRa5UZZE6QuSkqvNY2sQM9MIiakNEgksFmus5VmKMhMB8wHQYDVR0OBBYEFGgWTVAc4cV7v2VPm4bfIGOVy7imMAoGCCqGSM49BAMCA0gAMEUCIQCKJdgwmWCaUim0x80/2moo3owb9pP1eDrPdX46OoMvsQIgNzIKCdVPHJ1EXgLEFsbIHu0KIdMRhOkNXpwcPK5MvAw=");
    /**
     * Created anew for each test.
     */
    private SamsungAccessoryProtocolService mService;
    private Watch mWatch;

    @Before
    public void connectWatch() throws Exception {
        // Replaces the package's signatures with just the test certificate.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[] {new Signature(CERTIFICATE)};
        // create() runs the service's onCreate, so it is ready before the watch asks to connect.
        mService = Robolectric.buildService(SamsungAccessoryProtocolService.class).create().get();
        // Encoded public key of the certificate, in the same encoded form as the stranger's
        // generated EC key.
        byte[] key = CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(CERTIFICATE)).getPublicKey().getEncoded();
        // One channel, 304, so getServiceChannelId(0) on the agent gives 304.
        mWatch = new Watch(mService, key, 304);
        // True only if the agent accepted and its socket is connected; a failed authentication
        // leaves no socket.
        assertTrue(mWatch.connect());
    }

    /** Sends a request and returns the first message the watch then gets with that method and matching the test. */
    private JSONObject ask(String request, String method, Predicate<JSONObject> test) throws Exception {
        mWatch.send(304, request);
        return heard(method, test);
    }

    /** The first message the watch gets with that method and matching the test. */
    private JSONObject heard(String method, Predicate<JSONObject> test) {
        // One-element array so the lambda can store its find.
        JSONObject[] answer = new JSONObject[1];
        waitFor("the watch's " + method, () -> {
            try {
                String message;
                // Timeout 0 returns at once with null on an empty queue, leaving waitFor to retry.
                // The loop stops at the first match, so later messages stay queued for the next
                // call, while skipped ones are lost.
                while (answer[0] == null && (message = mWatch.poll(304, 0)) != null) {
                    JSONObject json = new JSONObject(message);
                    if (method.equals(json.getString("method")) && test.test(json)) answer[0] = json;
                }
            } catch (Exception e) {
                // Bad JSON or a message without a method string fails the test here.
                throw new AssertionError(e);
            }
            return answer[0] != null;
        });
        return answer[0];
    }

    private JSONObject ask(String request, String method) throws Exception {
        // Accepts the first message with that method, whatever its body.
        return ask(request, method, json -> true);
    }

    /** The body of a device report or schedule answer, for the device. */
    private static JSONObject body(JSONObject json, String hashedMac) {
        try {
            Object body = json.get("body");
            // The body may come as an object or as a string holding JSON; any other type throws a
            // ClassCastException, which is reported below.
            JSONObject object = body instanceof JSONObject ? (JSONObject) body : new JSONObject((String) body);
            // Null for another device's body, so predicates can skip reports and schedules of the
            // other three devices.
            return hashedMac.equals(object.getString("hashedDeviceMac")) ? object : null;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void withNobodySignedInTheWatchIsToldThereIsNoLogin() throws Exception {
        // The no-login error for a credential request carries no body at all.
        assertFalse(ask("{\"method\":\"get_user_credential\"}", "error_no_user_login_data").has("body"));
        // The device list request gets the same error; ask only waits for it.
        ask("{\"method\":\"request_device_list\"}", "error_no_user_login_data");
    }

    @Test
    public void aWatchAppSignedWithAnotherCertificateIsNotConnectedAndGetsNoCredentials() throws Exception {
        signInToDeviceList();
        // A freshly generated EC key cannot equal the certificate's key.
        Watch stranger = new Watch(mService, KeyPairGenerator.getInstance("EC").generateKeyPair().getPublic().getEncoded(), 304);
        assertFalse(stranger.connect());
        try {
            // SAPeerAgent.send throws IOException when there is no connected socket, which is the
            // expected outcome.
            stranger.send(304, "{\"method\":\"get_user_credential\"}");
            fail("a request went through");
        } catch (IOException expected) {
        }
    }

    @Test
    public void watchGetsCredentialsDevicesSwitchCommandsAndQuickRun() throws Exception {
        signInToDeviceList();
        // The credential is the demo account's username and its password as stored on the server.
        JSONObject credential = ask("{\"method\":\"get_user_credential\"}", "get_user_credential").getJSONObject("body");
        assertEquals("demo", credential.getString("username"));
        assertEquals(CloudServer.getAccount("demo").getString("password"), credential.getString("password"));

        // The list is nested twice: body.devices.devices.
        JSONArray devices = ask("{\"method\":\"request_device_list\"}", "device_list_received")
                .getJSONObject("body").getJSONObject("devices").getJSONArray("devices");
        assertEquals(4, devices.length());
        assertEquals("Kitchen", devices.getJSONObject(1).getString("DeviceName"));

        // Commands for one switch of the two-switch Kitchen leave its other switch as it is.
        SimulatedDevice kitchen = DeviceSimulator.get().getDevice(KITCHEN);
        // A prefix for commands to switch index 0; each use appends the command value and closes
        // the object.
        String command = "{\"method\":\"send_switch_command\",\"hashedDeviceMac\":\"" + KITCHEN + "\",\"type\":\"Pid03\",\"index\":0,\"command\":";
        mWatch.send(304, command + "\"on\"}");
        // Switch state is a bit mask with bit 1 for index 0 and bit 2 for index 1, so 1 means only
        // the first switch is on.
        waitFor("Kitchen's first switch on", () -> kitchen.getSwitches() == 1);
        // The predicate skips schedule answers for other devices; Kitchen has no quick schedule
        // yet.
        assertFalse(ask("{\"method\":\"request_device_schedule\",\"hashedDeviceMac\":\"" + KITCHEN + "\"}", "device_schedule_received",
                json -> body(json, KITCHEN) != null).getJSONObject("body").getBoolean("isQuickScheduleExist"));
        // Quick run of the second switch: on now, off tomorrow at 8:30.
        int tomorrow = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) % 7 + 1;
        // The wait ends at Kitchen's first schedule answer that reports a quick schedule, not at
        // an earlier answer without one.
        JSONObject quickRun = ask("{\"method\":\"send_quick_run_schedule\",\"hashedDeviceMac\":\"" + KITCHEN
                + "\",\"scheduleCommandType\":1,\"deviceType\":\"Pid03\",\"day\":" + tomorrow
                + ",\"hour\":8,\"minute\":30,\"second\":0,\"index\":1,\"command\":\"off\"}", "device_schedule_received",
                json -> body(json, KITCHEN) != null && body(json, KITCHEN).optBoolean("isQuickScheduleExist")).getJSONObject("body");
        // The app reports switch index 1 and command 0 for "off".
        assertEquals(tomorrow + " 8:30 1 0", quickRun.getInt("day") + " " + quickRun.getInt("hour") + ":" + quickRun.getInt("minute")
                + " " + quickRun.getInt("switchIndex") + " " + quickRun.getInt("command"));
        // 3 means both bits set: the quick run turned the second switch on now, and the first is
        // still on.
        assertEquals(3, kitchen.getSwitches());
        SimulatedDevice.Schedule schedule = kitchen.getSchedules().get(0);
        // The device stores the switch as mask 2, the bit for index 1, and 0 as the off command.
        assertEquals(tomorrow + " 8:30 2 0", schedule.day + " " + schedule.hour + ":" + schedule.minute + " " + schedule.switchMask + " " + schedule.command);

        // (state & 3) == 2 waits for a Kitchen report showing the first switch off and the second
        // still on.
        ask(command + "\"off\"}", "device_report_received",
                json -> body(json, KITCHEN) != null && (body(json, KITCHEN).optInt("switchState") & 3) == 2);
        assertEquals(2, kitchen.getSwitches());
    }

    @Test
    public void aPasswordChangedElsewhereIsToldToTheWatch() throws Exception {
        signInToDeviceList();
        ask("{\"method\":\"request_device_list\"}", "device_list_received");
        changePasswordElsewhere();
        // Only waits for the notice; nothing is sent, and messages of other methods read on the
        // way are discarded.
        heard("user_password_changed", json -> true);
    }

    @Test
    public void watchChangesTheAppsProfile() throws Exception {
        // Adds a second profile, id 2002 named Office, before sign-in.
        API.addProfile("localhost", CloudServer.hashString("demo"), "Demo1234", "OfficeWifi", "00:11:22:33:44:66", 2002, "Office", "Europe/London", false);
        signInToDeviceList();
        ask("{\"method\":\"request_device_list\"}", "device_list_received");
        // The change_profile reply names the profile the app switched to.
        assertEquals("Office", ask("{\"method\":\"change_profile\",\"profileId\":2002}", "change_profile").getJSONObject("body").getString("profileName"));
        // The Office profile has no devices: the empty-list text shows and the Desk Lamp does not.
        waitFor("the Office profile's empty list", () -> screenShows(string(R.string.layout_no_device)) && !screenShows("Desk Lamp"));
        // The app also tells the user that the companion app changed the profile.
        assertEquals(string(R.string.profile_changed_by_companion_app), ShadowToast.getTextOfLatestToast());
    }
}
