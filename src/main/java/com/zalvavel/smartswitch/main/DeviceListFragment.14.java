package com.zalvavel.smartswitch.main;
import android.app.Fragment;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zalvavel.smartswitch.R;
import com.zalvavel.smartswitch.application.SmartSwitchApplication;
import com.zalvavel.smartswitch.data.DeviceData;
import com.zalvavel.smartswitch.data.DeviceViewData;
import com.zalvavel.smartswitch.data.ProfileData;
import com.zalvavel.smartswitch.data.UserData;
import com.zalvavel.smartswitch.services.SmartSwitchServiceUtils;
import com.zalvavel.smartswitch.utils.API;
import com.zalvavel.smartswitch.utils.DbMgr;
import com.zalvavel.smartswitch.utils.Utils;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import org.json.JSONObject;

public class DeviceListFragment extends Fragment {
    private ProfileData mProfileData;
    private UserData mUserData;
    private DbMgr mDbMgr;
    private boolean mProfileChanged = false;
    private boolean mFragmentAlreadyLoaded = false;
    private boolean mCreateNewDeviceListRequested = false;

    private SmartSwitchServiceUtils mServiceUtils;

    private String mLastNotificationString;

    private CallbackHandler mCallbackHandler = new CallbackHandler(this);

    /* use to detect the device is disconnect */
    private ScheduledExecutorService mDeviceInitialTimeoutExecutor = null;
    private ScheduledFuture<?> mDeviceInitialTimeoutFuture = null;

    private HashMap<String, DeviceViewData> mDeviceViewMap;
    private ArrayList<DeviceData> mDeviceList;
    private ArrayList<String> mMasterDeviceNameList;
    private View mNoDeviceView;
    private ScrollView mDeviceScrollView;
    private boolean mIsDeviceInitialTimeoutExecutorStarted = false;

    /* a device view of the motion sensor type */
    private View createMotionSensorTypeView(LayoutInflater inflater, final DeviceData device) {
        View deviceItem = inflater.inflate(R.layout.device_list_item_motion_sensor, null);
        View btnContainer;
        TextView deviceNameTextView;
        ImageButton deleteButton;
        View deviceViewContainer;
        ImageButton updateFirmwareIcon;
        ImageButton actionIcon;
        ImageButton infoIcon;

        btnContainer = deviceItem.findViewById(R.id.btn_container);
        deviceNameTextView = (TextView) deviceItem.findViewById(R.id.device_name_text);
        deviceViewContainer = deviceItem.findViewById(R.id.device_view_container);
        updateFirmwareIcon = (ImageButton) deviceItem.findViewById(R.id.update_firmware_icon);
        actionIcon = (ImageButton) deviceItem.findViewById(R.id.action_icon);
        infoIcon = (ImageButton) deviceItem.findViewById(R.id.info_icon);
        deleteButton = (ImageButton) deviceItem.findViewById(R.id.delete_btn);

        deviceNameTextView.setText(device.getDeviceName());
        deviceNameTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDeviceNameChangeDialog(device.getHashedMac(), device.getDeviceName(), false);
            }
        });

        deviceViewContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        deviceViewContainer.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                return true;
            }
        });

        updateFirmwareIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String warningTitle = getActivity().getString(R.string.update_firmware_title);
                String warningContent = String.format(
                        getActivity().getString(R.string.update_firmware_content),
                        device.getDeviceName());
                showUpdateFirmwareDialog(warningTitle, warningContent, device.getHashedMac());
            }
        });

        actionIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mDbMgr == null) {
                    mDbMgr = DbMgr.getInstance(getActivity());
                }

                ArrayList<DeviceData> actionDeviceList = mDbMgr.getDeviceList(
                        mUserData.getId(), mProfileData.getUuid());

                // Leave out devices of type "Pid02"
                for (int i = actionDeviceList.size() - 1; i >= 0; i--) {
                    if (actionDeviceList.get(i).getDeviceType().equals("Pid02")) {
                        actionDeviceList.remove(i);
                    }
                }

                // Stays null when the device has no sensor report. The dialog receives null in
                // that case.
                ArrayList sensorActionDataList = null;
                if (device.getSensorReport() != null) {
                    sensorActionDataList = device.getSensorReport().getSensorActionList();
                }

                showSensorActionListDialog(device, actionDeviceList, sensorActionDataList);
            }
        });
        // The action and info icons start disabled and are expected to be enabled once device data
        // is available.
        actionIcon.setEnabled(false);

        infoIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDeviceInfoDialog(device);
            }
        });
        infoIcon.setEnabled(false);

        deleteButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                showDeleteDeviceDialog(device);
                return true;
            }
        });

        btnContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        return deviceItem;
    }

    public void showProcessDialogOnDeviceView(RelativeLayout progressDarkLayout, boolean flag, boolean isText, String statusText) {
        if (flag) {
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            // Clears any earlier overlay so that repeated calls do not stack progress views.
            progressDarkLayout.removeAllViews();
            if (inflater != null) {
                LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.device_list_item_progress, null);

                ProgressBar progressBar = (ProgressBar) layout.findViewById(R.id.device_progress_view);
                TextView statusTextView = (TextView) layout.findViewById(R.id.device_progress_status_text_view);

                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                params.addRule(RelativeLayout.CENTER_IN_PARENT);

                //set color for progress spinner
                progressBar.getIndeterminateDrawable().setColorFilter(
                        Color.parseColor("#ff009bc9"), PorterDuff.Mode.SRC_ATOP);

                // extra top margin on KitKat and older
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                    params.setMargins(0, Utils.dpToPx(getActivity(), 140), 0, 0);
                }

                if (statusTextView != null) {
                    if (isText) {
                        if (statusTextView.getVisibility() != View.VISIBLE) {
                            statusTextView.setVisibility(View.VISIBLE);
                        }

                        // An empty status text keeps whatever text the layout already shows.
                        if (!TextUtils.isEmpty(statusText)) {
                            statusTextView.setText(statusText);
                        }
                    } else {
                        if (statusTextView.getVisibility() != View.GONE) {
                            statusTextView.setVisibility(View.GONE);
                        }
                    }
                }

                progressDarkLayout.addView(layout, params);
                progressDarkLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Does nothing if no view map exists, the MAC has no entry, or the status view is not present.
     */
    public void updateProcessDialogStatusTextOnDeviceView(String hashedMac, String statusText) {
        if (mDeviceViewMap != null) {
            TextView statusTextView;
            DeviceViewData tempDeviceViewData = mDeviceViewMap.get(hashedMac);
            if (tempDeviceViewData != null && tempDeviceViewData.getDeviceView() != null) {
                statusTextView = (TextView) tempDeviceViewData.getDeviceView().findViewById(R.id.device_progress_status_text_view);
                if (statusTextView != null && !TextUtils.isEmpty(statusText)) {
                    statusTextView.setText(statusText);
                }
            }
        }
    }

    /**
     * Only types Pid03 (two positions) and Pid01 (three positions) get icons. For Pid03, an index
     * above 1 gets no image; for Pid01, any index from 2 upward shows the bottom icon.
     */
    private void setMultiSwitchIconImage(DeviceData device, ImageView switchIcon, int i) {
        if (device.getDeviceType().equals("Pid03")) {
            if (i == 0) {
                switchIcon.setImageResource(R.drawable.multi_2_floor_left);
            } else if (i == 1) {
                switchIcon.setImageResource(R.drawable.multi_2_floor_right);
            }
        } else if (device.getDeviceType().equals("Pid01")) {
            if (i == 0) {
                switchIcon.setImageResource(R.drawable.towertopon);
            } else if (i == 1) {
                switchIcon.setImageResource(R.drawable.towermiddleon);
            } else {
                switchIcon.setImageResource(R.drawable.towerbottomon);
            }
        }
    }

    private void handleMultiSwitchLongClick(final DeviceData device, final int index, final boolean allOn) {
        final String deviceHashedMac = device.getHashedMac();
        final DeviceViewData tempDeviceViewData = mDeviceViewMap.get(deviceHashedMac);
        // Works on a copy, so the device's stored state stays as it was until the server confirms
        // the change with result 1.
        final int switchState[] = device.getAllSwitchState().clone();

        // toggle the switch at index: 0 -> 1, 1 -> 0
        if (switchState[index] == 0) {
            switchState[index] = 1;
        } else if (switchState[index] == 1) {
            switchState[index] = 0;
        }

        if (mServiceUtils.isEventSourceStarted()) {
            final int tempSwitchStatusValue;
            int switchStatus = 0;

            for (int j = 0; j < switchState.length; j++) {
                // Packs the per-switch states into one integer, with bit j holding switch j. For
                // example, the states {1, 0, 1} become 1 | 0<<1 | 1<<2 = 5. Each entry is expected
                // to be 0 or 1; any other value would spill into neighbouring bits.
                switchStatus |= (switchState[j] << j);
            }

            // Captured as final locals because the background thread and the UI runnable read them
            // after this method returns.
            final int tempSwitchIndexStatusValue = switchState[index];
            tempSwitchStatusValue = switchStatus;

            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Nothing is sent in offline mode or without an internet connection. In those
                    // cases the toggle is dropped without feedback.
                    if (!((MainActivity) getActivity()).isOfflineMode()) {
                        if (Utils.isInternetConnected(((MainActivity) getActivity()).getConnectivityManager())) {
                            try {
                                String username = mServiceUtils.hashString(mUserData.getUsername());
                                long updateTime = System.currentTimeMillis();

                                JSONObject response = API.updateDeviceSwitchStatus(
                                        mServiceUtils.getServerUrl(mUserData.getRegion()),
                                        username,
                                        mUserData.getPassword(),
                                        Utils.generateUniqueIdFromUUID(getActivity(),
                                                ((MainActivity) getActivity()).getWifiManager(), null),
                                        deviceHashedMac,
                                        tempSwitchStatusValue,
                                        updateTime);

                                if (response != null) {
                                    // The cached device state is updated only on result 1. On any
                                    // other result, a null response or an exception, the device
                                    // keeps its old state and the views are not redrawn.
                                    if (response.getInt("result") == 1) {
                                        device.setSwitchState(index, tempSwitchIndexStatusValue);

                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                TextView deviceStatusText;
                                                ImageView switchIcon;

                                                LinearLayout mSwitchItemContainer = (LinearLayout) tempDeviceViewData.getDeviceView().findViewById(R.id.device_switch_item_container);

                                                for (int i = 0; i < device.getSwitchCount(); i++) {
                                                    // The device may report more switches than the
                                                    // container holds views for. Indexes beyond the
                                                    // child count are skipped to avoid an out-of-range
                                                    // child lookup.
                                                    if (i < mSwitchItemContainer.getChildCount()) {
                                                        View switchItem = mSwitchItemContainer.getChildAt(i);

                                                        deviceStatusText = (TextView) switchItem.findViewById(R.id.device_status_text);
                                                        switchIcon = (ImageView) switchItem.findViewById(R.id.icon_image);

                                                        updateMultiPowerSwitchIcon(device, switchIcon, device.isOn(i), i);
                                                        updateSwitchStateText(deviceStatusText, device.isOn(i));
                                                    }
                                                }
                                            }
                                        });
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }).start();
        } else {
            // On the local command path, every switch except the one at index is set to -1 unless
            // allOn is set. The command then carries a change for that single switch only.
            if (!allOn) {
                for (int i = 0; i < switchState.length; i++) {
                    if (i != index) {
                        switchState[i] = -1;
                    }
                }
            }
            mServiceUtils.sendPowerCommand(deviceHashedMac, switchState);
        }

        if (SmartSwitchApplication.LOG) {
            Utils.printLog(4096, "SmartSwitch", "multi swtich: " + Arrays.toString(switchState));
        }
    }

    public void setCurrentUser(UserData userData) {
        mUserData = userData;
    }

    public void setProfile(ProfileData profileData) {
        if (mDbMgr == null) {
            mDbMgr = DbMgr.getInstance(getActivity());
        }

        // A null profile leaves the current profile and device list untouched. The DbMgr is still
        // created first.
        if (profileData == null) {
            return;
        }

        // Selecting the profile that is already active, compared by id, returns early without
        // reloading the device list.
        if (mProfileData != null) {
            if (profileData.getId() == mProfileData.getId()) {
                return;
            }
        }

        mProfileData = profileData;

        // The device list is looked up by the profile's uuid, not by the id used in the comparison
        // above. mUserData must already be set through setCurrentUser.
        mDeviceList = mDbMgr.getDeviceList(mUserData.getId(), mProfileData.getUuid());
        // The order-change option is enabled only when the profile has devices and the app is not
        // in offline mode.
        if (getActivity() != null) {
            if (!mDeviceList.isEmpty() && !((MainActivity) getActivity()).isOfflineMode()) {
                ((MainActivity) getActivity()).setChangeDeviceOrderEnable(true);
            } else {
                ((MainActivity) getActivity()).setChangeDeviceOrderEnable(false);
            }
        }

        if (SmartSwitchApplication.LOG) {
            Utils.printLog(4096, "SmartSwitch", "profileId: " + mProfileData.getId());
        }
    }

    public void changeProfile(final ProfileData profileData) {
        if (profileData == null) {
            return;
        }

        if (mProfileData != null) {
            if (profileData.getId() == mProfileData.getId()) {
                return;
            }
        }

        ((MainActivity) getActivity()).setNoDeviceLoggedIn(false);

        ((MainActivity) getActivity()).showProgressDialog(getString(R.string.changing_profile));
        ((MainActivity) getActivity()).resetDeviceScrollViewPosition();

        setProfile(profileData);

        if (mServiceUtils.isGearConnected()) {
            mServiceUtils.sendProfileChangedToCompanionApplication(getActivity(),
                    mProfileData.getName());
        }

        mLastNotificationString = getString(R.string.connecting_to_device);

        // Pending handler work is dropped, including a delayed startProcess from an earlier
        // profile switch. This stops it from starting with the wrong device list.
        if (mCallbackHandler != null) {
            mCallbackHandler.removeCallbacksAndMessages(null);
        }

        // With a session running, the switch is deferred: mProfileChanged marks the request and
        // the running process is stopped. Otherwise the new profile is processed right away.
        if (mServiceUtils.isUserSessionStarted()) {
            mProfileChanged = true;
            mServiceUtils.stopProcess();
        } else {
            processChangeProfile();
        }
    }

    private void processChangeProfile() {
        ((MainActivity) getActivity()).resetWifiSsidBssidUpdatedFlag();
        // An empty or missing device list shows the no-device view and hides the progress dialog.
        // No connection mode is configured in this case.
        if (mDeviceList == null || mDeviceList.isEmpty()) {
            mCallbackHandler.removeCallbacksAndMessages(null);
            mDeviceScrollView.setVisibility(View.GONE);
            mNoDeviceView.setVisibility(View.VISIBLE);
            ((MainActivity) getActivity()).hideProgressDialog();
        } else {
            mServiceUtils.setVerifyMode(false);

            mServiceUtils.setOfflineMode(((MainActivity) getActivity()).isOfflineMode());

            if (Utils.isConnectToWifi(((MainActivity) getActivity()).getConnectivityManager())) {
                SharedPreferences mSettings = getActivity().getSharedPreferences("SmartSwitch", 0);
                // mDNS is used by default when the setting was never stored. When it is turned
                // off, both Wi-Fi mode and mDNS are disabled.
                boolean mdnsMode = mSettings.getBoolean("mdns_mode", true);
                if (mdnsMode == false) {
                    mServiceUtils.setWifiMode(false);
                    mServiceUtils.activateMDNS(false);
                    ((MainActivity) getActivity()).activateMDNS(false);

                    ((MainActivity) getActivity()).setWifiMode(false);
                } else {
                    mServiceUtils.setWifiMode(true);
                    ((MainActivity) getActivity()).setWifiMode(true);

                    boolean isMDNSActivated = false;
                    if (Utils.isConnectToWifi(((MainActivity) getActivity()).getConnectivityManager())) {
                        String ssidName = Utils.getWifiName(((MainActivity) getActivity()).getWifiManager());
                        Utils.getWifiBssid(((MainActivity) getActivity()).getWifiManager());

                        String hashedUsername = mServiceUtils.hashString(((MainActivity) getActivity()).getCurrentUser().getUsername());
                        String keyUserMdnsWifiInfo = "userMdnsWifiInfo_" + hashedUsername;
                        String profileId = Integer.toString(((MainActivity) getActivity()).getCurrentProfileData().getUuid());

                        String userMdnsWifiInfoJsonStr = mSettings.getString(keyUserMdnsWifiInfo, null);
                        // mDNS is activated only when the stored per-user JSON has an entry for
                        // this profile's uuid containing the current SSID whose stored value
                        // matches. Any parse failure leaves it off.
                        if (userMdnsWifiInfoJsonStr != null) {
                            try {
                                JSONObject userMdnsWifiInfoJsonObj = new JSONObject(userMdnsWifiInfoJsonStr);
                                if (userMdnsWifiInfoJsonObj.has(profileId) && !userMdnsWifiInfoJsonObj.isNull(profileId)) {
                                    JSONObject mdnsWifiInfoJsonObj = userMdnsWifiInfoJsonObj.getJSONObject(profileId);
                                    if (mdnsWifiInfoJsonObj.has(ssidName)) {
                                        String oldBssidName = mdnsWifiInfoJsonObj.getString(ssidName);
                                        if (oldBssidName.equalsIgnoreCase(ssidName)) {
                                            isMDNSActivated = true;
                                        }
                                    }
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }

                    mServiceUtils.activateMDNS(isMDNSActivated);
                    ((MainActivity) getActivity()).activateMDNS(isMDNSActivated);
                }
            } else {
                mServiceUtils.setWifiMode(false);
                mServiceUtils.activateMDNS(false);
                ((MainActivity) getActivity()).setWifiMode(false);
                ((MainActivity) getActivity()).activateMDNS(false);
            }

            createNewDeviceList(true);

            mServiceUtils.setProfileId(mProfileData.getUuid());

            // The device list build is started first, then the service process starts 500 ms later
            // on the handler. Removing handler callbacks before this delay cancels the start.
            mCallbackHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mServiceUtils.startProcess(mDeviceList);
                }
            }, 500);

            ((MainActivity) getActivity()).hideProgressDialog();
        }
    }

    /**
     * Clearing the loaded flag makes the next fragment start rebuild the device views.
     */
    public void reloadDeviceListViewWhenFragmentStart() {
        mFragmentAlreadyLoaded = false;
    }

    public boolean isDeviceListViewFragmentAlreadyLoaded() {
        return mFragmentAlreadyLoaded;
    }

    private void createNewDeviceList(boolean forceCreate) {
        // While one list build is pending, further requests are ignored, so only one
        // DeviceListRunnable thread is started at a time. The flag must be cleared elsewhere for a
        // later rebuild to happen.
        if (mCreateNewDeviceListRequested) {
            return;
        }

        // A forced rebuild empties the view map and the master name list before the background
        // thread starts. This keeps stale entries from the previous profile from being reused.
        if (mDeviceViewMap != null) {
            if (forceCreate) {
                mDeviceViewMap.clear();
                mMasterDeviceNameList.clear();
            }
        }

        new Thread(new DeviceListRunnable()).start();

        // The flag is set after the thread starts. Both steps run on the caller's thread, so
        // another call on the same thread still sees it as set.
        mCreateNewDeviceListRequested = true;
    }

    private void startInitialCheckDeviceDisconnectTimer() {
        // The executor is created once and reused. The started flag then keeps a second periodic
        // task from being scheduled.
        if (mDeviceInitialTimeoutExecutor == null) {
            mDeviceInitialTimeoutExecutor = Executors.newScheduledThreadPool(1);
        }

        if (mIsDeviceInitialTimeoutExecutorStarted) {
            return;
        }

        if (SmartSwitchApplication.LOG) {
            Utils.printLog(4096, "SmartSwitch", "Device initial timeout detector started");
        }

        mIsDeviceInitialTimeoutExecutorStarted = true;
        // Runs every 10 s after a 10 s delay on a single background thread. View changes are
        // posted to the UI thread.
        mDeviceInitialTimeoutFuture = mDeviceInitialTimeoutExecutor.scheduleAtFixedRate(
                new Runnable() {
                    @Override
                    public void run() {
                        if (mDeviceViewMap != null && !mDeviceViewMap.isEmpty()) {
                            for (Iterator<Map.Entry<String, DeviceViewData>> it =
                                 mDeviceViewMap.entrySet().iterator(); it.hasNext(); ) {
                                Map.Entry<String, DeviceViewData> entry = it.next();
                                final DeviceViewData tempViewData = entry.getValue();
                                final DeviceData tempData = ((MainActivity) getActivity()).getDeviceFromUserDeviceDataList(tempViewData.getDeviceHashedMac());
                                if (!mServiceUtils.isOfflineMode()) {
                                    if (mServiceUtils != null) {
                                        // A device is shown as disconnected once its server data
                                        // is at least 60 s old and it is already flagged
                                        // disconnected. If there has been no native report for 15
                                        // s, it is only flagged and its buttons are disabled.
                                        if ((Utils.getTimeInSec() - tempData.getServerDeviceDataUpdatedTime() >= 60L) &&
                                                tempData.isDisconnected()) {
                                            // Disconnected in java server and in jni
                                            getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    setDeviceDisconnected(tempViewData);
                                                }
                                            });
                                        } else if ((Utils.getTimeInSec() - tempData.getDeviceReportReceivedFromJNITime() >= 15L) &&
                                                !tempData.isDisconnected()) {
                                            // Disconnect just in jni
                                            getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    disableDeviceButton(tempViewData, true);
                                                    tempData.setDisconnected(true);
                                                }
                                            });
                                        }
                                    } else {
                                        if (tempData.getDeviceReport() == null &&
                                                !tempData.isDeviceSynchronizedFromJavaServer()) {
                                            getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    disableDeviceButton(tempViewData, true);
                                                    tempData.setDisconnected(true);
                                                }
                                            });
                                        } else if (tempData.getDeviceReport() == null &&
                                                tempData.isFirmwareUpdating() &&
                                                !tempData.isDownloadPowerUsageDataRequested()) {
                                            getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    disableDeviceButton(tempViewData, true);
                                                    tempData.setDisconnected(true);
                                                }
                                            });
                                        }
                                    }
                                } else {
                                    // In offline mode, checks run only while mDNS is active, using
                                    // the same 15 s report timeout.
                                    if (((MainActivity) getActivity()).isMDNSActivated()) {
                                        if (Utils.getTimeInSec() - tempData.getDeviceReportReceivedFromJNITime() >= 15L &&
                                                !tempData.isDisconnected()) {
                                            getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    setDeviceDisconnected(tempViewData);
                                                }
                                            });
                                        }
                                    }
                                }
                            }
                        }
                    }
                },
                10L,
                10L,
                TimeUnit.SECONDS
        );
    }

    /* device 's initial disconnect detection*/
    private void stopInitialCheckDeviceDisconnectTimer() {
        // Cancels with interruption, then shuts the executor down and clears it, so the next start
        // creates a fresh executor.
        if (mDeviceInitialTimeoutFuture != null) {
            if (SmartSwitchApplication.LOG) {
                Utils.printLog(4096, "SmartSwitch", "Stop device initial timeout detector");
            }
            mDeviceInitialTimeoutFuture.cancel(true);
            mDeviceInitialTimeoutFuture = null;
        }

        // Cleared even when no task was scheduled, so a later start is never blocked.
        mIsDeviceInitialTimeoutExecutorStarted = false;

        if (mDeviceInitialTimeoutExecutor != null) {
            mDeviceInitialTimeoutExecutor.shutdown();
            mDeviceInitialTimeoutExecutor = null;
        }
    }
}
