/*
 * Tests ScheduleData.isScheduleConflict on schedules built from whole hours. conflict asks in both
 * directions, as the schedule dialog does, so a clash seen from either side counts. The cases
 * cover a range of several days against a daily window, a range that wraps from Saturday past
 * Sunday, a daily range against one weekday, and a pair that does not overlap.
 */
package com.zalvavel.smartswitch;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalvavel.smartswitch.data.ScheduleData;
import com.zalvavel.smartswitch.data.ScheduleTimeData;

import org.junit.Test;

/** The schedule dialog's overlap rule: days 1-7 are Sunday to Saturday, day 0 is every day; times are seconds. */
public class ScheduleConflictTest {
    /**
     * The same numbering as Calendar.DAY_OF_WEEK, with 0 added for every day.
     */
    private static final int EVERY_DAY = 0, SUNDAY = 1, MONDAY = 2, WEDNESDAY = 4, SATURDAY = 7;

    private static ScheduleData schedule(int startDay, int startHour, int endDay, int endHour) {
        ScheduleData schedule = new ScheduleData();
        // Hours become seconds: 8 gives 28800 and 18 gives 64800.
        schedule.setStartTimeData(new ScheduleTimeData(startDay, startHour * 3600L, 1, 1, 0));
        schedule.setEndTimeData(new ScheduleTimeData(endDay, endHour * 3600L, 0, 1, 0));
        return schedule;
    }

    /** As the schedule dialog asks: the existing schedule against the new one, then the new one against it. */
    private static boolean conflict(ScheduleData existing, ScheduleData added) {
        return existing.isScheduleConflict(added) || added.isScheduleConflict(existing);
    }

    @Test
    public void overlapsAcrossDaysAndTheWeekEndConflictAndSeparateWindowsDoNot() {
        assertTrue("Monday 8:00 to Wednesday 18:00 against every day 7:00 to 9:00",
                conflict(schedule(MONDAY, 8, WEDNESDAY, 18), schedule(EVERY_DAY, 7, EVERY_DAY, 9)));
        assertTrue("Saturday 22:00 to Monday 6:00 against Sunday 10:00 to 12:00",
                conflict(schedule(SATURDAY, 22, MONDAY, 6), schedule(SUNDAY, 10, SUNDAY, 12)));
        assertTrue("every day 9:00 to 12:00 against Monday 10:00 to 11:00",
                conflict(schedule(EVERY_DAY, 9, EVERY_DAY, 12), schedule(MONDAY, 10, MONDAY, 11)));
        // Saturday's window runs from 9:00 to midnight, after the 3:00 to 6:00 window, and ends
        // exactly as Sunday starts, before its 3:00, so neither day overlaps.
        assertFalse("Saturday 9:00 to Sunday 0:00 against every day 3:00 to 6:00",
                conflict(schedule(SATURDAY, 9, SUNDAY, 0), schedule(EVERY_DAY, 3, EVERY_DAY, 6)));
    }
}
