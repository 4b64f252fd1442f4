/*
 * Exercises the settings screen and the navigation drawer. Tests sign in, open SettingFragment and
 * tap preference rows by key the way a user would. They check the results both in the app's
 * SharedPreferences and in CloudServer's account data. Drawer state is read only after drawing the
 * screen, because the drawer's slide advances with drawn frames.
 */
package com.zalvavel.smartswitch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.Preference;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import com.zalvavel.smartswitch.main.SettingFragment;

import org.json.JSONException;
import org.junit.Test;

import standin.cloud.CloudServer;
import standin.device.DeviceSimulator;

public class SettingsTest extends AppTest {

    private SettingFragment settings() {
        // Throws ClassCastException while another fragment holds R.id.main, so call it only after
        // openSettings or an equivalent wait.
        return (SettingFragment) activity.getFragmentManager().findFragmentById(R.id.main);
    }

    private void openSettings() {
        signInToDeviceList();
        tap(R.id.settingBtn);
        waitFor("the settings screen", () -> activity.getFragmentManager().findFragmentById(R.id.main) instanceof SettingFragment
                && screenShows(string(R.string.pref_signout)));
    }

    /** A tap on the preference's row of the settings list. */
    private void tapPreference(String key) {
        Preference preference = settings().findPreference(key);
        ListView list = settings().getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            // Matches by identity, since the adapter holds the Preference objects themselves.
            if (list.getItemAtPosition(i) == preference) {
                // ListView keeps children only for rows on screen, so the adapter position becomes
                // a child index by subtracting the first visible position; for example, position 5
                // with row 3 at the top is child 2.
                list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, list.getItemIdAtPosition(i));
                idle();
                return;
            }
        }
        // Reached when the key is not in the list, for instance mdns_preference while the server's
        // log bit is clear.
        throw new AssertionError(key + " is not on the settings screen");
    }

    /** The preference dialog's OK. */
    private void confirm() {
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Depth-first search: it returns the view itself when it matches, otherwise the first match
     * among its children in order, or null if there is none.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private View drawerHandle() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            View child = content.getChildAt(i);
            // String.valueOf turns a missing content description into "null", so views without one
            // fail the comparison instead of throwing.
            if (string(R.string.layout_open_drawer).contentEquals(String.valueOf(child.getContentDescription()))) {
                return child;
            }
        }
        throw new AssertionError("no drawer handle");
    }

    /** Whether the drawer is open, after drawing the screen once as a frame would (so its slide advances). */
    private boolean drawerOpen() {
        View screen = activity.getWindow().getDecorView();
        // Bitmap.createBitmap throws on a zero width or height, so this needs the window already
        // laid out.
        screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
        return ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).isDrawerOpen(Gravity.START);
    }

    @Test
    public void theHandleAndTheToolbarButtonOpenAndCloseTheDrawer() {
        signInToDeviceList();
        assertFalse(drawerOpen());
        assertEquals(View.VISIBLE, drawerHandle().getVisibility());
        drawerHandle().performClick();
        waitFor("the drawer opened by the handle", this::drawerOpen);
        // The first ImageButton under the toolbar is taken as its navigation button, which toggles
        // the drawer.
        ImageButton navigation = find(activity.<Toolbar>findViewById(R.id.toolbar), ImageButton.class);
        navigation.performClick();
        waitFor("the drawer closed by the toolbar", () -> !drawerOpen());
        navigation.performClick();
        waitFor("the drawer opened by the toolbar", this::drawerOpen);
    }

    @Test
    public void confirmedSignOutShowsTheSignInScreen() throws JSONException {
        openSettings();
        tapPreference("signout_preference");
        waitFor("the sign-out question", () -> dialogShows(string(R.string.pref_signout_message)));
        confirm();
        waitFor("the sign-in screen", () -> activity.findViewById(R.id.request_signin_btn) != null);
        // Sign-out must also clear the token on the server, not only return to the sign-in screen.
        assertTrue(CloudServer.getAccount("demo").isNull("token"));
    }

    @Test
    public void changePasswordSendsTheVerificationMail() throws JSONException {
        openSettings();
        tapPreference("change_passward_preference");
        waitFor("the change-password question", () -> dialogShows(string(R.string.pref_change_password_message)));
        confirm();
        waitFor("the verification dialog", () -> dialogShows(string(R.string.email_verification_message_2, "demo@example.com")));
        // The account must hold exactly one pending verification, of the password-change kind.
        assertEquals("[\"password_change\"]", CloudServer.getAccount("demo").getJSONArray("pending").toString());
    }

    @Test
    public void changeEmailRefusesABadAddressAndSendsTheMailToTheNewOne() throws JSONException {
        openSettings();
        tapPreference("change_email_preference");
        waitFor("the new-address dialog", () -> dialogShows(string(R.string.pref_change_email_message)));
        find(dialog().getWindow().getDecorView(), EditText.class).setText("not-an-address");
        confirm();
        // The bad address is refused with the invalid-address error; the next OK closes that error
        // before the second try.
        waitFor("the invalid address error", () -> dialogShows(string(R.string.invalid_email_form)));
        confirm();

        tapPreference("change_email_preference");
        waitFor("the new-address dialog", () -> dialogShows(string(R.string.pref_change_email_message)));
        find(dialog().getWindow().getDecorView(), EditText.class).setText("new@example.com");
        confirm();
        waitFor("the verification dialog", () -> dialogShows(string(R.string.email_verification_message_2, "new@example.com")));
        // Confirming the pending email change is what moves the account to the new address.
        assertEquals(CloudServer.EMAIL_CHANGE, CloudServer.confirmPendingVerification("demo"));
        assertEquals("new@example.com", CloudServer.getAccount("demo").getString("email"));
    }

    @Test
    public void turningTheHandleOffHidesItAndMdnsIsNotOfferedWithoutTheServersLogBit() {
        signInToDeviceList();
        assertEquals(View.VISIBLE, drawerHandle().getVisibility());
        tap(R.id.settingBtn);
        waitFor("the settings screen", () -> screenShows(string(R.string.pref_signout)));
        // The stand-in's "log" value is 0, so bit 0x2000 is clear: the list (below the screen's fold) has no mDNS row.
        ListView list = settings().getView().findViewById(android.R.id.list);
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getCount(); i++) {
            // Rows are compared through each item's toString, so both titles must appear in that
            // text.
            rows.append(list.getItemAtPosition(i)).append('\n');
        }
        assertTrue(rows.toString().contains(string(R.string.pref_drawer_handle)));
        assertFalse(rows.toString().contains(string(R.string.pref_mdns)));
        // Turns the handle off. The toolbar button then leads back to the device list, where the
        // handle must be gone and the setting stored as false.
        tapPreference("drawer_handle_preference");
        find(activity.<Toolbar>findViewById(R.id.toolbar), ImageButton.class).performClick();
        waitFor("the device list", () -> deviceList() != null);
        assertEquals(View.GONE, drawerHandle().getVisibility());
        assertFalse(app.getSharedPreferences("SmartSwitch", 0).getBoolean("drawer_handle_visibility", true));
    }

    @Test
    public void withTheServersLogBitTheMdnsSettingIsOfferedAndTurnsMdnsOff() {
        // Set before sign-in, so the app sees bit 0x2000 when it builds the settings list.
        CloudServer.setLogLevel("demo", 0x2000);
        openSettings();
        assertTrue(settings().findPreference("mdns_preference") != null);
        assertTrue(activity.isMDNSActivated());
        tapPreference("mdns_preference");
        // A single tap turns mDNS off both in the stored setting and in the running activity.
        assertFalse(app.getSharedPreferences("SmartSwitch", 0).getBoolean("mdns_mode", true));
        assertFalse(activity.isMDNSActivated());
    }

    @Test
    public void aDeviceThatStopsAnsweringShowsTheDisconnectedErrorOnSettings() {
        openSettings();
        // The Desk Lamp stops answering while the settings screen is showing, and the error dialog
        // must still appear there.
        DeviceSimulator.get().setReachable(CloudServer.hashString("A4:CF:12:00:00:01"), false);
        waitFor("the disconnected error", () -> dialogShows(string(R.string.device_disconnected)));
    }
}
