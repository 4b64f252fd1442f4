/*
 * Holds display values computed elsewhere, set once and only read back. Only the command and
 * indication texts have getters.
 */
package com.zalvavel.smartswitch.data;

/**
 * One schedule entry prepared for display by Utils.getScheduleInfo: the time of day (seconds),
 * day, 24-hour hour, minute and AM/PM text, the command as HTML ("On"/"Off" coloured) and the
 * "day h:mm AM" indication text.
 */
public class ScheduleUiData {
    private long mTime;
    private int mDay;
    private int mHour;
    private int mMin;
    private String mAmPm;
    private String mCommandString;
    private String mScheduleIndicationString;

    /**
     * The last argument fills the indication text, not only the days.
     */
    public ScheduleUiData(long time, int day, int hour, int min, String amPm, String command, String daysOfWeek) {
        mTime = time;
        mDay = day;
        // A 24-hour hour; the AM/PM text is kept separately for the 12-hour display.
        mHour = hour;
        mMin = min;
        mAmPm = amPm;
        mCommandString = command;
        mScheduleIndicationString = daysOfWeek;
    }

    /**
     * HTML text, for Html.fromHtml.
     */
    public String getCommandString() {
        return mCommandString;
    }

    public String getScheduleIndicationString() {
        return mScheduleIndicationString;
    }
}
