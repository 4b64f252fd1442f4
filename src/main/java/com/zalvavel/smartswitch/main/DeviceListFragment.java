package com.zalvavel.smartswitch.main;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.TimePickerDialog;
import android.graphics.Color;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zalvavel.smartswitch.R;
import com.zalvavel.smartswitch.application.SmartSwitchApplication;
import com.zalvavel.smartswitch.data.DeviceData;
import com.zalvavel.smartswitch.data.DeviceViewData;
import com.zalvavel.smartswitch.data.PowerSwitchData;
import com.zalvavel.smartswitch.data.ProfileData;
import com.zalvavel.smartswitch.data.ScheduleTimeData;
import com.zalvavel.smartswitch.data.UserData;
import com.zalvavel.smartswitch.services.SmartSwitchServiceUtils;
import com.zalvavel.smartswitch.utils.DbMgr;
import com.zalvavel.smartswitch.utils.Utils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;

/**
 * Fragment that lists the user's devices, keeps one view per device in mDeviceViewMap keyed by
 * hashed MAC, and applies incoming power switch state to those views.
 */
public class DeviceListFragment extends Fragment {

    private static final int ERROR_NO_REGISTERED_DEVICE_IN_PROFILE = 300;

    private ScrollView mDeviceScrollView;
    private TextView mDeviceRunningtimeTextView;
    private String mDeviceRunningtimeMac;
    private String mLastNotificationString;
    private ActionBar mActionBar;
    private UserData mUserData;
    private Menu mOptionMenu;
    private SmartSwitchServiceUtils mServiceUtils;
    private ArrayList<DeviceData> mDeviceList;
    private HashMap<String, DeviceViewData> mDeviceViewMap;

    private String[] mLEDBrightnessLevelString;

    // for schedule setting
    private TimePickerDialog mTimeDialog;
    private int mSkipUpdateScheduleId = -1;
    private int mScheduleListRequestedIndex = -1;
    private boolean mDialogVisible = false;
    /**
     * Whether this fragment keeps the schedule dialog open; onResume skips restarting the user
     * session and server-side events while it is set.
     */
    private Dialog mScheduleDialog;

    private boolean mIsErrorDialogVisible = false;
    private boolean mIsFinish = false;
    private boolean mStopRequested = false;
    private boolean mChangeToDeviceAdd = false;
    private boolean mTimeSetCanceled = false;
    private boolean mProfileChanged = false;
    private boolean mFragmentAlreadyLoaded = false;
    private boolean mScheduleListRequested = false;
    private boolean mCreateNewDeviceListRequested = false;

    private Handler mAnimationHandler = new Handler();
    private CallbackHandler mCallbackHandler = new CallbackHandler(this);

    private DbMgr mDbMgr;
    private ProfileData mProfileData;
    private Runnable mScheduleListRequestRunnable = new ScheduleRequestRunnable(this);

    private LinearLayout mContainerLayout;
    private View mNoDeviceView;

    private String[] dayStringArr;
    private String[] mCurrentLimitString;
    private ArrayList<String> mMasterDeviceNameList;
    private Dialog mMotionSensorActionDialog;
    private Dialog mMotionSensorActionListDialog;
    private Dialog mTimeErrorDialog;
    private Dialog mScheduleListDialog;
    private String mScheduleRequestedDeviceMac;

    private boolean mIsDeviceInitialTimeoutExecutorStarted = false;
    private ScheduledExecutorService mDeviceInitialTimeoutExecutor;
    private ScheduledFuture<?> mDeviceInitialTimeoutFuture;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_device_list, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (SmartSwitchApplication.LOG) {
            Utils.printLog(4096, "SmartSwitch", "DeviceListFragment - onViewCreated()");
        }

        // A signed-out user gets no further setup here, so the callback is not registered and the
        // device views are not built.
        if (((MainActivity) getActivity()).isSignedOut()) {
            return;
        }
        Utils.startPingCheck();

        ((MainActivity) getActivity()).hideProgressDialog();
        ((MainActivity) getActivity()).showToolBar(false);
        mActionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (mActionBar != null) {
            mActionBar.setHomeAsUpIndicator(R.drawable.ic_drawer);
            mActionBar.setDisplayHomeAsUpEnabled(true);
            mActionBar.setHomeButtonEnabled(true);
            ((MainActivity) getActivity()).syncToggle();
        }

        if (mDbMgr == null) {
            mDbMgr = DbMgr.getInstance(getActivity());
        }

        dayStringArr = getResources().getStringArray(R.array.day_array);
        mCurrentLimitString = getResources().getStringArray(R.array.current_limit_str_array);

        mLEDBrightnessLevelString = getResources().getStringArray(R.array.led_brightness_str_array);

        if (mMasterDeviceNameList == null) {
            mMasterDeviceNameList = new ArrayList<String>();
        }

        mServiceUtils = ((MainActivity) getActivity()).getServiceUtil();

        // Registering before the list is built lets service results reach mCallbackHandler while
        // the list is still being filled.
        mServiceUtils.registerCallback(mCallbackHandler);
        mServiceUtils.ignoreNetworkChangeListener(false);

        if (mDeviceViewMap == null) {
            mDeviceViewMap = new HashMap<String, DeviceViewData>();
        }

        mDeviceScrollView = (ScrollView) view.findViewById(R.id.device_list_scroll_view);
        mNoDeviceView = view.findViewById(R.id.no_device_layout);

        setHasOptionsMenu(true);

        // Reordering devices needs a non-empty list and online mode; every other case turns it
        // off.
        if (mDeviceList != null && !mDeviceList.isEmpty()
                && !((MainActivity) getActivity()).isOfflineMode()) {
            ((MainActivity) getActivity()).setChangeDeviceOrderEnable(true);
        } else {
            ((MainActivity) getActivity()).setChangeDeviceOrderEnable(false);
        }

        // check if server is reachable right now
        if (((MainActivity) getActivity()).shouldShowServerNotReachableError()
                || ((MainActivity) getActivity()).shouldShowNoInternetConnectionErrorForOfflineMode()) {
            String serverErrorString = null;

            if (((MainActivity) getActivity()).shouldShowServerNotReachableError()) {
                if (Utils.isConnectToWifi(((MainActivity) getActivity()).getConnectivityManager())) {
                    serverErrorString = getString(R.string.server_error_use_offline);
                } else {
                    serverErrorString = getString(R.string.server_error_use_offline_no_home_network);
                }
            } else if (((MainActivity) getActivity()).shouldShowNoInternetConnectionErrorForOfflineMode()) {
                if (Utils.isConnectToWifi(((MainActivity) getActivity()).getConnectivityManager())) {
                    serverErrorString = getString(R.string.error_use_offline_wifi_problem);
                } else {
                    serverErrorString = getString(R.string.error_use_offline_no_home_network_network_problem);
                }
            }

            ((MainActivity) getActivity()).resetShowOfflineModeErrorFlag();

            ((MainActivity) getActivity()).setChangeDeviceOrderEnable(false);
            ((MainActivity) getActivity()).setAddDeviceBtnEnable(false);

            // The error dialog appears only when the user has no devices. With devices present the
            // error flag is still cleared and ordering and adding stay disabled.
            if (((MainActivity) getActivity()).getUserDeviceDataList().isEmpty()) {
                if (Utils.isConnectToWifi(((MainActivity) getActivity()).getConnectivityManager())) {
                    if (((MainActivity) getActivity()).isMDNSActivated()) {
                        // On Wi-Fi with mDNS active, the third argument is false; every other case
                        // passes true.
                        showServerErrorDialog(getString(R.string.error),
                                serverErrorString, false, false, true);
                    } else {
                        showServerErrorDialog(getString(R.string.error),
                                serverErrorString, true, false, true);
                    }
                } else {
                    showServerErrorDialog(getString(R.string.error),
                            serverErrorString, true, false, true);
                }
            }
        }

        if (mDeviceList != null && !mDeviceList.isEmpty()) {
            // The list is built on a worker thread, so each view update further down posts back
            // with runOnUiThread.
            Thread thread = new Thread(new DeviceListRunnable());
            thread.start();
        } else {
            // With no devices, the empty view replaces the scroll view and the fragment counts as
            // loaded at once.
            mDeviceScrollView.setVisibility(View.GONE);
            mNoDeviceView.setVisibility(View.VISIBLE);
            mFragmentAlreadyLoaded = true;
            ((MainActivity) getActivity()).showDrawerHandle();
        }

        // A profile change queued in the activity is applied after the list setup, then the
        // request is cleared so it runs once.
        if (((MainActivity) getActivity()).needToChangeProfile()) {
            changeProfile(mDbMgr.getProfile(((MainActivity) getActivity()).getCurrentUser().getId(),
                    ((MainActivity) getActivity()).getCurrentProfileData().getId()));
            ((MainActivity) getActivity()).resetChangeProfile();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pending animation callbacks are dropped so none of them run against views while the
        // fragment is paused.
        if(mAnimationHandler != null) {
            mAnimationHandler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (SmartSwitchApplication.LOG) {
            Utils.printLog(4096, "SmartSwitch", "DeviceListFragment - onResume()");
        }

        // The callback may have been unregistered while the fragment was away, so it is registered
        // again on every resume.
        if (!mServiceUtils.isCallbackRegistered()) {
            mServiceUtils.registerCallback(mCallbackHandler);
        }

        // The session and the server-side event stream restart only when there are devices and no
        // schedule dialog is showing.
        if (mDeviceList != null && !mDeviceList.isEmpty() && !mDialogVisible) {
            if (!mServiceUtils.isUserSessionStarted() && ((MainActivity) getActivity()).isScreenOn()) {
                ((MainActivity) getActivity()).startProcess();
            }
            if (!mServiceUtils.isEventSourceStarted()) {
                ((MainActivity) getActivity()).startServerSideEvent();
            }
        } else {
            // A removing or detached fragment leaves the activity's progress dialog alone.
            if(!isRemoving() && !isDetached()) {
                ((MainActivity) getActivity()).hideProgressDialog();
            }
        }

        updateDeviceDataListReceivedFromServer();

        if(!Utils.isNetworkAvailable(((MainActivity) getActivity()).getConnectivityManager())) {
            ((MainActivity) getActivity()).showNoNetworkConnectedDialog();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if (SmartSwitchApplication.LOG) {
            Utils.printLog(4096, "SmartSwitch", "DeviceListFragment - onStop(): " + mIsFinish);
        }

        // After a real finish the scroll offset is not saved; otherwise the position is stored so
        // the list can return to it.
        if (!mIsFinish) {
            ((MainActivity) getActivity()).hideProgressDialog();
            if (mDeviceScrollView != null) {
                ((MainActivity) getActivity()).setDeviceScrollViewPosition(mDeviceScrollView.getScrollY());
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (SmartSwitchApplication.LOG) {
            Utils.printLog(4096, "SmartSwitch", "DeviceListFragment - onDestroy()");
        }

        // The initial disconnect timer is stopped and queued handler messages are dropped so
        // nothing fires after the fragment is gone.
        stopInitialCheckDeviceDisconnectTimer();

        mCallbackHandler.removeCallbacksAndMessages(null);
        mFragmentAlreadyLoaded = false;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        mOptionMenu = menu;
        menu.clear();
        inflater.inflate(R.menu.menu_device, menu);
        super.onCreateOptionsMenu(menu, inflater);
        // The refresh action is inflated from the menu but always hidden here.
        mOptionMenu.findItem(R.id.action_refresh).setVisible(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        switch (id) {
            case R.id.action_add:
                break;
        }

        // Returning false leaves the selected item to the activity or other handlers.
        return false;
    }

    /**
     * Adds a master device name once and returns its index, or -1 for a null or empty name. A
     * duplicate returns the index already held. For example, with ["A","B"], adding "B" returns 1
     * and adding "C" returns 2.
     */
    public int addMasterName(String name) {
        if (TextUtils.isEmpty(name)) return -1;

        if (mMasterDeviceNameList == null) {
            mMasterDeviceNameList = new ArrayList<String>();
        }

        if (!mMasterDeviceNameList.isEmpty()) {
            int existIndex = -1;
            for (int i = 0; i < mMasterDeviceNameList.size(); i++) {
                if (mMasterDeviceNameList.get(i).equals(name)) {
                    existIndex = i;
                    break;
                }
            }

            if (existIndex == -1) {
                mMasterDeviceNameList.add(name);
                return mMasterDeviceNameList.size() - 1;
            } else {
                return existIndex;
            }
        } else {
            mMasterDeviceNameList.add(name);
            return mMasterDeviceNameList.size() - 1;
        }
    }

    /**
     * Removes only the first entry equal to the name. Null or empty input, or a list not yet
     * created, does nothing.
     */
    public void removeMasterName(String name) {
        if (mMasterDeviceNameList == null) return;
        if (TextUtils.isEmpty(name)) return;

        for (int i = 0; i < mMasterDeviceNameList.size(); i++) {
            if (mMasterDeviceNameList.get(i).equals(name)) {
                mMasterDeviceNameList.remove(i);
                break;
            }
       }
    }

    public boolean hasMasterName(String name) {
        if (mMasterDeviceNameList == null) return false;
        if (TextUtils.isEmpty(name)) return false;

        for (int i = 0; i < mMasterDeviceNameList.size(); i++) {
            if (mMasterDeviceNameList.get(i).equals(name)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Drops names that no longer key a device view. The loop walks backward so removals do not
     * shift indexes it has yet to visit.
     */
    public void verifyMasterNames() {
        // An empty view map returns early and keeps every name, so names are only pruned while
        // views exist.
        if (mDeviceViewMap == null || mDeviceViewMap.isEmpty()) return;
        if (mMasterDeviceNameList == null || mMasterDeviceNameList.isEmpty()) return;

        for (int index = mMasterDeviceNameList.size() - 1; index >= 0; index--) {
            String name = mMasterDeviceNameList.get(index);
            DeviceViewData data =  mDeviceViewMap.get(name);
            if (data == null) {
                mMasterDeviceNameList.remove(index);
            }
        }
    }


    /**
     * Returns the position of the name, or -1 when it is absent or the list is empty. Empty
     * entries in the list never match.
     */
    public int getMasterNameIndex(String name) {
        if (mMasterDeviceNameList == null || mMasterDeviceNameList.isEmpty()) {
            return -1;
        }

        for (int i = 0; i < mMasterDeviceNameList.size(); i++) {
            if (!TextUtils.isEmpty(mMasterDeviceNameList.get(i))
                    && mMasterDeviceNameList.get(i).equals(name)) {
                return i;
            }
        }

        return -1;
    }

    public void changeToDeviceAddView() {
        if (((MainActivity) getActivity()).getHandler() != null) {
            WifiManager wifiManager = ((MainActivity) getActivity()).getWifiManager();
            // A null WifiManager counts as Wi-Fi enabled; the Wi-Fi connection check still has to
            // pass.
            if ((wifiManager == null || wifiManager.isWifiEnabled())
                    && Utils.isConnectToWifi(((MainActivity) getActivity()).getConnectivityManager())) {
                ((MainActivity) getActivity()).getHandler().obtainMessage(203).sendToTarget();
            } else {
                // Without Wi-Fi the warning shows first, and its OK button still sends message
                // 203.
                showWifiInternetRequiredDialog(wifiManager);
            }
        }
    }


    private void showWifiInternetRequiredDialog(WifiManager wifiManager) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setCancelable(false);

        View customView = LayoutInflater.from(getActivity()).inflate(R.layout.error_dialog_layout, null);
        TextView title = (TextView) customView.findViewById(R.id.title);
        TextView message = (TextView) customView.findViewById(R.id.message);
        final Button btn1 = (Button) customView.findViewById(R.id.btn1);
        final Button btn2 = (Button) customView.findViewById(R.id.btn2);

        title.setText(getString(R.string.warning_wifi_internet_title));
        message.setText(getString(R.string.warning_wifi_internet_message));

        builder.setView(customView);
        final AlertDialog dialog = builder.create();

        // The layout is shared with other dialogs, so the second button is forced visible and the
        // first hidden here.
        if (btn1.getVisibility() == View.VISIBLE)
            btn1.setVisibility(View.GONE);

        if (btn2.getVisibility() != View.VISIBLE)
            btn2.setVisibility(View.VISIBLE);

        btn2.setText(getString(R.string.ok));
        btn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                ((MainActivity) getActivity()).getHandler().obtainMessage(203).sendToTarget();
            }
        });
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A finishing activity cannot show a dialog, so showing it is skipped.
                if (!getActivity().isFinishing()) {
                    dialog.show();
                }
            }
        });
    }

    public void startProcess() {
        // Old queued messages are cleared so a stale result cannot follow the new check.
        mCallbackHandler.removeCallbacksAndMessages(null);
        Utils.setProcessToDefaultNetwork(((MainActivity) getActivity()).getConnectivityManager());

        // check internet connection
        if (!Utils.isInternetConnected(((MainActivity) getActivity()).getConnectivityManager())) {
            // Message 101 reports that there is no internet, and the rest of the start-up is
            // skipped.
            mCallbackHandler.obtainMessage(101).sendToTarget();
            return;
        }

        if (mDeviceList == null || mDeviceList.isEmpty()) {
            ((MainActivity) getActivity()).hideProgressDialog();
        }
    }

    private void updatePowerSwitchData(PowerSwitchData data) {
        DeviceViewData deviceViewData = mDeviceViewMap.get(data.getHashedMac());
        if (deviceViewData != null) {
            DeviceData deviceData = ((MainActivity) getActivity()).getDeviceFromUserDeviceDataList(
                    deviceViewData.getDeviceHashedMac());

            String type = deviceData.getDeviceType();
            // The raw state is decoded with the device's switch count before any index is read.
            data.decodePowerSiwtchState(deviceData.getSwitchCount());
            // Type strings are compared without case here, while the tower icon code matches
            // "Pid01" with exact case. Types other than Pid00, Pid01 and Pid03 are ignored.
            if (type.equalsIgnoreCase("Pid00")) {
                updateSinglePowerSwitchData(data, deviceViewData);
            } else if (type.equalsIgnoreCase("Pid01") || type.equalsIgnoreCase("Pid03")) {
                updateMultiPowerSwitchData(data, deviceViewData);
            }
        }
    }

    private void updateSwitchStateText(final TextView stateText, final int state) {
        if (stateText == null) return;

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Any state other than 1 shows as off. The tag holds 1 or 0 so later updates can
                // compare against the shown state.
                if (state == 1) {
                    stateText.setText(getString(R.string.on));
                    stateText.setTextColor(Color.parseColor("#0090ff"));
                    stateText.setTag(1);
                } else {
                    stateText.setText(getString(R.string.off));
                    stateText.setTextColor(Color.RED);
                    stateText.setTag(0);
                }
            }
        });
    }


    private void updateSingleSwitchIcon(ImageView plugIcon, final int state) {
        if (plugIcon == null) return;

        final ImageView image = plugIcon;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only states 0 and 1 change the icon; any other value leaves it unchanged.
                if (state == 1) {
                    image.setImageResource(R.drawable.plug_on2);
                } else if (state == 0) {
                    image.setImageResource(R.drawable.plug_off2);
                }
            }
        });

    }


    private void updateMultiPowerSwitchIcon(final DeviceData deviceData, final ImageView towerIcon, final int state, final int index) {
        if (deviceData == null) return;
        if (towerIcon == null) return;
        final ImageView image = towerIcon;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only Pid01 gets tower images: index 0 is the top, 1 the middle, and any other
                // index the bottom. Other device types keep their icon.
                if (state == 1) {
                    if (deviceData.getDeviceType().equals("Pid01")) {
                        if (index == 0) {
                            image.setImageResource(R.drawable.towertopon);
                        } else if (index == 1) {
                            image.setImageResource(R.drawable.towermiddleon);
                        } else {
                            image.setImageResource(R.drawable.towerbottomon);
                        }
                    }
                } else if (state == 0) {
                    if (deviceData.getDeviceType().equals("Pid01")) {
                        if (index == 0) {
                            image.setImageResource(R.drawable.towertop);
                        } else if (index == 1) {
                            image.setImageResource(R.drawable.towermiddle);
                        } else {
                            image.setImageResource(R.drawable.towerbottom);
                        }
                    }
                }
            }
        });
    }


    private void updateSinglePowerSwitchData(PowerSwitchData data, DeviceViewData deviceViewData) {

        DeviceData deviceData = ((MainActivity) getActivity()).getDeviceFromUserDeviceDataList(
                deviceViewData.getDeviceHashedMac());

        // The stored state changes only for 0 or 1; other values leave the model untouched.
        if (data.getPowerSwitchState(0) == 1) {
            deviceData.setSwitchState(0, 1);
        } else if (data.getPowerSwitchState(0) == 0) {
            deviceData.setSwitchState(0, 0);
        }

        View deviceView = deviceViewData.getDeviceView();
        final TextView deviceStatusText = (TextView) deviceView.findViewById(R.id.device_status_text);
        ImageView icon = (ImageView) deviceView.findViewById(R.id.icon_image);
        TextView scheduleView = (TextView) deviceView.findViewById(R.id.schedule_activated_indicator);
        View deviceDataContainer = deviceView.findViewById(R.id.device_data_container);
        ImageButton scheduleBtn = (ImageButton) deviceView.findViewById(R.id.schedule_icon);

        int beforeState = -1;
        // Before the first update the tag is empty, so -1 makes either real state differ and get
        // drawn.
        if (deviceStatusText.getTag() != null) {
            beforeState = (Integer) deviceStatusText.getTag();
        }

        int state = data.getPowerSwitchState(0);
        // Icon and text are redrawn only when the state changes, which avoids posting to the UI
        // thread on every repeat.
        if (state == 1 &&
                beforeState != state) {
            updateSingleSwitchIcon(icon, 1);
            updateSwitchStateText(deviceStatusText, 1);
        } else if (state == 0 &&
                beforeState != state) {
            updateSingleSwitchIcon(icon, 0);
            updateSwitchStateText(deviceStatusText, 0);
        }

        if (scheduleBtn != null && scheduleBtn.getVisibility() == View.GONE) {
            scheduleBtn.setVisibility(View.VISIBLE);
        }

        if (deviceDataContainer.getVisibility() != View.VISIBLE) {
            deviceDataContainer.setVisibility(View.VISIBLE);
        }

        updateScheduleStatus(deviceData, mProfileData, 0);
        ArrayList<ScheduleTimeData> upcomingList = new ArrayList<ScheduleTimeData>();

        if (deviceData.getScheduleTimeList() != null) {
            ArrayList<ScheduleTimeData> timeList = deviceData.getScheduleTimeList();
            if (timeList != null) {
                for (int i = 0; i < timeList.size(); i++) {
                    ScheduleTimeData scheduleTimeData = timeList.get(i);
                    // day 0 means every day: expand into one entry per weekday
                    if (scheduleTimeData.getDay() == 0) {
                        // Days 1 to 7 each get a copy with the same time, command, repeat flag and
                        // switch index. For example, one everyday entry becomes seven upcoming
                        // entries.
                        for (int j = 1; j < 8; j++) {
                            ScheduleTimeData time = new ScheduleTimeData(j, scheduleTimeData.getTime(), scheduleTimeData.getCommand(), scheduleTimeData.isRepeat(),
                                    scheduleTimeData.getSwitchIndex());
                            upcomingList.add(time);
                        }
                    } else {
                        upcomingList.add(scheduleTimeData);
                    }
                }
            }
        }

        updateUpcomingScheduleStatus(scheduleView, deviceData, upcomingList, 0);
    }

}
