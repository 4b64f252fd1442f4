/*
 * Bridges a wearable peer, connected through the Samsung Accessory SDK, with the phone-side smart
 * switch service. The agent authenticates each incoming peer and keeps the accepted socket in
 * mConnectionHandler. That socket's onReceive parses JSON commands keyed by "method" and forwards
 * them to SmartSwitchServiceUtils, the local DbMgr database or HTTP calls in API. Results arrive
 * asynchronously as Messages posted to CallbackHandler, which turns them into JSON replies on the
 * same socket. A REQUEST_DEVICE_LIST or RESTART_SESSION command binds this object as an Android
 * ServiceConnection; onServiceConnected then either re-registers callbacks or checks the stored
 * login against the server on a worker thread.
 */
package com.zalvavel.smartswitch.services;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.zalvavel.smartswitch.application.SmartSwitchApplication;
import com.zalvavel.smartswitch.data.CallbackMessage;
import com.zalvavel.smartswitch.data.DeviceData;
import com.zalvavel.smartswitch.data.DeviceReport;
import com.zalvavel.smartswitch.data.ProfileData;
import com.zalvavel.smartswitch.data.ScheduleTimeData;
import com.zalvavel.smartswitch.data.SensorReport;
import com.zalvavel.smartswitch.data.UserData;
import com.zalvavel.smartswitch.main.MainActivity;
import com.zalvavel.smartswitch.utils.API;
import com.zalvavel.smartswitch.utils.DbMgr;
import com.zalvavel.smartswitch.utils.Utils;
import com.samsung.android.sdk.SsdkUnsupportedException;
import com.samsung.android.sdk.accessory.SAAgent;
import com.samsung.android.sdk.accessory.SAAuthenticationToken;
import com.samsung.android.sdk.accessory.SAPeerAgent;
import com.samsung.android.sdk.accessory.SASocket;

import java.io.ByteArrayInputStream;
import java.lang.ref.WeakReference;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

public class SamsungAccessoryProtocolService extends SAAgent implements android.content.ServiceConnection {

	private static final String TAG = "SmartSwitch_SAP";
	/**
	 * Socket type handed to the SAAgent constructor; it is the inner SASocket subclass declared
	 * below, not android.content.ServiceConnection, which this class implements separately for
	 * binding.
	 */
	private static final Class<ServiceConnection> SASOCKET_CLASS = ServiceConnection.class;
	private final IBinder mBinder = new SAPLocalBinder();
	/**
	 * Live socket to the peer: null until onServiceConnectionResponse succeeds and null again
	 * after onServiceConnectionLost, so every send checks it first and silently drops the message
	 * when it is null.
	 */
	private ServiceConnection mConnectionHandler;
	/**
	 * Set lazily in onReceive and onServiceConnectionLost; onServiceConnected and
	 * verifyLoginStatus use it without a null check, which holds because binding is only started
	 * from onReceive after this field is filled.
	 */
	private SmartSwitchServiceUtils mServiceUtils;
	private DbMgr mDbMgr;
	/**
	 * Taken from the optional startActivity flag of REQUEST_DEVICE_LIST and read after login
	 * verification to open MainActivity; when the flag is absent the previous value is kept.
	 */
	private boolean shouldStartActivity = false;
	
	/**
	 * User loaded by verifyLoginStatus or the restart path; later read by the HTTP switch fallback
	 * and by queryUserDeviceInfoFromServer.
	 */
	private UserData mCurrentUser;
	/**
	 * Set before the server device query starts and reset when it ends, so callback 211 does not
	 * start a second query while one is running.
	 */
	private boolean mIsDeviceDataRequestedToServer = false;
	
	private ConnectivityManager mConnectivityManager;
	private WifiManager mWifiManager;
	
	/**
	 * Set by RESTART_SESSION so the next onServiceConnected only re-registers callbacks and skips
	 * server verification; cleared when used, on service disconnection and on connection loss.
	 */
	private boolean mRestartSessionRequested = false;
	/**
	 * Set when STOP_SESSION arrives while the application is not connected; callback 2 clears it
	 * when a socket is present.
	 */
	private boolean isStopRequested;
	
	private Handler mHandler = new Handler();
	/**
	 * Created at construction, so it runs on the looper of the thread that builds the service;
	 * SmartSwitchServiceUtils posts its results here.
	 */
	private Handler mCallbackHandler = new CallbackHandler(this);
	
	/**
	 * Values of the "method" field sent to the peer; the peer matches these exact strings, so
	 * renaming one breaks the protocol.
	 */
	private static final String ERROR_NO_USER_LOGIN_DATA = "error_no_user_login_data";
	private static final String ERROR_UNABLE_TO_VERIFY_USER_DATA_FROM_SERVER = "error_unable_to_get_user_data_from_server";
	private static final String ERROR_NO_INTERNET_CONNECTION = "error_no_internet_connection";
	private static final String ERROR_APPLICATION_IN_DEVICE_SETUP_MODE = "error_application_in_device_setup_mode";
	private static final String DEVICE_LIST_RECEIVED = "device_list_received";
	private static final String DEVICE_SCHEDULE_RECEIVED = "device_schedule_received";
	private static final String SENSOR_REPORT_RECEIVED = "sensor_report_received";
	private static final String NETOWKR_TYPE_CHANGED = "network_type_change";
	private static final String ERROR_REMOTE_DEVICE_DISCONNECTED = "error_remote_device_disconnected";
	private static final String STOP_SESSION = "stop_session";
	private static final String START_SESSION = "start_session";
	private static final String RESTART_SESSION = "restart_session";
	private static final String GET_USER_CREDENTIAL = "get_user_credential";
	private static final String DEVICE_REPORT_RECEIVED = "device_report_received";
	private static final String USER_PASSWORD_CHANGED = "user_password_changed";
	private static final String INVALID_USER_CREDENTIAL = "invalid_user_credential";
	
	/**
	 * Values of the "method" field the peer sends in, dispatched in ServiceConnection.onReceive.
	 */
	private static final String REQUEST_DEVICE_LIST = "request_device_list";
	private static final String REQUEST_DEVICE_SCHEDULE_COMMAND = "request_device_schedule";
	private static final String SEND_QUICK_RUN_SCHEDULE_COMMAND = "send_quick_run_schedule";
	private static final String SEND_SWITCH_COMMAND = "send_switch_command";
	private static final String SWITCH_STATE_UPDATED = "switch_state_updated";
	private static final String CHANGE_PROFILE = "change_profile";
	
	private static final String WEARABLE = "wearable";
	
	/**
	 * Channel id used for most outgoing messages; login replies use getServiceChannelId(0) and the
	 * credential reply uses the channel of the request.
	 */
	private static final int CHANNEL_ID = 304;
	/**
	 * Public so other components can post this what-code to the callback handler to close the peer
	 * socket.
	 */
	public static final int CLOSE_SAP_CONNECTION = 400;

	public SamsungAccessoryProtocolService() {
		super(TAG, SASOCKET_CLASS);	
	}


	@Override
	public void onCreate() {
		super.onCreate();
		
		// DbMgr is a process-wide instance fetched with the application context, so it can outlive
		// this service.
		if(mDbMgr == null) {
			mDbMgr = DbMgr.getInstance(getApplicationContext());
		}
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		// Hands in-process clients the local binder, whose getService returns this instance.
		return mBinder;
	}
	
	@Override
	protected void onAuthenticationResponse(SAPeerAgent peerAgent, SAAuthenticationToken authToken, int errorCode) {
		// Accept only a peer whose app is signed with this app's certificate.
		if (errorCode == 0 && authToken != null && authToken.getKey() != null
				&& Arrays.equals(authToken.getKey(), getApplicationCertificateKey())) {
			// When the check fails the request is simply left unanswered, so the peer never gets a
			// socket.
			acceptServiceConnectionRequest(peerAgent);
		}
	}

	/** The public key of the certificate this app is signed with; null if it can't be read. */
	private byte[] getApplicationCertificateKey() {
		try {
			// Only the first signing certificate is compared; any failure to read it yields null,
			// which never equals the non-null token key checked above.
			Signature[] signatures = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES).signatures;
			return CertificateFactory.getInstance("X.509").generateCertificate(
					new ByteArrayInputStream(signatures[0].toByteArray())).getPublicKey().getEncoded();
		} catch (Exception e) {
			return null;
		}
	}
	
	@Override
	protected void onFindPeerAgentsResponse(SAPeerAgent[] peerAgents, int result) {}
	
	@Override
	protected void onServiceConnectionRequested(SAPeerAgent peerAgent) {
		// Authenticate every incoming connection request; onAuthenticationResponse accepts it.
		if (peerAgent != null) {
			// Accepting is deferred to onAuthenticationResponse, so no socket exists until
			// authentication succeeds.
			authenticatePeerAgent(peerAgent);
		}
	}
	
	@Override
	protected void onServiceConnectionResponse(SAPeerAgent peerAgent, SASocket socket, int result) {
		// Result 0 is success; only then is the socket kept, and every later send goes through it.
		if (result == 0 && socket != null) {
			this.mConnectionHandler = (ServiceConnection) socket;
		}
	}
	
	@Override
	protected void onError(SAPeerAgent peerAgent, String errorMessage, int errorCode) {
		super.onError(peerAgent, errorMessage, errorCode);
	}
	
	/**
	 * Returns false only for type 4, where the SDK still works but an update is recommended; types
	 * 0 and 1 stop the service, types 2 and 3 only log, and any other type returns true with no
	 * action.
	 */
	private boolean processUnsupportedException(SsdkUnsupportedException e) {
		e.printStackTrace();
		
		int errType = e.getType();
		
		if(errType == 0 || errType == 1) {
			// finish the application.
			stopSelf();
		} else if(errType == 2) {
			Log.e(TAG, "You need to install Samsung Accessory SDK to use this application.");
		} else if(errType == 3) {
			Log.e(TAG, "You need to update Samsung Accessory SDK to use this application.");
		} else if(errType == 4) {
			Log.e(TAG, "We recommend that you update your Samsung Accessory SDK before using this application.");
			return false;
		}
		return true;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		// These two checks only warn the peer on getServiceChannelId(0); the restart or
		// verification flow below still runs afterwards.
		if(!Utils.isNetworkAvailable(mConnectivityManager)) {
			JSONObject jOb = new JSONObject();
			try {
				jOb.put("method", ERROR_NO_INTERNET_CONNECTION);
				if(this.mConnectionHandler != null) {
					this.mConnectionHandler.send(getServiceChannelId(0), jOb.toString().getBytes());
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
		} else if(mServiceUtils.isApplicationForeground() && mServiceUtils.getCurrentFragmentName().equals("com.zalvavel.smartswitch.main.APModeFragment")) {
			JSONObject jOb = new JSONObject();
			try {
				jOb.put("method", ERROR_APPLICATION_IN_DEVICE_SETUP_MODE);
				if(this.mConnectionHandler != null) {
					this.mConnectionHandler.send(getServiceChannelId(0), jOb.toString().getBytes());
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		// A restart only re-registers the callback handler; the server login check is skipped and
		// the flag is cleared so the next bind verifies again.
		if(mRestartSessionRequested) {
			mRestartSessionRequested = false;
			if(mCurrentUser == null) {
				SharedPreferences prefs =  getSharedPreferences("SmartSwitch", MODE_PRIVATE);
				// -1 is the default when no user is stored; if no user comes back, callbacks stay
				// unregistered.
				int currentUsr = prefs.getInt("currentUsr", -1);
				
				UserData currentUser = mDbMgr.getUser(currentUsr);
				if(currentUser != null) {
					mCurrentUser = currentUser;
					mServiceUtils.registerSAPforGearCallback(mCallbackHandler);
				}
			} else {
				mServiceUtils.registerSAPforGearCallback(mCallbackHandler);
			}
		} else {
			// verifyLoginStatus does network calls and may retry for about ten seconds, so it runs
			// on a new thread instead of the binding callback thread.
			new Thread(new Runnable() {
			
				@Override
				public void run() {
					verifyLoginStatus();
					if(shouldStartActivity) {
						Intent intent = new Intent(SamsungAccessoryProtocolService.this, MainActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
					}
				}
			}).start();
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName arg0) {
		// Dropping the restart flag makes the next bind run the full login verification.
		mRestartSessionRequested = false;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Forwards one of three intent extras to the peer; only the first matching extra is
		// handled, and nothing is sent or queued when no socket is open.
		if(intent != null) {
			if(intent.hasExtra("companion_app_on_top")) {
				boolean on = intent.getBooleanExtra("companion_app_on_top", false);
				if(mConnectionHandler != null) {
					JSONObject jOb = new JSONObject();
					JSONObject jOb2 = new JSONObject();
					try {
						jOb.put("method", "companion_app_on_top_after_display_off");
						jOb2.put("value", on);
						jOb.put("body", jOb2);
						this.mConnectionHandler.send(CHANNEL_ID, jOb.toString().getBytes());
					} catch(Exception e) {
						e.printStackTrace();
					}
				}
			} else if(intent.hasExtra("close_companion_app")) {
				if(mConnectionHandler != null) {
					JSONObject jOb = new JSONObject();
					try {
						jOb.put("method", "close_companion_app");
						this.mConnectionHandler.send(CHANNEL_ID, jOb.toString().getBytes());
					} catch(Exception e) {
						e.printStackTrace();
					}
				}
			} else if(intent.hasExtra(CHANGE_PROFILE)) {
				// If the extra is missing profileName is null, and JSONObject.put with a null
				// value removes the key, so the peer gets an empty body.
				String profileName = intent.getStringExtra("profile_name");
				if(mConnectionHandler != null) {
					JSONObject jOb = new JSONObject();
					JSONObject jOb2 = new JSONObject();
					try {
						jOb.put("method", CHANGE_PROFILE);
						jOb2.put("profileName", profileName);
						jOb.put("body", jOb2);
						this.mConnectionHandler.send(CHANNEL_ID, jOb.toString().getBytes());
					} catch(Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		// The return value comes from SAAgent, so restart behaviour is whatever the SDK chooses.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * One instance per accepted peer connection; its callbacks use the outer service's fields and
	 * post no work to the callback handler.
	 */
	public class ServiceConnection extends SASocket {
		public ServiceConnection() {
			super(ServiceConnection.class.getName());
		}
		
		@Override
		public void onError(int channelId, String errorString, int error) {}
		
		@Override
		public void onReceive(int channelId, byte[] data) {
			// Messages arriving after the connection was lost or before it was kept are ignored.
			if(mConnectionHandler == null)
				return;
			
			if(mServiceUtils == null) {
				mServiceUtils = SmartSwitchServiceUtils.getInstance();
			}
			
			if(mConnectivityManager == null) {
				mConnectivityManager =
				        (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
			}
			
			if(mWifiManager == null) {
				mWifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			}
			
			try {
				// Decoded with the platform default charset; a missing "method" or any parse error
				// falls to the catch at the end and the message is dropped without a reply.
				String message = new String(data);
				
				JSONObject jOb = new JSONObject(message);
				String method = jOb.getString("method");
				if (method.equals(GET_USER_CREDENTIAL)) {
					if(mConnectionHandler != null) {
						JSONObject jMessage = new JSONObject();
						JSONObject jBody = new JSONObject();
						
						SharedPreferences prefs = getSharedPreferences("SmartSwitch", MODE_PRIVATE);
						int currentUsr = prefs.getInt("currentUsr", -1);
						UserData currentUser = mDbMgr.getUser(currentUsr);
						jMessage.put("method", GET_USER_CREDENTIAL);
						// The reply carries username, password and a generated token; when the
						// user or either field is missing, method is overwritten to
						// ERROR_NO_USER_LOGIN_DATA and no body is added.
						if(currentUser != null && !TextUtils.isEmpty(currentUser.getPassword()) && !TextUtils.isEmpty(currentUser.getUsername())) {
							jBody.put("username", currentUser.getUsername());
							jBody.put("password", currentUser.getPassword());
							String token = Utils.generateUniqueIdFromUUID(SamsungAccessoryProtocolService.this, mWifiManager, null);
							jBody.put("token", token);
							jMessage.put("body", jBody);
						} else {
							jMessage.put("method", ERROR_NO_USER_LOGIN_DATA);
						}
						// Replies on the channel the request came in on, not CHANNEL_ID.
						mConnectionHandler.send(channelId, jMessage.toString().getBytes());
					}
				} else if (method.equals(REQUEST_DEVICE_LIST)) {
					if(jOb.has("startActivity")) {
						if(jOb.getBoolean("startActivity")) {
							shouldStartActivity = true;
						} else {
							shouldStartActivity = false;
						}
					}
					// Passes this object as the ServiceConnection, so the login check and the
					// device list reply continue in onServiceConnected.
					mServiceUtils.bindToServiceForGear(getApplicationContext(), SamsungAccessoryProtocolService.this);
				} else if(method.equals(START_SESSION)) {
					
				} else if(method.equals(RESTART_SESSION)) {
					// Set before binding so onServiceConnected sees it; when the gear service is
					// already connected no bind happens and the flag waits for the next
					// connection.
					mRestartSessionRequested = true;
					if(!mServiceUtils.isGearConnected()) {
						mServiceUtils.bindToServiceForGear(getApplicationContext(), SamsungAccessoryProtocolService.this);
					}
				} else if(method.equals(STOP_SESSION)) {
					// The stop is echoed to the peer either way: on a worker thread when the
					// application is connected, otherwise inline after marking isStopRequested;
					// the unbind below always follows.
					if(mServiceUtils.isApplicationConnected()) {
						new Thread(new Runnable() {
							
							@Override
							public void run() {
								if(mConnectionHandler != null) {
									try {
										JSONObject jOb = new JSONObject();
										jOb.put("method", STOP_SESSION);
										mConnectionHandler.send(CHANNEL_ID, jOb.toString().getBytes());
									} catch(Exception e) {
										e.printStackTrace();
									}
								}
							}
						}).start();
					} else {
						isStopRequested = true;
						if(mConnectionHandler != null) {
							try {
								JSONObject jMsg = new JSONObject();
								jMsg.put("method", STOP_SESSION);
								mConnectionHandler.send(CHANNEL_ID, jMsg.toString().getBytes());
							} catch(Exception e) {
								e.printStackTrace();
							}
						}
					}
					mServiceUtils.unbindFromServiceForGear();
				} else if(method.equals(REQUEST_DEVICE_SCHEDULE_COMMAND)) {
					String hashedDeviceMac = jOb.getString("hashedDeviceMac");
					mServiceUtils.getScheduleList(hashedDeviceMac);
				} else if(method.equals(SEND_QUICK_RUN_SCHEDULE_COMMAND)) {
					String hashedDeviceMac = jOb.getString("hashedDeviceMac");
					int command = jOb.getInt("scheduleCommandType");
					String deviceType = jOb.getString("deviceType");
					
					int day = jOb.getInt("day");
					int hour = jOb.getInt("hour");
					int minute = jOb.getInt("minute");
					int second = jOb.getInt("second");
					int index = jOb.getInt("index");
					String onVal = jOb.getString("command");
					
					ArrayList<ScheduleTimeData> scdTimeList = new ArrayList<ScheduleTimeData>();
					ScheduleTimeData scd = new ScheduleTimeData();
					scd.setDay(day);
					// Seconds since midnight; for example hour 7, minute 30, second 15 gives
					// 7*3600 + 30*60 + 15 = 27015.
					int time = hour*3600 + minute*60 + second;
					scd.setTime(time);
					// 101 marks the quick run schedule
					scd.setUniqueNumber(ScheduleTimeData.QUICK_RUN_UNIQUE_NUMBER);
					scd.setFlag(1);
					scd.setSwitchIndex(index);
					// Any command text other than "on" is stored as 0.
					scd.setCommand(onVal.equals("on") ? 1 : 0);
					scdTimeList.add(scd);
					
					// Array length is the switch count per device type: Pid00 has 1, Pid03 has 2,
					// Pid01 has 3; an unknown type leaves null, so no power command is sent but
					// the schedule still is.
					int[] onOffFlags = null;
					if(deviceType.equals("Pid00")) {
						onOffFlags = new int[1];
					} else if(deviceType.equals("Pid03")) {
						onOffFlags = new int[2];
					} else if(deviceType.equals("Pid01")) {
						onOffFlags = new int[3];
					}
					// -1 leaves a switch untouched
					if(onOffFlags != null) {
						Arrays.fill(onOffFlags, -1);
					}
					
					// Only a scheduleCommandType of 1 also switches the target on now; for Pid03
					// with index 1 the flags become {-1, 1}, and an index past the array throws
					// into the outer catch before the schedule is sent.
					if(onOffFlags != null && command == 1) {
						onOffFlags[index] = 1;
						mServiceUtils.sendPowerCommand(hashedDeviceMac, onOffFlags);
					}
					
					// After sending, the schedule list is requested again so the peer can be told
					// its current state.
					mServiceUtils.sendScheduleList(hashedDeviceMac, scdTimeList, command);
					mServiceUtils.getScheduleList(hashedDeviceMac);
				} else if(method.equals(SEND_SWITCH_COMMAND)) {
					final String hashedDeviceMac = jOb.getString("hashedDeviceMac");
					final String onVal = jOb.getString("command");
					int index = jOb.getInt("index");
					String deviceType = jOb.getString("type");
					
					int[] onOffFlags = null;
					if(deviceType.equals("Pid00")) {
						onOffFlags = new int[1];
					} else if(deviceType.equals("Pid03")) {
						onOffFlags = new int[2];
					} else if(deviceType.equals("Pid01")) {
						onOffFlags = new int[3];
					}
					// -1 leaves a switch untouched
					if(onOffFlags != null) {
						Arrays.fill(onOffFlags, -1);
					}
					
					if(onOffFlags != null) {
						// With a user session the command goes through SmartSwitchServiceUtils;
						// otherwise it is sent over HTTP on a new thread with the raw "on"/"off"
						// text and mCurrentUser's credentials.
						if(mServiceUtils.isUserSessionStarted()) {
							onOffFlags[index] = onVal.equals("on") ? 1 : 0;
							mServiceUtils.sendPowerCommand(hashedDeviceMac, onOffFlags);
						} else {
							new Thread(new Runnable() {
								
								@Override
								public void run() {
									try {
										API.sendDeviceSwitchCommandUsingHttp(mCurrentUser.getUsername(), mCurrentUser.getPassword(), hashedDeviceMac, onVal);
									} catch(Exception e) {
										e.printStackTrace();
									}
								}
							}).start();
						}
					}
				} else if(method.equals(CHANGE_PROFILE)) {
					// The profileId from the peer is looked up as a profile uuid of the stored
					// current user, and its name is echoed back to confirm the change.
					int pid = jOb.getInt("profileId");
					SharedPreferences prefs = getSharedPreferences("SmartSwitch", MODE_PRIVATE);
					int currentUsr = prefs.getInt("currentUsr", -1);
					UserData currentUser = mDbMgr.getUser(currentUsr);
					
					ProfileData profile = mDbMgr.getProfileByUuid(currentUser.getId(), pid);
					
					if(mServiceUtils.isApplicationConnected()) {
						mServiceUtils.changeApplicationProfile(pid);
					}
					
					if(mConnectionHandler != null) {
						JSONObject jOb2 = new JSONObject();
						JSONObject jOb3 = new JSONObject();
						try {
							jOb2.put("method", CHANGE_PROFILE);
							jOb3.put("profileName", profile.getName());
							jOb2.put("body", jOb3);
							mConnectionHandler.send(CHANNEL_ID, jOb2.toString().getBytes());
						} catch(Exception e) {
							e.printStackTrace();
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		protected void onServiceConnectionLost(int reason) {
			// Clearing the socket makes every later send a no-op until a new connection is
			// accepted; the gear service binding is released as well.
			mConnectionHandler = null;
			mRestartSessionRequested = false;
			if(mServiceUtils == null) {
				mServiceUtils = SmartSwitchServiceUtils.getInstance();
			}
			mServiceUtils.unbindFromServiceForGear();
		}
	}
	
	/**
	 * Holds the service weakly so queued messages do not keep it alive; once it is collected,
	 * messages are dropped. Any exception while handling a message is swallowed.
	 */
	private class CallbackHandler extends Handler{
		private final WeakReference<SamsungAccessoryProtocolService> mService;
		
		public CallbackHandler(SamsungAccessoryProtocolService service) {
			mService = new WeakReference<SamsungAccessoryProtocolService>(service);
		}
		
		@Override
		public void handleMessage(Message message) {
			final SamsungAccessoryProtocolService service = mService.get();
			if (service != null) {
				try {
					CallbackMessage cbMsg = null;
					
					// What-codes come from SmartSwitchServiceUtils; codes not listed here are
					// ignored.
					switch (message.what) {
						case 2:
							if(SmartSwitchApplication.LOG) {
								Utils.printLog(4096, TAG, "ICE_STOP_DONE");
							}
							JSONObject message2 = new JSONObject();
							message2.put("method", STOP_SESSION);
							if(service.mConnectionHandler != null && service.isStopRequested) {
								service.isStopRequested = false;
							}
							break;
						case 3:
							if(message.obj != null) {
								cbMsg = (CallbackMessage)message.obj;
							}
							
							break;
						case 4:
							if(message.obj instanceof CallbackMessage) {
								cbMsg = (CallbackMessage)message.obj;
							} else {
								cbMsg = null;
							}
							
							if(cbMsg != null) {
								DeviceReport report = null;
								// When powerAvailability is 1, six measurements are added, each
								// joining the two parts returned by the getter with a space, for
								// example {"1.2", "A"} becomes "1.2 A".
								if(cbMsg.getObject() instanceof DeviceReport) {
									report = (DeviceReport)cbMsg.getObject();
								}
								
								if(report != null) {
									JSONObject msg = new JSONObject();
									JSONObject msg2 = new JSONObject();
									msg.put("method", DEVICE_REPORT_RECEIVED);
									msg2.put("hashedDeviceMac", report.getHashedMac());
									msg2.put("powerAvailability", report.getPowerAvail());
									if(report.getPowerAvail() == 1) {
										String[] rmsCurrent = report.getRmsCurrentText(service.getApplicationContext());
										msg2.put("rmsCurrent", rmsCurrent[0] + " " + rmsCurrent[1]);
										String[] peakCurrent = report.getPeakCurrentText(service.getApplicationContext());
										msg2.put("peakCurrent", peakCurrent[0] + " " + peakCurrent[1]);
										String[] rmsVolt = report.getRmsVoltText(service.getApplicationContext());
										msg2.put("rmsVolt", rmsVolt[0] + " " + rmsVolt[1]);
										String[] rmsPower = report.getRmsPowerText(service.getApplicationContext());
										msg2.put("rmsPower", rmsPower[0] + " " + rmsPower[1]);
										String[] totalUsage = report.getTotalUsageText(service.getApplicationContext());
										msg2.put("totalUsage", totalUsage[0] + " " + totalUsage[1]);
										String[] lineFrequency = report.getLineFrequencyText(service.getApplicationContext());
										msg2.put("lineFrequency", lineFrequency[0] + " " + lineFrequency[1]);
									}
									msg2.put("lastManipulatedTime", report.getLastManipulatedTime());
									msg2.put("deviceRunningTime", report.getDeviceRunningTime());
									msg2.put("switchState", report.getSwitchState().getRawSwitchState());
									// The body is stored as a JSON string rather than a nested
									// object, so the peer must parse it a second time.
									msg.put("body", msg2.toString());
									
									if(service.mConnectionHandler != null) {
										service.mConnectionHandler.send(CHANNEL_ID, msg.toString().getBytes());
									}
								}
							}
							break;
						case 7:
							if(message.obj instanceof CallbackMessage) {
								cbMsg = (CallbackMessage)message.obj;
							} else {
								cbMsg = null;
							}
							
							if(cbMsg == null || cbMsg.getObject() == null)
								break;
							
							// The loop stops at the first quick-run entry; if none matches,
							// schedule ends as the last element, which is why the check below
							// tests uniqueNumber again, and an empty list leaves it null.
							ArrayList<ScheduleTimeData> list = (ArrayList<ScheduleTimeData>)cbMsg.getObject();
							ScheduleTimeData schedule = null;
							for(int i=0; i<list.size(); i++) {
								schedule = list.get(i);
								// 101 marks the quick run schedule
								if(schedule.getUniqueNumber() == ScheduleTimeData.QUICK_RUN_UNIQUE_NUMBER) {
									break;
								}
							}
							JSONObject msg = new JSONObject();
							JSONObject msg2 = new JSONObject();
							msg.put("method", DEVICE_SCHEDULE_RECEIVED);
							msg2.put("hashedDeviceMac", cbMsg.getHashedMac());
							if(schedule != null && schedule.getUniqueNumber() == ScheduleTimeData.QUICK_RUN_UNIQUE_NUMBER) {
								msg2.put("isQuickScheduleExist", true);
								msg2.put("day", schedule.getDay());
								// Splits seconds since midnight back into parts: 27015 gives
								// 27015/3600 = 7 hours, 27015%3600 = 1815, then 1815/60 = 30
								// minutes and 1815%60 = 15 seconds.
								msg2.put("hour", schedule.getTime()/3600);
								msg2.put("minute", (schedule.getTime()%3600)/60);
								msg2.put("second", (schedule.getTime()%3600)%60);
								msg2.put("switchIndex", schedule.getSwitchIndex());
								msg2.put("command", schedule.getCommand());
							} else {
								msg2.put("isQuickScheduleExist", false);
							}
							msg.put("body", msg2);
							msg.put("is_slow_update_data", false);
							
							if(service.mConnectionHandler != null) {
								service.mConnectionHandler.send(CHANNEL_ID, msg.toString().getBytes());
							}
							
							break;
						case 6:
							if(message.obj instanceof CallbackMessage) {
								cbMsg = (CallbackMessage)message.obj;
							}
							
							if(cbMsg != null && cbMsg.getObject() instanceof SensorReport) {
								SensorReport report = (SensorReport)cbMsg.getObject();
							}
							
							break;
						case 8:
							if(message.obj != null) {
								cbMsg = (CallbackMessage)message.obj;
							}
							if(cbMsg != null) {
								if(SmartSwitchApplication.LOG) {
									Utils.printLog(4096, "SmartSwitch", "CALLBACK - ERROR:" + cbMsg.getValue());
								}
								
								// Error values 100 and 111 are reported as no internet, 105 as a
								// disconnected remote device with its hashed MAC; any other value
								// is only logged.
								switch(cbMsg.getValue()) {
									case 100:
									case 111:
										JSONObject errMsg = new JSONObject();
										errMsg.put("method", ERROR_NO_INTERNET_CONNECTION);
										if(service.mConnectionHandler != null) {
											service.mConnectionHandler.send(CHANNEL_ID, errMsg.toString().getBytes());
										}
										break;
									case 105:
										JSONObject jMsg = new JSONObject();
										JSONObject body = new JSONObject();
										jMsg.put("method", ERROR_REMOTE_DEVICE_DISCONNECTED);
										body.put("hashedDeviceMac", cbMsg.getHashedMac());
										jMsg.put("body", body);
										if(service.mConnectionHandler != null) {
											service.mConnectionHandler.send(CHANNEL_ID, jMsg.toString().getBytes());
										}
										break;
								}
							}
							
							break;
						case 9:
							if(SmartSwitchApplication.LOG) {
								Utils.printLog(4096, "SmartSwitch", "CALLBACK - ICE_DESTROY_DONE");
							}
							// The whole process is killed only when the phone application is not
							// connected; otherwise nothing happens.
							if(!service.mServiceUtils.isApplicationConnected())
								android.os.Process.killProcess(android.os.Process.myPid());
							break;
						case 5:
							break;
						case 211:
							// The server device query starts only once the event source is running
							// and no query is already in flight; the flag is reset when the thread
							// finishes, even after an error.
							if(service.mServiceUtils != null
									&& service.mServiceUtils.isEventSourceStarted()
									&& !service.mIsDeviceDataRequestedToServer) {
								service.mIsDeviceDataRequestedToServer = true;
								
								new Thread(new Runnable() {
									
									@Override
									public void run() {
										try {
											queryUserDeviceInfoFromServer();
										} catch(Exception e) {
											e.printStackTrace();
										}
										service.mIsDeviceDataRequestedToServer = false;
									}
								}).start();
							}
								
							break;
						case 212:
							if(service.mConnectionHandler != null) {
								JSONObject jMsg = new JSONObject();
								jMsg.put("method", USER_PASSWORD_CHANGED);
								service.mConnectionHandler.send(CHANNEL_ID, jMsg.toString().getBytes());
							}
							break;
						case 213:
							if(service.mConnectionHandler != null) {
								JSONObject jMsg = new JSONObject();
								jMsg.put("method", INVALID_USER_CREDENTIAL);
								service.mConnectionHandler.send(CHANNEL_ID, jMsg.toString().getBytes());
							}
							break;
						case 110:
							if(service.mConnectionHandler != null) {
								JSONObject jMsg = new JSONObject();
								jMsg.put("method", NETOWKR_TYPE_CHANGED);
								service.mConnectionHandler.send(CHANNEL_ID, jMsg.toString().getBytes());
							}
							break;
						case 101:
							if(service.mConnectionHandler != null) {
								JSONObject jMsg = new JSONObject();
								jMsg.put("method", ERROR_NO_INTERNET_CONNECTION);
								service.mConnectionHandler.send(CHANNEL_ID, jMsg.toString().getBytes());
							}
							break;
						case CLOSE_SAP_CONNECTION:
							// Runs on the outer service instance this inner handler belongs to.
							disconnectSAP();
							break;
					}
				} catch(Exception e) {
				}
			}
		}
	}
	
	/**
	 * Only closes the socket; the reference is cleared in onServiceConnectionLost, not here.
	 */
	public void disconnectSAP() {
		if(mConnectionHandler != null) {
			mConnectionHandler.close();
		}
	}
	
	/**
	 * Builds one reply that starts as DEVICE_LIST_RECEIVED and is overwritten by an error method
	 * when the user is missing or verification fails; it is sent on getServiceChannelId(0) at the
	 * end.
	 */
	private void verifyLoginStatus() {
		SharedPreferences prefs = getSharedPreferences("SmartSwitch", MODE_PRIVATE);
		int currentUsr = prefs.getInt("currentUsr", -1);
		UserData currentUser = mDbMgr.getUser(currentUsr);
		
		try {
			JSONObject msgOb = new JSONObject();
			msgOb.put("method", DEVICE_LIST_RECEIVED);
			if(currentUser == null) {
				msgOb.put("method", ERROR_NO_USER_LOGIN_DATA);
			} else {
				mCurrentUser = currentUser;
				if(TextUtils.isEmpty(currentUser.getPassword()) || TextUtils.isEmpty(currentUser.getUsername())) {
					msgOb.put("method", ERROR_NO_USER_LOGIN_DATA);
				} else {
					boolean ping = false;
					JSONObject jOb = null;
					String username = currentUser.getUsername();
					String hashedUsername = mServiceUtils.hashString(username);
					long startTime = System.currentTimeMillis();
					
					// Bound to the default network before the server calls so the ping and the
					// request go out over it.
					Utils.setProcessToDefaultNetwork(mConnectivityManager);
					
					// Retries while the ping fails or no response came back, unless offline mode
					// is on, for up to 10000 ms from startTime; there is no pause between
					// attempts.
					do {
						//Verify user data from server
						ping = Utils.tryPingCheck();
						if(!ping) {
							Utils.printLog(8192, "SmartSwitch", "Ping failed");
						}
						
						jOb = API.verityUserSigninToken(mServiceUtils.getServerUrl(currentUser.getRegion()),
								hashedUsername, currentUser.getPassword(),
								Utils.generateUniqueIdFromUUID(this, mWifiManager, null), Utils.getSoftwareVersion(this),
								WEARABLE);
					} while((!ping || jOb == null) && !mServiceUtils.isOfflineMode() && ((System.currentTimeMillis() - startTime) <= 10000));
					
					// The server response becomes the body; result 1 registers callbacks, a
					// matching token also registers FCM, result 2 means no usable login, and any
					// other result keeps DEVICE_LIST_RECEIVED with the body.
					if(jOb != null && ping) {
						msgOb.put("body", jOb);
						if(jOb.has("result") && jOb.getInt("result") == 1) {
							mServiceUtils.registerSAPforGearCallback(mCallbackHandler);
							if(jOb.getInt("result") == 1 && jOb.getInt("isTokenMatch") == 1) {
								mServiceUtils.registerFCM(this);
							}
							
							if(mServiceUtils.isApplicationConnected()) {
								// profileId is added only when that profile has no devices in the
								// local database.
								ProfileData profile = mDbMgr.getProfileByUuid(currentUser.getId(), mServiceUtils.getCurrentProfileId());
								if(profile != null) {
									ArrayList<DeviceData> list = mDbMgr.getDeviceList(currentUser.getId(), profile.getUuid());
									if(list == null || list.isEmpty()) {
										msgOb.put("profileId", mServiceUtils.getCurrentProfileId());
									}
								}
								
								// The handler is attached to the event source only when the
								// application is connected; otherwise the default profile becomes
								// current below.
								mServiceUtils.setTizenSAPHandlerToEventSource(mCallbackHandler);
							} else {
								ProfileData profile = mDbMgr.getDefaultProfile(currentUser.getId());
								if(profile != null) {
									ArrayList<DeviceData> list = mDbMgr.getDeviceList(currentUser.getId(), profile.getUuid());
									if(!mServiceUtils.isApplicationConnected()) {
										mServiceUtils.setCurrnetUserId(currentUser.getId());
										mServiceUtils.setCurrentProfileId(profile.getUuid());
										if(list == null || list.isEmpty()) {
											msgOb.put("profileId", profile.getUuid());
										}
									}
								}
							}
						} else if(jOb.has("result") && jOb.getInt("result") == 2) {
							msgOb.put("method", ERROR_NO_USER_LOGIN_DATA);
						}
					} else {
						msgOb.put("method", ERROR_UNABLE_TO_VERIFY_USER_DATA_FROM_SERVER);
					}
				}
			}
			
			if(mConnectionHandler != null) {
				// A missing socket discards the whole verification result.
				mConnectionHandler.send(getServiceChannelId(0), msgOb.toString().getBytes());
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Refreshes device data from the server for mCurrentUser and returns quietly when the user or
	 * either credential is missing.
	 */
	private void queryUserDeviceInfoFromServer() {
		try {
			if(mCurrentUser != null) {
				if(TextUtils.isEmpty(mCurrentUser.getPassword()) || TextUtils.isEmpty(mCurrentUser.getUsername()))
					return;
				
				boolean ping = false;
				JSONObject jOb = null;
				String username = mCurrentUser.getUsername();
				String hashedUsername = mServiceUtils.hashString(username);
				long startTime = System.currentTimeMillis();
				
				//Check server is alive by pinging
				do {
					ping = Utils.tryPingCheck();
					if(!ping) {
						Utils.printLog(8192, "SmartSwitch", "Ping failed");
					}
					
					jOb = API.queryUserInfo(mServiceUtils.getServerUrl(mCurrentUser.getRegion()),
							hashedUsername, mCurrentUser.getPassword(), Utils.generateUniqueIdFromUUID(this, mWifiManager, null));
				} while((!ping || jOb == null) && ((System.currentTimeMillis() - startTime) <= 10000));
				
				if(jOb != null && ping) {
					if(jOb.getInt("result") == 1 && jOb.getInt("isTokenMatch") == 1) {
						int status = jOb.getInt("state");
						// States 1 and 6 both update local device names and remote control status,
						// but only state 1 forwards the data to the peer.
						if(status == 1 || status == 6) {
							if(jOb.has("devices") && !jOb.isNull("devices")) {
								JSONObject jsonDeviceObject = jOb.getJSONObject("devices");
								int count = jsonDeviceObject.getInt("count");
								if(count > 0) {
									JSONArray deviceList = jsonDeviceObject.getJSONArray("devices");
									
									ArrayList<DeviceData> devList = new ArrayList<DeviceData>();
									
									// Reads as many entries as the server's count; entries
									// DeviceData.parseDeviceJSONData cannot parse come back null
									// and are skipped.
									for(int i=0; i<count; i++) {
										DeviceData device = DeviceData.parseDeviceJSONData(deviceList.getJSONObject(i), mCurrentUser.getId());
										if(device != null) {
											devList.add(device);
										}
									}
									
									mDbMgr.updateDeviceNameAndRemoteControlStatusToLocalDB(devList);
								}
							}
							if(status == 1) {
								JSONObject message = new JSONObject();
								message.put("method", DEVICE_REPORT_RECEIVED);
								message.put("isTokenMatch", 1);
								if(jOb.has("devices")) {
									// Devices are sent as a JSON string, and is_slow_update_data
									// true tells this from the schedule reply, which sends false.
									message.put("body", jOb.get("devices").toString());
								}
								if(jOb.has("server_time")) {
									message.put("server_time", jOb.get("server_time"));
								}
								message.put("is_slow_update_data", true);
								
								if(mConnectionHandler != null) {
									mConnectionHandler.send(CHANNEL_ID, message.toString().getBytes());
								}
							}
						}
					}
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Lets in-process clients that bind to this service call it directly.
	 */
	public class SAPLocalBinder extends Binder {
		public SamsungAccessoryProtocolService getService() {
			return SamsungAccessoryProtocolService.this;
		}
	}
}
