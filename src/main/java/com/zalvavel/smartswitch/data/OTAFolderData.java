/*
 * Describes one folder as a mutable bean: its name, path and a firmware version string, plus flags
 * telling whether a firmware file, a service pack file and a service pack signature file are
 * present. The class only keeps what callers set and never reads the file system, so each flag
 * stays false until it is set.
 */
package com.zalvavel.smartswitch.data;

public class OTAFolderData {

    private String mFoldername;
    private String mFolderpath;
    private String mFirmwareVersion;
    private boolean mHaveFirmwareFile;
    private boolean mHaveServicePackSignatureFile;
    private boolean mHaveServicePackFile;

    public OTAFolderData() {
    }

    public void setFoldername(String foldername) {
        this.mFoldername = foldername;
    }

    public String getFoldername() {
        return mFoldername;
    }
    /**
     * The setter is spelled setFolderPath and the getter getFolderpath; both work on the same
     * field.
     */
    public void setFolderPath(String folderPath) {
        this.mFolderpath = folderPath;
    }

    public String getFolderpath() {
        return mFolderpath;
    }
    public void setFirmwareVersion(String firmwareVersion) {
        this.mFirmwareVersion = firmwareVersion;
    }

    public String getFirmwareVersion() {
        return mFirmwareVersion;
    }
    public void setHaveFirmwareFile(boolean have) {
        this.mHaveFirmwareFile = have;
    }

    public boolean haveFirmwareFile() {
        return mHaveFirmwareFile;
    }
    public void setHaveServicePackSignatureFile(boolean have) {
        this.mHaveServicePackSignatureFile = have;
    }

    public boolean haveServicePackSignatureFile() {
        return mHaveServicePackSignatureFile;
    }
    public void setHaveServicePackFile(boolean have) {
        this.mHaveServicePackFile = have;
    }

    public boolean haveServicePackFile() {
        return mHaveServicePackFile;
    }
}
