// Stand-in for one smart switch or motion sensor reached through the native library libSmartSwitch.
// Built from one entry of the shared data file; keeps what the app sends it (switch states, schedules,
// sensor actions, current limit, button brightness, firmware) for as long as the JVM runs,
// and reports each switch change to the cloud stand-in.
package standin.device;

import standin.cloud.CloudServer;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class SimulatedDevice {
    /** Seconds between 1900-01-01 (the device clock's epoch) and 1970-01-01. */
    static final long SECONDS_1900_TO_1970 = 2208988800L;

    /** One schedule entry the device keeps, for a single switch (mask 1, 2 or 4). */
    public static class Schedule {
        public final int uniqueNumber; // bit 7 set = start time
        public final int flag;         // 1 one-time, 2 repeat
        public final int day;          // 0 every day, 1-7 Calendar.DAY_OF_WEEK
        public final int hour;
        public final int minute;
        public final int second;
        public final int switchMask;
        public final int command;      // 0 off, 1 on

        Schedule(int uniqueNumber, int flag, int day, int hour, int minute, int second, int switchMask, int command) {
            this.uniqueNumber = uniqueNumber;
            this.flag = flag;
            this.day = day;
            this.hour = hour;
            this.minute = minute;
            this.second = second;
            this.switchMask = switchMask;
            this.command = command;
        }

        boolean sameEntry(Schedule other) {
            if (switchMask != other.switchMask) return false;
            if (uniqueNumber == other.uniqueNumber && (uniqueNumber & 0x7f) != 0) return true;
            return day == other.day && hour == other.hour
                    && minute == other.minute && second == other.second && command == other.command;
        }
    }

    private final String mHashedMac;
    private final int mSwitchCount;
    private final TimeZone mTimeZone;
    private final int mLink;
    private final int mVolts;
    private final int mHertz;
    /** Watts drawn by the load on this switch when all its switches are on: the last usage span's. */
    private final double mLoadWatts;
    /** Hourly usage records: time (s since 1900, device wall clock), Wh in that hour, peak in mA*10. */
    private final long[] mUsageTimes;
    private final float[] mUsageWh;
    private final long[] mUsagePeaks;
    private double mUsageTotalWh;

    private String mFirmware;
    private int mSwitches;
    private int mCurrentLimit;
    private int mBrightness;
    private int mCriticalEvent;
    private long mShutOffTime;
    private long mLastManipulatedTime;
    private long mBootMillis;
    private double mAccruedWh;
    private long mAccruedAtMillis;
    private int mMotion;
    private boolean mReachable = true;
    private final ArrayList<Schedule> mSchedules = new ArrayList<Schedule>();
    private int mScheduleEntriesReceived;
    private byte[] mSensorActions;
    private int mSensorActionCount;

    @SuppressWarnings("unchecked")
    SimulatedDevice(Map<String, Object> entry, String timeZoneId) {
        mHashedMac = NativeBridge.sha1Hex((String) entry.get("mac"));
        String type = (String) entry.get("type");
        mSwitchCount = "Pid00".equals(type) ? 1 : "Pid03".equals(type) ? 2 : "Pid01".equals(type) ? 3 : 0;
        mFirmware = (String) entry.get("firmware");
        mTimeZone = TimeZone.getTimeZone(timeZoneId);

        // Settings the device starts with; a device entry without them starts from zeros.
        Map<String, Object> state = entry.get("state") != null
                ? (Map<String, Object>) entry.get("state") : Collections.<String, Object>emptyMap();
        mLink = intOf(state.get("link"));
        mVolts = intOf(state.get("volts"));
        mHertz = intOf(state.get("hertz"));
        mSwitches = intOf(state.get("switches"));
        mCurrentLimit = intOf(state.get("currentLimit"));
        mBrightness = intOf(state.get("brightness"));
        mMotion = intOf(state.get("motion"));
        long now = System.currentTimeMillis();
        mBootMillis = now - intOf(state.get("uptime")) * 1000L;
        mAccruedAtMillis = now;

        // Each usage span: {"daysAgo":d,"days":n,"watts":w,"on":[fromHour,toHour],"standby":s} gives,
        // from the day d days before today (by the device clock), one record per hour: w watt-hours in
        // the "on" hours, s in the others. An optional "peak" (mA) is the peak recorded in the "on"
        // hours (e.g. a motor's start) instead of w's crest.
        List<Object> usage = entry.get("usage") != null ? (List<Object>) entry.get("usage") : Collections.emptyList();
        int records = 0;
        for (Object o : usage) records += intOf(((Map<String, Object>) o).get("days")) * 24;
        mUsageTimes = new long[records];
        mUsageWh = new float[records];
        mUsagePeaks = new long[records];
        double loadWatts = 0;
        int n = 0;
        for (Object o : usage) {
            Map<String, Object> span = (Map<String, Object>) o;
            long start = (nowLocal1900() / 86400 - intOf(span.get("daysAgo"))) * 86400;
            double watts = ((Number) span.get("watts")).doubleValue();
            double standby = span.get("standby") != null ? ((Number) span.get("standby")).doubleValue() : 0;
            Number peak = (Number) span.get("peak");
            List<Object> on = (List<Object>) span.get("on");
            int onFrom = on != null ? intOf(on.get(0)) : 0;
            int onTo = on != null ? intOf(on.get(1)) : 24;
            int hours = intOf(span.get("days")) * 24;
            for (int h = 0; h < hours; h++) {
                int hourOfDay = h % 24;
                boolean isOn = hourOfDay >= onFrom && hourOfDay < onTo;
                double wh = isOn ? watts : standby;
                mUsageTimes[n] = start + h * 3600L;
                mUsageWh[n] = (float) wh;
                mUsagePeaks[n] = Math.round((isOn && peak != null ? peak.doubleValue() : peakMilliAmps(wh)) * 10);
                n++;
            }
            loadWatts = watts;
        }
        mLoadWatts = loadWatts;
        sortUsage();
    }

    private void sortUsage() {
        Integer[] order = new Integer[mUsageTimes.length];
        for (int i = 0; i < order.length; i++) order[i] = i;
        java.util.Arrays.sort(order, (a, b) -> Long.compare(mUsageTimes[a], mUsageTimes[b]));
        long[] times = mUsageTimes.clone();
        float[] wh = mUsageWh.clone();
        long[] peaks = mUsagePeaks.clone();
        for (int i = 0; i < order.length; i++) {
            mUsageTimes[i] = times[order[i]];
            mUsageWh[i] = wh[order[i]];
            mUsagePeaks[i] = peaks[order[i]];
            mUsageTotalWh += wh[order[i]];
        }
    }

    static int intOf(Object value) {
        return value == null ? 0 : ((Number) value).intValue();
    }

    /** Crest value of the current a resistive load of the given watts draws on this device's mains. */
    private double peakMilliAmps(double watts) {
        return mVolts > 0 ? watts / mVolts * 1000 * Math.sqrt(2) : 0;
    }

    // ---- what a test or DeviceSimulator reads ----

    public String getHashedMac() { return mHashedMac; }
    public boolean isSensor() { return mSwitchCount == 0; }
    public synchronized String getFirmware() { return mFirmware; }
    public synchronized int getSwitches() { return mSwitches; }
    /** The current limit in mA, as the device reports it (the app sends ten times this). */
    public synchronized int getCurrentLimit() { return mCurrentLimit; }
    public synchronized int getBrightness() { return mBrightness; }
    public synchronized int getCriticalEvent() { return mCriticalEvent; }
    public synchronized boolean isReachable() { return mReachable; }
    public int getLink() { return mLink; }
    public synchronized List<Schedule> getSchedules() { return new ArrayList<Schedule>(mSchedules); }
    /** Entries the app's schedule lists carried so far; one entry may cover several switches. */
    public synchronized int getScheduleEntriesReceived() { return mScheduleEntriesReceived; }

    /** Live readings: the load's watts in proportion to the switches that are on. */
    public synchronized double getPowerWatts() {
        if (mSwitchCount == 0) return 0;
        return mLoadWatts * Integer.bitCount(mSwitches & ((1 << mSwitchCount) - 1)) / mSwitchCount;
    }

    public synchronized int getCurrentMilliAmps() {
        return mVolts > 0 ? (int) Math.round(getPowerWatts() / mVolts * 1000) : 0;
    }

    public synchronized int getPeakMilliAmps() {
        return (int) Math.round(peakMilliAmps(getPowerWatts()));
    }

    public int getVolts() { return mVolts; }
    public int getHertz() { return mHertz; }

    /** kWh: the recorded hours plus what the load drew since the device was loaded. */
    public synchronized float getTotalKiloWattHours() {
        accrue();
        return (float) ((mUsageTotalWh + mAccruedWh) / 1000.0);
    }

    public synchronized long getRunningTimeSeconds() {
        return (System.currentTimeMillis() - mBootMillis) / 1000;
    }

    public synchronized long getLastManipulatedTime() { return mLastManipulatedTime; }
    public synchronized long getShutOffTime() { return mShutOffTime; }

    // ---- what the simulator changes ----

    synchronized void setReachable(boolean reachable) {
        mReachable = reachable;
    }

    synchronized void setMotion(int motion) {
        mMotion = motion;
    }

    /**
     * A schedule entry set on the device by a voice command (through the cloud, not this app): kept
     * like the app's entries, so the app reads it back as a remote-controlled schedule.
     */
    public synchronized void addVoiceCommandSchedule(int uniqueNumber, int flag, int day, int hour, int minute,
            int switchIndex, int command) {
        mSchedules.add(new Schedule(uniqueNumber, flag, day, hour, minute, 0, 1 << switchIndex, command));
    }

    /** Device clock: seconds since 1900 in the device's wall-clock time. */
    long nowLocal1900() {
        long now = System.currentTimeMillis();
        return (now + mTimeZone.getOffset(now)) / 1000 + SECONDS_1900_TO_1970;
    }

    private void accrue() {
        long now = System.currentTimeMillis();
        mAccruedWh += getPowerWatts() * (now - mAccruedAtMillis) / 3600000.0;
        mAccruedAtMillis = now;
    }

    /** Bit 16+i set: switch i takes bit i. Returns the new state. */
    synchronized int applySwitchCommand(int command) {
        accrue();
        int switches = mSwitches;
        for (int i = 0; i < mSwitchCount; i++) {
            if ((command & (1 << (16 + i))) != 0) {
                switches = (switches & ~(1 << i)) | (command & (1 << i));
            }
        }
        setSwitches(switches);
        return mSwitches;
    }

    /** Bit i = switch i. */
    synchronized void setSwitchesFromServer(int switchStatus) {
        accrue();
        setSwitches(switchStatus & ((1 << mSwitchCount) - 1));
    }

    /** A change is reported to the cloud, as the devices report theirs. */
    private void setSwitches(int switches) {
        if (switches == mSwitches) return;
        mLastManipulatedTime = nowLocal1900();
        mSwitches = switches;
        CloudServer.reportDeviceEvent(mHashedMac, switches);
    }

    /**
     * A load above the current limit trips the device: all switches off, the critical event flag
     * set and the shut-off time kept. Returns whether it tripped now.
     */
    synchronized boolean checkCurrentLimit() {
        if (mSwitchCount == 0 || mSwitches == 0 || mCurrentLimit <= 0) return false;
        if (getCurrentMilliAmps() <= mCurrentLimit) return false;
        accrue();
        setSwitches(0);
        mCriticalEvent |= 1;
        mShutOffTime = nowLocal1900();
        return true;
    }

    synchronized void setCurrentLimitCommand(int value) {
        mCurrentLimit = value / 10;
    }

    synchronized void setBrightness(int level) {
        mBrightness = level;
    }

    synchronized void clearCriticalEvent(int events) {
        mCriticalEvent &= ~events;
    }

    synchronized void updateFirmware(String version) {
        mFirmware = version;
        mBootMillis = System.currentTimeMillis();
    }

    /**
     * sendSchedule's buffer: [count, type, then 8 ints per entry: unique number, flag, day, hour,
     * minute, second, switch mask, command mask]. Entries for several switches are kept one per
     * switch. Types 1-3 add (an entry for the same switch with the same unique number, or the same
     * time and command, is replaced); 17-19 remove the matching entries.
     */
    synchronized void applySchedules(int[] buffer, int count) {
        int type = buffer != null && buffer.length > 1 ? buffer[1] : 0;
        boolean remove = type >= 17;
        mScheduleEntriesReceived += count;
        for (int e = 0; e < count && buffer != null && 2 + e * 8 + 8 <= buffer.length; e++) {
            int p = 2 + e * 8;
            for (int k = 0; k < 8; k++) {
                if ((buffer[p + 6] & (1 << k)) == 0) continue;
                Schedule s = new Schedule(buffer[p] & 0xff, buffer[p + 1] & 0xff, buffer[p + 2] & 0xff,
                        buffer[p + 3] & 0xff, buffer[p + 4] & 0xff, buffer[p + 5] & 0xff, 1 << k,
                        (buffer[p + 7] >> k) & 1);
                for (int i = mSchedules.size() - 1; i >= 0; i--) {
                    if (mSchedules.get(i).sameEntry(s)) mSchedules.remove(i);
                }
                if (!remove) mSchedules.add(s);
            }
        }
    }

    /** The kept schedules in scheduleListCallback's 8-byte layout. */
    synchronized byte[] scheduleBytes() {
        byte[] bytes = new byte[mSchedules.size() * 8];
        int i = 0;
        for (Schedule s : mSchedules) {
            bytes[i++] = (byte) s.uniqueNumber;
            bytes[i++] = (byte) s.flag;
            bytes[i++] = (byte) s.day;
            bytes[i++] = (byte) s.hour;
            bytes[i++] = (byte) s.minute;
            bytes[i++] = (byte) s.second;
            bytes[i++] = (byte) s.switchMask;
            bytes[i++] = (byte) s.command;
        }
        return bytes;
    }

    synchronized int scheduleCount() {
        return mSchedules.size();
    }

    /** sendSensorData's buffer (count 56-byte records, or null) replaces the kept actions, byte for byte. */
    synchronized void setSensorActions(byte[] buffer, int count) {
        mSensorActions = buffer;
        mSensorActionCount = count;
    }

    /** The kept actions as they were sent: the sensor reports carry them back unchanged. */
    synchronized byte[] sensorActionBytes() {
        return mSensorActions;
    }

    synchronized int sensorActionCount() {
        return mSensorActionCount;
    }

    /** The sensor readings: one 6-byte record, type 1 (motion) and its value. */
    synchronized byte[] sensorReadBytes() {
        return ByteBuffer.allocate(6).putShort((short) 1).putInt(mMotion).array();
    }

    /** Usage records of hours that have ended by the device clock. */
    synchronized int usageCount() {
        long now = nowLocal1900();
        int n = 0;
        while (n < mUsageTimes.length && mUsageTimes[n] + 3600 <= now) n++;
        return n;
    }

    /** Up to max records from index on, 12 bytes each: u32 time, float Wh, u32 peak mA*10. */
    synchronized byte[] usageBytes(int index, int max) {
        int end = Math.min(usageCount(), index + max);
        int n = Math.max(0, end - Math.max(0, index));
        ByteBuffer out = ByteBuffer.allocate(n * 12);
        for (int i = Math.max(0, index); i < end; i++) {
            out.putInt((int) mUsageTimes[i]);
            out.putFloat(mUsageWh[i]);
            out.putInt((int) mUsagePeaks[i]);
        }
        return out.array();
    }
}
