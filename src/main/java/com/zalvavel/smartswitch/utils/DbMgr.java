/*
 * Keeps the smart-switch app's local SQLite store. One shared DbMgr opens a database named after
 * the application class, creates six tables if they are absent, and offers reads and writes for
 * users, Wi-Fi profiles, devices, power readings and schedules. Callers get the instance through
 * init or getInstance; deinit closes the handle and drops the instance, so the next getInstance
 * reopens the file and re-runs table creation. Nearly every data method reopens the handle first
 * if it was closed. Insert and update methods join a transaction the caller already holds and
 * otherwise wrap themselves in one, while delete methods run without one. Rows are linked through
 * integer ids (User_Id, Profile_Id, Device_Id) that the code writes and filters on itself.
 */
package com.zalvavel.smartswitch.utils;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.zalvavel.smartswitch.application.SmartSwitchApplication;
import com.zalvavel.smartswitch.data.CustomDate;
import com.zalvavel.smartswitch.data.DeviceData;
import com.zalvavel.smartswitch.data.PowerUsageHistoryData;
import com.zalvavel.smartswitch.data.ProfileData;
import com.zalvavel.smartswitch.data.ScheduleData;
import com.zalvavel.smartswitch.data.ScheduleTimeData;
import com.zalvavel.smartswitch.data.UserData;

import java.util.ArrayList;

/**
 * Holds the single open handle, the context used to open it and to read preferences, and a stop
 * flag for long power-history writes.
 */
public class DbMgr {
	/**
	 * The column-name constants serve both as the schema and as the keys that the readers pass to
	 * getColumnIndex, so renaming one changes the created column and every lookup together. User
	 * rows store credentials and a region number, and login lookups match name, password and
	 * region together.
	 */
	private static final String TABLE_USER = "User";
	private static final String TABLE_USER_ID = "Id";
	private static final String TABLE_USER_NAME = "Username";
	private static final String TABLE_USER_PASSWORD = "Password";
	private static final String TABLE_USER_EMAIL = "Email";
	private static final String TABLE_USER_REGION = "Region";
	private static final String TABLE_USER_CREATE = "create table if not exists " + TABLE_USER + " (" +
		TABLE_USER_ID + " integer primary key autoincrement," +
		TABLE_USER_NAME + " text," +
		TABLE_USER_PASSWORD + " text," +
		TABLE_USER_EMAIL + " text," +
		TABLE_USER_REGION + " integer" + ");";
	
	/**
	 * Profile rows belong to a user through User_Id. Key holds a stored network key, the marker
	 * "none" for an open network, NULL when the profile was inserted unsaved, or an empty string
	 * after the constructor's one-time reset. The profile readers derive the saved state from Key
	 * and Security.
	 */
	private static final String TABLE_PROFILE = "Profile";
	private static final String TABLE_PROFILE_ID = "Id";
	private static final String TABLE_PROFILE_USER_ID = "User_Id";
	private static final String TABLE_PROFILE_NAME = "Name";
	private static final String TABLE_PROFILE_SSID = "SSID";
	private static final String TABLE_PROFILE_BSSID = "BSSID";
	private static final String TABLE_PROFILE_KEY = "Key";
	private static final String TABLE_PROFILE_SECURITY = "Security";
	/**
	 * Def is stored as 1 or 0, and getDefaultProfile selects rows where it equals 1.
	 */
	private static final String TABLE_PROFILE_DEFAULT = "Def";
	/**
	 * UUID is read back with getInt; updateProfileUsingUUID, getProfileByUuid and
	 * isProfileUuidExist use it together with User_Id as an alternate key to the autoincrement Id.
	 */
	private static final String TABLE_PROFILE_UUID = "UUID";
	private static final String TABLE_PROFILE_TIMEZONE_ID = "TimeZone_Id";
	private static final String TABLE_PROFILE_CREATE = "create table if not exists " + TABLE_PROFILE + " (" +
		TABLE_PROFILE_ID + " integer primary key autoincrement," +
		TABLE_PROFILE_USER_ID + " integer," +
		TABLE_PROFILE_NAME + " text," +
		TABLE_PROFILE_SSID + " text," +
		TABLE_PROFILE_BSSID + " text," +
		TABLE_PROFILE_KEY + " text," +
		TABLE_PROFILE_SECURITY + " integer," +
		TABLE_PROFILE_DEFAULT + " integer," +
		TABLE_PROFILE_UUID + " integer," +
		TABLE_PROFILE_TIMEZONE_ID + " text" + ");";
	
	/**
	 * Device rows are matched by Mac in practice, and Mac holds the value of getHashedMac(). Add,
	 * update, lookup and delete by MAC all compare this column, while Id is the number that the
	 * Power and Schedule rows store as Device_Id.
	 */
	private static final String TABLE_DEVICES = "Devices";
	private static final String TABLE_DEVICES_ID = "Id";
	private static final String TABLE_DEVICES_USER_ID = "User_Id";
    private static final String TABLE_DEVICES_PROFILE_ID = "Profile_Id";
    private static final String TABLE_DEVICES_MAC = "Mac";
	private static final String TABLE_DEVICES_NAME = "Device_Name";
    /**
     * Remote_Control is an integer; isDeviceNameExist counts rows with a value of 0 or more when
     * asked to filter on it.
     */
    private static final String TABLE_DEVICES_REMOTE_CONTROL = "Remote_Control";
    private static final String TABLE_DEVICES_TYPE = "Type";
    private static final String TABLE_DEVICES_TIMEZONE_ID = "TimeZone_Id";
    /**
     * Pos sets the order of the devices returned by getDeviceList.
     */
    private static final String TABLE_DEVICES_POSITION = "Pos";
    private static final String TABLE_DEVICES_CREATE = "create table if not exists " + TABLE_DEVICES + " (" +
		TABLE_DEVICES_ID + " integer primary key autoincrement," +
        TABLE_DEVICES_MAC + " text," +
        TABLE_DEVICES_NAME + " text," +
		TABLE_DEVICES_USER_ID + " integer," +
        TABLE_DEVICES_PROFILE_ID + " integer," +
        TABLE_DEVICES_TYPE + " text," +
        TABLE_DEVICES_TIMEZONE_ID + " text," +
        TABLE_DEVICES_REMOTE_CONTROL + " integer," +
        TABLE_DEVICES_POSITION + " integer" + ");";
	
	/**
	 * Power holds one row per reading, with hour, day, month and year fields, Average and Peak as
	 * floats, and DST as 1 or 0. The monthly and yearly readers sum Average and take the largest
	 * Peak within each group.
	 */
	private static final String TABLE_POWER = "Power";
	private static final String TABLE_POWER_ID = "Id";
	private static final String TABLE_POWER_USER_ID = "User_Id";
	private static final String TABLE_POWER_DEVICE_ID = "Device_Id";
	private static final String TABLE_POWER_HOUR = "Hour";
	private static final String TABLE_POWER_DAY = "Day";
	private static final String TABLE_POWER_MONTH = "Month";
	private static final String TABLE_POWER_YEAR = "Year";
	private static final String TABLE_POWER_AVERAGE = "Average";
	private static final String TABLE_POWER_PEAK = "Peak";
	private static final String TABLE_POWER_DST = "DST";
	private static final String TABLE_POWER_CREATE = "create table if not exists " + TABLE_POWER + " (" +
		TABLE_POWER_ID + " integer primary key autoincrement," +
		TABLE_POWER_USER_ID + " integer," +
		TABLE_POWER_DEVICE_ID + " integer," +
		TABLE_POWER_HOUR + " integer," +
		TABLE_POWER_DAY + " integer," +
		TABLE_POWER_MONTH + " integer," +
		TABLE_POWER_YEAR + " integer," +
		TABLE_POWER_AVERAGE + " float," +
		TABLE_POWER_PEAK + " float," +
		TABLE_POWER_DST + " integer" + ");";
	
	/**
	 * Schedule rows belong to a device through Device_Id and to one switch of it through
	 * Device_Index. Each row stores both the start and the end half of a schedule, and
	 * getScheduleList splits them back into two time objects that share one Repeat value.
	 */
	private static final String TABLE_SCHEDULE = "Schedule";
	private static final String TABLE_SCHEDULE_ID = "Id";
	private static final String TABLE_SCHEDULE_USER_ID = "User_Id";
	private static final String TABLE_SCHEDULE_DEVICE_ID = "Device_Id";
	private static final String TABLE_SCHEDULE_NAME = "Name";
	private static final String TABLE_SCHEDULE_START_TIME = "Start_Time";
	private static final String TABLE_SCHEDULE_END_TIME = "End_Time";
	private static final String TABLE_SCHEDULE_START_DAY = "Start_Day";
	private static final String TABLE_SCHEDULE_END_DAY = "End_Day";
	private static final String TABLE_SCHEDULE_REPEAT = "Repeat";
	private static final String TABLE_SCHEDULE_START_COMMAND = "Start_Cmd";
	private static final String TABLE_SCHEDULE_END_COMMAND = "End_Cmd";
	private static final String TABLE_SCHEDULE_ACTIVATED = "Activated";
	private static final String TABLE_SCHEDULE_CREATED_TIME = "Created_Time";
	private static final String TABLE_SCHEDULE_EXPIRE_TIME = "Expire_Time";
	private static final String TABLE_SCHEDULE_DEVICE_INDEX = "Device_Index";
	private static final String TABLE_SCHEDULE_CREATE = "create table if not exists " + TABLE_SCHEDULE + " (" +
		TABLE_SCHEDULE_ID + " integer primary key autoincrement," +
		TABLE_SCHEDULE_USER_ID + " integer," +
		TABLE_SCHEDULE_DEVICE_ID + " integer," +
		TABLE_SCHEDULE_NAME + " text," +
		TABLE_SCHEDULE_START_TIME + " long," +
		TABLE_SCHEDULE_END_TIME + " long," +
		TABLE_SCHEDULE_START_DAY + " int," +
		TABLE_SCHEDULE_END_DAY + " int," +
		TABLE_SCHEDULE_REPEAT + " integer," +
		TABLE_SCHEDULE_START_COMMAND + " integer," +
		TABLE_SCHEDULE_END_COMMAND + " integer," +
		TABLE_SCHEDULE_ACTIVATED + " integer," +
		TABLE_SCHEDULE_CREATED_TIME + " long," +
		TABLE_SCHEDULE_EXPIRE_TIME + " long," +
		TABLE_SCHEDULE_DEVICE_INDEX + " integer" + ");";
	
	private static final String TABLE_SENSOR_ACTION = "Sensor_Action";
	private static final String TABLE_SENSOR_ACTION_ID = "Id";
	private static final String TABLE_SENSOR_ACTION_USER_ID = "User_Id";
	private static final String TABLE_SENSOR_ACTION_DEVICE_ID = "Device_Id";
	private static final String TABLE_SENSOR_ACTION_TARGET_DEVICE_ID = "Target_Id";
	private static final String TABLE_SENSOR_ACTION_NAME = "Name";
	private static final String TABLE_SENSOR_ACTION_TYPE = "Type";
	private static final String TABLE_SENSOR_ACTION_TRIGGER_VAL = "Trigger_Val";
	private static final String TABLE_SENSOR_ACTION_PRIOR_WAIT = "Prior_Wait";
	private static final String TABLE_SENSOR_ACTION_AFTER_WAIT = "After_Wait";
	private static final String TABLE_SENSOR_ACTION_PRIOR_ACTIONS = "Prior_Action";
	private static final String TABLE_SENSOR_ACTION_AFTER_ACTIONS = "AFTER_Action";
	private static final String TABLE_SENSOR_ACTION_ACTIVATED = "Activated";
	private static final String TABLE_SENSOR_ACTION_CREATE = "create table if not exists " + TABLE_SENSOR_ACTION + " (" +
		TABLE_SENSOR_ACTION_ID + " integer primary key autoincrement," +
		TABLE_SENSOR_ACTION_USER_ID + " integer," +
		TABLE_SENSOR_ACTION_DEVICE_ID + " integer," +
		TABLE_SENSOR_ACTION_TARGET_DEVICE_ID + " integer," +
		TABLE_SENSOR_ACTION_NAME + " text," +
		TABLE_SENSOR_ACTION_TYPE + " integer," +
		TABLE_SENSOR_ACTION_TRIGGER_VAL + " integer," +
		TABLE_SENSOR_ACTION_PRIOR_WAIT + " integer," +
		TABLE_SENSOR_ACTION_AFTER_WAIT + " integer," +
		TABLE_SENSOR_ACTION_PRIOR_ACTIONS + " integer," +
		TABLE_SENSOR_ACTION_AFTER_ACTIONS + " integer," +
		TABLE_SENSOR_ACTION_ACTIVATED + " integer" + ");";
	
	public static final int NEW_DB_VERSION = 0;
	/**
	 * The single shared instance. init and getInstance create it lazily, and deinit clears it
	 * after closing the database.
	 */
	private static DbMgr mDbMgr;
	/**
	 * The shared handle. closeDB may close it, and openDB reopens it on demand; most methods call
	 * openDB before they touch the handle.
	 */
	private SQLiteDatabase mDb;
	/**
	 * openDB uses it to find the application class name and to open the file, and the constructor
	 * uses it to reach the preferences.
	 */
	private Context mContext;
    
    private boolean mSetNewDevicePosition = false;
    
    // Updating power usage history data
    private boolean mStopUpdatingPowerUsageData = false;
    
	/**
	 * Creates the instance only if none exists, so repeated calls keep the first context and
	 * handle.
	 */
	public static void init(Context context) {
		if(mDbMgr == null) {
			mDbMgr = new DbMgr(context);
		}
	}
	
	/**
	 * Closes the handle and forgets the instance. The next getInstance or init builds a new one,
	 * which reopens the file and runs table creation again.
	 */
	public static void deinit() {
		if(mDbMgr != null) {
			mDbMgr.closeDB();
			mDbMgr = null;
		}
	}
	
	/**
	 * Returns the shared instance, creating it with this context on first use; later calls ignore
	 * the context argument.
	 */
	public static DbMgr getInstance(Context context) {
		if(mDbMgr == null) {
			mDbMgr = new DbMgr(context);
		}
		
		return mDbMgr;
	}
	
	/**
	 * The database is opened before any SQL runs because every following statement goes through
	 * mDb.
	 */
	private DbMgr(Context context) {
		mContext = context;
		openDB();
		
		if(SmartSwitchApplication.LOG) Utils.printLog(4096, "SmartSwitch", "DB version: " + mDb.getVersion());
		// Each create statement uses "if not exists", so building the manager against an existing
		// database keeps its tables and rows.
		mDb.execSQL(TABLE_DEVICES_CREATE);
		mDb.execSQL(TABLE_POWER_CREATE);
		mDb.execSQL(TABLE_USER_CREATE);
        mDb.execSQL(TABLE_SCHEDULE_CREATE);
        mDb.execSQL(TABLE_PROFILE_CREATE);
        mDb.execSQL(TABLE_SENSOR_ACTION_CREATE);
        
        // Runs once, keyed by the preference "resetWifiPass" in the private "SmartSwitch"
        // preferences. The preference defaults to true, so on first run every profile's Key
        // becomes an empty string. The flag is then written as false, so later constructions skip
        // the step. Profiles with empty keys are then reported as not saved by the profile
        // readers.
        SharedPreferences prefs = mContext.getSharedPreferences("SmartSwitch", Context.MODE_PRIVATE);
        boolean resetWifiPass = prefs.getBoolean("resetWifiPass", true);
        if(resetWifiPass) {
        	mDb.execSQL("UPDATE " + TABLE_PROFILE + " SET " + TABLE_PROFILE_KEY + "=''");
        	SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("resetWifiPass", false);
            // apply() changes the in-memory preference at once and writes it to disk later, so a
            // second construction in the same process also skips the reset.
            editor.apply();
        }
	}
	
	public boolean shouldSetNewDevicePosition() {
		return mSetNewDevicePosition;
	}
	
	private boolean existsColumnInTable(SQLiteDatabase db, String tableName, String columnToCheck) {
		Cursor cursor = null;
		try {
			// Query no rows, only the column layout
			cursor = db.rawQuery("SELECT * FROM " + tableName + " LIMIT 0", null);
			
			// Look up the column
			int index = cursor.getColumnIndex(columnToCheck);
			return index != -1;
		} catch(Exception e) {
			return false;
		} finally {
			if(cursor != null) {
				cursor.close();
			}
		}
	}
	
	/**
	 * Closes only when a handle exists and is open, so a second call does nothing.
	 */
	public void closeDB() {
		if(mDb != null && mDb.isOpen()) {
			mDb.close();
		}
	}
	
	public boolean isOpened() {
		if(mDb != null && mDb.isOpen()) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Builds the file name from the last segment of the application class name and opens or
	 * creates that file in private app storage. For example, "com.example.MyApp" gives "MyApp.db".
	 * For a name with no dot, lastIndexOf returns -1, so substring(0) keeps the whole name.
	 */
	public void openDB() {
		if(mDb == null || !mDb.isOpen()) {
			String className = mContext.getApplicationInfo().className;
			String cutDown = className.substring(className.lastIndexOf('.') + 1);
			String dbName = cutDown.concat(".db");	// e.g., HelloWorld.db
			mDb = mContext.openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
			// Write-ahead logging lets readers continue while a writer holds a transaction on the
			// same database.
			mDb.enableWriteAheadLogging();
		}
	}
	
	/**
	 * Starts a non-exclusive transaction on the shared handle, reopening it first if needed. Pair
	 * it with endTransaction.
	 */
	public void beginTransaction() {
		if(!isOpened()) {
			openDB();
		}
		
		mDb.beginTransactionNonExclusive();
	}
	
	/**
	 * Marks the current transaction successful before ending it, so every call commits whatever
	 * was written inside the transaction. This includes the rows written before an entry that
	 * failed and was caught.
	 */
	public void endTransaction() {
		if(!isOpened()) {
			openDB();
		}
		
		mDb.setTransactionSuccessful();
		mDb.endTransaction();
	}
	
	/**
	 * Asks a running updatePowerData loop to stop before its next entry. Rows already written in
	 * that call are still committed when the call ends its transaction.
	 */
	public void stopUpdatingPowerUsageData() {
		mStopUpdatingPowerUsageData = true;
	}
	
	/**
	 * Counts devices with this hashed MAC that belong to the user. The MAC is bound as a
	 * parameter, while the user id is added as a quoted literal, which SQLite converts to a number
	 * when comparing it with the integer column. Any exception leaves the count at 0, so a failed
	 * query reads as "not present".
	 */
	public boolean isDeviceExist(DeviceData data) {
		if(!isOpened()) {
			openDB();
		}
		
		long numRows = 0;
		try {
			SQLiteStatement statement = mDb.compileStatement(
					"select count(*) from " + TABLE_DEVICES +
					" where " + TABLE_DEVICES_MAC + "=?" +
					" and " + TABLE_DEVICES_USER_ID + "='" + data.getUserId() + "'");
			statement.bindString(1, data.getHashedMac());
			numRows = statement.simpleQueryForLong();
			statement.close();
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		return numRows > 0;
	}
    
    /**
     * Same count, but by MAC alone across all users. addDevice uses this variant, so a MAC stored
     * under another user also counts as existing.
     */
    public boolean isDeviceExist(String hashedMac) {
        if(!isOpened()) {
            openDB();
        }
        
        long numRows = 0;
        try {
            SQLiteStatement statement = mDb.compileStatement(
                    "select count(*) from " + TABLE_DEVICES +
                    " where " + TABLE_DEVICES_MAC + "=?");
            statement.bindString(1, hashedMac);
            numRows = statement.simpleQueryForLong();
            statement.close();
        } catch(Exception e) {
            e.printStackTrace();
        }
        
        return numRows > 0;
    }
    
    /**
     * COLLATE NOCASE makes the name match ignore ASCII case, so "Lamp" and "lamp" collide for the
     * same user. Errors are printed and read as "not present".
     */
    public boolean isDeviceNameExist(int userId, String name, boolean onlyRemoteControlled) {
        if(!isOpened()) {
            openDB();
        }
        
        long numRows = 0;
        try {
            String query = "select count(*) from " + TABLE_DEVICES +
                    " where " + TABLE_DEVICES_NAME + "=? COLLATE NOCASE" +
                    " and " + TABLE_DEVICES_USER_ID + "='" + userId + "'";
            
            // With the flag set, only rows whose Remote_Control is 0 or higher count; without it,
            // every row of the user with that name counts.
            if(onlyRemoteControlled) {
                query += " and " + TABLE_DEVICES_REMOTE_CONTROL + ">='0'";
            }
            
            SQLiteStatement statement = mDb.compileStatement(query);
            statement.bindString(1, name);
            
            numRows = statement.simpleQueryForLong();
            statement.close();
        } catch(Exception e) {
            e.printStackTrace();
        }
        
        return numRows > 0;
    }
	
	/**
	 * Inserts a new device, or overwrites the existing row through updateDevice when the hashed
	 * MAC is already stored for any user. In the update case the result is true whatever the
	 * update returns. In the insert case it is false only when insert returns -1 or throws.
	 */
	public boolean addDevice(DeviceData data) {
		if(!isOpened()) {
			openDB();
		}
		
		boolean result = true;
		boolean deviceExist = isDeviceExist(data.getHashedMac());
		
		if(!deviceExist) {
			ContentValues values = new ContentValues();
			values.put(TABLE_DEVICES_NAME, data.getDeviceName());
            values.put(TABLE_DEVICES_MAC, data.getHashedMac());
			values.put(TABLE_DEVICES_USER_ID, data.getUserId());
			values.put(TABLE_DEVICES_PROFILE_ID, data.getProfileId());
            values.put(TABLE_DEVICES_TYPE, data.getDeviceType());
            values.put(TABLE_DEVICES_TIMEZONE_ID, data.getTimeZoneID());
            values.put(TABLE_DEVICES_REMOTE_CONTROL, data.getRemoteControlValue());
            values.put(TABLE_DEVICES_POSITION, data.getPosition());
			
			// Joins an outer transaction when one is open, so a batch caller such as
			// updateDeviceNameAndRemoteControlStatusToLocalDB commits its inserts together.
			// Otherwise the insert gets a transaction of its own.
			boolean transection = mDb.inTransaction();
			if(!transection) {
				beginTransaction();
			}
			
			try {
				long ret = mDb.insert(TABLE_DEVICES, null, values);
				if(ret <= -1)
					result = false;
			} catch(Exception e) {
				result = false;
				e.printStackTrace();
			}
			
			if(!transection) {
				endTransaction();
			}
		} else {
			updateDevice(data);
		}
		
		return result;
	}
	
	/**
	 * Returns every device of the user in table order. Each DeviceData gets the userId argument
	 * rather than a value read from the row. An empty result and a query error both give an empty
	 * list.
	 */
	public ArrayList<DeviceData> getAllDeviceList(int userId) {
		if(!isOpened()) {
			openDB();
		}
		
		ArrayList<DeviceData> arrayList = new ArrayList<DeviceData>();
		String query = "select * from " + TABLE_DEVICES +
			" where " + TABLE_DEVICES_USER_ID + "='" + userId + "'";
		Cursor cursor = null;
		
		try {
			cursor = mDb.rawQuery(query, null);
			
			if(cursor != null && cursor.getCount() > 0) {
				if(cursor.moveToFirst()) {
					while(!cursor.isAfterLast()) {
						int id = cursor.getInt(cursor.getColumnIndex(TABLE_DEVICES_ID));
                        String name = cursor.getString(cursor.getColumnIndex(TABLE_DEVICES_NAME));
						String mac = cursor.getString(cursor.getColumnIndex(TABLE_DEVICES_MAC));
						int profileId = cursor.getInt(cursor.getColumnIndex(TABLE_DEVICES_PROFILE_ID));
                        int position = cursor.getInt(cursor.getColumnIndex(TABLE_DEVICES_POSITION));
                        String type = cursor.getString(cursor.getColumnIndex(TABLE_DEVICES_TYPE));
                        String timeZoneId = cursor.getString(cursor.getColumnIndex(TABLE_DEVICES_TIMEZONE_ID));
                        int remoteControl = cursor.getInt(cursor.getColumnIndex(TABLE_DEVICES_REMOTE_CONTROL));
						
						DeviceData data = new DeviceData(id, name, mac, userId, profileId, position, type, timeZoneId, remoteControl);
						arrayList.add(data);
						cursor.moveToNext();
					}
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			if(cursor != null) {
				cursor.close();
			}
		}
		
		return arrayList;
	}
    
    /**
     * Works like getAllDeviceList but is limited to one profile and sorted by Pos ascending. The
     * returned objects carry the profileId and userId arguments.
     */
    public ArrayList<DeviceData> getDeviceList(int userId, int profileId) {
        if(!isOpened()) {
            openDB();
        }
        
        ArrayList<DeviceData> arrayList = new ArrayList<DeviceData>();
        String query = "select * from " + TABLE_DEVICES +
                " where " + TABLE_DEVICES_PROFILE_ID + "='" + profileId + "'" +
                " and " + TABLE_DEVICES_USER_ID + "='" + userId + "'" +
                " order by " + TABLE_DEVICES_POSITION;
        Cursor cursor = null;
        
        try {
            cursor = mDb.rawQuery(query, null);
            
            if(cursor != null && cursor.getCount() > 0) {
                if(cursor.moveToFirst()) {
                    while(!cursor.isAfterLast()) {
                        int id = cursor.getInt(cursor.getColumnIndex(TABLE_DEVICES_ID));
                        String name = cursor.getString(cursor.getColumnIndex(TABLE_DEVICES_NAME));
                        String mac = cursor.getString(cursor.getColumnIndex(TABLE_DEVICES_MAC));
                        int position = cursor.getInt(cursor.getColumnIndex(TABLE_DEVICES_POSITION));
                        String type = cursor.getString(cursor.getColumnIndex(TABLE_DEVICES_TYPE));
                        String timeZoneId = cursor.getString(cursor.getColumnIndex(TABLE_DEVICES_TIMEZONE_ID));
                        int remoteControl = cursor.getInt(cursor.getColumnIndex(TABLE_DEVICES_REMOTE_CONTROL));
                        
                        DeviceData data = new DeviceData(id, name, mac, userId, profileId, position, type, timeZoneId, remoteControl);
                        arrayList.add(data);
                        cursor.moveToNext();
                    }
                }
            }
        } catch(Exception e) {
			e.printStackTrace();
        } finally {
			if(cursor != null) {
				cursor.close();
			}
		}
		
		return arrayList;
    }
	
	/**
	 * Moves the device with this hashed MAC to another profile, on every row with that MAC
	 * whatever its user. update returns the number of changed rows, so ret > -1 holds whenever it
	 * does not throw, even when no row matched.
	 */
	public boolean updateDeivceProfile(DeviceData data) {
		if(!isOpened()) {
			openDB();
		}
		
		ContentValues values = new ContentValues();
		values.put(TABLE_DEVICES_PROFILE_ID, data.getProfileId());
		
		boolean result = false;
		boolean transection = mDb.inTransaction();
		if(!transection) {
			beginTransaction();
		}
		
		try {
			long ret = mDb.update(TABLE_DEVICES, values, TABLE_DEVICES_MAC + "=?", new String[] {data.getHashedMac()});
			if(ret > -1)
				result = true;
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		if(!transection) {
			endTransaction();
		}
		
		return result;
	}
	
	/**
	 * Rewrites every editable column of the row with this hashed MAC. Mac itself is the match key,
	 * and Id is left unchanged. As in the other device updates, true means the update ran without
	 * throwing, not that a row changed.
	 */
	public boolean updateDevice(DeviceData data) {
		if(!isOpened()) {
			openDB();
		}
		
		ContentValues values = new ContentValues();
		values.put(TABLE_DEVICES_NAME, data.getDeviceName());
		values.put(TABLE_DEVICES_USER_ID, data.getUserId());
		values.put(TABLE_DEVICES_PROFILE_ID, data.getProfileId());
		values.put(TABLE_DEVICES_TYPE, data.getDeviceType());
        values.put(TABLE_DEVICES_TIMEZONE_ID, data.getTimeZoneID());
		values.put(TABLE_DEVICES_REMOTE_CONTROL, data.getRemoteControlValue());
		values.put(TABLE_DEVICES_POSITION, data.getPosition());
		
		boolean result = false;
		boolean transection = mDb.inTransaction();
		if(!transection) {
			beginTransaction();
		}
		
		try {
			long ret = mDb.update(TABLE_DEVICES, values, TABLE_DEVICES_MAC + "=?", new String[] {data.getHashedMac()});
			if(ret > -1)
				result = true;
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		if(!transection) {
			endTransaction();
		}
		
		return result;
	}
	
	/**
	 * Sets only Type on the row whose Mac equals the argument. The argument is compared directly
	 * with the stored value, so it has to be in the same form that getHashedMac() produces.
	 */
	public boolean updateDeviceType(String mac, String type) {
		if(!isOpened()) {
			openDB();
		}
		
		ContentValues values = new ContentValues();
		values.put(TABLE_DEVICES_TYPE, type);
		
		boolean result = false;
		boolean transection = mDb.inTransaction();
		if(!transection) {
			beginTransaction();
		}
		
		try {
			long ret = mDb.update(TABLE_DEVICES, values, TABLE_DEVICES_MAC + "=?", new String[] {mac});
			if(ret > -1)
				result = true;
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		if(!transection) {
			endTransaction();
		}
		
		return result;
	}
	
	/**
	 * Targets one row by its numeric Id and user rather than by MAC, and changes only the name and
	 * the Remote_Control value.
	 */
	public boolean updateDeviceNameAndRemoteControlStatus(int userId, int deviceId, String deviceName, int remoteControlStatus) {
        if(!isOpened()) {
            openDB();
        }
        
        ContentValues values = new ContentValues();
        values.put(TABLE_DEVICES_NAME, deviceName);
        values.put(TABLE_DEVICES_REMOTE_CONTROL, remoteControlStatus);
        
        boolean result = false;
        boolean transection = mDb.inTransaction();
        if(!transection) {
            beginTransaction();
        }
        
        try {
            long ret = mDb.update(TABLE_DEVICES, values, TABLE_DEVICES_ID + "='" + deviceId + "'" +
                    " and " + TABLE_DEVICES_USER_ID + "='" + userId + "'", null);
            if(ret > -1)
                result = true;
        } catch(Exception e) {
            e.printStackTrace();
        }
        
        if(!transection) {
            endTransaction();
        }
        
        return result;
    }
	
	/**
	 * Applies a whole device list in one transaction. Each entry updates the row that matches its
	 * hashed MAC, and when no row changed, addDevice inserts the entry within the same
	 * transaction. The time zone is not among the update values, so existing rows keep their
	 * stored time zone while new rows take the entry's.
	 */
	public void updateDeviceNameAndRemoteControlStatusToLocalDB(ArrayList<DeviceData> deviceList) {
        if(!isOpened()) {
            openDB();
        }
        
        boolean transection = mDb.inTransaction();
        if(!transection) {
            beginTransaction();
        }
        
        ContentValues values;
        String mac;
        // An exception on one entry is printed and the loop moves on, so the remaining entries are
        // still applied and committed.
        for(int i = 0; i < deviceList.size(); i++) {
        	values = new ContentValues();
        	values.put(TABLE_DEVICES_USER_ID, deviceList.get(i).getUserId());
        	values.put(TABLE_DEVICES_NAME, deviceList.get(i).getDeviceName());
        	values.put(TABLE_DEVICES_REMOTE_CONTROL, deviceList.get(i).getRemoteControlValue());
        	values.put(TABLE_DEVICES_POSITION, deviceList.get(i).getPosition());
        	values.put(TABLE_DEVICES_PROFILE_ID, deviceList.get(i).getProfileId());
        	values.put(TABLE_DEVICES_TYPE, deviceList.get(i).getDeviceType());
        	mac = deviceList.get(i).getHashedMac();
        	
        	try {
                long ret = mDb.update(TABLE_DEVICES, values, TABLE_DEVICES_MAC + "=?", new String[] {mac});
                if(ret == 0) {	// mac does not exist
                	addDevice(deviceList.get(i));
                }
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
        
        if(!transection) {
            endTransaction();
        }
    }
	
	/**
	 * Returns the Id of the first row with this MAC, or -1 when none matches or the query throws.
	 * The power-history methods use this -1 to skip their work.
	 */
	public int getDeviceId(String mac) {
		if(!isOpened()) {
			openDB();
		}
		
		int deviceId = -1;
		String query = "select * from " + TABLE_DEVICES +
			" where " + TABLE_DEVICES_MAC + " = ?";
		Cursor cursor = null;
		
		try {
			cursor = mDb.rawQuery(query, new String[] {mac});
			
			if(cursor != null && cursor.getCount() > 0) {
				if(cursor.moveToFirst()) {
					deviceId = cursor.getInt(cursor.getColumnIndex(TABLE_DEVICES_ID));
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			if(cursor != null) {
				cursor.close();
			}
		}
		
		return deviceId;
	}
	
	/**
	 * Looks up by MAC alone and rebuilds the full DeviceData from the row, including its stored
	 * user and profile ids. Errors are swallowed without logging and give null, the same result as
	 * no match.
	 */
	public DeviceData getDevice(String mac) {
		if(!isOpened()) {
			openDB();
		}
		
		DeviceData data = null;
		String query = "select * from " + TABLE_DEVICES +
			" where " + TABLE_DEVICES_MAC + "=?";
		Cursor cursor = null;
		
		try {
			cursor = mDb.rawQuery(query, new String[] {mac});
			
			if(cursor != null && cursor.getCount() > 0) {
				if(cursor.moveToFirst()) {
					int deviceId = cursor.getInt(cursor.getColumnIndex(TABLE_DEVICES_ID));
					String deviceName = cursor.getString(cursor.getColumnIndex(TABLE_DEVICES_NAME));
					int userId = cursor.getInt(cursor.getColumnIndex(TABLE_DEVICES_USER_ID));
					int profileId = cursor.getInt(cursor.getColumnIndex(TABLE_DEVICES_PROFILE_ID));
                    int position = cursor.getInt(cursor.getColumnIndex(TABLE_DEVICES_POSITION));
					String type = cursor.getString(cursor.getColumnIndex(TABLE_DEVICES_TYPE));
                    String timeZoneId = cursor.getString(cursor.getColumnIndex(TABLE_DEVICES_TIMEZONE_ID));
                    int remoteControl = cursor.getInt(cursor.getColumnIndex(TABLE_DEVICES_REMOTE_CONTROL));
					
					data = new DeviceData(deviceId, deviceName, mac, userId, profileId, position, type, timeZoneId, remoteControl);
				}
			}
		} catch(Exception e) {
			
		} finally {
			if(cursor != null) {
				cursor.close();
			}
		}
		
		return data;
	}
	
	/**
	 * Matches profile, user and MAC together and returns the first row, or null. The user and
	 * profile in the result come from the arguments.
	 */
	public DeviceData getDevice(int userId, int profileId, String mac) {
		if(!isOpened()) {
			openDB();
		}
		
		DeviceData data = null;
		String query = "select * from " + TABLE_DEVICES +
			" where " + TABLE_DEVICES_PROFILE_ID + "='" + profileId + "'" +
			" and " + TABLE_DEVICES_USER_ID + "='" + userId + "'" +
			" and " + TABLE_DEVICES_MAC + "=?";
		Cursor cursor = null;
		
		try {
			cursor = mDb.rawQuery(query, new String[] {mac});
			
			if(cursor != null && cursor.getCount() > 0) {
				if(cursor.moveToFirst()) {
					int deviceId = cursor.getInt(cursor.getColumnIndex(TABLE_DEVICES_ID));
                    String deviceName = cursor.getString(cursor.getColumnIndex(TABLE_DEVICES_NAME));
					int position = cursor.getInt(cursor.getColumnIndex(TABLE_DEVICES_POSITION));
					String type = cursor.getString(cursor.getColumnIndex(TABLE_DEVICES_TYPE));
                    String timeZoneId = cursor.getString(cursor.getColumnIndex(TABLE_DEVICES_TIMEZONE_ID));
                    int remoteControl = cursor.getInt(cursor.getColumnIndex(TABLE_DEVICES_REMOTE_CONTROL));
					
					data = new DeviceData(deviceId, deviceName, mac, userId, profileId, position, type, timeZoneId, remoteControl);
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			if(cursor != null) {
				cursor.close();
			}
		}
		
		return data;
	}
	
	/**
	 * Looks up by numeric Id, adding the user and profile filters only when each argument is above
	 * 0. The result is built from the arguments, not the stored ids. For example, getDevice(0, 0,
	 * 7) matches row 7 whoever owns it and returns a DeviceData whose user and profile ids are 0.
	 */
	public DeviceData getDevice(int userId, int profileId, int deviceId) {
		if(!isOpened()) {
			openDB();
		}
		
		DeviceData data = null;
		String query = "select * from " + TABLE_DEVICES +
			" where " + TABLE_DEVICES_ID + "='" + deviceId + "'";
		
		if(userId > 0) {
			query += " and " + TABLE_DEVICES_USER_ID + "='" + userId + "'";
		}
		
		if(profileId > 0) {
			query += " and " + TABLE_DEVICES_PROFILE_ID + "='" + profileId + "'";
		}
		
		Cursor cursor = null;
		
		try {
			cursor = mDb.rawQuery(query, null);
			
			if(cursor != null && cursor.getCount() > 0) {
				if(cursor.moveToFirst()) {
					int id = cursor.getInt(cursor.getColumnIndex(TABLE_DEVICES_ID));
                    String deviceName = cursor.getString(cursor.getColumnIndex(TABLE_DEVICES_NAME));
                    String mac = cursor.getString(cursor.getColumnIndex(TABLE_DEVICES_MAC));
					int position = cursor.getInt(cursor.getColumnIndex(TABLE_DEVICES_POSITION));
					String type = cursor.getString(cursor.getColumnIndex(TABLE_DEVICES_TYPE));
                    String timeZoneId = cursor.getString(cursor.getColumnIndex(TABLE_DEVICES_TIMEZONE_ID));
                    int remoteControl = cursor.getInt(cursor.getColumnIndex(TABLE_DEVICES_REMOTE_CONTROL));
					
					data = new DeviceData(id, deviceName, mac, userId, profileId, position, type, timeZoneId, remoteControl);
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			if(cursor != null) {
				cursor.close();
			}
		}
		
		return data;
	}
	
	/**
	 * Resolves the MAC to a device Id, then returns every power row of that device for the user in
	 * table order, with DST 1 turned into true. An unknown MAC gives an Id of -1, and the query
	 * filters on that value.
	 */
	public ArrayList<PowerUsageHistoryData> getAllDevicePowerUsageData(int userId, String mac) {
		if(!isOpened()) {
			openDB();
		}
		
		ArrayList<PowerUsageHistoryData> arrayList = new ArrayList<PowerUsageHistoryData>();
		int deviceId = getDeviceId(mac);
		String query = "select * from " + TABLE_POWER + " where " + TABLE_POWER_DEVICE_ID + "='" + deviceId + "'" +
				" and " + TABLE_POWER_USER_ID + "='" + userId + "'";
		Cursor cursor = null;
		
		try {
			cursor = mDb.rawQuery(query, null);
			
			if(cursor != null && cursor.getCount() > 0) {
				if(cursor.moveToFirst()) {
					while(!cursor.isAfterLast()) {
						int id = cursor.getInt(cursor.getColumnIndex(TABLE_POWER_ID));
						int hour = cursor.getInt(cursor.getColumnIndex(TABLE_POWER_HOUR));
						int day = cursor.getInt(cursor.getColumnIndex(TABLE_POWER_DAY));
						int month = cursor.getInt(cursor.getColumnIndex(TABLE_POWER_MONTH));
						int year = cursor.getInt(cursor.getColumnIndex(TABLE_POWER_YEAR));
						float avg = cursor.getFloat(cursor.getColumnIndex(TABLE_POWER_AVERAGE));
						float peak = cursor.getFloat(cursor.getColumnIndex(TABLE_POWER_PEAK));
						int dst = cursor.getInt(cursor.getColumnIndex(TABLE_POWER_DST));
						
						boolean isDst = dst == 1;
						PowerUsageHistoryData data = new PowerUsageHistoryData(id, deviceId, hour, day, month, year, avg, peak, isDst);
						arrayList.add(data);
						cursor.moveToNext();
					}
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			if(cursor != null) {
				cursor.close();
			}
		}
		
		return arrayList;
	}
	
	/**
	 * Deletes the user's row with this hashed MAC. The result is true only when exactly one row
	 * was removed. Power and schedule rows that point at the device are not touched here.
	 */
	public boolean deleteDevice(DeviceData data) {
		if(!isOpened()) {
			openDB();
		}
		
		boolean result = false;
		int ret = mDb.delete(TABLE_DEVICES, TABLE_DEVICES_MAC + "=?" +
				" and " + TABLE_DEVICES_USER_ID + "='" + data.getUserId() + "'", new String[] {data.getHashedMac()});
		
		if(ret == 1)
			result = true;
		
		return result;
	}
	
	/**
	 * Uses the same filter, with the MAC passed in directly.
	 */
	public boolean deleteDevice(int userId, String mac) {
		if(!isOpened()) {
			openDB();
		}
		
		boolean result = false;
		int val = mDb.delete(TABLE_DEVICES, TABLE_DEVICES_MAC + "=?" +
				" and " + TABLE_DEVICES_USER_ID + "='" + userId + "'", new String[] {mac});
		
		if(val == 1)
			result = true;
		
		return result;
	}
	
	/**
	 * Removes the rows with this MAC for every user.
	 */
	public boolean deleteDevice(String mac) {
		if(!isOpened()) {
			openDB();
		}
		
		boolean result = false;
		int val = mDb.delete(TABLE_DEVICES, TABLE_DEVICES_MAC + "=?", new String[] {mac});
		
		if(val == 1)
			result = true;
		
		return result;
	}
	
	/**
	 * Empties the Devices table. The result compares the deleted count with 1, so emptying a table
	 * that holds zero rows or several rows returns false.
	 */
	public boolean deleteDeviceTable() {
		if(!isOpened()) {
			openDB();
		}
		
		boolean result = false;
		int val = mDb.delete(TABLE_DEVICES, null, null);
		if(val == 1)
			result = true;
		
		return result;
	}
	
	/**
	 * Writes a batch of power readings for the device found by MAC, and does nothing when the MAC
	 * is unknown. An entry with an id of 0 or more updates the row with that id, the user and the
	 * entry's own device id. An entry with a negative id becomes a new row under the resolved
	 * device id. Both statements are compiled once and rebound for each entry, and the batch runs
	 * in one transaction unless the caller already holds one.
	 */
	public boolean updatePowerData(int userId, String mac, ArrayList<PowerUsageHistoryData> powerUsageHistoryList) {
		if(!isOpened()) {
			openDB();
		}
		
		int deviceId = getDeviceId(mac);
		PowerUsageHistoryData data;
		if(deviceId != -1) {
			SQLiteStatement statementInsert = mDb.compileStatement(
					"INSERT INTO "
					+ TABLE_POWER
					+ " ("
					+ TABLE_POWER_USER_ID + ","
					+ TABLE_POWER_DEVICE_ID + ","
					+ TABLE_POWER_HOUR + ","
					+ TABLE_POWER_DAY + ","
					+ TABLE_POWER_MONTH + ","
					+ TABLE_POWER_YEAR + ","
					+ TABLE_POWER_AVERAGE + ","
					+ TABLE_POWER_PEAK + ","
					+ TABLE_POWER_DST
					+ ") VALUES (?,?,?,?,?,?,?,?,?)"
			);
			
			SQLiteStatement statementUpdate = mDb.compileStatement(
					"UPDATE "
					+ TABLE_POWER + " SET "
					+ TABLE_POWER_HOUR + "=?, "
					+ TABLE_POWER_DAY + "=?, "
					+ TABLE_POWER_MONTH + "=?, "
					+ TABLE_POWER_YEAR + "=?, "
					+ TABLE_POWER_AVERAGE + "=?, "
					+ TABLE_POWER_PEAK + "=?, "
					+ TABLE_POWER_DST + "=? "
					+ "WHERE " + TABLE_POWER_ID + "=? "
					+ "AND " + TABLE_POWER_USER_ID + "=? "
					+ "AND " + TABLE_POWER_DEVICE_ID + "=?"
			);
			
			boolean transection = mDb.inTransaction();
			if(!transection) {
				beginTransaction();			
			}
			
			// Clearing the flag here discards any earlier stop request. Only calls to
			// stopUpdatingPowerUsageData made while this loop runs can end it early.
			mStopUpdatingPowerUsageData = false;
			
			// The stop flag is checked before each entry, so a stop takes effect between entries
			// and not in the middle of one.
			for(int i = 0; i < powerUsageHistoryList.size() && !mStopUpdatingPowerUsageData; i++) {
				data = powerUsageHistoryList.get(i);
				
				try {
					if(data.getId() >= 0) {
						statementUpdate.bindLong(1, data.getHour());
						statementUpdate.bindLong(2, data.getDay());
						statementUpdate.bindLong(3, data.getMonth());
						statementUpdate.bindLong(4, data.getYear());
						statementUpdate.bindDouble(5, data.getAverage());
						statementUpdate.bindDouble(6, data.getPeakCurrent());
						statementUpdate.bindLong(7, data.isDST() ? 1 : 0);
						statementUpdate.bindLong(8, data.getId());
						statementUpdate.bindLong(9, userId);
						statementUpdate.bindLong(10, data.getDeviceId());
						statementUpdate.executeUpdateDelete();
						// clearBindings resets every parameter before the statement is reused for
						// the next entry.
						statementUpdate.clearBindings();
					} else {
						statementInsert.bindLong(1, userId);
						statementInsert.bindLong(2, deviceId);
						statementInsert.bindLong(3, data.getHour());
						statementInsert.bindLong(4, data.getDay());
						statementInsert.bindLong(5, data.getMonth());
						statementInsert.bindLong(6, data.getYear());
						statementInsert.bindDouble(7, data.getAverage());
						statementInsert.bindDouble(8, data.getPeakCurrent());
						statementInsert.bindLong(9, data.isDST() ? 1 : 0);
						statementInsert.executeInsert();
						statementInsert.clearBindings();
					}
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
			
			// Both statements are closed before the transaction ends.
			statementInsert.close();
			statementUpdate.close();
			
			if(!transection) {
				endTransaction();
			}
		}
		return false;
	}
	
	/**
	 * Lists the distinct days that have power data for the device and user, oldest first. GROUP BY
	 * collapses all rows of one day into a single result, and each result becomes a CustomDate
	 * with -1 in its last three fields. A device id below 0 returns an empty list without
	 * querying.
	 */
	public ArrayList<CustomDate> getAvailablePowerHistoryDataDateWithDayMonthYear(int userId, int mDeviceId) {
		if(!isOpened()) {
			openDB();
		}
		
		ArrayList<CustomDate> availableDateList = new ArrayList<CustomDate>();
		if(mDeviceId > -1) {
			String query = "select " + TABLE_POWER_YEAR + ", " + TABLE_POWER_MONTH + ", " + TABLE_POWER_DAY +
					" from " + TABLE_POWER + " where " + TABLE_POWER_DEVICE_ID + " ='" + mDeviceId + "'" +
					" and " + TABLE_POWER_USER_ID + "='" + userId + "'" +
					" group by " + TABLE_POWER_YEAR + ", " + TABLE_POWER_MONTH + ", " + TABLE_POWER_DAY +
					" order by " + TABLE_POWER_YEAR + " asc, " + TABLE_POWER_MONTH + " asc, " + TABLE_POWER_DAY + " asc";
			Cursor cursor = null;
			
			try {
				cursor = mDb.rawQuery(query, null);
				
				if(cursor != null && cursor.getCount() > 0) {
					if(cursor.moveToFirst()) {
						while(!cursor.isAfterLast()) {
							int day = cursor.getInt(cursor.getColumnIndex(TABLE_POWER_DAY));
							int month = cursor.getInt(cursor.getColumnIndex(TABLE_POWER_MONTH));
							int year = cursor.getInt(cursor.getColumnIndex(TABLE_POWER_YEAR));
							CustomDate tempDate = new CustomDate(year, month, day, -1, -1, -1);
							availableDateList.add(tempDate);
							cursor.moveToNext();
						}
					}
				}
			} catch(Exception e) {
				e.printStackTrace();
			} finally {
				if(cursor != null) {
					cursor.close();
				}
			}
		}
		return availableDateList;
	}
	
	/**
	 * Works the same way at month granularity, so the day field is -1 as well.
	 */
	public ArrayList<CustomDate> getAvailablePowerHistoryDataDateWithMonthYear(int userId, int mDeviceId) {
		if(!isOpened()) {
			openDB();
		}
		
		ArrayList<CustomDate> availableDateList = new ArrayList<CustomDate>();
		if(mDeviceId > -1) {
			String query = "select " + TABLE_POWER_YEAR + ", " + TABLE_POWER_MONTH +
					" from " + TABLE_POWER + " where " + TABLE_POWER_DEVICE_ID + " ='" + mDeviceId + "'" +
					" and " + TABLE_POWER_USER_ID + "='" + userId + "'" +
					" group by " + TABLE_POWER_YEAR + ", " + TABLE_POWER_MONTH +
					" order by " + TABLE_POWER_YEAR + " asc, " + TABLE_POWER_MONTH + " asc";
			Cursor cursor = null;
			
			try {
				cursor = mDb.rawQuery(query, null);
				
				if(cursor != null && cursor.getCount() > 0) {
					if(cursor.moveToFirst()) {
						while(!cursor.isAfterLast()) {
							int month = cursor.getInt(cursor.getColumnIndex(TABLE_POWER_MONTH));
							int year = cursor.getInt(cursor.getColumnIndex(TABLE_POWER_YEAR));
							CustomDate tempDate = new CustomDate(year, month, -1, -1, -1, -1);
							availableDateList.add(tempDate);
							cursor.moveToNext();
						}
					}
				}
			} catch(Exception e) {
				e.printStackTrace();
			} finally {
				if(cursor != null) {
					cursor.close();
				}
			}
		}
		return availableDateList;
	}
	
	/**
	 * Works at year granularity: only the year field is set, and the other fields are -1.
	 */
	public ArrayList<CustomDate> getAvailablePowerHistoryDataDateWithYear(int userId, int mDeviceId) {
		ArrayList<CustomDate> availableDateList = new ArrayList<CustomDate>();
		
		if(!isOpened()) {
			openDB();
		}
		
		if(mDeviceId > -1) {
			String query = "select " + TABLE_POWER_YEAR +
					" from " + TABLE_POWER + " where " + TABLE_POWER_DEVICE_ID + " ='" + mDeviceId + "'" +
					" and " + TABLE_POWER_USER_ID + "='" + userId + "'" +
					" group by " + TABLE_POWER_YEAR +
					" order by " + TABLE_POWER_YEAR + " asc";
			Cursor cursor = null;
			
			try {
				cursor = mDb.rawQuery(query, null);
				
				if(cursor != null && cursor.getCount() > 0) {
					if(cursor.moveToFirst()) {
						while(!cursor.isAfterLast()) {
							int year = cursor.getInt(cursor.getColumnIndex(TABLE_POWER_YEAR));
							CustomDate tempDate = new CustomDate(year, -1, -1, -1, -1, -1);
							availableDateList.add(tempDate);
							cursor.moveToNext();
						}
					}
				}
			} catch(Exception e) {
				e.printStackTrace();
			} finally {
				if(cursor != null) {
					cursor.close();
				}
			}
		}
		return availableDateList;
	}
	
	/**
	 * Returns every row of one calendar day for the device and user, sorted by Hour. Day, month
	 * and year are fixed by the WHERE clause, so the extra ORDER BY keys do not change the order.
	 */
	public ArrayList<PowerUsageHistoryData> getPowerUsageHistoryDataListDay(int userId, int deviceId, int day, int month, int year) {
		ArrayList<PowerUsageHistoryData> arrayList = new ArrayList<PowerUsageHistoryData>();
		
		if(!isOpened()) {
			openDB();
		}
		
		if(deviceId > -1) {
			String query = "select * from " + TABLE_POWER +
					" where " + TABLE_POWER_DEVICE_ID + " ='" + deviceId + "'" +
					" and " + TABLE_POWER_USER_ID + " ='" + userId + "'" +
					" and " + TABLE_POWER_DAY + " ='" + day + "'" +
					" and " + TABLE_POWER_MONTH + " ='" + month + "'" +
					" and " + TABLE_POWER_YEAR + " ='" + year + "'" +
					" order by " + TABLE_POWER_HOUR + " asc, " + TABLE_POWER_DAY + " asc, " +
						TABLE_POWER_MONTH + " asc, " + TABLE_POWER_YEAR + " asc";
			Cursor cursor = null;
			
			try {
				cursor = mDb.rawQuery(query, null);
				
				if(cursor != null && cursor.getCount() > 0) {
					if(cursor.moveToFirst()) {
						while(!cursor.isAfterLast()) {
							int id = cursor.getInt(cursor.getColumnIndex(TABLE_POWER_ID));
							int hour = cursor.getInt(cursor.getColumnIndex(TABLE_POWER_HOUR));
							int _day = cursor.getInt(cursor.getColumnIndex(TABLE_POWER_DAY));
							int _month = cursor.getInt(cursor.getColumnIndex(TABLE_POWER_MONTH));
							int _year = cursor.getInt(cursor.getColumnIndex(TABLE_POWER_YEAR));
							float avg = cursor.getFloat(cursor.getColumnIndex(TABLE_POWER_AVERAGE));
							float peak = cursor.getFloat(cursor.getColumnIndex(TABLE_POWER_PEAK));
							int dst = cursor.getInt(cursor.getColumnIndex(TABLE_POWER_DST));
							boolean isDst = dst == 1;
							PowerUsageHistoryData data = new PowerUsageHistoryData(id, deviceId, hour, _day, _month, _year, avg, peak, isDst);
							arrayList.add(data);
							cursor.moveToNext();
						}
					}
				}
			} catch(Exception e) {
				e.printStackTrace();
			} finally {
				if(cursor != null) {
					cursor.close();
				}
			}
		}
		
		return arrayList;
	}
	
	/**
	 * Aggregates one month by day: Avg is the SUM of the day's Average values and PeakAvg is the
	 * MAX of its Peak values. For example, a day with two rows of Average 1.5 and 2.5 and Peak 3
	 * and 5 gives 4.0 and 5. Id is neither grouped nor aggregated. Each result has an hour of -1
	 * and DST false.
	 */
	public ArrayList<PowerUsageHistoryData> getPowerUsageHistoryDataListMonth(int userId, int deviceId, int month, int year) {
		if(!isOpened()) {
			openDB();
		}
		
		ArrayList<PowerUsageHistoryData> arrayList = new ArrayList<PowerUsageHistoryData>();
		if(deviceId > -1) {
			String query = "select " + TABLE_POWER_ID + ", " + TABLE_POWER_DEVICE_ID + ", " +
					TABLE_POWER_DAY + ", " + TABLE_POWER_MONTH + ", " + TABLE_POWER_YEAR + ", " + 
					"SUM(" + TABLE_POWER_AVERAGE + ") as Avg, " + 
					"MAX(" + TABLE_POWER_PEAK + ") as PeakAvg" + 
					" from " + TABLE_POWER + " where " + TABLE_POWER_DEVICE_ID + " ='" + deviceId + "'" +
					" and " + TABLE_POWER_USER_ID + " ='" + userId + "'" +
					" and " + TABLE_POWER_MONTH + " ='" + month + "'" +
					" and " + TABLE_POWER_YEAR + " ='" + year + "'" +
					" group by " + TABLE_POWER_DAY + ", " + TABLE_POWER_MONTH + ", " + TABLE_POWER_YEAR +
					" order by " + TABLE_POWER_DAY + " asc, " + TABLE_POWER_MONTH + " asc, " + TABLE_POWER_YEAR + " asc";
			Cursor cursor = null;
			PowerUsageHistoryData data = null;
			
			try {
				cursor = mDb.rawQuery(query, null);
				
				if(cursor != null && cursor.getCount() > 0) {
					if(cursor.moveToFirst()) {
						while(!cursor.isAfterLast()) {
							int id = cursor.getInt(cursor.getColumnIndex(TABLE_POWER_ID));
							int day = cursor.getInt(cursor.getColumnIndex(TABLE_POWER_DAY));
							int _month = cursor.getInt(cursor.getColumnIndex(TABLE_POWER_MONTH));
							int _year = cursor.getInt(cursor.getColumnIndex(TABLE_POWER_YEAR));
							// The aggregated columns are read through the aliases given in the
							// query, not through the table constants.
							float avg = cursor.getFloat(cursor.getColumnIndex("Avg"));
							float peak = cursor.getFloat(cursor.getColumnIndex("PeakAvg"));
							
							data = new PowerUsageHistoryData(id, deviceId, -1, day, _month, _year, avg, peak, false);
							arrayList.add(data);
							
							cursor.moveToNext();
						}
					}
				}
			} catch(Exception e) {
				e.printStackTrace();
			} finally {
				if(cursor != null) {
					cursor.close();
				}
			}
		}
		return arrayList;
	}
	
	/**
	 * Applies the same aggregation by month within one year, so both hour and day are -1 in each
	 * result.
	 */
	public ArrayList<PowerUsageHistoryData> getPowerUsageHistoryDataListYear(int userId, int deviceId, int year) {
		if(!isOpened()) {
			openDB();
		}
		
		ArrayList<PowerUsageHistoryData> arrayList = new ArrayList<PowerUsageHistoryData>();
		if(deviceId > -1) {
			String query = "select " + TABLE_POWER_ID + ", " + TABLE_POWER_DEVICE_ID + ", " +
					TABLE_POWER_MONTH + ", " + TABLE_POWER_YEAR + ", " + 
					"SUM(" + TABLE_POWER_AVERAGE + ") as Avg, " + 
					"MAX(" + TABLE_POWER_PEAK + ") as PeakAvg" + 
					" from " + TABLE_POWER + " where " + TABLE_POWER_DEVICE_ID + " ='" + deviceId + "'" +
					" and " + TABLE_POWER_USER_ID + " ='" + userId + "'" +
					" and " + TABLE_POWER_YEAR + " ='" + year + "'" +
					" group by " + TABLE_POWER_MONTH + ", " + TABLE_POWER_YEAR +
					" order by " + TABLE_POWER_MONTH + " asc, " + TABLE_POWER_YEAR + " asc";
			Cursor cursor = null;
			PowerUsageHistoryData data = null;
			
			try {
				cursor = mDb.rawQuery(query, null);
				
				if(cursor != null && cursor.getCount() > 0) {
					if(cursor.moveToFirst()) {
						while(!cursor.isAfterLast()) {
							int id = cursor.getInt(cursor.getColumnIndex(TABLE_POWER_ID));
							int month = cursor.getInt(cursor.getColumnIndex(TABLE_POWER_MONTH));
							int _year = cursor.getInt(cursor.getColumnIndex(TABLE_POWER_YEAR));
							float avg = cursor.getFloat(cursor.getColumnIndex("Avg"));
							float peak = cursor.getFloat(cursor.getColumnIndex("PeakAvg"));
							
							data = new PowerUsageHistoryData(id, deviceId, -1, -1, month, _year, avg, peak, false);
							arrayList.add(data);
							
							cursor.moveToNext();
						}
					}
				}
			} catch(Exception e) {
				e.printStackTrace();
			} finally {
				if(cursor != null) {
					cursor.close();
				}
			}
		}
		return arrayList;
	}
	
	/**
	 * Deletes one reading by id, device and user. The result is true only when exactly one row
	 * went away.
	 */
	public boolean deletePowerAverage(int userId, PowerUsageHistoryData data) {
		if(!isOpened()) {
			openDB();
		}
		
		boolean result = false;
		int val = mDb.delete(TABLE_POWER, TABLE_POWER_ID + "='" + data.getId() + "'" +
				" and " + TABLE_POWER_DEVICE_ID + "='" + data.getDeviceId() + "'" +
				" and " + TABLE_POWER_USER_ID + "='" + userId + "'", null);
		
		if(val == 1)
			result = true;
		
		return result;
	}
	
	/**
	 * Removes all readings of a device for one user. The boolean compares the deleted count with
	 * 1.
	 */
	public boolean deleteAllDevicePower(int userId, int deviceId) {
		if(!isOpened()) {
			openDB();
		}
		
		boolean result = false;
		int val = mDb.delete(TABLE_POWER, TABLE_POWER_DEVICE_ID + "='" + deviceId + "'" +
				" and " + TABLE_POWER_USER_ID + "='" + userId + "'", null);
		
		if(val == 1)
			result = true;
		
		return result;
	}
	
	/**
	 * Same removal without the user filter.
	 */
	public boolean deleteAllDevicePower(int deviceId) {
		if(!isOpened()) {
			openDB();
		}
		
		boolean result = false;
		int val = mDb.delete(TABLE_POWER, TABLE_POWER_DEVICE_ID + "='" + deviceId + "'", null);
		
		if(val == 1)
			result = true;
		
		return result;
	}
	
	/**
	 * Empties Power, and the result likewise compares the deleted count with 1.
	 */
	public boolean deletePowerTable() {
		if(!isOpened()) {
			openDB();
		}
		
		boolean result = false;
		int val = mDb.delete(TABLE_POWER, null, null);
		if(val == 1)
			result = true;
		
		return result;
	}
	
	/**
	 * Inserts a user and returns the new row id, or -1 when the insert fails or throws. The schema
	 * puts no uniqueness rule on Username, and isUsernameExist is the lookup for duplicates.
	 */
	public long addUser(String name, String pass, String email, int region) {
		if(!isOpened()) {
			openDB();
		}
		
		ContentValues values = new ContentValues();
		values.put(TABLE_USER_NAME, name);
		values.put(TABLE_USER_PASSWORD, pass);
		values.put(TABLE_USER_EMAIL, email);
		values.put(TABLE_USER_REGION, region);
		
		long result = -1;
		boolean transection = mDb.inTransaction();
		if(!transection) {
			beginTransaction();
		}
		
		try {
			result = mDb.insert(TABLE_USER, null, values);
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		if(!transection) {
			endTransaction();
		}
		
		return result;
	}
	
	/**
	 * Deletes a user by Id. The result is true only when exactly one row was removed.
	 */
	public boolean deleteUser(int userId) {
		if(!isOpened()) {
			openDB();
		}
		
		boolean result = false;
		int val = mDb.delete(TABLE_USER, TABLE_USER_ID + "='" + userId + "'", null);
		
		if(val == 1)
			result = true;
		
		return result;
	}
	
	/**
	 * Replaces the stored password for this user id. The result is true whenever the update does
	 * not throw, even if no user has that id.
	 */
	public boolean updatePassword(int userId, String password) {
		if(!isOpened()) {
			openDB();
		}
		
		ContentValues values = new ContentValues();
		values.put(TABLE_USER_PASSWORD, password);
		
		boolean result = false;
		boolean transection = mDb.inTransaction();
		if(!transection) {
			beginTransaction();
		}
		
		try {
			long ret = mDb.update(TABLE_USER, values, TABLE_USER_ID + "='" + userId + "'", null);
			if(ret > -1)
				result = true;
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		if(!transection) {
			endTransaction();
		}
		
		return result;
	}
	
	/**
	 * Follows the same pattern for the email column.
	 */
	public boolean updateEmailAddress(int userId, String emailAddr) {
		if(!isOpened()) {
			openDB();
		}
		
		ContentValues values = new ContentValues();
		values.put(TABLE_USER_EMAIL, emailAddr);
		
		boolean result = false;
		boolean transection = mDb.inTransaction();
		if(!transection) {
			beginTransaction();
		}
		
		try {
			long ret = mDb.update(TABLE_USER, values, TABLE_USER_ID + "='" + userId + "'", null);
			if(ret > -1)
				result = true;
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		if(!transection) {
			endTransaction();
		}
		
		return result;
	}
	
	/**
	 * Returns the user with this id, or null when there is none or the query fails.
	 */
	public UserData getUser(int userId) {
		if(!isOpened()) {
			openDB();
		}
		
		UserData data = null;
		String query = "select * from " + TABLE_USER +
			" where " + TABLE_USER_ID + "='" + userId + "'";
		Cursor cursor = null;
		
		try {
			cursor = mDb.rawQuery(query, null);
			
			if(cursor != null && cursor.getCount() > 0) {
				if(cursor.moveToFirst()) {
					int id = cursor.getInt(cursor.getColumnIndex(TABLE_USER_ID));
					String user = cursor.getString(cursor.getColumnIndex(TABLE_USER_NAME));
					String pass = cursor.getString(cursor.getColumnIndex(TABLE_USER_PASSWORD));
					String email = cursor.getString(cursor.getColumnIndex(TABLE_USER_EMAIL));
					int region = cursor.getInt(cursor.getColumnIndex(TABLE_USER_REGION));
					
					data = new UserData(id, user, pass, email, region);
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			if(cursor != null) {
				cursor.close();
			}
		}
		
		return data;
	}
	
	/**
	 * Matches name, password and region together; the two strings are bound parameters and must
	 * match exactly. On a match it returns a UserData built from the arguments plus the stored id
	 * and email; otherwise it returns null.
	 */
	public UserData isUserExist(String username, String password, int region) {
		if(!isOpened()) {
			openDB();
		}
		
		UserData data = null;
		String query = "select * from " + TABLE_USER +
			" where " + TABLE_USER_NAME + "=?" +
			" and " + TABLE_USER_PASSWORD + "=?" +
			" and " + TABLE_USER_REGION + "='" + region + "'";
		Cursor cursor = null;
		
		try {
			cursor = mDb.rawQuery(query, new String[] {username, password});
			
			if(cursor != null && cursor.getCount() > 0) {
				if(cursor.moveToFirst()) {
					int id = cursor.getInt(cursor.getColumnIndex(TABLE_USER_ID));
					String email = cursor.getString(cursor.getColumnIndex(TABLE_USER_EMAIL));
					data = new UserData(id, username, password, email, region);
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			if(cursor != null) {
				cursor.close();
			}
		}
		
		return data;
	}
	
	/**
	 * Returns the id of the first user with this name in this region, or -1.
	 */
	public int isUsernameExist(String username, int region) {
		if(!isOpened()) {
			openDB();
		}
		
		int id = -1;
		String query = "select * from " + TABLE_USER +
			" where " + TABLE_USER_NAME + "=?" +
			" and " + TABLE_USER_REGION + "='" + region + "'";
		Cursor cursor = null;
		
		try {
			cursor = mDb.rawQuery(query, new String[] {username});
			
			if(cursor != null && cursor.getCount() > 0) {
				if(cursor.moveToFirst()) {
					id = cursor.getInt(cursor.getColumnIndex(TABLE_USER_ID));
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			if(cursor != null) {
				cursor.close();
			}
		}
		
		return id;
	}
	
	/**
	 * Empties User. The result is true only when exactly one row was deleted.
	 */
	public boolean deleteUserTable() {
		if(!isOpened()) {
			openDB();
		}
		
		boolean result = false;
		int val = mDb.delete(TABLE_USER, null, null);
		if(val == 1)
			result = true;
		
		return result;
	}
	
	/**
	 * Inserts one schedule from the start and end halves of ScheduleData. Times, days and commands
	 * come from each half, while Repeat is taken from the start half alone. Activated is stored as
	 * 1 or 0, and Device_Index holds the switch index.
	 */
	public boolean addSchedule(int userId, int deviceId, ScheduleData scheData) {
		if(!isOpened()) {
			openDB();
		}
		
		ScheduleTimeData startTimeData = scheData.getStartTimeData();
		ScheduleTimeData endTimeData = scheData.getEndTimeData();
		
		ContentValues values = new ContentValues();
		values.put(TABLE_SCHEDULE_USER_ID, userId);
		values.put(TABLE_SCHEDULE_DEVICE_ID, deviceId);
		values.put(TABLE_SCHEDULE_NAME, scheData.getName());
		values.put(TABLE_SCHEDULE_START_TIME, startTimeData.getTime());
		values.put(TABLE_SCHEDULE_END_TIME, endTimeData.getTime());
		values.put(TABLE_SCHEDULE_START_DAY, startTimeData.getDay());
		values.put(TABLE_SCHEDULE_END_DAY, endTimeData.getDay());
		values.put(TABLE_SCHEDULE_REPEAT, startTimeData.isRepeat());
		values.put(TABLE_SCHEDULE_START_COMMAND, startTimeData.getCommand());
		values.put(TABLE_SCHEDULE_END_COMMAND, endTimeData.getCommand());
		values.put(TABLE_SCHEDULE_ACTIVATED, scheData.isActivated() ? 1 : 0);
		values.put(TABLE_SCHEDULE_CREATED_TIME, scheData.getCreatedTime());
		values.put(TABLE_SCHEDULE_EXPIRE_TIME, scheData.getExpireTime());
		values.put(TABLE_SCHEDULE_DEVICE_INDEX, scheData.getSwitchIndex());
		
		boolean result = false;
		boolean transection = mDb.inTransaction();
		if(!transection) {
			beginTransaction();
		}
		
		try {
			long ret = mDb.insert(TABLE_SCHEDULE, null, values);
			if(ret > -1)
				result = true;
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		if(!transection) {
			endTransaction();
		}
		
		return result;
	}
	
	/**
	 * Rewrites a schedule matched by its id, device id and user. The device id it writes is the
	 * same one used for the match, so this call cannot move a schedule to another device. True
	 * means the update ran without throwing.
	 */
	public boolean updateSchedule(int userId, ScheduleData scheData) {
		if(!isOpened()) {
			openDB();
		}
		
		ScheduleTimeData startTimeData = scheData.getStartTimeData();
		ScheduleTimeData endTimeData = scheData.getEndTimeData();
		
		ContentValues values = new ContentValues();
		values.put(TABLE_SCHEDULE_DEVICE_ID, scheData.getDeviceId());
		values.put(TABLE_SCHEDULE_USER_ID, userId);
		values.put(TABLE_SCHEDULE_NAME, scheData.getName());
		values.put(TABLE_SCHEDULE_START_TIME, startTimeData.getTime());
		values.put(TABLE_SCHEDULE_END_TIME, endTimeData.getTime());
		values.put(TABLE_SCHEDULE_START_DAY, startTimeData.getDay());
		values.put(TABLE_SCHEDULE_END_DAY, endTimeData.getDay());
		values.put(TABLE_SCHEDULE_REPEAT, startTimeData.isRepeat());
		values.put(TABLE_SCHEDULE_START_COMMAND, startTimeData.getCommand());
		values.put(TABLE_SCHEDULE_END_COMMAND, endTimeData.getCommand());
		values.put(TABLE_SCHEDULE_ACTIVATED, scheData.isActivated() ? 1 : 0);
		values.put(TABLE_SCHEDULE_CREATED_TIME, scheData.getCreatedTime());
		values.put(TABLE_SCHEDULE_EXPIRE_TIME, scheData.getExpireTime());
		values.put(TABLE_SCHEDULE_DEVICE_INDEX, scheData.getSwitchIndex());
		
		boolean result = false;
		boolean transection = mDb.inTransaction();
		if(!transection) {
			beginTransaction();
		}
		
		try {
			long ret = mDb.update(TABLE_SCHEDULE, values, TABLE_SCHEDULE_DEVICE_ID + " ='" + scheData.getDeviceId() + "'"
					+ " and " + TABLE_SCHEDULE_ID + " ='" + scheData.getId() + "'"
					+ " and " + TABLE_SCHEDULE_USER_ID + "='" + userId + "'", null);
			if(ret > -1)
				result = true;
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		if(!transection) {
			endTransaction();
		}
		
		return result;
	}
	
	/**
	 * Deletes one schedule by id, device and user. The result is true only when exactly one row
	 * was removed.
	 */
	public boolean deleteSchedule(int userId, ScheduleData data) {
		if(!isOpened()) {
			openDB();
		}
		
		boolean result = false;
		int val = mDb.delete(TABLE_SCHEDULE, TABLE_SCHEDULE_ID + "='" + data.getId() + "'" +
				" and " + TABLE_SCHEDULE_DEVICE_ID + "='" + data.getDeviceId() + "'" +
				" and " + TABLE_SCHEDULE_USER_ID + "='" + userId + "'", null);
		
		if(val == 1)
			result = true;
		
		return result;
	}
	
	/**
	 * Removes all of a device's schedules for the user. The result compares the deleted count with
	 * 1.
	 */
	public boolean deleteDeviceSchedule(int userId, int deviceId) {
		if(!isOpened()) {
			openDB();
		}
		
		boolean result = false;
		int val = mDb.delete(TABLE_SCHEDULE, TABLE_SCHEDULE_DEVICE_ID + "='" + deviceId + "'" +
				" and " + TABLE_SCHEDULE_USER_ID + "='" + userId + "'", null);
		
		if(val == 1)
			result = true;
		
		return result;
	}
	
	/**
	 * Same removal across all users.
	 */
	public boolean deleteDeviceSchedule(int deviceId) {
		if(!isOpened()) {
			openDB();
		}
		
		boolean result = false;
		int val = mDb.delete(TABLE_SCHEDULE, TABLE_SCHEDULE_DEVICE_ID + "='" + deviceId + "'", null);
		
		if(val == 1)
			result = true;
		
		return result;
	}
	
	/**
	 * Counts schedules with this exact name on one switch of one device for the user. Errors are
	 * swallowed and read as "not present".
	 */
	public boolean isScheduleExist(int userId, int deviceId, String scheduleName, int switchIndex) {
		if(!isOpened()) {
			openDB();
		}
		
		long numRows = 0;
		try {
			String query = "select count(*) from " + TABLE_SCHEDULE +
	                " where " + TABLE_SCHEDULE_DEVICE_ID + "='" + deviceId + "'" +
	                " and " + TABLE_SCHEDULE_USER_ID + "='" + userId + "'" +
	                " and " + TABLE_SCHEDULE_NAME + "=?" +
	                " and " + TABLE_SCHEDULE_DEVICE_INDEX + "='" + switchIndex + "'";
			
			SQLiteStatement statement = mDb.compileStatement(query);
			statement.bindString(1, scheduleName);
			numRows = statement.simpleQueryForLong();
			statement.close();
		} catch(Exception e) {
			
		}
		
		return numRows > 0;
	}
	
	/**
	 * Reads a device's schedules under that device's own user id. A switchIndex below 0 returns
	 * every switch. isActivated true keeps only rows with Activated 1, while false applies no
	 * filter rather than selecting inactive rows.
	 */
	public ArrayList<ScheduleData> getScheduleList(DeviceData deviceData, int switchIndex, boolean isActivated) {
		if(!isOpened()) {
			openDB();
		}
		
		ArrayList<ScheduleData> scheduleList = new ArrayList<ScheduleData>();
		String query = "select * from " + TABLE_SCHEDULE +
			" where " + TABLE_SCHEDULE_DEVICE_ID + "='" + deviceData.getId() + "'" +
			" and " + TABLE_SCHEDULE_USER_ID + "='" + deviceData.getUserId() + "'";
		
		if(switchIndex > -1) {
			query += " and " + TABLE_SCHEDULE_DEVICE_INDEX + " ='" + switchIndex + "'";
		}
		
		if(isActivated) {
			query += " and " + TABLE_SCHEDULE_ACTIVATED + " ='1'";	
		}
		
		Cursor cursor = null;
		
		try {
			cursor = mDb.rawQuery(query, null);
			
			if(cursor != null && cursor.getCount() > 0) {
				if(cursor.moveToFirst()) {
					while(!cursor.isAfterLast()) {
						int scheID = cursor.getInt(cursor.getColumnIndex(TABLE_SCHEDULE_ID));
						int deviceId = cursor.getInt(cursor.getColumnIndex(TABLE_SCHEDULE_DEVICE_ID));
						String scheName = cursor.getString(cursor.getColumnIndex(TABLE_SCHEDULE_NAME));
						long startTime = cursor.getLong(cursor.getColumnIndex(TABLE_SCHEDULE_START_TIME));
						long endTime = cursor.getLong(cursor.getColumnIndex(TABLE_SCHEDULE_END_TIME));
						int startDay = cursor.getInt(cursor.getColumnIndex(TABLE_SCHEDULE_START_DAY));
						int endDay = cursor.getInt(cursor.getColumnIndex(TABLE_SCHEDULE_END_DAY));
						int repeat = cursor.getInt(cursor.getColumnIndex(TABLE_SCHEDULE_REPEAT));
						int startCmd = cursor.getInt(cursor.getColumnIndex(TABLE_SCHEDULE_START_COMMAND));
						int endCmd = cursor.getInt(cursor.getColumnIndex(TABLE_SCHEDULE_END_COMMAND));
						int activated = cursor.getInt(cursor.getColumnIndex(TABLE_SCHEDULE_ACTIVATED));
						long createdTime = cursor.getLong(cursor.getColumnIndex(TABLE_SCHEDULE_CREATED_TIME));
						long expireTime = cursor.getLong(cursor.getColumnIndex(TABLE_SCHEDULE_EXPIRE_TIME));
						int deviceIndex = cursor.getInt(cursor.getColumnIndex(TABLE_SCHEDULE_DEVICE_INDEX));
						
						// Both halves get the same Repeat and Device_Index values, because the row
						// stores only one of each.
						ScheduleTimeData startTimeData = new ScheduleTimeData(startDay, startTime, startCmd, repeat, deviceIndex);
						ScheduleTimeData endTimeData = new ScheduleTimeData(endDay, endTime, endCmd, repeat, deviceIndex);
						ScheduleData scheData = new ScheduleData(scheID, deviceId, scheName, createdTime, activated, expireTime, deviceIndex);
						
						scheData.setStartTimeData(startTimeData);
						scheData.setEndTimeData(endTimeData);
						
						// Runs only after both halves have been attached to the schedule.
						scheData.calculateTimeBetweenStartAndEnd();
						scheduleList.add(scheData);
						cursor.moveToNext();
					}
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			if(cursor != null) {
				cursor.close();
			}
		}
		
		return scheduleList;
	}
	
	/**
	 * Empties Schedule, and the result compares the deleted count with 1.
	 */
	public boolean deleteScheduleTable() {
		if(!isOpened()) {
			openDB();
		}
		
		boolean result = false;
		int val = mDb.delete(TABLE_SCHEDULE, null, null);
		if(val == 1)
			result = true;
		
		return result;
	}
	
	/**
	 * Inserts a profile and returns its row id, or -1 on failure. Key is written only when the
	 * profile is marked saved: security 0 stores the marker "none" and any other security stores
	 * getKey(). An unsaved profile leaves Key NULL, which the readers treat as not saved.
	 */
	public long addProfile(ProfileData data) {
		if(!isOpened()) {
			openDB();
		}
		
		long result = -1;
		ContentValues values = new ContentValues();
		values.put(TABLE_PROFILE_USER_ID, data.getUserId());
		values.put(TABLE_PROFILE_NAME, data.getName());
		values.put(TABLE_PROFILE_SSID, data.getSSID());
		values.put(TABLE_PROFILE_BSSID, data.getBSSID());
		values.put(TABLE_PROFILE_UUID, data.getUuid());
		
		if(data.isSaved()) {
			if(data.getSeurity() == 0) {
				values.put(TABLE_PROFILE_KEY, "none");
			} else {
				values.put(TABLE_PROFILE_KEY, data.getKey());
			}
		}
		
		values.put(TABLE_PROFILE_SECURITY, data.getSeurity());
		values.put(TABLE_PROFILE_DEFAULT, data.isDefault() ? 1 : 0);
		values.put(TABLE_PROFILE_TIMEZONE_ID, data.getTimezoneId());
		
		boolean transection = mDb.inTransaction();
		if(!transection) {
			beginTransaction();
		}
		
		try {
			result = mDb.insert(TABLE_PROFILE, null, values);
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		if(!transection) {
			endTransaction();
		}
		
		return result;
	}
	
	/**
	 * Deletes one profile by id and user. The devices assigned to it are removed separately
	 * through deleteProfileDevices.
	 */
	public boolean deleteProfile(int userId, int profileId) {
		if(!isOpened()) {
			openDB();
		}
		
		boolean result = false;
		int val = mDb.delete(TABLE_PROFILE, TABLE_PROFILE_ID + "='" + profileId + "'" +
				" AND " + TABLE_PROFILE_USER_ID + "='" + userId + "'", null);
		if(val == 1)
			result = true;
		
		return result;
	}
	
	/**
	 * Deletes every device row in the profile for the user. The result is true only when exactly
	 * one device was removed.
	 */
	public boolean deleteProfileDevices(int userId, int profileId) {
		if(!isOpened()) {
			openDB();
		}
		
		boolean result = false;
		int val = mDb.delete(TABLE_DEVICES, TABLE_DEVICES_PROFILE_ID + "='" + profileId + "'" +
				" AND " + TABLE_DEVICES_USER_ID + "='" + userId + "'", null);
		if(val == 1)
			result = true;
		
		return result;
	}
	
	/**
	 * Updates the name, SSID, BSSID, security and default flag of the profile matched by id and
	 * user, inside the caller's transaction if one is open. When the profile is not marked saved,
	 * Key is left out of the values, so the stored key stays. Unlike the device updates, true here
	 * requires at least one matched row, and exceptions are swallowed and give false.
	 */
	public boolean updateProfile(ProfileData data) {
		if(!isOpened()) {
			openDB();
		}
		
		boolean result = false;
		
		boolean transection = mDb.inTransaction();
		if(!transection) {
			beginTransaction();
		}
		
		ContentValues values = new ContentValues();
		values.put(TABLE_PROFILE_NAME, data.getName());
		values.put(TABLE_PROFILE_SSID, data.getSSID());
		values.put(TABLE_PROFILE_BSSID, data.getBSSID());
		
		if(data.isSaved()) {
			if(data.getSeurity() == 0) {
				values.put(TABLE_PROFILE_KEY, "none");
			} else {
				values.put(TABLE_PROFILE_KEY, data.getKey());
			}
		}
		
		values.put(TABLE_PROFILE_SECURITY, data.getSeurity());
		values.put(TABLE_PROFILE_DEFAULT, data.isDefault() ? 1 : 0);
		
		try {
			long ret = mDb.update(TABLE_PROFILE, values, TABLE_PROFILE_ID + "='" + data.getId() + "'" +
					" AND " + TABLE_PROFILE_USER_ID + "='" + data.getUserId() + "'" , null);
			if(ret > 0)
				result = true;
		} catch(Exception e) {
			
		}
		
		if(!transection) {
			endTransaction();
		}
		
		return result;
	}
	
	/**
	 * Updates the profile matched by UUID and user. Name and default flag are always written. Time
	 * zone, SSID and BSSID are written only when non-empty, so an empty incoming value keeps the
	 * stored one. Key and security are not touched.
	 */
	public boolean updateProfileUsingUUID(ProfileData data) {
		if(!isOpened()) {
			openDB();
		}
		
		boolean result = false;
		
		boolean transection = mDb.inTransaction();
		if(!transection) {
			beginTransaction();
		}
		
		ContentValues values = new ContentValues();
		values.put(TABLE_PROFILE_NAME, data.getName());
		values.put(TABLE_PROFILE_DEFAULT, data.isDefault() ? 1 : 0);
		
		if(!TextUtils.isEmpty(data.getTimezoneId())) {
			values.put(TABLE_PROFILE_TIMEZONE_ID, data.getTimezoneId());
		}
		
		if(!TextUtils.isEmpty(data.getSSID())) {
			values.put(TABLE_PROFILE_SSID, data.getSSID());
		}
		
		if(!TextUtils.isEmpty(data.getBSSID())) {
			values.put(TABLE_PROFILE_BSSID, data.getBSSID());
		}
		
		try {
			long ret = mDb.update(TABLE_PROFILE, values, TABLE_PROFILE_UUID + "='" + data.getUuid() + "'" +
					" AND " + TABLE_PROFILE_USER_ID + "='" + data.getUserId() + "'" , null);
			if(ret > 0)
				result = true;
		} catch(Exception e) {
			
		}
		
		if(!transection) {
			endTransaction();
		}
		
		return result;
	}
	
	/**
	 * Returns all of the user's profiles in table order and derives each saved flag from Key and
	 * Security. An exception is swallowed, so the list may hold only the rows read before it
	 * occurred.
	 */
	public ArrayList<ProfileData> getProfileList(int userId) {
		if(!isOpened()) {
			openDB();
		}
		
		ArrayList<ProfileData> profileList = new ArrayList<ProfileData>();
		String query = "select * from " + TABLE_PROFILE +
			" where " + TABLE_PROFILE_USER_ID + "='" + userId + "'";
		Cursor cursor = null;
		
		try {
			cursor = mDb.rawQuery(query, null);
			
			if(cursor != null && cursor.getCount() > 0) {
				if(cursor.moveToFirst()) {
					while(!cursor.isAfterLast()) {
						int profileID = cursor.getInt(cursor.getColumnIndex(TABLE_PROFILE_ID));
						String profileName = cursor.getString(cursor.getColumnIndex(TABLE_PROFILE_NAME));
						String SSID = cursor.getString(cursor.getColumnIndex(TABLE_PROFILE_SSID));
						String BSSID = cursor.getString(cursor.getColumnIndex(TABLE_PROFILE_BSSID));
						String key = cursor.getString(cursor.getColumnIndex(TABLE_PROFILE_KEY));
						int seurity = cursor.getInt(cursor.getColumnIndex(TABLE_PROFILE_SECURITY));
						int def = cursor.getInt(cursor.getColumnIndex(TABLE_PROFILE_DEFAULT));
						int uuid = cursor.getInt(cursor.getColumnIndex(TABLE_PROFILE_UUID));
						String timezoneId = cursor.getString(cursor.getColumnIndex(TABLE_PROFILE_TIMEZONE_ID));
						
						ProfileData profileData = new ProfileData(profileID, userId, profileName, SSID, BSSID, key, seurity, def == 1, uuid, timezoneId);
						// A profile counts as saved when it is open with the key "none", or
						// secured with any non-empty key. For example, security 2 with an empty
						// key, as after the constructor's reset, is not saved, and neither is
						// security 0 with a key other than "none".
						if((!TextUtils.isEmpty(key) && key.equals("none") && seurity == 0) || (!TextUtils.isEmpty(key) && seurity > 0)) {
							profileData.setSaved(true);
						}
						profileList.add(profileData);
						cursor.moveToNext();
					}
				}
			}
		} catch(Exception e) {
			
		} finally {
			if(cursor != null) {
				cursor.close();
			}
		}
		
		return profileList;
	}
	
	/**
	 * Reads one profile by id and user, or returns null. Its saved state follows the same rule as
	 * in getProfileList.
	 */
	public ProfileData getProfile(int userId, int profileID) {
		if(!isOpened()) {
			openDB();
		}
		
		ProfileData data = null;
		String query = "select * from " + TABLE_PROFILE +
			" where " + TABLE_PROFILE_ID + " ='" + profileID + "'" +
			" and " + TABLE_PROFILE_USER_ID + "='" + userId + "'";
		Cursor cursor = null;
		
		try {
			cursor = mDb.rawQuery(query, null);
			
			if(cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
				int id = cursor.getInt(cursor.getColumnIndex(TABLE_PROFILE_ID));
				String profileName = cursor.getString(cursor.getColumnIndex(TABLE_PROFILE_NAME));
				String SSID = cursor.getString(cursor.getColumnIndex(TABLE_PROFILE_SSID));
				String BSSID = cursor.getString(cursor.getColumnIndex(TABLE_PROFILE_BSSID));
				String key = cursor.getString(cursor.getColumnIndex(TABLE_PROFILE_KEY));
				int seurity = cursor.getInt(cursor.getColumnIndex(TABLE_PROFILE_SECURITY));
				int def = cursor.getInt(cursor.getColumnIndex(TABLE_PROFILE_DEFAULT));
				int uuid = cursor.getInt(cursor.getColumnIndex(TABLE_PROFILE_UUID));
				String timezoneId = cursor.getString(cursor.getColumnIndex(TABLE_PROFILE_TIMEZONE_ID));
				
				data = new ProfileData(id, userId, profileName, SSID, BSSID, key, seurity, def == 1, uuid, timezoneId);
				if((!TextUtils.isEmpty(key) && key.equals("none") && seurity == 0) || (!TextUtils.isEmpty(key) && seurity > 0)) {
					data.setSaved(true);
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			if(cursor != null) {
				cursor.close();
			}
		}
		
		return data;
	}
	
	/**
	 * Works like getProfile but matches on UUID, and the returned object takes the stored UUID.
	 */
	public ProfileData getProfileByUuid(int userId, int uuid) {
		if(!isOpened()) {
			openDB();
		}
		
		ProfileData data = null;
		String query = "select * from " + TABLE_PROFILE +
			" where " + TABLE_PROFILE_UUID + " ='" + uuid + "'" +
			" and " + TABLE_PROFILE_USER_ID + "='" + userId + "'";
		Cursor cursor = null;
		
		try {
			cursor = mDb.rawQuery(query, null);
			
			if(cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
				int id = cursor.getInt(cursor.getColumnIndex(TABLE_PROFILE_ID));
				String profileName = cursor.getString(cursor.getColumnIndex(TABLE_PROFILE_NAME));
				String SSID = cursor.getString(cursor.getColumnIndex(TABLE_PROFILE_SSID));
				String BSSID = cursor.getString(cursor.getColumnIndex(TABLE_PROFILE_BSSID));
				String key = cursor.getString(cursor.getColumnIndex(TABLE_PROFILE_KEY));
				int seurity = cursor.getInt(cursor.getColumnIndex(TABLE_PROFILE_SECURITY));
				int def = cursor.getInt(cursor.getColumnIndex(TABLE_PROFILE_DEFAULT));
				int _uuid = cursor.getInt(cursor.getColumnIndex(TABLE_PROFILE_UUID));
				String timezoneId = cursor.getString(cursor.getColumnIndex(TABLE_PROFILE_TIMEZONE_ID));
				
				data = new ProfileData(id, userId, profileName, SSID, BSSID, key, seurity, def == 1, _uuid, timezoneId);
				if((!TextUtils.isEmpty(key) && key.equals("none") && seurity == 0) || (!TextUtils.isEmpty(key) && seurity > 0)) {
					data.setSaved(true);
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			if(cursor != null) {
				cursor.close();
			}
		}
		
		return data;
	}
	
	/**
	 * Returns the first of the user's profiles with Def equal to 1, or null when none is flagged.
	 */
	public ProfileData getDefaultProfile(int userId) {
		if(!isOpened()) {
			openDB();
		}
		
		ProfileData data = null;
		String query = "select * from " + TABLE_PROFILE +
			" where " + TABLE_PROFILE_USER_ID + " ='" + userId + "'" +
			" and " + TABLE_PROFILE_DEFAULT + "='1'";
		
		Cursor cursor = null;
		try {
			cursor = mDb.rawQuery(query, null);
			if(cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
				int id = cursor.getInt(cursor.getColumnIndex(TABLE_PROFILE_ID));
				String profileName = cursor.getString(cursor.getColumnIndex(TABLE_PROFILE_NAME));
				String SSID = cursor.getString(cursor.getColumnIndex(TABLE_PROFILE_SSID));
				String BSSID = cursor.getString(cursor.getColumnIndex(TABLE_PROFILE_BSSID));
				String key = cursor.getString(cursor.getColumnIndex(TABLE_PROFILE_KEY));
				int seurity = cursor.getInt(cursor.getColumnIndex(TABLE_PROFILE_SECURITY));
				int def = cursor.getInt(cursor.getColumnIndex(TABLE_PROFILE_DEFAULT));
				int uuid = cursor.getInt(cursor.getColumnIndex(TABLE_PROFILE_UUID));
				String timezoneId = cursor.getString(cursor.getColumnIndex(TABLE_PROFILE_TIMEZONE_ID));
				
				data = new ProfileData(id, userId, profileName, SSID, BSSID, key, seurity, def == 1, uuid, timezoneId);
				// This check matches the other readers. An open profile counts as saved when its
				// key is "none".
				if((!TextUtils.isEmpty(key) && key.equals("none") && seurity == 0) || (!TextUtils.isEmpty(key) && seurity > 0)) {
					data.setSaved(true);
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			if(cursor != null) {
				cursor.close();
			}
		}
		
		return data;
	}
	
	/**
	 * Sets or clears the default flag on this one profile only. Other profiles keep their flags,
	 * so several can be flagged unless the caller clears the previous default. True requires a
	 * matched row.
	 */
	public boolean setDefaultProfile(int userId, int profileId, boolean setDefault) {
		if(!isOpened()) {
			openDB();
		}
		
		boolean result = false;
		
		boolean transection = mDb.inTransaction();
		if(!transection) {
			beginTransaction();
		}
		
		ContentValues values = new ContentValues();
		values.put(TABLE_PROFILE_DEFAULT, setDefault ? 1 : 0);
		
		try {
			long ret = mDb.update(TABLE_PROFILE, values, TABLE_PROFILE_ID + "='" + profileId + "'" +
					" AND " + TABLE_PROFILE_USER_ID + "='" + userId + "'", null);
			if(ret > 0)
				result = true;
		} catch(Exception e) {
			
		}
		
		if(!transection) {
			endTransaction();
		}
		
		return result;
	}
	
	/**
	 * Matches the name exactly and with case sensitivity, unlike the NOCASE device-name check.
	 * Errors read as "not present".
	 */
	public boolean isProfileNameExist(int userId, String profileName) {
		if(!isOpened()) {
			openDB();
		}
		
		long numRows = 0;
		try {
			SQLiteStatement statement = mDb.compileStatement(
					"select count(*) from " + TABLE_PROFILE +
					" where " + TABLE_PROFILE_NAME + "=?" +
					" and " + TABLE_PROFILE_USER_ID + "='" + userId + "'");
			statement.bindString(1, profileName);
			numRows = statement.simpleQueryForLong();
			statement.close();
		} catch(Exception e) {
			
		}
		
		return numRows > 0;
	}
	
	/**
	 * Checks whether the user already has a profile with this UUID. Both values are added to the
	 * query as literals because no string parameter is involved.
	 */
	public boolean isProfileUuidExist(int userId, int profileUuid) {
		if(!isOpened()) {
			openDB();
		}
		
		long numRows = 0;
		try {
			SQLiteStatement statement = mDb.compileStatement(
					"select count(*) from " + TABLE_PROFILE +
					" where " + TABLE_PROFILE_USER_ID + "='" + userId + "'" +
					" and " + TABLE_PROFILE_UUID + "='" + profileUuid + "'");
			numRows = statement.simpleQueryForLong();
			statement.close();
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		return numRows > 0;
	}
}
