package com.zalvavel.smartswitch.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.zalvavel.smartswitch.R;

/**
 * Adapter for the day spinners of the schedule dialog. The position is the index into the given
 * array. The array is kept, not copied, because the caller fills it after constructing the
 * adapter.
 */
public class DaySpinnerAdapter extends BaseAdapter implements SpinnerAdapter {

    private LayoutInflater mInflater;
    private String[] mDataList;
    private int mResId;

    public DaySpinnerAdapter(Context context, int resId, String[] days) {
        mResId = resId;
        mDataList = days;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
        // The mResId layout must contain R.id.value_text.
        View view = convertView;
        if (view == null) {
            view = mInflater.inflate(mResId, parent, false);
        }
        TextView valueText = (TextView) view.findViewById(R.id.value_text);
        valueText.setText(mDataList[position]);
        return view;
    }
}
