package com.zalvavel.smartswitch.main;
import android.app.AlertDialog;
import android.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.NumberPicker;
import android.widget.Switch;
import android.widget.TextView;

import com.zalvavel.smartswitch.R;
import com.zalvavel.smartswitch.adapters.DeviceSortAdapter;
import com.zalvavel.smartswitch.data.DeviceData;
import com.zalvavel.smartswitch.data.DeviceViewData;
import com.zalvavel.smartswitch.data.ProfileData;
import com.zalvavel.smartswitch.data.UserData;
import com.zalvavel.smartswitch.services.SmartSwitchServiceUtils;
import com.zalvavel.smartswitch.utils.API;
import com.zalvavel.smartswitch.utils.DbMgr;
import com.zalvavel.smartswitch.utils.Utils;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * DeviceListFragment to show a list of devices
 */

public class DeviceListFragment extends Fragment {
    private DbMgr mDbMgr;
    private UserData mUserData;
    private ProfileData mProfileData;
    private SmartSwitchServiceUtils mServiceUtils;

    private String [] mLEDBrightnessLevelString;

    /**
     * This is shared by every dialog in this fragment so that only one of them is open at a time.
     * Each show step checks it, and every dismiss path must clear it, or later dialogs will never
     * appear.
     */
    private boolean mDialogVisible = false;

    private HashMap<String, DeviceViewData> mDeviceViewMap;

    private void showSetNotificationDialog(final DeviceData device) {
        // Push notification changes need the server, so offline mode only shows an error.
        if(((MainActivity)getActivity()).isOfflineMode()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((MainActivity)getActivity()).showErrorDialog(getString(R.string.error),
                            getString(R.string.error_cannot_set_push_notification_in_offline_mode),
                            false, false,
                            true);
                }
            });

            return;
        }

        final ArrayList<DeviceData> deviceList = ((MainActivity)getActivity()).getUserDeviceDataList();
        DeviceData tempDeviceData = null;

        // Devices are matched by hashed MAC rather than by reference, because the argument may be
        // a different object from the one held in the activity's list.
        for(int i = 0; i < deviceList.size(); i++) {
            if(deviceList.get(i).getHashedMac().equals(device.getHashedMac())) {
                tempDeviceData = deviceList.get(i);

                break;
            }
        }

        // If the device is not in the user's list, no dialog is shown.
        if(tempDeviceData == null) {
            return;
        }

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.set_notification_dialog_layout, null);

        final Switch setNotificationControlSwitch = dialogView.findViewById(R.id.notification_control_switch);
        Button cancelBtn = dialogView.findViewById(R.id.cancel_btn);
        Button setNotificationBtn = dialogView.findViewById(R.id.set_notification_btn);

        TextView tiltleTextView = dialogView.findViewById(R.id.title);
        TextView messageTextView = dialogView.findViewById(R.id.message);

        tiltleTextView.setText(getString(R.string.notification));
        messageTextView.setText(getString(R.string.notification_message));

        setNotificationControlSwitch.setChecked(tempDeviceData.isPushNotificationEnabled());

        if(tempDeviceData.isPushNotificationEnabled()) {
            setNotificationControlSwitch.setText(getString(R.string.enabled));
        } else {
            setNotificationControlSwitch.setText(getString(R.string.disabled));
        }

        // The dialog cannot be cancelled by back or an outside tap, so the buttons are the only
        // way to close it and reset mDialogVisible.
        alertDialogBuilder.setView(dialogView).setCancelable(false);

        final AlertDialog dialog = alertDialogBuilder.create();

        setNotificationControlSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if(isChecked) {
                    setNotificationControlSwitch.setText(getString(R.string.enabled));
                } else {
                    setNotificationControlSwitch.setText(getString(R.string.disabled));
                }
            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();

                mDialogVisible = false;
            }
        });

        // The matching entry from the activity's own list is captured here. On success, that entry
        // is the object updated, not the device argument passed in.
        final DeviceData tempSynchronizedDevice = tempDeviceData;

        setNotificationBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();

                mDialogVisible = false;

                ((MainActivity)getActivity()).showProgressDialog(getString(R.string.setting_push_notification));

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        String hashedUsername = mServiceUtils.hashString(mUserData.getUsername());
                        String serverUrl = mServiceUtils.getServerUrl(mUserData.getRegion());
                        String password = mUserData.getPassword();
                        // The request is built on a worker thread because the API call does
                        // network work.
                        String uniqueId = Utils.generateUniqueIdFromUUID(getActivity(), ((MainActivity)getActivity()).getWifiManager(), null);

                        JSONObject result = API.updateDevicePushNotification(serverUrl,
                                hashedUsername, password, uniqueId, device.getHashedMac(), setNotificationControlSwitch.isChecked());

                        // This starts at -1 so that a reply with no readable "result" field takes
                        // the error branch. Only a result of 1 counts as success.
                        int serverResult = -1;

                        try {
                            serverResult = result.getInt("result");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // The local copy changes only after the server confirms. The switch's
                        // current state is read again on the UI thread.
                        if(serverResult == 1) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    tempSynchronizedDevice.setPushNotification(setNotificationControlSwitch.isChecked());

                                    ((MainActivity)getActivity()).hideProgressDialog();
                                }
                            });
                        } else {
                            ((MainActivity)getActivity()).hideProgressDialog();

                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showErrorDialog(getString(R.string.error), getString(R.string.error_unable_to_set_push_notification),
                                            false, false, true);
                                }
                            });
                        }
                    }
                }).start();
            }
        });

        // Show dialog
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Showing is skipped while the activity is finishing, or while another dialog from
                // this fragment is already open.
                if(!getActivity().isFinishing() && !mDialogVisible) {
                    dialog.show();
                    mDialogVisible = true;
                }
            }
        });
    }

    private void showVoiceControlDialog(final DeviceData device) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.device_voice_control_dialog_layout, null);

        Button cancelBtn = dialogView.findViewById(R.id.cancel_btn);
        TextView titlePane = dialogView.findViewById(R.id.title);
        TextView messagePane = dialogView.findViewById(R.id.message);
        final Switch alexaSwitch = dialogView.findViewById(R.id.alexa_switch);
        final Switch googleAssistantSwitch = dialogView.findViewById(R.id.google_assistant_switch);
        Button setVoiceControlBtn = dialogView.findViewById(R.id.set_remote_control_btn);

        titlePane.setText(getString(R.string.voice_control_title));
        messagePane.setText(getString(R.string.voice_control_message));

        boolean isAlexaStatusEnabled = false, isGoogleAssistantStatusEnabled = false;

        // The remote control value packs both assistants into one number: 1 enables the Alexa
        // switch, 2 the Google Assistant switch, and 3 both. Any other value, including 0, leaves
        // both switches off.
        if(device.getRemoteControlValue() == 3 || device.getRemoteControlValue() == 1) {
            isAlexaStatusEnabled = true;
        }

        if(device.getRemoteControlValue() == 3 || device.getRemoteControlValue() == 2) {
            isGoogleAssistantStatusEnabled = true;
        }

        alexaSwitch.setChecked(isAlexaStatusEnabled);
        googleAssistantSwitch.setChecked(isGoogleAssistantStatusEnabled);

        alertDialogBuilder.setView(dialogView).setCancelable(false);

        final AlertDialog dialog = alertDialogBuilder.create();

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();

                mDialogVisible = false;
            }
        });

        setVoiceControlBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final boolean isAlexaEnabled = alexaSwitch.isChecked();
                final boolean isGoogleAssistantEnabled = googleAssistantSwitch.isChecked();

                dialog.dismiss();

                mDialogVisible = false;

                boolean isDeviceNameValid = true;

                // A camel-case device name is refused only when at least one assistant is being
                // enabled. With both switches off, the update goes ahead regardless of the name.
                if((isAlexaEnabled || isGoogleAssistantEnabled) && Utils.isStringCamelCase(device.getDeviceName())) {
                    isDeviceNameValid = false;
                }

                if(!isDeviceNameValid) {
                    showDeviceNameCannotBeCamelCaseOrContainsNumberDialog();
                } else {
                    ((MainActivity)getActivity()).showProgressDialog(getString(R.string.updating_voice_control_setting));

                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            String hashedUsername = mServiceUtils.hashString(mUserData.getUsername());

                            int remoteControlStatus = 0;

                            // This builds the same encoding the dialog reads: both checked gives
                            // 3, Alexa alone 1, Google Assistant alone 2, neither 0.
                            if((isAlexaEnabled) && (isGoogleAssistantEnabled)) {
                                remoteControlStatus = 3;
                            } else if(isAlexaEnabled) {
                                remoteControlStatus = 1;
                            } else if(isGoogleAssistantEnabled) {
                                remoteControlStatus = 2;
                            }

                            // The device is updated before the server answers, so a failed request
                            // leaves the new value on this object while the database keeps the old
                            // one.
                            device.setRemoteControlValue(remoteControlStatus);

                            String serverUrl = mServiceUtils.getServerUrl(mUserData.getRegion());
                            String password = mUserData.getPassword();
                            String uniqueId = Utils.generateUniqueIdFromUUID(getActivity(), ((MainActivity)getActivity()).getWifiManager(), null);

                            JSONObject result = API.updateDeivceNameAndRemoteControlStatus(serverUrl, hashedUsername,
                                    password, uniqueId, device.getHashedMac(), device.getDeviceName(),
                                    device.getRemoteControlValue());
                            // Same default as the other server calls: anything but a parsed 1 is
                            // treated as failure.
                            int serverResult = -1;

                            try {
                                serverResult = result.getInt("result");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            if(serverResult == 1) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        DeviceViewData deviceViewData = mDeviceViewMap.get(device.getHashedMac());

                                        // The device may no longer be in the view map by the time
                                        // the server answers. In that case the database write is
                                        // skipped and only the progress dialog is closed.
                                        if (deviceViewData != null) {
                                            DeviceData deviceData = ((MainActivity) getActivity()).getDeviceFromUserDeviceDataList(deviceViewData.getDeviceHashedMac());
                                            mDbMgr.updateDeviceNameAndRemoteControlStatus(mUserData.getId(), deviceData.getId(), deviceData.getDeviceName(),
                                                    device.getRemoteControlValue());

                                            // This runs only when both assistants were enabled. A
                                            // camel-case name then reopens the rename dialog.
                                            if ((isAlexaEnabled && isGoogleAssistantEnabled)) {
                                                if (Utils.isStringCamelCase(deviceData.getDeviceName())) {
                                                    showDeviceNameChangeDialog(deviceData.getHashedMac(), deviceData.getDeviceName(), true);
                                                }
                                            }
                                        }

                                        ((MainActivity) getActivity()).hideProgressDialog();
                                    }
                                });
                            } else {
                                ((MainActivity)getActivity()).hideProgressDialog();

                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        showErrorDialog(getString(R.string.error), getString(R.string.error_unable_to_set_amazon_alexa),
                                                false, false, true);
                                    }
                                });
                            }
                        }
                    }).start();
                }
            }
        });

        // Show dialog
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(!getActivity().isFinishing() && !mDialogVisible) {
                    dialog.show();
                    mDialogVisible = true;
                }
            }
        });
    }

    private void showDeviceLEDBrightnessControlDialog(final DeviceData device) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.led_brightness_control_dialog_layout, null);

        Button cancelBtn = dialogView.findViewById(R.id.cancel_btn);
        Button setButtonBrightnessBtn = dialogView.findViewById(R.id.set_brightness_btn);
        TextView titleTextView = dialogView.findViewById(R.id.title);

        titleTextView.setText(getString(R.string.led_brightness));

        final NumberPicker brightnessNumberPicker = dialogView.findViewById(R.id.brightness_number_picker);
        brightnessNumberPicker.setMinValue(0);
        // The picker's range follows the number of labels, so every index from 0 to length - 1 has
        // a displayed string.
        brightnessNumberPicker.setMaxValue(mLEDBrightnessLevelString.length - 1);
        brightnessNumberPicker.setDisplayedValues(mLEDBrightnessLevelString);
        brightnessNumberPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        brightnessNumberPicker.setWrapSelectorWheel(false);
        // The picker is zero-based and the stored brightness is one-based, so a configured level
        // of 3 selects index 2, the third entry of mLEDBrightnessLevelString.
        brightnessNumberPicker.setValue(device.getConfiguredLEDBrightness() - 1);

        alertDialogBuilder.setView(dialogView).setCancelable(false);

        final AlertDialog dialog = alertDialogBuilder.create();
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();

                mDialogVisible = false;
            }
        });

        setButtonBrightnessBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Adding 1 converts the picker index back to the one-based level, so index 0 is
                // stored and sent as level 1.
                device.setConfiguredLEDBrightness(brightnessNumberPicker.getValue() + 1);

                if(mServiceUtils != null) {
                    mServiceUtils.sendDeviceButtonBrightnessLevel(device.getHashedMac(), brightnessNumberPicker.getValue() + 1);
                }

                dialog.dismiss();

                mDialogVisible = false;
            }
        });

        // Show dialog
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(!getActivity().isFinishing() && !mDialogVisible) {
                    dialog.show();
                    mDialogVisible = true;
                }
            }
        });
    }

    public void showChangeDeviceOrderPopup() {
        // Without a user, or without a profile that has a real id, there is no device list to
        // load.
        if(mUserData == null
                || mProfileData == null
                || mProfileData.getId() == -1) {
            return;
        }

        final ArrayList<DeviceData> deviceList = mDbMgr.getDeviceList(mUserData.getId(), mProfileData.getUuid());

        // Reordering needs at least two devices. A single device gets an informational message,
        // while an empty list is reported as an error with the last flag set to true.
        if(deviceList.size() > 1) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
            View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.device_list_order_layout, null);

            TextView dialogTitle = dialogView.findViewById(R.id.title);
            RecyclerView recyclerView = dialogView.findViewById(R.id.deviceViewContainer);

            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
            linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            recyclerView.setLayoutManager(linearLayoutManager);

            final DeviceSortAdapter deviceSortAdapter = new DeviceSortAdapter(getActivity(), deviceList);
            recyclerView.setAdapter(deviceSortAdapter);

            DeviceSortTouchHelper deviceSortTouchHelper = new DeviceSortTouchHelper(deviceSortAdapter);
            ItemTouchHelper itemTouchHelper = new ItemTouchHelper(deviceSortTouchHelper);
            itemTouchHelper.attachToRecyclerView(recyclerView);

            Button dialogButton = dialogView.findViewById(R.id.okBtn);

            dialogTitle.setText(getString(R.string.change_device_position_title));
            alertDialogBuilder.setView(dialogView);

            final AlertDialog dialog = alertDialogBuilder.create();
            dialog.setCancelable(false);

            dialogButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final JSONArray deviceOrderList = new JSONArray();

                    // Positions are rewritten from the list's current order, 0 upward. For
                    // example, three devices become orders 0, 1 and 2, and each one is sent as a
                    // {"mac", "order"} pair.
                    for(int i = 0; i < deviceList.size(); i++) {
                        deviceList.get(i).setPosition(i);

                        JSONObject deviceOrderTmp = new JSONObject();

                        try {
                            deviceOrderTmp.put("mac", deviceList.get(i).getHashedMac());
                            deviceOrderTmp.put("order", deviceList.get(i).getPosition());

                            deviceOrderList.put(deviceOrderTmp);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    mDialogVisible = false;
                    dialog.dismiss();

                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            ((MainActivity)getActivity()).showProgressDialog(getString(R.string.changing_device_position_message));

                            String hashedUsername = mServiceUtils.hashString(mUserData.getUsername());
                            String serverUrl = mServiceUtils.getServerUrl(mUserData.getRegion());
                            String password = mUserData.getPassword();
                            String uniqueId = Utils.generateUniqueIdFromUUID(getActivity(), ((MainActivity)getActivity()).getWifiManager(), null);

                            JSONObject result = API.updateDeviceOrders(serverUrl, hashedUsername, password, uniqueId,
                                    deviceOrderList.toString());
                            // Same default as the other server calls: anything but a parsed 1 is
                            // treated as failure.
                            int serverResult = -1;

                            try {
                                serverResult = result.getInt("result");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            if(serverResult == 1) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The database and the rebuilt list are updated only after
                                        // the server accepts the new order. On failure, the new
                                        // positions remain only on these in-memory objects.
                                        for(int i = 0; i < deviceList.size(); i++) {
                                            mDbMgr.updateDevice(deviceList.get(i));
                                        }

                                        createNewDeviceList(false);

                                        ((MainActivity)getActivity()).hideProgressDialog();
                                    }
                                });
                            } else {
                                ((MainActivity)getActivity()).hideProgressDialog();

                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        showErrorDialog(getString(R.string.error), getString(R.string.error_unable_to_change_device_order),
                                                false, false, true);
                                    }
                                });
                            }
                        }
                    }).start();

                }
            });

            // Show dialog
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(!getActivity().isFinishing() && !mDialogVisible) {
                        dialog.show();
                        mDialogVisible = true;
                    }
                }
            });

            // Show info dialog
            showChangeDeviceOrderInfoDialog();
        } else if(deviceList.size() == 1) {
            showErrorDialog(getString(R.string.info), getString(R.string.error_more_than_1_device_required_to_order),
                    false, false, false);
        } else {
            showErrorDialog(getString(R.string.error), getString(R.string.error_more_than_1_device_required_to_order),
                    false, false, true);
        }
    }

    private void showChangeDeviceOrderInfoDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity()).setCancelable(false);
        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.error_dialog_layout, null);

        TextView titlePane = dialogView.findViewById(R.id.title);
        TextView messagePane = dialogView.findViewById(R.id.message);
        Button button1 = dialogView.findViewById(R.id.btn1);
        Button button2 = dialogView.findViewById(R.id.btn2);

        titlePane.setText(getString(R.string.info));
        messagePane.setText(getString(R.string.change_device_order_help));

        alertDialogBuilder.setView(dialogView);
        alertDialogBuilder.setCancelable(false);

        final AlertDialog dialog = alertDialogBuilder.create();

        // The shared error layout is reused here with only the second button shown as OK, and the
        // first button hidden.
        if(button2.getVisibility() != View.VISIBLE) {
            button2.setVisibility(View.VISIBLE);
        }

        button2.setText(getString(R.string.ok));

        button2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        if(button1.getVisibility() == View.VISIBLE) {
            button1.setVisibility(View.GONE);
        }

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The finishing check is the only guard here, for the same reason as the dialog
                // flag is not used.
                if (!getActivity().isFinishing()) {
                    dialog.show();
                }
            }
        });
    }

    /**
     * Drag callback for the reorder dialog: vertical drags swap adjacent entries in the adapter,
     * and swiping is switched off.
     */
    private class DeviceSortTouchHelper extends ItemTouchHelper.SimpleCallback {
        private DeviceSortAdapter mDeviceSortAdapter;

        public DeviceSortTouchHelper(DeviceSortAdapter deviceSortAdapter) {
            // Left and right are passed as swipe flags, but getSwipeDirs returns 0, so no swipe is
            // ever started.
            super(ItemTouchHelper.UP | ItemTouchHelper.DOWN, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT);

            mDeviceSortAdapter = deviceSortAdapter;
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            // Returning true tells ItemTouchHelper that the move was applied, so it keeps dragging
            // from the new slot.
            mDeviceSortAdapter.swap(viewHolder.getAdapterPosition(), target.getAdapterPosition());

            return true;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {

        }

        /**
         * Returning 0 disables swiping for every row, which is why onSwiped has nothing to handle.
         */
        @Override
        public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            return  0;
        }
    }
}
