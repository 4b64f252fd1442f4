/*
 * Walks the drawer's add-device flow step by step: the Wi-Fi warning, the profile step, the device
 * step with MAC and serial, then the name step. Helpers build the path up to each step.
 * serverRecord looks up what CloudServer stored for the demo account, so tests can check the
 * server side next to what the list and drawer show.
 */
package com.zalvavel.smartswitch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

import standin.cloud.CloudServer;

public class AddDeviceTest extends AppTest {

    private boolean shown(int id) {
        View view = activity.findViewById(id);
        // isShown also requires every ancestor to be visible, so a view in a hidden step counts as
        // not shown.
        return view != null && view.isShown();
    }

    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** The drawer's add button; the phone is not on Wi-Fi, so its warning comes first. */
    private void openProfileStep() {
        tap(R.id.addDeviceBtn);
        waitFor("the Wi-Fi warning", () -> dialogShows(string(R.string.warning_wifi_internet_message)));
        tapInDialog(R.id.btn2);
        waitFor("the profile step", () -> shown(R.id.apmode_profile_next_btn));
    }

    /** From the drawer's add button to the device step, with the current profile kept. */
    private void openDeviceStep() {
        signInToDeviceList();
        openProfileStep();
        tap(R.id.apmode_profile_next_btn);
        waitFor("the device step", () -> shown(R.id.apmode_device_next_btn));
    }

    /** The server's record of the demo account's device or profile whose key holds that value. */
    private static JSONObject serverRecord(String list, String key, Object value) throws JSONException {
        // The account's JSON holds each list as an object wrapping an array of the same name, for
        // example devices.devices. null comes back when no entry matches.
        JSONArray items = CloudServer.getAccount("demo").getJSONObject(list).getJSONArray(list);
        for (int i = 0; i < items.length(); i++) {
            if (value.equals(items.getJSONObject(i).get(key))) {
                return items.getJSONObject(i);
            }
        }
        return null;
    }

    @Test
    public void aDeviceAddedFromTheDrawerShowsInTheListAndOnTheServer() throws JSONException {
        openDeviceStep();
        type(R.id.apmode_mac_edit, "a4:cf:12:00:00:05");
        type(R.id.apmode_serial_edit, "SW1-000005");
        tap(R.id.apmode_device_next_btn);
        waitFor("the name step", () -> shown(R.id.apmode_add_btn));
        type(R.id.apmode_device_name_edit, "Porch Light");
        tap(R.id.apmode_add_btn);
        waitFor("the new device on the list", () -> deviceList() != null && screenShows("Porch Light") && screenShows("Desk Lamp"));
        // The list's new session holds the added device: its card shows readings, not the offline text.
        waitFor("the new device's readings", () -> visibleText(card("Porch Light")).contains("230.0 V"));
        assertFalse(visibleText(card("Porch Light")).contains(string(R.string.device_offline_message)));
        // The record is found under the hash of the upper-case MAC even though a lower-case MAC
        // was typed, so case is normalised by the time the MAC reaches the server.
        JSONObject device = serverRecord("devices", "Mac", CloudServer.hashString("A4:CF:12:00:00:05"));
        assertEquals("Porch Light", device.getString("DeviceName"));
        // The new device joins the kept profile and takes order 4, after the four devices the demo
        // account already has.
        assertEquals(1001, device.getInt("Profile_Id"));
        assertEquals(4, device.getInt("Order"));
    }

    @Test
    public void aSerialTheServerDoesNotKnowIsRefused() {
        openDeviceStep();
        type(R.id.apmode_mac_edit, "A4:CF:12:00:00:05");
        // The MAC is well formed but the server does not know this serial, so the device step
        // stays open with the error text.
        type(R.id.apmode_serial_edit, "SW1-999999");
        tap(R.id.apmode_device_next_btn);
        waitFor("the refusal", () -> shown(R.id.apmode_error_text) && screenShows(string(R.string.apmode_error_device_not_verified)));
        assertTrue(shown(R.id.apmode_device_next_btn));
    }

    @Test
    public void aNewProfileMadeInTheFirstStepIsOnTheServerAndInTheDrawer() throws JSONException {
        // Only this test grants fine location before launching; the others run without it.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        signInToDeviceList();
        openProfileStep();
        Spinner profiles = activity.findViewById(R.id.apmode_profile_spinner);
        profiles.setSelection(profiles.getCount() - 1); // "create new profile"
        waitFor("the profile name field", () -> shown(R.id.apmode_profile_name_edit));
        type(R.id.apmode_profile_name_edit, "Garage");
        tap(R.id.apmode_profile_next_btn);
        waitFor("the device step", () -> shown(R.id.apmode_device_next_btn));
        JSONObject profile = serverRecord("profiles", "ProfileName", "Garage");
        // A profile made here is not the default; the server stores 0 in Default.
        assertEquals(0, profile.getInt("Default"));
        assertTrue(AppTest.visibleText(activity.findViewById(R.id.nav_list)).contains("Garage"));
    }
}
