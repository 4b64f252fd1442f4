/*
 * Checks what the device list's cards show, and what they do, as the devices change. It covers
 * readings and motion, long presses that switch a whole device or one of its switches, a device
 * off the phone's network switched through the server, the over-current shut-off row, and closing
 * the app by the back key or after the network is lost. DeviceSimulator holds each device's state
 * by hashed MAC; the tests change that state or read it back, while the helpers find a card's
 * views by id. Switch states are bit masks, with bit i set when switch i is on.
 */
package com.zalvavel.smartswitch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import org.junit.Test;

import standin.cloud.CloudServer;
import standin.device.DeviceSimulator;
import standin.device.SimulatedDevice;

public class DeviceListTest extends AppTest {
    /**
     * The hashed MACs address devices in DeviceSimulator, while cards are found by their display
     * names.
     */
    private static final String LAMP = CloudServer.hashString("A4:CF:12:00:00:01");
    private static final String KITCHEN = CloudServer.hashString("A4:CF:12:00:00:02");
    private static final String LIVING_ROOM = CloudServer.hashString("A4:CF:12:00:00:03");
    private static final String SENSOR = CloudServer.hashString("A4:CF:12:00:00:04");

    @Test
    public void cardsShowTheReadingsAndMotionTheDevicesReport() {
        signInToDeviceList();
        // Desk Lamp: a 40 W load on 230 V, 50 Hz mains.
        waitFor("the lamp's readings", () -> "40.0 W".equals(shown(card("Desk Lamp"), R.id.device_rms_power_text)));
        View lamp = card("Desk Lamp");
        assertEquals("On", shown(lamp, R.id.device_status_text));
        // 40 W / 230 V = 0.174 A, shown as 0.17 A; the peak is that times √2, 0.246 A, shown as
        // 0.25 A.
        assertEquals("0.17 A", shown(lamp, R.id.device_rms_current_text));
        assertEquals("0.25 A", shown(lamp, R.id.device_peak_current));
        assertEquals("230.0 V", shown(lamp, R.id.device_rms_volt_text));
        assertEquals("50.0 Hz", shown(lamp, R.id.device_line_freq_text));
        String usage = shown(lamp, R.id.device_total_usage_text);
        // Usage must show exactly two decimals followed by kWh.
        assertTrue(usage, usage.matches("\\d+\\.\\d\\d kWh"));
        float kWh = DeviceSimulator.get().getDevice(LAMP).getTotalKiloWattHours();
        // The card rounds to two decimals, so a tolerance of 0.011 covers up to 0.005 of rounding
        // with a little room.
        assertEquals(kWh, Float.parseFloat(usage.split(" ")[0]), 0.011);

        // icon gives the drawable resource the image came from, so it compares directly with
        // R.drawable ids.
        assertEquals(R.drawable.motion_detector_no_motion, icon(card("Hallway Sensor")));
        // Motion 1 and then 0 at the sensor must change the icon both ways.
        DeviceSimulator.get().setMotion(SENSOR, 1);
        waitFor("the sensor to show motion", () -> icon(card("Hallway Sensor")) == R.drawable.motion_detector);
        DeviceSimulator.get().setMotion(SENSOR, 0);
        waitFor("the sensor to show no motion", () -> icon(card("Hallway Sensor")) == R.drawable.motion_detector_no_motion);
    }

    @Test
    public void longPressOnASingleSwitchCardTurnsTheDeviceOffAndOn() {
        signInToDeviceList();
        SimulatedDevice lamp = DeviceSimulator.get().getDevice(LAMP);
        waitFor("the lamp on", () -> "On".equals(shown(card("Desk Lamp"), R.id.device_status_text)));

        // A long press on a single-switch card's container toggles the device: its switches go
        // from 1 to 0.
        card("Desk Lamp").findViewById(R.id.device_view_container).performLongClick();
        waitFor("the lamp off, on the device and the card", () -> lamp.getSwitches() == 0
                && "Off".equals(shown(card("Desk Lamp"), R.id.device_status_text))
                && "0.0 W".equals(shown(card("Desk Lamp"), R.id.device_rms_power_text)));

        // The second long press sets bit 0 again, and the 40 W reading returns.
        card("Desk Lamp").findViewById(R.id.device_view_container).performLongClick();
        waitFor("the lamp on again", () -> lamp.getSwitches() == 1
                && "On".equals(shown(card("Desk Lamp"), R.id.device_status_text))
                && "40.0 W".equals(shown(card("Desk Lamp"), R.id.device_rms_power_text)));
    }

    @Test
    public void longPressOnOneSwitchOfAMultiSwitchKeepsTheOthers() {
        signInToDeviceList();
        SimulatedDevice livingRoom = DeviceSimulator.get().getDevice(LIVING_ROOM);
        // Living Room starts with switches 0 and 2 on (5).
        waitFor("the rows on, off, on", () -> "On Off On".equals(rowStates("Living Room")));

        // Row 0 is switch 0: clearing bit 0 of 5 (binary 101) gives 4 (binary 100), so switch 2
        // stays on.
        row("Living Room", 0).performLongClick();
        waitFor("switch 0 off, the others as they were", () -> livingRoom.getSwitches() == 4
                && "Off Off On".equals(rowStates("Living Room")));
    }

    @Test
    public void anUnreachableDeviceIsShownOfflineAndSwitchedThroughTheServer() {
        // Kitchen starts with switch 0 on (1); off the phone's network, its card has what the server has.
        DeviceSimulator.get().setReachable(KITCHEN, false);
        signInToDeviceList();
        SimulatedDevice kitchen = DeviceSimulator.get().getDevice(KITCHEN);
        String offline = string(R.string.device_offline_message);
        // The offline message can take up to 30 seconds to appear; while offline the power
        // readings are hidden.
        waitFor("the kitchen shown offline", () -> visibleText(card("Kitchen")).contains(offline), 30000);
        assertFalse(card("Kitchen").findViewById(R.id.device_rms_power_container).isShown());

        // Row 1 is switch 1: setting bit 1 turns 1 into 3 and leaves switch 0 as it was.
        row("Kitchen", 1).performLongClick();
        waitFor("switch 1 on through the server, switch 0 as it was", () -> kitchen.getSwitches() == 3);
    }

    @Test
    public void theShutOffRowShowsAfterAnOverCurrentAndHidesWithAReportWithoutIt() {
        CloudServer.markSubscriptionCurrent("demo");
        signInToDeviceList();
        SimulatedDevice kitchen = DeviceSimulator.get().getDevice(KITCHEN);
        // The gauge enables once the kitchen connects; before any over-current event the shut-off
        // row is hidden.
        waitFor("the kitchen's gauge", () -> card("Kitchen").findViewById(R.id.current_gauge_icon).isEnabled());
        assertFalse(card("Kitchen").findViewById(R.id.device_shut_off_time_layout).isShown());

        // The lowest limit (0.5 A), then both switches on: 150 W at 230 V is 0.65 A.
        card("Kitchen").findViewById(R.id.current_gauge_icon).performClick();
        idle();
        ((NumberPicker) dialog().findViewById(R.id.limit_number_picker)).setValue(0);
        tapInDialog(R.id.set_limit_btn);
        waitFor("the kitchen's new limit", () -> kitchen.getCurrentLimit() == 500);
        row("Kitchen", 1).performLongClick();

        // The alert names the device and the limit label from current_limit_str_array, whose entry
        // 0 matches picker index 0.
        String event = string(R.string.warning_current_limit_event_message, "Kitchen",
                app.getResources().getStringArray(R.array.current_limit_str_array)[0]);
        waitFor("the over-current alert", () -> dialogShows(event));
        // The trip has turned every switch off and raised critical event 1 on the device.
        assertEquals(0, kitchen.getSwitches());
        assertEquals(1, kitchen.getCriticalEvent());
        // Dismissing the alert clears the event on the device, after which the card shows the
        // shut-off row.
        tapInDialog(R.id.btn2);
        waitFor("the cleared event", () -> kitchen.getCriticalEvent() == 0);
        waitFor("the shut-off row", () -> card("Kitchen").findViewById(R.id.device_shut_off_time_layout).isShown());

        // Off the phone's network and switched through the server, the kitchen's card takes the
        // server's readings, which carry no shut-off time.
        DeviceSimulator.get().setReachable(KITCHEN, false);
        // switchFromServer routes the switch through the server, so the card's next readings come
        // from there.
        DeviceSimulator.get().switchFromServer(KITCHEN, 1);
        waitFor("the server's readings", () -> !card("Kitchen").findViewById(R.id.device_shut_off_time_layout).isShown());
        assertTrue(card("Kitchen").findViewById(R.id.device_other_info_container).isShown());
    }

    @Test
    public void theBackKeyClosesTheAppAndItsDeviceSession() {
        signInToDeviceList();
        // Sign-in leaves the app in a session with the lamp, which the back key must end.
        assertTrue(DeviceSimulator.get().isInSession(LAMP));
        // Back shows the closing dialog first; the activity finishes after it.
        activity.onBackPressed();
        idle();
        assertTrue(dialogShows(string(R.string.closing_app)));
        waitFor("the activity to finish", () -> activity.isFinishing());
        assertFalse(DeviceSimulator.get().isInSession(LAMP));
    }

    @Test
    public void withTheNetworkLostTheListWarnsOnReturnAndOkClosesTheApp() {
        signInToDeviceList();
        // Above API 24 the app registers no connectivity receiver, and a failed ping check (208 false)
        // changes nothing shown: the list checks the network when it comes back to the front.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // controller drives the activity's lifecycle, so the pause and resume bring the list back
        // to the front, where it checks the network.
        controller.pause().resume();
        waitFor("the connection error", () -> dialogShows(string(R.string.error_wifi_no_network)));
        // btn2 on the connection error closes the app and ends the lamp's session.
        tapInDialog(R.id.btn2);
        waitFor("the activity to finish", () -> activity.isFinishing());
        assertFalse(DeviceSimulator.get().isInSession(LAMP));
    }

    private View row(String name, int index) {
        // A multi-switch card's rows are children of its switch container, so index i is the row
        // of switch i, as the bit tests above rely on.
        return ((ViewGroup) card(name).findViewById(R.id.device_switch_item_container)).getChildAt(index);
    }

    /** The On/Off texts of a multi-switch card's rows, e.g. "On Off On". */
    private String rowStates(String name) {
        ViewGroup rows = card(name).findViewById(R.id.device_switch_item_container);
        StringBuilder states = new StringBuilder();
        for (int i = 0; i < rows.getChildCount(); i++) {
            // A space goes before every state except the first.
            states.append(i > 0 ? " " : "").append(shown(rows.getChildAt(i), R.id.device_status_text));
        }
        return states.toString();
    }

    private static String shown(View card, int id) {
        // Reads the text of the view with this id inside the given card or row.
        return ((TextView) card.findViewById(id)).getText().toString();
    }

    private static int icon(View card) {
        // Robolectric's drawable shadow records the resource id the drawable was created from.
        return shadowOf(((ImageView) card.findViewById(R.id.icon_image)).getDrawable()).getCreatedFromResId();
    }
}
