/*
 * Carries one callback's fields, set once in the constructor and read through getters; there are
 * no setters, so a message does not change after it is created.
 */
package com.zalvavel.smartswitch.data;

/**
 * One callback from the native library (or the app itself), carried as Message.obj: the
 * command, the device it concerns, its master device, an int value and an optional payload.
 */
public class CallbackMessage {
    private int mCommand;
    private String mHashedMac;
    private String mMasterHashedMac;
    private int mValue;
    /**
     * Untyped payload, possibly null; the receiver must know what type to cast it to.
     */
    private Object mObject;

    public CallbackMessage(int command, String hashedMac, String masterHashedMac, int value, Object object) {
        mCommand = command;
        mHashedMac = hashedMac;
        mMasterHashedMac = masterHashedMac;
        mValue = value;
        mObject = object;
    }

    public String getHashedMac() {
        return mHashedMac;
    }

    public String getMasterHashedMac() {
        return mMasterHashedMac;
    }

    public int getValue() {
        return mValue;
    }

    public Object getObject() {
        return mObject;
    }
}
