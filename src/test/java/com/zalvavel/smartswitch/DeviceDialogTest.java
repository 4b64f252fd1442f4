/*
 * Drives each dialog that opens from a device card and checks that the chosen setting reaches the
 * DeviceSimulator device, the CloudServer demo account or the app's database, and shows again when
 * the dialog reopens. Every test starts with signInToDeviceList from AppTest. Card buttons are
 * tapped through press, which waits for the button to become enabled and then for a dialog to
 * open. The helpers at the end find the shown dialog's picker, the simulated device by its hashed
 * MAC, and the device's entry in the account's JSON.
 */
package com.zalvavel.smartswitch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.NumberPicker;
import android.widget.Switch;
import android.widget.TextView;

import com.zalvavel.smartswitch.data.DeviceData;
import com.zalvavel.smartswitch.utils.DbMgr;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import standin.cloud.CloudServer;
import standin.device.DeviceSimulator;
import standin.device.SimulatedDevice;

/** The device card's dialogs: info, current limit, push, voice control, LED, order, delete, rename, firmware. */
public class DeviceDialogTest extends AppTest {
    /**
     * serverDevice compares this hashed MAC with each entry's Mac field, and device looks it up in
     * DeviceSimulator, so one value reaches both sides.
     */
    private static final String LAMP = CloudServer.hashString("A4:CF:12:00:00:01");
    private static final String KITCHEN = CloudServer.hashString("A4:CF:12:00:00:02");

    @Test
    public void infoDialogShowsTheDevicesFirmwareModelAndConnection() {
        CloudServer.setLogLevel("demo", 0x2000); // the server's debug bit shows the connection type
        signInToDeviceList();
        press(card("Desk Lamp"), R.id.info_icon);
        // Waiting for the firmware text first ensures the dialog holds the device's data before
        // the other texts are checked together; on failure the message prints the whole screen.
        waitFor("the info dialog", () -> dialogShows("FW v3.1"));
        assertTrue(screenText(), dialogShows("Desk Lamp") && dialogShows(string(R.string.single_switch_model))
                && dialogShows(string(R.string.master_indicator, 1)) && dialogShows("Stun - Host"));
    }

    @Test
    public void currentLimitReachesTheDeviceAndHighLimitsAskFirst() {
        signInToDeviceList();
        View lamp = card("Desk Lamp");
        press(lamp, R.id.current_gauge_icon);
        // The picker index counts 0.5 A steps from 0.5 A: index 19 is 0.5 + 19 × 0.5 = 10.0 A,
        // index 2 is 1.5 A, and index 21 is 11.0 A.
        assertEquals(19, picker(R.id.limit_number_picker).getValue()); // the reported 10.0 A
        picker(R.id.limit_number_picker).setValue(2);
        tapInDialog(R.id.set_limit_btn);
        // The device and the app's own copy of its report must both hold 1500 mA, which is why the
        // picker reopens at index 2 below.
        waitFor("the device's 1.5 A", () -> device(LAMP).getCurrentLimit() == 1500
                && activity.getDeviceFromUserDeviceDataList(LAMP).getDeviceReport().getDeviceCurrentLimit() == 1500);

        press(lamp, R.id.current_gauge_icon);
        assertEquals(2, picker(R.id.limit_number_picker).getValue());
        picker(R.id.limit_number_picker).setValue(21);
        tapInDialog(R.id.set_limit_btn);
        // Index 21 is 11.0 A, above 10 A, so the set button shows a warning instead of sending.
        assertTrue(dialogShows(string(R.string.warning_current_limit_over_10_amphere)));
        tapInDialog(R.id.btn2); // cancel goes back to the picker, nothing sent
        picker(R.id.limit_number_picker).setValue(21);
        tapInDialog(R.id.set_limit_btn);
        // Pressing set again only reopens the warning; the device keeps 1.5 A until btn1 confirms.
        assertEquals(1500, device(LAMP).getCurrentLimit());
        tapInDialog(R.id.btn1);
        waitFor("the device's 11.0 A", () -> device(LAMP).getCurrentLimit() == 11000);
    }

    @Test
    public void pushNotificationSettingReachesTheServer() throws Exception {
        signInToDeviceList();
        press(card("Desk Lamp"), R.id.notification_icon);
        Switch push = (Switch) dialog().findViewById(R.id.notification_control_switch);
        assertTrue(push.isChecked());
        // The click toggles the switch, and its text changes to the disabled label at once, before
        // anything is sent.
        push.performClick();
        assertEquals(string(R.string.disabled), push.getText().toString());
        tapInDialog(R.id.set_notification_btn);
        // The server's device entry holds the push setting under PS, and it reads 0 once push is
        // off.
        waitFor("the server's push off", () -> serverDevice(LAMP).optInt("PS") == 0);
        // The card button is pressed again only after the progress dialog has gone, so the dialog
        // found next is the reopened push dialog.
        waitFor("the progress to end", () -> dialog() == null);
        press(card("Desk Lamp"), R.id.notification_icon);
        assertFalse(((Switch) dialog().findViewById(R.id.notification_control_switch)).isChecked());
    }

    @Test
    public void voiceControlSettingIsEncodedForTheServer() throws Exception {
        signInToDeviceList();
        // Row value - 1 holds the Alexa and Google Assistant states for that round: Alexa only,
        // Google only, both, then none.
        boolean[][] settings = {{true, false}, {false, true}, {true, true}, {false, false}};
        for (int value = 1; value <= 4; value++) {
            boolean[] s = settings[value - 1];
            press(card("Kitchen"), R.id.voice_control_icon);
            ((Switch) dialog().findViewById(R.id.alexa_switch)).setChecked(s[0]);
            ((Switch) dialog().findViewById(R.id.google_assistant_switch)).setChecked(s[1]);
            tapInDialog(R.id.set_remote_control_btn);
            // The loop value is itself the server's code for the first three rounds and wraps from
            // 4 to 0 for the last.
            int expected = value % 4; // Alexa 1, Google 2, both 3, none 0
            waitFor("remote control " + expected, () -> serverDevice(KITCHEN).optInt("RemoteControl") == expected);
            // Each round waits for the progress dialog to close, so the next press opens a fresh
            // voice control dialog.
            waitFor("the progress to end", () -> dialog() == null);
        }
    }

    @Test
    public void ledBrightnessLevelReachesTheDevice() {
        signInToDeviceList();
        press(card("Desk Lamp"), R.id.led_brightness_icon);
        // The brightness picker index is the level minus one: reported level 3 shows as 2, and
        // index 4 sends level 5.
        assertEquals(2, picker(R.id.brightness_number_picker).getValue()); // the reported level 3
        picker(R.id.brightness_number_picker).setValue(4);
        tapInDialog(R.id.set_brightness_btn);
        waitFor("the device's level 5", () -> device(LAMP).getBrightness() == 5);
        press(card("Desk Lamp"), R.id.led_brightness_icon);
        assertEquals(4, picker(R.id.brightness_number_picker).getValue());
    }

    @Test
    public void reorderedDevicesAreSavedOnTheServerAndShown() throws Exception {
        signInToDeviceList();
        // The order button first shows a help dialog; dismissing it with btn2 leads on to the
        // order dialog with its list.
        tap(R.id.changeDevicePositionBtn);
        waitFor("the order help", () -> dialogShows(string(R.string.change_device_order_help)));
        tapInDialog(R.id.btn2);
        // Other dialogs may be on record, so the order dialog is taken as the showing one that
        // contains the list.
        Dialog order = shownDialogWith(R.id.deviceViewContainer);
        RecyclerView list = order.findViewById(R.id.deviceViewContainer);
        // drag computes its touch points from row positions, so it needs all four rows laid out
        // with a height.
        waitFor("the rows", () -> list.getChildCount() == 4 && list.getChildAt(0).getHeight() > 0);
        drag(list, list.getChildAt(0), list.getChildAt(1));
        // The list text must start with Kitchen and then Desk Lamp, each followed by a line break.
        waitFor("the dragged order", () -> visibleText(list).startsWith("Kitchen\nDesk Lamp\n"));
        order.findViewById(R.id.okBtn).performClick();
        // The server's Order field is zero-based: Kitchen at 0, Desk Lamp at 1.
        waitFor("the server's order", () -> serverDevice(KITCHEN).optInt("Order") == 0 && serverDevice(LAMP).optInt("Order") == 1);
        // Requiring indexOf >= 0 rules out a missing Kitchen, whose -1 would otherwise pass the
        // comparison.
        waitFor("the list in the new order", () -> screenText().indexOf("Kitchen") >= 0
                && screenText().indexOf("Kitchen") < screenText().indexOf("Desk Lamp"));
    }

    @Test
    public void deletedDeviceIsReleasedAndLeavesTheListAndDatabase() throws Exception {
        signInToDeviceList();
        // The delete button acts on a long click, not on a click.
        card("Desk Lamp").findViewById(R.id.delete_btn).performLongClick();
        idle();
        assertTrue(dialogShows(string(R.string.delete_device_message, "Desk Lamp")));
        tapInDialog(R.id.btn1);
        waitFor("the card to go", () -> !screenShows("Desk Lamp"));
        // serverDevice returns null once the demo account no longer lists the hashed MAC.
        assertTrue(serverDevice(LAMP) == null);
        int user = activity.getCurrentUser().getId();
        // No row in this user's device list in the app's database may still carry the lamp's
        // hashed MAC.
        for (DeviceData d : DbMgr.getInstance(activity).getDeviceList(user, 1001)) {
            assertFalse(d.getHashedMac().equals(LAMP));
        }
        // Only the deleted card goes; the other device stays.
        assertTrue(screenShows("Kitchen"));
    }

    @Test
    public void renameRulesShowTheirDialogsAndAValidNameReachesServerAndCard() throws Exception {
        signInToDeviceList();
        press(card("Desk Lamp"), R.id.voice_control_icon); // voice control forbids camel case and digits
        ((Switch) dialog().findViewById(R.id.alexa_switch)).setChecked(true);
        tapInDialog(R.id.set_remote_control_btn);
        waitFor("Alexa on", () -> serverDevice(LAMP).optInt("RemoteControl") == 1 && dialog() == null);

        // Tapping the name text opens the rename dialog.
        card("Desk Lamp").findViewById(R.id.device_name_text).performClick();
        idle();
        Dialog rename = dialog();
        TextView name = rename.findViewById(R.id.device_name_edit_text);
        // Each pair is a refused name and the error it must show: empty, more than three words, a
        // name already taken, camel case, and a digit. "kitchen" differs from the existing Kitchen
        // only in case and is still refused as taken.
        String[][] refused = {{"", string(R.string.error_device_name_empty)},
                {"Big Desk Lamp Light", string(R.string.error_device_name_cannot_be_more_than_3)},
                {"kitchen", string(R.string.error_device_name_already_exist, "kitchen")},
                {"deskLamp", string(R.string.error_device_name_cannot_be_camel_case_or_include_number)},
                {"Lamp 2", string(R.string.error_device_name_cannot_be_camel_case_or_include_number)}};
        for (String[] r : refused) {
            name.setText(r[0]);
            rename.findViewById(R.id.ok_btn).performClick();
            idle();
            assertTrue(r[0] + ": " + screenText(), dialogShows(r[1]));
            // btn2 closes only the error dialog; the rename dialog stays open for the next try.
            tapInDialog(R.id.btn2);
            assertTrue(rename.isShowing());
        }
        // Two capitalised words without digits pass every rule above.
        name.setText("Office Lamp");
        rename.findViewById(R.id.ok_btn).performClick();
        waitFor("the new name", () -> "Office Lamp".equals(serverDevice(LAMP).optString("DeviceName")) && screenShows("Office Lamp"));
        // The old name must be gone from the screen, not only replaced on the card.
        assertFalse(screenShows("Desk Lamp"));
    }

    @Test
    public void firmwareUpdateIsOfferedForAnOlderDeviceAndSent() {
        CloudServer.markSubscriptionCurrent("demo"); // a restart with an expired one stops at its dialog
        signInToDeviceList();
        reopenApp(); // the catalogue is read as the app starts with a signed-in user
        View lamp = card("Desk Lamp");
        // The icon turns visible once the app has found firmware newer than the lamp's reported
        // 3.1.
        waitFor("the update icon", () -> lamp.findViewById(R.id.update_firmware_icon).getVisibility() == View.VISIBLE);
        lamp.findViewById(R.id.update_firmware_icon).performClick();
        idle();
        assertTrue(dialogShows(string(R.string.update_firmware_content, "Desk Lamp")));
        tapInDialog(R.id.btn1);
        // The update runs on the simulated device, so the wait allows up to 30 seconds.
        waitFor("the device's 3.2", () -> "3.2".equals(device(LAMP).getFirmware()), 30000);
        // A fresh start reads the device again, so the card and the info dialog take the new 3.2.
        reopenApp();
        View updated = card("Desk Lamp");
        press(updated, R.id.info_icon);
        waitFor("FW v3.2", () -> dialogShows("FW v3.2"));
        // Once the device is current the icon is INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, updated.findViewById(R.id.update_firmware_icon).getVisibility());
    }

    private void reopenApp() {
        relaunch();
        // The Hallway Sensor card showing is taken as the whole list having loaded after the
        // restart, with up to 40 seconds allowed.
        waitFor("the device list", () -> deviceList() != null && screenShows("Hallway Sensor"), 40000);
    }

    /** Drags a row of the order list onto the next one as a finger does: hold, then move down. */
    private void drag(RecyclerView list, View from, View to) {
        long t = SystemClock.uptimeMillis();
        // The finger starts at the middle of the dragged row and ends three quarters down the next
        // row, past that row's middle, so the two rows swap.
        float x = from.getWidth() / 2f, y = from.getTop() + from.getHeight() / 2f;
        float toY = to.getTop() + to.getHeight() * 0.75f;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Holding past the tap timeout plus the long-press timeout, with 50 ms to spare, makes the
        // touch a long press, which starts the drag.
        long held = t + ViewConfiguration.getTapTimeout() + ViewConfiguration.getLongPressTimeout() + 50;
        waitFor("a long press", () -> SystemClock.uptimeMillis() > held);
        // Four moves of a quarter of the distance each, with idle after every move, let the list
        // follow step by step; at i = 4 the point is exactly toY.
        for (int i = 1; i <= 4; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y + (toY - y) * i / 4, 0));
            idle();
        }
        // Lifting at the target drops the row there.
        list.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, toY, 0));
    }

    /** Taps a card's button once the device has connected and enabled it; waits for its dialog. */
    private void press(View card, int id) {
        View button = card.findViewById(id);
        // Card buttons stay disabled until the device has connected, so a click any earlier would
        // do nothing.
        waitFor("an enabled button", button::isEnabled);
        button.performClick();
        waitFor("the dialog", () -> dialog() != null);
    }

    private static Dialog shownDialogWith(int id) {
        // Robolectric keeps every dialog that was shown; the first one still showing that contains
        // the view wins, and null means none does.
        for (Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d.findViewById(id) != null) {
                return d;
            }
        }
        return null;
    }

    private NumberPicker picker(int id) {
        return dialog().findViewById(id);
    }

    private static SimulatedDevice device(String hashedMac) {
        // This is the simulated device's own state, read directly by the assertions.
        return DeviceSimulator.get().getDevice(hashedMac);
    }

    /** The device as the server gives it to the demo account, null when the account no longer owns it. */
    private static JSONObject serverDevice(String hashedMac) {
        try {
            // The demo account's JSON nests the list as devices.devices, and each entry's Mac
            // holds the hashed MAC.
            JSONArray devices = CloudServer.getAccount("demo").getJSONObject("devices").getJSONArray("devices");
            for (int i = 0; i < devices.length(); i++) {
                if (devices.getJSONObject(i).getString("Mac").equals(hashedMac)) {
                    return devices.getJSONObject(i);
                }
            }
            return null;
        } catch (org.json.JSONException e) {
            // A JSONException becomes an unchecked AssertionError, so the method can be called
            // inside waitFor lambdas without a throws clause.
            throw new AssertionError(e);
        }
    }
}
