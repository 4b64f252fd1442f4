/*
 * Stand-in for the Samsung SDK's SsdkUnsupportedException (com.samsung.android.sdk), written from
 * MainActivity and SamsungAccessoryProtocolService: SA.initialize may throw it, and getType says
 * why the SDK cannot be used (the app reads 0 to 4).
 */
package com.samsung.android.sdk;

public class SsdkUnsupportedException extends Exception {

    private final int mType;

    public SsdkUnsupportedException(String message, int type) {
        super(message);
        mType = type;
    }

    public int getType() {
        return mType;
    }
}
