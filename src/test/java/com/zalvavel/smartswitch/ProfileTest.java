/*
 * Drives the signed-in app's profile drawer through switching, making default and deleting, and
 * checks the result on screen and in CloudServer's stored account. Each test first adds an
 * "Office" profile holding one lamp through API calls, as a second client of the same account
 * would. It then signs in and waits until the drawer lists both Home and Office. Rows are found by
 * their nav_name text and tapped through the ListView's item-click path. Server state is read back
 * as one "name:default" string, so a single comparison covers both the profiles and which of them
 * is the default.
 */
package com.zalvavel.smartswitch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvavel.smartswitch.utils.API;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import standin.cloud.CloudServer;
import standin.device.DeviceSimulator;

public class ProfileTest extends AppTest {
    /**
     * hashString form of the office lamp's MAC, the same form used to register it and to look it
     * up in DeviceSimulator and in the account's devices JSON.
     */
    private static final String OFFICE_LAMP_MAC = CloudServer.hashString("A4:CF:12:00:00:05");

    /** Another client of the account adds profile 2002 "Office" and claims a made switch into it. */
    private void addOfficeProfileWithLamp() {
        // Both calls use the hashed "demo" user and that account's password, so they land in the
        // account the app later signs into.
        String host = System.getProperty("smartswitch.server.host"), user = CloudServer.hashString("demo");
        // Profile number 2002 recurs in registerDevice, removeProfile and the stored mDNS
        // preference key, so changing it means changing all of them; the SSID and BSSID here match
        // those the mDNS test gives the Wi-Fi shadow.
        API.addProfile(host, user, "Demo1234", "OfficeWifi", "66:77:88:99:aa:bb", 2002, "Office", "Europe/London", false);
        // The lamp is registered under 2002, so only the Office profile lists it.
        API.registerDevice(null, host, user, "Demo1234", OFFICE_LAMP_MAC, "SW1-000005", "Office Lamp", 2002, "Europe/London", 0);
    }

    private ListView navList() {
        return activity.findViewById(R.id.nav_list);
    }

    /** The drawer's row of that profile, or null. */
    private View profileRow(String name) {
        // Runs pending main-looper work first, so the drawer's children reflect the latest adapter
        // data.
        idle();
        // ListView children are only the rows currently laid out, so a profile scrolled out of
        // view would read as absent.
        for (int i = 0; i < navList().getChildCount(); i++) {
            View row = navList().getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.nav_name)).getText().toString())) {
                return row;
            }
        }
        // Returning null lets callers use this both to look a row up and to test for its presence
        // inside waitFor.
        return null;
    }

    private void tapProfile(String name) {
        // The name must already be in the drawer; callers only tap after signInWithOfficeProfile
        // has waited for both rows.
        View row = profileRow(name);
        int position = navList().getPositionForView(row);
        // performItemClick goes through the ListView's item-click listener as a real tap would,
        // with position and item id taken from the adapter.
        navList().performItemClick(row, position, navList().getItemIdAtPosition(position));
        // Lets the work posted by the click run before the caller starts waiting.
        idle();
    }

    /** The server's profiles of the demo account, "name:default" each. */
    private String serverProfiles() throws JSONException {
        // Reads the account JSON straight from CloudServer rather than through the app, so checks
        // see what the server stored.
        JSONArray list = CloudServer.getAccount("demo").getJSONObject("profiles").getJSONArray("profiles");
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < list.length(); i++) {
            JSONObject profile = list.getJSONObject(i);
            // For example, with Home default and Office not, this builds "Home:1 Office:0 "; the
            // order follows the server's array.
            text.append(profile.getString("ProfileName")).append(':').append(profile.getInt("Default")).append(' ');
        }
        // trim drops the trailing space so results compare exactly with strings like "Home:1"; an
        // empty list gives "".
        return text.toString().trim();
    }

    private void signInWithOfficeProfile() {
        // The profile must exist before sign-in so the app's first load already includes it.
        addOfficeProfileWithLamp();
        signInToDeviceList();
        waitFor("both profiles in the drawer", () -> profileRow("Home") != null && profileRow("Office") != null);
    }

    @Test
    public void tappingAnotherProfileShowsItsDevices() {
        signInWithOfficeProfile();
        tapProfile("Office");
        // Home's devices must be gone as well, which shows the list was replaced and not extended.
        waitFor("the office devices", () -> screenShows("Office Lamp") && !screenShows("Desk Lamp") && !screenShows("Kitchen"));
        // A second change while the first one still builds its list is dropped: the user waits for the lamp.
        waitFor("the office lamp connected", () -> DeviceSimulator.get().isInSession(OFFICE_LAMP_MAC));
        assertEquals("Office", ((TextView) activity.findViewById(R.id.profile_name)).getText().toString());
        tapProfile("Home");
        waitFor("the home devices again", () -> screenShows("Desk Lamp") && screenShows("Hallway Sensor") && !screenShows("Office Lamp"));
    }

    @Test
    public void longPressingAProfileMakesItTheDefaultOnTheServer() throws JSONException {
        signInWithOfficeProfile();
        // Home is already the default, so the long press only shows a notice; btn2 dismisses it
        // and the server is left unchanged.
        profileRow("Home").performLongClick();
        waitFor("the already-default dialog", () -> dialogShows(string(R.string.already_default_profile_message)));
        tapInDialog(R.id.btn2);

        profileRow("Office").performLongClick();
        waitFor("the set-default dialog", () -> dialogShows(string(R.string.set_default_profile_message, "Office")));
        tapInDialog(R.id.btn1); // this dialog's btn1 confirms
        // Polls the server because the change travels over the network; the expected string shows
        // the single default moved from Home to Office.
        waitFor("the new default on the server", () -> {
            try {
                return serverProfiles().equals("Home:0 Office:1");
            } catch (JSONException e) {
                // A missing key in the account JSON fails the test as an assertion error.
                throw new AssertionError(e);
            }
        });
        // Making Office the default also switches the shown list to its devices.
        waitFor("the office devices", () -> screenShows("Office Lamp") && !screenShows("Desk Lamp"));
    }

    @Test
    public void deletingAProfileRemovesItOnTheServerAndInTheDrawer() throws JSONException {
        signInWithOfficeProfile();
        // Deleting is started by a long click on the row's delete_btn, not by a tap.
        profileRow("Office").findViewById(R.id.delete_btn).performLongClick();
        waitFor("the delete dialog", () -> dialogShows(string(R.string.delete_profile_message, "Office")));
        tapInDialog(R.id.btn1);
        waitFor("the drawer without the profile", () -> profileRow("Office") == null && profileRow("Home") != null);
        // Home is left as the only profile and is still the default.
        assertEquals("Home:1", serverProfiles());
        // The lamp registered under 2002 is gone from the account too, checked by its hashed MAC
        // appearing nowhere in the devices JSON text.
        assertFalse(CloudServer.getAccount("demo").getJSONObject("devices").toString().contains(OFFICE_LAMP_MAC));
        assertTrue(screenShows("Desk Lamp"));
    }

    @Test
    public void deletingAProfileTheServerNoLongerHasShowsTheError() {
        signInWithOfficeProfile();
        // Another client removes it first.
        API.removeProfile(System.getProperty("smartswitch.server.host"), CloudServer.hashString("demo"), "Demo1234", 2002, "Office");
        profileRow("Office").findViewById(R.id.delete_btn).performLongClick();
        waitFor("the delete dialog", () -> dialogShows(string(R.string.delete_profile_message, "Office")));
        tapInDialog(R.id.btn1);
        waitFor("the delete error", () -> dialogShows(string(R.string.error_unable_to_delete_profile)));
        // A failed delete leaves the row in the drawer.
        assertTrue(profileRow("Office") != null);
    }

    @Test
    public void mdnsOnAProfileChangeFollowsTheBssidStoredForTheWifi() {
        // The phone is on the office Wi-Fi, which the app learned earlier for profile 2002.
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // A connected Wi-Fi NetworkInfo; after the default networks are cleared it becomes the
        // only network and the active one.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(connectivity).clearAllNetworks();
        shadowOf(connectivity).addNetwork(ShadowNetwork.newInstance(1), wifi);
        shadowOf(connectivity).setActiveNetworkInfo(wifi);
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setSSID("OfficeWifi");
        shadowOf(wifiInfo).setBSSID("66:77:88:99:aa:bb");
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(wifiInfo);
        // The key carries the hashed user, and the value maps profile 2002 to SSID and BSSID; the
        // stored BSSID is upper case while the Wi-Fi reports it in lower case. commit writes
        // synchronously, so the value is there before sign-in.
        app.getSharedPreferences("SmartSwitch", 0).edit().putString("userMdnsWifiInfo_" + CloudServer.hashString("demo"),
                "{\"2002\":{\"OfficeWifi\":\"66:77:88:99:AA:BB\"}}").commit();

        signInWithOfficeProfile();
        // The stored map has no entry for the Home profile, and mDNS is off before the switch.
        assertFalse(activity.isMDNSActivated());
        tapProfile("Office");
        waitFor("the office devices", () -> screenShows("Office Lamp") && !screenShows("Desk Lamp"));
        // After switching to 2002 while on its stored Wi-Fi, mDNS is on.
        assertTrue(activity.isMDNSActivated());
    }
}
