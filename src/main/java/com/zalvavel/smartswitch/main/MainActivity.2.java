package com.zalvavel.smartswitch.main;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvavel.smartswitch.R;
import com.zalvavel.smartswitch.adapters.NavigateAdapter;
import com.zalvavel.smartswitch.application.SmartSwitchApplication;
import com.zalvavel.smartswitch.data.DeviceData;
import com.zalvavel.smartswitch.data.ProfileData;
import com.zalvavel.smartswitch.data.UserData;
import com.zalvavel.smartswitch.services.SmartSwitchServiceUtils;
import com.zalvavel.smartswitch.utils.DbMgr;
import com.zalvavel.smartswitch.utils.OTAVersionChecker;
import com.zalvavel.smartswitch.utils.Utils;
import com.zalvavel.smartswitch.views.CustomDrawerLayout;
import com.zalvavel.smartswitch.views.CustomTextView;
import com.zalvavel.smartswitch.views.DrawerHandle;
import java.util.ArrayList;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class MainActivity extends AppCompatActivity implements ServiceConnection {

    private ActionBarDrawerToggle mDrawerToggle;
    private Context mContext;
    private ProgressDialog mProgressDialog;
    private NavigateAdapter mNavAdapter;
    private WifiManager mWifiManager;
    private ScheduledExecutorService mPowerUsageDownloaderCheckExcutor;
    private ConnectivityManager mConnectivityManager;
    private ScheduledFuture<?> mPowerUsageDownloaderCheckFuture;
    private View mAddDeviceBtn;
    private View mChangeDeviceOrderBtn;
    private DbMgr mDbMgr;
    private DrawerHandle mDrawerHandle;
    private CustomDrawerLayout mDrawerLayout;
    private View mDrawerView;
    private ListView mNavList;
    private TextView mProfileNameText;
    private SmartSwitchServiceUtils mServiceUtil;

    private boolean mIsFinish = false;
    private boolean mShouldShowDrawerHandle = true;
    private boolean mChangeProfile = false;
    private boolean misDevicePowerUsageDataDownloadCheckerRunning = false;

    private int mCurrentProfileId;
    private int mDefaultProfileId;
    private UserData mCurrentUser;
    private ProfileData mCurrentProfile;
    private Fragment mCurrentFragment;
    private ArrayList<DeviceData> mUserDeviceDataList;
    private CallbackHandler mHandler = new CallbackHandler(this);
    private Handler mProgressDialogExpireHandler = new Handler();

    @Override
    protected void onPause() {
        super.onPause();

        SmartSwitchApplication.activityPaused();

        // mIsFinish is set on the back press from the device list. In that case pause tears down
        // the update checker and keeps the screen on no longer, and the event-source restart below
        // is skipped.
        if (mIsFinish) {
            OTAVersionChecker.deInit();
            System.gc();
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            if (mServiceUtil != null) {
                if ((mUserDeviceDataList != null) && (!mUserDeviceDataList.isEmpty())) {
                    for (int i = 0; i < mUserDeviceDataList.size(); i++) {
                        // Every device is marked to start with its button disabled, so the list
                        // comes back disabled after resume until state is refreshed.
                        mUserDeviceDataList.get(i).setDisableDeviceButtonOnStart(true);
                    }
                }

                if (mCurrentFragment instanceof DeviceListFragment) {
                    this.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            ((DeviceListFragment) mCurrentFragment).disableAlldevicesButton(false);
                        }
                    });
                }

                boolean isDeviceDataDownloadStarted = false;

                // The fragment check is only an ordering hint here: when the usage graph is
                // showing, its own download flag decides, and the per-device flags are not
                // consulted at all.
                if ((mCurrentFragment != null) && (mCurrentFragment instanceof DeviceUsageGraphFragment)) {
                    isDeviceDataDownloadStarted = ((DeviceUsageGraphFragment) mCurrentFragment).isPowerUsageDataDownloadStarted();
                } else {
                    if ((mUserDeviceDataList != null) && (!mUserDeviceDataList.isEmpty())) {
                        for (int i = 0; i < mUserDeviceDataList.size(); i++) {
                            // A device counts as busy while its power-usage download is requested,
                            // or while a firmware update is running whose message has not yet been
                            // sent. Once the message is sent, that device no longer blocks
                            // restarting the event source.
                            if ((mUserDeviceDataList.get(i).isDownloadPowerUsageDataRequested()) || ((mUserDeviceDataList.get(i).isFirmwareUpdating()) && (!mUserDeviceDataList.get(i).isFirmwareUpdateMsgSent()))) {
                                isDeviceDataDownloadStarted = true;
                                break;
                            }
                        }
                    }
                }

                // Without a started user session, the download check above is computed but no
                // event-source work is done.
                if (mServiceUtil.isUserSessionStarted()) {
                    // The flag keeps a second onPause from scheduling another poller while one is
                    // already running. Nothing in this class sets it back to false, so after the
                    // first poller the else branch runs on every later pause.
                    if ((isDeviceDataDownloadStarted) && (!misDevicePowerUsageDataDownloadCheckerRunning)) {
                        misDevicePowerUsageDataDownloadCheckerRunning = true;
                        // Wait until running downloads or firmware updates finish before restarting the event source
                        mPowerUsageDownloaderCheckFuture = mPowerUsageDownloaderCheckExcutor
                                .scheduleAtFixedRate(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            boolean dataDownloadAtivity = false;
                                            // This repeats the busy test from onPause. Keep both
                                            // copies in step, or the poller and the first check
                                            // will disagree on what counts as activity.
                                            if ((mCurrentFragment != null) && (mCurrentFragment instanceof DeviceUsageGraphFragment)) {
                                                dataDownloadAtivity = ((DeviceUsageGraphFragment) mCurrentFragment).isPowerUsageDataDownloadStarted();
                                            } else {
                                                if ((mUserDeviceDataList != null) && (!mUserDeviceDataList.isEmpty())) {
                                                    for (int i = 0; i < mUserDeviceDataList.size(); i++) {
                                                        if ((mUserDeviceDataList.get(i).isDownloadPowerUsageDataRequested()) || ((mUserDeviceDataList.get(i).isFirmwareUpdating()) && (!mUserDeviceDataList.get(i).isFirmwareUpdateMsgSent()))) {
                                                            dataDownloadAtivity = true;
                                                            break;
                                                        }
                                                    }
                                                }
                                            }

                                            if (!dataDownloadAtivity) {
                                                // The order is stop, restart the event source only
                                                // if it is not running, then attach this activity's
                                                // handler. The handler is set even when the source
                                                // was already running, so events reach this activity
                                                // either way.
                                                stopProcess(false);
                                                if (!mServiceUtil.isEventSourceStarted()) {
                                                    mServiceUtil.startEventSource(getSSEExtraHeader());
                                                }
                                                mServiceUtil.setMainAcitivyHandlerToEventSource(getHandler());
                                                // Cancelling from inside its own run ends the
                                                // fixed-rate schedule after this tick. Any exception
                                                // above is caught and printed, so a failing tick
                                                // does not stop later ticks.
                                                mPowerUsageDownloaderCheckFuture.cancel(true);
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }, 10, 10, TimeUnit.SECONDS);
                    } else {
                        // With nothing busy, the same stop and restart sequence runs at once
                        // instead of waiting for the poller.
                        stopProcess(false);
                        if (!mServiceUtil.isEventSourceStarted()) {
                            mServiceUtil.startEventSource(getSSEExtraHeader());
                        }
                        mServiceUtil.setMainAcitivyHandlerToEventSource(getHandler());
                    }
                }

            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The order matters here: pending dialog timeouts and the service callback are cleared
        // before the timers and executors in Utils are stopped.
        SmartSwitchApplication.resetActivityPausedFlag();
        mProgressDialogExpireHandler.removeCallbacksAndMessages(null);
        mServiceUtil.registerCallback(null);
        Utils.cancelTimer();
        Utils.stopTimerExecutor();
        Utils.stopPingCheckExecutor();
        // The process is killed only when isGearConnected is false. Otherwise the process stays
        // alive after the activity is destroyed.
        if (!mServiceUtil.isGearConnected()) {
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    @Override
    public void onBackPressed() {
        if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
            mDrawerLayout.closeDrawer(mDrawerView);
        } else if ((mCurrentFragment != null) && (mCurrentFragment instanceof IntroFragment) && (mCurrentFragment.isAdded())) {
            mHandler.removeCallbacksAndMessages(null);
            ((IntroFragment) mCurrentFragment).stop();
        } else if ((mCurrentFragment != null) && (mCurrentFragment instanceof SignupFragment) && (mCurrentFragment.isAdded())) {
            int mode = ((SignupFragment) mCurrentFragment).getCurrentMode();
            // Mode 0 goes back to the sign-in view and mode 1 stops the fragment. Any other mode
            // ignores back.
            if (mode == 0) {
                ((SignupFragment) mCurrentFragment).showSigninView();
            } else if (mode == 1) {
                ((SignupFragment) mCurrentFragment).stop();
            }
        } else if ((mCurrentFragment != null) && (mCurrentFragment instanceof DeviceListFragment) && (mCurrentFragment.isAdded())) {
            // A second back press while finishing is ignored, so stopProcess(true) runs once.
            if (mIsFinish) {
                return;
            }
            mHandler.removeCallbacksAndMessages(null);
            setFinish(true);
            stopProcess(true);
        } else if ((mCurrentFragment != null) && (mCurrentFragment instanceof APModeFragment) && (mCurrentFragment.isAdded())) {
            mHandler.removeCallbacksAndMessages(null);
            int mode = ((APModeFragment) mCurrentFragment).getCurrentMode();
            if (mode == 0) {
                ((APModeFragment) mCurrentFragment).toggleCancelBtn();
            } else if (mode == 1) {
                ((APModeFragment) mCurrentFragment).toggleBackToSelectProfileBtn();
            } else if (mode == 2) {
                ((APModeFragment) mCurrentFragment).toggleBackToDeviceApBtn();
            }
        } else if ((mCurrentFragment != null) && (mCurrentFragment instanceof DeviceUsageGraphFragment) && (mCurrentFragment.isAdded())) {
            // While a download is in progress or the dialog is up, back cancels the download and
            // stays on the graph. Otherwise message 202 is posted to the handler after pending
            // messages are dropped.
            if ((((DeviceUsageGraphFragment) mCurrentFragment).isPowerUsageDownloadProgressShowing()) || ((mProgressDialog != null) && (mProgressDialog.isShowing()))) {
                ((DeviceUsageGraphFragment) mCurrentFragment).stopDownloadingData(true);
            } else {
                mHandler.removeCallbacksAndMessages(null);
                mHandler.obtainMessage(202).sendToTarget();
            }
        } else if ((mCurrentFragment != null) && (mCurrentFragment instanceof SettingFragment) && (mCurrentFragment.isAdded())) {
            mHandler.removeCallbacksAndMessages(null);
            mHandler.obtainMessage(202).sendToTarget();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        if ((mCurrentFragment instanceof APModeFragment) && (mCurrentFragment.isAdded())) {
            // On API levels below M the result is not forwarded, so the fragment only gets
            // permission results on M and later.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                mCurrentFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    public WifiManager getWifiManager() {
        if (mWifiManager == null) {
            // The application context is used for the Wi-Fi service so the cached manager does not
            // hold this activity.
            mWifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        }

        return mWifiManager;
    }

    public ConnectivityManager getConnectivityManager() {
        if (mConnectivityManager == null) {
            mConnectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        }
        return mConnectivityManager;
    }

    public void setChangeDeviceOrderEnable(boolean enable) {
        if (mChangeDeviceOrderBtn != null) {
            mChangeDeviceOrderBtn.setEnabled(enable);
            CustomTextView mChangeDerviceOrderText = null;
            ImageView mChangeDeviceOrderIcon = null;
            try {
                mChangeDerviceOrderText = (CustomTextView) findViewById(R.id.changeDevicePositionText);
                mChangeDeviceOrderIcon = (ImageView) findViewById(R.id.changeDevicePositionIcon);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if(enable) {
                if((mChangeDeviceOrderIcon != null) && (mChangeDerviceOrderText != null)) {
                    // mutate gives this view its own drawable state, so the tint does not spread
                    // to other users of the same drawable. Black marks the control enabled and
                    // light grey marks it disabled.
                    mChangeDeviceOrderIcon.getDrawable().mutate().setColorFilter(0xff000000, PorterDuff.Mode.SRC_IN);
                    mChangeDerviceOrderText.setTextColor(0xff000000);
                }
            } else {
                if((mChangeDeviceOrderIcon != null) && (mChangeDerviceOrderText != null)) {
                    mChangeDeviceOrderIcon.getDrawable().mutate().setColorFilter(0xffcccccc, PorterDuff.Mode.SRC_IN);
                    mChangeDerviceOrderText.setTextColor(0xffcccccc);
                }
            }
        }
    }
    
    public void setAddDeviceBtnEnable(boolean enable) {
        if (mAddDeviceBtn != null) {
            mAddDeviceBtn.setEnabled(enable);
            CustomTextView mAddDeviceText = null;
            ImageView mAddDeviceIcon = null;
            try {
                mAddDeviceText = (CustomTextView) findViewById(R.id.addDeviceBtnText);
                mAddDeviceIcon = (ImageView) findViewById(R.id.addDeviceBtnIcon);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (enable) {
                if ((mAddDeviceIcon != null) && (mAddDeviceText != null)) {
                    mAddDeviceIcon.getDrawable().mutate().setColorFilter(0xff000000, PorterDuff.Mode.SRC_IN);
                    mAddDeviceText.setTextColor(0xff000000);
                }
            } else {
                if ((mAddDeviceIcon != null) && (mAddDeviceText != null)) {
                    mAddDeviceIcon.getDrawable().mutate().setColorFilter(0xffcccccc, PorterDuff.Mode.SRC_IN);
                    mAddDeviceText.setTextColor(0xffcccccc);
                }
            }
        }
    }

    public SmartSwitchServiceUtils getServiceUtil() {
        return mServiceUtil;
    }

    public void finishActivity() {
        if (mServiceUtil != null) {
            mServiceUtil.setApplicationForeground(false);
            mServiceUtil.unbindFromService();
        }
        finishAffinity();
    }

    public void syncToggle() {
        if (mDrawerToggle != null) {
            mDrawerToggle.syncState();
        }
    }

    public void setCurrentProfileId(int currentProfileId) {
        mCurrentProfileId = currentProfileId;
        // mCurrentUser must already be set by setCurrentUser, or this dereferences null. When no
        // profile matches, nothing below runs: the name, the service and the default stay
        // unchanged.
        mCurrentProfile = mDbMgr.getProfile(mCurrentUser.getId(), mCurrentProfileId);
        if (mCurrentProfile != null) {
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mCurrentProfile != null) {
                        mProfileNameText.setText(mCurrentProfile.getName());
                    }
                }
            });

            if ((mServiceUtil != null) && (!isFinishing())) {
                mServiceUtil.setCurrentProfileId(mCurrentProfile.getUuid());
            }

            // -1 means no default yet. The first profile that resolves becomes the default and is
            // never replaced here.
            if (mDefaultProfileId == -1) {
                mDefaultProfileId = mCurrentProfileId;
            }
        }
    }

    public void shouldShowDrawerHandle(boolean shouldShowDrawerHandle) {
        mShouldShowDrawerHandle = shouldShowDrawerHandle;
    }

    public void showDrawerHandle() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if ((mCurrentFragment != null) && (mCurrentFragment instanceof DeviceListFragment)) {
                    // The handle is only shown over the device list. On other fragments this call
                    // leaves visibility as it is.
                    if (mShouldShowDrawerHandle) {
                        mDrawerHandle.setHandleVisibility(View.VISIBLE);
                    } else {
                        mDrawerHandle.setHandleVisibility(View.GONE);
                    }
                }
            }
        });
    }

    public void hideDrawerHandle() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mDrawerHandle.setHandleVisibility(View.GONE);
            }
        });
    }

    public int getCurrentProfileId() {
        return mCurrentProfileId;
    }

    public ProfileData getCurrentProfileData() {
        return mCurrentProfile;
    }

    public boolean needToChangeProfile() {
        return mChangeProfile;
    }

    public void resetChangeProfile() {
        mChangeProfile = false;
    }

    public void setCurrentUser(int userId) {
        if (SmartSwitchApplication.LOG)
            Utils.printLog(4096, "SmartSwitch", "setCurrentUserId: " + userId);
        mCurrentUser = mDbMgr.getUser(userId);
        mServiceUtil.setCurrnetUserId(userId);
    }

    public UserData getCurrentUser() {
        return mCurrentUser;
    }

    public void updateProfileList() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ArrayList<ProfileData> mProfileList = mDbMgr.getProfileList(mCurrentUser.getId());
                mNavAdapter = new NavigateAdapter(mContext, R.layout.nav_list_item, mProfileList, mDefaultProfileId);
                // Clearing the adapter first makes the list drop its old views before the rebuilt
                // adapter is attached.
                mNavList.setAdapter(null);
                mNavList.setAdapter(mNavAdapter);
                // This finds the row of the current profile, checks it, and shows its name. If no
                // row matches, no row is checked.
                for (int i = 0; i < mNavAdapter.getCount(); i++) {
                    ProfileData data = (ProfileData) mNavAdapter.getItem(i);
                    if (data != null && data.getId() == mCurrentProfileId) {
                        mNavList.setItemChecked(i, true);
                        if (mProfileNameText != null) {
                            mProfileNameText.setText(data.getName());
                        }
                        mNavList.invalidateViews();
                        break;
                    }
                }
            }
        });
    }

    public void showProgressDialog(String message) {
        // updateProgressDialog already posts a timeout. Show posts another without removing it, so
        // two expire callbacks can be pending for one dialog.
        updateProgressDialog(message);

        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing() && mProgressDialog != null && !mProgressDialog.isShowing()) {
                    try {
                        mProgressDialog.show();
                        TextView textView = (TextView) mProgressDialog.findViewById(android.R.id.message);
                        if (textView != null) {
                            textView.setTextColor(0xff000000);
                        }

                        // The timeout is 10 s while finishing and 70 s otherwise. Exceptions from
                        // show are swallowed, so a failed show leaves only the pending timeout.
                        if (mIsFinish) {
                            mProgressDialogExpireHandler.postDelayed(mProgressDialogExpireRunnable, 10 * 1000);
                        } else {
                            mProgressDialogExpireHandler.postDelayed(mProgressDialogExpireRunnable, 70 * 1000);
                        }

                    } catch (Exception e) {

                    }
                }
            }
        });
    }

    public void updateProgressDialog(final String message) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    // Any earlier timeout is removed before a new one is posted, so each message
                    // update restarts the countdown.
                    mProgressDialogExpireHandler.removeCallbacks(mProgressDialogExpireRunnable);

                    // On screens at least 600 dp wide, the whole message is scaled by 1.5×, so 14
                    // sp text shows as 21 sp.
                    if (Utils.getSmallestScreenWidthDP(MainActivity.this) >= 600) {
                        SpannableString m = new SpannableString(message);
                        RelativeSizeSpan span = new RelativeSizeSpan(1.5f);
                        m.setSpan(span, 0, m.length(), 0);
                        mProgressDialog.setMessage(m);
                    } else {
                        mProgressDialog.setMessage(message);
                    }

                    if (mIsFinish) {
                        mProgressDialogExpireHandler.postDelayed(mProgressDialogExpireRunnable, 10 * 1000);
                    } else {
                        mProgressDialogExpireHandler.postDelayed(mProgressDialogExpireRunnable, 70 * 1000);
                    }
                }
            }
        });
    }

    public void hideProgressDialog() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The timeout is removed even when the dialog is not showing or the activity is
                // finishing, so a stale expiry cannot run later.
                mProgressDialogExpireHandler.removeCallbacks(mProgressDialogExpireRunnable);
                if (!isFinishing() && mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
            }
        });
    }
}
