/*
 * Holds a byte array and an int count in public mutable fields.
 */
package com.zalvavel.smartswitch.data;

public class RawPowerUsageData {
    public int count;
    public byte[] dataList;
}
