/*
 * Holds one device's readings and state, and turns the readings into display pairs. Each text
 * getter scales the raw integer to its unit and passes it to getText, which formats it in the
 * default locale or gives the NA text when the reading is unknown. The setters let a later update
 * overwrite only the live readings, the switch state and the version; every other field keeps the
 * value it had at construction.
 */
package com.zalvavel.smartswitch.data;

import android.content.Context;

import com.zalvavel.smartswitch.R;
import com.zalvavel.smartswitch.lib.SmartSwitchLib;

import java.util.Locale;

/**
 * One power switch report, from the device (SmartSwitchLib.deviceQueryCallback) or built from the
 * server's DeviceStatus JSON (DeviceListFragment).
 *
 * Units of the readings: currents in mA, voltage in 0.1 V, active power in 0.1 W, line frequency
 * in 0.1 Hz, total usage in kWh. A negative reading means unknown (the server sends -1 for what
 * it does not have). Times are seconds since 1900-01-01 on the device's clock, except the running
 * time, which is a duration in seconds (0 or less = unknown).
 */
public class DeviceReport {
    private String mHashedMac;
    private String mMasterHashedMac;
    /**
     * 1 = readings valid.
     */
    private int mPowerAvail;
    private int mRmsCurrent;
    private int mPeakCurrent;
    private int mRmsVolt;
    private int mActivePwr;
    private int mLineFreq;
    /**
     * 0 = none, SmartSwitchLib.CRITICAL_EVENT_OVERCURRENT = turned off by the current limit.
     */
    private int mCriticalEvent;
    private float mTotalUsage;
    /**
     * Kept raw; it is decoded only when getSwitchState wraps it.
     */
    private int mRawSwitchState;
    private long mLastManipulatedTime;
    private long mDeviceRunningTime;
    private long mDeviceShutOffTime;
    /**
     * Same units as the configured limit (mA, a multiple of 500).
     */
    private int mDeviceCurrentLimit;
    /**
     * 1-based level.
     */
    private int mDeviceButtonBrightnessLevel;

    /**
     * Not part of the device report; it stays null until setDeviceVersion is called.
     */
    private DeviceVersion mDeviceVersion;

    /**
     * The argument order is the device's report order. reserved7, reserved8, reserved9,
     * reserved11 and reserved13 are report fields the app does not use.
     */
    public DeviceReport(String hashedMac, int powerAvail, int rmsCurrent, int peakCurrent, int rmsVolt,
                        int activePwr, int reserved7, int reserved8, int reserved9, int lineFreq,
                        int reserved11, int criticalEvent, int reserved13, float totalUsage,
                        int rawSwitchState, long lastManipulatedTime, long deviceRunningTime,
                        long deviceShutOffTime, int deviceCurrentLimit, int deviceButtonBrightnessLevel,
                        String masterHashedMac) {
        // The reserved arguments are dropped here, and the master hash, although it is the last
        // argument, is stored alongside the device hash.
        mHashedMac = hashedMac;
        mPowerAvail = powerAvail;
        mRmsCurrent = rmsCurrent;
        mPeakCurrent = peakCurrent;
        mRmsVolt = rmsVolt;
        mActivePwr = activePwr;
        mLineFreq = lineFreq;
        mCriticalEvent = criticalEvent;
        mTotalUsage = totalUsage;
        mRawSwitchState = rawSwitchState;
        mLastManipulatedTime = lastManipulatedTime;
        mDeviceRunningTime = deviceRunningTime;
        mDeviceShutOffTime = deviceShutOffTime;
        mDeviceCurrentLimit = deviceCurrentLimit;
        mDeviceButtonBrightnessLevel = deviceButtonBrightnessLevel;
        mMasterHashedMac = masterHashedMac;
    }

    public String getHashedMac() {
        return mHashedMac;
    }

    public String getMasterHashedMac() {
        return mMasterHashedMac;
    }

    public int getPowerAvail() {
        return mPowerAvail;
    }

    public void setRmsCurrent(int rmsCurrent) {
        mRmsCurrent = rmsCurrent;
    }

    public void setRmsVolt(int rmsVolt) {
        mRmsVolt = rmsVolt;
    }

    public void setActivePwr(int activePwr) {
        mActivePwr = activePwr;
    }

    public void setLineFreq(int lineFreq) {
        mLineFreq = lineFreq;
    }

    public void setTotalUsage(float totalUsage) {
        mTotalUsage = totalUsage;
    }

    /**
     * The raw state, bit i = switch i.
     */
    public void setSwitchState(int rawSwitchState) {
        mRawSwitchState = rawSwitchState;
    }

    /**
     * A new, not yet decoded PowerSwitchData holding the raw state.
     */
    public PowerSwitchData getSwitchState() {
        // Each call builds a new object from the int, so changes made to it do not reach this
        // report.
        return new PowerSwitchData(mHashedMac, mRawSwitchState);
    }

    public long getLastManipulatedTime() {
        return mLastManipulatedTime;
    }

    public long getDeviceRunningTime() {
        return mDeviceRunningTime;
    }

    public long getDeviceShutOffTime() {
        return mDeviceShutOffTime;
    }

    public int getDeviceCurrentLimit() {
        return mDeviceCurrentLimit;
    }

    public int getDeviceButtonBrightnessLevel() {
        return mDeviceButtonBrightnessLevel;
    }

    public boolean didDeivceTurnedOffDueToCurrentLimit() {
        // Only the overcurrent code counts; any other non-zero event gives false.
        return mCriticalEvent == SmartSwitchLib.CRITICAL_EVENT_OVERCURRENT;
    }

    public void setDeviceVersion(DeviceVersion deviceVersion) {
        mDeviceVersion = deviceVersion;
    }

    public DeviceVersion getDeviceVersion() {
        return mDeviceVersion;
    }

    /**
     * The display getters below return {value, unit}, e.g. {"0.52", "A"}. An unknown (negative)
     * reading gives the "NA" text and an empty unit.
     */
    public String[] getRmsCurrentText(Context context) {
        // Example: 1234 mA becomes 1.234, which is shown as "1.23" with unit "A".
        return getText(context, mRmsCurrent < 0, mRmsCurrent / 1000.0f, "%.2f", "A");
    }

    public String[] getPeakCurrentText(Context context) {
        return getText(context, mPeakCurrent < 0, mPeakCurrent / 1000.0f, "%.2f", "A");
    }

    public String[] getRmsVoltText(Context context) {
        // Example: 2301 becomes "230.1" with unit "V".
        return getText(context, mRmsVolt < 0, mRmsVolt / 10.0f, "%.1f", "V");
    }

    public String[] getRmsPowerText(Context context) {
        // Example: 605 becomes "60.5" with unit "W".
        return getText(context, mActivePwr < 0, mActivePwr / 10.0f, "%.1f", "W");
    }

    public String[] getLineFrequencyText(Context context) {
        // Example: 500 becomes "50.0" with unit "Hz".
        return getText(context, mLineFreq < 0, mLineFreq / 10.0f, "%.1f", "Hz");
    }

    /**
     * Below 1 kWh the usage is shown in Wh.
     */
    public String[] getTotalUsageText(Context context) {
        // Example: 0.25 kWh is shown as "250.0" Wh, while 1.0 is shown as "1.00" kWh. A negative
        // value skips this branch and becomes NA below.
        if (mTotalUsage >= 0 && mTotalUsage < 1.0f) {
            return getText(context, false, mTotalUsage * 1000.0f, "%.1f", "Wh");
        }
        return getText(context, mTotalUsage < 0, mTotalUsage, "%.2f", "kWh");
    }

    private static String[] getText(Context context, boolean unknown, float value, String format, String unit) {
        if (unknown) {
            return new String[] {context.getString(R.string.NA), ""};
        }
        // Uses the default locale, so in some locales the decimal separator is a comma; the text
        // is for display, not for parsing back.
        return new String[] {String.format(Locale.getDefault(), format, value), unit};
    }
}
