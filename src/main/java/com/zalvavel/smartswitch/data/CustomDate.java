/*
 * Holds six integer fields set once in the constructor. It does no range checking, so values such
 * as month 13 or -1 are kept as given, and the caller must read them according to the level in
 * use.
 */
package com.zalvavel.smartswitch.data;

/**
 * A date at some level (year, month, day, time) or a duration. The month is 1-based (1..12);
 * fields a level does not use hold -1. As a duration (Utils.getRunTimeDate) year and month are 0
 * and day is any count of days.
 */
public class CustomDate {
    private int mYear;
    private int mMonth;
    private int mDay;
    private int mHour;
    private int mMin;
    private int mSec;

    /**
     * Arguments run from largest to smallest unit; for example, a duration of one day and two
     * hours is (0, 0, 1, 2, 0, 0).
     */
    public CustomDate(int year, int month, int day, int hour, int min, int sec) {
        mYear = year;
        mMonth = month;
        mDay = day;
        mHour = hour;
        mMin = min;
        mSec = sec;
    }

    public int getYear() {
        return mYear;
    }

    public int getMonth() {
        return mMonth;
    }

    public int getDay() {
        return mDay;
    }

    public int getHour() {
        return mHour;
    }

    public int getMin() {
        return mMin;
    }

    public int getSec() {
        return mSec;
    }
}
