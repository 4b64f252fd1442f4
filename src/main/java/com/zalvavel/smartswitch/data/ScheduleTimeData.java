/*
 * Holds one point of a weekly switch schedule: a day, a time in seconds since midnight, a command
 * code, a repeat flag and a switch index, plus a name and markers for quick run, start-or-end, a
 * flag and a unique number. ScheduleData keeps two of these and reads their day, time, repeat flag
 * and quick-run marker when it checks conflicts and computes expiry.
 */
package com.zalvavel.smartswitch.data;

/**
 * schedule's time data.
 */
public class ScheduleTimeData implements Cloneable {

    public static final int SCHEDULE_ADD_ONE_TIME = 1;
    public static final int SCHEDULE_ADD_REPEAT = 2;
    public static final int SCHEDULE_ADD_ALL = 3;
    public static final int QUICK_RUN_UNIQUE_NUMBER = 101;

    /**
     * Each remove code is the matching add code plus 16: 1 and 17, 2 and 18, 3 and 19.
     */
    public static final int SCHEDULE_REMOVE_ONE_TIME = 17;
    public static final int SCHEDULE_REMOVE_REPEAT = 18;
    public static final int SCHEDULE_REMOVE_ALL = 19;

    private int mDay;
    private long mTime;
    private int mCommand;
    private int mIsRepeat;
    private int mSwitchIndex;
    private String mScheduleName;
    private boolean mIsQuickRun;
    private boolean mIsStartTime;
    private int mFlag;
    private int mUniqueNumber;

    public ScheduleTimeData() {

    }

    /**
     * Name, quick-run marker, start-time marker, flag and unique number keep their defaults: null,
     * false, false, 0 and 0.
     */
    public ScheduleTimeData(int day, long time, int command, int isRepeat, int switchIndex) {
        this.mTime = time;
        this.mDay = day;
        this.mCommand = command;
        this.mIsRepeat = isRepeat;
        this.mSwitchIndex = switchIndex;
    }

    public void setTime(long time) {
        this.mTime = time;
    }

    public long getTime() {
        return mTime;
    }

    public int getDay()  {
        return mDay;
    }

    public void setDay(int day) {
        this.mDay = day;
    }

    public int getCommand() {
        return mCommand;
    }

    public void setCommand(int command) {
        this.mCommand= command;
    }

    /**
     * Returned as an int, not a boolean; ScheduleData treats 1 as repeating and 0 as one-time.
     */
    public int isRepeat() {
        return mIsRepeat;
    }

    public void setRepeat(int isRepeat) {
        this.mIsRepeat = isRepeat;
    }

    public int getSwitchIndex() {
        return mSwitchIndex;
    }

    public void setSwitchIndex(int switchIndex) {
        this.mSwitchIndex = switchIndex;
    }


    public void setScheduleName(String name) {
        mScheduleName = name;
    }

    public String getScheduleName() {
        return mScheduleName;
    }

    public void setQuickRun(boolean isQuickRun) {
        mIsQuickRun = isQuickRun;
    }

    public boolean isQuickRun() {
        return mIsQuickRun;
    }

    public void setStartTime(boolean isStartTime) {
        mIsStartTime = isStartTime;
    }

    public boolean isStartTime() {
        return mIsStartTime;
    }

    public void setFlag(int flag) {
        mFlag = flag;
    }
    public int getFlag() {
        return mFlag;
    }

    public void setUniqueNumber(int uniqueNumber) {
        this.mUniqueNumber = uniqueNumber;
    }

    public int getUniqueNumber() {
        return mUniqueNumber;
    }
    /**
     * Returns null, after printing the stack trace, if clone throws.
     */
    public ScheduleTimeData cloneData() {
        ScheduleTimeData cloneData = null;
        try {
            cloneData = (ScheduleTimeData) this.clone();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return cloneData;

    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        // A shallow copy is already an independent object here, because every field is a primitive
        // or a String.
        return super.clone();
    }
}
