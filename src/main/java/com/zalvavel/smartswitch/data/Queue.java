/*
 * Carries one command code together with the arguments it may need, as a mutable holder. The
 * possible arguments are a hashed MAC, a username and password, int, int array, byte array and
 * arbitrary object payloads, and Wi-Fi and mDNS flags. Which fields matter depends on the command,
 * and nothing here checks or clears the ones it leaves unused.
 */
package com.zalvavel.smartswitch.data;

public class Queue {

    private int mCommand;
    private String mHashedMac;
    private String mUsername;
    private String mPassword;
    private int[] mIntArrayData;
    private byte[] mByteArrayData;
    private int mIntData;
    private Object mObject;
    private boolean mIsWifi;
    private boolean mIsMDNSEnabled;

    public int getCommand() {
        return mCommand;
    }

    public void setCommand(int command) {
        this.mCommand = command;
    }

    public int getIntData() {
        return mIntData;
    }

    public void setIntData(int mIntData) {
        this.mIntData = mIntData;
    }

    public String getHashedMac() {
        return mHashedMac;
    }

    public void setHashedMac(String mHashedMac) {
        this.mHashedMac = mHashedMac;
    }

    public String getUsername() {
        return mUsername;
    }

    public void setUsername(String mUsername) {
        this.mUsername = mUsername;
    }

    public String getPassword() {
        return mPassword;
    }

    public void setPassword(String mPassword) {
        this.mPassword = mPassword;
    }

    public int[] getIntArrayData() {
        return mIntArrayData;
    }

    /**
     * Keeps the caller's array itself, not a copy, so later changes to that array show through
     * here.
     */
    public void setIntArrayData(int[] mIntArrayData) {
        this.mIntArrayData = mIntArrayData;
    }

    public byte[] getByteArrayData() {
        return mByteArrayData;
    }

    public void setByteArrayData(byte[] mByteArrayData) {
        this.mByteArrayData = mByteArrayData;
    }

    public boolean isWifi() {
        return mIsWifi;
    }

    public void setIsWifi(boolean mIsWifi) {
        this.mIsWifi = mIsWifi;
    }

    public boolean isMDNSEnabled() {
        return mIsMDNSEnabled;
    }

    /**
     * Despite the name, passing false turns the flag off again.
     */
    public void activateMDNS(boolean enabled) {
        mIsMDNSEnabled = enabled;
    }

    /**
     * Returns the stored value as plain Object, so the reader has to cast it to the type its
     * command expects.
     */
    public Object getObjectData() {
        return mObject;
    }

    public void setObjectData(Object object) {
        mObject = object;
    }
}
