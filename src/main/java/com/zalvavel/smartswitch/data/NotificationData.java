/*
 * Holds one notification's details as a mutable bean: a device name, an int switch state and power
 * event, a total usage and time kept as strings, and a flag plus platform name for remote-control
 * notifications. Nothing is checked or converted; a new instance has null strings, zero ints and
 * false until its setters are called.
 */
package com.zalvavel.smartswitch.data;

public class NotificationData {

    private String mDeviceName;
    private String mRemoteControlPlatform;
    private int mSwitchState;
    private int mPowerEvent;
    private String mTotalUsage;
    private String mTime;
    private boolean mIsRemoteControlNotification;

    public NotificationData() {
    }

    public void setDeviceName(String deviceName) {
        this.mDeviceName = deviceName;
    }

    public String getDeviceName() {
        return mDeviceName;
    }

    public void setSwitchState(int switchState) {
        this.mSwitchState = switchState;
    }

    public int getSwtichState() {
        return mSwitchState;
    }

    public void setTotalUsage(String totalUsage) {
        this.mTotalUsage = totalUsage;
    }

    public String getTotalUsage() {
        return mTotalUsage;
    }

    public void setPowerEvent(int powerEvent) {
        this.mPowerEvent = powerEvent;
    }

    public int getPowerEvent() {
        return mPowerEvent;
    }

    public  void setRemoteControlNotification(boolean remoteControlNotification) {
        this.mIsRemoteControlNotification = remoteControlNotification;
    }

    public boolean isRemoteControlNotification() {
        return mIsRemoteControlNotification;
    }

    public void setRemoteControlPlatform(String platform) {
        this.mRemoteControlPlatform = platform;
    }

    public String getRemoteControlPlatform() {
        return mRemoteControlPlatform;
    }

    /**
     * Stores the given string as the time exactly as passed; no date parsing or formatting happens
     * here.
     */
    public void setTime(String date) {
        this.mTime = date;
    }
    public String getTime() {
        return mTime;
    }
}
