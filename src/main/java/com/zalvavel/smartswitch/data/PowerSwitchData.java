/*
 * Pairs a hashed MAC string with a packed int of switch states and unpacks it into one 0 or 1
 * value per switch.
 */
package com.zalvavel.smartswitch.data;

public class PowerSwitchData {

    private String mHashedMac;
    private int mSwitchState;
    private int[] mSwitchStateArr;

    public PowerSwitchData(String hashedMac, int switchState) {
        this.mHashedMac = hashedMac;
        this.mSwitchState = switchState;
    }

    public String getHashedMac() {
        return mHashedMac;
    }
    /**
     * Bit i of the raw state becomes element i, lowest bit first; raw 5 with 3 switches gives
     * [1,0,1]. Call this before getPowerSwitchState.
     */
    public void decodePowerSiwtchState(int numberOfSwtich) {
        mSwitchStateArr = new int[numberOfSwtich];
        for ( int i=0 ; i<mSwitchStateArr.length ; i++) {
            mSwitchStateArr[i] = mSwitchState >> i & 1;
        }
    }
    /**
     * Returns -1 before decoding or when index is at or past the switch count; a negative index
     * throws.
     */
    public int getPowerSwitchState(int index) {
        if (mSwitchStateArr == null)
            return -1;
        if (index < mSwitchStateArr.length)
            return mSwitchStateArr[index];
        else return -1;
    }
    public int getRawSwitchState() {
        return mSwitchState;
    }

}
