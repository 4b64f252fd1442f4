/*
 * Compares schedule entries field by field. Each step uses the wrapper types' compare methods, so
 * large values cannot overflow as a subtraction could.
 */
package com.zalvavel.smartswitch.comparator;

import com.zalvavel.smartswitch.data.ScheduleTimeData;

import java.util.Comparator;

/**
 * Orders schedule entries by day, then by time of day (raw values, so day 0 "every day" comes
 * first). Entries with equal day and time end up next to each other, which SmartSwitchLib
 * .sendSchedule relies on to merge them; among those the switch index decides, so the order is
 * total.
 */
public class ScheduleTimeDataComparator implements Comparator<ScheduleTimeData> {

    @Override
    public int compare(ScheduleTimeData lhs, ScheduleTimeData rhs) {
        int result = Integer.compare(lhs.getDay(), rhs.getDay());
        if (result != 0)
            return result;
        // Example: day 1 at 3600 sorts before day 1 at 7200, and both sort after every day 0
        // entry.
        result = Long.compare(lhs.getTime(), rhs.getTime());
        if (result != 0)
            return result;
        return Integer.compare(lhs.getSwitchIndex(), rhs.getSwitchIndex());
    }
}
