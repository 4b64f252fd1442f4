/*
 * Splits a raw firmware string once, in the constructor, into its version and service pack parts.
 * It keeps the untouched raw string and the device hash beside them for the getters.
 */
package com.zalvavel.smartswitch.data;

/**
 * The firmware version a device reports. The raw form is "<version>.<servicePack>", e.g. "3.1"
 * (shown "FW v3.1"); the service pack is the part after the last dot.
 */
public class DeviceVersion {
    private String mHashedMac;
    private String mRawFirmwareVersion;
    private String mVersion;
    private String mServicePackVersion;

    /**
     * A null or empty raw version gives an empty version, which callers take as "unknown". A raw
     * version without a dot is all version, with service pack "0".
     */
    public DeviceVersion(String hashedMac, String rawFirmwareVersion) {
        mHashedMac = hashedMac;
        // Stored as given, so it may be null or carry surrounding spaces even though the parsed
        // parts do not.
        mRawFirmwareVersion = rawFirmwareVersion;

        // Trimming first means " 3.1 " parses the same as "3.1", and a string of only spaces
        // counts as empty.
        String raw = rawFirmwareVersion == null ? "" : rawFirmwareVersion.trim();
        int dot = raw.lastIndexOf('.');
        if (raw.isEmpty()) {
            mVersion = "";
            mServicePackVersion = "";
        } else if (dot < 0) {
            mVersion = raw;
            mServicePackVersion = "0";
        } else {
            // Splits at the last dot: "3.1.2" gives version "3.1" and service pack "2", and "3."
            // gives an empty service pack.
            mVersion = raw.substring(0, dot);
            mServicePackVersion = raw.substring(dot + 1);
        }
    }

    public String getHashedMac() {
        return mHashedMac;
    }

    public String getRawFirmwareVersion() {
        return mRawFirmwareVersion;
    }

    public String getVersion() {
        return mVersion;
    }

    public String getServicePackVersion() {
        return mServicePackVersion;
    }
}
