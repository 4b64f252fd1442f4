/*
 * Models one switch schedule as a start and an end point in the week, each a ScheduleTimeData
 * holding a day and seconds since midnight, together with id, device, name, switch index and
 * activation state. calculateTimeBetweenStartAndEnd and isScheduleConflict(ScheduleData) read both
 * points of each schedule involved, so both must be set first; the single-point conflict check and
 * calculateExpireTime work with either one. Many comparisons pack a point as day * 1000000 +
 * seconds, so that one long orders points by day and then by time. calculateExpireTime turns the
 * end point, or the start when there is no end, into the next matching wall-clock moment in a
 * given zone, and cloneData gives a copy whose time points are separate objects.
 */
package com.zalvavel.smartswitch.data;

import com.zalvavel.smartswitch.utils.Utils;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Schedule data which is connected with smart switch.
 */
public class ScheduleData implements Cloneable {
    public static final int TOTAL_DAY = 7;
    public static final int TOTAL_SECONDS_IN_DAY = 86400;
    /**
     * Multiplier that packs a day into the same long as a time of day; a day has only 86400
     * seconds, so day 3 at 10:00 becomes 3036000 and can never reach day 4's range, which starts
     * at 4000000.
     */
    private static final int DAY_INDICATOR_IN_TIME = 1000000;

    public static final int SCHEDULE_TYPE_ONE_TIME = 1;
    public static final int SCHEDULE_TYPE_REPEAT = 2;
    public static final int SCHEDULE_TYPE_ALL = 3;

    private int mId;
    private int mDeviceId;
    private String mName;
    private long mCreatedTime;

    private ScheduleTimeData mStartTimeData;
    private ScheduleTimeData mEndTimeData;

    /**
     * Set only by calculateTimeBetweenStartAndEnd: the packed start point, the packed span from
     * start to end, and the whole days that span crosses; all are zero until that method runs.
     */
    private long mStartTimeWithDay;
    private long mTotalTimeDiffFromEndToStart;
    private int mTotalDayDiffFromEndToStart;

    /**
     * mPrevActivState holds the activation given to the constructor, and mIsChanged records
     * whether the current activation differs from it; with the no-argument constructor the
     * baseline is false.
     */
    private boolean mIsActivated = false;
    private boolean mIsChanged = false;
    private boolean mPrevActivState;

    /**
     * -1 until calculateExpireTime stores the next end moment in epoch milliseconds, rounded down
     * to whole seconds.
     */
    private long mExpireTime = -1;

    private int mSwitchIndex;

    public ScheduleData() {

    }

    /**
     * isActive is read as a flag: only 1 means active and any other value means inactive, and that
     * state becomes the baseline setActivated compares against.
     */
    public ScheduleData(int id, int deviceId, String name, long createdTime, int isActive, long expire, int switchIndex) {
        this.mId = id;
        this.mDeviceId = deviceId;
        this.mName = name;
        this.mCreatedTime = createdTime;
        this.mIsActivated = (isActive == 1);
        this.mPrevActivState = mIsActivated;
        this.mExpireTime = expire;
        this.mSwitchIndex  = switchIndex;
    }

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        this.mId = id;
    }

    public int getDeviceId() {
        return mDeviceId;
    }

    public void setDeviceId(int mDeviceId) {
        this.mDeviceId = mDeviceId;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public ScheduleTimeData getStartTimeData() {
        return mStartTimeData;
    }

    public void setStartTimeData(ScheduleTimeData startTimeData) {
        this.mStartTimeData = startTimeData;
    }

    public ScheduleTimeData getEndTimeData() {
        return mEndTimeData;
    }

    public void setEndTimeData(ScheduleTimeData endTimeData) {
        this.mEndTimeData = endTimeData;
    }

    public void setCreatedTime(long time) {
        mCreatedTime = time;
    }

    public long getCreatedTime() {
        return mCreatedTime;
    }

    public long getExpireTime() {
        return mExpireTime;
    }

    public void setExpireTime(long time) {
        mExpireTime = time;
    }

    public boolean isActivated() {
        return mIsActivated;
    }

    public void setActivated(boolean isActivated) {
        // Compared with the constructor's baseline, not with the previous call, so switching away
        // and back again clears the changed flag.
        mIsChanged = !(mPrevActivState == isActivated);
        mIsActivated = isActivated;
    }

    public boolean isChanged() {
        return mIsChanged;
    }

    /**
     * Calculate Time difference between start and end time which is used to calculate expire time of schedule.
     */
    public void calculateTimeBetweenStartAndEnd() {
        int startDay = mStartTimeData.getDay();
        int endDay = mEndTimeData.getDay();
        long startTime = mStartTimeData.getTime();
        long endTime = mEndTimeData.getTime();

        // Counts whole days from start to end going forward through a 7-day week: start day 6 and
        // end day 2 give 7 - 6 + 2 = 3; the same day with the start time later than the end counts
        // as 6, wrapping almost a full week; equal day and time gives 0.
        int totalDay = 0;
        if (startDay > endDay) {
            totalDay = (TOTAL_DAY - startDay) + endDay;
        } else if (startDay < endDay) {
            totalDay = endDay - startDay;
        } else if (startDay == endDay) {
            if (startTime > endTime) {
                totalDay = TOTAL_DAY - 1;
            } else if (startTime < endTime) {
                totalDay = 0;
            } else if (startTime == endTime) {
                totalDay = 0;
            }
        }

        // Seconds left in the start day, used when the span crosses midnight.
        long fromStartTimeToDayEnd = TOTAL_SECONDS_IN_DAY - startTime;
        mStartTimeWithDay = (startDay * DAY_INDICATOR_IN_TIME) + startTime;
        mTotalDayDiffFromEndToStart = totalDay;
        if (totalDay != 0) {
            // Crossing span in packed form: days times 1000000, plus the rest of the start day,
            // plus the end time; 22:00 (79200) on day 6 to 01:00 (3600) on day 2 gives 3 * 1000000
            // + 7200 + 3600 = 3010800.
            mTotalTimeDiffFromEndToStart = ((totalDay * DAY_INDICATOR_IN_TIME) + fromStartTimeToDayEnd) + endTime;
        } else {
            // A same-day span is a plain difference in seconds, e.g. 08:00 to 09:30 gives 5400.
            mTotalTimeDiffFromEndToStart = endTime - startTime;
        }

    }

    /**
     * Returns the packed start (day * 1000000 + seconds) from calculateTimeBetweenStartAndEnd, 0
     * before that call.
     */
    public long getStartTimeInMilli() {
        return mStartTimeWithDay;
    }

    public int getDayDiff() {
        return mTotalDayDiffFromEndToStart;
    }

    public long getTimeDiff() {
        return mTotalTimeDiffFromEndToStart;
    }

    /**
     * Check whether another schedule conflict with this schedule.
     * @param otherSchedule other schedule.
     * @return true when conflict otherwise false.
     */
    public boolean isScheduleConflict(ScheduleData otherSchedule) {

        // The case is chosen first by whether the other schedule starts on day 0, then by how this
        // schedule's start day compares with its end day.
        if (otherSchedule.getStartTimeData().getDay() == 0) {
            // Both start on day 0, so days are ignored; this 01:00–02:00 (3600–7200) against the
            // other 01:30–03:00 (5400–10800) returns true, because 7200 lies within 5400..10800.
            if (getStartTimeData().getDay() == 0) {
                // Checks whether this schedule's start or end lies inside the other's window, or
                // the other's start lies inside this window.
                if ((getStartTimeData().getTime() >= otherSchedule.getStartTimeData().getTime() && getStartTimeData().getTime() <= otherSchedule.getEndTimeData().getTime()) ||
                        (getEndTimeData().getTime() >= otherSchedule.getStartTimeData().getTime() && getEndTimeData().getTime() <= otherSchedule.getEndTimeData().getTime()) ||
                        (otherSchedule.getStartTimeData().getTime() >= getStartTimeData().getTime() && otherSchedule.getStartTimeData().getTime() <= getEndTimeData().getTime())) {
                    return true;
                }
            } else if (getStartTimeData().getDay() >= getEndTimeData().getDay()) {
                if (getStartTimeData().getDay() > getEndTimeData().getDay()) {
                    // This window wraps past the week's end, so its packed start is larger than
                    // its packed end.
                    long selfStartTimeWiithDay = (getStartTimeData().getDay() * DAY_INDICATOR_IN_TIME) + getStartTimeData().getTime();
                    long selfEndTimeWithDay = (getEndTimeData().getDay() * DAY_INDICATOR_IN_TIME) + getEndTimeData().getTime();

                    int otherDay = 1;
                    // Walks the other schedule's day forward over every day of the week.
                    for (int i = 0; i < TOTAL_DAY; i++, otherDay++) {
                        long otherStartTimeWithDay = (otherDay * DAY_INDICATOR_IN_TIME) + otherSchedule.getStartTimeData().getTime();
                        long otherEndTimeWithDay = (otherDay * DAY_INDICATOR_IN_TIME) + otherSchedule.getEndTimeData().getTime();
                        // A point lies in a wrapped window when it is at or after the start or at
                        // or before the end; a match on any of the seven days returns true.
                        if (otherEndTimeWithDay >= selfStartTimeWiithDay || otherStartTimeWithDay <= selfEndTimeWithDay) {
                            return true;
                        }
                    }
                } else if (otherSchedule.getStartTimeData().getTime() >= getStartTimeData().getTime() && otherSchedule.getStartTimeData().getTime() <= getEndTimeData().getTime() ||
                        otherSchedule.getEndTimeData().getTime() >= getStartTimeData().getTime() && otherSchedule.getEndTimeData().getTime() <= getEndTimeData().getTime() ||
                        getStartTimeData().getTime() >= otherSchedule.getStartTimeData().getTime() && getStartTimeData().getTime() <= otherSchedule.getEndTimeData().getTime()) {
                    // This window lies within one day, so only times of day are compared; the
                    // three tests mirror the both-day-0 case above.
                    return true;
                }

            } else {
                // This window runs forward from a lower day to a higher one; the loop lays the
                // other's times on each day from this start day through this end day, so days 2 to
                // 4 give three passes, on days 2, 3 and 4.
                long selfStartTimeWiithDay = (getStartTimeData().getDay() * DAY_INDICATOR_IN_TIME) + getStartTimeData().getTime();
                long selfEndTimeWithDay = (getEndTimeData().getDay() * DAY_INDICATOR_IN_TIME) + getEndTimeData().getTime();
                int otherDay = getStartTimeData().getDay();
                for (int i = 0; i <= (getEndTimeData().getDay() - getStartTimeData().getDay()); i++) {
                    long otherStartTimeWithDay = (otherDay * DAY_INDICATOR_IN_TIME) + otherSchedule.getStartTimeData().getTime();
                    long otherEndTimeWithDay = (otherDay * DAY_INDICATOR_IN_TIME) + otherSchedule.getEndTimeData().getTime();

                    if ((otherStartTimeWithDay >= selfStartTimeWiithDay && otherStartTimeWithDay <= selfEndTimeWithDay) ||
                            (otherEndTimeWithDay >= selfStartTimeWiithDay && otherEndTimeWithDay <= selfEndTimeWithDay)) {
                        return true;
                    }
                    otherDay++;
                }
            }
        } else if (getStartTimeData().getDay() < getEndTimeData().getDay()) {
            // Both schedules carry their own days and this window runs forward; each point is
            // packed with its own day, and a match needs the other's start or end to fall inside
            // this packed window.
            long selfStartTimeWithDay = (getStartTimeData().getDay() * DAY_INDICATOR_IN_TIME) + getStartTimeData().getTime();
            long selfEndTimeWithDay = (getEndTimeData().getDay() * DAY_INDICATOR_IN_TIME) + getEndTimeData().getTime();
            long otherStartTimeWithDay = (otherSchedule.getStartTimeData().getDay() * DAY_INDICATOR_IN_TIME) + otherSchedule.getStartTimeData().getTime();
            long otherEndTimeWithDay = (otherSchedule.getEndTimeData().getDay() * DAY_INDICATOR_IN_TIME) + otherSchedule.getEndTimeData().getTime();
            if ((otherStartTimeWithDay >= selfStartTimeWithDay && otherStartTimeWithDay <= selfEndTimeWithDay)
                    || (otherEndTimeWithDay >= selfStartTimeWithDay && otherEndTimeWithDay <= selfEndTimeWithDay)) {
                return true;
            }
        } else if (getStartTimeData().getDay() > getEndTimeData().getDay()) {
            // This window wraps past the week's end, so a packed point belongs to it when it is at
            // or after the start or at or before the end.
            long selfStartTimeWithDay = (getStartTimeData().getDay() * DAY_INDICATOR_IN_TIME) + getStartTimeData().getTime();
            long selfEndTimeWithDay = (getEndTimeData().getDay() * DAY_INDICATOR_IN_TIME) + getEndTimeData().getTime();
            long otherStartTimeWithDay = (otherSchedule.getStartTimeData().getDay() * DAY_INDICATOR_IN_TIME) + otherSchedule.getStartTimeData().getTime();
            long otherEndTimeWithDay = (otherSchedule.getEndTimeData().getDay() * DAY_INDICATOR_IN_TIME) + otherSchedule.getEndTimeData().getTime();
            if ((otherStartTimeWithDay >= selfStartTimeWithDay || otherStartTimeWithDay <= selfEndTimeWithDay)
                    || (otherEndTimeWithDay >= selfStartTimeWithDay || otherEndTimeWithDay <= selfEndTimeWithDay)) {
                return true;
            }
        } else {
            // With day 0 on this side only, the check is repeated from the other schedule, which
            // then takes the day-0 branch at the top; the mirrored call cannot come back here,
            // because there this schedule is the other one and it starts on day 0.
            if (getStartTimeData().getDay() == 0) {
                return otherSchedule.isScheduleConflict(this);
            }
            // This window lies in one nonzero day; the other's start is checked when it starts on
            // that day, and only otherwise is its end checked against this window's times.
            if ((otherSchedule.getStartTimeData().getDay() == getStartTimeData().getDay()) || (otherSchedule.getStartTimeData().getDay() == getEndTimeData().getDay())) {
                if (otherSchedule.getStartTimeData().getTime() >= getStartTimeData().getTime() && otherSchedule.getStartTimeData().getTime() <= getEndTimeData().getTime()) {
                    return true;
                }
            } else if ((otherSchedule.getEndTimeData().getDay() == getStartTimeData().getDay()) || (otherSchedule.getEndTimeData().getDay() == getEndTimeData().getDay())) {
                if (otherSchedule.getEndTimeData().getTime() >= getStartTimeData().getTime() && otherSchedule.getEndTimeData().getTime() <= getEndTimeData().getTime()) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Check whether another schedule time data conflict with this schedule.
     * @param otherStartTimeData other schedule time data
     * @return true when conflict otherwise false.
     */
    public boolean isScheduleConflict(ScheduleTimeData otherStartTimeData) {

        // When start or end is null, whichever time data is set is read below.
        if (getStartTimeData() == null || getEndTimeData() == null) {
            // At least one of the two points must be set, because the fallback is read without a
            // null check.
            ScheduleTimeData endTimeData = getEndTimeData() != null ? getEndTimeData() : getStartTimeData();

            // On the same day as the end (or start when no end), any time at or after it counts as a conflict.
            if (otherStartTimeData.getDay() == endTimeData.getDay()) {
                if (otherStartTimeData.getTime() >= endTimeData.getTime()) {
                    return true;
                }
            }
        } else if (getStartTimeData().getDay() < getEndTimeData().getDay()) {
            // Forward window: the point is packed with its day and must fall inside, so day 2
            // 08:00 to day 3 08:00 holds day 2 at 20:00 (2072000) but not day 3 at 09:00
            // (3032400).
            long selfStartTimeWithDay = (getStartTimeData().getDay() * DAY_INDICATOR_IN_TIME) + getStartTimeData().getTime();
            long selfEndTimeWithDay = (getEndTimeData().getDay() * DAY_INDICATOR_IN_TIME) + getEndTimeData().getTime();
            long otherTimeWithDay = (otherStartTimeData.getDay() * DAY_INDICATOR_IN_TIME) + otherStartTimeData.getTime();

            if (otherTimeWithDay >= selfStartTimeWithDay && otherTimeWithDay <= selfEndTimeWithDay) {
                return true;
            }
        } else if (getStartTimeData().getDay() > getEndTimeData().getDay()) {
            // Wrapped window: day 6 22:00 to day 1 06:00 holds day 7 at 03:00, because 7010800 is
            // above the packed start 6079200.
            long selfStartTimeWithDay = (getStartTimeData().getDay() * DAY_INDICATOR_IN_TIME) + getStartTimeData().getTime();
            long selfEndTimeWithDay = (getEndTimeData().getDay() * DAY_INDICATOR_IN_TIME) + getEndTimeData().getTime();
            long otherTimeWithDay = (otherStartTimeData.getDay() * DAY_INDICATOR_IN_TIME) + otherStartTimeData.getTime();

            if (otherTimeWithDay >= selfStartTimeWithDay || otherTimeWithDay <= selfEndTimeWithDay) {
                return true;
            }
        } else {
            // Same-day window: the point's time must lie between the start and end times when this
            // window is on day 0 or the point falls on this window's day.
            if ((getStartTimeData().getDay() == 0) || (otherStartTimeData.getDay() == getStartTimeData().getDay()) || (otherStartTimeData.getDay() == getEndTimeData().getDay())) {
                if (otherStartTimeData.getTime() >= getStartTimeData().getTime() && otherStartTimeData.getTime() <= getEndTimeData().getTime()) {
                    return true;
                }
            } else if ((otherStartTimeData.getDay() == getStartTimeData().getDay()) || (otherStartTimeData.getDay() == getEndTimeData().getDay())) {
                if (otherStartTimeData.getTime() >= getStartTimeData().getTime() && otherStartTimeData.getTime() <= getEndTimeData().getTime()) {
                    return true;
                }
            }
        }

        return false;
    }

    public int getSwitchIndex() {
        return mSwitchIndex;
    }

    public void setSwitchIndex(int switchIndex) {
        this.mSwitchIndex = switchIndex;
    }

    /**
     * Calculate expire time of this schedule.
     * @param timeZone time zone id used for the calculation.
     */
    public void calculateExpireTime(String timeZone) {
        // Begins at the current instant in the given zone; an unrecognised zone id makes
        // TimeZone.getTimeZone fall back to GMT, and the Utils value is multiplied by 1000L as a
        // long before it becomes epoch milliseconds.
        final Calendar currDate = new GregorianCalendar(TimeZone.getTimeZone(timeZone));
        currDate.setTimeInMillis(Utils.getTimeInSec() * 1000L);

        ScheduleTimeData endTimeData = getEndTimeData();

        if (endTimeData == null) {
            endTimeData = getStartTimeData();
        }
        // Calendar.DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so schedule days are matched
        // on that scale here.
        int currDay = currDate.get(Calendar.DAY_OF_WEEK);
        int scheduleDay = endTimeData.getDay();
        int year = currDate.get(Calendar.YEAR);
        int month = currDate.get(Calendar.MONTH);
        int monthDay = currDate.get(Calendar.DAY_OF_MONTH);
        int actualMaxDay = currDate.getActualMaximum(Calendar.DAY_OF_MONTH);
        int dayDiff = 0;

        // Days forward to the schedule's weekday, 0 when it is today: from Friday (6) to Monday
        // (2) gives 7 - 6 + 2 = 3.
        if (currDay < scheduleDay) {
            dayDiff = scheduleDay - currDay;
        } else if (currDay > scheduleDay) {
            dayDiff = TOTAL_DAY - currDay + scheduleDay;
        }

        // A day past the month's length rolls into the next month, e.g. the 30th plus 3 in a
        // 31-day month gives the 2nd.
        if ((monthDay + dayDiff) <= actualMaxDay) {
            monthDay += dayDiff;
        } else if ((monthDay + dayDiff) > actualMaxDay) {
            monthDay = monthDay + dayDiff - actualMaxDay;
            if (month == 12) {
                year++;
                month = 1;
            } else {
                month++;
            }
        }

        // Seconds since midnight are split into clock fields, e.g. 3725 becomes 01:02:05.
        int hour = (int) (endTimeData.getTime() / 3600);
        int min = (int) ((endTimeData.getTime() % 3600) / 60);
        int sec = (int) (endTimeData.getTime() % 60);

        final Calendar newScheduleDate = new GregorianCalendar(TimeZone.getTimeZone(timeZone));
        // The calendar starts at the current instant, and set() replaces only year through second,
        // so the millisecond field is still left over from now.
        newScheduleDate.set(year, month, monthDay, hour, min, sec);
        long selectedTime = newScheduleDate.getTimeInMillis();

        // Moves one week on when a repeating schedule's moment is not after now, or a one-time
        // schedule's moment is not after mCreatedTime; quick-run end points keep the computed
        // moment.
        if ((currDate.getTimeInMillis() >= selectedTime && endTimeData.isRepeat() == 1 && !endTimeData.isQuickRun())
                || (selectedTime <= mCreatedTime && endTimeData.isRepeat() == 0 && !endTimeData.isQuickRun())) {
            newScheduleDate.add(Calendar.DAY_OF_MONTH, 7);
        }
        // Integer division followed by multiplication drops the leftover milliseconds, e.g. 12345
        // becomes 12000.
        mExpireTime = (newScheduleDate.getTimeInMillis()) / 1000;
        mExpireTime *= 1000;

    }

    /**
     * Returns null, after printing the stack trace, when cloning throws, so callers that use the
     * result must check for it.
     */
    public ScheduleData cloneData() {
        ScheduleData cloneData = null;

        try {
            cloneData = (ScheduleData) this.clone();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return cloneData;
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        // super.clone copies fields shallowly, so both time points are replaced with their own
        // copies; editing the copy's start or end then leaves this schedule untouched.
        ScheduleData data = (ScheduleData) super.clone();

        if (data.getStartTimeData() != null) {
            data.setStartTimeData(data.getStartTimeData().cloneData());
        }
        if (data.getEndTimeData() != null) {
            data.setEndTimeData(data.getEndTimeData().cloneData());
        }

        return data;
    }
}
