/*
 * Holds the app-side state of one smart switch or sensor: its identity, switch states, reports,
 * schedules, firmware and configuration flags, and the power-usage history download. The
 * constructors and setDeviceType map the type string to a switch count, and that count sizes the
 * per-switch state array. The power-usage download is a sequence of steps. A count request is
 * repeated on a Handler until a total is stored, then prepareToDownloadPowerUsageData picks a
 * start index. Each received block goes through storeNewRawUsageData, which asks for the next
 * index, and startUpdateRawPowerUsageDataToDB then decodes all collected blocks on a worker thread
 * and writes them to the database.
 */
package com.zalvavel.smartswitch.data;

import android.os.Handler;

import com.zalvavel.smartswitch.application.SmartSwitchApplication;
import com.zalvavel.smartswitch.comparator.ScheduleTimeDataComparator;
import com.zalvavel.smartswitch.main.MainActivity;
import com.zalvavel.smartswitch.services.SmartSwitchServiceUtils;
import com.zalvavel.smartswitch.utils.DbMgr;
import com.zalvavel.smartswitch.utils.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class DeviceData {
	/**
	 * These type strings are compared against mDeviceType; only the three switch types map to a
	 * switch count, so any other type, including the sensor type, leaves the count at zero.
	 */
	public static final String SINGLE_POWER_SWITCH_STR_TYPE = "Pid00";
	public static final String MULTI_2_FLOOR_POWER_SWITCH_WITH_USB_STR_TYPE = "Pid03";
	public static final String MULTI_3_FLOOR_POWER_SWITCH_STR_TYPE = "Pid01";
	public static final String MOTION_SENSOR_TYPE = "Pid02";
	
	public static final int SINGLE_POWER_SWITCH_TYPE_COUNT = 1;
	public static final int MULTI_2_POWER_SWITCH_TYPE_COUNT = 2;
	public static final int MULTI_3_POWER_SWITCH_TYPE_COUNT = 3;
	
	/**
	 * The combined value 3 is numerically ALEXA_ENABLED | GOOGLE_ASSISTANCE_ENABLED (1 | 2).
	 */
	public static final int REMOTE_CONTROL_DISABLED = 0;
	public static final int ALEXA_ENABLED = 1;
	public static final int GOOGLE_ASSISTANCE_ENABLED = 2;
	public static final int ALEXA_GOOGLE_ASSISTANCE_ENABLED = 3;
		
	
	public static final int SWITCH_STATE_OFF = 0;
	public static final int SWITCH_STATE_ON = 1;

	/**
	 * shouldStopRetryAddressResolve compares the failure count with this limit using ">", so it
	 * answers true from the 31st failure on.
	 */
	private static final int MAX_ADDRESS_RESOLVE_COUNT = 30;

	private int mId;
	private String mSerial;
	private String mDeviceName;
	private String mHashedMac;
	private int mUserId;
	private int mProfileId;
	private int mPosition;
	private String mDeviceType;
	private boolean mIsMaster = false;

	private String mTimeZoneId;
	private String mServerDeviceStatusReceived;

	private int mSwitchCount;
	private int mPowerSwitchState;
	/**
	 * Its length is always mSwitchCount as it stood when the array was last created, so valid
	 * indexes run from 0 to mSwitchCount - 1.
	 */
	private int[] mCurSwitchState;

	private boolean mInitialPowerReceived = false;
	private boolean mIsDisconnected = false;
	private boolean mIsDeviceisSynchronizedFromJavaServer = false;
	
	/**
	 * Each new report is compared with the configured current limit and LED brightness in
	 * setDeviceReport, and the getters fall back to the report's values while the configured ones
	 * are 0.
	 */
	private DeviceReport mDeviceReport;
	private SensorReport mSensorReport;

	private int mAddress;
	private int mAddressResolveFailedCount;
	private int mRemoteControlValue;
	
	private int mLogLevel;
	private boolean mShouldSendEnableLogMessage = false;
	private boolean mIsPushNotificationEnabled = false;
	
	private boolean mShouldRequestSchedule = false;
	private boolean mShouldShowSchedule = true;
	private boolean mShouldShowProcessView = false;
	private ArrayList<ScheduleData> mScheduleToFilterList;
	private ArrayList<ScheduleTimeData> mScheduleTimeList;
	
	private String mDeviceFirmwareVersionString;
	private boolean mIsDeviceFirmwareUpdating = false;
	private boolean mIsDeviceFirmwareUpdatingMsgSent = false;
	private long mFirmwareUpdateRequestedTime = 0;
	
	private long mDeviceReportReceivedFromJNITime;
	private long mServerDeviceDataUpdatedTime;
	private long mServerDeviceLastManipulatedTime;
	
	private int mConfiguredCurrentLimit;
	private int mConfiguredLEDBrightness;
	/**
	 * These count how many reports disagreed with the configured value. They are only reset when
	 * the reported value is adopted, so matching reports in between do not clear them.
	 */
	private int mCheckCurrentLimitCounter;
	private int mCheckLEDBrightnessCounter;
	
	private String mMasterHashedMac;
	
	private MainActivity mMainActivityContext;
	
	/**
	 * The count and data runnables each request once per run and give up on the run where the
	 * counter has reached this value, so nine requests are sent before the finished message goes
	 * out.
	 */
	private final int MAX_POWER_USAGE_DATA_DOWNLOAD_RETRY_COUNT = 8;
	private final int MAX_POWER_USAGE_DATA_PER_INDEX = 96;
	
	/**
	 * mPowerUsageDownloadStarted guards against starting twice. mStopPowerUsageDataDownload makes
	 * the runnables and the database worker end early. The index fields track progress through
	 * mTotalPowerUsageDataToDownloadCount entries.
	 */
	private boolean mPowerUsageDownloadStarted = false;
	private boolean mStopPowerUsageDataDownload = false;
	private int mTotalPowerUsageDataToDownloadCount;
	private int mCurrentlyPowerUsageDataDownloadedIndex;
	private int mPowerUsageDataNeedToDownloadCount;
	private int mPowerUsageDownloadRetryCounter;
	
	/**
	 * Created lazily by the start methods, and android.os.Handler() binds to the looper of the
	 * creating thread, so the first start call must come from a thread with a Looper.
	 */
	private Handler mDataDownloadHandler;
	private Runnable mPowerUsageDataCountDownloadRunnable;
	private Runnable mPowerUsageDataDownloadRunnable;
	/**
	 * Collected blocks, each keyed by the big-endian int in its first four bytes. This list is
	 * filled by addNewRawUsageData and read by UpdateRawUsageDataRunnable.
	 */
	private ArrayList<RawPowerUsageData> mRawDataList;
	
	private boolean mShouldDownloadAllData = false;
	private boolean mShouldDisableDeviceButtonOnStart = false;
	
	/**
	 * A null or unrecognized device type leaves mSwitchCount at 0, which creates an empty state
	 * array, so isOn and setSwitchState will then fail for any index.
	 */
	public DeviceData(int id, String deviceName, String hashedMac, int userId, int profileId,
			int position, String deviceType, String timezoneId, int remoteControl) {
		mId = id;
		mDeviceName = deviceName;
		mHashedMac = hashedMac;
		mUserId = userId;
		mProfileId = profileId;
		mPosition = position;
		mDeviceType = deviceType;
		mTimeZoneId = timezoneId;
		mRemoteControlValue = remoteControl;
		
		if (mDeviceType != null) {
			if (mDeviceType.equals(SINGLE_POWER_SWITCH_STR_TYPE)) {
				mSwitchCount = SINGLE_POWER_SWITCH_TYPE_COUNT;
			} else if (mDeviceType.equals(MULTI_2_FLOOR_POWER_SWITCH_WITH_USB_STR_TYPE)) {
				mSwitchCount = MULTI_2_POWER_SWITCH_TYPE_COUNT;
			} else if (mDeviceType.equals(MULTI_3_FLOOR_POWER_SWITCH_STR_TYPE)) {
				mSwitchCount = MULTI_3_POWER_SWITCH_TYPE_COUNT;
			} 
		}
		mCurSwitchState = new int[mSwitchCount];
	}

	/**
	 * Same as the other constructor but without an id, so mId stays 0 until setId is called.
	 */
	public DeviceData(String deviceName, String hashedMac, int userId,
			int profileId, int position, String deviceType, String timezoneId, int remoteControl) {
		mDeviceName = deviceName;
		mHashedMac = hashedMac;
		mUserId = userId;
		mProfileId = profileId;
		mPosition = position;
		mDeviceType = deviceType;
		mTimeZoneId = timezoneId;
		mRemoteControlValue = remoteControl;
		
		if (mDeviceType != null) {
			if (mDeviceType.equals(SINGLE_POWER_SWITCH_STR_TYPE)) {
				mSwitchCount = SINGLE_POWER_SWITCH_TYPE_COUNT;
			} else if (mDeviceType.equals(MULTI_2_FLOOR_POWER_SWITCH_WITH_USB_STR_TYPE)) {
				mSwitchCount = MULTI_2_POWER_SWITCH_TYPE_COUNT;
			} else if (mDeviceType.equals(MULTI_3_FLOOR_POWER_SWITCH_STR_TYPE)) {
				mSwitchCount = MULTI_3_POWER_SWITCH_TYPE_COUNT;
			}
		}
		mCurSwitchState = new int[mSwitchCount];
	}
	
	public String getSerial() {
		return mSerial;
	}
	
	public void setSerial(String serial) {
		mSerial = serial;
	}
	
	public int getId() {
		return mId;
	}

	public void setId(int id) {
		mId = id;
	}
	
	public String getDeviceName() {
		return mDeviceName;
	}

	public void setDeviceName(String deviceName) {
		mDeviceName = deviceName;
	}

	public String getHashedMac() {
		return mHashedMac;
	}

	public void setHashedMac(String hashedMac) {
		mHashedMac = hashedMac;
	}

	public void setMaster(boolean master) {
		mIsMaster = master;
	}

	public boolean isMaster() {
		return mIsMaster;
	}

	public int getUserId() {
		return mUserId;
	}

	public void setUserId(int userId) {
		mUserId = userId;
	}

	public int getProfileId() {
		return mProfileId;
	}

	public void setProfileId(int profileId) {
		mProfileId = profileId;
	}

	public int getPosition() {
		return mPosition;
	}

	public void setPosition(int position) {
		mPosition = position;
	}

	public String getDeviceType() {
		return mDeviceType;
	}

	/**
	 * Unlike the constructors, this compares the single and 3-switch types ignoring case. An
	 * unrecognized type keeps the previous mSwitchCount, and the state array is always replaced,
	 * so earlier switch states are lost.
	 */
	public void setDeviceType(String deviceType) {
		mDeviceType = deviceType;
		
		if (mDeviceType.equalsIgnoreCase(SINGLE_POWER_SWITCH_STR_TYPE)) {
			mSwitchCount = SINGLE_POWER_SWITCH_TYPE_COUNT;
		} else if (mDeviceType.equals(MULTI_2_FLOOR_POWER_SWITCH_WITH_USB_STR_TYPE)) {
			mSwitchCount = MULTI_2_POWER_SWITCH_TYPE_COUNT;
		} else if (mDeviceType.equalsIgnoreCase(MULTI_3_FLOOR_POWER_SWITCH_STR_TYPE)) {
			mSwitchCount = MULTI_3_POWER_SWITCH_TYPE_COUNT;
		} 
		mCurSwitchState = new int[mSwitchCount];
	}

	public String getTimeZoneID() {
		return mTimeZoneId;
	}
	
	public String getServerDeviceStatusData() {
		return mServerDeviceStatusReceived;
	}
	
	public void setServerDeviceStatusData(String deviceStatus) {
		mServerDeviceStatusReceived = deviceStatus;
	}
	
	/**
	 * Returns milliseconds east of UTC for the device zone at the current time, for example
	 * 3600000 raw plus 3600000 DST savings gives 7200000 during summer time. An unknown zone id
	 * resolves to GMT in java.util.TimeZone and yields 0.
	 */
	public int getTimeZoneOffset() {
		TimeZone timeZone = TimeZone.getTimeZone(mTimeZoneId);
		GregorianCalendar tempCal = new GregorianCalendar(timeZone);
		tempCal.setTimeInMillis(Utils.getTimeInSec()*1000L);
		Date now = tempCal.getTime();
		
		int offsetInMsec = timeZone.getRawOffset();
		if (timeZone.inDaylightTime(now)) {
			if (timeZone.getDSTSavings() != 0) {
				offsetInMsec += timeZone.getDSTSavings();
			}
		}
		return offsetInMsec;
	}
	public int getSwitchCount() {
		return mSwitchCount;
	}

	/**
	 * The undecoded status value as received. The per-switch values set through setSwitchState are
	 * kept separately and are not derived here.
	 */
	public void setRawSwitchState(int state) {
		mPowerSwitchState = state;
	}

	public int getRawSwitchState() {
		return mPowerSwitchState;
	}

	/**
	 * Returns the stored state for one switch, SWITCH_STATE_OFF or SWITCH_STATE_ON when set from
	 * decoded status; an index at or beyond getSwitchCount throws.
	 */
	public int isOn(int index) {
		return mCurSwitchState[index];
	}

	public void setSwitchState(int index, int state) {
		mCurSwitchState[index] = state;
	}

	/**
	 * Returns the internal array itself, so writes through it change this device's state.
	 */
	public int[] getAllSwitchState() {
		return mCurSwitchState;
	}

	public boolean hasInitialPowerReceived() {
		return mInitialPowerReceived;
	}

	public void setInitialPowerReceived(boolean received) {
		mInitialPowerReceived = received;
	}

	/**
	 * The caller's list is kept and sorted in place by ScheduleTimeDataComparator, so the caller
	 * sees the new order too.
	 */
	public synchronized void setScheduleTimeList(ArrayList<ScheduleTimeData> list) {
		mScheduleTimeList = list;
		Collections.sort(mScheduleTimeList, new ScheduleTimeDataComparator());
	}

	public ArrayList<ScheduleTimeData> getScheduleTimeList() {
		return mScheduleTimeList;
	}

	/**
	 * The list is created on first add, so getScheduleToFilterList returns null until then;
	 * clearing empties it but keeps the instance.
	 */
	public void addScheduleToFilter(ScheduleData data) {
		if (mScheduleToFilterList == null)
			mScheduleToFilterList = new ArrayList<ScheduleData>();
		mScheduleToFilterList.add(data);
	}

	public ArrayList<ScheduleData> getScheduleToFilterList() {
		return mScheduleToFilterList;
	}

	public void clearScheduleToFilterList() {
		if (mScheduleToFilterList != null)
			mScheduleToFilterList.clear();
	}

	public void setDisconnected(boolean disconnected) {
		mIsDisconnected  = disconnected;
	}

	public boolean isDisconnected() {
		return mIsDisconnected ;
	}
	
	public void setDeviceSynchronizedFromJavaServer(boolean synchronized1) {
		mIsDeviceisSynchronizedFromJavaServer = synchronized1;
	}
	
	public boolean isDeviceSynchronizedFromJavaServer() {
		return mIsDeviceisSynchronizedFromJavaServer;
	}
	
	/**
	 * A null report is stored but skips the comparison with the configured values.
	 */
	public void setDeviceReport(DeviceReport deviceReport) {
		mDeviceReport = deviceReport;
		
		if (mDeviceReport == null)
			return;
		
		if (mDeviceReport.getDeviceCurrentLimit() != mConfiguredCurrentLimit) {
			mCheckCurrentLimitCounter++;
		}
		if (mDeviceReport.getDeviceButtonBrightnessLevel() != mConfiguredLEDBrightness) {
			mCheckLEDBrightnessCounter++;
		}
		// A value is adopted only after three disagreeing reports. Example: configured limit 10
		// and reports of 12 push the counter to 1, 2, then 3, and on the third report 12 becomes
		// configured and the counter returns to 0.
		if (mCheckCurrentLimitCounter > 2) {
			mConfiguredCurrentLimit = mDeviceReport.getDeviceCurrentLimit();
			mCheckCurrentLimitCounter = 0;
		}
		if (mCheckLEDBrightnessCounter > 2) {
			mConfiguredLEDBrightness = mDeviceReport.getDeviceButtonBrightnessLevel();
			mCheckLEDBrightnessCounter = 0;
		}
	}
	
	public DeviceReport getDeviceReport() {
		return mDeviceReport;
	}
	
	public void setSensorReport(SensorReport sensorReport) {
		mSensorReport = sensorReport;
	}
	
	public SensorReport getSensorReport() {
		return mSensorReport;
	}
	
	public void resetAddressResolveFailedCount() {
		mAddressResolveFailedCount = 0;
	}
	
	public void incrementAddressResolveFailedCount() {
		++mAddressResolveFailedCount;
	}
	
	/**
	 * The count only grows through incrementAddressResolveFailedCount and returns to 0 only
	 * through resetAddressResolveFailedCount.
	 */
	public boolean shouldStopRetryAddressResolve() {
		if (mAddressResolveFailedCount > MAX_ADDRESS_RESOLVE_COUNT)
			return true;
		
		return false;
	}
	
	public void setAddress(int address) {
		mAddress = address;
	}
	
	public int getAddress() {
		return mAddress;
	}
	
	public void setDeviceFirmwareVersionString(String firmwareVersion) {
		mDeviceFirmwareVersionString = firmwareVersion;
	}
	
	public String getDeviceFirmwareVersionString() {
		return mDeviceFirmwareVersionString;
	}
	
	public void setMasterHashedMac(String masterMac) {
		mMasterHashedMac = masterMac;
	}
	
	public String getMasterHashedMac() {
		return mMasterHashedMac;
	}
	
	public void setConfiguredCurrentLimit(int limit) {
		mConfiguredCurrentLimit = limit;
	}
	
	/**
	 * A configured value of 0 is treated as unset and is filled once from the latest report, if
	 * any, and that copy is kept.
	 */
	public int getConfiguredCurrentLimit() {
		if (mConfiguredCurrentLimit == 0 && mDeviceReport != null)
			mConfiguredCurrentLimit = mDeviceReport.getDeviceCurrentLimit();
		return mConfiguredCurrentLimit;
	}
	
	public void setConfiguredLEDBrightness(int brightness) {
		mConfiguredLEDBrightness = brightness;
	}
	
	/**
	 * Same lazy fill as the current limit: 0 means unset and is replaced from the report.
	 */
	public int getConfiguredLEDBrightness() {
		if (mConfiguredLEDBrightness == 0 && mDeviceReport != null)
			mConfiguredLEDBrightness = mDeviceReport.getDeviceButtonBrightnessLevel();
		return mConfiguredLEDBrightness;
	}
	
	public void setRemoteControlValue(int remoteControl) {
		mRemoteControlValue = remoteControl;
	}
	
	public int getRemoteControlValue() {
		return mRemoteControlValue;
	}
	
	public void setLogLevel(int level) {
		mLogLevel = level;
	}
	
	public int getLogLevel() {
		return mLogLevel;
	}
	
	public void setRequestSchedule(boolean isrequested) {
		mShouldRequestSchedule = isrequested;
	}
	
	public boolean shouldRequestSchedule() {
		return mShouldRequestSchedule;
	}
	
	public void setShowSchedule(boolean toShow) {
		mShouldShowSchedule = toShow;
	}
	
	public boolean shouldShowSchedule() {
		return mShouldShowSchedule;
	}
	
	public void setSendEnableLogMessage(boolean enabled) {
		mShouldSendEnableLogMessage = enabled;
	}
	
	public boolean shouldSendEnableLogMessage() {
		return mShouldSendEnableLogMessage;
	}
	
	public boolean isPushNotificationEnabled() {
		return mIsPushNotificationEnabled;
	}

	public void setPushNotification(boolean enabled) {
		this.mIsPushNotificationEnabled = enabled;
	}
	
	public void setDeviceReportReceivedFromJNITime(long timeMs) {
		mDeviceReportReceivedFromJNITime = timeMs;
	}
	
	public long getDeviceReportReceivedFromJNITime() {
		return mDeviceReportReceivedFromJNITime;
	}
	
	public void setServerDeviceDataUpdatedTime(long updateTime) {
		mServerDeviceDataUpdatedTime = updateTime;
	}
	
	public long getServerDeviceDataUpdatedTime() {
		return mServerDeviceDataUpdatedTime;
	}
	
	public void setServerDeviceLastManipulatedTime(long time) {
		mServerDeviceLastManipulatedTime = time;
	}
	
	public long getServerDeviceLastManipulatedTime() {
		return mServerDeviceLastManipulatedTime;
	}
	
	public void setToShowProcessView(boolean show) {
		mShouldShowProcessView = show;
	}
	
	public boolean shouldShowProcessView() {
		return mShouldShowProcessView;
	}
	
	public void setMainActivityContext(MainActivity context) {
		mMainActivityContext = context;
	}
	
	public MainActivity getMainActivityContext() {
		return mMainActivityContext;
	}
	
	public void setFirmwareUpdateStatus(boolean updating) {
		mIsDeviceFirmwareUpdating = updating;
	}
	
	public boolean isFirmwareUpdating() {
		return mIsDeviceFirmwareUpdating;
	}
	
	public void setFirmwareUpdateRequestedTime(long updateTime) {
		mFirmwareUpdateRequestedTime = updateTime;
	}
	
	public void setFirmwareUpdateMsgSent(boolean msgSent) {
		mIsDeviceFirmwareUpdatingMsgSent = msgSent;
	}
	
	public boolean isFirmwareUpdateMsgSent() {
		return mIsDeviceFirmwareUpdatingMsgSent;
	}
	
	public long getFirmwareUpdatedRequestedTime() {
		return mFirmwareUpdateRequestedTime;
	}
	
	public boolean shouldDisableDeviceButtonOnStart() {
		return mShouldDisableDeviceButtonOnStart;
	}
	
	public void setDisableDeviceButtonOnStart(boolean disable) {
		mShouldDisableDeviceButtonOnStart = disable;
	}
	
	/**
	 * Ignored while a download is already running. It resets the stop flag and the retry counter
	 * so a previous stop or give-up does not end the new run at once.
	 */
	public void startPowerUsageDataCountDownload() {
		if (mPowerUsageDownloadStarted)
			return;
		
		mPowerUsageDownloadStarted = true;
		mStopPowerUsageDataDownload = false;
		mPowerUsageDownloadRetryCounter = 0;
		
		if (mPowerUsageDataCountDownloadRunnable == null)
			mPowerUsageDataCountDownloadRunnable = new PowerUsageDataCountDownloadRunnable();
		
		// Any pending count or data runnable from an earlier run is removed so only one polling
		// loop is active.
		if (mDataDownloadHandler == null)
			mDataDownloadHandler = new Handler();
		else
			mDataDownloadHandler.removeCallbacksAndMessages(null);
		
		mDataDownloadHandler.post(mPowerUsageDataCountDownloadRunnable);
	}
	
	public void setTotalPowerUsageDataCountToDownload(int count) {
		mTotalPowerUsageDataToDownloadCount = count;
	}
	
	/**
	 * Does nothing unless the count phase was started. Removing all callbacks here also ends the
	 * count polling loop, so the data loop replaces it.
	 */
	public void startPowerUsageDataDownload() {
		if (!mPowerUsageDownloadStarted)
			return;
		
		mPowerUsageDownloadRetryCounter = 0;
		
		if (mPowerUsageDataDownloadRunnable == null)
			mPowerUsageDataDownloadRunnable = new PowerUsageDataDownloadRunnable();
		
		if (mDataDownloadHandler == null)
			mDataDownloadHandler = new Handler();
		else
			mDataDownloadHandler.removeCallbacksAndMessages(null);
		
		mDataDownloadHandler.post(mPowerUsageDataDownloadRunnable);
	}
	
	/**
	 * Setting the stop flag also makes a runnable that is already executing, and the database
	 * worker, return early.
	 */
	public void stopPowerUsageDataDownload() {
		if (!mPowerUsageDownloadStarted)
			return;
		
		mStopPowerUsageDataDownload = true;
		mPowerUsageDownloadStarted = false;
		mDataDownloadHandler.removeCallbacksAndMessages(null);
	}
	
	public void clearDataDownloadHandler() {
		if (mDataDownloadHandler != null)
			mDataDownloadHandler.removeCallbacksAndMessages(null);
	}
	
	public boolean isDownloadPowerUsageDataRequested() {
		return mPowerUsageDownloadStarted;
	}

	/**
	 * Re-sends the count request every 1.5 s. It is removed when startPowerUsageDataDownload takes
	 * over, or it gives up after the retry limit.
	 */
	private class PowerUsageDataCountDownloadRunnable implements Runnable {

		public PowerUsageDataCountDownloadRunnable() {
			
		}
		
		@Override
		public void run() {
			try {
				if (mStopPowerUsageDataDownload)
					return;
				
				if (SmartSwitchServiceUtils.getInstance() != null)
					SmartSwitchServiceUtils.getInstance().getPowerUsageDataCount(mHashedMac);
				
				// With the limit at 8 the runs see counters 0 through 8. The request is still sent
				// on the ninth run, and then the loop ends, reports finished with no data and
				// clears the started flag.
				if (mPowerUsageDownloadRetryCounter >= MAX_POWER_USAGE_DATA_DOWNLOAD_RETRY_COUNT) {
					mDataDownloadHandler.removeCallbacks(mPowerUsageDataCountDownloadRunnable);
					
					if (mMainActivityContext != null && mMainActivityContext.getHandler() != null) {
						CallbackMessage message = new CallbackMessage(MainActivity.DOWNLOAD_DEVICE_POWER_USAGE_DATA_FINISHED, mHashedMac, null, -1, null);
						mMainActivityContext.getHandler().obtainMessage(MainActivity.DOWNLOAD_DEVICE_POWER_USAGE_DATA_FINISHED, message).sendToTarget();
					}
					
					mPowerUsageDownloadStarted = false;
					mPowerUsageDownloadRetryCounter = 0;
					return;
				}
				
				mPowerUsageDownloadRetryCounter++;
				mDataDownloadHandler.postDelayed(mPowerUsageDataCountDownloadRunnable, 1500);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
	}
	
	/**
	 * Re-sends the request for the current index every second until a block arrives, a stop is
	 * requested or the retry limit is hit. storeNewRawUsageData resets the counter on each new
	 * block.
	 */
	private class PowerUsageDataDownloadRunnable implements Runnable {

		public PowerUsageDataDownloadRunnable() {
			
		}
		
		@Override
		public void run() {
			try {
				if (mStopPowerUsageDataDownload)
					return;
				
				if (SmartSwitchServiceUtils.getInstance() != null)
					SmartSwitchServiceUtils.getInstance().getPowerUsageData(mHashedMac, mCurrentlyPowerUsageDataDownloadedIndex);
				
				if (mPowerUsageDownloadRetryCounter >= MAX_POWER_USAGE_DATA_DOWNLOAD_RETRY_COUNT) {
					mDataDownloadHandler.removeCallbacks(mPowerUsageDataDownloadRunnable);
					
					if (mMainActivityContext != null && mMainActivityContext.getHandler() != null) {
						CallbackMessage message = new CallbackMessage(MainActivity.DOWNLOAD_DEVICE_POWER_USAGE_DATA_FINISHED, mHashedMac, null, -1, null);
						mMainActivityContext.getHandler().obtainMessage(MainActivity.DOWNLOAD_DEVICE_POWER_USAGE_DATA_FINISHED, message).sendToTarget();
					}
					
					mPowerUsageDownloadStarted = false;
					mPowerUsageDownloadRetryCounter = 0;
					return;
				}
				
				mPowerUsageDownloadRetryCounter++;
				mDataDownloadHandler.postDelayed(mPowerUsageDataDownloadRunnable, 1000);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
	}
	
	/**
	 * Keeps the same list instance when one exists, so a database worker holding it sees it
	 * emptied.
	 */
	private void initRawUsageDataList() {
		if (mRawDataList == null)
			mRawDataList = new ArrayList<RawPowerUsageData>();
		else
			mRawDataList.clear();
	}
	
	/**
	 * Returns false and ends the download when the total is 0. Otherwise it sets the start index
	 * and the number of entries still needed and returns true.
	 */
	public boolean prepareToDownloadPowerUsageData(ArrayList<CustomDate> dateHistoryList) {
		boolean shouldContinue = false;
		mCurrentlyPowerUsageDataDownloadedIndex = 0;
		
		if (mTotalPowerUsageDataToDownloadCount == 0) {
			mPowerUsageDownloadStarted = false;
		} else {
			initRawUsageDataList();
			// With no history or when everything must be downloaded, the start index stays 0 and
			// all entries are fetched. Otherwise it resumes from the newest stored date.
			if (dateHistoryList.size() > 0 && !mShouldDownloadAllData) {
				CustomDate downloadIndex = dateHistoryList.get(dateHistoryList.size() - 1);
				GregorianCalendar tempCal = new GregorianCalendar(TimeZone.getTimeZone(getTimeZoneID()));
				tempCal.set(GregorianCalendar.YEAR, downloadIndex.getYear());
				tempCal.set(GregorianCalendar.MONTH, downloadIndex.getMonth() - 1);
				tempCal.set(GregorianCalendar.DATE, downloadIndex.getDay());
				tempCal.set(GregorianCalendar.HOUR_OF_DAY, 0);
				tempCal.set(GregorianCalendar.MINUTE, 0);
				
				// Hours from local midnight of the newest stored day until now. The fetch then
				// treats each index step back from the newest as one hour.
				long timeDiffMillis = Utils.getTimeInSec()*1000L - tempCal.getTimeInMillis();
			
				long toHours = TimeUnit.MILLISECONDS.toHours(timeDiffMillis);
				
				// Example: total 100 and 5 hours since that midnight give index 100 - 5 - 1 = 94,
				// so 6 entries are fetched; 0 hours gives 99; more than 99 hours is clamped to 0.
				if (toHours == 0)
					mCurrentlyPowerUsageDataDownloadedIndex = mTotalPowerUsageDataToDownloadCount - 1;
				else
					mCurrentlyPowerUsageDataDownloadedIndex = mTotalPowerUsageDataToDownloadCount - (int)toHours - 1;
				
				if (mCurrentlyPowerUsageDataDownloadedIndex < 0)
					mCurrentlyPowerUsageDataDownloadedIndex = 0;
			}
			// This "need" count is reused by storeNewRawUsageData to rebuild the index from
			// received totals.
			mPowerUsageDataNeedToDownloadCount = mTotalPowerUsageDataToDownloadCount - mCurrentlyPowerUsageDataDownloadedIndex;
			shouldContinue = true;
		}
		
		return shouldContinue;
	}
	
	/**
	 * Returns true once the download is over, either all entries received or the service instance
	 * missing, and false while the next block has been requested.
	 */
	public boolean storeNewRawUsageData(int count, byte[] dataList) {
		boolean shouldContinue = addNewRawUsageData(count, dataList);
		// For a new block, progress moves forward by its entry count and the retry counter resets,
		// because the device answered.
		if (!shouldContinue) {
			mPowerUsageDownloadRetryCounter = 0;
			mCurrentlyPowerUsageDataDownloadedIndex += count;
		} else {
			int totalRawDataReceivedCount = 0;
			for (int i = 0; i < mRawDataList.size(); i++) {
				totalRawDataReceivedCount += mRawDataList.get(i).count;
			}
			
			// For a repeated block, the index is rebuilt from all entries received so far.
			// Example: total 100, need 20 (start at 80), 15 received gives 100 - 20 + 15 = 95.
			mCurrentlyPowerUsageDataDownloadedIndex = mTotalPowerUsageDataToDownloadCount - 
					mPowerUsageDataNeedToDownloadCount + totalRawDataReceivedCount;
		}
		
		// Requests the next index at once and also schedules the data runnable as a retry one
		// second later.
		if (mCurrentlyPowerUsageDataDownloadedIndex < mTotalPowerUsageDataToDownloadCount) {
			SmartSwitchServiceUtils ssUtils = SmartSwitchServiceUtils.getInstance();
			if (ssUtils != null) {
				ssUtils.getPowerUsageData(mHashedMac, mCurrentlyPowerUsageDataDownloadedIndex);
				mDataDownloadHandler.postDelayed(mPowerUsageDataDownloadRunnable, 1000);
				shouldContinue = false;
			} else {
				mPowerUsageDownloadStarted = false;
				shouldContinue = true;
			}
		} else {
			mPowerUsageDownloadStarted = false;
			shouldContinue = true;
		}
		
		return shouldContinue;
	}
	
	/**
	 * The first four bytes of the block must be present; a shorter array throws.
	 */
	private boolean addNewRawUsageData(int count, byte[] dataList) {
		//Check if the data already exist
		boolean dataExist = false;
		int receivedDownloadedIndex = 0;
		
		// Big-endian int from bytes 0 to 3, for example 00 00 01 2C gives 300. It identifies the
		// block, and a block whose key matches one already held is not stored again.
		receivedDownloadedIndex = (dataList[0] & 0xff) << 24 | (dataList[1] & 0xff) << 16 |
				(dataList[2] & 0xff) << 8 | (dataList[3] & 0xff);
		
		for (int i = 0; i < mRawDataList.size(); i++) {
			RawPowerUsageData rawData = mRawDataList.get(i);
			int tempIndex = (rawData.dataList[0] & 0xff) << 24 | (rawData.dataList[1] & 0xff) << 16 |
					(rawData.dataList[2] & 0xff) << 8 | (rawData.dataList[3] & 0xff);
			if (tempIndex == receivedDownloadedIndex) {
				dataExist = true;
				break;
			}
		}
		
		if (!dataExist) {
			RawPowerUsageData rawData = new RawPowerUsageData();
			rawData.count = count;
			rawData.dataList = dataList;
			mRawDataList.add(rawData);
		}
		
		int totalRawDataReceivedCount = 0;
		for (int i = 0; i < mRawDataList.size(); i++) {
			totalRawDataReceivedCount += mRawDataList.get(i).count;
		}
		
		if (SmartSwitchApplication.LOG) {
			Utils.printLog(4096, "SmartSwitch", "Total Data received count: " + totalRawDataReceivedCount);
		}
		
		// Returns true for a duplicate block, so storeNewRawUsageData takes its index-rebuild path
		// only for repeats.
		return dataExist;
	}
	
	/**
	 * Decoding and database writes run on a new thread. The MainActivity values are read on the
	 * calling thread in the runnable's constructor.
	 */
	public void startUpdateRawPowerUsageDataToDB(MainActivity context) {
		Thread t = new Thread(new UpdateRawUsageDataRunnable(context));
		t.start();
	}
	
	/**
	 * Turns every 12-byte record in the collected blocks into an hourly PowerUsageHistoryData and
	 * writes them in one database update, then signals the main activity.
	 */
	private class UpdateRawUsageDataRunnable implements Runnable {
		private DbMgr mDbMgr;
		private Handler mMainActivityHandler;
		private int mCurrentUserId;
		
		/**
		 * mainActivity.getCurrentUser() must not be null here, since its id is read during
		 * construction.
		 */
		public UpdateRawUsageDataRunnable(MainActivity mainActivity) {
			mCurrentUserId = mainActivity.getCurrentUser().getId();
			mDbMgr = DbMgr.getInstance(mainActivity);
			mMainActivityHandler = mainActivity.getHandler();
		}
		
		@Override
		public void run() {
			// Nothing is written or signalled when no blocks were collected. On a stop request the
			// blocks are discarded without a finished message.
			if (mRawDataList == null || mRawDataList.isEmpty())
				return;

			if (mStopPowerUsageDataDownload) {
				initRawUsageDataList();
				return;
			}
			
			ArrayList<PowerUsageHistoryData> usageDataList = new ArrayList<PowerUsageHistoryData>();
			// Existing rows are loaded once, so records for an hour already stored keep that row's
			// id and device id and overwrite it instead of adding a new one.
			ArrayList<PowerUsageHistoryData> usageHistoryDataList = mDbMgr.getAllDevicePowerUsageData(
					mCurrentUserId, getHashedMac());
			TimeZone deviceTimeZone = TimeZone.getTimeZone(getTimeZoneID());
			
			long timeNowMillis = Utils.getTimeInSec()*1000;
			
			for (int collectedUsageDataListIndex = 0; collectedUsageDataListIndex < mRawDataList.size() &&
					!mStopPowerUsageDataDownload;collectedUsageDataListIndex++) {
				RawPowerUsageData rawData = mRawDataList.get(collectedUsageDataListIndex);
				
				if (rawData.count > 0) {
					Calendar storedTimeCal = new GregorianCalendar(deviceTimeZone);
					
					int dataListIndex = 0;
					// Each record is time, amp and power, each a 4-byte big-endian int.
					while (dataListIndex < rawData.dataList.length) {
						
						// A trailing fragment shorter than one 12-byte record is ignored.
						if (rawData.dataList.length - dataListIndex < 12)
							break;
						
						int time = (rawData.dataList[dataListIndex] & 0xff) << 24 | (rawData.dataList[dataListIndex+1] & 0xff) << 16 |
								(rawData.dataList[dataListIndex+2] & 0xff) << 8 | (rawData.dataList[dataListIndex+3] & 0xff);
						dataListIndex += 4;
						
						int amp = (rawData.dataList[dataListIndex] & 0xff) << 24 | (rawData.dataList[dataListIndex+1] & 0xff) << 16 |
								(rawData.dataList[dataListIndex+2] & 0xff) << 8 | (rawData.dataList[dataListIndex+3] & 0xff);
						dataListIndex += 4;
						
						int power = (rawData.dataList[dataListIndex] & 0xff) << 24 | (rawData.dataList[dataListIndex+1] & 0xff) << 16 |
								(rawData.dataList[dataListIndex+2] & 0xff) << 8 | (rawData.dataList[dataListIndex+3] & 0xff);
						dataListIndex += 4;
						
						// Amp is the int's raw IEEE-754 float bits. Power is read as unsigned and
						// divided by 10, for example 2305 gives 230.5.
						float convertedAmp = Float.intBitsToFloat(amp);
						float convertedPower = ((float)(power & 0xffffffffL)) / 10;
						
						Calendar usageCal = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
						// device time counts seconds since 1900, shift to the 1970 epoch
						long timestampMillis = (time & 0xffffffffL) * 1000 - Utils.EPOCH_1900_TO_1970_MILLIS;

						// Year, month, day and hour are taken in UTC and then set as wall-clock
						// fields in the device zone, so reading them back from storedTimeCal lets
						// the calendar normalize them for that zone.
						usageCal.setTimeInMillis(timestampMillis);
						int year = usageCal.get(GregorianCalendar.YEAR);
						int month = usageCal.get(GregorianCalendar.MONTH);
						int day = usageCal.get(GregorianCalendar.DATE);
						int hour = usageCal.get(GregorianCalendar.HOUR_OF_DAY);
						
						storedTimeCal.set(GregorianCalendar.YEAR, year);
						storedTimeCal.set(GregorianCalendar.MONTH, month);
						storedTimeCal.set(GregorianCalendar.DATE, day);
						storedTimeCal.set(GregorianCalendar.HOUR_OF_DAY, hour);
						storedTimeCal.set(GregorianCalendar.MINUTE, 0);
						
						Calendar timeToCompare = new GregorianCalendar(deviceTimeZone);
						timeToCompare.set(GregorianCalendar.YEAR, year);
						timeToCompare.set(GregorianCalendar.MONTH, month);
						timeToCompare.set(GregorianCalendar.DATE, day);
						timeToCompare.set(GregorianCalendar.HOUR_OF_DAY, hour);
						timeToCompare.set(GregorianCalendar.MINUTE, 0);
						timeToCompare.add(GregorianCalendar.MINUTE, -1);
						
						// The DST flag is part of the row key, so the repeated wall-clock hour at
						// the end of summer time maps to two distinct rows.
						boolean isDST = false;
						if (deviceTimeZone.inDaylightTime(storedTimeCal.getTime())) {
							if (deviceTimeZone.getDSTSavings() != 0) {
								isDST = true;
							}
						}
						
						int storedYear = storedTimeCal.get(GregorianCalendar.YEAR);
						int storedMonth = storedTimeCal.get(GregorianCalendar.MONTH);
						int storedDay = storedTimeCal.get(GregorianCalendar.DATE);
						int storedHour = storedTimeCal.get(GregorianCalendar.HOUR_OF_DAY);
						
						// keep only data from the last half year
						if (timestampMillis >= (timeNowMillis - 15778476000L)) {
							
							// Calendar hour and month are zero-based, and both are stored one
							// higher, for example 13:00 in January becomes hour 14, month 1. Rows
							// start with id -1 unless a matching row is found.
							PowerUsageHistoryData usageData = new PowerUsageHistoryData(-1, -1, storedHour + 1, storedDay, storedMonth + 1, storedYear,
									convertedAmp, convertedPower, isDST);
							
							for (PowerUsageHistoryData readData : usageHistoryDataList) {
								if (readData.getHour() == usageData.getHour() && readData.getDay() == usageData.getDay() &&
										readData.getMonth() == usageData.getMonth() && readData.getYear() == usageData.getYear() &&
										readData.isDST() == usageData.isDST()) {
									usageData.setId(readData.getId());
									usageData.setDeviceId(readData.getDeviceId());
									break;
								}
							}
							usageDataList.add(usageData);
						}
					}
				}
			}
			
			// The finished message is sent even when no record passed the half-year filter and
			// nothing was written.
			if (usageDataList.size() > 0) {
				mDbMgr.updatePowerData(mCurrentUserId, getHashedMac(), usageDataList);	
			}
			
			if (mMainActivityHandler != null) {
				CallbackMessage message = new CallbackMessage(MainActivity.DOWNLOAD_DEVICE_POWER_USAGE_DATA_FINISHED, mHashedMac, null, -1, null);
				mMainActivityHandler.obtainMessage(MainActivity.DOWNLOAD_DEVICE_POWER_USAGE_DATA_FINISHED, message).sendToTarget();
			}
		}
	}
	
	/**
	 * Returns null when there is no "DeviceName" key. Each other key falls back to a default when
	 * absent, and a JSON error after construction returns the device with only the steps done so
	 * far.
	 */
	public static DeviceData parseDeviceJSONData(JSONObject deviceObj, int userId) {
		DeviceData device = null;
		if (deviceObj.has("DeviceName")) {
			try {
				String deviceName = deviceObj.getString("DeviceName");
				
				String hashedMac = null;
				if (deviceObj.has("Mac") && !deviceObj.isNull("Mac"))
					hashedMac = deviceObj.getString("Mac");
				
				int profileId = 0;
				if (deviceObj.has("Profile_Id"))
					profileId = deviceObj.getInt("Profile_Id");
				
				int pos = 0;
				if (deviceObj.has("Order"))
					pos = deviceObj.getInt("Order");
				
				String deviceType = null;
				if (deviceObj.has("Type") && !deviceObj.isNull("Type"))
					deviceType = deviceObj.getString("Type");
				
				String tzId = null;
				if (deviceObj.has("Timezone") && !deviceObj.isNull("Timezone"))
					tzId = deviceObj.getString("Timezone");
				
				// "PS" equal to 1 turns push notifications on, and any other value turns them off;
				// a missing "Log" gives level 0.
				int remoteControlValue = DeviceData.REMOTE_CONTROL_DISABLED;
				if (deviceObj.has("RemoteControl"))
					remoteControlValue = deviceObj.getInt("RemoteControl");
				
				int logLevel;
				if (deviceObj.has("Log"))
					logLevel = deviceObj.getInt("Log");
				else
					logLevel = 0;
				
				int pushNotification;
				if (deviceObj.has("PS"))
					pushNotification = deviceObj.getInt("PS");
				else
					pushNotification = 0;
				
				String firmVersion = null;
				if (deviceObj.has("FirmwareVersion") && !deviceObj.isNull("FirmwareVersion"))
					firmVersion = deviceObj.getString("FirmwareVersion");
				
				// -1 marks a missing or null status; it is still combined with the flag constant
				// and decoded below, and stored as the raw state.
				int swStatus = -1;
				if (deviceObj.has("SwitchStatus") && !deviceObj.isNull("SwitchStatus"))
					swStatus = deviceObj.getInt("SwitchStatus");
				
				long updateTime = 0;
				if (deviceObj.has("StatusUpdatedTime"))
					updateTime = deviceObj.getLong("StatusUpdatedTime");
				
				String deviceStatus = null;
				if (deviceObj.has("DeviceStatus"))
					deviceStatus = deviceObj.getString("DeviceStatus");
				
				long lastChangeTime = 0;
				if (deviceObj.has("LastManipulatedTime"))
					lastChangeTime = deviceObj.getLong("LastManipulatedTime");
				
				// The switch state array is sized from deviceType by this constructor before any
				// switch state is set.
				device = new DeviceData(deviceName, hashedMac, userId, profileId, pos, deviceType, tzId, remoteControlValue);
				device.setLogLevel(logLevel);
				device.setPushNotification(pushNotification == 1 ? true : false);
				device.setDeviceFirmwareVersionString(firmVersion);
				// The single-switch check ignores case like setDeviceType; the status is combined
				// with a fixed flag before PowerSwitchData decodes it for one switch.
				if (device.getDeviceType().equalsIgnoreCase(DeviceData.SINGLE_POWER_SWITCH_STR_TYPE)) {
					PowerSwitchData powerSwitchData = new PowerSwitchData(hashedMac, 0x10000 | swStatus);
					powerSwitchData.decodePowerSiwtchState(DeviceData.SINGLE_POWER_SWITCH_TYPE_COUNT);
					device.setSwitchState(0, powerSwitchData.getPowerSwitchState(0));
				}
				else if (device.getDeviceType().equals(DeviceData.MULTI_2_FLOOR_POWER_SWITCH_WITH_USB_STR_TYPE)
						|| device.getDeviceType().equalsIgnoreCase(DeviceData.MULTI_3_FLOOR_POWER_SWITCH_STR_TYPE)) {
					PowerSwitchData powerSwitchData = new PowerSwitchData(hashedMac, 0x70000 | swStatus);
					if (device.getDeviceType().equals(DeviceData.MULTI_2_FLOOR_POWER_SWITCH_WITH_USB_STR_TYPE))
						powerSwitchData.decodePowerSiwtchState(DeviceData.MULTI_2_POWER_SWITCH_TYPE_COUNT);
					else if (device.getDeviceType().equalsIgnoreCase(DeviceData.MULTI_3_FLOOR_POWER_SWITCH_STR_TYPE))
						powerSwitchData.decodePowerSiwtchState(DeviceData.MULTI_3_POWER_SWITCH_TYPE_COUNT);
					
					// Copies one decoded state per switch, looping up to getSwitchCount so it
					// never indexes past the array built by the constructor.
					for (int i = 0; i < device.getSwitchCount(); i++)
						device.setSwitchState(i, powerSwitchData.getPowerSwitchState(i));
				}
				device.setRawSwitchState(swStatus);
				device.setServerDeviceStatusData(deviceStatus);
				
				device.setServerDeviceDataUpdatedTime(updateTime);
				device.setServerDeviceLastManipulatedTime(lastChangeTime);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return device;
	}
}
