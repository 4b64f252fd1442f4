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
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.SparseArray;
import com.zalvavel.smartswitch.comparator.ScheduleTimeDataComparator;
import com.zalvavel.smartswitch.data.ScheduleData;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import android.app.Activity;
import android.content.SharedPreferences;
import com.zalvavel.smartswitch.data.DeviceReport;
import com.zalvavel.smartswitch.data.DeviceVersion;
import com.zalvavel.smartswitch.data.SensorData;
import com.zalvavel.smartswitch.data.SensorReport;
import java.text.SimpleDateFormat;
import java.util.Date;
import org.json.JSONObject;
import android.content.Context;
import android.widget.CompoundButton;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.Switch;
import java.util.Map;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import com.zalvavel.smartswitch.adapters.DeviceSortAdapter;
import com.zalvavel.smartswitch.utils.API;
import org.json.JSONArray;
import org.json.JSONException;
import android.text.InputFilter;
import android.text.Spanned;
import android.widget.CheckBox;
import com.zalvavel.smartswitch.views.CustomEditText;
import java.util.regex.Pattern;
import android.widget.AdapterView;
import android.widget.ListView;
import com.zalvavel.smartswitch.adapters.DeviceScheduleAdapter;
import java.util.HashSet;
import com.triggertrap.seekarc.SeekArc;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TimePicker;
import com.zalvavel.smartswitch.adapters.ActionSpinnerAdapter;
import com.zalvavel.smartswitch.adapters.DaySpinnerAdapter;
import com.zalvavel.smartswitch.adapters.SensorActionAdapter;
import com.zalvavel.smartswitch.data.SensorActionData;
import android.view.ViewTreeObserver;
import com.zalvavel.smartswitch.adapters.DeviceNameSpinnerAdapter;
import com.zalvavel.smartswitch.views.DurationPicker;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.os.Vibrator;
import java.util.Arrays;
import android.graphics.PorterDuff;
import android.os.Build;
import android.widget.ProgressBar;
import java.util.Iterator;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.lang.ref.WeakReference;
import android.os.Message;
import com.zalvavel.smartswitch.data.CallbackMessage;
import com.zalvavel.smartswitch.utils.OTAVersionChecker;
import java.util.List;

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
                stopProcessForDeviceAdd();
            } else {
                // Without Wi-Fi the warning shows first, and its OK button then goes the same way.
                showWifiInternetRequiredDialog(wifiManager);
            }
        }
    }

    /**
     * A running session is stopped first, so that the list starts a new one with the added device
     * when it comes back: the stop-done message (case 2) then sends 203.
     */
    private void stopProcessForDeviceAdd() {
        if (mServiceUtils.isUserSessionStarted()) {
            mChangeToDeviceAdd = true;
            mServiceUtils.stopProcess();
        } else {
            ((MainActivity) getActivity()).getHandler().obtainMessage(MainActivity.CHANGE_TO_DEVICE_ADD_FRAGMENT).sendToTarget();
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
                stopProcessForDeviceAdd();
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


    private void updateMultiPowerSwitchData(PowerSwitchData powerSwitchData, DeviceViewData deviceViewData) {
        LinearLayout childLinearLayout = deviceViewData.getDeviceView().findViewById(R.id.device_switch_item_container);

        DeviceData deviceData = ((MainActivity) getActivity()).getDeviceFromUserDeviceDataList(deviceViewData.getDeviceHashedMac());
        for (int i = 0; i < deviceData.getSwitchCount(); i++) {
            // Switches without a matching child view are skipped, so a layout with fewer rows than
            // switches does not fail.
            if (i < childLinearLayout.getChildCount()) {
                if (powerSwitchData.getPowerSwitchState(i) == 1) {
                    deviceData.setSwitchState(i, 1);
                } else if (powerSwitchData.getPowerSwitchState(i) == 0) {
                    deviceData.setSwitchState(i, 0);
                }
            }
        }

        for (int i = 0; i < deviceData.getSwitchCount(); i++) {
            if (i < childLinearLayout.getChildCount()) {
                View mainView = childLinearLayout.getChildAt(i);
                TextView deviceStatusText = mainView.findViewById(R.id.device_status_text);
                ImageView deviceIcon = mainView.findViewById(R.id.icon_image);
                TextView scheduleActivatedIndicator = mainView.findViewById(R.id.schedule_activated_indicator);
                View deviceDataContainerView = mainView.findViewById(R.id.device_data_container);
                ImageButton scheduleIcon = mainView.findViewById(R.id.schedule_icon);

                // The tag holds the state last shown in the text. -1 means none has been shown
                // yet, so the first update always redraws.
                int previousState = -1;
                if (deviceStatusText.getTag() != null) {
                    previousState = (Integer) deviceStatusText.getTag();
                }

                int updatedPowerState = powerSwitchData.getPowerSwitchState(i);
                // The icon and text are redrawn only when the state changes.
                if (updatedPowerState == 1 && previousState != updatedPowerState) { // Turned on and the shown state differs.
                    deviceData.setSwitchState(i, 1);
                    updateMultiPowerSwitchIcon(deviceData, deviceIcon, updatedPowerState, i);
                    updateSwitchStateText(deviceStatusText, 1);
                } else if (updatedPowerState == 0 && previousState != updatedPowerState) { // Turned off and the shown state differs.
                    deviceData.setSwitchState(i, 0);
                    updateMultiPowerSwitchIcon(deviceData, deviceIcon, updatedPowerState, i);
                    updateSwitchStateText(deviceStatusText, 0);
                }

                if (scheduleIcon != null && scheduleIcon.getVisibility() != View.VISIBLE) {
                    scheduleIcon.setVisibility(View.VISIBLE);
                }

                if (deviceDataContainerView.getVisibility() != View.VISIBLE) {
                    deviceDataContainerView.setVisibility(View.VISIBLE);
                }

                // Runs before the upcoming text is built, so expired and removed schedules are
                // handled first.
                updateScheduleStatus(deviceData, mProfileData, i);

                ArrayList<ScheduleTimeData> localScheduleTimeList = new ArrayList<>();

                // Schedules are only shown when the device has sent a report. Otherwise the list
                // stays empty.
                if (deviceData.getDeviceReport() != null) {
                    ArrayList<ScheduleTimeData> serverScheduleTimeList = deviceData.getScheduleTimeList();
                    if (serverScheduleTimeList != null) {
                        for (int j = 0; j < serverScheduleTimeList.size(); j++) {
                            ScheduleTimeData scheduleTimeData = serverScheduleTimeList.get(j);
                            // A day of 0 covers every day of the week: expand it into one entry per day.
                            if (scheduleTimeData.getDay() == 0) {
                                for (int k = 1; k < 8; k++) {
                                    ScheduleTimeData localData = new ScheduleTimeData(k, scheduleTimeData.getTime(), scheduleTimeData.getCommand(), scheduleTimeData.isRepeat(), scheduleTimeData.getSwitchIndex());
                                    localScheduleTimeList.add(localData);
                                }
                            } else {
                                localScheduleTimeList.add(scheduleTimeData);
                            }
                        }
                    }
                }

                updateUpcomingScheduleStatus(scheduleActivatedIndicator, deviceData, localScheduleTimeList, i);
            }
        }
    }

    private void updateScheduleStatus(DeviceData deviceData, ProfileData profileData, int switchIndex) {

        ArrayList<ScheduleData> localScheduleList = mDbMgr.getScheduleList(deviceData, switchIndex, true);

        ArrayList<ScheduleData> removedScheduleList = new ArrayList<>();
        ArrayList<ScheduleData> pidScheduleList = new ArrayList<>();

        boolean isExpired = false;

        if (deviceData.getScheduleTimeList() != null) {
            ArrayList<ScheduleTimeData> serverScheduleTimeList = deviceData.getScheduleTimeList();

            if (serverScheduleTimeList != null) {
                SparseArray<ScheduleData> formattedArray = new SparseArray<>();
                // Group the device's schedule times into schedules by unique number
                for (int i = 0; i < serverScheduleTimeList.size(); i++) {
                    ScheduleTimeData oldScheduleTimeData = serverScheduleTimeList.get(i);
                    // Entries sharing a unique number form one schedule with a start and an end.
                    // An entry numbered 101 is made into a schedule whose start and end are the
                    // same entry.
                    if (oldScheduleTimeData.getUniqueNumber() != ScheduleTimeData.QUICK_RUN_UNIQUE_NUMBER) {
                        // Id of -1 for schedules built from the device's list.
                        ScheduleData scheduleData = formattedArray.get(oldScheduleTimeData.getUniqueNumber());
                        if (scheduleData == null) {
                            // Schedules built from the device's list use id -1 and the fixed name
                            // "Remote Control Schedule". They are never written to the database
                            // here.
                            scheduleData = new ScheduleData(-1, deviceData.getId(), "Remote Control Schedule", -1L, 1, -1L, oldScheduleTimeData.getSwitchIndex());
                        }

                        if (oldScheduleTimeData.isStartTime()) {
                            scheduleData.setStartTimeData(oldScheduleTimeData);
                        } else {
                            scheduleData.setEndTimeData(oldScheduleTimeData);
                        }
                        // Stores back under the same key, so a later start or end entry with that
                        // number fills in the same schedule.
                        formattedArray.put(oldScheduleTimeData.getUniqueNumber(), scheduleData);
                    } else {
                        ScheduleData scheduleData = new ScheduleData(-1, deviceData.getId(), "Remote Control Schedule", -1L, 1, -1L, oldScheduleTimeData.getSwitchIndex());
                        scheduleData.setStartTimeData(oldScheduleTimeData);
                        scheduleData.setEndTimeData(oldScheduleTimeData);
                        // Entries numbered 101 share one key, so each one replaces the one stored
                        // before it.
                        formattedArray.put(oldScheduleTimeData.getUniqueNumber(), scheduleData);
                    }
                }

                // Compute the expire times and collect the schedules
                if (formattedArray.size() > 0) {
                    for (int j = 0; j < formattedArray.size(); j++) {
                        ScheduleData scheduleData = formattedArray.valueAt(j);
                        scheduleData.calculateExpireTime(mProfileData.getTimezoneId());
                        // The time between start and end is only computed once both halves are
                        // present.
                        if (scheduleData.getStartTimeData() != null && scheduleData.getEndTimeData() != null) {
                            scheduleData.calculateTimeBetweenStartAndEnd();
                        }
                        pidScheduleList.add(scheduleData);
                    }
                }
            }

            // Go through the local database entries and collect those no longer on the device.
            for (int i = 0; i < localScheduleList.size(); i++) {
                ScheduleData oldScheduleData = localScheduleList.get(i);

                // Only check activated, non-repeating schedules
                if (oldScheduleData.isActivated() && oldScheduleData.getStartTimeData().isRepeat() == 0) {
                    long localTimeInMilliSecond = Utils.getTimeInSec() * 1000L;

                    // Skips schedules created in the last 5 seconds. The device's list may not
                    // contain them yet, and they would otherwise be flagged as removed.
                    if ((localTimeInMilliSecond - oldScheduleData.getCreatedTime()) > 5 * 1000) { // older than 5 seconds
                        ScheduleTimeData startTime = oldScheduleData.getStartTimeData();
                        ScheduleTimeData endTime = oldScheduleData.getEndTimeData();

                        boolean isStartFound = false;
                        boolean isEndFound = false;

                        if (!pidScheduleList.isEmpty()) {
                            for (int j = 0; j < pidScheduleList.size(); j++) {
                                ScheduleData pidSchedule = pidScheduleList.get(j);
                                ScheduleTimeData pidStartTime = pidSchedule.getStartTimeData();
                                ScheduleTimeData pidEndTime = pidSchedule.getEndTimeData();


                                // Check for schedule that has the same exact schedule times as the local entries.
                                if (pidStartTime == null || pidStartTime.getSwitchIndex() == oldScheduleData.getSwitchIndex()) {
                                    if (pidStartTime != null && startTime != null && (startTime.getDay() == pidStartTime.getDay()) && (startTime.getTime() == pidStartTime.getTime()) &&
                                            startTime.getCommand() == pidStartTime.getCommand() && startTime.getSwitchIndex() == pidStartTime.getSwitchIndex()) {
                                        isStartFound = true;
                                    }
                                    if (pidEndTime != null && endTime != null && (endTime.getDay() == pidEndTime.getDay()) && (endTime.getTime() == pidEndTime.getTime()) &&
                                            endTime.getCommand() == pidEndTime.getCommand() && endTime.getSwitchIndex() == pidEndTime.getSwitchIndex()) {
                                        isEndFound = true;
                                    }
                                }
                            }
                        }

                        // A Quick Run counts as gone only when its end entry is missing. Other
                        // schedules count as gone only when neither the start nor the end is
                        // found.
                        if (oldScheduleData.getName().equals("Quick Run")) {
                            if (!isEndFound) {
                                removedScheduleList.add(oldScheduleData);
                            }
                        } else if (!oldScheduleData.getName().equals("Quick Run") && !isStartFound && !isEndFound) {
                            removedScheduleList.add(oldScheduleData);
                        }
                    }
                }
            }

            // Quick Run schedules no longer on the device are deleted, the others are updated.
            for (int m = 0; m < removedScheduleList.size(); m++) {
                // Removed entries are dropped from the local list first, so the expiry pass below
                // does not process them again.
                localScheduleList.remove(removedScheduleList.get(m));
                if (removedScheduleList.get(m).getName().equals("Quick Run")) {
                    mDbMgr.deleteSchedule(mUserData.getId(), removedScheduleList.get(m));
                } else {
                    mDbMgr.updateSchedule(mUserData.getId(), removedScheduleList.get(m));
                }
            }
        }

        // Expire and deactivate the expired local schedules.
        for (int i = 0; i < localScheduleList.size(); i++) {
            ScheduleData oldScheduleData = localScheduleList.get(i);

            // Only check schedules marked as activated
            if (oldScheduleData.isActivated() && oldScheduleData.getEndTimeData().isRepeat() == 0) {
                long localTimeInMilliSecond = Utils.getTimeInSec() * 1000L;
                // The expire time is in milliseconds, so it is compared against seconds * 1000.
                if (localTimeInMilliSecond >= oldScheduleData.getExpireTime()) {
                    isExpired = true;
                    oldScheduleData.setActivated(false);

                    if (oldScheduleData.getName().equals("Quick Run")) {
                        mDbMgr.deleteSchedule(mUserData.getId(), oldScheduleData);
                    } else {
                        mDbMgr.updateSchedule(mUserData.getId(), oldScheduleData);
                    }
                }
            }
        }

        // Deactivate expired schedules from the device's list.
        for (int i = 0; i < pidScheduleList.size(); i++) {
            ScheduleData pidScheduleData = pidScheduleList.get(i);

            if (pidScheduleData.isActivated() && pidScheduleData.getEndTimeData().isRepeat() == 0) {
                // Expire time is recomputed here because time has passed since the grouping step
                // above.
                pidScheduleData.calculateExpireTime(mProfileData.getTimezoneId());
                long localTimeInMilliSecond = Utils.getTimeInSec() * 1000L;
                if (localTimeInMilliSecond >= pidScheduleData.getExpireTime()) {
                    pidScheduleData.setActivated(false);
                    isExpired = true;
                }
            }
        }

        // A reload is requested only when something changed and the service is available, which
        // avoids a request on every status refresh.
        if ((removedScheduleList.size() > 0 || isExpired) && mServiceUtils != null) {
            // Schedules removed or expired - reload list.
            mServiceUtils.getScheduleList(deviceData.getHashedMac());
        }
    }

    private void updateUpcomingScheduleStatus(TextView activatedScheduleTextView, DeviceData deviceData,
                                              ArrayList<ScheduleTimeData> scheduleTimeList, int switchIndex) {
        if (scheduleTimeList == null) {
            return;
        }
        try {
            ArrayList<ScheduleTimeData> upcomingScheduleList = new ArrayList<>();

            Calendar calendar = new GregorianCalendar(TimeZone.getTimeZone(deviceData.getTimeZoneID()));
            calendar.setTimeInMillis(Utils.getTimeInSec() * 1000L);
            // DAY_OF_WEEK runs from 1 (Sunday) to 7, which matches the day numbers used in the
            // schedule entries.
            int day = calendar.get(Calendar.DAY_OF_WEEK);
            // Current time as seconds since midnight in the device's time zone, the same scale as
            // getTime(). For example, 14:05:30 gives 50730.
            long time = (calendar.get(Calendar.HOUR_OF_DAY) * 3600) + (calendar.get(Calendar.MINUTE) * 60) + calendar.get(Calendar.SECOND);

            int quickRunPrevious = 0; // 0 = off, 1 = on

            // Sorts the caller's list in place. Both later searches rely on this order to pick the
            // earliest matching entry.
            Collections.sort(scheduleTimeList, new ScheduleTimeDataComparator());

            for (int i = 0; i < scheduleTimeList.size(); i++) {
                if (scheduleTimeList.get(i).getSwitchIndex() == switchIndex) {
                    if (scheduleTimeList.get(i).isQuickRun()) {
                        // Quick run entries come in on/off pairs in sorted order, so toggling
                        // tracks whether a quick run is running at this point in the list.
                        quickRunPrevious = quickRunPrevious ^ 1;
                        // Keep track of the on and off quick run schedule entries
                        upcomingScheduleList.add(scheduleTimeList.get(i));
                    } else {
                        // Regular entries that fall between a quick run's on and off entries are
                        // left out, so the quick run's off entry is shown as the next event.
                        if (quickRunPrevious == 0) {
                            // If quick run is still on, do not pick up schedules until the quick run is off.
                            upcomingScheduleList.add(scheduleTimeList.get(i));
                        }
                    }
                }
            }

            ScheduleTimeData upcomingSchedule = null;
            for (int j = 0; j < upcomingScheduleList.size(); j++) {
                ScheduleTimeData scheduleTimeData = upcomingScheduleList.get(j);
                // Takes the first entry in sorted order that lies later this week: a later day, or
                // the same day with a time after now. Entries on earlier days are skipped here and
                // handled by the wrap-around search below.
                if (scheduleTimeData.getSwitchIndex() == switchIndex && day <= scheduleTimeData.getDay() && (time < scheduleTimeData.getTime() || day < scheduleTimeData.getDay())) {
                    upcomingSchedule = scheduleTimeData;
                    break;
                }
            }

            boolean isActiveWeek = false; // If it's next week.
            if (upcomingSchedule == null) {
                // Nothing left this week, so the first entry for this switch in sorted order is
                // the next one, which falls in the following week.
                for (int k = 0; k < scheduleTimeList.size(); k++) {
                    ScheduleTimeData scheduleTimeData = scheduleTimeList.get(k);
                    if (scheduleTimeData.getSwitchIndex() == switchIndex) {
                        upcomingSchedule = scheduleTimeData;
                        // The earliest entry is on today's day but its time has already passed, so
                        // the text is prefixed with "next" to show it repeats next week.
                        if (scheduleTimeData.getDay() == day) {
                            isActiveWeek = true;
                            break;
                        }
                        break;
                    }
                }
            }

            if (upcomingSchedule != null) {
                long upcomingTime = upcomingSchedule.getTime();
                int upcomingDay = upcomingSchedule.getDay();

                // Shift times outside the day onto the previous or next day.
                if (upcomingTime < 0) {
                    upcomingTime += 24 * 3600;
                    if (upcomingDay != 0) {
                        if (upcomingDay == 1) {
                            upcomingDay = 7;
                        } else {
                            upcomingDay--;
                        }
                    }
                } else if (upcomingTime >= (24 * 3600)) {
                    upcomingTime -= (24 * 3600);
                    if (upcomingDay != 0) {
                        if (upcomingDay == 7) {
                            upcomingDay = 1;
                        } else {
                            upcomingDay++;
                        }
                    }
                }

                // For example, 50700 seconds gives hour 14 and minute 5.
                int upcomingHour = (int) (upcomingTime / 60 / 60);
                int upcomingMinute = (int) (upcomingTime % 3600 / 60);

                // Upcoming schedule string display
                String upcomingCommand;
                String upcomingTimePeriod;
                String upcomingDayInString;
                String nextWeekString = "";
                if (upcomingSchedule.getCommand() == 1) {
                    upcomingCommand = getString(R.string.on);
                } else {
                    upcomingCommand = getString(R.string.off);
                }

                if (upcomingHour < 12) {
                    upcomingTimePeriod = getString(R.string.am);
                } else {
                    upcomingTimePeriod = getString(R.string.pm);
                }
                // Indexes dayStringArr by day - 1, so upcomingDay must be between 1 and 7 here.
                // Any exception is caught and only printed below.
                upcomingDayInString = dayStringArr[upcomingDay - 1];

                if (isActiveWeek) {
                    nextWeekString = getString(R.string.next).toLowerCase() + " ";
                }
                upcomingDayInString = nextWeekString + upcomingDayInString;

                // Converts to a 12-hour clock: 0 becomes 12 AM and 12 stays 12 PM. The AM/PM
                // choice above was made before this conversion.
                if (upcomingHour > 12) {
                    upcomingHour = upcomingHour % 12;
                }
                if (upcomingHour == 0) {
                    upcomingHour = 12;
                }

                String upcomingScheduleText = String.format(getString(R.string.upcoming_schedule_2), upcomingCommand, upcomingDayInString, upcomingHour, upcomingMinute, upcomingTimePeriod );
                SpannableString spanString = new SpannableString(upcomingScheduleText);
                // Finds the first place the command word appears, so only that part of the text is
                // coloured.
                int indexOfCommand = upcomingScheduleText.indexOf(upcomingCommand);

                // 1 = turn on, 0 = turn off
                if (upcomingSchedule.getCommand() == 1) {
                    spanString.setSpan(new ForegroundColorSpan(Color.parseColor("#0090ff")), indexOfCommand, (indexOfCommand + upcomingCommand.length()), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                } else {
                    spanString.setSpan(new ForegroundColorSpan(Color.RED), indexOfCommand, (indexOfCommand + upcomingCommand.length()), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                }

                activatedScheduleTextView.setText(spanString);
                activatedScheduleTextView.setVisibility(View.VISIBLE);

            } else {
                String scheduleStatusText = getString(R.string.no_activated_schedule);
                activatedScheduleTextView.setText(scheduleStatusText);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void reloadSchedule(String hashedMac) {
        DeviceViewData deviceViewData = mDeviceViewMap.get(hashedMac);

        if (deviceViewData != null) {
            MainActivity mainActivity = (MainActivity) getActivity();
            DeviceData deviceData = mainActivity.getDeviceFromUserDeviceDataList(deviceViewData.getDeviceHashedMac());

            // Without a device report there is no schedule data to show.
            if (deviceData.getDeviceReport() == null) {
                return;
            }

            // Device type "Pid00" has a single switch shown in the device view itself. Types
            // "Pid01" and "Pid03" have one child row per switch.
            if (deviceData.getDeviceType().equals("Pid00")) {
                View mainView = deviceViewData.getDeviceView();
                // Upcoming schedule
                TextView scheduleActivatedIndicator = mainView.findViewById(R.id.schedule_activated_indicator);
                updateUpcomingScheduleStatus(scheduleActivatedIndicator, deviceData, deviceData.getScheduleTimeList(), 0);
            } else if (deviceData.getDeviceType().equals("Pid01") || deviceData.getDeviceType().equals("Pid03")) {
                LinearLayout childLinearLayout = deviceViewData.getDeviceView().findViewById(R.id.device_switch_item_container);

                for (int i = 0; i < deviceData.getSwitchCount(); i++) {
                    // Expects at least getSwitchCount() child rows. A shorter layout would make
                    // mainView null.
                    View mainView = childLinearLayout.getChildAt(i);

                    TextView scheduleActivatedIndicator = mainView.findViewById(R.id.schedule_activated_indicator);
                    updateUpcomingScheduleStatus(scheduleActivatedIndicator, deviceData, deviceData.getScheduleTimeList(), i);
                }
            }
        }
    }

    /**
     * Applies one device report to the matching card in mDeviceViewMap. Reports for devices
     * without a card are only logged. While a firmware update is running, reports are dropped
     * until the card says updating can start.
     */
    private void updateDeviceReportToView(DeviceReport deviceReport) {
        DeviceViewData data = mDeviceViewMap.get(deviceReport.getHashedMac());
        if (data != null) {
            if (data.isFirmwareUpdating() && !data.canStartUpdating()) {
                return;
            }
            // deviceData is used below for the time zone and the device name, so the device must
            // also be in the activity's user device list.
            DeviceData deviceData = ((MainActivity) getActivity())
                    .getDeviceFromUserDeviceDataList(data.getDeviceHashedMac());

            // Reset device refresh counter
            data.resetRefreshCounter();

            View deviceView = data.getDeviceView();
            View graphIcon = deviceView.findViewById(R.id.graph_icon);
            // A report from a card marked disconnected switches it back to connected before any
            // values are written.
            if (data.isDisconnected()) {
                // Set UI connected.
                data.setDisconnected(false);
                setDeviceConnected(data, true);
            }

            // Update switch data.
            if (deviceReport.getSwitchState() != null) {
                updatePowerSwitchData(deviceReport.getSwitchState());
            }

            TextView rmsCurrentText = (TextView) deviceView
                    .findViewById(R.id.device_rms_current_text);
            TextView peakCurrentText = (TextView) deviceView
                    .findViewById(R.id.device_peak_current);
            TextView rmsVoltText = (TextView) deviceView
                    .findViewById(R.id.device_rms_volt_text);
            TextView lineFreqText = (TextView) deviceView
                    .findViewById(R.id.device_line_freq_text);
            TextView activePwrText = (TextView) deviceView
                    .findViewById(R.id.device_rms_power_text);
            TextView totlaUsageText = (TextView) deviceView
                    .findViewById(R.id.device_total_usage_text);

            View deviceLastManipulateTimeLayout = deviceView
                    .findViewById(R.id.device_last_manipulate_time_layout);
            TextView deviceLastManipulateTimeText = (TextView) deviceView
                    .findViewById(R.id.device_last_manipulate_time);

            View deviceShutOffTimeLayout = deviceView
                    .findViewById(R.id.device_shut_off_time_layout);
            TextView deviceShutOffTimeText = (TextView) deviceView
                    .findViewById(R.id.device_shut_off_time);

            // Readings are written only when power is available (value 1); otherwise the previous
            // texts stay as they are. Each text getter returns a value and a unit, joined as e.g.
            // "0.52 A".
            if (deviceReport.getPowerAvail() == 1) {
                String[] rmsCurrentStringArr = deviceReport.getRmsCurrentText(getActivity());
                String[] peakCurrentStringArr = deviceReport.getPeakCurrentText(getActivity());
                String[] rmsVoltStringArr = deviceReport.getRmsVoltText(getActivity());
                String[] lineFreqStringArr = deviceReport.getLineFrequencyText(getActivity());
                String[] activePwrStringArr = deviceReport.getRmsPowerText(getActivity());
                String[] totalUsageStringArr = deviceReport.getTotalUsageText(getActivity());

                if (rmsCurrentText != null && rmsCurrentStringArr != null) {
                    rmsCurrentText.setText(rmsCurrentStringArr[0] + " " + rmsCurrentStringArr[1]);
                }
                if (peakCurrentText != null && peakCurrentStringArr != null) {
                    peakCurrentText.setText(peakCurrentStringArr[0] + " " + peakCurrentStringArr[1]);
                }
                if (rmsVoltText != null && rmsVoltStringArr != null) {
                    rmsVoltText.setText(rmsVoltStringArr[0] + " " + rmsVoltStringArr[1]);
                }
                if (lineFreqText != null && lineFreqStringArr != null) {
                    lineFreqText.setText(lineFreqStringArr[0] + " " + lineFreqStringArr[1]);
                }
                if (activePwrText != null && activePwrStringArr != null) {
                    activePwrText.setText(activePwrStringArr[0] + " " + activePwrStringArr[1]);
                }
                if (totlaUsageText != null && totalUsageStringArr != null) {
                    totlaUsageText.setText(totalUsageStringArr[0] + " " + totalUsageStringArr[1]);
                }
                // The graph icon appears with the first report that has power, and is never hidden
                // again here.
                if (graphIcon != null) {
                    if (graphIcon.getVisibility() == View.INVISIBLE) {
                        graphIcon.setVisibility(View.VISIBLE);
                    }
                }
            }

            // Running time is shown only in the one text view tied to mDeviceRunningtimeMac, and
            // only for that device's reports. Zero or negative means unknown and shows NA.
            if (mDeviceRunningtimeMac != null && mDeviceRunningtimeTextView != null
                    && mDeviceRunningtimeMac.equals(deviceReport.getHashedMac())) {
                try {
                    if (deviceReport.getDeviceRunningTime() <= 0) {
                        // The text is set through runOnUiThread, so this still works when the
                        // report arrives off the UI thread.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mDeviceRunningtimeTextView.setText(getString(R.string.NA));
                            }
                        });
                    } else {
                        final String runTimeStr = Utils.parseCustomDateToString(Utils
                                .getRunTimeDate(deviceReport.getDeviceRunningTime()));
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mDeviceRunningtimeTextView.setText(runTimeStr);
                            }
                        });
                    }
                } catch (Exception e) {
                }
            }
            // Times arrive in seconds. They are multiplied by 1000 to get milliseconds before the
            // check, so zero or negative hides the row.
            if ((deviceReport.getLastManipulatedTime() * 1000L) > 0) {
                if (deviceLastManipulateTimeText != null
                        && deviceLastManipulateTimeLayout != null) {
                    long deviceLastManipulateTime = deviceReport
                            .getLastManipulatedTime() * 1000L;
                    // A fixed 2,208,988,800,000 ms offset is subtracted to move the device's epoch
                    // onto the Java epoch. The device's own time zone offset is then taken off,
                    // and the result is formatted in the device's time zone ID, not the phone's.
                    deviceLastManipulateTime -= Utils.EPOCH_1900_TO_1970_MILLIS;
                    Date date = new Date(deviceLastManipulateTime
                            - deviceData.getTimeZoneOffset());
                    SimpleDateFormat sdf = new SimpleDateFormat();
                    sdf.setTimeZone(TimeZone.getTimeZone(deviceData.getTimeZoneID()));
                    String dateStr = sdf.format(date);
                    deviceLastManipulateTimeText.setText(dateStr);
                    // The last manipulated row switches between GONE and VISIBLE, so it takes no
                    // space while hidden.
                    if (deviceLastManipulateTimeLayout.getVisibility() == View.GONE) {
                        deviceLastManipulateTimeLayout.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                if (deviceLastManipulateTimeText != null
                        && deviceLastManipulateTimeLayout != null) {
                    if (deviceLastManipulateTimeLayout.getVisibility() == View.VISIBLE) {
                        deviceLastManipulateTimeLayout.setVisibility(View.GONE);
                    }
                }
            }
            // The shut off time follows the same seconds, epoch and time zone steps as the last
            // manipulated time.
            if ((deviceReport.getDeviceShutOffTime() * 1000L) > 0) {
                if (deviceShutOffTimeText != null && deviceShutOffTimeLayout != null) {
                    long deviceShutOffTimme = deviceReport.getDeviceShutOffTime() * 1000L;
                    deviceShutOffTimme -= Utils.EPOCH_1900_TO_1970_MILLIS;
                    Date date = new Date(deviceShutOffTimme - deviceData.getTimeZoneOffset());
                    SimpleDateFormat sdf = new SimpleDateFormat();
                    // The default zone is replaced on the next line, so only the device's zone ID
                    // affects the output.
                    sdf.setTimeZone(TimeZone.getDefault());
                    sdf.setTimeZone(TimeZone.getTimeZone(deviceData.getTimeZoneID()));
                    String dateStr = sdf.format(date);
                    deviceShutOffTimeText.setText(dateStr);
                    // The shut off row switches between INVISIBLE and VISIBLE, so its space stays
                    // in the layout.
                    if (deviceShutOffTimeLayout.getVisibility() == View.INVISIBLE) {
                        deviceShutOffTimeLayout.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                if (deviceShutOffTimeLayout != null
                        && deviceShutOffTimeLayout.getVisibility() == View.VISIBLE) {
                    deviceShutOffTimeLayout.setVisibility(View.INVISIBLE);
                }
            }

            if (deviceReport.didDeivceTurnedOffDueToCurrentLimit()) {
                // The limit is stored in steps of 500 and converted to a 0-based index into
                // mCurrentLimitString. For example, 1500 / 500 - 1 = 2 picks the third label. The
                // array must hold an entry for every limit the device can report.
                int current = (deviceReport.getDeviceCurrentLimit() / 500) - 1;
                String title = getString(R.string.alert);
                String message = String.format(
                        getString(R.string.warning_current_limit_event_message),
                        deviceData.getDeviceName(),
                        mCurrentLimitString[current]);
                // Only one such alert is shown at a time, through mDialogVisible. Confirming it
                // sends the clear-overcurrent command for this device.
                showDeviceEventOccuredDialog(title, message, 1, deviceReport.getHashedMac());
            }
        } else {
            if (SmartSwitchApplication.LOG)
                Utils.printLog(4096, "SmartSwitch", "updateDeviceReportToView: "
                        + "device is null......");
        }
    }

    /**
     * Builds or refreshes the device report from the server's JSON status. Keys that are missing
     * keep -1, so a reading the server does not send is stored as -1.
     */
    public void updateDeviceDataReceivedFromServer(DeviceData deviceData) {
        if (deviceData.getServerDeviceStatusData() != null) {
            try {
                JSONObject representation = new JSONObject(
                        deviceData.getServerDeviceStatusData());

                int rmsCurrent = -1;
                int rmsVolt = -1;
                int lineFreq = -1;
                int activePwr = -1;
                float totalUsage = -1;
                if (representation.has("current")) {
                    rmsCurrent = representation.getInt("current");
                }
                if (representation.has("voltage")) {
                    rmsVolt = representation.getInt("voltage");
                }
                if (representation.has("line_frequency")) {
                    lineFreq = representation.getInt("line_frequency");
                }
                if (representation.has("active_power")) {
                    activePwr = representation.getInt("active_power");
                }
                if (representation.has("total_power")) {
                    totalUsage = (float) representation.getDouble("total_power");
                }
                DeviceReport deviceReport = null;
                // A new report is created with power available set to 1 so the readings above get
                // shown. Fields the server does not provide are -1. The switch state and last
                // manipulated time come from deviceData.
                if (deviceData.getDeviceReport() == null) {
                    // If there is no device report yet, create empty device
                    // report using server received data.
                    deviceReport = new DeviceReport(deviceData.getHashedMac(), 1,
                            rmsCurrent, -1, rmsVolt, activePwr, -1, -1, -1,
                            lineFreq, -1, 0, -1, totalUsage,
                            deviceData.getRawSwitchState(),
                            deviceData.getServerDeviceLastManipulatedTime(), -1L, -1L, -1, -1, null);
                } else {
                    // If device report already exist, update device report
                    // fields with server received data.
                    deviceReport = deviceData.getDeviceReport();
                    // An existing report keeps its other fields. Only the server-supplied readings
                    // and the switch state are replaced, including with -1 when a key was absent.
                    deviceReport.setRmsCurrent(rmsCurrent);
                    deviceReport.setRmsVolt(rmsVolt);
                    deviceReport.setActivePwr(activePwr);
                    deviceReport.setLineFreq(lineFreq);
                    deviceReport.setTotalUsage(totalUsage);
                    deviceReport.setSwitchState(deviceData.getRawSwitchState());
                }
                deviceData.setDeviceReport(deviceReport);
                // The report is always stored on deviceData. The view is touched only once the
                // fragment has loaded, because before that there may be no cards in
                // mDeviceViewMap.
                if (mFragmentAlreadyLoaded) {
                    updateDeviceReportToView(deviceReport);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Applies server data to every device in the activity's list. If the list is null, nothing
     * happens.
     */
    public void updateDeviceDataListReceivedFromServer() {
        ArrayList<DeviceData> deviceDataList = ((MainActivity) getActivity()).
                getUserDeviceDataList();
        if (deviceDataList != null) {
            for (int i = 0; i < deviceDataList.size(); i++) {
                DeviceData deviceData = deviceDataList.get(i);
                updateDeviceDataReceivedFromServer(deviceData);
            }
        }
    }

    /**
     * Shows or hides the firmware update icon on a device card. It uses INVISIBLE rather than
     * GONE, so the card layout does not shift.
     */
    private void updateNewFirmwareState(String deviceMacAddr, boolean newFirmwareExist) {
        DeviceViewData data = mDeviceViewMap.get(deviceMacAddr);
        if (data != null) {
            View deviceView = data.getDeviceView();
            View newFirmWareIcon = deviceView.findViewById(R.id.update_firmware_icon);
            if (newFirmWareIcon != null) {
                if (newFirmwareExist) {
                    if (newFirmWareIcon.getVisibility() != View.VISIBLE) {
                        newFirmWareIcon.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (newFirmWareIcon.getVisibility() != View.INVISIBLE) {
                        newFirmWareIcon.setVisibility(View.INVISIBLE);
                    }
                }
            }
        } else {
            if (SmartSwitchApplication.LOG)
                Utils.printLog(4096, "SmartSwitch", "updateDeviceReportToView: "
                        + "device is null......");
        }
    }

    /**
     * Stores the firmware text as "FW v<version>.<service pack>", e.g. "FW v2.1". An empty version
     * leaves the old text. The card is marked as having received a version either way.
     */
    private void updateDeviceVersion(DeviceVersion deviceVersion) {
        DeviceViewData data = mDeviceViewMap.get(deviceVersion.getHashedMac());
        if (data != null) {
            DeviceData deviceData = ((MainActivity) getActivity())
                    .getDeviceFromUserDeviceDataList(data.getDeviceHashedMac());
            if (!TextUtils.isEmpty(deviceVersion.getVersion())) {
                deviceData.setDeviceFirmwareVersionString(String.format("FW v%s.%s",
                        deviceVersion.getVersion(), deviceVersion.getServicePackVersion()));
            }
            if (!data.hasInitialFirmwareVerReceived()) {
                data.setInitialFirmwareVerReceived(true);
            }
        }
    }

    /**
     * Sensor reports mark the card as connected and on. Each entry then sets the motion icon: 0
     * for no motion, 1 for motion. Other values leave the icon alone. With several entries, the
     * last one wins.
     */
    private void updateSensorReportToView(SensorReport sensorReport) {
        if (SmartSwitchApplication.LOG)
            Utils.printLog(4096, "SmartSwitch",
                    "updateSensorReportData()");

        if (sensorReport == null) {
            return;
        }
        DeviceViewData data = mDeviceViewMap.get(sensorReport.getHashedMac());
        if (data != null) {
            View deviceView = data.getDeviceView();
            TextView deviceStatusText = (TextView) deviceView
                    .findViewById(R.id.device_status_text);

            // Reset device refresh counter.
            data.resetRefreshCounter();

            if (data.isDisconnected()) {
                // Set UI connected.
                data.setDisconnected(false);
                setDeviceConnected(data, true);
            }

            deviceStatusText.setText(getString(R.string.on));
            deviceStatusText.setTextColor(Color.parseColor("#0090ff"));

            ArrayList<SensorData> sensorDataList = sensorReport.getSensorDataList();
            if (sensorDataList != null && !sensorDataList.isEmpty()) {
                for (int i = 0; i < sensorDataList.size(); i++) {
                    SensorData sensorData = sensorDataList.get(i);
                    // Update sensor UI as received.
                    ImageView iconImage = (ImageView) deviceView.findViewById(R.id.icon_image);
                    if (sensorData.getSensorValue() == 0) {
                        iconImage.setImageResource(R.drawable.motion_detector_no_motion);
                    } else if (sensorData.getSensorValue() == 1) {
                        iconImage.setImageResource(R.drawable.motion_detector);
                    }
                }
            }
        }
    }

    /**
     * Builds a non-cancelable alert with only the OK button. The dialog is shown on the UI thread
     * and skipped if the activity is finishing or another event dialog is already up.
     */
    private void showDeviceEventOccuredDialog(String title, String message,
            int nPositiveButtonTxtId, final String hashedMac) {

        AlertDialog.Builder adb = new AlertDialog.Builder(getActivity()).setCancelable(false);
        LayoutInflater mInflater = LayoutInflater.from(getActivity());
        final View dialogView = mInflater.inflate(R.layout.error_dialog_layout, null);

        final TextView titleView = (TextView) dialogView.findViewById(R.id.title);
        TextView messageView = (TextView) dialogView.findViewById(R.id.message);
        Button nPositiveBtn = (Button) dialogView.findViewById(R.id.btn1);
        Button nNegativeBtn = (Button) dialogView.findViewById(R.id.btn2);

        titleView.setText(title);
        titleView.setBackgroundColor(Color.parseColor("#db0000"));
        messageView.setText(message);

        adb.setView(dialogView);
        final AlertDialog dialog = adb.create();

        if (nPositiveBtn.getVisibility() == View.VISIBLE) {
            nPositiveBtn.setVisibility(View.GONE);
        }
        if (nNegativeBtn.getVisibility() != View.VISIBLE) {
            nNegativeBtn.setVisibility(View.VISIBLE);
        }
        nNegativeBtn.setText(getString(R.string.ok));
        nNegativeBtn.setBackgroundResource(R.drawable.round_side_red_button);
        nNegativeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mServiceUtils != null) {
                    mServiceUtils.sendClearOvercurrentFlag(hashedMac);
                }
                dialog.dismiss();
                mDialogVisible = false;
            }
        });

        // mDialogVisible is set only after show(), and cleared when OK is tapped. Any event that
        // arrives meanwhile builds a dialog that is then dropped.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!getActivity().isFinishing()) {
                    if (!mDialogVisible) {
                        dialog.show();
                        mDialogVisible = true;
                    }
                }
            }
        });
    }

    /**
     * Show server error dialog.
     * 
     * @param title Title text.
     * @param message Message text.
     * @param isClose Close mode.
     * @param retry Retry mode.
     * @param isError Error.
     */
    private void showServerErrorDialog(String title, String message,
            final boolean isClose, final boolean retry, boolean isError) {

        AlertDialog.Builder adb = new AlertDialog.Builder(getActivity()).setCancelable(false);
        LayoutInflater mInflater = LayoutInflater.from(getActivity());
        final View dialogView = mInflater.inflate(R.layout.error_dialog_layout, null);

        final TextView titleView = (TextView) dialogView.findViewById(R.id.title);
        TextView messageView = (TextView) dialogView.findViewById(R.id.message);
        Button nPositiveBtn = (Button) dialogView.findViewById(R.id.btn1);
        Button nNegativeBtn = (Button) dialogView.findViewById(R.id.btn2);

        titleView.setText(title);
        if (isError) {
            titleView.setBackgroundColor(Color.parseColor("#db0000"));
        }
        messageView.setText(message);

        adb.setView(dialogView);
        final AlertDialog dialog = adb.create();

        if (nNegativeBtn.getVisibility() != View.VISIBLE) {
            nNegativeBtn.setVisibility(View.VISIBLE);
        }
        nNegativeBtn.setText(getString(R.string.ok));
        if (isError) {
            nNegativeBtn.setBackgroundResource(R.drawable.round_side_red_button);
        }
        nNegativeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                mIsErrorDialogVisible = false;
                if (isClose) {
                    if (SmartSwitchApplication.LOG)
                        Utils.printLog(4096,
                                "SmartSwitch",
                                "isClose: "
                                        + isClose);
                    // mIsFinish is set before the activity is told to stop and finish, and this
                    // runs on the UI thread.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mIsFinish = true;
                            Utils.stopPingCheck();
                            ((MainActivity) getActivity()).setFinish(true);
                            ((MainActivity) getActivity()).stopProcess(true);
                            ((MainActivity) getActivity()).finishActivity();
                        }
                    });
                } else {
                    if (getActivity() != null) {
                        if (!((MainActivity) getActivity()).isWifiMode()) {
                            SharedPreferences pref = getActivity().getSharedPreferences(
                                    "SmartSwitch", Activity.MODE_PRIVATE);
                            boolean useMdns = pref.getBoolean("mdns_mode", true);
                            if (!useMdns) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        String title = getString(R.string.error);
                                        String message = getString(R.string.error_mdns_disabled);
                                        // This follow-up dialog shares mIsErrorDialogVisible,
                                        // which was cleared just above, so it is allowed to show.
                                        showErrorDialog(title, message, false, false, true);
                                    }
                                });
                            }
                        }
                    }
                }
            }
        });

        if (retry) {
            if (nPositiveBtn.getVisibility() != View.VISIBLE) {
                nPositiveBtn.setVisibility(View.VISIBLE);
            }
            nPositiveBtn.setText(getString(R.string.retry));
            nPositiveBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    mIsErrorDialogVisible = false;
                    ((MainActivity) getActivity()).startProcess();
                }
            });
        } else {
            if (nPositiveBtn.getVisibility() == View.VISIBLE) {
                nPositiveBtn.setVisibility(View.GONE);
            }
        }

        // Only one server or general error dialog shows at a time. Both share
        // mIsErrorDialogVisible, which either dialog's buttons clear.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!getActivity().isFinishing()) {
                    if (!mIsErrorDialogVisible) {
                        dialog.show();
                        mIsErrorDialogVisible = true;
                    }
                }
            }
        });
    }

    /**
     * Show error dialog.
     * 
     * @param title Title text.
     * @param message Message text.
     * @param isClose Close mode.
     * @param retry Retry mode.
     * @param isError Error.
     */
    private void showErrorDialog(String title, String message, final boolean isClose,
            final boolean retry, boolean isError) {

        AlertDialog.Builder adb = new AlertDialog.Builder(getActivity()).setCancelable(false);
        LayoutInflater mInflater = LayoutInflater.from(getActivity());
        final View dialogView = mInflater.inflate(R.layout.error_dialog_layout, null);

        final TextView titleView = (TextView) dialogView.findViewById(R.id.title);
        TextView messageView = (TextView) dialogView.findViewById(R.id.message);
        Button nPositiveBtn = (Button) dialogView.findViewById(R.id.btn1);
        Button nNegativeBtn = (Button) dialogView.findViewById(R.id.btn2);

        titleView.setText(title);
        if (isError) {
            titleView.setBackgroundColor(Color.parseColor("#db0000"));
        }
        messageView.setText(message);

        adb.setView(dialogView);
        final AlertDialog dialog = adb.create();

        if (nNegativeBtn.getVisibility() != View.VISIBLE) {
            nNegativeBtn.setVisibility(View.VISIBLE);
        }
        nNegativeBtn.setText(getString(R.string.ok));
        if (isError) {
            nNegativeBtn.setBackgroundResource(R.drawable.round_side_red_button);
        }
        nNegativeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                mIsErrorDialogVisible = false;
                if (isClose) {
                    if (SmartSwitchApplication.LOG)
                        Utils.printLog(4096,
                                "SmartSwitch",
                                "isClose: "
                                        + isClose);
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mIsFinish = true;
                            ((MainActivity) getActivity()).setFinish(true);
                            ((MainActivity) getActivity()).stopProcess(true);
                            ((MainActivity) getActivity()).finishActivity();
                        }
                    });
                }
            }
        });

        if (retry) {
            if (nPositiveBtn.getVisibility() != View.VISIBLE) {
                nPositiveBtn.setVisibility(View.VISIBLE);
            }
            nPositiveBtn.setText(getString(R.string.retry));
            nPositiveBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    mIsErrorDialogVisible = false;
                    ((MainActivity) getActivity()).startProcess();
                }
            });
        } else {
            if (nPositiveBtn.getVisibility() == View.VISIBLE) {
                nPositiveBtn.setVisibility(View.GONE);
            }
        }

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!getActivity().isFinishing()) {
                    if (!mIsErrorDialogVisible) {
                        dialog.show();
                        mIsErrorDialogVisible = true;
                    }
                }
            }
        });
    }

    // private function
    private void showInternetDisconnectedDialog() {
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity()).setCancelable(false);
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View dialogView = inflater.inflate(R.layout.error_dialog_layout, null);
        TextView title = (TextView) dialogView.findViewById(R.id.title);
        TextView message = (TextView) dialogView.findViewById(R.id.message);
        Button btn1 = (Button) dialogView.findViewById(R.id.btn1);
        Button btn2 = (Button) dialogView.findViewById(R.id.btn2);

        String titleStr = getString(R.string.error);
        String messageStr = getString(R.string.error_data_disconnected);

        title.setText(titleStr);

        message.setText(messageStr);

        title.setBackgroundColor(Color.parseColor("#db0000"));


        btn2.setBackgroundResource(R.drawable.round_side_red_button);

        alertDialogBuilder.setView(dialogView);

        final AlertDialog dialog = alertDialogBuilder.create();


        // The error layout is shared by several dialogs, so each one sets button visibility
        // itself. This one keeps only btn2.
        if (btn1.getVisibility() == View.VISIBLE) {
            btn1.setVisibility(View.GONE);
        }
        if (btn2.getVisibility() != View.VISIBLE) {
            btn2.setVisibility(View.VISIBLE);
        }
        btn2.setText(getString(R.string.ok));
        btn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // This dialog has its own flag, mIsErrorDialogVisible, so it can appear over a
                // device dialog that already holds mDialogVisible.
                mIsErrorDialogVisible = false;
                mIsFinish = true;
                ((MainActivity)getActivity()).setFinish(true);
                ((MainActivity)getActivity()).stopProcess(true);
            }
        });
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The check is made inside the UI-thread runnable, so repeated calls while the
                // error is shown do not stack dialogs. Devices are marked disconnected only on the
                // first display.
                if (!getActivity().isFinishing() && !mIsErrorDialogVisible) {
                    dialog.show();
                    mIsErrorDialogVisible = true;
                    setAllDeviceDisconnected();
                    ((MainActivity)getActivity()).stopProcess(false);
                }
            }
        });
    }

    /**
     * Asks whether to start a firmware update on the device with hashedMac. On OK it marks the
     * device and its view as updating, starts the power usage download, and cuts off every device
     * whose master is this one.
     */
    private void showUpdateFirmwareDialog(String title, String message, final String hashedMac) {
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity()).setCancelable(false);
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View dialogView = inflater.inflate(R.layout.error_dialog_layout, null);
        TextView dialogTitle = (TextView) dialogView.findViewById(R.id.title);
        TextView dialogMsg = (TextView) dialogView.findViewById(R.id.message);
        Button btn1 = (Button) dialogView.findViewById(R.id.btn1);
        Button btn2 = (Button) dialogView.findViewById(R.id.btn2);
        dialogTitle.setText(title);
        dialogMsg.setText(message);

        alertDialogBuilder.setView(dialogView);

        final AlertDialog dialog = alertDialogBuilder.create();

        if (btn1.getVisibility() != View.VISIBLE) {
            btn1.setVisibility(View.VISIBLE);
        }
        btn1.setText(getString(R.string.ok));
        btn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This assumes hashedMac has an entry in mDeviceViewMap. The synchronized block on
                // the next line throws if the entry is missing.
                final DeviceViewData viewData = mDeviceViewMap.get(hashedMac);
                synchronized (viewData.getDeviceViewDataMutex()) {
                    viewData.resetDeviceReportReceivedCounter();
                    viewData.setFirmwareUpdating(true);
                    viewData.setStartUpdating(false);
                }

                DeviceData deviceData = ((MainActivity)getActivity()).getDeviceFromUserDeviceDataList(hashedMac);
                if (deviceData != null) {
                    deviceData.setFirmwareUpdateStatus(true);
                    deviceData.setFirmwareUpdateMsgSent(false);
                    deviceData.setFirmwareUpdateRequestedTime(Utils.getTimeInSec());
                    deviceData.startPowerUsageDataCountDownload();
                }
                mDialogVisible = false;
                // Clears every pending message on mCallbackHandler, so nothing queued earlier runs
                // against the device state just switched to updating.
                mCallbackHandler.removeCallbacksAndMessages(null);
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (viewData != null) {
                            View v = viewData.getDeviceView();
                            DeviceData deviceData = ((MainActivity)getActivity()).getDeviceFromUserDeviceDataList(viewData.getDeviceHashedMac());
                            RelativeLayout updateView = (RelativeLayout)v.findViewById(R.id.update_progress_layout);
                            if (updateView != null) {
                                showProcessDialogOnDeviceView(updateView, true, true, getActivity().getString(R.string.downloading_power_usage_data));
                            }
                            disableDeviceButton(viewData, true);
                            ArrayList<String> slaveList = new ArrayList<>();
                            // Any other device whose master is hashedMac is shown as busy,
                            // cleared, and disconnected. It must not keep running through a master
                            // that is updating.
                            for (Map.Entry<String, DeviceViewData> viewDataEntry : mDeviceViewMap.entrySet()) {
                                DeviceViewData d = viewDataEntry.getValue();
                                DeviceData slaveDeviceData = ((MainActivity)getActivity()).getDeviceFromUserDeviceDataList(d.getDeviceHashedMac());
                                // Each map entry must have a matching device in the user device
                                // list. A missing one makes slaveDeviceData null here.
                                if (!TextUtils.isEmpty(slaveDeviceData.getMasterHashedMac())
                                        && slaveDeviceData.getMasterHashedMac().equals(hashedMac)
                                        && !slaveDeviceData.getHashedMac().equals(hashedMac)) {
                                    RelativeLayout updateView2 = (RelativeLayout)d.getDeviceView().findViewById(R.id.update_progress_layout);
                                    if (updateView2 != null) {
                                        if (d.isFirmwareUpdating())
                                            showProcessDialogOnDeviceView(updateView2, true, true, null);
                                        else
                                            showProcessDialogOnDeviceView(updateView2, true, false, null);
                                    }
                                    // This locks the master's view mutex, not the slave's, while
                                    // the slave view d is changed.
                                    synchronized (viewData.getDeviceViewDataMutex()) {
                                        d.setStartUpdating(false);
                                        d.setFirmwareUpdating(true);
                                        d.resetDeviceReportReceivedCounter();
                                        slaveDeviceData.setDeviceReport(null);
                                    }
                                    //disconnect slave device in firmware update
                                    slaveDeviceData.setMasterHashedMac(null);
                                    mServiceUtils.stopDeviceConnection(slaveDeviceData.getHashedMac());
                                    disableDeviceButton(d, true);
                                    slaveList.add(slaveDeviceData.getHashedMac());
                                }
                            }
                        }
                    }
                });
                dialog.dismiss();
                mDialogVisible = false;
            }
        });
        if (btn2.getVisibility() != View.VISIBLE) {
            btn2.setVisibility(View.VISIBLE);
        }
        btn2.setText(getString(R.string.cancel));
        btn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                mDialogVisible = false;
            }
        });

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!getActivity().isFinishing() && !mDialogVisible) {
                    dialog.show();
                    mDialogVisible = true;
                }
            }
        });
    }

    /**
     * Shows details for one device. The hash, log switch, running time, reset button and
     * connection type appear only when LOG_VALUE has bit 0x2000 set.
     */
    private void showDeviceInfoDialog(final DeviceData device) {
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View dialogView = inflater.inflate(R.layout.device_info_dialog_layout, null);
        TextView title = (TextView) dialogView.findViewById(R.id.title);
        TextView deviceFirmwareVer = (TextView) dialogView.findViewById(R.id.device_firmware_ver);
        TextView deviceHash = (TextView) dialogView.findViewById(R.id.device_hash);
        TextView deviceModelNumber = (TextView) dialogView.findViewById(R.id.device_model_number);
        TextView masterIndicatorTextView = (TextView) dialogView.findViewById(R.id.master_device_indicator);
        final Switch logSwitch = (Switch) dialogView.findViewById(R.id.log_btn);
        LinearLayout deviceRunningTimeLayout = (LinearLayout) dialogView.findViewById(R.id.device_running_time_layout);
        final TextView deviceRunningTimeTextView = (TextView) dialogView.findViewById(R.id.device_running_time);
        TextView connectionTypeTextView = (TextView) dialogView.findViewById(R.id.connection_type);
        Button closeBtn = (Button) dialogView.findViewById(R.id.close_btn);
        Button resetBtn = (Button) dialogView.findViewById(R.id.resetBtn);

        alertDialogBuilder.setView(dialogView)
                .setCancelable(false);

        final AlertDialog dialog = alertDialogBuilder.create();
        if ((SmartSwitchApplication.LOG_VALUE & 0x2000) >= 1 && logSwitch != null) {
            // This splits the hashed MAC after 20 characters so it fits on two lines. It assumes
            // the hash is at least 20 characters long, or substring throws.
            deviceHash.setText(device.getHashedMac().substring(0, 20) + "\n" + device.getHashedMac().substring(20));
            deviceHash.setVisibility(View.VISIBLE);
            // The log setting is stored per device under "<hashedMac>_key" in the "SmartSwitch"
            // preferences.
            final String logKey = String.format("%s_key", device.getHashedMac());
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    SharedPreferences pref = getActivity().getSharedPreferences("SmartSwitch", Context.MODE_PRIVATE);
                    boolean isLegacyLogEnable = pref.getBoolean(logKey, false);
                    logSwitch.setChecked(isLegacyLogEnable);
                }
            });

            logSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    SharedPreferences pref = getActivity().getSharedPreferences("SmartSwitch", Context.MODE_PRIVATE);
                    SharedPreferences.Editor edit = pref.edit();
                    logSwitch.setChecked(isChecked);
                    edit.putBoolean(logKey, isChecked);
                    edit.apply();

                    // send the log level to the device
                    if (mServiceUtils != null) {
                        // When checked, log level 3 is sent to the device. When unchecked, 0 is
                        // sent.
                        mServiceUtils.sendLogLevelMsg(device.getHashedMac(), isChecked ? 3 : 0);
                    }
                }
            });
            if (logSwitch.getVisibility() == View.GONE) {
                logSwitch.setVisibility(View.VISIBLE);
            }

            if (deviceRunningTimeTextView != null) {
                long runTimeValue;

                // Pid02 devices take their running time from the sensor report and the rest from
                // the device report. That report must not be null here.
                if (device.getDeviceType().equals("Pid02")) {
                    runTimeValue = device.getSensorReport().getSensorRunningTime();
                } else {
                    runTimeValue = device.getDeviceReport().getDeviceRunningTime();
                }

                // A running time of zero or less shows as NA instead of a date.
                if (runTimeValue <= 0) {
                    deviceRunningTimeTextView.setText(getString(R.string.NA));
                } else {
                    deviceRunningTimeTextView.setText(Utils.parseCustomDateToString(Utils.getRunTimeDate(runTimeValue)));
                }
                if (deviceRunningTimeLayout != null) {
                    deviceRunningTimeLayout.setVisibility(View.VISIBLE);
                }

                // Remembers the open running-time view and its device so it can be updated while
                // the dialog is open. Close and reset clear both.
                mDeviceRunningtimeTextView = deviceRunningTimeTextView;
                mDeviceRunningtimeMac = device.getHashedMac();
            }
            if (resetBtn != null) {
                resetBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mServiceUtils != null) {
                            mServiceUtils.setDeviceSetup(device.getHashedMac());
                        }
                        mDeviceRunningtimeTextView = null;
                        mDeviceRunningtimeMac = null;
                        dialog.dismiss();
                        mDialogVisible = false;
                    }
                });
                resetBtn.setVisibility(View.VISIBLE);
            }

            if (connectionTypeTextView != null && mServiceUtils != null) {
                int connectionTypeValue = mServiceUtils.getConnectionType(device.getHashedMac());

                String connectionTypeStr = "";
                // The connection type is shown only for masters. Codes 0 to 5 map to labels, and
                // any other code shows an empty string.
                if (device.isMaster()) {
                    switch (connectionTypeValue) {
                        case 0:
                            connectionTypeStr = "Stun - Host";
                            break;
                        case 1:
                            connectionTypeStr = "Stun - Server Reflex";
                            break;
                        case 2:
                            connectionTypeStr = "Stun - Peer Reflex";
                            break;
                        case 3:
                            connectionTypeStr = "Stun - Relay";
                            break;
                        case 4:
                            connectionTypeStr = "Stun - Relay Peer Reflex";
                            break;
                        case 5:
                            connectionTypeStr = "MDNS";
                            break;
                    }
                    connectionTypeTextView.setText(connectionTypeStr);
                    connectionTypeTextView.setVisibility(View.VISIBLE);
                } else {
                    connectionTypeTextView.setVisibility(View.GONE);
                }
            }
        }

        String titleStr = device.getDeviceName();

        title.setText(titleStr);
        if (deviceFirmwareVer != null) {
            String version = device.getDeviceFirmwareVersionString();
            if (!TextUtils.isEmpty(version)) {
                deviceFirmwareVer.setText(version);
            }
        }
        if (device.getDeviceType().equals("Pid00")) {
            deviceModelNumber.setText(getString(R.string.single_switch_model));
        } else if (device.getDeviceType().equals("Pid03")) {
            deviceModelNumber.setText(getString(R.string.multi_2_floor_switch_model));
        } else if (device.getDeviceType().equals("Pid01")) {
            deviceModelNumber.setText(getString(R.string.multi_3_floor_switch_model));
        } else if (device.getDeviceType().equals("Pid02")) {
            deviceModelNumber.setText(R.string.motion_sensor_switch_model);
        }
        // The master name list is refreshed before it is indexed, so the master or slave number
        // matches the current list.
        verifyMasterNames();
        if (device.isMaster()) {
            int index = getMasterNameIndex(device.getHashedMac());
            if (index > -1 && masterIndicatorTextView != null) {
                // Indexes count from zero and the label counts from one, so index 0 shows as 1.
                // Index -1 means the device is not in the list, and the label is left alone.
                masterIndicatorTextView.setText(String.format(getString(R.string.master_indicator), index + 1));
            }
        } else {
            // A slave is labelled with the number of its master, looked up by the master's hashed
            // MAC.
            int index = getMasterNameIndex(device.getMasterHashedMac());
            if (index > -1 && masterIndicatorTextView != null) {
                masterIndicatorTextView.setText(String.format(getString(R.string.slave_indicator), index + 1));
            }
        }

        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDeviceRunningtimeTextView = null;
                mDeviceRunningtimeMac = null;
                dialog.dismiss();
                mDialogVisible = false;
            }
        });
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A dialog is shown only if the activity is not finishing and no other dialog from
                // this fragment is visible. Otherwise the new dialog is dropped without being
                // shown.
                if (!getActivity().isFinishing() && !mDialogVisible) {
                    dialog.show();
                    mDialogVisible = true;
                }
            }
        });
    }
    /**
     * Lets the user pick a current limit in steps of 500. High picks need confirmation in a
     * warning dialog.
     */
    private void showDeviceCurrentLimitDialog(final DeviceData device) {
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View dialogView = inflater.inflate(R.layout.max_current_limit_dialog_layout, null);
        Button cancelBtn = (Button) dialogView.findViewById(R.id.cancel_btn);
        Button setLimit = (Button) dialogView.findViewById(R.id.set_limit_btn);
        TextView title = (TextView) dialogView.findViewById(R.id.title);
        final NumberPicker limitNumberPicker = (NumberPicker) dialogView.findViewById(R.id.limit_number_picker);
        limitNumberPicker.setMinValue(0);
        // Picker indices run from 0 to one less than the number of labels in mCurrentLimitString.
        // Label i is shown for limit (i + 1) * 500.
        limitNumberPicker.setMaxValue(mCurrentLimitString.length - 1);
        limitNumberPicker.setDisplayedValues(mCurrentLimitString);
        limitNumberPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        limitNumberPicker.setWrapSelectorWheel(false);

        // Picker index i stands for a limit of (i + 1) * 500, so the stored limit maps back as
        // limit / 500 - 1. A stored 1500 selects index 2. A stored limit below 500 gives a
        // negative index, which NumberPicker clamps to the minimum.
        limitNumberPicker.setValue((device.getConfiguredCurrentLimit() / 500) - 1);

        String titleStr = getString(R.string.current_limit);

        title.setText(titleStr);

        alertDialogBuilder.setView(dialogView)
                .setCancelable(false);

        final AlertDialog dialog = alertDialogBuilder.create();

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                mDialogVisible = false;
            }
        });
        setLimit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker is dismissed and its flag cleared before any warning dialog opens,
                // because every dialog here refuses to show while mDialogVisible is set.
                dialog.dismiss();
                mDialogVisible = false;
                final int newLimit = limitNumberPicker.getValue();

                String title = getString(R.string.warning);
                String message = getString(R.string.warning_current_limit_over_10_amphere);

                // Index 20 and above, which is 10500 and up, goes through the warning dialog
                // first. Lower picks are applied at once.
                if (newLimit >= 20) {
                    showDeviceCurrentLimitWarningDialog(title, message, device, newLimit);
                } else {
                    // Turns the picker index back into the stored limit. Index 2 gives 3 * 500 =
                    // 1500. The value sent to the service is ten times that, 15000.
                    int value = (newLimit + 1) * 500;
                    // The limit is saved and sent only when it changed, so picking the same value
                    // again sends nothing.
                    if (device.getConfiguredCurrentLimit() != value) {
                        device.setConfiguredCurrentLimit(value);
                        mDbMgr.updateDevice(device);
                        if (mServiceUtils != null) {
                            mServiceUtils.sendCurrentLimit(device.getHashedMac(), value * 10);
                        }
                    }
                }
            }
        });
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!getActivity().isFinishing() && !mDialogVisible) {
                    dialog.show();
                    mDialogVisible = true;
                }
            }
        });
    }
    /**
     * Confirms a high current limit. currentValue is the picker index, not the limit itself.
     */
    private void showDeviceCurrentLimitWarningDialog(String title, String message, final DeviceData device, final int currentValue) {
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity()).setCancelable(false);
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View dialogView = inflater.inflate(R.layout.error_dialog_layout, null);
        TextView dialogTitle = (TextView) dialogView.findViewById(R.id.title);
        TextView dialogMsg = (TextView) dialogView.findViewById(R.id.message);
        Button btn1 = (Button) dialogView.findViewById(R.id.btn1);
        Button btn2 = (Button) dialogView.findViewById(R.id.btn2);

        dialogTitle.setText(title);
        dialogTitle.setBackgroundColor(Color.parseColor("#db0000"));
        dialogMsg.setText(message);

        alertDialogBuilder.setView(dialogView);

        final AlertDialog dialog = alertDialogBuilder.create();

        if (btn1.getVisibility() != View.VISIBLE) {
            btn1.setVisibility(View.VISIBLE);
        }
        btn1.setText(getString(R.string.ok));
        btn1.setBackgroundResource(R.drawable.round_side_red_button);
        btn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same index-to-limit mapping as the direct path in showDeviceCurrentLimitDialog:
                // (index + 1) * 500 is stored, and ten times that is sent. Keep the two in step.
                int value = (currentValue + 1) * 500;
                if (device.getConfiguredCurrentLimit() != value) {
                    device.setConfiguredCurrentLimit(value);
                    mDbMgr.updateDevice(device);
                    if (mServiceUtils != null) {
                        mServiceUtils.sendCurrentLimit(device.getHashedMac(), value * 10);
                    }
                }

                dialog.dismiss();
                mDialogVisible = false;
            }
        });
        if (btn2.getVisibility() != View.VISIBLE) {
            btn2.setVisibility(View.VISIBLE);
        }
        btn2.setText(getString(R.string.cancel));
        btn2.setBackgroundResource(R.drawable.round_side_red_button);
        btn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                mDialogVisible = false;
                // Cancel reopens the picker rather than leaving the user with no dialog.
                // mDialogVisible is cleared first so that the new dialog's show check passes.
                showDeviceCurrentLimitDialog(device);
            }
        });

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!getActivity().isFinishing() && !mDialogVisible) {
                    dialog.show();
                    mDialogVisible = true;
                }
            }
        });
    }

    private void showSetNotificationDialog(final DeviceData device) {
        // Push notification changes need the server, so offline mode only shows an error.
        if(((MainActivity)getActivity()).isOfflineMode()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((MainActivity)getActivity()).showErrorDialog(getString(R.string.error),
                            getString(R.string.error_cannot_set_push_notification_in_offline_mode),
                            false, false,
                            true);
                }
            });

            return;
        }

        final ArrayList<DeviceData> deviceList = ((MainActivity)getActivity()).getUserDeviceDataList();
        DeviceData tempDeviceData = null;

        // Devices are matched by hashed MAC rather than by reference, because the argument may be
        // a different object from the one held in the activity's list.
        for(int i = 0; i < deviceList.size(); i++) {
            if(deviceList.get(i).getHashedMac().equals(device.getHashedMac())) {
                tempDeviceData = deviceList.get(i);

                break;
            }
        }

        // If the device is not in the user's list, no dialog is shown.
        if(tempDeviceData == null) {
            return;
        }

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.set_notification_dialog_layout, null);

        final Switch setNotificationControlSwitch = dialogView.findViewById(R.id.notification_control_switch);
        Button cancelBtn = dialogView.findViewById(R.id.cancel_btn);
        Button setNotificationBtn = dialogView.findViewById(R.id.set_notification_btn);

        TextView tiltleTextView = dialogView.findViewById(R.id.title);
        TextView messageTextView = dialogView.findViewById(R.id.message);

        tiltleTextView.setText(getString(R.string.notification));
        messageTextView.setText(getString(R.string.notification_message));

        setNotificationControlSwitch.setChecked(tempDeviceData.isPushNotificationEnabled());

        if(tempDeviceData.isPushNotificationEnabled()) {
            setNotificationControlSwitch.setText(getString(R.string.enabled));
        } else {
            setNotificationControlSwitch.setText(getString(R.string.disabled));
        }

        // The dialog cannot be cancelled by back or an outside tap, so the buttons are the only
        // way to close it and reset mDialogVisible.
        alertDialogBuilder.setView(dialogView).setCancelable(false);

        final AlertDialog dialog = alertDialogBuilder.create();

        setNotificationControlSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if(isChecked) {
                    setNotificationControlSwitch.setText(getString(R.string.enabled));
                } else {
                    setNotificationControlSwitch.setText(getString(R.string.disabled));
                }
            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();

                mDialogVisible = false;
            }
        });

        // The matching entry from the activity's own list is captured here. On success, that entry
        // is the object updated, not the device argument passed in.
        final DeviceData tempSynchronizedDevice = tempDeviceData;

        setNotificationBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();

                mDialogVisible = false;

                ((MainActivity)getActivity()).showProgressDialog(getString(R.string.setting_push_notification));

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        String hashedUsername = mServiceUtils.hashString(mUserData.getUsername());
                        String serverUrl = mServiceUtils.getServerUrl(mUserData.getRegion());
                        String password = mUserData.getPassword();
                        // The request is built on a worker thread because the API call does
                        // network work.
                        String uniqueId = Utils.generateUniqueIdFromUUID(getActivity(), ((MainActivity)getActivity()).getWifiManager(), null);

                        JSONObject result = API.updateDevicePushNotification(serverUrl,
                                hashedUsername, password, uniqueId, device.getHashedMac(), setNotificationControlSwitch.isChecked());

                        // This starts at -1 so that a reply with no readable "result" field takes
                        // the error branch. Only a result of 1 counts as success.
                        int serverResult = -1;

                        try {
                            serverResult = result.getInt("result");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // The local copy changes only after the server confirms. The switch's
                        // current state is read again on the UI thread.
                        if(serverResult == 1) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    tempSynchronizedDevice.setPushNotification(setNotificationControlSwitch.isChecked());

                                    ((MainActivity)getActivity()).hideProgressDialog();
                                }
                            });
                        } else {
                            ((MainActivity)getActivity()).hideProgressDialog();

                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showErrorDialog(getString(R.string.error), getString(R.string.error_unable_to_set_push_notification),
                                            false, false, true);
                                }
                            });
                        }
                    }
                }).start();
            }
        });

        // Show dialog
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Showing is skipped while the activity is finishing, or while another dialog from
                // this fragment is already open.
                if(!getActivity().isFinishing() && !mDialogVisible) {
                    dialog.show();
                    mDialogVisible = true;
                }
            }
        });
    }

    private void showVoiceControlDialog(final DeviceData device) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.device_voice_control_dialog_layout, null);

        Button cancelBtn = dialogView.findViewById(R.id.cancel_btn);
        TextView titlePane = dialogView.findViewById(R.id.title);
        TextView messagePane = dialogView.findViewById(R.id.message);
        final Switch alexaSwitch = dialogView.findViewById(R.id.alexa_switch);
        final Switch googleAssistantSwitch = dialogView.findViewById(R.id.google_assistant_switch);
        Button setVoiceControlBtn = dialogView.findViewById(R.id.set_remote_control_btn);

        titlePane.setText(getString(R.string.voice_control_title));
        messagePane.setText(getString(R.string.voice_control_message));

        boolean isAlexaStatusEnabled = false, isGoogleAssistantStatusEnabled = false;

        // The remote control value packs both assistants into one number: 1 enables the Alexa
        // switch, 2 the Google Assistant switch, and 3 both. Any other value, including 0, leaves
        // both switches off.
        if(device.getRemoteControlValue() == 3 || device.getRemoteControlValue() == 1) {
            isAlexaStatusEnabled = true;
        }

        if(device.getRemoteControlValue() == 3 || device.getRemoteControlValue() == 2) {
            isGoogleAssistantStatusEnabled = true;
        }

        alexaSwitch.setChecked(isAlexaStatusEnabled);
        googleAssistantSwitch.setChecked(isGoogleAssistantStatusEnabled);

        alertDialogBuilder.setView(dialogView).setCancelable(false);

        final AlertDialog dialog = alertDialogBuilder.create();

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();

                mDialogVisible = false;
            }
        });

        setVoiceControlBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final boolean isAlexaEnabled = alexaSwitch.isChecked();
                final boolean isGoogleAssistantEnabled = googleAssistantSwitch.isChecked();

                dialog.dismiss();

                mDialogVisible = false;

                boolean isDeviceNameValid = true;

                // A camel-case device name is refused only when at least one assistant is being
                // enabled. With both switches off, the update goes ahead regardless of the name.
                if((isAlexaEnabled || isGoogleAssistantEnabled) && Utils.isStringCamelCase(device.getDeviceName())) {
                    isDeviceNameValid = false;
                }

                if(!isDeviceNameValid) {
                    showDeviceNameCannotBeCamelCaseOrContainsNumberDialog();
                } else {
                    ((MainActivity)getActivity()).showProgressDialog(getString(R.string.updating_voice_control_setting));

                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            String hashedUsername = mServiceUtils.hashString(mUserData.getUsername());

                            int remoteControlStatus = 0;

                            // This builds the same encoding the dialog reads: both checked gives
                            // 3, Alexa alone 1, Google Assistant alone 2, neither 0.
                            if((isAlexaEnabled) && (isGoogleAssistantEnabled)) {
                                remoteControlStatus = 3;
                            } else if(isAlexaEnabled) {
                                remoteControlStatus = 1;
                            } else if(isGoogleAssistantEnabled) {
                                remoteControlStatus = 2;
                            }

                            // The device is updated before the server answers, so a failed request
                            // leaves the new value on this object while the database keeps the old
                            // one.
                            device.setRemoteControlValue(remoteControlStatus);

                            String serverUrl = mServiceUtils.getServerUrl(mUserData.getRegion());
                            String password = mUserData.getPassword();
                            String uniqueId = Utils.generateUniqueIdFromUUID(getActivity(), ((MainActivity)getActivity()).getWifiManager(), null);

                            JSONObject result = API.updateDeivceNameAndRemoteControlStatus(serverUrl, hashedUsername,
                                    password, uniqueId, device.getHashedMac(), device.getDeviceName(),
                                    device.getRemoteControlValue());
                            // Same default as the other server calls: anything but a parsed 1 is
                            // treated as failure.
                            int serverResult = -1;

                            try {
                                serverResult = result.getInt("result");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            if(serverResult == 1) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        DeviceViewData deviceViewData = mDeviceViewMap.get(device.getHashedMac());

                                        // The device may no longer be in the view map by the time
                                        // the server answers. In that case the database write is
                                        // skipped and only the progress dialog is closed.
                                        if (deviceViewData != null) {
                                            DeviceData deviceData = ((MainActivity) getActivity()).getDeviceFromUserDeviceDataList(deviceViewData.getDeviceHashedMac());
                                            mDbMgr.updateDeviceNameAndRemoteControlStatus(mUserData.getId(), deviceData.getId(), deviceData.getDeviceName(),
                                                    device.getRemoteControlValue());

                                            // This runs only when both assistants were enabled. A
                                            // camel-case name then reopens the rename dialog.
                                            if ((isAlexaEnabled && isGoogleAssistantEnabled)) {
                                                if (Utils.isStringCamelCase(deviceData.getDeviceName())) {
                                                    showDeviceNameChangeDialog(deviceData.getHashedMac(), deviceData.getDeviceName(), true);
                                                }
                                            }
                                        }

                                        ((MainActivity) getActivity()).hideProgressDialog();
                                    }
                                });
                            } else {
                                ((MainActivity)getActivity()).hideProgressDialog();

                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        showErrorDialog(getString(R.string.error), getString(R.string.error_unable_to_set_amazon_alexa),
                                                false, false, true);
                                    }
                                });
                            }
                        }
                    }).start();
                }
            }
        });

        // Show dialog
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(!getActivity().isFinishing() && !mDialogVisible) {
                    dialog.show();
                    mDialogVisible = true;
                }
            }
        });
    }

    private void showDeviceLEDBrightnessControlDialog(final DeviceData device) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.led_brightness_control_dialog_layout, null);

        Button cancelBtn = dialogView.findViewById(R.id.cancel_btn);
        Button setButtonBrightnessBtn = dialogView.findViewById(R.id.set_brightness_btn);
        TextView titleTextView = dialogView.findViewById(R.id.title);

        titleTextView.setText(getString(R.string.led_brightness));

        final NumberPicker brightnessNumberPicker = dialogView.findViewById(R.id.brightness_number_picker);
        brightnessNumberPicker.setMinValue(0);
        // The picker's range follows the number of labels, so every index from 0 to length - 1 has
        // a displayed string.
        brightnessNumberPicker.setMaxValue(mLEDBrightnessLevelString.length - 1);
        brightnessNumberPicker.setDisplayedValues(mLEDBrightnessLevelString);
        brightnessNumberPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        brightnessNumberPicker.setWrapSelectorWheel(false);
        // The picker is zero-based and the stored brightness is one-based, so a configured level
        // of 3 selects index 2, the third entry of mLEDBrightnessLevelString.
        brightnessNumberPicker.setValue(device.getConfiguredLEDBrightness() - 1);

        alertDialogBuilder.setView(dialogView).setCancelable(false);

        final AlertDialog dialog = alertDialogBuilder.create();
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();

                mDialogVisible = false;
            }
        });

        setButtonBrightnessBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Adding 1 converts the picker index back to the one-based level, so index 0 is
                // stored and sent as level 1.
                device.setConfiguredLEDBrightness(brightnessNumberPicker.getValue() + 1);

                if(mServiceUtils != null) {
                    mServiceUtils.sendDeviceButtonBrightnessLevel(device.getHashedMac(), brightnessNumberPicker.getValue() + 1);
                }

                dialog.dismiss();

                mDialogVisible = false;
            }
        });

        // Show dialog
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(!getActivity().isFinishing() && !mDialogVisible) {
                    dialog.show();
                    mDialogVisible = true;
                }
            }
        });
    }

    public void showChangeDeviceOrderPopup() {
        // Without a user, or without a profile that has a real id, there is no device list to
        // load.
        if(mUserData == null
                || mProfileData == null
                || mProfileData.getId() == -1) {
            return;
        }

        final ArrayList<DeviceData> deviceList = mDbMgr.getDeviceList(mUserData.getId(), mProfileData.getUuid());

        // Reordering needs at least two devices. A single device gets an informational message,
        // while an empty list is reported as an error with the last flag set to true.
        if(deviceList.size() > 1) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
            View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.device_list_order_layout, null);

            TextView dialogTitle = dialogView.findViewById(R.id.title);
            RecyclerView recyclerView = dialogView.findViewById(R.id.deviceViewContainer);

            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
            linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            recyclerView.setLayoutManager(linearLayoutManager);

            final DeviceSortAdapter deviceSortAdapter = new DeviceSortAdapter(getActivity(), deviceList);
            recyclerView.setAdapter(deviceSortAdapter);

            DeviceSortTouchHelper deviceSortTouchHelper = new DeviceSortTouchHelper(deviceSortAdapter);
            ItemTouchHelper itemTouchHelper = new ItemTouchHelper(deviceSortTouchHelper);
            itemTouchHelper.attachToRecyclerView(recyclerView);

            Button dialogButton = dialogView.findViewById(R.id.okBtn);

            dialogTitle.setText(getString(R.string.change_device_position_title));
            alertDialogBuilder.setView(dialogView);

            final AlertDialog dialog = alertDialogBuilder.create();
            dialog.setCancelable(false);

            dialogButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final JSONArray deviceOrderList = new JSONArray();

                    // Positions are rewritten from the list's current order, 0 upward. For
                    // example, three devices become orders 0, 1 and 2, and each one is sent as a
                    // {"mac", "order"} pair.
                    for(int i = 0; i < deviceList.size(); i++) {
                        deviceList.get(i).setPosition(i);

                        JSONObject deviceOrderTmp = new JSONObject();

                        try {
                            deviceOrderTmp.put("mac", deviceList.get(i).getHashedMac());
                            deviceOrderTmp.put("order", deviceList.get(i).getPosition());

                            deviceOrderList.put(deviceOrderTmp);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    mDialogVisible = false;
                    dialog.dismiss();

                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            ((MainActivity)getActivity()).showProgressDialog(getString(R.string.changing_device_position_message));

                            String hashedUsername = mServiceUtils.hashString(mUserData.getUsername());
                            String serverUrl = mServiceUtils.getServerUrl(mUserData.getRegion());
                            String password = mUserData.getPassword();
                            String uniqueId = Utils.generateUniqueIdFromUUID(getActivity(), ((MainActivity)getActivity()).getWifiManager(), null);

                            JSONObject result = API.updateDeviceOrders(serverUrl, hashedUsername, password, uniqueId,
                                    deviceOrderList.toString());
                            // Same default as the other server calls: anything but a parsed 1 is
                            // treated as failure.
                            int serverResult = -1;

                            try {
                                serverResult = result.getInt("result");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            if(serverResult == 1) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The database and the rebuilt list are updated only after
                                        // the server accepts the new order. On failure, the new
                                        // positions remain only on these in-memory objects.
                                        for(int i = 0; i < deviceList.size(); i++) {
                                            mDbMgr.updateDevice(deviceList.get(i));
                                        }

                                        createNewDeviceList(false);

                                        ((MainActivity)getActivity()).hideProgressDialog();
                                    }
                                });
                            } else {
                                ((MainActivity)getActivity()).hideProgressDialog();

                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        showErrorDialog(getString(R.string.error), getString(R.string.error_unable_to_change_device_order),
                                                false, false, true);
                                    }
                                });
                            }
                        }
                    }).start();

                }
            });

            // Show dialog
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(!getActivity().isFinishing() && !mDialogVisible) {
                        dialog.show();
                        mDialogVisible = true;
                    }
                }
            });

            // Show info dialog
            showChangeDeviceOrderInfoDialog();
        } else if(deviceList.size() == 1) {
            showErrorDialog(getString(R.string.info), getString(R.string.error_more_than_1_device_required_to_order),
                    false, false, false);
        } else {
            showErrorDialog(getString(R.string.error), getString(R.string.error_more_than_1_device_required_to_order),
                    false, false, true);
        }
    }

    private void showChangeDeviceOrderInfoDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity()).setCancelable(false);
        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.error_dialog_layout, null);

        TextView titlePane = dialogView.findViewById(R.id.title);
        TextView messagePane = dialogView.findViewById(R.id.message);
        Button button1 = dialogView.findViewById(R.id.btn1);
        Button button2 = dialogView.findViewById(R.id.btn2);

        titlePane.setText(getString(R.string.info));
        messagePane.setText(getString(R.string.change_device_order_help));

        alertDialogBuilder.setView(dialogView);
        alertDialogBuilder.setCancelable(false);

        final AlertDialog dialog = alertDialogBuilder.create();

        // The shared error layout is reused here with only the second button shown as OK, and the
        // first button hidden.
        if(button2.getVisibility() != View.VISIBLE) {
            button2.setVisibility(View.VISIBLE);
        }

        button2.setText(getString(R.string.ok));

        button2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        if(button1.getVisibility() == View.VISIBLE) {
            button1.setVisibility(View.GONE);
        }

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The finishing check is the only guard here, for the same reason as the dialog
                // flag is not used.
                if (!getActivity().isFinishing()) {
                    dialog.show();
                }
            }
        });
    }

    /**
     * Drag callback for the reorder dialog: vertical drags swap adjacent entries in the adapter,
     * and swiping is switched off.
     */
    private class DeviceSortTouchHelper extends ItemTouchHelper.SimpleCallback {
        private DeviceSortAdapter mDeviceSortAdapter;

        public DeviceSortTouchHelper(DeviceSortAdapter deviceSortAdapter) {
            // Left and right are passed as swipe flags, but getSwipeDirs returns 0, so no swipe is
            // ever started.
            super(ItemTouchHelper.UP | ItemTouchHelper.DOWN, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT);

            mDeviceSortAdapter = deviceSortAdapter;
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            // Returning true tells ItemTouchHelper that the move was applied, so it keeps dragging
            // from the new slot.
            mDeviceSortAdapter.swap(viewHolder.getAdapterPosition(), target.getAdapterPosition());

            return true;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {

        }

        /**
         * Returning 0 disables swiping for every row, which is why onSwiped has nothing to handle.
         */
        @Override
        public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            return  0;
        }
    }


    /**
     * Asks the user to confirm removing a device, with a checkbox to also erase its stored power
     * usage. Removal needs the server, so offline mode shows an error and returns before any
     * dialog is built.
     */
    private void showDeleteDeviceDialog(final DeviceData device) {
        if(((MainActivity)getActivity()).isOfflineMode()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((MainActivity)getActivity()).showErrorDialog(getString(R.string.error),
                            getString(R.string.error_cannot_remove_device_in_offline_mode),
                            false, false, true);
                }
            });
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View dialogLayout = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_bottom_checkbox, null);
        TextView titleText = (TextView) dialogLayout.findViewById(R.id.title);
        TextView messageText = (TextView) dialogLayout.findViewById(R.id.message);
        Button btn1 = (Button) dialogLayout.findViewById(R.id.btn1);
        Button btn2 = (Button) dialogLayout.findViewById(R.id.btn2);
        final CheckBox checkBox = (CheckBox) dialogLayout.findViewById(R.id.checkbox);

        checkBox.setText("Remove device power usage data.");
        checkBox.setChecked(false);

        String title = getString(R.string.delete_device_title);
        String message = String.format(getString(R.string.delete_device_message), device.getDeviceName());

        titleText.setText(title);
        messageText.setText(message);

        builder.setView(dialogLayout);

        final AlertDialog dialog = builder.create();

        if(btn1.getVisibility() != View.VISIBLE) {
            btn1.setVisibility(View.VISIBLE);
        }
        btn1.setText(getString(R.string.ok));
        btn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                mDialogVisible = false;
                // The server call and database writes run on a worker thread. Every view change
                // after that is posted back through runOnUiThread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The row may already be gone, for example after an earlier removal
                        // finished, so a missing entry ends the work before the progress dialog is
                        // shown.
                        DeviceViewData deviceViewData = mDeviceViewMap.get(device.getHashedMac());
                        if (deviceViewData == null) {
                            return;
                        }
                        ((MainActivity)getActivity()).showProgressDialog(getActivity().getString(R.string.removing_device));
                        String userId = mServiceUtils.hashString(mUserData.getUsername());
                        JSONObject response = API.unregisterDevice(
                                null,
                                mServiceUtils.getServerUrl(mUserData.getRegion()),
                                userId,
                                mUserData.getPassword(),
                                device.getHashedMac());
                        try {
                            // Only a "result" of 1 counts as success. A null response or any other
                            // value leaves the local data and the list unchanged.
                            if (response == null || response.getInt("result") != 1) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        showErrorDialog(getString(R.string.error),
                                                getString(R.string.error_cannot_remove_device),
                                                false, false, true);
                                    }
                                });
                            } else {
                                final View view1 = deviceViewData.getDeviceView();
                                DeviceData deviceData = ((MainActivity)getActivity()).getDeviceFromUserDeviceDataList(deviceViewData.getDeviceHashedMac());
                                // Schedules are always deleted. The checkbox decides between
                                // deleting the device together with all its power records, or
                                // keeping them and setting the profile id to -1.
                                mDbMgr.deleteDeviceSchedule(mUserData.getId(), deviceData.getId());
                                if(checkBox.isChecked()) {
                                    mDbMgr.deleteDevice(deviceData);
                                    mDbMgr.deleteAllDevicePower(mUserData.getId(), deviceData.getId());
                                } else {
                                    deviceData.setProfileId(-1);
                                    mDbMgr.updateDeivceProfile(deviceData);
                                }
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mContainerLayout.removeView(view1);
                                    }
                                });
                                // The map entry is removed right away on the worker thread, while
                                // the view removal is posted. This makes the emptiness check below
                                // see the new count even before the row has left the screen.
                                mDeviceViewMap.remove(device.getHashedMac());
                                mServiceUtils.removeDevice(device.getHashedMac());

                                // When the last device is removed, stopProcess(false) is called
                                // and the scroll list is swapped for the empty-state view.
                                if (mDeviceViewMap.isEmpty()) {
                                    ((MainActivity)getActivity()).stopProcess(false);
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            mDeviceScrollView.setVisibility(LinearLayout.GONE);
                                            mNoDeviceView.setVisibility(LinearLayout.VISIBLE);
                                        }
                                    });
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        ((MainActivity)getActivity()).hideProgressDialog();
                    }
                }).start();
            }
        });

        if(btn2.getVisibility() != View.VISIBLE) {
            btn2.setVisibility(View.VISIBLE);
        }
        btn2.setText(getString(R.string.cancel));
        btn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                mDialogVisible = false;
            }
        });

        // The dialog is shown only if the activity is not finishing and no other guarded dialog is
        // visible. If one is visible, this request is dropped silently rather than queued.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!getActivity().isFinishing() && !mDialogVisible) {
                    dialog.show();
                    mDialogVisible = true;
                }
            }
        });
    }
    /**
     * The four error dialogs below share error_dialog_layout. Each uses only btn2 as a red OK
     * button and hides btn1. They are not cancelable, so only OK closes them. They do not read or
     * set mDialogVisible, so they can appear on top of the name dialog.
     */
    private void showDeviceNameCannotBeCamelCaseOrContainsNumberDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setCancelable(false);
        View subview = LayoutInflater.from(getActivity()).inflate(R.layout.error_dialog_layout, null);
        TextView titleText = (TextView) subview.findViewById(R.id.title);
        TextView messageText = (TextView) subview.findViewById(R.id.message);
        Button btn1 = (Button) subview.findViewById(R.id.btn1);
        Button btn2 = (Button) subview.findViewById(R.id.btn2);
        titleText.setText(getString(R.string.error));
        messageText.setText(getString(R.string.error_device_name_cannot_be_camel_case_or_include_number));
        titleText.setBackgroundColor(Color.parseColor("#db0000"));
        btn2.setBackgroundResource(R.drawable.round_side_red_button);

        builder.setView(subview);
        final AlertDialog dialog = builder.create();

        if(btn2.getVisibility() != View.VISIBLE) {
            btn2.setVisibility(View.VISIBLE);
        }
        btn2.setText(getString(R.string.ok));
        btn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        if(btn1.getVisibility() == View.VISIBLE) {
            btn1.setVisibility(View.GONE);
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!getActivity().isFinishing()) {
                    dialog.show();
                }
            }
        });
    }

    private void showDeviceNameEmptyDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setCancelable(false);
        View subview = LayoutInflater.from(getActivity()).inflate(R.layout.error_dialog_layout, null);
        TextView titleText = (TextView) subview.findViewById(R.id.title);
        TextView messageText = (TextView) subview.findViewById(R.id.message);
        Button btn1 = (Button) subview.findViewById(R.id.btn1);
        Button btn2 = (Button) subview.findViewById(R.id.btn2);
        titleText.setText(getString(R.string.error));
        messageText.setText(getString(R.string.error_device_name_empty));
        titleText.setBackgroundColor(Color.parseColor("#db0000"));
        btn2.setBackgroundResource(R.drawable.round_side_red_button);
        builder.setView(subview);
        final AlertDialog dialog = builder.create();
        if(btn2.getVisibility() != View.VISIBLE) {
            btn2.setVisibility(View.VISIBLE);
        }
        btn2.setText(getString(R.string.ok));
        btn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        if(btn1.getVisibility() == View.VISIBLE) {
            btn1.setVisibility(View.GONE);
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!getActivity().isFinishing()) {
                    dialog.show();
                }
            }
        });
    }

    private void showSameDeviceNameExistDialog(String deviceName) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setCancelable(false);
        View subview = LayoutInflater.from(getActivity()).inflate(R.layout.error_dialog_layout, null);
        TextView titleText = (TextView) subview.findViewById(R.id.title);
        TextView messageText = (TextView) subview.findViewById(R.id.message);
        Button btn1 = (Button) subview.findViewById(R.id.btn1);
        Button btn2 = (Button) subview.findViewById(R.id.btn2);
        titleText.setText(getString(R.string.error));
        messageText.setText(String.format(getString(R.string.error_device_name_already_exist), deviceName));
        titleText.setBackgroundColor(Color.parseColor("#db0000"));
        btn2.setBackgroundResource(R.drawable.round_side_red_button);
        builder.setView(subview);
        final AlertDialog dialog = builder.create();
        if(btn2.getVisibility() != View.VISIBLE) {
            btn2.setVisibility(View.VISIBLE);
        }
        btn2.setText(getString(R.string.ok));
        btn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        if(btn1.getVisibility() == View.VISIBLE) {
            btn1.setVisibility(View.GONE);
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!getActivity().isFinishing()) {
                    dialog.show();
                }
            }
        });
    }

    private void showDeviceNameCannotBeMoreThan3WordDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setCancelable(false);
        View subview = LayoutInflater.from(getActivity()).inflate(R.layout.error_dialog_layout, null);
        TextView titleText = (TextView) subview.findViewById(R.id.title);
        TextView messageText = (TextView) subview.findViewById(R.id.message);
        Button btn1 = (Button) subview.findViewById(R.id.btn1);
        Button btn2 = (Button) subview.findViewById(R.id.btn2);
        titleText.setText(getString(R.string.error));
        messageText.setText(getString(R.string.error_device_name_cannot_be_more_than_3));
        titleText.setBackgroundColor(Color.parseColor("#db0000"));
        btn2.setBackgroundResource(R.drawable.round_side_red_button);
        builder.setView(subview);
        final AlertDialog dialog = builder.create();
        if(btn2.getVisibility() != View.VISIBLE) {
            btn2.setVisibility(View.VISIBLE);
        }
        btn2.setText(getString(R.string.ok));
        btn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        if(btn1.getVisibility() == View.VISIBLE) {
            btn1.setVisibility(View.GONE);
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!getActivity().isFinishing()) {
                    dialog.show();
                }
            }
        });
    }

    /**
     * Edits a device name. Offline mode is refused first. isRemoteControlViewShowing opens the
     * camel-case error straight away on top of the edit dialog.
     */
    private void showDeviceNameChangeDialog(final String hashedMac, String deviceName, final boolean isRemoteControlViewShowing) {
        if(((MainActivity)getActivity()).isOfflineMode()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((MainActivity)getActivity()).showErrorDialog(getString(R.string.error),
                            getString(R.string.error_cannot_change_name_in_offline_mode),
                            false, false, true);
                }
            });
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View subview = getActivity().getLayoutInflater().inflate(R.layout.device_name_edit_dialog_layout, null);
        String title = getString(R.string.edit_device_name_title);
        TextView titleText = (TextView) subview.findViewById(R.id.title);
        titleText.setText(title);

        final CustomEditText editText = (CustomEditText) subview.findViewById(R.id.device_name_edit_text);
        editText.setText(deviceName);
        // Puts the cursor at the end of the current name. deviceName must not be null.
        editText.setSelection(deviceName.length());

        // Each inserted chunk must consist only of ASCII letters, digits and spaces. Otherwise the
        // whole chunk is dropped, so pasting "Lamp#2" inserts nothing. An empty source, such as a
        // deletion, always passes.
        InputFilter filter = new InputFilter() {
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                Pattern ps = Pattern.compile("^[a-zA-Z0-9 ]+$");
                if (!source.equals("") && !ps.matcher(source).matches()) {
                    return "";
                }
                return source;
            }
        };
        editText.setFilters(new InputFilter[]{filter});

        final Button okButton = (Button) subview.findViewById(R.id.ok_btn);
        final Button cancelButton = (Button) subview.findViewById(R.id.cancel_btn);

        builder.setView(subview).setCancelable(false);
        final AlertDialog dialog = builder.create();
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DeviceViewData deviceViewData = mDeviceViewMap.get(hashedMac);
                // The checks run in order, and the first one that fails shows its error while the
                // edit dialog stays open. The order is: empty, then more than 3 words, then
                // duplicate name, then camel case for remote-control devices, then unchanged name.
                // For example, "Living Room Main Lamp" splits into 4 words and is rejected.
                final String deviceName = editText.getText().toString();
                if (TextUtils.isEmpty(deviceName)) {
                    showDeviceNameEmptyDialog();
                    return;
                }
                DeviceData deviceData = ((MainActivity)getActivity()).getDeviceFromUserDeviceDataList(deviceViewData.getDeviceHashedMac());
                if(deviceViewData==null || deviceData == null) {
                    dialog.dismiss();
                    mDialogVisible = false;
                }

                // Remote-control values 1, 2 and 3 all count as remote control. Any other value
                // skips the camel-case rule.
                boolean isRemoteControl = deviceViewData!=null && ((deviceData.getRemoteControlValue() == 3)
                        || (deviceData.getRemoteControlValue() == 2)
                        || (deviceData.getRemoteControlValue() == 1));

                // The duplicate check runs before the unchanged-name check. So if the name already
                // exists in the database, resubmitting a device's own name ends at the
                // duplicate-name error.
                boolean isExist = mDbMgr.isDeviceNameExist(deviceData.getUserId(), deviceName, false);

                if(deviceName.split("\\s+").length > 3) {
                    showDeviceNameCannotBeMoreThan3WordDialog();
                } else if(isExist) {
                    showSameDeviceNameExistDialog(deviceName);
                } else if(Utils.isStringCamelCase(deviceName) && isRemoteControl) {
                    showDeviceNameCannotBeCamelCaseOrContainsNumberDialog();
                } else if(deviceName.equals(deviceData.getDeviceName())) {
                    dialog.dismiss();
                    mDialogVisible = false;
                } else {
                    dialog.dismiss();
                    mDialogVisible = false;
                    ((MainActivity)getActivity()).showProgressDialog("Chainging device name...");
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            String userId = mServiceUtils.hashString(mUserData.getUsername());
                            JSONObject response = API.updateDeivceNameAndRemoteControlStatus(
                                    mServiceUtils.getServerUrl(mUserData.getRegion()),
                                    userId,
                                    mUserData.getPassword(),
                                    Utils.generateUniqueIdFromUUID(getActivity(),
                                            ((MainActivity)getActivity()).getWifiManager(),
                                            null),
                                    hashedMac,
                                    deviceName,
                                    deviceData.getRemoteControlValue());
                            // -1 stands for "no usable response". A null response and a JSON parse
                            // error both end up on the error path below.
                            int result = -1;
                            try {
                                if (response != null) {
                                    result = response.getInt("result");
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            if(result != 1) {
                                ((MainActivity)getActivity()).hideProgressDialog();
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        showErrorDialog(getString(R.string.error), getString(R.string.error_unable_to_change_device_name), false, false, true);
                                    }
                                });
                            } else {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The row is looked up again on the UI thread, because the
                                        // device may have been removed while the request was in
                                        // flight.
                                        DeviceViewData deviceViewData = mDeviceViewMap.get(hashedMac);
                                        if(deviceViewData != null) {
                                            View view = deviceViewData.getDeviceView();
                                            TextView nameView = (TextView) view.findViewById(R.id.device_name_text);
                                            // The comparison ignores case, so a change such as
                                            // "lamp" to "Lamp" updates neither the label nor the
                                            // database here, even though the server was sent the
                                            // new name.
                                            if (!nameView.getText().toString().equalsIgnoreCase(editText.getText().toString())) {
                                                String name = editText.getText().toString();
                                                nameView.setText(name);

                                                // mDbMgr is created lazily here if it has not been
                                                // set yet.
                                                if (mDbMgr == null) {
                                                    mDbMgr = DbMgr.getInstance(getActivity());
                                                }
                                                mDbMgr.updateDeviceNameAndRemoteControlStatus(mUserData.getId(), deviceData.getId(), name, deviceData.getRemoteControlValue());
                                                deviceData.setDeviceName(name);
                                            }
                                        }
                                        ((MainActivity)getActivity()).hideProgressDialog();
                                    }
                                });
                            }
                        }
                    }).start();
                }
            }
        });

        // Cancel is blocked when the saved name breaks the camel-case rule for a remote-control
        // device. The user then has to pick a valid name before the dialog can close.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DeviceViewData deviceViewData = mDeviceViewMap.get(hashedMac);
                DeviceData deviceData = ((MainActivity)getActivity()).getDeviceFromUserDeviceDataList(deviceViewData.getDeviceHashedMac());

                String deviceName = deviceData.getDeviceName();

                boolean isRemoteControl = deviceViewData!=null && ((deviceData.getRemoteControlValue() == 3)
                        || (deviceData.getRemoteControlValue() == 2)
                        || (deviceData.getRemoteControlValue() == 1));

                if(deviceViewData == null) {
                    dialog.dismiss();
                    mDialogVisible = false;
                }

                if(Utils.isStringCamelCase(deviceName) && isRemoteControl) {
                    showDeviceNameCannotBeCamelCaseOrContainsNumberDialog();
                }else {
                    dialog.dismiss();
                    mDialogVisible = false;
                }
            }
        });

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!getActivity().isFinishing() && !mDialogVisible) {
                    dialog.show();
                    mDialogVisible = true;
                }
            }
        });

        if(isRemoteControlViewShowing) {
            showDeviceNameCannotBeCamelCaseOrContainsNumberDialog();
        }
    }

	private void showScheduleListDialog(final DeviceData deviceData, final int switchIndex) {
		((MainActivity) getActivity()).hideProgressDialog();
		if (mScheduleListDialog != null && mScheduleListDialog.isShowing()) {
			return;
		}

		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		final View view = getActivity().getLayoutInflater().inflate(
				R.layout.device_list_dialog_layout, null);
		builder.setView(view);
		builder.setCancelable(false);
		mScheduleListDialog = builder.create();

		// Set text view title, text views in the dialog
		final TextView title = (TextView) view.findViewById(R.id.title);
		final TextView alert = (TextView) view.findViewById(R.id.empty_view);
		final TextView addButton = (TextView) view.findViewById(R.id.add_btn);
		final TextView quickRunButton = (TextView) view.findViewById(R.id.quick_run_btn);
		final TextView closeButton = (TextView) view.findViewById(R.id.close_btn);
		title.setText(getString(R.string.schedule_list));

		if (mDbMgr == null) {
			mDbMgr = DbMgr.getInstance(getActivity());
		}
		final ArrayList<ScheduleData> scheduleList = mDbMgr.getScheduleList(deviceData, switchIndex, false);
		final ArrayList<ScheduleData> tempScheduleList = new ArrayList<ScheduleData>();
		final ArrayList<ScheduleData> remoteControlledSchedules = new ArrayList<ScheduleData>();
		ScheduleData quickRun = null;

		for (int i = 0; i < scheduleList.size(); i++) {
			if (!scheduleList.get(i).getName().equals("Quick Run")) {
				tempScheduleList.add(scheduleList.get(i));
			} else {
				if (scheduleList.get(i).getName().equals("Quick Run"))
					quickRun = scheduleList.get(i);
			}
		}

		if (deviceData.getScheduleTimeList() != null) {
			// Remove the time entries that belong to the schedules to filter
			final ArrayList<ScheduleData> scheduleToFilterList = deviceData.getScheduleToFilterList();
			if (scheduleToFilterList != null && !scheduleToFilterList.isEmpty()) {
				for (int i = 0; i < scheduleToFilterList.size(); i++) {
					final ScheduleTimeData st = scheduleToFilterList.get(i).getStartTimeData();
					final ScheduleTimeData et = scheduleToFilterList.get(i).getEndTimeData();
					// Walks the time list backwards because entries are removed in place; a
					// forward walk would skip the element that slides into the removed slot. This
					// mutates the device's own list, so later reads of getScheduleTimeList() no
					// longer see the filtered entries.
					for (int j = deviceData.getScheduleTimeList().size() - 1; j >= 0; j--) {
						final ScheduleTimeData scheduleTimeData = deviceData.getScheduleTimeList().get(j);

						if (et != null) {
							if (scheduleTimeData.getDay() == et.getDay() &&
									scheduleTimeData.getCommand() == et.getCommand() &&
									scheduleTimeData.getSwitchIndex() == et.getSwitchIndex() &&
									scheduleTimeData.getTime() == et.getTime()) {
								deviceData.getScheduleTimeList().remove(j);
								// An entry that matched the end time is already gone, so the
								// start-time check is skipped to avoid comparing or removing index
								// j a second time.
								continue;
							}
						}

						if (st != null) {
							if (scheduleTimeData.getDay() == st.getDay() &&
									scheduleTimeData.getCommand() == st.getCommand() &&
									scheduleTimeData.getSwitchIndex() == st.getSwitchIndex() &&
									scheduleTimeData.getTime() == st.getTime()) {
								deviceData.getScheduleTimeList().remove(j);
							}
						}
					}
				}
			}

			// Build the remote controlled schedule from schedule time list
			SparseArray<ScheduleData> tempMap = new SparseArray<ScheduleData>();
			for (int i = 0; i < deviceData.getScheduleTimeList().size(); i++) {
				final ScheduleTimeData scheduleTimeData = deviceData.getScheduleTimeList().get(i);
				// Entries of the device's other switches belong to those switches' lists.
				if (scheduleTimeData.getSwitchIndex() != switchIndex) {
					continue;
				}
				boolean foundMatchingTime = false;
				if (quickRun != null && quickRun.getEndTimeData() != null) {
					if (scheduleTimeData.getDay() == quickRun.getEndTimeData().getDay() &&
							scheduleTimeData.getTime() == quickRun.getEndTimeData().getTime()) {
						foundMatchingTime = true;
					}
				}

				// Each device time entry is claimed by the first local schedule whose start or end
				// time matches; only unclaimed entries become remote-controlled schedules below.
				for (int j = 0; !foundMatchingTime && j < tempScheduleList.size(); j++) {
					final ScheduleData tempSchedule = tempScheduleList.get(j);
					final ScheduleTimeData tempStartTimeData = tempSchedule.getStartTimeData();
					final ScheduleTimeData tempEndTimeData = tempSchedule.getEndTimeData();
					// A local start time with day 0 matches on time of day alone, whatever day the
					// device entry carries.
					if (tempStartTimeData.getDay() == 0) {
						if (scheduleTimeData.getTime() == tempStartTimeData.getTime()) {
							foundMatchingTime = true;
							break;
						}
					}
					if (tempEndTimeData.getDay() == 0) {
						if (scheduleTimeData.getTime() == tempEndTimeData.getTime()) {
							foundMatchingTime = true;
							break;
						}
					}

					if (scheduleTimeData.getDay() == tempStartTimeData.getDay() &&
							scheduleTimeData.getTime() == tempStartTimeData.getTime()) {
						foundMatchingTime = true;
						break;
					} else if (scheduleTimeData.getDay() == tempEndTimeData.getDay() &&
							scheduleTimeData.getTime() == tempEndTimeData.getTime()) {
						foundMatchingTime = true;
						break;
					}
				}
				if (!foundMatchingTime) {
					// Unique number 101 marks a quick run entry; it replaces any quick run found
					// in the database, and the same entry is used as both start and end time.
					if (scheduleTimeData.getUniqueNumber() != ScheduleTimeData.QUICK_RUN_UNIQUE_NUMBER) {
						// Entries sharing a unique number are merged into one schedule, so a start
						// entry and an end entry with the same number form a single row. If two
						// start entries share a number, the later one overwrites the earlier.
						ScheduleData schedule = tempMap.get(scheduleTimeData.getUniqueNumber());
						if (schedule == null) {
							schedule = new ScheduleData(-1,
									deviceData.getId(),
									"Remote Control Schedule",
									-1L, 1, -1L,
									scheduleTimeData.getSwitchIndex());
						}
						if (scheduleTimeData.isStartTime()) {
							schedule.setStartTimeData(scheduleTimeData);
						} else {
							schedule.setEndTimeData(scheduleTimeData);
						}
						tempMap.put(scheduleTimeData.getUniqueNumber(), schedule);
					} else {
						quickRun = new ScheduleData (-1,
								deviceData.getId(),
								"Quick Run",
								-1L, 1, -1L,
								scheduleTimeData.getSwitchIndex());
						quickRun.setStartTimeData(scheduleTimeData);
						quickRun.setEndTimeData(scheduleTimeData);
					}
				}
			}

			if (tempMap.size() > 0) {
				for (int i = 0; i < tempMap.size(); i++) {
					final ScheduleData tempSchedule = tempMap.valueAt(i);
					// The expire time is calculated for every merged schedule, while the duration
					// needs both ends, so a schedule with only a start or only an end skips it.
					tempSchedule.calculateExpireTime(mProfileData.getTimezoneId());
					if (tempSchedule.getStartTimeData() != null && tempSchedule.getEndTimeData() != null) {
						tempSchedule.calculateTimeBetweenStartAndEnd();
					}
					remoteControlledSchedules.add(tempSchedule);
				}
			}

			if (remoteControlledSchedules.size() > 0) {
				tempScheduleList.addAll(remoteControlledSchedules);
			}
		}

		final ListView list = (ListView) view.findViewById(R.id.schedule_list);
		final DeviceScheduleAdapter adapter = new DeviceScheduleAdapter(
				getActivity(), this, mUserData.getId(),
				R.layout.device_schedule_list_item, tempScheduleList, deviceData);
		list.setAdapter(adapter);
		list.setEmptyView(alert);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				final ScheduleData scheduleData = (ScheduleData) list.getItemAtPosition(position);
				// Rows built from device entries have no database record behind them, so they only
				// show an info dialog and stay unchanged.
				if (scheduleData.getName().equals("Remote Control Schedule")) {
					final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setCancelable(false);
					final LayoutInflater factory = LayoutInflater.from(getActivity());
					final View view = factory.inflate(R.layout.error_dialog_layout, null);
					final TextView title = (TextView) view.findViewById(R.id.title);
					final TextView message = (TextView) view.findViewById(R.id.message);
					final Button negativeBTN = (Button) view.findViewById(R.id.btn1);
					final Button posetiveBTN = (Button) view.findViewById(R.id.btn2);

					title.setText(getString(R.string.info));
					message.setText(getString(R.string.error_cannot_modify_scheduled_by_voice_command));
					builder.setView(view);
					mTimeErrorDialog = builder.create();
					if (negativeBTN.getVisibility() == View.VISIBLE) {
						negativeBTN.setVisibility(View.GONE);
					}
					if (posetiveBTN.getVisibility() != View.VISIBLE) {
						posetiveBTN.setVisibility(View.VISIBLE);
					}
					posetiveBTN.setText(getString(R.string.ok));
					posetiveBTN.setOnClickListener(new Button.OnClickListener() {

						@Override
						public void onClick(View v) {
							if (mTimeErrorDialog != null) {
								mTimeErrorDialog.dismiss();
								mTimeErrorDialog = null;
							}
						}
					});
					getActivity().runOnUiThread(new Runnable() {

						@Override
						public void run() {
							if (!getActivity().isFinishing()) {
								mTimeErrorDialog.show();
							}
						}
					});
				} else {
					// The list dialog is dropped before the editor opens, so a later call to
					// showScheduleListDialog builds a fresh dialog instead of returning early at
					// the isShowing check.
					mScheduleListDialog.dismiss();
					mDialogVisible = false;
					mScheduleListDialog = null;
					mSkipUpdateScheduleId = -1;
					showScheduleDialog(tempScheduleList, scheduleData, deviceData, switchIndex);
				}
			}
		});

		addButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mScheduleListDialog.dismiss();
				mDialogVisible = false;
				mScheduleListDialog = null;
				mSkipUpdateScheduleId = -1;
				showScheduleDialog(tempScheduleList, null, deviceData, switchIndex);
			}
		});

		// The listener needs an effectively final copy because quickRun is reassigned while the
		// device entries are scanned. It may still be null when no quick run exists.
		final ScheduleData fianl = quickRun;
		quickRunButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mScheduleListDialog.dismiss();
				mDialogVisible = false;
				mScheduleListDialog = null;
				mSkipUpdateScheduleId = -1;
				showQuickRunDialog(tempScheduleList, fianl, deviceData, switchIndex);
			}
		});

		closeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mScheduleListDialog.dismiss();
				mDialogVisible = false;
				mScheduleListDialog = null;
				// Only closing clears the requested index and device; the other buttons leave them
				// set because the list is shown again after editing.
				mScheduleListRequestedIndex = -1;
				mSkipUpdateScheduleId = -1;
				mScheduleRequestedDeviceMac = null;
			}
		});


		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				((MainActivity) getActivity()).hideProgressDialog();
				// The activity may be finishing by the time this runs, and the dialog may have
				// been cleared by a button, so both are checked before show().
				if (!getActivity().isFinishing() && mScheduleListDialog != null && !mScheduleListDialog.isShowing()) {
					mScheduleListDialog.show();
					mDialogVisible = true;
				}
			}
		});
	}

	private void requestScheduleList(DeviceData deviceData, int switchIndex) {
		if (deviceData == null) {
			return;
		}

		((MainActivity) getActivity()).showProgressDialog(getString(R.string.loading_schedule_list));
		mScheduleListRequested = true;
		mScheduleListRequestedIndex = switchIndex;
		mScheduleRequestedDeviceMac = deviceData.getHashedMac();
		// The timeout runnable is posted before the request is sent, so a reply that arrives at
		// once still finds the timeout already scheduled to cancel.
		mCallbackHandler.postDelayed(mScheduleListRequestRunnable, 3000L);
		mServiceUtils.getScheduleList(deviceData.getHashedMac());
	}

	public void sendRemoveScheduleData(DeviceData deviceData, int scheduleCommand, ScheduleData schedule) {
		final ArrayList<ScheduleTimeData> scheduleTimeList = new ArrayList<ScheduleTimeData>();

		// Command 17 removes one-time schedules and 18 repeating ones. Flags 1 and 2 mark the
		// entries as one-time or repeating, and only schedules that are not activated are sent. For
		// 17, a repeating non-quick-run schedule adds nothing, so an empty list is still sent.
		if (scheduleCommand == ScheduleTimeData.SCHEDULE_REMOVE_ONE_TIME) {
			if (!schedule.isActivated()) {
				if (schedule.getEndTimeData().isRepeat() == 0 ||
						schedule.getName().equals("Quick Run")) {
					if (!schedule.getName().equals("Quick Run") &&
							schedule.getStartTimeData() != null) {
						ScheduleTimeData data = schedule.getStartTimeData();
						// The time entries are changed in place, so the schedule passed in keeps
						// the switch index, start flag and type flag set here.
						data.setSwitchIndex(schedule.getSwitchIndex());
						data.setStartTime(true);
						data.setQuickRun(false);
						data.setFlag(1);
						scheduleTimeList.add(data);
					}
					ScheduleTimeData data = schedule.getEndTimeData();
					data.setSwitchIndex(schedule.getSwitchIndex());
					data.setStartTime(false);
					data.setFlag(1);
					if (schedule.getName().equals("Quick Run")) {
						data.setQuickRun(false);
					}
					scheduleTimeList.add(data);
				}
			}
		} else if (scheduleCommand == ScheduleTimeData.SCHEDULE_REMOVE_REPEAT) {
			if (!schedule.isActivated()) {
				if (!schedule.getName().equals("Quick Run") &&
						schedule.getStartTimeData() != null) {
					ScheduleTimeData data = schedule.getStartTimeData();
					data.setSwitchIndex(schedule.getSwitchIndex());
					data.setStartTime(true);
					data.setQuickRun(false);
					data.setFlag(2);
					scheduleTimeList.add(data);
				}
				ScheduleTimeData data = schedule.getEndTimeData();
				data.setSwitchIndex(schedule.getSwitchIndex());
				data.setStartTime(false);
				data.setFlag(2);
				if (schedule.getName().equals("Quick Run")) {
					data.setQuickRun(false);
				}
				scheduleTimeList.add(data);
			}
		}
		mServiceUtils.sendScheduleList(deviceData.getHashedMac(), scheduleTimeList, scheduleCommand);
	}

	public void sendScheduleData(DeviceData deviceData, int scheduleCommand, ScheduleData schedule) {
		final ArrayList<ScheduleTimeData> scheduleTimeList = new ArrayList<ScheduleTimeData>();
		final ArrayList<ScheduleTimeData> scheduleTimeListFromDeviceData = deviceData.getScheduleTimeList();
		ScheduleTimeData startTimeData = null;
		ScheduleTimeData endTimeData = null;
		int uniqueNumber = 0;
		final HashSet<Integer> uniqueNumbers = new HashSet<Integer>();

		if (scheduleTimeListFromDeviceData != null) {
			for (int i = 0; i < scheduleTimeListFromDeviceData.size(); i++) {
				final int uniqueId = scheduleTimeListFromDeviceData.get(i).getUniqueNumber();
				if (!uniqueNumbers.contains(uniqueId)) {
					uniqueNumbers.add(uniqueId);
				}
			}
		}
		if (scheduleCommand == ScheduleTimeData.SCHEDULE_ADD_ONE_TIME) {
			if (schedule.isActivated()) {
				if (schedule.getEndTimeData().isRepeat() == 0 ||
						schedule.getName().equals("Quick Run")) {
					// A unique number of 0 means the device does not have this schedule yet, so
					// the lowest free number from 1 to 99 is used. If all are taken, uniqueNumber
					// stays 0 and the existing number is kept.
					if (schedule.getEndTimeData().getUniqueNumber() == 0) {
						for (int i = 1; i < 100; i++) {
							if (!uniqueNumbers.contains(i)) {
								uniqueNumber = i;
								break;
							}
						}
					} else {
						uniqueNumber = schedule.getEndTimeData().getUniqueNumber();
					}
					if (!schedule.getName().equals("Quick Run") &&
							schedule.getStartTimeData() != null) {
						startTimeData = schedule.getStartTimeData();
						startTimeData.setSwitchIndex(schedule.getSwitchIndex());
						startTimeData.setStartTime(true);
						startTimeData.setQuickRun(false);
						startTimeData.setFlag(1);
						if (uniqueNumber != 0) {
							startTimeData.setUniqueNumber(uniqueNumber);
						}
						scheduleTimeList.add(startTimeData);
					}
					endTimeData = schedule.getEndTimeData();
					endTimeData.setSwitchIndex(schedule.getSwitchIndex());
					endTimeData.setStartTime(false);
					endTimeData.setFlag(1);
					if (uniqueNumber != 0) {
						endTimeData.setUniqueNumber(uniqueNumber);
					}
					if (schedule.getName().equals("Quick Run")) {
						endTimeData.setQuickRun(false);
					}
					scheduleTimeList.add(endTimeData);
				}
			}
		} else if (scheduleCommand == ScheduleTimeData.SCHEDULE_ADD_REPEAT) {
			if (schedule.isActivated()) {
				// Only a schedule without a unique number gets a new one here
				if (schedule.getEndTimeData().getUniqueNumber() == 0) {
					for (int i = 1; i < 100; i++) {
						if (!uniqueNumbers.contains(i)) {
							uniqueNumber = i;
							break;
						}
					}
				}
				if (!schedule.getName().equals("Quick Run") &&
						schedule.getStartTimeData() != null) {
					startTimeData = schedule.getStartTimeData();
					startTimeData.setSwitchIndex(schedule.getSwitchIndex());
					startTimeData.setStartTime(true);
					startTimeData.setQuickRun(false);
					startTimeData.setFlag(2);
					if (uniqueNumber != 0) {
						startTimeData.setUniqueNumber(uniqueNumber);
					}
					scheduleTimeList.add(startTimeData);
				}
				endTimeData = schedule.getEndTimeData();
				endTimeData.setSwitchIndex(schedule.getSwitchIndex());
				endTimeData.setStartTime(false);
				endTimeData.setFlag(2);
				if (uniqueNumber != 0) {
					endTimeData.setUniqueNumber(uniqueNumber);
				}
				if (schedule.getName().equals("Quick Run")) {
					endTimeData.setQuickRun(false);
				}
				scheduleTimeList.add(endTimeData);
			}
		}

		// The sent entries are appended to the device's cached list so the next call sees their
		// unique numbers as taken. Nothing is removed first, so resending an existing schedule
		// adds duplicate entries.
		if (scheduleTimeListFromDeviceData != null) {
			if (startTimeData != null) {
				scheduleTimeListFromDeviceData.add(schedule.getStartTimeData());
			}
			if (endTimeData != null) {
				scheduleTimeListFromDeviceData.add(schedule.getEndTimeData());
			}
		}

		mServiceUtils.sendScheduleList(deviceData.getHashedMac(), scheduleTimeList, scheduleCommand);
	}

	public void sendScheduleListData(DeviceData deviceData, int scheduleCommand, ArrayList<ScheduleData> scheduleArrayList) {
		final ArrayList<ScheduleTimeData> scheduleTimeList = new ArrayList<ScheduleTimeData>();
		final ArrayList<ScheduleTimeData> scheduleTimeListFromDeviceData = deviceData.getScheduleTimeList();
		ScheduleTimeData startTimeData = null;
		ScheduleTimeData endTimeData = null;
		final HashSet<Integer> uniqueNumbers = new HashSet<Integer>();

		if (scheduleTimeListFromDeviceData != null) {
			for (int i = 0; i < scheduleTimeListFromDeviceData.size(); i++) {
				final int uniqueId = scheduleTimeListFromDeviceData.get(i).getUniqueNumber();
				if (!uniqueNumbers.contains(uniqueId)) {
					uniqueNumbers.add(uniqueId);
				}
			}
		}

		// uniqueNumbers is not updated inside this loop, so two new schedules in one batch both
		// get the same lowest free number. For example, with device numbers {1, 2}, both new
		// schedules receive 3.
		for (int j = 0; j < scheduleArrayList.size(); j++) {
			ScheduleData schedule = scheduleArrayList.get(j);
			int uniqueNumber = 0;
			// For repeating schedules (command 2), an existing unique number is reused here too,
			// unlike in sendScheduleData.
			if (schedule.getEndTimeData().getUniqueNumber() == 0) {
				for (int i = 1; i < 100; i++) {
					if (!uniqueNumbers.contains(i)) {
						uniqueNumber = i;
						break;
					}
				}
			} else {
				uniqueNumber = schedule.getEndTimeData().getUniqueNumber();
			}
			if (scheduleCommand == ScheduleTimeData.SCHEDULE_ADD_ONE_TIME) {
				if (schedule.isActivated()) {
					if (schedule.getEndTimeData().isRepeat() == 0 ||
							schedule.getName().equals("Quick Run")) {
						if (!schedule.getName().equals("Quick Run") &&
								schedule.getStartTimeData() != null) {
							startTimeData = schedule.getStartTimeData();
							startTimeData.setSwitchIndex(schedule.getSwitchIndex());
							startTimeData.setStartTime(true);
							startTimeData.setQuickRun(false);
							startTimeData.setFlag(1);
							if (uniqueNumber != 0) {
								startTimeData.setUniqueNumber(uniqueNumber);
							}
							scheduleTimeList.add(startTimeData);
						}
						endTimeData = schedule.getEndTimeData();
						endTimeData.setSwitchIndex(schedule.getSwitchIndex());
						endTimeData.setStartTime(false);
						endTimeData.setFlag(1);
						if (uniqueNumber != 0) {
							endTimeData.setUniqueNumber(uniqueNumber);
						}
						if (schedule.getName().equals("Quick Run")) {
							endTimeData.setQuickRun(false);
						}
						scheduleTimeList.add(endTimeData);
					}
				}
			} else if (scheduleCommand == ScheduleTimeData.SCHEDULE_ADD_REPEAT) {
				if (schedule.isActivated()) {
					if (!schedule.getName().equals("Quick Run") &&
							schedule.getStartTimeData() != null) {
						startTimeData = schedule.getStartTimeData();
						startTimeData.setSwitchIndex(schedule.getSwitchIndex());
						startTimeData.setStartTime(true);
						startTimeData.setQuickRun(false);
						startTimeData.setFlag(2);
						if (uniqueNumber != 0) {
							startTimeData.setUniqueNumber(uniqueNumber);
						}
						scheduleTimeList.add(startTimeData);
					}
					endTimeData = schedule.getEndTimeData();
					endTimeData.setSwitchIndex(schedule.getSwitchIndex());
					endTimeData.setStartTime(false);
					endTimeData.setFlag(2);
					if (uniqueNumber != 0) {
						endTimeData.setUniqueNumber(uniqueNumber);
					}
					if (schedule.getName().equals("Quick Run")) {
						endTimeData.setQuickRun(false);
					}
					scheduleTimeList.add(endTimeData);
				}
			}

			// startTimeData and endTimeData keep their values from earlier iterations, so a
			// skipped schedule (inactive, or repeating under command 1) still appends its own current
			// times to the cache.
			if (scheduleTimeListFromDeviceData != null) {
				if (startTimeData != null) {
					scheduleTimeListFromDeviceData.add(schedule.getStartTimeData());
				}
				if (endTimeData != null) {
					scheduleTimeListFromDeviceData.add(schedule.getEndTimeData());
				}
			}
		}

		mServiceUtils.sendScheduleList(deviceData.getHashedMac(), scheduleTimeList, scheduleCommand);
	}

    /**
     * Shows the quick-run timer dialog for one switch of a device. A non-null quickRunSchedule
     * means a timer is already running: the arc and Start are locked and the arc shows the time
     * left. A null one means the user can pick a new duration.
     */
    private void showQuickRunDialog(ArrayList<ScheduleData> scheduleInfoArr, ScheduleData quickRunSchedule, final DeviceData deviceData,
                                    final int index) {
        final View mScheduleView = getActivity().getLayoutInflater().inflate(R.layout.quick_schedule_seekarc_dialog_layout, null);
        final TextView closeBtn = (TextView)mScheduleView.findViewById(R.id.closeBtn);
        final Button resetBtn = (Button)mScheduleView.findViewById(R.id.resetBtn);
        final View timeTextViewContainer = mScheduleView.findViewById(R.id.timeTextContainer);
        final TextView timeTextViewHour = (TextView)mScheduleView.findViewById(R.id.timeTextHour);
        final TextView timeTextViewMinute = (TextView)mScheduleView.findViewById(R.id.timeTextMinute);
        final Button startBtn = (Button)mScheduleView.findViewById(R.id.startBtn);
        final SeekArc seekArc = (SeekArc)mScheduleView.findViewById(R.id.seekArc);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(mScheduleView);
        builder.setCancelable(false);
        // Only one schedule dialog is kept. An open one is dismissed first, so the field never
        // points at a dialog that has been replaced.
        if (mScheduleDialog != null && mScheduleDialog.isShowing()) {
            mScheduleDialog.dismiss();
            mScheduleDialog = null;
        }
        mDialogVisible = false;
        mScheduleDialog = builder.create();
        // The container's tag holds the committed arc progress that Start reads. It is set only
        // when a drag ends or on reset, not on every progress change.
        timeTextViewContainer.setTag(0);
        seekArc.setProgress(0);
        seekArc.setArcWidth(45);
        seekArc.setProgressWidth(45);
        // 300 steps cover two hours: 240 steps for the first hour at 4 per minute, then 60 steps
        // for the second hour at 2 per minute.
        seekArc.setMax(300);
        seekArc.setRoundedEdges(true);
        if (quickRunSchedule != null) {
            seekArc.setEnabled(false);
            startBtn.setEnabled(false);
            startBtn.invalidate();
            // Remaining time is computed in the device's time zone, because the stored end time is
            // the device's local day and seconds of day.
            GregorianCalendar gc = new GregorianCalendar(TimeZone.getTimeZone(deviceData.getTimeZoneID()));
            gc.setTimeInMillis(Utils.getTimeInSec() * 1000L);
            int curTimeDay = gc.get(Calendar.DAY_OF_WEEK);
            int curTimeHour = gc.get(Calendar.HOUR_OF_DAY);
            int curTimeMin = gc.get(Calendar.MINUTE);
            int curTimeSec = gc.get(Calendar.SECOND);
            ScheduleTimeData endTimeSchedule = quickRunSchedule.getEndTimeData();
            int endTimeSchDay = endTimeSchedule.getDay();
            // The end time is seconds since local midnight, e.g. 45296 gives 12 h, 34 min, 56 s.
            int endTimeSchHour = (int)(endTimeSchedule.getTime() / 3600);
            int endTimeSchMin = (int)((endTimeSchedule.getTime() % 3600) / 60);
            int endTimeSchSec = (int)(endTimeSchedule.getTime() % 60);
            if (SmartSwitchApplication.LOG) {
                Utils.printLog(4096, "SmartSwitch", "cur day: " + curTimeDay + ", cur hour: " + curTimeHour +
                        ", cur min: " + curTimeMin + ", cur sec: " + curTimeSec + ", endDay: " + endTimeSchDay + ", endHour: " +
                        endTimeSchHour + ", endMin: " + endTimeSchMin + ", endSec: " + endTimeSchSec);
            }
            int diffHour = 0;
            int diffMin = 0;
            // Same day: when the end minute is not past the current minute, it borrows an hour
            // for 59 minutes, and the hour difference is clamped at zero, e.g. now 10:50, end
            // 11:20 gives 0 h 29 min.
            if (endTimeSchDay == curTimeDay) {
                if (endTimeSchHour > curTimeHour) {
                    diffHour = endTimeSchHour - curTimeHour;
                }
                if (endTimeSchMin > curTimeMin) {
                    diffMin = endTimeSchMin - curTimeMin;
                } else {
                    diffMin = 60 - curTimeMin + endTimeSchMin - 1;
                    if (--diffHour < 0) {
                        diffHour = 0;
                    }
                }
            } else {
                // A different day is taken as the next day. The hour count assumes a borrowed
                // hour, which a full 60 minutes gives back, e.g. now 23:10, end 00:40 gives 1 h
                // and 30 min.
                diffHour = 23 - curTimeHour + endTimeSchHour;
                diffMin = 60 - curTimeMin + endTimeSchMin;
                if (diffMin >= 60) {
                    diffHour++;
                    diffMin -= 60;
                }
            }
            timeTextViewHour.setText(String.format("%01d", diffHour));
            timeTextViewMinute.setText(String.format("%02d", diffMin));
            // Remaining time is mapped back onto the arc scale: one hour starts at 240 plus 2 per
            // minute, otherwise 4 per minute. For example, 0 h 30 min gives 120, and 1 h 15 min
            // gives 270.
            int initialProgress = 0;
            if (diffHour == 1) {
                initialProgress = 240;
                if (diffMin > 0) {
                    initialProgress += (diffMin * 2);
                }
            } else {
                initialProgress = diffMin * 4;
            }
            seekArc.setProgress(initialProgress);
        } else {
            seekArc.setEnabled(true);
        }

        // Progress scale: 4 steps per minute in the first hour (0..239), 2 steps per minute after that.
        seekArc.setOnSeekArcChangeListener(new SeekArc.OnSeekArcChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekArc seekArc) {}
            @Override
            public void onStopTrackingTouch(SeekArc seekArc) {
                int progress = seekArc.getProgress();
                timeTextViewContainer.setTag(progress);
            }
            @Override
            public void onProgressChanged(SeekArc seekArc, int progress, boolean fromUser) {
                int hour = 0;
                int min = 0;
                // This is the same scale Start decodes. Below 240, progress 100 gives 25 min. From
                // 240, progress 270 gives 1 h 15 min.
                if (progress < 240) {
                    int totalMin = progress / 4;
                    hour = totalMin / 60;
                    min = totalMin % 60;
                } else {
                    progress -= 240;
                    hour = 1;
                    min = (progress / 2) % 60;
                }
                timeTextViewHour.setText(String.format("%01d", hour));
                timeTextViewMinute.setText(String.format("%02d", min));
            }
        });
        resetBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reset cancels a running timer on the device before unlocking the arc, so a new
                // duration can be started.
                if (quickRunSchedule != null) {
                    quickRunSchedule.setActivated(false);
                    sendRemoveScheduleData(deviceData, ScheduleTimeData.SCHEDULE_REMOVE_ONE_TIME, quickRunSchedule);
                }
                timeTextViewHour.setText("0");
                timeTextViewMinute.setText("00");
                timeTextViewContainer.setTag(0);
                seekArc.setProgress(0);
                seekArc.setEnabled(true);
                seekArc.invalidate();
                startBtn.setEnabled(true);
                startBtn.invalidate();
            }
        });
        startBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (timeTextViewContainer.getTag() != null) {
                    int timeToAdd = (Integer)timeTextViewContainer.getTag();
                    // Zero progress sends an empty schedule list instead of creating a zero-length
                    // quick run.
                    if (timeToAdd == 0) {
                        mServiceUtils.sendScheduleList(deviceData.getHashedMac(), new ArrayList<>(), ScheduleTimeData.SCHEDULE_REMOVE_ALL);
                    } else {
                        if (mDbMgr == null) {
                            mDbMgr = DbMgr.getInstance(getActivity());
                        }
                        long curTimeInMillis = Utils.getTimeInSec() * 1000L;
                        GregorianCalendar gc = new GregorianCalendar(TimeZone.getTimeZone(deviceData.getTimeZoneID()));
                        gc.setTimeInMillis(curTimeInMillis);
                        int curTimeDay = gc.get(Calendar.DAY_OF_WEEK);
                        int curTimeHour = gc.get(Calendar.HOUR_OF_DAY);
                        int curTimeMin = gc.get(Calendar.MINUTE);
                        int curTimeSec = gc.get(Calendar.SECOND);
                        if (SmartSwitchApplication.LOG) {
                            Utils.printLog(4096, "SmartSwitch", "day: " + curTimeDay + ", hourOfDay: " +
                                    curTimeHour + ", min: " + curTimeMin + ", sec: " + curTimeSec +
                                    ", timeToAdd: " + timeToAdd);
                        }
                        // The start and end are minutes of the local day. They become seconds of
                        // day further down, with the current seconds carried into both.
                        long startTime = curTimeHour * 60 + curTimeMin;
                        int hours = 0;
                        int minutes = 0;
                        // This decodes the committed progress with the same two-rate scale the
                        // listener uses to display it.
                        if (timeToAdd < 240) {
                            minutes = timeToAdd / 4;
                            hours = minutes / 60;
                            minutes = minutes % 60;
                        } else {
                            minutes = (timeToAdd - 240) / 2;
                            hours = 1;
                            minutes = minutes % 60;
                        }
                        // Adding minutes through the calendar rolls the end time over midnight and
                        // updates the day of week, e.g. 23:50 plus 30 min ends on the next day at
                        // 00:20.
                        gc.add(Calendar.MINUTE, minutes);
                        if (hours >= 1) {
                            gc.add(Calendar.HOUR_OF_DAY, hours);
                        }
                        int endTimeDay = gc.get(Calendar.DAY_OF_WEEK);
                        int endTimeHour = gc.get(Calendar.HOUR_OF_DAY);
                        int endTimeMin = gc.get(Calendar.MINUTE);
                        int endTimeSec = gc.get(Calendar.SECOND);
                        long endTime = endTimeHour * 60 + endTimeMin;
                        ArrayList<ScheduleData> addScheduleForDisplay = new ArrayList<ScheduleData>();
                        ScheduleData newScheduleInfo = new ScheduleData();
                        newScheduleInfo.setDeviceId(deviceData.getId());
                        newScheduleInfo.setName("Quick Run");
                        newScheduleInfo.setActivated(true);
                        newScheduleInfo.setCreatedTime(curTimeInMillis);
                        newScheduleInfo.setSwitchIndex(index);
                        ScheduleTimeData scheduleTimeStart = new ScheduleTimeData();
                        scheduleTimeStart.setTime(startTime * 60 + endTimeSec);
                        scheduleTimeStart.setDay(curTimeDay);
                        scheduleTimeStart.setCommand(1);
                        scheduleTimeStart.setRepeat(0);
                        // The start and end entries share one unique number, so they form one
                        // pair. Repeat 0 makes the quick run a one-shot.
                        scheduleTimeStart.setUniqueNumber(ScheduleTimeData.QUICK_RUN_UNIQUE_NUMBER);
                        ScheduleTimeData scheduleTimeEnd = new ScheduleTimeData();
                        scheduleTimeEnd.setTime(endTime * 60 + endTimeSec);
                        scheduleTimeEnd.setDay(endTimeDay);
                        scheduleTimeEnd.setCommand(0);
                        scheduleTimeEnd.setRepeat(0);
                        scheduleTimeEnd.setUniqueNumber(ScheduleTimeData.QUICK_RUN_UNIQUE_NUMBER);
                        newScheduleInfo.setStartTimeData(scheduleTimeStart);
                        newScheduleInfo.setEndTimeData(scheduleTimeEnd);
                        newScheduleInfo.calculateTimeBetweenStartAndEnd();
                        addScheduleForDisplay.add(newScheduleInfo);
                        if (SmartSwitchApplication.LOG) {
                            Utils.printLog(4096, "SmartSwitch",
                                    "schedule activated: " + newScheduleInfo.isActivated());
                        }
                        if (newScheduleInfo.isActivated()) {
                            newScheduleInfo.calculateExpireTime(deviceData.getTimeZoneID());
                        }
                        // Any earlier quick runs are deleted from storage before the new one is
                        // added, so at most one is stored per list passed in. The name is the
                        // marker for this.
                        for (int i = 0; i < scheduleInfoArr.size(); i++) {
                            if (scheduleInfoArr.get(i).getName().equals("Quick Run")) {
                                mDbMgr.deleteSchedule(mUserData.getId(), scheduleInfoArr.get(i));
                            }
                        }
                        mDbMgr.addSchedule(mUserData.getId(), deviceData.getId(), newScheduleInfo);
                        // The dialog is dismissed before the schedule and power commands are sent.
                        if (mScheduleDialog != null && mScheduleDialog.isShowing()) {
                            mScheduleDialog.dismiss();
                            mScheduleDialog = null;
                        }
                        mDialogVisible = false;
                        sendScheduleData(deviceData, ScheduleTimeData.SCHEDULE_ADD_ONE_TIME, newScheduleInfo);
                        // The switch states are cloned so the device's own array is not changed.
                        // Pid00 has one switch at slot 0. Pid01 and Pid03 turn on the chosen
                        // index. Any other type sends the states unchanged.
                        int[] modifyDeviceData = deviceData.getAllSwitchState().clone();
                        if (deviceData.getDeviceType().equals("Pid00")) {
                            modifyDeviceData[0] = 1;
                        } else if (deviceData.getDeviceType().equals("Pid01") ||
                                deviceData.getDeviceType().equals("Pid03")) {
                            modifyDeviceData[index] = 1;
                        }
                        mServiceUtils.sendPowerCommand(deviceData.getHashedMac(), modifyDeviceData);
                    }
                }
            }
        });
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Returning to the schedule list happens only if this dialog was still showing.
                // This avoids opening it twice when the dialog was already dismissed.
                if (mScheduleDialog != null && mScheduleDialog.isShowing()) {
                    mScheduleDialog.dismiss();
                    mScheduleDialog = null;
                    showScheduleListDialog(deviceData, index);
                }
                mDialogVisible = false;
            }
        });

        // Showing is posted to the UI thread. The visibility flag stops a second show, and a
        // finishing activity is skipped to avoid showing a dialog on a dead window.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!getActivity().isFinishing() && !mDialogVisible) {
                    mScheduleDialog.show();
                    mDialogVisible = true;
                }
            }
        });
    }

    /**
     * Builds and shows the add/modify schedule dialog. A null currentSchedule means a new schedule
     * for switch currentIndex. Otherwise currentSchedule is edited in place. scheduleList is the
     * set the result is checked against for conflicts, and it must not be null. deviceData
     * supplies the time zone and the device-side schedule entries.
     */
    private void showScheduleDialog(final ArrayList<ScheduleData> scheduleList,
                                    final ScheduleData currentSchedule, final DeviceData deviceData,
                                    final int currentIndex) {
        final AlertDialog.Builder alt_bld = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialog_layout = inflater.inflate(R.layout.schedule_dialog_layout, null);

        String[] action_array = getResources().getStringArray(R.array.action_array);
        String[] tempDay_array = getResources().getStringArray(R.array.day_array);
        // One slot longer than the day names, because position 0 is "everyday". So start_day
        // positions 0..7 mean day values 0..7 directly, while end_day positions 0..6 mean day
        // values 1..7. Every read or write of end_day therefore adds or subtracts one.
        String[] day_array = new String[tempDay_array.length + 1];
        ActionSpinnerAdapter actionAdapterFrom = new ActionSpinnerAdapter(getActivity(), R.layout.action_spinner_item, action_array);
        ActionSpinnerAdapter actionAdapterTo = new ActionSpinnerAdapter(getActivity(), R.layout.action_spinner_item, action_array);
        // The adapter receives day_array while it is still empty. It is filled further down,
        // before start_day gets this adapter, so the spinner never sees the empty slots.
        DaySpinnerAdapter dayAdapterFrom = new DaySpinnerAdapter(getActivity(), R.layout.action_spinner_item, day_array);
        DaySpinnerAdapter dayAdapterTo = new DaySpinnerAdapter(getActivity(), R.layout.action_spinner_item, tempDay_array);

        TextView cancel_btn = (TextView)dialog_layout.findViewById(R.id.cancel_btn);
        TextView add_btn = (TextView)dialog_layout.findViewById(R.id.add_btn);
        TextView title = (TextView)dialog_layout.findViewById(R.id.title);
        final TextView start_time = (TextView)dialog_layout.findViewById(R.id.start_time_text);
        final TextView start_time_am = (TextView)dialog_layout.findViewById(R.id.start_time_am_pm);
        final TextView end_time = (TextView)dialog_layout.findViewById(R.id.end_time_text);
        final TextView end_time_am = (TextView)dialog_layout.findViewById(R.id.end_time_am_pm);
        final Spinner start_action = (Spinner)dialog_layout.findViewById(R.id.start_action_spinner);
        final Spinner end_action = (Spinner)dialog_layout.findViewById(R.id.end_action_spinner);
        final Spinner start_day = (Spinner)dialog_layout.findViewById(R.id.start_day_spinner);
        final Spinner end_day = (Spinner)dialog_layout.findViewById(R.id.end_day_spinner);
        final CheckBox repeat = (CheckBox)dialog_layout.findViewById(R.id.repeat_checkbox);
        final EditText name_edittext = (EditText)dialog_layout.findViewById(R.id.name_text);

        alt_bld.setView(dialog_layout);
        // Not cancelable, so the dialog closes only through the cancel and add buttons. Both of
        // those keep mScheduleDialog and mDialogVisible in step.
        alt_bld.setCancelable(false);

        // Only one schedule dialog is kept. A previous one still showing is closed before its
        // reference is replaced.
        if ((mScheduleDialog != null) && (mScheduleDialog.isShowing())) {
            mScheduleDialog.dismiss();
            mScheduleDialog = null;
        }
        mDialogVisible = false;
        mScheduleDialog = alt_bld.create();

        start_action.setAdapter(actionAdapterFrom);
        // The start action defaults to position 1 and the end action to 0. The end spinner is
        // disabled because the start_action listener below always sets it to the opposite of the
        // start action.
        start_action.setSelection(1);
        end_action.setAdapter(actionAdapterTo);
        end_action.setEnabled(false);
        end_action.setSelection(0);

        // This must run before start_day.setAdapter so that the spinner's first layout shows the
        // "everyday" label and the seven day names.
        day_array[0] = getString(R.string.everyday);
        System.arraycopy(tempDay_array, 0, day_array, 1, tempDay_array.length);

        start_day.setAdapter(dayAdapterFrom);
        end_day.setAdapter(dayAdapterTo);

        start_day.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Choosing everyday hides the end day, forces repeat on and locks it, then tells
                // the user why. Any other day shows the end day again and unlocks repeat, but
                // leaves its checked state as it is.
                if (i == 0) {
                    // Alert user of restrictions related to EVERYDAY
                    AlertDialog.Builder bld = new AlertDialog.Builder(getActivity()).setCancelable(false);
                    LayoutInflater inflater = LayoutInflater.from(getActivity());
                    View errorDialog = inflater.inflate(R.layout.error_dialog_layout, null);

                    end_day.setVisibility(View.INVISIBLE);
                    repeat.setChecked(true);
                    repeat.setEnabled(false);

                    TextView title = (TextView) errorDialog.findViewById(R.id.title);
                    TextView message = (TextView) errorDialog.findViewById(R.id.message);
                    Button btnNagetive = (Button) errorDialog.findViewById(R.id.btn1);
                    Button btnPositive = (Button) errorDialog.findViewById(R.id.btn2);

                    title.setText(getString(R.string.info));
                    message.setText(getString(R.string.info_only_same_day_hour));

                    bld.setView(errorDialog);
                    final AlertDialog dialog = bld.create();

                    if (btnNagetive.getVisibility() == View.VISIBLE) {
                        btnNagetive.setVisibility(View.GONE);
                    }
                    if (btnPositive.getVisibility() != View.VISIBLE) {
                        btnPositive.setVisibility(View.VISIBLE);
                    }
                    btnPositive.setText(getString(R.string.ok));
                    btnPositive.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });

                    // Shown only while the activity is not finishing, so the dialog is not
                    // attached to a window that is going away.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!getActivity().isFinishing()) {
                                dialog.show();
                            }
                        }
                    });

                } else {
                    end_day.setVisibility(View.VISIBLE);
                    repeat.setEnabled(true);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Editing: fill the fields from the stored schedule. Stored times may fall outside
        // 0..86399 s, so they are first brought back into one day before being shown.
        if (currentSchedule != null) {
            ScheduleTimeData startTime = currentSchedule.getStartTimeData();
            ScheduleTimeData endTime = currentSchedule.getEndTimeData();
            long s_time = startTime.getTime();
            long e_time = endTime.getTime();
            int sDay = startTime.getDay();
            int eDay = endTime.getDay();

            // Bring times outside of one day back into range, shifting the day accordingly
            if (s_time < 0) {
                s_time += (24 * 60 * 60);
                if (sDay != 0) {
                    if (sDay == 1) {
                        sDay = 7;
                    } else {
                        --sDay;
                    }
                }
            } else if (s_time >= (24 * 60 * 60)) {
                s_time -= (24 * 60 * 60);
                if (sDay != 0) {
                    if (sDay == 7) {
                        sDay = 1;
                    } else {
                        ++sDay;
                    }
                }
            }

            if (e_time < 0) {
                e_time += (24 * 60 * 60);
                if (eDay != 0) {
                    if (eDay == 1) {
                        eDay = 7;
                    } else {
                        --eDay;
                    }
                }
            } else if (e_time >= (24 * 60 * 60)) {
                e_time -= (24 * 60 * 60);
                if (eDay != 0) {
                    if (eDay == 7) {
                        eDay = 1;
                    } else {
                        ++eDay;
                    }
                }
            }

            // The normalised seconds are kept for the tag before s_time is reduced to minutes. For
            // example, 30600 gives hour 8 and minute 30.
            long sTimeLong = s_time;
            int sHour = (int)(s_time / 3600);
            s_time %= 3600;
            int sMin = (int)(s_time / 60);

            long eTimeLong = e_time;
            int eHour = (int)(e_time / 3600);
            e_time %= 3600;
            int eMin = (int)(e_time / 60);

            if (sMin == 60) {
                sMin = 0;
            }

            if (eMin == 60) {
                eMin = 0;
            }

            // Converts the hour to a 12-hour display. Hour 0 shows as 12 AM, 12 stays 12 PM, and
            // 13..23 become 1..11 PM. A value of 1 in start_am or end_am means AM.
            int start_am, end_am;
            if (sHour == 0) {
                sHour = 12;
                start_am = 1;
            } else if (sHour >= 12) {
                if (sHour > 12) {
                    sHour -= 12;
                }
                start_am = 0;
            } else {
                start_am = 1;
            }

            if (eHour == 0) {
                eHour = 12;
                end_am = 1;
            } else if (eHour >= 12) {
                if (eHour > 12) {
                    eHour -= 12;
                }
                end_am = 0;
            } else {
                end_am = 1;
            }

            start_time.setText(String.format("%d:%s", sHour, Utils.IntegerTo2DigitString(sMin)));
            // The tag holds the time as a boxed Long in seconds since midnight. The click handlers
            // and the add button cast it back with (long), so anything else stored here would fail
            // that cast.
            start_time.setTag(sTimeLong);
            start_time_am.setText(start_am != 0 ? getString(R.string.am) : getString(R.string.pm));

            end_time.setText(String.format("%d:%s", eHour, Utils.IntegerTo2DigitString(eMin)));
            end_time.setTag(eTimeLong);
            end_time_am.setText(end_am != 0 ? getString(R.string.am) : getString(R.string.pm));

            repeat.setChecked(startTime.isRepeat() == 1);
            name_edittext.setText(currentSchedule.getName());

            title.setText(getString(R.string.schedule_title));
            // start_day position equals the stored day value directly. end_day is one lower
            // because it has no everyday slot.
            start_day.setSelection(sDay);
            end_day.setSelection(eDay - 1);

            // Command values are used directly as action spinner positions. So the order of
            // action_array must match the command numbering.
            start_action.setSelection(startTime.getCommand());
            end_action.setSelection(endTime.getCommand());

            add_btn.setText(getString(R.string.modify));

        } else {
            // New schedule: defaults come from the current time in the device's time zone, not the
            // phone's. Start is one minute ahead and end two minutes ahead. For example, 10:59
            // gives a start of 11:00 and an end of 11:01.
            Calendar calendar = new GregorianCalendar(TimeZone.getTimeZone(deviceData.getTimeZoneID()));
            long timeInSec = Utils.getTimeInSec();
            calendar.setTimeInMillis(timeInSec * 1000);
            int today = calendar.get(Calendar.DAY_OF_WEEK);
            int currentHour = calendar.get(calendar.HOUR_OF_DAY);
            int currentMin = calendar.get(calendar.MINUTE);

            int startMin = currentMin + 1;
            int endMin = currentMin + 2;
            int startHour;
            int endHour = currentHour;
            // Hours as shown on a 12-hour clock
            int startDisplayHour;
            int endDisplayHour;
            String start_am = getString(R.string.am);
            String end_am = getString(R.string.am);

            // A minute carry past 59 moves the start into the next hour. For example, 10:59 plus
            // one minute gives 0 minutes with startHour 11.
            if (startMin >= 60) {
                startMin %= 60;
                startHour = currentHour + 1;
                if (startHour != 0) {
                    if (startHour >= 12) {
                        startDisplayHour = (startHour > 12) ? startHour - 12 : startHour;
                        start_am = getString(R.string.pm);
                        // The AM/PM tag uses 1 for PM and 0 for AM. This is the opposite of the
                        // start_am flag used in the editing branch.
                        start_time_am.setTag(1);
                    } else {
                        startDisplayHour = startHour;
                    }
                } else {
                    start_am = getString(R.string.am);
                    start_time_am.setTag(0);
                    startDisplayHour = 12;
                }
            } else {
                startHour = currentHour;
                if (startHour != 0) {
                    if (startHour >= 12) {
                        startDisplayHour = (startHour > 12) ? startHour - 12 : startHour;
                        start_am = getString(R.string.pm);
                        start_time_am.setTag(1);
                    } else {
                        startDisplayHour = startHour;
                    }
                } else {
                    start_am = getString(R.string.am);
                    start_time_am.setTag(0);
                    startDisplayHour = 12;
                }
            }

            if (endMin >= 60) {
                endMin %= 60;
                ++endHour;
                if (endHour != 0) {
                    if (endHour >= 12) {
                        endDisplayHour = (endHour > 12) ? endHour - 12 : endHour;
                        end_am = getString(R.string.pm);
                        end_time_am.setTag(1);
                    } else {
                        endDisplayHour = endHour;
                    }
                } else {
                    start_am = getString(R.string.am);
                    end_time_am.setTag(0);
                    endDisplayHour = 12;
                }
            } else {
                if (endHour != 0) {
                    if (endHour >= 12) {
                        endDisplayHour = (endHour > 12) ? endHour - 12 : endHour;
                        end_am = getString(R.string.pm);
                        end_time_am.setTag(1);
                    } else {
                        endDisplayHour = endHour;
                    }
                } else {
                    start_am = getString(R.string.am);
                    end_time_am.setTag(0);
                    endDisplayHour = 12;
                }
            }

            // The raw 24-hour values, not the display hours, go into the tag. For example, 11:00
            // gives 39600 seconds.
            long startSec = ((startHour * 60) * 60) + (startMin * 60);
            long endSec = ((endHour * 60) * 60) + (endMin * 60);

            start_time.setText(String.format("%d:%02d", startDisplayHour, startMin));
            start_time.setTag(startSec);
            start_time_am.setText(start_am);

            end_time.setText(String.format("%d:%02d", endDisplayHour, endMin));
            end_time.setTag(endSec);
            end_time_am.setText(end_am);

            // New schedules start as everyday, with the end day set to today. DAY_OF_WEEK runs
            // 1..7, so subtracting one gives the end_day position.
            start_day.setSelection(0);
            end_day.setSelection(today - 1);
        }

        start_time.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int hour = 0;
                int minute = 0;

                // With no stored time, the picker opens at the current time in the device's time
                // zone. Otherwise it opens at the time already chosen.
                if (start_time.getTag() == null) {
                    Calendar calendar = new GregorianCalendar(TimeZone.getTimeZone(deviceData.getTimeZoneID()));
                    long timeInSec = Utils.getTimeInSec();
                    calendar.setTimeInMillis(timeInSec * 1000);

                    hour = calendar.get(calendar.HOUR_OF_DAY);
                    minute = calendar.get(calendar.MINUTE);
                } else {
                    long time = (long) start_time.getTag();
                    hour = (int) (time / 3600);
                    time %= 3600;
                    minute = (int) (time / 60);
                }

                mTimeDialog = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int i, int i1) {
                        // A cancelled picker must not overwrite the fields. The cancel listener
                        // sets this flag, and it is cleared again just before each show.
                        if (mTimeSetCanceled) {
                            return;
                        }
                        if (i1 == 60) {
                            i1 = 0;
                        }

                        // Stores 24-hour seconds. For example, 13:05 gives 47100, shown as 1:05
                        // PM.
                        long time = (long) (i * 3600) + (i1 * 60);
                        String am = getString(R.string.am);

                        if (i == 0) {
                            i = 12;
                            am = getString(R.string.am);
                            start_time_am.setTag(0);
                        } else if (i >= 12) {
                            if (i > 12) {
                                i -= 12;
                            }
                            am = getString(R.string.pm);
                            start_time_am.setTag(1);
                        }

                        start_time.setText(String.format("%d:%02d", i, i1));
                        start_time.setTag(time);
                        start_time_am.setText(am);

                    }
                }, hour, minute, false);
                mTimeDialog.setTitle(getString(R.string.select_start_time));
                mTimeDialog.setOnCancelListener(new Dialog.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        mTimeSetCanceled = true;
                    }
                });

                // Reset on every open, so a cancel from an earlier picker does not block this one.
                mTimeSetCanceled = false;
                if (!getActivity().isFinishing())
                    mTimeDialog.show();
            }
        });

        end_time.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int hour = 0;
                int minute = 0;

                if (end_time.getTag() == null) {
                    Calendar calendar = new GregorianCalendar(TimeZone.getTimeZone(deviceData.getTimeZoneID()));
                    long timeInSec = Utils.getTimeInSec();
                    calendar.setTimeInMillis(timeInSec * 1000);

                    hour = calendar.get(calendar.HOUR_OF_DAY);
                    minute = calendar.get(calendar.MINUTE);
                    // The end picker defaults one minute after now, so its first suggestion lies
                    // after a start set to the current minute.
                    minute += 1;
                } else {
                    long time = (long) end_time.getTag();
                    hour = (int) (time / 3600);
                    time %= 3600;
                    minute = (int) (time / 60);
                }

                mTimeDialog = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int i, int i1) {
                        if (mTimeSetCanceled) {
                            return;
                        }
                        if (i1 == 60) {
                            i1 = 0;
                        }

                        long time = (long) (i * 3600) + (i1 * 60);
                        // A missing start time counts as midnight (0) for the checks below.
                        long startTime = (start_time.getTag() == null) ? 0 : (long) start_time.getTag();

                        // Everyday schedules must start and end on the same day. So an end of 0:00
                        // and an end not later than the start are both rejected before the end
                        // time is stored.
                        if (start_day.getSelectedItemPosition() == 0) {
                            if ((i == 0) && (i1 == 0)) {
                                AlertDialog.Builder bld = new AlertDialog.Builder(getActivity()).setTitle(getString(R.string.error_invalid_timeset_title))
                                        .setMessage(getString(R.string.error_everyday_end_time_error)).setPositiveButton(R.string.ok,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                if (mTimeErrorDialog != null) {
                                                    // OK reopens the end-time picker so the user can
                                                    // choose again, then closes this error. The null
                                                    // check keeps a second tap from reopening the picker
                                                    // twice.
                                                    end_time.performClick();
                                                    mTimeErrorDialog.dismiss();
                                                    mTimeErrorDialog = null;
                                                }
                                            }
                                        }).setIcon(android.R.drawable.ic_dialog_alert).setCancelable(false);

                                mTimeErrorDialog = bld.create();
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (!getActivity().isFinishing())
                                            mTimeErrorDialog.show();
                                    }
                                });

                                // Returning here leaves the previous end time and its tag
                                // unchanged.
                                return;
                            }

                            if (startTime >= time) {
                                AlertDialog.Builder bld = new AlertDialog.Builder(getActivity()).setCancelable(false);
                                LayoutInflater inflater = LayoutInflater.from(getActivity());
                                View errorDialog = inflater.inflate(R.layout.error_dialog_layout, null);

                                TextView title = (TextView) errorDialog.findViewById(R.id.title);
                                TextView message = (TextView) errorDialog.findViewById(R.id.message);
                                Button btnNagetive = (Button) errorDialog.findViewById(R.id.btn1);
                                Button btnPositive = (Button) errorDialog.findViewById(R.id.btn2);

                                title.setBackgroundColor(Color.parseColor("#db0000"));
                                btnPositive.setBackgroundResource(R.drawable.round_side_red_button);

                                title.setText(getString(R.string.error_invalid_timeset_title));
                                message.setText(getString(R.string.error_end_time_must_be_later_than_start));

                                bld.setView(errorDialog);
                                mTimeErrorDialog = bld.create();

                                if (btnNagetive.getVisibility() == View.VISIBLE) {
                                    btnNagetive.setVisibility(View.GONE);
                                }
                                if (btnPositive.getVisibility() != View.VISIBLE) {
                                    btnPositive.setVisibility(View.VISIBLE);
                                }
                                btnPositive.setText(getString(R.string.ok));
                                btnPositive.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if (mTimeErrorDialog != null) {
                                            end_time.performClick();
                                            mTimeErrorDialog.dismiss();
                                            mTimeErrorDialog = null;
                                        }
                                    }
                                });

                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (!getActivity().isFinishing())
                                            mTimeErrorDialog.show();
                                    }
                                });
                                return;
                            }
                        } else {
                            // start_day position p and end_day position p-1 mean the same weekday.
                            // An identical time on the same weekday would start and end at once.
                            if ((startTime == time) && (start_day.getSelectedItemPosition() == end_day.getSelectedItemPosition() + 1)) {
                                AlertDialog.Builder bld = new AlertDialog.Builder(getActivity()).setCancelable(false);
                                LayoutInflater inflater = LayoutInflater.from(getActivity());
                                View errorDialog = inflater.inflate(R.layout.error_dialog_layout, null);

                                TextView title = (TextView) errorDialog.findViewById(R.id.title);
                                TextView message = (TextView) errorDialog.findViewById(R.id.message);
                                Button btnNagetive = (Button) errorDialog.findViewById(R.id.btn1);
                                Button btnPositive = (Button) errorDialog.findViewById(R.id.btn2);

                                title.setBackgroundColor(Color.parseColor("#db0000"));
                                btnPositive.setBackgroundResource(R.drawable.round_side_red_button);

                                title.setText(getString(R.string.error_invalid_timeset_title));
                                message.setText(getString(R.string.error_start_end_time_same_message));

                                bld.setView(errorDialog);
                                mTimeErrorDialog = bld.create();

                                if (btnNagetive.getVisibility() == View.VISIBLE) {
                                    btnNagetive.setVisibility(View.GONE);
                                }
                                if (btnPositive.getVisibility() != View.VISIBLE) {
                                    btnPositive.setVisibility(View.VISIBLE);
                                }
                                btnPositive.setText(getString(R.string.ok));
                                btnPositive.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if (mTimeErrorDialog != null) {
                                            end_time.performClick();
                                            mTimeErrorDialog.dismiss();
                                            mTimeErrorDialog = null;
                                        }
                                    }
                                });

                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (!getActivity().isFinishing())
                                            mTimeErrorDialog.show();
                                    }
                                });
                                return;
                            }
                        }

                        String am = getString(R.string.am);

                        if (i == 0) {
                            i = 12;
                            am = getString(R.string.am);
                            end_time_am.setTag(0);
                        } else if (i >= 12) {
                            if (i > 12) {
                                i -= 12;
                            }
                            am = getString(R.string.pm);
                            end_time_am.setTag(1);
                        }

                        end_time.setText(String.format("%d:%02d", i, i1));
                        end_time.setTag(time);
                        end_time_am.setText(am);
                    }
                }, hour, minute, false);
                mTimeDialog.setTitle(getString(R.string.select_end_time));
                mTimeDialog.setOnCancelListener(new Dialog.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        mTimeSetCanceled = true;
                    }
                });

                mTimeSetCanceled = false;
                if (!getActivity().isFinishing())
                    mTimeDialog.show();
            }
        });

        // Keeps the end action the opposite of the start action: 0 maps to 1 and 1 maps to 0.
        // Other positions leave the end action unchanged.
        start_action.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                if (i == 0) {
                    end_action.setSelection(1);
                } else if (i == 1) {
                    end_action.setSelection(0);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        cancel_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                // Closing the editor returns to the schedule list for the same switch.
                if (mScheduleDialog != null) {
                    mScheduleDialog.dismiss();
                    mScheduleDialog = null;
                    showScheduleListDialog(deviceData, currentIndex);
                }
                mDialogVisible = false;
			}
		});

        add_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // DbMgr is fetched lazily on the first save.
                if (mDbMgr == null)
                    mDbMgr = DbMgr.getInstance(getActivity());

                // Checks run in order (times, then name, then duplicate name, then time rules),
                // and the first failure stops the save. The dialog stays open so the user can
                // correct the entry.
                if ((start_time.getTag() == null) || (end_time.getTag() == null)) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showErrorDialog(getString(R.string.error), getString(R.string.error_no_time_set),
                                    false, false, true);
                        }
                    });

                    return;
                }

                if(TextUtils.isEmpty(name_edittext.getText().toString())) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showErrorDialog(getString(R.string.error), getString(R.string.error_no_name_text),
                                    false, false, true);
                        }
                    });

                    return;
                }

                // Duplicate names are rejected only when adding. An edited schedule may keep its
                // own name.
                if (mDbMgr.isScheduleExist(mUserData.getId(), deviceData.getId(), name_edittext.getText().toString(), currentIndex)
                        && (currentSchedule == null)) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showErrorDialog(getString(R.string.error), getString(R.string.error_schedule_name_exist),
                                    false, false, true);
                        }
                    });

                    return;
                }

                long startTime = (long) start_time.getTag();
                long endTime = (long) end_time.getTag();
                int day1 = start_day.getSelectedItemPosition();
                // Everyday stores 0 for both days. Otherwise the end position is shifted back to a
                // 1..7 day value.
                int day2 = (day1 == 0) ? 0 : end_day.getSelectedItemPosition() + 1;
                int repeatValue = repeat.isChecked() ? 1 : 0;
                int firstAction = start_action.getSelectedItemPosition();
                int secondAction = end_action.getSelectedItemPosition();
                String scheduleName = name_edittext.getText().toString();
                long createdTime = Utils.getTimeInSec() * 1000;
                int switchIndex = currentIndex;

                // An everyday schedule needs an end strictly after its start. A specific-day
                // schedule may end before its start on a later day, but not at the same time on
                // the same day.
                if ((day1 == 0) && ((endTime < startTime) || (endTime == startTime))) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showErrorDialog(getString(R.string.error), getString(R.string.error_start_time_must_be_earlier_than_end),
                                    false, false, true);
                        }
                    });

                    return;
                } else if ((day1 == day2) && (startTime == endTime)) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showErrorDialog(getString(R.string.error), getString(R.string.error_start_end_time_same_message),
                                    false, false, true);
                        }
                    });

                    return;
                }

                if (currentSchedule == null) {
                    final ArrayList<ScheduleData> newSchedule = new ArrayList<ScheduleData>();
                    final ScheduleData schedule = new ScheduleData();

                    schedule.setDeviceId(deviceData.getId());
                    schedule.setName(scheduleName);
                    schedule.setActivated(true);
                    schedule.setCreatedTime(createdTime);
                    schedule.setSwitchIndex(switchIndex);

                    // The same day-wrap rule as when loading. A time outside one day moves the day
                    // back or forward, and the week wraps between day 1 and day 7.
                    if (startTime < 0) {
                        startTime = (24 * 60 * 60) - startTime;
                        if (day1 != 0) {
                            if (day1 == 1) {
                                day1 = 7;
                            } else {
                                --day1;
                            }
                        }
                    } else if (startTime >= (24 * 60 * 60)) {
                        startTime = startTime - (24 * 60 * 60);
                        if (day1 != 0) {
                            if (day1 == 7) {
                                day1 = 1;
                            } else {
                                ++day1;
                            }
                        }
                    }

                    if (endTime < 0) {
                        endTime = (24 * 60 * 60) - endTime;
                        if (day2 != 0) {
                            if (day2 == 1) {
                                day2 = 7;
                            } else {
                                --day2;
                            }
                        }
                    } else if (endTime >= (24 * 60 * 60)) {
                        endTime = endTime - (24 * 60 * 60);
                        if (day2 != 0) {
                            if (day2 == 7) {
                                day2 = 1;
                            } else {
                                ++day2;
                            }
                        }
                    }

                    ScheduleTimeData startTimeData = new ScheduleTimeData();
                    startTimeData.setTime(startTime);
                    startTimeData.setDay(day1);
                    startTimeData.setCommand(firstAction);
                    startTimeData.setRepeat(repeatValue);

                    ScheduleTimeData endTimeData = new ScheduleTimeData();
                    endTimeData.setTime(endTime);
                    endTimeData.setDay(day2);
                    endTimeData.setCommand(secondAction);
                    endTimeData.setRepeat(repeatValue);

                    schedule.setStartTimeData(startTimeData);
                    schedule.setEndTimeData(endTimeData);

                    // Derived values are computed only after both time entries are attached.
                    schedule.calculateTimeBetweenStartAndEnd();

                    newSchedule.add(schedule);

                    // Checks the new schedule against every existing one in both directions, and
                    // stops at the first conflict. Existing entries without start data are
                    // compared through their end entry only.
                    int i = 0;
                    boolean conflict = false;
                    while (i < scheduleList.size()) {
                        ScheduleData existingData = scheduleList.get(i);

                        int j = 0;
                        while (j < newSchedule.size()) {
                            ScheduleData newData = newSchedule.get(j);
                            if (existingData.getStartTimeData() != null) {
                                if (existingData.isScheduleConflict(schedule)) {
                                    conflict = true;
                                    break;
                                }

                                if (newData.isScheduleConflict(existingData)) {
                                    conflict = true;
                                    break;
                                }
                            } else {
                                if (newData.isScheduleConflict(existingData.getEndTimeData())) {
                                    conflict = true;
                                    break;
                                }
                            }

                            ++j;
                        }

                        if (conflict) {
                            break;
                        }

                        ++i;
                    }

                    if (conflict) {
                        // Show error dialog
                        AlertDialog.Builder bld = new AlertDialog.Builder(getActivity()).setCancelable(false);
                        LayoutInflater inflater = LayoutInflater.from(getActivity());
                        View errorDialog = inflater.inflate(R.layout.error_dialog_layout, null);

                        TextView title = (TextView) errorDialog.findViewById(R.id.title);
                        TextView message = (TextView) errorDialog.findViewById(R.id.message);
                        Button btnNagetive = (Button) errorDialog.findViewById(R.id.btn1);
                        Button btnPositive = (Button) errorDialog.findViewById(R.id.btn2);

                        title.setText(getString(R.string.error_schedule_conflict_title));
                        message.setText(getString(R.string.error_schedule_conflict_message));

                        bld.setView(errorDialog);
                        final AlertDialog dialog = bld.create();

                        if (btnNagetive.getVisibility() == View.VISIBLE) {
                            btnNagetive.setVisibility(View.GONE);
                        }
                        if (btnPositive.getVisibility() != View.VISIBLE) {
                            btnPositive.setVisibility(View.VISIBLE);
                        }
                        btnPositive.setText(getString(R.string.ok));
                        btnPositive.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        });

                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!getActivity().isFinishing())
                                    dialog.show();
                            }
                        });

                    } else {
                        if (SmartSwitchApplication.LOG)
                            Utils.printLog(4096, "SmartSwitch", "schedule activated: " + schedule.isActivated());

                        // setActivated(true) above makes this always run for a new schedule. The
                        // expire time is computed in the device's time zone.
                        if (schedule.isActivated()) {
                            schedule.calculateExpireTime(deviceData.getTimeZoneID());
                        }

                        // The schedule is stored locally before it is sent, and the dialog closes
                        // before the list is requested again.
                        mDbMgr.addSchedule(mUserData.getId(), deviceData.getId(), schedule);

                        if (mScheduleDialog != null) {
                            mScheduleDialog.dismiss();
                            mScheduleDialog = null;
                        }

                        mDialogVisible = false;

                        // The send code depends only on repeat: 2 for repeating, 1 for one-time.
                        if (repeatValue != 0) {
                            sendScheduleData(deviceData, ScheduleTimeData.SCHEDULE_ADD_REPEAT, schedule);
                        } else {
                            sendScheduleData(deviceData, ScheduleTimeData.SCHEDULE_ADD_ONE_TIME, schedule);
                        }

                        requestScheduleList(deviceData, switchIndex);
                    }
                } else {
                    // The copy keeps the old values, because currentSchedule is changed in place
                    // below. The copy is what identifies the entries to remove from the device.
                    ScheduleData cloned = currentSchedule.cloneData();
                    final ArrayList<ScheduleData> newSchedule = new ArrayList<ScheduleData>();

                    if (startTime < 0) {
                        startTime = (24 * 60 * 60) - startTime;
                        if (day1 != 0) {
                            if (day1 == 1) {
                                day1 = 7;
                            } else {
                                --day1;
                            }
                        }
                    } else if (startTime >= (24 * 60 * 60)) {
                        startTime = startTime - (24 * 60 * 60);
                        if (day1 != 0) {
                            if (day1 == 7) {
                                day1 = 1;
                            } else {
                                ++day1;
                            }
                        }
                    }

                    if (endTime < 0) {
                        endTime = (24 * 60 * 60) - endTime;
                        if (day2 != 0) {
                            if (day2 == 1) {
                                day2 = 7;
                            } else {
                                --day2;
                            }
                        }
                    } else if (endTime >= (24 * 60 * 60)) {
                        endTime = endTime - (24 * 60 * 60);
                        if (day2 != 0) {
                            if (day2 == 7) {
                                day2 = 1;
                            } else {
                                ++day2;
                            }
                        }
                    }

                    currentSchedule.setName(scheduleName);
                    currentSchedule.setActivated(true);
                    currentSchedule.setCreatedTime(createdTime);
                    currentSchedule.getStartTimeData().setTime(startTime);
                    currentSchedule.getStartTimeData().setDay(day1);
                    currentSchedule.getStartTimeData().setCommand(firstAction);
                    currentSchedule.getStartTimeData().setRepeat(repeatValue);
                    currentSchedule.getEndTimeData().setTime(endTime);
                    currentSchedule.getEndTimeData().setDay(day2);
                    currentSchedule.getEndTimeData().setCommand(secondAction);
                    currentSchedule.getEndTimeData().setRepeat(repeatValue);

                    newSchedule.add(currentSchedule);

                    int i = 0;
                    boolean conflict = false;
                    while (i < scheduleList.size()) {
                        ScheduleData existingData = scheduleList.get(i);

                        int j = 0;
                        while (j < newSchedule.size()) {
                            ScheduleData newData = newSchedule.get(j);
                            // The schedule being edited is skipped so it does not conflict with
                            // its own earlier version.
                            if (existingData.getId() == currentSchedule.getId()) {
                                ++j;
                                continue;
                            }

                            if (existingData.getStartTimeData() != null) {
                                if (existingData.isScheduleConflict(currentSchedule)) {
                                    conflict = true;
                                    break;
                                }

                                if (newData.isScheduleConflict(existingData)) {
                                    conflict = true;
                                    break;
                                }
                            } else {
                                if (newData.isScheduleConflict(existingData.getEndTimeData())) {
                                    conflict = true;
                                    break;
                                }
                            }

                            ++j;
                        }

                        if (conflict) {
                            break;
                        }

                        ++i;
                    }

                    // On a conflict, currentSchedule keeps the new values already written above,
                    // but nothing is stored or sent.
                    if (conflict) {
                        // Show error dialog
                        AlertDialog.Builder bld = new AlertDialog.Builder(getActivity()).setCancelable(false);
                        LayoutInflater inflater = LayoutInflater.from(getActivity());
                        View errorDialog = inflater.inflate(R.layout.error_dialog_layout, null);

                        TextView title = (TextView) errorDialog.findViewById(R.id.title);
                        TextView message = (TextView) errorDialog.findViewById(R.id.message);
                        Button btnNagetive = (Button) errorDialog.findViewById(R.id.btn1);
                        Button btnPositive = (Button) errorDialog.findViewById(R.id.btn2);

                        title.setText(getString(R.string.error_schedule_conflict_title));
                        message.setText(getString(R.string.error_schedule_conflict_message));

                        bld.setView(errorDialog);
                        final AlertDialog dialog = bld.create();

                        if (btnNagetive.getVisibility() == View.VISIBLE) {
                            btnNagetive.setVisibility(View.GONE);
                        }
                        if (btnPositive.getVisibility() != View.VISIBLE) {
                            btnPositive.setVisibility(View.VISIBLE);
                        }
                        btnPositive.setText(getString(R.string.ok));
                        btnPositive.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        });

                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!getActivity().isFinishing())
                                    dialog.show();
                            }
                        });
                    } else {
                        if (!currentSchedule.isActivated()) {
                            currentSchedule.setActivated(true);
                        }
                        // Always reactivated and re-timed, because an edit restarts the schedule.
                        currentSchedule.calculateExpireTime(deviceData.getTimeZoneID());

                        if (mScheduleDialog != null) {
                            mScheduleDialog.dismiss();
                            mScheduleDialog = null;
                        }

                        mDialogVisible = false;

                        // The old copy is marked inactive before it is handed to the removal and
                        // the filter.
                        if (cloned.isActivated()) {
                            cloned.setActivated(false);
                        }

                        mDbMgr.updateSchedule(mUserData.getId(), currentSchedule);

                        ArrayList<ScheduleTimeData> scheduleTimeList = deviceData.getScheduleTimeList();
                        ScheduleTimeData startTimeData = cloned.getStartTimeData();
                        ScheduleTimeData endTimeData = cloned.getEndTimeData();
                        int startUniqueNumber = 0;
                        int endUniqueNumber = 0;

                        if (scheduleTimeList != null) {
                            // Walks backwards so that removing an item does not shift entries not
                            // yet visited. The device's unique numbers for the old start and end
                            // entries are taken from the matches. They stay 0 when there is no
                            // match.
                            for (int listCount = scheduleTimeList.size() - 1; listCount >=0; --listCount) {
                                ScheduleTimeData listData = scheduleTimeList.get(listCount);
                                if ((listData.getTime() == startTimeData.getTime()) &&
                                        (listData.getDay() == startTimeData.getDay()) &&
                                        (listData.getSwitchIndex() == startTimeData.getSwitchIndex())) {
                                    scheduleTimeList.remove(listCount);
                                    startUniqueNumber = listData.getUniqueNumber();
                                } else if ((listData.getTime() == endTimeData.getTime()) &&
                                        (listData.getDay() == endTimeData.getDay()) &&
                                        (listData.getSwitchIndex() == endTimeData.getSwitchIndex())) {
                                    scheduleTimeList.remove(listCount);
                                    endUniqueNumber = listData.getUniqueNumber();
                                }
                            }
                        }

                        cloned.getStartTimeData().setUniqueNumber(startUniqueNumber);
                        cloned.getEndTimeData().setUniqueNumber(endUniqueNumber);

                        if (cloned.getStartTimeData().isRepeat() == 0) {
                            // The removal code follows the old schedule's repeat flag: 17 for
                            // one-time, 18 for repeating. A fresh copy is sent so the filter keeps
                            // its own instance.
                            sendRemoveScheduleData(deviceData, ScheduleTimeData.SCHEDULE_REMOVE_ONE_TIME, cloned.cloneData());
                        } else {
                            sendRemoveScheduleData(deviceData, ScheduleTimeData.SCHEDULE_REMOVE_REPEAT, cloned.cloneData());
                        }

                        deviceData.addScheduleToFilter(cloned);

                        // The new entries are sent without the old unique numbers.
                        currentSchedule.getStartTimeData().setUniqueNumber(0);
                        currentSchedule.getEndTimeData().setUniqueNumber(0);

                        if (repeatValue != 0) {
                            sendScheduleData(deviceData, ScheduleTimeData.SCHEDULE_ADD_REPEAT, currentSchedule);
                        } else {
                            sendScheduleData(deviceData, ScheduleTimeData.SCHEDULE_ADD_ONE_TIME, currentSchedule);
                        }

                        // Set before the list request, so the reply can tell this schedule apart
                        // from the others.
                        mSkipUpdateScheduleId = currentSchedule.getId();
                        requestScheduleList(deviceData, switchIndex);
                    }
                }
            }
        });

        mScheduleDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
            }
        });

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // mDialogVisible guards against a second show of the same dialog. It is cleared
                // wherever the dialog is dismissed in code.
                if (!getActivity().isFinishing() && !mDialogVisible) {
                    mScheduleDialog.show();
                    mDialogVisible = true;
                }
            }
        });
    }

  /**
   * Shows the motion sensor's action list in a non-cancelable dialog; picking a row or Add opens
   * the single-action dialog, with a null action meaning a new one.
   */
  private void showSensorActionListDialog(final DeviceData deviceData,
      final ArrayList<DeviceData> deviceList, final ArrayList<SensorActionData> actionList) {

    // Only one list dialog at a time; a second call while it is visible does nothing.
    if (mMotionSensorActionListDialog != null && mMotionSensorActionListDialog.isShowing()) {
      return;
    }

    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    View view = getActivity().getLayoutInflater().inflate(R.layout.device_list_dialog_layout, null);
    TextView titleText = (TextView) view.findViewById(R.id.title);
    TextView emptyText = (TextView) view.findViewById(R.id.empty_view);

    Button addBtn = (Button) view.findViewById(R.id.add_btn);
    Button quickBtn = (Button) view.findViewById(R.id.quick_run_btn);
    Button closeBtn = (Button) view.findViewById(R.id.close_btn);
    final ListView actionListView = (ListView) view.findViewById(R.id.schedule_list);

    SensorActionAdapter customActionAdapter = new SensorActionAdapter(getActivity(),
        R.layout.device_sensor_list_item, actionList, deviceList);
    builder.setView(view);
    // Back and outside taps cannot dismiss it, so the buttons and row clicks are the only exits,
    // and each clears the field.
    builder.setCancelable(false);

    mMotionSensorActionListDialog = builder.create();

    titleText.setText(getString(R.string.sensor_action));
    emptyText.setText(getString(R.string.sensor_no_action));

    if (mDbMgr == null) {
      mDbMgr = DbMgr.getInstance(getActivity());
    }

    actionListView.setAdapter(customActionAdapter);
    actionListView.setEmptyView(emptyText);
    actionListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long arg3) {

          SensorActionData actionData = (SensorActionData) actionListView.getItemAtPosition(position);

          // The editor opens before this dialog is dismissed and the field is nulled, so the next
          // list dialog can be created.
          showSensorActionDialog(deviceData, deviceList, actionData, actionList);
          mMotionSensorActionListDialog.dismiss();
          mMotionSensorActionListDialog = null;
      }
    });

    if (addBtn != null) {
      addBtn.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View v) {

          showSensorActionDialog(deviceData, deviceList, null, actionList);
          mMotionSensorActionListDialog.dismiss();
          mMotionSensorActionListDialog = null;
        }
      });
    }

    if (quickBtn != null) {

      // INVISIBLE rather than GONE keeps the button's space in the layout.
      quickBtn.setVisibility(View.INVISIBLE);
    }

    if (closeBtn != null) {

      closeBtn.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View v) {

          mMotionSensorActionListDialog.dismiss();
          mMotionSensorActionListDialog = null;
        }
      });
    }

    // Showing is posted to the UI thread and skipped when the activity is finishing, since showing
    // a dialog on a finishing activity can throw.
    getActivity().runOnUiThread(new Runnable() {

        @Override
        public void run() {

          if (!getActivity().isFinishing()) {

            // A close or row click that ran before this posted task leaves the field null, so
            // nothing is shown.
            if (mMotionSensorActionListDialog != null && !mMotionSensorActionListDialog.isShowing()) {

              mMotionSensorActionListDialog.show();
            }
          }
        }
    });
  }

    private void showSensorActionDialog(final DeviceData deviceData, final ArrayList<DeviceData> deviceList, final SensorActionData actionData, final ArrayList<SensorActionData> actionDataList) {
        // Only one action dialog may be open at a time. A second call while it is showing does
        // nothing. The field is set back to null when the add or cancel button closes the dialog.
        if (mMotionSensorActionDialog != null && mMotionSensorActionDialog.isShowing())
            return;

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.sensor_action_dialog_layout, null);

        final View deviceNameSpinnerLayout = dialogView.findViewById(R.id.device_name_spinner_layout);
        final TextView priorWaitText = (TextView) dialogView.findViewById(R.id.prior_wait_text);
        final TextView afterWaitText = (TextView) dialogView.findViewById(R.id.after_wait_text);
        final DeviceNameSpinnerAdapter deviceNameAdapter = new DeviceNameSpinnerAdapter(getActivity(), R.layout.profile_spinner_item, deviceList);
        final View deviceNameTextLayout = dialogView.findViewById(R.id.device_name_text_layout);
        TextView title = (TextView) dialogView.findViewById(R.id.title);
        TextView addBtn = (TextView) dialogView.findViewById(R.id.add_btn);
        TextView cancelBtn = (TextView) dialogView.findViewById(R.id.cancel_btn);
        Spinner triggerSpinner = (Spinner)dialogView.findViewById(R.id.sensor_trigger_spinner);
        String[] triggers = getResources().getStringArray(R.array.pir_trigger_title);
        ActionSpinnerAdapter triggerAdapter = new ActionSpinnerAdapter(getActivity(), R.layout.action_spinner_item, triggers);

        Spinner spinner = (Spinner)deviceNameSpinnerLayout.findViewById(R.id.device_name_spinner);

        title.setText(getString(R.string.action));

        builder.setView(dialogView);
        // Back and outside taps cannot close the dialog, so the add and cancel buttons are the
        // only exits. Both of them clear mMotionSensorActionDialog and reopen the action list
        // dialog.
        builder.setCancelable(false);
        mMotionSensorActionDialog = builder.create();

        // This stays null when adding a new action. In edit mode it holds the target device looked
        // up by its hashed MAC.
        DeviceData device = null;
        // A null actionData means a new action, so the user picks the target device from a
        // spinner. Otherwise an existing action is edited, and its target is shown as fixed text.
        if (actionData == null) {
            deviceNameSpinnerLayout.setVisibility(View.VISIBLE);
            deviceNameTextLayout.setVisibility(View.GONE);
            triggerSpinner.setAdapter(triggerAdapter);
            spinner.setAdapter(deviceNameAdapter);

            // Each time a device is selected, the action area is rebuilt to match that device's
            // type. This also runs for the first selection made by setSelection(0) in the layout
            // listener below.
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    String[] actions = getResources().getStringArray(R.array.action_array);
                    DeviceData data = (DeviceData) deviceNameAdapter.getItem(position);

                    LinearLayout singleAction = (LinearLayout) dialogView.findViewById(R.id.single_switch_action);
                    LinearLayout multiAction = (LinearLayout) dialogView.findViewById(R.id.multi_switch_action);

                    if (data.getDeviceType().equals("Pid00")) {
                        singleAction.setVisibility(View.VISIBLE);
                        multiAction.setVisibility(View.GONE);

                        Spinner priorSpinner = (Spinner) dialogView.findViewById(R.id.prior_action_spinner);
                        Spinner afterSpinner = (Spinner) dialogView.findViewById(R.id.after_action_spinner);
                        ActionSpinnerAdapter adapter0 = new ActionSpinnerAdapter(getActivity(), R.layout.action_spinner_item, actions);
                        ActionSpinnerAdapter adapter1 = new ActionSpinnerAdapter(getActivity(), R.layout.action_spinner_item, actions);

                        priorSpinner.setAdapter(adapter0);
                        afterSpinner.setAdapter(adapter1);

                    } else if (data.getDeviceType().equals("Pid01") || data.getDeviceType().equals("Pid03")) {
                        singleAction.setVisibility(View.GONE);
                        multiAction.setVisibility(View.VISIBLE);

                        // There is no increment because removeViewAt shrinks the child count. The
                        // first two children stay and every switch row added earlier is removed,
                        // so selecting a device again does not stack more rows.
                        for (int i = 2; i < multiAction.getChildCount(); ) {
                            multiAction.removeViewAt(i);
                        }

                        int switchCount = data.getSwitchCount();
                        String[] names = getResources().getStringArray(R.array.switch_floor);
                        for (int i = 0; i < switchCount; ++i) {
                            final View layout = inflater.inflate(R.layout.multi_switch_action_item, null);
                            // The tag is the row's bit position, counted in reverse. With
                            // switchCount 3, the rows for names[0], names[1] and names[2] get tags
                            // 2, 1 and 0. Both packing in the add button and unpacking in the
                            // layout listener read this tag.
                            layout.setTag(switchCount - 1 - i);
                            TextView title = (TextView) layout.findViewById(R.id.title);
                            title.setText(names[i]);

                            final CheckBox check = (CheckBox) layout.findViewById(R.id.enabled_check_box);
                            check.setChecked(true);

                            final Spinner priorSpinner = (Spinner) layout.findViewById(R.id.prior_action_spinner);
                            final Spinner afterSpinner = (Spinner) layout.findViewById(R.id.after_action_spinner);
                            ActionSpinnerAdapter adapter0 = new ActionSpinnerAdapter(getActivity(), R.layout.action_spinner_item, actions);
                            ActionSpinnerAdapter adapter1 = new ActionSpinnerAdapter(getActivity(), R.layout.action_spinner_item, actions);

                            priorSpinner.setAdapter(adapter0);
                            afterSpinner.setAdapter(adapter1);

                            check.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    // The colour is set on the value_text inside each spinner's
                                    // currently selected view. Unchecking greys both values and
                                    // disables the spinners. Checking colours "Off" red and "On"
                                    // green, and any other text keeps its colour.
                                    TextView textView0 = (TextView)priorSpinner.getSelectedView().findViewById(R.id.value_text);
                                    TextView textView1 = (TextView)afterSpinner.getSelectedView().findViewById(R.id.value_text);

                                    boolean checked = ((CheckBox) v).isChecked();
                                    if (checked) {
                                        priorSpinner.setEnabled(true);
                                        afterSpinner.setEnabled(true);

                                        if (textView0.getText().toString().equals("Off"))
                                            textView0.setTextColor(Color.RED);
                                        else if (textView0.getText().toString().equals("On"))
                                            textView0.setTextColor(Color.GREEN);


                                        if (textView1.getText().toString().equals("Off"))
                                            textView1.setTextColor(Color.RED);
                                        else if (textView1.getText().toString().equals("On"))
                                            textView1.setTextColor(Color.GREEN);


                                    } else {
                                        priorSpinner.setEnabled(false);
                                        afterSpinner.setEnabled(false);
                                        textView0.setTextColor(Color.parseColor("#40d9d9d9"));
                                        textView1.setTextColor(Color.parseColor("#40d9d9d9"));
                                    }

                                }
                            });

                            multiAction.addView(layout);
                        }
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        } else {
            deviceNameSpinnerLayout.setVisibility(View.GONE);
            deviceNameTextLayout.setVisibility(View.VISIBLE);
            // In edit mode, if the target device is no longer in the database, the method returns
            // before any dialog is shown.
            device = mDbMgr.getDevice(actionData.getTargetHashedMac());
            if (device == null)
                return;

            LinearLayout singleAction = (LinearLayout) dialogView.findViewById(R.id.single_switch_action);
            LinearLayout multiAction = (LinearLayout) dialogView.findViewById(R.id.multi_switch_action);
            TextView name = (TextView) deviceNameTextLayout.findViewById(R.id.device_name_text);
            Spinner actionTriggerSpinner = (Spinner) dialogView.findViewById(R.id.sensor_trigger_spinner);
            String[] pirTriggerActionNames = getResources().getStringArray(R.array.pir_trigger_title);
            ActionSpinnerAdapter actionTriggerSpinnerAdapter = new ActionSpinnerAdapter(getActivity(), R.layout.action_spinner_item, pirTriggerActionNames);

            name.setText(device.getDeviceName());
            actionTriggerSpinner.setAdapter(actionTriggerSpinnerAdapter);

            if (device.getDeviceType().equals("Pid00")) {
                singleAction.setVisibility(View.VISIBLE);
                multiAction.setVisibility(View.GONE);
            } else if (device.getDeviceType().equals("Pid03") || device.getDeviceType().equals("Pid01")) {
                singleAction.setVisibility(View.GONE);
                multiAction.setVisibility(View.VISIBLE);

                // This is the same clear-down as in the add path: the first two children are kept
                // and older switch rows are removed.
                for (int i = 2; i < multiAction.getChildCount(); ) {
                    multiAction.removeViewAt(i);
                }

                int switchCount = device.getSwitchCount();
                String[] names = getResources().getStringArray(R.array.switch_floor);
                String[] actions = getResources().getStringArray(R.array.action_array);
                for (int i = 0; i < switchCount; ++i) {
                    final View layout = inflater.inflate(R.layout.multi_switch_action_item, null);
                    final CheckBox check = (CheckBox) layout.findViewById(R.id.enabled_check_box);
                    TextView switchTitle = (TextView) layout.findViewById(R.id.title);
                    final Spinner priorSpinner = (Spinner) layout.findViewById(R.id.prior_action_spinner);
                    final Spinner afterSpinner = (Spinner) layout.findViewById(R.id.after_action_spinner);
                    ActionSpinnerAdapter adapter0 = new ActionSpinnerAdapter(getActivity(), R.layout.action_spinner_item, actions);
                    ActionSpinnerAdapter adapter1 = new ActionSpinnerAdapter(getActivity(), R.layout.action_spinner_item, actions);
                    priorSpinner.setAdapter(adapter0);
                    afterSpinner.setAdapter(adapter1);

                    // The tag uses the same reversed bit index as in the add path, so a stored
                    // action decodes onto the same rows.
                    layout.setTag(switchCount - 1 - i);
                    switchTitle.setText(names[i]);

                    check.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            TextView textView0 = (TextView)priorSpinner.getSelectedView().findViewById(R.id.value_text);
                            TextView textView1 = (TextView)afterSpinner.getSelectedView().findViewById(R.id.value_text);

                            boolean checked = ((CheckBox) v).isChecked();
                            if (checked) {
                                priorSpinner.setEnabled(true);
                                afterSpinner.setEnabled(true);

                                if (textView0.getText().toString().equals("Off"))
                                    textView0.setTextColor(Color.RED);
                                else if (textView0.getText().toString().equals("On"))
                                    textView0.setTextColor(Color.GREEN);


                                if (textView1.getText().toString().equals("Off"))
                                    textView1.setTextColor(Color.RED);
                                else if (textView1.getText().toString().equals("On"))
                                    textView1.setTextColor(Color.GREEN);


                            } else {
                                priorSpinner.setEnabled(false);
                                afterSpinner.setEnabled(false);
                                textView0.setTextColor(Color.parseColor("#40d9d9d9"));
                                textView1.setTextColor(Color.parseColor("#40d9d9d9"));
                            }
                        }
                    });

                    multiAction.addView(layout);
                }
            }
        }

        priorWaitText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TimePickerDialog.OnTimeSetListener listener = new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        // The tag holds the total wait in minutes and the text shows it as hh:mm.
                        // For example, 1 hour 30 minutes gives tag 90 and text "01:30".
                        priorWaitText.setTag(hourOfDay * 60 + minute);
                        priorWaitText.setText(String.format("%02d:%02d", hourOfDay, minute));
                    }
                };
                int hour = 0;
                int min = 0;
                if (actionData != null) {
                    // The picker opens at the stored wait split into hours and minutes, so 90
                    // opens at 1 and 30. It always starts from actionData rather than from a value
                    // picked earlier in this dialog.
                    hour = actionData.getPriorWaitTime() / 60;
                    min = actionData.getPriorWaitTime() % 60;
                }
                DurationPicker dlg = new DurationPicker(getActivity(), listener, hour, min);
                dlg.show();
            }
        });

        afterWaitText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TimePickerDialog.OnTimeSetListener listener = new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        afterWaitText.setTag(hourOfDay * 60 + minute);
                        afterWaitText.setText(String.format("%02d:%02d", hourOfDay, minute));
                    }
                };
                int hour = 0;
                int min = 0;
                if (actionData != null) {
                    hour = actionData.getAfterWaitTime() / 60;
                    min = actionData.getAfterWaitTime() % 60;
                }
                DurationPicker dlg = new DurationPicker(getActivity(), listener, hour, min);
                dlg.show();
            }
        });

        if (actionData != null) {
            int prior = actionData.getPriorWaitTime();
            int after = actionData.getAfterWaitTime();

            priorWaitText.setText(String.format("%02d:%02d", prior / 60, prior % 60));
            priorWaitText.setTag(prior);

            afterWaitText.setText(String.format("%02d:%02d", after / 60, after % 60));
            afterWaitText.setTag(after);

        } else {
            // A new action starts with both waits at 0. This keeps the (Integer) casts in the add
            // button from ever seeing a null tag.
            priorWaitText.setTag(0);
            afterWaitText.setTag(0);
        }

        if (actionData != null)
            addBtn.setText(getString(R.string.modify));

        // This is a final copy for use in the layout listener. It is null only when actionData is
        // null, and that branch never reads it.
        final DeviceData tempDevcie = device;

        addBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Spinner triggerSpinner = (Spinner) dialogView.findViewById(R.id.sensor_trigger_spinner);
                SensorActionData actionData1 = new SensorActionData();

                DeviceData deviceData1 = null;
                // When editing, the target is read again from the database. When adding, it is the
                // item currently selected in the device spinner.
                if (actionData != null)
                    deviceData1 = mDbMgr.getDevice(actionData.getTargetHashedMac());
                else {
                    Spinner spinner = (Spinner) deviceNameSpinnerLayout.findViewById(R.id.device_name_spinner);
                    deviceData1 = (DeviceData) spinner.getSelectedItem();
                }

                // The source is the sensor device this dialog was opened for, and the target is
                // the switch being controlled.
                actionData1.setHashedMac(deviceData.getHashedMac());
                actionData1.setTargetHashedMac(deviceData1.getHashedMac());
                // The trigger is stored as the spinner position in the pir_trigger_title array, so
                // the order of that array is part of the stored data.
                actionData1.setSensorValue(triggerSpinner.getSelectedItemPosition());

                int prior = (Integer)priorWaitText.getTag();
                int after = (Integer)afterWaitText.getTag();

                actionData1.setPriorWaitTime(prior);
                actionData1.setAfterWaitTime(after);
                if (deviceData1.getDeviceType().equals("Pid00")) {
                    Spinner prior_action_spinner = (Spinner) dialogView.findViewById(R.id.prior_action_spinner);
                    Spinner after_action_spinner = (Spinner) dialogView.findViewById(R.id.after_action_spinner);

                    int priorAction = prior_action_spinner.getSelectedItemPosition();
                    int afterAction = after_action_spinner.getSelectedItemPosition();

                    // bit 16 marks the action as enabled
                    actionData1.setPriorAction(priorAction | 0x10000);
                    // The spinner position sits in the low bits and the enable flag is bit 16.
                    // Position 1 gives 0x10001.
                    actionData1.setAfterAction(0x10000 | afterAction);
                } else if (deviceData1.getDeviceType().equals("Pid01") || deviceData1.getDeviceType().equals("Pid03")) {
                    LinearLayout multiAction = (LinearLayout) dialogView.findViewById(R.id.multi_switch_action);
                    int priorAction = 0;
                    int afterAction = 0;
                    // Rows start at child 2, after the two fixed children, and match the rows
                    // added by the device selection or edit path.
                    for (int i = 2; i < multiAction.getChildCount(); ++i) {
                        View view = multiAction.getChildAt(i);
                        CheckBox check = (CheckBox) view.findViewById(R.id.enabled_check_box);
                        Spinner priorSpinner = (Spinner) view.findViewById(R.id.prior_action_spinner);
                        Spinner afterSpinner = (Spinner) view.findViewById(R.id.after_action_spinner);
                        int index = (Integer)view.getTag();

                        // enable flag of each switch sits 16 bits above its index
                        int priorAction1 = (priorSpinner.getSelectedItemPosition() << index) | (check.isChecked() ? 1 : 0) << (index + 16);
                        int afterAction1 = (afterSpinner.getSelectedItemPosition() << index) | (check.isChecked() ? 1 : 0) << (index + 16);
                        // The action bit sits at the row's tag and each row adds its bits. For tag
                        // 1, position 1 and a checked box, the row adds 0x20002.
                        priorAction |= priorAction1;
                        afterAction |= afterAction1;
                    }

                    actionData1.setPriorAction(priorAction);
                    actionData1.setAfterAction(afterAction);
                }
                // A null list is replaced with an empty one, so adding the first action works.
                ArrayList<SensorActionData> list1 = actionDataList;
                if (list1 == null)
                    list1 = new ArrayList<>();

                if (actionData != null) {
                    // When editing, the first entry equal to the old action, searching from the
                    // end, is removed. The new version is then appended, so an edited action moves
                    // to the end of the list.
                    for (int i = list1.size() - 1; i >= 0; --i) {
                        SensorActionData data = list1.get(i);
                        if (data.equals(actionData)) {
                            list1.remove(i);
                            break;
                        }
                    }
                }

                list1.add(actionData1);
                // The whole action list for the sensor is sent, not just the changed entry.
                mServiceUtils.sendSensorCommandList(deviceData.getHashedMac(), list1);
                showSensorActionListDialog(deviceData, deviceList, list1);
                // Clearing the field lets the guard at the top open a new dialog later.
                mMotionSensorActionDialog.dismiss();
                mMotionSensorActionDialog = null;
            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel reopens the list with the list as it was passed in, and sends nothing.
                showSensorActionListDialog(deviceData,deviceList, actionDataList);
                mMotionSensorActionDialog.dismiss();
                mMotionSensorActionDialog = null;
            }
        });

        // The dialog is shown on the UI thread. Nothing is shown if the activity is finishing,
        // since a dialog cannot be attached to a window that is going away.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (getActivity().isFinishing()) {
                    return;
                }

                // This check keeps the dialog from being shown twice if it is already on screen.
                if (mMotionSensorActionDialog != null && !mMotionSensorActionDialog.isShowing()) {
                    TextView title = (TextView) dialogView.findViewById(R.id.title);
                    // Selections are restored only after the first layout pass, when the spinners
                    // have adapters and selected views. The listener removes itself at the end, so
                    // this runs once.
                    title.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {

                            Spinner spinner = (Spinner) deviceNameSpinnerLayout.findViewById(R.id.device_name_spinner);
                            // Selecting the first device fires onItemSelected, which builds the
                            // action rows for a new action.
                            if (actionData == null)
                                spinner.setSelection(0);
                            else {
                                Spinner actionSpinner = (Spinner) dialogView.findViewById(R.id.sensor_trigger_spinner);
                                LinearLayout singleAction = (LinearLayout) dialogView.findViewById(R.id.single_switch_action);
                                LinearLayout multiAction = (LinearLayout) dialogView.findViewById(R.id.multi_switch_action);
                                String[] actions = getResources().getStringArray(R.array.action_array);

                                actionSpinner.setSelection(actionData.getSensorValue());

                                if (tempDevcie.getDeviceType().equals("Pid00")) {
                                    Spinner priorSpinner = (Spinner) singleAction.findViewById(R.id.prior_action_spinner);
                                    Spinner afterSpinner = (Spinner) singleAction.findViewById(R.id.after_action_spinner);
                                    // New adapters are set on the single-switch spinners before
                                    // the stored selections are applied.
                                    ActionSpinnerAdapter adapter0 = new ActionSpinnerAdapter(getActivity(), R.layout.action_spinner_item, actions);
                                    ActionSpinnerAdapter adapter1 = new ActionSpinnerAdapter(getActivity(), R.layout.action_spinner_item, actions);

                                    priorSpinner.setAdapter(adapter0);
                                    afterSpinner.setAdapter(adapter1);

                                    // The action counts as enabled only if everything above bit 15
                                    // equals exactly 1, and only bit 0 is used as the selection.
                                    // 0x10001 restores position 1.
                                    boolean prior = ((actionData.getPriorAction() >> 16) == 1);
                                    int priorAction = actionData.getPriorAction() & 0x1;
                                    if (prior) {
                                        priorSpinner.setSelection(priorAction);
                                    }

                                    boolean after = ((actionData.getAfterAction() >> 16) == 1);
                                    int afterAction = actionData.getAfterAction() & 0x1;
                                    if (after) {
                                        afterSpinner.setSelection(afterAction);
                                    }
                                } else if (tempDevcie.getDeviceType().equals("Pid01") || tempDevcie.getDeviceType().equals("Pid03")) {

                                    // Each row decodes its own bits using its tag. For tag 2, the
                                    // enable flag is bit 18 and the on/off value is bit 2.
                                    for (int i = 2; i < multiAction.getChildCount(); ++i) {
                                        View view = multiAction.getChildAt(i);
                                        CheckBox check = (CheckBox) view.findViewById(R.id.enabled_check_box);
                                        Spinner priorSpinner = (Spinner) view.findViewById(R.id.prior_action_spinner);
                                        Spinner afterSpinner = (Spinner) view.findViewById(R.id.after_action_spinner);
                                        final TextView textView0 = (TextView)priorSpinner.getSelectedView().findViewById(R.id.value_text);
                                        final TextView textView1 = (TextView)afterSpinner.getSelectedView().findViewById(R.id.value_text);

                                        ActionSpinnerAdapter adapter0 = new ActionSpinnerAdapter(getActivity(), R.layout.action_spinner_item, actions);
                                        ActionSpinnerAdapter adapter1 = new ActionSpinnerAdapter(getActivity(), R.layout.action_spinner_item, actions);

                                        priorSpinner.setAdapter(adapter0);
                                        afterSpinner.setAdapter(adapter1);

                                        int index = (Integer) view.getTag();

                                        // The prior action's enable bit controls the checkbox and
                                        // whether both spinners are enabled for this row.
                                        int en = (actionData.getPriorAction() >> (index + 16)) & 0x1;
                                        boolean prior = (en == 1);

                                        int priorAction = (actionData.getPriorAction() >> index) & 0x1;

                                        if (prior) {
                                            check.setChecked(true);

                                            priorSpinner.setEnabled(true);
                                            afterSpinner.setEnabled(true);

                                            priorSpinner.setSelection(priorAction);

                                            if (textView0.getText().toString().equals("Off"))
                                                textView0.setTextColor(Color.RED);
                                            else if (textView0.getText().toString().equals("On"))
                                                textView0.setTextColor(Color.GREEN);


                                            if (textView1.getText().toString().equals("Off"))
                                                textView1.setTextColor(Color.RED);
                                            else if (textView1.getText().toString().equals("On"))
                                                textView1.setTextColor(Color.GREEN);

                                        } else {
                                            check.setChecked(false);

                                            priorSpinner.setEnabled(false);
                                            afterSpinner.setEnabled(false);

                                            textView0.setTextColor(Color.parseColor("#40d9d9d9"));
                                            textView1.setTextColor(Color.parseColor("#40d9d9d9"));
                                        }

                                        // The after selection has its own enable bit and is
                                        // restored only when that bit is set. Whether the row is
                                        // enabled still depends only on the prior bit.
                                        boolean after = ((actionData.getAfterAction() >> (index + 16)) & 0x1) == 1;
                                        int afterAction = (actionData.getAfterAction() >> index) & 0x1;

                                        if (after) {
                                            afterSpinner.setSelection(afterAction);
                                        }
                                    }
                                }
                            }
                            spinner.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }
                    });
                    // The dialog is shown last, after every view and listener is in place, so the
                    // layout listener fires on its first layout.
                    mMotionSensorActionDialog.show();
                }
            }
        });
    }

    /**
     * Handles an error code reported for this screen. The progress dialog stays up while switching
     * to device-add, so that flow keeps its own indicator. Codes not listed are ignored.
     */
    public void handleError(int errCode, String errStr) {
        if (!mChangeToDeviceAdd) {
            ((MainActivity) getActivity()).hideProgressDialog();
        }
        switch (errCode) {
            case 111:
                // Entering offline mode happens once: the check keeps repeated 111 reports from
                // posting the same UI change again. Reordering and adding devices are turned off
                // while offline.
                if (!((MainActivity) getActivity()).isOfflineMode()) {
                    ((MainActivity) getActivity()).setOfflineMode(true);
                    // Button state must change on the UI thread, because this method can be called
                    // from a non-UI thread.
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            ((MainActivity) getActivity()).setChangeDeviceOrderEnable(false);
                            ((MainActivity) getActivity()).setAddDeviceBtnEnable(false);
                        }
                    });
                }
                break;
            // Reported when the profile holds no registered device; shows an error dialog on the
            // UI thread.
            case ERROR_NO_REGISTERED_DEVICE_IN_PROFILE:
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        showErrorDialog(getString(R.string.error), getString(R.string.error_no_device_registered_in_profile), false, false, true);
                    }
                });
                break;
            // Codes 16 and 17 share one path: clear the profile-changed flag, stop running work
            // without finishing, then restart server-side events. The stop must come before the
            // restart so two event streams never run at once.
            case 16:
            case 17:
                mProfileChanged = false;
                ((MainActivity) getActivity()).stopProcess(false);
                ((MainActivity) getActivity()).startServerSideEvent();
                break;
            // For code 105 the error string carries the key of the device view in mDeviceViewMap.
            // An unknown key gives null and nothing happens.
            case 105:
                final DeviceViewData deviceViewItem = mDeviceViewMap.get(errStr);
                // A device in the middle of a firmware update is left alone, so a disconnect
                // during the update does not reset its state or gray out its buttons.
                if (deviceViewItem != null && !deviceViewItem.isFirmwareUpdating()) {
                    DeviceData disconnectedDevice = ((MainActivity) getActivity()).getDeviceFromUserDeviceDataList(deviceViewItem.getDeviceHashedMac());
                    if (disconnectedDevice != null) {
                        // The last report is dropped so stale readings are not shown for a
                        // disconnected device.
                        disconnectedDevice.setDeviceReport(null);

                        // The firmware-update state is checked again here; this second check
                        // guards the master reset and the button disable.
                        if (!deviceViewItem.isFirmwareUpdating()) {
                            disconnectedDevice.setMasterHashedMac(null);
                            disconnectedDevice.setMaster(false);

                            // Buttons are grayed out before the device is marked disconnected.
                            // Animation is on because this is a single live event.
                            disableDeviceButton(deviceViewItem, true);
                            disconnectedDevice.setDisconnected(true);
                        }
                    }
                }
                break;
            case 106:
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        showErrorDialog(getString(R.string.error), getString(R.string.invalid_device_content), false, false, true);
                    }
                });
                break;
            default:
                break;
        }
    }



    /**
     * Records a stop request. When isFini is true the fragment is finishing, so the
     * profile-changed flag is cleared as well.
     */
    public void stop(boolean isFini) {
        mIsFinish = isFini;
        mStopRequested = true;

        if (mIsFinish) {
            mProfileChanged = false;
        }

        // Drops every pending callback and message so no queued work runs after the stop.
        if (mCallbackHandler != null) {
            mCallbackHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Disables the action buttons of one device view and fades them to 0.3 alpha. Buttons that are
     * already disabled are skipped, so calling this twice never starts a second fade. With
     * isAnimationEnable true each fade starts after 500 ms and lasts 600 ms, so the button reaches
     * 0.3 alpha about 1.1 s after the call; otherwise alpha is set at once. The device record is
     * looked up by hashed MAC and must exist, because its type is read without a null check.
     */
    private void disableDeviceButton(DeviceViewData deviceViewItem, boolean isAnimationEnable) {
        if (deviceViewItem == null) return;

        View view = deviceViewItem.getDeviceView();
        DeviceData deviceItem = ((MainActivity) getActivity()).getDeviceFromUserDeviceDataList(deviceViewItem.getDeviceHashedMac());

        ImageButton firmwareUpdateButton = (ImageButton) view.findViewById(R.id.update_firmware_icon);
        ImageButton logButton = (ImageButton) view.findViewById(R.id.log_icon);
        ImageButton infoButton = (ImageButton) view.findViewById(R.id.info_icon);
        ImageButton notificationButton = (ImageButton) view.findViewById(R.id.notification_icon);
        ImageButton voiceControlButton = (ImageButton) view.findViewById(R.id.voice_control_icon);
        final ImageButton graphBtn = (ImageButton) view.findViewById(R.id.graph_icon);
        final ImageButton currentBtn = (ImageButton) view.findViewById(R.id.current_gauge_icon);
        final ImageButton ledBrightnessBtn = (ImageButton) view.findViewById(R.id.led_brightness_icon);

        // Firmware update, log, info, notification, voice and action buttons only change their
        // enabled state and never fade.
        if (firmwareUpdateButton != null) firmwareUpdateButton.setEnabled(false);

        // The isEnabled check makes the fade run only on a real enabled-to-disabled change.
        if ((graphBtn != null) && graphBtn.isEnabled()) {
            graphBtn.setEnabled(false);

            if (isAnimationEnable) {
                // Alpha is first set back to 1.0 so the fade starts from fully visible. It is then
                // pinned at 0.3 when the animation ends, so the button stays dim after the
                // animation is cleared.
                mAnimationHandler.postDelayed(new Runnable() {
                    public void run() {
                        final AlphaAnimation currentBtnDisableAnim = Utils.getIconButtonDisableAlphaAnimation(600L, 0L);
                        currentBtnDisableAnim.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                if (graphBtn != null) {
                                    graphBtn.setAlpha(0.3F);
                                }
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }
                        });

                        if (graphBtn != null) {
                            graphBtn.setAlpha(1.0F);
                            graphBtn.startAnimation(currentBtnDisableAnim);
                        }
                    }
                }, 500L);
            }
            else {
                if (graphBtn != null) {
                    graphBtn.setAlpha(0.3F);
                }
            }
        }

        if (logButton != null) logButton.setEnabled(false);

        if ((currentBtn != null) && currentBtn.isEnabled()) {
            currentBtn.setEnabled(false);

            if (isAnimationEnable) {
                mAnimationHandler.postDelayed(new Runnable() {
                    public void run() {
                        final AlphaAnimation currentBtnDisableAnim = Utils.getIconButtonDisableAlphaAnimation(600L, 0L);
                        currentBtnDisableAnim.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                if (currentBtn != null) {
                                    currentBtn.setAlpha(0.3F);
                                }
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }
                        });

                        if (currentBtn != null) {
                            currentBtn.setAlpha(1.0F);
                            currentBtn.startAnimation(currentBtnDisableAnim);
                        }
                    }
                }, 500L);
            }
            else {
                if (currentBtn != null) {
                    currentBtn.setAlpha(0.3F);
                }
            }
        }

        if ((ledBrightnessBtn != null) && ledBrightnessBtn.isEnabled()) {
            ledBrightnessBtn.setEnabled(false);

            if (isAnimationEnable) {
                mAnimationHandler.postDelayed(new Runnable() {
                    public void run() {
                        final AlphaAnimation currentBtnDisableAnim = Utils.getIconButtonDisableAlphaAnimation(600L, 0L);
                        currentBtnDisableAnim.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                if (ledBrightnessBtn != null) {
                                    ledBrightnessBtn.setAlpha(0.3F);
                                }
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }
                        });

                        if (ledBrightnessBtn != null) {
                            ledBrightnessBtn.setAlpha(1.0F);
                            ledBrightnessBtn.startAnimation(currentBtnDisableAnim);
                        }
                    }
                }, 500L);
            }
            else {
                if (ledBrightnessBtn != null) {
                    ledBrightnessBtn.setAlpha(0.3F);
                }
            }
        }

        if (infoButton != null) infoButton.setEnabled(false);
        if (notificationButton != null) notificationButton.setEnabled(false);

        if (voiceControlButton != null) voiceControlButton.setEnabled(false);

        // Pid01 and Pid03 views hold one row per switch inside device_switch_item_container, and
        // each row has its own schedule button. Pid00 and Pid02 views have a single schedule
        // button and an action button. Other types skip the schedule and action buttons.
        if (deviceItem.getDeviceType().equals("Pid01") || deviceItem.getDeviceType().equals("Pid03")) {
            LinearLayout mainContainer = (LinearLayout) view.findViewById(R.id.device_switch_item_container);
            for (int i = 0; i < mainContainer.getChildCount(); i++) {
                View view2x = mainContainer.getChildAt(i);

                final ImageButton scheduleBtn = (ImageButton) view2x.findViewById(R.id.schedule_icon);
                if ((scheduleBtn != null) && scheduleBtn.isEnabled()) {
                    scheduleBtn.setEnabled(false);

                    if (isAnimationEnable) {
                        mAnimationHandler.postDelayed(new Runnable() {
                            public void run() {
                                final AlphaAnimation currentBtnDisableAnim = Utils.getIconButtonDisableAlphaAnimation(600L, 0L);
                                currentBtnDisableAnim.setAnimationListener(new Animation.AnimationListener() {
                                    @Override
                                    public void onAnimationStart(Animation animation) {                            }

                                    @Override
                                    public void onAnimationEnd(Animation animation) {
                                        if (scheduleBtn != null) {
                                            scheduleBtn.setAlpha(0.3F);
                                        }
                                    }

                                    @Override
                                    public void onAnimationRepeat(Animation animation) {
                                    }
                                });

                                if (scheduleBtn != null) {
                                    scheduleBtn.setAlpha(1.0F);
                                    scheduleBtn.startAnimation(currentBtnDisableAnim);
                                }
                            }
                        }, 500L);
                    }
                    else {
                        if (scheduleBtn != null) {
                            scheduleBtn.setAlpha(0.3F);
                        }
                    }
                }
            }
        }
        else if (deviceItem.getDeviceType().equals("Pid00") || deviceItem.getDeviceType().equals("Pid02")) {
            final ImageButton scheduleBtn = (ImageButton) view.findViewById(R.id.schedule_icon);
            ImageButton actionButton = (ImageButton) view.findViewById(R.id.action_icon);
            if ((scheduleBtn != null) && scheduleBtn.isEnabled()) {
                scheduleBtn.setEnabled(false);

                if (isAnimationEnable) {
                    mAnimationHandler.postDelayed(new Runnable() {
                        public void run() {
                            final AlphaAnimation currentBtnDisableAnim = Utils.getIconButtonDisableAlphaAnimation(600L, 0L);
                            currentBtnDisableAnim.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {                            }

                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    if (scheduleBtn != null) {
                                        scheduleBtn.setAlpha(0.3F);
                                    }
                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {
                                }
                            });

                            if (scheduleBtn != null) {
                                scheduleBtn.setAlpha(1.0F);
                                scheduleBtn.startAnimation(currentBtnDisableAnim);
                            }
                        }
                    }, 500L);
                }
                else {
                    if (scheduleBtn != null) {
                        scheduleBtn.setAlpha(0.3F);
                    }
                }
            }

            if (actionButton != null) actionButton.setEnabled(false);
        }
    }

    /**
     * This method is used to disable the action buttons for all the devices in the device view map.
     * @param isAnimationEnable is boolean value representing animation
     */
    public void disableAlldevicesButton(boolean isAnimationEnable) {
        // Applies to every entry. Null view entries are skipped, and an empty map does nothing.
        for (Map.Entry<String, DeviceViewData> deviceEntry : mDeviceViewMap.entrySet()) {
            DeviceViewData deviceViewItem = deviceEntry.getValue();
            if (deviceViewItem != null) {
                disableDeviceButton(deviceViewItem, isAnimationEnable);
            }
        }
    }

    /**
     * Turns the buttons of one device view back on and fades them in. Nothing happens while the
     * screen is off, so no animations run when they cannot be seen. Unlike disabling, the fade
     * here always runs: it starts 500 ms later and lasts 600 ms.
     */
    private void enableDeviceButton(DeviceViewData deviceViewItem) {
        // If there is no activity the screen check is skipped, and the lookup below will then
        // fail.
        if (((MainActivity) getActivity() != null) && !((MainActivity) getActivity()).isScreenOn()) return;

        if (deviceViewItem == null) return;

        View view = deviceViewItem.getDeviceView();
        DeviceData deviceItem = ((MainActivity) getActivity()).getDeviceFromUserDeviceDataList(deviceViewItem.getDeviceHashedMac());

        ImageButton firmwareUpdateButton = (ImageButton) view.findViewById(R.id.update_firmware_icon);
        ImageButton logButton = (ImageButton) view.findViewById(R.id.log_icon);
        ImageButton infoButton = (ImageButton) view.findViewById(R.id.info_icon);
        ImageButton notificationButton = (ImageButton) view.findViewById(R.id.notification_icon);
        ImageButton voiceControlButton = (ImageButton) view.findViewById(R.id.voice_control_icon);
        final ImageButton graphBtn = (ImageButton) view.findViewById(R.id.graph_icon);
        final ImageButton currentBtn = (ImageButton) view.findViewById(R.id.current_gauge_icon);
        final ImageButton ledBrightnessBtn = (ImageButton) view.findViewById(R.id.led_brightness_icon);

        if (firmwareUpdateButton != null) firmwareUpdateButton.setEnabled(true);

        // Only buttons that are currently disabled get the fade, which stops a fresh fade from
        // restarting on buttons that are already enabled.
        if ((graphBtn != null) && !graphBtn.isEnabled()) {
            graphBtn.setEnabled(true);

            mAnimationHandler.postDelayed(new Runnable() {
                public void run() {
                    final AlphaAnimation currentBtnEnableAnim = Utils.getIconButtonEnableAlphaAnimation(600L, 0L);
                    currentBtnEnableAnim.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {}

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            if (graphBtn != null) {
                                graphBtn.setAlpha(1.0F);
                            }
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });

                    if (graphBtn != null) {
                        graphBtn.setAlpha(1.0F);
                        graphBtn.startAnimation(currentBtnEnableAnim);
                    }
                }
            }, 500L);
        }

        if (logButton != null) logButton.setEnabled(true);

        if ((currentBtn != null) && !currentBtn.isEnabled()) {
            currentBtn.setEnabled(true);

            mAnimationHandler.postDelayed(new Runnable() {
                public void run() {
                    final AlphaAnimation currentBtnEnableAnim = Utils.getIconButtonEnableAlphaAnimation(600L, 0L);
                    currentBtnEnableAnim.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {}

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            if (currentBtn != null) {
                                currentBtn.setAlpha(1.0F);
                            }
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });

                    if (currentBtn != null) {
                        currentBtn.setAlpha(1.0F);
                        currentBtn.startAnimation(currentBtnEnableAnim);
                    }
                }
            }, 500L);
        }

        if ((ledBrightnessBtn != null) && !ledBrightnessBtn.isEnabled()) {
            ledBrightnessBtn.setEnabled(true);

            mAnimationHandler.postDelayed(new Runnable() {
                public void run() {
                    final AlphaAnimation currentBtnEnableAnim = Utils.getIconButtonEnableAlphaAnimation(600L, 0L);
                    currentBtnEnableAnim.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {}

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            if (ledBrightnessBtn != null) {
                                ledBrightnessBtn.setAlpha(1.0F);
                            }
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });

                    if (ledBrightnessBtn != null) {
                        ledBrightnessBtn.setAlpha(1.0F);
                        ledBrightnessBtn.startAnimation(currentBtnEnableAnim);
                    }
                }
            }, 500L);
        }

        if (infoButton != null) infoButton.setEnabled(true);
        if (notificationButton != null) notificationButton.setEnabled(true);

        if (voiceControlButton != null) voiceControlButton.setEnabled(true);

        // The container and root view are enabled here, but the disable path never turns them off.
        // These calls only matter if something else disabled them.
        View contentView = view.findViewById(R.id.device_view_container);
        contentView.setEnabled(true);

        view.setEnabled(true);

        if (deviceItem.getDeviceType().equals("Pid01") || deviceItem.getDeviceType().equals("Pid03")) {
            LinearLayout mainContainer = (LinearLayout) view.findViewById(R.id.device_switch_item_container);
            for (int i = 0; i < mainContainer.getChildCount(); i++) {
                View view2x = mainContainer.getChildAt(i);
                // Each switch row is enabled as well, so its switch can be used again.
                view2x.setEnabled(true);

                final ImageButton scheduleBtn = (ImageButton) view2x.findViewById(R.id.schedule_icon);
                if ((scheduleBtn != null) && !scheduleBtn.isEnabled()) {
                    scheduleBtn.setEnabled(true);

                    mAnimationHandler.postDelayed(new Runnable() {
                        public void run() {
                            final AlphaAnimation currentBtnEnableAnim = Utils.getIconButtonEnableAlphaAnimation(600L, 0L);
                            currentBtnEnableAnim.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {}

                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    if (scheduleBtn != null) {
                                        scheduleBtn.setAlpha(1.0F);
                                    }
                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {

                                }
                            });

                            if (scheduleBtn != null) {
                                scheduleBtn.setAlpha(1.0F);
                                scheduleBtn.startAnimation(currentBtnEnableAnim);
                            }
                        }
                    }, 500L);
                }
            }
        }
        else if (deviceItem.getDeviceType().equals("Pid00") || deviceItem.getDeviceType().equals("Pid02")) {
            final ImageButton scheduleBtn = (ImageButton) view.findViewById(R.id.schedule_icon);
            ImageButton actionButton = (ImageButton) view.findViewById(R.id.action_icon);
            if ((scheduleBtn != null) && !scheduleBtn.isEnabled()) {
                scheduleBtn.setEnabled(true);

                mAnimationHandler.postDelayed(new Runnable() {
                    public void run() {
                        final AlphaAnimation currentBtnEnableAnim = Utils.getIconButtonEnableAlphaAnimation(600L, 0L);
                        currentBtnEnableAnim.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {}

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                if (scheduleBtn != null) {
                                    scheduleBtn.setAlpha(1.0F);
                                }
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }
                        });

                        if (scheduleBtn != null) {
                            scheduleBtn.setAlpha(1.0F);
                            scheduleBtn.startAnimation(currentBtnEnableAnim);
                        }
                    }
                }, 500L);
            }

            if (actionButton != null) actionButton.setEnabled(true);
        }
    }

    /**
     * Marks every device in the view map as disconnected. Each device has its buttons dimmed with
     * animation and its master link cleared; a view whose device record is missing still gets
     * dimmed.
     */
    public void setAllDeviceDisconnected() {
        for (Map.Entry<String, DeviceViewData> deviceEntry : mDeviceViewMap.entrySet()) {
            DeviceViewData deviceViewItem = deviceEntry.getValue();
            if (deviceViewItem != null) {
                disableDeviceButton(deviceViewItem, true);
                DeviceData deviceItem = ((MainActivity) getActivity()).getDeviceFromUserDeviceDataList(deviceViewItem.getDeviceHashedMac());
                if (deviceItem != null) {
                    deviceItem.setMasterHashedMac(null);
                    deviceItem.setMaster(false);
                    deviceItem.setDisconnected(true);
                }
            }
        }

        // Shows the refresh action so the user can reconnect. The options menu must already have
        // been created, because mOptionMenu is used without a null check.
        MenuItem refreshBtn = mOptionMenu.findItem(R.id.action_refresh);
        if (!refreshBtn.isVisible()) {
            refreshBtn.setVisible(true);
        }
    }

    /**
     * Marks the device item online: clears the disconnected flag on both the view data and the
     * device data, shows the power, usage and info sections, and hides the offline message.
     * Enabling the button happens first and is optional.
     */
    private void setDeviceConnected(DeviceViewData deviceViewData, boolean enableDeviceButton) {
        if (enableDeviceButton) {
            enableDeviceButton(deviceViewData);
        }
        if (deviceViewData != null) {
            View deviceListItemView = deviceViewData.getDeviceView();
            // The device is looked up by hashed MAC and dereferenced without a null check, so a
            // view whose device has left the user's list throws here.
            DeviceData mDeviceData = ((MainActivity) getActivity()).getDeviceFromUserDeviceDataList(deviceViewData.getDeviceHashedMac());
            View deviceRMSPowerContainer = deviceListItemView.findViewById(R.id.device_rms_power_container);
            View powerUsageContainer = deviceListItemView.findViewById(R.id.power_usage_container);
            View deviceOtherInfoContainer = deviceListItemView.findViewById(R.id.device_other_info_container);
            View deviceOfflineMessageContainer = deviceListItemView.findViewById(R.id.device_offline_message_container);        
            deviceViewData.setDisconnected(false);
            mDeviceData.setDisconnected(false);
            // Types Pid00 and Pid02 use the single-switch layout with one schedule indicator on
            // the item; Pid01 and Pid03 use the multi-switch layout with one indicator per child
            // row. Other types only get their disconnected flags cleared.
            if (mDeviceData.getDeviceType().equals("Pid00") || mDeviceData.getDeviceType().equals("Pid02")) {	            
                View scheduleActivatedIndicatorContainer = deviceListItemView.findViewById(R.id.schedule_activated_indicator_container);
                deviceListItemView.setBackgroundResource(R.drawable.device_item_view_online_selector);
                deviceRMSPowerContainer.setVisibility(View.VISIBLE);
                powerUsageContainer.setVisibility(View.VISIBLE);
                deviceOtherInfoContainer.setVisibility(View.VISIBLE);
                if (scheduleActivatedIndicatorContainer != null) {
                    scheduleActivatedIndicatorContainer.setVisibility(View.VISIBLE);
                }
                deviceOfflineMessageContainer.setVisibility(View.GONE);
            }
            else if (mDeviceData.getDeviceType().equals("Pid01") || mDeviceData.getDeviceType().equals("Pid03")) {
                LinearLayout mSwitchItemContainer = (LinearLayout) deviceListItemView.findViewById(R.id.device_switch_item_container);
                if (mSwitchItemContainer != null) {
                	mSwitchItemContainer.setBackgroundResource(R.drawable.device_item_view_container_online_selector);
                	// This loop assumes the container holds at least getSwitchCount() children, as
                	// built by createMultiSwitchTypeView; fewer children makes getChildAt return
                	// null.
                	for (int mIndex = 0; mIndex < mDeviceData.getSwitchCount(); mIndex++) {
                		View scheduleActivatedIndicatorContainer = mSwitchItemContainer.getChildAt(mIndex).findViewById(R.id.schedule_activated_indicator_container);
                		mSwitchItemContainer.getChildAt(mIndex).setBackgroundResource(R.drawable.device_item_info_online_selector);
                		if(scheduleActivatedIndicatorContainer != null) {
                			scheduleActivatedIndicatorContainer.setVisibility(View.VISIBLE);
                		}
                	}
                }
                deviceListItemView.setBackgroundResource(R.drawable.device_item_view_online_selector);
                deviceRMSPowerContainer.setVisibility(View.VISIBLE);
                powerUsageContainer.setVisibility(View.VISIBLE);
                deviceOtherInfoContainer.setVisibility(View.VISIBLE);
                deviceOfflineMessageContainer.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * Marks the device item offline. The button is disabled first even when the view data is null;
     * the flags are then set and the device is dropped from the master names before any view
     * changes.
     */
    private void setDeviceDisconnected(DeviceViewData deviceViewData) {
        disableDeviceButton(deviceViewData, true);
        if (deviceViewData != null) {
            View deviceListItemView = deviceViewData.getDeviceView();
            DeviceData mDeviceData = ((MainActivity) getActivity()).getDeviceFromUserDeviceDataList(deviceViewData.getDeviceHashedMac());
            TextView mTextView = (TextView) deviceListItemView.findViewById(R.id.device_status_text);
            TextView mOfflineMessageTextView = (TextView) deviceListItemView.findViewById(R.id.device_offline_message_text);
            ImageView mImageView = (ImageView) deviceListItemView.findViewById(R.id.icon_image);
            View deviceRMSPowerContainer = deviceListItemView.findViewById(R.id.device_rms_power_container);
            View powerUsageContainer = deviceListItemView.findViewById(R.id.power_usage_container);
            View deviceOtherInfoContainer = deviceListItemView.findViewById(R.id.device_other_info_container);
            View deviceOfflineMessageContainer = deviceListItemView.findViewById(R.id.device_offline_message_container);        
	        View scheduleActivatedIndicatorContainer = deviceListItemView.findViewById(R.id.schedule_activated_indicator_container);

            deviceViewData.setDisconnected(true);
            mDeviceData.setDisconnected(true);
			removeMasterName(mDeviceData.getHashedMac());
            if (mDeviceData.getDeviceType().equals("Pid00") || mDeviceData.getDeviceType().equals("Pid02")) {
                // View updates are skipped while the fragment is being removed or is detached,
                // because getString and the activity may no longer be usable. The flags above are
                // still set.
                if (!isRemoving() && !isDetached()) {
                    try {
                        deviceListItemView.setBackgroundResource(R.drawable.device_item_view_offline_selector);
                        deviceRMSPowerContainer.setVisibility(View.GONE);
                        powerUsageContainer.setVisibility(View.GONE);
                        deviceOtherInfoContainer.setVisibility(View.GONE);
                        if (scheduleActivatedIndicatorContainer != null) {
                        	scheduleActivatedIndicatorContainer.setVisibility(View.INVISIBLE);
                        }
                        // In offline mode the generic offline message is shown only when the
                        // server-not-reachable error applies; otherwise the offline-mode wording
                        // is used. Outside offline mode the generic message is always used.
                        if(((MainActivity) getActivity()).isOfflineMode()) {
	                        if(((MainActivity) getActivity()).shouldShowServerNotReachableError()) {
	                        	mOfflineMessageTextView.setText(getString(R.string.device_offline_message));
		                    }
		                    else {
		                    	mOfflineMessageTextView.setText(getString(R.string.device_offline_message_offline_mode));
		                    }
	                    }
	                    else {
	                    	mOfflineMessageTextView.setText(getString(R.string.device_offline_message));
	                    }
                        deviceOfflineMessageContainer.setVisibility(View.VISIBLE);
                        
                        RelativeLayout mUpdateProgressLayout = (RelativeLayout) deviceListItemView.findViewById(R.id.update_progress_layout);
                        // A visible firmware update progress overlay is hidden and emptied, since
                        // an update cannot continue on a device that is offline.
                        if (mUpdateProgressLayout != null && mUpdateProgressLayout.getVisibility() == View.VISIBLE) {
                        	mUpdateProgressLayout.setVisibility(View.GONE);
                        	mUpdateProgressLayout.removeAllViews();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }                
                }
            }
            else if (mDeviceData.getDeviceType().equals("Pid01") || mDeviceData.getDeviceType().equals("Pid03")) {
                try {
                    // In this branch the offline styling for the whole item is applied only when
                    // the switch container exists.
                    if (!isRemoving() && !isDetached()) {
	                	LinearLayout mSwitchItemContainer = (LinearLayout) deviceListItemView.findViewById(R.id.device_switch_item_container);
	                    if (mSwitchItemContainer != null) {
	                    	mSwitchItemContainer.setBackgroundResource(R.drawable.device_item_view_container_offline_selector);
		                	for (int mIndex = 0; mIndex < mDeviceData.getSwitchCount(); mIndex++) {
		                		View mScheduleActivatedIndicatorContainer = mSwitchItemContainer.getChildAt(mIndex).findViewById(R.id.schedule_activated_indicator_container);
		                    	mSwitchItemContainer.getChildAt(mIndex).setBackgroundResource(R.drawable.device_item_info_offline_selector);
		                    	if(mScheduleActivatedIndicatorContainer != null) {
		                        	mScheduleActivatedIndicatorContainer.setVisibility(View.INVISIBLE);
		                        }
		                	}
		                	
		                	deviceListItemView.setBackgroundResource(R.drawable.device_item_view_offline_selector);
		                    
		                    deviceRMSPowerContainer.setVisibility(View.GONE);
		                    powerUsageContainer.setVisibility(View.GONE);
		                    deviceOtherInfoContainer.setVisibility(View.GONE);
		                    if(((MainActivity) getActivity()).isOfflineMode()) {
		                        if(((MainActivity) getActivity()).shouldShowServerNotReachableError()) {
		                        	mOfflineMessageTextView.setText(getString(R.string.device_offline_message));
			                    }
			                    else {
			                    	mOfflineMessageTextView.setText(getString(R.string.device_offline_message_offline_mode));
			                    }
		                    }
		                    else {
		                    	mOfflineMessageTextView.setText(getString(R.string.device_offline_message));
		                    }
		                    deviceOfflineMessageContainer.setVisibility(View.VISIBLE);
		                    
		                    RelativeLayout mUpdateProgressLayout = (RelativeLayout) deviceListItemView.findViewById(R.id.update_progress_layout);
		                    if (mUpdateProgressLayout != null && mUpdateProgressLayout.getVisibility() == View.VISIBLE) {
		                    	mUpdateProgressLayout.setVisibility(View.GONE);
		                    	mUpdateProgressLayout.removeAllViews();
		                    }
	                    }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Drops the cached report for a device so old readings are not shown again. An empty MAC or
     * one with no view is ignored.
     */
    public void removeDeviceReportFromData(String deviceHashedMac) {
    	if(TextUtils.isEmpty(deviceHashedMac)) {
    		return;
    	}

    	DeviceViewData deviceViewData = mDeviceViewMap.get(deviceHashedMac);
    	if(deviceViewData != null) {
    		DeviceData deviceData = ((MainActivity) getActivity()).getDeviceFromUserDeviceDataList(deviceViewData.getDeviceHashedMac());
    		if(deviceData != null) {
    			deviceData.setDeviceReport(null);
    		}
    	}	
    }

    /**
     * Records the device as master once; the hasMasterName check keeps a repeat call from adding
     * the name again or redrawing the label.
     */
    private void setAsMasterDevice(String deviceHashedMac) {
    	if(TextUtils.isEmpty(deviceHashedMac)) {
    		return;
    	}
    	DeviceViewData deviceViewData = mDeviceViewMap.get(deviceHashedMac);
    	if(deviceViewData != null && !hasMasterName(deviceHashedMac)) { //check if the master name is already set
            DeviceData mDeviceData = ((MainActivity) getActivity()).getDeviceFromUserDeviceDataList(deviceViewData.getDeviceHashedMac());
            
            //save masterHashedMac to list of masters
            addMasterName(deviceHashedMac);
            
            //set is master
            View deviceListItemView = deviceViewData.getDeviceView();
            TextView mTextView = (TextView) deviceListItemView.findViewById(R.id.device_name_text);
            if(mDeviceData != null) {
            	mDeviceData.setMaster(true);
	            if(mTextView != null)
	            	mTextView.setText(mDeviceData.getDeviceName());
            }
        }
    }

    /**
     * Clears the master flag and refreshes the name label when the device points to a master. The
     * device name is passed to removeMasterName here, while setDeviceDisconnected passes the
     * hashed MAC.
     */
    private void setAsSlaveDevice(String deviceHashedMac) {
    	if(TextUtils.isEmpty(deviceHashedMac)) {
    		return;
    	}

		DeviceViewData deviceViewData = mDeviceViewMap.get(deviceHashedMac);
		if(deviceViewData != null) {
    		DeviceData deviceData = ((MainActivity) getActivity()).getDeviceFromUserDeviceDataList(deviceViewData.getDeviceHashedMac());
	        if(deviceData != null) {
	        	deviceData.setMaster(false);
	        	removeMasterName(deviceData.getDeviceName());
	        	
	            if(deviceData.getMasterHashedMac() != null) {
					// The returned index is not used.
					getMasterNameIndex(deviceData.getMasterHashedMac());
	            	
	            	View deviceListItemView = deviceViewData.getDeviceView();
	            	TextView deviceNameText = (TextView)deviceListItemView.findViewById(R.id.device_name_text);
	            	deviceNameText.setText(deviceData.getDeviceName());
	            }
	        }
    	}
    }

    /**
     * Builds the list item for a single-switch device. The graph, schedule, gauge, notification,
     * LED and info buttons start disabled and are only usable once the device is marked connected.
     */
    private View createSingleSwitchTypeView(final LayoutInflater inflater, final DeviceData device) {
        View deviceListItemView = inflater.inflate(R.layout.device_list_item_2, null);

        final TextView mDeviceNameTextView = (TextView) deviceListItemView.findViewById(R.id.device_name_text);

        View mDeviceViewContainer = deviceListItemView.findViewById(R.id.device_view_container);
        final ImageButton mGraphIcon = (ImageButton) deviceListItemView.findViewById(R.id.graph_icon);
        final ImageButton mUpdateFirmwareIcon = (ImageButton) deviceListItemView.findViewById(R.id.update_firmware_icon);
        final ImageButton mScheduleIcon = (ImageButton) deviceListItemView.findViewById(R.id.schedule_icon);
        final ImageButton mDeleteButton = (ImageButton) deviceListItemView.findViewById(R.id.delete_btn);
        final ImageButton currentGaugeBtn = (ImageButton) deviceListItemView.findViewById(R.id.current_gauge_icon);
        final ImageButton setNotificationPushBtn = (ImageButton) deviceListItemView.findViewById(R.id.notification_icon);
        final ImageButton voiceControlBtn = (ImageButton) deviceListItemView.findViewById(R.id.voice_control_icon);
        final ImageButton ledBrightnessControlBtn = (ImageButton) deviceListItemView.findViewById(R.id.led_brightness_icon);
        final ImageButton infoBtn = (ImageButton) deviceListItemView.findViewById(R.id.info_icon);
        final View btnContainer = deviceListItemView.findViewById(R.id.btn_container);

        mDeviceNameTextView.setText(device.getDeviceName());

        mDeviceNameTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDeviceNameChangeDialog(device.getHashedMac(), device.getDeviceName(), false);
            }
        });
        
        // The empty click listener makes the container clickable so the item selector shows
        // pressed state and a long click can be detected.
        mDeviceViewContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        
        // long click toggles the switch of the device
        mDeviceViewContainer.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(final View v) {
                if (mDbMgr == null) {
                    mDbMgr = DbMgr.getInstance(getActivity());
                }
                final String deviceHashedMac = device.getHashedMac();
                DeviceViewData deviceViewData = mDeviceViewMap.get(deviceHashedMac);
                DeviceData mDeviceData = ((MainActivity) getActivity()).getDeviceFromUserDeviceDataList(deviceHashedMac);

                //vibrate the phone
                Vibrator v2 = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
                v2.vibrate(100);

                // The state array is cloned so flipping switch 0 here does not change the stored
                // device state before the device reports back; the toggled copy is what gets sent.
                int[] allSwitchState = ((MainActivity) getActivity()).getDeviceFromUserDeviceDataList(deviceHashedMac).getAllSwitchState().clone();
                String tempSwitchCommandStr = "off";

                // Only switch 0 is toggled: 0 becomes 1 with command "on", 1 becomes 0 with
                // command "off". Any other value leaves the array unchanged and keeps the default
                // "off" command string.
                if (allSwitchState[0] == 0) {
                    allSwitchState[0] = 1;
                    tempSwitchCommandStr = "on";
                }
                else if (allSwitchState[0] == 1) {
                    allSwitchState[0] = 0;
                    tempSwitchCommandStr = "off";
                }
                
                // A disconnected device gets the on/off string over HTTP on a background thread so
                // the network call stays off the UI thread; a connected device gets the whole
                // toggled state array through the service utils instead.
                if(mDeviceData.isDisconnected()) {
                    // device is not reachable directly, send the command over HTTP
                	final int tempSwitchNum = allSwitchState[0];
                	final String tempSwitchCommandStr2 = tempSwitchCommandStr;
                	Thread mTempThread = new Thread(new Runnable() {
						
						@Override
						public void run() {
                            // The HTTP command is only sent when the activity is not in offline
                            // mode and the internet is reachable; otherwise the long click only
                            // vibrates and logs.
                            if(!((MainActivity) getActivity()).isOfflineMode() && Utils.isInternetConnected(((MainActivity) getActivity()).getConnectivityManager())) {
                                String mRandomMessageIdForMqtt = null;
                                try {
                                    // The message id is built as the hashed username followed by
                                    // the current time in milliseconds, but it is not passed to
                                    // the HTTP call.
                                    mRandomMessageIdForMqtt = mServiceUtils.hashString(mUserData.getUsername()) + System.currentTimeMillis();
                                    API.sendDeviceSwitchCommandUsingHttp(mUserData.getUsername(), mUserData.getPassword(), deviceHashedMac, tempSwitchCommandStr2);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
						}
					});
                	mTempThread.start();
                }
                else {
                	mServiceUtils.sendPowerCommand(deviceHashedMac, allSwitchState);
                }

                if(SmartSwitchApplication.LOG)
                    Utils.printLog(4096, "SmartSwitch", "single switch: " + Arrays.toString(allSwitchState));

                return true;
            }
        });

        mGraphIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mServiceUtils != null) {
	                // Pending callbacks are cleared before the activity opens the graph, so late
	                // updates do not act on this list while it is left.
	                mCallbackHandler.removeCallbacksAndMessages(null);
	                if (((MainActivity) getActivity()).getHandler() != null) {
	                    ((MainActivity) getActivity()).getHandler().obtainMessage(MainActivity.CHANGE_TO_DEVICE_USAGE_FRAGMENT, device).sendToTarget();
	                }
                }
            }
        });

        mUpdateFirmwareIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String title = getActivity().getString(R.string.update_firmware_title);
                String content = String.format(getActivity().getString(R.string.update_firmware_content), device.getDeviceName());
                if (mServiceUtils != null) {
                    showUpdateFirmwareDialog(title, content, device.getHashedMac());
                }
            }
        });
        
        mGraphIcon.setEnabled(false);
        
        mScheduleIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mServiceUtils != null) {
                    device.clearScheduleToFilterList();
                    device.setShowSchedule(true);
                    requestScheduleList(device, 0);
                }
            }
        });
        
        mScheduleIcon.setEnabled(false);

        // Delete needs a long press so a tap alone cannot remove a device.
        mDeleteButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showDeleteDeviceDialog(device);
                return true;
            }
        });

        currentGaugeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mServiceUtils != null) {
                    showDeviceCurrentLimitDialog(device);
                }
            }
        });
        currentGaugeBtn.setEnabled(false);

        setNotificationPushBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSetNotificationDialog(device);
            }
        });
        setNotificationPushBtn.setEnabled(false);
        
        voiceControlBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showVoiceControlDialog(device);
            }
        });

        ledBrightnessControlBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mServiceUtils != null) {
                    showDeviceLEDBrightnessControlDialog(device);
                }
            }
        });
        ledBrightnessControlBtn.setEnabled(false);
        
        infoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDeviceInfoDialog(device);
            }
        });
        infoBtn.setEnabled(false);


        btnContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        return deviceListItemView;
    }

    /**
     * Builds the list item for a multi-switch device: a base view plus one child row per switch,
     * added in switch order so child index equals switch number.
     */
    private View createMultiSwitchTypeView(final LayoutInflater inflater, final DeviceData device) {
        View deviceListItemView = inflater.inflate(R.layout.device_list_item_multi_base, null);
        final TextView mDeviceNameTextView = (TextView) deviceListItemView.findViewById(R.id.device_name_text);
        final ImageButton mGraphIcon = (ImageButton) deviceListItemView.findViewById(R.id.graph_icon);
        final View btnContainer = deviceListItemView.findViewById(R.id.btn_container);
        final ImageButton mUpdateFirmwareIcon = (ImageButton) deviceListItemView.findViewById(R.id.update_firmware_icon);
        final ImageButton mDeleteButton = (ImageButton) deviceListItemView.findViewById(R.id.delete_btn);
        final ImageButton currentGaugeBtn = (ImageButton) deviceListItemView.findViewById(R.id.current_gauge_icon);
        final ImageButton voiceControlBtn = (ImageButton) deviceListItemView.findViewById(R.id.voice_control_icon);
        final ImageButton setNotificationPushBtn = (ImageButton) deviceListItemView.findViewById(R.id.notification_icon);
        final ImageButton infoBtn = (ImageButton) deviceListItemView.findViewById(R.id.info_icon);
        LinearLayout mSwitchItemContainer = (LinearLayout) deviceListItemView.findViewById(R.id.device_switch_item_container);

        mDeviceNameTextView.setText(device.getDeviceName());

        mDeviceNameTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDeviceNameChangeDialog(device.getHashedMac(), device.getDeviceName(), false);
            }
        });


        mGraphIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mServiceUtils != null) {
	                mCallbackHandler.removeCallbacksAndMessages(null);
	                if (((MainActivity) getActivity()).getHandler() != null) {
	                    ((MainActivity) getActivity()).getHandler().obtainMessage(MainActivity.CHANGE_TO_DEVICE_USAGE_FRAGMENT, device).sendToTarget();
	                }
                }
            }
        });
        mGraphIcon.setEnabled(false);


        btnContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        mUpdateFirmwareIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String title = getActivity().getString(R.string.update_firmware_title);
                String content = String.format(getActivity().getString(R.string.update_firmware_content), device.getDeviceName());
                if (mServiceUtils != null) {
                    showUpdateFirmwareDialog(title, content, device.getHashedMac());
                }
            }
        });

        mDeleteButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showDeleteDeviceDialog(device);
                return true;
            }
        });

        currentGaugeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDeviceCurrentLimitDialog(device);
            }
        });
        currentGaugeBtn.setEnabled(false);

        voiceControlBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showVoiceControlDialog(device);
            }
        });
        voiceControlBtn.setEnabled(false);
        
        
        setNotificationPushBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSetNotificationDialog(device);
            }
        });
        setNotificationPushBtn.setEnabled(false);

        infoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDeviceInfoDialog(device);
            }
        });
        infoBtn.setEnabled(false);

        for (int mIndex = 0; mIndex < device.getSwitchCount(); mIndex++) {
            final View mSwitchItemView = inflater.inflate(R.layout.device_list_item_multi_item, null);
			ImageView mImageView = (ImageView) mSwitchItemView.findViewById(R.id.icon_image);
            final ImageButton mScheduleIcon = (ImageButton) mSwitchItemView.findViewById(R.id.schedule_icon);
            setMultiSwitchIconImage(device, mImageView, mIndex);
			
			// the tag holds the switch number of this item
			mSwitchItemView.setTag(mIndex);
			mSwitchItemView.setOnClickListener(new View.OnClickListener() {
			    @Override
			    public void onClick(View v) {
			    }
			});

			mSwitchItemView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					if (v.getTag() != null) {
						Integer mSwitchNumber = (Integer) v.getTag();
						// vibrate the phone
						Vibrator v2 = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
						v2.vibrate(100);
						// The last argument is passed as false.
						handleMultiSwitchLongClick(device,
								mSwitchNumber, false);
					}
					return true;
				}
			});
			
			// The schedule icon also carries the switch number, so the schedule list is requested
			// for that switch only.
			mScheduleIcon.setTag(mIndex);
            mScheduleIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mServiceUtils != null && v.getTag() != null) {
                        Integer mSwitchNumber = (Integer) v.getTag();
                        device.clearScheduleToFilterList();
                        requestScheduleList(device, mSwitchNumber);
                    }
                }
            });
            
            mScheduleIcon.setEnabled(false);
            
            // Rows must be added in index order; setDeviceConnected and setDeviceDisconnected
            // address them with getChildAt by switch number.
            mSwitchItemContainer.addView(mSwitchItemView);
        }
        return deviceListItemView;
    }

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
                        String bssidName = Utils.getWifiBssid(((MainActivity) getActivity()).getWifiManager());

                        String hashedUsername = mServiceUtils.hashString(((MainActivity) getActivity()).getCurrentUser().getUsername());
                        String keyUserMdnsWifiInfo = "userMdnsWifiInfo_" + hashedUsername;
                        String profileId = Integer.toString(((MainActivity) getActivity()).getCurrentProfileData().getUuid());

                        String userMdnsWifiInfoJsonStr = mSettings.getString(keyUserMdnsWifiInfo, null);
                        // mDNS is activated only when the stored per-user JSON has an entry for
                        // this profile's uuid containing the current SSID whose stored BSSID
                        // matches the current one. Any parse failure leaves it off.
                        if (userMdnsWifiInfoJsonStr != null) {
                            try {
                                JSONObject userMdnsWifiInfoJsonObj = new JSONObject(userMdnsWifiInfoJsonStr);
                                if (userMdnsWifiInfoJsonObj.has(profileId) && !userMdnsWifiInfoJsonObj.isNull(profileId)) {
                                    JSONObject mdnsWifiInfoJsonObj = userMdnsWifiInfoJsonObj.getJSONObject(profileId);
                                    if (mdnsWifiInfoJsonObj.has(ssidName)) {
                                        String oldBssidName = mdnsWifiInfoJsonObj.getString(ssidName);
                                        if (oldBssidName.equalsIgnoreCase(bssidName)) {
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

    /**
     * Dismisses every open dialog when the data connection drops and clears the pending profile
     * change, so no dialog acts on stale device data.
     */
    public void handleNoDataConnection() {
        mProfileChanged = false;
        if (mScheduleDialog != null) {
            mScheduleDialog.dismiss();
            mDialogVisible = false;
        }
        if (mScheduleListDialog != null) {
            mScheduleListDialog.dismiss();
        }
        if (mTimeDialog != null) {
            mTimeDialog.dismiss();
        }
        if (mTimeErrorDialog != null) {
            mTimeErrorDialog.dismiss();
        }
    }

    private class ScheduleRequestRunnable implements Runnable {
        private WeakReference<DeviceListFragment> mActivity;

        public ScheduleRequestRunnable(DeviceListFragment activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void run() {
            DeviceListFragment activity = mActivity.get();
            // The fragment is held weakly, so a posted run after the fragment was collected,
            // removed or detached does nothing.
            if (activity != null && !activity.isRemoving() && !activity.isDetached()) {
                // Removing pending copies ensures one schedule request shows one dialog even if
                // the runnable was posted more than once.
                activity.mCallbackHandler.removeCallbacks(activity.mScheduleListRequestRunnable);
                activity.mScheduleListRequested = false;

                DeviceViewData deviceViewData = mDeviceViewMap.get(mScheduleRequestedDeviceMac);
                if (deviceViewData != null) {
                    DeviceData deviceData = ((MainActivity) activity.getActivity()).getDeviceFromUserDeviceDataList(
                            deviceViewData.getDeviceHashedMac());
                    // Single switches always open the schedule list at index 0; multi-switch
                    // groups open at the requested index.
                    if (deviceData.getDeviceType().equals("Pid00")) {
                        showScheduleListDialog(deviceData, 0);
                    } else if (deviceData.getDeviceType().equals("Pid01") ||
                            deviceData.getDeviceType().equals("Pid03")) {
                        showScheduleListDialog(deviceData, activity.mScheduleListRequestedIndex);
                    }
                }
            }
        }
    }

    private class DeviceListRunnable implements Runnable {
        private int mScrollPosition;

        @Override
        public void run() {
            if (getActivity() == null)
                return;

            try {
                if (mDbMgr == null)
                    mDbMgr = DbMgr.getInstance(getActivity());

                if (SmartSwitchApplication.LOG)
                    Utils.printLog(4096, "SmartSwitch", "DeviceListAsyncTask - profileId: " + mProfileData.getId());

                final ArrayList<DeviceData> deviceList = mDbMgr.getDeviceList(mUserData.getId(), mProfileData.getUuid());

                // Device reordering is only possible with devices while online
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Reordering is enabled only when there is at least one device and the
                            // app is not in offline mode.
                            if (!deviceList.isEmpty() && !((MainActivity) getActivity()).isOfflineMode())
                                ((MainActivity) getActivity()).setChangeDeviceOrderEnable(true);
                            else
                                ((MainActivity) getActivity()).setChangeDeviceOrderEnable(false);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

                // When the database asks for new positions, each device gets its current list
                // index as its position and is saved, e.g. three devices get 0, 1 and 2.
                if (mDbMgr.shouldSetNewDevicePosition()) {
                    for (int i = 0; i < deviceList.size(); i++) {
                        deviceList.get(i).setPosition(i);
                        mDbMgr.updateDevice(deviceList.get(i));
                    }
                }

                if (SmartSwitchApplication.LOG)
                    Utils.printLog(4096, "SmartSwitch", "DeviceListAsyncTask - device list size: " + deviceList.size());

                LayoutInflater inf = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                mContainerLayout = (LinearLayout) mDeviceScrollView.findViewById(R.id.device_list_container);

                mScrollPosition = ((MainActivity) getActivity()).getDeviceScrollViewPosition();

                // A full rebuild happens on first load, after a profile change, or when no views
                // are cached; otherwise the cached device views are re-added in the new order
                // without being recreated.
                if (!mFragmentAlreadyLoaded ||
                        mProfileChanged ||
                        mDeviceViewMap.isEmpty()) {
                    // The disconnect timer is stopped before the map is cleared and restarted
                    // after the rebuild, so it never checks a half-filled map.
                    stopInitialCheckDeviceDisconnectTimer();
                    mDeviceViewMap.clear();
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mContainerLayout.removeAllViews();

                            // When a saved scroll position exists, a progress dialog covers the
                            // list until the layout listener below has restored the position and
                            // hides it 500 ms later.
                            if (mScrollPosition > 0)
                                ((MainActivity) getActivity()).showProgressDialog(getString(R.string.loading_device));
                            else {
                                if (deviceList.size() > 0) {
                                    mDeviceScrollView.setVisibility(View.VISIBLE);
                                    mNoDeviceView.setVisibility(View.GONE);
                                } else {
                                    mDeviceScrollView.setVisibility(View.GONE);
                                    mNoDeviceView.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    });

                    // Computed once before the loop, because the loop adds devices to the user
                    // device list; checking inside the loop would see it non-empty after the first
                    // device.
                    boolean userDeviceListEmpty = ((((MainActivity) getActivity()).getUserDeviceDataList() == null) ||
                            (((MainActivity) getActivity()).getUserDeviceDataList().isEmpty()));

                    for (int i = 0; i < deviceList.size(); i++) {
                        DeviceData deviceFromServer = ((MainActivity) getActivity()).getDeviceFromUserDeviceDataList(
                                deviceList.get(i).getHashedMac());
                        // A device stored locally but not yet reported by the server is added to
                        // the user device list so every device has a DeviceData entry to draw
                        // from.
                        if (deviceFromServer == null) {
                            ((MainActivity) getActivity()).addDeviceToUserDeviceDataList(deviceList.get(i));
                            deviceFromServer = ((MainActivity) getActivity()).getDeviceFromUserDeviceDataList(
                                    deviceList.get(i).getHashedMac());
                        }

                        View itemView;
                        RelativeLayout processDialogLayout = null;
                        if (deviceFromServer.getDeviceType().equals("Pid00")) {
                            itemView = createSingleSwitchTypeView(inf, deviceFromServer);
                        } else if (deviceFromServer.getDeviceType().equals("Pid01") ||
                                deviceFromServer.getDeviceType().equals("Pid03")) { // multi-switch group
                            itemView = createMultiSwitchTypeView(inf, deviceFromServer);
                        } else if (deviceFromServer.getDeviceType().equals("Pid02")) // motion sensor
                            itemView = createMotionSensorTypeView(inf, deviceFromServer);
                        else
                            itemView = null;

                        if (itemView != null)
                            processDialogLayout = (RelativeLayout) itemView.findViewById(R.id.update_progress_layout);

                        // Every rebuilt device starts marked disconnected with a pending schedule
                        // request, until a server report or the disconnect timer says otherwise.
                        deviceFromServer.setRequestSchedule(true);

                        deviceFromServer.setDisconnected(true);

                        final DeviceViewData deviceViewData =
                                new DeviceViewData(deviceFromServer.getHashedMac(), itemView, deviceFromServer);
                        deviceViewData.setDisconnected(true);

                        final View finalItemView = itemView;
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (finalItemView != null) {
                                    disableDeviceButton(deviceViewData, false);
                                    mContainerLayout.addView(finalItemView);
                                }
                            }
                        });

                        mDeviceViewMap.put(deviceFromServer.getHashedMac(), deviceViewData);

                        final DeviceData deviceDataReceivedFromServer = ((MainActivity) getActivity()).getDeviceFromUserDeviceDataList(
                                deviceFromServer.getHashedMac());

                        // Without a server report, the progress overlay is shown in offline mode,
                        // or online only when the user device list was empty before this pass.
                        if (processDialogLayout != null) {
                            if (deviceDataReceivedFromServer.getDeviceReport() == null) {
                                if (((MainActivity) getActivity()).isOfflineMode()) {
                                    final RelativeLayout finPd = processDialogLayout;
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            showProcessDialogOnDeviceView(finPd, true, false, null);
                                        }
                                    });
                                } else {
                                    if (userDeviceListEmpty) {
                                        final RelativeLayout finPd = processDialogLayout;
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                showProcessDialogOnDeviceView(finPd, true, false, null);
                                            }
                                        });
                                    }
                                }
                            } else if (!((MainActivity) getActivity()).isNoDeviceLoggedIn() &&
                                    ((MainActivity) getActivity()).isShowProcessDialogForReconnect()) {
                                // A device whose last server update is more than 40 seconds old is
                                // shown as disconnected; 40 seconds or newer is shown as
                                // connected. Both times are in seconds from Utils.getTimeInSec.
                                if (Utils.getTimeInSec() - deviceFromServer.getServerDeviceDataUpdatedTime() > 40) {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            setDeviceDisconnected(deviceViewData);
                                        }
                                    });
                                } else {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            setDeviceConnected(deviceViewData, false);
                                        }
                                    });
                                }
                            } else {
                                if (userDeviceListEmpty) {
                                    final RelativeLayout finPd = processDialogLayout;
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            showProcessDialogOnDeviceView(finPd, true, false, null);
                                        }
                                    });
                                }
                            }
                        }

                        if (deviceDataReceivedFromServer != null) {
                            if (deviceDataReceivedFromServer.getServerDeviceDataUpdatedTime() > 0) {
                                // The switch state is copied from the server data into
                                // deviceFromServer as the text is updated, so the view and the
                                // stored state stay in step.
                                if (deviceFromServer.getDeviceType().equals("Pid00")) {
                                    TextView switchTextView = (TextView) itemView.findViewById(R.id.device_status_text);
                                    ImageView switchIconView = (ImageView) itemView.findViewById(R.id.icon_image);

                                    if (switchTextView != null) {
                                        deviceFromServer.setSwitchState(0, deviceDataReceivedFromServer.isOn(0));
                                        updateSwitchStateText(switchTextView, deviceDataReceivedFromServer.isOn(0));
                                    }

                                    if (switchIconView != null) {
                                        updateSingleSwitchIcon(switchIconView, deviceDataReceivedFromServer.isOn(0));
                                    }
                                } else if (deviceFromServer.getDeviceType().equals("Pid01") ||
                                        deviceFromServer.getDeviceType().equals("Pid03")) { // multi-switch group
                                    // Update text and icon
                                    LinearLayout childContainer =
                                            (LinearLayout) itemView.findViewById(R.id.device_switch_item_container);

                                    if (childContainer != null) {
                                        // Only switches that have a child view are updated; extra
                                        // switch states beyond the child count are skipped rather
                                        // than indexing past the container.
                                        for (int j = 0; j < deviceDataReceivedFromServer.getSwitchCount(); j++) {
                                            if (j < childContainer.getChildCount()) {
                                                View childView = childContainer.getChildAt(j);
                                                TextView switchTextView = (TextView) childView.findViewById(R.id.device_status_text);
                                                ImageView switchIconView = (ImageView) childView.findViewById(R.id.icon_image);

                                                deviceFromServer.setSwitchState(j, deviceDataReceivedFromServer.isOn(j));
                                                if (switchTextView != null)
                                                    updateSwitchStateText(switchTextView, deviceDataReceivedFromServer.isOn(j));

                                                if (switchIconView != null) {
                                                    int index = j;
                                                    updateMultiPowerSwitchIcon(deviceFromServer, switchIconView,
                                                            deviceDataReceivedFromServer.isOn(j), index);
                                                }
                                            }
                                        }
                                    }
                                }

                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        updateDeviceDataReceivedFromServer(deviceDataReceivedFromServer);
                                    }
                                });
                            }
                        }
                    }

                    startInitialCheckDeviceDisconnectTimer();
                } else {
                    stopInitialCheckDeviceDisconnectTimer();
                    for (int i = 0; i < deviceList.size(); i++) {
                        final DeviceData deviceData = ((MainActivity) getActivity()).getDeviceFromUserDeviceDataList(
                                deviceList.get(i).getHashedMac());
                        // The map lookup dereferences deviceData before the null check below, so a
                        // device in the database but absent from the user device list throws here
                        // and the catch ends the whole refresh.
                        final DeviceViewData deviceViewData = mDeviceViewMap.get(deviceData.getHashedMac());

                        // Reset a firmware update that has been pending for too long
                        if (deviceData != null && deviceData.isFirmwareUpdating() &&
                                Utils.getTimeInSec() - deviceData.getFirmwareUpdatedRequestedTime() > 15) {
                            deviceData.setFirmwareUpdateStatus(false);
                            deviceData.setFirmwareUpdateMsgSent(false);
                            deviceData.setFirmwareUpdateRequestedTime(0);

                            if (deviceViewData != null) {
                                deviceViewData.setFirmwareUpdating(false);
                                // Marking the view to start updating again lets the next status
                                // pass redraw the device as idle instead of leaving the progress
                                // overlay up.
                                deviceViewData.setStartUpdating(true);
                            }
                        }

                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (deviceViewData != null && deviceViewData.getDeviceView() != null) {
                                    View itemView = deviceViewData.getDeviceView();

                                    // A view kept in mDeviceViewMap may still be attached to the
                                    // old container, and addView throws if the child already has a
                                    // parent, so it is detached first.
                                    if (itemView.getParent() != null)
                                        ((ViewGroup) itemView.getParent()).removeView(itemView);

                                    mContainerLayout.addView(itemView);

                                    if (deviceData.isFirmwareUpdating()) {
                                        RelativeLayout processLayout = (RelativeLayout) itemView.findViewById(R.id.update_progress_layout);

                                        if (processLayout != null)
                                            showProcessDialogOnDeviceView(processLayout, true, true,
                                                    getActivity().getString(R.string.update_firmware_message));
                                    }

                                    if (deviceData.shouldDisableDeviceButtonOnStart()) {
                                        disableDeviceButton(deviceViewData, false);

                                        deviceData.setDisableDeviceButtonOnStart(false);
                                    }
                                }
                            }
                        });
                    }

                    startInitialCheckDeviceDisconnectTimer();
                }

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (deviceList.size() > 0) {
                            mDeviceScrollView.setVisibility(View.VISIBLE);

                            // Scroll position after all view been re-layout completed
                            ViewTreeObserver vto = mDeviceScrollView.getViewTreeObserver();
                            // Scrolling must wait for the re-added views to be laid out; scrolling
                            // earlier would be clamped to the old, shorter content height.
                            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                                @Override
                                public void onGlobalLayout() {
                                    // A request for a new device list overrides the saved position
                                    // and scrolls to the top; the flag is cleared once the scroll
                                    // is applied.
                                    if (mCreateNewDeviceListRequested)
                                        mDeviceScrollView.scrollTo(0, 0);
                                    else {
                                        if (mScrollPosition > 0)
                                            mDeviceScrollView.scrollTo(0, mScrollPosition);
                                    }

                                    mCallbackHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            // mIsFinish keeps the delayed hide from reaching a
                                            // MainActivity that is finishing.
                                            if (!mIsFinish)
                                                ((MainActivity) getActivity()).hideProgressDialog();
                                        }
                                    }, 500);

                                    // The listener removes itself so the scroll is applied once,
                                    // not on every later layout pass.
                                    mDeviceScrollView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                    mCreateNewDeviceListRequested = false;
                                }
                            });
                            mNoDeviceView.setVisibility(View.GONE);
                        } else {
                            mDeviceScrollView.setVisibility(View.GONE);
                            mNoDeviceView.setVisibility(View.VISIBLE);
                        }
                    }
                });

                ((MainActivity) getActivity()).showDrawerHandle();

                // With no devices the layout listener is never added, so nothing else would hide
                // the progress dialog.
                if (deviceList.isEmpty()) {
                    // Hide progress dialog directly if there is no device in list
                    ((MainActivity) getActivity()).hideProgressDialog();
                }

                // Clear value until next showing up
                ((MainActivity) getActivity()).resetShowProcessDialogForReconnect();

                if (SmartSwitchApplication.LOG)
                    Utils.printLog(4096, "SmartSwitch", "DeviceListAsyncTask Done");

                // Set only after a pass without exceptions; a failed pass leaves the next one
                // doing a full rebuild.
                mFragmentAlreadyLoaded = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private class CallbackHandler extends Handler {

        /**
         * Held weakly so queued messages do not keep a destroyed fragment alive; handleMessage
         * returns early once the referent is collected.
         */
        private final WeakReference<DeviceListFragment> mActivity;
        CallbackHandler(DeviceListFragment activity) {
            mActivity = new WeakReference<DeviceListFragment>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final DeviceListFragment activity = mActivity.get();

            // if activity is null or finish now, we should ignore
            if (activity == null || activity.isRemoving() || activity.isDetached()) {
                return;
            }
            // Any exception thrown by a case, including a ClassCastException on msg.obj or a
            // NullPointerException on a missing device, is swallowed, so a failing message leaves
            // partial state and is not retried.
            try {

                switch (msg.what) {
                    case 12:
                        CallbackMessage deviceDetailsCallbackMessage = (msg.obj != null) ? (CallbackMessage)msg.obj : null;
                        List<String> keyList = null;
                        List<String> disconnectedMacList = null;

                        if (deviceDetailsCallbackMessage != null && deviceDetailsCallbackMessage.getObject() != null) {

                            // The payload is a list of one or two MAC lists: index 0 holds
                            // disconnected MACs and index 1, when present, holds key MACs. Any
                            // other size leaves both lists null, so every device counts as not
                            // found.
                            ArrayList<ArrayList<String>> macStringList = (ArrayList<ArrayList<String>>) deviceDetailsCallbackMessage.getObject();

                            if (macStringList.size() == 2) {
                                disconnectedMacList = macStringList.get(0);
                                keyList = macStringList.get(1);
                            } else if (macStringList.size() == 1) {
                                disconnectedMacList = macStringList.get(0);
                            }

                            if (mDeviceViewMap != null && !mDeviceViewMap.isEmpty()) {
                                Iterator iterator = mDeviceViewMap.entrySet().iterator();
                                while(iterator.hasNext()) {
                                    Map.Entry pairs = (Map.Entry) iterator.next();
                                    String hashedMac = (String) pairs.getKey();
                                    boolean isMacFound = false;

                                    if (disconnectedMacList != null) {
                                        for(int i = 0; i < disconnectedMacList.size(); i++) {
                                            if (disconnectedMacList.get(i).equals(hashedMac)) {
                                                isMacFound = true;
                                                break;
                                            }
                                        }
                                    }

                                    if (keyList != null && !isMacFound) {
                                        for(int i = 0; i < keyList.size(); i++) {
                                            if (keyList.get(i).equals(hashedMac)) {
                                                isMacFound = true;
                                                break;
                                            }
                                        }
                                    }

                                    // A device is treated as unreported only when its hashed MAC
                                    // is in neither list; the lookup is linear, so cost grows with
                                    // devices times list length.
                                    if (!isMacFound) {

                                        final DeviceViewData deviceView = mDeviceViewMap.get(hashedMac);
                                        if (deviceView != null) {
                                            deviceView.getDeviceView();
                                        }
                                    }
                                }
                            }
                        }
                        break;

                    case 1:
                        // mark every device without a device report as disconnected
                        if (mDeviceViewMap != null && !mDeviceViewMap.isEmpty()) {
                            for (Iterator iterator = mDeviceViewMap.entrySet().iterator(); iterator.hasNext();) {
                                Map.Entry pairs = (Map.Entry) iterator.next();
                                final DeviceViewData tempViewData = (DeviceViewData) pairs.getValue();
                                // getDeviceFromUserDeviceDataList is dereferenced directly, so a
                                // view entry without matching device data throws and the handler's
                                // catch ends the whole loop.
                                if (((MainActivity)getActivity()).getDeviceFromUserDeviceDataList(tempViewData.getDeviceHashedMac()).getDeviceReport() == null
                                        && !(mServiceUtils.isOfflineMode())) {
                                    // The disconnect is posted to the UI thread, which runs after
                                    // this loop finishes rather than inline.
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            setDeviceDisconnected(tempViewData);
                                        }
                                    });
                                }
                            }
                        }
                        break;

                    case 2:
                        if (SmartSwitchApplication.LOG)
                            Utils.printLog(4096, "SmartSwitch", "ICE_STOP_DONE - " + mIsFinish + ", " + mProfileChanged);
                        // The stop has finished, so report and sensor messages (cases 4 and 6) are
                        // no longer skipped on account of it.
                        mStopRequested = false;
                        // Switching to device add takes priority over a pending profile change;
                        // only one of the two runs per stop-done message.
                        if (mChangeToDeviceAdd) {
                            // Clearing every queued message and runnable here also drops a pending
                            // schedule-list timeout posted through this handler.
                            mCallbackHandler.removeCallbacksAndMessages(null);
                            mChangeToDeviceAdd = false;
                            mFragmentAlreadyLoaded = false;
                            ((MainActivity)getActivity()).getHandler().obtainMessage(MainActivity.CHANGE_TO_DEVICE_ADD_FRAGMENT).sendToTarget();
                        }
                        else if (mProfileChanged) {
                            mCallbackHandler.removeCallbacksAndMessages(null);
                            // The profile change runs before mProfileChanged is reset, so while
                            // processChangeProfile runs, cases 3, 4, 6 and 7 still skip their
                            // messages.
                            processChangeProfile();
                            mProfileChanged = false;

                        }
                        break;

                    case 4:
                        // Reports arriving during a profile change or a pending stop are ignored
                        // so they do not repaint views that are about to be replaced.
                        if (mProfileChanged || mStopRequested) {
                            break;
                        }

                        CallbackMessage cbMessage = (msg.obj instanceof CallbackMessage) ? (CallbackMessage) msg.obj : null;
                        if (cbMessage != null) {
                            DeviceReport deviceReport = (cbMessage.getObject() instanceof DeviceReport) ? (DeviceReport) cbMessage.getObject() : null;
                            DeviceViewData deviceViewData = mDeviceViewMap.get(cbMessage.getHashedMac());
                            DeviceData deviceData = ((MainActivity)getActivity()).getDeviceFromUserDeviceDataList(cbMessage.getHashedMac());

                            // The first report for a device flagged this way only clears the flag
                            // and is otherwise dropped; the next report is processed normally.
                            if (deviceData != null && deviceData.shouldDisableDeviceButtonOnStart()) {
                                deviceData.setDisableDeviceButtonOnStart(false);
                                break;
                            }

                            if (deviceViewData != null) {
                                RelativeLayout progressLayout = (RelativeLayout)deviceViewData.getDeviceView().findViewById(R.id.update_progress_layout);
                                // The update state is read and changed under the view's mutex so
                                // the counter and flags change together.
                                synchronized (deviceViewData.getDeviceViewDataMutex()){
                                    // While an update is running or has not yet been allowed to
                                    // start, reports are counted instead of applied.
                                    if (!deviceViewData.canStartUpdating() || deviceViewData.isFirmwareUpdating()) {
                                        if (deviceData != null) {
                                            if (deviceData.isMaster()) {
                                                // A device, or the master of a non-master device,
                                                // that is both updating firmware and downloading
                                                // power usage data skips the report without
                                                // incrementing the counter.
                                                if (deviceData.isFirmwareUpdating() && deviceData.isDownloadPowerUsageDataRequested()) {
                                                    break;
                                                }
                                            } else {
                                                if (deviceData.isFirmwareUpdating() && deviceData.isDownloadPowerUsageDataRequested()) {
                                                    break;
                                                }

                                                DeviceData masterDeviceData = ((MainActivity)getActivity()).getDeviceFromUserDeviceDataList(cbMessage.getMasterHashedMac());
                                                if (masterDeviceData != null ) {
                                                    if (masterDeviceData.isFirmwareUpdating() && masterDeviceData.isDownloadPowerUsageDataRequested()) {
                                                        break;
                                                    }
                                                }
                                            }
                                        }

                                        deviceViewData.incrementDeviceReportReceivedCounter();
                                        // Up to 10 reports keep the progress overlay showing and
                                        // leave the view untouched; the 11th clears the update
                                        // flags and resets the counter, so normal handling
                                        // resumes.
                                        if (deviceViewData.getDeviceReportReceivedCounter() <= 10) {
                                            if (progressLayout != null && progressLayout.getVisibility() == View.GONE) {
                                                showProcessDialogOnDeviceView(progressLayout, false, true, null);
                                            }
                                            // deviceReport is dereferenced here without a null
                                            // check, so a payload that is not a DeviceReport
                                            // throws while the device is updating.
                                            if (hasMasterName(deviceReport.getHashedMac())) {
                                                removeMasterName(deviceReport.getHashedMac());
                                            }
                                            break;
                                        }

                                        deviceViewData.setStartUpdating(true);
                                        deviceViewData.setFirmwareUpdating(false);
                                        deviceViewData.resetDeviceReportReceivedCounter();

                                        if (deviceData != null) {
                                            deviceData.setFirmwareUpdateStatus(false);
                                            deviceData.setFirmwareUpdateMsgSent(false);
                                            deviceData.setFirmwareUpdateRequestedTime(0);
                                        }
                                    }
                                }


                                if (deviceReport != null) {
                                    // A report whose own MAC equals its master MAC comes from a
                                    // master; otherwise the device is a slave.
                                    if (deviceReport.getHashedMac().equals(deviceReport.getMasterHashedMac())) {
                                        setAsMasterDevice(deviceReport.getHashedMac());
                                    } else {
                                        setAsSlaveDevice(deviceReport.getHashedMac());
                                    }
                                }

                                // If the master named in the message is not yet known it is first
                                // marked as a master, then recorded on this device either way.
                                if (hasMasterName(cbMessage.getMasterHashedMac())) {
                                    deviceData.setMasterHashedMac(cbMessage.getMasterHashedMac());
                                } else {
                                    setAsMasterDevice(cbMessage.getMasterHashedMac());
                                    deviceData.setMasterHashedMac(cbMessage.getMasterHashedMac());
                                }

                                updateDeviceReportToView(deviceReport);
                                enableDeviceButton(deviceViewData);
                                setDeviceConnected(deviceViewData, true);
                                deviceViewData.setDisconnected(false);
                                // progressLayout is used without a null check here, unlike the
                                // guarded visibility check above.
                                progressLayout.setVisibility(View.GONE);
                                progressLayout.removeAllViews();

                                // This repeats the slave marking based on the message MACs, which
                                // can differ from the report MACs checked above.
                                if (!cbMessage.getHashedMac().equals(cbMessage.getMasterHashedMac())) {
                                    setAsSlaveDevice(deviceReport.getHashedMac());
                                }

                                if (deviceReport != null) {
                                    deviceData.setDeviceReport(deviceReport);
                                    // The receive time is stored in seconds alongside the report.
                                    deviceData.setDeviceReportReceivedFromJNITime(Utils.getTimeInSec());
                                }
                            }

                            if (deviceReport != null && deviceReport.getDeviceVersion() != null) {
                                updateDeviceVersion(deviceReport.getDeviceVersion());

                                String fwVersion = deviceReport.getDeviceVersion().getRawFirmwareVersion();
                                // The raw firmware string decides whether the view shows that an
                                // update is available.
                                boolean isUpdate = OTAVersionChecker.getInstance().hasOTAUpdate(fwVersion);
                                updateNewFirmwareState(deviceReport.getDeviceVersion().getHashedMac(), isUpdate);
                            }

                            // Wi-Fi details are refreshed only for a master whose connection type
                            // is 0.
                            if (deviceData.isMaster() && mServiceUtils != null && mServiceUtils.getConnectionType(deviceData.getHashedMac()) == 0) {
                                String ssid =  Utils.getWifiName(((MainActivity)getActivity()).getWifiManager());
                                String bssid = Utils.getWifiBssid(((MainActivity)getActivity()).getWifiManager());

                                // The SSID is compared ignoring case with the current profile's
                                // SSID; a null SSID counts as a mismatch.
                                if (ssid != null && ssid.equalsIgnoreCase(((MainActivity)getActivity()).getCurrentProfileData().getSSID())) {
                                    ((MainActivity)getActivity()).updateMDNSProfileWifi(ssid, bssid, true);
                                } else {
                                    ((MainActivity)getActivity()).updateMDNSProfileWifi(ssid, bssid, false);
                                }
                            }

                            // A pending schedule request is sent once: setShowSchedule(false)
                            // makes the later schedule reply (case 7) just hide the progress
                            // dialog instead of opening the list.
                            if (deviceData.shouldRequestSchedule()) {
                                deviceData.setShowSchedule(false);
                                if (mServiceUtils != null) {
                                    mServiceUtils.getScheduleList(deviceData.getHashedMac());
                                }
                                deviceData.setRequestSchedule(false);
                            }

                            if (((MainActivity) getActivity()).isNoDeviceLoggedIn()) {
                                ((MainActivity)getActivity()).setNoDeviceLoggedIn(false);
                            }
                        }
                        break;

                    case 6:
                        if (mProfileChanged) {
                            break;
                        }
                        CallbackMessage cbMessageSensor = (msg.obj instanceof CallbackMessage) ? (CallbackMessage)msg.obj : null;
                        if (cbMessageSensor != null) {
                            SensorReport sensorReport = (cbMessageSensor.getObject() instanceof SensorReport) ? (SensorReport)cbMessageSensor.getObject() : null;
                            DeviceViewData deviceViewData = mDeviceViewMap.get(cbMessageSensor.getHashedMac());
                            DeviceData deviceData = ((MainActivity)getActivity()).getDeviceFromUserDeviceDataList(cbMessageSensor.getHashedMac());
                            if (deviceViewData != null) {
                                RelativeLayout progressLayout = (RelativeLayout)deviceViewData.getDeviceView().findViewById(R.id.update_progress_layout);
                                synchronized (deviceViewData.getDeviceViewDataMutex()){
                                    // Sensor reports follow the same 10-report counting rule as
                                    // device reports, but without the firmware and power-usage
                                    // download check.
                                    if (!deviceViewData.canStartUpdating() || deviceViewData.isFirmwareUpdating()) {
                                        deviceViewData.incrementDeviceReportReceivedCounter();
                                        if (deviceViewData.getDeviceReportReceivedCounter() <= 10) {
                                            if (progressLayout != null && progressLayout.getVisibility() == View.GONE) {
                                                showProcessDialogOnDeviceView(progressLayout, false, true, null);
                                            }
                                            if (hasMasterName(sensorReport.getHashedMac())) {
                                                removeMasterName(sensorReport.getHashedMac());
                                            }
                                            break;
                                        }

                                        deviceViewData.setStartUpdating(true);
                                        deviceViewData.setFirmwareUpdating(false);
                                        deviceViewData.resetDeviceReportReceivedCounter();

                                        if (deviceData != null) {
                                            deviceData.setFirmwareUpdateStatus(false);
                                            deviceData.setFirmwareUpdateMsgSent(false);
                                            deviceData.setFirmwareUpdateRequestedTime(0);
                                        }
                                    }
                                }

                                if (sensorReport != null) {
                                    if (sensorReport.getHashedMac().equals(sensorReport.getMasterHashedMac())) {
                                        setAsMasterDevice(sensorReport.getHashedMac());
                                    } else {
                                        setAsSlaveDevice(sensorReport.getHashedMac());
                                    }
                                }

                                // Unlike case 4, an unknown master is not created from a sensor
                                // message.
                                if (hasMasterName(cbMessageSensor.getMasterHashedMac())) {
                                    deviceData.setMasterHashedMac(cbMessageSensor.getMasterHashedMac());
                                }

                                updateSensorReportToView(sensorReport);
                                enableDeviceButton(deviceViewData);
                                setDeviceConnected(deviceViewData, true);
                                deviceViewData.setDisconnected(false);
                                progressLayout.setVisibility(View.GONE);
                                progressLayout.removeAllViews();

                                if (!cbMessageSensor.getHashedMac().equals(cbMessageSensor.getMasterHashedMac())) {
                                    setAsSlaveDevice(sensorReport.getHashedMac());
                                }

                                if (sensorReport != null) {
                                    deviceData.setSensorReport(sensorReport);
                                }
                            }

                            // sensorReport is dereferenced outside the null checks, so a
                            // non-SensorReport payload throws here.
                            if (sensorReport.getDeviceVersion() != null) {
                                updateDeviceVersion(sensorReport.getDeviceVersion());

                                String fwVersion = sensorReport.getDeviceVersion().getRawFirmwareVersion();
                                boolean isUpdate = OTAVersionChecker.getInstance().hasOTAUpdate(fwVersion);
                                updateNewFirmwareState(sensorReport.getDeviceVersion().getHashedMac(), isUpdate);
                            }

                            if (deviceData.shouldSendEnableLogMessage()) {
                                deviceData.setSendEnableLogMessage(false);
                            }
                        }

                        break;

                    case 5:
                        PowerSwitchData switchData = (PowerSwitchData)msg.obj;
                        updatePowerSwitchData(switchData);
                        break;

                    case 3:
                        DeviceViewData deviceViewData = null;
                        if (mProfileChanged) {
                            break;
                        }

                        CallbackMessage cbMessageNoReport = (msg.obj != null) ? (CallbackMessage)msg.obj : null;
                        if (cbMessageNoReport != null) {
                            deviceViewData = mDeviceViewMap.get(cbMessageNoReport.getHashedMac());
                            DeviceData deviceData = ((MainActivity)getActivity()).getDeviceFromUserDeviceDataList(cbMessageNoReport.getHashedMac());

                            if (deviceViewData != null && !mIsFinish && !mProfileChanged) {

                                // No disconnect is applied while a firmware update is running or
                                // has not yet been allowed to start.
                                if (deviceViewData.isFirmwareUpdating()  || !deviceViewData.canStartUpdating()){
                                    break;
                                }

                                // A device is marked disconnected only after initial power data
                                // and a server sync, and never in offline mode.
                                if(deviceData.hasInitialPowerReceived() && deviceData.isDeviceSynchronizedFromJavaServer() && !(mServiceUtils.isOfflineMode())) {
                                    disableDeviceButton(deviceViewData, true);
                                    deviceViewData.setDisconnected(true);
                                    deviceData.setMaster(false);
                                    deviceData.setMasterHashedMac(null);
                                    deviceData.setDisconnected(true);


                                    // Every device whose master is the disconnected device is also
                                    // disconnected and loses its master link.
                                    Iterator iterator = mDeviceViewMap.entrySet().iterator();
                                    while(iterator.hasNext()) {
                                        Map.Entry pairs = (Map.Entry)iterator.next();
                                        DeviceViewData dViewData = (DeviceViewData)pairs.getValue();
                                        DeviceData dD = ((MainActivity) getActivity()).getDeviceFromUserDeviceDataList(dViewData.getDeviceHashedMac());

                                        if (dD.getMasterHashedMac() != null && dD.getMasterHashedMac().equals(cbMessageNoReport.getHashedMac())) {

                                            disableDeviceButton(dViewData, true);
                                            dD.setDisconnected(true);
                                            dViewData.setDisconnected(true);
                                            dD.setMasterHashedMac(null);

                                        }
                                    }

                                    break;
                                }
                                else if (SmartSwitchApplication.isActivityPaused() || getActivity().isFinishing()) {
                                    break;
                                }

                                deviceData.getDeviceName();

                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                    }
                                });
                            }
                        }

                        break;

                    case 9:
                        if (SmartSwitchApplication.LOG)
                            Utils.printLog(4096, "SmartSwitch", "CALLBACK - ICE_DESTROY_DONE");

                        // The teardown runs only when the fragment is finishing; queued work is
                        // cleared first so nothing runs against a closing activity.
                        if (mIsFinish) {
                            mCallbackHandler.removeCallbacksAndMessages(null);
                            ((MainActivity)getActivity()).setFinish(true);

                            // The 500 ms delay lets the progress dialog and activity close after
                            // the pending cleanup.
                            mCallbackHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    ((MainActivity)getActivity()).hideProgressDialog();
                                    ((MainActivity)getActivity()).finishActivity();
                                }
                            }, 500);
                        }
                        break;

                    case 8:
                        // Errors reported while finishing are logged and not handled.
                        if (!mIsFinish) {
                            CallbackMessage cbMessageError = null;
                            if (msg.obj != null) {
                                cbMessageError = (CallbackMessage)msg.obj;
                            }
                            if (cbMessageError != null) {
                                if (SmartSwitchApplication.LOG)
                                    Utils.printLog(4096, "SmartSwitch", "CALLBACK - ERROR:" + cbMessageError.getValue());
                                handleError(cbMessageError.getValue(), cbMessageError.getHashedMac());
                            }
                        }
                        else {
                            if (SmartSwitchApplication.LOG)
                                Utils.printLog(4096, "SmartSwitch", "CALLBACK - ERROR: ignore error since its finishing.....");
                        }
                        break;

                    case 7:
                        if (mProfileChanged) {
                            break;
                        }

                        CallbackMessage cbMessageScheduleData = (msg.obj instanceof CallbackMessage) ? (CallbackMessage)msg.obj : null;
                        if (cbMessageScheduleData != null) {
                            deviceViewData = mDeviceViewMap.get(cbMessageScheduleData.getHashedMac());
                            DeviceData deviceData = ((MainActivity)getActivity()).getDeviceFromUserDeviceDataList(cbMessageScheduleData.getHashedMac());

                            if (deviceViewData != null) {
                                deviceData.setScheduleTimeList((ArrayList<ScheduleTimeData>)cbMessageScheduleData.getObject());
                                // Schedules are loaded from the database for the requested switch
                                // index, which stays -1 until a request sets it.
                                ArrayList<ScheduleData> scheduleList = mDbMgr.getScheduleList(deviceData, mScheduleListRequestedIndex, true);
                                ArrayList<ScheduleData> duplicateRepeatSchedules = new ArrayList<ScheduleData>();
                                ArrayList<ScheduleData> duplicateSingleSchedules = new ArrayList<ScheduleData>();

                                for (int u = 0; u < scheduleList.size(); u ++) {
                                    ScheduleData sch = scheduleList.get(u);
                                    ScheduleTimeData startTime = sch.getStartTimeData();
                                    ScheduleTimeData endTime = sch.getEndTimeData();
                                    boolean isStartTimeDuplicate = false;
                                    boolean isEndTimeDuplicate = false;
                                    if (!deviceData.getScheduleTimeList().isEmpty()) {
                                        for (int i = 0; i < deviceData.getScheduleTimeList().size(); i++) {
                                            ScheduleTimeData scheTime = deviceData.getScheduleTimeList().get(i);
                                            // A null entry in the device's time list passes the
                                            // index check but matches nothing.
                                            if (scheTime == null || scheTime.getSwitchIndex() == sch.getSwitchIndex()) {
                                                if (scheTime != null && startTime != null &&
                                                        startTime.getDay() == scheTime.getDay() &&
                                                        startTime.getTime() ==  scheTime.getTime() &&
                                                        startTime.getCommand() == scheTime.getCommand() &&
                                                        startTime.getSwitchIndex() == scheTime.getSwitchIndex()) {
                                                    isStartTimeDuplicate = true;
                                                }

                                                if (scheTime != null && endTime != null &&
                                                        endTime.getDay() == scheTime.getDay() &&
                                                        endTime.getTime() ==  scheTime.getTime() &&
                                                        endTime.getCommand() == scheTime.getCommand() &&
                                                        endTime.getSwitchIndex() == scheTime.getSwitchIndex()) {
                                                    isEndTimeDuplicate = true;
                                                }
                                            }
                                        }
                                    }

                                    // "Quick Run" schedules and any schedule whose start or end
                                    // time already exists on the device are not sent again.
                                    if (sch.getName().equals("Quick Run") || isEndTimeDuplicate || isStartTimeDuplicate) {
                                        continue;
                                    }

                                    // An end time with isRepeat equal to 1 goes out as type 2; all
                                    // others go out as type 1.
                                    if (sch.getEndTimeData().isRepeat() == 1) {
                                        duplicateRepeatSchedules.add(sch);
                                    }
                                    else {
                                        duplicateSingleSchedules.add(sch);
                                    }
                                }

                                if (!duplicateRepeatSchedules.isEmpty()) {
                                    sendScheduleListData(deviceData, ScheduleTimeData.SCHEDULE_ADD_REPEAT, duplicateRepeatSchedules);
                                }
                                if (!duplicateSingleSchedules.isEmpty()) {
                                    sendScheduleListData(deviceData, ScheduleTimeData.SCHEDULE_ADD_ONE_TIME, duplicateSingleSchedules);
                                }
                                // A reply to a request made in case 4 only hides the progress
                                // dialog; the list dialog opens only when it was asked for
                                // explicitly.
                                if (!deviceData.shouldShowSchedule()) {
                                    deviceData.setShowSchedule(true);
                                    ((MainActivity)getActivity()).hideProgressDialog();

                                }
                                else if (mScheduleListRequested) {
                                    // "Pid00" always opens index 0; "Pid01" and "Pid03" open the
                                    // requested index; other types open nothing.
                                    if (deviceData.getDeviceType().equals("Pid00")) {
                                        showScheduleListDialog(deviceData,0);
                                    }
                                    else if (deviceData.getDeviceType().equals("Pid01") || deviceData.getDeviceType().equals("Pid03")) {
                                        showScheduleListDialog(deviceData,mScheduleListRequestedIndex);
                                    }
                                }
                                // The reply arrived, so the schedule-list request runnable is
                                // cancelled and the request flag cleared.
                                mCallbackHandler.removeCallbacks(mScheduleListRequestRunnable);
                                mScheduleListRequested = false;
                            }
                        }
                        break;
                }
            }
            catch (Exception e) {

            }
        }
    }
}
