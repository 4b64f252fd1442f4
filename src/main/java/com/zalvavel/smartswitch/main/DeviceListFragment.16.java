package com.zalvavel.smartswitch.main;
import android.app.Fragment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.RelativeLayout;

import com.zalvavel.smartswitch.R;
import com.zalvavel.smartswitch.application.SmartSwitchApplication;
import com.zalvavel.smartswitch.data.CallbackMessage;
import com.zalvavel.smartswitch.data.DeviceData;
import com.zalvavel.smartswitch.data.DeviceReport;
import com.zalvavel.smartswitch.data.DeviceViewData;
import com.zalvavel.smartswitch.data.PowerSwitchData;
import com.zalvavel.smartswitch.data.ScheduleData;
import com.zalvavel.smartswitch.data.ScheduleTimeData;
import com.zalvavel.smartswitch.data.SensorReport;
import com.zalvavel.smartswitch.services.SmartSwitchServiceUtils;
import com.zalvavel.smartswitch.utils.DbMgr;
import com.zalvavel.smartswitch.utils.OTAVersionChecker;
import com.zalvavel.smartswitch.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DeviceListFragment extends Fragment{
    private DbMgr								mDbMgr;
    private SmartSwitchServiceUtils				mServiceUtils;
    private HashMap<String, DeviceViewData>	 	mDeviceViewMap;
    private int									mScheduleListRequestedIndex = -1;


    private boolean								mIsFinish = false;
    private boolean								mStopRequested = false;
    private boolean 							mChangeToDeviceAdd = false;
    private boolean                             mProfileChanged = false;
    private boolean                             mFragmentAlreadyLoaded = false;
    private boolean								mScheduleListRequested = false;


    private CallbackHandler	mCallbackHandler = new CallbackHandler(this);
    private Runnable        mScheduleListRequestRunnable = new ScheduleRequestRunnable(this);

    private class CallbackHandler extends Handler {

        /**
         * Held weakly so queued messages do not keep a destroyed fragment alive; handleMessage
         * returns early once the referent is collected.
         */
        private final WeakReference<DeviceListFragment> mActivity;
        CallbackHandler(DeviceListFragment activity) {
            mActivity = new WeakReference<DeviceListFragment>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final DeviceListFragment activity = mActivity.get();

            // if activity is null or finish now, we should ignore
            if (activity == null || activity.isRemoving() || activity.isDetached()) {
                return;
            }
            // Any exception thrown by a case, including a ClassCastException on msg.obj or a
            // NullPointerException on a missing device, is swallowed, so a failing message leaves
            // partial state and is not retried.
            try {

                switch (msg.what) {
                    case 12:
                        CallbackMessage deviceDetailsCallbackMessage = (msg.obj != null) ? (CallbackMessage)msg.obj : null;
                        List<String> keyList = null;
                        List<String> disconnectedMacList = null;

                        if (deviceDetailsCallbackMessage != null && deviceDetailsCallbackMessage.getObject() != null) {

                            // The payload is a list of one or two MAC lists: index 0 holds
                            // disconnected MACs and index 1, when present, holds key MACs. Any
                            // other size leaves both lists null, so every device counts as not
                            // found.
                            ArrayList<ArrayList<String>> macStringList = (ArrayList<ArrayList<String>>) deviceDetailsCallbackMessage.getObject();

                            if (macStringList.size() == 2) {
                                disconnectedMacList = macStringList.get(0);
                                keyList = macStringList.get(1);
                            } else if (macStringList.size() == 1) {
                                disconnectedMacList = macStringList.get(0);
                            }

                            if (mDeviceViewMap != null && !mDeviceViewMap.isEmpty()) {
                                Iterator iterator = mDeviceViewMap.entrySet().iterator();
                                while(iterator.hasNext()) {
                                    Map.Entry pairs = (Map.Entry) iterator.next();
                                    String hashedMac = (String) pairs.getKey();
                                    boolean isMacFound = false;

                                    if (disconnectedMacList != null) {
                                        for(int i = 0; i < disconnectedMacList.size(); i++) {
                                            if (disconnectedMacList.get(i).equals(hashedMac)) {
                                                isMacFound = true;
                                                break;
                                            }
                                        }
                                    }

                                    if (keyList != null && !isMacFound) {
                                        for(int i = 0; i < keyList.size(); i++) {
                                            if (keyList.get(i).equals(hashedMac)) {
                                                isMacFound = true;
                                                break;
                                            }
                                        }
                                    }

                                    // A device is treated as unreported only when its hashed MAC
                                    // is in neither list; the lookup is linear, so cost grows with
                                    // devices times list length.
                                    if (!isMacFound) {

                                        final DeviceViewData deviceView = mDeviceViewMap.get(hashedMac);
                                        if (deviceView != null) {
                                            deviceView.getDeviceView();
                                        }
                                    }
                                }
                            }
                        }
                        break;

                    case 1:
                        // mark every device without a device report as disconnected
                        if (mDeviceViewMap != null && !mDeviceViewMap.isEmpty()) {
                            for (Iterator iterator = mDeviceViewMap.entrySet().iterator(); iterator.hasNext();) {
                                Map.Entry pairs = (Map.Entry) iterator.next();
                                final DeviceViewData tempViewData = (DeviceViewData) pairs.getValue();
                                // getDeviceFromUserDeviceDataList is dereferenced directly, so a
                                // view entry without matching device data throws and the handler's
                                // catch ends the whole loop.
                                if (((MainActivity)getActivity()).getDeviceFromUserDeviceDataList(tempViewData.getDeviceHashedMac()).getDeviceReport() == null
                                        && !(mServiceUtils.isOfflineMode())) {
                                    // The disconnect is posted to the UI thread, which runs after
                                    // this loop finishes rather than inline.
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            setDeviceDisconnected(tempViewData);
                                        }
                                    });
                                }
                            }
                        }
                        break;

                    case 2:
                        if (SmartSwitchApplication.LOG)
                            Utils.printLog(4096, "SmartSwitch", "ICE_STOP_DONE - " + mIsFinish + ", " + mProfileChanged);
                        // The stop has finished, so report and sensor messages (cases 4 and 6) are
                        // no longer skipped on account of it.
                        mStopRequested = false;
                        // Switching to device add takes priority over a pending profile change;
                        // only one of the two runs per stop-done message.
                        if (mChangeToDeviceAdd) {
                            // Clearing every queued message and runnable here also drops a pending
                            // schedule-list timeout posted through this handler.
                            mCallbackHandler.removeCallbacksAndMessages(null);
                            mChangeToDeviceAdd = false;
                            mFragmentAlreadyLoaded = false;
                            ((MainActivity)getActivity()).getHandler().obtainMessage(203).sendToTarget();
                        }
                        else if (mProfileChanged) {
                            mCallbackHandler.removeCallbacksAndMessages(null);
                            // The profile change runs before mProfileChanged is reset, so while
                            // processChangeProfile runs, cases 3, 4, 6 and 7 still skip their
                            // messages.
                            processChangeProfile();
                            mProfileChanged = false;

                        }
                        break;

                    case 4:
                        // Reports arriving during a profile change or a pending stop are ignored
                        // so they do not repaint views that are about to be replaced.
                        if (mProfileChanged || mStopRequested) {
                            break;
                        }

                        CallbackMessage cbMessage = (msg.obj instanceof CallbackMessage) ? (CallbackMessage) msg.obj : null;
                        if (cbMessage != null) {
                            DeviceReport deviceReport = (cbMessage.getObject() instanceof DeviceReport) ? (DeviceReport) cbMessage.getObject() : null;
                            DeviceViewData deviceViewData = mDeviceViewMap.get(cbMessage.getHashedMac());
                            DeviceData deviceData = ((MainActivity)getActivity()).getDeviceFromUserDeviceDataList(cbMessage.getHashedMac());

                            // The first report for a device flagged this way only clears the flag
                            // and is otherwise dropped; the next report is processed normally.
                            if (deviceData != null && deviceData.shouldDisableDeviceButtonOnStart()) {
                                deviceData.setDisableDeviceButtonOnStart(false);
                                break;
                            }

                            if (deviceViewData != null) {
                                RelativeLayout progressLayout = (RelativeLayout)deviceViewData.getDeviceView().findViewById(R.id.update_progress_layout);
                                // The update state is read and changed under the view's mutex so
                                // the counter and flags change together.
                                synchronized (deviceViewData.getDeviceViewDataMutex()){
                                    // While an update is running or has not yet been allowed to
                                    // start, reports are counted instead of applied.
                                    if (!deviceViewData.canStartUpdating() || deviceViewData.isFirmwareUpdating()) {
                                        if (deviceData != null) {
                                            if (deviceData.isMaster()) {
                                                // A device, or the master of a non-master device,
                                                // that is both updating firmware and downloading
                                                // power usage data skips the report without
                                                // incrementing the counter.
                                                if (deviceData.isFirmwareUpdating() && deviceData.isDownloadPowerUsageDataRequested()) {
                                                    break;
                                                }
                                            } else {
                                                if (deviceData.isFirmwareUpdating() && deviceData.isDownloadPowerUsageDataRequested()) {
                                                    break;
                                                }

                                                DeviceData masterDeviceData = ((MainActivity)getActivity()).getDeviceFromUserDeviceDataList(cbMessage.getMasterHashedMac());
                                                if (masterDeviceData != null ) {
                                                    if (masterDeviceData.isFirmwareUpdating() && masterDeviceData.isDownloadPowerUsageDataRequested()) {
                                                        break;
                                                    }
                                                }
                                            }
                                        }

                                        deviceViewData.incrementDeviceReportReceivedCounter();
                                        // Up to 10 reports keep the progress overlay showing and
                                        // leave the view untouched; the 11th clears the update
                                        // flags and resets the counter, so normal handling
                                        // resumes.
                                        if (deviceViewData.getDeviceReportReceivedCounter() <= 10) {
                                            if (progressLayout != null && progressLayout.getVisibility() == View.GONE) {
                                                showProcessDialogOnDeviceView(progressLayout, false, true, null);
                                            }
                                            // deviceReport is dereferenced here without a null
                                            // check, so a payload that is not a DeviceReport
                                            // throws while the device is updating.
                                            if (hasMasterName(deviceReport.getHashedMac())) {
                                                removeMasterName(deviceReport.getHashedMac());
                                            }
                                            break;
                                        }

                                        deviceViewData.setStartUpdating(true);
                                        deviceViewData.setFirmwareUpdating(false);
                                        deviceViewData.resetDeviceReportReceivedCounter();

                                        if (deviceData != null) {
                                            deviceData.setFirmwareUpdateStatus(false);
                                            deviceData.setFirmwareUpdateMsgSent(false);
                                            deviceData.setFirmwareUpdateRequestedTime(0);
                                        }
                                    }
                                }


                                if (deviceReport != null) {
                                    // A report whose own MAC equals its master MAC comes from a
                                    // master; otherwise the device is a slave.
                                    if (deviceReport.getHashedMac().equals(deviceReport.getMasterHashedMac())) {
                                        setAsMasterDevice(deviceReport.getHashedMac());
                                    } else {
                                        setAsSlaveDevice(deviceReport.getHashedMac());
                                    }
                                }

                                // If the master named in the message is not yet known it is first
                                // marked as a master, then recorded on this device either way.
                                if (hasMasterName(cbMessage.getMasterHashedMac())) {
                                    deviceData.setMasterHashedMac(cbMessage.getMasterHashedMac());
                                } else {
                                    setAsMasterDevice(cbMessage.getMasterHashedMac());
                                    deviceData.setMasterHashedMac(cbMessage.getMasterHashedMac());
                                }

                                updateDeviceReportToView(deviceReport);
                                enableDeviceButton(deviceViewData);
                                setDeviceConnected(deviceViewData, true);
                                deviceViewData.setDisconnected(false);
                                // progressLayout is used without a null check here, unlike the
                                // guarded visibility check above.
                                progressLayout.setVisibility(View.GONE);
                                progressLayout.removeAllViews();

                                // This repeats the slave marking based on the message MACs, which
                                // can differ from the report MACs checked above.
                                if (!cbMessage.getHashedMac().equals(cbMessage.getMasterHashedMac())) {
                                    setAsSlaveDevice(deviceReport.getHashedMac());
                                }

                                if (deviceReport != null) {
                                    deviceData.setDeviceReport(deviceReport);
                                    // The receive time is stored in seconds alongside the report.
                                    deviceData.setDeviceReportReceivedFromJNITime(Utils.getTimeInSec());
                                }
                            }

                            if (deviceReport != null && deviceReport.getDeviceVersion() != null) {
                                updateDeviceVersion(deviceReport.getDeviceVersion());

                                String fwVersion = deviceReport.getDeviceVersion().getRawFirmwareVersion();
                                // The raw firmware string decides whether the view shows that an
                                // update is available.
                                boolean isUpdate = OTAVersionChecker.getInstance().hasOTAUpdate(fwVersion);
                                updateNewFirmwareState(deviceReport.getDeviceVersion().getHashedMac(), isUpdate);
                            }

                            // Wi-Fi details are refreshed only for a master whose connection type
                            // is 0.
                            if (deviceData.isMaster() && mServiceUtils != null && mServiceUtils.getConnectionType(deviceData.getHashedMac()) == 0) {
                                String ssid =  Utils.getWifiName(((MainActivity)getActivity()).getWifiManager());
                                String bssid = Utils.getWifiBssid(((MainActivity)getActivity()).getWifiManager());

                                // The SSID is compared ignoring case with the current profile's
                                // SSID; a null SSID counts as a mismatch.
                                if (ssid != null && ssid.equalsIgnoreCase(((MainActivity)getActivity()).getCurrentProfileData().getSSID())) {
                                    ((MainActivity)getActivity()).updateMDNSProfileWifi(ssid, bssid, true);
                                } else {
                                    ((MainActivity)getActivity()).updateMDNSProfileWifi(ssid, bssid, false);
                                }
                            }

                            // A pending schedule request is sent once: setShowSchedule(false)
                            // makes the later schedule reply (case 7) just hide the progress
                            // dialog instead of opening the list.
                            if (deviceData.shouldRequestSchedule()) {
                                deviceData.setShowSchedule(false);
                                if (mServiceUtils != null) {
                                    mServiceUtils.getScheduleList(deviceData.getHashedMac());
                                }
                                deviceData.setRequestSchedule(false);
                            }

                            if (((MainActivity) getActivity()).isNoDeviceLoggedIn()) {
                                ((MainActivity)getActivity()).setNoDeviceLoggedIn(false);
                            }
                        }
                        break;

                    case 6:
                        if (mProfileChanged) {
                            break;
                        }
                        CallbackMessage cbMessageSensor = (msg.obj instanceof CallbackMessage) ? (CallbackMessage)msg.obj : null;
                        if (cbMessageSensor != null) {
                            SensorReport sensorReport = (cbMessageSensor.getObject() instanceof SensorReport) ? (SensorReport)cbMessageSensor.getObject() : null;
                            DeviceViewData deviceViewData = mDeviceViewMap.get(cbMessageSensor.getHashedMac());
                            DeviceData deviceData = ((MainActivity)getActivity()).getDeviceFromUserDeviceDataList(cbMessageSensor.getHashedMac());
                            if (deviceViewData != null) {
                                RelativeLayout progressLayout = (RelativeLayout)deviceViewData.getDeviceView().findViewById(R.id.update_progress_layout);
                                synchronized (deviceViewData.getDeviceViewDataMutex()){
                                    // Sensor reports follow the same 10-report counting rule as
                                    // device reports, but without the firmware and power-usage
                                    // download check.
                                    if (!deviceViewData.canStartUpdating() || deviceViewData.isFirmwareUpdating()) {
                                        deviceViewData.incrementDeviceReportReceivedCounter();
                                        if (deviceViewData.getDeviceReportReceivedCounter() <= 10) {
                                            if (progressLayout != null && progressLayout.getVisibility() == View.GONE) {
                                                showProcessDialogOnDeviceView(progressLayout, false, true, null);
                                            }
                                            if (hasMasterName(sensorReport.getHashedMac())) {
                                                removeMasterName(sensorReport.getHashedMac());
                                            }
                                            break;
                                        }

                                        deviceViewData.setStartUpdating(true);
                                        deviceViewData.setFirmwareUpdating(false);
                                        deviceViewData.resetDeviceReportReceivedCounter();

                                        if (deviceData != null) {
                                            deviceData.setFirmwareUpdateStatus(false);
                                            deviceData.setFirmwareUpdateMsgSent(false);
                                            deviceData.setFirmwareUpdateRequestedTime(0);
                                        }
                                    }
                                }

                                if (sensorReport != null) {
                                    if (sensorReport.getHashedMac().equals(sensorReport.getMasterHashedMac())) {
                                        setAsMasterDevice(sensorReport.getHashedMac());
                                    } else {
                                        setAsSlaveDevice(sensorReport.getHashedMac());
                                    }
                                }

                                // Unlike case 4, an unknown master is not created from a sensor
                                // message.
                                if (hasMasterName(cbMessageSensor.getMasterHashedMac())) {
                                    deviceData.setMasterHashedMac(cbMessageSensor.getMasterHashedMac());
                                }

                                updateSensorReportToView(sensorReport);
                                enableDeviceButton(deviceViewData);
                                setDeviceConnected(deviceViewData, true);
                                deviceViewData.setDisconnected(false);
                                progressLayout.setVisibility(View.GONE);
                                progressLayout.removeAllViews();

                                if (!cbMessageSensor.getHashedMac().equals(cbMessageSensor.getMasterHashedMac())) {
                                    setAsSlaveDevice(sensorReport.getHashedMac());
                                }

                                if (sensorReport != null) {
                                    deviceData.setSensorReport(sensorReport);
                                }
                            }

                            // sensorReport is dereferenced outside the null checks, so a
                            // non-SensorReport payload throws here.
                            if (sensorReport.getDeviceVersion() != null) {
                                updateDeviceVersion(sensorReport.getDeviceVersion());

                                String fwVersion = sensorReport.getDeviceVersion().getRawFirmwareVersion();
                                boolean isUpdate = OTAVersionChecker.getInstance().hasOTAUpdate(fwVersion);
                                updateNewFirmwareState(sensorReport.getDeviceVersion().getHashedMac(), isUpdate);
                            }

                            if (deviceData.shouldSendEnableLogMessage()) {
                                deviceData.setSendEnableLogMessage(false);
                            }
                        }

                        break;

                    case 5:
                        PowerSwitchData switchData = (PowerSwitchData)msg.obj;
                        updatePowerSwitchData(switchData);
                        break;

                    case 3:
                        DeviceViewData deviceViewData = null;
                        if (mProfileChanged) {
                            break;
                        }

                        CallbackMessage cbMessageNoReport = (msg.obj != null) ? (CallbackMessage)msg.obj : null;
                        if (cbMessageNoReport != null) {
                            deviceViewData = mDeviceViewMap.get(cbMessageNoReport.getHashedMac());
                            DeviceData deviceData = ((MainActivity)getActivity()).getDeviceFromUserDeviceDataList(cbMessageNoReport.getHashedMac());

                            if (deviceViewData != null && !mIsFinish && !mProfileChanged) {

                                // No disconnect is applied while a firmware update is running or
                                // has not yet been allowed to start.
                                if (deviceViewData.isFirmwareUpdating()  || !deviceViewData.canStartUpdating()){
                                    break;
                                }

                                // A device is marked disconnected only after initial power data
                                // and a server sync, and never in offline mode.
                                if(deviceData.hasInitialPowerReceived() && deviceData.isDeviceSynchronizedFromJavaServer() && !(mServiceUtils.isOfflineMode())) {
                                    disableDeviceButton(deviceViewData, true);
                                    deviceViewData.setDisconnected(true);
                                    deviceData.setMaster(false);
                                    deviceData.setMasterHashedMac(null);
                                    deviceData.setDisconnected(true);


                                    // Every device whose master is the disconnected device is also
                                    // disconnected and loses its master link.
                                    Iterator iterator = mDeviceViewMap.entrySet().iterator();
                                    while(iterator.hasNext()) {
                                        Map.Entry pairs = (Map.Entry)iterator.next();
                                        DeviceViewData dViewData = (DeviceViewData)pairs.getValue();
                                        DeviceData dD = ((MainActivity) getActivity()).getDeviceFromUserDeviceDataList(dViewData.getDeviceHashedMac());

                                        if (dD.getMasterHashedMac() != null && dD.getMasterHashedMac().equals(cbMessageNoReport.getHashedMac())) {

                                            disableDeviceButton(dViewData, true);
                                            dD.setDisconnected(true);
                                            dViewData.setDisconnected(true);
                                            dD.setMasterHashedMac(null);

                                        }
                                    }

                                    break;
                                }
                                else if (SmartSwitchApplication.isActivityPaused() || getActivity().isFinishing()) {
                                    break;
                                }

                                deviceData.getDeviceName();

                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                    }
                                });
                            }
                        }

                        break;

                    case 9:
                        if (SmartSwitchApplication.LOG)
                            Utils.printLog(4096, "SmartSwitch", "CALLBACK - ICE_DESTROY_DONE");

                        // The teardown runs only when the fragment is finishing; queued work is
                        // cleared first so nothing runs against a closing activity.
                        if (mIsFinish) {
                            mCallbackHandler.removeCallbacksAndMessages(null);
                            ((MainActivity)getActivity()).setFinish(true);

                            // The 500 ms delay lets the progress dialog and activity close after
                            // the pending cleanup.
                            mCallbackHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    ((MainActivity)getActivity()).hideProgressDialog();
                                    ((MainActivity)getActivity()).finishActivity();
                                }
                            }, 500);
                        }
                        break;

                    case 8:
                        // Errors reported while finishing are logged and not handled.
                        if (!mIsFinish) {
                            CallbackMessage cbMessageError = null;
                            if (msg.obj != null) {
                                cbMessageError = (CallbackMessage)msg.obj;
                            }
                            if (cbMessageError != null) {
                                if (SmartSwitchApplication.LOG)
                                    Utils.printLog(4096, "SmartSwitch", "CALLBACK - ERROR:" + cbMessageError.getValue());
                                handleError(cbMessageError.getValue(), cbMessageError.getHashedMac());
                            }
                        }
                        else {
                            if (SmartSwitchApplication.LOG)
                                Utils.printLog(4096, "SmartSwitch", "CALLBACK - ERROR: ignore error since its finishing.....");
                        }
                        break;

                    case 7:
                        if (mProfileChanged) {
                            break;
                        }

                        CallbackMessage cbMessageScheduleData = (msg.obj instanceof CallbackMessage) ? (CallbackMessage)msg.obj : null;
                        if (cbMessageScheduleData != null) {
                            deviceViewData = mDeviceViewMap.get(cbMessageScheduleData.getHashedMac());
                            DeviceData deviceData = ((MainActivity)getActivity()).getDeviceFromUserDeviceDataList(cbMessageScheduleData.getHashedMac());

                            if (deviceViewData != null) {
                                deviceData.setScheduleTimeList((ArrayList<ScheduleTimeData>)cbMessageScheduleData.getObject());
                                // Schedules are loaded from the database for the requested switch
                                // index, which stays -1 until a request sets it.
                                ArrayList<ScheduleData> scheduleList = mDbMgr.getScheduleList(deviceData, mScheduleListRequestedIndex, true);
                                ArrayList<ScheduleData> duplicateRepeatSchedules = new ArrayList<ScheduleData>();
                                ArrayList<ScheduleData> duplicateSingleSchedules = new ArrayList<ScheduleData>();

                                for (int u = 0; u < scheduleList.size(); u ++) {
                                    ScheduleData sch = scheduleList.get(u);
                                    ScheduleTimeData startTime = sch.getStartTimeData();
                                    ScheduleTimeData endTime = sch.getEndTimeData();
                                    boolean isStartTimeDuplicate = false;
                                    boolean isEndTimeDuplicate = false;
                                    if (!deviceData.getScheduleTimeList().isEmpty()) {
                                        for (int i = 0; i < deviceData.getScheduleTimeList().size(); i++) {
                                            ScheduleTimeData scheTime = deviceData.getScheduleTimeList().get(i);
                                            // A null entry in the device's time list passes the
                                            // index check but matches nothing.
                                            if (scheTime == null || scheTime.getSwitchIndex() == sch.getSwitchIndex()) {
                                                if (scheTime != null && startTime != null &&
                                                        startTime.getDay() == scheTime.getDay() &&
                                                        startTime.getTime() ==  scheTime.getTime() &&
                                                        startTime.getCommand() == scheTime.getCommand() &&
                                                        startTime.getSwitchIndex() == scheTime.getSwitchIndex()) {
                                                    isStartTimeDuplicate = true;
                                                }

                                                if (scheTime != null && endTime != null &&
                                                        endTime.getDay() == scheTime.getDay() &&
                                                        endTime.getTime() ==  scheTime.getTime() &&
                                                        endTime.getCommand() == scheTime.getCommand() &&
                                                        endTime.getSwitchIndex() == scheTime.getSwitchIndex()) {
                                                    isEndTimeDuplicate = true;
                                                }
                                            }
                                        }
                                    }

                                    // "Quick Run" schedules and any schedule whose start or end
                                    // time already exists on the device are not sent again.
                                    if (sch.getName().equals("Quick Run") || isEndTimeDuplicate || isStartTimeDuplicate) {
                                        continue;
                                    }

                                    // An end time with isRepeat equal to 1 goes out as type 2; all
                                    // others go out as type 1.
                                    if (sch.getEndTimeData().isRepeat() == 1) {
                                        duplicateRepeatSchedules.add(sch);
                                    }
                                    else {
                                        duplicateSingleSchedules.add(sch);
                                    }
                                }

                                if (!duplicateRepeatSchedules.isEmpty()) {
                                    sendScheduleListData(deviceData, 2, duplicateRepeatSchedules);
                                }
                                if (!duplicateSingleSchedules.isEmpty()) {
                                    sendScheduleListData(deviceData, 1, duplicateSingleSchedules);
                                }
                                // A reply to a request made in case 4 only hides the progress
                                // dialog; the list dialog opens only when it was asked for
                                // explicitly.
                                if (!deviceData.shouldShowSchedule()) {
                                    deviceData.setShowSchedule(true);
                                    ((MainActivity)getActivity()).hideProgressDialog();

                                }
                                else if (mScheduleListRequested) {
                                    // "Pid00" always opens index 0; "Pid01" and "Pid03" open the
                                    // requested index; other types open nothing.
                                    if (deviceData.getDeviceType().equals("Pid00")) {
                                        showScheduleListDialog(deviceData,0);
                                    }
                                    else if (deviceData.getDeviceType().equals("Pid01") || deviceData.getDeviceType().equals("Pid03")) {
                                        showScheduleListDialog(deviceData,mScheduleListRequestedIndex);
                                    }
                                }
                                // The reply arrived, so the schedule-list request runnable is
                                // cancelled and the request flag cleared.
                                mCallbackHandler.removeCallbacks(mScheduleListRequestRunnable);
                                mScheduleListRequested = false;
                            }
                        }
                        break;
                }
            }
            catch (Exception e) {

            }
        }
    }
}
