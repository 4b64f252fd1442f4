/*
 * Opens a device's power usage graph from its card and checks what the day, month and year tabs
 * plot against the usage the devices hold, which DESK_LAMP_USAGE restates for the Desk Lamp. Each
 * test signs in, taps the graph icon and waits for the download into the app's database to draw
 * the day graph. The helpers then read the shown tab's chart, tap its entries and its marker with
 * touch events, and step past any day on which London's clocks change. All dates are taken in
 * LONDON, so they match the days the app labels.
 */
package com.zalvavel.smartswitch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.zalvavel.smartswitch.data.PowerUsageHistoryData;
import com.zalvavel.smartswitch.graph.CustomMarkerView;
import com.zalvavel.smartswitch.utils.DbMgr;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.zone.ZoneRules;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

import standin.cloud.CloudServer;
import standin.device.DeviceSimulator;

public class GraphTest extends AppTest {
    /**
     * These indexes pick the parts of the chart's combined data: BARS holds the peak current,
     * LINES the energy per slot.
     */
    private static final int BARS = 0, LINES = 1; // CombinedData indexes
    private static final String DESK_LAMP = CloudServer.hashString("A4:CF:12:00:00:01");
    private static final String KITCHEN = CloudServer.hashString("A4:CF:12:00:00:02");
    private static final ZoneId LONDON = ZoneId.of("Europe/London"); // the profile's zone, the app's for its dates
    /** The Desk Lamp's usage in world.json: {days ago, days, on from, on to} at 40 W, 0.5 W standby. */
    private static final int[][] DESK_LAMP_USAGE = {{58, 3, 18, 23}, {30, 2, 17, 23}, {4, 3, 18, 24}};

    @Test
    public void graphIconDownloadsUsageIntoDayMonthAndYearGraphsAndMarkerTapsOpenMonthAndDay() {
        LocalDate today = LocalDate.now(LONDON);
        TreeMap<LocalDate, int[]> usage = new TreeMap<>(); // recorded day -> its on hours
        // Each span expands to one map entry per day: {58, 3, 18, 23} gives today minus 58, 57 and
        // 56, each on from 18 to 23 h. The three spans give 8 days in all.
        for (int[] span : DESK_LAMP_USAGE) {
            for (int d = 0; d < span[1]; d++) usage.put(today.minusDays(span[0] - d), new int[] {span[2], span[3]});
        }
        openGraph("Desk Lamp");
        // All 8 recorded days (24 hours each) reach the graph's database.
        assertEquals(8 * 24, rows(DESK_LAMP).size());

        // Day: the newest recorded day, one slot per hour (40 Wh while on 18-24 h, 0.5 Wh standby).
        LocalDate newest = stepPastClockChange(usage.lastKey());
        // The newest record is today minus 2, or the day before it if the clocks change that day.
        assertEquals(dayLabel(newest), text(R.id.label));
        // On from 18 to 24 h at 40 Wh per hour: hours 0-17 read 0.5 and hours 18-23 read 40.
        assertEquals(hourly(18, 24, 40, 0.5f), values(LINES));
        assertEquals(hourly(18, 24, 246, 3.1f), values(BARS)); // peak mA: the crest of 40 W and 0.5 W on 230 V

        // Year: the newest record's; a month's line value is the sum of its days, months after the
        // newest record's shown only in a past year.
        selectTab(2);
        // The year tab opens on the newest record's year.
        int year = usage.lastKey().getYear();
        waitFor("the year graph", () -> text(R.id.label).equals("" + year) && chart().getData() != null);
        List<Float> months = new ArrayList<>();
        // In the current year the months run only to the newest record's month; a past year shows
        // all twelve.
        for (int month = 1; month <= (year == today.getYear() ? usage.lastKey().getMonthValue() : 12); month++) {
            float sum = 0;
            // dayWh of {18, 24} is 6 × 40 + 18 × 0.5 = 249 Wh; a month without records sums to 0.
            for (LocalDate day : usage.keySet()) if (day.getYear() == year && day.getMonthValue() == month) sum += dayWh(usage.get(day));
            months.add(sum);
        }
        assertEquals(months, values(LINES));

        // A tap on the month of a day on 17-23 h, then on its marker, opens that month: its days,
        // padded to the month's end unless it is the current month. That year first if it is an older one.
        LocalDate day = noClockChange(today.minusDays(29));
        // Today minus 29 falls in the {30, 2, 17, 23} span. When it lies in an earlier year,
        // prev_btn first moves the year graph back.
        if (day.getYear() != year) {
            shown(R.id.prev_btn).performClick();
            waitFor("the year before", () -> text(R.id.label).equals("" + day.getYear()));
        }
        // Months are plotted at x 0 to 11, so January is 0.
        int x = day.getMonthValue() - 1;
        // The axis label is the short month name, formatted with %tb in US English.
        assertEquals(String.format(Locale.US, "%tb", day), chart().getXAxis().getValueFormatter().getFormattedValue(x, chart().getXAxis()));
        // Tapping the entry highlights it, so a marker is drawn; tapping that marker then switches
        // to the month tab.
        tapEntry(x, true);
        tapMarker();
        waitFor("the month graph", () -> tabHost().getCurrentTab() == 1 && text(R.id.label).equals(String.format(Locale.US, "%tb / %<tY", day)));
        // The current month stops at the newest record's day; any other month runs to its last
        // day, with 0 for days without records.
        boolean current = day.getMonth() == today.getMonth();
        List<Float> days = new ArrayList<>();
        for (int d = 1; d <= (current ? usage.lastKey().getDayOfMonth() : day.lengthOfMonth()); d++) days.add(dayWh(usage.get(day.withDayOfMonth(d))));
        assertEquals(days, values(LINES));

        // A day without records has no day graph to open.
        int empty = 1;
        while (usage.containsKey(day.withDayOfMonth(empty))) empty++;
        // empty is the first day of the month without a record, plotted at x empty - 1.
        tapEntry(empty - 1, true);
        tapMarker();
        waitFor("the no-data dialog", () -> dialogShows(string(R.string.error_no_graph_data_available_selected_month)));
        // btn2 dismisses the no-data dialog, and the month tab stays shown for the next tap.
        tapInDialog(R.id.btn2);

        // A tap on the day, then on its marker, opens that day.
        tapEntry(day.getDayOfMonth() - 1, true);
        tapMarker();
        waitFor("the day graph", () -> tabHost().getCurrentTab() == 0 && text(R.id.label).equals(dayLabel(day)));
        // That day was on from 17 to 23 h, so hours 17-22 read 40 Wh.
        assertEquals(hourly(17, 23, 40, 0.5f), values(LINES));
    }

    @Test
    public void dayMarkerNamesMidnightAsAmAndShowsAPeakAbove15AAs15A() {
        openGraph("Kitchen"); // its last days record 20 A peaks while on, 6-22 h
        // Kitchen's day graph opens on today minus 3, or on the day before if the clocks change
        // that day.
        assertEquals(dayLabel(stepPastClockChange(LocalDate.now(LONDON).minusDays(3))), text(R.id.label));
        assertEquals(string(R.string.peak_current_a), text(R.id.peak_current_label));

        tapEntry(0, true);
        // Slot 0 starts at midnight, named 12:00 AM; slot 23 ends at midnight, so 12:00 AM appears
        // again.
        assertEquals("12:00 AM - 1:00 AM", markerText(R.id.timeText));
        tapEntry(23, true);
        assertEquals("11:00 PM - 12:00 AM", markerText(R.id.timeText));
        tapEntry(21, false); // the bar: peak current
        // The device recorded 20 A in that hour, but the marker shows 15 A.
        assertEquals("15 A", markerText(R.id.valueText));
        assertEquals("9:00 PM - 10:00 PM", markerText(R.id.timeText));
    }

    @Test
    public void downloadAllFromTheMenuFetchesEveryRecordAgainWithoutDuplicatingRows() {
        openGraph("Desk Lamp");
        // Robolectric clicks the options menu item directly, without opening the menu.
        shadowOf(activity).clickMenuItem(R.id.action_download_all_power_usage_data);
        // The question counts the records: 8 days of 24 hours is 192.
        waitFor("the download-all question", () -> dialogShows(string(R.string.download_all_power_usage_data_message, 192)));
        tapInDialog(R.id.btn1);
        // The progress dialog appears as soon as btn1 confirms.
        assertTrue(dialogShows(string(R.string.downloading_power_usage_data)));
        waitFor("the end of the download", () -> !dialogShowing(), 30000);
        // Each record updates the row of its hour.
        assertEquals(8 * 24, rows(DESK_LAMP).size());
        // Today minus 2 is again the newest day shown after the download.
        stepPastClockChange(LocalDate.now(LONDON).minusDays(2));
        assertEquals(hourly(18, 24, 40, 0.5f), values(LINES));
    }

    @Test
    public void aDeviceThatStopsAnsweringEndsTheDownloadWithAnError() {
        tapGraphIcon("Kitchen");
        DeviceSimulator.get().setReachable(KITCHEN, false); // as the graph opens
        waitFor("the download error", () -> dialogShows(string(R.string.error_unable_to_update_new_graph_data)), 30000);
        tapInDialog(R.id.btn2);
        assertFalse(dialogShowing());
        // Nothing from the failed download is kept: there are no database rows and no chart data.
        assertTrue(rows(KITCHEN).isEmpty());
        assertNull(chart().getData());
    }

    /** Signs in, taps the device card's graph icon and waits until the download has drawn the day graph. */
    private void openGraph(String deviceName) {
        tapGraphIcon(deviceName);
        // The download is done when the tab host exists, the chart has data and no dialog such as
        // the progress dialog is showing, within 30 seconds.
        waitFor("the downloaded day graph", () -> tabHost() != null && chart().getData() != null && !dialogShowing(), 30000);
    }

    private void tapGraphIcon(String deviceName) {
        signInToDeviceList();
        View graphIcon = card(deviceName).findViewById(R.id.graph_icon);
        // The graph icon enables only once the device is connected.
        waitFor("the graph icon", graphIcon::isEnabled);
        graphIcon.performClick();
    }

    private boolean dialogShowing() {
        // True while any dialog that Robolectric has on record is still showing.
        return ShadowDialog.getShownDialogs().stream().anyMatch(Dialog::isShowing);
    }

    private List<PowerUsageHistoryData> rows(String hashedMac) {
        // These are all of this user's usage rows for the device in the app's database, one per
        // recorded hour.
        return DbMgr.getInstance(app).getAllDevicePowerUsageData(activity.getCurrentUser().getId(), hashedMac);
    }

    private TabHost tabHost() {
        return activity.findViewById(android.R.id.tabhost);
    }

    /** What a tap on a tab's indicator does (Robolectric's TabHost makes no indicator views). */
    private void selectTab(int index) {
        tabHost().setCurrentTab(index);
        // idle lets the tab change run, so the new tab's chart is in place before it is read.
        idle();
    }

    /** The view with the id in the shown tab. */
    private <T extends View> T shown(int id) {
        // Each tab has its own content, and the same ids repeat across them, so the search starts
        // from the shown tab's content view.
        int[] tabs = {R.id.tab_1, R.id.tab_2, R.id.tab_3};
        return tabHost().findViewById(tabs[tabHost().getCurrentTab()]).findViewById(id);
    }

    private CombinedChart chart() {
        return shown(R.id.plot_graph);
    }

    private String text(int id) {
        return ((TextView) shown(id)).getText().toString();
    }

    /** The y values of the shown chart's LINES or BARS, set after set, rounded to 0.1. */
    private List<Float> values(int dataIndex) {
        List<Float> values = new ArrayList<>();
        // getDataByIndex picks the bar data or the line data of the combined chart.
        ChartData<?> data = chart().getData().getDataByIndex(dataIndex);
        for (IDataSet<?> set : data.getDataSets()) {
            // Rounding to 0.1 lets float results compare with exact lists: y = 3.07 becomes
            // round(30.7) / 10 = 3.1.
            for (int i = 0; i < set.getEntryCount(); i++) values.add(Math.round(set.getEntryForIndex(i).getY() * 10) / 10f);
        }
        return values;
    }

    private static List<Float> hourly(int onFrom, int onTo, float on, float standby) {
        List<Float> values = new ArrayList<>();
        // Hours from onFrom up to, but not including, onTo take the on value: hourly(18, 24, ...)
        // sets hours 18-23.
        for (int hour = 0; hour < 24; hour++) values.add(hour >= onFrom && hour < onTo ? on : standby);
        return values;
    }

    private static float dayWh(int[] onHours) {
        // A day without records (null) counts 0. {17, 23} gives 6 on hours × 40 + 18 standby hours
        // × 0.5 = 249 Wh.
        return onHours == null ? 0 : (onHours[1] - onHours[0]) * 40 + (24 - onHours[1] + onHours[0]) * 0.5f;
    }

    private static String dayLabel(LocalDate day) {
        // The label is the short month name, a two-digit day and a four-digit year, as the graph's
        // label shows them.
        return String.format(Locale.US, "%tb / %<td / %<tY", day);
    }

    /** The day, or the day before if the clocks change on it (the app then splits its day graph: not tested here). */
    private static LocalDate noClockChange(LocalDate day) {
        ZoneRules rules = LONDON.getRules();
        // Different UTC offsets at the start of this day and of the next mean the clocks change
        // during the day, making it 23 or 25 hours long.
        return rules.getOffset(day.atStartOfDay()).equals(rules.getOffset(day.plusDays(1).atStartOfDay())) ? day : day.minusDays(1);
    }

    /** Steps the day graph back a day (◀) if the clocks change on the shown day; returns the day then shown. */
    private LocalDate stepPastClockChange(LocalDate shown) {
        LocalDate day = noClockChange(shown);
        if (!day.equals(shown)) {
            // On the day tab, prev_btn shows the day before.
            shown(R.id.prev_btn).performClick();
            waitFor("the day before", () -> text(R.id.label).equals(dayLabel(day)));
        }
        return day;
    }

    /** Taps the chart in the slot of entry x, at its top (the higher of the entries there) or its bottom. */
    private void tapEntry(float x, boolean top) {
        CombinedChart chart = chart();
        XAxis axis = chart.getXAxis();
        // There is one slot per whole x value from the axis minimum to the maximum inclusive, so 0
        // to 23 gives 24 slots.
        float slots = axis.getAxisMaximum() - axis.getAxisMinimum() + 1;
        // The tap lands in the middle of entry x's slot: with a minimum of 0, 24 slots and a 480
        // px chart, x = 21 is at 21.5 × 20 = 430 px. A y of 1 is the top row; height - 1 is the
        // bottom.
        tap(chart, (x - axis.getAxisMinimum() + 0.5f) * chart.getWidth() / slots, top ? 1 : chart.getHeight() - 1);
    }

    private void tapMarker() {
        RectF position = drawnMarker().getPosition();
        // Tapping the centre of the drawn marker acts on the marker, which opens the month or the
        // day.
        tap(chart(), position.centerX(), position.centerY());
    }

    private void tap(CombinedChart chart, float x, float y) {
        long time = SystemClock.uptimeMillis();
        // Down and up at the same point 50 ms apart form a tap, not a drag.
        chart.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        chart.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** The marker as the chart draws it at the highlighted entry. */
    private CustomMarkerView drawnMarker() {
        CombinedChart chart = chart();
        // Drawing into an offscreen bitmap makes the chart draw its marker at the highlighted
        // entry, so the marker's position and texts are current.
        chart.draw(new Canvas(Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888)));
        try {
            // The chart keeps its marker in the library's private Chart field mMarker, which is
            // read here by reflection.
            Field marker = Chart.class.getDeclaredField("mMarker");
            marker.setAccessible(true);
            return (CustomMarkerView) marker.get(chart);
        } catch (ReflectiveOperationException e) {
            // A missing or inaccessible field becomes an AssertionError.
            throw new AssertionError(e);
        }
    }

    private String markerText(int id) {
        // Reads a text of the marker as the chart has just drawn it.
        return ((TextView) drawnMarker().findViewById(id)).getText().toString();
    }
}
