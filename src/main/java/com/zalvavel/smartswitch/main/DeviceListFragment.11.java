package com.zalvavel.smartswitch.main;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.TimePickerDialog;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.zalvavel.smartswitch.R;
import com.zalvavel.smartswitch.adapters.ActionSpinnerAdapter;
import com.zalvavel.smartswitch.adapters.DeviceNameSpinnerAdapter;
import com.zalvavel.smartswitch.data.DeviceData;
import com.zalvavel.smartswitch.data.SensorActionData;
import com.zalvavel.smartswitch.services.SmartSwitchServiceUtils;
import com.zalvavel.smartswitch.utils.DbMgr;
import com.zalvavel.smartswitch.views.DurationPicker;
import java.util.ArrayList;

public class DeviceListFragment extends Fragment {

    private DbMgr mDbMgr;
    private SmartSwitchServiceUtils mServiceUtils;
    private Dialog mMotionSensorActionDialog;

    private void showSensorActionDialog(final DeviceData deviceData, final ArrayList<DeviceData> deviceList, final SensorActionData actionData, final ArrayList<SensorActionData> actionDataList) {
        // Only one action dialog may be open at a time. A second call while it is showing does
        // nothing. The field is set back to null when the add or cancel button closes the dialog.
        if (mMotionSensorActionDialog != null && mMotionSensorActionDialog.isShowing())
            return;

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.sensor_action_dialog_layout, null);

        final View deviceNameSpinnerLayout = dialogView.findViewById(R.id.device_name_spinner_layout);
        final TextView priorWaitText = (TextView) dialogView.findViewById(R.id.prior_wait_text);
        final TextView afterWaitText = (TextView) dialogView.findViewById(R.id.after_wait_text);
        final DeviceNameSpinnerAdapter deviceNameAdapter = new DeviceNameSpinnerAdapter(getActivity(), R.layout.profile_spinner_item, deviceList);
        final View deviceNameTextLayout = dialogView.findViewById(R.id.device_name_text_layout);
        TextView title = (TextView) dialogView.findViewById(R.id.title);
        TextView addBtn = (TextView) dialogView.findViewById(R.id.add_btn);
        TextView cancelBtn = (TextView) dialogView.findViewById(R.id.cancel_btn);
        Spinner triggerSpinner = (Spinner)dialogView.findViewById(R.id.sensor_trigger_spinner);
        String[] triggers = getResources().getStringArray(R.array.pir_trigger_title);
        ActionSpinnerAdapter triggerAdapter = new ActionSpinnerAdapter(getActivity(), R.layout.action_spinner_item, triggers);

        Spinner spinner = (Spinner)deviceNameSpinnerLayout.findViewById(R.id.device_name_spinner);

        title.setText(getString(R.string.action));

        builder.setView(dialogView);
        // Back and outside taps cannot close the dialog, so the add and cancel buttons are the
        // only exits. Both of them clear mMotionSensorActionDialog and reopen the action list
        // dialog.
        builder.setCancelable(false);
        mMotionSensorActionDialog = builder.create();

        // This stays null when adding a new action. In edit mode it holds the target device looked
        // up by its hashed MAC.
        DeviceData device = null;
        // A null actionData means a new action, so the user picks the target device from a
        // spinner. Otherwise an existing action is edited, and its target is shown as fixed text.
        if (actionData == null) {
            deviceNameSpinnerLayout.setVisibility(View.VISIBLE);
            deviceNameTextLayout.setVisibility(View.GONE);
            triggerSpinner.setAdapter(triggerAdapter);
            spinner.setAdapter(deviceNameAdapter);

            // Each time a device is selected, the action area is rebuilt to match that device's
            // type. This also runs for the first selection made by setSelection(0) in the layout
            // listener below.
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    String[] actions = getResources().getStringArray(R.array.action_array);
                    DeviceData data = (DeviceData) deviceNameAdapter.getItem(position);

                    LinearLayout singleAction = (LinearLayout) dialogView.findViewById(R.id.single_switch_action);
                    LinearLayout multiAction = (LinearLayout) dialogView.findViewById(R.id.multi_switch_action);

                    if (data.getDeviceType().equals("Pid00")) {
                        singleAction.setVisibility(View.VISIBLE);
                        multiAction.setVisibility(View.GONE);

                        Spinner priorSpinner = (Spinner) dialogView.findViewById(R.id.prior_action_spinner);
                        Spinner afterSpinner = (Spinner) dialogView.findViewById(R.id.after_action_spinner);
                        ActionSpinnerAdapter adapter0 = new ActionSpinnerAdapter(getActivity(), R.layout.action_spinner_item, actions);
                        ActionSpinnerAdapter adapter1 = new ActionSpinnerAdapter(getActivity(), R.layout.action_spinner_item, actions);

                        priorSpinner.setAdapter(adapter0);
                        afterSpinner.setAdapter(adapter1);

                    } else if (data.getDeviceType().equals("Pid01") || data.getDeviceType().equals("Pid03")) {
                        singleAction.setVisibility(View.GONE);
                        multiAction.setVisibility(View.VISIBLE);

                        // There is no increment because removeViewAt shrinks the child count. The
                        // first two children stay and every switch row added earlier is removed,
                        // so selecting a device again does not stack more rows.
                        for (int i = 2; i < multiAction.getChildCount(); ) {
                            multiAction.removeViewAt(i);
                        }

                        int switchCount = data.getSwitchCount();
                        String[] names = getResources().getStringArray(R.array.switch_floor);
                        for (int i = 0; i < switchCount; ++i) {
                            final View layout = inflater.inflate(R.layout.multi_switch_action_item, null);
                            // The tag is the row's bit position, counted in reverse. With
                            // switchCount 3, the rows for names[0], names[1] and names[2] get tags
                            // 2, 1 and 0. Both packing in the add button and unpacking in the
                            // layout listener read this tag.
                            layout.setTag(switchCount - 1 - i);
                            TextView title = (TextView) layout.findViewById(R.id.title);
                            title.setText(names[i]);

                            final CheckBox check = (CheckBox) layout.findViewById(R.id.enabled_check_box);
                            check.setChecked(true);

                            final Spinner priorSpinner = (Spinner) layout.findViewById(R.id.prior_action_spinner);
                            final Spinner afterSpinner = (Spinner) layout.findViewById(R.id.after_action_spinner);
                            ActionSpinnerAdapter adapter0 = new ActionSpinnerAdapter(getActivity(), R.layout.action_spinner_item, actions);
                            ActionSpinnerAdapter adapter1 = new ActionSpinnerAdapter(getActivity(), R.layout.action_spinner_item, actions);

                            priorSpinner.setAdapter(adapter0);
                            afterSpinner.setAdapter(adapter1);

                            check.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    // The colour is set on the value_text inside each spinner's
                                    // currently selected view. Unchecking greys both values and
                                    // disables the spinners. Checking colours "Off" red and "On"
                                    // green, and any other text keeps its colour.
                                    TextView textView0 = (TextView)priorSpinner.getSelectedView().findViewById(R.id.value_text);
                                    TextView textView1 = (TextView)afterSpinner.getSelectedView().findViewById(R.id.value_text);

                                    boolean checked = ((CheckBox) v).isChecked();
                                    if (checked) {
                                        priorSpinner.setEnabled(true);
                                        afterSpinner.setEnabled(true);

                                        if (textView0.getText().toString().equals("Off"))
                                            textView0.setTextColor(Color.RED);
                                        else if (textView0.getText().toString().equals("On"))
                                            textView0.setTextColor(Color.GREEN);


                                        if (textView1.getText().toString().equals("Off"))
                                            textView1.setTextColor(Color.RED);
                                        else if (textView1.getText().toString().equals("On"))
                                            textView1.setTextColor(Color.GREEN);


                                    } else {
                                        priorSpinner.setEnabled(false);
                                        afterSpinner.setEnabled(false);
                                        textView0.setTextColor(Color.parseColor("#40d9d9d9"));
                                        textView1.setTextColor(Color.parseColor("#40d9d9d9"));
                                    }

                                }
                            });

                            multiAction.addView(layout);
                        }
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        } else {
            deviceNameSpinnerLayout.setVisibility(View.GONE);
            deviceNameTextLayout.setVisibility(View.VISIBLE);
            // In edit mode, if the target device is no longer in the database, the method returns
            // before any dialog is shown.
            device = mDbMgr.getDevice(actionData.getTargetHashedMac());
            if (device == null)
                return;

            LinearLayout singleAction = (LinearLayout) dialogView.findViewById(R.id.single_switch_action);
            LinearLayout multiAction = (LinearLayout) dialogView.findViewById(R.id.multi_switch_action);
            TextView name = (TextView) deviceNameTextLayout.findViewById(R.id.device_name_text);
            Spinner actionTriggerSpinner = (Spinner) dialogView.findViewById(R.id.sensor_trigger_spinner);
            String[] pirTriggerActionNames = getResources().getStringArray(R.array.pir_trigger_title);
            ActionSpinnerAdapter actionTriggerSpinnerAdapter = new ActionSpinnerAdapter(getActivity(), R.layout.action_spinner_item, pirTriggerActionNames);

            name.setText(device.getDeviceName());
            actionTriggerSpinner.setAdapter(actionTriggerSpinnerAdapter);

            if (device.getDeviceType().equals("Pid00")) {
                singleAction.setVisibility(View.VISIBLE);
                multiAction.setVisibility(View.GONE);
            } else if (device.getDeviceType().equals("Pid03") || device.getDeviceType().equals("Pid01")) {
                singleAction.setVisibility(View.GONE);
                multiAction.setVisibility(View.VISIBLE);

                // This is the same clear-down as in the add path: the first two children are kept
                // and older switch rows are removed.
                for (int i = 2; i < multiAction.getChildCount(); ) {
                    multiAction.removeViewAt(i);
                }

                int switchCount = device.getSwitchCount();
                String[] names = getResources().getStringArray(R.array.switch_floor);
                String[] actions = getResources().getStringArray(R.array.action_array);
                for (int i = 0; i < switchCount; ++i) {
                    final View layout = inflater.inflate(R.layout.multi_switch_action_item, null);
                    final CheckBox check = (CheckBox) layout.findViewById(R.id.enabled_check_box);
                    TextView switchTitle = (TextView) layout.findViewById(R.id.title);
                    final Spinner priorSpinner = (Spinner) layout.findViewById(R.id.prior_action_spinner);
                    final Spinner afterSpinner = (Spinner) layout.findViewById(R.id.after_action_spinner);
                    ActionSpinnerAdapter adapter0 = new ActionSpinnerAdapter(getActivity(), R.layout.action_spinner_item, actions);
                    ActionSpinnerAdapter adapter1 = new ActionSpinnerAdapter(getActivity(), R.layout.action_spinner_item, actions);
                    priorSpinner.setAdapter(adapter0);
                    afterSpinner.setAdapter(adapter1);

                    // The tag uses the same reversed bit index as in the add path, so a stored
                    // action decodes onto the same rows.
                    layout.setTag(switchCount - 1 - i);
                    switchTitle.setText(names[i]);

                    check.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            TextView textView0 = (TextView)priorSpinner.getSelectedView().findViewById(R.id.value_text);
                            TextView textView1 = (TextView)afterSpinner.getSelectedView().findViewById(R.id.value_text);

                            boolean checked = ((CheckBox) v).isChecked();
                            if (checked) {
                                priorSpinner.setEnabled(true);
                                afterSpinner.setEnabled(true);

                                if (textView0.getText().toString().equals("Off"))
                                    textView0.setTextColor(Color.RED);
                                else if (textView0.getText().toString().equals("On"))
                                    textView0.setTextColor(Color.GREEN);


                                if (textView1.getText().toString().equals("Off"))
                                    textView1.setTextColor(Color.RED);
                                else if (textView1.getText().toString().equals("On"))
                                    textView1.setTextColor(Color.GREEN);


                            } else {
                                priorSpinner.setEnabled(false);
                                afterSpinner.setEnabled(false);
                                textView0.setTextColor(Color.parseColor("#40d9d9d9"));
                                textView1.setTextColor(Color.parseColor("#40d9d9d9"));
                            }
                        }
                    });

                    multiAction.addView(layout);
                }
            }
        }

        priorWaitText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TimePickerDialog.OnTimeSetListener listener = new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        // The tag holds the total wait in minutes and the text shows it as hh:mm.
                        // For example, 1 hour 30 minutes gives tag 90 and text "01:30".
                        priorWaitText.setTag(hourOfDay * 60 + minute);
                        priorWaitText.setText(String.format("%02d:%02d", hourOfDay, minute));
                    }
                };
                int hour = 0;
                int min = 0;
                if (actionData != null) {
                    // The picker opens at the stored wait split into hours and minutes, so 90
                    // opens at 1 and 30. It always starts from actionData rather than from a value
                    // picked earlier in this dialog.
                    hour = actionData.getPriorWaitTime() / 60;
                    min = actionData.getPriorWaitTime() % 60;
                }
                DurationPicker dlg = new DurationPicker(getActivity(), listener, hour, min);
                dlg.show();
            }
        });

        afterWaitText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TimePickerDialog.OnTimeSetListener listener = new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        afterWaitText.setTag(hourOfDay * 60 + minute);
                        afterWaitText.setText(String.format("%02d:%02d", hourOfDay, minute));
                    }
                };
                int hour = 0;
                int min = 0;
                if (actionData != null) {
                    hour = actionData.getAfterWaitTime() / 60;
                    min = actionData.getAfterWaitTime() % 60;
                }
                DurationPicker dlg = new DurationPicker(getActivity(), listener, hour, min);
                dlg.show();
            }
        });

        if (actionData != null) {
            int prior = actionData.getPriorWaitTime();
            int after = actionData.getAfterWaitTime();

            priorWaitText.setText(String.format("%02d:%02d", prior / 60, prior % 60));
            priorWaitText.setTag(prior);

            afterWaitText.setText(String.format("%02d:%02d", after / 60, after % 60));
            afterWaitText.setTag(after);

        } else {
            // A new action starts with both waits at 0. This keeps the (Integer) casts in the add
            // button from ever seeing a null tag.
            priorWaitText.setTag(0);
            afterWaitText.setTag(0);
        }

        if (actionData != null)
            addBtn.setText(getString(R.string.modify));

        // This is a final copy for use in the layout listener. It is null only when actionData is
        // null, and that branch never reads it.
        final DeviceData tempDevcie = device;

        addBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Spinner triggerSpinner = (Spinner) dialogView.findViewById(R.id.sensor_trigger_spinner);
                SensorActionData actionData1 = new SensorActionData();

                DeviceData deviceData1 = null;
                // When editing, the target is read again from the database. When adding, it is the
                // item currently selected in the device spinner.
                if (actionData != null)
                    deviceData1 = mDbMgr.getDevice(actionData.getTargetHashedMac());
                else {
                    Spinner spinner = (Spinner) deviceNameSpinnerLayout.findViewById(R.id.device_name_spinner);
                    deviceData1 = (DeviceData) spinner.getSelectedItem();
                }

                // The source is the sensor device this dialog was opened for, and the target is
                // the switch being controlled.
                actionData1.setHashedMac(deviceData.getHashedMac());
                actionData1.setTargetHashedMac(deviceData1.getHashedMac());
                // The trigger is stored as the spinner position in the pir_trigger_title array, so
                // the order of that array is part of the stored data.
                actionData1.setSensorValue(triggerSpinner.getSelectedItemPosition());

                int prior = (Integer)priorWaitText.getTag();
                int after = (Integer)afterWaitText.getTag();

                actionData1.setPriorWaitTime(prior);
                actionData1.setAfterWaitTime(after);
                if (deviceData1.getDeviceType().equals("Pid00")) {
                    Spinner prior_action_spinner = (Spinner) dialogView.findViewById(R.id.prior_action_spinner);
                    Spinner after_action_spinner = (Spinner) dialogView.findViewById(R.id.after_action_spinner);

                    int priorAction = prior_action_spinner.getSelectedItemPosition();
                    int afterAction = after_action_spinner.getSelectedItemPosition();

                    // bit 16 marks the action as enabled
                    actionData1.setPriorAction(priorAction | 0x10000);
                    // The spinner position sits in the low bits and the enable flag is bit 16.
                    // Position 1 gives 0x10001.
                    actionData1.setAfterAction(0x10000 | afterAction);
                } else if (deviceData1.getDeviceType().equals("Pid01") || deviceData1.getDeviceType().equals("Pid03")) {
                    LinearLayout multiAction = (LinearLayout) dialogView.findViewById(R.id.multi_switch_action);
                    int priorAction = 0;
                    int afterAction = 0;
                    // Rows start at child 2, after the two fixed children, and match the rows
                    // added by the device selection or edit path.
                    for (int i = 2; i < multiAction.getChildCount(); ++i) {
                        View view = multiAction.getChildAt(i);
                        CheckBox check = (CheckBox) view.findViewById(R.id.enabled_check_box);
                        Spinner priorSpinner = (Spinner) view.findViewById(R.id.prior_action_spinner);
                        Spinner afterSpinner = (Spinner) view.findViewById(R.id.after_action_spinner);
                        int index = (Integer)view.getTag();

                        // enable flag of each switch sits 16 bits above its index
                        int priorAction1 = priorSpinner.getSelectedItemPosition() | (check.isChecked() ? 1 : 0) << (index + 16);
                        int afterAction1 = afterSpinner.getSelectedItemPosition() | (check.isChecked() ? 1 : 0) << (index + 16);
                        // The action bit is shifted up to the row's tag. For tag 1, position 1 and
                        // a checked box, priorAction1 is 0x20001 and the result is 0x60003.
                        priorAction = priorAction1 | (priorAction1 << index);
                        afterAction = afterAction1 | (afterAction1 << index);
                    }

                    actionData1.setPriorAction(priorAction);
                    actionData1.setAfterAction(afterAction);
                }
                // A null list is replaced with an empty one, so adding the first action works.
                ArrayList<SensorActionData> list1 = actionDataList;
                if (list1 == null)
                    list1 = new ArrayList<>();

                if (actionData != null) {
                    // When editing, the first entry equal to the old action, searching from the
                    // end, is removed. The new version is then appended, so an edited action moves
                    // to the end of the list.
                    for (int i = list1.size() - 1; i >= 0; --i) {
                        SensorActionData data = list1.get(i);
                        if (data.equals(actionData)) {
                            list1.remove(i);
                            break;
                        }
                    }
                }

                list1.add(actionData1);
                // The whole action list for the sensor is sent, not just the changed entry.
                mServiceUtils.sendSensorCommandList(deviceData.getHashedMac(), list1);
                showSensorActionListDialog(deviceData, deviceList, list1);
                // Clearing the field lets the guard at the top open a new dialog later.
                mMotionSensorActionDialog.dismiss();
                mMotionSensorActionDialog = null;
            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel reopens the list with the list as it was passed in, and sends nothing.
                showSensorActionListDialog(deviceData,deviceList, actionDataList);
                mMotionSensorActionDialog.dismiss();
                mMotionSensorActionDialog = null;
            }
        });

        // The dialog is shown on the UI thread. Nothing is shown if the activity is finishing,
        // since a dialog cannot be attached to a window that is going away.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (getActivity().isFinishing()) {
                    return;
                }

                // This check keeps the dialog from being shown twice if it is already on screen.
                if (mMotionSensorActionDialog != null && !mMotionSensorActionDialog.isShowing()) {
                    TextView title = (TextView) dialogView.findViewById(R.id.title);
                    // Selections are restored only after the first layout pass, when the spinners
                    // have adapters and selected views. The listener removes itself at the end, so
                    // this runs once.
                    title.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {

                            Spinner spinner = (Spinner) deviceNameSpinnerLayout.findViewById(R.id.device_name_spinner);
                            // Selecting the first device fires onItemSelected, which builds the
                            // action rows for a new action.
                            if (actionData == null)
                                spinner.setSelection(0);
                            else {
                                Spinner actionSpinner = (Spinner) dialogView.findViewById(R.id.sensor_trigger_spinner);
                                LinearLayout singleAction = (LinearLayout) dialogView.findViewById(R.id.single_switch_action);
                                LinearLayout multiAction = (LinearLayout) dialogView.findViewById(R.id.multi_switch_action);
                                String[] actions = getResources().getStringArray(R.array.action_array);

                                actionSpinner.setSelection(actionData.getSensorValue());

                                if (tempDevcie.getDeviceType().equals("Pid00")) {
                                    Spinner priorSpinner = (Spinner) singleAction.findViewById(R.id.prior_action_spinner);
                                    Spinner afterSpinner = (Spinner) singleAction.findViewById(R.id.after_action_spinner);
                                    // New adapters are set on the single-switch spinners before
                                    // the stored selections are applied.
                                    ActionSpinnerAdapter adapter0 = new ActionSpinnerAdapter(getActivity(), R.layout.action_spinner_item, actions);
                                    ActionSpinnerAdapter adapter1 = new ActionSpinnerAdapter(getActivity(), R.layout.action_spinner_item, actions);

                                    priorSpinner.setAdapter(adapter0);
                                    afterSpinner.setAdapter(adapter1);

                                    // The action counts as enabled only if everything above bit 15
                                    // equals exactly 1, and only bit 0 is used as the selection.
                                    // 0x10001 restores position 1.
                                    boolean prior = ((actionData.getPriorAction() >> 16) == 1);
                                    int priorAction = actionData.getPriorAction() & 0x1;
                                    if (prior) {
                                        priorSpinner.setSelection(priorAction);
                                    }

                                    boolean after = ((actionData.getAfterAction() >> 16) == 1);
                                    int afterAction = actionData.getAfterAction() & 0x1;
                                    if (after) {
                                        afterSpinner.setSelection(afterAction);
                                    }
                                } else if (tempDevcie.getDeviceType().equals("Pid01") || tempDevcie.getDeviceType().equals("Pid03")) {

                                    // Each row decodes its own bits using its tag. For tag 2, the
                                    // enable flag is bit 18 and the on/off value is bit 2.
                                    for (int i = 2; i < multiAction.getChildCount(); ++i) {
                                        View view = multiAction.getChildAt(i);
                                        CheckBox check = (CheckBox) view.findViewById(R.id.enabled_check_box);
                                        Spinner priorSpinner = (Spinner) view.findViewById(R.id.prior_action_spinner);
                                        Spinner afterSpinner = (Spinner) view.findViewById(R.id.after_action_spinner);
                                        final TextView textView0 = (TextView)priorSpinner.getSelectedView().findViewById(R.id.value_text);
                                        final TextView textView1 = (TextView)afterSpinner.getSelectedView().findViewById(R.id.value_text);

                                        ActionSpinnerAdapter adapter0 = new ActionSpinnerAdapter(getActivity(), R.layout.action_spinner_item, actions);
                                        ActionSpinnerAdapter adapter1 = new ActionSpinnerAdapter(getActivity(), R.layout.action_spinner_item, actions);

                                        priorSpinner.setAdapter(adapter0);
                                        afterSpinner.setAdapter(adapter1);

                                        int index = (Integer) view.getTag();

                                        // The prior action's enable bit controls the checkbox and
                                        // whether both spinners are enabled for this row.
                                        int en = (actionData.getPriorAction() >> (index + 16)) & 0x1;
                                        boolean prior = (en == 1);

                                        int priorAction = (actionData.getPriorAction() >> index) & 0x1;

                                        if (prior) {
                                            check.setChecked(true);

                                            priorSpinner.setEnabled(true);
                                            afterSpinner.setEnabled(true);

                                            priorSpinner.setSelection(priorAction);

                                            if (textView0.getText().toString().equals("Off"))
                                                textView0.setTextColor(Color.RED);
                                            else if (textView0.getText().toString().equals("On"))
                                                textView0.setTextColor(Color.GREEN);


                                            if (textView1.getText().toString().equals("Off"))
                                                textView1.setTextColor(Color.RED);
                                            else if (textView1.getText().toString().equals("On"))
                                                textView1.setTextColor(Color.GREEN);

                                        } else {
                                            check.setChecked(false);

                                            priorSpinner.setEnabled(false);
                                            afterSpinner.setEnabled(false);

                                            textView0.setTextColor(Color.parseColor("#40d9d9d9"));
                                            textView1.setTextColor(Color.parseColor("#40d9d9d9"));
                                        }

                                        // The after selection has its own enable bit and is
                                        // restored only when that bit is set. Whether the row is
                                        // enabled still depends only on the prior bit.
                                        boolean after = ((actionData.getAfterAction() >> (index + 16)) & 0x1) == 1;
                                        int afterAction = (actionData.getAfterAction() >> index) & 0x1;

                                        if (after) {
                                            afterSpinner.setSelection(afterAction);
                                        }
                                    }
                                }
                            }
                            spinner.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }
                    });
                    // The dialog is shown last, after every view and listener is in place, so the
                    // layout listener fires on its first layout.
                    mMotionSensorActionDialog.show();
                }
            }
        });
    }
}
