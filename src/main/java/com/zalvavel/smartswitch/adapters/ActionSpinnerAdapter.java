/*
 * Supplies a spinner with rows built from a fixed array of action strings, inflating the caller's
 * row layout and writing each string into its value_text view. Rows whose text matches the on or
 * off string resource, ignoring case, get distinct colors.
 */
package com.zalvavel.smartswitch.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.zalvavel.smartswitch.R;

/**
 * Adapter for Power ON and OFF actions
 */
public class ActionSpinnerAdapter extends BaseAdapter implements SpinnerAdapter {

	private Context mContext;
	private LayoutInflater mInflater;
	private String[] mDataList;
	private int mResId;
	
	/**
	 * The layout passed as resId must contain a TextView with id value_text, because getView looks
	 * it up and uses it without a null check.
	 */
	public ActionSpinnerAdapter(Context context, int resId, String[] dataList) {
		this.mContext = context;
		this.mResId = resId;
		this.mDataList = dataList;
		this.mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return mDataList.length;
	}

	@Override
	public Object getItem(int position) {
		return mDataList[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if(view == null){
			view = mInflater.inflate(mResId, parent, false);
		}
		String action = (String) getItem(position);
		TextView valueText = (TextView) view.findViewById(R.id.value_text);
		valueText.setText(action);
		
		// The match ignores case, so any casing of the resource text gets the on color; an off
		// match is drawn in red.
		if(action.equalsIgnoreCase(mContext.getString(R.string.on))){
			valueText.setTextColor(Color.parseColor("#0090ff"));
		}else if(action.equalsIgnoreCase(mContext.getString(R.string.off))){
			valueText.setTextColor(Color.RED);
		}
		return view;
	}

}
