/*
 * Carries one report from a sensor device: its hashed MAC, a master hashed MAC, lists of sensor
 * readings and actions, a running time and an optional device version. Apart from the device
 * version, every value is fixed by the constructor, since no other setters exist.
 */
package com.zalvavel.smartswitch.data;

import java.util.ArrayList;

public class SensorReport {
    private String mHashedMac;
    private String mMasterHashedMac;

    private DeviceVersion mDeviceVersion;
    private ArrayList<SensorData> mSensorDataList;
    private ArrayList<SensorActionData> mSensorActionList;
    private long mSensorRunningTime;

    /**
     * The lists are kept as the references passed in, so later changes to them by the caller show
     * through the getters; the int running time is widened to long.
     */
    public SensorReport(String hashedMac, String masterHashedMac, ArrayList<SensorData> sensorDataList,
                        ArrayList<SensorActionData> sensorActionList, int sensorRunningTime) {
        mHashedMac = hashedMac;
        mMasterHashedMac = masterHashedMac;
        mSensorDataList = sensorDataList;
        mSensorActionList = sensorActionList;
        mSensorRunningTime = sensorRunningTime;
    }

    public String getHashedMac() {
        return mHashedMac;
    }

    public String getMasterHashedMac() {
      return mMasterHashedMac;

    }

    public ArrayList<SensorData> getSensorDataList() {
        return mSensorDataList;
    }

    public ArrayList<SensorActionData> getSensorActionList() {
        return mSensorActionList;
    }

    /**
     * The device version stays null until this is called.
     */
    public void setDeviceVersion(DeviceVersion deviceVersion) {
        mDeviceVersion = deviceVersion;
    }

    public DeviceVersion getDeviceVersion() {
        return mDeviceVersion;
    }

    public long getSensorRunningTime() {
       return mSensorRunningTime;
    }
}
