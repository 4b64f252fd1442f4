/*
 * Gives the app and its companion-watch side one shared handle on the bound SmartSwitchService, so
 * screens can send it commands and query it. Two independent bindings, one for an activity and one
 * for the gear side, each keep a context and a ServiceBinder, but both feed the single mService
 * field, which is set when either binder connects. Most command methods wrap a command code and
 * payload in a Queue and pass it to mService.sendCommand. Query methods return a fixed fallback
 * value when no service is attached or the call throws. Callers must bind and wait for the
 * connection callback before commands take effect.
 */
package com.zalvavel.smartswitch.services;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;

import com.zalvavel.smartswitch.application.SmartSwitchApplication;
import com.zalvavel.smartswitch.data.DeviceData;
import com.zalvavel.smartswitch.data.Queue;
import com.zalvavel.smartswitch.data.ScheduleTimeData;
import com.zalvavel.smartswitch.data.SensorActionData;
import com.zalvavel.smartswitch.lib.SmartSwitchLib;
import com.zalvavel.smartswitch.utils.Utils;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Map;

public class SmartSwitchServiceUtils {
    /**
     * Created lazily on the first getInstance call and reused afterwards, so all callers share the
     * same binding state.
     */
    private static SmartSwitchServiceUtils mInstance;
    /**
     * Non-null only between a binder's onServiceConnected and either onServiceDisconnected or the
     * last of the two bindings being unbound; every forwarding method checks it first.
     */
    private SmartSwitchService mService;
    private SamsungAccessoryProtocolService mGearService;
	/**
	 * Set together with mServiceBinder, and only when bindService succeeded, so both are null or
	 * both are set; unbindFromService and isApplicationConnected rely on that pairing.
	 */
	private ContextWrapper mServiceContextWrapper;
	private ServiceBinder mServiceBinder;

    /**
     * Gear-side counterpart of the pair above, kept separately so that releasing one binding does
     * not tear down the other.
     */
    private ContextWrapper mServiceContextWrapperForGear;
    private ServiceBinder mServiceBinderForGear;

	public static SmartSwitchServiceUtils getInstance() {
		if (mInstance == null) {
			mInstance = new SmartSwitchServiceUtils();
		}
		return mInstance;
	}

	public void bindToService(Activity activity, ServiceConnection callback) {
		// An embedded activity binds through its parent, so the binding belongs to the outer
		// activity.
		Activity realActivity = activity.getParent();
		if (realActivity == null) {
			realActivity = activity;
		}

		ContextWrapper contextWrapper = new ContextWrapper(realActivity);
		// Starting the service before binding means it keeps running after unbindService, because
		// a started service is only stopped explicitly, not when its last client leaves.
		contextWrapper.startService(new Intent(contextWrapper, SmartSwitchService.class));
		ServiceBinder binder = new ServiceBinder(callback);
		// Binding is asynchronous: mService stays null until ServiceBinder.onServiceConnected
		// runs, even though this call has returned. Calling this again while bound replaces the
		// stored pair without unbinding the previous binder.
		if (contextWrapper.bindService(new Intent().setClass(contextWrapper, SmartSwitchService.class), binder, Context.BIND_AUTO_CREATE) == true) {
			mServiceContextWrapper = contextWrapper;
			mServiceBinder = binder;
		}
	}

	/**
	 * Same start-then-bind sequence as bindToService, but on a plain Context and with its own
	 * wrapper and binder fields, so both bindings can be active at once.
	 */
	public void bindToServiceForGear(Context context, ServiceConnection callback) {
		ContextWrapper contextWrapper = new ContextWrapper(context);
		contextWrapper.startService(new Intent(contextWrapper, SmartSwitchService.class));
		ServiceBinder binder = new ServiceBinder(callback);
		if (contextWrapper.bindService(new Intent().setClass(contextWrapper, SmartSwitchService.class), binder, Context.BIND_AUTO_CREATE) == true) {
			mServiceContextWrapperForGear = contextWrapper;
			mServiceBinderForGear = binder;
		}
	}

	/**
	 * This reports whether the connection callback has delivered a service, not whether a bind was
	 * requested; it is false straight after bindToService until the callback arrives.
	 */
	public boolean isServiceExist() {
		if (mService == null) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Does nothing unless this binding was actually made. mService is cleared only when the gear
	 * binding is also gone, because both bindings share it.
	 */
	public void unbindFromService() {
		if (mServiceContextWrapper == null || mServiceBinder == null) {
			return;
		}
		mServiceContextWrapper.unbindService(mServiceBinder);
		mServiceContextWrapper = null;
		mServiceBinder = null;

		if (mServiceContextWrapperForGear == null && mServiceBinderForGear == null) {
			mService = null;
		}
	}

	/**
	 * Mirror of unbindFromService: keeps mService while the activity binding still exists.
	 */
	public void unbindFromServiceForGear() {
		if (mServiceContextWrapperForGear == null || mServiceBinderForGear == null) {
			return;
		}
		mServiceContextWrapperForGear.unbindService(mServiceBinderForGear);
		mServiceContextWrapperForGear = null;
		mServiceBinderForGear = null;

		if (mServiceContextWrapper == null && mServiceBinder == null) {
			mService = null;
		}
	}

	/**
	 * True once bindService has accepted the activity binding, even before the service object
	 * arrives; compare isServiceExist.
	 */
	public boolean isApplicationConnected() {
		if (mServiceContextWrapper == null || mServiceBinder == null) {
			return false;
		} else {
			return true;
		}
	}

    /**
     * Each register method forwards the handler to the service, or only logs when no service is
     * attached, so a handler registered too early is dropped, not queued.
     */
    public void registerCallback(Handler callback) {
    	if (mService != null)
    		mService.registerCallback(callback);
    	else {
		    if (SmartSwitchApplication.LOG)
			    Utils.printLog(4096, "SmartSwitch", "service is null");
	    }
    }

    public boolean isCallbackRegistered() {
        if (mService != null)
            return mService.isCallbackRegistered();
        else
            return false;
    }

    public void registerMainActivityCallback(Handler callback) {
        if (mService != null)
            mService.registerMainActivityCallback(callback);
	    else {
		    if (SmartSwitchApplication.LOG)
			    Utils.printLog(4096, "SmartSwitch", "service is null");
	    }
    }

    public void registerSAPforGearCallback(Handler callback) {
        if (mService != null)
            mService.registerSAPforGearCallback(callback);
	    else {
		    if (SmartSwitchApplication.LOG)
			    Utils.printLog(4096, "SmartSwitch", "service is null");
	    }
    }

	public boolean isGearConnected() {
		if (mServiceBinderForGear == null || mServiceContextWrapperForGear == null) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Unlike the other boolean settings, which send 1 or 0, offline is sent as 1 and online as -1;
	 * isOfflineMode only treats 1 as offline.
	 */
	public void setOfflineMode(boolean offline) {
		if (mService == null) {
			return;
		}
		// Like every command here, the Queue is dropped without a trace when mService is null, and
		// any exception from sendCommand is only printed.
		final Queue queue = new Queue();
		queue.setCommand(SmartSwitchLib.ICE_COMMAND_SET_OFFLINE_MODE);
		queue.setIntData(offline == true ? 1 : -1);
		try {
			mService.sendCommand(queue);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setProfileId(int profileId) {
		if (mService == null) {
			return;
		}
		final Queue queue = new Queue();
		queue.setCommand(SmartSwitchLib.ICE_COMMAND_SET_PROFILE_ID);
		queue.setIntData(profileId);
		try {
			mService.sendCommand(queue);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Called directly on the service with no try block, so an exception from it reaches the
	 * caller.
	 */
	public void changeApplicationProfile(int profileType) {
		if (mService == null) {
			return;
		}
		mService.changeApplicationProfile(profileType);
	}

	public void createUserSession(boolean isWifiMode, boolean isMDNSActivated) {
		if (mService == null) {
			return;
		}
		final Queue queue = new Queue();
		queue.setCommand(SmartSwitchLib.ICE_COMMAND_CREATE_USER_SESSION);
		// Both flags travel in the one Queue, so the session is created with a single command.
		queue.setIsWifi(isWifiMode);
		queue.activateMDNS(isMDNSActivated);
		try {
			mService.sendCommand(queue);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The int payload carries the device count and the byte payload carries their hashed MACs;
	 * with an empty list the count is 0 and no byte array is set.
	 */
	public void startProcess(ArrayList<DeviceData> deviceData) {
		if (mService == null) {
			return;
		}

		final Queue queue = new Queue();
		queue.setCommand(SmartSwitchLib.ICE_COMMAND_START_USER_SESSION);
		queue.setIntData(deviceData.size());

		if (deviceData.size() > 0) {
			// 40 bytes reserved per hashed MAC
			ByteBuffer buffer = ByteBuffer.allocate(deviceData.size() * 40);
			// Hashes are written back to back, not at fixed 40-byte offsets; two 32-byte hashes
			// fill bytes 0 to 63 and leave 64 to 79 as zeros. getBytes uses the platform default
			// charset, and if the total exceeds the buffer, put throws BufferOverflowException
			// here, before the try block.
			for (int i = 0; i < deviceData.size(); i++) {
				buffer.put(deviceData.get(i).getHashedMac().getBytes());
			}
			queue.setByteArrayData(buffer.array());
		}

		try {
			mService.sendCommand(queue);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    public void stopProcess() {
	    // The log runs before the null check so that a skipped stop still shows up in the log.
	    if (SmartSwitchApplication.LOG)
		    Utils.printLog(4096, "SmartSwitch", "stopProcess() - mService: " + mService);

	    if (mService == null) {
            return;
        }
        final Queue queue = new Queue();
        queue.setCommand(SmartSwitchLib.ICE_COMMAND_STOP_USER_SESSION);
        try {
            mService.sendCommand(queue);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	public void destroyUserSession() {
		if (SmartSwitchApplication.LOG)
			Utils.printLog(4096, "SmartSwitch", "destroyUserSession() - mService: " + mService);

		if (mService == null) {
			return;
		}
		final Queue queue = new Queue();
		queue.setCommand(SmartSwitchLib.ICE_COMMAND_DESTROY_USER_SESSION);
		try {
			mService.sendCommand(queue);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * authType goes in the shared int slot alongside the two credential fields.
	 */
	public void setUserInfo(String username, String password, int authType) {
		if (mService == null) {
			return;
		}
		final Queue queue = new Queue();
		queue.setCommand(SmartSwitchLib.ICE_COMMAND_SET_USER_INFO);
		queue.setUsername(username);
		queue.setPassword(password);
		queue.setIntData(authType);
		try {
			mService.sendCommand(queue);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setVerifyMode(boolean require) {
		if (mService == null) {
			return;
		}
		final Queue queue = new Queue();
		queue.setCommand(SmartSwitchLib.ICE_COMMAND_SET_DEVICE_VERIFY_MODE);
		queue.setIntData(require == true ? 1 : 0);
		try {
			mService.sendCommand(queue);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setFromSuccessDeviceSetup(boolean fromSuccessDeviceSetup) {
		if (mService == null) {
			return;
		}
		final Queue queue = new Queue();
		queue.setCommand(SmartSwitchLib.ICE_COMMAND_SET_FROM_SUCCESS_DEVICE_SETUP);
		queue.setIntData(fromSuccessDeviceSetup == true ? 1 : 0);
		try {
			mService.sendCommand(queue);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setWifiMode(boolean wifi) {
		if (mService == null) {
			return;
		}
		final Queue queue = new Queue();
		queue.setCommand(SmartSwitchLib.ICE_COMMAND_SET_DEVICE_WIFI_MODE);
		queue.setIntData(wifi == true ? 1 : 0);
		try {
			mService.sendCommand(queue);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Per-device commands identify their target by the hashed MAC string carried in the Queue.
	 */
	public void stopDeviceConnection(String hashedMac) {
		if (mService == null) {
			return;
		}
		final Queue queue = new Queue();
		queue.setCommand(SmartSwitchLib.ICE_COMMAND_STOP_DEVICE_CONNECTION);
		queue.setHashedMac(hashedMac);
		try {
			mService.sendCommand(queue);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each element of switchPosition is passed as the Queue's int array, so its length and meaning
	 * are whatever the service expects per switch.
	 */
	public void sendPowerCommand(String hashedMac, int[] switchPosition) {
		if (mService == null) {
			return;
		}
		final Queue queue = new Queue();
		queue.setCommand(SmartSwitchLib.ICE_COMMAND_SEND_SWITCH_COMMAND);
		queue.setHashedMac(hashedMac);
		queue.setIntArrayData(switchPosition);
		try {
			mService.sendCommand(queue);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns nothing; the request is only handed to sendCommand, so any state must come back
	 * through the registered callbacks or service accessors.
	 */
	public void getSwitchState(String hashedMac) {
		if (mService == null) {
			return;
		}
		final Queue queue = new Queue();
		queue.setCommand(SmartSwitchLib.ICE_COMMAND_GET_SWITCH_STATE);
		queue.setHashedMac(hashedMac);
		try {
			mService.sendCommand(queue);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public void getPowerUsageDataCount(String hasedMac) {
		if (mService == null) {
			return;
		}
		final Queue queue = new Queue();
		queue.setCommand(SmartSwitchLib.ICE_COMMAND_GET_POWER_USAGE_DATA_COUNT);
		queue.setHashedMac(hasedMac);
		try {
			mService.sendCommand(queue);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * index picks which stored usage entry to request, presumably within the count that
	 * getPowerUsageDataCount asks for.
	 */
	public void getPowerUsageData(String hashedMac, int index) {
		if (mService == null) {
			return;
		}
		final Queue queue = new Queue();
		queue.setCommand(SmartSwitchLib.ICE_COMMAND_GET_POWER_USAGE_DATA);
		queue.setHashedMac(hashedMac);
		queue.setIntData(index);
		try {
			mService.sendCommand(queue);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void getScheduleList(String hashedMac) {
		if (mService == null) {
			return;
		}
		final Queue queue = new Queue();
		queue.setCommand(SmartSwitchLib.ICE_COMMAND_GET_SCHEDULE_LIST);
		queue.setHashedMac(hashedMac);
		try {
			mService.sendCommand(queue);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads from the service directly, not through a Queue; returns null both when unbound and
	 * when the call throws.
	 */
	public DeviceData getSavedDeviceData(String hashedMac) {
		if (mService == null) {
			return null;
		}
		try {
			return mService.getSavedDeviceData(hashedMac);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public void sendDateTime(String hashedMac) {
		if (mService == null) {
			return;
		}
		final Queue queue = new Queue();
		queue.setCommand(SmartSwitchLib.ICE_COMMAND_SEND_DATE_TIME);
		queue.setHashedMac(hashedMac);
		try {
			mService.sendCommand(queue);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The schedule type is a schedule command code (ScheduleTimeData.SCHEDULE_ADD_* or
	 * SCHEDULE_REMOVE_*), sent separately from the list. It is not derived from dataList.
	 */
	public void sendScheduleList(String hashedMac, ArrayList<ScheduleTimeData> dataList, int scheduleType) {
		if (mService == null) {
			return;
		}
		final Queue queue = new Queue();
		queue.setCommand(SmartSwitchLib.ICE_COMMAND_SEND_SCHEDULE);
		queue.setHashedMac(hashedMac);
		// The list itself is the payload, passed as an object, with the command code going
		// separately in the int slot.
		queue.setObjectData(dataList);
		queue.setIntData(scheduleType);
		try {
			mService.sendCommand(queue);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void sendSensorCommandList(String hashedMac, ArrayList<SensorActionData> dataList) {
		if (mService == null) {
			return;
		}
		final Queue queue = new Queue();
		queue.setCommand(SmartSwitchLib.ICE_COMMAND_SEND_SENSOR_COMMAND_SET);
		queue.setHashedMac(hashedMac);
		queue.setObjectData(dataList);
		try {
			mService.sendCommand(queue);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void sendCurrentLimit(String hashedMac, int limit) {
		if (mService == null) {
			return;
		}
		final Queue queue = new Queue();
		queue.setCommand(SmartSwitchLib.ICE_COMMAND_SEND_CURRENT_LIMIT);
		queue.setHashedMac(hashedMac);
		queue.setIntData(limit);
		try {
			mService.sendCommand(queue);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void sendClearOvercurrentFlag(String hashedMac) {
		if (mService == null) {
			return;
		}
		final Queue queue = new Queue();
		queue.setCommand(SmartSwitchLib.ICE_COMMAND_SEND_CLEAR_CRITICAL_EVENT_FLAG);
		queue.setHashedMac(hashedMac);
		// The int payload is fixed at 1 for this command.
		queue.setIntData(1);
		try {
			mService.sendCommand(queue);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void sendDeviceButtonBrightnessLevel(String hashedMac, int level) {
		if (mService == null) {
			return;
		}

		final Queue queue = new Queue();
		queue.setCommand(SmartSwitchLib.ICE_COMMAND_SEND_DEVICE_BUTTON_BRIGHTNESS_LEVEL);
		queue.setHashedMac(hashedMac);
		queue.setIntData(level);
		try {
			mService.sendCommand(queue);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void updateNewFirmware(String hashedMac) {
		if (mService == null) {
			return;
		}
		final Queue queue = new Queue();
		queue.setCommand(SmartSwitchLib.ICE_COMMAND_UPDATE_NEW_FIRMWARE);
		queue.setHashedMac(hashedMac);
		try {
			mService.sendCommand(queue);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The NFC serial number rides in the hashed MAC field of the Queue.
	 */
	public void setDeviceSetup(String serialNumberNfcTag) {
		if (mService == null) {
			return;
		}
		// only sent when the 0x2000 log flag is enabled
		if ((SmartSwitchApplication.LOG_VALUE & 0x2000) >= 1) {
			final Queue queue = new Queue();
			queue.setCommand(SmartSwitchLib.ICE_COMMAND_SET_DEVICE_SETUP);
			queue.setHashedMac(serialNumberNfcTag);
			try {
				mService.sendCommand(queue);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void sendLogLevelMsg(String checkedMac, int currentLogLevel) {
		if (mService == null) {
			return;
		}
		final Queue queue = new Queue();
		queue.setCommand(SmartSwitchLib.ICE_COMMAND_SEND_LOG_LEVEL);
		queue.setHashedMac(checkedMac);
		queue.setIntData(currentLogLevel);
		try {
			mService.sendCommand(queue);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * -1 stands for both no service and a failed call, so callers cannot tell these apart from the
	 * returned value.
	 */
	public int getConnectionType(String hashedMac) {
		if (mService == null) {
			return -1;
		}
		try {
			return mService.getConnectionType(hashedMac);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return -1;
	}

	public void enableJNILog(int value) {
		if (mService == null) {
			return;
		}
		final Queue queue = new Queue();
		queue.setCommand(SmartSwitchLib.ICE_COMMAND_ENABLE_JNI_LOG);
		queue.setIntData(value);
		try {
			mService.sendCommand(queue);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void removeDevice(String hashedMac) {
		if (mService == null) {
			return;
		}
		final Queue queue = new Queue();
		queue.setCommand(SmartSwitchLib.ICE_COMMAND_REMOVE_DEVICE);
		queue.setHashedMac(hashedMac);
		try {
			mService.sendCommand(queue);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void closeServerSocket() {
		if (mService == null) {
			return;
		}
		final Queue queue = new Queue();
		queue.setCommand(SmartSwitchLib.ICE_COMMAND_CLOSE_SERVER_SOCKET);
		try {
			mService.sendCommand(queue);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same -1 fallback as getConnectionType when unbound or on an exception.
	 */
	public int getCallbackStatus() {
		if (mService == null) {
			return -1;
		}
		try {
			return mService.getCallbackStatus();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return -1;
	}

	public void activateMDNS(boolean activate) {
		if (mService == null) {
			return;
		}

		try {
			mService.activateMDNS(activate);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Encoding, decoding and hashing are delegated to the service, so these return null whenever
	 * it is not attached.
	 */
	public String decodeString(String input) {
		if (mService == null) {
			return null;
		}

		try {
			return mService.decodeString(input);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public String encodeString(String input) {
		if (mService == null) {
			return null;
		}

		try {
			return mService.encodeString(input);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public String hashString(String input) {
		if (mService == null) {
			return null;
		}

		try {
			return mService.hashString(input);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public String getServerUrl(int protocol) {
		if (mService == null) {
			return null;
		}
		try {
			return mService.getServerUrl(protocol);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public String getDeviceLogin() {
		if (mService == null) {
			return null;
		}
		try {
			return mService.getDeviceLogin();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public void setCurrentProfileId(int profileId) {
		if (mService == null) {
			return;
		}

		try {
			mService.setCurrentProfileId(profileId);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public int getCurrentProfileId() {
		if (mService == null) {
			return -1;
		}
		try {
			return mService.getCurrentProfileId();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return -1;
	}

	/**
	 * Stores the user id through the service's setCurrentUserId; nothing happens while unbound.
	 */
	public void setCurrnetUserId(int userId) {
		if (mService == null) {
			return;
		}

		try {
			mService.setCurrentUserId(userId);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public int getCurrentUserId() {
		if (mService == null) {
			return -1;
		}

		try {
			return mService.getCurrentUserId();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return -1;
	}

	public void ignoreNetworkChangeListener(boolean ignore) {
		if (mService == null) {
			return;
		}

		try {
			mService.ignoreNetowkrChangeListener(ignore);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Exceptions here are swallowed without printing, unlike most other methods, and turn into
	 * false.
	 */
	public boolean isUserSessionCreated() {
		if (mService == null) {
			return false;
		}

		try {
			return mService.isUserSessionCreated();
		} catch (Exception e) {
		}
		return false;
	}

	public boolean isUserSessionStarted() {
		if (mService == null) {
			return false;
		}
		try {
			return mService.isUserSessionStarted();
		} catch (Exception e) {
		}
		return false;
	}

	public boolean isOfflineMode() {
		if (mService == null) {
			return false;
		}
		try {
			// The service reports offline mode as an int; only 1 maps to true, so the -1 sent by
			// setOfflineMode(false) and any other value read as false.
			return mService.isOfflineMode() == 1 ? true : false;
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * 0 is returned both when unbound and on failure, so it also means no information.
	 */
	public int getTotalConnectedDeviceCount() {
		if (mService == null) {
			return 0;
		}
		try {
			return mService.getTotalConnectedDeviceCount();
		} catch (Exception e) {
		}
		return 0;
	}

	/**
	 * Delivered via startService with an action and an fcm_cmd extra, so it works without a
	 * binding and will start the service if needed.
	 */
	public void registerFCM(Context context) {
		Intent intent = new Intent(context, SmartSwitchService.class);
		intent.setAction("com.coonnectiviot.smartswitch.fcm");
		intent.putExtra("fcm_cmd", "fcm_reg");
		context.startService(intent);
	}

	/**
	 * The intent has no target component; it is passed straight to the bound service's
	 * handleFCMIntent, so unregistering does nothing while unbound.
	 */
	public void unRegisterFCM() {
		Intent intent = new Intent("com.coonnectiviot.smartswitch.fcm");
		intent.putExtra("fcm_cmd", "fcm_unreg");

		try {
			if (mService != null) {
				mService.handleFCMIntent(intent);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setApplicationForeground(boolean foreground) {
		try {
			if (mService != null) {
				mService.setApplicationForeground(foreground);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public boolean isApplicationForeground() {
		try {
			if (mService != null) {
				return mService.isApplicationForeground();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Reaches the accessory service through startService with a boolean extra, so no binding to it
	 * is required.
	 */
	public void closeCompanionApplication(Context context) {
		try {
			Intent intent = new Intent(context, SamsungAccessoryProtocolService.class);
			intent.putExtra("close_companion_app", true);
			context.startService(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends both a change_profile flag and the profile name as extras in the same start intent.
	 */
	public void sendProfileChangedToCompanionApplication(Context context, String pfName) {
		try {
			Intent intent = new Intent(context, SamsungAccessoryProtocolService.class);
			intent.putExtra("change_profile", true);
			intent.putExtra("profile_name", pfName);
			context.startService(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The fragment name is kept by the service, so it survives while the service lives,
	 * independent of any single activity.
	 */
	public void setCurrentFragmentName(String fragmentName) {
		try {
			if (mService != null)
				mService.setCurrentFragmentName(fragmentName);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public String getCurrentFragmentName() {
		try {
			if (mService != null)
				return mService.getCurrentFragmentName();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

    /**
     * Headers are handed over as given; the event source itself lives in the service.
     */
    public void startEventSource(Map<String, String> headers) {
        try {
            if (mService != null)
                mService.startEventSource(headers);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * These two setters attach separate handlers to the event source, one for the main activity
     * and one for the gear side.
     */
    public void setMainAcitivyHandlerToEventSource(Handler handler) {
        try {
            if (mService != null)
                mService.setMainActivityHandlerToEventSource(handler);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setTizenSAPHandlerToEventSource(Handler handler) {
        try {
            if (mService != null)
                mService.setTizenSAPHandlerToEventSource(handler);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void stopEventSource() {
        try {
            if (mService != null)
                mService.stopEventSource();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * False when unbound, when the call throws, or when the service reports it stopped.
     */
    public boolean isEventSourceStarted() {
        try {
            if (mService != null)
                return mService.isEventSourceStarted();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Closes the accessory link through the main service's disconnectSAP, not through
     * mGearService.
     */
    public void closeGearConection() {
        try {
            if (mService != null)
                mService.disconnectSAP();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	public final class ServiceToken {
		/**
		 * Public field holding the wrapper passed to the constructor.
		 */
		public ContextWrapper mWrappedContext;
		public ServiceToken(ContextWrapper context) {
			mWrappedContext = context;
		}
	}

	/**
	 * Inner class, so it writes the enclosing instance's mService; both bindToService and
	 * bindToServiceForGear use it, so either connection fills the same field.
	 */
	public final class ServiceBinder implements ServiceConnection {
		private final ServiceConnection mCallback;

		public ServiceBinder(ServiceConnection callback) {
			mCallback = callback;
		}

		@Override
		public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			// The cast only succeeds for the in-process LocalBinder; a binder of another type
			// would throw ClassCastException. mService is set before the callback runs, so the
			// callback can use this class immediately.
			mService = ((SmartSwitchService.LocalBinder) iBinder).getService();
			if (SmartSwitchApplication.LOG)
				Utils.printLog(4096, "SmartSwitch", "service is null? " + (mService == null));
			if (mCallback != null) {
				mCallback.onServiceConnected(componentName, iBinder);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			// The caller's callback runs before mService is cleared, so it can still reach the
			// service while handling the loss.
			if (SmartSwitchApplication.LOG)
				Utils.printLog(4096, "SmartSwitch", "onServiceDisconnected");
			if (mCallback != null) {
				mCallback.onServiceDisconnected(componentName);
			}
			mService = null;
		}
	}

    /**
     * Same pattern as ServiceBinder, but fills mGearService from the accessory service's
     * SAPLocalBinder.
     */
    public final class GearServiceBinder implements ServiceConnection {
        private final ServiceConnection mCallback;

        public GearServiceBinder(ServiceConnection callback) {
            mCallback = callback;
        }

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            mGearService = ((SamsungAccessoryProtocolService.SAPLocalBinder)iBinder).getService();
	        if (SmartSwitchApplication.LOG)
		        Utils.printLog(4096, "SmartSwitch", "service is null? " + (mGearService == null));
            if (mCallback != null) {
                mCallback.onServiceConnected(componentName, iBinder);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
	        if (SmartSwitchApplication.LOG)
		        Utils.printLog(4096, "SmartSwitch", "onServiceDisconnected");
            if (mCallback != null) {
                mCallback.onServiceDisconnected(componentName);
            }
            // Cleared after forwarding, matching the order used in ServiceBinder.
            mGearService = null;
        }
    }
}
