/*
 * Shows profile names in the navigation drawer, drawing the default profile in a highlight color
 * and using the app name when a name is empty. A long press on a row's delete_btn layout asks
 * MainActivity to show its delete-profile dialog for that profile, so the context must be that
 * activity. Row ids are the profile ids.
 */
package com.zalvavel.smartswitch.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalvavel.smartswitch.R;
import com.zalvavel.smartswitch.data.ProfileData;
import com.zalvavel.smartswitch.main.MainActivity;

import java.util.List;

/**
 * Adapter to display profile names in navigation drawer 
 */
public class NavigateAdapter extends ArrayAdapter<ProfileData> {

	private Context mContext;
	private LayoutInflater mInflater;
	private int mResId;
	/**
	 * Profile id compared against each row to choose the highlight color; fixed at construction.
	 */
	private long mDefaultProfileId;
	
	public NavigateAdapter(Context context, int resId, List<ProfileData> dataList, long defProfId) {
		super(context, resId, dataList);
		
		this.mContext = context;
		this.mResId = resId;
		this.mDefaultProfileId = defProfId;
		this.mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if(view == null){
			view = mInflater.inflate(mResId, parent, false);
		}
		final ProfileData profile = getItem(position);
		LinearLayout deleteBtn = (LinearLayout) view.findViewById(R.id.delete_btn);
		
		// The profile is read again by position at press time, and its id and name are handed to
		// MainActivity.
		deleteBtn.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				ProfileData profile = getItem(position);
				((MainActivity)mContext).showDeleteProfileDialog(profile.getId(), profile.getName());
				// Returning true consumes the long press, so no normal click follows it.
				return true;
			}
		});
		
		final TextView tempNameView = (TextView) view.findViewById(R.id.nav_name);
		tempNameView.setText(TextUtils.isEmpty(profile.getName()) ? mContext.getResources().getString(R.string.app_name) : profile.getName());
		
		((Activity) mContext).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(getItem(position).getId() == mDefaultProfileId){
					tempNameView.setTextColor(Color.parseColor("#ff009bc9"));
				}else{
					tempNameView.setTextColor(Color.BLACK);
				}
			}
		});
		return view;
	}

	@Override
	public long getItemId(int position) {
		return getItem(position).getId();
	}
}
