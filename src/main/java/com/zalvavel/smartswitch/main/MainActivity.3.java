package com.zalvavel.smartswitch.main;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvavel.smartswitch.R;
import com.zalvavel.smartswitch.data.ProfileData;
import com.zalvavel.smartswitch.data.UserData;
import com.zalvavel.smartswitch.services.SmartSwitchServiceUtils;
import com.zalvavel.smartswitch.utils.API;
import com.zalvavel.smartswitch.utils.DbMgr;
import com.zalvavel.smartswitch.utils.Utils;
import com.zalvavel.smartswitch.views.CustomDrawerLayout;
import org.json.JSONObject;

/**
 * Main screen that owns sign-out, e-mail verification and profile dialogs; network work runs on
 * plain threads and every UI change is posted back with runOnUiThread.
 */
public class MainActivity extends AppCompatActivity implements  ServiceConnection {
    private ConnectivityManager mConnectivityManager;
    private Fragment mCurrentFragment;
    private UserData mCurrentUser;
    private CustomDrawerLayout mDrawerLayout;
    private ProgressDialog mProgressDialog;
    private SmartSwitchServiceUtils mServiceUtil;
    private ListView mNavList;
    private int mCurrentProfileId;
    private ProfileData mCurrentProfile;
    private DbMgr mDbMgr;
    private int mDefaultProfileId;
    private View mDrawerView;
    private boolean mIsFinish = false;
    private boolean mIsDialogVisible = false;
    private boolean mIsErrorDialogVisible = false;
    private boolean mIsNoNetworkConnectedDialogVisible = false;
    private AlertDialog mNoNetworkErrorDialog;

    private boolean isSignOut = false;

    private CallbackHandler mHandler = new CallbackHandler(this);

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
        // OK stays disabled until the consent box is ticked, and ticking it also ticks "do not
        // show again"; unticking clears both, so the two boxes always match after a user change.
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

        // The stored preference only sets the initial state of "do not show again"; it runs after
        // the listener is attached but changes only disableAgree, so OK stays disabled.
        if (pref.getBoolean("do_not_show_sign_up_message_dialog", false)) {
            disableAgree.setChecked(true);
        } else {
            disableAgree.setChecked(false);
        }

        cancel.setText(getString(R.string.cancel));
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                successAlertDialog.dismiss();
                // Cancel on the sign-up variant leaves the intro flow: a signed-in user (id above
                // zero) is signed out without finishing the activity, otherwise the sign-up screen
                // opens.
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
                // The flag is always written, so an unticked box clears a previously stored true.
                if (disableAgree.isChecked()) {
                    editor.putBoolean("do_not_show_sign_up_message_dialog", true);
                } else {
                    editor.putBoolean("do_not_show_sign_up_message_dialog", false);
                }
                editor.apply();

                handleIntroActivity();
            }
        });

        // The dialog may be built off the UI thread, so showing it is posted to the UI thread and
        // skipped once the activity is finishing.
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
     * Runs on the worker thread started by signout, so the progress dialog is hidden through
     * runOnUiThread. With no service util it only shows a server error, and the user state is left
     * unchanged.
     */
    public void signoutUser(boolean sendMessage, boolean userRequested) {
        if (mServiceUtil == null) {
            showServerErrorDialog(true, false, null);
        } else {
            if (mServiceUtil.isGearConnected()) {
                mServiceUtil.closeGearConection();
            }

            // The user session and the event source are stopped only on an explicit sign-out;
            // other callers keep them running and only drop the current ids.
            if (userRequested && mServiceUtil.isUserSessionStarted()) {
                mServiceUtil.stopProcess();
            }

            if (userRequested && mServiceUtil.isEventSourceStarted()) {
                mServiceUtil.stopEventSource();
            }

            // Minus one marks "no user" and "no profile" for the service and for
            // mCurrentProfileId.
            mServiceUtil.setCurrnetUserId(-1);
            mServiceUtil.setCurrentProfileId(-1);

            // The stored password is cleared before mCurrentUser is nulled, because this is the
            // last line that can read the user id.
            mDbMgr.updatePassword(mCurrentUser.getId(), "");
            mCurrentProfileId = -1;
            mCurrentProfile = null;
            mCurrentUser = null;
            isSignOut = true;

            // Message 201 tells the handler that sign-out has completed; it is sent only when the
            // caller asks for it.
            if (sendMessage) {
                // Notify the handler that sign-out has completed
                mHandler.obtainMessage(201).sendToTarget();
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
     * Shows the progress dialog, then does the server call and the local sign-out on a background
     * thread. Local sign-out runs even if the server call throws, so a network failure never
     * leaves the user signed in on the device.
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
                    // Reads the user again from the database because the server call needs the
                    // stored password, which signoutUser clears a few lines later.
                    UserData user = mDbMgr.getUser(mCurrentUser.getId());
                    // The process is bound to the default network before the request is sent.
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
                    // The finish flag is set before the session is destroyed and the activity
                    // finishes, so dialogs posted later see mIsFinish and are not shown.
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
     * Asks the server to send the change-password verification mail and picks a dialog from the
     * JSON reply: result 1 means sent; otherwise an optional "reason" and "last_sent_time" are
     * read.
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
                            // These defaults hold when the reply omits the fields or sends them as
                            // null: minus one for no reason, zero for no time.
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
                                // The value is copied to a final local so the Runnable below can
                                // capture it.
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
                        // A null reply counts as a server error. An exception skips every branch,
                        // and the progress dialog stays up.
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
     * Shared dialog for the three verification flows. type picks the resend action: 1 is change
     * password, 2 is change e-mail, 3 is reset password. username, url and nickname are used only
     * by type 3, and email only by type 2.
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

        // The left button is relabelled as resend, and the dialog is dismissed before the new
        // request shows its own progress dialog.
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

        if (ok.getVisibility() != View.VISIBLE) {
            ok.setVisibility(View.VISIBLE);
        }
        ok.setText(getString(R.string.ok));
        ok.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                serverErrorDialog.dismiss();
                mIsDialogVisible = false;
                // OK either signs out and finishes, or finishes without signing out after stopping
                // and destroying the user session.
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
                    // mIsDialogVisible lets only one of these shared dialogs show at a time; a
                    // second request while one is up is dropped, not queued.
                    if (!mIsDialogVisible) {
                        serverErrorDialog.show();
                        mIsDialogVisible = true;
                    }
                }
            }
        });
    }

    /**
     * index is the nav list position of the chosen profile. The button labels are swapped here:
     * btn1 confirms and btn2 cancels.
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
                // The old default is read before the local flags change, so the server can be told
                // to unset it.
                final ProfileData defaultProfile = mDbMgr.getDefaultProfile(mCurrentUser.getId());
                // Choosing the current default only closes the drawer. Otherwise the old default
                // is cleared and the new one set locally, then that row is selected through a
                // simulated item click.
                if (profileData.getId() != mDefaultProfileId) {
                    mDbMgr.setDefaultProfile(mCurrentUser.getId(), mDefaultProfileId, false);
                    mDbMgr.setDefaultProfile(mCurrentUser.getId(), profileData.getId(), true);
                    mDefaultProfileId = profileData.getId();
                    mNavList.performItemClick(
                            mNavList.getAdapter().getView(index, null, null),
                            index,
                            mNavList.getAdapter().getItemId(index));

                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            String username = mServiceUtil.hashString(mCurrentUser.getUsername());
                            // The server is updated off the UI thread: the old default is unset
                            // first (when one exists), then the new one is set, mirroring the
                            // local order.
                            if (defaultProfile != null) {
                                API.setDefaultProfile(mServiceUtil.getServerUrl(mCurrentUser.getRegion()),username,mCurrentUser.getPassword(),
                                        defaultProfile.getUuid(),defaultProfile.getName(), false);
                            }

                            API.setDefaultProfile(mServiceUtil.getServerUrl(mCurrentUser.getRegion()),username,mCurrentUser.getPassword(),
                                    profileData.getUuid(),profileData.getName(), true);
                        }
                    }).start();
                } else {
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
     * Single OK-button notice; profileName is not used in the message.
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

    public void showNoNetworkConnectedDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this).setCancelable(false);
        // Only one no-network dialog at a time: it is kept in a field, and a new call returns
        // while it is showing.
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
                // The field is nulled so a later call builds a fresh dialog; OK then ends the
                // session and finishes the activity.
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
        // Shown only when no other error dialog is up and the activity is not finishing. Showing
        // it also stops a running user session.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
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
     * Unlike the no-network dialog this one is not kept in a field, so repeats are held back only
     * by mIsErrorDialogVisible and mIsFinish.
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
                // mIsFinish is set directly and through setFinish, so no later error dialog is
                // shown. stopProcess(true) runs, and the activity finishes here only on the usage
                // graph screen.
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
                    // On show, the device list is marked all disconnected and the process is
                    // stopped with false; OK later calls it with true.
                    if (mCurrentFragment instanceof DeviceListFragment) {
                        ((DeviceListFragment)mCurrentFragment).setAllDeviceDisconnected();
                    }

                    stopProcess(false);
                }
            }
        });
    }

}
