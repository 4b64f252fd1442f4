package com.zalvavel.smartswitch.main;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.PowerManager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zalvavel.smartswitch.R;
import com.zalvavel.smartswitch.application.SmartSwitchApplication;
import com.zalvavel.smartswitch.data.DeviceData;
import com.zalvavel.smartswitch.data.PowerSwitchData;
import com.zalvavel.smartswitch.data.ProfileData;
import com.zalvavel.smartswitch.data.UserData;
import com.zalvavel.smartswitch.services.SmartSwitchServiceUtils;
import com.zalvavel.smartswitch.utils.API;
import com.zalvavel.smartswitch.utils.DbMgr;
import com.zalvavel.smartswitch.utils.Utils;
import java.util.ArrayList;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity that drives the switch-control session: picks Wi-Fi (mDNS) or non-Wi-Fi mode, keeps the
 * in-memory device list, and shows blocking account dialogs. It is its own ServiceConnection.
 */
public class MainActivity extends AppCompatActivity implements ServiceConnection {
    private ConnectivityManager mConnectivityManager;
    private Fragment mCurrentFragment;
    private ProfileData mCurrentProfile;
    private UserData mCurrentUser;
    private boolean mIsFinish = false;
    private boolean mIsDialogVisible = false;
    private boolean mIsErrorDialogVisible = false;
    private boolean mIsWifiMode = false;
    private boolean mIsMDNSActivated = false;
    private boolean mNoDeviceLoggedIn = false;
    private DbMgr mDbMgr;
    private WifiManager mWifiManager;
    private SmartSwitchServiceUtils mServiceUtil;
    private CallbackHandler mHandler = new CallbackHandler(this);

    /**
     * Runs on the connectivity outcome: no internet posts message 101, no profile or no stored
     * devices posts 202 only while the intro or signup screen is shown, otherwise the service is
     * started with the stored device list.
     */
    public void startProcess() {
        // Bound before the internet check so the check and later requests use the default network
        // rather than a network the process was pinned to earlier.
        Utils.setProcessToDefaultNetwork(getConnectivityManager());
        if (!Utils.isInternetConnected(getConnectivityManager())) {
            mHandler.obtainMessage(101).sendToTarget();
            return;
        }
        if (mCurrentProfile == null) {
            hideProgressDialog();
            if ((mCurrentFragment instanceof IntroFragment) ||
                    (mCurrentFragment instanceof SignupFragment)) {
                mHandler.obtainMessage(202).sendToTarget();
            }
            return;
        }
        // Devices are looked up per user and per profile; mCurrentUser is dereferenced here, so it
        // must be set whenever a profile is set.
        ArrayList<DeviceData> userList = mDbMgr.getDeviceList(mCurrentUser.getId(),
                mCurrentProfile.getUuid());
        if (userList != null && !userList.isEmpty()) {
            mServiceUtil.setVerifyMode(false);
            // The setup-success flag is passed to the service once and then cleared, so only the
            // first start after device setup sees it as true.
            mServiceUtil.setFromSuccessDeviceSetup(isFragmentFromSuccessDeviceSetup());
            setFragmentFromSuccessDeviceSetup(false);
            if (Utils.isConnectToWifi(getConnectivityManager())) {
                SharedPreferences sharedPreferencesForMdnsMode = getSharedPreferences("SmartSwitch", Context.MODE_PRIVATE);
                // When bit 0x2000 of LOG_VALUE is clear, mdns_mode is forced to true on every
                // start, so a stored false only survives while that bit is set.
                if ((SmartSwitchApplication.LOG_VALUE & 0x2000) <= 0) {
                    SharedPreferences.Editor editor = sharedPreferencesForMdnsMode.edit();
                    editor.putBoolean("mdns_mode", true);
                    editor.apply();
                }
                // Defaults to true, so a missing preference means mDNS mode.
                if(sharedPreferencesForMdnsMode.getBoolean("mdns_mode", true)) {
                    // True only when the current SSID/BSSID pair matches one already accepted for
                    // this user and profile; it is passed to activateMDNS and mirrored in
                    // mIsMDNSActivated.
                    boolean isCheckAgainFromDB = false;
                    // Checks mConnectivityManager directly, while the outer check goes through
                    // getConnectivityManager(); if the field is unset this inner block is skipped
                    // and mDNS starts with false.
                    if (Utils.isConnectToWifi(mConnectivityManager)) {
                        String wifiSSID = Utils.getWifiName(mWifiManager);
                        String wifiBSSID = Utils.getWifiBssid(mWifiManager);
                        String hashedUsername = mServiceUtil.hashString(getCurrentUser().getUsername());
                        String profileId = Integer.toString(getCurrentProfileData().getUuid());
                        // Stored per hashed username as JSON of the form {"<profile uuid>":
                        // {"<SSID>": "<BSSID>"}}, e.g. {"12": {"HomeNet": "aa:bb:cc:dd:ee:ff"}}
                        // for profile 12.
                        String jsonMdnsWifiInfo = sharedPreferencesForMdnsMode.getString("userMdnsWifiInfo_" + hashedUsername, null);
                        try {
                            if (jsonMdnsWifiInfo != null) {
                                JSONObject jsonMdnsWifiInfoObject = new JSONObject(jsonMdnsWifiInfo);
                                if (jsonMdnsWifiInfoObject.has(profileId) && !jsonMdnsWifiInfoObject.isNull(profileId)) {
                                    JSONObject ssidBSSIDobject = jsonMdnsWifiInfoObject.getJSONObject(profileId);
                                    // SSID keys are matched exactly while the BSSID value is
                                    // compared ignoring case.
                                    if (ssidBSSIDobject.has(wifiSSID) &&
                                            ssidBSSIDobject.getString(wifiSSID).equalsIgnoreCase(wifiBSSID)) {
                                        isCheckAgainFromDB = true;
                                    }
                                }
                            } else if (!TextUtils.isEmpty(mCurrentProfile.getSSID())
                                    && !TextUtils.isEmpty(mCurrentProfile.getBSSID())
                                    && TextUtils.equals(mCurrentProfile.getSSID(), wifiSSID)
                                    && TextUtils.equals(mCurrentProfile.getBSSID(), wifiBSSID)) {
                                isCheckAgainFromDB = true;
                                SharedPreferences.Editor editor = getSharedPreferences("SmartSwitch", Context.MODE_PRIVATE).edit();
                                // This writes a fresh object holding only this profile, and it
                                // runs only when nothing was stored for the user, so no other
                                // profiles are lost.
                                JSONObject jsonMdnsWifiInfoObject = new JSONObject();
                                JSONObject ssidBSSIDobject = new JSONObject();
                                ssidBSSIDobject.put(wifiSSID, wifiBSSID);
                                jsonMdnsWifiInfoObject.put(profileId, ssidBSSIDobject);
                                editor.putString("userMdnsWifiInfo_" + hashedUsername, jsonMdnsWifiInfoObject.toString());
                                editor.apply();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    mServiceUtil.activateMDNS(isCheckAgainFromDB);
                    mServiceUtil.setWifiMode(true);
                    mIsWifiMode = true;
                    mIsMDNSActivated = isCheckAgainFromDB;
                } else {
                    mServiceUtil.setWifiMode(false);
                    mIsWifiMode = false;
                }
            } else {
                mServiceUtil.setWifiMode(false);
                mIsWifiMode = false;
                // Off Wi-Fi, offline mode cannot reach the devices, so an error dialog is shown on
                // the UI thread.
                if (isOfflineMode()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showErrorDialog(getString(R.string.error),
                                    getString(R.string.error_not_connected_to_wifi_offline),
                                    true,
                                    false,
                                    true);
                        }
                    });
                }
            }
            // The profile id is set before either start call so both the fragment and the service
            // work on the current profile.
            mServiceUtil.setProfileId(mCurrentProfile.getUuid());
            if (mCurrentFragment instanceof DeviceListFragment) {
                ((DeviceListFragment) mCurrentFragment).startProcess();
            }
            // The service is started after the device list screen begins its own processing.
            mServiceUtil.startProcess(userList);
        } else {
            // A profile with no stored devices is handled like having no profile: the progress
            // dialog is closed and message 202 is posted from the intro or signup screen only.
            hideProgressDialog();
            if ((mCurrentFragment instanceof IntroFragment) ||
                    (mCurrentFragment instanceof SignupFragment)) {
                mHandler.obtainMessage(202).sendToTarget();
            }
        }
    }

    /**
     * Stops the fragment and the user session; with bExit true it also tears down the event source
     * and closes the activity.
     */
    public void stopProcess(boolean bExit) {
        if (bExit) {
            showProgressDialog(getString(R.string.closing_app));
        }
        // Set before teardown so the session callbacks can tell an exit from a plain stop.
        mIsFinish = bExit;
        if (mCurrentFragment instanceof DeviceListFragment) {
            ((DeviceListFragment)mCurrentFragment).stop(bExit);
        }
        if (mServiceUtil.isUserSessionStarted()) {
            mServiceUtil.stopProcess();
        }
        if (bExit) {
            if (mServiceUtil.isEventSourceStarted()) {
                mServiceUtil.stopEventSource();
            }
            // A created session is destroyed and closing is left to that path; without a session
            // the activity finishes here after 500 ms so the closing dialog is briefly shown.
            if (mServiceUtil.isUserSessionCreated()) {
                mServiceUtil.destroyUserSession();
            } else {
                setFinish(true);
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        hideProgressDialog();
                        finishActivity();
                    }
                }, 500);
            }
        }
    }

    public boolean isWifiMode() { return mIsWifiMode; }

    public void setWifiMode(boolean isWifiMode) { mIsWifiMode = isWifiMode; }

    public boolean isMDNSActivated() { return mIsMDNSActivated; }

    public void activateMDNS(boolean isMDNSactivated) { mIsMDNSActivated = isMDNSactivated; }

    // Device Data List
    private ArrayList<DeviceData> mUserDeviceDataList;

    /**
     * Takes the list as it is (not copied) and links each device to this activity and to its
     * stored database id, matched by hashed MAC; devices not found in the database keep their own
     * id.
     */
    public void setUserDeviceDataList(ArrayList<DeviceData> userDeviceDataList) {
        mUserDeviceDataList = userDeviceDataList;
        // A null list throws here.
        for (int i = 0; i < mUserDeviceDataList.size(); i++) {
            mUserDeviceDataList.get(i).setMainActivityContext(this);
            DeviceData tempData = mDbMgr.getDevice(mUserDeviceDataList.get(i).getHashedMac());
            if (tempData != null) {
                mUserDeviceDataList.get(i).setId(tempData.getId());
            }
        }
    }

    /**
     * Never returns null; creates and keeps an empty list when none is set.
     */
    public ArrayList<DeviceData> getUserDeviceDataList() {
        if (mUserDeviceDataList == null) {
            mUserDeviceDataList = new ArrayList<>();
        }
        return mUserDeviceDataList;
    }

    /**
     * Appends without checking for a device with the same hashed MAC, so duplicates are possible.
     */
    public void addDeviceToUserDeviceDataList(DeviceData checkDeviceData) {
        if (mUserDeviceDataList == null) {
            mUserDeviceDataList = new ArrayList<>();
        }
        checkDeviceData.setMainActivityContext(this);
        DeviceData tempData = mDbMgr.getDevice(checkDeviceData.getHashedMac());
        if (tempData != null) {
            checkDeviceData.setId(tempData.getId());
        }
        mUserDeviceDataList.add(checkDeviceData);
    }

    /**
     * Merges fresh status into the held list by hashed MAC: matches are updated in place, unknown
     * devices are appended. Does nothing until a list has been set.
     */
    public void updateUserDeviceDataList(ArrayList<DeviceData> checkDataList) {
        if (mUserDeviceDataList != null) {
            for (int i = 0; i < checkDataList.size(); i++) {
                DeviceData checkDeviceData = checkDataList.get(i);
                DeviceData updateDeviceData = null;
                for (int m = 0; m < mUserDeviceDataList.size(); m++) {
                    // Only the first device with a given hashed MAC is updated.
                    if (mUserDeviceDataList.get(m).getHashedMac().equals(checkDeviceData.getHashedMac())) {
                        updateDeviceData = mUserDeviceDataList.get(m);
                        break;
                    }
                }
                if (updateDeviceData != null) {
                    // Type comparisons differ: "Pid00" and "Pid01" ignore case, "Pid03" must match
                    // exactly.
                    if (updateDeviceData.getDeviceType().equalsIgnoreCase("Pid00")) {
                        PowerSwitchData powerSwitchData = new PowerSwitchData(updateDeviceData.getHashedMac(),
                                0x10000 | checkDeviceData.getRawSwitchState());
                        powerSwitchData.decodePowerSiwtchState(1);
                        updateDeviceData.setSwitchState(0, powerSwitchData.getPowerSwitchState(0));
                    } else if (updateDeviceData.getDeviceType().equals("Pid03") ||
                            updateDeviceData.getDeviceType().equalsIgnoreCase("Pid01")) {
                        PowerSwitchData powerSwitchData = new PowerSwitchData(updateDeviceData.getHashedMac(),
                                0x70000 | checkDeviceData.getRawSwitchState());
                        if (updateDeviceData.getDeviceType().equals("Pid03")) {
                            powerSwitchData.decodePowerSiwtchState(2);
                        } else if (updateDeviceData.getDeviceType().equalsIgnoreCase("Pid01")){
                            powerSwitchData.decodePowerSiwtchState(3);
                        }
                        for (int j = 0; j < updateDeviceData.getSwitchCount(); j++) {
                            updateDeviceData.setSwitchState(j, powerSwitchData.getPowerSwitchState(j));
                        }
                    }
                    // Raw state and server fields are copied for every matched device, including
                    // types not decoded above.
                    updateDeviceData.setRawSwitchState(checkDeviceData.getRawSwitchState());
                    updateDeviceData.setServerDeviceStatusData(checkDeviceData.getServerDeviceStatusData());
                    updateDeviceData.setServerDeviceLastManipulatedTime(checkDeviceData.getServerDeviceLastManipulatedTime());
                    updateDeviceData.setServerDeviceDataUpdatedTime(checkDeviceData.getServerDeviceDataUpdatedTime());
                } else {
                    mUserDeviceDataList.add(checkDeviceData);
                }
            }
        }
    }

    /**
     * Returns the first device with the hashed MAC, or null when there is none or no list is set.
     */
    public DeviceData getDeviceFromUserDeviceDataList(String deviceHashMac) {
        if (mUserDeviceDataList != null) {
            for (int i = 0; i < mUserDeviceDataList.size(); i++) {
                if (mUserDeviceDataList.get(i).getHashedMac().equals(deviceHashMac)) {
                    return mUserDeviceDataList.get(i);
                }
            }
        }
        return null;
    }

    /**
     * Clears the flag on every device with that hashed MAC, not just the first.
     */
    public void setDeviceToNotShowProcessView(String deviceHashMac) {
        if (mUserDeviceDataList != null) {
            for (int i = 0; i < mUserDeviceDataList.size(); i++) {
                if (mUserDeviceDataList.get(i).getHashedMac().equals(deviceHashMac)) {
                    mUserDeviceDataList.get(i).setToShowProcessView(false);
                }
            }
        }
    }

    public void resetDeviceToShowProcessView() {
        if (mUserDeviceDataList != null) {
            for (int i = 0; i < mUserDeviceDataList.size(); i++) {
                mUserDeviceDataList.get(i).setToShowProcessView(true);
            }
        }
    }

    public boolean isNoDeviceLoggedIn() { return mNoDeviceLoggedIn; }

    public void setNoDeviceLoggedIn(boolean noDeviceLoggedIn) { mNoDeviceLoggedIn = noDeviceLoggedIn; }

    /**
     * isScreenOn() is used before Lollipop and isInteractive() from then on; false if the power
     * service is not available.
     */
    public boolean isScreenOn() {
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (pm != null) {
            return Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP
                    ?  pm.isScreenOn() : pm.isInteractive();
        }
        return false;
    }

    /**
     * Shown when sign-in finds an unverified account: offers to resend the verification email or
     * sign out. Not cancelable, so one of the buttons must be used.
     */
    private void showAccountNotActivatedDialog(final UserData user) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this).setCancelable(false);
        final String title = getString(R.string.account_activation_error);
        final String message = String.format(getString(R.string.account_not_activated_2), user.getUsername());
        final View layout = LayoutInflater.from(this).inflate(R.layout.error_dialog_layout, null);
        TextView titleTextView = layout.findViewById(R.id.title);
        TextView messageTextView = layout.findViewById(R.id.message);
        Button btn1 = layout.findViewById(R.id.btn1);
        Button btn2 = layout.findViewById(R.id.btn2);
        titleTextView.setText(title);
        messageTextView.setText(message);
        builder.setView(layout);
        final AlertDialog dialog = builder.create();
        // The shared layout may hide buttons for other dialogs, so both are made visible here.
        if (btn1.getVisibility() != View.VISIBLE)
            btn1.setVisibility(View.VISIBLE);
        btn1.setText(getString(R.string.resend_email_verification));
        btn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                mIsDialogVisible = false;
                showProgressDialog(getString(R.string.requesting_resend_email_verification));
                // The resend request is a network call, so it runs on a worker thread; all dialogs
                // it shows are posted back to the UI thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        final String hashedUsername = mServiceUtil.hashString(user.getUsername());
                        final JSONObject serverResult =
                                API.requestResendEmailVerification(mServiceUtil.getServerUrl(user.getRegion()),
                                        hashedUsername, user.getUsername());
                        if (serverResult != null) {
                            // -1 stands for a missing field; a result that is neither 1 nor 0
                            // closes no dialog and shows nothing.
                            int result = -1;
                            int reason = -1;
                            try {
                                if (serverResult.has("result")) {
                                    result = serverResult.getInt("result");
                                }
                                if (serverResult.has("reason")) {
                                    reason = serverResult.getInt("reason");
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            if (result == 1) {
                                hideProgressDialog();
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        showVerificationEmailSentDialog(user.getEmailAddress());
                                    }
                                });
                            } else if (result == 0) {
                                hideProgressDialog();
                                // Reason 2 is shown as a suspended account; any other reason is
                                // shown as a general server error.
                                if (reason == 2) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            String userSuspended = String.format(getResources().getString(R.string.user_suspended), user.getUsername());
                                            showErrorDialog(getResources().getString(R.string.account_activation_error),
                                                    userSuspended, true, false, false);
                                        }
                                    });
                                } else {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            showErrorDialog(getResources().getString(R.string.server_error),
                                                    getResources().getString(R.string.server_error_message), true, false, false);
                                        }
                                    });
                                }
                            }
                        } else {
                            hideProgressDialog();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showErrorDialog(getResources().getString(R.string.server_error),
                                            getResources().getString(R.string.server_error_message), true, false, false);
                                }
                            });
                        }
                    }
                }).start();
            }
        });
        if (btn2.getVisibility() != View.VISIBLE)
            btn2.setVisibility(View.VISIBLE);
        btn2.setText(getString(R.string.close));
        btn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signoutUser(true, false);
                Utils.cancelTimer();
                dialog.dismiss();
                mIsDialogVisible = false;
            }
        });
        // mIsDialogVisible allows only one of these account dialogs at a time; a second one is
        // dropped, not queued. Nothing is shown once the activity is finishing.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    if(!mIsDialogVisible) {
                        dialog.show();
                        mIsDialogVisible = true;
                    }
                }
            }
        });
    }

    /**
     * Confirms the verification email was sent; its only button signs out, since the account still
     * can't be used.
     */
    private void showVerificationEmailSentDialog(final String emailAddress) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this).setCancelable(false);
        final String title = getString(R.string.email_verification_title);
        final String message = String.format(getString(R.string.email_verification_message_2), emailAddress);
        final View layout = LayoutInflater.from(this).inflate(R.layout.error_dialog_layout, null);
        TextView titleTextView = layout.findViewById(R.id.title);
        TextView messageTextView = layout.findViewById(R.id.message);
        Button btn1 = layout.findViewById(R.id.btn1);
        Button btn2 = layout.findViewById(R.id.btn2);
        titleTextView.setText(title);
        messageTextView.setText(message);
        builder.setView(layout);
        final AlertDialog dialog = builder.create();
        if (btn1.getVisibility() == View.VISIBLE)
            btn1.setVisibility(View.GONE);
        if (btn2.getVisibility() != View.VISIBLE)
            btn2.setVisibility(View.VISIBLE);
        btn2.setText(getString(R.string.ok));
        btn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                mIsDialogVisible = false;
                signout(true, false);
            }
        });
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    if(!mIsDialogVisible) {
                        dialog.show();
                        mIsDialogVisible = true;
                    }
                }
            }
        });
    }

    /**
     * Shown when the session is taken over by a sign-in on another device. The title and message
     * arguments are not used for the title; a fixed title is shown with the given message.
     */
    private void showTokenMismatchDialog(final String title, final String message) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this).setCancelable(false);
        final String dialogTitle = getString(R.string.already_signed_in_from_another_device_title);
        final View layout = LayoutInflater.from(this).inflate(R.layout.logged_in_from_another_device_dialog, null);
        TextView titleTextView = layout.findViewById(R.id.title);
        TextView messageTextView = layout.findViewById(R.id.message);
        Button btn1 = layout.findViewById(R.id.btn1);
        Button btn2 = layout.findViewById(R.id.btn2);
        titleTextView.setText(dialogTitle);
        messageTextView.setText(message);
        titleTextView.setBackgroundColor(Color.parseColor("#db0000"));
        btn2.setBackgroundResource(R.drawable.round_side_red_button);
        builder.setView(layout);
        final AlertDialog dialog = builder.create();
        if (btn1.getVisibility() == View.VISIBLE)
            btn1.setVisibility(View.GONE);
        if (btn2.getVisibility() != View.VISIBLE)
            btn2.setVisibility(View.VISIBLE);
        btn2.setText(getString(R.string.ok));
        btn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Signs out with the second flag true, unlike the other dialogs, then stops the
                // timer before dismissing.
                signoutUser(true, true);
                Utils.cancelTimer();
                dialog.dismiss();
                mIsErrorDialogVisible = false;
            }
        });
        // Uses mIsErrorDialogVisible, not mIsDialogVisible, so it can appear over an account
        // dialog but not over another error dialog of this kind.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    if(!mIsErrorDialogVisible) {
                        dialog.show();
                        mIsErrorDialogVisible = true;
                    }
                }
            }
        });
    }

    private boolean mChangePasswordAllowed = true;

    public boolean isChangePasswordAllowed() { return mChangePasswordAllowed; }

    public void setChangePasswordAllowed(boolean changePasswordAllowed) {
        mChangePasswordAllowed = changePasswordAllowed;
    }

    /**
     * Shown when the stored password no longer matches; the only action signs the user out.
     */
    private void showPasswordMismatchDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this).setCancelable(false);
        final String title = getString(R.string.password_incorrect_title);
        final String message = getString(R.string.password_mismatch);
        final View layout = LayoutInflater.from(this).inflate(R.layout.error_dialog_layout, null);
        TextView titleTextView = layout.findViewById(R.id.title);
        TextView messageTextView = layout.findViewById(R.id.message);
        Button btn1 = layout.findViewById(R.id.btn1);
        Button btn2 = layout.findViewById(R.id.btn2);
        titleTextView.setText(title);
        messageTextView.setText(message);
        titleTextView.setBackgroundColor(Color.parseColor("#db0000"));
        btn2.setBackgroundResource(R.drawable.round_side_red_button);
        builder.setView(layout);
        final AlertDialog dialog = builder.create();
        if (btn1.getVisibility() == View.VISIBLE)
            btn1.setVisibility(View.GONE);
        if (btn2.getVisibility() != View.VISIBLE)
            btn2.setVisibility(View.VISIBLE);
        btn2.setText(getString(R.string.ok));
        btn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signoutUser(true, false);
                Utils.cancelTimer();
                dialog.dismiss();
                mIsErrorDialogVisible = false;
            }
        });
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    if(!mIsErrorDialogVisible) {
                        dialog.show();
                        mIsErrorDialogVisible = true;
                    }
                }
            }
        });
    }
}
