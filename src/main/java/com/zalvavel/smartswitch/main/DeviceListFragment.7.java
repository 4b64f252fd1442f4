package com.zalvavel.smartswitch.main;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvavel.smartswitch.R;
import com.zalvavel.smartswitch.adapters.DeviceScheduleAdapter;
import com.zalvavel.smartswitch.data.DeviceData;
import com.zalvavel.smartswitch.data.ProfileData;
import com.zalvavel.smartswitch.data.ScheduleData;
import com.zalvavel.smartswitch.data.ScheduleTimeData;
import com.zalvavel.smartswitch.data.UserData;
import com.zalvavel.smartswitch.services.SmartSwitchServiceUtils;
import com.zalvavel.smartswitch.utils.DbMgr;
import java.util.ArrayList;
import java.util.HashSet;

public class DeviceListFragment extends Fragment {

	private Dialog mTimeErrorDialog;
	private boolean mDialogVisible = false;
	private Dialog mScheduleListDialog;
	private boolean mScheduleListRequested = false;
	private String mScheduleRequestedDeviceMac;
	private int mScheduleListRequestedIndex = -1;
	private int mSkipUpdateScheduleId = -1;
	private ProfileData mProfileData;
	private SmartSwitchServiceUtils mServiceUtils;
	private UserData mUserData;
	private DbMgr mDbMgr;
	private CallbackHandler mCallbackHandler = new CallbackHandler(this);
	private Runnable mScheduleListRequestRunnable = new ScheduleRequestRunnable(this);

	private void showScheduleListDialog(final DeviceData deviceData, final int switchIndex) {
		((MainActivity) getActivity()).hideProgressDialog();
		if (mScheduleListDialog != null && mScheduleListDialog.isShowing()) {
			return;
		}

		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		final View view = getActivity().getLayoutInflater().inflate(
				R.layout.device_list_dialog_layout, null);
		builder.setView(view);
		builder.setCancelable(false);
		mScheduleListDialog = builder.create();

		// Set text view title, text views in the dialog
		final TextView title = (TextView) view.findViewById(R.id.title);
		final TextView alert = (TextView) view.findViewById(R.id.empty_view);
		final TextView addButton = (TextView) view.findViewById(R.id.add_btn);
		final TextView quickRunButton = (TextView) view.findViewById(R.id.quick_run_btn);
		final TextView closeButton = (TextView) view.findViewById(R.id.close_btn);
		title.setText(getString(R.string.schedule_list));

		if (mDbMgr == null) {
			mDbMgr = DbMgr.getInstance(getActivity());
		}
		final ArrayList<ScheduleData> scheduleList = mDbMgr.getScheduleList(deviceData, switchIndex, false);
		final ArrayList<ScheduleData> tempScheduleList = new ArrayList<ScheduleData>();
		final ArrayList<ScheduleData> remoteControlledSchedules = new ArrayList<ScheduleData>();
		ScheduleData quickRun = null;

		for (int i = 0; i < scheduleList.size(); i++) {
			if (!scheduleList.get(i).getName().equals("Quick Run")) {
				tempScheduleList.add(scheduleList.get(i));
			} else {
				if (scheduleList.get(i).getName().equals("Quick Run"))
					quickRun = scheduleList.get(i);
			}
		}

		if (deviceData.getScheduleTimeList() != null) {
			// Remove the time entries that belong to the schedules to filter
			final ArrayList<ScheduleData> scheduleToFilterList = deviceData.getScheduleToFilterList();
			if (scheduleToFilterList != null && !scheduleToFilterList.isEmpty()) {
				for (int i = 0; i < scheduleToFilterList.size(); i++) {
					final ScheduleTimeData st = scheduleToFilterList.get(i).getStartTimeData();
					final ScheduleTimeData et = scheduleToFilterList.get(i).getEndTimeData();
					// Walks the time list backwards because entries are removed in place; a
					// forward walk would skip the element that slides into the removed slot. This
					// mutates the device's own list, so later reads of getScheduleTimeList() no
					// longer see the filtered entries.
					for (int j = deviceData.getScheduleTimeList().size() - 1; j >= 0; j--) {
						final ScheduleTimeData scheduleTimeData = deviceData.getScheduleTimeList().get(j);

						if (et != null) {
							if (scheduleTimeData.getDay() == et.getDay() &&
									scheduleTimeData.getCommand() == et.getCommand() &&
									scheduleTimeData.getSwitchIndex() == et.getSwitchIndex() &&
									scheduleTimeData.getTime() == et.getTime()) {
								deviceData.getScheduleTimeList().remove(j);
								// An entry that matched the end time is already gone, so the
								// start-time check is skipped to avoid comparing or removing index
								// j a second time.
								continue;
							}
						}

						if (st != null) {
							if (scheduleTimeData.getDay() == st.getDay() &&
									scheduleTimeData.getCommand() == st.getCommand() &&
									scheduleTimeData.getSwitchIndex() == st.getSwitchIndex() &&
									scheduleTimeData.getTime() == st.getTime()) {
								deviceData.getScheduleTimeList().remove(j);
							}
						}
					}
				}
			}

			// Build the remote controlled schedule from schedule time list
			SparseArray<ScheduleData> tempMap = new SparseArray<ScheduleData>();
			for (int i = 0; i < deviceData.getScheduleTimeList().size(); i++) {
				final ScheduleTimeData scheduleTimeData = deviceData.getScheduleTimeList().get(i);
				boolean foundMatchingTime = false;
				if (quickRun != null && quickRun.getEndTimeData() != null) {
					if (scheduleTimeData.getDay() == quickRun.getEndTimeData().getDay() &&
							scheduleTimeData.getTime() == quickRun.getEndTimeData().getTime()) {
						foundMatchingTime = true;
					}
				}

				// Each device time entry is claimed by the first local schedule whose start or end
				// time matches; only unclaimed entries become remote-controlled schedules below.
				for (int j = 0; !foundMatchingTime && j < tempScheduleList.size(); j++) {
					final ScheduleData tempSchedule = tempScheduleList.get(j);
					final ScheduleTimeData tempStartTimeData = tempSchedule.getStartTimeData();
					final ScheduleTimeData tempEndTimeData = tempSchedule.getEndTimeData();
					// A local start time with day 0 matches on time of day alone, whatever day the
					// device entry carries.
					if (tempStartTimeData.getDay() == 0) {
						if (scheduleTimeData.getTime() == tempStartTimeData.getTime()) {
							foundMatchingTime = true;
							break;
						}
					}
					if (tempEndTimeData.getDay() == 0) {
						if (scheduleTimeData.getTime() == tempEndTimeData.getTime()) {
							foundMatchingTime = true;
							break;
						}
					}

					if (scheduleTimeData.getDay() == tempStartTimeData.getDay() &&
							scheduleTimeData.getTime() == tempStartTimeData.getTime()) {
						foundMatchingTime = true;
						break;
					} else if (scheduleTimeData.getDay() == tempEndTimeData.getDay() &&
							scheduleTimeData.getTime() == tempEndTimeData.getTime()) {
						foundMatchingTime = true;
						break;
					}
				}
				if (!foundMatchingTime) {
					// Unique number 101 marks a quick run entry; it replaces any quick run found
					// in the database, and the same entry is used as both start and end time.
					if (scheduleTimeData.getUniqueNumber() != 101) {
						// Entries sharing a unique number are merged into one schedule, so a start
						// entry and an end entry with the same number form a single row. If two
						// start entries share a number, the later one overwrites the earlier.
						ScheduleData schedule = tempMap.get(scheduleTimeData.getUniqueNumber());
						if (schedule == null) {
							schedule = new ScheduleData(-1,
									deviceData.getId(),
									"Remote Control Schedule",
									-1L, 1, -1L,
									scheduleTimeData.getSwitchIndex());
						}
						if (scheduleTimeData.isStartTime()) {
							schedule.setStartTimeData(scheduleTimeData);
						} else {
							schedule.setEndTimeData(scheduleTimeData);
						}
						tempMap.put(scheduleTimeData.getUniqueNumber(), schedule);
					} else {
						quickRun = new ScheduleData (-1,
								deviceData.getId(),
								"Quick Run",
								-1L, 1, -1L,
								scheduleTimeData.getSwitchIndex());
						quickRun.setStartTimeData(scheduleTimeData);
						quickRun.setEndTimeData(scheduleTimeData);
					}
				}
			}

			if (tempMap.size() > 0) {
				for (int i = 0; i < tempMap.size(); i++) {
					final ScheduleData tempSchedule = tempMap.valueAt(i);
					// The expire time is calculated for every merged schedule, while the duration
					// needs both ends, so a schedule with only a start or only an end skips it.
					tempSchedule.calculateExpireTime(mProfileData.getTimezoneId());
					if (tempSchedule.getStartTimeData() != null && tempSchedule.getEndTimeData() != null) {
						tempSchedule.calculateTimeBetweenStartAndEnd();
					}
					remoteControlledSchedules.add(tempSchedule);
				}
			}

			if (remoteControlledSchedules.size() > 0) {
				tempScheduleList.addAll(remoteControlledSchedules);
			}
		}

		final ListView list = (ListView) view.findViewById(R.id.schedule_list);
		final DeviceScheduleAdapter adapter = new DeviceScheduleAdapter(
				getActivity(), this, mUserData.getId(),
				R.layout.device_schedule_list_item, tempScheduleList, deviceData);
		list.setAdapter(adapter);
		list.setEmptyView(alert);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				final ScheduleData scheduleData = (ScheduleData) list.getItemAtPosition(position);
				// Rows built from device entries have no database record behind them, so they only
				// show an info dialog and stay unchanged.
				if (scheduleData.getName().equals("Remote Control Schedule")) {
					final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setCancelable(false);
					final LayoutInflater factory = LayoutInflater.from(getActivity());
					final View view = factory.inflate(R.layout.error_dialog_layout, null);
					final TextView title = (TextView) view.findViewById(R.id.title);
					final TextView message = (TextView) view.findViewById(R.id.message);
					final Button negativeBTN = (Button) view.findViewById(R.id.btn1);
					final Button posetiveBTN = (Button) view.findViewById(R.id.btn2);

					title.setText(getString(R.string.info));
					message.setText(getString(R.string.error_cannot_modify_scheduled_by_voice_command));
					builder.setView(view);
					mTimeErrorDialog = builder.create();
					if (negativeBTN.getVisibility() == View.VISIBLE) {
						negativeBTN.setVisibility(View.GONE);
					}
					if (posetiveBTN.getVisibility() != View.VISIBLE) {
						posetiveBTN.setVisibility(View.VISIBLE);
					}
					posetiveBTN.setText(getString(R.string.ok));
					posetiveBTN.setOnClickListener(new Button.OnClickListener() {

						@Override
						public void onClick(View v) {
							if (mTimeErrorDialog != null) {
								mTimeErrorDialog.dismiss();
								mTimeErrorDialog = null;
							}
						}
					});
					getActivity().runOnUiThread(new Runnable() {

						@Override
						public void run() {
							if (!getActivity().isFinishing()) {
								mTimeErrorDialog.show();
							}
						}
					});
				} else {
					// The list dialog is dropped before the editor opens, so a later call to
					// showScheduleListDialog builds a fresh dialog instead of returning early at
					// the isShowing check.
					mScheduleListDialog.dismiss();
					mDialogVisible = false;
					mScheduleListDialog = null;
					mSkipUpdateScheduleId = -1;
					showScheduleDialog(tempScheduleList, scheduleData, deviceData, switchIndex);
				}
			}
		});

		addButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mScheduleListDialog.dismiss();
				mDialogVisible = false;
				mScheduleListDialog = null;
				mSkipUpdateScheduleId = -1;
				showScheduleDialog(tempScheduleList, null, deviceData, switchIndex);
			}
		});

		// The listener needs an effectively final copy because quickRun is reassigned while the
		// device entries are scanned. It may still be null when no quick run exists.
		final ScheduleData fianl = quickRun;
		quickRunButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mScheduleListDialog.dismiss();
				mDialogVisible = false;
				mScheduleListDialog = null;
				mSkipUpdateScheduleId = -1;
				showQuickRunDialog(tempScheduleList, fianl, deviceData, switchIndex);
			}
		});

		closeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mScheduleListDialog.dismiss();
				mDialogVisible = false;
				mScheduleListDialog = null;
				// Only closing clears the requested index and device; the other buttons leave them
				// set because the list is shown again after editing.
				mScheduleListRequestedIndex = -1;
				mSkipUpdateScheduleId = -1;
				mScheduleRequestedDeviceMac = null;
			}
		});


		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				((MainActivity) getActivity()).hideProgressDialog();
				// The activity may be finishing by the time this runs, and the dialog may have
				// been cleared by a button, so both are checked before show().
				if (!getActivity().isFinishing() && mScheduleListDialog != null && !mScheduleListDialog.isShowing()) {
					mScheduleListDialog.show();
					mDialogVisible = true;
				}
			}
		});
	}

	private void requestScheduleList(DeviceData deviceData, int switchIndex) {
		if (deviceData == null) {
			return;
		}

		((MainActivity) getActivity()).showProgressDialog(getString(R.string.loading_schedule_list));
		mScheduleListRequested = true;
		mScheduleListRequestedIndex = switchIndex;
		mScheduleRequestedDeviceMac = deviceData.getHashedMac();
		// The timeout runnable is posted before the request is sent, so a reply that arrives at
		// once still finds the timeout already scheduled to cancel.
		mCallbackHandler.postDelayed(mScheduleListRequestRunnable, 3000L);
		mServiceUtils.getScheduleList(deviceData.getHashedMac());
	}

	public void sendRemoveScheduleData(DeviceData deviceData, int switchIndex, ScheduleData schedule) {
		final ArrayList<ScheduleTimeData> scheduleTimeList = new ArrayList<ScheduleTimeData>();

		// Switch index 17 removes schedules on the first switch and 18 on the second. Flags 1 and
		// 2 mark the switch, and only schedules that are not activated are sent. For 17, a
		// repeating non-quick-run schedule adds nothing, so an empty list is still sent.
		if (switchIndex == 17) {
			if (!schedule.isActivated()) {
				if (schedule.getEndTimeData().isRepeat() == 0 ||
						schedule.getName().equals("Quick Run")) {
					if (!schedule.getName().equals("Quick Run") &&
							schedule.getStartTimeData() != null) {
						ScheduleTimeData data = schedule.getStartTimeData();
						// The time entries are changed in place, so the schedule passed in keeps
						// the switch index, start flag and switch flag set here.
						data.setSwitchIndex(schedule.getSwitchIndex());
						data.setStartTime(true);
						data.setQuickRun(false);
						data.setFlag(1);
						scheduleTimeList.add(data);
					}
					ScheduleTimeData data = schedule.getEndTimeData();
					data.setSwitchIndex(schedule.getSwitchIndex());
					data.setStartTime(false);
					data.setFlag(1);
					if (schedule.getName().equals("Quick Run")) {
						data.setQuickRun(false);
					}
					scheduleTimeList.add(data);
				}
			}
		} else if (switchIndex == 18) {
			if (!schedule.isActivated()) {
				if (!schedule.getName().equals("Quick Run") &&
						schedule.getStartTimeData() != null) {
					ScheduleTimeData data = schedule.getStartTimeData();
					data.setSwitchIndex(schedule.getSwitchIndex());
					data.setStartTime(true);
					data.setQuickRun(false);
					data.setFlag(2);
					scheduleTimeList.add(data);
				}
				ScheduleTimeData data = schedule.getEndTimeData();
				data.setSwitchIndex(schedule.getSwitchIndex());
				data.setStartTime(false);
				data.setFlag(2);
				if (schedule.getName().equals("Quick Run")) {
					data.setQuickRun(false);
				}
				scheduleTimeList.add(data);
			}
		}
		mServiceUtils.sendScheduleList(deviceData.getHashedMac(), scheduleTimeList, switchIndex);
	}

	public void sendScheduleData(DeviceData deviceData, int switchIndex, ScheduleData schedule) {
		final ArrayList<ScheduleTimeData> scheduleTimeList = new ArrayList<ScheduleTimeData>();
		final ArrayList<ScheduleTimeData> scheduleTimeListFromDeviceData = deviceData.getScheduleTimeList();
		ScheduleTimeData startTimeData = null;
		ScheduleTimeData endTimeData = null;
		int uniqueNumber = 0;
		final HashSet<Integer> uniqueNumbers = new HashSet<Integer>();

		if (scheduleTimeListFromDeviceData != null) {
			for (int i = 0; i < scheduleTimeListFromDeviceData.size(); i++) {
				final int uniqueId = scheduleTimeListFromDeviceData.get(i).getUniqueNumber();
				if (!uniqueNumbers.contains(uniqueId)) {
					uniqueNumbers.add(uniqueId);
				}
			}
		}
		if (switchIndex == 1) {
			if (schedule.isActivated()) {
				if (schedule.getEndTimeData().isRepeat() == 0 ||
						schedule.getName().equals("Quick Run")) {
					// A unique number of 0 means the device does not have this schedule yet, so
					// the lowest free number from 1 to 99 is used. If all are taken, uniqueNumber
					// stays 0 and the existing number is kept.
					if (schedule.getEndTimeData().getUniqueNumber() == 0) {
						for (int i = 1; i < 100; i++) {
							if (!uniqueNumbers.contains(i)) {
								uniqueNumber = i;
								break;
							}
						}
					} else {
						uniqueNumber = schedule.getEndTimeData().getUniqueNumber();
					}
					if (!schedule.getName().equals("Quick Run") &&
							schedule.getStartTimeData() != null) {
						startTimeData = schedule.getStartTimeData();
						startTimeData.setSwitchIndex(schedule.getSwitchIndex());
						startTimeData.setStartTime(true);
						startTimeData.setQuickRun(false);
						startTimeData.setFlag(1);
						if (uniqueNumber != 0) {
							startTimeData.setUniqueNumber(uniqueNumber);
						}
						scheduleTimeList.add(startTimeData);
					}
					endTimeData = schedule.getEndTimeData();
					endTimeData.setSwitchIndex(schedule.getSwitchIndex());
					endTimeData.setStartTime(false);
					endTimeData.setFlag(1);
					if (uniqueNumber != 0) {
						endTimeData.setUniqueNumber(uniqueNumber);
					}
					if (schedule.getName().equals("Quick Run")) {
						endTimeData.setQuickRun(false);
					}
					scheduleTimeList.add(endTimeData);
				}
			}
		} else if (switchIndex == 2) {
			if (schedule.isActivated()) {
				// Only a schedule without a unique number gets a new one here
				if (schedule.getEndTimeData().getUniqueNumber() == 0) {
					for (int i = 1; i < 100; i++) {
						if (!uniqueNumbers.contains(i)) {
							uniqueNumber = i;
							break;
						}
					}
				}
				if (!schedule.getName().equals("Quick Run") &&
						schedule.getStartTimeData() != null) {
					startTimeData = schedule.getStartTimeData();
					startTimeData.setSwitchIndex(schedule.getSwitchIndex());
					startTimeData.setStartTime(true);
					startTimeData.setQuickRun(false);
					startTimeData.setFlag(2);
					if (uniqueNumber != 0) {
						startTimeData.setUniqueNumber(uniqueNumber);
					}
					scheduleTimeList.add(startTimeData);
				}
				endTimeData = schedule.getEndTimeData();
				endTimeData.setSwitchIndex(schedule.getSwitchIndex());
				endTimeData.setStartTime(false);
				endTimeData.setFlag(2);
				if (uniqueNumber != 0) {
					endTimeData.setUniqueNumber(uniqueNumber);
				}
				if (schedule.getName().equals("Quick Run")) {
					endTimeData.setQuickRun(false);
				}
				scheduleTimeList.add(endTimeData);
			}
		}

		// The sent entries are appended to the device's cached list so the next call sees their
		// unique numbers as taken. Nothing is removed first, so resending an existing schedule
		// adds duplicate entries.
		if (scheduleTimeListFromDeviceData != null) {
			if (startTimeData != null) {
				scheduleTimeListFromDeviceData.add(schedule.getStartTimeData());
			}
			if (endTimeData != null) {
				scheduleTimeListFromDeviceData.add(schedule.getEndTimeData());
			}
		}

		mServiceUtils.sendScheduleList(deviceData.getHashedMac(), scheduleTimeList, switchIndex);
	}

	public void sendScheduleListData(DeviceData deviceData, int switchIndex, ArrayList<ScheduleData> scheduleArrayList) {
		final ArrayList<ScheduleTimeData> scheduleTimeList = new ArrayList<ScheduleTimeData>();
		final ArrayList<ScheduleTimeData> scheduleTimeListFromDeviceData = deviceData.getScheduleTimeList();
		ScheduleTimeData startTimeData = null;
		ScheduleTimeData endTimeData = null;
		final HashSet<Integer> uniqueNumbers = new HashSet<Integer>();

		if (scheduleTimeListFromDeviceData != null) {
			for (int i = 0; i < scheduleTimeListFromDeviceData.size(); i++) {
				final int uniqueId = scheduleTimeListFromDeviceData.get(i).getUniqueNumber();
				if (!uniqueNumbers.contains(uniqueId)) {
					uniqueNumbers.add(uniqueId);
				}
			}
		}

		// uniqueNumbers is not updated inside this loop, so two new schedules in one batch both
		// get the same lowest free number. For example, with device numbers {1, 2}, both new
		// schedules receive 3.
		for (int j = 0; j < scheduleArrayList.size(); j++) {
			ScheduleData schedule = scheduleArrayList.get(j);
			int uniqueNumber = 0;
			// For switch 2, an existing unique number is reused here too, unlike in
			// sendScheduleData.
			if (schedule.getEndTimeData().getUniqueNumber() == 0) {
				for (int i = 1; i < 100; i++) {
					if (!uniqueNumbers.contains(i)) {
						uniqueNumber = i;
						break;
					}
				}
			} else {
				uniqueNumber = schedule.getEndTimeData().getUniqueNumber();
			}
			if (switchIndex == 1) {
				if (schedule.isActivated()) {
					if (schedule.getEndTimeData().isRepeat() == 0 ||
							schedule.getName().equals("Quick Run")) {
						if (!schedule.getName().equals("Quick Run") &&
								schedule.getStartTimeData() != null) {
							startTimeData = schedule.getStartTimeData();
							startTimeData.setSwitchIndex(schedule.getSwitchIndex());
							startTimeData.setStartTime(true);
							startTimeData.setQuickRun(false);
							startTimeData.setFlag(1);
							if (uniqueNumber != 0) {
								startTimeData.setUniqueNumber(uniqueNumber);
							}
							scheduleTimeList.add(startTimeData);
						}
						endTimeData = schedule.getEndTimeData();
						endTimeData.setSwitchIndex(schedule.getSwitchIndex());
						endTimeData.setStartTime(false);
						endTimeData.setFlag(1);
						if (uniqueNumber != 0) {
							endTimeData.setUniqueNumber(uniqueNumber);
						}
						if (schedule.getName().equals("Quick Run")) {
							endTimeData.setQuickRun(false);
						}
						scheduleTimeList.add(endTimeData);
					}
				}
			} else if (switchIndex == 2) {
				if (schedule.isActivated()) {
					if (!schedule.getName().equals("Quick Run") &&
							schedule.getStartTimeData() != null) {
						startTimeData = schedule.getStartTimeData();
						startTimeData.setSwitchIndex(schedule.getSwitchIndex());
						startTimeData.setStartTime(true);
						startTimeData.setQuickRun(false);
						startTimeData.setFlag(2);
						if (uniqueNumber != 0) {
							startTimeData.setUniqueNumber(uniqueNumber);
						}
						scheduleTimeList.add(startTimeData);
					}
					endTimeData = schedule.getEndTimeData();
					endTimeData.setSwitchIndex(schedule.getSwitchIndex());
					endTimeData.setStartTime(false);
					endTimeData.setFlag(2);
					if (uniqueNumber != 0) {
						endTimeData.setUniqueNumber(uniqueNumber);
					}
					if (schedule.getName().equals("Quick Run")) {
						endTimeData.setQuickRun(false);
					}
					scheduleTimeList.add(endTimeData);
				}
			}

			// startTimeData and endTimeData keep their values from earlier iterations, so a
			// skipped schedule (inactive, or repeating on switch 1) still appends its own current
			// times to the cache.
			if (scheduleTimeListFromDeviceData != null) {
				if (startTimeData != null) {
					scheduleTimeListFromDeviceData.add(schedule.getStartTimeData());
				}
				if (endTimeData != null) {
					scheduleTimeListFromDeviceData.add(schedule.getEndTimeData());
				}
			}
		}

		mServiceUtils.sendScheduleList(deviceData.getHashedMac(), scheduleTimeList, switchIndex);
	}
}
