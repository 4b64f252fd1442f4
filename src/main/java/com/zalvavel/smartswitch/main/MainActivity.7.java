package com.zalvavel.smartswitch.main;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zalvavel.smartswitch.R;
import com.zalvavel.smartswitch.application.SmartSwitchApplication;
import com.zalvavel.smartswitch.data.ProfileData;
import com.zalvavel.smartswitch.data.UserData;
import com.zalvavel.smartswitch.services.SmartSwitchServiceUtils;
import com.zalvavel.smartswitch.utils.API;
import com.zalvavel.smartswitch.utils.DbMgr;
import com.zalvavel.smartswitch.utils.OTAVersionChecker;
import com.zalvavel.smartswitch.utils.Utils;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import org.json.JSONObject;

/**
 * Hosts the main screen. Dialogs, network calls and the bound service's callbacks all meet here.
 * The dialog flags below keep at most one general dialog and one error dialog on screen at a time.
 */
public class MainActivity extends AppCompatActivity implements ServiceConnection {

    private SmartSwitchServiceUtils mServiceUtil;
    private DbMgr mDbMgr;
    private UserData mCurrentUser;

    private int mCurrentProfileId;
    private ProfileData mCurrentProfile;
    private Toolbar mToolbar;
    private Fragment mCurrentFragment;
    private TextView mProfileNameText;

    /**
     * Set just before the activity is finished from an error dialog, so other code can tell a
     * deliberate exit apart.
     */
    private boolean mIsFinish = false;
    private boolean mUseOfflineMode = false;
    /**
     * Guards the verification-limit dialog only. Error dialogs use mIsErrorDialogVisible, so one
     * of each kind can be shown together.
     */
    private boolean mIsDialogVisible = false;
    /**
     * True from the moment an error dialog is shown until its OK button is pressed. While it is
     * true, every later error dialog is dropped, not queued.
     */
    private boolean mIsErrorDialogVisible = false;
    private boolean mIsFromSuccessDeviceSetup = false;
    private boolean mShowServerNotReachableError = false;
    private boolean mShowNoInternetConnectionErrorForOfflineMode = false;
    private boolean mShowProcessDialogForReconnect = true;
    private boolean mReloadDeviceListFragment = false;
    private int mLastDeviceViewScrollPosition;

    private ProgressDialog mProgressDialog;

    private ConnectivityManager mConnectivityManager;

    private String mCurrentFragmentName;

    private View mAddDeviceBtn;
    /**
     * The handler is created with the activity, so onServiceConnected can register it with the
     * service without a null check.
     */
    private CallbackHandler mHandler = new CallbackHandler(this);



    /**
     * Shown when the server rejects the stored credentials. The only way out is OK, which signs
     * the user out and cancels the timer.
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
        // The shared error layout carries two buttons. Each dialog keeps only btn2, so one OK
        // action is the only way to dismiss it, since it is also not cancelable.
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
        // The dialog is built on the calling thread but shown on the UI thread. The visibility
        // flag is checked there so two quick calls cannot both show a dialog.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // If an error dialog is already up, this one is discarded. The sign-out in its
                // listener then runs only if that earlier dialog leads to it.
                if (!isFinishing() && !mIsErrorDialogVisible) {
                    dialog.show();
                    mIsErrorDialogVisible = true;
                }
            }
        });
    }

    /**
     * Sends a verification mail for a new email address. The network call runs on a worker thread,
     * and every result path hides the progress dialog on the UI thread before showing the outcome.
     */
    public void requestChangeEmailVerification(final String email) {
        mProgressDialog.setMessage(getString(R.string.send_account_verification_email));
        // The spinner is shown only once even if this is called again while a request is pending.
        if (!isFinishing() && !mProgressDialog.isShowing()) {
            mProgressDialog.show();
        }

        new Thread(new Runnable() {
            public void run() {
                try {
                    // Binds the process to the default network first, so the request does not go
                    // out over a device's local Wi-Fi that has no internet.
                    Utils.setProcessToDefaultNetwork(mConnectivityManager);
                    // The user is reloaded from the database, not taken from mCurrentUser, so the
                    // latest stored password is sent.
                    UserData user = mDbMgr.getUser(mCurrentUser.getId());
                    String hashedUsername = mServiceUtil.hashString(user.getUsername());
                    JSONObject jsonObject = API.requestChangeEmailVerificationMail(
                            mServiceUtil.getServerUrl(user.getRegion()),
                            hashedUsername,
                            user.getPassword(),
                            Utils.generateUniqueIdFromUUID(MainActivity.this, getWifiManager(), null),
                            email, user.getUsername());
                    // A null response means the server could not be reached. Any non-1 result with
                    // a reason other than 10 gets the same generic server error.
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
                            // 0 is used when the server omits last_sent_time. The limit dialog
                            // then shows the time 300 seconds after the epoch.
                            int lastSentTime = 0;
                            // Both has() and isNull() are checked because a JSON null would make
                            // getInt throw. That would end the thread in the catch block with the
                            // spinner still showing.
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
                }
            }
        }).start();
    }

    /**
     * Same flow as the change-email request, but for a password reset. The email shown comes from
     * the server's reply, not from the caller.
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
                            // Stays empty when the reply carries no email. The message then
                            // formats with an empty address.
                            String email = "";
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
                                    // The last argument tells the verification dialog which
                                    // request to repeat: 2 for a changed email, 3 for a password
                                    // reset. The username, url and nickname are passed so the
                                    // dialog can resend.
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
                }
            }
        }).start();
    }

    /**
     * lastSentTime is in seconds since the epoch, as the server sends it.
     */
    public void showVerificationEmailSentLimitReachedDialog(long lastSentTime) {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this).setCancelable(false);
        final String title = getString(R.string.error);

        // next send is allowed 300 seconds after the last one
        Date date = new Date((lastSentTime + 300L) * 1000L);
        // For example, lastSentTime 1,000 gives (1,000 + 300) × 1,000 = 1,300,000 ms. The
        // arithmetic is done in long, so large second values do not overflow.
        SimpleDateFormat sdf = new SimpleDateFormat("h:mm a");
        // The localized form of "h:mm a" is rebuilt with the default locale, so the am/pm marker
        // follows the device language.
        String pattern = sdf.toLocalizedPattern();
        SimpleDateFormat formatter = new SimpleDateFormat(pattern, Locale.getDefault());
        // The time is shown in the current profile's time zone when one is set, otherwise in the
        // device's zone.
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
     * With tryOfflineMode, OK switches to offline mode only while Wi-Fi is connected. Without
     * Wi-Fi there is no local path, so OK closes the app instead.
     */
    private void showServerErrorDialog(boolean shouldFinish, boolean tryOfflineMode, final UserData user) {

        // Copied into a final local so the click listener can read it.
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
                // Offline mode assumes mCurrentFragment is an IntroFragment. Device add and
                // reorder are turned off because they need the server.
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
                    // The timer is started with the current time in seconds.
                    Utils.startTimer(System.currentTimeMillis() / 1000);
                } else if (shouldFinish || tempFinishApp) {
                    setFinish(true);
                    if (mServiceUtil != null) {
                        // The session is stopped before it is destroyed, and each step only runs
                        // if that state was reached.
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
     * showSigninPage takes precedence over shouldExit, which takes precedence over loginWhenOK.
     * Only the first true flag acts.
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
                        // Unlike the server-error exit, this also stops the event source before
                        // tearing down the session.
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
                // The dialog is dismissed after the chosen action runs, so a new error dialog
                // raised by that action is dropped while this flag is still true.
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
     * Runs once the service is bound and a network is available. It marks the app as foreground
     * and syncs the current user and profile into the service before routing by fragment.
     */
    private void processApplicationLaunch() {
        mServiceUtil.setApplicationForeground(true);
        mServiceUtil.ignoreNetworkChangeListener(false);
        if (mCurrentUser != null) {
            OTAVersionChecker.getInstance().syncOTAServer(mServiceUtil.getServerUrl(mCurrentUser.getRegion()));
        }
        // -1 tells the service that no user is signed in.
        mServiceUtil.setCurrnetUserId(mCurrentUser == null ? -1 : mCurrentUser.getId());
        if (mCurrentUser != null) {
            ProfileData profile = mDbMgr.getProfile(mCurrentUser.getId(), mCurrentProfileId);
            // If the stored profile is missing, mCurrentProfile keeps its previous value and the
            // toolbar name is not updated.
            if (profile != null) {
                mServiceUtil.setCurrentProfileId(profile.getUuid());
                mCurrentProfile = profile;
                // The profile name is set through runOnUiThread because this method may be reached
                // off the UI thread.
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
        // Only the intro screen gets further launch handling. A device list shown here is just
        // logged.
        if (mCurrentFragment instanceof IntroFragment) {
            if (SmartSwitchApplication.LOG) Utils.printLog(4096, "SmartSwitch", "fragment is intro");
            handleIntroActivity();
        } else {
            if ((mCurrentFragment instanceof DeviceListFragment)) {
                if (SmartSwitchApplication.LOG) Utils.printLog(4096, "SmartSwitch", "fragment is device");
            }
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        if (SmartSwitchApplication.LOG) Utils.printLog(4096, "SmartSwitch", "service connected: " + service + ", userId: " + (mCurrentUser == null ? -1 : mCurrentUser.getId()));
        // The callback is registered before the network check, so service messages reach this
        // activity even while the no-network dialog is up.
        mServiceUtil.registerMainActivityCallback(mHandler);
        if (mCurrentFragment != null) {
            mServiceUtil.setCurrentFragmentName(mCurrentFragmentName);
        }
        // Without any network, no session is created and launch handling stops until it is
        // retried.
        if (!Utils.isNetworkAvailable(mConnectivityManager)) {
            showNoNetworkConnectedDialog();
            return;
        }
        // An existing session is reused, so rebinding does not create a second one.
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
     * Returns an indeterminate spinner that the user cannot dismiss.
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
     * Max starts at 0. The caller sets the real total before showing progress.
     */
    public ProgressDialog getDownloadProgressDialog(Context context) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setMax(0);
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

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
     * Holds the activity weakly, so a message still queued after the activity is gone does not
     * keep it in memory.
     */
    private class CallbackHandler extends Handler {
        private final WeakReference<MainActivity> mActivity;
        public CallbackHandler(MainActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

    }

}
