/*
 * Bundles one device list card with the mutable flags the list code changes as reports and
 * firmware updates arrive. The class does no locking itself; callers synchronize on the shared
 * mutex object when they change the update flags or the report counter together.
 */
package com.zalvavel.smartswitch.data;

import android.view.View;

/**
 * Per-card state of the device list: the card's view and device, whether it is shown as
 * disconnected, and the firmware update state. The update flags and the report counter are
 * changed together under getDeviceViewDataMutex().
 */
public class DeviceViewData {
    private String mDeviceHashedMac;
    private View mDeviceView;
    private DeviceData mDeviceData;

    /**
     * Final, so every caller locks the same object for the card's whole life.
     */
    private final Object mDeviceViewDataMutex = new Object();

    private boolean mIsDisconnected = false;
    /**
     * A new card is not updating and may start updating, so its reports are applied.
     */
    private boolean mIsFirmwareUpdating = false;
    private boolean mCanStartUpdating = true;
    /**
     * Reports counted while a firmware update runs.
     */
    private int mDeviceReportReceivedCounter = 0;
    /**
     * Stays false until the list code marks that a firmware version has been received for this
     * card.
     */
    private boolean mInitialFirmwareVerReceived = false;
    private int mRefreshCounter = 0;

    /**
     * The view may be null.
     */
    public DeviceViewData(String hashedMac, View deviceView, DeviceData deviceData) {
        mDeviceHashedMac = hashedMac;
        mDeviceView = deviceView;
        mDeviceData = deviceData;
    }

    public String getDeviceHashedMac() {
        return mDeviceHashedMac;
    }

    public View getDeviceView() {
        return mDeviceView;
    }

    public Object getDeviceViewDataMutex() {
        return mDeviceViewDataMutex;
    }

    public boolean isDisconnected() {
        return mIsDisconnected;
    }

    public void setDisconnected(boolean disconnected) {
        mIsDisconnected = disconnected;
    }

    public boolean isFirmwareUpdating() {
        return mIsFirmwareUpdating;
    }

    public void setFirmwareUpdating(boolean updating) {
        mIsFirmwareUpdating = updating;
    }

    public boolean canStartUpdating() {
        return mCanStartUpdating;
    }

    /**
     * The setter's name differs from the flag's: it stores whether an update may start.
     */
    public void setStartUpdating(boolean canStart) {
        mCanStartUpdating = canStart;
    }

    public int getDeviceReportReceivedCounter() {
        return mDeviceReportReceivedCounter;
    }

    public void incrementDeviceReportReceivedCounter() {
        // Not synchronized itself; call it while holding the card's mutex, together with the
        // update flags.
        mDeviceReportReceivedCounter++;
    }

    public void resetDeviceReportReceivedCounter() {
        mDeviceReportReceivedCounter = 0;
    }

    public boolean hasInitialFirmwareVerReceived() {
        return mInitialFirmwareVerReceived;
    }

    public void setInitialFirmwareVerReceived(boolean received) {
        mInitialFirmwareVerReceived = received;
    }

    /**
     * Called on every report for the card.
     */
    public void resetRefreshCounter() {
        mRefreshCounter = 0;
    }
}
