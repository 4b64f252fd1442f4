/*
 * Runs the app's UI from this one activity. It swaps fragments in the R.id.main container, keeps
 * the drawer's profile list, and holds the current user, the current profile and the
 * server-reported device list, which the fragments read back through its public methods. Launch
 * goes from onCreate, which shows the intro fragment and binds the service, to onServiceConnected,
 * which creates the user session and calls processApplicationLaunch. From there the consent dialog
 * or verifyLoginStatus on a worker thread leads to startProcess and a
 * CHANGE_TO_DEVICE_LIST_FRAGMENT message. Fragment switches, service callbacks and timer ticks all
 * arrive as messages on CallbackHandler on the main thread, while server calls run on plain worker
 * threads that return through runOnUiThread. The flags mIsDialogVisible and mIsErrorDialogVisible
 * each let only one dialog of their group show at a time, and mIsFinish marks an exit in progress.
 */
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
import android.graphics.PorterDuff;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.Gravity;
import android.widget.ImageView;
import com.zalvavel.smartswitch.views.CustomTextView;
import java.util.concurrent.TimeUnit;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import com.zalvavel.smartswitch.utils.API;
import org.json.JSONObject;
import org.json.JSONException;
import java.util.HashMap;
import org.json.JSONArray;
import com.zalvavel.smartswitch.data.PowerSwitchData;
import android.content.ComponentName;
import android.os.IBinder;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import android.app.FragmentManager;
import android.os.Message;
import android.widget.Toast;
import com.zalvavel.smartswitch.data.CallbackMessage;
import com.zalvavel.smartswitch.data.CustomDate;
import java.text.DateFormat;

/**
 * Implements ServiceConnection because onCreate passes this activity as the connection to
 * mServiceUtil.bindToService, so the bind result comes back to onServiceConnected and
 * onServiceDisconnected below.
 */
public class MainActivity extends AppCompatActivity implements ServiceConnection {
    /**
     * Created during field initialisation on the main thread, so every message sent to it, from
     * any thread, is handled on the main thread. The same handler is given to Utils, the service
     * and the event source, which makes it the single entry point for callbacks into this
     * activity.
     */
    private CallbackHandler mHandler = new CallbackHandler(this);

    /**
     * Message ids for mHandler. CallbackHandler switches on msg.what with these values alongside
     * the raw service codes it also handles, so a new id must not collide with any of those codes.
     */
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
    /**
     * msg.obj may carry a Boolean. When it is true, the worker thread that queries the server
     * skips starting the device session afterwards. A missing or non-Boolean obj counts as false.
     */
    public static final int QUEYR_USER_INFO = 211;
    public static final int USER_PASSWORD_CHANGED = 212;
    public static final int INVALID_USER_CREDENTIAL = 213;

    /**
     * 10 * 1000 = 10000 ms. The retry loops in verifyLoginStatus and queryUserDeviceInfoFromServer
     * use the same 10000 ms limit as a literal.
     */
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


    /**
     * Equals CHANGE_TO_INTRO_FRAGMENT. Each CHANGE_TO_* id minus this value gives the index of its
     * fragment class in mFragmentList: 204 - 200 = 4 is the usage graph, and 205 - 200 = 5 is
     * settings. CallbackHandler indexes mFragmentList with literal positions, so reordering that
     * array changes which fragment each case creates.
     */
    public static final int CHANGE_FRAGMENT_MESSAGE_ID_DIVIDER = 200;
    /**
     * 10 * 1000 = 10000 ms while the app is closing, and 10000 + 60 * 1000 = 70000 ms otherwise.
     * These match the literal 10 s and 70 s delays that showProgressDialog and
     * updateProgressDialog use to post mProgressDialogExpireRunnable.
     */
    private static final int MAX_PROGRESS_DLG_FINISH_MILLISECONDS = 10 * 1000;
    private static final int MAX_PROGRESS_DLG_MILLISECONDS = MAX_PROGRESS_DLG_FINISH_MILLISECONDS + 60 * 1000;

    /**
     * Set to this activity in onCreate and used as the context for each NavigateAdapter built for
     * the drawer.
     */
    private Context mContext;
    private NavigateAdapter mNavAdapter;
    private AlertDialog mNoNetworkErrorDialog;
    /**
     * The fragment last placed in R.id.main. Its runtime type drives the toolbar navigation
     * button, onBackPressed, the lifecycle callbacks and most CallbackHandler cases, so every
     * fragment switch must update it together with mCurrentFragmentName.
     */
    private Fragment mCurrentFragment;
    /**
     * Class name from mFragmentList that is passed to mServiceUtil.setCurrentFragmentName whenever
     * the fragment changes or the service connects.
     */
    private String mCurrentFragmentName;
    /**
     * Loaded from DbMgr by the id saved under "currentUsr". It is null when no user is saved or
     * after signoutUser, and many methods read its id without a null check, so they must run only
     * while a user is signed in.
     */
    private UserData mCurrentUser;
    private ProfileData mCurrentProfile;
    /**
     * Local database id of the current profile, or -1 when there is none. The service is told the
     * profile's uuid instead, so code that talks to the service or server converts through
     * mCurrentProfile.getUuid().
     */
    private int mCurrentProfileId;
    /**
     * Local id of the profile flagged as default, or -1 until one is known. setCurrentProfileId
     * adopts the first profile it sets when this is still -1. updateProfileList passes it to
     * NavigateAdapter as the marked item.
     */
    private int mDefaultProfileId = -1;
    /**
     * Spinner dialog shared by every long-running action here. Its expiry timer is
     * mProgressDialogExpireRunnable.
     */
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
    /**
     * Pull tab for the drawer. It is shown only on the device list and only when
     * mShouldShowDrawerHandle is true.
     */
    private DrawerHandle mDrawerHandle;
    private TextView mTimeText;
    /**
     * Created lazily by the three header methods below and passed to
     * mServiceUtil.startEventSource. The same map instance is reused, so values added later apply
     * to the next start.
     */
    private Map<String, String> mExtraHeaderForSSE;
    private ConnectivityManager mConnectivityManager;
    private WifiManager mWifiManager;

    /**
     * True once an exit is under way. It shortens the progress dialog expiry to 10 s, lets the
     * expiry runnable kill the process, and stops the network-loss dialogs from showing.
     * stopProcess overwrites it with its argument.
     */
    private boolean mIsFinish = false;
    private boolean mChangePasswordAllowed = true;
    /**
     * Read from the "drawer_handle_visibility" preference in onCreate (default true) and changed
     * through shouldShowDrawerHandle. It decides whether showDrawerHandle and the device list
     * switch reveal the handle.
     */
    private boolean mShouldShowDrawerHandle = true;
    /**
     * True while the app runs from local data without the server. It is set by startAsOfflineMode
     * or by accepting the offline offer in showServerErrorDialog, and cleared by a PING_RESULT
     * that reports Wi-Fi.
     */
    private boolean mUseOfflineMode = false;
    /**
     * Guards the group of informational dialogs: each show step skips showing while this is true,
     * and each button handler resets it. A second request made while one of these dialogs is open
     * is dropped, not queued.
     */
    private boolean mIsDialogVisible = false;
    /**
     * The same guard for the error dialogs. The two no-network dialogs also check mIsFinish, so
     * none of them appear during an exit.
     */
    private boolean mIsErrorDialogVisible = false;
    private boolean mIsNoNetworkConnectedDialogVisible = false;
    /**
     * Set by a fragment after a successful device setup. startProcess passes it to the service
     * once and then clears it.
     */
    private boolean mIsFromSuccessDeviceSetup = false;
    /**
     * Set by signoutUser and cleared when the signup fragment is shown, so isSignedOut is true
     * only between those two steps.
     */
    private boolean isSignOut = false;
    /**
     * Starts from the connection type in onCreate and is then set by startProcess. It is passed to
     * createUserSession in onServiceConnected.
     */
    private boolean mIsWifiMode = false;
    /**
     * Starts from the "mdns_mode" preference (default true). startProcess then sets it to whether
     * the current Wi-Fi matched the SSID and BSSID saved for the profile. It is passed to
     * createUserSession.
     */
    private boolean mIsMDNSActivated = false;
    /**
     * Set when the profile is switched while the usage graph is showing, so the device list that
     * replaces it can see through needToChangeProfile that the profile changed. resetChangeProfile
     * clears it.
     */
    private boolean mChangeProfile = false;
    /**
     * These two flags record which offline error the fragments should show: the server was
     * unreachable although a ping succeeded, or there was no internet at all. startAsOfflineMode
     * sets exactly one of them.
     */
    private boolean mShowServerNotReachableError = false;
    private boolean mShowNoInternetConnectionErrorForOfflineMode = false;
    private boolean mNoDeviceLoggedIn = false;
    private boolean mShowProcessDialogForReconnect = true;
    /**
     * When true, the next switch back to a device list found on the back stack calls
     * reloadDeviceListViewWhenFragmentStart on it and clears the flag.
     */
    private boolean mReloadDeviceListFragment = false;
    /**
     * Makes updateMDNSProfileWifi store the Wi-Fi pair at most once until
     * resetWifiSsidBssidUpdatedFlag is called. It is set only after a successful save, so a failed
     * attempt is retried on the next call.
     */
    private boolean mIsWifiSsidBssidUpdated = false;
    /**
     * True while a QUEYR_USER_INFO worker thread is running. It stops a second query from starting
     * before the first finishes, and the thread clears it as its last step.
     */
    private boolean mIsDeviceDataRequestedToServer = false;

    /**
     * True from the moment onPause schedules the download poller until the poller sees no activity
     * or onResume cancels it.
     */
    private boolean misDevicePowerUsageDataDownloadCheckerRunning = false;

    /**
     * The local database holding users, profiles, devices, schedules and power history. It is
     * obtained after DbMgr.init in onCreate.
     */
    private DbMgr mDbMgr;
    private SmartSwitchServiceUtils mServiceUtil;
    /**
     * Scroll offset the device list saves and restores through the three accessors near the end of
     * the class. It resets to 0.
     */
    private int mLastDeviceViewScrollPosition;

    /**
     * Handle to the repeating poller started in onPause. It is kept so that onResume or the poller
     * itself can cancel it.
     */
    private ScheduledFuture<?> mPowerUsageDownloaderCheckFuture;
    /**
     * Pool with one thread, so poller ticks never overlap each other. They do run off the main
     * thread.
     */
    private ScheduledExecutorService mPowerUsageDownloaderCheckExcutor;

    /**
     * Devices as last reported by the server. It is null until verifyLoginStatus or
     * addDeviceToUserDeviceDataList fills it, entries are matched by hashed MAC, and fragments
     * read and change the same instance through getUserDeviceDataList.
     */
    private ArrayList<DeviceData> mUserDeviceDataList;

    /**
     * Created during field initialisation on the main thread, so the expiry runnable always runs
     * there.
     */
    private Handler mProgressDialogExpireHandler = new Handler();
    /**
     * Backstop against a progress dialog that is never hidden. If the dialog is still showing when
     * this fires, it is dismissed, and during an exit the process is ended. The timer is restarted
     * by every updateProgressDialog call and cancelled by hideProgressDialog.
     */
    private Runnable mProgressDialogExpireRunnable = new Runnable() {
        @Override
        public void run() {
            // showProgressDialog can leave two posts of this runnable pending, one from
            // updateProgressDialog and one from its own show step. Removing callbacks here means
            // whichever fires first cancels the other.
            mProgressDialogExpireHandler.removeCallbacks(mProgressDialogExpireRunnable);

            if(mProgressDialog != null && mProgressDialog.isShowing()) {

                try {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mProgressDialog.dismiss();

                            if(mIsFinish) {
                                // During an exit, a closing dialog that outlives its 10 s expiry
                                // means the normal finish path did not complete, so the process is
                                // killed outright.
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

    /**
     * The order below matters. DbMgr.init comes before anything reads the database, the window
     * feature is requested before super.onCreate and setContentView as the framework requires, and
     * the service is bound last, after the intro fragment is in place, because onServiceConnected
     * reads mCurrentFragment.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        DbMgr.init(this);

        // Requests the indeterminate progress feature for the window and turns it on. It must come
        // before any content view is set.
        supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setProgressBarIndeterminateVisibility(true);

        super.onCreate(savedInstanceState);

        // FLAG_SECURE keeps the window out of screenshots and shows it blank in the recent-apps
        // list.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

        mWifiManager = (WifiManager)getApplicationContext().getSystemService(WIFI_SERVICE);
        mConnectivityManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        // Single-thread scheduler used only by the onPause download poller.
        mPowerUsageDownloaderCheckExcutor = Executors.newScheduledThreadPool(1);

        // Gives the Wi-Fi mode flag its starting value before startProcess recomputes it.
        if(Utils.isConnectToWifi(mConnectivityManager)) {
            mIsWifiMode = true;
        } else {
            mIsWifiMode = false;
        }

        setContentView(R.layout.activity_main);
        // Gives Utils this activity's handler before its timer and ping executors are started, so
        // their messages can reach CallbackHandler.
        Utils.setMainActivityHandler(mHandler);
        Utils.initTimerExcutor();
        Utils.initPingCheckScheduler();

        mDbMgr = DbMgr.getInstance(this);
        mServiceUtil = SmartSwitchServiceUtils.getInstance();
        mProgressDialog = getProgressDialog(this);
        mDownloadProgressDialog = getDownloadProgressDialog(this);

        // All preferences in this class live in the private "SmartSwitch" file. "currentUsr" holds
        // the saved user id, with -1 meaning no saved user.
        SharedPreferences sharedPref = this.getSharedPreferences("SmartSwitch", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        int currentUserId = sharedPref.getInt("currentUsr", -1);
        mShouldShowDrawerHandle = sharedPref.getBoolean("drawer_handle_visibility", true);
        mIsMDNSActivated = sharedPref.getBoolean("mdns_mode", true);

        // Probes whether the accessory SDK can start on this device and stores the answer under
        // "samsung_sap_support". Both the SDK's unsupported exception and any other failure record
        // false, so the preference is written on every launch.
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

        // With no saved user this looks up id -1. The blocks below treat a null user or an id of 0
        // or less as signed out.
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

            // The toolbar navigation button acts on the current fragment. On the device list it
            // toggles the drawer, the AP-mode fragment handles it itself, and the usage graph and
            // settings both go back to the device list.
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

        // The two string resources are the drawer's open and close accessibility descriptions. The
        // toggle is also registered as a drawer listener so its icon follows the drawer's slide.
        mDrawerToggle = new ActionBarDrawerToggle (this, mDrawerLayout, R.string.ok, R.string.cancel );
        mDrawerToggle.setDrawerIndicatorEnabled(true);
        mDrawerLayout.addDrawerListener(mDrawerToggle);

        mDrawerHandle = DrawerHandle.attach(mDrawerView, R.layout.drawer_handle, 0.3f);

        // Only a saved user with a valid id gets a drawer profile list. Otherwise mNavAdapter
        // stays null and onPostCreate returns early.
        if(mCurrentUser != null && mCurrentUser.getId() > 0) {
            ProfileData defaultProfile = mDbMgr.getDefaultProfile(mCurrentUser.getId());

            // The profile flagged as default becomes the current profile at launch. With none, the
            // current id is -1 until verifyLoginStatus picks one.
            if (defaultProfile != null) {
                mCurrentProfileId = defaultProfile.getId();
                mCurrentProfile = defaultProfile;
                mProfileNameText.setText(defaultProfile.getName());
            } else {
                mCurrentProfileId = -1;
                mCurrentProfile = null;
            }

            mDefaultProfileId = mCurrentProfileId;

            ArrayList<ProfileData> profileList = mDbMgr.getProfileList(mCurrentUser.getId());
            // The adapter marks mCurrentProfileId, which at this point equals the default id.
            mNavAdapter = new NavigateAdapter(mContext, R.layout.nav_list_item, profileList, mCurrentProfileId);

            mNavList.setAdapter(mNavAdapter);
        }

        // The selector drawable highlights the checked drawer row.
        mNavList.setSelector(R.drawable.nav_list_item_selector);

        // A drawer row tap switches the current profile. Tapping the already current profile only
        // closes the drawer.
        mNavList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final ProfileData profileData = (ProfileData) mNavList.getItemAtPosition(position);

                if(SmartSwitchApplication.LOG) Utils.printLog(4096, "SmartSwitch", "profileId: " + profileData.getId());

                if(mCurrentProfileId != profileData.getId()) {
                    //Change Profile
                    if(mCurrentUser != null && mServiceUtil != null && mServiceUtil.isServiceExist()) {
                        // When the service is running, the update server is synced for the user's
                        // region before the profile changes.
                        OTAVersionChecker.getInstance().syncOTAServer(mServiceUtil.getServerUrl(mCurrentUser.getRegion()));
                    }

                    int index = 0;

                    for(index = 0; index < mNavList.getCount(); index++) {
                        if(((ProfileData) mNavList.getItemAtPosition(index)).getId() == mCurrentProfileId) {
                            break;
                        }
                    }

                    // The current id, the profile object and the service's profile uuid are all
                    // updated before the fragment is told. The header text is set through
                    // runOnUiThread.
                    mCurrentProfileId = profileData.getId();
                    mCurrentProfile = profileData;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mProfileNameText.setText(mCurrentProfile.getName());
                        }
                    });
                    mServiceUtil.setCurrentProfileId(profileData.getUuid());

                    // Each screen reacts differently. The device list reloads in place with the
                    // profile read back from the database. The usage graph stops its download
                    // without the flag that onBackPressed passes, and sets mChangeProfile for the
                    // list that replaces it. Settings simply returns to the list.
                    if(mCurrentFragment instanceof DeviceListFragment && mCurrentFragment.isAdded()) {
                        ((DeviceListFragment)mCurrentFragment).changeProfile(mDbMgr.getProfile(mCurrentUser.getId(), mCurrentProfileId));
                    } else if(mCurrentFragment instanceof DeviceUsageGraphFragment) {
                        mChangeProfile = true;
                        ((DeviceUsageGraphFragment)mCurrentFragment).stopDownloadingData(false);
                        // Dropping every pending message, including queued fragment switches and
                        // clock ticks, ensures the switch sent next is the only pending one.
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

        // A long press offers to make the row's profile the default, or reports that it already
        // is. A profile with an empty name is shown by the generic profile title instead.
        // Returning true keeps the press from also counting as a click.
        mNavList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                ProfileData profileData = (ProfileData) mNavList.getItemAtPosition(position);

                if(profileData.getId() == mDefaultProfileId) {
                    showAlreadyDefaultProfileDialog((TextUtils.isEmpty(profileData.getName()))? getString(R.string.profile_title): profileData.getName());
                } else {
                    showSetDefaultProfileDialog(position, (TextUtils.isEmpty(profileData.getName()))? getString(R.string.profile_title): profileData.getName());
                }

                return true;
            }
        });

        // Adding a device works only from the device list. The drawer is closed before the
        // fragment changes its view.
        mAddDeviceBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mCurrentFragment instanceof DeviceListFragment && mCurrentFragment.isAdded()) {
                    mDrawerLayout.closeDrawer(mDrawerView);
                    ((DeviceListFragment) mCurrentFragment).changeToDeviceAddView();
                }
            }
        });

        // The add-device button starts enabled. Offline mode later disables it together with the
        // change-order button.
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

        // Sends the switch instead of changing fragments here, so the settings fragment is built
        // by CallbackHandler like every other switch. The drawer closes right after the message is
        // queued.
        mSettingBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mHandler.obtainMessage(CHANGE_TO_SETTING_FRAGMENT).sendToTarget();
                mDrawerLayout.closeDrawer(mDrawerView);
            }
        });

        // After the drawer closes, the toggle icon is resynced only on the device list, the sole
        // screen where the drawer is unlocked.
        mDrawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                if(mCurrentFragment instanceof DeviceListFragment && mCurrentFragment.isAdded()) {
                    mDrawerToggle.syncState();
                }
            }
        });

        // The intro fragment is always the first screen, shown with no toolbar, the drawer locked
        // closed and the handle hidden. commitAllowingStateLoss lets the commit go through even if
        // state has already been saved.
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        mToolbar.setVisibility(View.GONE);

        mCurrentFragment = Fragment.instantiate(this, mFragmentList[0]);
        mCurrentFragmentName = mFragmentList[0];
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        mDrawerHandle.setHandleVisibility(View.GONE);
        mDrawerHandle.setCurrentFragmentDeviceListView(false);
        ft.replace(R.id.main, mCurrentFragment);
        ft.commitAllowingStateLoss();

        // Binding comes last. Launch continues in onServiceConnected once the service answers.
        mServiceUtil.bindToService(this, this);
    }

    /**
     * Syncs the drawer toggle after any restored state has been applied, then checks the drawer
     * row and sets the header to the name of the profile chosen in onCreate.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        mDrawerToggle.syncState();

        // No adapter means no saved user, so there is no row to check.
        if(mNavAdapter == null) return;

        // set checked for current profile
        for(int i = 0; i < mNavAdapter.getCount(); i++) {
            ProfileData profile = mNavAdapter.getItem(i);

            if(profile != null && profile.getId() == mCurrentProfileId) {
                mNavList.setItemChecked(i, true);
                mProfileNameText.setText(profile.getName());
                break;
            }
        }
    }

    /**
     * The work here runs only when SmartSwitchApplication reports an earlier pause, so it applies
     * to a return from the background. activityResumed is called last so that this check still
     * sees the pause.
     */
    @Override
    protected void onResume() {
        super.onResume();
        PowerManager pm = (PowerManager)this.getSystemService(Context.POWER_SERVICE);
        if(mServiceUtil != null) {

            mServiceUtil.setApplicationForeground(true);

            // Cancels the onPause poller and clears its running flag so that the next onPause can
            // schedule a new one.
            if(mPowerUsageDownloaderCheckFuture != null) {
                mPowerUsageDownloaderCheckFuture.cancel(true);
                misDevicePowerUsageDataDownloadCheckerRunning = false;
            }

            if(SmartSwitchApplication.isActivityPaused()) {
                if(getHandler() != null) {
                    // Passing false lets the query thread start the device session afterwards if
                    // none is running.
                    getHandler().obtainMessage(QUEYR_USER_INFO, false).sendToTarget();
                }

                // Restore device action
                if(mCurrentFragment instanceof DeviceListFragment) {
                    // Undoes the button disabling that onPause applied to each device, then asks
                    // the device list to redraw from the server data.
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

                // PowerManager.isScreenOn is the pre-Lollipop call. isInteractive replaces it from
                // API 21.
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    isOnScreen = pm.isScreenOn();
                } else {
                    isOnScreen = pm.isInteractive();
                }

                // The session restarts only on the main screens, only if it is not already
                // running, and only with the screen on. The intro, signup and AP-mode flows manage
                // it themselves.
                if(!(mCurrentFragment instanceof SignupFragment)
                    && !(mCurrentFragment instanceof IntroFragment)
                    && !(mCurrentFragment instanceof APModeFragment)
                    && !mServiceUtil.isUserSessionStarted()
                    && isOnScreen) {
                    startProcess();
                }

                // Stopping before starting restarts the server-sent event stream with the headers
                // currently in the map and reattaches this handler.
                stopServerSideEvent();
                startServerSideEvent();
            }
        }

        SmartSwitchApplication.activityResumed();
    }


    @Override
    protected void onPause() {
        super.onPause();

        // Recorded before anything else, so any code that checks the paused flag during the rest
        // of this method already sees the pause.
        SmartSwitchApplication.activityPaused();

        // During an exit only cleanup runs: the update checker is released and the keep-screen-on
        // flag is cleared. Otherwise the device session is put to sleep for the background.
        if (mIsFinish) {
            OTAVersionChecker.deInit();
            System.gc();
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            if (mServiceUtil != null) {
                // Marks every device to start with its buttons disabled, and disables them on the
                // device list now, so nothing can be pressed while the app is in the background.
                if ((mUserDeviceDataList != null) && (!mUserDeviceDataList.isEmpty())) {
                    for (int i = 0; i < mUserDeviceDataList.size(); i++) {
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

                // Activity counts as running when the usage graph reports a download, or, on other
                // screens, when any device has a power data download requested or a firmware
                // update whose message has not yet been sent.
                boolean isDeviceDataDownloadStarted = false;

                if ((mCurrentFragment != null) && (mCurrentFragment instanceof DeviceUsageGraphFragment)) {
                    isDeviceDataDownloadStarted = ((DeviceUsageGraphFragment) mCurrentFragment).isPowerUsageDataDownloadStarted();
                } else {
                    if ((mUserDeviceDataList != null) && (!mUserDeviceDataList.isEmpty())) {
                        for (int i = 0; i < mUserDeviceDataList.size(); i++) {
                            if ((mUserDeviceDataList.get(i).isDownloadPowerUsageDataRequested()) || ((mUserDeviceDataList.get(i).isFirmwareUpdating()) && (!mUserDeviceDataList.get(i).isFirmwareUpdateMsgSent()))) {
                                isDeviceDataDownloadStarted = true;
                                break;
                            }
                        }
                    }
                }

                if (mServiceUtil.isUserSessionStarted()) {
                    // The flag keeps a second onPause from scheduling another poller while one is
                    // already running. It is cleared when the poller finishes or onResume cancels
                    // it.
                    if ((isDeviceDataDownloadStarted) && (!misDevicePowerUsageDataDownloadCheckerRunning)) {
                        misDevicePowerUsageDataDownloadCheckerRunning = true;
                        // Wait until running downloads or firmware updates finish before restarting the event source
                        mPowerUsageDownloaderCheckFuture = mPowerUsageDownloaderCheckExcutor
                                .scheduleAtFixedRate(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            // Repeats the activity test from onPause on every
                                            // tick, because downloads and updates finish
                                            // asynchronously.
                                            boolean dataDownloadAtivity = false;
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
                                                // Once idle, the poller does the same as the
                                                // immediate branch below: it stops the device
                                                // session, starts the event stream if it is down,
                                                // reattaches the handler, clears its flag and
                                                // cancels itself.
                                                stopProcess(false);
                                                if (!mServiceUtil.isEventSourceStarted()) {
                                                    mServiceUtil.startEventSource(getSSEExtraHeader());
                                                }
                                                mServiceUtil.setMainAcitivyHandlerToEventSource(getHandler());
                                                misDevicePowerUsageDataDownloadCheckerRunning = false;
                                                mPowerUsageDownloaderCheckFuture.cancel(true);
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }, 10, 10, TimeUnit.SECONDS);
                    } else {
                        // Nothing is pending, so the session stops at once. The event stream stays
                        // up with this handler attached so that server events can still arrive in
                        // the background.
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

    /**
     * Clears the application's paused flag for the next launch, drops any pending dialog expiry,
     * unregisters the service callback and stops the Utils timer and ping executors. Unless a Gear
     * connection is still open, the process is then killed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        SmartSwitchApplication.resetActivityPausedFlag();
        mProgressDialogExpireHandler.removeCallbacksAndMessages(null);
        mServiceUtil.registerCallback(null);
        Utils.cancelTimer();
        Utils.stopTimerExecutor();
        Utils.stopPingCheckExecutor();
        if (!mServiceUtil.isGearConnected()) {
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    /**
     * Back closes an open drawer first. Otherwise the action depends on the current fragment,
     * which must also be added to its activity, so the button does nothing during a transition.
     */
    @Override
    public void onBackPressed() {
        if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
            mDrawerLayout.closeDrawer(mDrawerView);
        } else if ((mCurrentFragment != null) && (mCurrentFragment instanceof IntroFragment) && (mCurrentFragment.isAdded())) {
            mHandler.removeCallbacksAndMessages(null);
            ((IntroFragment) mCurrentFragment).stop();
        } else if ((mCurrentFragment != null) && (mCurrentFragment instanceof SignupFragment) && (mCurrentFragment.isAdded())) {
            int mode = ((SignupFragment) mCurrentFragment).getCurrentMode();
            // Signup mode 0 returns to the sign-in view, and mode 1 asks the fragment to stop. Any
            // other mode does nothing.
            if (mode == 0) {
                ((SignupFragment) mCurrentFragment).showSigninView();
            } else if (mode == 1) {
                ((SignupFragment) mCurrentFragment).stop();
            }
        } else if ((mCurrentFragment != null) && (mCurrentFragment instanceof DeviceListFragment) && (mCurrentFragment.isAdded())) {
            // A second back press during an exit is ignored. The first one clears pending
            // messages, sets the finish flag and then calls stopProcess(true), which shows the
            // closing dialog and finishes the app.
            if (mIsFinish) {
                return;
            }
            mHandler.removeCallbacksAndMessages(null);
            setFinish(true);
            stopProcess(true);
        } else if ((mCurrentFragment != null) && (mCurrentFragment instanceof APModeFragment) && (mCurrentFragment.isAdded())) {
            mHandler.removeCallbacksAndMessages(null);
            // Each AP-mode step acts as its own back button. Modes 0, 1 and 2 map to cancel, back
            // to profile selection, and back to the device access point.
            int mode = ((APModeFragment) mCurrentFragment).getCurrentMode();
            if (mode == 0) {
                ((APModeFragment) mCurrentFragment).toggleCancelBtn();
            } else if (mode == 1) {
                ((APModeFragment) mCurrentFragment).toggleBackToSelectProfileBtn();
            } else if (mode == 2) {
                ((APModeFragment) mCurrentFragment).toggleBackToDeviceApBtn();
            }
        } else if ((mCurrentFragment != null) && (mCurrentFragment instanceof DeviceUsageGraphFragment) && (mCurrentFragment.isAdded())) {
            // While a usage download or the progress dialog is showing, back only stops the
            // download. Otherwise it returns to the device list.
            if ((((DeviceUsageGraphFragment) mCurrentFragment).isPowerUsageDownloadProgressShowing()) || ((mProgressDialog != null) && (mProgressDialog.isShowing()))) {
                ((DeviceUsageGraphFragment) mCurrentFragment).stopDownloadingData(true);
            } else {
                mHandler.removeCallbacksAndMessages(null);
                mHandler.obtainMessage(CHANGE_TO_DEVICE_LIST_FRAGMENT).sendToTarget();
            }
        } else if ((mCurrentFragment != null) && (mCurrentFragment instanceof SettingFragment) && (mCurrentFragment.isAdded())) {
            mHandler.removeCallbacksAndMessages(null);
            mHandler.obtainMessage(CHANGE_TO_DEVICE_LIST_FRAGMENT).sendToTarget();
        }
    }

    /**
     * Permission results are forwarded only to the AP-mode fragment, and only on Marshmallow and
     * above, where runtime permissions exist.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        if ((mCurrentFragment instanceof APModeFragment) && (mCurrentFragment.isAdded())) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                mCurrentFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    /**
     * Both managers are normally set in onCreate. These getters rebuild them if needed, with the
     * Wi-Fi manager taken from the application context.
     */
    public WifiManager getWifiManager() {
        if (mWifiManager == null) {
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

    /**
     * Enables or disables the change-order drawer button and tints its icon and label black or
     * light grey to match. mutate() gives the icon its own drawable state so the tint does not
     * change other users of that drawable. If either view is missing, only the enabled state
     * changes.
     */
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
    
    /**
     * Same pattern as setChangeDeviceOrderEnable, applied to the add-device button and its icon
     * and label.
     */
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

    /**
     * Marks the app as not in the foreground and unbinds from the service before finishAffinity
     * closes this activity and any below it in the same task.
     */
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

    /**
     * Switches to a profile by local id. mCurrentUser must be set. The id is stored even when the
     * database has no such profile, and in that case mCurrentProfile becomes null and nothing else
     * changes. The header update goes through runOnUiThread because verifyLoginStatus calls this
     * from a worker thread.
     */
    public void setCurrentProfileId(int currentProfileId) {
        mCurrentProfileId = currentProfileId;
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

            // The service is told the new uuid unless the activity is already finishing. The first
            // profile set while no default is known also becomes mDefaultProfileId.
            if ((mServiceUtil != null) && (!isFinishing())) {
                mServiceUtil.setCurrentProfileId(mCurrentProfile.getUuid());
            }

            if (mDefaultProfileId == -1) {
                mDefaultProfileId = mCurrentProfileId;
            }
        }
    }

    public void shouldShowDrawerHandle(boolean shouldShowDrawerHandle) {
        mShouldShowDrawerHandle = shouldShowDrawerHandle;
    }

    /**
     * The handle appears only while the device list is current, and only if the preference allows
     * it. On other screens this call changes nothing.
     */
    public void showDrawerHandle() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if ((mCurrentFragment != null) && (mCurrentFragment instanceof DeviceListFragment)) {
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

    /**
     * True after a profile switch made while the usage graph was open. The device list checks it
     * and then calls resetChangeProfile.
     */
    public boolean needToChangeProfile() {
        return mChangeProfile;
    }

    public void resetChangeProfile() {
        mChangeProfile = false;
    }

    /**
     * Reloads the user from the database by id and passes the same id to the service, so both
     * always refer to the same user.
     */
    public void setCurrentUser(int userId) {
        if (SmartSwitchApplication.LOG)
            Utils.printLog(4096, "SmartSwitch", "setCurrentUserId: " + userId);
        mCurrentUser = mDbMgr.getUser(userId);
        mServiceUtil.setCurrnetUserId(userId);
    }

    public UserData getCurrentUser() {
        return mCurrentUser;
    }

    /**
     * Rebuilds the drawer list from the database with the default profile marked, then checks the
     * row of the current profile and updates the header. Detaching the old adapter first makes the
     * list drop its old views. Safe to call from any thread because the work is posted to the UI
     * thread.
     */
    public void updateProfileList() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ArrayList<ProfileData> mProfileList = mDbMgr.getProfileList(mCurrentUser.getId());
                mNavAdapter = new NavigateAdapter(mContext, R.layout.nav_list_item, mProfileList, mDefaultProfileId);
                mNavList.setAdapter(null);
                mNavList.setAdapter(mNavAdapter);
                for (int i = 0; i < mNavAdapter.getCount(); i++) {
                    ProfileData data = mNavAdapter.getItem(i);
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

    /**
     * updateProgressDialog posts the new message and restarts the expiry timer before the show
     * step below is posted. Both run on the UI thread in that order, so the message is set before
     * the dialog appears. If the dialog is already showing, only its message and timer change.
     */
    public void showProgressDialog(String message) {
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

                        // The expiry is 10 s during an exit and 70 s otherwise. mIsFinish is read
                        // when this step runs, not when the method was called.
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

    /**
     * Restarts the expiry timer every time the message changes, so a long action that keeps
     * reporting progress is not cut off. On screens whose smallest width is at least 600 dp the
     * text is enlarged 1.5 times with a RelativeSizeSpan.
     */
    public void updateProgressDialog(final String message) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    mProgressDialogExpireHandler.removeCallbacks(mProgressDialogExpireRunnable);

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

    /**
     * Cancels the expiry before dismissing, so a late expiry cannot act on a dialog shown later.
     * Safe to call from worker threads.
     */
    public void hideProgressDialog() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mProgressDialogExpireHandler.removeCallbacks(mProgressDialogExpireRunnable);
                if (!isFinishing() && mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
            }
        });
    }

    /**
     * Shows the consent notice. OK stays disabled until the agreement box is ticked, and ticking
     * or unticking the agreement also sets the do-not-show box to match. OK saves that box to
     * "do_not_show_sign_up_message_dialog" and re-enters handleIntroActivity, which shows this
     * dialog again if the box was saved unticked.
     */
    private void showUserSignupPageMessage(final boolean showSignupView) {
        final SharedPreferences pref =
                getSharedPreferences("SmartSwitch", 0);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this).setCancelable(false);
        final View successDialog = LayoutInflater.from(this).inflate(R.layout.signup_page_message_dialog, null);
        TextView title = (TextView) successDialog
                .findViewById(R.id.title);
        TextView message = (TextView) successDialog
                .findViewById(R.id.message);
        CheckBox agreement = (CheckBox) successDialog
                .findViewById(R.id.agreement_check_box);
        final CheckBox disableAgree = (CheckBox) successDialog
                .findViewById(R.id.do_not_show_again);
        final Button ok = (Button) successDialog
                .findViewById(R.id.btn2);
        Button cancel = (Button) successDialog
                .findViewById(R.id.btn1);
        title.setText(getString(R.string.notice));
        message.setText(getString(R.string.user_consent_message));
        alertDialogBuilder.setView(successDialog);
        final AlertDialog successAlertDialog = alertDialogBuilder.create();
        agreement.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                if (isChecked) {
                    ok.setEnabled(true);
                    disableAgree.setChecked(true);
                } else {
                    ok.setEnabled(false);
                    disableAgree.setChecked(false);
                }
            }
        });

        if (pref.getBoolean("do_not_show_sign_up_message_dialog", false)) {
            disableAgree.setChecked(true);
        } else {
            disableAgree.setChecked(false);
        }

        cancel.setText(getString(R.string.cancel));
        // Cancel with showSignupView on the intro screen signs out a saved user, which leads to
        // the signup fragment, or opens signup directly when there is no saved user.
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                successAlertDialog.dismiss();
                if (showSignupView) {
                    if (mCurrentFragment instanceof IntroFragment) {
                        if (mCurrentUser != null && mCurrentUser.getId() > 0) {
                            signout(false, false);
                        } else {
                            ((IntroFragment) mCurrentFragment).startSignupActivity();
                        }
                    }
                }
            }
        });

        ok.setEnabled(false);
        ok.setText(getString(R.string.ok));
        ok.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                SharedPreferences.Editor editor = pref.edit();
                successAlertDialog.dismiss();
                if (disableAgree.isChecked()) {
                    editor.putBoolean("do_not_show_sign_up_message_dialog", true);
                } else {
                    editor.putBoolean("do_not_show_sign_up_message_dialog", false);
                }
                editor.apply();

                handleIntroActivity();
            }
        });

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    successAlertDialog.show();
                }
            }
        });
    }

    /**
     * Clears the signed-in state: it closes any Gear connection, stops the session and event
     * stream if the user asked, resets the service's user and profile ids to -1, blanks the stored
     * password and clears the current user and profile. mCurrentUser must be set when the service
     * exists. The progress dialog is hidden in both branches.
     */
    public void signoutUser(boolean sendMessage, boolean userRequested) {
        if (mServiceUtil == null) {
            showServerErrorDialog(true, false, null);
        } else {
            if (mServiceUtil.isGearConnected()) {
                mServiceUtil.closeGearConection();
            }

            if (userRequested && mServiceUtil.isUserSessionStarted()) {
                mServiceUtil.stopProcess();
            }

            if (userRequested && mServiceUtil.isEventSourceStarted()) {
                mServiceUtil.stopEventSource();
            }

            mServiceUtil.setCurrnetUserId(-1);
            mServiceUtil.setCurrentProfileId(-1);

            // With the stored password blanked, a later verifyLoginStatus for this user takes its
            // sign-out branch instead of calling the server.
            mDbMgr.updatePassword(mCurrentUser.getId(), "");
            mCurrentProfileId = -1;
            mCurrentProfile = null;
            mCurrentUser = null;
            isSignOut = true;

            if (sendMessage) {
                // Notify the handler that sign-out has completed
                mHandler.obtainMessage(CHANGE_TO_SINGUP_FRAGMENT).sendToTarget();
            }
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mProgressDialog.hide();
            }
        });
    }

    public boolean isSignedOut() {
        return isSignOut;
    }

    /**
     * Shows the signing-out dialog, then on a worker thread tells the server about the sign-out
     * and clears local state. The server reply is not examined, and a failure is only logged, so
     * the local sign-out happens either way. With finishActivity true, the app then destroys the
     * session and closes.
     */
    public void signout(final boolean finishActivity, final boolean sendMessage) {
        mProgressDialog.setMessage(getString(R.string.signing_out));
        if (!isFinishing() && !mProgressDialog.isShowing()) {
            mProgressDialog.show();
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    UserData user = mDbMgr.getUser(mCurrentUser.getId());
                    Utils.setProcessToDefaultNetwork(mConnectivityManager);
                    String username = mServiceUtil.hashString(user.getUsername());
                    String serverUrl = mServiceUtil.getServerUrl(user.getRegion());
                    API.signoutUser(serverUrl,username,user.getPassword(),
                            Utils.generateUniqueIdFromUUID(MainActivity.this, getWifiManager(), null));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                signoutUser(sendMessage, true);
                if (finishActivity) {
                    setFinish(true);
                    if (mServiceUtil.isUserSessionCreated()) {
                        mServiceUtil.destroyUserSession();
                    }
                    finishActivity();
                }
            }
        }).start();

    }

    /**
     * Asks the server to mail a verification for a password change, on a worker thread. Result 1
     * shows the verification dialog as type 1 with requireSignout true, so its OK signs the user
     * out. Other outcomes show the limit dialog or a server error. All UI calls return to the main
     * thread.
     */
    public void requestChangePasswordVerification() {
        mProgressDialog.setMessage(getString(R.string.send_account_verification_email));
        if (!isFinishing() && !mProgressDialog.isShowing()) {
            mProgressDialog.show();
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    UserData user = mDbMgr.getUser(mCurrentUser.getId());
                    Utils.setProcessToDefaultNetwork(mConnectivityManager);
                    String username = mServiceUtil.hashString(user.getUsername());
                    String serverUrl = mServiceUtil.getServerUrl(user.getRegion());
                    JSONObject request = API.requestChangePasswordVerificationMail(serverUrl,username,user.getPassword(),
                            Utils.generateUniqueIdFromUUID(MainActivity.this, getWifiManager(), null), user.getUsername());

                    if (request != null) {
                        int result = request.getInt("result");
                        if (result == 1) {
                            String title = getString(R.string.email_verification_title);
                            String message = String.format(getString(R.string.email_verification_message_2), user.getEmailAddress());
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    hideProgressDialog();
                                    showRequireEmailVerificationDialog(title, message, true, null, null, null, user.getEmailAddress(), 1);
                                }
                            });
                        } else {
                            // -1 and 0 stand in for fields the reply does not include, so a
                            // failure without a reason falls through to the generic server error.
                            int reason = -1;
                            int lastSentTime = 0;
                            if (request.has("reason") && !request.isNull("reason")) {
                                reason = request.getInt("reason");
                            }

                            if (request.has("last_sent_time") && !request.isNull("last_sent_time")) {
                                lastSentTime = request.getInt("last_sent_time");
                            }

                            // Reason 10: verification e-mail send limit reached
                            if (reason == 10) {
                                final int tempLastVerificationSentTime = lastSentTime;
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        hideProgressDialog();
                                        showVerificationEmailSentLimitReachedDialog(tempLastVerificationSentTime);
                                    }
                                });
                            } else {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        hideProgressDialog();
                                        showServerErrorDialog(false, false, null);
                                    }
                                });
                            }
                        }
                    } else {
                        // A null reply counts as a server error, as does an exception below.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                hideProgressDialog();
                                showServerErrorDialog(false, false, null);
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hideProgressDialog();
                            showServerErrorDialog(false, false, null);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * The resend button repeats the request that led here, chosen by type: 1 is a password change,
     * 2 an email change and 3 a password reset. username, url and nickname are used only by type
     * 3, and email only by type 2. OK either signs out and closes the app, or stops and destroys
     * the session and closes it.
     */
    private void showRequireEmailVerificationDialog(String title, String message, final boolean requireSignout, final String username, final String url, final String nickname, final String email, final int type) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this).setCancelable(false);
        View errorDialog = LayoutInflater.from(this).inflate(R.layout.error_dialog_layout, null);
        TextView titleView = (TextView) errorDialog
                .findViewById(R.id.title);
        TextView messageView = (TextView) errorDialog
                .findViewById(R.id.message);
        Button cancel = (Button) errorDialog
                .findViewById(R.id.btn1);
        Button ok = (Button) errorDialog
                .findViewById(R.id.btn2);

        titleView.setText(title);
        messageView.setText(message);
        alertDialogBuilder.setView(errorDialog);
        final AlertDialog serverErrorDialog = alertDialogBuilder.create();

        cancel.setText(getString(R.string.resend_email_verification));
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                serverErrorDialog.dismiss();
                mIsDialogVisible = false;
                if (type == 1) {
                    requestChangePasswordVerification();
                } else if (type == 2) {
                    requestChangeEmailVerification(email);
                } else if (type == 3) {
                    requestResetPasswordVerification(username, url, nickname);
                }
            }
        });

        // The layout may hide this button by default, so it is made visible before use. The other
        // dialogs here do the same.
        if (ok.getVisibility() != View.VISIBLE) {
            ok.setVisibility(View.VISIBLE);
        }
        ok.setText(getString(R.string.ok));
        ok.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                serverErrorDialog.dismiss();
                mIsDialogVisible = false;
                if (requireSignout) {
                    signout(true, false);
                } else {
                    setFinish(true);
                    if (mServiceUtil.isUserSessionStarted()) {
                        mServiceUtil.stopProcess();
                    }

                    if (mServiceUtil.isUserSessionCreated()) {
                        mServiceUtil.destroyUserSession();
                    }
                    finishActivity();
                }
            }
        });
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    if (!mIsDialogVisible) {
                        serverErrorDialog.show();
                        mIsDialogVisible = true;
                    }
                }
            }
        });
    }

    /**
     * The button held in cancel is labelled OK and applies the change, while the one held in ok is
     * labelled Cancel and only dismisses. Applying clears the old default and sets the new one in
     * the database, then simulates a tap on the row so the profile also becomes current.
     */
    private void showSetDefaultProfileDialog(final int index, String profileName) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this).setCancelable(false);
        String message = String.format(getString(R.string.set_default_profile_message), profileName);
        View errorDialog = LayoutInflater.from(this).inflate(R.layout.error_dialog_layout, null);

        TextView title = (TextView) errorDialog
                .findViewById(R.id.title);
        TextView messageView = (TextView) errorDialog
                .findViewById(R.id.message);
        Button cancel = (Button) errorDialog
                .findViewById(R.id.btn1);
        Button ok = (Button) errorDialog
                .findViewById(R.id.btn2);

        title.setText(getString(R.string.set_default_profile_title));
        messageView.setText(message);
        alertDialogBuilder.setView(errorDialog);
        final AlertDialog serverErrorDialog = alertDialogBuilder.create();

        if (cancel.getVisibility() != View.VISIBLE) {
            cancel.setVisibility(View.VISIBLE);
        }

        cancel.setText(getString(R.string.ok));
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final ProfileData profileData = (ProfileData) mNavList.getItemAtPosition(index);
                // Read before the database changes, so this is the previous default, which the
                // server is told to clear.
                final ProfileData defaultProfile = mDbMgr.getDefaultProfile(mCurrentUser.getId());
                if (profileData.getId() != mDefaultProfileId) {
                    mDbMgr.setDefaultProfile(mCurrentUser.getId(), mDefaultProfileId, false);
                    mDbMgr.setDefaultProfile(mCurrentUser.getId(), profileData.getId(), true);
                    mDefaultProfileId = profileData.getId();
                    mNavList.performItemClick(
                            mNavList.getAdapter().getView(index, null, null),
                            index,
                            mNavList.getAdapter().getItemId(index));

                    // Runs the two server calls on a worker thread, clearing the old default
                    // before setting the new one. Their replies are not checked, so the local
                    // change stands even if the server update fails.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            String username = mServiceUtil.hashString(mCurrentUser.getUsername());
                            if (defaultProfile != null) {
                                API.setDefaultProfile(mServiceUtil.getServerUrl(mCurrentUser.getRegion()),username,mCurrentUser.getPassword(),
                                        defaultProfile.getUuid(),defaultProfile.getName(), false);
                            }

                            API.setDefaultProfile(mServiceUtil.getServerUrl(mCurrentUser.getRegion()),username,mCurrentUser.getPassword(),
                                    profileData.getUuid(),profileData.getName(), true);
                        }
                    }).start();
                } else {
                    // The profile is already the default, so only the drawer closes.
                    mDrawerLayout.closeDrawer(mDrawerView);
                }
                serverErrorDialog.dismiss();
                mIsDialogVisible = false;
            }
        });

        if (ok.getVisibility() != View.VISIBLE) {
            ok.setVisibility(View.VISIBLE);
        }
        ok.setText(getString(R.string.cancel));
        ok.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                serverErrorDialog.dismiss();
                mIsDialogVisible = false;
            }
        });

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    if (!mIsDialogVisible) {
                        serverErrorDialog.show();
                        mIsDialogVisible = true;
                    }
                }
            }
        });
    }

    /**
     * Tells the user the pressed profile is already the default. Only one OK button is shown, and
     * it just dismisses.
     */
    private void showAlreadyDefaultProfileDialog(String profileName) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this).setCancelable(false);
        String message = getString(R.string.already_default_profile_message);
        View errorDialog = LayoutInflater.from(this).inflate(R.layout.error_dialog_layout, null);
        TextView title = (TextView) errorDialog
                .findViewById(R.id.title);
        TextView messageView = (TextView) errorDialog
                .findViewById(R.id.message);
        Button cancel = (Button) errorDialog
                .findViewById(R.id.btn1);
        Button ok = (Button) errorDialog
                .findViewById(R.id.btn2);

        title.setText(getString(R.string.error));
        messageView.setText(message);
        alertDialogBuilder.setView(errorDialog);
        final AlertDialog serverErrorDialog = alertDialogBuilder.create();

        if (cancel.getVisibility() == View.VISIBLE) {
            cancel.setVisibility(View.GONE);
        }

        if (ok.getVisibility() != View.VISIBLE) {
            ok.setVisibility(View.VISIBLE);
        }

        ok.setText(getString(R.string.ok));
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                serverErrorDialog.dismiss();
                mIsDialogVisible = false;

            }
        });

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    if (!mIsDialogVisible) {
                        serverErrorDialog.show();
                        mIsDialogVisible = true;
                    }
                }
            }
        });
    }

    /**
     * Shows the no-network dialog. It returns at once if one is already showing, keeping the
     * dialog in mNoNetworkErrorDialog for that check. OK clears the error flags, marks the exit,
     * destroys the session and closes the app.
     */
    public void showNoNetworkConnectedDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this).setCancelable(false);
        if (mNoNetworkErrorDialog != null && mNoNetworkErrorDialog.isShowing()) {
            return;
        }
        String message = getString(R.string.error_wifi_no_network);
        View errorDialog = LayoutInflater.from(this).inflate(R.layout.error_dialog_layout, null);
        TextView title = (TextView) errorDialog
                .findViewById(R.id.title);
        TextView messageView = (TextView) errorDialog
                .findViewById(R.id.message);
        Button cancel = (Button) errorDialog
                .findViewById(R.id.btn1);
        Button ok = (Button) errorDialog
                .findViewById(R.id.btn2);

        title.setText(getString(R.string.data_connection_error));
        messageView.setText(message);
        title.setBackgroundColor(Color.parseColor("#db0000"));
        ok.setBackgroundResource(R.drawable.round_side_red_button);
        alertDialogBuilder.setView(errorDialog);
        mNoNetworkErrorDialog = alertDialogBuilder.create();

        if (cancel.getVisibility() == View.VISIBLE) {
            cancel.setVisibility(View.GONE);
        }

        if (ok.getVisibility() != View.VISIBLE) {
            ok.setVisibility(View.VISIBLE);
        }

        ok.setText(getString(R.string.ok));
        ok.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                mNoNetworkErrorDialog.dismiss();
                mNoNetworkErrorDialog = null;
                mIsErrorDialogVisible = false;
                mIsNoNetworkConnectedDialogVisible = false;
                setFinish(true);
                if (mServiceUtil != null && mServiceUtil.isUserSessionCreated()) {
                    mServiceUtil.destroyUserSession();
                }
                finishActivity();
            }
        });
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Shown only when no other error dialog is up and no exit is under way. The device
                // session is stopped once the dialog is showing.
                if (!isFinishing() && !mIsErrorDialogVisible && !mIsFinish) {
                    mNoNetworkErrorDialog.show();
                    mIsErrorDialogVisible = true;
                    mIsNoNetworkConnectedDialogVisible = true;

                    if (mServiceUtil.isUserSessionStarted()) {
                        mServiceUtil.stopProcess();
                    }
                }
            }
        });
    }

    /**
     * On show it marks every device on the list as disconnected and stops the session without
     * exiting. OK sets the exit flag and calls stopProcess(true), and on the usage graph it also
     * finishes the activity directly.
     */
    private void showInternetDisconnectedDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this).setCancelable(false);
        String message = getString(R.string.error_data_disconnected);
        View errorDialog = LayoutInflater.from(this).inflate(R.layout.error_dialog_layout, null);
        TextView title = (TextView) errorDialog
                .findViewById(R.id.title);
        TextView messageView = (TextView) errorDialog
                .findViewById(R.id.message);
        Button cancel = (Button) errorDialog
                .findViewById(R.id.btn1);
        Button ok = (Button) errorDialog
                .findViewById(R.id.btn2);

        title.setText(getString(R.string.error));
        messageView.setText(message);
        title.setBackgroundColor(Color.parseColor("#db0000"));
        ok.setBackgroundResource(R.drawable.round_side_red_button);
        alertDialogBuilder.setView(errorDialog);
        final AlertDialog dataNotEnabled = alertDialogBuilder.create();

        if (cancel.getVisibility() == View.VISIBLE) {
            cancel.setVisibility(View.GONE);
        }

        if (ok.getVisibility() != View.VISIBLE) {
            ok.setVisibility(View.VISIBLE);
        }

        ok.setText(getString(R.string.ok));
        ok.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                dataNotEnabled.dismiss();
                mIsErrorDialogVisible = false;
                mIsFinish = true;
                setFinish(true);

                stopProcess(true);
                if (mCurrentFragment instanceof DeviceUsageGraphFragment) {
                    finishActivity();
                }
            }
        });
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing() && !mIsErrorDialogVisible && !mIsFinish) {
                    dataNotEnabled.show();
                    mIsErrorDialogVisible = true;
                    if (mCurrentFragment instanceof DeviceListFragment) {
                        ((DeviceListFragment)mCurrentFragment).setAllDeviceDisconnected();
                    }

                    stopProcess(false);
                }
            }
        });
    }

    // To show delete profile dialog
    public void showDeleteProfileDialog(final int profileId, String profileName) {
        // profileName is inserted into the message with String.format. The checkbox starts ticked,
        // so power usage history is removed unless the user unticks it.
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setCancelable(false);

        final String message = String.format(getString(R.string.delete_profile_message), profileName);

        // Create layout for alert dialog
        View contentsView = LayoutInflater.from(this).inflate(R.layout.dialog_bottom_checkbox, null);
        TextView titleView = (TextView) contentsView.findViewById(R.id.title);
        TextView messageView = (TextView) contentsView.findViewById(R.id.message);
        Button okBtn = (Button) contentsView.findViewById(R.id.btn1);
        Button cancelBtn = (Button) contentsView.findViewById(R.id.btn2);
        final CheckBox removePowerDataCheckbox = (CheckBox) contentsView.findViewById(R.id.checkbox);

        removePowerDataCheckbox.setText("Remove device power usage data.");
        removePowerDataCheckbox.setChecked(true);

        titleView.setText(getString(R.string.delete_profile_title));
        messageView.setText(message);

        builder.setView(contentsView);
        final AlertDialog dialog = builder.create();

        if(okBtn.getVisibility() != View.VISIBLE)
            okBtn.setVisibility(View.VISIBLE);

        okBtn.setText(getString(R.string.ok));
        okBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                dialog.dismiss();
                mIsDialogVisible = false;

                // To prevent null pointer error
                if (mCurrentFragment instanceof DeviceListFragment && mCurrentFragment.isAdded()) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            ProfileData profile = mDbMgr.getProfile(mCurrentUser.getId(), profileId);
                            UserData user = mDbMgr.getUser(mCurrentUser.getId());

                            String clientId = mServiceUtil.hashString(user.getUsername());
                            // Captured before the server call, so the branch below depends on the
                            // profile that was current when the delete began.
                            int prevCurrentProfileId = mCurrentProfileId;

                            // The progress call posts to the UI thread, so it is safe from this
                            // worker thread. A JSONException below is only logged and leaves the
                            // dialog to its 70 s expiry.
                            showProgressDialog(getResources().getString(R.string.removing_profile));
                            JSONObject retObj = API.removeProfile(mServiceUtil.getServerUrl(user.getRegion()),
                                    clientId, user.getPassword(),
                                    profile.getUuid(), profile.getName());

                            try {
                                if ((retObj != null) && (retObj.getInt("result") == 1)) {
                                    // Remove the profile from local DB
                                    mDbMgr.deleteProfile(mCurrentUser.getId(), profileId);

                                    // Remove all the instances associated with this profile from local DB
                                    ArrayList<DeviceData> deviceList = mDbMgr.getDeviceList(mCurrentUser.getId(), profile.getUuid());
                                    for (int i = 0; i < deviceList.size(); i++) {
                                        DeviceData deviceData = deviceList.get(i);

                                        mDbMgr.deleteDeviceSchedule(mCurrentUser.getId(), deviceData.getId());

                                        // Schedules are always deleted, but power history only
                                        // when the checkbox is still ticked. It is read here on
                                        // the worker thread at the time of deletion.
                                        if(removePowerDataCheckbox.isChecked())
                                            mDbMgr.deleteAllDevicePower(mCurrentUser.getId(), deviceData.getId());
                                    }

                                    mDbMgr.deleteProfileDevices(mCurrentUser.getId(), profile.getUuid());

                                    // After now, check for left profile list
                                    ArrayList<ProfileData> profileList = mDbMgr.getProfileList(mCurrentUser.getId());
                                    // Deleting the current profile moves to the first remaining
                                    // profile, which also becomes the default locally and on the
                                    // server. With none left, the current, profile and default
                                    // values all reset to -1 or null. Either way the new id is
                                    // saved under "pid".
                                    if (profileId == prevCurrentProfileId) {
                                        if (!profileList.isEmpty()) {
                                            ProfileData newProfileData = profileList.get(0);

                                            mCurrentProfileId = newProfileData.getId();
                                            mCurrentProfile = newProfileData;

                                            mDefaultProfileId = mCurrentProfileId;
                                            newProfileData.setDefault(true);
                                            mDbMgr.updateProfile(newProfileData);

                                            API.setDefaultProfile(mServiceUtil.getServerUrl(user.getRegion()),
                                                    clientId, user.getPassword(), newProfileData.getUuid(), newProfileData.getName(), true);

                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    mProfileNameText.setText(mCurrentProfile.getName());
                                                }
                                            });
                                        } else {
                                            mCurrentProfileId = -1;
                                            mCurrentProfile = null;
                                            mDefaultProfileId = -1;
                                        }

                                        // Record current profile id
                                        SharedPreferences.Editor editor = getSharedPreferences("SmartSwitch", 0).edit();
                                        editor.putInt("pid", mCurrentProfileId);
                                        editor.apply();
                                    } else {
                                        if (mCurrentProfileId == profileId)
                                            mCurrentProfileId = mDefaultProfileId;
                                    }

                                    // The adapter is built on the worker thread but attached on
                                    // the UI thread. The device list then reloads with the profile
                                    // now current, and the drawer and dialog close.
                                    mNavAdapter = new NavigateAdapter(mContext, R.layout.nav_list_item, profileList, mCurrentProfileId);
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            mNavList.setAdapter(mNavAdapter);
                                            for (int i = 0; i < mNavAdapter.getCount(); i++) {
                                                ProfileData data = mNavAdapter.getItem(i);
                                                if (data != null && data.getId() == mCurrentProfileId) {
                                                    mNavList.setItemChecked(i, true);
                                                    mProfileNameText.setText(data.getName());
                                                    break;
                                                }
                                            }

                                            ((DeviceListFragment) mCurrentFragment).changeProfile(mDbMgr.getProfile(mCurrentUser.getId(), mCurrentProfileId));
                                            mDrawerLayout.closeDrawer(mDrawerView);

                                            hideProgressDialog();
                                        }
                                    });
                                } else {
                                    // A failed or missing reply leaves the local database
                                    // untouched and shows the delete-failed error.
                                    hideProgressDialog();

                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            showErrorDialog(getResources().getString(R.string.error),
                                                    getResources().getString(R.string.error_unable_to_delete_profile),
                                                    false, false, false
                                            );
                                        }
                                    });
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();
                }
            }
        });

        if(cancelBtn.getVisibility() != View.VISIBLE)
            cancelBtn.setVisibility(View.VISIBLE);

        cancelBtn.setText(getString(R.string.cancel));
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                dialog.dismiss();
                mIsDialogVisible = false;
            }
        });

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(isFinishing() == false) {
                    if(mIsDialogVisible == false) {
                        dialog.show();
                        mIsDialogVisible = true;
                    }
                }
            }
        });
    }

    // To show close companion application dialog
    private void showCloseCompanionApplicationDialog() {
        // Offers to close the companion application before adding a device. OK closes it through
        // the service and opens the add-device view, but only when the device list is current.
        // This dialog does not use the visibility flags, so it can stack on others.
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setCancelable(false);

        // Create layout for alert dialog
        View contentsView = LayoutInflater.from(this).inflate(R.layout.error_dialog_layout, null);
        TextView titleView = (TextView) contentsView.findViewById(R.id.title);
        TextView messageView = (TextView) contentsView.findViewById(R.id.message);
        Button okBtn = (Button) contentsView.findViewById(R.id.btn1);
        Button cancelBtn = (Button) contentsView.findViewById(R.id.btn2);

        titleView.setText(getString(R.string.notice));
        messageView.setText(getString(R.string.need_to_close_companion_application));

        titleView.setBackgroundColor(Color.parseColor("#db0000"));
        okBtn.setBackgroundResource(R.drawable.round_side_red_button);
        cancelBtn.setBackgroundResource(R.drawable.round_side_red_button);

        builder.setView(contentsView);
        final AlertDialog dialog = builder.create();

        okBtn.setText(getString(R.string.ok));
        okBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                if (mCurrentFragment instanceof DeviceListFragment && mCurrentFragment.isAdded()) {
                    mServiceUtil.closeCompanionApplication(MainActivity.this);

                    ((DeviceListFragment) mCurrentFragment).changeToDeviceAddView();
                }

                dialog.dismiss();
            }
        });

        if(cancelBtn.getVisibility() != View.VISIBLE)
            cancelBtn.setVisibility(View.VISIBLE);

        cancelBtn.setText(getString(R.string.cancel));
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                dialog.dismiss();
            }
        });

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(isFinishing() == false) {
                    dialog.show();
                }
            }
        });
    }

    // To handle intro activity
    private void handleIntroActivity() {
        // Needs the intro fragment to be current, since it is cast without a check. Until the
        // consent preference is saved, the consent dialog is shown, and its OK calls back here.
        // After that, a saved user is verified on a worker thread and anyone else goes to signup.
        SharedPreferences pref = getSharedPreferences("SmartSwitch", 0);
        ((IntroFragment) mCurrentFragment).registerCallback();
        final boolean doNotShowSignupMessage = pref.getBoolean("do_not_show_sign_up_message_dialog", false);

        if(doNotShowSignupMessage == false) {
            // Show sign up guide message
            showUserSignupPageMessage(true);
        } else {
            if((mCurrentUser != null) && (mCurrentUser.getId() > 0)) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // To verify login status clearly
                            verifyLoginStatus();
                        } catch(Exception e) {
                            e.printStackTrace();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showServerErrorDialog(true, false, null);
                                }
                            });
                        }
                    }
                }).start();
            } else {
                // Start sign up activity
                ((IntroFragment) mCurrentFragment).startSignupActivity();
            }
        }
    }

    // To start as offline mode
    private void startAsOfflineMode(UserData currentuser, boolean showNoServerError) {
        // Uses the log level saved by the last successful verification, or 0 if none was saved.
        // This method is called from verifyLoginStatus on a worker thread, so its UI work goes
        // through runOnUiThread or messages.
        SharedPreferences pref = getSharedPreferences("SmartSwitch", 0);
        int logValue = pref.getInt("logVal", 0);
        mServiceUtil.enableJNILog(logValue);

        mUseOfflineMode = true;

        // Choose which error is shown while in offline mode
        if(showNoServerError == true) {
            mShowServerNotReachableError = true;
            mShowNoInternetConnectionErrorForOfflineMode = false;
        } else {
            mShowServerNotReachableError = false;
            mShowNoInternetConnectionErrorForOfflineMode = true;
        }

        // Start the user session for offline mode
        if((mCurrentProfile != null) && (mServiceUtil.isUserSessionStarted() == false)) {
            startProcess();
        }

        // To display local profile data
        if(mCurrentFragment instanceof IntroFragment) {
            ((IntroFragment) mCurrentFragment).setOfflineMode(true);
        } else if(mCurrentFragment instanceof DeviceListFragment) {
        }

        // Adding devices and reordering them are disabled while offline.
        if(mAddDeviceBtn != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setAddDeviceBtnEnable(false);
                    setChangeDeviceOrderEnable(false);
                }
            });
        }

        // Start the timer as this phone goes into offline mode
        final long currentTime = System.currentTimeMillis() / 1000L;
        // Without a server time, the clock starts from the phone's own time in whole seconds.
        Utils.startTimer(currentTime);

        // Message 202 is handled by the callback handler
        if(mHandler != null && mCurrentFragment instanceof IntroFragment)
            mHandler.obtainMessage(CHANGE_TO_DEVICE_LIST_FRAGMENT).sendToTarget();
    }

    // To start server side event
    public void startServerSideEvent() {
        // Nothing starts without a user and service. Both headers are put into the shared map
        // before the stream starts. X-HEADER-USER joins the username and stored password with a
        // colon. The handler is attached after the start so events reach CallbackHandler.
        if(mCurrentUser != null && mServiceUtil != null) {
            addSSEExtraHeader("X-HEADER-PLATFORM", "Android");
            addSSEExtraHeader("X-HEADER-USER", mCurrentUser.getUsername() + ":" + mCurrentUser.getPassword());

            mServiceUtil.startEventSource(getSSEExtraHeader());
            mServiceUtil.setMainAcitivyHandlerToEventSource(getHandler());
        }
    }

    // To stop server side event
    public void stopServerSideEvent() {
        // Detaching the handler after stopping keeps late events from reaching this activity.
        if(mServiceUtil != null) {
            mServiceUtil.stopEventSource();
            mServiceUtil.setMainAcitivyHandlerToEventSource(null);
        }
    }

    /*
     * verify the stored login of the current user with the server (retrying for up to 10 seconds)
     * if the account is active, start the server side event listener and the process
     * otherwise show the matching dialog, or fall back to offline mode when the server cannot be reached
     */
    private void verifyLoginStatus() {
        // Runs on a worker thread and reads the user from the database, not from mCurrentUser, so
        // a blanked password left by signoutUser is seen here.
        final UserData userData = mDbMgr.getUser(mCurrentUser.getId());

        try {
            if (userData != null && !TextUtils.isEmpty(userData.getPassword()) && !TextUtils.isEmpty(userData.getUsername())) {

                final String username = mServiceUtil.hashString(userData.getUsername());
		Utils.setProcessToDefaultNetwork(getConnectivityManager());
		((IntroFragment) mCurrentFragment).setUserInfo(userData);
		setCurrentUser(userData.getId());
		boolean isInternetConnected = false;
		JSONObject jsonObj = null;
		long startTime = System.currentTimeMillis();
		// Each pass pings and then calls the server, with no pause between passes. The loop ends
		// once both succeed, once the service switches to offline mode, or once 10000 ms have
		// passed since the start.
		do {
		    isInternetConnected = Utils.tryPingCheck();
		    if (!isInternetConnected) {
		   	Utils.printLog(8192, "SmartSwitch", "Ping failed");
		    }
                    jsonObj = API.verityUserSigninToken(mServiceUtil.getServerUrl(userData.getRegion()), username, userData.getPassword(), Utils.generateUniqueIdFromUUID(this, getWifiManager(), null), Utils.getSoftwareVersion(this), null);
		} while (!(isInternetConnected && jsonObj != null) && !mServiceUtil.isOfflineMode() && (System.currentTimeMillis() - startTime <= 10000));
		// Success needs both the ping and a reply. The else branch tells the two failures apart:
		// ping true with no reply calls startAsOfflineMode with true (server unreachable), and a
		// failed ping calls it with false (no internet).
		if (jsonObj != null && isInternetConnected) {
                    int respCode = jsonObj.getInt("result");
                    if (respCode == 1) {
                        if (jsonObj.getInt("isTokenMatch") == 1) {
                            final int state = jsonObj.getInt("state");
                            // States 1 and 6 both sync devices and profiles. Only state 1 then
                            // goes online, and 6 ends in the not-activated dialog. State 4 shows
                            // that dialog without syncing, and any other state does nothing.
                            if (state == 1 || state == 6) {
                                long serverTime = jsonObj.getLong("server_time");
                                int logLevel = jsonObj.getInt("log");
                                String email = jsonObj.getString("email");
                                int pwdcng = jsonObj.getInt("pwdcng");
                                // From here the clock runs from server_time rather than the
                                // phone's time. pwdcng 1 allows a password change.
                                Utils.startTimer(serverTime);
                                mChangePasswordAllowed = pwdcng == 1;
                                if (jsonObj.has("devices") && !jsonObj.isNull("devices")) {
                                    JSONObject jsonObjDevice = jsonObj.getJSONObject("devices");
                                    int taskCnt = jsonObjDevice.getInt("count");

                                    if (taskCnt > 0) {
                                        JSONArray deviceArray = jsonObjDevice.getJSONArray("devices");
                                        ArrayList<DeviceData> userDeviceList = new ArrayList<DeviceData>();
                                        // The loop uses the reply's count, not the array length.
                                        // Entries that fail to parse are skipped.
                                        for (int i = 0; i < taskCnt; i++) {
                                            DeviceData deviceData = DeviceData.parseDeviceJSONData(deviceArray.getJSONObject(i), userData.getId());
                                            if (deviceData != null) userDeviceList.add(deviceData);
                                        }

                                        // Set remote control disable or enable using local database
                                        mDbMgr.updateDeviceNameAndRemoteControlStatusToLocalDB(userDeviceList);

                                        setUserDeviceDataList(userDeviceList);
                                    }
                                    // Deletes every local device whose hashed MAC is not in the
                                    // in-memory list. When the count was 0 the list is not
                                    // replaced, so if it is still null every local device of the
                                    // user is deleted.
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
                                    // Each server profile is updated by uuid if it exists locally,
                                    // otherwise added, and collected for the cleanup pass below.
                                    if (profileCount > 0) {
                                        JSONArray profileArray = jsonObjProfiles.getJSONArray("profiles");
                                        for (int i = 0; i < profileCount; i++) {
                                            ProfileData profileData = ProfileData.parseProfileJSONData(profileArray.getJSONObject(i), userData.getId());
                                            if (profileData != null) {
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
                                    // A local profile is kept only if a server profile has both
                                    // the same name and the same uuid. Any other local profile is
                                    // deleted, including one whose name alone differs.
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

                                    dbProfileList = mDbMgr.getProfileList(userData.getId());
                                    ProfileData defaultProfile = mDbMgr.getDefaultProfile(userData.getId());
                                    // If no profile is flagged as default, the first remaining one
                                    // becomes default locally and on the server and is made
                                    // current. Otherwise the stored default becomes current. The
                                    // drawer list is rebuilt afterwards.
                                    if (defaultProfile == null) {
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

                                // Going online registers FCM, applies the server log level to the
                                // native log, the static field and the "logVal" preference, starts
                                // the event stream and leaves offline mode. The session then
                                // starts if the screen is on and none is running, and the screen
                                // switches to the device list.
                                if (state == 1) {
                                    mServiceUtil.registerFCM(this);
                                    mServiceUtil.enableJNILog(logLevel);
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
                                        if (!mServiceUtil.isUserSessionStarted() && isScrOn) {
                                            startProcess();
                                        }
                                        if (mHandler != null)
                                            mHandler.obtainMessage(CHANGE_TO_DEVICE_LIST_FRAGMENT).sendToTarget();
                                    }
                                } else if (state == 6) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            showAccountNotActivatedDialog(userData);
                                        }
                                    });
                                }
                            } else {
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
                        // -1 stands for a reply with no reason. Reason 0 means no such user and
                        // leads to the sign-in page. Any reason other than 5 or 0 gives a server
                        // error that offers offline mode.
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
                        // Any result other than 1 or 2 gets the same server error with the offline
                        // offer.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showServerErrorDialog(false, true, userData);
                            }
                        });
                    }
                } else {
                    if (isInternetConnected && jsonObj == null) {
                        startAsOfflineMode(userData, true);
                    } else {
                        startAsOfflineMode(userData, false);
                    }
                }
            } else {
                // No stored credentials: sign out, switch to signup and stop the clock.
                signoutUser(true, false);
                Utils.cancelTimer();
            }
        } catch (Exception e) {
            // Any exception, such as a missing JSON key, shows a server error that closes the app
            // on OK.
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
     * Background refresh run by QUEYR_USER_INFO on a worker thread. It uses the same
     * ping-and-request retry for up to 10000 ms but, unlike verifyLoginStatus, does not stop early
     * in offline mode. Devices are merged into the list rather than replacing it, and failures are
     * only logged.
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
                // A reply without a result of 1 is dropped without any dialog.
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

                                        updateUserDeviceDataList(userDeviceList);
                                    }
                                }
                            }
                            if (state == 1) {
                                // The device list is redrawn only while the activity is in the
                                // foreground. Its data has already been merged either way.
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
     * Adds or replaces one header for the event stream, creating the map on first use.
     */
    public void addSSEExtraHeader(String key, String value){
        if(mExtraHeaderForSSE == null){
            mExtraHeaderForSSE = new HashMap<String, String>();
        }
        mExtraHeaderForSSE.put(key, value);
    }
    /**
     * Never returns null. The returned map is the live instance, so changes made by a caller reach
     * the next stream start.
     */
    public Map<String, String> getSSEExtraHeader(){
        if(mExtraHeaderForSSE == null){
            mExtraHeaderForSSE = new HashMap<String, String>();
        }

        return mExtraHeaderForSSE;
    }

    /**
     * Empties the shared map in place, or creates it, without replacing an existing instance.
     */
    public void resetSSEExtraHeaders(){
        if(mExtraHeaderForSSE == null){
            mExtraHeaderForSSE = new HashMap<String, String>();
        } else {
            mExtraHeaderForSSE.clear();
        }
    }

    /**
     * Saves the current Wi-Fi name and BSSID for the current profile, on a worker thread, and
     * optionally sends them to the server first. The preference "userMdnsWifiInfo_" + hashed
     * username holds JSON that maps a profile uuid to pairs of name and BSSID. Profile uuid 7 on
     * network "Home" becomes {"7":{"Home":"<bssid>"}}. A second network adds a key, and the same
     * name overwrites its BSSID.
     */
    public void updateMDNSProfileWifi(final String ssid, final String bssid, final boolean shouldUpdateToServer) {

        Thread mUpdateMDNSProfileWifiThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try{

                    // Checked inside the thread, so a save that already succeeded makes later
                    // calls return here until the flag is reset.
                    if(mIsWifiSsidBssidUpdated)
                        return;

                    String username = mServiceUtil.hashString(getCurrentUser().getUsername());
                    if(shouldUpdateToServer){
                        API.updateProfileWifi(mServiceUtil.getServerUrl(getCurrentUser().getRegion()), username,
                                getCurrentUser().getPassword(), getCurrentProfileData().getUuid(), getCurrentProfileData().getName(), ssid, bssid);
                    }

                    SharedPreferences mPref = getSharedPreferences("SmartSwitch", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = mPref.edit();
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

    /**
     * Starts the device session for the current profile. Without internet it sends message 101 and
     * returns. Without a profile, or with no devices in it, it hides the progress dialog and moves
     * intro or signup to the device list. Otherwise it configures Wi-Fi and mDNS on the service
     * before starting.
     */
    public void startProcess() {
        Utils.setProcessToDefaultNetwork(getConnectivityManager());
        if (!Utils.isInternetConnected(getConnectivityManager())) {
            mHandler.obtainMessage(101).sendToTarget();
            return;
        }
        if (mCurrentProfile == null) {
            hideProgressDialog();
            if ((mCurrentFragment instanceof IntroFragment) ||
                    (mCurrentFragment instanceof SignupFragment)) {
                mHandler.obtainMessage(CHANGE_TO_DEVICE_LIST_FRAGMENT).sendToTarget();
            }
            return;
        }
        ArrayList<DeviceData> userList = mDbMgr.getDeviceList(mCurrentUser.getId(),
                mCurrentProfile.getUuid());
        if (userList != null && !userList.isEmpty()) {
            mServiceUtil.setVerifyMode(false);
            // The success-setup flag is passed to the service once and cleared, so only the first
            // start after a setup sees it.
            mServiceUtil.setFromSuccessDeviceSetup(isFragmentFromSuccessDeviceSetup());
            setFragmentFromSuccessDeviceSetup(false);
            if (Utils.isConnectToWifi(getConnectivityManager())) {
                SharedPreferences sharedPreferencesForMdnsMode = getSharedPreferences("SmartSwitch", Context.MODE_PRIVATE);
                // The stored "mdns_mode" choice is honoured only when bit 0x2000 of the log value
                // is set. Otherwise it is forced back to true. LOG_VALUE 0 gives 0 & 0x2000 = 0,
                // so the preference is rewritten to true. LOG_VALUE 0x2000 gives 8192 > 0, so the
                // stored value stands.
                if ((SmartSwitchApplication.LOG_VALUE & 0x2000) <= 0) {
                    SharedPreferences.Editor editor = sharedPreferencesForMdnsMode.edit();
                    editor.putBoolean("mdns_mode", true);
                    editor.apply();
                }
                if(sharedPreferencesForMdnsMode.getBoolean("mdns_mode", true)) {
                    // True when the current Wi-Fi matches a pair saved for this profile. The name
                    // must match exactly and the BSSID ignoring case.
                    boolean isCheckAgainFromDB = false;
                    if (Utils.isConnectToWifi(mConnectivityManager)) {
                        String wifiSSID = Utils.getWifiName(mWifiManager);
                        String wifiBSSID = Utils.getWifiBssid(mWifiManager);
                        String hashedUsername = mServiceUtil.hashString(getCurrentUser().getUsername());
                        String profileId = Integer.toString(getCurrentProfileData().getUuid());
                        String jsonMdnsWifiInfo = sharedPreferencesForMdnsMode.getString("userMdnsWifiInfo_" + hashedUsername, null);
                        try {
                            if (jsonMdnsWifiInfo != null) {
                                JSONObject jsonMdnsWifiInfoObject = new JSONObject(jsonMdnsWifiInfo);
                                if (jsonMdnsWifiInfoObject.has(profileId) && !jsonMdnsWifiInfoObject.isNull(profileId)) {
                                    JSONObject ssidBSSIDobject = jsonMdnsWifiInfoObject.getJSONObject(profileId);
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
                    // The match result is passed to the service's mDNS activation and stored as
                    // mIsMDNSActivated. Wi-Fi mode is on whether or not it matched.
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
                // Offline mode cannot run without Wi-Fi, so the error dialog's OK signs the user
                // out.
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
            // The service gets the profile uuid, and the device list is told to start before the
            // service starts with the device list.
            mServiceUtil.setProfileId(mCurrentProfile.getUuid());
            if (mCurrentFragment instanceof DeviceListFragment) {
                ((DeviceListFragment) mCurrentFragment).startProcess();
            }
            mServiceUtil.startProcess(userList);
        } else {
            hideProgressDialog();
            if ((mCurrentFragment instanceof IntroFragment) ||
                    (mCurrentFragment instanceof SignupFragment)) {
                mHandler.obtainMessage(CHANGE_TO_DEVICE_LIST_FRAGMENT).sendToTarget();
            }
        }
    }

    /**
     * Stops the device session. With bExit true it also shows the closing dialog, stops the event
     * stream, and either destroys the session or, when none exists, finishes the app after 500 ms.
     * mIsFinish takes bExit, so a call with false also clears an exit flag.
     */
    public void stopProcess(boolean bExit) {
        if (bExit) {
            // The expiry delay is chosen when this dialog is posted, before mIsFinish is set
            // below. When called on the UI thread, the 10 s exit expiry applies only if the caller
            // already set the finish flag, as onBackPressed does.
            showProgressDialog(getString(R.string.closing_app));
        }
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

    /**
     * Replaces the list with the caller's instance, which must not be null. Each device gets this
     * activity as context and, when the database knows its hashed MAC, the local id, which later
     * database calls use.
     */
    public void setUserDeviceDataList(ArrayList<DeviceData> userDeviceDataList) {
        mUserDeviceDataList = userDeviceDataList;
        for (int i = 0; i < mUserDeviceDataList.size(); i++) {
            mUserDeviceDataList.get(i).setMainActivityContext(this);
            DeviceData tempData = mDbMgr.getDevice(mUserDeviceDataList.get(i).getHashedMac());
            if (tempData != null) {
                mUserDeviceDataList.get(i).setId(tempData.getId());
            }
        }
    }

    /**
     * Never returns null. An empty list is created on first use and kept.
     */
    public ArrayList<DeviceData> getUserDeviceDataList() {
        if (mUserDeviceDataList == null) {
            mUserDeviceDataList = new ArrayList<>();
        }
        return mUserDeviceDataList;
    }

    /**
     * Prepares the device the same way as setUserDeviceDataList and appends it. An entry with the
     * same MAC is not checked for, so the caller must avoid duplicates.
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
     * Merges server data into the existing list by hashed MAC. Devices not on the list are
     * appended. Known devices get their switch states decoded from the raw value and their server
     * fields copied. Nothing happens while the list is null.
     */
    public void updateUserDeviceDataList(ArrayList<DeviceData> checkDataList) {
        if (mUserDeviceDataList != null) {
            for (int i = 0; i < checkDataList.size(); i++) {
                DeviceData checkDeviceData = checkDataList.get(i);
                DeviceData updateDeviceData = null;
                for (int m = 0; m < mUserDeviceDataList.size(); m++) {
                    if (mUserDeviceDataList.get(m).getHashedMac().equals(checkDeviceData.getHashedMac())) {
                        updateDeviceData = mUserDeviceDataList.get(m);
                        break;
                    }
                }
                if (updateDeviceData != null) {
                    // The raw state is combined with a fixed high constant before decoding: raw 5
                    // gives 0x10000 | 5 = 0x10005. "Pid00" uses decode argument 1 and fills switch
                    // 0 only. "Pid03" (exact match) uses 2 and "Pid01" (any case) uses 3, each
                    // over all of the device's switches. Other types keep their switch states and
                    // only get the raw and server fields.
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
     * Linear search by hashed MAC. Returns the first match, or null when absent or when no list
     * exists.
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
     * Walks the whole list without stopping, so every entry with that MAC is cleared.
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
     * Same screen check as elsewhere, with false when the power service is unavailable.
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
     * Resend asks the server for a new activation mail on a worker thread. Result 1 shows the sent
     * dialog, reason 2 shows the suspended-account error, and anything else shows a server error,
     * each ending on the sign-in page. Close signs out without stopping the session, goes to
     * signup and stops the clock.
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
        if (btn1.getVisibility() != View.VISIBLE)
            btn1.setVisibility(View.VISIBLE);
        btn1.setText(getString(R.string.resend_email_verification));
        btn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                mIsDialogVisible = false;
                showProgressDialog(getString(R.string.requesting_resend_email_verification));
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        final String hashedUsername = mServiceUtil.hashString(user.getUsername());
                        final JSONObject serverResult =
                                API.requestResendEmailVerification(mServiceUtil.getServerUrl(user.getRegion()),
                                        hashedUsername, user.getUsername());
                        if (serverResult != null) {
                            // -1 stands for a missing field; a result other than 1 is a failure.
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
                            // The progress call is safe from this thread because it posts to the
                            // UI thread.
                            if (result == 1) {
                                hideProgressDialog();
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        showVerificationEmailSentDialog(user.getEmailAddress());
                                    }
                                });
                            } else {
                                hideProgressDialog();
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
     * Confirms where the mail went. OK signs out and closes the app, so the user returns only
     * after verifying.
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
     * Uses the error flag, so it cannot stack on another error dialog. OK signs out as
     * user-requested, which also stops the session and event stream, then switches to signup and
     * stops the clock.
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
                signoutUser(true, true);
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

    public boolean isChangePasswordAllowed() { return mChangePasswordAllowed; }

    public void setChangePasswordAllowed(boolean changePasswordAllowed) {
        mChangePasswordAllowed = changePasswordAllowed;
    }

    /**
     * OK signs out without stopping the session. The USER_PASSWORD_CHANGED case stops the session
     * and event stream before showing this.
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



    /**
     * Same flow as the password-mismatch dialog, with invalid-credential text.
     * INVALID_USER_CREDENTIAL stops the session and event stream first.
     */
    private void showInvalidCredentialDialog() {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this).setCancelable(false);
        final String title = getString(R.string.invalid_credential_title);
        final String message = getString(R.string.invalid_credential_message);

        final View dialogView = LayoutInflater.from(this).inflate(R.layout.error_dialog_layout, null);
        TextView titleText = (TextView)dialogView.findViewById(R.id.title);
        TextView messageText = (TextView)dialogView.findViewById(R.id.message);
        Button btn1 = (Button)dialogView.findViewById(R.id.btn1);
        Button btn2 = (Button)dialogView.findViewById(R.id.btn2);
        titleText.setText(title);
        messageText.setText(message);
        titleText.setBackgroundColor(Color.parseColor("#db0000"));
        btn2.setBackgroundResource(R.drawable.round_side_red_button);
        alertBuilder.setView(dialogView);

        final AlertDialog dialog = alertBuilder.create();
        if (btn1.getVisibility() == View.VISIBLE) {
            btn1.setVisibility(View.GONE);
        }
        if (btn2.getVisibility() != View.VISIBLE) {
            btn2.setVisibility(View.VISIBLE);
        }
        btn2.setText(getString(R.string.ok));
        btn2.setOnClickListener(new View.OnClickListener() {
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
                if (!isFinishing() && !mIsErrorDialogVisible) {
                    dialog.show();
                    mIsErrorDialogVisible = true;
                }
            }
        });
    }

    /**
     * Same flow as the password-change request, but for a new email address. Success shows the
     * verification dialog as type 2 with requireSignout false, so its OK closes the app without
     * signing out.
     */
    public void requestChangeEmailVerification(final String email) {
        mProgressDialog.setMessage(getString(R.string.send_account_verification_email));
        if (!isFinishing() && !mProgressDialog.isShowing()) {
            mProgressDialog.show();
        }

        new Thread(new Runnable() {
            public void run() {
                try {
                    Utils.setProcessToDefaultNetwork(mConnectivityManager);
                    UserData user = mDbMgr.getUser(mCurrentUser.getId());
                    String hashedUsername = mServiceUtil.hashString(user.getUsername());
                    JSONObject jsonObject = API.requestChangeEmailVerificationMail(
                            mServiceUtil.getServerUrl(user.getRegion()),
                            hashedUsername,
                            user.getPassword(),
                            Utils.generateUniqueIdFromUUID(MainActivity.this, getWifiManager(), null),
                            email, user.getUsername());
                    if (jsonObject != null) {
                        int result = jsonObject.getInt("result");
                        if (result == 1) {
                            final String title = getString(R.string.email_verification_title);
                            final String message = String.format(getString(R.string.email_verification_message_2), email);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    hideProgressDialog();
                                    showRequireEmailVerificationDialog(title, message, false, null, null, null, email, 2);
                                }
                            });
                        } else {
                            // reason 10 - verification email limit reached
                            int reason = -1;
                            int lastSentTime = 0;
                            // Both has() and isNull() are checked because a JSON null would make
                            // getInt throw. That would end the thread in the catch block with a
                            // generic server error.
                            if (jsonObject.has("reason") && !jsonObject.isNull("reason")) {
                                reason = jsonObject.getInt("reason");
                            }
                            if (jsonObject.has("last_sent_time") && !jsonObject.isNull("last_sent_time")) {
                                lastSentTime = jsonObject.getInt("last_sent_time");
                            }
                            if (reason == 10) {
                                final int tempLastVerificationSentTime = lastSentTime;
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        hideProgressDialog();
                                        showVerificationEmailSentLimitReachedDialog(tempLastVerificationSentTime);
                                    }
                                });
                            } else {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        hideProgressDialog();
                                        showServerErrorDialog(false, false, null);
                                    }
                                });
                            }
                        }
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                hideProgressDialog();
                                showServerErrorDialog(false, false, null);
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hideProgressDialog();
                            showServerErrorDialog(false, false, null);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Runs without a signed-in user: the caller supplies the server URL, username and nickname,
     * and the reply may carry the email to show. Success shows the verification dialog as type 3,
     * whose resend repeats this call with the same arguments.
     */
    public void requestResetPasswordVerification(final String username, final String url, final String nickname) {
        mProgressDialog.setMessage(getString(R.string.send_account_verification_email));
        if (!isFinishing() && !mProgressDialog.isShowing()) {
            mProgressDialog.show();
        }

        new Thread(new Runnable() {
            public void run() {
                try {
                    Utils.setProcessToDefaultNetwork(mConnectivityManager);
                    JSONObject jsonObject = API.requestResetPasswordVerificationMail(url, username,
                            Utils.generateUniqueIdFromUUID(MainActivity.this, getWifiManager(), null), nickname);
                    if (jsonObject != null) {
                        int result = jsonObject.getInt("result");
                        if (result == 1) {
                            String email = "";
                            // A missing or null email leaves the default in place, so the message
                            // and later resend still work.
                            if (jsonObject.has("email") && !jsonObject.isNull("email")) {
                                email = jsonObject.getString("email");
                            }
                            final String title = getString(R.string.email_verification_title);
                            final String message = String.format(getString(R.string.email_verification_message_2), email);
                            final String finalEmail = email;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    hideProgressDialog();
                                    showRequireEmailVerificationDialog(title, message, false, username, url, nickname, finalEmail, 3);
                                }
                            });
                        } else {
                            // reason 10 - verification email limit reached
                            int reason = -1;
                            int lastSentTime = 0;
                            if (jsonObject.has("reason") && !jsonObject.isNull("reason")) {
                                reason = jsonObject.getInt("reason");
                            }
                            if (jsonObject.has("last_sent_time") && !jsonObject.isNull("last_sent_time")) {
                                lastSentTime = jsonObject.getInt("last_sent_time");
                            }
                            if (reason == 10) {
                                final int tempLastVerificationSentTime = lastSentTime;
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        hideProgressDialog();
                                        showVerificationEmailSentLimitReachedDialog(tempLastVerificationSentTime);
                                    }
                                });
                            } else {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        hideProgressDialog();
                                        showServerErrorDialog(false, false, null);
                                    }
                                });
                            }
                        }
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                hideProgressDialog();
                                showServerErrorDialog(false, false, null);
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hideProgressDialog();
                            showServerErrorDialog(false, false, null);
                        }
                    });
                }
            }
        }).start();
    }

    public void showVerificationEmailSentLimitReachedDialog(long lastSentTime) {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this).setCancelable(false);
        final String title = getString(R.string.error);

        // next send is allowed 300 seconds after the last one
        Date date = new Date((lastSentTime + 300L) * 1000L);
        // The "h:mm a" pattern is localised and reused with the default locale. The time zone is
        // the profile's when it has one, otherwise the device's.
        SimpleDateFormat sdf = new SimpleDateFormat("h:mm a");
        String pattern = sdf.toLocalizedPattern();
        SimpleDateFormat formatter = new SimpleDateFormat(pattern, Locale.getDefault());
        if (mCurrentProfile != null && mCurrentProfile.getTimezoneId() != null) {
            formatter.setTimeZone(TimeZone.getTimeZone(mCurrentProfile.getTimezoneId()));
        } else {
            formatter.setTimeZone(TimeZone.getDefault());
        }

        final String message = String.format(getString(R.string.send_verification_email_limit_reached), formatter.format(date));

        final View dialogView = LayoutInflater.from(this).inflate(R.layout.error_dialog_layout, null);
        TextView titleText = (TextView)dialogView.findViewById(R.id.title);
        TextView messageText = (TextView)dialogView.findViewById(R.id.message);
        Button btn1 = (Button)dialogView.findViewById(R.id.btn1);
        Button btn2 = (Button)dialogView.findViewById(R.id.btn2);
        titleText.setText(title);
        messageText.setText(message);
        alertBuilder.setView(dialogView);

        final AlertDialog dialog = alertBuilder.create();
        if (btn1.getVisibility() == View.VISIBLE) {
            btn1.setVisibility(View.GONE);
        }
        if (btn2.getVisibility() != View.VISIBLE) {
            btn2.setVisibility(View.VISIBLE);
        }
        btn2.setText(getString(R.string.ok));
        btn2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
                mIsDialogVisible = false;
            }
        });
        runOnUiThread(new Runnable() {
            public void run() {
                if (isFinishing() || mIsDialogVisible) {
                    return;
                }
                dialog.show();
                mIsDialogVisible = true;
            }
        });
    }

    /**
     * On OK the outcome depends on the flags. If tryOfflineMode is set without Wi-Fi, the plain
     * message shows and the app closes. With Wi-Fi, the offline message shows and the app enters
     * offline mode. Without tryOfflineMode, shouldFinish closes the app and otherwise the dialog
     * only dismisses.
     */
    private void showServerErrorDialog(boolean shouldFinish, boolean tryOfflineMode, final UserData user) {

        final boolean useOfflineMode = tryOfflineMode;
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this).setCancelable(false);
        final String title = getString(R.string.server_error);
        String message;
        boolean isToExit = false;
        if (useOfflineMode) {
            if (!Utils.isConnectToWifi(mConnectivityManager)) {
                message = getString(R.string.server_error_message);
                isToExit = true;
            } else {
                message = getString(R.string.server_error_use_offline);
                isToExit = false;
            }
        } else {
            message = getString(R.string.server_error_message);
        }

        final View dialogView = LayoutInflater.from(this).inflate(R.layout.error_dialog_layout, null);
        TextView titleText = (TextView)dialogView.findViewById(R.id.title);
        TextView messageText = (TextView)dialogView.findViewById(R.id.message);
        Button btn1 = (Button)dialogView.findViewById(R.id.btn1);
        Button btn2 = (Button)dialogView.findViewById(R.id.btn2);
        titleText.setBackgroundColor(Color.parseColor("#db0000"));
        btn2.setBackgroundResource(R.drawable.round_side_red_button);
        titleText.setText(title);
        messageText.setText(message);
        alertBuilder.setView(dialogView);

        final AlertDialog dialog = alertBuilder.create();
        if (btn1.getVisibility() == View.VISIBLE) {
            btn1.setVisibility(View.GONE);
        }
        if (btn2.getVisibility() != View.VISIBLE) {
            btn2.setVisibility(View.VISIBLE);
        }
        btn2.setText(getString(R.string.ok));

        final boolean tempFinishApp = isToExit;
        btn2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
                mIsErrorDialogVisible = false;
                // Entering offline mode casts to the intro fragment, so this branch needs intro to
                // be current. It also disables the add and reorder buttons and starts the clock
                // from the phone's time in seconds.
                if (useOfflineMode && !tempFinishApp) {
                    mUseOfflineMode = true;
                    ((IntroFragment)mCurrentFragment).setOfflineMode(true);
                    if (mAddDeviceBtn != null) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setAddDeviceBtnEnable(false);
                                setChangeDeviceOrderEnable(false);
                            }
                        });
                    }
                    Utils.startTimer(System.currentTimeMillis() / 1000);
                } else if (shouldFinish || tempFinishApp) {
                    setFinish(true);
                    if (mServiceUtil != null) {
                        if (mServiceUtil.isUserSessionStarted()) {
                            mServiceUtil.stopProcess();
                        }
                        if (mServiceUtil.isUserSessionCreated()) {
                            mServiceUtil.destroyUserSession();
                        }
                    }
                    finishActivity();
                }
            }
        });
        runOnUiThread(new Runnable() {
            public void run() {
                if (isFinishing() || mIsErrorDialogVisible) {
                    return;
                }
                dialog.show();
                mIsErrorDialogVisible = true;
            }
        });
    }

    /**
     * On OK the flags are checked in this order: showSigninPage signs out to signup, shouldExit
     * stops everything and closes the app, and loginWhenOK runs verifyLoginStatus again. With all
     * false the dialog only dismisses. The error flag is reset after the chosen action.
     */
    public void showErrorDialog(String title, String message,
                                final boolean showSigninPage, final boolean shouldExit,
                                final boolean loginWhenOK) {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this).setCancelable(false);
        final View dialogView = LayoutInflater.from(this).inflate(R.layout.error_dialog_layout, null);
        TextView titleText = (TextView)dialogView.findViewById(R.id.title);
        TextView messageText = (TextView)dialogView.findViewById(R.id.message);
        Button btn1 = (Button)dialogView.findViewById(R.id.btn1);
        Button btn2 = (Button)dialogView.findViewById(R.id.btn2);
        titleText.setText(title);
        messageText.setText(message);
        titleText.setBackgroundColor(Color.parseColor("#db0000"));
        btn2.setBackgroundResource(R.drawable.round_side_red_button);
        alertBuilder.setView(dialogView);
        final AlertDialog dialog = alertBuilder.create();
        if (btn1.getVisibility() == View.VISIBLE) {
            btn1.setVisibility(View.GONE);
        }
        if (btn2.getVisibility() != View.VISIBLE) {
            btn2.setVisibility(View.VISIBLE);
        }
        btn2.setText(getString(R.string.ok));
        btn2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (showSigninPage) {
                    signoutUser(true, false);
                    Utils.cancelTimer();
                } else if (shouldExit) {
                    setFinish(true);
                    if (mServiceUtil != null) {
                        if (mServiceUtil.isEventSourceStarted()) {
                            mServiceUtil.stopEventSource();
                        }
                        if (mServiceUtil.isUserSessionStarted()) {
                            mServiceUtil.stopProcess();
                        }
                        if (mServiceUtil.isUserSessionCreated()) {
                            mServiceUtil.destroyUserSession();
                        }
                    }
                    finishActivity();
                } else if (loginWhenOK) {
                    verifyLoginStatus();
                }
                dialog.dismiss();
                mIsErrorDialogVisible = false;
            }
        });

        runOnUiThread(new Runnable() {
            public void run() {
                if (isFinishing() || mIsErrorDialogVisible) {
                    return;
                }
                dialog.show();
                mIsErrorDialogVisible = true;
            }
        });
    }

    /**
     * Continues the launch after the service is connected. It marks the app foreground, turns the
     * network change listener back on, syncs the update server, and passes the user id to the
     * service (-1 without a user). The saved profile is then restored into the service and the
     * header. The intro flow only starts if the intro fragment is still current.
     */
    private void processApplicationLaunch() {
        mServiceUtil.setApplicationForeground(true);
        mServiceUtil.ignoreNetworkChangeListener(false);
        if (mCurrentUser != null) {
            OTAVersionChecker.getInstance().syncOTAServer(mServiceUtil.getServerUrl(mCurrentUser.getRegion()));
        }
        mServiceUtil.setCurrnetUserId(mCurrentUser == null ? -1 : mCurrentUser.getId());
        if (mCurrentUser != null) {
            ProfileData profile = mDbMgr.getProfile(mCurrentUser.getId(), mCurrentProfileId);
            if (profile != null) {
                mServiceUtil.setCurrentProfileId(profile.getUuid());
                mCurrentProfile = profile;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mProfileNameText.setText(mCurrentProfile.getName());
                    }
                });
            }
        }
        Utils.setProcessToDefaultNetwork(mConnectivityManager);
        if (SmartSwitchApplication.LOG) {
            Utils.printLog(4096, "SmartSwitch", "is Serivce exist? " + mServiceUtil.isServiceExist());
        }
        if (mCurrentFragment instanceof IntroFragment) {
            if (SmartSwitchApplication.LOG) Utils.printLog(4096, "SmartSwitch", "fragment is intro");
            handleIntroActivity();
        } else {
            if ((mCurrentFragment instanceof DeviceListFragment)) {
                if (SmartSwitchApplication.LOG) Utils.printLog(4096, "SmartSwitch", "fragment is device");
            }
        }
    }

    /**
     * Registers the handler and current fragment name with the service. With no network the launch
     * stops at the no-network dialog. Otherwise a user session is created once, with the Wi-Fi and
     * mDNS flags read at startup, and the launch continues.
     */
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        if (SmartSwitchApplication.LOG) Utils.printLog(4096, "SmartSwitch", "service connected: " + service + ", userId: " + (mCurrentUser == null ? -1 : mCurrentUser.getId()));
        mServiceUtil.registerMainActivityCallback(mHandler);
        if (mCurrentFragment != null) {
            mServiceUtil.setCurrentFragmentName(mCurrentFragmentName);
        }
        if (!Utils.isNetworkAvailable(mConnectivityManager)) {
            showNoNetworkConnectedDialog();
            return;
        }
        if (!mServiceUtil.isUserSessionCreated()) {
            mServiceUtil.createUserSession(isWifiMode(), isMDNSActivated());
        }
        processApplicationLaunch();
    }

    public void showToolBar(boolean isToShow) {
        if (isToShow) {
            mToolbar.setVisibility(View.VISIBLE);
        } else {
            mToolbar.setVisibility(View.GONE);
        }
    }

    /**
     * Sets the exit flag only. It does not close anything itself, but it changes the progress
     * dialog's expiry and suppresses the network dialogs.
     */
    public void setFinish(boolean isFinish) {
        mIsFinish = isFinish;
    }

    public void setDeviceScrollViewPosition(int pos) {
        mLastDeviceViewScrollPosition = pos;
    }

    public int getDeviceScrollViewPosition() {
        return mLastDeviceViewScrollPosition;
    }

    public void resetDeviceScrollViewPosition() {
        mLastDeviceViewScrollPosition = 0;
    }

    public boolean isOfflineMode() {
        return mUseOfflineMode;
    }

    public void setOfflineMode(boolean mode) {
        mUseOfflineMode = mode;
    }

    /**
     * This setter and the next one only set their flag. startAsOfflineMode is the only place shown
     * that clears one by setting the other.
     */
    public void setToShwoServerNotReachableError() {
        mShowServerNotReachableError = true;
    }

    public void setToShowNoInternetConnectionErrorForOfflineMode() {
        mShowNoInternetConnectionErrorForOfflineMode = true;
    }

    public boolean shouldShowServerNotReachableError() {
        return mShowServerNotReachableError;
    }

    public boolean shouldShowNoInternetConnectionErrorForOfflineMode() {
        return mShowNoInternetConnectionErrorForOfflineMode;
    }

    public void resetShowOfflineModeErrorFlag() {
        mShowNoInternetConnectionErrorForOfflineMode = false;
    }

    public void setFragmentFromSuccessDeviceSetup(boolean bool) {
        mIsFromSuccessDeviceSetup = bool;
    }

    public Handler getHandler() {
        return mHandler;
    }

    public boolean isFragmentFromSuccessDeviceSetup() {
        return mIsFromSuccessDeviceSetup;
    }

    /**
     * Spinner dialog that neither back nor an outside tap can dismiss, so only code hides it.
     */
    public ProgressDialog getProgressDialog(Context context) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setMax(100);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    /**
     * Horizontal bar with a maximum of 0, left for the caller to set.
     */
    public ProgressDialog getDownloadProgressDialog(Context context) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setMax(0);
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    /**
     * Only marks the app as not in the foreground. No reconnect is attempted here.
     */
    @Override
    public void onServiceDisconnected(ComponentName name) {
        if (mServiceUtil != null) {
            mServiceUtil.setApplicationForeground(false);
        }
    }

    public void showProcessDialogForReconnect() {
        mShowProcessDialogForReconnect = true;
    }

    public boolean isShowProcessDialogForReconnect() {
        return mShowProcessDialogForReconnect;
    }

    public void resetShowProcessDialogForReconnect() {
        mShowProcessDialogForReconnect = true;
    }

    public void setReloadDeviceListFragment() {
        mReloadDeviceListFragment = true;
    }

    /**
     * Handles every message sent to mHandler on the main thread, since runOnUiThread inside it
     * runs immediately. It reaches the activity through a weak reference and ignores messages once
     * the activity is finishing. As a non-static inner class it also reads the outer fields
     * directly.
     */
    private class CallbackHandler extends Handler {
        private CallbackHandler(MainActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            try {
                final MainActivity activity = mActivity.get();
                if (activity != null && !activity.isFinishing()) {
                    switch (msg.what) {
                        case 8: { // no network connection
                            CallbackMessage callbackMessage = null;
                            if (msg.obj != null) {
                                callbackMessage = (CallbackMessage) msg.obj;
                            }
                            if (callbackMessage != null) {
                                // Only value 100 shows the dialog, and only outside an exit. On
                                // the intro screen the fragment's forced-close runnable is cleared
                                // first so that it does not close the app under the dialog.
                                if (callbackMessage.getValue() == 100) {
                                    if (!mIsFinish) {
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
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
                                    // Signup and intro handle connection loss themselves. AP mode
                                    // only stops the session. Other screens also show the
                                    // disconnect dialog and tell the device list or usage graph.
                                    if (!(mCurrentFragment instanceof SignupFragment) && !(mCurrentFragment instanceof IntroFragment)) {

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
                                // When the usage graph is open it receives the count on its own
                                // handler. Otherwise the device on the list handles it: it is
                                // given the total and the dates already stored, and either starts
                                // downloading the rest or, with nothing to fetch, sends a pending
                                // firmware update.
                                if (activity.mCurrentFragment instanceof DeviceUsageGraphFragment) {
                                    DeviceUsageGraphFragment fragment = (DeviceUsageGraphFragment) activity.mCurrentFragment;
                                    if (fragment.getHandler() != null) {
                                        fragment.getHandler().obtainMessage(10, callbackMessage).sendToTarget();
                                    }
                                } else {
                                    DeviceData device = activity.getDeviceFromUserDeviceDataList(callbackMessage.getHashedMac());
                                    if (device != null) {
                                        device.clearDataDownloadHandler();
                                        ArrayList<CustomDate> downloadedDateList = activity.mDbMgr.getAvailablePowerHistoryDataDateWithDayMonthYear(activity.mCurrentUser.getId(), device.getId());
                                        device.setTotalPowerUsageDataCountToDownload(callbackMessage.getValue());
                                        if (device.prepareToDownloadPowerUsageData(downloadedDateList)) {
                                            device.startPowerUsageDataDownload();
                                        } else {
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
                                        // Anything other than a byte array ends handleMessage
                                        // here. Stored chunks are written to the database when
                                        // storeNewRawUsageData reports true.
                                        if (!(callbackMessage.getObject() instanceof byte[])) {
                                            return;
                                        }

                                        byte[] responseData = (byte[]) callbackMessage.getObject();
                                        if (device.storeNewRawUsageData(callbackMessage.getValue(), responseData)) {
                                            device.startUpdateRawPowerUsageDataToDB(activity);
                                        }
                                    }
                                }
                            }
                            break;
                        }

                        case CHANGE_TO_SINGUP_FRAGMENT: { // signup fragment
                            // Already on signup: nothing to do. Otherwise the back stack is
                            // cleared so that back cannot reach a signed-in screen, then the
                            // drawer is locked and the handle hidden.
                            if (activity.mCurrentFragment instanceof SignupFragment) {
                                return;
                            }
                            activity.hideProgressDialog();
                            FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
                            FragmentManager fm = activity.getFragmentManager();
                            try {
                                fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                            } catch (Exception e) {
                                //nothing to do
                            }
                            Fragment login = Fragment.instantiate(activity, activity.mFragmentList[1]);
                            ft.replace(R.id.main, login);
                            ft.commitAllowingStateLoss();
                            activity.mCurrentFragment = login;
                            activity.mCurrentFragmentName = activity.mFragmentList[1];
                            activity.isSignOut = false;
                            activity.mDrawerHandle.setHandleVisibility(View.GONE);
                            activity.mDrawerHandle.setCurrentFragmentDeviceListView(false);
                            activity.mDrawerLayout.setDrawerLockMode(CustomDrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                            activity.mDrawerToggle.syncState();
                            if (activity.mServiceUtil != null) {
                                activity.mServiceUtil.setCurrentFragmentName(mCurrentFragmentName);
                            }
                            break;
                        }

                        case CHANGE_TO_DEVICE_LIST_FRAGMENT: { // device list fragment
                            // Already on the list: nothing to do. Otherwise a device list left on
                            // the back stack is reused. The usage graph and settings are added
                            // under the name "devicelist" on top of it, and popping returns to it.
                            // Any other back stack is cleared and a new list fragment is built.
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
                                listFragment.setProfile(activity.mDbMgr.getProfile(activity.mCurrentUser.getId(), activity.mCurrentProfileId));
                            }

                            if (activity.mShouldShowDrawerHandle) {
                                activity.mDrawerHandle.setCurrentFragmentDeviceListView(true);
                            } else {
                                activity.mDrawerHandle.setCurrentFragmentDeviceListView(false);
                            }

                            // The device list is the only screen that unlocks the drawer.
                            activity.mDrawerLayout.setDrawerLockMode(CustomDrawerLayout.LOCK_MODE_UNLOCKED);

                            if (!isInBackstack) {
                                FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
                                ft.replace(R.id.main, listFragment, "devicelist");
                                ft.commitAllowingStateLoss();
                                activity.mCurrentFragment = listFragment;
                            } else {
                                fm.popBackStackImmediate();
                                activity.mCurrentFragment = listFragment;
                            }

                            activity.mCurrentFragmentName = activity.mFragmentList[2];

                            if (activity.mServiceUtil != null) {
                                activity.mServiceUtil.setCurrentFragmentName(mCurrentFragmentName);
                            }
                            break;
                        }

                        // Opens the add-device flow. The fragment is not added to the back stack,
                        // so leaving it goes through a new device list switch.
                        case CHANGE_TO_DEVICE_ADD_FRAGMENT: { // ap mode fragment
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

                        case CHANGE_TO_DEVICE_USAGE_FRAGMENT: { // device usage graph fragment
                            if (activity.mCurrentFragment instanceof DeviceUsageGraphFragment) {
                                return;
                            }
                            // The message must carry the DeviceData to graph. Without it, only the
                            // progress dialog is hidden. "UpdateGraphData" is set to true before
                            // the fragment starts.
                            Object obj = msg.obj;
                            if (activity.mServiceUtil != null) {
                                activity.mServiceUtil.ignoreNetworkChangeListener(false);
                            }
                            activity.hideProgressDialog();
                            if (obj != null) {
                                SharedPreferences pref = activity.getSharedPreferences("SmartSwitch", MODE_PRIVATE);
                                SharedPreferences.Editor editor = pref.edit();
                                editor.putBoolean("UpdateGraphData", true);
                                editor.apply();

                                DeviceData device = (DeviceData) obj;
                                FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
                                Fragment fragment = Fragment.instantiate(activity, activity.mFragmentList[4]);
                                ((DeviceUsageGraphFragment) fragment).setCurrentUserId(activity.mCurrentUser.getId());
                                ((DeviceUsageGraphFragment) fragment).setDevice(device);
                                ft.replace(R.id.main, fragment);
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

                        // Opens settings on the back stack under "devicelist", so returning reuses
                        // the existing device list.
                        case CHANGE_TO_SETTING_FRAGMENT: { // setting fragment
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

                        case TOOGLE_DRAWER: // toggle the navigation drawer
                            if (activity.mDrawerLayout.isDrawerOpen(Gravity.START)) {
                                activity.mDrawerLayout.closeDrawer(Gravity.START);
                            } else {
                                activity.mDrawerLayout.openDrawer(Gravity.START);
                            }
                            break;

                        case UPDATE_TIME: { // update the displayed time
                            if (activity.mTimeText == null) {
                                return;
                            }

                            // Converts the clock's seconds to milliseconds, so 90 s becomes 90000
                            // ms. The text uses the locale's long date and short time pattern in
                            // the profile's time zone, or the device's when the profile has none.
                            long currentTime = Utils.getTimeInSec();
                            currentTime *= 1000;
                            Date date = new Date(currentTime);

                            SimpleDateFormat sdf = (SimpleDateFormat) SimpleDateFormat.getDateTimeInstance(DateFormat.LONG, SimpleDateFormat.SHORT, Locale.getDefault());
                            String pattern = sdf.toLocalizedPattern();
                            SimpleDateFormat dateFormat = new SimpleDateFormat(pattern, Locale.getDefault());
                            if (activity.mCurrentProfile == null || activity.mCurrentProfile.getTimezoneId() == null) {
                                dateFormat.setTimeZone(TimeZone.getDefault());
                            } else {
                                dateFormat.setTimeZone(TimeZone.getTimeZone(activity.mCurrentProfile.getTimezoneId()));
                            }
                            String timeString = dateFormat.format(date);
                            activity.mTimeText.setText(timeString);
                            break;
                        }

                        case PING_RESULT: { // network connection changed
                            boolean isWifiConnected = false;
                            if (msg.obj instanceof Boolean) {
                                isWifiConnected = (boolean) msg.obj;
                            }

                            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
                            boolean isScreenOn;
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                                isScreenOn = powerManager.isScreenOn();
                            } else {
                                isScreenOn = powerManager.isInteractive();
                            }

                            // Ignored in the background or with the screen off. Wi-Fi back ends
                            // offline mode in the service and here, re-enables the two drawer
                            // buttons and restarts the event stream if it is down.
                            if (!SmartSwitchApplication.isActivityPaused() && isScreenOn) {
                                if (isWifiConnected) {
                                    if (activity.mServiceUtil.isUserSessionCreated()) {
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
                                        mServiceUtil.startEventSource(activity.getSSEExtraHeader());
                                    }
                                } else {
                                    Utils.setProcessToDefaultNetwork(activity.getConnectivityManager());
                                }
                            }
                            break;
                        }

                        case CHANGE_PROFILE: { // profile changed by the companion app
                            CallbackMessage callbackMessage = null;
                            if (msg.obj instanceof CallbackMessage) {
                                callbackMessage = (CallbackMessage) msg.obj;
                            }
                            if (callbackMessage != null) {

                                // The companion app sends a profile uuid. A matching drawer row is
                                // tapped through performItemClick, which runs the normal switch
                                // path, and a toast reports the change. An unknown uuid does
                                // nothing.
                                int uuid = callbackMessage.getValue();
                                if (uuid > -1) {
                                    int pos = -1;
                                    for (int i = 0; i < mNavList.getCount(); i++) {
                                        ProfileData profile = (ProfileData) mNavList.getItemAtPosition(i);
                                        if (profile.getUuid() == uuid) {
                                            pos = i;

                                            break;
                                        }
                                    }
                                    if (pos > -1) {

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

                        case DOWNLOAD_DEVICE_POWER_USAGE_DATA_FINISHED: { // send pending firmware update to the device
                            if (msg.obj instanceof CallbackMessage) {
                                CallbackMessage callbackMessage = (CallbackMessage) msg.obj;
                                if (callbackMessage != null) {
                                    // Handled here only when the usage graph is not taking
                                    // messages. A device with a pending firmware update gets it
                                    // sent now and is marked sent, which stops onPause from
                                    // waiting on it.
                                    if (!(activity.mCurrentFragment instanceof DeviceUsageGraphFragment) || ((DeviceUsageGraphFragment) activity.mCurrentFragment).getHandler() == null) {
                                        DeviceData device = activity.getDeviceFromUserDeviceDataList(callbackMessage.getHashedMac());
                                        if (device != null) {
                                            if (device.isFirmwareUpdating()) {
                                                if (activity.mServiceUtil != null) {
                                                    activity.mServiceUtil.updateNewFirmware(callbackMessage.getHashedMac());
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

                        case QUEYR_USER_INFO: { // query device data from the server
                            if (activity.mServiceUtil == null) {
                                return;
                            }

                            // Runs only while the event stream is up and no query is in flight.
                            // The setup screens skip it. The flag is cleared at the end of the
                            // thread whether or not the query succeeded.
                            if (activity.mServiceUtil.isEventSourceStarted() && !mIsDeviceDataRequestedToServer) {
                                if (mCurrentFragment instanceof SignupFragment || mCurrentFragment instanceof IntroFragment || mCurrentFragment instanceof APModeFragment) {
                                    return;
                                }

                                mIsDeviceDataRequestedToServer = true;

                                final boolean result;
                                if (msg.obj != null && msg.obj instanceof Boolean) {
                                    result = (boolean) msg.obj;
                                } else {
                                    result = false;
                                }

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

                                            // After the query, the session is restarted unless the
                                            // message asked not to, the app is paused, the screen
                                            // is off, or a session is already running.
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

                        // The server reported a password change, so the session and event stream
                        // stop before the dialog sends the user to sign in again.
                        case USER_PASSWORD_CHANGED: {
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

                        case INVALID_USER_CREDENTIAL: {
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
         * Weak so that queued messages do not keep a destroyed activity reachable through this
         * reference.
         */
        private final WeakReference<MainActivity> mActivity;
    }
}
