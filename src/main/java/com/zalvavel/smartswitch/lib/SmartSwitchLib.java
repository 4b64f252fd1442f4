/*
 * Connects a native library loaded as "SmartSwitch" with Android Handlers. Java code calls the
 * native methods to send commands to smart-switch devices. The public callback methods turn their
 * arguments into report and message objects and post them to whichever of four Handler fields are
 * non-null. Each callback method reaches a different set of Handlers, and some post the bare
 * report while others wrap it in a CallbackMessage. In the other direction, sendSchedule and
 * sendSensorAction pack Java lists into int or byte arrays before passing them to the native send
 * methods.
 */
package com.zalvavel.smartswitch.lib;

import android.os.Handler;

import com.zalvavel.smartswitch.application.SmartSwitchApplication;
import com.zalvavel.smartswitch.comparator.ScheduleTimeDataComparator;
import com.zalvavel.smartswitch.data.CallbackMessage;
import com.zalvavel.smartswitch.data.DeviceReport;
import com.zalvavel.smartswitch.data.DeviceVersion;
import com.zalvavel.smartswitch.data.PowerSwitchData;
import com.zalvavel.smartswitch.data.ScheduleTimeData;
import com.zalvavel.smartswitch.data.SensorActionData;
import com.zalvavel.smartswitch.data.SensorData;
import com.zalvavel.smartswitch.data.SensorReport;
import com.zalvavel.smartswitch.main.MainActivity;
import com.zalvavel.smartswitch.utils.Utils;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;

public class SmartSwitchLib {
	/**
	 * These values go out as Message.what. They overlap numerically with the ICE_COMMAND_ numbers,
	 * and the errors 16 and 17 match two command codes, so a what value alone does not show which
	 * set it came from.
	 */
	public final static int ICE_CALLBACK_STATUS_CREATE_USER_SESSION_DONE = 0;
	public final static int ICE_CALLBACK_STATUS_NO_DEVICE_LOGGED_IN = 1;
	public final static int ICE_CALLBACK_STATUS_STOP_DONE = 2;
	public final static int ICE_CALLBACK_STATUS_STOP_DEVICE_DONE = 3;
	public final static int ICE_CALLBACK_STATUS_UPDATE_DEVICE_STATE = 4;
	public final static int ICE_CALLBACK_STATUS_UPDATE_SWITCH_STATE = 5;
	public final static int ICE_CALLBACK_STATUS_UPDATE_SENSOR_STATE = 6;
	public final static int ICE_CALLBACK_STATUS_SCHEDULE_LIST = 7;
	public final static int ICE_CALLBACK_STATUS_ERROR = 8;
	public final static int ICE_CALLBACK_STATUS_DESTROY_DONE = 9;
	public final static int ICE_CALLBACK_STATUS_POWER_USAGE_HISTORY_COUNT = 10;
	public final static int ICE_CALLBACK_STATUS_POWER_USAGE_HISTORY = 11;
	public final static int ICE_CALLBACK_STATUS_MASTER_DEVICE_LIST_RECEIVED = 12;
	public final static int ICE_CALLBACK_STATUS_MDNS_MODE_STARTED = 13;

	/**
	 * Command identifiers, numbered separately from the callback statuses above.
	 */
	public final static int ICE_COMMAND_CREATE_USER_SESSION = 0;
	public final static int ICE_COMMAND_SET_USER_INFO = 1;
	public final static int ICE_COMMAND_START_USER_SESSION = 2;
	public final static int ICE_COMMAND_STOP_USER_SESSION = 3;
	public final static int ICE_COMMAND_DESTROY_USER_SESSION = 4;
	public final static int ICE_COMMAND_SET_DEVICE_VERIFY_MODE = 5;
	public final static int ICE_COMMAND_SET_PROFILE_ID = 6;
	public final static int ICE_COMMAND_SEND_SWITCH_COMMAND = 7;
	public final static int ICE_COMMAND_GET_SWITCH_STATE = 8;
	public final static int ICE_COMMAND_SEND_DATE_TIME = 9;
	public final static int ICE_COMMAND_SEND_SENSOR_COMMAND_SET = 10;
	public final static int ICE_COMMAND_TRY_RECONNECT_DEVICE = 11;
	public final static int ICE_COMMAND_GET_POWER_STATE = 12;
	public final static int ICE_COMMAND_UPDATE_NEW_FIRMWARE = 13;
	public final static int ICE_COMMAND_SEND_SCHEDULE = 14;
	public final static int ICE_COMMAND_GET_POWER_USAGE_DATA_COUNT = 15;
	public final static int ICE_COMMAND_GET_POWER_USAGE_DATA = 16;
	public final static int ICE_COMMAND_STOP_DEVICE_CONNECTION = 17;
	public final static int ICE_COMMAND_ENABLE_JNI_LOG = 18;
	public final static int ICE_COMMAND_SET_DEVICE_WIFI_MODE = 19;
	public final static int ICE_COMMAND_SEND_LOG_LEVEL = 20;
	public final static int ICE_COMMAND_SEND_CURRENT_LIMIT = 21;
	public final static int ICE_COMMAND_SEND_CLEAR_CRITICAL_EVENT_FLAG = 22;
	public final static int ICE_COMMAND_SEND_DEVICE_BUTTON_BRIGHTNESS_LEVEL = 23;
	public final static int ICE_COMMAND_SET_OFFLINE_MODE = 24;
	public final static int ICE_COMMAND_REMOVE_DEVICE = 25;
	public final static int ICE_COMMAND_GET_SCHEDULE_LIST = 26;
	public final static int ICE_COMMAND_SET_DEVICE_SETUP = 27;
	public final static int ICE_COMMAND_SET_FROM_SUCCESS_DEVICE_SETUP = 28;
	public final static int ICE_COMMAND_CLOSE_SERVER_SOCKET = 29;
	
	//error
	public final static int ICE_ERROR_USER_ALREADY_CONNECTED_TO_DEVICE = 16;
	/**
	 * The 1xx errors start at 100 to keep clear of the callback status range;
	 * ICE_ERROR_DATA_TYPE_CHANGED is one of the codes mainActivityCallback forwards.
	 */
	public final static int ICE_ERROR_USER_CURRENTLY_LOGGING_IN = 17;
	
	public final static int ICE_ERROR_SOCKET_CREATION = 100;
	public final static int ICE_ERROR_NO_INTERNET_CONNECTION = 101;
	public final static int ICE_ERROR_NO_DEVICE_LIST_RECEIVED_FROM_SERVER = 102;
	public final static int ICE_ERROR_FAIL_TO_RECEIVE_REMOTE_DEVICE_SD = 103;
	public final static int ICE_ERROR_FAIL_TO_PAIR_WITH_REMOTE_DEVICE = 104;
	public final static int ICE_ERROR_REMOTE_DEVICE_DISCONNECTED = 105;
	public final static int ICE_ERROR_NOT_REGISTERED_DEVICE_SD = 106;
	public final static int ICE_ERROR_FAIL_TO_RECEIVE_DEVICE_LIST = 107;
	public final static int ICE_ERROR_MDNS_IS_NOT_ACTIVATED = 108;
	public final static int ICE_ERROR_CANNOT_CONNECT_TO_WIFI = 109;
	public final static int ICE_ERROR_DATA_TYPE_CHANGED = 110;
	public final static int ICE_ERROR_COMMUNICATION_ERROR_WITH_SERVER = 111;
	
	// Critical Event Type
	public final static int CRITICAL_EVENT_OVERCURRENT = 1;

	/**
	 * Primary handler; most callbacks post here and log when it is null.
	 */
	private Handler mCallback = null;
	/**
	 * Receives most callbacks too; deviceQueryCallback and sensorCallback post the bare report
	 * object to it rather than a CallbackMessage.
	 */
	private Handler mServiceCallback = null;
	/**
	 * Receives only the codes filtered in mainActivityCallback and the power-usage history
	 * callbacks.
	 */
	private Handler mMainActivityCallback = null;
	/**
	 * Extra handler that receives most callbacks; the register and get methods below only store
	 * and return it.
	 */
	private Handler mServiceCallbackForGear = null;
	private int mCallbackStatus = -1;

	static {
		// Runs once when the class is initialized, so the native library is bound before any
		// native method below can be invoked; if the library cannot be found, class initialization
		// fails.
		System.loadLibrary("SmartSwitch");
	}

	public void registerCallback(Handler callback) {
		if (SmartSwitchApplication.LOG) Utils.printLog(2048, "SmartSwitchLib", "register callback: " + callback);
		// Replaces any earlier handler, so only one primary handler is active at a time.
		mCallback = callback;
	}

	public boolean isCallbackRegistered() {
		if (mCallback == null) return false;
		else return true;
	}

	public void removeCallback() {
		if (SmartSwitchApplication.LOG) Utils.printLog(2048, "SmartSwitchLib", "remove callback");
		mCallback = null;
	}

	public void registerServiceCallback(Handler callback) {
		mServiceCallback = callback;
	}

	public void removeServiceCallback() {
		mServiceCallback = null;
	}

	public void registerMainActivityCallback(Handler callback) {
		mMainActivityCallback = callback;
	}

	public void registerSAPforGearCallback(Handler callback) {
		mServiceCallbackForGear = callback;
	}

	public Handler getSAPforGearCallback() {
		return mServiceCallbackForGear;
	}

	public int getCallbackStatus() {
		try {
			return mCallbackStatus;
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return -1;
	}

	/**
	 * Posts one CallbackMessage instance to the primary, service and gear handlers, so a change
	 * made to it by one receiver is visible to the others; the main activity handler gets its own
	 * instance, and only for certain codes.
	 */
	public void callback(int command, String deviceID, int type) {
		if (SmartSwitchApplication.LOG) Utils.printLog(4096, "SmartSwtich", "java-callback: " + command + ", Handler: " + mCallback);
		
		// The status is carried in the type slot and there is no payload object.
		CallbackMessage callbackMsg = new CallbackMessage(command, deviceID, null, type, null);
		
		if(mCallback != null)	{
			mCallback.obtainMessage(command, callbackMsg).sendToTarget();
		}	else	{
			if (SmartSwitchApplication.LOG) Utils.printLog(4096, "SmartSwtich", "java-callback: handler is null........");
		}

		mainActivityCallback(command, deviceID, type);

		if (mServiceCallback != null) {
			mServiceCallback.obtainMessage(command, callbackMsg).sendToTarget();
		}

		if(mServiceCallbackForGear != null) {
			mServiceCallbackForGear.obtainMessage(command, callbackMsg).sendToTarget();
		}
	}
	
	/**
	 * Forwards only the data-type-changed error, the generic error status and the profile-change
	 * code; every other command is dropped here.
	 */
	public void mainActivityCallback(int command, String deviceID, int type)	{
		if(mMainActivityCallback != null) {
			if (command == ICE_ERROR_DATA_TYPE_CHANGED ||
					command == ICE_CALLBACK_STATUS_ERROR ||
					command == MainActivity.CHANGE_PROFILE)	{
				CallbackMessage callbackMsg = new CallbackMessage(command, deviceID, null, type, null);
				mMainActivityCallback.obtainMessage(command, callbackMsg).sendToTarget();
			}
		}
	}

	/**
	 * Implemented in the native library loaded above.
	 */
	public native void startUserSession(int verifyMode, byte[] deviceInfo);
	public native void stopUserSession();
	public native void destroyUserSession();
	public native void createUserSession(boolean enableMDNSScan, boolean requestEmailList);
	public native void setUserInfo(String username, String password, int serviceType);
	public native void activateMDNS(boolean onOff);
	public native void setIsVerify(int isVerify);
	public native void setIsWifi(int isWifi);
	public native void setProfileId(int profileId);
	public native void getScheduleList(String deviceID);
	public native void closeServerSocket();

	public native String getServerUrl(int macAddressAvailable);

	public native String hashString(String macAddress);
	public native String encodeString(String idString);
	public native String decodeString(String idString);
	public native String getDeviceLogin();
	public native int getTotalConnectedDeviceCount();
	public native int enableJNILog(int onOff);
	public native int isOfflineMode();
	public native void setOfflineMode(int onOff);
	public native void removeDevice(String deviceID);
	public native void setFromSuccessDeviceSetup(int onOff);
	public native void sendSetDeviceSetupMode(String deviceID);
	
	public native int getConnectionType(String deviceID);

	public native void sendSwitchCommand(String deviceID, int command);
	public native void sendCurrentLimit(String deviceID, int currentLimit);
	public native void sendDeviceButtonBrightnessLevel(String deviceID, int brightnessLevel);
	public native void sendLogLevel(String deviceID, int logLevel);
	public native void sendCriticalEventClear(String deviceID, int currentLimit);

	public native void getPowerUsageDataCount(String deviceID);
	public native void getPowerUsageData(String deviceID, int index);

	public native void stopDeviceConnection(String deviceID);

	public native void updateDeviceFirmware(String deviceID);

	/**
	 * Private overload that takes the packed int array built by the public sendSchedule below.
	 */
	private native void sendSchedule(String deviceID, int[] schedule, int count);

	//sensor implementation part
	public native void sendSensorData(String deviceID, byte[] sensor, int count);

	/**
	 * switchState is posted unchanged inside PowerSwitchData and goes only to the primary handler;
	 * the log prints it in binary because it is read as a bit field.
	 */
	public void powerSwitchCallback(String deviceID, int command, int switchState) {
		if (SmartSwitchApplication.LOG) Utils.printLog(2048, "SmartSwitch", "switchState: " + Integer.toBinaryString(switchState));
		PowerSwitchData powerSwitchData = new PowerSwitchData(deviceID, switchState);

		if(mCallback != null)	{
			mCallback.obtainMessage(command, powerSwitchData).sendToTarget();
		}	else
			if (SmartSwitchApplication.LOG) Utils.printLog(2048, "SmartSwitch", "java-callback: handler is null.......");
	}
	

	
	/**
	 * The short fields are masked with 0xffff so they read as unsigned; for example a short of -1
	 * becomes 65535. The three wattage ints are masked into longs, so -1 becomes 4294967295.
	 */
	public void deviceQueryCallback(String deviceID, int command, int identifier, int buildedDate, int firmwareVersion, short cpuFrequency, int connectionType, int connectedRouterFrequency, int ssid, short rssi, short cpuUsage, short communicationChannel, short billingPeriodStartDate, short currentCarbonIntensityLevel, float powerPrice, int electricGridOffset, int currentWattageUsage, int totalWattageUsage, int totalKiloWattageUsage, int lightOnStateTime, int lightOffstateTime, String firmwareVersionString, String castNickname) {
		DeviceReport report = new DeviceReport(
				deviceID, 
				1, 
				buildedDate,
				firmwareVersion,
				cpuFrequency & 0xffff,
				connectionType,
				connectedRouterFrequency,
				ssid, 
				rssi, 
				cpuUsage & 0xffff, 
				communicationChannel & 0xffff,
				billingPeriodStartDate & 0xffff, 
				currentCarbonIntensityLevel & 0xffff, 
				powerPrice, 
				electricGridOffset, 
				currentWattageUsage & 0xffffffffL,
				totalWattageUsage & 0xffffffffL, 
				totalKiloWattageUsage & 0xffffffffL,
				lightOnStateTime, 
				lightOffstateTime, 
				castNickname);
		
		DeviceVersion version = new DeviceVersion(deviceID, firmwareVersionString);
		report.setDeviceVersion(version);
		
		// The primary and gear handlers receive this wrapper, while the service handler receives
		// the bare DeviceReport.
		CallbackMessage msg = new CallbackMessage(command, deviceID, castNickname, -1, report);
		if(mServiceCallback != null)	{
			mServiceCallback.obtainMessage(command, report).sendToTarget();
		}		
			 
		if(mCallback != null)	{
			mCallback.obtainMessage(command, msg).sendToTarget();
		}	else
			if (SmartSwitchApplication.LOG) Utils.printLog(2048, "SmartSwitch", "java-callback: handler is null.......");
				
		if(mServiceCallbackForGear != null) {
			mServiceCallbackForGear.obtainMessage(command, msg).sendToTarget();
		}
	}
	
	/**
	 * Both arrays are parsed by length, not by the counts; sensorCount and actionCount only decide
	 * whether parsing starts at all.
	 */
	public void sensorCallback(String deviceID, int command, int sensorCount, byte[] readData, int actionCount, byte[] actionData, int runningTime, String firmwareVersion, String castNickname) {
		ArrayList<SensorData> sensorList = new ArrayList<SensorData>();
		ArrayList<SensorActionData> sensorActionList = new ArrayList<SensorActionData>();
		
		if (sensorCount > 0 && readData != null) {
			int i = 0;
			
			// each sensor record is 6 bytes: 2 (type) + 4 (value)
			while (readData.length - i >= 6) {
				// Java evaluates operands left to right, so the first i++ reads the high byte; for
				// example bytes 00 01 00 00 01 00 give type 1 and value 256. A tail shorter than 6
				// bytes is ignored.
				short s = (short)(((readData[i++] & 0xff) << 8) | (readData[i++] & 0xff));
				int val = ((readData[i++] & 0xff) << 24) | ((readData[i++] & 0xff) << 16) | ((readData[i++] & 0xff) << 8) | (readData[i++] & 0xff);
				sensorList.add(new SensorData(s, val));
				
				if (SmartSwitchApplication.LOG) {
					Utils.printLog(2048, "SmartSwitch", " ");
					Utils.printLog(2048, "SmartSwitch", "==============================================");
					Utils.printLog(2048, "SmartSwitch", "hashedMac: " + deviceID);
					Utils.printLog(2048, "SmartSwitch", "count: " + sensorCount);
					Utils.printLog(2048, "SmartSwitch", "sensorType: " + s);
					Utils.printLog(2048, "SmartSwitch", "value: " + val);
					Utils.printLog(2048, "SmartSwitch", "running time: " + (runningTime & 0xffffffffL));
					Utils.printLog(2048, "SmartSwitch", "firmware: " + firmwareVersion);
					Utils.printLog(2048, "SmartSwitch", "==============================================");
					Utils.printLog(2048, "SmartSwitch", " ");
				}
			}
		}
		
		if (actionCount > 0 && actionData != null) {
			// ByteBuffer defaults to big-endian, the same byte order as the hand-decoded sensor
			// records above.
			ByteBuffer byteBuffer = ByteBuffer.wrap(actionData);
			byte[] targetHashedMac = new byte[40];
			
			// Reads stop once fewer than 56 bytes remain, so a trailing partial record is dropped.
			// The outgoing layout in sendSensorAction orders the fields differently.
			while (byteBuffer.position() < byteBuffer.limit()) {
				// each action record is 56 bytes: 4 + 40 (hashed mac) + 2 + 4 + 2 + 4
				if (byteBuffer.limit() - byteBuffer.position() < 56)
					break;
				
				int priorAction = byteBuffer.getInt();
				// The 40-byte buffer is reused for each record; new String decodes it with the
				// platform default charset and keeps any zero bytes as characters.
				byteBuffer.get(targetHashedMac);
				int priorWaitTime = byteBuffer.getShort() & 0xffff;
				int afterAction = byteBuffer.getInt();
				int afterWaitTime = byteBuffer.getShort() & 0xffff;
				int sensorValue = byteBuffer.getInt();
				
				// Only the low 16 bits of priorAction are kept, while afterAction and sensorValue
				// are passed whole.
				sensorActionList.add(new SensorActionData(deviceID, new String(targetHashedMac), (priorAction & 0xffff), priorWaitTime, afterAction, afterWaitTime, sensorValue));
			}
		}
		
		DeviceVersion version = new DeviceVersion(deviceID, firmwareVersion);
		SensorReport report = new SensorReport(deviceID, castNickname, sensorList, sensorActionList, runningTime);
		report.setDeviceVersion(version);
		
		CallbackMessage msg = new CallbackMessage(command, deviceID, castNickname, -1, report);
		// As in deviceQueryCallback, the service and gear handlers get the bare SensorReport and
		// the primary handler gets the CallbackMessage.
		if(mServiceCallback != null)	{
			mServiceCallback.obtainMessage(command, report).sendToTarget();
		}
				 
		if(mCallback != null)	{
			mCallback.obtainMessage(command, msg).sendToTarget();
		}	else
			if (SmartSwitchApplication.LOG) Utils.printLog(2048, "SmartSwitch", "java-callback: handler is null.......");
				
		if(mServiceCallbackForGear != null) {
			mServiceCallbackForGear.obtainMessage(command, report).sendToTarget();
		}
	}

	/**
	 * The count travels in the type slot of the message, and only the main activity handler
	 * receives it.
	 */
	public void powerUsageHistoryCountCallback(String deviceID, int command, int count) {
		if (SmartSwitchApplication.LOG) Utils.printLog(2048, "SmartSwitch", "powerUsageHistoryCountCallback --> type: " + command + ", hashedMac: " + deviceID + ", count: " + count);

		CallbackMessage callbackMsg = new CallbackMessage(command, deviceID, null, count, null);

		if(mMainActivityCallback != null)
			mMainActivityCallback.obtainMessage(command, callbackMsg).sendToTarget();
		else
			if (SmartSwitchApplication.LOG) Utils.printLog(2048, "SmartSwitch", "java-callback: handler is null.......");
	}
	
	/**
	 * Nothing is posted when bytes is null, numberofRead is not positive, or no main activity
	 * handler is set.
	 */
	public void powerUsageHistoryCallback(String deviceID, int command, int numberofRead, byte[] bytes) {
		if (bytes != null) {
			if (mMainActivityCallback != null && numberofRead > 0) {
				byte halfHour[] = new byte[(bytes.length)];
				// The bytes are copied into a new array, so the posted message holds its own array
				// rather than the one passed in.
				System.arraycopy(bytes, 0, halfHour, 0, bytes.length);

				CallbackMessage callbackMsg = new CallbackMessage(command, deviceID, null, numberofRead, halfHour);
				// what is always the history status; the native command value stays inside the
				// message.
				mMainActivityCallback.obtainMessage(ICE_CALLBACK_STATUS_POWER_USAGE_HISTORY, callbackMsg).sendToTarget();
			}
		}
	}

	/**
	 * Records are 8 bytes each and parsing is driven by the array length. schduleNumber only gates
	 * parsing to the range 1 to 800. An empty list is still posted when parsing is skipped.
	 */
	public void scheduleListCallback(String deviceID, int command, int schduleNumber, byte[] scheduleList) {
		int uniqueNumber = 0, day = 0, hour = 0, minute = 0, second = 0, isRepeat = 0, switchNum = 0;
		ArrayList<ScheduleTimeData> time = new ArrayList<ScheduleTimeData>();
		ScheduleTimeData timeData = null;

		if (schduleNumber > 0 && schduleNumber <= 800 && scheduleList != null) {
			try {
				int i = 0;

				// A trailing partial record makes an index read throw; the catch keeps the entries
				// already added and the list is still posted.
				while (i < scheduleList.length) {
					uniqueNumber = scheduleList[i++] & 0xff;
					isRepeat = scheduleList[i++] & 0xff;
					day = scheduleList[i++] & 0xff;
					hour = scheduleList[i++] & 0xff;
					minute = scheduleList[i++] & 0xff;
					second = scheduleList[i++] & 0xff;
					switchNum = scheduleList[i++] & 0xff;
					int cmd = scheduleList[i++] & 0xff;

					// Converts a single-switch bitmask to an index, so 1 becomes 0, 2 becomes 1
					// and 4 becomes 2; any other value, such as a combined mask of 5, is kept
					// unchanged.
					if (switchNum == 1) switchNum = 0;
					else if (switchNum == 2) switchNum = 1;
					else if (switchNum == 4) switchNum = 2;
					else switchNum = switchNum;

					// Time becomes seconds since midnight, so 7:30:15 gives 27015. A raw repeat
					// byte of 0x02 maps to 1 and anything else to 0, and the raw byte is kept
					// separately through setFlag.
					timeData = new ScheduleTimeData(
							day,
							(hour * 3600) + (minute * 60) + (second),
							cmd, 
							isRepeat == 0x02 ? 0x01 : 0x00,
							switchNum);

					// The high bit marks a start time. The mask evaluates to 255 & ~128, which is
					// 0x7F, so 0x85 gives start true and number 5.
					if ((uniqueNumber >> 7) == 1) {
						uniqueNumber = uniqueNumber & ((1 << 8) - 1 & ~(1 << 7));
						timeData.setStartTime(true);
					} else
						timeData.setStartTime(false);

					timeData.setUniqueNumber(uniqueNumber);
					timeData.setFlag(isRepeat);

					time.add(timeData);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		CallbackMessage callbackMsg = new CallbackMessage(command, deviceID, null, -1, time);
		// what is always the schedule-list status, and the same message object goes to both
		// handlers.
		if (mCallback != null) {
			mCallback.obtainMessage(ICE_CALLBACK_STATUS_SCHEDULE_LIST, callbackMsg).sendToTarget();
		}

		if (mServiceCallbackForGear != null) {
			mServiceCallbackForGear.obtainMessage(ICE_CALLBACK_STATUS_SCHEDULE_LIST, callbackMsg).sendToTarget();
		}
	}

	/**
	 * Sorts the caller's list in place and changes the caller's ScheduleTimeData objects. Each
	 * entry is compared only with the last merged entry, so entries merge only when the sort
	 * leaves equal day and time next to each other.
	 */
	public void sendSchedule(String deviceID, ArrayList<ScheduleTimeData> time, int scheduleType) {
		int uniqueNumber = 0, hour = 0, minute = 0, second = 0;
		
		Collections.sort(time, new ScheduleTimeDataComparator());
		
		ArrayList<ScheduleTimeData> arrangeTimeData = new ArrayList<ScheduleTimeData>();
		
		for (int i = 0; i < time.size(); i++) {
			if (arrangeTimeData.isEmpty()) {
				ScheduleTimeData tempTimeData = time.get(i);

				// Turns the switch index into a bit position; for example command 1 on switch 2
				// becomes command 4 with switchIndex mask 4.
				tempTimeData.setCommand(tempTimeData.getCommand() << tempTimeData.getSwitchIndex());
				tempTimeData.setRepeat(tempTimeData.isRepeat() << tempTimeData.getSwitchIndex());
				tempTimeData.setSwitchIndex(1 << tempTimeData.getSwitchIndex());

				arrangeTimeData.add(tempTimeData);
			} else {
				ScheduleTimeData cur = arrangeTimeData.get(arrangeTimeData.size() - 1);
				ScheduleTimeData now = time.get(i);
				
				// Merging ORs the bits into the earlier entry, which keeps its own uniqueNumber,
				// flag and start-time mark. For example switch 0 with command 1 and switch 2 with
				// command 0 give mask 5 and command 1.
				if (cur.getDay() == now.getDay() && cur.getTime() == now.getTime()) {
					cur.setCommand(cur.getCommand() | (now.getCommand() << now.getSwitchIndex()));
					cur.setRepeat(cur.isRepeat() | (now.isRepeat() << now.getSwitchIndex()));
					cur.setSwitchIndex(cur.getSwitchIndex() | (1 << now.getSwitchIndex()));

					if (SmartSwitchApplication.LOG) Utils.printLog(2048, "SmartSwitch", "index val: " + cur.getSwitchIndex()
							+ ", comand: " + cur.getCommand()
							+ ", repeat: " + cur.isRepeat());
				} else {
					now.setCommand(now.getCommand() << now.getSwitchIndex());
					now.setRepeat(now.isRepeat() << now.getSwitchIndex());;
					now.setSwitchIndex((1 << now.getSwitchIndex()));
					
					if (SmartSwitchApplication.LOG) Utils.printLog(2048, "SmartSwitch", "index val: " + now.getSwitchIndex()
							+ ", comand: " + now.getCommand()
							+ ", repeat: " + now.isRepeat());
					
					arrangeTimeData.add(now);
				}
			}
		}
		
		int scheduleLength = arrangeTimeData.size();
		
		// Layout is a 2-int header, [count, scheduleType], followed by 8 ints per merged entry in the
		// same field order scheduleListCallback parses.
		int[] schedulLst = new int[2 + (scheduleLength * 8)];;
		int index = 2;

		for (int i = 0; i < scheduleLength; i++) {
			ScheduleTimeData curData = arrangeTimeData.get(i);

			// Splits seconds since midnight back into parts; 27015 gives second 15 and minute 450,
			// then hour 7 and minute 30.
			second = (int)(curData.getTime() % 60);
			minute = (int)(curData.getTime() / 60);
			hour = minute / 60;
			minute = minute % 60;
			
			uniqueNumber = curData.getUniqueNumber();

			// Sets the high bit again, the reverse of the 0x7F masking in scheduleListCallback.
			if (curData.isStartTime()) uniqueNumber = uniqueNumber | (1 << 7);
			if (SmartSwitchApplication.LOG) Utils.printLog(2048, "SmartSwitch", "uniqueNumber: " + uniqueNumber
					+ ", day: " + curData.getDay()
					+ ", hour: " + hour
					+ ", min: " + minute
					+ ", sec: " + second
					+ ", command: " + curData.getCommand()
					+ ", isRepeat: " + curData.isRepeat()
					+ ", switch: " + curData.getSwitchIndex());
			
			schedulLst[index++] = uniqueNumber;
			schedulLst[index++] = curData.getFlag();
			schedulLst[index++] = curData.getDay();
			schedulLst[index++] = hour;
			schedulLst[index++] = minute;
			schedulLst[index++] = second;
			schedulLst[index++] = curData.getSwitchIndex();
			schedulLst[index++] = curData.getCommand();
		}

		// The char casts keep only the low 16 bits of the count and of scheduleType.
		schedulLst[0] = (char)(scheduleLength);
		schedulLst[1] = (char)(scheduleType);

		if (SmartSwitchApplication.LOG) Utils.printLog(2048, "SmartSwitch", "Schedule type: " + scheduleType);

		// The count passed is the merged count, which can be smaller than time.size().
		sendSchedule(deviceID, schedulLst, scheduleLength);
	}

	/**
	 * Writes 56 bytes per action in big-endian order. The layout assumes getBytes returns exactly
	 * 40 bytes for the mac, because the offset i moves by the actual encoded length.
	 */
	public void sendSensorAction(String deviceID, ArrayList<SensorActionData> sensorActionList) {
		byte[] sensorActionBuff = null;
		byte[] sensorValueByteArr, targetMacByteArr, priorWaitTimeByteArr, priorActionByteArr,
		afterWaitTimeByteArr, afterActionByteArr;
		int priorWaitTime, priorAction, afterWaitTime, afterAction, sensorValue;
		String targetHashedMac;
		SensorActionData sensorActionData;
		
		// For an empty list the buffer stays null and the native call gets null with a count of 0.
		if (sensorActionList.size() > 0) {
			sensorActionBuff = new byte[56 * sensorActionList.size()];
			int i = 0;
			
			for (int j = 0; j < sensorActionList.size(); j++) {
				sensorActionData = sensorActionList.get(j);
				
				sensorValue = sensorActionData.getSensorValue();
				sensorValueByteArr = ByteBuffer.allocate(4).putInt(sensorValue).array();
				System.arraycopy(sensorValueByteArr, 0, sensorActionBuff, i, sensorValueByteArr.length);
				i += sensorValueByteArr.length;
				
				targetHashedMac = sensorActionData.getTargetHashedMac();
				targetMacByteArr = targetHashedMac.getBytes();
				System.arraycopy(targetMacByteArr, 0, sensorActionBuff, i, targetMacByteArr.length);
				i += targetMacByteArr.length;
				
				priorWaitTime = sensorActionData.getPriorWaitTime();
				priorWaitTimeByteArr = ByteBuffer.allocate(2).putShort((short)priorWaitTime).array();
				System.arraycopy(priorWaitTimeByteArr, 0, sensorActionBuff, i, priorWaitTimeByteArr.length);
				i += priorWaitTimeByteArr.length;
				
				priorAction = sensorActionData.getPriorAction();
				priorActionByteArr = ByteBuffer.allocate(4).putInt(priorAction).array();
				System.arraycopy(priorActionByteArr, 0, sensorActionBuff, i, priorActionByteArr.length);
				i += priorActionByteArr.length;
				
				afterWaitTime = sensorActionData.getAfterWaitTime();
				afterWaitTimeByteArr = ByteBuffer.allocate(2).putShort((short)afterWaitTime).array();
				System.arraycopy(afterWaitTimeByteArr, 0, sensorActionBuff, i, afterWaitTimeByteArr.length);
				i += afterWaitTimeByteArr.length;
				
				afterAction = sensorActionData.getAfterAction();
				afterActionByteArr = ByteBuffer.allocate(4).putInt(afterAction).array();
				System.arraycopy(afterActionByteArr, 0, sensorActionBuff, i, afterActionByteArr.length);
				i += afterActionByteArr.length;
			}
		}
		
		sendSensorData(deviceID, sensorActionBuff, sensorActionList.size());
	}
	
	
	/**
	 * IDs and names are both read as fixed 40-byte slots into one reused buffer, and the counts
	 * only gate parsing. Either list is left out when its count is not positive or its buffer is
	 * null, so index 0 of the posted list can hold the names.
	 */
	public void masterDeviceListReceived(int command, byte[] idBuff, int idCount, byte[] nameBuff, int nameCount) {
		final int masterDeviceIdLen = 40;
		byte[] masterDeviceIdBuff = new byte[masterDeviceIdLen];
		
		ArrayList<Object> masterDeviceReceivedList = new ArrayList<Object>();
		
		if (idCount > 0 && idBuff != null) {
			ArrayList<String> masterDeviceIdArrayList = new ArrayList<String>();
			ByteBuffer byteBuffer = ByteBuffer.wrap(idBuff);
			
			while (byteBuffer.remaining() >= masterDeviceIdLen) {
				byteBuffer.get(masterDeviceIdBuff);
				masterDeviceIdArrayList.add(new String(masterDeviceIdBuff));
			}
			
			masterDeviceReceivedList.add(masterDeviceIdArrayList);
		}
		
		if (nameCount > 0 && nameBuff != null) {
			ArrayList<String> masterDeviceNameArrayList = new ArrayList<String>();
			ByteBuffer byteBuffer = ByteBuffer.wrap(nameBuff);
			
			while (byteBuffer.remaining() >= masterDeviceIdLen) {
				byteBuffer.get(masterDeviceIdBuff);
				masterDeviceNameArrayList.add(new String(masterDeviceIdBuff));
			}
			
			masterDeviceReceivedList.add(masterDeviceNameArrayList);
		}
		
		// There is no device ID. One message object goes to the primary, service and gear
		// handlers, and the main activity handler is not notified.
		CallbackMessage callbackMsg = new CallbackMessage(command, null, null, -1, masterDeviceReceivedList);
		
		if(mCallback != null)	{
			mCallback.obtainMessage(command, callbackMsg).sendToTarget();
		}	else
			if (SmartSwitchApplication.LOG) Utils.printLog(4096, "SmartSwtich", "java-callback: handler is null........");
		if(mServiceCallback != null)	{
			mServiceCallback.obtainMessage(command, callbackMsg).sendToTarget();
		}
		if(mServiceCallbackForGear != null)	{
			mServiceCallbackForGear.obtainMessage(command, callbackMsg).sendToTarget();
		}
	}
}
