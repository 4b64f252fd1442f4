package com.zalvavel.smartswitch.main;
import android.app.Fragment;
import android.content.Context;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.PowerManager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;

import com.zalvavel.smartswitch.R;
import com.zalvavel.smartswitch.application.SmartSwitchApplication;
import com.zalvavel.smartswitch.data.DeviceData;
import com.zalvavel.smartswitch.data.ProfileData;
import com.zalvavel.smartswitch.data.UserData;
import com.zalvavel.smartswitch.services.SmartSwitchServiceUtils;
import com.zalvavel.smartswitch.utils.API;
import com.zalvavel.smartswitch.utils.DbMgr;
import com.zalvavel.smartswitch.utils.Utils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements ServiceConnection {

    private DbMgr mDbMgr;

    private SmartSwitchServiceUtils mServiceUtil;
    private Fragment mCurrentFragment;

    private UserData mCurrentUser;
    private CallbackHandler mHandler = new CallbackHandler(this);


    private ArrayList<DeviceData> mUserDeviceDataList;
    private Map<String, String> mExtraHeaderForSSE;

    private boolean mChangePasswordAllowed = true;
    private boolean mIsWifiSsidBssidUpdated =false;

    /*
     * verify the stored login of the current user with the server (retrying for up to 10 seconds)
     * if the account is active, start the server side event listener and the process
     * otherwise show the matching dialog, or fall back to offline mode when the server cannot be reached
     */
    private void verifyLoginStatus() {
        final UserData userData = mDbMgr.getUser(mCurrentUser.getId());

        try {
            if (userData != null && !TextUtils.isEmpty(userData.getPassword()) && !TextUtils.isEmpty(userData.getUsername())) {

                // The server is sent a hash of the username, not the plain name. The stored
                // password value is passed as it is.
                final String username = mServiceUtil.hashString(userData.getUsername());
		Utils.setProcessToDefaultNetwork(getConnectivityManager());
		((IntroFragment) mCurrentFragment).setUserInfo(userData);
		setCurrentUser(userData.getId());
		boolean isInternetConnected = false;
		JSONObject jsonObj = null;
		long startTime = System.currentTimeMillis();
		do {
		    isInternetConnected = Utils.tryPingCheck();
		    if (!isInternetConnected) {
		   	Utils.printLog(8192, "SmartSwitch", "Ping failed");
		    }
                    jsonObj = API.verityUserSigninToken(mServiceUtil.getServerUrl(userData.getRegion()), username, userData.getPassword(), Utils.generateUniqueIdFromUUID(this, getWifiManager(), null), Utils.getSoftwareVersion(this), null);
		} while (!(isInternetConnected && jsonObj != null) && !mServiceUtil.isOfflineMode() && (System.currentTimeMillis() - startTime <= 10000));
		if (jsonObj != null && isInternetConnected) {
                    int respCode = jsonObj.getInt("result");
                    if (respCode == 1) {
                        if (jsonObj.getInt("isTokenMatch") == 1) {
                            final int state = jsonObj.getInt("state");
                            if (state == 1 || state == 6) {
                                long serverTime = jsonObj.getLong("server_time");
                                int logLevel = jsonObj.getInt("log");
                                String email = jsonObj.getString("email");
                                int pwdcng = jsonObj.getInt("pwdcng");
                                // Starts the local timer from the server's clock value, so later
                                // timing follows server time.
                                Utils.startTimer(serverTime);
                                mChangePasswordAllowed = pwdcng == 1;
                                if (jsonObj.has("devices") && !jsonObj.isNull("devices")) {
                                    JSONObject jsonObjDevice = jsonObj.getJSONObject("devices");
                                    int taskCnt = jsonObjDevice.getInt("count");

                                    if (taskCnt > 0) {
                                        JSONArray deviceArray = jsonObjDevice.getJSONArray("devices");
                                        ArrayList<DeviceData> userDeviceList = new ArrayList<DeviceData>();
                                        // Loops over the server's "count", not the array length.
                                        // If count is larger than the array, getJSONObject throws
                                        // and the outer catch shows the generic server error
                                        // dialog. Entries that fail to parse are skipped.
                                        for (int i = 0; i < taskCnt; i++) {
                                            DeviceData deviceData = DeviceData.parseDeviceJSONData(deviceArray.getJSONObject(i), userData.getId());
                                            if (deviceData != null) userDeviceList.add(deviceData);
                                        }

                                        // Set remote control disable or enable using local database
                                        mDbMgr.updateDeviceNameAndRemoteControlStatusToLocalDB(userDeviceList);

                                        setUserDeviceDataList(userDeviceList);
                                    }
                                    // Every local device for this user whose hashed MAC is missing
                                    // from the current list gets deleted. When the server reports
                                    // a count of zero, the list keeps whatever it held before this
                                    // call, or stays null, and then every local device is removed.
                                    ArrayList<DeviceData> deviceList = mDbMgr.getAllDeviceList(userData.getId());
                                    for (int j = 0; j < deviceList.size(); j++) {
                                        DeviceData deviceData = deviceList.get(j);
                                        boolean isFound = false;
                                        if (mUserDeviceDataList != null) {
                                            for (int k = 0; k < mUserDeviceDataList.size(); k++) {
                                                if (deviceData.getHashedMac().equals(mUserDeviceDataList.get(k).getHashedMac())) {
                                                    isFound = true;
                                                    break;
                                                }
                                            }
                                        }
                                        if (!isFound) {
                                            mDbMgr.deleteDevice(deviceData);
                                        }
                                    }
                                }

                                if (jsonObj.has("profiles") && !jsonObj.isNull("profiles")) {
                                    JSONObject jsonObjProfiles = jsonObj.getJSONObject("profiles");
                                    int profileCount = jsonObjProfiles.getInt("count");
                                    ArrayList<ProfileData> profileList = new ArrayList<ProfileData>();
                                    if (profileCount > 0) {
                                        JSONArray profileArray = jsonObjProfiles.getJSONArray("profiles");
                                        for (int i = 0; i < profileCount; i++) {
                                            ProfileData profileData = ProfileData.parseProfileJSONData(profileArray.getJSONObject(i), userData.getId());
                                            if (profileData != null) {
                                                // Upserts by UUID. An existing row is updated in
                                                // place, so its local id, which is used as the
                                                // current profile id, stays stable.
                                                if (mDbMgr.isProfileUuidExist(userData.getId(), profileData.getUuid())) {
                                                    mDbMgr.updateProfileUsingUUID(profileData);
                                                } else {
                                                    mDbMgr.addProfile(profileData);
                                                }
                                                profileList.add(profileData);
                                            }
                                        }
                                    }

                                    ArrayList<ProfileData> dbProfileList = mDbMgr.getProfileList(userData.getId());
                                    // Removes local profiles that no server profile matches. A
                                    // match needs both the same name and the same UUID. If the
                                    // server sent no profiles, every local profile for the user is
                                    // deleted.
                                    for(int i=0; i<dbProfileList.size(); i++) {
                                        boolean isDeviceExist = false;
                                        ProfileData profileData = dbProfileList.get(i);
                                        if (!profileList.isEmpty()) {
                                            for (int j = 0; j < profileList.size(); j++) {
                                                if (profileData.getName().equals(profileList.get(j).getName()) &&
                                                        profileData.getUuid() == profileList.get(j).getUuid()) {
                                                    isDeviceExist = true;
                                                    break;
                                                }
                                            }
                                        }
                                        if (!isDeviceExist) {
                                            mDbMgr.deleteProfile(userData.getId(), profileData.getId());
                                        }
                                    }

                                    // The list is read again after the deletions, so the fallback
                                    // default below never picks a profile that was just removed.
                                    dbProfileList = mDbMgr.getProfileList(userData.getId());
                                    ProfileData defaultProfile = mDbMgr.getDefaultProfile(userData.getId());
                                    if (defaultProfile == null) {
                                        // With no default left, the first remaining profile
                                        // becomes the default both locally and on the server. With
                                        // no profiles at all, the current profile id is left
                                        // unchanged.
                                        if (dbProfileList.size() > 0) {
                                            mDbMgr.setDefaultProfile(userData.getId(), dbProfileList.get(0).getId(), true);
                                            API.setDefaultProfile(mServiceUtil.getServerUrl(mCurrentUser.getRegion()), username, userData.getPassword(), dbProfileList.get(0).getUuid(),
                                                    dbProfileList.get(0).getName(), true);
                                            setCurrentProfileId(dbProfileList.get(0).getId());
                                        }
                                    } else {
                                        setCurrentProfileId(defaultProfile.getId());
                                    }
                                    updateProfileList();
                                }

                                // update local DB
                                if (!TextUtils.isEmpty(email))
                                    mDbMgr.updateEmailAddress(userData.getId(), email);

                                // Only state 1 starts FCM, logging, the server side event stream
                                // and the session. State 6 passes through the same sync above but
                                // then only shows the activation dialog.
                                if (state == 1) {
                                    mServiceUtil.registerFCM(this);
                                    mServiceUtil.enableJNILog(logLevel);
                                    // The log level is kept in three places: the native log, the
                                    // static application value, and preferences under "logVal".
                                    // The stored copy lets it be read again without contacting the
                                    // server.
                                    SmartSwitchApplication.LOG_VALUE = logLevel;
                                    SharedPreferences mPref = getSharedPreferences("SmartSwitch", Context.MODE_PRIVATE);
                                    SharedPreferences.Editor editor = mPref.edit();
                                    editor.putInt("logVal", logLevel);
                                    editor.apply();
                                    startServerSideEvent();
                                    ((IntroFragment) mCurrentFragment).setOfflineMode(false);
                                    if (mHandler != null && mCurrentFragment instanceof IntroFragment) {
                                        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
                                        boolean isScrOn;
                                        if (Build.VERSION.SDK_INT < 21) {
                                            isScrOn = powerManager.isScreenOn();
                                        } else {
                                            isScrOn = powerManager.isInteractive();
                                        }
                                        // The session is started only if it is not already running
                                        // and the screen is on or interactive. SDK 21 and later
                                        // use isInteractive, older versions use isScreenOn.
                                        if (!mServiceUtil.isUserSessionStarted() && isScrOn) {
                                            startProcess();
                                        }
                                        if (mHandler != null)
                                            mHandler.obtainMessage(202).sendToTarget();
                                    }
                                } else if (state == 6) {
                                    // The work here runs off the UI thread, so every dialog is
                                    // posted through runOnUiThread.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            showAccountNotActivatedDialog(userData);
                                        }
                                    });
                                }
                            } else {
                                // Any state other than 1, 4 or 6 produces no dialog and no further
                                // action.
                                if (state == 4) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            showAccountNotActivatedDialog(userData);
                                        }
                                    });
                                }
                            }
                        } else {
                            // "showError" picks which token mismatch message is shown. Both cases
                            // lead the user to the same dialog with different text.
                            if (jsonObj.getInt("showError") == 1) {
                                // signed in from another device
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTokenMismatchDialog(userData.getUsername(), String.format(getString(R.string.already_signed_in_from_another_device), userData.getUsername()));
                                    }
                                });
                            } else {
                                // invalid token, need to login again
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTokenMismatchDialog(userData.getUsername(), String.format(getString(R.string.already_signed_in_from_another_device_2), userData.getUsername()));
                                    }
                                });
                            }
                        }
                    } else if (respCode == 2) {
                        // If "reason" is missing, it stays -1 and falls through to the generic
                        // server error dialog.
                        int reason = -1;
                        try {
                            reason = jsonObj.getInt("reason");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (reason == 5) { // password mismatch
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showPasswordMismatchDialog();
                                }
                            });
                        } else if (reason == 0) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showErrorDialog(getString(R.string.error), String.format(getString(R.string.no_such_user), userData.getUsername()), true, false, false);
                                }
                            });
                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showServerErrorDialog(false, true, userData);
                                }
                            });
                        }
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showServerErrorDialog(false, true, userData);
                            }
                        });
                    }
                } else {
                    // The flag passed to offline start tells the two cases apart: the ping worked
                    // but the server gave no reply, or the ping itself failed.
                    if (isInternetConnected && jsonObj == null) {
                        startAsOfflineMode(userData, true);
                    } else {
                        startAsOfflineMode(userData, false);
                    }
                }
            } else {
                // Stored credentials are missing or incomplete, so the user is signed out and the
                // server time timer is stopped.
                signoutUser(true, false);
                Utils.cancelTimer();
            }
        } catch (Exception e) {
            e.printStackTrace();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showServerErrorDialog(true, false, null);
                }
            });
        }
    }

    /**
     * Refreshes the device list for the current user from the server and asks a visible device
     * list fragment to redraw. Profiles and the session state are not touched here. All errors are
     * only printed.
     */
    private void queryUserDeviceInfoFromServer() {
        try {
            if (mCurrentUser != null && !TextUtils.isEmpty(mCurrentUser.getPassword()) && !TextUtils.isEmpty(mCurrentUser.getUsername())) {

                final String username = mServiceUtil.hashString(mCurrentUser.getUsername());
		Utils.setProcessToDefaultNetwork(getConnectivityManager());
		boolean isInternetConnected = false;
		JSONObject jsonObj = null;
		long startTime = System.currentTimeMillis();
		do {
		    isInternetConnected = Utils.tryPingCheck();
		    if (!isInternetConnected) {
			Utils.printLog(8192, "SmartSwitch", "Ping failed");
		    }
		    jsonObj = API.queryUserInfo(mServiceUtil.getServerUrl(mCurrentUser.getRegion()), username, mCurrentUser.getPassword(), Utils.generateUniqueIdFromUUID(this, getWifiManager(), null));
		} while (!(isInternetConnected && jsonObj != null) && (System.currentTimeMillis() - startTime <= 10000));
                if (jsonObj != null && isInternetConnected) {
                    int respCode = jsonObj.getInt("result");
                    if (respCode == 1) {
                        if (jsonObj.getInt("isTokenMatch") == 1) {
                            final int state = jsonObj.getInt("state");
                            if (state == 1 || state == 6) {
                                if (jsonObj.has("devices") && !jsonObj.isNull("devices")) {
                                    JSONObject jsonObjDevice = jsonObj.getJSONObject("devices");
                                    int taskCnt = jsonObjDevice.getInt("count");

                                    if (taskCnt > 0) {
                                        JSONArray deviceArray = jsonObjDevice.getJSONArray("devices");
                                        ArrayList<DeviceData> userDeviceList = new ArrayList<DeviceData>();
                                        for (int i = 0; i < taskCnt; i++) {
                                            DeviceData deviceData = DeviceData.parseDeviceJSONData(deviceArray.getJSONObject(i), mCurrentUser.getId());
                                            if (deviceData != null) userDeviceList.add(deviceData);
                                        }

                                        // Set remote control disable or enable using local database
                                        mDbMgr.updateDeviceNameAndRemoteControlStatusToLocalDB(userDeviceList);

                                        // Updates the existing list instead of replacing it.
                                        // Unlike the sign-in path, no local devices are deleted
                                        // here.
                                        updateUserDeviceDataList(userDeviceList);
                                    }
                                }
                            }
                            if (state == 1) {
                                // The fragment is refreshed only when state is 1 and the activity
                                // is not paused. For state 6 the data is synced but not redrawn.
                                if (mCurrentFragment instanceof DeviceListFragment && !SmartSwitchApplication.isActivityPaused()) {
				    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            ((DeviceListFragment) mCurrentFragment).updateDeviceDataListReceivedFromServer();
                                        }
                                    });
                                }
                            }
                        } else {
                            if (jsonObj.getInt("showError") == 1) {
                                // signed in from another device
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTokenMismatchDialog(mCurrentUser.getUsername(), String.format(getString(R.string.already_signed_in_from_another_device), mCurrentUser.getUsername()));
                                    }
                                });
                            } else {
                                // invalid token, need to login again
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTokenMismatchDialog(mCurrentUser.getUsername(), String.format(getString(R.string.already_signed_in_from_another_device_2), mCurrentUser.getUsername()));
                                    }
                                });
                            }
                        }
                    }

                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The map is created lazily. Putting a key that already exists replaces its value.
     */
    public void addSSEExtraHeader(String key, String value){
        if(mExtraHeaderForSSE == null){
            mExtraHeaderForSSE = new HashMap<String, String>();
        }
        mExtraHeaderForSSE.put(key, value);
    }
    /**
     * Never returns null. The live map is returned, so callers that change it change the headers
     * used for the server side event stream.
     */
    public Map<String, String> getSSEExtraHeader(){
        if(mExtraHeaderForSSE == null){
            mExtraHeaderForSSE = new HashMap<String, String>();
        }

        return mExtraHeaderForSSE;
    }

    /**
     * Clears the headers in place, so a map already handed out by getSSEExtraHeader becomes empty
     * as well.
     */
    public void resetSSEExtraHeaders(){
        if(mExtraHeaderForSSE == null){
            mExtraHeaderForSSE = new HashMap<String, String>();
        } else {
            mExtraHeaderForSSE.clear();
        }
    }

    /**
     * Runs on a new background thread. After the first success it does nothing until
     * resetWifiSsidBssidUpdatedFlag is called.
     */
    public void updateMDNSProfileWifi(final String ssid, final String bssid, final boolean shouldUpdateToServer) {

        Thread mUpdateMDNSProfileWifiThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try{

                    if(mIsWifiSsidBssidUpdated)
                        return;

                    String username = mServiceUtil.hashString(getCurrentUser().getUsername());
                    // The server is updated before the local copy. If that call throws, the catch
                    // skips the local save and the flag stays false.
                    if(shouldUpdateToServer){
                        API.updateProfileWifi(mServiceUtil.getServerUrl(getCurrentUser().getRegion()), username,
                                getCurrentUser().getPassword(), getCurrentProfileData().getUuid(), getCurrentProfileData().getName(), ssid, bssid);
                    }

                    SharedPreferences mPref = getSharedPreferences("SmartSwitch", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = mPref.edit();
                    // Preferences hold one JSON object per hashed username, keyed by profile UUID.
                    // Each entry maps an SSID to its BSSID, so a repeated SSID replaces its
                    // earlier BSSID, and other SSIDs for the profile are kept.
                    String mdnsWifiValueStr = mPref.getString("userMdnsWifiInfo_" + username, null);
                    JSONObject mdnsWifiValueObj = null;
                    if(mdnsWifiValueStr == null)
                        mdnsWifiValueObj = new JSONObject();
                    else
                        mdnsWifiValueObj = new JSONObject(mdnsWifiValueStr);
                    String profileId = Integer.toString(getCurrentProfileData().getUuid());

                    if(mdnsWifiValueObj.has(profileId) && !mdnsWifiValueObj.isNull(profileId)){
                        JSONObject profileValObj = mdnsWifiValueObj.getJSONObject(profileId);
                        profileValObj.put(ssid, bssid);
                        mdnsWifiValueObj.put(profileId, profileValObj);
                    } else {
                        JSONObject profileValObj = new JSONObject();
                        profileValObj.put(ssid, bssid);
                        mdnsWifiValueObj.put(profileId, profileValObj);
                    }
                    editor.putString("userMdnsWifiInfo_" + username, mdnsWifiValueObj.toString());
                    editor.apply();
                    // Set only after the preferences write has been queued, so a failed run can be
                    // tried again.
                    mIsWifiSsidBssidUpdated = true;
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
        mUpdateMDNSProfileWifiThread.start();
    }


    public void resetWifiSsidBssidUpdatedFlag(){
        mIsWifiSsidBssidUpdated = false;
    }
}
