package com.zalvavel.smartswitch.main;
import android.app.Fragment;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.zalvavel.smartswitch.R;
import com.zalvavel.smartswitch.data.DeviceData;
import com.zalvavel.smartswitch.data.DeviceViewData;
import com.zalvavel.smartswitch.utils.Utils;
import java.util.HashMap;
import java.util.Map;

/**
 * This class provides the functionality of controlling switch devices.
 */
public class DeviceListFragment extends Fragment {
    private Menu mOptionMenu;

    private boolean mStopRequested = false;
    private boolean mIsFinish = false;
    private boolean mChangeToDeviceAdd = false;
    private boolean mProfileChanged = false;

    private HashMap<String, DeviceViewData> mDeviceViewMap;

    private Handler mAnimationHandler = new Handler();

    private CallbackHandler mCallbackHandler = new CallbackHandler(this);

    /**
     * Handles an error code reported for this screen. The progress dialog stays up while switching
     * to device-add, so that flow keeps its own indicator. Codes not listed are ignored.
     */
    public void handleError(int errCode, String errStr) {
        if (!mChangeToDeviceAdd) {
            ((MainActivity) getActivity()).hideProgressDialog();
        }
        switch (errCode) {
            case 111:
                // Entering offline mode happens once: the check keeps repeated 111 reports from
                // posting the same UI change again. Reordering and adding devices are turned off
                // while offline.
                if (!((MainActivity) getActivity()).isOfflineMode()) {
                    ((MainActivity) getActivity()).setOfflineMode(true);
                    // Button state must change on the UI thread, because this method can be called
                    // from a non-UI thread.
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            ((MainActivity) getActivity()).setChangeDeviceOrderEnable(false);
                            ((MainActivity) getActivity()).setAddDeviceBtnEnable(false);
                        }
                    });
                }
                break;
            // Reported when the profile holds no registered device; shows an error dialog on the
            // UI thread.
            case 300:
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        showErrorDialog(getString(R.string.error), getString(R.string.error_no_device_registered_in_profile), false, false, true);
                    }
                });
                break;
            // Codes 16 and 17 share one path: clear the profile-changed flag, stop running work
            // without finishing, then restart server-side events. The stop must come before the
            // restart so two event streams never run at once.
            case 16:
            case 17:
                mProfileChanged = false;
                ((MainActivity) getActivity()).stopProcess(false);
                ((MainActivity) getActivity()).startServerSideEvent();
                break;
            // For code 105 the error string carries the key of the device view in mDeviceViewMap.
            // An unknown key gives null and nothing happens.
            case 105:
                final DeviceViewData deviceViewItem = mDeviceViewMap.get(errStr);
                // A device in the middle of a firmware update is left alone, so a disconnect
                // during the update does not reset its state or gray out its buttons.
                if (deviceViewItem != null && !deviceViewItem.isFirmwareUpdating()) {
                    DeviceData disconnectedDevice = ((MainActivity) getActivity()).getDeviceFromUserDeviceDataList(deviceViewItem.getDeviceHashedMac());
                    if (disconnectedDevice != null) {
                        // The last report is dropped so stale readings are not shown for a
                        // disconnected device.
                        disconnectedDevice.setDeviceReport(null);

                        // The firmware-update state is checked again here; this second check
                        // guards the master reset and the button disable.
                        if (!deviceViewItem.isFirmwareUpdating()) {
                            disconnectedDevice.setMasterHashedMac(null);
                            disconnectedDevice.setMaster(false);

                            // Buttons are grayed out before the device is marked disconnected.
                            // Animation is on because this is a single live event.
                            disableDeviceButton(deviceViewItem, true);
                            disconnectedDevice.setDisconnected(true);
                        }
                    }
                }
                break;
            case 106:
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        showErrorDialog(getString(R.string.error), getString(R.string.invalid_device_content), false, false, true);
                    }
                });
                break;
            default:
                break;
        }
    }



    /**
     * Records a stop request. When isFini is true the fragment is finishing, so the
     * profile-changed flag is cleared as well.
     */
    public void stop(boolean isFini) {
        mIsFinish = isFini;
        mStopRequested = true;

        if (mIsFinish) {
            mProfileChanged = false;
        }

        // Drops every pending callback and message so no queued work runs after the stop.
        if (mCallbackHandler != null) {
            mCallbackHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Disables the action buttons of one device view and fades them to 0.3 alpha. Buttons that are
     * already disabled are skipped, so calling this twice never starts a second fade. With
     * isAnimationEnable true each fade starts after 500 ms and lasts 600 ms, so the button reaches
     * 0.3 alpha about 1.1 s after the call; otherwise alpha is set at once. The device record is
     * looked up by hashed MAC and must exist, because its type is read without a null check.
     */
    private void disableDeviceButton(DeviceViewData deviceViewItem, boolean isAnimationEnable) {
        if (deviceViewItem == null) return;

        View view = deviceViewItem.getDeviceView();
        DeviceData deviceItem = ((MainActivity) getActivity()).getDeviceFromUserDeviceDataList(deviceViewItem.getDeviceHashedMac());

        ImageButton firmwareUpdateButton = (ImageButton) view.findViewById(R.id.update_firmware_icon);
        ImageButton logButton = (ImageButton) view.findViewById(R.id.log_icon);
        ImageButton infoButton = (ImageButton) view.findViewById(R.id.info_icon);
        ImageButton notificationButton = (ImageButton) view.findViewById(R.id.notification_icon);
        ImageButton voiceControlButton = (ImageButton) view.findViewById(R.id.voice_control_icon);
        final ImageButton graphBtn = (ImageButton) view.findViewById(R.id.graph_icon);
        final ImageButton currentBtn = (ImageButton) view.findViewById(R.id.current_gauge_icon);
        final ImageButton ledBrightnessBtn = (ImageButton) view.findViewById(R.id.led_brightness_icon);

        // Firmware update, log, info, notification, voice and action buttons only change their
        // enabled state and never fade.
        if (firmwareUpdateButton != null) firmwareUpdateButton.setEnabled(false);

        // The isEnabled check makes the fade run only on a real enabled-to-disabled change.
        if ((graphBtn != null) && graphBtn.isEnabled()) {
            graphBtn.setEnabled(false);

            if (isAnimationEnable) {
                // Alpha is first set back to 1.0 so the fade starts from fully visible. It is then
                // pinned at 0.3 when the animation ends, so the button stays dim after the
                // animation is cleared.
                mAnimationHandler.postDelayed(new Runnable() {
                    public void run() {
                        final AlphaAnimation currentBtnDisableAnim = Utils.getIconButtonDisableAlphaAnimation(600L, 0L);
                        currentBtnDisableAnim.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                if (graphBtn != null) {
                                    graphBtn.setAlpha(0.3F);
                                }
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }
                        });

                        if (graphBtn != null) {
                            graphBtn.setAlpha(1.0F);
                            graphBtn.startAnimation(currentBtnDisableAnim);
                        }
                    }
                }, 500L);
            }
            else {
                if (graphBtn != null) {
                    graphBtn.setAlpha(0.3F);
                }
            }
        }

        if (logButton != null) logButton.setEnabled(false);

        if ((currentBtn != null) && currentBtn.isEnabled()) {
            currentBtn.setEnabled(false);

            if (isAnimationEnable) {
                mAnimationHandler.postDelayed(new Runnable() {
                    public void run() {
                        final AlphaAnimation currentBtnDisableAnim = Utils.getIconButtonDisableAlphaAnimation(600L, 0L);
                        currentBtnDisableAnim.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                if (currentBtn != null) {
                                    currentBtn.setAlpha(0.3F);
                                }
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }
                        });

                        if (currentBtn != null) {
                            currentBtn.setAlpha(1.0F);
                            currentBtn.startAnimation(currentBtnDisableAnim);
                        }
                    }
                }, 500L);
            }
            else {
                if (currentBtn != null) {
                    currentBtn.setAlpha(0.3F);
                }
            }
        }

        if ((ledBrightnessBtn != null) && ledBrightnessBtn.isEnabled()) {
            ledBrightnessBtn.setEnabled(false);

            if (isAnimationEnable) {
                mAnimationHandler.postDelayed(new Runnable() {
                    public void run() {
                        final AlphaAnimation currentBtnDisableAnim = Utils.getIconButtonDisableAlphaAnimation(600L, 0L);
                        currentBtnDisableAnim.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                if (ledBrightnessBtn != null) {
                                    ledBrightnessBtn.setAlpha(0.3F);
                                }
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }
                        });

                        if (ledBrightnessBtn != null) {
                            ledBrightnessBtn.setAlpha(1.0F);
                            ledBrightnessBtn.startAnimation(currentBtnDisableAnim);
                        }
                    }
                }, 500L);
            }
            else {
                if (ledBrightnessBtn != null) {
                    ledBrightnessBtn.setAlpha(0.3F);
                }
            }
        }

        if (infoButton != null) infoButton.setEnabled(false);
        if (notificationButton != null) notificationButton.setEnabled(false);

        if (voiceControlButton != null) voiceControlButton.setEnabled(false);

        // Pid01 and Pid03 views hold one row per switch inside device_switch_item_container, and
        // each row has its own schedule button. Pid00 and Pid02 views have a single schedule
        // button and an action button. Other types skip the schedule and action buttons.
        if (deviceItem.getDeviceType().equals("Pid01") || deviceItem.getDeviceType().equals("Pid03")) {
            LinearLayout mainContainer = (LinearLayout) view.findViewById(R.id.device_switch_item_container);
            for (int i = 0; i < mainContainer.getChildCount(); i++) {
                View view2x = mainContainer.getChildAt(i);

                final ImageButton scheduleBtn = (ImageButton) view2x.findViewById(R.id.schedule_icon);
                if ((scheduleBtn != null) && scheduleBtn.isEnabled()) {
                    scheduleBtn.setEnabled(false);

                    if (isAnimationEnable) {
                        mAnimationHandler.postDelayed(new Runnable() {
                            public void run() {
                                final AlphaAnimation currentBtnDisableAnim = Utils.getIconButtonDisableAlphaAnimation(600L, 0L);
                                currentBtnDisableAnim.setAnimationListener(new Animation.AnimationListener() {
                                    @Override
                                    public void onAnimationStart(Animation animation) {                            }

                                    @Override
                                    public void onAnimationEnd(Animation animation) {
                                        if (scheduleBtn != null) {
                                            scheduleBtn.setAlpha(0.3F);
                                        }
                                    }

                                    @Override
                                    public void onAnimationRepeat(Animation animation) {
                                    }
                                });

                                if (scheduleBtn != null) {
                                    scheduleBtn.setAlpha(1.0F);
                                    scheduleBtn.startAnimation(currentBtnDisableAnim);
                                }
                            }
                        }, 500L);
                    }
                    else {
                        if (scheduleBtn != null) {
                            scheduleBtn.setAlpha(0.3F);
                        }
                    }
                }
            }
        }
        else if (deviceItem.getDeviceType().equals("Pid00") || deviceItem.getDeviceType().equals("Pid02")) {
            final ImageButton scheduleBtn = (ImageButton) view.findViewById(R.id.schedule_icon);
            ImageButton actionButton = (ImageButton) view.findViewById(R.id.action_icon);
            if ((scheduleBtn != null) && scheduleBtn.isEnabled()) {
                scheduleBtn.setEnabled(false);

                if (isAnimationEnable) {
                    mAnimationHandler.postDelayed(new Runnable() {
                        public void run() {
                            final AlphaAnimation currentBtnDisableAnim = Utils.getIconButtonDisableAlphaAnimation(600L, 0L);
                            currentBtnDisableAnim.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {                            }

                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    if (scheduleBtn != null) {
                                        scheduleBtn.setAlpha(0.3F);
                                    }
                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {
                                }
                            });

                            if (scheduleBtn != null) {
                                scheduleBtn.setAlpha(1.0F);
                                scheduleBtn.startAnimation(currentBtnDisableAnim);
                            }
                        }
                    }, 500L);
                }
                else {
                    if (scheduleBtn != null) {
                        scheduleBtn.setAlpha(0.3F);
                    }
                }
            }

            if (actionButton != null) actionButton.setEnabled(false);
        }
    }

    /**
     * This method is used to disable the action buttons for all the devices in the device view map.
     * @param isAnimationEnable is boolean value representing animation
     */
    public void disableAlldevicesButton(boolean isAnimationEnable) {
        // Applies to every entry. Null view entries are skipped, and an empty map does nothing.
        for (Map.Entry<String, DeviceViewData> deviceEntry : mDeviceViewMap.entrySet()) {
            DeviceViewData deviceViewItem = deviceEntry.getValue();
            if (deviceViewItem != null) {
                disableDeviceButton(deviceViewItem, isAnimationEnable);
            }
        }
    }

    /**
     * Turns the buttons of one device view back on and fades them in. Nothing happens while the
     * screen is off, so no animations run when they cannot be seen. Unlike disabling, the fade
     * here always runs: it starts 500 ms later and lasts 600 ms.
     */
    private void enableDeviceButton(DeviceViewData deviceViewItem) {
        // If there is no activity the screen check is skipped, and the lookup below will then
        // fail.
        if (((MainActivity) getActivity() != null) && !((MainActivity) getActivity()).isScreenOn()) return;

        if (deviceViewItem == null) return;

        View view = deviceViewItem.getDeviceView();
        DeviceData deviceItem = ((MainActivity) getActivity()).getDeviceFromUserDeviceDataList(deviceViewItem.getDeviceHashedMac());

        ImageButton firmwareUpdateButton = (ImageButton) view.findViewById(R.id.update_firmware_icon);
        ImageButton logButton = (ImageButton) view.findViewById(R.id.log_icon);
        ImageButton infoButton = (ImageButton) view.findViewById(R.id.info_icon);
        ImageButton notificationButton = (ImageButton) view.findViewById(R.id.notification_icon);
        ImageButton voiceControlButton = (ImageButton) view.findViewById(R.id.voice_control_icon);
        final ImageButton graphBtn = (ImageButton) view.findViewById(R.id.graph_icon);
        final ImageButton currentBtn = (ImageButton) view.findViewById(R.id.current_gauge_icon);
        final ImageButton ledBrightnessBtn = (ImageButton) view.findViewById(R.id.led_brightness_icon);

        if (firmwareUpdateButton != null) firmwareUpdateButton.setEnabled(true);

        // Only buttons that are currently disabled get the fade, which stops a fresh fade from
        // restarting on buttons that are already enabled.
        if ((graphBtn != null) && !graphBtn.isEnabled()) {
            graphBtn.setEnabled(true);

            mAnimationHandler.postDelayed(new Runnable() {
                public void run() {
                    final AlphaAnimation currentBtnEnableAnim = Utils.getIconButtonEnableAlphaAnimation(600L, 0L);
                    currentBtnEnableAnim.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {}

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            if (graphBtn != null) {
                                graphBtn.setAlpha(1.0F);
                            }
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });

                    if (graphBtn != null) {
                        graphBtn.setAlpha(1.0F);
                        graphBtn.startAnimation(currentBtnEnableAnim);
                    }
                }
            }, 500L);
        }

        if (logButton != null) logButton.setEnabled(true);

        if ((currentBtn != null) && !currentBtn.isEnabled()) {
            currentBtn.setEnabled(true);

            mAnimationHandler.postDelayed(new Runnable() {
                public void run() {
                    final AlphaAnimation currentBtnEnableAnim = Utils.getIconButtonEnableAlphaAnimation(600L, 0L);
                    currentBtnEnableAnim.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {}

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            if (currentBtn != null) {
                                currentBtn.setAlpha(1.0F);
                            }
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });

                    if (currentBtn != null) {
                        currentBtn.setAlpha(1.0F);
                        currentBtn.startAnimation(currentBtnEnableAnim);
                    }
                }
            }, 500L);
        }

        if ((ledBrightnessBtn != null) && !ledBrightnessBtn.isEnabled()) {
            ledBrightnessBtn.setEnabled(true);

            mAnimationHandler.postDelayed(new Runnable() {
                public void run() {
                    final AlphaAnimation currentBtnEnableAnim = Utils.getIconButtonEnableAlphaAnimation(600L, 0L);
                    currentBtnEnableAnim.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {}

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            if (ledBrightnessBtn != null) {
                                ledBrightnessBtn.setAlpha(1.0F);
                            }
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });

                    if (ledBrightnessBtn != null) {
                        ledBrightnessBtn.setAlpha(1.0F);
                        ledBrightnessBtn.startAnimation(currentBtnEnableAnim);
                    }
                }
            }, 500L);
        }

        if (infoButton != null) infoButton.setEnabled(true);
        if (notificationButton != null) notificationButton.setEnabled(true);

        if (voiceControlButton != null) voiceControlButton.setEnabled(true);

        // The container and root view are enabled here, but the disable path never turns them off.
        // These calls only matter if something else disabled them.
        View contentView = view.findViewById(R.id.device_view_container);
        contentView.setEnabled(true);

        view.setEnabled(true);

        if (deviceItem.getDeviceType().equals("Pid01") || deviceItem.getDeviceType().equals("Pid03")) {
            LinearLayout mainContainer = (LinearLayout) view.findViewById(R.id.device_switch_item_container);
            for (int i = 0; i < mainContainer.getChildCount(); i++) {
                View view2x = mainContainer.getChildAt(i);
                // Each switch row is enabled as well, so its switch can be used again.
                view2x.setEnabled(true);

                final ImageButton scheduleBtn = (ImageButton) view2x.findViewById(R.id.schedule_icon);
                if ((scheduleBtn != null) && !scheduleBtn.isEnabled()) {
                    scheduleBtn.setEnabled(true);

                    mAnimationHandler.postDelayed(new Runnable() {
                        public void run() {
                            final AlphaAnimation currentBtnEnableAnim = Utils.getIconButtonEnableAlphaAnimation(600L, 0L);
                            currentBtnEnableAnim.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {}

                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    if (scheduleBtn != null) {
                                        scheduleBtn.setAlpha(1.0F);
                                    }
                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {

                                }
                            });

                            if (scheduleBtn != null) {
                                scheduleBtn.setAlpha(1.0F);
                                scheduleBtn.startAnimation(currentBtnEnableAnim);
                            }
                        }
                    }, 500L);
                }
            }
        }
        else if (deviceItem.getDeviceType().equals("Pid00") || deviceItem.getDeviceType().equals("Pid02")) {
            final ImageButton scheduleBtn = (ImageButton) view.findViewById(R.id.schedule_icon);
            ImageButton actionButton = (ImageButton) view.findViewById(R.id.action_icon);
            if ((scheduleBtn != null) && !scheduleBtn.isEnabled()) {
                scheduleBtn.setEnabled(true);

                mAnimationHandler.postDelayed(new Runnable() {
                    public void run() {
                        final AlphaAnimation currentBtnEnableAnim = Utils.getIconButtonEnableAlphaAnimation(600L, 0L);
                        currentBtnEnableAnim.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {}

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                if (scheduleBtn != null) {
                                    scheduleBtn.setAlpha(1.0F);
                                }
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }
                        });

                        if (scheduleBtn != null) {
                            scheduleBtn.setAlpha(1.0F);
                            scheduleBtn.startAnimation(currentBtnEnableAnim);
                        }
                    }
                }, 500L);
            }

            if (actionButton != null) actionButton.setEnabled(true);
        }
    }

    /**
     * Marks every device in the view map as disconnected. Each device has its buttons dimmed with
     * animation and its master link cleared; a view whose device record is missing still gets
     * dimmed.
     */
    public void setAllDeviceDisconnected() {
        for (Map.Entry<String, DeviceViewData> deviceEntry : mDeviceViewMap.entrySet()) {
            DeviceViewData deviceViewItem = deviceEntry.getValue();
            if (deviceViewItem != null) {
                disableDeviceButton(deviceViewItem, true);
                DeviceData deviceItem = ((MainActivity) getActivity()).getDeviceFromUserDeviceDataList(deviceViewItem.getDeviceHashedMac());
                if (deviceItem != null) {
                    deviceItem.setMasterHashedMac(null);
                    deviceItem.setMaster(false);
                    deviceItem.setDisconnected(true);
                }
            }
        }

        // Shows the refresh action so the user can reconnect. The options menu must already have
        // been created, because mOptionMenu is used without a null check.
        MenuItem refreshBtn = mOptionMenu.findItem(R.id.action_refresh);
        if (!refreshBtn.isVisible()) {
            refreshBtn.setVisible(true);
        }
    }
}
