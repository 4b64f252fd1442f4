/*
 * Keeps one process-wide copy of the server's firmware folder list and answers whether a device's
 * firmware is behind it. syncOTAServer fetches the list on a new thread, parses every folder and
 * then swaps the whole list into a volatile field. Callers of hasOTAUpdate on any thread therefore
 * see either the old list or the complete new one, without locking. hasOTAUpdate is false until
 * the first successful sync, because the list starts empty. deInit only clears the static
 * reference, so a sync already running still writes into the dropped instance.
 */
package com.zalvavel.smartswitch.utils;

import com.zalvavel.smartswitch.application.SmartSwitchApplication;
import com.zalvavel.smartswitch.data.NameValuePair;
import com.zalvavel.smartswitch.data.OTAFolderData;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Knows the firmware catalogue of the account server and tells whether a device's firmware is
 * older than the newest one in it.
 *
 * The catalogue is read with a form post of c=list to https://<host>/api/firmware; the reply is
 * {"result":1,"folders":[{"folder":..,"path":..,"version":"3.2","firmware":true,
 * "servicePack":true,"signature":true}, ...]}, one OTAFolderData per folder.
 */
public class OTAVersionChecker {
    /**
     * The host is inserted as is, so a host that includes a port keeps it in the URL.
     */
    private static final String FIRMWARE_API = "https://%s/api/firmware";
    private static final String CMD = "c";
    private static final String CMD_LIST = "list";

    /**
     * Read and written only inside the class-locked getInstance and deInit.
     */
    private static OTAVersionChecker mInstance;

    /**
     * The last catalogue read; empty until a sync has finished. Replaced as a whole, never changed.
     */
    private volatile ArrayList<OTAFolderData> mOTAFolderList = new ArrayList<OTAFolderData>();

    private OTAVersionChecker() {
    }

    public static synchronized OTAVersionChecker getInstance() {
        if (mInstance == null) {
            mInstance = new OTAVersionChecker();
        }
        return mInstance;
    }

    /**
     * Drops the instance and its catalogue; the next getInstance() starts empty.
     */
    public static synchronized void deInit() {
        mInstance = null;
    }

    /**
     * Reads the catalogue from the server at host (host[:port]) on a background thread. Until it
     * has been read, the previous catalogue stays in use; a failed read keeps it too.
     */
    public void syncOTAServer(final String host) {
        // Every call starts its own thread. Overlapping syncs are not coordinated, so the one that
        // finishes last sets the list.
        new Thread(new Runnable() {
            @Override
            public void run() {
                ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new NameValuePair(CMD, CMD_LIST));

                // Uses the default network and sends no extra headers. A null reply means an HTTP
                // error, no connection or an exception in HttpMgr.
                String result = HttpMgr.post(null, String.format(FIRMWARE_API, host), null, params);
                if (result == null || result.isEmpty()) {
                    if (SmartSwitchApplication.LOG) Utils.printLog(4096, "SmartSwitch", "syncOTAServer: no reply from " + host);
                    return;
                }

                try {
                    JSONObject reply = new JSONObject(result);
                    // getInt throws if "result" is missing or not a number. The catch below then
                    // keeps the previous list.
                    if (reply.getInt("result") != 1) {
                        if (SmartSwitchApplication.LOG) Utils.printLog(4096, "SmartSwitch", "syncOTAServer: result " + reply.getInt("result"));
                        return;
                    }

                    ArrayList<OTAFolderData> folderList = new ArrayList<OTAFolderData>();
                    // getJSONArray throws when "folders" is missing, before anything is assigned,
                    // so a malformed reply never empties the list.
                    JSONArray folders = reply.getJSONArray("folders");
                    for (int i = 0; i < folders.length(); i++) {
                        JSONObject folder = folders.getJSONObject(i);
                        OTAFolderData data = new OTAFolderData();
                        // The opt getters give "" or false for missing keys. A folder without
                        // "firmware" is then skipped by hasOTAUpdate, and one with an empty
                        // version fails parseInt there and is skipped too.
                        data.setFoldername(folder.optString("folder"));
                        data.setFolderPath(folder.optString("path"));
                        data.setFirmwareVersion(folder.optString("version"));
                        data.setHaveFirmwareFile(folder.optBoolean("firmware"));
                        data.setHaveServicePackFile(folder.optBoolean("servicePack"));
                        data.setHaveServicePackSignatureFile(folder.optBoolean("signature"));
                        folderList.add(data);
                    }
                    // Assigned only after the loop has parsed every folder, so readers never see a
                    // half-built list.
                    mOTAFolderList = folderList;

                    if (SmartSwitchApplication.LOG) Utils.printLog(4096, "SmartSwitch", "syncOTAServer: " + folderList.size() + " folders");
                } catch (Exception e) {
                    if (SmartSwitchApplication.LOG) Utils.printLog(4096, "SmartSwitch", "syncOTAServer: " + e);
                }
            }
        }).start();
    }

    /**
     * True when the catalogue holds a usable folder with a newer version than rawFirmwareVersion
     * ("<version>.<servicePack>"). Versions are compared number by number, so "3.10" is newer
     * than "3.9". A folder is usable when it has the firmware file and, if it has a service pack,
     * also the pack's signature.
     */
    public boolean hasOTAUpdate(String rawFirmwareVersion) {
        if (rawFirmwareVersion == null || rawFirmwareVersion.trim().isEmpty()) {
            return false;
        }

        // The loop takes the list current at its start. A sync that finishes during the loop does
        // not affect this pass.
        for (OTAFolderData folder : mOTAFolderList) {
            if (!folder.haveFirmwareFile()) {
                continue;
            }
            if (folder.haveServicePackFile() && !folder.haveServicePackSignatureFile()) {
                continue;
            }
            try {
                // Returns at the first newer usable folder. For example, a folder "3.10" against
                // the device's "3.9.2": 3 equals 3, then 10 > 9, so the result is 1 and true.
                if (compareVersions(folder.getFirmwareVersion(), rawFirmwareVersion) > 0) {
                    return true;
                }
            } catch (NumberFormatException e) {
                if (SmartSwitchApplication.LOG) Utils.printLog(4096, "SmartSwitch", "hasOTAUpdate: " + e);
            }
        }
        return false;
    }

    /**
     * Compares dotted versions part by part as numbers; a missing part counts as 0 ("3" == "3.0").
     */
    private static int compareVersions(String lhs, String rhs) {
        // split drops trailing empty parts, so "3.2." reads as 3.2. A leading or doubled dot gives
        // an empty part that parseInt rejects.
        String[] lhsParts = lhs.trim().split("\\.");
        String[] rhsParts = rhs.trim().split("\\.");
        // Extra parts matter only when they are not 0: "3.2.0" vs "3.2" gives 0, and "3.2.1" vs
        // "3.2" gives 1.
        int count = Math.max(lhsParts.length, rhsParts.length);
        for (int i = 0; i < count; i++) {
            // A part larger than Integer.MAX_VALUE also throws NumberFormatException.
            int l = i < lhsParts.length ? Integer.parseInt(lhsParts[i].trim()) : 0;
            int r = i < rhsParts.length ? Integer.parseInt(rhsParts[i].trim()) : 0;
            if (l != r) {
                return l < r ? -1 : 1;
            }
        }
        return 0;
    }
}
