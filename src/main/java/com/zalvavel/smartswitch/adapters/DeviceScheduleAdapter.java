/*
 * Renders one device's schedules as list rows with a name, start and end commands and times, an
 * activation checkbox and a delete button. Toggling the checkbox saves the change through DbMgr,
 * asks the owning DeviceListFragment to reload that device's schedules, and sends an add or remove
 * command chosen by the schedule's repeat flag. Deleting goes through a confirmation dialog that
 * removes the schedule from the database and from the adapter's data before sending a remove
 * command. The same list object backs both the ArrayAdapter and mScheduleList.
 */
package com.zalvavel.smartswitch.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import com.zalvavel.smartswitch.R;
import com.zalvavel.smartswitch.data.DeviceData;
import com.zalvavel.smartswitch.data.ScheduleData;
import com.zalvavel.smartswitch.data.ScheduleTimeData;
import com.zalvavel.smartswitch.data.ScheduleUiData;
import com.zalvavel.smartswitch.main.DeviceListFragment;
import com.zalvavel.smartswitch.utils.DbMgr;
import com.zalvavel.smartswitch.utils.Utils;

import java.util.List;

/**
 * Adapter to show schedules included to the Device List item
 */
public class DeviceScheduleAdapter extends ArrayAdapter<ScheduleData> {

	/**
	 * HTML font wrappers; the text to color fills the single %s placeholder before the result goes
	 * through Html.fromHtml.
	 */
	public static final String ON_COLOR_TAG = "<font color='#0090FF'>%s</font>";
	public static final String OFF_COLOR_TAG = "<font color='#FF0000'>%s</font>";
	
	private Context mContext;
	private DeviceListFragment mDeviceListActivity;
	private int mResId;
	private int mCurrentUserId;
	private LayoutInflater mInflater;
	/**
	 * At most one delete dialog is kept; while it is showing, further delete taps are ignored, and
	 * either button clears it back to null.
	 */
	private AlertDialog mDeleteDialog;
	private DeviceData mDeviceData;
	private List<ScheduleData> mScheduleList;
	/**
	 * Day names loaded once from R.array.day_array and passed to Utils.getScheduleInfo for every
	 * row.
	 */
	private String[] dayStringArr = null;
	/**
	 * Set in the constructor; the click handlers still fetch it again if it is null.
	 */
	private DbMgr mDbMgr = null;

	/**
	 * The context must be an Activity, because the delete dialog casts it to run on the UI thread.
	 * items becomes both the ArrayAdapter's data and mScheduleList, and the row layout must hold
	 * the name, command, time, checkbox and delete_btn views.
	 */
	public DeviceScheduleAdapter(Context context,
								 DeviceListFragment deviceListActivity,
								 int currentUserId,
								 int resourceId,
								 List<ScheduleData> items,
								 DeviceData deviceData) {
		super(context, resourceId, items);
	
		mContext = context;
		mDeviceListActivity = deviceListActivity;
		mDbMgr = DbMgr.getInstance(context);
		mResId = resourceId;		
		mCurrentUserId = currentUserId;
		mInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mDeviceData = deviceData;
		dayStringArr = mContext.getResources().getStringArray(R.array.day_array);
		mScheduleList = items;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		// A null item skips all text and checkbox binding; only the delete listener below is set
		// for it.
		final ScheduleData schedule = getItem(position);
		View view = convertView;
		if (view == null) {
			view = mInflater.inflate(mResId, parent, false);
		}
		TextView nameText = (TextView) view.findViewById(R.id.name);
		TextView startCommandText = (TextView) view.findViewById(R.id.start_schedule_command);
		TextView endCommandText = (TextView) view.findViewById(R.id.end_schedule_command);
		TextView startTimeText = (TextView) view.findViewById(R.id.start_schedule_time);
		TextView endTimeText = (TextView) view.findViewById(R.id.end_schedule_time);
		CheckBox checkBox = (CheckBox) view.findViewById(R.id.activate_checkbox);
		
		ScheduleUiData scheduleInfo = null;
		if(schedule != null){
			nameText.setText(schedule.getName());
			checkBox.setChecked(schedule.isActivated());
			// A schedule with only an end time is shown as a single entry: its info goes into the
			// start views, the end views are hidden, and the checkbox is disabled so it cannot be
			// toggled.
			if(schedule.getStartTimeData() == null && schedule.getEndTimeData() != null ){
				scheduleInfo = Utils.getScheduleInfo(getContext(), schedule.getEndTimeData(), dayStringArr);
				startCommandText.setText(Html.fromHtml(scheduleInfo.getCommandString()));
				endCommandText.setVisibility(View.GONE);
				startTimeText.setText(scheduleInfo.getScheduleIndicationString());
				endTimeText.setVisibility(View.GONE);
				checkBox.setEnabled(false);
			} else{
				ScheduleUiData startData = null;
				ScheduleUiData endData = null;
				// Both times are formatted before any view is touched; an exception from
				// formatting or binding is printed and the row keeps whatever was already set.
				try {
					startData = Utils.getScheduleInfo(getContext(),
							schedule.getStartTimeData(), dayStringArr);
					endData = Utils.getScheduleInfo(getContext(),
							schedule.getEndTimeData(), dayStringArr);
					
					startCommandText.setText(Html.fromHtml(startData.getCommandString()));
					endCommandText.setText(Html.fromHtml(endData.getCommandString()));
					// A recycled row may have hidden these views for an end-only schedule, so they
					// are made visible again.
					endCommandText.setVisibility(View.VISIBLE);
					startTimeText.setText(startData.getScheduleIndicationString());
					endTimeText.setText(endData.getScheduleIndicationString());
					endTimeText.setVisibility(View.VISIBLE);

					// A schedule named exactly "Remote Control Schedule" gets a disabled checkbox
					// and no new click listener.
					if (!schedule.getName().equals("Remote Control Schedule")) {
						checkBox.setEnabled(true);
						// The listener reads the item again by position at click time rather than
						// reusing the schedule bound above.
						checkBox.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								final ScheduleData schedule = getItem(position);
								final CheckBox checkBox = (CheckBox) view;
								if (mDbMgr == null) {
									mDbMgr = DbMgr.getInstance(mContext);
								}
								if (schedule != null) {
									// The checkbox has already flipped when onClick runs, so
									// isChecked() gives the new state.
									schedule.setActivated(checkBox.isChecked());
									// On activation the created time is reset to now in
									// milliseconds (getTimeInSec() seconds times 1000, so 5 s
									// becomes 5000 ms), and the expiry is recalculated for the
									// device's time zone before the record is saved.
									if(schedule.isActivated()) {
										schedule.setCreatedTime(Utils.getTimeInSec() * 1000);
										schedule.calculateExpireTime(mDeviceData.getTimeZoneID());
									}
									// Saved before the reload so the reloaded list reads the new
									// activation state.
									mDbMgr.updateSchedule(mCurrentUserId, schedule);
									// Reload the specific device schedule list
									mDeviceListActivity.reloadSchedule(mDeviceData.getHashedMac());

									// The command is picked from the new state and the start
									// time's repeat flag: activated with isRepeat() == 1 sends
									// add-repeat, otherwise add-one-time; deactivated sends
									// remove-repeat or remove-one-time the same way.
									if (schedule.isActivated()) {
										if (schedule.getStartTimeData().isRepeat() == 1) {
											mDeviceListActivity.sendScheduleData(mDeviceData,
													ScheduleTimeData.SCHEDULE_ADD_REPEAT, schedule);
										} else {
											mDeviceListActivity.sendScheduleData(mDeviceData,
													ScheduleTimeData.SCHEDULE_ADD_ONE_TIME, schedule);
										}
									} else {
										if (schedule.getStartTimeData().isRepeat() == 1) {
											mDeviceListActivity.sendRemoveScheduleData(mDeviceData,
													ScheduleTimeData.SCHEDULE_REMOVE_REPEAT, schedule);
										} else {
											mDeviceListActivity.sendRemoveScheduleData(mDeviceData,
													ScheduleTimeData.SCHEDULE_REMOVE_ONE_TIME, schedule);
										}
									}
								}
							}
						});
					}else{
						checkBox.setEnabled(false);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		// The delete button is wired for every row, including one whose item was null.
		ImageButton deleteBtn = (ImageButton) view.findViewById(R.id.delete_btn);
		deleteBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				ScheduleData schedule = getItem(position);
				showScheduleDeleteDialog(schedule);
			}
		});
		return view;
	}

	/**
	 * Builds a confirmation dialog from error_dialog_layout, with btn1 as OK and btn2 as Cancel,
	 * and shows it on the UI thread unless the activity is finishing.
	 */
	private void showScheduleDeleteDialog(final ScheduleData schedule) {
		
		// A repeated tap while the dialog is open does nothing.
		if(mDeleteDialog != null && mDeleteDialog.isShowing()){
			return;
		}
		
		String title = mContext.getString(R.string.delete_schedule_title);
		// The delete_schedule_message string is used as a format, with the schedule name as its
		// argument.
		String message = String.format(mContext.getString(R.string.delete_schedule_message), schedule.getName());

		// Not cancelable, so the dialog closes only through its two buttons, each of which also
		// clears mDeleteDialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext).setCancelable(false);
		View view = LayoutInflater.from(mContext).inflate(R.layout.error_dialog_layout, null);
		
		TextView txtTitle = (TextView) view.findViewById(R.id.title);
		TextView txtMessage = (TextView) view.findViewById(R.id.message);
		Button btn1 = (Button) view.findViewById(R.id.btn1);
		Button btn2 = (Button) view.findViewById(R.id.btn2);

		txtTitle.setText(title);
		txtMessage.setText(message);		
		builder.setView(view);
		mDeleteDialog = builder.create();
		
		// The shared dialog layout's buttons may start hidden, so both are forced visible.
		if (btn1.getVisibility() != View.VISIBLE) {
			btn1.setVisibility(View.VISIBLE);
		}
		btn1.setText(mContext.getString(R.string.ok));
		btn1.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Order on confirm: database delete, filter record on the device, schedule reload,
				// removal from the adapter data, then the remove command.
				if(mDbMgr != null){
					mDbMgr.deleteSchedule(mCurrentUserId, schedule);										
				}else{
					mDbMgr = DbMgr.getInstance(mContext);
					mDbMgr.deleteSchedule(mCurrentUserId, schedule);					
				}
				// The deleted schedule is passed to the device's addScheduleToFilter before the
				// schedule list is reloaded.
				mDeviceData.addScheduleToFilter(schedule);

				mDeviceListActivity.reloadSchedule(mDeviceData.getHashedMac());
				// Removed through the ArrayAdapter and also from mScheduleList.
				remove(schedule);
				mScheduleList.remove(schedule);
				// Marked inactive before the remove command is built from it.
				schedule.setActivated(false);
				// Here the repeat flag is read from the end time, while the checkbox handler reads
				// it from the start time.
				if (schedule.getEndTimeData().isRepeat() == 1) {
					mDeviceListActivity.sendRemoveScheduleData(mDeviceData,
							ScheduleTimeData.SCHEDULE_REMOVE_REPEAT, schedule);
				} else {
					mDeviceListActivity.sendRemoveScheduleData(mDeviceData,
							ScheduleTimeData.SCHEDULE_REMOVE_ONE_TIME, schedule);
				}

				// Rows are rebuilt after the removal, then the dialog is closed and released.
				notifyDataSetChanged();
				mDeleteDialog.dismiss();
				mDeleteDialog = null;			
			}
		});
		
		if (btn2.getVisibility() != View.VISIBLE) {
			btn2.setVisibility(View.VISIBLE);
		}
		btn2.setText(mContext.getString(R.string.cancel));
		btn2.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				mDeleteDialog.dismiss();
				mDeleteDialog = null;				
			}
		});
		
		((Activity) mContext).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Showing a dialog for an activity that is finishing is skipped.
				if (!((Activity) mContext).isFinishing()) {
					mDeleteDialog.show();
				}
			}
		});
	}
}
