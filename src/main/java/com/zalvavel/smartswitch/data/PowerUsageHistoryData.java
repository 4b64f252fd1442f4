/*
 * Holds one power usage record for a device, with hour, day, month and year fields, average and
 * peak values, and a DST flag. Two int tags travel with it: a data type from the DATA_TYPE
 * constants and a label type from the LABEL_TYPE constants. Records are mutable, and the copy
 * constructor rebuilds a record from another one's getters.
 */
package com.zalvavel.smartswitch.data;

public class PowerUsageHistoryData {

    /**
     * Values for setDataType; the constructors never set it, so a new record holds 0, the same as
     * DATA_TYPE_HOUR.
     */
    public static final int DATA_TYPE_HOUR = 0;
    public static final int DATA_TYPE_DAY = 1;
    public static final int DATA_TYPE_MONTH = 2;

    /**
     * Values for setLabelType; every new record starts as LABEL_TYPE_POWER_VALUE.
     */
    public static final int LABEL_TYPE_POWER_VALUE = 0;
    public static final int LABEL_TYPE_PEAK_CURRENT_VALUE = 1;
    public static final int LABEL_TYPE_DST_START = 2;
    public static final int LABEL_TYPE_DST_END = 3;
    public static final int LABEL_TYPE_NO_POWER_DATA = 4;
    public static final int LBAEL_TYPE_NO_PEAK_CURRENT_DATA = 5;

    private int mId;
    private int mDeviceId;
    private int mHour;
    private int mDay;
    private int mMonth;
    private int mYear;
    private float mAverage;
    private float mPeak;
    private int mLabelValType = LABEL_TYPE_POWER_VALUE;
    private int mDataType;
    private boolean mIsDST;

    /**
     * Label type and data type are not parameters, so they keep their defaults of power value and
     * 0.
     */
    public PowerUsageHistoryData(int id, int deviceId, int hour, int day, int month, int year,
                                 float average, float peak, boolean isDST) {
        this.mId = id;
        this.mHour = hour;
        this.mDay = day;
        this.mMonth = month;
        this.mYear = year;
        this.mAverage = average;
        this.mPeak = peak;
        this.mDeviceId = deviceId;
        this.mIsDST = isDST;
    }

    /**
     * Reads through the getters, so the peak passes the cap in getPeakCurrent: a source peak of
     * 20000 becomes 15000 in the copy. Label type and data type are not copied and fall back to
     * their defaults.
     */
    public PowerUsageHistoryData(PowerUsageHistoryData data) {
        this(data.getId(), data.getDeviceId(), data.getHour(), data.getDay(), data.getMonth(), data.getYear(),
                data.getAverage(), data.getPeakCurrent(), data.isDST());
    }

    public int getId() {
        return mId;
    }

    public void setId(int mId) {
        this.mId = mId;
    }
    public int getHour() {
        return mHour;
    }
    public void setHour(int hour) {
        this.mHour = hour;
    }

    public int getDay() {
        return mDay;
    }

    public void setDay(int mDay) {
        this.mDay = mDay;
    }

    public int getMonth() {
        return mMonth;
    }

    public void setMonth(int mMonth) {
        this.mMonth = mMonth;
    }

    public int getYear() {
        return mYear;
    }

    public void setYear(int year) {
        this.mYear = year;
    }

    public float getAverage() {
        return mAverage;
    }

    public void setAverage(float average) {
        this.mAverage = average;
    }

    public float getPeakCurrent() {
        // A peak above 15000 is capped at 15000; a stored 14000 comes back unchanged.
        if (mPeak / 1000.0f > 15) return 15000;
        return mPeak;
    }

    /**
     * Stores the value without a cap; the cap applies only when the peak is read.
     */
    public void setPeakCurrent(float mAmp) {
        this.mPeak = mAmp;
    }

    public int getDeviceId() {
        return mDeviceId;
    }
    public void setDeviceId(int mDeviceId) {
        this.mDeviceId = mDeviceId;
    }
    public boolean isDST() {
        return mIsDST;
    }

    public void setDST(boolean mIsDST) {
        this.mIsDST = mIsDST;
    }

    public int getLabelType() {
        return mLabelValType;
    }

    public void setLabelType(int mLabelValType) {
        this.mLabelValType = mLabelValType;
    }

    public int getDataType() {
        return mDataType;
    }

    public void setDataType(int mDataType) {
        this.mDataType = mDataType;
    }
}
