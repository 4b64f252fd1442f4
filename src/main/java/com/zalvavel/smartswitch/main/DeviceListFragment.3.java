package com.zalvavel.smartswitch.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvavel.smartswitch.R;
import com.zalvavel.smartswitch.application.SmartSwitchApplication;
import com.zalvavel.smartswitch.data.DeviceData;
import com.zalvavel.smartswitch.data.DeviceReport;
import com.zalvavel.smartswitch.data.DeviceVersion;
import com.zalvavel.smartswitch.data.DeviceViewData;
import com.zalvavel.smartswitch.data.SensorData;
import com.zalvavel.smartswitch.data.SensorReport;
import com.zalvavel.smartswitch.services.SmartSwitchServiceUtils;
import com.zalvavel.smartswitch.utils.Utils;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;
import org.json.JSONObject;

/**
 * Device list fragment.
 * Contains the device list page UI and logic.
 */
public class DeviceListFragment extends Fragment {
    private String[] mCurrentLimitString;
    private String mDeviceRunningtimeMac;
    private TextView mDeviceRunningtimeTextView;
    private HashMap<String, DeviceViewData> mDeviceViewMap;
    private SmartSwitchServiceUtils mServiceUtils;
    private boolean mFragmentAlreadyLoaded = false;

    /**
     * Applies one device report to the matching card in mDeviceViewMap. Reports for devices
     * without a card are only logged. While a firmware update is running, reports are dropped
     * until the card says updating can start.
     */
    private void updateDeviceReportToView(DeviceReport deviceReport) {
        DeviceViewData data = mDeviceViewMap.get(deviceReport.getHashedMac());
        if (data != null) {
            if (data.isFirmwareUpdating() && !data.canStartUpdating()) {
                return;
            }
            // deviceData is used below for the time zone and the device name, so the device must
            // also be in the activity's user device list.
            DeviceData deviceData = ((MainActivity) getActivity())
                    .getDeviceFromUserDeviceDataList(data.getDeviceHashedMac());

            // Reset device refresh counter
            data.resetRefreshCounter();

            View deviceView = data.getDeviceView();
            View graphIcon = deviceView.findViewById(R.id.graph_icon);
            // A report from a card marked disconnected switches it back to connected before any
            // values are written.
            if (data.isDisconnected()) {
                // Set UI connected.
                data.setDisconnected(false);
                setDeviceConnected(data, true);
            }

            // Update switch data.
            if (deviceReport.getSwitchState() != null) {
                updatePowerSwitchData(deviceReport.getSwitchState());
            }

            TextView rmsCurrentText = (TextView) deviceView
                    .findViewById(R.id.device_rms_current_text);
            TextView peakCurrentText = (TextView) deviceView
                    .findViewById(R.id.device_peak_current);
            TextView rmsVoltText = (TextView) deviceView
                    .findViewById(R.id.device_rms_volt_text);
            TextView lineFreqText = (TextView) deviceView
                    .findViewById(R.id.device_line_freq_text);
            TextView activePwrText = (TextView) deviceView
                    .findViewById(R.id.device_rms_power_text);
            TextView totlaUsageText = (TextView) deviceView
                    .findViewById(R.id.device_total_usage_text);

            View deviceLastManipulateTimeLayout = deviceView
                    .findViewById(R.id.device_last_manipulate_time_layout);
            TextView deviceLastManipulateTimeText = (TextView) deviceView
                    .findViewById(R.id.device_last_manipulate_time);

            View deviceShutOffTimeLayout = deviceView
                    .findViewById(R.id.device_shut_off_time_layout);
            TextView deviceShutOffTimeText = (TextView) deviceView
                    .findViewById(R.id.device_shut_off_time);

            // Readings are written only when power is available (value 1); otherwise the previous
            // texts stay as they are. Each text getter returns a value and a unit, joined as e.g.
            // "0.52 A".
            if (deviceReport.getPowerAvail() == 1) {
                String[] rmsCurrentStringArr = deviceReport.getRmsCurrentText(getActivity());
                String[] peakCurrentStringArr = deviceReport.getPeakCurrentText(getActivity());
                String[] rmsVoltStringArr = deviceReport.getRmsVoltText(getActivity());
                String[] lineFreqStringArr = deviceReport.getLineFrequencyText(getActivity());
                String[] activePwrStringArr = deviceReport.getRmsPowerText(getActivity());
                String[] totalUsageStringArr = deviceReport.getTotalUsageText(getActivity());

                if (rmsCurrentText != null && rmsCurrentStringArr != null) {
                    rmsCurrentText.setText(rmsCurrentStringArr[0] + " " + rmsCurrentStringArr[1]);
                }
                if (peakCurrentText != null && peakCurrentStringArr != null) {
                    peakCurrentText.setText(peakCurrentStringArr[0] + " " + peakCurrentStringArr[1]);
                }
                if (rmsVoltText != null && rmsVoltStringArr != null) {
                    rmsVoltText.setText(rmsVoltStringArr[0] + " " + rmsVoltStringArr[1]);
                }
                if (lineFreqText != null && lineFreqStringArr != null) {
                    lineFreqText.setText(lineFreqStringArr[0] + " " + lineFreqStringArr[1]);
                }
                if (activePwrText != null && activePwrStringArr != null) {
                    activePwrText.setText(activePwrStringArr[0] + " " + activePwrStringArr[1]);
                }
                if (totlaUsageText != null && totalUsageStringArr != null) {
                    totlaUsageText.setText(totalUsageStringArr[0] + " " + totalUsageStringArr[1]);
                }
                // The graph icon appears with the first report that has power, and is never hidden
                // again here.
                if (graphIcon != null) {
                    if (graphIcon.getVisibility() == View.INVISIBLE) {
                        graphIcon.setVisibility(View.VISIBLE);
                    }
                }
            }

            // Running time is shown only in the one text view tied to mDeviceRunningtimeMac, and
            // only for that device's reports. Zero or negative means unknown and shows NA.
            if (mDeviceRunningtimeMac != null && mDeviceRunningtimeTextView != null
                    && mDeviceRunningtimeMac.equals(deviceReport.getHashedMac())) {
                try {
                    if (deviceReport.getDeviceRunningTime() <= 0) {
                        // The text is set through runOnUiThread, so this still works when the
                        // report arrives off the UI thread.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mDeviceRunningtimeTextView.setText(getString(R.string.NA));
                            }
                        });
                    } else {
                        final String runTimeStr = Utils.parseCustomDateToString(Utils
                                .getRunTimeDate(deviceReport.getDeviceRunningTime()));
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mDeviceRunningtimeTextView.setText(runTimeStr);
                            }
                        });
                    }
                } catch (Exception e) {
                }
            }
            // Times arrive in seconds. They are multiplied by 1000 to get milliseconds before the
            // check, so zero or negative hides the row.
            if ((deviceReport.getLastManipulatedTime() * 1000L) > 0) {
                if (deviceLastManipulateTimeText != null
                        && deviceLastManipulateTimeLayout != null) {
                    long deviceLastManipulateTime = deviceReport
                            .getLastManipulatedTime() * 1000L;
                    // A fixed 2,208,988,800,000 ms offset is subtracted to move the device's epoch
                    // onto the Java epoch. The device's own time zone offset is then taken off,
                    // and the result is formatted in the device's time zone ID, not the phone's.
                    deviceLastManipulateTime -= 2208988800000L;
                    Date date = new Date(deviceLastManipulateTime
                            - deviceData.getTimeZoneOffset());
                    SimpleDateFormat sdf = new SimpleDateFormat();
                    sdf.setTimeZone(TimeZone.getTimeZone(deviceData.getTimeZoneID()));
                    String dateStr = sdf.format(date);
                    deviceLastManipulateTimeText.setText(dateStr);
                    // The last manipulated row switches between GONE and VISIBLE, so it takes no
                    // space while hidden.
                    if (deviceLastManipulateTimeLayout.getVisibility() == View.GONE) {
                        deviceLastManipulateTimeLayout.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                if (deviceLastManipulateTimeText != null
                        && deviceLastManipulateTimeLayout != null) {
                    if (deviceLastManipulateTimeLayout.getVisibility() == View.VISIBLE) {
                        deviceLastManipulateTimeLayout.setVisibility(View.GONE);
                    }
                }
            }
            // The shut off time follows the same seconds, epoch and time zone steps as the last
            // manipulated time.
            if ((deviceReport.getDeviceShutOffTime() * 1000L) > 0) {
                if (deviceShutOffTimeText != null && deviceShutOffTimeLayout != null) {
                    long deviceShutOffTimme = deviceReport.getDeviceShutOffTime() * 1000L;
                    deviceShutOffTimme -= 2208988800000L;
                    Date date = new Date(deviceShutOffTimme - deviceData.getTimeZoneOffset());
                    SimpleDateFormat sdf = new SimpleDateFormat();
                    // The default zone is replaced on the next line, so only the device's zone ID
                    // affects the output.
                    sdf.setTimeZone(TimeZone.getDefault());
                    sdf.setTimeZone(TimeZone.getTimeZone(deviceData.getTimeZoneID()));
                    String dateStr = sdf.format(date);
                    deviceShutOffTimeText.setText(dateStr);
                    // The shut off row switches between INVISIBLE and VISIBLE, so its space stays
                    // in the layout.
                    if (deviceShutOffTimeLayout.getVisibility() == View.INVISIBLE) {
                        deviceShutOffTimeLayout.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                if (deviceShutOffTimeLayout != null
                        && deviceShutOffTimeLayout.getVisibility() != View.VISIBLE) {
                    deviceShutOffTimeLayout.setVisibility(View.INVISIBLE);
                }
            }

            if (deviceReport.didDeivceTurnedOffDueToCurrentLimit()) {
                // The limit is stored in steps of 500 and converted to a 0-based index into
                // mCurrentLimitString. For example, 1500 / 500 - 1 = 2 picks the third label. The
                // array must hold an entry for every limit the device can report.
                int current = (deviceReport.getDeviceCurrentLimit() / 500) - 1;
                String title = getString(R.string.alert);
                String message = String.format(
                        getString(R.string.warning_current_limit_event_message),
                        deviceData.getDeviceName(),
                        mCurrentLimitString[current]);
                // Only one such alert is shown at a time, through mDialogVisible. Confirming it
                // sends the clear-overcurrent command for this device.
                showDeviceEventOccuredDialog(title, message, 1, deviceReport.getHashedMac());
            }
        } else {
            if (SmartSwitchApplication.LOG)
                Utils.printLog(4096, "SmartSwitch", "updateDeviceReportToView: "
                        + "device is null......");
        }
    }

    /**
     * Builds or refreshes the device report from the server's JSON status. Keys that are missing
     * keep -1, so a reading the server does not send is stored as -1.
     */
    public void updateDeviceDataReceivedFromServer(DeviceData deviceData) {
        if (deviceData.getServerDeviceStatusData() != null) {
            try {
                JSONObject representation = new JSONObject(
                        deviceData.getServerDeviceStatusData());

                int rmsCurrent = -1;
                int rmsVolt = -1;
                int lineFreq = -1;
                int activePwr = -1;
                float totalUsage = -1;
                if (representation.has("current")) {
                    rmsCurrent = representation.getInt("current");
                }
                if (representation.has("voltage")) {
                    rmsVolt = representation.getInt("voltage");
                }
                if (representation.has("line_frequency")) {
                    lineFreq = representation.getInt("line_frequency");
                }
                if (representation.has("active_power")) {
                    activePwr = representation.getInt("active_power");
                }
                if (representation.has("total_power")) {
                    totalUsage = (float) representation.getDouble("total_power");
                }
                DeviceReport deviceReport = null;
                // A new report is created with power available set to 1 so the readings above get
                // shown. Fields the server does not provide are -1. The switch state and last
                // manipulated time come from deviceData.
                if (deviceData.getDeviceReport() == null) {
                    // If there is no device report yet, create empty device
                    // report using server received data.
                    deviceReport = new DeviceReport(deviceData.getHashedMac(), 1,
                            rmsCurrent, -1, rmsVolt, activePwr, -1, -1, -1,
                            lineFreq, -1, 0, -1, totalUsage,
                            deviceData.getRawSwitchState(),
                            deviceData.getServerDeviceLastManipulatedTime(), -1L, -1L, -1, -1, null);
                } else {
                    // If device report already exist, update device report
                    // fields with server received data.
                    deviceReport = deviceData.getDeviceReport();
                    // An existing report keeps its other fields. Only the server-supplied readings
                    // and the switch state are replaced, including with -1 when a key was absent.
                    deviceReport.setRmsCurrent(rmsCurrent);
                    deviceReport.setRmsVolt(rmsVolt);
                    deviceReport.setActivePwr(activePwr);
                    deviceReport.setLineFreq(lineFreq);
                    deviceReport.setTotalUsage(totalUsage);
                    deviceReport.setSwitchState(deviceData.getRawSwitchState());
                }
                deviceData.setDeviceReport(deviceReport);
                // The report is always stored on deviceData. The view is touched only once the
                // fragment has loaded, because before that there may be no cards in
                // mDeviceViewMap.
                if (mFragmentAlreadyLoaded) {
                    updateDeviceReportToView(deviceReport);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Applies server data to every device in the activity's list. If the list is null, nothing
     * happens.
     */
    public void updateDeviceDataListReceivedFromServer() {
        ArrayList<DeviceData> deviceDataList = ((MainActivity) getActivity()).
                getUserDeviceDataList();
        if (deviceDataList != null) {
            for (int i = 0; i < deviceDataList.size(); i++) {
                DeviceData deviceData = deviceDataList.get(i);
                updateDeviceDataReceivedFromServer(deviceData);
            }
        }
    }

    /**
     * Shows or hides the firmware update icon on a device card. It uses INVISIBLE rather than
     * GONE, so the card layout does not shift.
     */
    private void updateNewFirmwareState(String deviceMacAddr, boolean newFirmwareExist) {
        DeviceViewData data = mDeviceViewMap.get(deviceMacAddr);
        if (data != null) {
            View deviceView = data.getDeviceView();
            View newFirmWareIcon = deviceView.findViewById(R.id.update_firmware_icon);
            if (newFirmWareIcon != null) {
                if (newFirmwareExist) {
                    if (newFirmWareIcon.getVisibility() != View.VISIBLE) {
                        newFirmWareIcon.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (newFirmWareIcon.getVisibility() != View.INVISIBLE) {
                        newFirmWareIcon.setVisibility(View.INVISIBLE);
                    }
                }
            }
        } else {
            if (SmartSwitchApplication.LOG)
                Utils.printLog(4096, "SmartSwitch", "updateDeviceReportToView: "
                        + "device is null......");
        }
    }

    /**
     * Stores the firmware text as "FW v<version>.<service pack>", e.g. "FW v2.1". An empty version
     * leaves the old text. The card is marked as having received a version either way.
     */
    private void updateDeviceVersion(DeviceVersion deviceVersion) {
        DeviceViewData data = mDeviceViewMap.get(deviceVersion.getHashedMac());
        if (data != null) {
            DeviceData deviceData = ((MainActivity) getActivity())
                    .getDeviceFromUserDeviceDataList(data.getDeviceHashedMac());
            if (!TextUtils.isEmpty(deviceVersion.getVersion())) {
                deviceData.setDeviceFirmwareVersionString(String.format("FW v%s.%s",
                        deviceVersion.getVersion(), deviceVersion.getServicePackVersion()));
            }
            if (!data.hasInitialFirmwareVerReceived()) {
                data.setInitialFirmwareVerReceived(true);
            }
        }
    }

    /**
     * Sensor reports mark the card as connected and on. Each entry then sets the motion icon: 0
     * for no motion, 1 for motion. Other values leave the icon alone. With several entries, the
     * last one wins.
     */
    private void updateSensorReportToView(SensorReport sensorReport) {
        if (SmartSwitchApplication.LOG)
            Utils.printLog(4096, "SmartSwitch",
                    "updateSensorReportData()");

        if (sensorReport == null) {
            return;
        }
        DeviceViewData data = mDeviceViewMap.get(sensorReport.getHashedMac());
        if (data != null) {
            View deviceView = data.getDeviceView();
            TextView deviceStatusText = (TextView) deviceView
                    .findViewById(R.id.device_status_text);

            // Reset device refresh counter.
            data.resetRefreshCounter();

            if (data.isDisconnected()) {
                // Set UI connected.
                data.setDisconnected(false);
                setDeviceConnected(data, true);
            }

            deviceStatusText.setText(getString(R.string.on));
            deviceStatusText.setTextColor(Color.parseColor("#0090ff"));

            ArrayList<SensorData> sensorDataList = sensorReport.getSensorDataList();
            if (sensorDataList != null && !sensorDataList.isEmpty()) {
                for (int i = 0; i < sensorDataList.size(); i++) {
                    SensorData sensorData = sensorDataList.get(i);
                    // Update sensor UI as received.
                    ImageView iconImage = (ImageView) deviceView.findViewById(R.id.icon_image);
                    if (sensorData.getSensorValue() == 0) {
                        iconImage.setImageResource(R.drawable.motion_detector_no_motion);
                    } else if (sensorData.getSensorValue() == 1) {
                        iconImage.setImageResource(R.drawable.motion_detector);
                    }
                }
            }
        }
    }

    private boolean mDialogVisible = false;

    /**
     * Builds a non-cancelable alert with only the OK button. The dialog is shown on the UI thread
     * and skipped if the activity is finishing or another event dialog is already up.
     */
    private void showDeviceEventOccuredDialog(String title, String message,
            int nPositiveButtonTxtId, final String hashedMac) {

        AlertDialog.Builder adb = new AlertDialog.Builder(getActivity()).setCancelable(false);
        LayoutInflater mInflater = LayoutInflater.from(getActivity());
        final View dialogView = mInflater.inflate(R.layout.error_dialog_layout, null);

        final TextView titleView = (TextView) dialogView.findViewById(R.id.title);
        TextView messageView = (TextView) dialogView.findViewById(R.id.message);
        Button nPositiveBtn = (Button) dialogView.findViewById(R.id.btn1);
        Button nNegativeBtn = (Button) dialogView.findViewById(R.id.btn2);

        titleView.setText(title);
        titleView.setBackgroundColor(Color.parseColor("#db0000"));
        messageView.setText(message);

        adb.setView(dialogView);
        final AlertDialog dialog = adb.create();

        if (nPositiveBtn.getVisibility() == View.VISIBLE) {
            nPositiveBtn.setVisibility(View.GONE);
        }
        if (nNegativeBtn.getVisibility() != View.VISIBLE) {
            nNegativeBtn.setVisibility(View.VISIBLE);
        }
        nNegativeBtn.setText(getString(R.string.ok));
        nNegativeBtn.setBackgroundResource(R.drawable.round_side_red_button);
        nNegativeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mServiceUtils != null) {
                    mServiceUtils.sendClearOvercurrentFlag(hashedMac);
                }
                dialog.dismiss();
                mDialogVisible = false;
            }
        });

        // mDialogVisible is set only after show(), and cleared when OK is tapped. Any event that
        // arrives meanwhile builds a dialog that is then dropped.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!getActivity().isFinishing()) {
                    if (!mDialogVisible) {
                        dialog.show();
                        mDialogVisible = true;
                    }
                }
            }
        });
    }

    private boolean mIsErrorDialogVisible = false;
    private boolean mIsFinish = false;

    /**
     * Show server error dialog.
     * 
     * @param title Title text.
     * @param message Message text.
     * @param isClose Close mode.
     * @param retry Retry mode.
     * @param isError Error.
     */
    private void showServerErrorDialog(String title, String message,
            final boolean isClose, final boolean retry, boolean isError) {

        AlertDialog.Builder adb = new AlertDialog.Builder(getActivity()).setCancelable(false);
        LayoutInflater mInflater = LayoutInflater.from(getActivity());
        final View dialogView = mInflater.inflate(R.layout.error_dialog_layout, null);

        final TextView titleView = (TextView) dialogView.findViewById(R.id.title);
        TextView messageView = (TextView) dialogView.findViewById(R.id.message);
        Button nPositiveBtn = (Button) dialogView.findViewById(R.id.btn1);
        Button nNegativeBtn = (Button) dialogView.findViewById(R.id.btn2);

        titleView.setText(title);
        if (isError) {
            titleView.setBackgroundColor(Color.parseColor("#db0000"));
        }
        messageView.setText(message);

        adb.setView(dialogView);
        final AlertDialog dialog = adb.create();

        if (nNegativeBtn.getVisibility() != View.VISIBLE) {
            nNegativeBtn.setVisibility(View.VISIBLE);
        }
        nNegativeBtn.setText(getString(R.string.ok));
        if (isError) {
            nNegativeBtn.setBackgroundResource(R.drawable.round_side_red_button);
        }
        nNegativeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                mIsErrorDialogVisible = false;
                if (isClose) {
                    if (SmartSwitchApplication.LOG)
                        Utils.printLog(4096,
                                "SmartSwitch",
                                "isClose: "
                                        + isClose);
                    // mIsFinish is set before the activity is told to stop and finish, and this
                    // runs on the UI thread.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mIsFinish = true;
                            Utils.stopPingCheck();
                            ((MainActivity) getActivity()).setFinish(true);
                            ((MainActivity) getActivity()).stopProcess(true);
                            ((MainActivity) getActivity()).finishActivity();
                        }
                    });
                } else {
                    if (getActivity() != null) {
                        if (!((MainActivity) getActivity()).isWifiMode()) {
                            SharedPreferences pref = getActivity().getSharedPreferences(
                                    "SmartSwitch", Activity.MODE_PRIVATE);
                            boolean useMdns = pref.getBoolean("mdns_mode", true);
                            if (!useMdns) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        String title = getString(R.string.error);
                                        String message = getString(R.string.error_mdns_disabled);
                                        // This follow-up dialog shares mIsErrorDialogVisible,
                                        // which was cleared just above, so it is allowed to show.
                                        showErrorDialog(title, message, false, false, true);
                                    }
                                });
                            }
                        }
                    }
                }
            }
        });

        if (retry) {
            if (nPositiveBtn.getVisibility() != View.VISIBLE) {
                nPositiveBtn.setVisibility(View.VISIBLE);
            }
            nPositiveBtn.setText(getString(R.string.retry));
            nPositiveBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    mIsErrorDialogVisible = false;
                    ((MainActivity) getActivity()).startProcess();
                }
            });
        } else {
            if (nPositiveBtn.getVisibility() == View.VISIBLE) {
                nPositiveBtn.setVisibility(View.GONE);
            }
        }

        // Only one server or general error dialog shows at a time. Both share
        // mIsErrorDialogVisible, which either dialog's buttons clear.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!getActivity().isFinishing()) {
                    if (!mIsErrorDialogVisible) {
                        dialog.show();
                        mIsErrorDialogVisible = true;
                    }
                }
            }
        });
    }

    /**
     * Show error dialog.
     * 
     * @param title Title text.
     * @param message Message text.
     * @param isClose Close mode.
     * @param retry Retry mode.
     * @param isError Error.
     */
    private void showErrorDialog(String title, String message, final boolean isClose,
            final boolean retry, boolean isError) {

        AlertDialog.Builder adb = new AlertDialog.Builder(getActivity()).setCancelable(false);
        LayoutInflater mInflater = LayoutInflater.from(getActivity());
        final View dialogView = mInflater.inflate(R.layout.error_dialog_layout, null);

        final TextView titleView = (TextView) dialogView.findViewById(R.id.title);
        TextView messageView = (TextView) dialogView.findViewById(R.id.message);
        Button nPositiveBtn = (Button) dialogView.findViewById(R.id.btn1);
        Button nNegativeBtn = (Button) dialogView.findViewById(R.id.btn2);

        titleView.setText(title);
        if (isError) {
            titleView.setBackgroundColor(Color.parseColor("#db0000"));
        }
        messageView.setText(message);

        adb.setView(dialogView);
        final AlertDialog dialog = adb.create();

        if (nNegativeBtn.getVisibility() != View.VISIBLE) {
            nNegativeBtn.setVisibility(View.VISIBLE);
        }
        nNegativeBtn.setText(getString(R.string.ok));
        if (isError) {
            nNegativeBtn.setBackgroundResource(R.drawable.round_side_red_button);
        }
        nNegativeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                mIsErrorDialogVisible = false;
                if (isClose) {
                    if (SmartSwitchApplication.LOG)
                        Utils.printLog(4096,
                                "SmartSwitch",
                                "isClose: "
                                        + isClose);
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mIsFinish = true;
                            ((MainActivity) getActivity()).setFinish(true);
                            ((MainActivity) getActivity()).stopProcess(true);
                            ((MainActivity) getActivity()).finishActivity();
                        }
                    });
                }
            }
        });

        if (retry) {
            if (nPositiveBtn.getVisibility() != View.VISIBLE) {
                nPositiveBtn.setVisibility(View.VISIBLE);
            }
            nPositiveBtn.setText(getString(R.string.retry));
            nPositiveBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    mIsErrorDialogVisible = false;
                    ((MainActivity) getActivity()).startProcess();
                }
            });
        } else {
            if (nPositiveBtn.getVisibility() == View.VISIBLE) {
                nPositiveBtn.setVisibility(View.GONE);
            }
        }

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!getActivity().isFinishing()) {
                    if (!mIsErrorDialogVisible) {
                        dialog.show();
                        mIsErrorDialogVisible = true;
                    }
                }
            }
        });
    }
}
