/*
 * Tests sensor actions end to end: each test opens the Hallway Sensor card's action list, fills
 * the action editor for a target device and taps Add. It then waits for a new sensor report whose
 * single action, flattened by kept(), equals the expected string. Reopening the listed action
 * checks that the editor restores every field, and saving it again must replace the action rather
 * than add a second one.
 */
package com.zalvavel.smartswitch;

import static com.zalvavel.smartswitch.ScheduleTest.top;
import static com.zalvavel.smartswitch.ScheduleTest.topShows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Spinner;

import com.zalvavel.smartswitch.data.DeviceData;
import com.zalvavel.smartswitch.data.SensorActionData;
import com.zalvavel.smartswitch.data.SensorReport;
import com.zalvavel.smartswitch.main.MainActivity;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import standin.cloud.CloudServer;

public class SensorActionTest extends AppTest {
    /**
     * Hashed MACs that identify devices in reports and actions: SENSOR finds the sensor in
     * MainActivity's list, and kept() compares each action's target against LAMP or ROOM.
     */
    private static final String SENSOR = CloudServer.hashString("A4:CF:12:00:00:04");
    private static final String LAMP = CloudServer.hashString("A4:CF:12:00:00:01");
    private static final String ROOM = CloudServer.hashString("A4:CF:12:00:00:03");

    @Test
    public void anActionAddedWithWaitsReachesTheSensorShowsAfterItsReportAndComesBackUnchangedForEdit() {
        signInToDeviceList();
        Dialog editor = openNewAction("Desk Lamp");
        ((Spinner) editor.findViewById(R.id.sensor_trigger_spinner)).setSelection(1);
        ((Spinner) editor.findViewById(R.id.prior_action_spinner)).setSelection(1);
        // Waits go in as hours and minutes and come back as minutes: 0 h 5 min gives 5, and 1 h 30
        // min gives 1 × 60 + 30 = 90, listed as 00:05 and 01:30.
        pickDuration(R.id.prior_wait_text, 0, 5);
        pickDuration(R.id.after_wait_text, 1, 30);
        tapTop(R.id.add_btn);
        // Trigger position 1 is stored as sensorValue 1, listed as Motion detected. Prior position
        // 1 gives 10001 (switch bit 0 on plus its enable bit 16), and the untouched after action
        // gives 10000 (enabled, off).
        assertKept("1 " + LAMP + " 5 10001 90 10000");

        openActionList(1);
        String row = visibleText(top().getWindow().getDecorView());
        assertTrue(row, row.contains("Motion detected\nDesk Lamp\n00:05\nOn\n01:30\nOff"));
        openListedAction();
        assertTrue(topShows("Desk Lamp\nMotion detected\n00:05\n01:30\nOn\nOff"));
        pickDuration(R.id.prior_wait_text, 0, 10);
        tapTop(R.id.add_btn);
        assertKept("1 " + LAMP + " 10 10001 90 10000");
    }

    @Test
    public void aMultiSwitchActionKeepsEveryRow() {
        signInToDeviceList();
        Dialog editor = openNewAction("Living Room");
        // Rows Switch 1-3 follow the layout's two fixed children; all start enabled.
        ViewGroup rows = editor.findViewById(R.id.multi_switch_action);
        ((Spinner) rows.getChildAt(2).findViewById(R.id.prior_action_spinner)).setSelection(1);
        // Unchecking Switch 2 leaves its enable bit clear, so neither of its actions is stored.
        rows.getChildAt(3).findViewById(R.id.enabled_check_box).performClick();
        ((Spinner) rows.getChildAt(4).findViewById(R.id.after_action_spinner)).setSelection(1);
        idle();
        // Worked through: the prior action has Switch 1 on (0x4) and enable bits for Switches 1
        // and 3 (0x40000 + 0x10000), which gives 50004. The after action has only Switch 3 on
        // (0x1), which gives 50001. The sensor value and both waits stay at 0.
        tapTop(R.id.add_btn);
        // Switch 1 is bit 2, switch 3 bit 0; each enable flag sits 16 bits above.
        assertKept("0 " + ROOM + " 0 50004 0 50001");

        openActionList(1);
        assertTrue(topShows("Switch 1 On, Switch 3 Off\n00:00\nSwitch 1 Off, Switch 3 On"));
        openListedAction();
        ViewGroup restored = top().findViewById(R.id.multi_switch_action);
        StringBuilder state = new StringBuilder();
        for (int i = 2; i < restored.getChildCount(); i++) {
            View row = restored.getChildAt(i);
            state.append(((CheckBox) row.findViewById(R.id.enabled_check_box)).isChecked() ? " on:" : " off:")
                    .append(((Spinner) row.findViewById(R.id.prior_action_spinner)).getSelectedItemPosition())
                    .append(((Spinner) row.findViewById(R.id.after_action_spinner)).getSelectedItemPosition());
        }
        // Each row gives its check box state and then its prior and after positions; the disabled
        // Switch 2 comes back with both spinners at 0.
        assertEquals(" on:10 off:00 on:01", state.toString());
    }

    /** From the sensor card: the action list, Add, and the target device picked. */
    private Dialog openNewAction(String target) {
        // Zero actions must be reported first, so each test starts from a sensor with an empty
        // list.
        openActionList(0);
        tapTop(R.id.add_btn);
        waitFor("the action editor", () -> top() != null && top().findViewById(R.id.prior_wait_text) != null);
        Dialog editor = top();
        Spinner devices = editor.findViewById(R.id.device_name_spinner);
        // There is no break, so if two devices share the name the last one is picked; with no
        // match, the spinner keeps its default device.
        for (int i = 0; i < devices.getCount(); i++) {
            if (((DeviceData) devices.getItemAtPosition(i)).getDeviceName().equals(target)) {
                devices.setSelection(i);
            }
        }
        idle();
        return editor;
    }

    /** Opens the sensor's action list once its report carries the given number of actions. */
    private void openActionList(int actions) {
        waitFor("the sensor's report", () -> {
            DeviceData sensor = ((MainActivity) activity).getDeviceFromUserDeviceDataList(SENSOR);
            return sensor.getSensorReport() != null && sensor.getSensorReport().getSensorActionList().size() == actions;
        });
        // A dialog left open by an earlier step is closed first, so that the next top() is the new
        // action list.
        if (top() != null) {
            tapTop(R.id.close_btn);
        }
        View icon = card("Hallway Sensor").findViewById(R.id.action_icon);
        waitFor("the sensor connected", icon::isEnabled);
        icon.performClick();
        waitFor("the action list", () -> topShows(string(R.string.sensor_action)));
    }

    private void openListedAction() {
        ListView list = top().findViewById(R.id.schedule_list);
        list.performItemClick(list.getChildAt(0), 0, 0);
        waitFor("the action editor", () -> topShows(string(R.string.modify)));
    }

    /** Taps a wait and sets the duration picker's hours and minutes, then OK. */
    private void pickDuration(int textId, int hours, int minutes) {
        top().findViewById(textId).performClick();
        idle();
        // The picker is now the top dialog. Its first NumberPicker in tree order is taken as hours
        // and the second as minutes; a picker with fewer than two wheels fails with an
        // IndexOutOfBoundsException.
        AlertDialog picker = (AlertDialog) top();
        List<NumberPicker> wheels = new ArrayList<>();
        collect(picker.getWindow().getDecorView(), wheels);
        wheels.get(0).setValue(hours);
        wheels.get(1).setValue(minutes);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void collect(View view, List<NumberPicker> wheels) {
        if (view instanceof NumberPicker) {
            wheels.add((NumberPicker) view);
        }
        // The search does not descend into a NumberPicker, so its own inner views are not searched
        // and each wheel is listed once.
        for (int i = 0; view instanceof ViewGroup && !(view instanceof NumberPicker) && i < ((ViewGroup) view).getChildCount(); i++) {
            collect(((ViewGroup) view).getChildAt(i), wheels);
        }
    }

    /**
     * Waits until a report of the sensor (a new one: the app adds what it sends to the one it holds)
     * carries this one action back.
     */
    private void assertKept(String expected) {
        // The report held before the save. A match must come from a different report object, so an
        // old report that already matched cannot pass.
        SensorReport held = sensor().getSensorReport();
        try {
            waitFor("the sensor's action", () -> sensor().getSensorReport() != held && expected.equals(kept()));
        } finally {
            // This runs even when the wait fails, so the failure shows the expected and the kept
            // strings side by side instead of only a timeout.
            assertEquals(expected, kept());
        }
    }

    /** "sensorValue target priorWait priorAction afterWait afterAction" of the actions the sensor reports back. */
    private String kept() {
        List<SensorActionData> actions = sensor().getSensorReport().getSensorActionList();
        if (actions.size() != 1) {
            // Anything but exactly one action (none yet, or a duplicate from a second Add) gives a
            // count string that never equals an expected action.
            return actions.size() + " actions";
        }
        SensorActionData a = actions.get(0);
        return a.getSensorValue() + " " + a.getTargetHashedMac() + " " + a.getPriorWaitTime() + " " + Integer.toHexString(a.getPriorAction())
                + " " + a.getAfterWaitTime() + " " + Integer.toHexString(a.getAfterAction());
    }

    private DeviceData sensor() {
        return ((MainActivity) activity).getDeviceFromUserDeviceDataList(SENSOR);
    }

    private void tapTop(int id) {
        top().findViewById(id).performClick();
        idle();
    }
}
