package com.zalvavel.smartswitch.main;

import android.app.Fragment;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalvavel.smartswitch.R;
import com.zalvavel.smartswitch.comparator.ScheduleTimeDataComparator;
import com.zalvavel.smartswitch.data.DeviceData;
import com.zalvavel.smartswitch.data.DeviceViewData;
import com.zalvavel.smartswitch.data.PowerSwitchData;
import com.zalvavel.smartswitch.data.ProfileData;
import com.zalvavel.smartswitch.data.ScheduleData;
import com.zalvavel.smartswitch.data.ScheduleTimeData;
import com.zalvavel.smartswitch.data.UserData;
import com.zalvavel.smartswitch.services.SmartSwitchServiceUtils;
import com.zalvavel.smartswitch.utils.DbMgr;
import com.zalvavel.smartswitch.utils.Utils;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.TimeZone;

public class DeviceListFragment extends Fragment {

    private HashMap<String, DeviceViewData> mDeviceViewMap;
    private String[] dayStringArr;
    private DbMgr mDbMgr;
    private UserData mUserData;
    private ProfileData mProfileData;
    private SmartSwitchServiceUtils mServiceUtils;

    private void updateMultiPowerSwitchData(PowerSwitchData powerSwitchData, DeviceViewData deviceViewData) {
        LinearLayout childLinearLayout = deviceViewData.getDeviceView().findViewById(R.id.device_switch_item_container);

        DeviceData deviceData = ((MainActivity) getActivity()).getDeviceFromUserDeviceDataList(deviceViewData.getDeviceHashedMac());
        for (int i = 0; i < deviceData.getSwitchCount(); i++) {
            // Switches without a matching child view are skipped, so a layout with fewer rows than
            // switches does not fail.
            if (i < childLinearLayout.getChildCount()) {
                if (powerSwitchData.getPowerSwitchState(i) == 1) {
                    deviceData.setSwitchState(i, 1);
                } else if (powerSwitchData.getPowerSwitchState(i) == 0) {
                    deviceData.setSwitchState(i, 0);
                }
            }
        }

        for (int i = 0; i < deviceData.getSwitchCount(); i++) {
            if (i < childLinearLayout.getChildCount()) {
                View mainView = childLinearLayout.getChildAt(i);
                TextView deviceStatusText = mainView.findViewById(R.id.device_status_text);
                ImageView deviceIcon = mainView.findViewById(R.id.icon_image);
                TextView scheduleActivatedIndicator = mainView.findViewById(R.id.schedule_activated_indicator);
                View deviceDataContainerView = mainView.findViewById(R.id.device_data_container);
                ImageButton scheduleIcon = mainView.findViewById(R.id.schedule_icon);

                // The tag holds the state last shown in the text. -1 means none has been shown
                // yet, so the first update always redraws.
                int previousState = -1;
                if (deviceStatusText.getTag() != null) {
                    previousState = (Integer) deviceStatusText.getTag();
                }

                int updatedPowerState = powerSwitchData.getPowerSwitchState(i);
                // The icon and text are redrawn only when the state changes.
                if (updatedPowerState == 1 && previousState != updatedPowerState) { // Turned on and the shown state differs.
                    deviceData.setSwitchState(i, 1);
                    updateMultiPowerSwitchIcon(deviceData, deviceIcon, updatedPowerState, i);
                    updateSwitchStateText(deviceStatusText, 1);
                } else if (updatedPowerState == 0 && previousState != updatedPowerState) { // Turned off and the shown state differs.
                    deviceData.setSwitchState(i, 0);
                    updateMultiPowerSwitchIcon(deviceData, deviceIcon, updatedPowerState, i);
                    updateSwitchStateText(deviceStatusText, 0);
                }

                if (scheduleIcon != null && scheduleIcon.getVisibility() != View.VISIBLE) {
                    scheduleIcon.setVisibility(View.VISIBLE);
                }

                if (deviceDataContainerView.getVisibility() != View.VISIBLE) {
                    deviceDataContainerView.setVisibility(View.VISIBLE);
                }

                // Runs before the upcoming text is built, so expired and removed schedules are
                // handled first.
                updateScheduleStatus(deviceData, mProfileData, i);

                ArrayList<ScheduleTimeData> localScheduleTimeList = new ArrayList<>();

                // Schedules are only shown when the device has sent a report. Otherwise the list
                // stays empty.
                if (deviceData.getDeviceReport() != null) {
                    ArrayList<ScheduleTimeData> serverScheduleTimeList = deviceData.getScheduleTimeList();
                    if (serverScheduleTimeList != null) {
                        for (int j = 0; j < serverScheduleTimeList.size(); j++) {
                            ScheduleTimeData scheduleTimeData = serverScheduleTimeList.get(j);
                            // A day of 0 covers every day of the week: expand it into one entry per day.
                            if (scheduleTimeData.getDay() == 0) {
                                for (int k = 1; k < 8; k++) {
                                    ScheduleTimeData localData = new ScheduleTimeData(k, scheduleTimeData.getTime(), scheduleTimeData.getCommand(), scheduleTimeData.isRepeat(), scheduleTimeData.getSwitchIndex());
                                    localScheduleTimeList.add(localData);
                                }
                            } else {
                                localScheduleTimeList.add(scheduleTimeData);
                            }
                        }
                    }
                }

                updateUpcomingScheduleStatus(scheduleActivatedIndicator, deviceData, localScheduleTimeList, i);
            }
        }
    }

    private void updateScheduleStatus(DeviceData deviceData, ProfileData profileData, int switchIndex) {

        ArrayList<ScheduleData> localScheduleList = mDbMgr.getScheduleList(deviceData, switchIndex, true);

        ArrayList<ScheduleData> removedScheduleList = new ArrayList<>();
        ArrayList<ScheduleData> pidScheduleList = new ArrayList<>();

        boolean isExpired = false;

        if (deviceData.getScheduleTimeList() != null) {
            ArrayList<ScheduleTimeData> serverScheduleTimeList = deviceData.getScheduleTimeList();

            if (serverScheduleTimeList != null) {
                SparseArray<ScheduleData> formattedArray = new SparseArray<>();
                // Group the device's schedule times into schedules by unique number
                for (int i = 0; i < serverScheduleTimeList.size(); i++) {
                    ScheduleTimeData oldScheduleTimeData = serverScheduleTimeList.get(i);
                    // Entries sharing a unique number form one schedule with a start and an end.
                    // An entry numbered 101 is made into a schedule whose start and end are the
                    // same entry.
                    if (oldScheduleTimeData.getUniqueNumber() != 101) {
                        // Id of -1 for schedules built from the device's list.
                        ScheduleData scheduleData = formattedArray.get(oldScheduleTimeData.getUniqueNumber());
                        if (scheduleData == null) {
                            // Schedules built from the device's list use id -1 and the fixed name
                            // "Remote Control Schedule". They are never written to the database
                            // here.
                            scheduleData = new ScheduleData(-1, deviceData.getId(), "Remote Control Schedule", -1L, 1, -1L, oldScheduleTimeData.getSwitchIndex());
                        }

                        if (oldScheduleTimeData.isStartTime()) {
                            scheduleData.setStartTimeData(oldScheduleTimeData);
                        } else {
                            scheduleData.setEndTimeData(oldScheduleTimeData);
                        }
                        // Stores back under the same key, so a later start or end entry with that
                        // number fills in the same schedule.
                        formattedArray.put(oldScheduleTimeData.getUniqueNumber(), scheduleData);
                    } else {
                        ScheduleData scheduleData = new ScheduleData(-1, deviceData.getId(), "Remote Control Schedule", -1L, 1, -1L, oldScheduleTimeData.getSwitchIndex());
                        scheduleData.setStartTimeData(oldScheduleTimeData);
                        scheduleData.setEndTimeData(oldScheduleTimeData);
                        // Entries numbered 101 share one key, so each one replaces the one stored
                        // before it.
                        formattedArray.put(oldScheduleTimeData.getUniqueNumber(), scheduleData);
                    }
                }

                // Compute the expire times and collect the schedules
                if (formattedArray.size() > 0) {
                    for (int j = 0; j < formattedArray.size(); j++) {
                        ScheduleData scheduleData = formattedArray.valueAt(j);
                        scheduleData.calculateExpireTime(mProfileData.getTimezoneId());
                        // The time between start and end is only computed once both halves are
                        // present.
                        if (scheduleData.getStartTimeData() != null && scheduleData.getEndTimeData() != null) {
                            scheduleData.calculateTimeBetweenStartAndEnd();
                        }
                        pidScheduleList.add(scheduleData);
                    }
                }
            }

            // Go through the local database entries and collect those no longer on the device.
            for (int i = 0; i < localScheduleList.size(); i++) {
                ScheduleData oldScheduleData = localScheduleList.get(i);

                // Only check activated, non-repeating schedules
                if (oldScheduleData.isActivated() && oldScheduleData.getStartTimeData().isRepeat() == 0) {
                    long localTimeInMilliSecond = Utils.getTimeInSec() * 1000L;

                    // Skips schedules created in the last 5 seconds. The device's list may not
                    // contain them yet, and they would otherwise be flagged as removed.
                    if ((localTimeInMilliSecond - oldScheduleData.getCreatedTime()) > 5 * 1000) { // older than 5 seconds
                        ScheduleTimeData startTime = oldScheduleData.getStartTimeData();
                        ScheduleTimeData endTime = oldScheduleData.getEndTimeData();

                        boolean isStartFound = false;
                        boolean isEndFound = false;

                        if (!pidScheduleList.isEmpty()) {
                            for (int j = 0; j < pidScheduleList.size(); j++) {
                                ScheduleData pidSchedule = pidScheduleList.get(j);
                                ScheduleTimeData pidStartTime = pidSchedule.getStartTimeData();
                                ScheduleTimeData pidEndTime = pidSchedule.getEndTimeData();


                                // Check for schedule that has the same exact schedule times as the local entries.
                                if (pidStartTime == null || pidStartTime.getSwitchIndex() == oldScheduleData.getSwitchIndex()) {
                                    if (pidStartTime != null && startTime != null && (startTime.getDay() == pidStartTime.getDay()) && (startTime.getTime() == pidStartTime.getTime()) &&
                                            startTime.getCommand() == pidStartTime.getCommand() && startTime.getSwitchIndex() == pidStartTime.getSwitchIndex()) {
                                        isStartFound = true;
                                    }
                                    if (pidEndTime != null && endTime != null && (endTime.getDay() == pidEndTime.getDay()) && (endTime.getTime() == pidEndTime.getTime()) &&
                                            endTime.getCommand() == pidEndTime.getCommand() && endTime.getSwitchIndex() == pidEndTime.getSwitchIndex()) {
                                        isEndFound = true;
                                    }
                                }
                            }
                        }

                        // A Quick Run counts as gone only when its end entry is missing. Other
                        // schedules count as gone only when neither the start nor the end is
                        // found.
                        if (oldScheduleData.getName().equals("Quick Run")) {
                            if (!isEndFound) {
                                removedScheduleList.add(oldScheduleData);
                            }
                        } else if (!oldScheduleData.getName().equals("Quick Run") && !isStartFound && !isEndFound) {
                            removedScheduleList.add(oldScheduleData);
                        }
                    }
                }
            }

            // Quick Run schedules no longer on the device are deleted, the others are updated.
            for (int m = 0; m < removedScheduleList.size(); m++) {
                // Removed entries are dropped from the local list first, so the expiry pass below
                // does not process them again.
                localScheduleList.remove(removedScheduleList.get(m));
                if (removedScheduleList.get(m).getName().equals("Quick Run")) {
                    mDbMgr.deleteSchedule(mUserData.getId(), removedScheduleList.get(m));
                } else {
                    mDbMgr.updateSchedule(mUserData.getId(), removedScheduleList.get(m));
                }
            }
        }

        // Expire and deactivate the expired local schedules.
        for (int i = 0; i < localScheduleList.size(); i++) {
            ScheduleData oldScheduleData = localScheduleList.get(i);

            // Only check schedules marked as activated
            if (oldScheduleData.isActivated() && oldScheduleData.getEndTimeData().isRepeat() == 0) {
                long localTimeInMilliSecond = Utils.getTimeInSec() * 1000L;
                // The expire time is in milliseconds, so it is compared against seconds * 1000.
                if (localTimeInMilliSecond >= oldScheduleData.getExpireTime()) {
                    isExpired = true;
                    oldScheduleData.setActivated(false);

                    if (oldScheduleData.getName().equals("Quick Run")) {
                        mDbMgr.deleteSchedule(mUserData.getId(), oldScheduleData);
                    } else {
                        mDbMgr.updateSchedule(mUserData.getId(), oldScheduleData);
                    }
                }
            }
        }

        // Deactivate expired schedules from the device's list.
        for (int i = 0; i < pidScheduleList.size(); i++) {
            ScheduleData pidScheduleData = pidScheduleList.get(i);

            if (pidScheduleData.isActivated() && pidScheduleData.getEndTimeData().isRepeat() == 0) {
                // Expire time is recomputed here because time has passed since the grouping step
                // above.
                pidScheduleData.calculateExpireTime(mProfileData.getTimezoneId());
                long localTimeInMilliSecond = Utils.getTimeInSec() * 1000L;
                if (localTimeInMilliSecond >= pidScheduleData.getExpireTime()) {
                    pidScheduleData.setActivated(false);
                    isExpired = true;
                }
            }
        }

        // A reload is requested only when something changed and the service is available, which
        // avoids a request on every status refresh.
        if ((removedScheduleList.size() > 0 || isExpired) && mServiceUtils != null) {
            // Schedules removed or expired - reload list.
            mServiceUtils.getScheduleList(deviceData.getHashedMac());
        }
    }

    private void updateUpcomingScheduleStatus(TextView activatedScheduleTextView, DeviceData deviceData,
                                              ArrayList<ScheduleTimeData> scheduleTimeList, int switchIndex) {
        if (scheduleTimeList == null) {
            return;
        }
        try {
            ArrayList<ScheduleTimeData> upcomingScheduleList = new ArrayList<>();

            Calendar calendar = new GregorianCalendar(TimeZone.getTimeZone(deviceData.getTimeZoneID()));
            calendar.setTimeInMillis(Utils.getTimeInSec() * 1000L);
            // DAY_OF_WEEK runs from 1 (Sunday) to 7, which matches the day numbers used in the
            // schedule entries.
            int day = calendar.get(Calendar.DAY_OF_WEEK);
            // Current time as seconds since midnight in the device's time zone, the same scale as
            // getTime(). For example, 14:05:30 gives 50730.
            long time = (calendar.get(Calendar.HOUR_OF_DAY) * 3600) + (calendar.get(Calendar.MINUTE) * 60) + calendar.get(Calendar.SECOND);

            int quickRunPrevious = 0; // 0 = off, 1 = on

            // Sorts the caller's list in place. Both later searches rely on this order to pick the
            // earliest matching entry.
            Collections.sort(scheduleTimeList, new ScheduleTimeDataComparator());

            for (int i = 0; i < scheduleTimeList.size(); i++) {
                if (scheduleTimeList.get(i).getSwitchIndex() == switchIndex) {
                    if (scheduleTimeList.get(i).isQuickRun()) {
                        // Quick run entries come in on/off pairs in sorted order, so toggling
                        // tracks whether a quick run is running at this point in the list.
                        quickRunPrevious = quickRunPrevious ^ 1;
                        // Keep track of the on and off quick run schedule entries
                        upcomingScheduleList.add(scheduleTimeList.get(i));
                    } else {
                        // Regular entries that fall between a quick run's on and off entries are
                        // left out, so the quick run's off entry is shown as the next event.
                        if (quickRunPrevious == 0) {
                            // If quick run is still on, do not pick up schedules until the quick run is off.
                            upcomingScheduleList.add(scheduleTimeList.get(i));
                        }
                    }
                }
            }

            ScheduleTimeData upcomingSchedule = null;
            for (int j = 0; j < upcomingScheduleList.size(); j++) {
                ScheduleTimeData scheduleTimeData = upcomingScheduleList.get(j);
                // Takes the first entry in sorted order that lies later this week: a later day, or
                // the same day with a time after now. Entries on earlier days are skipped here and
                // handled by the wrap-around search below.
                if (scheduleTimeData.getSwitchIndex() == switchIndex && day <= scheduleTimeData.getDay() && (time < scheduleTimeData.getTime() || day < scheduleTimeData.getDay())) {
                    upcomingSchedule = scheduleTimeData;
                    break;
                }
            }

            boolean isActiveWeek = false; // If it's next week.
            if (upcomingSchedule == null) {
                // Nothing left this week, so the first entry for this switch in sorted order is
                // the next one, which falls in the following week.
                for (int k = 0; k < scheduleTimeList.size(); k++) {
                    ScheduleTimeData scheduleTimeData = scheduleTimeList.get(k);
                    if (scheduleTimeData.getSwitchIndex() == switchIndex) {
                        upcomingSchedule = scheduleTimeData;
                        // The earliest entry is on today's day but its time has already passed, so
                        // the text is prefixed with "next" to show it repeats next week.
                        if (scheduleTimeData.getDay() == day) {
                            isActiveWeek = true;
                            break;
                        }
                        break;
                    }
                }
            }

            if (upcomingSchedule != null) {
                long upcomingTime = upcomingSchedule.getTime();
                int upcomingDay = upcomingSchedule.getDay();

                // Shift times outside the day onto the previous or next day.
                if (upcomingTime < 0) {
                    upcomingTime += 24 * 3600;
                    if (upcomingDay != 0) {
                        if (upcomingDay == 1) {
                            upcomingDay = 7;
                        } else {
                            upcomingDay--;
                        }
                    }
                } else if (upcomingTime >= (60 * 3600)) {
                    upcomingTime -= (60 * 3600);
                    if (upcomingDay != 0) {
                        if (upcomingDay == 7) {
                            upcomingDay = 1;
                        } else {
                            upcomingDay++;
                        }
                    }
                }

                // For example, 50700 seconds gives hour 14 and minute 5.
                int upcomingHour = (int) (upcomingTime / 60 / 60);
                int upcomingMinute = (int) (upcomingTime % 3600 / 60);

                // Upcoming schedule string display
                String upcomingCommand;
                String upcomingTimePeriod;
                String upcomingDayInString;
                String nextWeekString = "";
                if (upcomingSchedule.getCommand() == 1) {
                    upcomingCommand = getString(R.string.on);
                } else {
                    upcomingCommand = getString(R.string.off);
                }

                if (upcomingHour < 12) {
                    upcomingTimePeriod = getString(R.string.am);
                } else {
                    upcomingTimePeriod = getString(R.string.pm);
                }
                // Indexes dayStringArr by day - 1, so upcomingDay must be between 1 and 7 here.
                // Any exception is caught and only printed below.
                upcomingDayInString = dayStringArr[upcomingDay - 1];

                if (isActiveWeek) {
                    nextWeekString = getString(R.string.next).toLowerCase() + " ";
                }
                upcomingDayInString = nextWeekString + upcomingDayInString;

                // Converts to a 12-hour clock: 0 becomes 12 AM and 12 stays 12 PM. The AM/PM
                // choice above was made before this conversion.
                if (upcomingHour > 12) {
                    upcomingHour = upcomingHour % 12;
                }
                if (upcomingHour == 0) {
                    upcomingHour = 12;
                }

                String upcomingScheduleText = String.format(getString(R.string.upcoming_schedule_2), upcomingCommand, upcomingDayInString, upcomingHour, upcomingMinute, upcomingTimePeriod );
                SpannableString spanString = new SpannableString(upcomingScheduleText);
                // Finds the first place the command word appears, so only that part of the text is
                // coloured.
                int indexOfCommand = upcomingScheduleText.indexOf(upcomingCommand);

                // 1 = turn on, 0 = turn off
                if (upcomingSchedule.getCommand() == 1) {
                    spanString.setSpan(new ForegroundColorSpan(Color.parseColor("#0090ff")), indexOfCommand, (indexOfCommand + upcomingCommand.length()), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                } else {
                    spanString.setSpan(new ForegroundColorSpan(Color.RED), indexOfCommand, (indexOfCommand + upcomingCommand.length()), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                }

                activatedScheduleTextView.setText(spanString);
                activatedScheduleTextView.setVisibility(View.VISIBLE);

            } else {
                String scheduleStatusText = getString(R.string.no_activated_schedule);
                activatedScheduleTextView.setText(scheduleStatusText);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void reloadSchedule(String hashedMac) {
        DeviceViewData deviceViewData = mDeviceViewMap.get(hashedMac);

        if (deviceViewData != null) {
            MainActivity mainActivity = (MainActivity) getActivity();
            DeviceData deviceData = mainActivity.getDeviceFromUserDeviceDataList(deviceViewData.getDeviceHashedMac());

            // Without a device report there is no schedule data to show.
            if (deviceData.getDeviceReport() == null) {
                return;
            }

            // Device type "Pid00" has a single switch shown in the device view itself. Types
            // "Pid01" and "Pid03" have one child row per switch.
            if (deviceData.getDeviceType().equals("Pid00")) {
                View mainView = deviceViewData.getDeviceView();
                // Upcoming schedule
                TextView scheduleActivatedIndicator = mainView.findViewById(R.id.schedule_activated_indicator);
                updateUpcomingScheduleStatus(scheduleActivatedIndicator, deviceData, deviceData.getScheduleTimeList(), 0);
            } else if (deviceData.getDeviceType().equals("Pid01") || deviceData.getDeviceType().equals("Pid03")) {
                LinearLayout childLinearLayout = deviceViewData.getDeviceView().findViewById(R.id.device_switch_item_container);

                for (int i = 0; i < deviceData.getSwitchCount(); i++) {
                    // Expects at least getSwitchCount() child rows. A shorter layout would make
                    // mainView null.
                    View mainView = childLinearLayout.getChildAt(i);

                    TextView scheduleActivatedIndicator = mainView.findViewById(R.id.schedule_activated_indicator);
                    updateUpcomingScheduleStatus(scheduleActivatedIndicator, deviceData, deviceData.getScheduleTimeList(), i);
                }
            }
        }
    }
}
