package com.zalvavel.smartswitch.main;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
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
import com.zalvavel.smartswitch.views.DrawerHandle;
import com.samsung.android.sdk.SsdkUnsupportedException;
import com.samsung.android.sdk.accessory.SA;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;

public class MainActivity extends AppCompatActivity implements ServiceConnection {
    private CallbackHandler mHandler = new CallbackHandler(this);

    public static final int CHANGE_TO_INTRO_FRAGMENT = 200;
    public static final int CHANGE_TO_SINGUP_FRAGMENT = 201;
    public static final int CHANGE_TO_DEVICE_LIST_FRAGMENT = 202;
    public static final int CHANGE_TO_DEVICE_ADD_FRAGMENT = 203;
    public static final int CHANGE_TO_DEVICE_USAGE_FRAGMENT = 204;
    public static final int CHANGE_TO_SETTING_FRAGMENT = 205;
    public static final int TOOGLE_DRAWER = 206;
    public static final int UPDATE_TIME = 207;
    public static final int PING_RESULT = 208;
    public static final int CHANGE_PROFILE = 209;
    public static final int DOWNLOAD_DEVICE_POWER_USAGE_DATA_FINISHED = 210;
    public static final int QUEYR_USER_INFO = 211;
    public static final int USER_PASSWORD_CHANGED = 212;
    public static final int INVALID_USER_CREDENTIAL = 213;

    public static final long CONNECTION_CHECK_TIMEOUT_MILLISECONDS = 10 * 1000;

    /**
     * Fragment list in container
     */
    private final String[] mFragmentList = {"com.zalvavel.smartswitch.main.IntroFragment",
            "com.zalvavel.smartswitch.main.SignupFragment",
            "com.zalvavel.smartswitch.main.DeviceListFragment",
            "com.zalvavel.smartswitch.main.APModeFragment",
            "com.zalvavel.smartswitch.main.DeviceUsageGraphFragment",
            "com.zalvavel.smartswitch.main.SettingFragment"};


    public static final int CHANGE_FRAGMENT_MESSAGE_ID_DIVIDER = 200;
    private static final int MAX_PROGRESS_DLG_FINISH_MILLISECONDS = 10 * 1000;
    private static final int MAX_PROGRESS_DLG_MILLISECONDS = MAX_PROGRESS_DLG_FINISH_MILLISECONDS + 60 * 1000;

    private Context mContext;
    private NavigateAdapter mNavAdapter;
    private AlertDialog mNoNetworkErrorDialog;
    private Fragment mCurrentFragment;
    private String mCurrentFragmentName;
    private UserData mCurrentUser;
    private ProfileData mCurrentProfile;
    private int mCurrentProfileId;
    private int mDefaultProfileId;
    private ProgressDialog mProgressDialog;
    private ProgressDialog mDownloadProgressDialog;
    private View mDrawerView;
    private View mAddDeviceBtn;
    private View mChangeDeviceOrderBtn;
    private View mSettingBtn;
    private ListView mNavList;
    private TextView mProfileNameText;
    private Toolbar mToolbar;
    private CustomDrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;
    private DrawerHandle mDrawerHandle;
    private TextView mTimeText;
    private Map<String, String> mExtraHeaderForSSE;
    private ConnectivityManager mConnectivityManager;
    private WifiManager mWifiManager;

    private boolean mIsFinish = false;
    private boolean mChangePasswordAllowed = true;
    private boolean mShouldShowDrawerHandle = true;
    private boolean mUseOfflineMode = false;
    private boolean mIsDialogVisible = false;
    private boolean mIsErrorDialogVisible = false;
    private boolean mIsNoNetworkConnectedDialogVisible = false;
    private boolean mIsFromSuccessDeviceSetup = false;
    private boolean isSignOut = false;
    private boolean mIsWifiMode = false;
    private boolean mIsMDNSActivated = false;
    private boolean mChangeProfile = false;
    private boolean mShowServerNotReachableError = false;
    private boolean mShowNoInternetConnectionErrorForOfflineMode = false;
    private boolean mNoDeviceLoggedIn = false;
    private boolean mShowProcessDialogForReconnect = true;
    private boolean mReloadDeviceListFragment = false;
    private boolean mIsWifiSsidBssidUpdated = false;
    private boolean mIsDeviceDataRequestedToServer = false;

    private boolean misDevicePowerUsageDataDownloadCheckerRunning = false;

    private DbMgr mDbMgr;
    private SmartSwitchServiceUtils mServiceUtil;
    private int mLastDeviceViewScrollPosition;

    private ScheduledFuture<?> mPowerUsageDownloaderCheckFuture;
    private ScheduledExecutorService mPowerUsageDownloaderCheckExcutor;

    private ArrayList<DeviceData> mUserDeviceDataList;

    private Handler mProgressDialogExpireHandler = new Handler();
    private Runnable mProgressDialogExpireRunnable = new Runnable() {
        @Override
        public void run() {
            // Removes any other pending post of this runnable so a dismissal cannot run twice for
            // one timeout.
            mProgressDialogExpireHandler.removeCallbacks(mProgressDialogExpireRunnable);

            if(mProgressDialog != null && mProgressDialog.isShowing()) {

                try {
                    // The expiry fires from a Handler and may not be on the UI thread, so the
                    // dialog is dismissed through runOnUiThread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mProgressDialog.dismiss();

                            // When the activity is marked as finishing, the whole process is
                            // killed right after the dialog closes instead of returning to a
                            // screen.
                            if(mIsFinish) {
                                android.os.Process.killProcess(android.os.Process.myPid());
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // DbMgr is set up before super.onCreate and before any fragment can be restored, so
        // database access is ready for everything that follows.
        DbMgr.init(this);

        // Window features must be requested before super.onCreate and setContentView, or the
        // framework refuses them.
        supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setProgressBarIndeterminateVisibility(true);

        super.onCreate(savedInstanceState);

        // FLAG_SECURE blocks screenshots and hides the window content in the recent apps list.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

        mWifiManager = (WifiManager)getApplicationContext().getSystemService(WIFI_SERVICE);
        mConnectivityManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        // One thread is enough because a single power usage download check is scheduled at a time;
        // onResume cancels the pending one.
        mPowerUsageDownloaderCheckExcutor = Executors.newScheduledThreadPool(1);

        if(Utils.isConnectToWifi(mConnectivityManager)) {
            mIsWifiMode = true;
        } else {
            mIsWifiMode = false;
        }

        setContentView(R.layout.activity_main);
        // The handler is registered with Utils before the timer and ping schedulers start, so
        // their results have a target.
        Utils.setMainActivityHandler(mHandler);
        Utils.initTimerExcutor();
        Utils.initPingCheckScheduler();

        mDbMgr = DbMgr.getInstance(this);
        mServiceUtil = SmartSwitchServiceUtils.getInstance();
        mProgressDialog = getProgressDialog(this);
        mDownloadProgressDialog = getDownloadProgressDialog(this);

        SharedPreferences sharedPref = this.getSharedPreferences("SmartSwitch", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        // -1 means no stored user; getUser then gives no user with a positive id, so the profile
        // drawer is left without an adapter.
        int currentUserId = sharedPref.getInt("currentUsr", -1);
        mShouldShowDrawerHandle = sharedPref.getBoolean("drawer_handle_visibility", true);
        mIsMDNSActivated = sharedPref.getBoolean("mdns_mode", true);

        // Probes for Samsung Accessory support once per launch and stores the result in
        // preferences. Any failure, not only the unsupported case, is saved as false.
        SA samsungSap = new SA();
        try {
            samsungSap.initialize(this);
            editor.putBoolean("samsung_sap_support", true);
        } catch (SsdkUnsupportedException e) {
            editor.putBoolean("samsung_sap_support", false);
        } catch (Exception e) {
            editor.putBoolean("samsung_sap_support", false);
        }
        editor.apply();

        mCurrentUser = mDbMgr.getUser(currentUserId);
        mContext = this;
        mDrawerLayout = (CustomDrawerLayout)findViewById(R.id.drawer_layout);
        mDrawerView = findViewById(R.id.drawer);
        mTimeText = (TextView)findViewById(R.id.timeText);
        mNavList = (ListView)findViewById(R.id.nav_list);
        mAddDeviceBtn = findViewById(R.id.addDeviceBtn);
        mChangeDeviceOrderBtn = findViewById(R.id.changeDevicePositionBtn);
        mSettingBtn = findViewById(R.id.settingBtn);
        mProfileNameText = (TextView)findViewById(R.id.profile_name);

        mToolbar = (Toolbar)findViewById(R.id.toolbar);
        if(mToolbar != null) {
            setSupportActionBar(mToolbar);

            mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(mCurrentFragment instanceof DeviceListFragment) {
                        mHandler.obtainMessage(TOOGLE_DRAWER).sendToTarget();
                    } else if(mCurrentFragment instanceof APModeFragment) {
                        ((APModeFragment) mCurrentFragment).actionBarNavigationClicked();
                    } else if(mCurrentFragment instanceof DeviceUsageGraphFragment) {
                        mHandler.obtainMessage(CHANGE_TO_DEVICE_LIST_FRAGMENT).sendToTarget();
                    } else if(mCurrentFragment instanceof SettingFragment) {
                        mHandler.obtainMessage(CHANGE_TO_DEVICE_LIST_FRAGMENT).sendToTarget();
                    }
                }
            });
        }

        // The ok and cancel strings are used only as the accessibility descriptions for opening
        // and closing the drawer.
        mDrawerToggle = new ActionBarDrawerToggle (this, mDrawerLayout, R.string.ok, R.string.cancel );
        mDrawerToggle.setDrawerIndicatorEnabled(true);
        mDrawerLayout.addDrawerListener(mDrawerToggle);

        mDrawerHandle = DrawerHandle.attach(mDrawerView, R.layout.drawer_handle, 0.3f);

        // Profiles are loaded only for a stored user with a positive id. Otherwise mNavAdapter
        // stays null and onPostCreate returns early.
        if(mCurrentUser != null && mCurrentUser.getId() > 0) {
            ProfileData defaultProfile = mDbMgr.getDefaultProfile(mCurrentUser.getId());

            if (defaultProfile != null) {
                mCurrentProfileId = defaultProfile.getId();
                mCurrentProfile = defaultProfile;
                mProfileNameText.setText(defaultProfile.getName());
            } else {
                // -1 marks that there is no current profile; the default profile id copies this
                // value below.
                mCurrentProfileId = -1;
                mCurrentProfile = null;
            }

            mDefaultProfileId = mCurrentProfileId;

            ArrayList<ProfileData> profileList = mDbMgr.getProfileList(mCurrentUser.getId());
            mNavAdapter = new NavigateAdapter(mContext, R.layout.nav_list_item, profileList, mCurrentProfileId);

            mNavList.setAdapter(mNavAdapter);
        }

        mNavList.setSelector(R.drawable.nav_list_item_selector);

        mNavList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final ProfileData profileData = (ProfileData) mNavList.getItemAtPosition(position);

                if(SmartSwitchApplication.LOG) Utils.printLog(4096, "SmartSwitch", "profileId: " + profileData.getId());

                // Tapping the profile that is already current only closes the drawer.
                if(mCurrentProfileId != profileData.getId()) {
                    //Change Profile
                    if(mCurrentUser != null && mServiceUtil != null && mServiceUtil.isServiceExist()) {
                        OTAVersionChecker.getInstance().syncOTAServer(mServiceUtil.getServerUrl(mCurrentUser.getRegion()));
                    }

                    // This loop finds the position of the old profile but the index is not used
                    // later; when nothing matches it ends at getCount.
                    int index = 0;

                    for(index = 0; index < mNavList.getCount(); index++) {
                        if(((ProfileData) mNavList.getItemAtPosition(index)).getId() == mCurrentProfileId) {
                            break;
                        }
                    }

                    mCurrentProfileId = profileData.getId();
                    mCurrentProfile = profileData;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mProfileNameText.setText(mCurrentProfile.getName());
                        }
                    });
                    mServiceUtil.setCurrentProfileId(profileData.getUuid());

                    // The device list fragment switches profile in place. Graph and setting
                    // screens drop all pending handler messages and go back to the device list, so
                    // stale messages cannot move the screen after the switch.
                    if(mCurrentFragment instanceof DeviceListFragment && mCurrentFragment.isAdded()) {
                        ((DeviceListFragment)mCurrentFragment).changeProfile(mDbMgr.getProfile(mCurrentUser.getId(), mCurrentProfileId));
                    } else if(mCurrentFragment instanceof DeviceUsageGraphFragment) {
                        // Set before the graph download stops, so the change to the device list
                        // can tell the move came from a profile change.
                        mChangeProfile = true;
                        ((DeviceUsageGraphFragment)mCurrentFragment).stopDownloadingData(false);
                        mHandler.removeCallbacksAndMessages((null));
                        mHandler.obtainMessage(CHANGE_TO_DEVICE_LIST_FRAGMENT).sendToTarget();
                    } else if(mCurrentFragment instanceof SettingFragment) {
                        mHandler.removeCallbacksAndMessages(null);
                        mHandler.obtainMessage(CHANGE_TO_DEVICE_LIST_FRAGMENT).sendToTarget();
                    }
                }

                mDrawerLayout.closeDrawer(mDrawerView);
            }
        });

        mNavList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                ProfileData profileData = (ProfileData) mNavList.getItemAtPosition(position);

                // A long press on the default profile only reports it as already default. Any
                // other profile asks whether to become the default. An empty name is shown as the
                // generic profile title.
                if(profileData.getId() == mDefaultProfileId) {
                    showAlreadyDefaultProfileDialog((TextUtils.isEmpty(profileData.getName()))? getString(R.string.profile_title): profileData.getName());
                } else {
                    showSetDefaultProfileDialog(position, (TextUtils.isEmpty(profileData.getName()))? getString(R.string.profile_title): profileData.getName());
                }

                // Returning true consumes the long press so no normal item click follows it.
                return true;
            }
        });

        mAddDeviceBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mCurrentFragment instanceof DeviceListFragment && mCurrentFragment.isAdded()) {
                    mDrawerLayout.closeDrawer(mDrawerView);
                    ((DeviceListFragment) mCurrentFragment).changeToDeviceAddView();
                }
            }
        });

        // The button's enabled state must be set here as well as its click listener, so it starts
        // enabled before any fragment changes it.
        setAddDeviceBtnEnable(true); //Add Device button be enabled
        mChangeDeviceOrderBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mCurrentFragment instanceof DeviceListFragment && mCurrentFragment.isAdded()) {
                    mDrawerLayout.closeDrawer(mDrawerView);
                    ((DeviceListFragment) mCurrentFragment).showChangeDeviceOrderPopup();
                }
            }
        });

        mSettingBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mHandler.obtainMessage(CHANGE_TO_SETTING_FRAGMENT).sendToTarget();
                mDrawerLayout.closeDrawer(mDrawerView);
            }
        });

        mDrawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                // The toggle icon is synced only on the device list, the one screen where the
                // navigation button opens the drawer.
                if(mCurrentFragment instanceof DeviceListFragment && mCurrentFragment.isAdded()) {
                    mDrawerToggle.syncState();
                }
            }
        });

        FragmentTransaction ft = getFragmentManager().beginTransaction();
        // The app always starts on the intro fragment, index 0 of mFragmentList, with the toolbar
        // hidden and the drawer locked shut and its handle hidden.
        mToolbar.setVisibility(View.GONE);

        mCurrentFragment = Fragment.instantiate(this, mFragmentList[0]);
        mCurrentFragmentName = mFragmentList[0];
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        mDrawerHandle.setHandleVisibility(View.GONE);
        mDrawerHandle.setCurrentFragmentDeviceListView(false);
        ft.replace(R.id.main, mCurrentFragment);
        // commitAllowingStateLoss keeps the first fragment change from throwing if the state has
        // already been saved.
        ft.commitAllowingStateLoss();

        // The activity passes itself as the ServiceConnection, so the service callbacks arrive on
        // this class.
        mServiceUtil.bindToService(this, this);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncing after the state restore makes the drawer icon match whether the drawer is open
        // or closed.
        mDrawerToggle.syncState();

        if(mNavAdapter == null) return;

        // set checked for current profile
        for(int i = 0; i < mNavAdapter.getCount(); i++) {
            ProfileData profile = mNavAdapter.getItem(i);

            // Marks the current profile's row as checked and shows its name. When no row matches,
            // for example a profile id of -1, nothing is checked.
            if(profile != null && profile.getId() == mCurrentProfileId) {
                mNavList.setItemChecked(i, true);
                mProfileNameText.setText(profile.getName());
                break;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        PowerManager pm = (PowerManager)this.getSystemService(Context.POWER_SERVICE);
        if(mServiceUtil != null) {

            mServiceUtil.setApplicationForeground(true);

            // Any pending power usage download check is cancelled once the app is back in the
            // foreground.
            if(mPowerUsageDownloaderCheckFuture != null) {
                mPowerUsageDownloaderCheckFuture.cancel(true);
            }

            // This only runs when coming back from a pause, not on the first start.
            if(SmartSwitchApplication.isActivityPaused()) {
                if(getHandler() != null) {
                    getHandler().obtainMessage(QUEYR_USER_INFO, false).sendToTarget();
                }

                // Restore device action
                if(mCurrentFragment instanceof DeviceListFragment) {
                    // Device buttons that were disabled while the app was paused are turned back
                    // on before the list is redrawn from the latest server data.
                    if(mUserDeviceDataList != null && !mUserDeviceDataList.isEmpty()) {
                        for(int i = 0; i < mUserDeviceDataList.size(); i++) {
                            mUserDeviceDataList.get(i).setDisableDeviceButtonOnStart(false);
                        }
                    }

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ((DeviceListFragment)mCurrentFragment).updateDeviceDataListReceivedFromServer();
                        }
                    });
                }

                boolean isOnScreen;

                // isInteractive was added in Lollipop; older versions can only use isScreenOn.
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    isOnScreen = pm.isScreenOn();
                } else {
                    isOnScreen = pm.isInteractive();
                }

                // A new session is started only on screens that need a signed in user, only when
                // no session is running and only while the screen is on.
                if(!(mCurrentFragment instanceof SignupFragment)
                    && !(mCurrentFragment instanceof IntroFragment)
                    && !(mCurrentFragment instanceof APModeFragment)
                    && !mServiceUtil.isUserSessionStarted()
                    && isOnScreen) {
                    startProcess();
                }

                // The server-sent event stream is stopped before it is started again, so only one
                // stream is open after a resume.
                stopServerSideEvent();
                startServerSideEvent();
            }
        }

        // Called last, so the isActivityPaused check above still sees the paused state from before
        // this resume.
        SmartSwitchApplication.activityResumed();
    }
}
