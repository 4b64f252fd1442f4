package com.zalvavel.smartswitch.main;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.zalvavel.smartswitch.R;
import com.zalvavel.smartswitch.application.SmartSwitchApplication;
import com.zalvavel.smartswitch.data.DeviceData;
import com.zalvavel.smartswitch.data.DeviceViewData;
import com.zalvavel.smartswitch.services.SmartSwitchServiceUtils;
import com.zalvavel.smartswitch.utils.DbMgr;
import com.zalvavel.smartswitch.utils.Utils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

// This file shows one section of the DeviceListFragment class. The section holds the dialogs
// for device info, firmware update, and current limit handling.
// Members used here but declared elsewhere in the class:
//   public void verifyMasterNames()
//   public int getMasterNameIndex(String s)
//   private void disableDeviceButton(DeviceViewData data, boolean z)
//   public void setAllDeviceDisconnected()
//   public void showProcessDialogOnDeviceView(RelativeLayout layout, boolean z, boolean z1, String s)
//   private class CallbackHandler extends Handler
public class DeviceListFragment extends Fragment {
    private String[] mCurrentLimitString;
    private DbMgr mDbMgr;
    private String mDeviceRunningtimeMac = null;
    private TextView mDeviceRunningtimeTextView = null;
    private HashMap<String, DeviceViewData> mDeviceViewMap;
    private SmartSwitchServiceUtils mServiceUtils;
    private boolean mDialogVisible = false;
    private boolean mIsErrorDialogVisible = false;
    private boolean mIsFinish = false;
    private CallbackHandler mCallbackHandler = new CallbackHandler(this);

    // private function
    private void showInternetDisconnectedDialog() {
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity()).setCancelable(false);
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View dialogView = inflater.inflate(R.layout.error_dialog_layout, null);
        TextView title = (TextView) dialogView.findViewById(R.id.title);
        TextView message = (TextView) dialogView.findViewById(R.id.message);
        Button btn1 = (Button) dialogView.findViewById(R.id.btn1);
        Button btn2 = (Button) dialogView.findViewById(R.id.btn2);

        String titleStr = getString(R.string.error);
        String messageStr = getString(R.string.error_data_disconnected);

        title.setText(titleStr);

        message.setText(messageStr);

        title.setBackgroundColor(Color.parseColor("#db0000"));


        btn2.setBackgroundResource(R.drawable.round_side_red_button);

        alertDialogBuilder.setView(dialogView);

        final AlertDialog dialog = alertDialogBuilder.create();


        // The error layout is shared by several dialogs, so each one sets button visibility
        // itself. This one keeps only btn2.
        if (btn1.getVisibility() == View.VISIBLE) {
            btn1.setVisibility(View.GONE);
        }
        if (btn2.getVisibility() != View.VISIBLE) {
            btn2.setVisibility(View.VISIBLE);
        }
        btn2.setText(getString(R.string.ok));
        btn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // This dialog has its own flag, mIsErrorDialogVisible, so it can appear over a
                // device dialog that already holds mDialogVisible.
                mIsErrorDialogVisible = false;
                mIsFinish = true;
                ((MainActivity)getActivity()).setFinish(true);
                ((MainActivity)getActivity()).stopProcess(true);
            }
        });
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The check is made inside the UI-thread runnable, so repeated calls while the
                // error is shown do not stack dialogs. Devices are marked disconnected only on the
                // first display.
                if (!getActivity().isFinishing() && !mIsErrorDialogVisible) {
                    dialog.show();
                    mIsErrorDialogVisible = true;
                    setAllDeviceDisconnected();
                    ((MainActivity)getActivity()).stopProcess(false);
                }
            }
        });
    }

    /**
     * Asks whether to start a firmware update on the device with hashedMac. On OK it marks the
     * device and its view as updating, starts the power usage download, and cuts off every device
     * whose master is this one.
     */
    private void showUpdateFirmwareDialog(String title, String message, final String hashedMac) {
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity()).setCancelable(false);
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View dialogView = inflater.inflate(R.layout.error_dialog_layout, null);
        TextView dialogTitle = (TextView) dialogView.findViewById(R.id.title);
        TextView dialogMsg = (TextView) dialogView.findViewById(R.id.message);
        Button btn1 = (Button) dialogView.findViewById(R.id.btn1);
        Button btn2 = (Button) dialogView.findViewById(R.id.btn2);
        dialogTitle.setText(title);
        dialogMsg.setText(message);

        alertDialogBuilder.setView(dialogView);

        final AlertDialog dialog = alertDialogBuilder.create();

        if (btn1.getVisibility() != View.VISIBLE) {
            btn1.setVisibility(View.VISIBLE);
        }
        btn1.setText(getString(R.string.ok));
        btn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This assumes hashedMac has an entry in mDeviceViewMap. The synchronized block on
                // the next line throws if the entry is missing.
                final DeviceViewData viewData = mDeviceViewMap.get(hashedMac);
                synchronized (viewData.getDeviceViewDataMutex()) {
                    viewData.resetDeviceReportReceivedCounter();
                    viewData.setFirmwareUpdating(true);
                    viewData.setStartUpdating(false);
                }

                DeviceData deviceData = ((MainActivity)getActivity()).getDeviceFromUserDeviceDataList(hashedMac);
                if (deviceData != null) {
                    deviceData.setFirmwareUpdateStatus(true);
                    deviceData.setFirmwareUpdateMsgSent(false);
                    deviceData.setFirmwareUpdateRequestedTime(Utils.getTimeInSec());
                    deviceData.startPowerUsageDataCountDownload();
                }
                mDialogVisible = false;
                // Clears every pending message on mCallbackHandler, so nothing queued earlier runs
                // against the device state just switched to updating.
                mCallbackHandler.removeCallbacksAndMessages(null);
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (viewData != null) {
                            View v = viewData.getDeviceView();
                            DeviceData deviceData = ((MainActivity)getActivity()).getDeviceFromUserDeviceDataList(viewData.getDeviceHashedMac());
                            RelativeLayout updateView = (RelativeLayout)v.findViewById(R.id.update_progress_layout);
                            if (updateView != null) {
                                showProcessDialogOnDeviceView(updateView, true, true, getActivity().getString(R.string.downloading_power_usage_data));
                            }
                            disableDeviceButton(viewData, true);
                            ArrayList<String> slaveList = new ArrayList<>();
                            // Any other device whose master is hashedMac is shown as busy,
                            // cleared, and disconnected. It must not keep running through a master
                            // that is updating.
                            for (Map.Entry<String, DeviceViewData> viewDataEntry : mDeviceViewMap.entrySet()) {
                                DeviceViewData d = viewDataEntry.getValue();
                                DeviceData slaveDeviceData = ((MainActivity)getActivity()).getDeviceFromUserDeviceDataList(d.getDeviceHashedMac());
                                // Each map entry must have a matching device in the user device
                                // list. A missing one makes slaveDeviceData null here.
                                if (!TextUtils.isEmpty(slaveDeviceData.getMasterHashedMac())
                                        && slaveDeviceData.getMasterHashedMac().equals(hashedMac)
                                        && !slaveDeviceData.getHashedMac().equals(hashedMac)) {
                                    RelativeLayout updateView2 = (RelativeLayout)d.getDeviceView().findViewById(R.id.update_progress_layout);
                                    if (updateView2 != null) {
                                        if (d.isFirmwareUpdating())
                                            showProcessDialogOnDeviceView(updateView2, true, true, null);
                                        else
                                            showProcessDialogOnDeviceView(updateView2, true, false, null);
                                    }
                                    // This locks the master's view mutex, not the slave's, while
                                    // the slave view d is changed.
                                    synchronized (viewData.getDeviceViewDataMutex()) {
                                        d.setStartUpdating(false);
                                        d.setFirmwareUpdating(true);
                                        d.resetDeviceReportReceivedCounter();
                                        slaveDeviceData.setDeviceReport(null);
                                    }
                                    //disconnect slave device in firmware update
                                    slaveDeviceData.setMasterHashedMac(null);
                                    mServiceUtils.stopDeviceConnection(slaveDeviceData.getHashedMac());
                                    disableDeviceButton(d, true);
                                    slaveList.add(slaveDeviceData.getHashedMac());
                                }
                            }
                        }
                    }
                });
                dialog.dismiss();
                mDialogVisible = false;
            }
        });
        if (btn2.getVisibility() != View.VISIBLE) {
            btn2.setVisibility(View.VISIBLE);
        }
        btn2.setText(getString(R.string.cancel));
        btn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                mDialogVisible = false;
            }
        });

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!getActivity().isFinishing() && !mDialogVisible) {
                    dialog.show();
                    mDialogVisible = true;
                }
            }
        });
    }

    /**
     * Shows details for one device. The hash, log switch, running time, reset button and
     * connection type appear only when LOG_VALUE has bit 0x2000 set.
     */
    private void showDeviceInfoDialog(final DeviceData device) {
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View dialogView = inflater.inflate(R.layout.device_info_dialog_layout, null);
        TextView title = (TextView) dialogView.findViewById(R.id.title);
        TextView deviceFirmwareVer = (TextView) dialogView.findViewById(R.id.device_firmware_ver);
        TextView deviceHash = (TextView) dialogView.findViewById(R.id.device_hash);
        TextView deviceModelNumber = (TextView) dialogView.findViewById(R.id.device_model_number);
        TextView masterIndicatorTextView = (TextView) dialogView.findViewById(R.id.master_device_indicator);
        final Switch logSwitch = (Switch) dialogView.findViewById(R.id.log_btn);
        LinearLayout deviceRunningTimeLayout = (LinearLayout) dialogView.findViewById(R.id.device_running_time_layout);
        final TextView deviceRunningTimeTextView = (TextView) dialogView.findViewById(R.id.device_running_time);
        TextView connectionTypeTextView = (TextView) dialogView.findViewById(R.id.connection_type);
        Button closeBtn = (Button) dialogView.findViewById(R.id.close_btn);
        Button resetBtn = (Button) dialogView.findViewById(R.id.resetBtn);

        alertDialogBuilder.setView(dialogView)
                .setCancelable(false);

        final AlertDialog dialog = alertDialogBuilder.create();
        if ((SmartSwitchApplication.LOG_VALUE & 0x2000) >= 1 && logSwitch != null) {
            // This splits the hashed MAC after 20 characters so it fits on two lines. It assumes
            // the hash is at least 20 characters long, or substring throws.
            deviceHash.setText(device.getHashedMac().substring(0, 20) + "\n" + device.getHashedMac().substring(20));
            deviceHash.setVisibility(View.VISIBLE);
            // The log setting is stored per device under "<hashedMac>_key" in the "SmartSwitch"
            // preferences.
            final String logKey = String.format("%s_key", device.getHashedMac());
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    SharedPreferences pref = getActivity().getSharedPreferences("SmartSwitch", Context.MODE_PRIVATE);
                    boolean isLegacyLogEnable = pref.getBoolean(logKey, false);
                    logSwitch.setChecked(isLegacyLogEnable);
                }
            });

            logSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    SharedPreferences pref = getActivity().getSharedPreferences("SmartSwitch", Context.MODE_PRIVATE);
                    SharedPreferences.Editor edit = pref.edit();
                    logSwitch.setChecked(isChecked);
                    edit.putBoolean(logKey, isChecked);
                    edit.apply();

                    // send the log level to the device
                    if (mServiceUtils != null) {
                        // When checked, log level 3 is sent to the device. When unchecked, 0 is
                        // sent.
                        mServiceUtils.sendLogLevelMsg(device.getHashedMac(), isChecked ? 3 : 0);
                    }
                }
            });
            if (logSwitch.getVisibility() == View.GONE) {
                logSwitch.setVisibility(View.VISIBLE);
            }

            if (deviceRunningTimeTextView != null) {
                long runTimeValue;

                // Pid02 devices take their running time from the sensor report and the rest from
                // the device report. That report must not be null here.
                if (device.getDeviceType().equals("Pid02")) {
                    runTimeValue = device.getSensorReport().getSensorRunningTime();
                } else {
                    runTimeValue = device.getDeviceReport().getDeviceRunningTime();
                }

                // A running time of zero or less shows as NA instead of a date.
                if (runTimeValue <= 0) {
                    deviceRunningTimeTextView.setText(getString(R.string.NA));
                } else {
                    deviceRunningTimeTextView.setText(Utils.parseCustomDateToString(Utils.getRunTimeDate(runTimeValue)));
                }
                if (deviceRunningTimeLayout != null) {
                    deviceRunningTimeLayout.setVisibility(View.VISIBLE);
                }

                // Remembers the open running-time view and its device so it can be updated while
                // the dialog is open. Close and reset clear both.
                mDeviceRunningtimeTextView = deviceRunningTimeTextView;
                mDeviceRunningtimeMac = device.getHashedMac();
            }
            if (resetBtn != null) {
                resetBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mServiceUtils != null) {
                            mServiceUtils.setDeviceSetup(device.getHashedMac());
                        }
                        mDeviceRunningtimeTextView = null;
                        mDeviceRunningtimeMac = null;
                        dialog.dismiss();
                        mDialogVisible = false;
                    }
                });
                resetBtn.setVisibility(View.VISIBLE);
            }

            if (connectionTypeTextView != null && mServiceUtils != null) {
                int connectionTypeValue = mServiceUtils.getConnectionType(device.getHashedMac());

                String connectionTypeStr = "";
                // The connection type is shown only for masters. Codes 0 to 5 map to labels, and
                // any other code shows an empty string.
                if (device.isMaster()) {
                    switch (connectionTypeValue) {
                        case 0:
                            connectionTypeStr = "Stun - Host";
                            break;
                        case 1:
                            connectionTypeStr = "Stun - Server Reflex";
                            break;
                        case 2:
                            connectionTypeStr = "Stun - Peer Reflex";
                            break;
                        case 3:
                            connectionTypeStr = "Stun - Relay";
                            break;
                        case 4:
                            connectionTypeStr = "Stun - Relay Peer Reflex";
                            break;
                        case 5:
                            connectionTypeStr = "MDNS";
                            break;
                    }
                    connectionTypeTextView.setText(connectionTypeStr);
                    connectionTypeTextView.setVisibility(View.VISIBLE);
                } else {
                    connectionTypeTextView.setVisibility(View.GONE);
                }
            }
        }

        String titleStr = device.getDeviceName();

        title.setText(titleStr);
        if (deviceFirmwareVer != null) {
            String version = device.getDeviceFirmwareVersionString();
            if (!TextUtils.isEmpty(version)) {
                deviceFirmwareVer.setText(version);
            }
        }
        if (device.getDeviceType().equals("Pid00")) {
            deviceModelNumber.setText(getString(R.string.single_switch_model));
        } else if (device.getDeviceType().equals("Pid03")) {
            deviceModelNumber.setText(getString(R.string.multi_2_floor_switch_model));
        } else if (device.getDeviceType().equals("Pid01")) {
            deviceModelNumber.setText(getString(R.string.multi_3_floor_switch_model));
        } else if (device.getDeviceType().equals("Pid02")) {
            deviceModelNumber.setText(R.string.motion_sensor_switch_model);
        }
        // The master name list is refreshed before it is indexed, so the master or slave number
        // matches the current list.
        verifyMasterNames();
        if (device.isMaster()) {
            int index = getMasterNameIndex(device.getHashedMac());
            if (index > -1 && masterIndicatorTextView != null) {
                // Indexes count from zero and the label counts from one, so index 0 shows as 1.
                // Index -1 means the device is not in the list, and the label is left alone.
                masterIndicatorTextView.setText(String.format(getString(R.string.master_indicator), index + 1));
            }
        } else {
            // A slave is labelled with the number of its master, looked up by the master's hashed
            // MAC.
            int index = getMasterNameIndex(device.getMasterHashedMac());
            if (index > -1 && masterIndicatorTextView != null) {
                masterIndicatorTextView.setText(String.format(getString(R.string.slave_indicator), index + 1));
            }
        }

        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDeviceRunningtimeTextView = null;
                mDeviceRunningtimeMac = null;
                dialog.dismiss();
                mDialogVisible = false;
            }
        });
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A dialog is shown only if the activity is not finishing and no other dialog from
                // this fragment is visible. Otherwise the new dialog is dropped without being
                // shown.
                if (!getActivity().isFinishing() && !mDialogVisible) {
                    dialog.show();
                    mDialogVisible = true;
                }
            }
        });
    }
    /**
     * Lets the user pick a current limit in steps of 500. High picks need confirmation in a
     * warning dialog.
     */
    private void showDeviceCurrentLimitDialog(final DeviceData device) {
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View dialogView = inflater.inflate(R.layout.max_current_limit_dialog_layout, null);
        Button cancelBtn = (Button) dialogView.findViewById(R.id.cancel_btn);
        Button setLimit = (Button) dialogView.findViewById(R.id.set_limit_btn);
        TextView title = (TextView) dialogView.findViewById(R.id.title);
        final NumberPicker limitNumberPicker = (NumberPicker) dialogView.findViewById(R.id.limit_number_picker);
        limitNumberPicker.setMinValue(0);
        // Picker indices run from 0 to one less than the number of labels in mCurrentLimitString.
        // Label i is shown for limit (i + 1) * 500.
        limitNumberPicker.setMaxValue(mCurrentLimitString.length - 1);
        limitNumberPicker.setDisplayedValues(mCurrentLimitString);
        limitNumberPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        limitNumberPicker.setWrapSelectorWheel(false);

        // Picker index i stands for a limit of (i + 1) * 500, so the stored limit maps back as
        // limit / 500 - 1. A stored 1500 selects index 2. A stored limit below 500 gives a
        // negative index, which NumberPicker clamps to the minimum.
        limitNumberPicker.setValue((device.getConfiguredCurrentLimit() / 500) - 1);

        String titleStr = getString(R.string.current_limit);

        title.setText(titleStr);

        alertDialogBuilder.setView(dialogView)
                .setCancelable(false);

        final AlertDialog dialog = alertDialogBuilder.create();

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                mDialogVisible = false;
            }
        });
        setLimit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker is dismissed and its flag cleared before any warning dialog opens,
                // because every dialog here refuses to show while mDialogVisible is set.
                dialog.dismiss();
                mDialogVisible = false;
                final int newLimit = limitNumberPicker.getValue();

                String title = getString(R.string.warning);
                String message = getString(R.string.warning_current_limit_over_10_amphere);

                // Index 20 and above, which is 10500 and up, goes through the warning dialog
                // first. Lower picks are applied at once.
                if (newLimit >= 20) {
                    showDeviceCurrentLimitWarningDialog(title, message, device, newLimit);
                } else {
                    // Turns the picker index back into the stored limit. Index 2 gives 3 * 500 =
                    // 1500. The value sent to the service is ten times that, 15000.
                    int value = (newLimit + 1) * 500;
                    // The limit is saved and sent only when it changed, so picking the same value
                    // again sends nothing.
                    if (device.getConfiguredCurrentLimit() != value) {
                        device.setConfiguredCurrentLimit(value);
                        mDbMgr.updateDevice(device);
                        if (mServiceUtils != null) {
                            mServiceUtils.sendCurrentLimit(device.getHashedMac(), value * 10);
                        }
                    }
                }
            }
        });
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!getActivity().isFinishing() && !mDialogVisible) {
                    dialog.show();
                    mDialogVisible = true;
                }
            }
        });
    }
    /**
     * Confirms a high current limit. currentValue is the picker index, not the limit itself.
     */
    private void showDeviceCurrentLimitWarningDialog(String title, String message, final DeviceData device, final int currentValue) {
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity()).setCancelable(false);
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View dialogView = inflater.inflate(R.layout.error_dialog_layout, null);
        TextView dialogTitle = (TextView) dialogView.findViewById(R.id.title);
        TextView dialogMsg = (TextView) dialogView.findViewById(R.id.message);
        Button btn1 = (Button) dialogView.findViewById(R.id.btn1);
        Button btn2 = (Button) dialogView.findViewById(R.id.btn2);

        dialogTitle.setText(title);
        dialogTitle.setBackgroundColor(Color.parseColor("#db0000"));
        dialogMsg.setText(message);

        alertDialogBuilder.setView(dialogView);

        final AlertDialog dialog = alertDialogBuilder.create();

        if (btn1.getVisibility() != View.VISIBLE) {
            btn1.setVisibility(View.VISIBLE);
        }
        btn1.setText(getString(R.string.ok));
        btn1.setBackgroundResource(R.drawable.round_side_red_button);
        btn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same index-to-limit mapping as the direct path in showDeviceCurrentLimitDialog:
                // (index + 1) * 500 is stored, and ten times that is sent. Keep the two in step.
                int value = (currentValue + 1) * 500;
                if (device.getConfiguredCurrentLimit() != value) {
                    device.setConfiguredCurrentLimit(value);
                    mDbMgr.updateDevice(device);
                    if (mServiceUtils != null) {
                        mServiceUtils.sendCurrentLimit(device.getHashedMac(), value * 10);
                    }
                }

                dialog.dismiss();
                mDialogVisible = false;
            }
        });
        if (btn2.getVisibility() != View.VISIBLE) {
            btn2.setVisibility(View.VISIBLE);
        }
        btn2.setText(getString(R.string.cancel));
        btn2.setBackgroundResource(R.drawable.round_side_red_button);
        btn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                mDialogVisible = false;
                // Cancel reopens the picker rather than leaving the user with no dialog.
                // mDialogVisible is cleared first so that the new dialog's show check passes.
                showDeviceCurrentLimitDialog(device);
            }
        });

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!getActivity().isFinishing() && !mDialogVisible) {
                    dialog.show();
                    mDialogVisible = true;
                }
            }
        });
    }

}
