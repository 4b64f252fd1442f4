/*
 * Lists DeviceData entries in a spinner, writing each device's name into the profile_item_name
 * view of the caller's row layout. A device with id -1 is shown with the no-device string instead
 * of a name, and an empty name falls back to the app name.
 */
package com.zalvavel.smartswitch.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.zalvavel.smartswitch.R;
import com.zalvavel.smartswitch.data.DeviceData;

import java.util.List;

/**
 * Adapter to show a list of device names in a spinner
 */
public class DeviceNameSpinnerAdapter  extends BaseAdapter implements SpinnerAdapter {

	private List<DeviceData> mDataList;
	private Context mContext;
	private LayoutInflater mInflater;
	private int mResId;

	public DeviceNameSpinnerAdapter(Context context, int resId, List<DeviceData> dataList) {
		this.mContext = context;
		this.mResId = resId;
		this.mDataList = dataList;
		this.mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public int getCount() {
		return mDataList.size();
	}

	@Override
	public Object getItem(int position) {
		return mDataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return mDataList.get(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if(view == null){
			view = mInflater.inflate(mResId, parent, false);
		}
		DeviceData device = (DeviceData)getItem(position);
		TextView nameTxt = (TextView) view.findViewById(R.id.profile_item_name);
		// An id of -1 is treated as the no-device entry, so its stored name is never shown.
		if(device.getId() == -1){
			nameTxt.setText(mContext.getString(R.string.list_no_device));
		}else{
			// TextUtils.isEmpty is true for both null and "", so a device without a name still
			// gets a readable label.
			nameTxt.setText(TextUtils.isEmpty(device.getDeviceName()) ? mContext.getResources().getString(R.string.app_name) : device.getDeviceName());
		}
		return view;
	}

}
