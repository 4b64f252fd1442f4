package com.zalvavel.smartswitch.main;

import android.app.AlertDialog;
import android.app.Fragment;
import android.graphics.Color;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zalvavel.smartswitch.R;
import com.zalvavel.smartswitch.data.DeviceData;
import com.zalvavel.smartswitch.data.DeviceViewData;
import com.zalvavel.smartswitch.data.UserData;
import com.zalvavel.smartswitch.services.SmartSwitchServiceUtils;
import com.zalvavel.smartswitch.utils.API;
import com.zalvavel.smartswitch.utils.DbMgr;
import com.zalvavel.smartswitch.utils.Utils;
import com.zalvavel.smartswitch.views.CustomEditText;
import java.util.HashMap;
import java.util.regex.Pattern;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment that lists the user's devices and hosts the dialogs for renaming and removing them.
 * mDeviceViewMap is keyed by hashed MAC address, and each entry holds the row view placed in
 * mContainerLayout.
 */
public class DeviceListFragment extends Fragment {
    private HashMap<String, DeviceViewData> mDeviceViewMap;
    private LinearLayout mContainerLayout;
    private UserData mUserData;
    private View mNoDeviceView;
    private DbMgr mDbMgr = null;
    private SmartSwitchServiceUtils mServiceUtils;
    private ScrollView mDeviceScrollView;

    /**
     * Set only when a dialog from showDeleteDeviceDialog or showDeviceNameChangeDialog is shown,
     * and cleared on every path that dismisses one. It keeps a second such dialog from opening
     * over the first; a path that dismisses without clearing it would stop both dialogs from ever
     * opening again.
     */
    private boolean mDialogVisible = false;


    /**
     * Asks the user to confirm removing a device, with a checkbox to also erase its stored power
     * usage. Removal needs the server, so offline mode shows an error and returns before any
     * dialog is built.
     */
    private void showDeleteDeviceDialog(final DeviceData device) {
        if(((MainActivity)getActivity()).isOfflineMode()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((MainActivity)getActivity()).showErrorDialog(getString(R.string.error),
                            getString(R.string.error_cannot_remove_device_in_offline_mode),
                            false, false, true);
                }
            });
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View dialogLayout = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_bottom_checkbox, null);
        TextView titleText = (TextView) dialogLayout.findViewById(R.id.title);
        TextView messageText = (TextView) dialogLayout.findViewById(R.id.message);
        Button btn1 = (Button) dialogLayout.findViewById(R.id.btn1);
        Button btn2 = (Button) dialogLayout.findViewById(R.id.btn2);
        final CheckBox checkBox = (CheckBox) dialogLayout.findViewById(R.id.checkbox);

        checkBox.setText("Remove device power usage data.");
        checkBox.setChecked(false);

        String title = getString(R.string.delete_device_title);
        String message = String.format(getString(R.string.delete_device_message), device.getDeviceName());

        titleText.setText(title);
        messageText.setText(message);

        builder.setView(dialogLayout);

        final AlertDialog dialog = builder.create();

        if(btn1.getVisibility() != View.VISIBLE) {
            btn1.setVisibility(View.VISIBLE);
        }
        btn1.setText(getString(R.string.ok));
        btn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                mDialogVisible = false;
                // The server call and database writes run on a worker thread. Every view change
                // after that is posted back through runOnUiThread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The row may already be gone, for example after an earlier removal
                        // finished, so a missing entry ends the work before the progress dialog is
                        // shown.
                        DeviceViewData deviceViewData = mDeviceViewMap.get(device.getHashedMac());
                        if (deviceViewData == null) {
                            return;
                        }
                        ((MainActivity)getActivity()).showProgressDialog(getActivity().getString(R.string.removing_device));
                        String userId = mServiceUtils.hashString(mUserData.getUsername());
                        JSONObject response = API.unregisterDevice(
                                null,
                                mServiceUtils.getServerUrl(mUserData.getRegion()),
                                userId,
                                mUserData.getPassword(),
                                device.getHashedMac());
                        try {
                            // Only a "result" of 1 counts as success. A null response or any other
                            // value leaves the local data and the list unchanged.
                            if (response == null || response.getInt("result") != 1) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        showErrorDialog(getString(R.string.error),
                                                getString(R.string.error_cannot_remove_device),
                                                false, false, true);
                                    }
                                });
                            } else {
                                final View view1 = deviceViewData.getDeviceView();
                                DeviceData deviceData = ((MainActivity)getActivity()).getDeviceFromUserDeviceDataList(deviceViewData.getDeviceHashedMac());
                                // Schedules are always deleted. The checkbox decides between
                                // deleting the device together with all its power records, or
                                // keeping them and setting the profile id to -1.
                                mDbMgr.deleteDeviceSchedule(mUserData.getId(), deviceData.getId());
                                if(checkBox.isChecked()) {
                                    mDbMgr.deleteDevice(deviceData);
                                    mDbMgr.deleteAllDevicePower(mUserData.getId(), deviceData.getId());
                                } else {
                                    deviceData.setProfileId(-1);
                                    mDbMgr.updateDeivceProfile(deviceData);
                                }
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mContainerLayout.removeView(view1);
                                    }
                                });
                                // The map entry is removed right away on the worker thread, while
                                // the view removal is posted. This makes the emptiness check below
                                // see the new count even before the row has left the screen.
                                mDeviceViewMap.remove(device.getHashedMac());
                                mServiceUtils.removeDevice(device.getHashedMac());

                                // When the last device is removed, stopProcess(false) is called
                                // and the scroll list is swapped for the empty-state view.
                                if (mDeviceViewMap.isEmpty()) {
                                    ((MainActivity)getActivity()).stopProcess(false);
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            mDeviceScrollView.setVisibility(LinearLayout.GONE);
                                            mNoDeviceView.setVisibility(LinearLayout.VISIBLE);
                                        }
                                    });
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        ((MainActivity)getActivity()).hideProgressDialog();
                    }
                }).start();
            }
        });

        if(btn2.getVisibility() != View.VISIBLE) {
            btn2.setVisibility(View.VISIBLE);
        }
        btn2.setText(getString(R.string.cancel));
        btn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                mDialogVisible = false;
            }
        });

        // The dialog is shown only if the activity is not finishing and no other guarded dialog is
        // visible. If one is visible, this request is dropped silently rather than queued.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!getActivity().isFinishing() && !mDialogVisible) {
                    dialog.show();
                    mDialogVisible = true;
                }
            }
        });
    }
    /**
     * The four error dialogs below share error_dialog_layout. Each uses only btn2 as a red OK
     * button and hides btn1. They are not cancelable, so only OK closes them. They do not read or
     * set mDialogVisible, so they can appear on top of the name dialog.
     */
    private void showDeviceNameCannotBeCamelCaseOrContainsNumberDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setCancelable(false);
        View subview = LayoutInflater.from(getActivity()).inflate(R.layout.error_dialog_layout, null);
        TextView titleText = (TextView) subview.findViewById(R.id.title);
        TextView messageText = (TextView) subview.findViewById(R.id.message);
        Button btn1 = (Button) subview.findViewById(R.id.btn1);
        Button btn2 = (Button) subview.findViewById(R.id.btn2);
        titleText.setText(getString(R.string.error));
        messageText.setText(getString(R.string.error_device_name_cannot_be_camel_case_or_include_number));
        titleText.setBackgroundColor(Color.parseColor("#db0000"));
        btn2.setBackgroundResource(R.drawable.round_side_red_button);

        builder.setView(subview);
        final AlertDialog dialog = builder.create();

        if(btn2.getVisibility() != View.VISIBLE) {
            btn2.setVisibility(View.VISIBLE);
        }
        btn2.setText(getString(R.string.ok));
        btn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        if(btn1.getVisibility() == View.VISIBLE) {
            btn1.setVisibility(View.GONE);
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!getActivity().isFinishing()) {
                    dialog.show();
                }
            }
        });
    }

    private void showDeviceNameEmptyDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setCancelable(false);
        View subview = LayoutInflater.from(getActivity()).inflate(R.layout.error_dialog_layout, null);
        TextView titleText = (TextView) subview.findViewById(R.id.title);
        TextView messageText = (TextView) subview.findViewById(R.id.message);
        Button btn1 = (Button) subview.findViewById(R.id.btn1);
        Button btn2 = (Button) subview.findViewById(R.id.btn2);
        titleText.setText(getString(R.string.error));
        messageText.setText(getString(R.string.error_device_name_empty));
        titleText.setBackgroundColor(Color.parseColor("#db0000"));
        btn2.setBackgroundResource(R.drawable.round_side_red_button);
        builder.setView(subview);
        final AlertDialog dialog = builder.create();
        if(btn2.getVisibility() != View.VISIBLE) {
            btn2.setVisibility(View.VISIBLE);
        }
        btn2.setText(getString(R.string.ok));
        btn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        if(btn1.getVisibility() == View.VISIBLE) {
            btn1.setVisibility(View.GONE);
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!getActivity().isFinishing()) {
                    dialog.show();
                }
            }
        });
    }

    private void showSameDeviceNameExistDialog(String deviceName) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setCancelable(false);
        View subview = LayoutInflater.from(getActivity()).inflate(R.layout.error_dialog_layout, null);
        TextView titleText = (TextView) subview.findViewById(R.id.title);
        TextView messageText = (TextView) subview.findViewById(R.id.message);
        Button btn1 = (Button) subview.findViewById(R.id.btn1);
        Button btn2 = (Button) subview.findViewById(R.id.btn2);
        titleText.setText(getString(R.string.error));
        messageText.setText(String.format(getString(R.string.error_device_name_already_exist), deviceName));
        titleText.setBackgroundColor(Color.parseColor("#db0000"));
        btn2.setBackgroundResource(R.drawable.round_side_red_button);
        builder.setView(subview);
        final AlertDialog dialog = builder.create();
        if(btn2.getVisibility() != View.VISIBLE) {
            btn2.setVisibility(View.VISIBLE);
        }
        btn2.setText(getString(R.string.ok));
        btn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        if(btn1.getVisibility() == View.VISIBLE) {
            btn1.setVisibility(View.GONE);
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!getActivity().isFinishing()) {
                    dialog.show();
                }
            }
        });
    }

    private void showDeviceNameCannotBeMoreThan3WordDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setCancelable(false);
        View subview = LayoutInflater.from(getActivity()).inflate(R.layout.error_dialog_layout, null);
        TextView titleText = (TextView) subview.findViewById(R.id.title);
        TextView messageText = (TextView) subview.findViewById(R.id.message);
        Button btn1 = (Button) subview.findViewById(R.id.btn1);
        Button btn2 = (Button) subview.findViewById(R.id.btn2);
        titleText.setText(getString(R.string.error));
        messageText.setText(getString(R.string.error_device_name_cannot_be_more_than_3));
        titleText.setBackgroundColor(Color.parseColor("#db0000"));
        btn2.setBackgroundResource(R.drawable.round_side_red_button);
        builder.setView(subview);
        final AlertDialog dialog = builder.create();
        if(btn2.getVisibility() != View.VISIBLE) {
            btn2.setVisibility(View.VISIBLE);
        }
        btn2.setText(getString(R.string.ok));
        btn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        if(btn1.getVisibility() == View.VISIBLE) {
            btn1.setVisibility(View.GONE);
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!getActivity().isFinishing()) {
                    dialog.show();
                }
            }
        });
    }

    /**
     * Edits a device name. Offline mode is refused first. isRemoteControlViewShowing opens the
     * camel-case error straight away on top of the edit dialog.
     */
    private void showDeviceNameChangeDialog(final String hashedMac, String deviceName, final boolean isRemoteControlViewShowing) {
        if(((MainActivity)getActivity()).isOfflineMode()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((MainActivity)getActivity()).showErrorDialog(getString(R.string.error),
                            getString(R.string.error_cannot_change_name_in_offline_mode),
                            false, false, true);
                }
            });
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View subview = getActivity().getLayoutInflater().inflate(R.layout.device_name_edit_dialog_layout, null);
        String title = getString(R.string.edit_device_name_title);
        TextView titleText = (TextView) subview.findViewById(R.id.title);
        titleText.setText(title);

        final CustomEditText editText = (CustomEditText) subview.findViewById(R.id.device_name_edit_text);
        editText.setText(deviceName);
        // Puts the cursor at the end of the current name. deviceName must not be null.
        editText.setSelection(deviceName.length());

        // Each inserted chunk must consist only of ASCII letters, digits and spaces. Otherwise the
        // whole chunk is dropped, so pasting "Lamp#2" inserts nothing. An empty source, such as a
        // deletion, always passes.
        InputFilter filter = new InputFilter() {
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                Pattern ps = Pattern.compile("^[a-zA-Z0-9 ]+$");
                if (!source.equals("") && !ps.matcher(source).matches()) {
                    return "";
                }
                return source;
            }
        };
        editText.setFilters(new InputFilter[]{filter});

        final Button okButton = (Button) subview.findViewById(R.id.ok_btn);
        final Button cancelButton = (Button) subview.findViewById(R.id.cancel_btn);

        builder.setView(subview).setCancelable(false);
        final AlertDialog dialog = builder.create();
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DeviceViewData deviceViewData = mDeviceViewMap.get(hashedMac);
                // The checks run in order, and the first one that fails shows its error while the
                // edit dialog stays open. The order is: empty, then more than 3 words, then
                // duplicate name, then camel case for remote-control devices, then unchanged name.
                // For example, "Living Room Main Lamp" splits into 4 words and is rejected.
                final String deviceName = editText.getText().toString();
                if (TextUtils.isEmpty(deviceName)) {
                    showDeviceNameEmptyDialog();
                    return;
                }
                DeviceData deviceData = ((MainActivity)getActivity()).getDeviceFromUserDeviceDataList(deviceViewData.getDeviceHashedMac());
                if(deviceViewData==null || deviceData == null) {
                    dialog.dismiss();
                    mDialogVisible = false;
                }

                // Remote-control values 1, 2 and 3 all count as remote control. Any other value
                // skips the camel-case rule.
                boolean isRemoteControl = deviceViewData!=null && ((deviceData.getRemoteControlValue() == 3)
                        || (deviceData.getRemoteControlValue() == 2)
                        || (deviceData.getRemoteControlValue() == 1));

                // The duplicate check runs before the unchanged-name check. So if the name already
                // exists in the database, resubmitting a device's own name ends at the
                // duplicate-name error.
                boolean isExist = mDbMgr.isDeviceNameExist(deviceData.getUserId(), deviceName, false);

                if(deviceName.split("\\s+").length > 3) {
                    showDeviceNameCannotBeMoreThan3WordDialog();
                } else if(isExist) {
                    showSameDeviceNameExistDialog(deviceName);
                } else if(Utils.isStringCamelCase(deviceName) && isRemoteControl) {
                    showDeviceNameCannotBeCamelCaseOrContainsNumberDialog();
                } else if(deviceName.equals(deviceData.getDeviceName())) {
                    dialog.dismiss();
                    mDialogVisible = false;
                } else {
                    dialog.dismiss();
                    mDialogVisible = false;
                    ((MainActivity)getActivity()).showProgressDialog("Chainging device name...");
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            String userId = mServiceUtils.hashString(mUserData.getUsername());
                            JSONObject response = API.updateDeivceNameAndRemoteControlStatus(
                                    mServiceUtils.getServerUrl(mUserData.getRegion()),
                                    userId,
                                    mUserData.getPassword(),
                                    Utils.generateUniqueIdFromUUID(getActivity(),
                                            ((MainActivity)getActivity()).getWifiManager(),
                                            null),
                                    hashedMac,
                                    deviceName,
                                    deviceData.getRemoteControlValue());
                            // -1 stands for "no usable response". A null response and a JSON parse
                            // error both end up on the error path below.
                            int result = -1;
                            try {
                                if (response != null) {
                                    result = response.getInt("result");
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            if(result != 1) {
                                ((MainActivity)getActivity()).hideProgressDialog();
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        showErrorDialog(getString(R.string.error), getString(R.string.error_unable_to_change_device_name), false, false, true);
                                    }
                                });
                            } else {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The row is looked up again on the UI thread, because the
                                        // device may have been removed while the request was in
                                        // flight.
                                        DeviceViewData deviceViewData = mDeviceViewMap.get(hashedMac);
                                        if(deviceViewData != null) {
                                            View view = deviceViewData.getDeviceView();
                                            TextView nameView = (TextView) view.findViewById(R.id.device_name_text);
                                            // The comparison ignores case, so a change such as
                                            // "lamp" to "Lamp" updates neither the label nor the
                                            // database here, even though the server was sent the
                                            // new name.
                                            if (!nameView.getText().toString().equalsIgnoreCase(editText.getText().toString())) {
                                                String name = editText.getText().toString();
                                                nameView.setText(name);

                                                // mDbMgr is created lazily here if it has not been
                                                // set yet.
                                                if (mDbMgr == null) {
                                                    mDbMgr = DbMgr.getInstance(getActivity());
                                                }
                                                mDbMgr.updateDeviceNameAndRemoteControlStatus(mUserData.getId(), deviceData.getId(), name, deviceData.getRemoteControlValue());
                                                deviceData.setDeviceName(name);
                                            }
                                        }
                                        ((MainActivity)getActivity()).hideProgressDialog();
                                    }
                                });
                            }
                        }
                    }).start();
                }
            }
        });

        // Cancel is blocked when the saved name breaks the camel-case rule for a remote-control
        // device. The user then has to pick a valid name before the dialog can close.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DeviceViewData deviceViewData = mDeviceViewMap.get(hashedMac);
                DeviceData deviceData = ((MainActivity)getActivity()).getDeviceFromUserDeviceDataList(deviceViewData.getDeviceHashedMac());

                String deviceName = deviceData.getDeviceName();

                boolean isRemoteControl = deviceViewData!=null && ((deviceData.getRemoteControlValue() == 3)
                        || (deviceData.getRemoteControlValue() == 2)
                        || (deviceData.getRemoteControlValue() == 1));

                if(deviceViewData == null) {
                    dialog.dismiss();
                    mDialogVisible = false;
                }

                if(Utils.isStringCamelCase(deviceName) && isRemoteControl) {
                    showDeviceNameCannotBeCamelCaseOrContainsNumberDialog();
                }else {
                    dialog.dismiss();
                    mDialogVisible = false;
                }
            }
        });

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!getActivity().isFinishing() && !mDialogVisible) {
                    dialog.show();
                    mDialogVisible = true;
                }
            }
        });

        if(isRemoteControlViewShowing) {
            showDeviceNameCannotBeCamelCaseOrContainsNumberDialog();
        }
    }

}
