package com.zalvavel.smartswitch.main;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zalvavel.smartswitch.R;
import com.zalvavel.smartswitch.application.SmartSwitchApplication;
import com.zalvavel.smartswitch.data.DeviceData;
import com.zalvavel.smartswitch.data.ScheduleData;
import com.zalvavel.smartswitch.data.ScheduleTimeData;
import com.zalvavel.smartswitch.data.UserData;
import com.zalvavel.smartswitch.services.SmartSwitchServiceUtils;
import com.zalvavel.smartswitch.utils.DbMgr;
import com.zalvavel.smartswitch.utils.Utils;
import com.triggertrap.seekarc.SeekArc;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class DeviceListFragment extends Fragment {
    private DbMgr mDbMgr;
    private UserData mUserData;
    private SmartSwitchServiceUtils mServiceUtils;
    private Dialog mScheduleDialog;
    private boolean mDialogVisible = false;

    /**
     * Shows the quick-run timer dialog for one switch of a device. A non-null quickRunSchedule
     * means a timer is already running: the arc and Start are locked and the arc shows the time
     * left. A null one means the user can pick a new duration.
     */
    private void showQuickRunDialog(ArrayList<ScheduleData> scheduleInfoArr, ScheduleData quickRunSchedule, final DeviceData deviceData,
                                    final int index) {
        final View mScheduleView = getActivity().getLayoutInflater().inflate(R.layout.quick_schedule_seekarc_dialog_layout, null);
        final TextView closeBtn = (TextView)mScheduleView.findViewById(R.id.closeBtn);
        final Button resetBtn = (Button)mScheduleView.findViewById(R.id.resetBtn);
        final View timeTextViewContainer = mScheduleView.findViewById(R.id.timeTextContainer);
        final TextView timeTextViewHour = (TextView)mScheduleView.findViewById(R.id.timeTextHour);
        final TextView timeTextViewMinute = (TextView)mScheduleView.findViewById(R.id.timeTextMinute);
        final Button startBtn = (Button)mScheduleView.findViewById(R.id.startBtn);
        final SeekArc seekArc = (SeekArc)mScheduleView.findViewById(R.id.seekArc);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(mScheduleView);
        builder.setCancelable(false);
        // Only one schedule dialog is kept. An open one is dismissed first, so the field never
        // points at a dialog that has been replaced.
        if (mScheduleDialog != null && mScheduleDialog.isShowing()) {
            mScheduleDialog.dismiss();
            mScheduleDialog = null;
        }
        mDialogVisible = false;
        mScheduleDialog = builder.create();
        // The container's tag holds the committed arc progress that Start reads. It is set only
        // when a drag ends or on reset, not on every progress change.
        timeTextViewContainer.setTag(0);
        seekArc.setProgress(0);
        seekArc.setArcWidth(45);
        seekArc.setProgressWidth(45);
        // 300 steps cover two hours: 240 steps for the first hour at 4 per minute, then 60 steps
        // for the second hour at 2 per minute.
        seekArc.setMax(300);
        seekArc.setRoundedEdges(true);
        if (quickRunSchedule != null) {
            seekArc.setEnabled(false);
            startBtn.setEnabled(false);
            startBtn.invalidate();
            // Remaining time is computed in the device's time zone, because the stored end time is
            // the device's local day and seconds of day.
            GregorianCalendar gc = new GregorianCalendar(TimeZone.getTimeZone(deviceData.getTimeZoneID()));
            gc.setTimeInMillis(Utils.getTimeInSec() * 1000L);
            int curTimeDay = gc.get(Calendar.DAY_OF_WEEK);
            int curTimeHour = gc.get(Calendar.HOUR_OF_DAY);
            int curTimeMin = gc.get(Calendar.MINUTE);
            int curTimeSec = gc.get(Calendar.SECOND);
            ScheduleTimeData endTimeSchedule = quickRunSchedule.getEndTimeData();
            int endTimeSchDay = endTimeSchedule.getDay();
            // The end time is seconds since local midnight, e.g. 45296 gives 12 h, 34 min, 56 s.
            int endTimeSchHour = (int)(endTimeSchedule.getTime() / 3600);
            int endTimeSchMin = (int)((endTimeSchedule.getTime() % 3600) / 60);
            int endTimeSchSec = (int)(endTimeSchedule.getTime() % 60);
            if (SmartSwitchApplication.LOG) {
                Utils.printLog(4096, "SmartSwitch", "cur day: " + curTimeDay + ", cur hour: " + curTimeHour +
                        ", cur min: " + curTimeMin + ", cur sec: " + curTimeSec + ", endDay: " + endTimeSchDay + ", endHour: " +
                        endTimeSchHour + ", endMin: " + endTimeSchMin + ", endSec: " + endTimeSchSec);
            }
            int diffHour = 0;
            int diffMin = 0;
            // Same day: the hour difference is clamped at zero. When the end minute is not past
            // the current minute, it borrows 59 minutes, e.g. now 10:50, end 11:20 gives 1 h 29
            // min.
            if (endTimeSchDay == curTimeDay) {
                if (endTimeSchHour > curTimeHour) {
                    diffHour = endTimeSchHour - curTimeHour;
                }
                if (endTimeSchMin > curTimeMin) {
                    diffMin = endTimeSchMin - curTimeMin;
                } else {
                    diffMin = 60 - curTimeMin + endTimeSchMin - 1;
                    if (diffHour < 0) {
                        diffHour = 0;
                    }
                }
            } else {
                // A different day is taken as the next day. The hour count assumes a borrowed
                // minute, e.g. now 23:10, end 00:40 gives 0 h and 90 min. The minute value can
                // exceed 59 here.
                diffHour = 23 - curTimeHour + endTimeSchHour;
                if (endTimeSchMin != curTimeMin) {
                    diffMin = 60 - curTimeMin + endTimeSchMin;
                }
            }
            timeTextViewHour.setText(String.format("%01d", diffHour));
            timeTextViewMinute.setText(String.format("%02d", diffMin));
            // Remaining time is mapped back onto the arc scale: one hour starts at 240 plus 2 per
            // minute, otherwise 4 per minute. For example, 0 h 30 min gives 120, and 1 h 15 min
            // gives 270.
            int initialProgress = 0;
            if (diffHour == 1) {
                initialProgress = 240;
                if (diffMin > 0) {
                    initialProgress += (diffMin * 2);
                }
            } else {
                initialProgress = diffMin * 4;
            }
            seekArc.setProgress(initialProgress);
        } else {
            seekArc.setEnabled(true);
        }

        // Progress scale: 4 steps per minute in the first hour (0..239), 2 steps per minute after that.
        seekArc.setOnSeekArcChangeListener(new SeekArc.OnSeekArcChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekArc seekArc) {}
            @Override
            public void onStopTrackingTouch(SeekArc seekArc) {
                int progress = seekArc.getProgress();
                timeTextViewContainer.setTag(progress);
            }
            @Override
            public void onProgressChanged(SeekArc seekArc, int progress, boolean fromUser) {
                int hour = 0;
                int min = 0;
                // This is the same scale Start decodes. Below 240, progress 100 gives 25 min. From
                // 240, progress 270 gives 1 h 15 min.
                if (progress < 240) {
                    int totalMin = progress / 4;
                    hour = totalMin / 60;
                    min = totalMin % 60;
                } else {
                    progress -= 240;
                    hour = 1;
                    min = (progress / 2) % 60;
                }
                timeTextViewHour.setText(String.format("%01d", hour));
                timeTextViewMinute.setText(String.format("%02d", min));
            }
        });
        resetBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reset cancels a running timer on the device before unlocking the arc, so a new
                // duration can be started.
                if (quickRunSchedule != null) {
                    quickRunSchedule.setActivated(false);
                    sendRemoveScheduleData(deviceData, 17, quickRunSchedule);
                }
                timeTextViewHour.setText("0");
                timeTextViewMinute.setText("00");
                timeTextViewContainer.setTag(0);
                seekArc.setProgress(0);
                seekArc.setEnabled(true);
                seekArc.invalidate();
                startBtn.setEnabled(true);
                startBtn.invalidate();
            }
        });
        startBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (timeTextViewContainer.getTag() != null) {
                    int timeToAdd = (Integer)timeTextViewContainer.getTag();
                    // Zero progress sends an empty schedule list instead of creating a zero-length
                    // quick run.
                    if (timeToAdd == 0) {
                        mServiceUtils.sendScheduleList(deviceData.getHashedMac(), new ArrayList<>(), 19);
                    } else {
                        if (mDbMgr == null) {
                            mDbMgr = DbMgr.getInstance(getActivity());
                        }
                        long curTimeInMillis = Utils.getTimeInSec() * 1000L;
                        GregorianCalendar gc = new GregorianCalendar(TimeZone.getTimeZone(deviceData.getTimeZoneID()));
                        gc.setTimeInMillis(curTimeInMillis);
                        int curTimeDay = gc.get(Calendar.DAY_OF_WEEK);
                        int curTimeHour = gc.get(Calendar.HOUR_OF_DAY);
                        int curTimeMin = gc.get(Calendar.MINUTE);
                        int curTimeSec = gc.get(Calendar.SECOND);
                        if (SmartSwitchApplication.LOG) {
                            Utils.printLog(4096, "SmartSwitch", "day: " + curTimeDay + ", hourOfDay: " +
                                    curTimeHour + ", min: " + curTimeMin + ", sec: " + curTimeSec +
                                    ", timeToAdd: " + timeToAdd);
                        }
                        // The start and end are minutes of the local day. They become seconds of
                        // day further down, with the current seconds carried into both.
                        long startTime = curTimeHour * 60 + curTimeMin;
                        int hours = 0;
                        int minutes = 0;
                        // This decodes the committed progress with the same two-rate scale the
                        // listener uses to display it.
                        if (timeToAdd < 240) {
                            minutes = timeToAdd / 4;
                            hours = minutes / 60;
                            minutes = minutes % 60;
                        } else {
                            minutes = (timeToAdd - 240) / 2;
                            hours = 1;
                            minutes = minutes % 60;
                        }
                        // Adding minutes through the calendar rolls the end time over midnight and
                        // updates the day of week, e.g. 23:50 plus 30 min ends on the next day at
                        // 00:20.
                        gc.add(Calendar.MINUTE, minutes);
                        if (hours >= 1) {
                            gc.add(Calendar.HOUR_OF_DAY, hours);
                        }
                        int endTimeDay = gc.get(Calendar.DAY_OF_WEEK);
                        int endTimeHour = gc.get(Calendar.HOUR_OF_DAY);
                        int endTimeMin = gc.get(Calendar.MINUTE);
                        int endTimeSec = gc.get(Calendar.SECOND);
                        long endTime = endTimeHour * 60 + endTimeMin;
                        ArrayList<ScheduleData> addScheduleForDisplay = new ArrayList<ScheduleData>();
                        ScheduleData newScheduleInfo = new ScheduleData();
                        newScheduleInfo.setDeviceId(deviceData.getId());
                        newScheduleInfo.setName("Quick Run");
                        newScheduleInfo.setActivated(true);
                        newScheduleInfo.setCreatedTime(curTimeInMillis);
                        newScheduleInfo.setSwitchIndex(index);
                        ScheduleTimeData scheduleTimeStart = new ScheduleTimeData();
                        scheduleTimeStart.setTime(startTime * 60 + endTimeSec);
                        scheduleTimeStart.setDay(curTimeDay);
                        scheduleTimeStart.setCommand(1);
                        scheduleTimeStart.setRepeat(0);
                        // The start and end entries share one unique number, so they form one
                        // pair. Repeat 0 makes the quick run a one-shot.
                        scheduleTimeStart.setUniqueNumber(101);
                        ScheduleTimeData scheduleTimeEnd = new ScheduleTimeData();
                        scheduleTimeEnd.setTime(endTime * 60 + endTimeSec);
                        scheduleTimeEnd.setDay(endTimeDay);
                        scheduleTimeEnd.setCommand(0);
                        scheduleTimeEnd.setRepeat(0);
                        scheduleTimeEnd.setUniqueNumber(101);
                        newScheduleInfo.setStartTimeData(scheduleTimeStart);
                        newScheduleInfo.setEndTimeData(scheduleTimeEnd);
                        newScheduleInfo.calculateTimeBetweenStartAndEnd();
                        addScheduleForDisplay.add(newScheduleInfo);
                        if (SmartSwitchApplication.LOG) {
                            Utils.printLog(4096, "SmartSwitch",
                                    "schedule activated: " + newScheduleInfo.isActivated());
                        }
                        if (newScheduleInfo.isActivated()) {
                            newScheduleInfo.calculateExpireTime(deviceData.getTimeZoneID());
                        }
                        // Any earlier quick runs are deleted from storage before the new one is
                        // added, so at most one is stored per list passed in. The name is the
                        // marker for this.
                        for (int i = 0; i < scheduleInfoArr.size(); i++) {
                            if (scheduleInfoArr.get(i).getName().equals("Quick Run")) {
                                mDbMgr.deleteSchedule(mUserData.getId(), scheduleInfoArr.get(i));
                            }
                        }
                        mDbMgr.addSchedule(mUserData.getId(), deviceData.getId(), newScheduleInfo);
                        // The dialog is dismissed before the schedule and power commands are sent.
                        if (mScheduleDialog != null && mScheduleDialog.isShowing()) {
                            mScheduleDialog.dismiss();
                            mScheduleDialog = null;
                        }
                        mDialogVisible = false;
                        sendScheduleData(deviceData, 1, newScheduleInfo);
                        // The switch states are cloned so the device's own array is not changed.
                        // Pid00 has one switch at slot 0. Pid01 and Pid03 turn on the chosen
                        // index. Any other type sends the states unchanged.
                        int[] modifyDeviceData = deviceData.getAllSwitchState().clone();
                        if (deviceData.getDeviceType().equals("Pid00")) {
                            modifyDeviceData[0] = 1;
                        } else if (deviceData.getDeviceType().equals("Pid01") ||
                                deviceData.getDeviceType().equals("Pid03")) {
                            modifyDeviceData[index] = 1;
                        }
                        mServiceUtils.sendPowerCommand(deviceData.getHashedMac(), modifyDeviceData);
                    }
                }
            }
        });
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Returning to the schedule list happens only if this dialog was still showing.
                // This avoids opening it twice when the dialog was already dismissed.
                if (mScheduleDialog != null && mScheduleDialog.isShowing()) {
                    mScheduleDialog.dismiss();
                    mScheduleDialog = null;
                    showScheduleListDialog(deviceData, index);
                }
                mDialogVisible = false;
            }
        });

        // Showing is posted to the UI thread. The visibility flag stops a second show, and a
        // finishing activity is skipped to avoid showing a dialog on a dead window.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!getActivity().isFinishing() && !mDialogVisible) {
                    mScheduleDialog.show();
                    mDialogVisible = true;
                }
            }
        });
    }
}
