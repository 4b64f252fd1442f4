package com.zalvavel.smartswitch.main;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvavel.smartswitch.R;
import com.zalvavel.smartswitch.adapters.NavigateAdapter;
import com.zalvavel.smartswitch.data.DeviceData;
import com.zalvavel.smartswitch.data.ProfileData;
import com.zalvavel.smartswitch.data.UserData;
import com.zalvavel.smartswitch.services.SmartSwitchServiceUtils;
import com.zalvavel.smartswitch.utils.API;
import com.zalvavel.smartswitch.utils.DbMgr;
import com.zalvavel.smartswitch.utils.Utils;
import com.zalvavel.smartswitch.views.CustomDrawerLayout;
import java.util.ArrayList;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity
        implements ServiceConnection {
    // Add device button
    private View mAddDeviceBtn;

    // Context of this Activity Context
    private Context mContext;

    // Service connection
    private SmartSwitchServiceUtils mServiceUtil;

    // DB for this application
    private DbMgr mDbMgr;

    // Current status
    private boolean mUseOfflineMode = false;

    // Current logined user information
    private UserData mCurrentUser;

    // Current displaying fragment
    private Fragment mCurrentFragment;

    // Status for dialogs
    private boolean mIsDialogVisible = false;

    // To show no server to connect error dialog
    private boolean mShowServerNotReachableError = false;

    // To show no internet connection for offline mode
    private boolean mShowNoInternetConnectionErrorForOfflineMode = false;

    // Left navigation drawer layout
    private CustomDrawerLayout mDrawerLayout;

    // Left navigation drawer layout interface
    private View mDrawerView;

    // Profile name text
    private TextView mProfileNameText;

    // Left navigation list for profiles
    private ListView mNavList;

    // Navigation adapter for profile list
    private NavigateAdapter mNavAdapter;
    private CallbackHandler mHandler = new CallbackHandler(this);

    // Current profile id
    private int mCurrentProfileId;

    // Current profile data
    private ProfileData mCurrentProfile;

    // Default profile id
    private int mDefaultProfileId;

    // To show delete profile dialog
    public void showDeleteProfileDialog(final int profileId, String profileName) {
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
                            int prevCurrentProfileId = mCurrentProfileId;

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

                                        if(removePowerDataCheckbox.isChecked())
                                            mDbMgr.deleteAllDevicePower(mCurrentUser.getId(), deviceData.getId());
                                    }

                                    mDbMgr.deleteProfileDevices(mCurrentUser.getId(), profile.getUuid());

                                    // After now, check for left profile list
                                    ArrayList<ProfileData> profileList = mDbMgr.getProfileList(mCurrentUser.getId());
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

                                    mNavAdapter = new NavigateAdapter(mContext, R.layout.nav_list_item, profileList, mCurrentProfileId);
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            mNavList.setAdapter(mNavAdapter);
                                            for (int i = 0; i < mNavAdapter.getCount(); i++) {
                                                ProfileData data = (ProfileData) mNavAdapter.getItem(i);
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
        Utils.startTimer(currentTime);

        // Message 202 is handled by the callback handler
        if(mHandler != null && mCurrentFragment instanceof IntroFragment)
            mHandler.obtainMessage(202).sendToTarget();
    }

    // To start server side event
    public void startServerSideEvent() {
        if(mCurrentUser != null && mServiceUtil != null) {
            addSSEExtraHeader("X-HEADER-PLATFORM", "Android");
            addSSEExtraHeader("X-HEADER-USER", mCurrentUser.getUsername() + ":" + mCurrentUser.getPassword());

            mServiceUtil.startEventSource(getSSEExtraHeader());
            mServiceUtil.setMainAcitivyHandlerToEventSource(getHandler());
        }
    }

    // To stop server side event
    public void stopServerSideEvent() {
        if(mServiceUtil != null) {
            mServiceUtil.stopEventSource();
            mServiceUtil.setMainAcitivyHandlerToEventSource(null);
        }
    }
}
