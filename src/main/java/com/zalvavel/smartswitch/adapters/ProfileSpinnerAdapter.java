/*
 * Lists ProfileData entries in a spinner, writing each name into the profile_item_name view of the
 * caller's row layout. An entry with id -1 is labelled with the create-new-profile string, and an
 * empty name falls back to the app name.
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
import com.zalvavel.smartswitch.data.ProfileData;

import java.util.List;

/**
 * Adapter for show profile names in Profile Spinners
 */
public class ProfileSpinnerAdapter extends BaseAdapter implements SpinnerAdapter {

	private Context mContext;
	private LayoutInflater mInflater;
	private List<ProfileData> mDataList;
	private int mResId;

	public ProfileSpinnerAdapter(Context context, int resId, List<ProfileData> dataList) {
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
		ProfileData profile = (ProfileData)getItem(position);
		TextView nameTxt = (TextView) view.findViewById(R.id.profile_item_name);
		// An id of -1 marks the entry labelled with the create_new_profile string; its stored name
		// is never shown.
		if(profile.getId() == -1){
			nameTxt.setText(mContext.getString(R.string.create_new_profile));
		}else{
			// TextUtils.isEmpty is true for both null and "", so an unnamed profile still shows
			// the app name.
			nameTxt.setText(TextUtils.isEmpty(profile.getName()) ? mContext.getResources().getString(R.string.app_name) : profile.getName());
		}
		return view;
	}

}
