/*
 * Holds one reading, set in the constructor, with no setters.
 */
package com.zalvavel.smartswitch.data;

/**
 * One sensor reading from a sensor report: the sensor type and its value (for motion, 0 = no
 * motion, 1 = motion).
 */
public class SensorData {
    /**
     * Kept as a short; no getter exposes it.
     */
    private short mSensorType;
    private int mSensorValue;

    public SensorData(short sensorType, int value) {
        mSensorType = sensorType;
        mSensorValue = value;
    }

    public int getSensorValue() {
        return mSensorValue;
    }
}
