package com.zalvavel.smartswitch.main;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvavel.smartswitch.R;
import com.zalvavel.smartswitch.application.SmartSwitchApplication;
import com.zalvavel.smartswitch.data.CallbackMessage;
import com.zalvavel.smartswitch.data.CustomDate;
import com.zalvavel.smartswitch.data.DeviceData;
import com.zalvavel.smartswitch.data.ProfileData;
import com.zalvavel.smartswitch.data.UserData;
import com.zalvavel.smartswitch.services.SmartSwitchServiceUtils;
import com.zalvavel.smartswitch.utils.DbMgr;
import com.zalvavel.smartswitch.utils.Utils;
import com.zalvavel.smartswitch.views.CustomDrawerLayout;
import com.zalvavel.smartswitch.views.DrawerHandle;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Hosts the app's single content area (R.id.main) and routes service callbacks to it; the fragment
 * shown is tracked in mCurrentFragment and mCurrentFragmentName, which every screen switch below
 * must keep in step with the transaction it commits.
 */
public class MainActivity extends AppCompatActivity implements ServiceConnection {
    private CustomDrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;
    private DbMgr mDbMgr;
    private UserData mCurrentUser;
    private DrawerHandle mDrawerHandle;
    private Fragment mCurrentFragment;
    private TextView mTimeText;
    private ListView mNavList;
    private SmartSwitchServiceUtils mServiceUtil;
    private String mCurrentFragmentName;
    private ProfileData mCurrentProfile;
    private int mCurrentProfileId;

    private boolean mIsFinish = false;
    private boolean mShouldShowDrawerHandle = true;
    private boolean isSignOut = false;
    private boolean mReloadDeviceListFragment = false;
    private boolean mIsDeviceDataRequestedToServer = false;

    /**
     * Runs service callbacks keyed by msg.what; it is an inner class, so it reads the enclosing
     * activity's fields directly in places and through the weak reference in others.
     */
    private class CallbackHandler extends Handler {
        private CallbackHandler(MainActivity activity) {
            // The weak reference lets a pending message outlive the activity without keeping it
            // alive; handleMessage drops the message once get() returns null.
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // Any exception thrown while handling a message is swallowed by the outer catch, so a
            // failing case ends silently and later messages are still handled.
            try {
                final MainActivity activity = mActivity.get();
                // Messages that arrive after the activity has started finishing are ignored, so no
                // fragment transaction or dialog is attempted on a closing activity.
                if (activity != null && !activity.isFinishing()) {
                    switch (msg.what) {
                        case 8: { // no network connection
                            CallbackMessage callbackMessage = null;
                            if (msg.obj != null) {
                                callbackMessage = (CallbackMessage) msg.obj;
                            }
                            if (callbackMessage != null) {
                                // Only a callback value of 100 leads to the dialog; any other
                                // value in this message is ignored.
                                if (callbackMessage.getValue() == 100) {
                                    if (!mIsFinish) {
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // The intro screen's pending force-close runnable is
                                                // cleared first so it cannot close the app while the
                                                // no-network dialog is showing.
                                                if (activity.mCurrentFragment instanceof IntroFragment) {
                                                    ((IntroFragment) activity.mCurrentFragment).clearForceCloseRunnable();
                                                }
                                                showNoNetworkConnectedDialog();
                                            }
                                        });
                                    }
                                }
                            }
                            break;
                        }

                        case 110: { // internet connection lost
                            CallbackMessage callbackMessage = null;
                            if (msg.obj instanceof CallbackMessage) {
                                callbackMessage = (CallbackMessage) msg.obj;
                            }
                            if (callbackMessage != null) {
                                if (!mIsFinish) {

                                    int errorCode = callbackMessage.getValue();
                                    // Signup and intro screens get no reaction to a lost
                                    // connection at all.
                                    if (!(mCurrentFragment instanceof SignupFragment) && !(mCurrentFragment instanceof IntroFragment)) {

                                        // In AP mode the phone is expected to be on the device's
                                        // own network, so the session is stopped but no disconnect
                                        // dialog is shown.
                                        if (mCurrentFragment instanceof APModeFragment) {
                                            if (activity.mServiceUtil.isUserSessionStarted()) {
                                                activity.mServiceUtil.stopProcess();
                                            }
                                        } else {
                                            if (activity.mServiceUtil.isUserSessionStarted()) {
                                                activity.mServiceUtil.stopProcess();
                                            }

                                            activity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    activity.showInternetDisconnectedDialog();
                                                }
                                            });

                                            // The handleNoDataConnection calls run on the
                                            // handler's thread, not through runOnUiThread like the
                                            // dialog above.
                                            if (mCurrentFragment instanceof DeviceListFragment) {
                                                DeviceListFragment deviceListFragment = (DeviceListFragment) mCurrentFragment;
                                                deviceListFragment.handleNoDataConnection();
                                            } else if (mCurrentFragment instanceof DeviceUsageGraphFragment) {
                                                DeviceUsageGraphFragment deviceUsageGraphFragment = (DeviceUsageGraphFragment) mCurrentFragment;
                                                deviceUsageGraphFragment.handleNoDataConnection();
                                            }
                                        }
                                    }
                                }
                            }

                            break;
                        }

                        case 10: { // power usage data count received
                            CallbackMessage callbackMessage = null;
                            if (msg.obj instanceof CallbackMessage) {
                                callbackMessage = (CallbackMessage) msg.obj;
                            }
                            if (callbackMessage != null) {
                                // While the usage graph is showing, it takes over the download by
                                // receiving the same message code on its own handler; otherwise
                                // the device download is driven here.
                                if (activity.mCurrentFragment instanceof DeviceUsageGraphFragment) {
                                    DeviceUsageGraphFragment fragment = (DeviceUsageGraphFragment) activity.mCurrentFragment;
                                    if (fragment.getHandler() != null) {
                                        fragment.getHandler().obtainMessage(10, callbackMessage).sendToTarget();
                                    }
                                } else {
                                    DeviceData device = activity.getDeviceFromUserDeviceDataList(callbackMessage.getHashedMac());
                                    if (device != null) {
                                        device.clearDataDownloadHandler();
                                        // The dates already stored locally are passed on so
                                        // prepareToDownloadPowerUsageData can skip them; a false
                                        // result means nothing remains to fetch.
                                        ArrayList<CustomDate> downloadedDateList = activity.mDbMgr.getAvailablePowerHistoryDataDateWithDayMonthYear(activity.mCurrentUser.getId(), device.getId());
                                        device.setTotalPowerUsageDataCountToDownload(callbackMessage.getValue());
                                        if (device.prepareToDownloadPowerUsageData(downloadedDateList)) {
                                            device.startPowerUsageDataDownload();
                                        } else {
                                            // A firmware update held back behind the data download
                                            // is sent once no download is started.
                                            if (device.isFirmwareUpdating()) {
                                                if (activity.mServiceUtil != null) {
                                                    activity.mServiceUtil.updateNewFirmware(callbackMessage.getHashedMac());
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            break;
                        }

                        case 11: { // raw power usage data received
                            CallbackMessage callbackMessage = null;
                            if (msg.obj instanceof CallbackMessage) {
                                callbackMessage = (CallbackMessage) msg.obj;
                            }
                            if (callbackMessage != null) {
                                if (activity.mCurrentFragment instanceof DeviceUsageGraphFragment) {
                                    DeviceUsageGraphFragment fragment = (DeviceUsageGraphFragment) activity.mCurrentFragment;
                                    if (fragment.getHandler() != null) {
                                        fragment.getHandler().obtainMessage(11, callbackMessage).sendToTarget();
                                    }
                                } else {
                                    DeviceData device = activity.getDeviceFromUserDeviceDataList(callbackMessage.getHashedMac());
                                    if (device != null) {
                                        device.clearDataDownloadHandler();
                                        // Without a byte array payload the whole message is
                                        // dropped; the return leaves handleMessage, not just this
                                        // case.
                                        if (!(callbackMessage.getObject() instanceof byte[])) {
                                            return;
                                        }

                                        byte[] responseData = (byte[]) callbackMessage.getObject();
                                        // The raw data is written to the database only when
                                        // storeNewRawUsageData returns true.
                                        if (device.storeNewRawUsageData(callbackMessage.getValue(), responseData)) {
                                            device.startUpdateRawPowerUsageDataToDB(activity);
                                        }
                                    }
                                }
                            }
                            break;
                        }

                        case 201: { // signup fragment
                            // Each screen switch returns early if that screen is already showing,
                            // so repeated messages do not stack identical fragments.
                            if (activity.mCurrentFragment instanceof SignupFragment) {
                                return;
                            }
                            activity.hideProgressDialog();
                            FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
                            FragmentManager fm = activity.getFragmentManager();
                            try {
                                // Clearing the whole back stack makes the login screen the only
                                // entry, so Back cannot return to a signed-in screen.
                                fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                            } catch (Exception e) {
                                //nothing to do
                            }
                            // mFragmentList is indexed by screen: 1 is login, 2 device list, 3 AP
                            // mode, 4 usage graph, 5 settings.
                            Fragment login = Fragment.instantiate(activity, activity.mFragmentList[1]);
                            ft.replace(R.id.main, login);
                            // commitAllowingStateLoss lets the switch run even after the activity
                            // state has been saved; the new screen may then be lost if the
                            // activity is recreated.
                            ft.commitAllowingStateLoss();
                            activity.mCurrentFragment = login;
                            activity.mCurrentFragmentName = activity.mFragmentList[1];
                            activity.isSignOut = false;
                            activity.mDrawerHandle.setHandleVisibility(View.GONE);
                            activity.mDrawerHandle.setCurrentFragmentDeviceListView(false);
                            // The drawer is locked closed on screens where it must not be opened;
                            // only the device list unlocks it.
                            activity.mDrawerLayout.setDrawerLockMode(CustomDrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                            activity.mDrawerToggle.syncState();
                            if (activity.mServiceUtil != null) {
                                // This reads the enclosing activity's field directly; it was set
                                // on the same activity two lines above.
                                activity.mServiceUtil.setCurrentFragmentName(mCurrentFragmentName);
                            }
                            break;
                        }

                        case 202: { // device list fragment
                            if (activity.mCurrentFragment instanceof DeviceListFragment) {
                                return;
                            }

                            activity.hideProgressDialog();
                            activity.mServiceUtil.ignoreNetworkChangeListener(false);

                            if (SmartSwitchApplication.LOG) {
                                Utils.printLog(4096, "SmartSwitch", "isServiceExist? " + activity.mServiceUtil.isServiceExist());
                            }

                            boolean isInBackstack = false;
                            DeviceListFragment listFragment = null;
                            FragmentManager fm = activity.getFragmentManager();
                            if (fm.getBackStackEntryCount() > 0) {
                                FragmentManager.BackStackEntry topBackEntry = fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1);
                                // Graph and settings screens are pushed under the back stack name
                                // "devicelist", so a top entry with that name means the existing
                                // device list can be restored by popping instead of being rebuilt.
                                if (topBackEntry.getName().equals("devicelist")) {
                                    Fragment f = fm.findFragmentByTag("devicelist");
                                    if (activity.mReloadDeviceListFragment) {
                                        ((DeviceListFragment) f).reloadDeviceListViewWhenFragmentStart();
                                        activity.mReloadDeviceListFragment = false;
                                    }
                                    if (f != null) {
                                        listFragment = (DeviceListFragment) f;
                                        isInBackstack = true;
                                    }
                                } else {
                                    try {
                                        // Any other back stack content is discarded so the device
                                        // list becomes the root screen.
                                        fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                                    } catch (Exception e) {
                                        //nothing to do.
                                    }
                                }
                            }

                            if (!isInBackstack) {
                                listFragment = (DeviceListFragment) Fragment.instantiate(activity, activity.mFragmentList[2]);
                                listFragment.setCurrentUser(activity.mCurrentUser);
                            }

                            //change profile
                            if (activity.mCurrentProfileId > 0) {
                                listFragment.setProfile(activity.mDbMgr.getProfile(activity.mCurrentUser.getId(), activity.mCurrentProfileId));
                            } else {
                                ProfileData profile = activity.mDbMgr.getProfileByUuid(activity.mCurrentUser.getId(), mServiceUtil.getCurrentProfileId());
                                if (profile != null) {
                                    activity.mCurrentProfileId = profile.getId();
                                    activity.mCurrentProfile = profile;
                                }
                                // If no profile matched, the lookup still runs with the unchanged
                                // id, which may not be positive.
                                listFragment.setProfile(activity.mDbMgr.getProfile(activity.mCurrentUser.getId(), activity.mCurrentProfileId));
                            }

                            if (activity.mShouldShowDrawerHandle) {
                                activity.mDrawerHandle.setCurrentFragmentDeviceListView(true);
                            } else {
                                activity.mDrawerHandle.setCurrentFragmentDeviceListView(false);
                            }

                            activity.mDrawerLayout.setDrawerLockMode(CustomDrawerLayout.LOCK_MODE_UNLOCKED);

                            if (!isInBackstack) {
                                FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
                                ft.replace(R.id.main, listFragment, "devicelist");
                                ft.commitAllowingStateLoss();
                                activity.mCurrentFragment = listFragment;
                            } else {
                                // Popping immediately reveals the saved device list at once, so
                                // mCurrentFragment matches what is on screen before the next
                                // message.
                                fm.popBackStackImmediate();
                                activity.mCurrentFragment = listFragment;
                            }

                            activity.mCurrentFragmentName = activity.mFragmentList[2];

                            if (activity.mServiceUtil != null) {
                                activity.mServiceUtil.setCurrentFragmentName(mCurrentFragmentName);
                            }
                            break;
                        }

                        case 203: { // ap mode fragment
                            if (activity.mCurrentFragment instanceof APModeFragment) {
                                return;
                            }
                            activity.hideProgressDialog();
                            FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
                            Fragment fragment = Fragment.instantiate(activity, activity.mFragmentList[3]);
                            ((APModeFragment) fragment).setCurrentUserId(activity.mCurrentUser.getId());
                            ft.replace(R.id.main, fragment);
                            ft.commitAllowingStateLoss();
                            activity.mCurrentFragment = fragment;
                            activity.mCurrentFragmentName = activity.mFragmentList[3];
                            activity.mDrawerToggle.syncState();
                            activity.mDrawerHandle.setCurrentFragmentDeviceListView(false);
                            activity.mDrawerLayout.setDrawerLockMode(CustomDrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                            activity.mDrawerHandle.setHandleVisibility(View.GONE);

                            if (activity.mServiceUtil != null) {
                                activity.mServiceUtil.setCurrentFragmentName(mCurrentFragmentName);
                            }
                            break;
                        }

                        case 204: { // device usage graph fragment
                            if (activity.mCurrentFragment instanceof DeviceUsageGraphFragment) {
                                return;
                            }
                            Object obj = msg.obj;
                            if (activity.mServiceUtil != null) {
                                activity.mServiceUtil.ignoreNetworkChangeListener(false);
                            }
                            activity.hideProgressDialog();
                            // Without a DeviceData payload nothing is shown; only the progress
                            // dialog is hidden.
                            if (obj != null) {
                                SharedPreferences pref = activity.getSharedPreferences("SmartSwitch", MODE_PRIVATE);
                                SharedPreferences.Editor editor = pref.edit();
                                // This flag in the "SmartSwitch" preferences asks the graph screen
                                // to refresh its data.
                                editor.putBoolean("UpdateGraphData", true);
                                editor.apply();

                                DeviceData device = (DeviceData) obj;
                                FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
                                Fragment fragment = Fragment.instantiate(activity, activity.mFragmentList[4]);
                                ((DeviceUsageGraphFragment) fragment).setCurrentUserId(activity.mCurrentUser.getId());
                                ((DeviceUsageGraphFragment) fragment).setDevice(device);
                                ft.replace(R.id.main, fragment);
                                // The "devicelist" back stack name is what case 202 checks to
                                // return to the existing list by popping.
                                ft.addToBackStack("devicelist");
                                ft.commitAllowingStateLoss();
                                activity.mCurrentFragment = fragment;
                                activity.mCurrentFragmentName = activity.mFragmentList[4];
                                activity.mDrawerHandle.setHandleVisibility(View.GONE);
                                activity.mDrawerHandle.setCurrentFragmentDeviceListView(false);
                                activity.mDrawerLayout.setDrawerLockMode(CustomDrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                                activity.mDrawerToggle.syncState();

                                if (activity.mServiceUtil != null) {
                                    activity.mServiceUtil.setCurrentFragmentName(mCurrentFragmentName);
                                }
                            }
                            break;
                        }

                        case 205: { // setting fragment
                            if (activity.mCurrentFragment instanceof SettingFragment) {
                                return;
                            }
                            activity.hideProgressDialog();
                            activity.mServiceUtil.ignoreNetworkChangeListener(false);
                            FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
                            Fragment settingFragment = Fragment.instantiate(activity, activity.mFragmentList[5]);
                            ((SettingFragment) settingFragment).setCurrentUserId(activity.mCurrentUser.getId());
                            ft.replace(R.id.main, settingFragment);
                            ft.addToBackStack("devicelist");
                            ft.commitAllowingStateLoss();
                            activity.mCurrentFragment = settingFragment;
                            activity.mCurrentFragmentName = activity.mFragmentList[5];
                            activity.mDrawerHandle.setHandleVisibility(View.GONE);
                            activity.mDrawerHandle.setCurrentFragmentDeviceListView(false);
                            activity.mDrawerLayout.setDrawerLockMode(CustomDrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                            activity.mDrawerToggle.syncState();

                            if (activity.mServiceUtil != null) {
                                activity.mServiceUtil.setCurrentFragmentName(mCurrentFragmentName);
                            }
                            break;
                        }

                        case 206: // toggle the navigation drawer
                            if (activity.mDrawerLayout.isDrawerOpen(Gravity.START)) {
                                activity.mDrawerLayout.closeDrawer(Gravity.START);
                            } else {
                                activity.mDrawerLayout.openDrawer(Gravity.START);
                            }
                            break;

                        case 207: { // update the displayed time
                            if (activity.mTimeText == null) {
                                return;
                            }

                            long currentTime = Utils.getTimeInSec();
                            // getTimeInSec returns seconds; Date needs milliseconds, e.g.
                            // 1,500,000,000 s becomes 1,500,000,000,000 ms.
                            currentTime *= 1000;
                            Date date = new Date(currentTime);

                            SimpleDateFormat sdf = (SimpleDateFormat) SimpleDateFormat.getDateTimeInstance(DateFormat.LONG, SimpleDateFormat.SHORT, Locale.getDefault());
                            // The locale's long date and short time pattern is copied into a new
                            // formatter so its time zone can be set without changing the shared
                            // instance.
                            String pattern = sdf.toLocalizedPattern();
                            SimpleDateFormat dateFormat = new SimpleDateFormat(pattern, Locale.getDefault());
                            // The profile's time zone is used when set, so the clock shows the
                            // time where the switches are; without one the phone's zone is used.
                            if (activity.mCurrentProfile == null || activity.mCurrentProfile.getTimezoneId() == null) {
                                dateFormat.setTimeZone(TimeZone.getDefault());
                            } else {
                                dateFormat.setTimeZone(TimeZone.getTimeZone(activity.mCurrentProfile.getTimezoneId()));
                            }
                            String timeString = dateFormat.format(date);
                            activity.mTimeText.setText(timeString);
                            break;
                        }

                        case 208: { // network connection changed
                            boolean isWifiConnected = false;
                            if (msg.obj instanceof Boolean) {
                                isWifiConnected = (boolean) msg.obj;
                            }

                            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
                            boolean isScreenOn;
                            // isInteractive exists from Lollipop on; older releases only have
                            // isScreenOn.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                                isScreenOn = powerManager.isScreenOn();
                            } else {
                                isScreenOn = powerManager.isInteractive();
                            }

                            // Network changes are acted on only while the activity is in the
                            // foreground and the screen is on.
                            if (!SmartSwitchApplication.isActivityPaused() && isScreenOn) {
                                if (isWifiConnected) {
                                    if (activity.mServiceUtil.isUserSessionCreated()) {
                                        // Offline mode is left only after a session exists and the
                                        // activity is not finishing.
                                        if (activity.mServiceUtil.isOfflineMode() && !activity.mIsFinish) {
                                            activity.mServiceUtil.setOfflineMode(false);
                                        }
                                    }

                                    if (activity.isOfflineMode()) {
                                        activity.setOfflineMode(false);
                                        activity.setChangeDeviceOrderEnable(true);
                                        activity.setAddDeviceBtnEnable(true);
                                    }

                                    if (!activity.mServiceUtil.isEventSourceStarted()) {
                                        // The event stream is started with the extra headers this
                                        // activity builds.
                                        mServiceUtil.startEventSource(activity.getSSEExtraHeader());
                                    }
                                } else {
                                    // Without Wi-Fi the process is bound back to the default
                                    // network.
                                    Utils.setProcessToDefaultNetwork(activity.getConnectivityManager());
                                }
                            }
                            break;
                        }

                        case 209: { // profile changed by the companion app
                            CallbackMessage callbackMessage = null;
                            if (msg.obj instanceof CallbackMessage) {
                                callbackMessage = (CallbackMessage) msg.obj;
                            }
                            if (callbackMessage != null) {

                                int uuid = callbackMessage.getValue();
                                // A negative uuid means no profile and is ignored.
                                if (uuid > -1) {
                                    int pos = -1;
                                    for (int i = 0; i < mNavList.getCount(); i++) {
                                        // Every item in the navigation list is assumed to be a
                                        // ProfileData.
                                        ProfileData profile = (ProfileData) mNavList.getItemAtPosition(i);
                                        if (profile.getUuid() == uuid) {
                                            pos = i;

                                            break;
                                        }
                                    }
                                    if (pos > -1) {

                                        // The change runs through the list's own click handling so
                                        // it goes the same way as a tap; getChildAt returns null
                                        // when the row is not visible.
                                        mNavList.performItemClick(
                                                mNavList.getChildAt(pos),
                                                pos,
                                                mNavList.getAdapter().getItemId(pos));
                                        Toast.makeText(getApplicationContext(), getString(R.string.profile_changed_by_companion_app), Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }

                            break;
                        }

                        case 210: { // send pending firmware update to the device
                            if (msg.obj instanceof CallbackMessage) {
                                CallbackMessage callbackMessage = (CallbackMessage) msg.obj;
                                if (callbackMessage != null) {
                                    // While the graph screen has a handler it owns device
                                    // messages, so the firmware update is sent from here only when
                                    // it does not.
                                    if (!(activity.mCurrentFragment instanceof DeviceUsageGraphFragment) || ((DeviceUsageGraphFragment) activity.mCurrentFragment).getHandler() == null) {
                                        DeviceData device = activity.getDeviceFromUserDeviceDataList(callbackMessage.getHashedMac());
                                        if (device != null) {
                                            if (device.isFirmwareUpdating()) {
                                                if (activity.mServiceUtil != null) {
                                                    activity.mServiceUtil.updateNewFirmware(callbackMessage.getHashedMac());
                                                    // The device is marked as sent so the update message
                                                    // is recorded once it goes out.
                                                    device.setFirmwareUpdateMsgSent(true);
                                                    if (activity.mCurrentFragment instanceof DeviceListFragment) {
                                                        ((DeviceListFragment) activity.mCurrentFragment).removeDeviceReportFromData(callbackMessage.getHashedMac());
                                                        ((DeviceListFragment) activity.mCurrentFragment).updateProcessDialogStatusTextOnDeviceView(callbackMessage.getHashedMac(), activity.getString(R.string.update_firmware_message));
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            break;
                        }

                        case 211: { // query device data from the server
                            if (activity.mServiceUtil == null) {
                                return;
                            }

                            // mIsDeviceDataRequestedToServer lets only one server query run at a
                            // time; it is reset when the thread ends, even after an exception.
                            if (activity.mServiceUtil.isEventSourceStarted() && !mIsDeviceDataRequestedToServer) {
                                // Screens without a signed-in device view never start the query.
                                if (mCurrentFragment instanceof SignupFragment || mCurrentFragment instanceof IntroFragment || mCurrentFragment instanceof APModeFragment) {
                                    return;
                                }

                                mIsDeviceDataRequestedToServer = true;

                                final boolean result;
                                // A true payload stops the session from being restarted after the
                                // query; a missing or non-Boolean payload counts as false.
                                if (msg.obj != null && msg.obj instanceof Boolean) {
                                    result = (boolean) msg.obj;
                                } else {
                                    result = false;
                                }

                                // The server query runs off the handler's thread.
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            queryUserDeviceInfoFromServer();

                                            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
                                            boolean isScreenOn;
                                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                                                isScreenOn = powerManager.isScreenOn();
                                            } else {
                                                isScreenOn = powerManager.isInteractive();
                                            }

                                            // The session is restarted only while the activity is
                                            // in the foreground with the screen on.
                                            if (!SmartSwitchApplication.isActivityPaused() && isScreenOn && !result && mServiceUtil != null) {
                                                if (!mServiceUtil.isUserSessionStarted()) {
                                                    startProcess();
                                                }
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }

                                        mIsDeviceDataRequestedToServer = false;
                                    }
                                }).start();
                            }
                            break;
                        }

                        case 212: {
                            // On a password mismatch the session and event stream are stopped
                            // before the dialog, so no further server traffic uses the rejected
                            // credentials.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (mServiceUtil.isUserSessionStarted()) {
                                        mServiceUtil.stopProcess();
                                    }
                                    if (mServiceUtil.isEventSourceStarted()) {
                                        mServiceUtil.stopEventSource();
                                    }
                                    showPasswordMismatchDialog();
                                }
                            });
                            break;
                        }

                        case 213: {
                            // Invalid credentials are handled like a password mismatch: everything
                            // is stopped before the dialog is shown.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (mServiceUtil.isUserSessionStarted()) {
                                        mServiceUtil.stopProcess();
                                    }
                                    if (mServiceUtil.isEventSourceStarted()) {
                                        mServiceUtil.stopEventSource();
                                    }
                                    showInvalidCredentialDialog();
                                }
                            });
                            break;
                        }

                        default:
                            break;
                    }
                }
            } catch (Exception ignore) {

            }
        }

        /**
         * Holds the activity weakly; see the constructor.
         */
        private final WeakReference<MainActivity> mActivity;
    }
}
