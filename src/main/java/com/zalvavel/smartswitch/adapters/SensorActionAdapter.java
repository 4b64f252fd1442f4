/*
 * Turns a list of motion sensor actions into list rows. getView pairs each action with its target
 * device through findDevice, then fills the trigger, device name, prior and after action and wait
 * texts. getActionText decodes the action bits according to the device type, and getColoredAction
 * wraps on and off words in the colour tags from DeviceScheduleAdapter. Both lists are held by
 * reference, not copied, so the adapter shows whatever its owner last put in them.
 */
package com.zalvavel.smartswitch.adapters;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalvavel.smartswitch.R;
import com.zalvavel.smartswitch.data.DeviceData;
import com.zalvavel.smartswitch.data.SensorActionData;

import java.util.ArrayList;

/**
 * Adapter for the rows of a motion sensor's action list. Each row names the trigger, the target
 * device and the prior and after actions with their wait times.
 *
 * An action word is bit 0 (one switch, enabled when the bits above 15 equal 1) or, for a multi
 * switch, bit i per switch with its enable flag at bit i + 16, as the sensor action dialog reads
 * them.
 */
public class SensorActionAdapter extends BaseAdapter {

    private Context mContext;
    private LayoutInflater mInflater;
    private int mResId;
    /**
     * May be null, which getCount turns into zero rows.
     */
    private ArrayList<SensorActionData> mActionList;
    /**
     * Must not be null, because findDevice walks it on every getView.
     */
    private ArrayList<DeviceData> mDeviceList;

    /**
     * actions may be null, which shows an empty list. devices are the devices an action can
     * target; each row looks up its target there by hashed MAC.
     */
    public SensorActionAdapter(Context context, int resId, ArrayList<SensorActionData> actions, ArrayList<DeviceData> devices) {
        mContext = context;
        mResId = resId;
        mActionList = actions;
        mDeviceList = devices;
        // Obtained once from the context and reused for every new row.
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        // A null list gives zero rows, so the list view never asks getItem for an entry of a
        // missing list.
        return mActionList == null ? 0 : mActionList.size();
    }

    @Override
    public Object getItem(int position) {
        return mActionList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the row index, so ids change when the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused, and every text below is set again on each call, so no text
        // from an earlier row stays behind.
        View view = convertView;
        if (view == null) {
            // The mResId layout must contain R.id.title, R.id.name, R.id.start_schedule_command,
            // R.id.start_schedule_time, R.id.end_schedule_command and R.id.end_schedule_time.
            view = mInflater.inflate(mResId, parent, false);
        }
        SensorActionData action = (SensorActionData) getItem(position);
        // Null when the target is not among the known devices; then the name shows list_no_device
        // and both action texts are empty.
        DeviceData device = findDevice(action.getTargetHashedMac());

        TextView triggerText = (TextView) view.findViewById(R.id.title);
        TextView nameText = (TextView) view.findViewById(R.id.name);
        TextView priorActionText = (TextView) view.findViewById(R.id.start_schedule_command);
        TextView priorWaitText = (TextView) view.findViewById(R.id.start_schedule_time);
        TextView afterActionText = (TextView) view.findViewById(R.id.end_schedule_command);
        TextView afterWaitText = (TextView) view.findViewById(R.id.end_schedule_time);

        // The sensor value is the position in pir_trigger_title; a value outside it shows nothing.
        String[] triggers = mContext.getResources().getStringArray(R.array.pir_trigger_title);
        int sensorValue = action.getSensorValue();
        // Example: with two trigger titles, a value of 1 shows triggers[1], while -1 or 2 shows an
        // empty text.
        triggerText.setText(sensorValue >= 0 && sensorValue < triggers.length ? triggers[sensorValue] : "");

        if (device == null) {
            nameText.setText(mContext.getString(R.string.list_no_device));
        } else {
            // A null or empty device name falls back to the app name.
            nameText.setText(TextUtils.isEmpty(device.getDeviceName()) ? mContext.getString(R.string.app_name) : device.getDeviceName());
        }

        // Html.fromHtml is needed because getActionText returns markup with colour tags around
        // encoded text.
        priorActionText.setText(Html.fromHtml(getActionText(device, action.getPriorAction())));
        priorWaitText.setText(getWaitText(action.getPriorWaitTime()));
        afterActionText.setText(Html.fromHtml(getActionText(device, action.getAfterAction())));
        afterWaitText.setText(getWaitText(action.getAfterWaitTime()));
        return view;
    }

    private DeviceData findDevice(String hashedMac) {
        // Linear search with an exact string match; if two devices share a hash, the first one in
        // the list wins.
        for (DeviceData device : mDeviceList) {
            if (device.getHashedMac().equals(hashedMac)) {
                return device;
            }
        }
        return null;
    }

    /**
     * The wait in minutes as hh:mm, the same form as the sensor action dialog.
     */
    private String getWaitText(int minutes) {
        // Example: 90 gives "01:30". Hours are not capped at 24, so 1500 gives "25:00".
        return String.format("%02d:%02d", minutes / 60, minutes % 60);
    }

    /**
     * The action as HTML: the on or off word of action_array in its colour, for a multi switch
     * each enabled switch's name from switch_floor before it. A disabled action gives the
     * "disabled" text, an unknown device type nothing.
     */
    private String getActionText(DeviceData device, int action) {
        // Without a device the type, and for a multi switch the switch count, cannot be known, so
        // nothing is shown.
        if (device == null) {
            return "";
        }
        String[] actions = mContext.getResources().getStringArray(R.array.action_array);
        String type = device.getDeviceType();

        if (type.equals("Pid00")) {
            // The upper half must equal exactly 1. Example: 0x10001 shows actions[1], 0x10000
            // shows actions[0], and 0x30001 shifts to 3 and shows the disabled text.
            if ((action >> 16) != 1) {
                return TextUtils.htmlEncode(mContext.getString(R.string.disabled));
            }
            return getColoredAction(actions[action & 0x1]);
        } else if (type.equals("Pid01") || type.equals("Pid03")) {
            String[] names = mContext.getResources().getStringArray(R.array.switch_floor);
            // The count sets how many enable bits are read; bits above switchCount + 15 are
            // ignored.
            int switchCount = device.getSwitchCount();
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < switchCount; ++i) {
                // Switch row i of the dialog uses bit index switchCount - 1 - i.
                int index = switchCount - 1 - i;
                // Example with three switches and action 0x50004: row 0 reads bit 18 (set) and bit
                // 2 (set), giving names[0] with actions[1]; row 1 reads bit 17 (clear) and is
                // skipped; row 2 reads bit 16 (set) and bit 0 (clear), giving names[2] with
                // actions[0].
                if (((action >> (index + 16)) & 0x1) == 1) {
                    if (builder.length() > 0) {
                        builder.append(", ");
                    }
                    // switch_floor must hold at least switchCount names, because it is indexed by
                    // row.
                    builder.append(TextUtils.htmlEncode(names[i])).append(' ')
                            .append(getColoredAction(actions[(action >> index) & 0x1]));
                }
            }
            // With no enable bit set for any switch, the whole action counts as disabled.
            if (builder.length() == 0) {
                return TextUtils.htmlEncode(mContext.getString(R.string.disabled));
            }
            return builder.toString();
        }
        // Any type other than Pid00, Pid01 or Pid03 renders an empty action.
        return "";
    }

    private String getColoredAction(String actionText) {
        // The word is encoded before it goes into the tag template, so the text itself cannot add
        // markup.
        String text = TextUtils.htmlEncode(actionText);
        // The raw word is compared to the on and off strings without regard to case; any other
        // word comes back encoded but without colour.
        if (actionText.equalsIgnoreCase(mContext.getString(R.string.on))) {
            return String.format(DeviceScheduleAdapter.ON_COLOR_TAG, text);
        } else if (actionText.equalsIgnoreCase(mContext.getString(R.string.off))) {
            return String.format(DeviceScheduleAdapter.OFF_COLOR_TAG, text);
        }
        return text;
    }
}
