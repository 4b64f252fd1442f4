/*
 * Backs a RecyclerView listing device names for reordering and removal. Each row inflates
 * device_item_for_sort, and its ViewHolder keeps the DeviceData it was bound to. swap and remove
 * change the shared device list in place and send the matching item-moved or item-removed notice,
 * so only the affected rows animate instead of the whole list rebinding.
 */
package com.zalvavel.smartswitch.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalvavel.smartswitch.R;
import com.zalvavel.smartswitch.data.DeviceData;

import java.util.Collections;
import java.util.List;

public class DeviceSortAdapter extends RecyclerView.Adapter {

    /**
     * The caller's list itself, changed in place by remove and swap, so the caller sees the new
     * order.
     */
    private List<DeviceData> mDevices = null;

    private Context mContext;

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final TextView deviceNameTextView;

        /**
         * The device last bound to this holder, kept so code holding the holder can reach its
         * item.
         */
        public DeviceData mDevice;

        public ViewHolder(View view) {
            super(view);

            deviceNameTextView = (TextView) view.findViewById(R.id.deviceNameText);
        }

        public void bindDevice(DeviceData device) {

            mDevice = device;

            String name = device.getDeviceName();
            deviceNameTextView.setText(name);
        }
    }

    public DeviceSortAdapter(Context context, List<DeviceData> devices) {

        mContext = context;
        mDevices = devices;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        return new ViewHolder(LayoutInflater.from(mContext)
                .inflate(R.layout.device_item_for_sort, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        ViewHolder profileListHolder = (ViewHolder) holder;
        profileListHolder.bindDevice(mDevices.get(position));
    }

    @Override
    public int getItemCount() {
        return mDevices.size();
    }

    /**
     * Items after the removed position shift down by one, which notifyItemRemoved reports to the
     * view.
     */
    public void remove(int position) {
        mDevices.remove(position);
        notifyItemRemoved(position);
    }

    /**
     * Example: swap(2, 3) exchanges the items at 2 and 3 and reports the item at 2 as moved to 3.
     */
    public void swap(int firstPosition, int secondPosition) {
        Collections.swap(mDevices, firstPosition, secondPosition);
        notifyItemMoved(firstPosition, secondPosition);
    }
}
