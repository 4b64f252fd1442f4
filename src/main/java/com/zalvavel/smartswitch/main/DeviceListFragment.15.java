package com.zalvavel.smartswitch.main;
import android.app.Dialog;
import android.app.Fragment;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zalvavel.smartswitch.R;
import com.zalvavel.smartswitch.adapters.DeviceSortAdapter;
import com.zalvavel.smartswitch.application.SmartSwitchApplication;
import com.zalvavel.smartswitch.data.DeviceData;
import com.zalvavel.smartswitch.data.DeviceViewData;
import com.zalvavel.smartswitch.data.ProfileData;
import com.zalvavel.smartswitch.data.UserData;
import com.zalvavel.smartswitch.utils.DbMgr;
import com.zalvavel.smartswitch.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

public class DeviceListFragment extends Fragment {
    private DbMgr mDbMgr;

    private Dialog mScheduleListDialog;
    private int mScheduleListRequestedIndex = -1;

    private Dialog mScheduleDialog;

    private HashMap<String, DeviceViewData> mDeviceViewMap; // hashed MAC and device view

    private boolean mDialogVisible = false;
    private TimePickerDialog mTimeDialog;
    private Dialog mTimeErrorDialog;
    private boolean mIsFinish = false;

    private boolean mProfileChanged = false;
    private boolean mFragmentAlreadyLoaded = false;

    private UserData mUserData;
    private ProfileData mProfileData;

    private ScrollView mDeviceScrollView;
    private LinearLayout mContainerLayout;

    private View mNoDeviceView;

    private CallbackHandler mCallbackHandler = new CallbackHandler(this);
    private Runnable mScheduleListRequestRunnable = new ScheduleRequestRunnable(this);
    private String mScheduleRequestedDeviceMac;
    private boolean mScheduleListRequested = false;
    private boolean mCreateNewDeviceListRequested = false;

    /**
     * Dismisses every open dialog when the data connection drops and clears the pending profile
     * change, so no dialog acts on stale device data.
     */
    public void handleNoDataConnection() {
        mProfileChanged = false;
        if (mScheduleDialog != null) {
            mScheduleDialog.dismiss();
            mDialogVisible = false;
        }
        if (mScheduleListDialog != null) {
            mScheduleListDialog.dismiss();
        }
        if (mTimeDialog != null) {
            mTimeDialog.dismiss();
        }
        if (mTimeErrorDialog != null) {
            mTimeErrorDialog.dismiss();
        }
    }

    private class CallbackHandler extends Handler {
        private final WeakReference<DeviceListFragment> mActivity;

        public CallbackHandler(DeviceListFragment activity) {
            mActivity = new WeakReference<DeviceListFragment>(activity);
        }
    }

    private class ScheduleRequestRunnable implements Runnable {
        private WeakReference<DeviceListFragment> mActivity;

        public ScheduleRequestRunnable(DeviceListFragment activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void run() {
            DeviceListFragment activity = mActivity.get();
            // The fragment is held weakly, so a posted run after the fragment was collected,
            // removed or detached does nothing.
            if (activity != null && !activity.isRemoving() && !activity.isDetached()) {
                // Removing pending copies ensures one schedule request shows one dialog even if
                // the runnable was posted more than once.
                activity.mCallbackHandler.removeCallbacks(activity.mScheduleListRequestRunnable);
                activity.mScheduleListRequested = false;

                DeviceViewData deviceViewData = mDeviceViewMap.get(mScheduleRequestedDeviceMac);
                if (deviceViewData != null) {
                    DeviceData deviceData = ((MainActivity) activity.getActivity()).getDeviceFromUserDeviceDataList(
                            deviceViewData.getDeviceHashedMac());
                    // Single switches always open the schedule list at index 0; multi-switch
                    // groups open at the requested index.
                    if (deviceData.getDeviceType().equals("Pid00")) {
                        showScheduleListDialog(deviceData, 0);
                    } else if (deviceData.getDeviceType().equals("Pid01") ||
                            deviceData.getDeviceType().equals("Pid03")) {
                        showScheduleListDialog(deviceData, activity.mScheduleListRequestedIndex);
                    }
                }
            }
        }
    }

    private class DeviceSortTouchHelper extends ItemTouchHelper.SimpleCallback {
        private DeviceSortAdapter mDeviceSortAdapter;

        public DeviceSortTouchHelper(DeviceSortAdapter deviceSortAdapter) {
            super(ItemTouchHelper.UP | ItemTouchHelper.DOWN, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT);
            mDeviceSortAdapter = deviceSortAdapter;
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            // Positions are read at move time, because each swap changes them during one drag.
            mDeviceSortAdapter.swap(viewHolder.getAdapterPosition(), target.getAdapterPosition());
            return true;
        }

        @Override
        public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            // Returning 0 turns off swiping even though the constructor sets left and right, so
            // rows can only be dragged up and down.
            return 0;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        }
    }

    private class DeviceListRunnable implements Runnable {
        private int mScrollPosition;

        @Override
        public void run() {
            if (getActivity() == null)
                return;

            try {
                if (mDbMgr == null)
                    mDbMgr = DbMgr.getInstance(getActivity());

                if (SmartSwitchApplication.LOG)
                    Utils.printLog(4096, "SmartSwitch", "DeviceListAsyncTask - profileId: " + mProfileData.getId());

                final ArrayList<DeviceData> deviceList = mDbMgr.getDeviceList(mUserData.getId(), mProfileData.getUuid());

                // Device reordering is only possible with devices while online
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Reordering is enabled only when there is at least one device and the
                            // app is not in offline mode.
                            if (!deviceList.isEmpty() && !((MainActivity) getActivity()).isOfflineMode())
                                ((MainActivity) getActivity()).setChangeDeviceOrderEnable(true);
                            else
                                ((MainActivity) getActivity()).setChangeDeviceOrderEnable(false);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

                // When the database asks for new positions, each device gets its current list
                // index as its position and is saved, e.g. three devices get 0, 1 and 2.
                if (mDbMgr.shouldSetNewDevicePosition()) {
                    for (int i = 0; i < deviceList.size(); i++) {
                        deviceList.get(i).setPosition(i);
                        mDbMgr.updateDevice(deviceList.get(i));
                    }
                }

                if (SmartSwitchApplication.LOG)
                    Utils.printLog(4096, "SmartSwitch", "DeviceListAsyncTask - device list size: " + deviceList.size());

                LayoutInflater inf = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                mContainerLayout = (LinearLayout) mDeviceScrollView.findViewById(R.id.device_list_container);

                mScrollPosition = ((MainActivity) getActivity()).getDeviceScrollViewPosition();

                // A full rebuild happens on first load, after a profile change, or when no views
                // are cached; otherwise the cached device views are re-added in the new order
                // without being recreated.
                if (!mFragmentAlreadyLoaded ||
                        mProfileChanged ||
                        mDeviceViewMap.isEmpty()) {
                    // The disconnect timer is stopped before the map is cleared and restarted
                    // after the rebuild, so it never checks a half-filled map.
                    stopInitialCheckDeviceDisconnectTimer();
                    mDeviceViewMap.clear();
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mContainerLayout.removeAllViews();

                            // When a saved scroll position exists, a progress dialog covers the
                            // list until the layout listener below has restored the position and
                            // hides it 500 ms later.
                            if (mScrollPosition > 0)
                                ((MainActivity) getActivity()).showProgressDialog(getString(R.string.loading_device));
                            else {
                                if (deviceList.size() > 0) {
                                    mDeviceScrollView.setVisibility(View.VISIBLE);
                                    mNoDeviceView.setVisibility(View.GONE);
                                } else {
                                    mDeviceScrollView.setVisibility(View.GONE);
                                    mNoDeviceView.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    });

                    // Computed once before the loop, because the loop adds devices to the user
                    // device list; checking inside the loop would see it non-empty after the first
                    // device.
                    boolean userDeviceListEmpty = ((((MainActivity) getActivity()).getUserDeviceDataList() == null) ||
                            (((MainActivity) getActivity()).getUserDeviceDataList().isEmpty()));

                    for (int i = 0; i < deviceList.size(); i++) {
                        DeviceData deviceFromServer = ((MainActivity) getActivity()).getDeviceFromUserDeviceDataList(
                                deviceList.get(i).getHashedMac());
                        // A device stored locally but not yet reported by the server is added to
                        // the user device list so every device has a DeviceData entry to draw
                        // from.
                        if (deviceFromServer == null) {
                            ((MainActivity) getActivity()).addDeviceToUserDeviceDataList(deviceList.get(i));
                            deviceFromServer = ((MainActivity) getActivity()).getDeviceFromUserDeviceDataList(
                                    deviceList.get(i).getHashedMac());
                        }

                        View itemView;
                        RelativeLayout processDialogLayout = null;
                        if (deviceFromServer.getDeviceType().equals("Pid00")) {
                            itemView = createSingleSwitchTypeView(inf, deviceFromServer);
                        } else if (deviceFromServer.getDeviceType().equals("Pid01") ||
                                deviceFromServer.getDeviceType().equals("Pid03")) { // multi-switch group
                            itemView = createMultiSwitchTypeView(inf, deviceFromServer);
                        } else if (deviceFromServer.getDeviceType().equals("Pid02")) // motion sensor
                            itemView = createMotionSensorTypeView(inf, deviceFromServer);
                        else
                            itemView = null;

                        if (itemView != null)
                            processDialogLayout = (RelativeLayout) itemView.findViewById(R.id.update_progress_layout);

                        // Every rebuilt device starts marked disconnected with a pending schedule
                        // request, until a server report or the disconnect timer says otherwise.
                        deviceFromServer.setRequestSchedule(true);

                        deviceFromServer.setDisconnected(true);

                        final DeviceViewData deviceViewData =
                                new DeviceViewData(deviceFromServer.getHashedMac(), itemView, deviceFromServer);
                        deviceViewData.setDisconnected(true);

                        final View finalItemView = itemView;
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (finalItemView != null) {
                                    disableDeviceButton(deviceViewData, false);
                                    mContainerLayout.addView(finalItemView);
                                }
                            }
                        });

                        mDeviceViewMap.put(deviceFromServer.getHashedMac(), deviceViewData);

                        final DeviceData deviceDataReceivedFromServer = ((MainActivity) getActivity()).getDeviceFromUserDeviceDataList(
                                deviceFromServer.getHashedMac());

                        // Without a server report, the progress overlay is shown in offline mode,
                        // or online only when the user device list was empty before this pass.
                        if (processDialogLayout != null) {
                            if (deviceDataReceivedFromServer.getDeviceReport() == null) {
                                if (((MainActivity) getActivity()).isOfflineMode()) {
                                    final RelativeLayout finPd = processDialogLayout;
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            showProcessDialogOnDeviceView(finPd, true, false, null);
                                        }
                                    });
                                } else {
                                    if (userDeviceListEmpty) {
                                        final RelativeLayout finPd = processDialogLayout;
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                showProcessDialogOnDeviceView(finPd, true, false, null);
                                            }
                                        });
                                    }
                                }
                            } else if (!((MainActivity) getActivity()).isNoDeviceLoggedIn() &&
                                    ((MainActivity) getActivity()).isShowProcessDialogForReconnect()) {
                                // A device whose last server update is more than 40 seconds old is
                                // shown as disconnected; 40 seconds or newer is shown as
                                // connected. Both times are in seconds from Utils.getTimeInSec.
                                if (Utils.getTimeInSec() - deviceFromServer.getServerDeviceDataUpdatedTime() > 40) {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            setDeviceDisconnected(deviceViewData);
                                        }
                                    });
                                } else {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            setDeviceConnected(deviceViewData, false);
                                        }
                                    });
                                }
                            } else {
                                if (userDeviceListEmpty) {
                                    final RelativeLayout finPd = processDialogLayout;
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            showProcessDialogOnDeviceView(finPd, true, false, null);
                                        }
                                    });
                                }
                            }
                        }

                        if (deviceDataReceivedFromServer != null) {
                            if (deviceDataReceivedFromServer.getServerDeviceDataUpdatedTime() > 0) {
                                // The switch state is copied from the server data into
                                // deviceFromServer as the text is updated, so the view and the
                                // stored state stay in step.
                                if (deviceFromServer.getDeviceType().equals("Pid00")) {
                                    TextView switchTextView = (TextView) itemView.findViewById(R.id.device_status_text);
                                    ImageView switchIconView = (ImageView) itemView.findViewById(R.id.icon_image);

                                    if (switchTextView != null) {
                                        deviceFromServer.setSwitchState(0, deviceDataReceivedFromServer.isOn(0));
                                        updateSwitchStateText(switchTextView, deviceDataReceivedFromServer.isOn(0));
                                    }

                                    if (switchIconView != null) {
                                        updateSingleSwitchIcon(switchIconView, deviceDataReceivedFromServer.isOn(0));
                                    }
                                } else if (deviceFromServer.getDeviceType().equals("Pid01") ||
                                        deviceFromServer.getDeviceType().equals("Pid03")) { // multi-switch group
                                    // Update text and icon
                                    LinearLayout childContainer =
                                            (LinearLayout) itemView.findViewById(R.id.device_switch_item_container);

                                    if (childContainer != null) {
                                        // Only switches that have a child view are updated; extra
                                        // switch states beyond the child count are skipped rather
                                        // than indexing past the container.
                                        for (int j = 0; j < deviceDataReceivedFromServer.getSwitchCount(); j++) {
                                            if (j < childContainer.getChildCount()) {
                                                View childView = childContainer.getChildAt(j);
                                                TextView switchTextView = (TextView) childView.findViewById(R.id.device_status_text);
                                                ImageView switchIconView = (ImageView) childView.findViewById(R.id.icon_image);

                                                deviceFromServer.setSwitchState(j, deviceDataReceivedFromServer.isOn(j));
                                                if (switchTextView != null)
                                                    updateSwitchStateText(switchTextView, deviceDataReceivedFromServer.isOn(j));

                                                if (switchIconView != null) {
                                                    int index = j;
                                                    updateMultiPowerSwitchIcon(deviceFromServer, switchIconView,
                                                            deviceDataReceivedFromServer.isOn(j), index);
                                                }
                                            }
                                        }
                                    }
                                }

                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        updateDeviceDataReceivedFromServer(deviceDataReceivedFromServer);
                                    }
                                });
                            }
                        }
                    }

                    startInitialCheckDeviceDisconnectTimer();
                } else {
                    stopInitialCheckDeviceDisconnectTimer();
                    for (int i = 0; i < deviceList.size(); i++) {
                        final DeviceData deviceData = ((MainActivity) getActivity()).getDeviceFromUserDeviceDataList(
                                deviceList.get(i).getHashedMac());
                        // The map lookup dereferences deviceData before the null check below, so a
                        // device in the database but absent from the user device list throws here
                        // and the catch ends the whole refresh.
                        final DeviceViewData deviceViewData = mDeviceViewMap.get(deviceData.getHashedMac());

                        // Reset a firmware update that has been pending for too long
                        if (deviceData != null && deviceData.isFirmwareUpdating() &&
                                Utils.getTimeInSec() - deviceData.getFirmwareUpdatedRequestedTime() > 15) {
                            deviceData.setFirmwareUpdateStatus(false);
                            deviceData.setFirmwareUpdateMsgSent(false);
                            deviceData.setFirmwareUpdateRequestedTime(0);

                            if (deviceViewData != null) {
                                deviceViewData.setFirmwareUpdating(false);
                                // Marking the view to start updating again lets the next status
                                // pass redraw the device as idle instead of leaving the progress
                                // overlay up.
                                deviceViewData.setStartUpdating(true);
                            }
                        }

                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (deviceViewData != null && deviceViewData.getDeviceView() != null) {
                                    View itemView = deviceViewData.getDeviceView();

                                    // A view kept in mDeviceViewMap may still be attached to the
                                    // old container, and addView throws if the child already has a
                                    // parent, so it is detached first.
                                    if (itemView.getParent() != null)
                                        ((ViewGroup) itemView.getParent()).removeView(itemView);

                                    mContainerLayout.addView(itemView);

                                    if (deviceData.isFirmwareUpdating()) {
                                        RelativeLayout processLayout = (RelativeLayout) itemView.findViewById(R.id.update_progress_layout);

                                        if (processLayout != null)
                                            showProcessDialogOnDeviceView(processLayout, true, true,
                                                    getActivity().getString(R.string.update_firmware_message));
                                    }

                                    if (deviceData.shouldDisableDeviceButtonOnStart()) {
                                        disableDeviceButton(deviceViewData, false);

                                        deviceData.setDisableDeviceButtonOnStart(false);
                                    }
                                }
                            }
                        });
                    }

                    startInitialCheckDeviceDisconnectTimer();
                }

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (deviceList.size() > 0) {
                            mDeviceScrollView.setVisibility(View.VISIBLE);

                            // Scroll position after all view been re-layout completed
                            ViewTreeObserver vto = mDeviceScrollView.getViewTreeObserver();
                            // Scrolling must wait for the re-added views to be laid out; scrolling
                            // earlier would be clamped to the old, shorter content height.
                            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                                @Override
                                public void onGlobalLayout() {
                                    // A request for a new device list overrides the saved position
                                    // and scrolls to the top; the flag is cleared once the scroll
                                    // is applied.
                                    if (mCreateNewDeviceListRequested)
                                        mDeviceScrollView.scrollTo(0, 0);
                                    else {
                                        if (mScrollPosition > 0)
                                            mDeviceScrollView.scrollTo(0, mScrollPosition);
                                    }

                                    mCallbackHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            // mIsFinish keeps the delayed hide from reaching a
                                            // MainActivity that is finishing.
                                            if (!mIsFinish)
                                                ((MainActivity) getActivity()).hideProgressDialog();
                                        }
                                    }, 500);

                                    // The listener removes itself so the scroll is applied once,
                                    // not on every later layout pass.
                                    mDeviceScrollView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                    mCreateNewDeviceListRequested = false;
                                }
                            });
                            mNoDeviceView.setVisibility(View.GONE);
                        } else {
                            mDeviceScrollView.setVisibility(View.GONE);
                            mNoDeviceView.setVisibility(View.VISIBLE);
                        }
                    }
                });

                ((MainActivity) getActivity()).showDrawerHandle();

                // With no devices the layout listener is never added, so nothing else would hide
                // the progress dialog.
                if (deviceList.isEmpty()) {
                    // Hide progress dialog directly if there is no device in list
                    ((MainActivity) getActivity()).hideProgressDialog();
                }

                // Clear value until next showing up
                ((MainActivity) getActivity()).resetShowProcessDialogForReconnect();

                if (SmartSwitchApplication.LOG)
                    Utils.printLog(4096, "SmartSwitch", "DeviceListAsyncTask Done");

                // Set only after a pass without exceptions; a failed pass leaves the next one
                // doing a full rebuild.
                mFragmentAlreadyLoaded = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
