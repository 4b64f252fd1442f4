/*
 * Walks the user through adding a device in three steps. Fields carry the data from one step to
 * the next: the chosen profile, the verified device, and the name of a profile waiting for
 * permission. Each server exchange (profile creation, device verification, registration) runs on
 * its own thread behind the activity's progress dialog, then either shows an error or moves to the
 * next step on the UI thread. setCurrentUserId must be called before the fragment is created,
 * because onCreate reads the user with that id. Results are written to the local database and
 * mirrored into MainActivity's lists before the device list is shown again.
 */
package com.zalvavel.smartswitch.main;

import android.Manifest;
import android.app.Fragment;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.zalvavel.smartswitch.R;
import com.zalvavel.smartswitch.adapters.ProfileSpinnerAdapter;
import com.zalvavel.smartswitch.application.SmartSwitchApplication;
import com.zalvavel.smartswitch.data.DeviceData;
import com.zalvavel.smartswitch.data.ProfileData;
import com.zalvavel.smartswitch.data.UserData;
import com.zalvavel.smartswitch.services.SmartSwitchServiceUtils;
import com.zalvavel.smartswitch.utils.API;
import com.zalvavel.smartswitch.utils.DbMgr;
import com.zalvavel.smartswitch.utils.TypefaceSpan;
import com.zalvavel.smartswitch.utils.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.TimeZone;
import java.util.regex.Pattern;

/**
 * The add-device screen, shown by MainActivity's message 203. It has three steps, one shown at a
 * time: mode 0 chooses a profile of the user or creates one, mode 1 takes the device's MAC address
 * and serial number and has the server verify them, mode 2 names the device and registers it into
 * the chosen profile. Then the device list is shown again (message 202).
 */
public class APModeFragment extends Fragment {

    /**
     * Step numbers; setMode shows exactly one layout for each.
     */
    private static final int MODE_SELECT_PROFILE = 0;
    private static final int MODE_DEVICE_AP = 1;
    private static final int MODE_DEVICE_NAME = 2;

    /**
     * Id of the spinner entry that stands for "create new profile" (ProfileSpinnerAdapter).
     */
    private static final int NEW_PROFILE_ID = -1;

    /**
     * Compared in onRequestPermissionsResult to pick out the answer to the request made in
     * selectProfile.
     */
    private static final int REQUEST_LOCATION_PERMISSION = 1;

    /**
     * Set through setCurrentUserId before onCreate, and 0 until then; it keys every database
     * lookup here.
     */
    private int mCurrentUserId;
    /**
     * Kept in the fragment instance, and onViewCreated applies it again, so a recreated view
     * returns to the step the user was on.
     */
    private int mCurrentMode = MODE_SELECT_PROFILE;

    private DbMgr mDbMgr;
    private SmartSwitchServiceUtils mServiceUtils;
    /**
     * Read once in onCreate; its region, user name and password feed every server call.
     */
    private UserData mUserData;

    /**
     * The profile the device goes into, set when step 0 is left.
     */
    private ProfileData mProfileData;
    /**
     * The verified device, set when step 1 is left. The MAC is kept hashed, as every MAC the app
     * keeps.
     */
    private String mHashedMac;
    /**
     * Kept as typed, not hashed, and sent with the registration in step 2.
     */
    private String mSerial;
    /**
     * Name typed for a new profile while the location permission is asked for.
     */
    private String mPendingProfileName;

    /**
     * The user's stored profiles plus one placeholder entry at the end with NEW_PROFILE_ID.
     */
    private ArrayList<ProfileData> mProfileList;

    private View mSelectProfileLayout;
    private View mDeviceApLayout;
    private View mDeviceNameLayout;
    private Spinner mProfileSpinner;
    private EditText mProfileNameEdit;
    private EditText mMacEdit;
    private EditText mSerialEdit;
    private EditText mDeviceNameEdit;
    private TextView mErrorText;

    public APModeFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mDbMgr = DbMgr.getInstance(getActivity());
        mServiceUtils = SmartSwitchServiceUtils.getInstance();
        // Depends on mCurrentUserId having been set before the fragment was created.
        mUserData = mDbMgr.getUser(mCurrentUserId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.apmode_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (SmartSwitchApplication.LOG) {
            Utils.printLog(4096, "SmartSwitch", "APModeFragment - onViewCreated(), userId: " + mCurrentUserId);
        }

        ((MainActivity) getActivity()).showToolBar(true);
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeAsUpIndicator(R.drawable.ic_action_back);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);

            SpannableString s = new SpannableString(getString(R.string.apmode_title));
            // The medium typeface covers the whole title text.
            s.setSpan(new TypefaceSpan(getActivity(), "Roboto-Medium.ttf"), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            actionBar.setTitle(s);
        }

        mSelectProfileLayout = view.findViewById(R.id.apmode_select_profile_layout);
        mDeviceApLayout = view.findViewById(R.id.apmode_device_ap_layout);
        mDeviceNameLayout = view.findViewById(R.id.apmode_device_name_layout);
        mProfileSpinner = (Spinner) view.findViewById(R.id.apmode_profile_spinner);
        mProfileNameEdit = (EditText) view.findViewById(R.id.apmode_profile_name_edit);
        mMacEdit = (EditText) view.findViewById(R.id.apmode_mac_edit);
        mSerialEdit = (EditText) view.findViewById(R.id.apmode_serial_edit);
        mDeviceNameEdit = (EditText) view.findViewById(R.id.apmode_device_name_edit);
        mErrorText = (TextView) view.findViewById(R.id.apmode_error_text);

        // The same filter as the rename dialog: only ASCII letters, digits and spaces.
        InputFilter filter = new InputFilter() {
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                // Each inserted chunk must be entirely allowed characters, or the whole chunk is
                // dropped; for example, typing or pasting "ab-c" inserts nothing.
                Pattern ps = Pattern.compile("^[a-zA-Z0-9 ]+$");
                // An empty source, as with a deletion, always passes.
                if (!source.equals("") && !ps.matcher(source).matches()) {
                    return "";
                }
                return source;
            }
        };
        mDeviceNameEdit.setFilters(new InputFilter[]{filter});

        // Keeps the new-profile name field in step with the spinner's choice.
        mProfileSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                updateProfileNameField();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        ((Button) view.findViewById(R.id.apmode_cancel_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleCancelBtn();
            }
        });
        ((Button) view.findViewById(R.id.apmode_profile_next_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectProfile();
            }
        });
        ((Button) view.findViewById(R.id.apmode_back_to_profile_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleBackToSelectProfileBtn();
            }
        });
        ((Button) view.findViewById(R.id.apmode_device_next_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                verifyDevice();
            }
        });
        ((Button) view.findViewById(R.id.apmode_back_to_device_ap_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleBackToDeviceApBtn();
            }
        });
        ((Button) view.findViewById(R.id.apmode_add_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                registerDevice();
            }
        });

        // The current profile is chosen first.
        loadProfileList(((MainActivity) getActivity()).getCurrentProfileId());
        // Applies the remembered step, which is step 0 on first display.
        setMode(mCurrentMode);
    }

    public void setCurrentUserId(int currentUserId) {
        // Must be called before the fragment's onCreate runs.
        mCurrentUserId = currentUserId;
    }

    /**
     * 0: choose the profile, 1: the device's MAC and serial number, 2: the device's name.
     */
    public int getCurrentMode() {
        return mCurrentMode;
    }

    /**
     * Leaves the screen without adding a device.
     */
    public void toggleCancelBtn() {
        ((MainActivity) getActivity()).getHandler().obtainMessage(MainActivity.CHANGE_TO_DEVICE_LIST_FRAGMENT).sendToTarget();
    }

    public void toggleBackToSelectProfileBtn() {
        setMode(MODE_SELECT_PROFILE);
    }

    public void toggleBackToDeviceApBtn() {
        setMode(MODE_DEVICE_AP);
    }

    /**
     * The toolbar's navigation button acts like the back key.
     */
    public void actionBarNavigationClicked() {
        if (mCurrentMode == MODE_SELECT_PROFILE) {
            // Leaving from step 0 undoes nothing: a profile already created on the server and
            // stored locally stays.
            toggleCancelBtn();
        } else if (mCurrentMode == MODE_DEVICE_AP) {
            toggleBackToSelectProfileBtn();
        } else if (mCurrentMode == MODE_DEVICE_NAME) {
            toggleBackToDeviceApBtn();
        }
    }

    /**
     * Forwarded by MainActivity for the location permission asked for in selectProfile.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_LOCATION_PERMISSION) {
            // An empty result array, as when the request is interrupted, counts as denied.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Uses the name saved before the request, because the field may have changed while
                // the dialog was open.
                createProfile(mPendingProfileName);
            } else {
                showError(getString(R.string.apmode_error_location_permission));
            }
        }
    }

    private void setMode(int mode) {
        // Every change of step also hides any error left over from the previous step.
        mCurrentMode = mode;
        mSelectProfileLayout.setVisibility(mode == MODE_SELECT_PROFILE ? View.VISIBLE : View.GONE);
        mDeviceApLayout.setVisibility(mode == MODE_DEVICE_AP ? View.VISIBLE : View.GONE);
        mDeviceNameLayout.setVisibility(mode == MODE_DEVICE_NAME ? View.VISIBLE : View.GONE);
        mErrorText.setVisibility(View.GONE);
    }

    private void showError(String message) {
        mErrorText.setText(message);
        mErrorText.setVisibility(View.VISIBLE);
    }

    /**
     * Fills the spinner with the user's profiles and the "create new profile" entry last, and
     * selects the profile with the given local id (the first entry when there is none).
     */
    private void loadProfileList(int selectedProfileId) {
        // The placeholder is appended to the list DbMgr returns, so it always sorts after the
        // stored profiles.
        mProfileList = mDbMgr.getProfileList(mCurrentUserId);
        ProfileData newProfile = new ProfileData();
        newProfile.setId(NEW_PROFILE_ID);
        mProfileList.add(newProfile);

        mProfileSpinner.setAdapter(new ProfileSpinnerAdapter(getActivity(), R.layout.profile_spinner_item, mProfileList));
        // Example: for id 5 and profile ids [3, 5, -1] the spinner selects position 1. If no id
        // matches, the spinner keeps its first entry, which is the placeholder when there are no
        // stored profiles.
        for (int i = 0; i < mProfileList.size(); i++) {
            if (mProfileList.get(i).getId() == selectedProfileId) {
                mProfileSpinner.setSelection(i);
                break;
            }
        }
        // Called directly so the name field is right at once, instead of only when the selection
        // listener fires later.
        updateProfileNameField();
    }

    /**
     * The name field shows only while "create new profile" is chosen.
     */
    private void updateProfileNameField() {
        int position = mProfileSpinner.getSelectedItemPosition();
        // No selection (position -1) is treated like the placeholder, so the name field shows.
        boolean isNewProfile = (position < 0) || (mProfileList.get(position).getId() == NEW_PROFILE_ID);
        mProfileNameEdit.setVisibility(isNewProfile ? View.VISIBLE : View.GONE);
    }

    /**
     * Next of step 0: a stored profile is taken as it is; a new one is created first, which needs
     * the Wi-Fi name and so the location permission.
     */
    private void selectProfile() {
        mErrorText.setVisibility(View.GONE);
        int position = mProfileSpinner.getSelectedItemPosition();
        // A stored profile needs no server call and goes straight to step 1.
        if (position >= 0 && mProfileList.get(position).getId() != NEW_PROFILE_ID) {
            mProfileData = mProfileList.get(position);
            setMode(MODE_DEVICE_AP);
            return;
        }

        // Trimmed, so a name of only spaces counts as empty and "Home " is checked as "Home".
        String profileName = mProfileNameEdit.getText().toString().trim();
        if (TextUtils.isEmpty(profileName)) {
            showError(getString(R.string.apmode_error_profile_name_empty));
        } else if (mDbMgr.isProfileNameExist(mCurrentUserId, profileName)) {
            showError(String.format(getString(R.string.apmode_error_profile_name_exist), profileName));
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // MainActivity forwards the result to onRequestPermissionsResult.
            mPendingProfileName = profileName;
            // Before Android 6 the permission is granted at install, so the check above is skipped
            // and the profile is created directly.
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION_PERMISSION);
        } else {
            createProfile(profileName);
        }
    }

    /**
     * Creates a profile on the server with a free uuid, the current Wi-Fi and the phone's time
     * zone, stores it like the profiles the server sends, and goes on to step 1 with it.
     */
    private void createProfile(final String profileName) {
        ((MainActivity) getActivity()).showProgressDialog(getString(R.string.apmode_creating_profile));
        // Network and database work runs off the UI thread; the UI is touched again only through
        // runOnUiThread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String host = mServiceUtils.getServerUrl(mUserData.getRegion());
                String userId = mServiceUtils.hashString(mUserData.getUsername());
                String password = mUserData.getPassword();
                // The Wi-Fi name and BSSID are read here because the new profile is tied to the
                // current network.
                WifiManager wifiManager = ((MainActivity) getActivity()).getWifiManager();
                String ssid = Utils.getWifiName(wifiManager);
                String bssid = Utils.getWifiBssid(wifiManager);
                String timezoneId = TimeZone.getDefault().getID();
                // The user's first profile becomes the default one.
                boolean isDefault = mDbMgr.getProfileList(mCurrentUserId).isEmpty();

                // Stays null on any failure, which the UI step below turns into the creation
                // error. isDefault is computed before any server call, so it reflects the profiles
                // stored at that moment.
                ProfileData storedProfile = null;
                try {
                    // Result 1 means the uuid is free; reason 1 means it is taken, and then a new
                    // random uuid is drawn.
                    int uuid;
                    JSONObject response;
                    // Example: a reply with result 0 and reason 1 draws a new uuid; result 0 with
                    // reason 2 stops, and the check below fails; a null reply stops at once.
                    do {
                        uuid = Utils.generateRandomInteger();
                        response = API.checkProfileUUID(host, userId, password, uuid);
                    } while ((response != null) && (response.getInt("result") != 1)
                            && response.has("reason") && (response.getInt("reason") == 1));

                    // Only a uuid the server reports as free goes on to addProfile.
                    if ((response != null) && (response.getInt("result") == 1)) {
                        response = API.addProfile(host, userId, password, ssid, bssid, uuid, profileName, timezoneId, isDefault);
                        if ((response != null) && (response.getInt("result") == 1)) {
                            // The local id and the other placeholder values are not final: the row
                            // is read back by uuid below, so the fragment holds the id the
                            // database assigned.
                            ProfileData profileData = new ProfileData(-1, mCurrentUserId, profileName, ssid, bssid, null, -1, isDefault, uuid, timezoneId);
                            // Updating when the uuid already exists locally avoids a second row
                            // for the same profile.
                            if (mDbMgr.isProfileUuidExist(mCurrentUserId, uuid)) {
                                mDbMgr.updateProfileUsingUUID(profileData);
                            } else {
                                mDbMgr.addProfile(profileData);
                            }
                            storedProfile = mDbMgr.getProfileByUuid(mCurrentUserId, uuid);
                        }
                    }
                } catch (JSONException e) {
                    // A reply missing an expected key ends here with no profile, so the user sees
                    // the creation error.
                    e.printStackTrace();
                }

                final MainActivity activity = (MainActivity) getActivity();
                // If the fragment has been detached, the result is dropped without UI; the profile
                // may still have been created and stored.
                if (activity == null) {
                    return;
                }
                activity.hideProgressDialog();
                final ProfileData profile = storedProfile;
                if (profile != null) {
                    // The drawer lists the new profile too.
                    activity.updateProfileList();
                }
                // Spinner, field and layout changes must happen on the UI thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (profile == null) {
                            showError(getString(R.string.apmode_error_unable_to_create_profile));
                            return;
                        }
                        mProfileNameEdit.setText("");
                        // Reloading with the new id shows the new profile as chosen if the user
                        // goes back to step 0.
                        loadProfileList(profile.getId());
                        mProfileData = profile;
                        setMode(MODE_DEVICE_AP);
                    }
                });
            }
        }).start();
    }

    /**
     * Next of step 1: the server verifies the MAC and serial number pair, the verification is
     * confirmed and checked; any refusal keeps step 1 with its error.
     */
    private void verifyDevice() {
        mErrorText.setVisibility(View.GONE);
        String mac = mMacEdit.getText().toString().trim();
        final String serial = mSerialEdit.getText().toString().trim();
        // Both fields are required before any server call is made.
        if (TextUtils.isEmpty(mac) || TextUtils.isEmpty(serial)) {
            showError(getString(R.string.apmode_error_device_info_empty));
            return;
        }
        // Upper-cased before hashing, so "aa:bb" and "AA:BB" give the same hash; separators stay
        // as typed.
        final String hashedMac = mServiceUtils.hashString(mac.toUpperCase());

        ((MainActivity) getActivity()).showProgressDialog(getString(R.string.apmode_verifying_device));
        new Thread(new Runnable() {
            @Override
            public void run() {
                String host = mServiceUtils.getServerUrl(mUserData.getRegion());
                // The calls go over the default network.
                boolean verified = false;
                try {
                    JSONObject response = API.verifyDevice(null, host, hashedMac, serial);
                    // Three calls run in order, each only after the previous one returns result 1.
                    // Any other result, a null reply or a parse error leaves verified false.
                    if ((response != null) && (response.getInt("result") == 1)) {
                        response = API.setDeviceVerificationConfirmed(null, host, hashedMac, serial);
                        if ((response != null) && (response.getInt("result") == 1)) {
                            response = API.checkDeviceVerification(null, host, hashedMac, serial);
                            verified = (response != null) && (response.getInt("result") == 1);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                final MainActivity activity = (MainActivity) getActivity();
                if (activity == null) {
                    return;
                }
                activity.hideProgressDialog();
                final boolean isVerified = verified;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!isVerified) {
                            showError(getString(R.string.apmode_error_device_not_verified));
                            return;
                        }
                        // These fields are set only here, after all three checks passed, so step 2
                        // always works with a verified pair.
                        mHashedMac = hashedMac;
                        mSerial = serial;
                        setMode(MODE_DEVICE_NAME);
                    }
                });
            }
        }).start();
    }

    /**
     * Add of step 2: the name is checked like the rename dialog does (empty, more than 3 words,
     * same name exists), then the device is registered into the chosen profile at the next
     * position, stored like the devices the server sends, and the device list is shown again.
     * The rename dialog's camel-case rule applies only to remote-controlled devices, which a new
     * device is not.
     */
    private void registerDevice() {
        mErrorText.setVisibility(View.GONE);
        // Not trimmed. A leading space splits into an empty first word, so " Desk Lamp Left"
        // counts as four words and is refused.
        final String deviceName = mDeviceNameEdit.getText().toString();
        if (TextUtils.isEmpty(deviceName)) {
            showErrorDialog(getString(R.string.error_device_name_empty));
            return;
        }
        // Example: "Living Room Lamp" passes with three words, while "My Living Room Lamp" fails
        // with four.
        if (deviceName.split("\\s+").length > 3) {
            showErrorDialog(getString(R.string.error_device_name_cannot_be_more_than_3));
            return;
        }
        // Checked against the user's devices in the local database before any server call.
        if (mDbMgr.isDeviceNameExist(mCurrentUserId, deviceName, false)) {
            showErrorDialog(String.format(getString(R.string.error_device_name_already_exist), deviceName));
            return;
        }

        ((MainActivity) getActivity()).showProgressDialog(getString(R.string.apmode_registering_device));
        new Thread(new Runnable() {
            @Override
            public void run() {
                String host = mServiceUtils.getServerUrl(mUserData.getRegion());
                String userId = mServiceUtils.hashString(mUserData.getUsername());
                // The number of devices already stored in the profile becomes the 0-based slot;
                // with two stored devices the new one gets position 2.
                int position = mDbMgr.getDeviceList(mCurrentUserId, mProfileData.getUuid()).size();
                // The profile's time zone is used, not the phone's.
                String timezoneId = mProfileData.getTimezoneId();

                DeviceData deviceData = null;
                try {
                    JSONObject response = API.registerDevice(null, host, userId, mUserData.getPassword(),
                            mHashedMac, mSerial, deviceName, mProfileData.getUuid(), timezoneId, position);
                    if ((response != null) && (response.getInt("result") == 1)) {
                        // Both checks are needed, because a key holding JSON null passes has() but
                        // cannot be read as an object.
                        if (response.has("device") && !response.isNull("device")) {
                            deviceData = DeviceData.parseDeviceJSONData(response.getJSONObject("device"), mCurrentUserId);
                        } else {
                            // The reply does not say the device's type, which the device list
                            // needs: the device is read from the user's devices the server sends.
                            deviceData = queryRegisteredDevice(host, userId);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                MainActivity activity = (MainActivity) getActivity();
                // If the fragment has been detached, nothing more happens here, even though the
                // device may already be registered on the server.
                if (activity == null) {
                    return;
                }
                // Any failure above (a refused registration, a parse error, or no matching device
                // in the user data) ends here, and the user stays on step 2.
                if (deviceData == null) {
                    activity.hideProgressDialog();
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showError(getString(R.string.apmode_error_unable_to_register_device));
                        }
                    });
                    return;
                }

                ArrayList<DeviceData> deviceList = new ArrayList<DeviceData>();
                deviceList.add(deviceData);
                // Stored through the same path as the devices the server sends, as a one-element
                // list.
                mDbMgr.updateDeviceNameAndRemoteControlStatusToLocalDB(deviceList);

                // Added to the activity's device list only when it is not already there, so no
                // card appears twice.
                if (activity.getDeviceFromUserDeviceDataList(deviceData.getHashedMac()) == null) {
                    activity.addDeviceToUserDeviceDataList(deviceData);
                }
                // The device list opens on the profile the device was added to.
                activity.setCurrentProfileId(mProfileData.getId());
                // Refreshes the activity's profile data after setCurrentProfileId, so both are up
                // to date before the list opens.
                activity.updateProfileList();
                activity.setFragmentFromSuccessDeviceSetup(true);
                activity.hideProgressDialog();
                // Posted through the activity's handler, so the fragment change runs on that
                // handler's thread, not on this worker thread.
                activity.getHandler().obtainMessage(MainActivity.CHANGE_TO_DEVICE_LIST_FRAGMENT).sendToTarget();
            }
        }).start();
    }

    /**
     * Returns the device with the verified MAC from the user's devices the server sends
     * (queryUserInfo, read like MainActivity reads it), or null.
     */
    private DeviceData queryRegisteredDevice(String host, String userId) throws JSONException {
        JSONObject response = API.queryUserInfo(host, userId, mUserData.getPassword(),
                Utils.generateUniqueIdFromUUID(getActivity(), ((MainActivity) getActivity()).getWifiManager(), null));
        // Any failed check returns null, and registerDevice then reports that the device could not
        // be registered.
        if ((response == null) || (response.getInt("result") != 1) || (response.getInt("isTokenMatch") != 1)
                || !response.has("devices") || response.isNull("devices")) {
            return null;
        }
        JSONObject devices = response.getJSONObject("devices");
        // The loop trusts the reply's count; the array must hold at least that many entries, or
        // reading it throws a JSONException.
        int count = devices.getInt("count");
        if (count > 0) {
            JSONArray deviceArray = devices.getJSONArray("devices");
            for (int i = 0; i < count; i++) {
                DeviceData deviceData = DeviceData.parseDeviceJSONData(deviceArray.getJSONObject(i), mCurrentUserId);
                // A device matches only by the hash taken from the MAC typed in step 1.
                if ((deviceData != null) && mHashedMac.equals(deviceData.getHashedMac())) {
                    return deviceData;
                }
            }
        }
        return null;
    }

    /**
     * The error dialog of the rename dialog's name checks: the activity's error dialog, OK only.
     */
    private void showErrorDialog(String message) {
        ((MainActivity) getActivity()).showErrorDialog(getString(R.string.error), message, false, false, false);
    }
}
