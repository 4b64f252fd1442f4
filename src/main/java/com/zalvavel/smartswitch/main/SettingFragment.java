/*
 * Builds the settings screen from an XML preference resource and fills in the current user's name
 * and email. It enables or removes entries depending on offline mode and on a bit in
 * SmartSwitchApplication.LOG_VALUE. Checkbox changes are saved to the "SmartSwitch" shared
 * preferences and forwarded to MainActivity and the service helper. The fragment must be hosted by
 * MainActivity, and setCurrentUserId should run before onCreate, because the user lookup reads the
 * id there. Service errors arrive as Messages on CallbackHandler; code 105 leads to a single error
 * dialog guarded by mErrorDialogVisible.
 */
package com.zalvavel.smartswitch.main;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zalvavel.smartswitch.R;
import com.zalvavel.smartswitch.application.SmartSwitchApplication;
import com.zalvavel.smartswitch.data.CallbackMessage;
import com.zalvavel.smartswitch.data.UserData;
import com.zalvavel.smartswitch.services.SmartSwitchServiceUtils;
import com.zalvavel.smartswitch.utils.DbMgr;
import com.zalvavel.smartswitch.utils.TypefaceSpan;
import com.zalvavel.smartswitch.utils.Utils;
import com.zalvavel.smartswitch.views.ChangeEmailDialogPreference;
import com.zalvavel.smartswitch.views.ChangePasswordDialogPreference;
import com.zalvavel.smartswitch.views.SignoutDialogPreference;

import java.lang.ref.WeakReference;

public class SettingFragment extends PreferenceFragment {

    public static final int SEND_PASSWORD_CHANGE_VERIFICATION = 1;
    public static final int SEND_EMAIL_CHANGE_VERIFICATION = 2;
    public static final int SEND_RESET_PASSWORD_VERIFICATION = 3;

    /**
     * Shared by both dialog methods: it is set true when a dialog is shown and cleared only by
     * that dialog's OK button, so while one is on screen any further dialog is built but not
     * shown.
     */
    private boolean mErrorDialogVisible = false;

    private CallbackHandler mCallbackHandler;
    private SharedPreferences mPref;
    private SmartSwitchServiceUtils mServiceUtils;
    private DbMgr mDbMgr;

    private int mCurrentUserId;

    public SettingFragment() {
        // Created in the constructor so it already exists when onCreate registers it; a
        // no-argument Handler binds to the constructing thread's Looper, so handleMessage runs on
        // that thread.
        mCallbackHandler = new CallbackHandler(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.setting);

        // Requires the host to be MainActivity; if the helper is null, no callbacks are registered
        // and every later service call is skipped by its null check.
        mServiceUtils = ((MainActivity) getActivity()).getServiceUtil();
        if (mServiceUtils != null) {
            mServiceUtils.registerCallback(mCallbackHandler);
        }

        mDbMgr = DbMgr.getInstance(getActivity());
        mPref = getActivity().getSharedPreferences("SmartSwitch", Context.MODE_PRIVATE);

        // Used without a null check when the gear category is removed at the end of onCreate.
        PreferenceScreen ps = (PreferenceScreen) findPreference("preference_screen");

        SignoutDialogPreference signoutDialogPreference = (SignoutDialogPreference) findPreference("signout_preference");
        ChangePasswordDialogPreference changePasswordDialogPreference = (ChangePasswordDialogPreference) findPreference("change_passward_preference");
        ChangeEmailDialogPreference changeEmailDialogPreference = (ChangeEmailDialogPreference) findPreference("change_email_preference");
        CheckBoxPreference drawerHandlePreference = (CheckBoxPreference) findPreference("drawer_handle_preference");

        Preference appVersionPreference = findPreference("version_category");
        PreferenceCategory applicationSettingsCategory = (PreferenceCategory) findPreference("application_settings_category");
        CheckBoxPreference mdnsPreference = (CheckBoxPreference) findPreference("mdns_preference");
        CheckBoxPreference syncPreference = (CheckBoxPreference) findPreference("real_time_update_preference");

        PreferenceCategory gearSettingsCategory = (PreferenceCategory) findPreference("gear_settings_category");
        CheckBoxPreference gearApplicationOnTopPreference = (CheckBoxPreference) findPreference("tizen_gear_application_on_top_preference");
        CheckBoxPreference gearScreenOnTopAfterSleepPreference = (CheckBoxPreference) findPreference("tizen_gear_screen_on_top_after_sleep");

        if (appVersionPreference != null) {
            final String title = Utils.getSoftwareVersion(getActivity());
            appVersionPreference.setTitle(String.format(this.getString(R.string.version), title));
        }

        if (drawerHandlePreference != null) {
            // Defaults to shown (true) when the key has never been written.
            drawerHandlePreference.setChecked(mPref.getBoolean("drawer_handle_visibility", true));
            drawerHandlePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    SharedPreferences.Editor editor = mPref.edit();

                    // The checkbox passes a Boolean, so toString gives "true" or "false";
                    // returning true lets the checkbox keep the new state.
                    if (newValue.toString().equals("true")) {
                        editor.putBoolean("drawer_handle_visibility", true);
                        ((MainActivity) getActivity()).shouldShowDrawerHandle(true);
                    } else {
                        editor.putBoolean("drawer_handle_visibility", false);
                        ((MainActivity) getActivity()).shouldShowDrawerHandle(false);
                    }

                    editor.apply();
                    return true;
                }
            });
        }

        // Uses mCurrentUserId as it is at this moment; if setCurrentUserId was not called first,
        // the id is 0. A null result leaves the signout and email summaries as defined in the XML.
        UserData userData = mDbMgr.getUser(mCurrentUserId);
        if (signoutDialogPreference != null && userData != null) {
            signoutDialogPreference.setSummary(userData.getUsername());
        }

        if (changePasswordDialogPreference != null) {
            // The summary only reflects whether the activity allows password changes; whether the
            // entry can be tapped is decided separately below.
            if (((MainActivity) getActivity()).isChangePasswordAllowed()) {
                changePasswordDialogPreference.setSummary(getString(R.string.change_password_summary_1));
            } else {
                changePasswordDialogPreference.setSummary(getString(R.string.change_password_summary_2));
            }

            // Disabled if either the activity or the service reports offline mode; a null helper
            // counts as online.
            if (((MainActivity) getActivity()).isOfflineMode() || (mServiceUtils != null && mServiceUtils.isOfflineMode())) {
                changePasswordDialogPreference.setEnabled(false);
            } else {
                changePasswordDialogPreference.setEnabled(true);
            }
        }

        if (changeEmailDialogPreference != null && userData != null) {
            changeEmailDialogPreference.setSummary(userData.getEmailAddress());

            // Enablement is only updated when user data exists, so with no user the email entry
            // keeps its XML state.
            if (((MainActivity) getActivity()).isOfflineMode() || (mServiceUtils != null && mServiceUtils.isOfflineMode())) {
                changeEmailDialogPreference.setEnabled(false);
            } else {
                changeEmailDialogPreference.setEnabled(true);
            }
        }

        // The mDNS option is only kept when bit 0x2000 of LOG_VALUE is set
        if ((SmartSwitchApplication.LOG_VALUE & 0x2000) >= 1 && mdnsPreference != null) {
            // Reached when the mask is non-zero: for example, LOG_VALUE 0x2001 & 0x2000 gives
            // 0x2000, so the option is kept, while 0x1FFF & 0x2000 gives 0 and takes the else
            // branch.
            mdnsPreference.setChecked(mPref.getBoolean("mdns_mode", true));
            mdnsPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    SharedPreferences.Editor editor = mPref.edit();

                    // Each toggle updates the stored flag, the service (if bound) and the
                    // activity, so all three agree on the mDNS state.
                    if (newValue.toString().equals("true")) {
                        editor.putBoolean("mdns_mode", true);
                        if (mServiceUtils != null) {
                            mServiceUtils.activateMDNS(true);
                        }
                        ((MainActivity) getActivity()).activateMDNS(true);
                    } else {
                        editor.putBoolean("mdns_mode", false);
                        if (mServiceUtils != null) {
                            mServiceUtils.activateMDNS(false);
                        }
                        ((MainActivity) getActivity()).activateMDNS(false);
                    }

                    editor.apply();
                    return true;
                }
            });

            if(syncPreference != null) {
                // In this branch the real-time update entry is dropped, so it is never shown
                // alongside the mDNS option.
                applicationSettingsCategory.removePreference(syncPreference);
            }
        } else {
            // Reached when the bit is clear or mdnsPreference is null; both entries are removed
            // and the category is not null-checked.
            applicationSettingsCategory.removePreference(mdnsPreference);
            applicationSettingsCategory.removePreference(syncPreference);
        }

        if(gearSettingsCategory != null) {
            // The gear category is removed whenever it is present in the XML.
            ps.removePreference(gearSettingsCategory);
        }

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((MainActivity) getActivity()).showToolBar(true);

        // Needs an AppCompatActivity host to reach the support action bar; styling is skipped if
        // the bar is absent.
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeAsUpIndicator(R.drawable.ic_action_back);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);

            SpannableString s = new SpannableString(getString(R.string.action_settings));
            // The span covers the whole title, from 0 to its length, so the entire text uses the
            // given font file.
            s.setSpan(new TypefaceSpan(getActivity(), "Roboto-Medium.ttf"), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            actionBar.setTitle(s);
        }
    }

    /**
     * Read by onCreate for the user lookup, so a later call does not refresh the summaries already
     * set.
     */
    public void setCurrentUserId(int currentUserId) {
        this.mCurrentUserId = currentUserId;
    }

    /**
     * Only code 105 produces a dialog; every other code is ignored.
     */
    private void handleError(int error) {
        switch (error) {
            // device disconnected
            case 105:
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showErrorDialog(getString(R.string.error), getString(R.string.device_disconnected));
                    }
                });
                break;
            default:
                break;
        }
    }

    private void showErrorDialog(String title, String message) {
        // Not cancelable, so the dialog can only close through the OK button, which also resets
        // mErrorDialogVisible.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setCancelable(false);
        final AlertDialog dialog;

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View view = inflater.inflate(R.layout.error_dialog_layout, null);
        TextView mTitle = (TextView) view.findViewById(R.id.title);
        TextView mMessage = (TextView) view.findViewById(R.id.message);
        Button mBtn1 = (Button) view.findViewById(R.id.btn1);
        Button mBtn2 = (Button) view.findViewById(R.id.btn2);

        mTitle.setText(title);
        mMessage.setText(message);

        // Red title and red buttons distinguish this dialog from the data-connection dialog, which
        // keeps the layout's default styling.
        mTitle.setBackgroundColor(Color.parseColor("#db0000"));
        mBtn1.setBackgroundResource(R.drawable.round_side_red_button);
        mBtn2.setBackgroundResource(R.drawable.round_side_red_button);

        builder.setView(view);
        dialog = builder.create();

        // Hides the first button and forces the second to be visible, so the dialog ends up with a
        // single OK button.
        if (mBtn1.getVisibility() == View.VISIBLE)
            mBtn1.setVisibility(View.GONE);

        if (mBtn2.getVisibility() != View.VISIBLE)
            mBtn2.setVisibility(View.VISIBLE);
        mBtn2.setText(getString(R.string.ok));
        mBtn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is cleared before dismissing so the next error can show a dialog again.
                mErrorDialogVisible = false;
                dialog.dismiss();
            }
        });

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Both checks happen on the UI thread at show time: a finishing activity or an
                // already visible dialog means this one is never shown.
                if (!getActivity().isFinishing() && !mErrorDialogVisible) {
                    dialog.show();
                    mErrorDialogVisible = true;
                }
            }
        });
    }

    /**
     * Same single-OK layout as showErrorDialog, with a fixed error title and data-connection
     * message and without red styling; it shares mErrorDialogVisible, so only one of the two
     * dialogs can be visible at a time.
     */
    private void showDataConnectionChangedDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setCancelable(false);
        final AlertDialog dialog;

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View view = inflater.inflate(R.layout.error_dialog_layout, null);
        TextView mTitle = (TextView) view.findViewById(R.id.title);
        TextView mMessage = (TextView) view.findViewById(R.id.message);
        Button mBtn1 = (Button) view.findViewById(R.id.btn1);
        Button mBtn2 = (Button) view.findViewById(R.id.btn2);

        mTitle.setText(getString(R.string.error));

        mMessage.setText(getString(R.string.error_data_connection_changed));

        builder.setView(view);
        dialog = builder.create();

        if (mBtn1.getVisibility() == View.VISIBLE)
            mBtn1.setVisibility(View.GONE);

        if (mBtn2.getVisibility() != View.VISIBLE)
            mBtn2.setVisibility(View.VISIBLE);
        mBtn2.setText(getString(R.string.ok));
        mBtn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mErrorDialogVisible = false;
                dialog.dismiss();
            }
        });

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!getActivity().isFinishing() && !mErrorDialogVisible) {
                    dialog.show();
                    mErrorDialogVisible = true;
                }
            }
        });
    }

    /**
     * Static, holding the fragment only weakly, so pending messages do not keep a discarded
     * fragment in memory.
     */
    private static class CallbackHandler extends Handler {
        private final WeakReference<SettingFragment> mActivity;

        public CallbackHandler(SettingFragment context) {
            mActivity = new WeakReference<>(context);
        }

        @Override
        public void handleMessage(Message msg) {
            // Null once the fragment has been garbage collected, in which case the message is
            // dropped.
            final SettingFragment fragment = mActivity.get();

            // Messages that arrive while the fragment is being removed or is detached are ignored,
            // since the handlers below need its activity.
            if (fragment != null && (!fragment.isRemoving() && !fragment.isDetached())) {
                switch (msg.what) {
                    // error message from the service
                    case 8:
                        // A running user session is stopped before the error is handled; if no
                        // session has started, no stop call is made.
                        if (fragment.mServiceUtils != null && fragment.mServiceUtils.isUserSessionStarted()) {
                            fragment.mServiceUtils.stopProcess();
                        }
                        // msg.obj must be a CallbackMessage; its value is the error code, and a
                        // value of 105 leads to the device-disconnected dialog.
                        fragment.handleError(((CallbackMessage) msg.obj).getValue());
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
