package com.zalvavel.smartswitch.main;

import android.app.Fragment;
import android.content.Context;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalvavel.smartswitch.R;
import com.zalvavel.smartswitch.application.SmartSwitchApplication;
import com.zalvavel.smartswitch.data.DeviceData;
import com.zalvavel.smartswitch.data.DeviceViewData;
import com.zalvavel.smartswitch.data.UserData;
import com.zalvavel.smartswitch.services.SmartSwitchServiceUtils;
import com.zalvavel.smartswitch.utils.API;
import com.zalvavel.smartswitch.utils.DbMgr;
import com.zalvavel.smartswitch.utils.Utils;
import java.util.Arrays;
import java.util.HashMap;

public class DeviceListFragment extends Fragment {

    private SmartSwitchServiceUtils mServiceUtils;

    private HashMap<String, DeviceViewData> mDeviceViewMap;

    private UserData mUserData;

    private CallbackHandler mCallbackHandler = new CallbackHandler(this);

    private DbMgr mDbMgr;

    /**
     * Marks the device item online: clears the disconnected flag on both the view data and the
     * device data, shows the power, usage and info sections, and hides the offline message.
     * Enabling the button happens first and is optional.
     */
    private void setDeviceConnected(DeviceViewData deviceViewData, boolean enableDeviceButton) {
        if (enableDeviceButton) {
            enableDeviceButton(deviceViewData);
        }
        if (deviceViewData != null) {
            View deviceListItemView = deviceViewData.getDeviceView();
            // The device is looked up by hashed MAC and dereferenced without a null check, so a
            // view whose device has left the user's list throws here.
            DeviceData mDeviceData = ((MainActivity) getActivity()).getDeviceFromUserDeviceDataList(deviceViewData.getDeviceHashedMac());
            View deviceRMSPowerContainer = (View) deviceListItemView.findViewById(R.id.device_rms_power_container);
            View powerUsageContainer = (View) deviceListItemView.findViewById(R.id.power_usage_container);
            View deviceOtherInfoContainer = (View) deviceListItemView.findViewById(R.id.device_other_info_container);
            View deviceOfflineMessageContainer = (View) deviceListItemView.findViewById(R.id.device_offline_message_container);        
            deviceViewData.setDisconnected(false);
            mDeviceData.setDisconnected(false);
            // Types Pid00 and Pid02 use the single-switch layout with one schedule indicator on
            // the item; Pid01 and Pid03 use the multi-switch layout with one indicator per child
            // row. Other types only get their disconnected flags cleared.
            if (mDeviceData.getDeviceType().equals("Pid00") || mDeviceData.getDeviceType().equals("Pid02")) {	            
                View scheduleActivatedIndicatorContainer = deviceListItemView.findViewById(R.id.schedule_activated_indicator_container);
                deviceListItemView.setBackgroundResource(R.drawable.device_item_view_online_selector);
                deviceRMSPowerContainer.setVisibility(View.VISIBLE);
                powerUsageContainer.setVisibility(View.VISIBLE);
                deviceOtherInfoContainer.setVisibility(View.VISIBLE);
                if (scheduleActivatedIndicatorContainer != null) {
                    scheduleActivatedIndicatorContainer.setVisibility(View.VISIBLE);
                }
                deviceOfflineMessageContainer.setVisibility(View.GONE);
            }
            else if (mDeviceData.getDeviceType().equals("Pid01") || mDeviceData.getDeviceType().equals("Pid03")) {
                LinearLayout mSwitchItemContainer = (LinearLayout) deviceListItemView.findViewById(R.id.device_switch_item_container);
                if (mSwitchItemContainer != null) {
                	mSwitchItemContainer.setBackgroundResource(R.drawable.device_item_view_container_online_selector);
                	// This loop assumes the container holds at least getSwitchCount() children, as
                	// built by createMultiSwitchTypeView; fewer children makes getChildAt return
                	// null.
                	for (int mIndex = 0; mIndex < mDeviceData.getSwitchCount(); mIndex++) {
                		View scheduleActivatedIndicatorContainer = mSwitchItemContainer.getChildAt(mIndex).findViewById(R.id.schedule_activated_indicator_container);
                		mSwitchItemContainer.getChildAt(mIndex).setBackgroundResource(R.drawable.device_item_info_online_selector);
                		if(scheduleActivatedIndicatorContainer != null) {
                			scheduleActivatedIndicatorContainer.setVisibility(View.VISIBLE);
                		}
                	}
                }
                deviceListItemView.setBackgroundResource(R.drawable.device_item_view_online_selector);
                deviceRMSPowerContainer.setVisibility(View.VISIBLE);
                powerUsageContainer.setVisibility(View.VISIBLE);
                deviceOtherInfoContainer.setVisibility(View.VISIBLE);
                deviceOfflineMessageContainer.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * Marks the device item offline. The button is disabled first even when the view data is null;
     * the flags are then set and the device is dropped from the master names before any view
     * changes.
     */
    private void setDeviceDisconnected(DeviceViewData deviceViewData) {
        disableDeviceButton(deviceViewData, true);
        if (deviceViewData != null) {
            View deviceListItemView = deviceViewData.getDeviceView();
            DeviceData mDeviceData = ((MainActivity) getActivity()).getDeviceFromUserDeviceDataList(deviceViewData.getDeviceHashedMac());
            TextView mTextView = (TextView) deviceListItemView.findViewById(R.id.device_status_text);
            TextView mOfflineMessageTextView = (TextView) deviceListItemView.findViewById(R.id.device_offline_message_text);
            ImageView mImageView = (ImageView) deviceListItemView.findViewById(R.id.icon_image);
            View deviceRMSPowerContainer = (View) deviceListItemView.findViewById(R.id.device_rms_power_container);
            View powerUsageContainer = (View) deviceListItemView.findViewById(R.id.power_usage_container);
            View deviceOtherInfoContainer = (View) deviceListItemView.findViewById(R.id.device_other_info_container);
            View deviceOfflineMessageContainer = (View) deviceListItemView.findViewById(R.id.device_offline_message_container);        
	        View scheduleActivatedIndicatorContainer = deviceListItemView.findViewById(R.id.schedule_activated_indicator_container);

            deviceViewData.setDisconnected(true);
            mDeviceData.setDisconnected(true);
			removeMasterName(mDeviceData.getHashedMac());
            if (mDeviceData.getDeviceType().equals("Pid00") || mDeviceData.getDeviceType().equals("Pid02")) {
                // View updates are skipped while the fragment is being removed or is detached,
                // because getString and the activity may no longer be usable. The flags above are
                // still set.
                if (!isRemoving() && !isDetached()) {
                    try {
                        deviceListItemView.setBackgroundResource(R.drawable.device_item_view_offline_selector);
                        deviceRMSPowerContainer.setVisibility(View.GONE);
                        powerUsageContainer.setVisibility(View.GONE);
                        deviceOtherInfoContainer.setVisibility(View.GONE);
                        if (scheduleActivatedIndicatorContainer != null) {
                        	scheduleActivatedIndicatorContainer.setVisibility(View.INVISIBLE);
                        }
                        // In offline mode the generic offline message is shown only when the
                        // server-not-reachable error applies; otherwise the offline-mode wording
                        // is used. Outside offline mode the generic message is always used.
                        if(((MainActivity) getActivity()).isOfflineMode()) {
	                        if(((MainActivity) getActivity()).shouldShowServerNotReachableError()) {
	                        	mOfflineMessageTextView.setText(getString(R.string.device_offline_message));
		                    }
		                    else {
		                    	mOfflineMessageTextView.setText(getString(R.string.device_offline_message_offline_mode));
		                    }
	                    }
	                    else {
	                    	mOfflineMessageTextView.setText(getString(R.string.device_offline_message));
	                    }
                        deviceOfflineMessageContainer.setVisibility(View.VISIBLE);
                        
                        RelativeLayout mUpdateProgressLayout = (RelativeLayout) deviceListItemView.findViewById(R.id.update_progress_layout);
                        // A visible firmware update progress overlay is hidden and emptied, since
                        // an update cannot continue on a device that is offline.
                        if (mUpdateProgressLayout != null && mUpdateProgressLayout.getVisibility() == View.VISIBLE) {
                        	mUpdateProgressLayout.setVisibility(View.GONE);
                        	mUpdateProgressLayout.removeAllViews();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }                
                }
            }
            else if (mDeviceData.getDeviceType().equals("Pid01") || mDeviceData.getDeviceType().equals("Pid03")) {
                try {
                    // In this branch the offline styling for the whole item is applied only when
                    // the switch container exists.
                    if (!isRemoving() && !isDetached()) {
	                	LinearLayout mSwitchItemContainer = (LinearLayout) deviceListItemView.findViewById(R.id.device_switch_item_container);
	                    if (mSwitchItemContainer != null) {
	                    	mSwitchItemContainer.setBackgroundResource(R.drawable.device_item_view_container_offline_selector);
		                	for (int mIndex = 0; mIndex < mDeviceData.getSwitchCount(); mIndex++) {
		                		View mScheduleActivatedIndicatorContainer = mSwitchItemContainer.getChildAt(mIndex).findViewById(R.id.schedule_activated_indicator_container);
		                    	mSwitchItemContainer.getChildAt(mIndex).setBackgroundResource(R.drawable.device_item_info_offline_selector);
		                    	if(mScheduleActivatedIndicatorContainer != null) {
		                        	mScheduleActivatedIndicatorContainer.setVisibility(View.INVISIBLE);
		                        }
		                	}
		                	
		                	deviceListItemView.setBackgroundResource(R.drawable.device_item_view_offline_selector);
		                    
		                    deviceRMSPowerContainer.setVisibility(View.GONE);
		                    powerUsageContainer.setVisibility(View.GONE);
		                    deviceOtherInfoContainer.setVisibility(View.GONE);
		                    if(((MainActivity) getActivity()).isOfflineMode()) {
		                        if(((MainActivity) getActivity()).shouldShowServerNotReachableError()) {
		                        	mOfflineMessageTextView.setText(getString(R.string.device_offline_message));
			                    }
			                    else {
			                    	mOfflineMessageTextView.setText(getString(R.string.device_offline_message_offline_mode));
			                    }
		                    }
		                    else {
		                    	mOfflineMessageTextView.setText(getString(R.string.device_offline_message));
		                    }
		                    deviceOfflineMessageContainer.setVisibility(View.VISIBLE);
		                    
		                    RelativeLayout mUpdateProgressLayout = (RelativeLayout) deviceListItemView.findViewById(R.id.update_progress_layout);
		                    if (mUpdateProgressLayout != null && mUpdateProgressLayout.getVisibility() == View.VISIBLE) {
		                    	mUpdateProgressLayout.setVisibility(View.GONE);
		                    	mUpdateProgressLayout.removeAllViews();
		                    }
	                    }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Drops the cached report for a device so old readings are not shown again. An empty MAC or
     * one with no view is ignored.
     */
    public void removeDeviceReportFromData(String deviceHashedMac) {
    	if(TextUtils.isEmpty(deviceHashedMac)) {
    		return;
    	}

    	DeviceViewData deviceViewData = mDeviceViewMap.get(deviceHashedMac);
    	if(deviceViewData != null) {
    		DeviceData deviceData = ((MainActivity) getActivity()).getDeviceFromUserDeviceDataList(deviceViewData.getDeviceHashedMac());
    		if(deviceData != null) {
    			deviceData.setDeviceReport(null);
    		}
    	}	
    }

    /**
     * Records the device as master once; the hasMasterName check keeps a repeat call from adding
     * the name again or redrawing the label.
     */
    private void setAsMasterDevice(String deviceHashedMac) {
    	if(TextUtils.isEmpty(deviceHashedMac)) {
    		return;
    	}
    	DeviceViewData deviceViewData = mDeviceViewMap.get(deviceHashedMac);
    	if(deviceViewData != null && !hasMasterName(deviceHashedMac)) { //check if the master name is already set
            DeviceData mDeviceData = ((MainActivity) getActivity()).getDeviceFromUserDeviceDataList(deviceViewData.getDeviceHashedMac());
            
            //save masterHashedMac to list of masters
            addMasterName(deviceHashedMac);
            
            //set is master
            View deviceListItemView = deviceViewData.getDeviceView();
            TextView mTextView = (TextView) deviceListItemView.findViewById(R.id.device_name_text);
            if(mDeviceData != null) {
            	mDeviceData.setMaster(true);
	            if(mTextView != null)
	            	mTextView.setText(mDeviceData.getDeviceName());
            }
        }
    }

    /**
     * Clears the master flag and refreshes the name label when the device points to a master. The
     * device name is passed to removeMasterName here, while setDeviceDisconnected passes the
     * hashed MAC.
     */
    private void setAsSlaveDevice(String deviceHashedMac) {
    	if(TextUtils.isEmpty(deviceHashedMac)) {
    		return;
    	}

		DeviceViewData deviceViewData = mDeviceViewMap.get(deviceHashedMac);
		if(deviceViewData != null) {
    		DeviceData deviceData = ((MainActivity) getActivity()).getDeviceFromUserDeviceDataList(deviceViewData.getDeviceHashedMac());
	        if(deviceData != null) {
	        	deviceData.setMaster(false);
	        	removeMasterName(deviceData.getDeviceName());
	        	
	            if(deviceData.getMasterHashedMac() != null) {
					// The returned index is not used.
					getMasterNameIndex(deviceData.getMasterHashedMac());
	            	
	            	View deviceListItemView = deviceViewData.getDeviceView();
	            	TextView deviceNameText = (TextView)deviceListItemView.findViewById(R.id.device_name_text);
	            	deviceNameText.setText(deviceData.getDeviceName());
	            }
	        }
    	}
    }

    /**
     * Builds the list item for a single-switch device. The graph, schedule, gauge, notification,
     * LED and info buttons start disabled and are only usable once the device is marked connected.
     */
    private View createSingleSwitchTypeView(final LayoutInflater inflater, final DeviceData device) {
        View deviceListItemView = inflater.inflate(R.layout.device_list_item_2, null);

        final TextView mDeviceNameTextView = (TextView) deviceListItemView.findViewById(R.id.device_name_text);

        View mDeviceViewContainer = deviceListItemView.findViewById(R.id.device_view_container);
        final ImageButton mGraphIcon = (ImageButton) deviceListItemView.findViewById(R.id.graph_icon);
        final ImageButton mUpdateFirmwareIcon = (ImageButton) deviceListItemView.findViewById(R.id.update_firmware_icon);
        final ImageButton mScheduleIcon = (ImageButton) deviceListItemView.findViewById(R.id.schedule_icon);
        final ImageButton mDeleteButton = (ImageButton) deviceListItemView.findViewById(R.id.delete_btn);
        final ImageButton currentGaugeBtn = (ImageButton) deviceListItemView.findViewById(R.id.current_gauge_icon);
        final ImageButton setNotificationPushBtn = (ImageButton) deviceListItemView.findViewById(R.id.notification_icon);
        final ImageButton voiceControlBtn = (ImageButton) deviceListItemView.findViewById(R.id.voice_control_icon);
        final ImageButton ledBrightnessControlBtn = (ImageButton) deviceListItemView.findViewById(R.id.led_brightness_icon);
        final ImageButton infoBtn = (ImageButton) deviceListItemView.findViewById(R.id.info_icon);
        final View btnContainer = deviceListItemView.findViewById(R.id.btn_container);

        mDeviceNameTextView.setText(device.getDeviceName());

        mDeviceNameTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDeviceNameChangeDialog(device.getHashedMac(), device.getDeviceName(), false);
            }
        });
        
        // The empty click listener makes the container clickable so the item selector shows
        // pressed state and a long click can be detected.
        mDeviceViewContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        
        // long click toggles the switch of the device
        mDeviceViewContainer.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(final View v) {
                if (mDbMgr == null) {
                    mDbMgr = DbMgr.getInstance(getActivity());
                }
                final String deviceHashedMac = device.getHashedMac();
                DeviceViewData deviceViewData = mDeviceViewMap.get(deviceHashedMac);
                DeviceData mDeviceData = ((MainActivity) getActivity()).getDeviceFromUserDeviceDataList(deviceHashedMac);

                //vibrate the phone
                Vibrator v2 = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
                v2.vibrate(100);

                // The state array is cloned so flipping switch 0 here does not change the stored
                // device state before the device reports back; the toggled copy is what gets sent.
                int[] allSwitchState = ((MainActivity) getActivity()).getDeviceFromUserDeviceDataList(deviceHashedMac).getAllSwitchState().clone();
                String tempSwitchCommandStr = "off";

                // Only switch 0 is toggled: 0 becomes 1 with command "on", 1 becomes 0 with
                // command "off". Any other value leaves the array unchanged and keeps the default
                // "off" command string.
                if (allSwitchState[0] == 0) {
                    allSwitchState[0] = 1;
                    tempSwitchCommandStr = "on";
                }
                else if (allSwitchState[0] == 1) {
                    allSwitchState[0] = 0;
                    tempSwitchCommandStr = "off";
                }
                
                // A disconnected device gets the on/off string over HTTP on a background thread so
                // the network call stays off the UI thread; a connected device gets the whole
                // toggled state array through the service utils instead.
                if(mDeviceData.isDisconnected()) {
                    // device is not reachable directly, send the command over HTTP
                	final int tempSwitchNum = allSwitchState[0];
                	final String tempSwitchCommandStr2 = tempSwitchCommandStr;
                	Thread mTempThread = new Thread(new Runnable() {
						
						@Override
						public void run() {
                            // The HTTP command is only sent when the activity is not in offline
                            // mode and the internet is reachable; otherwise the long click only
                            // vibrates and logs.
                            if(!((MainActivity) getActivity()).isOfflineMode() && Utils.isInternetConnected(((MainActivity) getActivity()).getConnectivityManager())) {
                                String mRandomMessageIdForMqtt = null;
                                try {
                                    // The message id is built as the hashed username followed by
                                    // the current time in milliseconds, but it is not passed to
                                    // the HTTP call.
                                    mRandomMessageIdForMqtt = mServiceUtils.hashString(mUserData.getUsername()) + System.currentTimeMillis();
                                    API.sendDeviceSwitchCommandUsingHttp(mUserData.getUsername(), mUserData.getPassword(), deviceHashedMac, tempSwitchCommandStr2);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
						}
					});
                	mTempThread.start();
                }
                else {
                	mServiceUtils.sendPowerCommand(deviceHashedMac, allSwitchState);
                }

                if(SmartSwitchApplication.LOG)
                    Utils.printLog(4096, "SmartSwitch", "single switch: " + Arrays.toString(allSwitchState));

                return true;
            }
        });

        mGraphIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mServiceUtils != null) {
	                // Pending callbacks are cleared before the activity opens the graph, so late
	                // updates do not act on this list while it is left.
	                mCallbackHandler.removeCallbacksAndMessages(null);
	                if (((MainActivity) getActivity()).getHandler() != null) {
	                    ((MainActivity) getActivity()).getHandler().obtainMessage(204, device).sendToTarget();
	                }
                }
            }
        });

        mUpdateFirmwareIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String title = getActivity().getString(R.string.update_firmware_title);
                String content = String.format(getActivity().getString(R.string.update_firmware_content), device.getDeviceName());
                if (mServiceUtils != null) {
                    showUpdateFirmwareDialog(title, content, device.getHashedMac());
                }
            }
        });
        
        mGraphIcon.setEnabled(false);
        
        mScheduleIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mServiceUtils != null) {
                    device.clearScheduleToFilterList();
                    device.setShowSchedule(true);
                    requestScheduleList(device, 0);
                }
            }
        });
        
        mScheduleIcon.setEnabled(false);

        // Delete needs a long press so a tap alone cannot remove a device.
        mDeleteButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showDeleteDeviceDialog(device);
                return true;
            }
        });

        currentGaugeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mServiceUtils != null) {
                    showDeviceCurrentLimitDialog(device);
                }
            }
        });
        currentGaugeBtn.setEnabled(false);

        setNotificationPushBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSetNotificationDialog(device);
            }
        });
        setNotificationPushBtn.setEnabled(false);
        
        voiceControlBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showVoiceControlDialog(device);
            }
        });

        ledBrightnessControlBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mServiceUtils != null) {
                    showDeviceLEDBrightnessControlDialog(device);
                }
            }
        });
        ledBrightnessControlBtn.setEnabled(false);
        
        infoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDeviceInfoDialog(device);
            }
        });
        infoBtn.setEnabled(false);


        btnContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        return deviceListItemView;
    }

    /**
     * Builds the list item for a multi-switch device: a base view plus one child row per switch,
     * added in switch order so child index equals switch number.
     */
    private View createMultiSwitchTypeView(final LayoutInflater inflater, final DeviceData device) {
        View deviceListItemView = inflater.inflate(R.layout.device_list_item_multi_base, null);
        final TextView mDeviceNameTextView = (TextView) deviceListItemView.findViewById(R.id.device_name_text);
        final ImageButton mGraphIcon = (ImageButton) deviceListItemView.findViewById(R.id.graph_icon);
        final View btnContainer = deviceListItemView.findViewById(R.id.btn_container);
        final ImageButton mUpdateFirmwareIcon = (ImageButton) deviceListItemView.findViewById(R.id.update_firmware_icon);
        final ImageButton mDeleteButton = (ImageButton) deviceListItemView.findViewById(R.id.delete_btn);
        final ImageButton currentGaugeBtn = (ImageButton) deviceListItemView.findViewById(R.id.current_gauge_icon);
        final ImageButton voiceControlBtn = (ImageButton) deviceListItemView.findViewById(R.id.voice_control_icon);
        final ImageButton setNotificationPushBtn = (ImageButton) deviceListItemView.findViewById(R.id.notification_icon);
        final ImageButton infoBtn = (ImageButton) deviceListItemView.findViewById(R.id.info_icon);
        LinearLayout mSwitchItemContainer = (LinearLayout) deviceListItemView.findViewById(R.id.device_switch_item_container);

        mDeviceNameTextView.setText(device.getDeviceName());

        mDeviceNameTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDeviceNameChangeDialog(device.getHashedMac(), device.getDeviceName(), false);
            }
        });


        mGraphIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mServiceUtils != null) {
	                mCallbackHandler.removeCallbacksAndMessages(null);
	                if (((MainActivity) getActivity()).getHandler() != null) {
	                    ((MainActivity) getActivity()).getHandler().obtainMessage(204, device).sendToTarget();
	                }
                }
            }
        });
        mGraphIcon.setEnabled(false);


        btnContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        mUpdateFirmwareIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String title = getActivity().getString(R.string.update_firmware_title);
                String content = String.format(getActivity().getString(R.string.update_firmware_content), device.getDeviceName());
                if (mServiceUtils != null) {
                    showUpdateFirmwareDialog(title, content, device.getHashedMac());
                }
            }
        });

        mDeleteButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showDeleteDeviceDialog(device);
                return true;
            }
        });

        currentGaugeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDeviceCurrentLimitDialog(device);
            }
        });
        currentGaugeBtn.setEnabled(false);

        voiceControlBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showVoiceControlDialog(device);
            }
        });
        voiceControlBtn.setEnabled(false);
        
        
        setNotificationPushBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSetNotificationDialog(device);
            }
        });
        setNotificationPushBtn.setEnabled(false);

        infoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDeviceInfoDialog(device);
            }
        });
        infoBtn.setEnabled(false);

        for (int mIndex = 0; mIndex < device.getSwitchCount(); mIndex++) {
            final View mSwitchItemView = inflater.inflate(R.layout.device_list_item_multi_item, null);
			ImageView mImageView = (ImageView) mSwitchItemView.findViewById(R.id.icon_image);
            final ImageButton mScheduleIcon = (ImageButton) mSwitchItemView.findViewById(R.id.schedule_icon);
            setMultiSwitchIconImage(device, mImageView, mIndex);
			
			// the tag holds the switch number of this item
			mSwitchItemView.setTag(mIndex);
			mSwitchItemView.setOnClickListener(new View.OnClickListener() {
			    @Override
			    public void onClick(View v) {
			    }
			});

			mSwitchItemView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					if (v.getTag() != null) {
						Integer mSwitchNumber = (Integer) v.getTag();
						// vibrate the phone
						Vibrator v2 = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
						v2.vibrate(100);
						// The last argument is passed as false.
						handleMultiSwitchLongClick(device,
								mSwitchNumber, false);
					}
					return true;
				}
			});
			
			// The schedule icon also carries the switch number, so the schedule list is requested
			// for that switch only.
			mScheduleIcon.setTag(mIndex);
            mScheduleIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mServiceUtils != null && v.getTag() != null) {
                        Integer mSwitchNumber = (Integer) v.getTag();
                        device.clearScheduleToFilterList();
                        requestScheduleList(device, mSwitchNumber);
                    }
                }
            });
            
            mScheduleIcon.setEnabled(false);
            
            // Rows must be added in index order; setDeviceConnected and setDeviceDisconnected
            // address them with getChildAt by switch number.
            mSwitchItemContainer.addView(mSwitchItemView);
        }
        return deviceListItemView;
    }

}
