/*
 * Drives the schedule dialogs of the signed-in app and checks what DeviceSimulator's devices keep.
 * Helpers open a card's schedule list, fill in the editor and pick times with TimePickerDialog.
 * top() finds the newest dialog still showing, so taps always hit the one in front. kept() turns a
 * device's stored entries into a sorted "day hh:mm on|off mask" string, and assertKept polls until
 * it matches. Days are Calendar.DAY_OF_WEEK values in ZONE, so the expected days follow the date
 * the tests run on.
 */
package com.zalvavel.smartswitch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.zalvavel.smartswitch.data.DeviceData;
import com.zalvavel.smartswitch.utils.Utils;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

import standin.cloud.CloudServer;
import standin.device.DeviceSimulator;
import standin.device.SimulatedDevice;

public class ScheduleTest extends AppTest {
    private static final String LAMP = CloudServer.hashString("A4:CF:12:00:00:01");
    /**
     * The Kitchen device has several switch rows; its schedules are opened by row 0 and row 1.
     */
    private static final String KITCHEN = CloudServer.hashString("A4:CF:12:00:00:02");
    /**
     * Expected days and times are computed in this zone.
     */
    private static final TimeZone ZONE = TimeZone.getTimeZone("Europe/London");

    @Test
    public void aScheduleAddedOnACardReachesTheDeviceAndShowsInTheListAndOnTheCard() {
        signInToDeviceList();
        // Tomorrow's day number: Saturday 7 gives 1 (Sunday), Tuesday 3 gives 4.
        int day = today() % 7 + 1;
        openScheduleList("Desk Lamp", -1);
        addSchedule("Morning", day, 8, 9, true);
        waitFor("the list with the new schedule", () -> topShows(string(R.string.schedule_list)) && topShows("Morning"));
        // The single-switch lamp uses mask 1; with day 4 the expected text is "4 08:00 on 1, 4
        // 09:00 off 1".
        assertKept(LAMP, day + " 08:00 on 1, " + day + " 09:00 off 1");
        // The card's text comes from the list the device reads back.
        waitFor("the upcoming schedule on the card", () -> visibleText(card("Desk Lamp"))
                .contains(string(R.string.upcoming_schedule_2, "On", dayName(day), 8, 0, "AM")));
    }

    @Test
    public void aScheduleCanBeEditedSwitchedOffAndOnAndDeleted() {
        signInToDeviceList();
        int day = today() % 7 + 1;
        openScheduleList("Desk Lamp", -1);
        addSchedule("Evening", day, 18, 19, true);
        waitFor("the list with the new schedule", () -> topShows("Evening"));
        ListView list = top().findViewById(R.id.schedule_list);
        list.performItemClick(list.getChildAt(0), 0, 0);
        waitFor("the editor", () -> topShows(string(R.string.modify)));
        // Visible text is joined with newlines in layout order: name, start time, AM/PM, action,
        // day, then the same for the end.
        assertTrue(topShows("Evening\n6:00\nPM\nOn\n" + dayName(day) + "\n7:00\nPM\nOff\n" + dayName(day)));
        pickTime(R.id.end_time_text, 20);
        tapTop(R.id.add_btn);
        waitFor("the list again", () -> topShows(string(R.string.schedule_list)) && topShows("Evening"));
        assertKept(LAMP, day + " 18:00 on 1, " + day + " 20:00 off 1");

        CheckBox active = ((ListView) top().findViewById(R.id.schedule_list)).getChildAt(0).findViewById(R.id.activate_checkbox);
        // Unchecking deactivates the schedule, so the device keeps nothing; checking again sends
        // both entries once more.
        active.performClick();
        idle();
        assertFalse(active.isChecked());
        assertKept(LAMP, "");
        active.performClick();
        idle();
        assertKept(LAMP, day + " 18:00 on 1, " + day + " 20:00 off 1");

        ((View) active.getParent()).findViewById(R.id.delete_btn).performClick();
        idle();
        tapTop(R.id.btn1);
        assertTrue(topShows(string(R.string.schedule_list)) && !topShows("Evening"));
        assertKept(LAMP, "");
    }

    @Test
    public void aScheduleKeptByTheDeviceIsReadBackAndATimePastMidnightShowsOnTheNextDay() {
        // A voice command's schedule whose time, in the profile's zone, lies past today's end (24:30).
        int today = today();
        // Entries are put on the device before sign-in, so the app must read them back. Hour 24
        // lies past today's end; the entry whose last argument is 1 shows as Turn On, the one with
        // 0 as Turn Off.
        SimulatedDevice lamp = DeviceSimulator.get().getDevice(LAMP);
        lamp.addVoiceCommandSchedule(0x85, 2, today, 24, 30, 0, 1);
        lamp.addVoiceCommandSchedule(0x05, 2, today, 24, 45, 0, 0);
        signInToDeviceList();
        // 24:30 today rolls over to 0:30 the next day, for example Saturday 7 to Sunday 1.
        String tomorrow = dayName(today % 7 + 1);
        waitFor("the upcoming schedule on the card", () -> visibleText(card("Desk Lamp"))
                .contains(string(R.string.upcoming_schedule_2, "On", tomorrow, 12, 30, "AM")));
        openScheduleList("Desk Lamp", -1);
        assertTrue(topShows("Remote Control Schedule\nTurn On\n" + tomorrow + " 12:30 AM\nTurn Off\n" + tomorrow + " 12:45 AM"));
        ListView list = top().findViewById(R.id.schedule_list);
        list.performItemClick(list.getChildAt(0), 0, 0);
        // Voice-command schedules open a note instead of the editor.
        waitFor("the note", () -> topShows(string(R.string.error_cannot_modify_scheduled_by_voice_command)));
    }

    @Test
    public void schedulesOfTwoSwitchesAtOneTimeAreSentAgainMergedWhenTheDeviceLostThem() {
        CloudServer.markSubscriptionCurrent("demo");
        signInToDeviceList();
        int day = today() % 7 + 1;
        // Row 0 gets mask 1 and switches on at 7 and off at 8; row 1 gets mask 2 and, with startOn
        // false, switches off at 7 and on at 8.
        openScheduleList("Kitchen", 0);
        addSchedule("Lights", day, 7, 8, true);
        waitFor("the list", () -> topShows("Lights"));
        tapTop(R.id.close_btn);
        openScheduleList("Kitchen", 1);
        addSchedule("Fan", day, 7, 8, false);
        waitFor("the list", () -> topShows("Fan"));
        tapTop(R.id.close_btn);

        // The devices lose what they kept; the app's next start sends its schedules again in one
        // list, where entries of one day and time share an entry with a bit per switch.
        DeviceSimulator.get().reset();
        relaunch();
        // Sorted as text, "off" comes before "on" at the same time, which gives this order.
        String both = day + " 07:00 off 2, " + day + " 07:00 on 1, " + day + " 08:00 off 1, " + day + " 08:00 on 2";
        // A longer limit is passed here, since a relaunch and the resend come first.
        waitFor("the schedules on the device again", () -> kept(KITCHEN).equals(both), 40000);
        assertEquals(2, DeviceSimulator.get().getDevice(KITCHEN).getScheduleEntriesReceived());
    }

    @Test
    public void aQuickRunSetOnTheArcRunsOnTheDeviceAndLocksTheArc() {
        // The lamp starts off, so a later getSwitches() of 1 shows the quick run turned it on.
        DeviceSimulator.get().switchFromServer(LAMP, 0);
        // A schedule the device keeps, two days on: Start at 0:00 leaves it.
        SimulatedDevice lamp = DeviceSimulator.get().getDevice(LAMP);
        // (today+1)%7+1 is two days on: Friday 6 gives Sunday 1, Saturday 7 gives Monday 2.
        lamp.addVoiceCommandSchedule(0x85, 2, (today() + 1) % 7 + 1, 12, 0, 0, 1);
        lamp.addVoiceCommandSchedule(0x05, 2, (today() + 1) % 7 + 1, 13, 0, 0, 0);
        signInToDeviceList();
        openScheduleList("Desk Lamp", -1);
        tapTop(R.id.quick_run_btn);
        waitFor("the quick run", () -> top() != null && top().findViewById(R.id.seekArc) != null);
        tapTop(R.id.startBtn);
        // A touch at the bottom of the ring: half of the arc's two hours' scale, 37 minutes.
        View arc = top().findViewById(R.id.seekArc);
        // The horizontal centre, 22 pixels above the bottom padding edge, on the lower part of the
        // ring.
        float x = arc.getWidth() / 2f, y = arc.getHeight() - arc.getPaddingBottom() - 22;
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same point, 50 ms apart, make a tap.
        arc.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        arc.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        assertTrue(topShows("0\n37"));
        // The expected end is taken right after the arc is set, so it may differ from the app's by
        // up to a minute.
        Calendar end = Calendar.getInstance(ZONE);
        end.add(Calendar.MINUTE, 37);
        tapTop(R.id.startBtn);

        // Waits for a third entry beside the two voice-command ones, and for the lamp to be on.
        waitFor("the quick run on the device", () -> lamp.getSchedules().size() > 2 && lamp.getSwitches() == 1);
        List<SimulatedDevice.Schedule> kept = lamp.getSchedules();
        assertEquals(3, kept.size());
        SimulatedDevice.Schedule off = kept.get(2);
        assertEquals(101, off.uniqueNumber);
        assertEquals(0, off.command);
        // The difference in minutes across days: an off entry on day 3 at 14:37 against an end on
        // day 3 at 14:36 gives 1.
        int minutes = ((off.day - end.get(Calendar.DAY_OF_WEEK)) * 24 + off.hour - end.get(Calendar.HOUR_OF_DAY)) * 60
                + off.minute - end.get(Calendar.MINUTE);
        // A wrap from Saturday to Sunday gives nearly a week: off on day 1 at 0:00 against an end
        // on day 7 at 23:59 gives -10079, which is 7*24*60-1.
        assertTrue("ends " + minutes + " min off", Math.abs(minutes) <= 1 || Math.abs(minutes) >= 7 * 24 * 60 - 1);
        waitFor("the end on the card", () -> visibleText(card("Desk Lamp")).contains(string(R.string.upcoming_schedule_2,
                "Off", dayName(off.day), off.hour % 12 == 0 ? 12 : off.hour % 12, off.minute, off.hour < 12 ? "AM" : "PM")));

        // Reopened an hour before the end, at the start of the end's minute, which is then not past
        // the current one: 0 h 59 min are left within that minute, or 1 h 00 min from the day before.
        Calendar hourBefore = Calendar.getInstance(ZONE);
        // The weekday is set within the calendar's current week; subtracting the hour may then
        // move it to the day before.
        hourBefore.set(Calendar.DAY_OF_WEEK, off.day);
        hourBefore.set(Calendar.HOUR_OF_DAY, off.hour);
        hourBefore.set(Calendar.MINUTE, off.minute);
        hourBefore.set(Calendar.SECOND, 0);
        hourBefore.add(Calendar.HOUR_OF_DAY, -1);
        Utils.cancelTimer();
        // Utils' timer is restarted from that instant, given in seconds.
        Utils.startTimer(hourBefore.getTimeInMillis() / 1000);
        openScheduleList("Desk Lamp", -1);
        tapTop(R.id.quick_run_btn);
        waitFor("the quick run", () -> top() != null && top().findViewById(R.id.seekArc) != null);
        // While a quick run is pending, both the arc and Start are disabled.
        assertFalse(top().findViewById(R.id.seekArc).isEnabled() || top().findViewById(R.id.startBtn).isEnabled());
        TextView hour = top().findViewById(R.id.timeTextHour), minute = top().findViewById(R.id.timeTextMinute);
        assertEquals(off.hour == 0 ? "1 00" : "0 59", hour.getText() + " " + minute.getText());
    }

    /** Waits until the device keeps these entries (the app sends through its worker thread). */
    private void assertKept(String hashedMac, String expected) {
        try {
            waitFor("the device's schedules", () -> kept(hashedMac).equals(expected));
        } finally {
            // Runs even after a timeout, and an exception thrown in finally replaces the timeout,
            // so a failure reports expected against actual text.
            assertEquals(expected, kept(hashedMac));
        }
    }

    /** The entries the device keeps, sorted: "day hh:mm on|off switchMask". */
    private static String kept(String hashedMac) {
        List<String> entries = new ArrayList<>();
        for (SimulatedDevice.Schedule s : DeviceSimulator.get().getDevice(hashedMac).getSchedules()) {
            // For example, day 4 at 8:00 with command 1 and mask 1 gives "4 08:00 on 1"; any
            // command other than 1 prints as off.
            entries.add(String.format("%d %02d:%02d %s %d", s.day, s.hour, s.minute, s.command == 1 ? "on" : "off", s.switchMask));
        }
        // Sorting makes the result independent of the device's order; the sort is by text.
        Collections.sort(entries);
        // A device that keeps nothing gives "".
        return String.join(", ", entries);
    }

    /** Today's Calendar.DAY_OF_WEEK in the profile's zone. */
    private static int today() {
        return Calendar.getInstance(ZONE).get(Calendar.DAY_OF_WEEK);
    }

    private String dayName(int day) {
        // day must be 1 to 7; day 1 reads index 0.
        return app.getResources().getStringArray(R.array.day_array)[day - 1];
    }

    /**
     * Taps the card's schedule icon: the single switch's (-1) or that of switch row i, once the cards are settled: no
     * switch still waits for the schedule reply to its first report, whose handling clears any tapped request
     * (motion sensors are never asked).
     */
    private void openScheduleList(String deviceName, int row) {
        View card = card(deviceName);
        // A negative row takes the card's own icon; otherwise the icon inside that child of the
        // switch container.
        View button = (row < 0 ? card : ((ViewGroup) card.findViewById(R.id.device_switch_item_container)).getChildAt(row))
                .findViewById(R.id.schedule_icon);
        waitFor(deviceName + " connected and the first schedule replies in", () -> button.isEnabled()
                && activity.getUserDeviceDataList().stream().allMatch(device -> device.getDeviceType().equals(DeviceData.MOTION_SENSOR_TYPE)
                        || !device.shouldRequestSchedule() && device.shouldShowSchedule()));
        button.performClick();
        waitFor("the schedule list", () -> topShows(string(R.string.schedule_list)));
    }

    /** Add in the open list: a repeating schedule on one day, switching at the start hour and back at the end hour. */
    private void addSchedule(String name, int day, int startHour, int endHour, boolean startOn) {
        tapTop(R.id.add_btn);
        // Every day is preselected, which explains its rule in a dialog on top.
        waitFor("the every-day note", () -> topShows(string(R.string.info_only_same_day_hour)));
        // btn2 dismisses the note and leaves the editor on top.
        tapTop(R.id.btn2);
        Dialog editor = top();
        ((EditText) editor.findViewById(R.id.name_text)).setText(name);
        ((Spinner) editor.findViewById(R.id.start_day_spinner)).setSelection(day);
        ((Spinner) editor.findViewById(R.id.end_day_spinner)).setSelection(day - 1);
        ((Spinner) editor.findViewById(R.id.start_action_spinner)).setSelection(startOn ? 1 : 0);
        // Lets the spinner selection callbacks run before the repeat checkbox is set.
        idle();
        ((CheckBox) editor.findViewById(R.id.repeat_checkbox)).setChecked(true);
        pickTime(R.id.start_time_text, startHour);
        pickTime(R.id.end_time_text, endHour);
        tapTop(R.id.add_btn);
    }

    private void pickTime(int textId, int hour) {
        Dialog editor = top();
        editor.findViewById(textId).performClick();
        idle();
        TimePickerDialog picker = (TimePickerDialog) top();
        // Minutes are always 0.
        picker.updateTime(hour, 0);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits for the picker to close before the next step touches the editor.
        waitFor("the editor back on top", () -> top() == editor);
    }

    /** The dialog on top of the others that show (the app stacks them). */
    static Dialog top() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Dismissed dialogs stay in the list, so it is scanned from the newest back to the first
        // one still showing.
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing()) {
                return shown.get(i);
            }
        }
        return null;
    }

    static boolean topShows(String text) {
        Dialog dialog = top();
        // Gives false when no dialog is showing.
        return dialog != null && visibleText(dialog.getWindow().getDecorView()).contains(text);
    }

    private void tapTop(int id) {
        // A dialog must be showing, and it must contain the id.
        top().findViewById(id).performClick();
        idle();
    }
}
