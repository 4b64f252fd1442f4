/*
 * Runs as a long-lived Android service that owns a SmartSwitchLib instance and feeds it commands
 * from one worker thread, which takes Queue items from a blocking queue that bound clients fill
 * through sendCommand. Library callbacks arrive on CallbackHandler, which keeps
 * mCurrentDeviceList, a cache of DeviceData keyed by hashed MAC, in step with device reports and
 * disconnects. ACTION_FCM intents are queued like any other command and then handled on a fresh
 * thread. That thread either registers the messaging token with the server or turns a push into a
 * device notification or a batched remote-control notification. On API 24 and below, a five-minute
 * alarm and a connectivity receiver keep the worker alive and report Wi-Fi or mobile changes. A
 * server-sent-event stream, opened on request, forwards device updates and password changes to the
 * handlers that are set.
 */
package com.zalvavel.smartswitch.services;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.Process;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.zalvavel.smartswitch.R;
import com.zalvavel.smartswitch.application.SmartSwitchApplication;
import com.zalvavel.smartswitch.data.CallbackMessage;
import com.zalvavel.smartswitch.data.DeviceData;
import com.zalvavel.smartswitch.data.DeviceReport;
import com.zalvavel.smartswitch.data.NotificationData;
import com.zalvavel.smartswitch.data.Queue;
import com.zalvavel.smartswitch.data.ScheduleTimeData;
import com.zalvavel.smartswitch.data.SensorActionData;
import com.zalvavel.smartswitch.data.UserData;
import com.zalvavel.smartswitch.lib.SmartSwitchLib;
import com.zalvavel.smartswitch.main.MainActivity;
import com.zalvavel.smartswitch.utils.API;
import com.zalvavel.smartswitch.utils.DbMgr;
import com.zalvavel.smartswitch.utils.Utils;
import com.google.firebase.iid.FirebaseInstanceId;
import com.here.oksse.OkSse;
import com.here.oksse.RealServerSentEvent;
import com.here.oksse.ServerSentEvent;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bound clients reach this service through LocalBinder and call its public methods directly. Its
 * fields are touched from the main thread, the worker thread and the per-intent FCM threads, so
 * any change to shared state has to keep all three in mind.
 */
public class SmartSwitchService extends Service {
    /**
     * Connection types are stored in mCurrentConnType and passed to the library and main-activity
     * callbacks. A value of -1 means that no connected Wi-Fi or mobile network was seen when the
     * service was created.
     */
    public static final int CONN_TYPE_WIFI = 0;
    public static final int CONN_TYPE_MOBILE = 1;
    public static final int CONN_TYPE_NO_DATA = 2;

    /**
     * 12 * 60 * 60 * 1000 = 43,200,000 ms, which fits in an int before it is widened to long.
     * handleFCMIntent deletes the messaging instance id once the token is older than this.
     */
    private static final long _12HOUR_IN_MILLISECONDS = 12 * 60 * 60 * 1000;

    /**
     * 300,000 ms is 5 minutes between refresh alarms. Each ACTION_REFRSH delivery cancels and
     * re-arms the alarm, so the refresh repeats at this interval while mRefreshScheduled stays
     * true.
     */
    private static final int REFRESH_DELAY = 300000;    // 5 min
    /**
     * This is the action of the PendingIntent that the alarm fires back at this service, where
     * onStartCommand receives it.
     */
    public static final String ACTION_REFRSH = "com.zalvavel.smartswitch.refresh";

    // fcm
    public static final String ACTION_FCM = "com.coonnectiviot.smartswitch.fcm";
    /**
     * onStartCommand queues this command code for ACTION_FCM intents, and the worker's switch
     * routes it to handleFCMIntent. Because it is used as a case label there, the compiler rejects
     * it if it equals any ICE_COMMAND constant in the same switch.
     */
    public static final int HANDLE_FCM_INTENT_COMMAND = 999;    // for commandHandler
    /**
     * The value under this extra key picks the branch in handleFCMIntent: register, refresh or
     * notification. Any other value passes every branch without doing anything.
     */
    public static final String FCM_INTENT_COMMAND = "fcm_cmd";                  // for intent
    public static final String FCM_CMD_UNREGISTER = "fcm_unreg";
    public static final String FCM_CMD_REGISTER = "fcm_reg";
    public static final String FCM_CMD_REFRESH = "fcm_refresh";
    public static final String FCM_CMD_NOTIFICATION = "fcm_noti";
    /**
     * The latest token is stored under this key in the "SmartSwitch" preferences file.
     */
    public static final String FCM_TOKEN = "fcm_token";
    /**
     * FCM_MAC and FCM_MESSAGE are keys of the outer JSON carried in the FCM_NOTIFICATION_MESSAGE
     * extra. The value under FCM_MESSAGE is itself a JSON string, which handleNotification parses
     * a second time.
     */
    public static final String FCM_MAC = "fcm_mac";
    public static final String FCM_MESSAGE = "fcm_noti_msg";
    public static final String FCM_NOTIFICATION_MESSAGE = "message";
    /**
     * Keys "0" to "5" belong to that inner JSON: a boolean switch state, a usage string, an int
     * power-event bit field, a boolean remote-control flag, a platform name and a time string.
     */
    public static final String FCM_SWITCH_STATE = "0";
    public static final String FCM_TOTAL_USAGE = "1";
    public static final String FCM_POWER_EVENT = "2";
    public static final String FCM_REMOTE_CONTROL_REQUESTED = "3";
    public static final String FCM_REMOTE_CONTROL_PLATFORM = "4";
    public static final String FCM_TIME = "5";
    /**
     * Device notifications and remote-control notifications share one channel id. Settings such as
     * importance and vibration take effect only when the channel is first created, because Android
     * ignores them on later createNotificationChannel calls for the same id.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "smartswitch_channel_id_01";
    private static final String NOTIFICATION_NAME = "SmartSwitch";
    /**
     * The batched remote-control notification always uses this fixed id, so each new batch
     * replaces the one still shown instead of stacking.
     */
    public static final int FCM_REMOTE_CONTROL_NOTIFICATION_ID = 9999;
    // Above every device id, as device notifications are shown under their device's id.
    private static final int FCM_FOREGROUND_NOTIFICATION_ID = Integer.MAX_VALUE;

    // notification manager
    private NotificationManager mNotiMgr;
    private ConnectivityManager mConnectivityManager;

    private SmartSwitchLib mSwitchLib;
    /**
     * This is an unbounded LinkedBlockingQueue between callers of sendCommand and the worker
     * thread. Items are handled one at a time in the order they arrive.
     */
    private BlockingQueue<Queue> mIceQueue;
    private DbMgr mDbMgr;
    /**
     * startWorkerThread creates this thread once and keeps it; stopWorkerThread joins it.
     */
    private Thread mWorkerThread;
    /**
     * Each entry is keyed by hashed MAC for the current session. setCurrentProfileId seeds the map
     * with disconnected entries from the database, CallbackHandler updates or adds entries from
     * device reports, and STOP_USER_SESSION clears it.
     */
    private HashMap<String, DeviceData> mCurrentDeviceList;

    // remote control
    private ArrayList<NotificationData> mRemoteControlNotificationList;
    /**
     * handleNotification posts this runnable 2500 ms after the latest remote-control push and
     * re-posts it on each new one, so pushes less than 2.5 s apart end up in one notification. It
     * runs on mServiceCallback's main looper. Example: pushes for A at 0 s and B at 1 s cancel the
     * first post, and the run at 3.5 s finds [A, B] and builds the plural text.
     */
    private Runnable mRemoteControlNotificationHandlerRunnable = new Runnable() {

        @Override
        public void run() {
            // An empty list means an earlier run has already posted and cleared the batch, so
            // nothing is shown.
            if (mRemoteControlNotificationList.size() > 0) {
                Intent intent = new Intent(SmartSwitchService.this, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                PendingIntent pendingIntent = PendingIntent.getActivity(SmartSwitchService.this, 0,
                        intent, 0);

                String title =  null;
                StringBuilder msg = new StringBuilder();
                // A single entry gets a title naming the device and its new state, and a body
                // naming the platform and the time.
                if (mRemoteControlNotificationList.size() == 1) {
                    title = String.format(getString(R.string.notification_title),
                            mRemoteControlNotificationList.get(0).getDeviceName(),
                            (mRemoteControlNotificationList.get(0).getSwtichState() == 1 ? "on" : "off"));
                    msg.append(String.format(getString(R.string.remote_control_notification_msg_single),
                            Utils.toCapEveryFirstCharOfWord(mRemoteControlNotificationList.get(0).getRemoteControlPlatform()),
                            mRemoteControlNotificationList.get(0).getTime()));
                    msg.append(". \n" + getString(R.string.notification_tab_here_to_check_device));
                } else {
                    // With several entries, the title takes the state of the first entry. The body
                    // lists every device name and uses the state, platform and time of the last
                    // entry.
                    title = String.format(getString(R.string.remote_control_notificatoin_title),
                            (mRemoteControlNotificationList.get(0).getSwtichState() == 1 ? "on" : "off"));
                    StringBuilder strBuilder = new StringBuilder();
                    // Device names are joined with ", " and no trailing separator, so [A, B, C]
                    // gives "A, B, C".
                    for (int i = 0; i < mRemoteControlNotificationList.size(); i++) {
                        NotificationData noti = mRemoteControlNotificationList.get(i);
                        if (i < mRemoteControlNotificationList.size() - 1) {
                            strBuilder.append(noti.getDeviceName());
                            strBuilder.append(", ");
                        } else {
                            strBuilder.append(noti.getDeviceName());
                        }
                    }
                    msg.append(String.format(getString(R.string.remote_control_notification_msg_plural),
                            strBuilder.toString(),
                            (mRemoteControlNotificationList.get(mRemoteControlNotificationList.size() - 1).getSwtichState() == 1 ? "on" : "off"),
                            Utils.toCapEveryFirstCharOfWord(mRemoteControlNotificationList.get(mRemoteControlNotificationList.size() - 1).getRemoteControlPlatform()),
                            mRemoteControlNotificationList.get(mRemoteControlNotificationList.size() - 1).getTime()));
                    msg.append(". \n" + getString(R.string.notification_tab_here_to_check_device));
                }

                Notification builder;

                // From API 26 a notification must name a channel, so the channel is created here
                // if it does not exist yet. Priority then comes from the channel's importance
                // rather than from setPriority.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    int importance = NotificationManager.IMPORTANCE_MAX;
                    NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, NOTIFICATION_NAME, importance);
                    NotificationManager notificationManager = (NotificationManager) getSystemService(
                            Context.NOTIFICATION_SERVICE);
                    notificationChannel.setDescription("SmartSwitch notification channel");
                    notificationChannel.enableLights(true);
                    notificationChannel.setLightColor(Color.RED);
                    notificationChannel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
                    notificationChannel.enableVibration(true);
                    if (notificationManager != null) {
                        notificationManager.createNotificationChannel(notificationChannel);
                    }

                    builder = new NotificationCompat.Builder(SmartSwitchService.this, NOTIFICATION_CHANNEL_ID)
                            .setSmallIcon(R.drawable.plug_on2)
                            .setAutoCancel(true)
                            .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                            .setContentTitle(title)
                            .setContentText(msg)
                            .setContentIntent(pendingIntent)
                            .build();
                } else {
                    // Before API 26 there are no channels, so PRIORITY_MAX on the builder takes
                    // the place of the channel importance.
                    builder = new NotificationCompat.Builder(SmartSwitchService.this)
                            .setSmallIcon(R.drawable.plug_on2)
                            .setAutoCancel(true)
                            .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                            .setContentTitle(title)
                            .setContentText(msg)
                            .setContentIntent(pendingIntent)
                            .setPriority(Notification.PRIORITY_MAX)
                            .build();
                }
                // Sound and vibration defaults are OR-ed into the built Notification on both API
                // branches, after build.
                builder.defaults |= Notification.DEFAULT_VIBRATE;
                builder.defaults |= Notification.DEFAULT_SOUND;
                // Unlike per-device notifications, this one is posted even while the app reports
                // itself in the foreground.
                mNotiMgr.notify(FCM_REMOTE_CONTROL_NOTIFICATION_ID, builder);

                // Clearing the list after posting makes the next batch start empty.
                mRemoteControlNotificationList.clear();
            }
        }
    };

    /**
     * A value of -1 means unset for the profile, the connection type and the user. While
     * mCurrentUserId is -1, handleFCMIntent falls back to the "currentUsr" preference.
     */
    private int mCurrentProfileId = -1;
    private int mCurrentConnType = -1;
    private int mCurrentUserId = -1;
    private AlarmManager mAlarmManager;
    /**
     * onCreate sets this only on API 24 and below. On newer systems it stays null, and
     * scheduleRefresh and cancelRefresh do nothing.
     */
    private PendingIntent mRefreshIntent;
    /**
     * This becomes true at the first scheduleRefresh, and onStartCommand re-arms the alarm only
     * while it is true.
     */
    private boolean mRefreshScheduled = false;
    /**
     * These two flags make the worker's create, start, stop and destroy commands idempotent. A
     * repeated command is skipped until the opposite command has run.
     */
    private boolean mIsUserSessionCreated = false;
    private boolean mIsUserSessionStarted = false;
    /**
     * The worker loop reads this flag on every pass. stopWorkerThread sets it and resets it after
     * the join.
     */
    private boolean mStopWorkerThread = false;
    /**
     * When this is true, NetworkChangeReceiver still updates mCurrentConnType and notifies the
     * main activity, but it skips the library callback.
     */
    private boolean mIgnoreNetworkChangeListener = false;
    /**
     * When this is true, handleNotification posts no per-device notification; remote-control
     * batches are still posted.
     */
    private boolean mIsForeground = false;
    /**
     * The synchronized SSE methods guard this flag. onClosed reads it to choose between
     * reconnecting and marking the stream closed.
     */
    private boolean mEventSourceStarted = false;
    private String mCurrentFragmentName = null;
    private ServerSentEvent mEventSource;
    private Map<String, String> mEventSourceExtraHeaders;
    /**
     * Whichever of startEventSource or the two handler setters runs first creates this listener.
     * It is then kept and reused for every later source.
     */
    private SSEHandler mSSEHandler;

    private NetworkChangeReceiver mNetworkChangeReceiver = new NetworkChangeReceiver();

    /**
     * This handler is created during construction, which for a service happens on the main thread.
     * So it, and everything posted to it, runs on the main looper.
     */
    private CallbackHandler mServiceCallback = new CallbackHandler(this);
    private final IBinder mBinder = new LocalBinder();

    public SmartSwitchService() { }

    /**
     * Handles the refresh alarm and incoming ACTION_FCM intents. Other actions, and the null
     * intent the system passes when it restarts a sticky service, fall through to START_STICKY.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_REFRSH.equals(action)) {
                // A refresh that arrives after cancelRefresh is ignored. Otherwise the alarm is
                // re-armed for another 5 minutes, and the worker thread is started if
                // isWorkerThreadRunning reports it stopped.
                if (mRefreshScheduled) {
                    cancelRefresh();
                    scheduleRefresh();

                    if (!isWorkerThreadRunning()) {
                        startWorkerThread();
                    }
                }
            } else if (ACTION_FCM.equals(action)) {
                // The intent is queued rather than handled here, so it is processed in order with
                // other worker commands. handleFCMIntent then moves the work onto its own thread.
                Queue queue = new Queue();
                queue.setCommand(HANDLE_FCM_INTENT_COMMAND);
                queue.setObjectData(intent);
                sendCommand(queue);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // From Android O a service started by startForegroundService must call
                    // startForeground soon or the system stops it. Each command path calls
                    // stopForeground once it finishes.
                    String NOTIFICATION_CHANNEL_ID = "my_channel_foreground";
                    // This local name shadows the class constant, so the foreground notification
                    // uses a separate channel with default importance rather than the
                    // max-importance device channel.
                    String channelName = "Channel human readable title";
                    NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_DEFAULT);

                    NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    manager.createNotificationChannel(chan);

                    // The notification has an empty title and empty text and uses the
                    // default-importance channel created just above.
                    startForeground(FCM_FOREGROUND_NOTIFICATION_ID,
                            new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                                    .setContentTitle("")
                                    .setContentText("").build());
                }
            }
        }

        // START_STICKY asks the system to recreate the service after it is killed. The system then
        // calls onStartCommand again with a null intent.
        return START_STICKY;
    }

    /**
     * Sets up the managers, the library, the queue and the caches, records the initial connection
     * type, and starts the worker thread. On API 24 and below it also arms the refresh alarm and
     * registers the connectivity receiver.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        mDbMgr = DbMgr.getInstance(this);
        mNotiMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mConnectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        mSwitchLib = new SmartSwitchLib();
        // The service callback is registered before any command can be queued, so library
        // callbacks from the first session reach CallbackHandler.
        mSwitchLib.registerServiceCallback(mServiceCallback);
        mIceQueue = new LinkedBlockingQueue<>();
        mCurrentDeviceList = new HashMap<>();
        mRemoteControlNotificationList = new ArrayList<>();

        // get the current connection type
        NetworkInfo networkInfo = mConnectivityManager.getActiveNetworkInfo();
        if (networkInfo != null) {
            NetworkInfo wifiInfo = null;
            NetworkInfo mobileInfo = null;
            // From API 23 all networks are enumerated. If several networks share a type, the last
            // one listed is kept.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Network[] networks = mConnectivityManager.getAllNetworks();
                for(Network network : networks) {
                    NetworkInfo networkInfo1 = mConnectivityManager.getNetworkInfo(network);
                    if (networkInfo1 != null) {
                        if (networkInfo1.getType() == ConnectivityManager.TYPE_WIFI) {
                            wifiInfo = networkInfo1;
                        } else if (networkInfo1.getType() == ConnectivityManager.TYPE_MOBILE) {
                            mobileInfo = networkInfo1;
                        }
                    }
                }
            } else {
                wifiInfo = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                mobileInfo = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            }
            boolean wifi = (wifiInfo != null && wifiInfo.isConnected());
            boolean mobile = (mobileInfo != null && mobileInfo.isConnected());

            if (SmartSwitchApplication.LOG) Utils.printLog(4096, "SmartSwitch_service", "wifi: " + wifi + ", mobile: " + mobile);

            // Wi-Fi wins when both networks are connected. With neither connected,
            // mCurrentConnType stays -1.
            if (wifi) {
                mCurrentConnType = CONN_TYPE_WIFI;
            } else if (mobile) {
                mCurrentConnType = CONN_TYPE_MOBILE;
            }
        }

        if (SmartSwitchApplication.LOG)
            Utils.printLog(4096, "SmartSwitch_service", "conn type: " + mCurrentConnType);

        HandlerThread workerThread = new HandlerThread("SmartSwitchServiceHandler", Process.THREAD_PRIORITY_BACKGROUND);
        workerThread.start();

        startWorkerThread();

        // The alarm and the receiver are set up only on API 24 and below. onDestroy still calls
        // unregisterNetworkChangeReceiver, which swallows the error raised when the receiver was
        // never registered.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N) {
            Intent intent = new Intent(this, SmartSwitchService.class);
            intent.setAction(ACTION_REFRSH);
            mAlarmManager = (AlarmManager)this.getSystemService(Context.ALARM_SERVICE);
            // The PendingIntent is created once and kept, so cancelRefresh cancels exactly the
            // alarm that scheduleRefresh set.
            mRefreshIntent = PendingIntent.getService(this, 0, intent, 0);

            registerNetworkChangeReceiver();
            scheduleRefresh();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Stops the worker and waits for it to end, detaches the receiver and the library callback,
     * and then kills the whole process. Killing the process ends every component and thread
     * running in it.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        stopWorkerThread();

        unregisterNetworkChangeReceiver();

        mSwitchLib.removeServiceCallback();

        Process.killProcess(Process.myPid());
    }

    // ----- fcm ---------

    public void handleFCMIntent(Intent intent) {
        // This is called from the worker thread. The work runs on a new thread so that server
        // calls do not hold up later queued commands. Each call starts its own thread, so several
        // intents can be handled at once.
        if (intent != null) {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // If the command extra is missing, the equals calls below throw. The outer
                        // catch prints that exception, and no branch runs.
                        final String COMMAND = intent.getStringExtra(FCM_INTENT_COMMAND);
                        SharedPreferences prefs = getSharedPreferences("SmartSwitch",
                                Context.MODE_PRIVATE);

                        if (FirebaseInstanceId.getInstance() == null) return;
                        // The register branch refreshes a token older than 12 hours, stores it,
                        // and sends it along with the user's hashed name and password.
                        if (COMMAND.equals(FCM_CMD_REGISTER)) {
                            long creationTime = FirebaseInstanceId.getInstance().getCreationTime();
                            if (SmartSwitchApplication.LOG)
                                Utils.printLog(4096, "SmartSwitch_service", "FCM - System.currentTimeMillis() - tokenCreatedTime: " + (System.currentTimeMillis() - creationTime));
                            // Example: a token created 13 hours ago gives 46,800,000 ms, which is
                            // above 43,200,000, so the instance id is deleted before getToken is
                            // called. If the delete fails, the error is printed and getToken still
                            // runs.
                            if ((System.currentTimeMillis() - creationTime) > _12HOUR_IN_MILLISECONDS) {
                                try {
                                    FirebaseInstanceId.getInstance().deleteInstanceId();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                            String token = FirebaseInstanceId.getInstance().getToken();
                            if (token != null) {
                                prefs.edit().putString(FCM_TOKEN, token).apply();
                                if (SmartSwitchApplication.LOG)
                                    Utils.printLog(512, "SmartSwitch_service", "FCM - token received");

                                // While no user id has been set on the service, the "currentUsr"
                                // preference supplies it. If that is also -1, no registration is
                                // sent.
                                if (mCurrentUserId == -1) {
                                    mCurrentUserId = prefs.getInt("currentUsr", -1);
                                }

                                if (mCurrentUserId > -1) {
                                    if (mDbMgr == null) {
                                        mDbMgr = DbMgr.getInstance(SmartSwitchService.this);
                                    }
                                    UserData user = mDbMgr.getUser(mCurrentUserId);
                                    // Registration needs both a username and a password. The
                                    // username is sent only in the hashed form that
                                    // SmartSwitchLib.hashString returns.
                                    if (user != null && !TextUtils.isEmpty(user.getUsername()) && !TextUtils.isEmpty(user.getPassword())) {
                                        String encodedUserId = hashString(user.getUsername());

                                        // networkBound
                                        Utils.setProcessToDefaultNetwork(mConnectivityManager);

                                        // The server URL is chosen from the user's region.
                                        JSONObject response = API.registerFCMToken(mSwitchLib.getServerUrl(user.getRegion()), encodedUserId, user.getPassword(), token);
                                        if (response != null) {
                                            if (SmartSwitchApplication.LOG)
                                                Utils.printLog(512, "SmartSwitch_service", "==============================> FCM Register: " + response);

                                            try {
                                                response.getInt("result");
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        } else {
                                            if (SmartSwitchApplication.LOG)
                                                Utils.printLog(4096, "SmartSwitch_service", "==============================> FCM Register failed: no user");
                                        }
                                    }
                                }
                            }

                            // stop foreground
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                // This removes the blank foreground notification posted in
                                // onStartCommand once the command has finished.
                                stopForeground(true);
                            }
                        } else if (COMMAND.equals(FCM_CMD_REFRESH)) {
                            // The refresh branch differs from register in two ways: it skips the
                            // 12-hour age check, and it stores and sends nothing for an empty
                            // token.
                            String token = FirebaseInstanceId.getInstance().getToken();
                            if (SmartSwitchApplication.LOG)
                                Utils.printLog(512, "SmartSwitch_service", "FCM_CMD_REFRESH - token: " + (token != null ? "received" : "null"));

                            // Only a non-empty token is stored and sent.
                            if (token != null && !TextUtils.isEmpty(token)) {
                                prefs.edit().putString(FCM_TOKEN, token).apply();

                                if (mCurrentUserId == -1) {
                                    mCurrentUserId = prefs.getInt("currentUsr", -1);
                                }

                                if (mCurrentUserId > -1) {
                                    if (mDbMgr == null) {
                                        mDbMgr = DbMgr.getInstance(SmartSwitchService.this);
                                    }
                                    UserData user = mDbMgr.getUser(mCurrentUserId);
                                    if (user != null && !TextUtils.isEmpty(user.getUsername()) && !TextUtils.isEmpty(user.getPassword())) {
                                        String encodedUserId = hashString(user.getUsername());

                                        // networkBound
                                        Utils.setProcessToDefaultNetwork(mConnectivityManager);

                                        // This is the same registration call as in the register
                                        // branch, with the refreshed token.
                                        JSONObject response = API.registerFCMToken(mSwitchLib.getServerUrl(user.getRegion()), encodedUserId, user.getPassword(), token);
                                        if (response != null) {
                                            if (SmartSwitchApplication.LOG)
                                                Utils.printLog(512, "SmartSwitch_service", "==============================> FCM Register: " + response);

                                            try {
                                                response.getInt("result");
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        } else {
                                            if (SmartSwitchApplication.LOG)
                                                Utils.printLog(4096, "SmartSwitch_service", "==============================> FCM Register failed: no user");
                                        }
                                    }
                                }
                            }

                            // stop foreground
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                stopForeground(true);
                            }
                        } else if (COMMAND.equals(FCM_CMD_NOTIFICATION)) {
                            // Notification pushes are handled by handleNotification on this same
                            // background thread.
                            handleNotification(intent);

                            // stop foreground
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                stopForeground(true);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            thread.start();
        }
    }

    /**
     * Parses the push JSON, looks up the device by hashed MAC, and then either adds a
     * remote-control entry to the batch or posts a per-device notification at once. An unknown
     * device, an empty message or bad JSON shows nothing.
     */
    private void handleNotification(Intent intent) {
        String strMsg = intent.getStringExtra(FCM_NOTIFICATION_MESSAGE);
        JSONObject jsonObject = null;
        // Only a non-empty message reaches the JSON parser.
        if (strMsg != null && !TextUtils.isEmpty(strMsg)) {
            try {
                jsonObject = new JSONObject(strMsg);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        DeviceData device = null;
        String notificationMsg = null;
        String mac = null;
        // The device lookup runs only when the JSON parsed. If either key is missing, getString
        // throws, so device or notificationMsg stays null and nothing is shown.
        if (jsonObject != null) {
            if (mDbMgr == null) {
                mDbMgr = DbMgr.getInstance(SmartSwitchService.this);
            }

            try {
                mac = jsonObject.getString(FCM_MAC);   // hashed mac
                notificationMsg = jsonObject.getString(FCM_MESSAGE);
                device = mDbMgr.getDevice(mac);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (device != null && !TextUtils.isEmpty(notificationMsg)) {
            if (mNotiMgr == null) {
                mNotiMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            }

            // These defaults mark absent fields: -1 for state and power event, false for remote
            // control, and null for the strings. A field present as JSON null keeps its default.
            int switchState = -1;
            String totalUsage = null;
            int powerEvent = -1;
            boolean isRemoteControl = false;
            String remoteControlPlatform = null;
            String time = null;

            // All fields are read in one try block. A wrongly typed field stops the reads after it
            // and leaves their defaults, but the notification is still built.
            try {
                JSONObject notificationMsgJson = new JSONObject(notificationMsg);
                // Switch state
                if (notificationMsgJson.has(FCM_SWITCH_STATE) && !notificationMsgJson.isNull(FCM_SWITCH_STATE)) {
                    // true maps to 1 and false to 0. Titles show "on" only for 1, so an absent
                    // state of -1 reads as "off".
                    switchState = notificationMsgJson.getBoolean(FCM_SWITCH_STATE) ? 1 : 0;
                }
                // power usage
                if (notificationMsgJson.has(FCM_TOTAL_USAGE) && !notificationMsgJson.isNull(FCM_TOTAL_USAGE)) {
                    totalUsage = notificationMsgJson.getString(FCM_TOTAL_USAGE);
                }
                // power events
                if (notificationMsgJson.has(FCM_POWER_EVENT) && !notificationMsgJson.isNull(FCM_POWER_EVENT)) {
                    powerEvent = notificationMsgJson.getInt(FCM_POWER_EVENT);
                }
                // remote controle requested logged?
                if (notificationMsgJson.has(FCM_REMOTE_CONTROL_REQUESTED) && !notificationMsgJson.isNull(FCM_REMOTE_CONTROL_REQUESTED)) {
                    isRemoteControl = notificationMsgJson.getBoolean(FCM_REMOTE_CONTROL_REQUESTED);
                }
                // remote control platform name
                if (notificationMsgJson.has(FCM_REMOTE_CONTROL_PLATFORM) && !notificationMsgJson.isNull(FCM_REMOTE_CONTROL_PLATFORM)) {
                    remoteControlPlatform = notificationMsgJson.getString(FCM_REMOTE_CONTROL_PLATFORM);
                }
                // time
                if (notificationMsgJson.has(FCM_TIME) && !notificationMsgJson.isNull(FCM_TIME)) {
                    time = notificationMsgJson.getString(FCM_TIME);
                }
            } catch (Exception exp) {
                exp.printStackTrace();
            }

            // Remote-control pushes are batched: the pending runnable is cancelled, the device's
            // older entry is replaced, and the runnable is re-posted.
            if (isRemoteControl) {
                mServiceCallback.removeCallbacks(mRemoteControlNotificationHandlerRunnable);
                synchronized (mRemoteControlNotificationList) {
                    for (int i = 0; i < mRemoteControlNotificationList.size(); i++) {
                        // An entry for a device name is removed before a new one is added, so the
                        // list holds at most one entry per device name.
                        if (mRemoteControlNotificationList.get(i).getDeviceName().equals(device.getDeviceName())) {
                            // remove old one
                            mRemoteControlNotificationList.remove(i);
                        }
                    }
                    // create notification data and add to list
                    NotificationData notificationData = new NotificationData();
                    notificationData.setDeviceName(device.getDeviceName());
                    notificationData.setSwitchState(switchState);
                    notificationData.setTotalUsage(totalUsage);
                    notificationData.setPowerEvent(powerEvent);
                    notificationData.setRemoteControlNotification(true);
                    notificationData.setRemoteControlPlatform(remoteControlPlatform);
                    notificationData.setTime(time);
                    mRemoteControlNotificationList.add(notificationData);
                }

                // send handler delay
                mServiceCallback.postDelayed(mRemoteControlNotificationHandlerRunnable, 2500);

            } else {
                // Tapping the notification opens MainActivity. CLEAR_TOP with SINGLE_TOP reuses an
                // existing instance instead of stacking a new one.
                Intent notificationPendingIntent = new Intent(SmartSwitchService.this, MainActivity.class);
                notificationPendingIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                PendingIntent pendingIntent = PendingIntent.getActivity(SmartSwitchService.this, 0,
                        notificationPendingIntent, 0);

                String title = String.format(getString(R.string.notification_title), device.getDeviceName(),
                        (switchState == 1 ? "on" : "off"));
                // Bit 15 of powerEvent marks a current-limit event. It is tested as (powerEvent >>
                // 15) & 1, because >> binds tighter than &. Example: 0x8000 (32768) has bit 15 set
                // and gets the warning text, while 5 does not and gets the plain time text. -1 is
                // excluded first because all of its bits are set.
                StringBuilder msg = new StringBuilder();
                // check limit current
                if (powerEvent != -1 && (powerEvent >> 15 & 0x01) == 1) {
                    // limit current event
                    msg.append(String.format(getString(R.string.warning_current_limit_event_noti_message), time));
                } else {
                    msg.append(String.format(getString(R.string.notification_message_time), time));
                }
                msg.append(". \n");
                msg.append(String.format(getString(R.string.notification_tab_here_to_check_device)));

                Notification builder;

                // The channel and builder setup is the same as in the remote-control runnable;
                // only the title, the text and the id differ.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    int importance = NotificationManager.IMPORTANCE_MAX;
                    NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, NOTIFICATION_NAME, importance);
                    NotificationManager notificationManager = (NotificationManager) getSystemService(
                            Context.NOTIFICATION_SERVICE);
                    notificationChannel.setDescription("SmartSwitch notification channel");
                    notificationChannel.enableLights(true);
                    notificationChannel.setLightColor(Color.RED);
                    notificationChannel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
                    notificationChannel.enableVibration(true);
                    if (notificationManager != null) {
                        notificationManager.createNotificationChannel(notificationChannel);
                    }

                    builder = new NotificationCompat.Builder(SmartSwitchService.this, NOTIFICATION_CHANNEL_ID)
                            .setSmallIcon(R.drawable.plug_on2)
                            .setAutoCancel(true)
                            .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                            .setContentTitle(title)
                            .setContentText(msg)
                            .setContentIntent(pendingIntent)
                            .build();
                } else {
                    builder = new NotificationCompat.Builder(SmartSwitchService.this)
                            .setSmallIcon(R.drawable.plug_on2)
                            .setAutoCancel(true)
                            .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                            .setContentTitle(title)
                            .setContentText(msg)
                            .setContentIntent(pendingIntent)
                            .setPriority(Notification.PRIORITY_MAX)
                            .build();
                }
                builder.defaults |= Notification.DEFAULT_VIBRATE;
                builder.defaults |= Notification.DEFAULT_SOUND;
                // Per-device notifications use the device id, so a later push for the same device
                // replaces its earlier notification. None is posted while the app reports itself
                // in the foreground.
                if (!mIsForeground)
                    mNotiMgr.notify(device.getId(), builder);
            }
        }
    }

    /**
     * Only the library callback is muted. Connection-type tracking and the main-activity callbacks
     * carry on.
     */
    public void ignoreNetowkrChangeListener(boolean isIgnoring) {
        mIgnoreNetworkChangeListener = isIgnoring;
    }

    private void registerNetworkChangeReceiver() {
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(mNetworkChangeReceiver, filter);
    }

    /**
     * The exception is swallowed because on API 25 and above the receiver is never registered, and
     * unregistering an unknown receiver throws.
     */
    private void unregisterNetworkChangeReceiver() {
        try {
            unregisterReceiver(mNetworkChangeReceiver);
        } catch (Exception exp) {}
    }

    /**
     * Arms a one-shot alarm 5 minutes ahead on the elapsed-realtime clock, which wakes the device
     * if it is asleep. set replaces any earlier alarm with the same PendingIntent, and from API 19
     * the system may batch and delay its delivery.
     */
    private void scheduleRefresh() {
        if (mAlarmManager != null && mRefreshIntent != null) {
            mAlarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + REFRESH_DELAY, mRefreshIntent);
            mRefreshScheduled = true;
        }
    }

    /**
     * Cancels only when an alarm was armed here. It also clears the flag, so later refresh intents
     * are ignored until scheduleRefresh runs again.
     */
    private void cancelRefresh() {
        if (mRefreshScheduled && mAlarmManager != null && mRefreshIntent != null) {
            mAlarmManager.cancel(mRefreshIntent);
            mRefreshScheduled = false;
        }
    }

    /**
     * These methods forward straight to SmartSwitchLib and keep no state of their own.
     */
    public void registerCallback(Handler handler) {
        mSwitchLib.registerCallback(handler);
    }

    public void removeCallback() {
        mSwitchLib.removeCallback();
    }

    public void registerMainActivityCallback(Handler handler) {
        mSwitchLib.registerMainActivityCallback(handler);
    }

    public void registerSAPforGearCallback(Handler handler) {
        mSwitchLib.registerSAPforGearCallback(handler);
    }

    public boolean isCallbackRegistered() {
        return mSwitchLib.isCallbackRegistered();
    }

    /**
     * The session flags reflect the last session command the worker handled, not the library's own
     * state.
     */
    public boolean isUserSessionCreated() {
        return mIsUserSessionCreated;
    }

    public boolean isUserSessionStarted() {
        return mIsUserSessionStarted;
    }

    public int isOfflineMode() {
        return mSwitchLib.isOfflineMode();
    }

    public int getTotalConnectedDeviceCount() {
        return mSwitchLib.getTotalConnectedDeviceCount();
    }

    public int getCallbackStatus() {
        return mSwitchLib.getCallbackStatus();
    }

    public void activateMDNS(boolean active) {
        mSwitchLib.activateMDNS(active);
    }

    public String decodeString(String value) {
        return mSwitchLib.decodeString(value);
    }

    public String encodeString(String value) {
        return mSwitchLib.encodeString(value);
    }

    /**
     * This is also used for the username sent during token registration.
     */
    public String hashString(String value) {
        return mSwitchLib.hashString(value);
    }

    public String getServerUrl(int region) {
        return mSwitchLib.getServerUrl(region);
    }

    public int getConnectionType(String hasedMac) {
        return mSwitchLib.getConnectionType(hasedMac);
    }

    public String getDeviceLogin() {
        return mSwitchLib.getDeviceLogin();
    }

    public int getCurrentUserId() {
        return mCurrentUserId;
    }

    public void setCurrentUserId(int userId) {
        mCurrentUserId = userId;
    }

    public int getCurrentProfileId() {
        return mCurrentProfileId;
    }

    /**
     * Loads the current user's devices for profileId from the database and adds each one that is
     * not yet cached, marked disconnected until a report arrives. Entries already cached keep
     * their live state, including any cached under another profile. Both branches add entries the
     * same way; only a new profile id is also stored. Because it uses mCurrentUserId,
     * setCurrentUserId has to come first.
     */
    public void setCurrentProfileId(int profileId) {
        ArrayList<DeviceData> list = mDbMgr.getDeviceList(mCurrentUserId, profileId);

        if (SmartSwitchApplication.LOG) Utils.printLog(4096, "SmartSwitch_service", " " + profileId + ", " + mCurrentUserId + " count: " + list.size());

        if (profileId == mCurrentProfileId) {
            for (int i = 0; i < list.size(); i++) {
                DeviceData device = list.get(i);
                DeviceData deviceData = mCurrentDeviceList.get(device.getHashedMac());
                if (deviceData == null) {
                    device.setDisconnected(true);
                    mCurrentDeviceList.put(device.getHashedMac(), device);
                }
            }
        } else {
            mCurrentProfileId = profileId;
            for (int i = 0; i < list.size(); i++) {
                DeviceData device = list.get(i);
                DeviceData deviceData = mCurrentDeviceList.get(device.getHashedMac());
                if (deviceData == null) {
                    device.setDisconnected(true);
                    mCurrentDeviceList.put(device.getHashedMac(), device);
                }
            }
        }
    }

    /**
     * Asks the main activity, through the library's callback, to switch profile. mCurrentProfileId
     * changes only when setCurrentProfileId is called.
     */
    public void changeApplicationProfile(int profileId) {
        mSwitchLib.mainActivityCallback(MainActivity.CHANGE_PROFILE, null, profileId);
    }

    /**
     * Returns null both for an unknown hashed MAC and while the cache is empty.
     */
    public DeviceData getSavedDeviceData(String hashedMac) {
        if (mCurrentDeviceList != null && !mCurrentDeviceList.isEmpty()) {
            return mCurrentDeviceList.get(hashedMac);
        }

        return null;
    }

    /**
     * Clears report data but keeps the entries and their disconnected flags, so START_USER_SESSION
     * begins without stale readings.
     */
    public void resetCurrentProfileDeviceStatus() {
        if (mCurrentDeviceList != null) {
            for (DeviceData device : mCurrentDeviceList.values()) {
                device.setInitialPowerReceived(false);
                device.setDeviceReport(null);
            }
        }
    }

    /**
     * Does nothing while a stop is in progress, that is, while mStopWorkerThread is true.
     * Otherwise it creates the worker once and starts it.
     */
    private void startWorkerThread() {
        if (mStopWorkerThread) {
            return;
        }

        if (mWorkerThread == null) {
            mWorkerThread = new Thread(new Runnable() {
                ArrayList<ScheduleTimeData> scheduleTimeList = null;
                ArrayList<SensorActionData> sensorActionList = null;

                @Override
                public void run() {
                    if (SmartSwitchApplication.LOG)
                        Utils.printLog(4096, "SmartSwitch_service",
                                 "Ice worker thred starting.....");

                    // poll with a 50 ms timeout, rather than take, lets the loop see
                    // mStopWorkerThread at least every 50 ms even when the queue is empty. A null
                    // result just loops again.
                    while (!mStopWorkerThread) {
                        try {
                            Queue queue = mIceQueue.poll(50, TimeUnit.MILLISECONDS);

                            if (queue != null) {
                                // Each command runs to completion before the next is taken, so
                                // library calls from this thread never overlap. Any exception is
                                // printed and the loop goes on.
                                switch (queue.getCommand()) {
                                    case SmartSwitchLib.ICE_COMMAND_SET_PROFILE_ID:
                                        mSwitchLib.setProfileId(queue.getIntData());
                                        break;

                                    case SmartSwitchLib.ICE_COMMAND_SET_USER_INFO:
                                        mSwitchLib.setUserInfo(queue.getUsername(), queue.getPassword(), queue.getIntData());
                                        break;

                                    // Create pairs with destroy, and start pairs with stop,
                                    // through the two flags. For example, a second CREATE before a
                                    // DESTROY is ignored.
                                    case SmartSwitchLib.ICE_COMMAND_CREATE_USER_SESSION:
                                        if (!mIsUserSessionCreated) {
                                            mSwitchLib.createUserSession(queue.isWifi(), queue.isMDNSEnabled());

                                            mIsUserSessionCreated = true;
                                        }
                                        break;

                                    case SmartSwitchLib.ICE_COMMAND_START_USER_SESSION:
                                        if (!mIsUserSessionStarted) {
                                            // Cached reports are cleared before the library
                                            // session starts, so views get data only from this
                                            // session's callbacks.
                                            resetCurrentProfileDeviceStatus();
                                            mSwitchLib.startUserSession(queue.getIntData(), queue.getByteArrayData());

                                            mIsUserSessionStarted = true;
                                       }
                                        break;

                                    case SmartSwitchLib.ICE_COMMAND_STOP_USER_SESSION:
                                        // Every pending callback and message on the service
                                        // handler is removed first, even when no session is
                                        // running. That includes a queued remote-control batch and
                                        // a scheduled SSE reconnect.
                                        mServiceCallback.removeCallbacksAndMessages(null);

                                        if (mIsUserSessionStarted) {
                                            mSwitchLib.stopUserSession();
                                            // The cache is emptied together with the session;
                                            // setCurrentProfileId or new device reports refill it.
                                            mCurrentDeviceList.clear();

                                            mIsUserSessionStarted = false;
                                        }
                                        break;

                                    case SmartSwitchLib.ICE_COMMAND_DESTROY_USER_SESSION:
                                        if (mIsUserSessionCreated) {
                                            mSwitchLib.destroyUserSession();

                                            mIsUserSessionCreated = false;
                                        }
                                        break;

                                    case SmartSwitchLib.ICE_COMMAND_SET_DEVICE_VERIFY_MODE:
                                        mSwitchLib.setIsVerify(queue.getIntData());
                                        break;

                                    case SmartSwitchLib.ICE_COMMAND_SEND_SWITCH_COMMAND:
                                        // switch control: bit (i + 16) marks switch i as set, bit i holds its state
                                        int[] mask = queue.getIntArrayData();
                                        // Example: mask {1, -1, 0} gives (1<<16)|1 for switch 0,
                                        // nothing for switch 1, and (1<<18)|0 for switch 2, so val
                                        // is 0x50001. Because + binds tighter than <<, 0x01 << i +
                                        // 16 means 1 << (i + 16). A null mask sends nothing.
                                        if (mask != null) {
                                            int val = 0;

                                            for (int i = 0; i < mask.length; i++) {
                                                if (mask[i] != -1) {
                                                    val |= (0x01 << i + 16) | (mask[i] << i);
                                                }
                                            }

                                            if (SmartSwitchApplication.LOG) Utils.printLog(4096, "SmartSwitch_service", "val: " + Integer.toBinaryString(val));

                                            mSwitchLib.sendSwitchCommand(queue.getHashedMac(), val);
                                        }
                                        break;

                                    case SmartSwitchLib.ICE_COMMAND_REMOVE_DEVICE:
                                        mSwitchLib.removeDevice(queue.getHashedMac());
                                        break;

                                    case SmartSwitchLib.ICE_COMMAND_GET_SCHEDULE_LIST:
                                        mSwitchLib.getScheduleList(queue.getHashedMac());
                                        break;

                                    case SmartSwitchLib.ICE_COMMAND_SEND_SCHEDULE:
                                        // The Queue's object payload is cast, unchecked, to the
                                        // list type this command expects.
                                        scheduleTimeList = (ArrayList<ScheduleTimeData>)queue.getObjectData();
                                        mSwitchLib.sendSchedule(queue.getHashedMac(), scheduleTimeList, queue.getIntData());
                                        break;

                                    case SmartSwitchLib.ICE_COMMAND_SEND_SENSOR_COMMAND_SET:
                                        sensorActionList = (ArrayList<SensorActionData>)queue.getObjectData();
                                        mSwitchLib.sendSensorAction(queue.getHashedMac(), sensorActionList);
                                        break;

                                    case SmartSwitchLib.ICE_COMMAND_GET_POWER_USAGE_DATA_COUNT:
                                        mSwitchLib.getPowerUsageDataCount(queue.getHashedMac());
                                        break;

                                    case SmartSwitchLib.ICE_COMMAND_GET_POWER_USAGE_DATA:
                                        mSwitchLib.getPowerUsageData(queue.getHashedMac(), queue.getIntData());
                                        break;

                                    case SmartSwitchLib.ICE_COMMAND_STOP_DEVICE_CONNECTION:
                                        mSwitchLib.stopDeviceConnection(queue.getHashedMac());
                                        break;

                                    case SmartSwitchLib.ICE_COMMAND_ENABLE_JNI_LOG:
                                        mSwitchLib.enableJNILog(queue.getIntData());
                                        break;

                                    case SmartSwitchLib.ICE_COMMAND_SET_DEVICE_WIFI_MODE:
                                        mSwitchLib.setIsWifi(queue.getIntData());
                                        break;

                                    case SmartSwitchLib.ICE_COMMAND_SEND_LOG_LEVEL:
                                        mSwitchLib.sendLogLevel(queue.getHashedMac(), queue.getIntData());
                                        break;

                                    case SmartSwitchLib.ICE_COMMAND_SEND_CURRENT_LIMIT:
                                        mSwitchLib.sendCurrentLimit(queue.getHashedMac(), queue.getIntData());
                                        break;

                                    case SmartSwitchLib.ICE_COMMAND_SEND_CLEAR_CRITICAL_EVENT_FLAG:
                                        mSwitchLib.sendCriticalEventClear(queue.getHashedMac(), queue.getIntData());
                                        break;

                                    case SmartSwitchLib.ICE_COMMAND_SEND_DEVICE_BUTTON_BRIGHTNESS_LEVEL:
                                        mSwitchLib.sendDeviceButtonBrightnessLevel(queue.getHashedMac(), queue.getIntData());
                                        break;

                                    case SmartSwitchLib.ICE_COMMAND_SET_OFFLINE_MODE:
                                        mSwitchLib.setOfflineMode(queue.getIntData());
                                        break;

                                    case SmartSwitchLib.ICE_COMMAND_UPDATE_NEW_FIRMWARE:
                                        mSwitchLib.updateDeviceFirmware(queue.getHashedMac());
                                        break;

                                    // ACTION_FCM intents queued by onStartCommand arrive here. The
                                    // instanceof check skips items that carry no Intent payload.
                                    case HANDLE_FCM_INTENT_COMMAND:
                                        if (queue.getObjectData() instanceof Intent) {
                                            handleFCMIntent((Intent) queue.getObjectData());
                                        }
                                        break;

                                    case SmartSwitchLib.ICE_COMMAND_SET_DEVICE_SETUP:
                                        mSwitchLib.sendSetDeviceSetupMode(queue.getHashedMac());
                                        break;

                                    case SmartSwitchLib.ICE_COMMAND_SET_FROM_SUCCESS_DEVICE_SETUP:
                                        mSwitchLib.setFromSuccessDeviceSetup(queue.getIntData());
                                        break;

                                    case SmartSwitchLib.ICE_COMMAND_CLOSE_SERVER_SOCKET:
                                        mSwitchLib.closeServerSocket();
                                        break;
                                }
                            }
                        } catch (Exception exp) {
                            exp.printStackTrace();
                        }
                    }

                    if (SmartSwitchApplication.LOG)
                        Utils.printLog(4096, "SmartSwitch_service",
                                 "Worker thread ending....");
                }
            });
        }
        mWorkerThread.start();
    }

    /**
     * Sets the stop flag and waits for the loop to notice it, which takes up to about 50 ms plus
     * the running command. It then drops any still-queued commands and clears the flag so
     * startWorkerThread can run again. It must not be called on the worker thread itself, where
     * join would wait on its own thread.
     */
    public void stopWorkerThread() {
        if (SmartSwitchApplication.LOG) Utils.printLog(4096, "SmartSwitch_service", "stopWorkerThread()");
        mStopWorkerThread = true;
        try {
            mWorkerThread.join();													//wait for thread end
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        mIceQueue.clear();
        mStopWorkerThread = false;
    }

    /**
     * May be called from any thread. The queue is unbounded, so put never waits for space. An
     * interrupt is printed and the command is not queued.
     */
    public void sendCommand(Queue queue) {
        try {
            mIceQueue.put(queue);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public boolean isWorkerThreadRunning() {
        return !mStopWorkerThread;
    }

    /**
     * onBind hands this binder to same-process clients. getService returns the running instance so
     * they can call its methods directly.
     */
    public class LocalBinder extends Binder {
        public SmartSwitchService getService() {

            return SmartSwitchService.this;
        }
    }

    /**
     * Also cancels every notification this app has posted, whichever way the state changes.
     */
    public void setApplicationForeground(boolean isForeground) {
        mIsForeground = isForeground;
        if (mNotiMgr != null)
            mNotiMgr.cancelAll();
    }

    public boolean isApplicationForeground() {
        return mIsForeground;
    }

    public void setCurrentFragmentName(String name) {
        mCurrentFragmentName = name;
    }

    public String getCurrentFragmentName() {
        return mCurrentFragmentName;
    }

    /**
     * Starts the foreground state with a launcher-style intent. FLAG_ACTIVITY_NEW_TASK is required
     * to start an activity from a non-activity context. Integer.MAX_VALUE is the same id as the
     * FCM foreground notification, so one replaces the other.
     */
    private void showForegroundNotification(String contentText) {
        if (SmartSwitchApplication.LOG) Utils.printLog(4096, "SmartSwitch_service", "showForegroundNotification()");
        // Create Pending Intents.
        Intent notificationIntent = new Intent(getApplicationContext(), MainActivity.class).setAction(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent contentPendingIntent = PendingIntent.getActivity(
                getApplicationContext(), 0, notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        Notification notificationCompat = new Notification.Builder(getApplicationContext())
                .setContentTitle(getString(R.string.app_name))
                .setContentText(contentText)
                .setSmallIcon(R.drawable.plug_on2)
                .setWhen(System.currentTimeMillis())
                .setContentIntent(contentPendingIntent)
                .build();

        startForeground(Integer.MAX_VALUE, notificationCompat);
    }

    /**
     * Opens the stream once per start, so a second call before stopEventSource returns at once. A
     * source left from an earlier start is closed before a new one is made with the given headers.
     * Every source shares one SSEHandler.
     */
    public synchronized void startEventSource(Map<String, String> headers) {
        if (mEventSourceStarted) return;

        if (mSSEHandler == null) {
            mSSEHandler = new SSEHandler();
        }

        mEventSourceExtraHeaders = headers;
        if (mEventSource == null) {
            // set event source
            mEventSource = OkSse.newServerSentEvent(
                    "https://events.vendor.example/event", mEventSourceExtraHeaders, mSSEHandler);
        } else {
            try {
                // release existing service
                mEventSource.close();
            } catch (Exception exp) {
                exp.printStackTrace();
            }
            // set event source
            mEventSource = OkSse.newServerSentEvent(
                    "https://events.vendor.example/event", mEventSourceExtraHeaders, mSSEHandler);
        }
        mEventSourceStarted = true;
    }

    /**
     * The listener is created here if needed, so the handler is in place before startEventSource
     * reuses the listener.
     */
    public void setMainActivityHandlerToEventSource(Handler handler) {
        if (mSSEHandler == null) {
            mSSEHandler = new SSEHandler();
        }

        mSSEHandler.setMainAcitivityHandler(handler);
    }

    /**
     * Uses the same lazy creation for the second handler, which receives codes 211 and 212 from
     * onMessage.
     */
    public void setTizenSAPHandlerToEventSource(Handler handler) {
        if (mSSEHandler == null) {
            mSSEHandler = new SSEHandler();
        }

        mSSEHandler.setTizenSAPHandler(handler);
    }

    /**
     * The flag is cleared before close so that onClosed, seeing it false, marks the stream closed
     * instead of scheduling a reconnect. The source object is kept, and startEventSource later
     * closes it again and makes a new one.
     */
    public synchronized void stopEventSource() {
        Log.d("SmartSwitch", "stopEventSource()");
        mEventSourceStarted = false;
        if (mEventSource != null) {
            mEventSource.close();
        }
    }

    public synchronized boolean isEventSourceStarted() {
        return mEventSourceStarted;
    }

    /**
     * If a handler was registered through registerSAPforGearCallback, this sends it
     * CLOSE_SAP_CONNECTION.
     */
    public void disconnectSAP() {
        if (mSwitchLib.getSAPforGearCallback() != null) {
            mSwitchLib.getSAPforGearCallback().obtainMessage(SamsungAccessoryProtocolService.CLOSE_SAP_CONNECTION).sendToTarget();
        }
    }

    /**
     * The handler is static and holds the service through a weak reference, so pending messages do
     * not keep a destroyed service alive. Messages that arrive after the service is collected are
     * dropped. It runs on the main looper and updates mCurrentDeviceList from library callbacks.
     */
    private static class CallbackHandler extends Handler {
        private final WeakReference<SmartSwitchService> mService;

        public CallbackHandler(SmartSwitchService service) {
            mService = new WeakReference<SmartSwitchService>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            SmartSwitchService service = mService.get();
            if (service != null) {
                switch(msg.what) {
                    case 2:
                        // remove all handler
                        service.mServiceCallback.removeCallbacksAndMessages(null);
                        break;
                    case 4:
                        // A DeviceReport updates the cached device and marks it connected, with
                        // its first power reading received. The device is marked master when its
                        // own hashed MAC equals the report's master MAC.
                        DeviceReport data = (DeviceReport)msg.obj;

                        if (data != null) {
                            DeviceData deviceData = service.mCurrentDeviceList.get(data.getHashedMac());
                            if (deviceData != null) {
                                deviceData.setInitialPowerReceived(true);
                                deviceData.setDeviceReport(data);
                                deviceData.setDisconnected(false);
                                if (data.getHashedMac().equals(data.getMasterHashedMac())) {
                                    deviceData.setMaster(true);
                                }
                            } else {
                                // from the DB
                                DeviceData device = service.mDbMgr.getDevice(service.mCurrentUserId, service.mCurrentProfileId, data.getHashedMac());
                                // A device that is not yet cached is loaded from the database for
                                // the current user and profile, and cached only if found. Reports
                                // for devices outside that profile are dropped.
                                if (device != null) {
                                    device.setInitialPowerReceived(true);
                                    device.setDeviceReport(data);
                                    device.setDisconnected(false);
                                    if (data.getHashedMac().equals(data.getMasterHashedMac())) {
                                        device.setMaster(true);
                                    }
                                    service.mCurrentDeviceList.put(data.getHashedMac(), device);
                                }
                            }
                        } else {
                            if (SmartSwitchApplication.LOG) Utils.printLog(4096, "SmartSwitch_service", "ICE_CALLBACK_STATUS_UPDATE_DEVICE_STATE - data is null");
                        }
                        break;
                    case 8:
                        // Marks a cached device disconnected and keeps its entry. Unknown MACs are
                        // ignored.
                        CallbackMessage message = (CallbackMessage)msg.obj;
                        if (message != null) {
                            DeviceData deviceData = service.mCurrentDeviceList.get(message.getHashedMac());
                            if (deviceData != null) {
                                deviceData.setDisconnected(true);
                            }
                        }
                        break;
                }
            }
        }
    }

    /**
     * Reads the Wi-Fi and mobile state on each connectivity broadcast and keeps mCurrentConnType
     * current. Example: moving from Wi-Fi to mobile with type 0 calls the library callback with 0,
     * the old type, sets the type to 1, and then sends 1 to the main activity.
     */
    private class NetworkChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {

            ConnectivityManager cm =
                    (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo activeNetInfo = cm.getActiveNetworkInfo();
            if (SmartSwitchApplication.LOG) Utils.printLog(4096, "SmartSwitch_service", "activeNetInfo: " + activeNetInfo);
            NetworkInfo wifiInfo = null;
            NetworkInfo mobileInfo = null;
            // Here the network enumeration starts at API 21, while the check in onCreate starts at
            // API 23.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Network[] networks = cm.getAllNetworks();
                for(Network network : networks) {
                    NetworkInfo networkInfo = cm.getNetworkInfo(network);
                    if (networkInfo != null) {
                        if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                            wifiInfo = networkInfo;
                        } else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                            mobileInfo = networkInfo;
                        }
                    }
                }

            } else {
                wifiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                mobileInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            }

            if (SmartSwitchApplication.LOG) {
                Utils.printLog(4096, "SmartSwitch_service", "ignore network change listener? " + mIgnoreNetworkChangeListener);
                Utils.printLog(4096, "SmartSwitch_service", "cur conn type: " + mCurrentConnType);
                Utils.printLog(4096, "SmartSwitch_service", "wifi: " + (wifiInfo != null && wifiInfo.isConnected()) + ", mobile: " + (mobileInfo != null && mobileInfo.isConnected()));
            }
            // The library is told only when the type changes, and it receives the previous type.
            // The main activity receives the new type on every broadcast.
            if (wifiInfo != null && wifiInfo.isConnected()) {
                if (mCurrentConnType != CONN_TYPE_WIFI) {
                    // connected to wifi
                    if (!mIgnoreNetworkChangeListener) mSwitchLib.callback(110, null, mCurrentConnType);
                }
                mCurrentConnType = CONN_TYPE_WIFI;

                mSwitchLib.mainActivityCallback(110, null, CONN_TYPE_WIFI);
                if (SmartSwitchApplication.LOG) Utils.printLog(4096, "SmartSwitch_service", "cur conn type wifi: " + mCurrentConnType);
            } else if (mobileInfo != null && mobileInfo.isConnected()) {
                if (mCurrentConnType != CONN_TYPE_MOBILE) {
                    // connected to data
                    if (!mIgnoreNetworkChangeListener) mSwitchLib.callback(110, null, mCurrentConnType);
                }
                mCurrentConnType = CONN_TYPE_MOBILE;

                mSwitchLib.mainActivityCallback(110, null, CONN_TYPE_MOBILE);
                if (SmartSwitchApplication.LOG) Utils.printLog(4096, "SmartSwitch_service", "cur conn type mobile: " + mCurrentConnType);
            } else if ((wifiInfo == null && mobileInfo == null) ||
                    (wifiInfo != null && !wifiInfo.isConnected() && mobileInfo == null) ||
                    (mobileInfo != null && !mobileInfo.isConnected() && wifiInfo == null) ||
                    (wifiInfo != null && mobileInfo != null && !wifiInfo.isConnected() && !mobileInfo.isConnected())) {
                // disconnected from network
                if (SmartSwitchApplication.LOG) Utils.printLog(4096, "SmartSwitch_service", "NO INTERNET CONNECTION!!!!!!!!!!!!!!!");
                // Together, the four conditions cover every case where neither network is
                // connected. mCurrentConnType is left as it was, so the library callback carries
                // the last connected type, and the main activity is not told.
                if (!mIgnoreNetworkChangeListener) mSwitchLib.callback(110, null, mCurrentConnType);
            }
        }
    }

    /**
     * Forwards stream events to up to two handlers set from outside. Each event is sent only to
     * the handlers that are set.
     */
    private class SSEHandler implements ServerSentEvent.Listener {
        private Handler mMainActivityHandler;
        private Handler mTizenSAPHandler;
        private boolean mIsSSEOpen = false;

        public SSEHandler() {}

        public void setMainAcitivityHandler(Handler handler) {
            mMainActivityHandler = handler;
        }

        public void setTizenSAPHandler(Handler handler) {
            mTizenSAPHandler = handler;
        }

        /**
         * When the stream opens, the main activity is asked to query user info, with false as the
         * online flag.
         */
        @Override
        public void onOpen(ServerSentEvent sse, Response response) {
            Log.d("SmartSwitch", "SSE Open");
            mIsSSEOpen = true;

            if (mMainActivityHandler != null) {
                mMainActivityHandler.obtainMessage(MainActivity.QUEYR_USER_INFO, false).sendToTarget();
            }
        }

        @Override
        public void onMessage(ServerSentEvent sse, String id, String eventType, String message) {
            // parse user online
            JSONObject jsonObject = null;
            // A message that is not JSON, or that lacks a boolean isUserOnline, leaves the flag
            // false. Events are told apart by eventType, not by the payload.
            boolean isUserOnline = false;
            try {
                jsonObject = new JSONObject(message);
            } catch (Exception e) {}

            if (jsonObject != null && jsonObject.has("isUserOnline")) {
                try {
                    isUserOnline = jsonObject.getBoolean("isUserOnline");
                } catch (Exception e) {}
            }

            // Both handlers receive the online flag: the main activity under QUEYR_USER_INFO and
            // the other handler under code 211.
            if (eventType.equals("UPDATE_DEVICE")) {
                if (mMainActivityHandler != null) {
                    // notify main activity of the device update
                    mMainActivityHandler.obtainMessage(MainActivity.QUEYR_USER_INFO, isUserOnline).sendToTarget();
                }
                if (mTizenSAPHandler != null) {
                    mTizenSAPHandler.obtainMessage(211, isUserOnline).sendToTarget();
                }
            } else if (eventType.equals("PASSWORD_CHANGED")) {
                if (mMainActivityHandler != null) {
                    // call main activity password changed
                    mMainActivityHandler.obtainMessage(MainActivity.USER_PASSWORD_CHANGED).sendToTarget();
                }
                if (mTizenSAPHandler != null) {
                    mTizenSAPHandler.obtainMessage(212).sendToTarget();
                }
                // After a password change the stream is stopped. Since the flag is cleared first,
                // the close does not trigger a reconnect.
                stopEventSource();
            }
        }

        /**
         * While a started source exists, a close is followed by a reconnect with the same client 5
         * s later on the service handler, and STOP_USER_SESSION removes that pending reconnect.
         * After stopEventSource, both flags are cleared instead.
         */
        @Override
        public void onClosed(ServerSentEvent sse) {
            if (mEventSource != null && mEventSourceStarted) {
                if (mServiceCallback != null) {
                    mServiceCallback.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ((RealServerSentEvent)mEventSource).connect(((RealServerSentEvent) mEventSource).getClient());
                        }
                    }, 5000);
                } else {
                    ((RealServerSentEvent)mEventSource).connect(((RealServerSentEvent)mEventSource).getClient());
                }
            } else {
                mIsSSEOpen = false;
                mEventSourceStarted = false;
            }
        }

        /**
         * Retries reuse the original request unchanged, so the same headers are sent.
         */
        @Override
        public Request onPreRetry(ServerSentEvent sse, Request originalRequest) {
            return originalRequest;
        }

        /**
         * Returning false here declines a retry after an error; returning true from onRetryTime
         * accepts the retry delay sent by the server.
         */
        @Override
        public boolean onRetryError(ServerSentEvent sse, Throwable throwable, Response response) {
            return false;
        }

        @Override
        public boolean onRetryTime(ServerSentEvent sse, long milliseconds) {
            return true;
        }

        @Override
        public void onComment(ServerSentEvent sse, String comment) {

        }
    }
}
