/*
 * Plain holder for one sensor-driven action: the hashed MAC it belongs to, a target hashed MAC, a
 * sensor value, and two pairs of wait time and action named prior and after. It has no logic
 * beyond getters and setters, and nothing in it checks or converts the values it is given.
 */
package com.zalvavel.smartswitch.data;

public class SensorActionData {
    private int mSensorValue;
    private String mHashedMac;
    private String mTargetHashedMac;
    private int mPriorWaitTime;
    private int mPriorAction;
    private int mAfterWaitTime;
    private int mAfterAction;

    /**
     * Leaves both strings null and every number 0 until the setters run.
     */
    public SensorActionData() {

    }

    /**
     * Argument order differs from field order: the two MAC strings come first, then the sensor
     * value, then the prior and after wait/action pairs.
     */
    public SensorActionData(String hashedMac, String targetHashedMac, int sensorValue, int priorWaitTime, int priorAction, int afterWaitTime, int afterAction) {
        this.mHashedMac = hashedMac;
        this.mTargetHashedMac = targetHashedMac;
        this.mSensorValue = sensorValue;
        this.mPriorWaitTime = priorWaitTime;
        this.mPriorAction = priorAction;
        this.mAfterWaitTime = afterWaitTime;
        this.mAfterAction = afterAction;
    }

    public int getSensorValue() {
        return mSensorValue;
    }

    public void setSensorValue(int mSensorValue) {
        this.mSensorValue = mSensorValue;
    }

    public String getHashedMac() {
        return mHashedMac;
    }

    public void setHashedMac(String mHashedMac) {
        this.mHashedMac = mHashedMac;
    }

    public String getTargetHashedMac() {
        return mTargetHashedMac;
    }

    public void setTargetHashedMac(String mTargetHashedMac) {
        this.mTargetHashedMac = mTargetHashedMac;
    }

    public int getPriorWaitTime() {
        return mPriorWaitTime;
    }

    public void setPriorWaitTime(int mPriorWaitTime) {
        this.mPriorWaitTime = mPriorWaitTime;
    }

    public int getPriorAction() {
        return mPriorAction;
    }

    public void setPriorAction(int mPriorAction) {
        this.mPriorAction = mPriorAction;
    }

    public int getAfterWaitTime() {
        return mAfterWaitTime;
    }

    public void setAfterWaitTime(int mAfterWaitTime) {
        this.mAfterWaitTime = mAfterWaitTime;
    }

    public int getAfterAction() {
        return mAfterAction;
    }

    public void setAfterAction(int mAfterAction) {
        this.mAfterAction = mAfterAction;
    }

}
