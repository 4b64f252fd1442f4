/*
 * Drives the account entry screen, which has a sign-in form and a sign-up form. Unless the user
 * has saved the opt-out flag, each request button first shows a consent dialog. Both requests
 * check connectivity and show a progress dialog on the calling thread. A worker thread then
 * verifies the hashed username with the server, registers or signs in, and mirrors the account
 * into the local database and the "currentUsr" preference. A successful sign-in also syncs the
 * server's devices and profiles into the database and asks MainActivity to switch to the device
 * list. Dialogs are posted to the UI thread, and service callbacks reach the fragment through
 * CallbackHandler, registered once the view exists.
 */
package com.zalvavel.smartswitch.main;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.zalvavel.smartswitch.R;
import com.zalvavel.smartswitch.adapters.LocationSpinnerAdapter;
import com.zalvavel.smartswitch.application.SmartSwitchApplication;
import com.zalvavel.smartswitch.data.CallbackMessage;
import com.zalvavel.smartswitch.data.DeviceData;
import com.zalvavel.smartswitch.data.ProfileData;
import com.zalvavel.smartswitch.data.UserData;
import com.zalvavel.smartswitch.services.SmartSwitchServiceUtils;
import com.zalvavel.smartswitch.utils.API;
import com.zalvavel.smartswitch.utils.DbMgr;
import com.zalvavel.smartswitch.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Starts in sign-in mode. mCurrentMode records which form is on screen, so switching forms clears
 * only the fields of the form being left. All three buttons share this fragment as their click
 * listener.
 */
public class SignupFragment extends Fragment implements OnClickListener {

	/**
	 * Values held by mCurrentMode and returned by getCurrentMode.
	 */
	public static final int MODE_SIGNUP = 0;
	public static final int MODE_SIGNIN = 1;

	private Button mShowSignupBtn;
	private Button mRequestSignupBtn;
	private Button mRequestSigninBtn;

	private View mSignupView;
	private View mSigninView;

	private EditText mSignupUsername;
	private EditText mSigninUserName;
	private EditText mSignupPassword;
	private EditText mSigninPassword;
	private EditText mSignupEmailAddress;

	private Spinner mSignupRegionSpinner;
	private Spinner mSigninRegionSpinner;

	/**
	 * The four fields below are assigned in onViewCreated. Worker threads re-create mDbMgr from
	 * mContext if it is null when they need it.
	 */
	private DbMgr mDbMgr;
	private Context mContext;
	private SharedPreferences mPreference;
	private SmartSwitchServiceUtils mServiceUtils;

	/**
	 * Set to MODE_SIGNIN in onViewCreated and changed only by showSignupView and showSigninView.
	 */
	private int mCurrentMode;

	/**
	 * Set on each path that stores a user: true when the local database already had the account,
	 * false when a row was added. Read only by the log line in startDeviceActivity.
	 */
	private boolean mIsExistingUser = false;
	/**
	 * Guards the two five-argument dialogs. It is set when one is shown and cleared when either of
	 * its buttons is pressed, so a second such dialog is dropped while one is open. The
	 * two-argument showErrorDialog and the other dialogs do not consult it.
	 */
	private boolean mIsErrorDialogVisible = false;

	/**
	 * Created with the field initializers and registered with the service utils in onViewCreated.
	 * It holds the fragment only weakly.
	 */
	private CallbackHandler mCallbackHandler = new CallbackHandler(this);

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Inflating with a null parent means the root's layout_ attributes are not resolved
		// against any container.
		ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.activity_signup, null);

		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		((MainActivity) getActivity()).showToolBar(false);

		// Kept for the worker threads, which fall back to DbMgr.getInstance(mContext) when mDbMgr
		// is null.
		mContext = getActivity();

		mDbMgr = DbMgr.getInstance(getActivity());
		mServiceUtils = ((MainActivity) getActivity()).getServiceUtil();
		// From here on, service events are delivered to CallbackHandler.handleMessage.
		mServiceUtils.registerCallback(mCallbackHandler);

		// This "SmartSwitch" preference file holds "currentUsr" and
		// "do_not_show_sign_up_message_dialog", both read and written throughout this class.
		mPreference = getActivity().getSharedPreferences("SmartSwitch", Context.MODE_PRIVATE);

		mShowSignupBtn = (Button) view.findViewById(R.id.show_signup_btn);
		mRequestSignupBtn = (Button) view.findViewById(R.id.request_signup_btn);
		mRequestSigninBtn = (Button) view.findViewById(R.id.request_signin_btn);
		mSignupUsername = (EditText) view.findViewById(R.id.signup_username_field);
		mSigninUserName = (EditText) view.findViewById(R.id.signin_username_field);
		mSignupPassword = (EditText) view.findViewById(R.id.signup_password);
		mSigninPassword = (EditText) view.findViewById(R.id.signin_password);
		mSignupEmailAddress = (EditText) view.findViewById(R.id.signup_email);
		mSignupRegionSpinner = (Spinner) view.findViewById(R.id.signup_server_location_spinner);
		mSigninRegionSpinner = (Spinner) view.findViewById(R.id.signin_server_location_spinner);

		// Both spinners list the same region names, each through its own adapter instance. A
		// selected position p is later sent as region p + 1.
		String[] locationArray = getResources().getStringArray(R.array.region_array);
		LocationSpinnerAdapter regionSigninSpinnerAdapter = new LocationSpinnerAdapter(getActivity(), R.layout.action_spinner_item, locationArray);
		LocationSpinnerAdapter regionSignupSpinnerAdapter = new LocationSpinnerAdapter(getActivity(), R.layout.action_spinner_item, locationArray);
		mSignupRegionSpinner.setAdapter(regionSigninSpinnerAdapter);
		mSigninRegionSpinner.setAdapter(regionSignupSpinnerAdapter);
		mSignupView = view.findViewById(R.id.signup_layout);
		mSigninView = view.findViewById(R.id.signin_layout);

		// A null transformation shows the usernames as plain text.
		mSignupUsername.setTransformationMethod(null);
		mSigninUserName.setTransformationMethod(null);

		// Set Click listener
		mShowSignupBtn.setOnClickListener(this);
		// The request buttons stay disabled until the password watchers below see both a password
		// and a username.
		mRequestSignupBtn.setEnabled(false);
		mRequestSigninBtn.setEnabled(false);
		mRequestSignupBtn.setOnClickListener(this);
		mRequestSigninBtn.setOnClickListener(this);

		// Add TextChanged Listener

		mSignupPassword.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Enables sign-up only when both password and username have text; for example,
				// password "a" with an empty username keeps it disabled. The state is recomputed
				// only when the password text changes, not when the username does.
				if (s.length() > 0) {
					if (mSignupUsername.getText().toString().length() > 0) {
						mRequestSignupBtn.setEnabled(true);
					} else {
						mRequestSignupBtn.setEnabled(false);
					}
				} else {
					mRequestSignupBtn.setEnabled(false);
				}
			}
		});

		mSigninPassword.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Same rule as the sign-up watcher, applied to the sign-in fields and button.
				if (s.length() > 0) {
					if (mSigninUserName.getText().toString().length() > 0) {
						mRequestSigninBtn.setEnabled(true);
					} else {
						mRequestSigninBtn.setEnabled(false);
					}
				} else {
					mRequestSigninBtn.setEnabled(false);
				}
			}
		});

		// Matches the sign-in form being the one the request flows read by default.
		mCurrentMode = MODE_SIGNIN;

		// If the saved id matches a local user, that user's name pre-fills the sign-in username.
		// The default -1 is passed on when nothing was saved.
		int currentUsrId = getActivity().getSharedPreferences("SmartSwitch", Context.MODE_PRIVATE).getInt("currentUsr", -1);

		UserData userData = mDbMgr.getUser(currentUsrId);

		if (userData != null) {
			mSigninUserName.setText(userData.getUsername());
		}

		// Position 0 on both spinners, which the requests send as region 1.
		mSignupRegionSpinner.setSelection(0);
		mSigninRegionSpinner.setSelection(0);

		((MainActivity) getActivity()).hideDrawerHandle();
	}

	/**
	 * Returns MODE_SIGNIN or MODE_SIGNUP, depending on which form was shown last.
	 */
	public int getCurrentMode() {
		return mCurrentMode;
	}

	/**
	 * Marks MainActivity as finishing, then closes it. The email-verification dialog calls this
	 * from its OK button when asked to exit.
	 */
	public void stop() {
		((MainActivity) getActivity()).setFinish(true);
		((MainActivity) getActivity()).finishActivity();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onClick(View v) {

		// Each request button first shows the consent dialog unless the opt-out flag is saved. The
		// dialog's OK button then performs the same request.
		switch (v.getId()) {
		case R.id.show_signup_btn: {
			showSignupView();
		}
			break;
		case R.id.request_signin_btn: {
			if (!mPreference.getBoolean("do_not_show_sign_up_message_dialog", false)) {
				// Arguments: run sign-in, not sign-up, without forced login, reading the sign-in
				// fields.
				showUserSignupPageMessage(true, false, false, false);
			} else {
				requestSignin(false, false);
			}
		}
			break;
		case R.id.request_signup_btn: {
			if (!mPreference.getBoolean("do_not_show_sign_up_message_dialog", false)) {
				// Arguments: run sign-up only. The last two flags matter only for sign-in.
				showUserSignupPageMessage(false, true, false, false);
			} else {
				requestSignup();
			}
		}
			break;
		default:
			break;
		}
	}

	/**
	 * Shows the sign-up form. When coming from sign-in, it clears the sign-in password and
	 * re-applies masking if that field has none, so the password is hidden when that form returns.
	 */
	private void showSignupView() {

		mSignupView.setVisibility(View.VISIBLE);
		mSigninView.setVisibility(View.GONE);

		if (mCurrentMode == MODE_SIGNIN) {
			mSigninPassword.setText("");
			PasswordTransformationMethod method = null;

			if (mSigninPassword.getTransformationMethod() == null) {
				method = new PasswordTransformationMethod();
				mSigninPassword.setTransformationMethod(method);
			}
		}
		mCurrentMode = MODE_SIGNUP;
	}

	/**
	 * Mirror of showSignupView. When leaving sign-up, it clears that form's username and password
	 * and restores masking on the password.
	 */
	public void showSigninView() {

		mSignupView.setVisibility(View.GONE);
		mSigninView.setVisibility(View.VISIBLE);

		if (mCurrentMode == MODE_SIGNUP) {
			mSignupUsername.setText("");
			mSignupPassword.setText("");
			PasswordTransformationMethod method = null;

			if (mSignupPassword.getTransformationMethod() == null) {
				method = new PasswordTransformationMethod();
				mSignupPassword.setTransformationMethod(method);
			}
		}
		mCurrentMode = MODE_SIGNIN;
	}

	/**
	 * Runs in two stages. On the calling thread it checks connectivity, shows the progress dialog,
	 * hides the keyboard and binds to the default network. A worker thread then validates the
	 * email and asks the server whether the hashed username exists; only result 1 with isUserExist
	 * 0 leads to registration. Success stores the user locally and ends in the email-verification
	 * dialog. Every other outcome shows an error.
	 */
	public void requestSignup() {

		boolean isWifiConnected = Utils.isInternetConnected(((MainActivity) getActivity()).getConnectivityManager());

		// Returns before the progress dialog is shown, so there is nothing to hide on this path.
		if (!isWifiConnected) {
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					showErrorDialog(getString(R.string.error), getString(R.string.error_data_disconnected));
				}
			});
			return;
		}

		((MainActivity) getActivity()).showProgressDialog(getResources().getString(R.string.requesting_signup));

		// Hides the soft keyboard only when some view currently has focus.
		View view = getActivity().getCurrentFocus();
		if (view != null) {
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}

		Utils.setProcessToDefaultNetwork(((MainActivity) getActivity()).getConnectivityManager());

		new Thread(new Runnable() {

			@Override
			public void run() {

				// The form fields are read here on the worker thread, after the click, so their
				// contents at this moment are what is sent.
				String email = mSignupEmailAddress.getText().toString();
				// Spinner position 0 becomes region 1, and position 2 becomes region 3. The region
				// selects the server URL and is stored with the user.
				final int region = mSignupRegionSpinner.getSelectedItemPosition() + 1;
				final String username = mSignupUsername.getText().toString();
				final String password = mSignupPassword.getText().toString();

				// An invalid email shows an error and hides the progress dialog without any
				// network call.
				if (Utils.isValidEmailAddress(email)) {
					final String emailAddress = email;
					// Only the hashed username goes to the existence check. The plain username
					// goes to registration alongside it.
					String hashUsername = mServiceUtils.hashString(username);

					Utils.setProcessToDefaultNetwork(((MainActivity) getActivity()).getConnectivityManager());

					JSONObject response = API.verifyUserName(mServiceUtils.getServerUrl(region), hashUsername);
					if (response != null) {
						// Both start at -1, so a missing key or a JSON error falls into a
						// server-error branch. Because result is read first, a reply that has
						// result but no isUserExist keeps result 1 and ends in the final else
						// below.
						int result = -1;
						int isUserExist = -1;
						try {
							result = response.getInt("result");
							isUserExist = response.getInt("isUserExist");
						} catch (JSONException e1) {
							e1.printStackTrace();
						}

						// Outcomes: result 1 with isUserExist 0 registers, and isUserExist 1
						// reports the name as taken. Any other combination, or a null response,
						// reports a server error.
						if (result == 1) {
							if (isUserExist == 0) {
								// Sends the hashed username, the raw password, a device id derived
								// with the Wi-Fi manager, the plain username, the email and the
								// app version.
								JSONObject obj = API.registerUser(mServiceUtils.getServerUrl(region), hashUsername, password,
										Utils.generateUniqueIdFromUUID(getActivity(), ((MainActivity) getActivity()).getWifiManager(), null),
										username, email, Utils.getSoftwareVersion(getActivity()));

								if (obj != null) {
									int addResult = -1;
									String hash_password = "";
									long serverTime = -1;
									try {
										// Each key is optional. If "result" is absent, result
										// still holds the 1 from verifyUserName, so success then
										// depends on add_result alone.
										if (obj.has("result")) {
											result = obj.getInt("result");
										}
										if (obj.has("add_result")) {
											addResult = obj.getInt("add_result");
										}
										if (obj.has("password")) {
											hash_password = obj.getString("password");
										}

										if (obj.has("server_time")) {
											serverTime = obj.getLong("server_time");
										}
									} catch (JSONException e) {
										e.printStackTrace();
									}

									// Success needs both result 1 and add_result 1. Either one
									// failing shows the same server error.
									if (result == 1) {
										if (addResult == 1) {

											// serverTime stays -1 when the reply had no
											// server_time.
											Utils.startTimer(serverTime);

											if (mDbMgr == null) {
												mDbMgr = DbMgr.getInstance(mContext);
											}

											long id = -1;
											// Reuses a local row that matches the username, the
											// returned password hash and the region. Otherwise it
											// inserts a row with an empty password and the entered
											// email.
											UserData result_user = mDbMgr.isUserExist(username, hash_password, region);
											if (result_user != null) {
												id = result_user.getId();
												mIsExistingUser = true;
											} else {
												id = mDbMgr.addUser(username, "", emailAddress, region);
												mIsExistingUser = false;
											}

											// The id is narrowed from long to int here and in the
											// preference, as elsewhere in this class.
											final UserData user = mDbMgr.getUser((int) id);

											// The new user becomes current in two places: in
											// preferences, where startDeviceActivity and later
											// launches read it, and in MainActivity.
											SharedPreferences.Editor editor = mPreference.edit();
											editor.putInt("currentUsr", (int) id);
											editor.apply();
											((MainActivity) getActivity()).setCurrentUser((int) id);

											getActivity().runOnUiThread(new Runnable() {

												@Override
												public void run() {
													String title = getString(R.string.email_verification_title);
													String message = String.format(getString(R.string.email_verification_message), emailAddress);
													// The dialog offers a resend button and closes the
													// app on OK, because the new account still needs
													// email verification.
													showRequireEmailVerificationDialog(title, message, region, user, true, true);
												}
											});

										} else {
											((MainActivity) getActivity()).hideProgressDialog();
											// Failure paths hide the progress dialog from the
											// worker thread and post only the error dialog to the
											// UI thread.
											getActivity().runOnUiThread(new Runnable() {
												public void run() {
													showErrorDialog(getResources().getString(R.string.server_error), getResources().getString(R.string.retry_again));
												}
											});
										}
									} else {
										((MainActivity) getActivity()).hideProgressDialog();
										getActivity().runOnUiThread(new Runnable() {
											public void run() {
												showErrorDialog(getResources().getString(R.string.server_error), getResources().getString(R.string.retry_again));
											}
										});
									}
								} else {
									((MainActivity) getActivity()).hideProgressDialog();
									getActivity().runOnUiThread(new Runnable() {
										public void run() {
											showErrorDialog(getResources().getString(R.string.server_error), getResources().getString(R.string.retry_again));
										}
									});
								}
							} else if (isUserExist == 1) {

								((MainActivity) getActivity()).hideProgressDialog();
								getActivity().runOnUiThread(new Runnable() {
									public void run() {
										showErrorDialog(getResources().getString(R.string.error), getResources().getString(R.string.username_exist));
									}
								});
							} else {
								((MainActivity) getActivity()).hideProgressDialog();
								getActivity().runOnUiThread(new Runnable() {
									public void run() {
										showErrorDialog(getResources().getString(R.string.server_error), getResources().getString(R.string.retry_again));
									}
								});
							}
						} else {
							((MainActivity) getActivity()).hideProgressDialog();
							getActivity().runOnUiThread(new Runnable() {
								public void run() {
									showErrorDialog(getResources().getString(R.string.server_error), getResources().getString(R.string.retry_again));
								}
							});
						}
					} else {
						((MainActivity) getActivity()).hideProgressDialog();
						getActivity().runOnUiThread(new Runnable() {
							public void run() {
								showErrorDialog(getResources().getString(R.string.server_error), getResources().getString(R.string.retry_again));
							}
						});
					}
				} else {
					getActivity().runOnUiThread(new Runnable() {
						public void run() {
							showErrorDialog(getString(R.string.error), getString(R.string.invalid_email_form));
							((MainActivity) getActivity()).hideProgressDialog();
						}
					});
					return;
				}
			}
		}).start();
	}

	/**
	 * isForceLogin is passed to API.signinUser and also decides whether an "already logged in"
	 * reply counts as success. isFromSignup selects which form supplies the credentials, while the
	 * region always comes from the sign-in spinner. As in requestSignup, the connectivity check,
	 * progress dialog and keyboard are handled on the calling thread and the server calls run on a
	 * worker thread.
	 */
	private void requestSignin(final boolean isForceLogin, final boolean isFromSignup) {
		boolean isWifiConnected = Utils.isInternetConnected(((MainActivity) getActivity()).getConnectivityManager());

		if (!isWifiConnected) {
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					showErrorDialog(getString(R.string.error), getString(R.string.error_data_disconnected));
				}
			});
			return;
		}

		((MainActivity) getActivity()).showProgressDialog(getResources().getString(R.string.requesting_signin));

		View view = getActivity().getCurrentFocus();
		if (view != null) {
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}

		new Thread(new Runnable() {

			@Override
			public void run() {

				String username = "";
				final String password;

				// isFromSignup true reads the sign-up form's username and password; otherwise the
				// sign-in form's are used.
				if (isFromSignup) {
					username = mSignupUsername.getText().toString();
					password = mSignupPassword.getText().toString();
				} else {
					username = mSigninUserName.getText().toString();
					password = mSigninPassword.getText().toString();
				}

				// The region comes from the sign-in spinner even when the credentials come from
				// the sign-up form. Position p becomes region p + 1.
				int region = mSigninRegionSpinner.getSelectedItemPosition() + 1;
				// The hash is logged only when SmartSwitchApplication.LOG is on.
				String hashUsername = mServiceUtils.hashString(username);

				if (SmartSwitchApplication.LOG)
					Utils.printLog(4096, "SmartSwitch", "hashUsername: " + hashUsername);

				Utils.setProcessToDefaultNetwork(((MainActivity) getActivity()).getConnectivityManager());

				// Same existence check as sign-up. Here isUserExist 1 proceeds, 0 gives the
				// generic invalid-credentials message, and anything else gives a server error.
				JSONObject response = API.verifyUserName(mServiceUtils.getServerUrl(region), hashUsername);
				if (response != null) {

					int result = -1;
					int isUserExist = -1;
					try {
						result = response.getInt("result");
						isUserExist = response.getInt("isUserExist");
					} catch (JSONException e1) {
						e1.printStackTrace();
					}

					if (result == 1) {
						if (isUserExist == 1) {

							if (mDbMgr == null) {
								mDbMgr = DbMgr.getInstance(mContext);
							}

							// Sends the hashed username, raw password, device id, app version and
							// the force flag.
							JSONObject obj = API.signinUser(mServiceUtils.getServerUrl(region), hashUsername, password,
									Utils.generateUniqueIdFromUUID(getActivity(), ((MainActivity) getActivity()).getWifiManager(), null),
									Utils.getSoftwareVersion(getActivity()), isForceLogin);

							if (obj != null) {
								int login_result = -1;
								int reason = -1;
								String emailAdress = "";
								String hash_password = "";
								long serverTime = -1;
								int logLevel = 0;

								// result and login_result are read without has(), so a missing one
								// throws here and skips every optional key after it. For example,
								// a reply without "result" keeps result 1 from the verify step and
								// leaves login_result and reason at -1.
								try {
									result = obj.getInt("result");
									login_result = obj.getInt("login_result");

									if (obj.has("password")) {
										hash_password = obj.getString("password");
									}

									if (obj.has("email")) {
										emailAdress = obj.getString("email");
									}

									if (obj.has("reason")) {
										reason = obj.getInt("reason");
									}

									if (obj.has("server_time")) {
										serverTime = obj.getLong("server_time");
									}

									// pwdcng 1 allows password change and any other value forbids
									// it. An absent key leaves MainActivity's setting as it was.
									if (obj.has("pwdcng")) {
										if (obj.getInt("pwdcng") == 1) {
											((MainActivity) getActivity()).setChangePasswordAllowed(true);
										} else {
											((MainActivity) getActivity()).setChangePasswordAllowed(false);
										}
									}

									// The log level defaults to 0 when absent. It is later applied
									// to native logging and stored in
									// SmartSwitchApplication.LOG_VALUE.
									if (obj.has("log")) {
										logLevel = obj.getInt("log");
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}

								if (result == 1) {
									// A forced retry that gets USER_ALREADY_LOGGED_IN also
									// succeeds. The first attempt, with isForceLogin false, gets
									// the already-signed-in dialog, whose continue button calls
									// this method again with true.
									if (login_result == 1 || (reason == API.USER_ALREADY_LOGGED_IN && isForceLogin)) { // Success Case

										Utils.startTimer(serverTime);

										if (mDbMgr == null) {
											mDbMgr = DbMgr.getInstance(mContext);
										}

										long userId = -1;

										// Any id above -1 is treated as an existing local row, and
										// its password hash and email are refreshed from the
										// reply. Otherwise a new row is added with those values.
										userId = mDbMgr.isUsernameExist(username, region);

										if (userId > -1) {
											mDbMgr.updatePassword((int) userId, hash_password);
											mDbMgr.updateEmailAddress((int) userId, emailAdress);
											mIsExistingUser = true;
										} else { // User is not in the database
											userId = mDbMgr.addUser(username, hash_password, emailAdress, region);
											mIsExistingUser = false;
										}

										// Persisted before device and profile sync, so
										// startDeviceActivity, which reads "currentUsr", sees this
										// user.
										SharedPreferences.Editor editor = mPreference.edit();
										editor.putInt("currentUsr", (int) userId);
										editor.apply();

										((MainActivity) getActivity()).setCurrentUser((int) userId);

										// Device sync parses the server's devices, writes their
										// names and remote-control status to the database and
										// hands them to MainActivity. It then deletes local
										// devices whose hashed MAC is not among them. With
										// "devices" present but count 0, the list stays empty and
										// every local device of the user is deleted.
										try {
											ArrayList<DeviceData> tempDeviceList = new ArrayList<DeviceData>();
											if (obj.has("devices") && !obj.isNull("devices")) {
												JSONObject device_data_obj = obj.getJSONObject("devices");
												int count = device_data_obj.getInt("count");
												if (count > 0) {
													JSONArray device_list_obj = device_data_obj.getJSONArray("devices");
													// Iterates up to count, not the array length. A
													// count larger than the array throws, and the catch
													// below then skips the rest of the device and
													// profile sync while login still completes.
													for (int i = 0; i < count; i++) {
														DeviceData deviceData = DeviceData.parseDeviceJSONData(device_list_obj.getJSONObject(i), (int) userId);
														// Entries the parser returns as null are left out,
														// so a local device with the same hashed MAC is
														// deleted below.
														if (deviceData != null) {
															tempDeviceList.add(deviceData);
														}
													}

													// Runs only when count > 0; otherwise MainActivity's
													// device list is left unchanged.
													mDbMgr.updateDeviceNameAndRemoteControlStatusToLocalDB(tempDeviceList);
													((MainActivity) getActivity()).setUserDeviceDataList(tempDeviceList);
												}

												ArrayList<DeviceData> deviceList = mDbMgr.getAllDeviceList((int) userId);
												for (int i = 0; i < deviceList.size(); i++) {
													DeviceData deviceData = deviceList.get(i);
													boolean isExist = false;
													for (int j = 0; j < tempDeviceList.size(); j++) {
														if (deviceData.getHashedMac().equals(tempDeviceList.get(j).getHashedMac())) {
															isExist = true;
															break;
														}
													}

													if (!isExist) {
														mDbMgr.deleteDevice(deviceData);
													}
												}
											}

											// Profile sync updates each server profile by UUID if
											// it is known locally and adds it otherwise. Local
											// profiles not matched by both name and UUID are then
											// deleted.
											if (obj.has("profiles") && !obj.isNull("profiles")) {
												JSONObject profile_data_obj = obj.getJSONObject("profiles");
												ArrayList<ProfileData> tempProfilelist = new ArrayList<ProfileData>();
												int count = profile_data_obj.getInt("count");
												if (count > 0) {
													JSONArray profle_list_obj = profile_data_obj.getJSONArray("profiles");

													for (int i = 0; i < count; i++) {
														ProfileData profileData = ProfileData.parseProfileJSONData(profle_list_obj.getJSONObject(i), (int) userId);
														if (profileData != null) {
															if (mDbMgr.isProfileUuidExist((int) userId, profileData.getUuid())) {
																mDbMgr.updateProfileUsingUUID(profileData);
															} else {
																mDbMgr.addProfile(profileData);
															}
															tempProfilelist.add(profileData);
														}
													}
												}

												ArrayList<ProfileData> profileList = mDbMgr.getProfileList((int) userId);
												for (int i = 0; i < profileList.size(); i++) {
													ProfileData profileData = profileList.get(i);

													// An empty server list deletes every local profile
													// of the user.
													if (!tempProfilelist.isEmpty()) {
														boolean isExist = false;
														for (int j = 0; j < tempProfilelist.size(); j++) {
															if (profileData.getName().equals(tempProfilelist.get(j).getName()) && profileData.getUuid() == tempProfilelist.get(j).getUuid()) {
																isExist = true;
																break;
															}
														}

														if (!isExist) {
															mDbMgr.deleteProfile((int) userId, profileData.getId());
														}
													} else {
														mDbMgr.deleteProfile((int) userId, profileData.getId());
													}
												}

												// Re-read after the deletions. If there is no
												// default profile, the first remaining one becomes
												// default both locally and on the server and is made
												// current. With no profiles at all, nothing is set.
												profileList = mDbMgr.getProfileList((int) userId);
												ProfileData profileData = mDbMgr.getDefaultProfile((int) userId);
												if (profileData == null) {
													if (profileList.size() > 0) {
														mDbMgr.setDefaultProfile((int) userId, profileList.get(0).getId(), true);
														API.setDefaultProfile(mServiceUtils.getServerUrl(region), hashUsername, password, profileList.get(0).getUuid(), profileList.get(0).getName(),
																true);
														((MainActivity) getActivity()).setCurrentProfileId(profileList.get(0).getId());
													}
												} else {
													((MainActivity) getActivity()).setCurrentProfileId(profileData.getId());
												}
											}
										} catch (JSONException e) {
											e.printStackTrace();
										}

										// Runs even when the sync above failed with a JSON error.
										// The service receives the credentials, leaves offline
										// mode, takes the log level and registers for Firebase
										// push messages before the hand-over.
										mServiceUtils.setUserInfo(username, hash_password, region);
										mServiceUtils.setOfflineMode(false);
										mServiceUtils.enableJNILog(logLevel);
										mServiceUtils.registerFCM(getActivity());

										// startDeviceActivity reads the user id from preferences
										// and asks MainActivity to show the device list. LOG_VALUE
										// is set only after it returns.
										startDeviceActivity();
                                        SmartSwitchApplication.LOG_VALUE = logLevel;
									} else { // Failed Case
										((MainActivity) getActivity()).hideProgressDialog();
										// Offers to sign in again with force; see
										// showAnotherDeviceWillLogOutDialog.
										if (reason == API.USER_ALREADY_LOGGED_IN) { // Already Logged In Case
											getActivity().runOnUiThread(new Runnable() {

												public void run() {
													showAnotherDeviceWillLogOutDialog();
												}
											});
										} else if (reason == API.USER_SUSPENDED) { // Suspended Case
											// Copied to a final local so the UI-thread runnable
											// can format it into the suspension message.
											final String notiMsg = username;
											getActivity().runOnUiThread(new Runnable() {

												public void run() {
													String message = String.format(getResources().getString(R.string.user_suspended), notiMsg);
													showErrorDialog(getResources().getString(R.string.error), message);
												}
											});
										} else if (reason == API.USER_NOT_ACTIVATED) { // Email not verified Case
											// An unverified account is still stored locally and
											// made current, as after registration, before the
											// verification dialog is shown.
											Utils.startTimer(serverTime);
											if (mDbMgr == null) {
												mDbMgr = DbMgr.getInstance(mContext);
											}
											long userId = -1;

											// Matches on username, returned hash and region. A
											// miss inserts a new row carrying the returned hash
											// and email.
											UserData existingUser = mDbMgr.isUserExist(username, hash_password, region);

											if (existingUser != null) {
												userId = existingUser.getId();
												mIsExistingUser = true;
											} else {
												userId = mDbMgr.addUser(username, hash_password, emailAdress, region);
												mIsExistingUser = false;
											}

											SharedPreferences.Editor editor = mPreference.edit();
											editor.putInt("currentUsr", (int) userId);
											editor.apply();

											((MainActivity) getActivity()).setCurrentUser((int) userId);
											// Final copy of the id for the runnable, which loads
											// the user on the UI thread.
											final long tempId = userId;
											getActivity().runOnUiThread(new Runnable() {
												public void run() {
													UserData user = mDbMgr.getUser((int) tempId);
													String title = getString(R.string.email_verification_title);
													String message = getString(R.string.account_not_activated);
													// Same dialog as after registration, with a resend
													// button and exit on OK.
													showRequireEmailVerificationDialog(title, message, region, user, true, true);
												}
											});
										} else if (reason == API.USER_PASSWORD_MISMATCH) { // Incorrect password Case
											final String notiMsg = username;
											getActivity().runOnUiThread(new Runnable() {

												public void run() {
													// The dialog's reset button passes the hashed name,
													// this region's server URL and the plain name to
													// MainActivity.
													showPasswordMismatchDialog(hashUsername, mServiceUtils.getServerUrl(region), notiMsg);
												}
											});
										} else { // Unknown failed Case
											// Any other reason, including a missing one left at
											// -1, gets the generic invalid-credentials message.
											getActivity().runOnUiThread(new Runnable() {

												public void run() {
													showErrorDialog(getResources().getString(R.string.error), getResources().getString(R.string.username_or_pass_invalid));
												}
											});
										}
									}
								} else { // Server Error Case
									((MainActivity) getActivity()).hideProgressDialog();
									getActivity().runOnUiThread(new Runnable() {

										public void run() {
											showErrorDialog(getResources().getString(R.string.server_error), getResources().getString(R.string.server_error_message));
										}
									});
								}
							} else { // Server Error Case
								((MainActivity) getActivity()).hideProgressDialog();
								getActivity().runOnUiThread(new Runnable() {
									public void run() {
										showErrorDialog(getResources().getString(R.string.server_error), getResources().getString(R.string.server_error_message));
									}
								});
							}

						} else if (isUserExist == 0) { // username does not exist

							((MainActivity) getActivity()).hideProgressDialog();
							// Same message as the unknown-failure case above.
							getActivity().runOnUiThread(new Runnable() {
								public void run() {
									showErrorDialog(getResources().getString(R.string.error), getResources().getString(R.string.username_or_pass_invalid));
								}
							});

						} else { // Server Error Case
							((MainActivity) getActivity()).hideProgressDialog();
							getActivity().runOnUiThread(new Runnable() {
								public void run() {
									showErrorDialog(getResources().getString(R.string.server_error), getResources().getString(R.string.server_error_message));
								}
							});
						}
					} else { // Server Error Case
						((MainActivity) getActivity()).hideProgressDialog();
						getActivity().runOnUiThread(new Runnable() {
							public void run() {
								showErrorDialog(getResources().getString(R.string.server_error), getResources().getString(R.string.server_error_message));
							}
						});
					}
				} else { // Server Error Case
					((MainActivity) getActivity()).hideProgressDialog();
					getActivity().runOnUiThread(new Runnable() {
						public void run() {
							showErrorDialog(getResources().getString(R.string.server_error), getResources().getString(R.string.server_error_message));
						}
					});
				}
			}
		}).start();
	}

	/**
	 * Builds a non-cancelable dialog. When showResendBtn is set, btn1 asks the server to resend
	 * the verification email for user in region. btn2 dismisses and, when shouldExitApp is set,
	 * closes the app through stop. Showing is posted to the UI thread and skipped if the activity
	 * is finishing or the fragment is being removed or detached.
	 */
	private void showRequireEmailVerificationDialog(String errorTitle, String errorMessage, final int region, final UserData user, boolean showResendBtn, final boolean shouldExitApp) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setCancelable(false);

		View layout = (LayoutInflater.from(getActivity())).inflate(R.layout.error_dialog_layout, null);

		TextView title = (TextView) layout.findViewById(R.id.title);
		TextView message = (TextView) layout.findViewById(R.id.message);
		Button btn1 = (Button) layout.findViewById(R.id.btn1);
		Button btn2 = (Button) layout.findViewById(R.id.btn2);

		title.setText(errorTitle);
		message.setText(errorMessage);

		builder.setView(layout);
		final AlertDialog dialog = builder.create();

		if (showResendBtn) {
			if (btn1.getVisibility() != View.VISIBLE) {
				btn1.setVisibility(View.VISIBLE);
			}

			btn1.setText(getString(R.string.resend_email_verification));
			btn1.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// The dialog closes before the request, and a new one is built from the
					// outcome.
					dialog.dismiss();

					((MainActivity) getActivity()).showProgressDialog(getString(R.string.requesting_resend_email_verification));

					new Thread(new Runnable() {

						@Override
						public void run() {

							// Send RequestResendActivationEmail API
							String hashUsername = mServiceUtils.hashString(user.getUsername());

							JSONObject obj = API.requestResendEmailVerification(mServiceUtils.getServerUrl(region), hashUsername, user.getUsername());
							if (obj != null) {
								int result = -1;
								int reason = -1;
								try {
									if (obj.has("result")) {
										result = obj.getInt("result");
									}

									// A missing reason stays -1 and leads to the generic
									// server-error branch below.
									if (obj.has("reason")) {
										reason = obj.getInt("reason");
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}

								// Any result other than 1, a missing one included, shows a failure
								// message.
								if (result == 1) {
									((MainActivity) getActivity()).hideProgressDialog();
									// Success reopens this same dialog with the stored email, so
									// the user can resend again or exit.
									getActivity().runOnUiThread(new Runnable() {
										public void run() {
											String title = getString(R.string.email_verification_title);
											String message = String.format(getString(R.string.email_verification_message), user.getEmailAddress());
											showRequireEmailVerificationDialog(title, message, region, user, true, true);
										}
									});

								} else {
									((MainActivity) getActivity()).hideProgressDialog();
									// The suspension message is formatted with the stored
									// username.
									if (reason == API.USER_SUSPENDED) { // Suspended Case
										getActivity().runOnUiThread(new Runnable() {

											public void run() {
												String msg = String.format(getResources().getString(R.string.user_suspended), user.getUsername());
												showErrorDialog(getResources().getString(R.string.error), msg);
											}
										});
									} else if (reason == API.USER_EMAIL_VERIFICATION_SENT_LIMIT_REACHED) { // Cap of sending has been reached
										// The last send time is 0 when absent or JSON null, and is
										// passed unchanged to MainActivity's limit dialog.
										int lastRequestTime = 0;
										if (obj.has("last_sent_time") && !obj.isNull("last_sent_time")) {
											try {
												lastRequestTime = obj.getInt("last_sent_time");
											} catch (JSONException e) {
												e.printStackTrace();
											}
										}

										final int tempLastRequestTime = lastRequestTime;
										getActivity().runOnUiThread(new Runnable() {

											public void run() {
												((MainActivity) getActivity()).showVerificationEmailSentLimitReachedDialog(tempLastRequestTime);
											}
										});
									} else {
										getActivity().runOnUiThread(new Runnable() {

											public void run() {
												showErrorDialog(getResources().getString(R.string.server_error), getResources().getString(R.string.server_error_message));
											}
										});
									}

								}
							} else { // Server Error Case
								((MainActivity) getActivity()).hideProgressDialog();
								getActivity().runOnUiThread(new Runnable() {
									public void run() {
										showErrorDialog(getResources().getString(R.string.server_error), getResources().getString(R.string.server_error_message));
									}
								});
							}
						}
					}).start();
				}
			});
		} else {
			// Without a resend option, only the OK button remains.
			if (btn1.getVisibility() == View.VISIBLE) {
				btn1.setVisibility(View.GONE);
			}
		}

		if (btn2.getVisibility() != View.VISIBLE) {
			btn2.setVisibility(View.VISIBLE);
		}

		btn2.setText(getString(R.string.ok));
		btn2.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// OK exits the app only when the caller asked for it; all three callers in this
				// class pass true.
				if (shouldExitApp) {
					stop();
				}
			}
		});

		// Posting works from any thread. The checks keep the dialog from showing on a finishing
		// activity or a leaving fragment.
		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (!getActivity().isFinishing() && !isRemoving() && !isDetached()) {
					dialog.show();
				}
			}
		});
	}

	/**
	 * Shows a non-cancelable dialog with cancel and next buttons; both only dismiss it.
	 */
	public void showUserDeviceVerificationDialog() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setCancelable(false);

		LayoutInflater inflater = LayoutInflater.from(getActivity());
		View layout = inflater.inflate(R.layout.create_account_device_verification_dialog_layout, null);

		TextView title = (TextView) layout.findViewById(R.id.title);
		TextView message = (TextView) layout.findViewById(R.id.message);
		Button btn1 = (Button) layout.findViewById(R.id.btn1);
		Button btn2 = (Button) layout.findViewById(R.id.btn2);

		title.setText(getString(R.string.create_user_device_purchase_verification_title));
		message.setText(getString(R.string.create_user_device_purchase_verification_message));

		builder.setView(layout);
		final AlertDialog dialog = builder.create();

		if (btn1.getVisibility() != View.VISIBLE) {
			btn1.setVisibility(View.VISIBLE);
		}
		btn1.setText(getString(R.string.cancel));
		btn1.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		if (btn2.getVisibility() != View.VISIBLE) {
			btn2.setVisibility(View.VISIBLE);
		}
		btn2.setText(getString(R.string.next));
		btn2.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (!getActivity().isFinishing() && !isRemoving() && !isDetached()) {
					dialog.show();
				}
			}
		});
	}

	/**
	 * Consent dialog shown before a request. OK starts disabled and is enabled only while the
	 * agreement box is checked. Checking agreement also checks "do not show again", and unchecking
	 * clears it. OK saves that box as the opt-out flag and then runs requestSignin with the given
	 * flags, or else requestSignup. Cancel only dismisses.
	 */
	private void showUserSignupPageMessage(final boolean requestSignin, final boolean requestSingup, final boolean isForceLogin, final boolean isFromSignup) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setCancelable(false);

		LayoutInflater inflater = LayoutInflater.from(getActivity());
		View layout = inflater.inflate(R.layout.signup_page_message_dialog, null);

		TextView title = (TextView) layout.findViewById(R.id.title);
		TextView message = (TextView) layout.findViewById(R.id.message);
		Button cancelBtn = (Button) layout.findViewById(R.id.btn1);
		final Button okBtn = (Button) layout.findViewById(R.id.btn2);
		final CheckBox agreementCheckBox = (CheckBox) layout.findViewById(R.id.agreement_check_box);
		final CheckBox doNotShowAgainView = (CheckBox) layout.findViewById(R.id.do_not_show_again);

		final SharedPreferences pref = getActivity().getSharedPreferences("SmartSwitch", Context.MODE_PRIVATE);

		title.setText(getString(R.string.notice));
		message.setText(getString(R.string.user_consent_message));

		builder.setView(layout);
		final AlertDialog dialog = builder.create();

		// Ties the opt-out box to agreement, so accepting also opts out of future prompts unless
		// the box changes afterwards.
		agreementCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					okBtn.setEnabled(true);
					doNotShowAgainView.setChecked(true);
				} else {
					okBtn.setEnabled(false);
					doNotShowAgainView.setChecked(false);
				}
			}
		});

		// The initial state comes from the saved flag. Every caller shows this dialog only when
		// the flag is false, so it starts unchecked.
		if (pref.getBoolean("do_not_show_sign_up_message_dialog", false)) {
			doNotShowAgainView.setChecked(true);
		} else {
			doNotShowAgainView.setChecked(false);
		}

		cancelBtn.setText(getString(R.string.cancel));

		cancelBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		// Disabled until agreement is checked, whatever the opt-out box shows.
		okBtn.setEnabled(false);

		okBtn.setText(getString(R.string.ok));

		okBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				SharedPreferences.Editor editor = pref.edit();
				dialog.dismiss();
				if (doNotShowAgainView.isChecked()) {
					// The flag is written on every OK, true or false, from the box's state.
					editor.putBoolean("do_not_show_sign_up_message_dialog", true);
				} else {
					editor.putBoolean("do_not_show_sign_up_message_dialog", false);
				}
				editor.apply();

				// requestSignin wins if both flags are set. With neither set, OK only saves the
				// flag.
				if (requestSignin) {
					requestSignin(isForceLogin, isFromSignup);
				} else if (requestSingup) {
					requestSignup();
				}
			}
		});

		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (!getActivity().isFinishing() && !isRemoving() && !isDetached()) {
					dialog.show();
				}
			}
		});
	}

	/**
	 * Called from the sign-in worker thread. It reads the stored user id (0 if absent). When the
	 * id is positive, it makes that user current in MainActivity with its default profile (or -1),
	 * refreshes profiles, starts server events and the process, then asks MainActivity's handler
	 * to switch to the device list. A zero or negative id instead hides the progress dialog and
	 * reports an unexpected failure.
	 */
	private void startDeviceActivity() {
		if (SmartSwitchApplication.LOG)
			Utils.printLog(4096, "SmartSwitch", "start device activity - " + mIsExistingUser);

		int userId = mPreference.getInt("currentUsr", 0);

		// Queried before the id check, so the lookup also runs with id 0.
		ProfileData profileData = mDbMgr.getDefaultProfile(userId);

		if (userId > 0) { // exist user

			((MainActivity) getActivity()).setCurrentUser(userId);
			((MainActivity) getActivity()).setCurrentProfileId((profileData == null) ? -1 : profileData.getId());

			((MainActivity) getActivity()).updateProfileList();
			((MainActivity) getActivity()).startServerSideEvent();
			((MainActivity) getActivity()).startProcess();

			// Any exception while sending the switch message is caught and ignored.
			try {
				if (((MainActivity) getActivity()) != null && ((MainActivity) getActivity()).getHandler() != null) {
					((MainActivity) getActivity()).getHandler().obtainMessage(MainActivity.CHANGE_TO_DEVICE_LIST_FRAGMENT).sendToTarget();
				}
			} catch (Exception e) {

			}
		} else {
			if (SmartSwitchApplication.LOG)
				Utils.printLog(4096, "SmartSwitch", "startDeviceActivity - currentUsr is less than 0");

			((MainActivity) getActivity()).hideProgressDialog();
			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					showErrorDialog(getResources().getString(R.string.error), getResources().getString(R.string.error_unexpected_failure));
				}
			});

		}
	}

	/**
	 * Generic red error dialog with a single OK button that only dismisses it. Unlike the
	 * five-argument overload, it does not check or set mIsErrorDialogVisible, so several can be
	 * open at once.
	 */
	private void showErrorDialog(String errorTitle, String errorMsg) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setCancelable(false);

		LayoutInflater inflater = LayoutInflater.from(getActivity());
		View layout = inflater.inflate(R.layout.error_dialog_layout, null);

		TextView title = (TextView) layout.findViewById(R.id.title);
		TextView message = (TextView) layout.findViewById(R.id.message);
		Button btn1 = (Button) layout.findViewById(R.id.btn1);
		Button btn2 = (Button) layout.findViewById(R.id.btn2);

		title.setText(errorTitle);
		message.setText(errorMsg);

		// The red title and buttons mark the dialog as an error.
		title.setBackgroundColor(Color.parseColor("#db0000"));
		btn1.setBackgroundResource(R.drawable.round_side_red_button);
		btn2.setBackgroundResource(R.drawable.round_side_red_button);

		builder.setView(layout);
		final AlertDialog dialog = builder.create();

		// Only the OK button is shown.
		if (btn1.getVisibility() == View.VISIBLE) {
			btn1.setVisibility(View.GONE);
		}

		if (btn2.getVisibility() != View.VISIBLE) {
			btn2.setVisibility(View.VISIBLE);
		}

		btn2.setText(getString(R.string.ok));
		btn2.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (!getActivity().isFinishing() && !isRemoving() && !isDetached()) {
					dialog.show();
				}
			}
		});
	}

	/**
	 * Password-mismatch dialog. btn1, whose text comes from the layout, asks MainActivity to start
	 * password-reset verification with the given hashed name, server URL and plain name, and
	 * leaves this dialog open. btn2 dismisses it.
	 */
	private void showPasswordMismatchDialog(final String hashUsername, final String url, final String username) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setCancelable(false);

		LayoutInflater inflater = LayoutInflater.from(getActivity());
		View layout = inflater.inflate(R.layout.password_incorrect_dialog_layout, null);

		TextView title = (TextView) layout.findViewById(R.id.title);
		TextView message = (TextView) layout.findViewById(R.id.message);
		Button btn1 = (Button) layout.findViewById(R.id.btn1);
		Button btn2 = (Button) layout.findViewById(R.id.btn2);

		title.setText(getString(R.string.password_incorrect_title));
		message.setText(getString(R.string.password_incorrect));

		builder.setView(layout);
		final AlertDialog dialog = builder.create();

		btn1.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				((MainActivity) getActivity()).requestResetPasswordVerification(hashUsername, url, username);
			}
		});

		btn2.setText(getString(R.string.ok));
		btn2.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (!getActivity().isFinishing() && !isRemoving() && !isDetached()) {
					dialog.show();
				}
			}
		});
	}

	/**
	 * Receives the service callbacks registered in onViewCreated, on the looper of the thread that
	 * constructed the fragment. The weak reference lets the fragment be collected. Messages are
	 * ignored once the fragment is gone, removing or detached, and any exception while handling
	 * one is swallowed.
	 */
	private static class CallbackHandler extends Handler {
		private final WeakReference<SignupFragment> mActivity;

		public CallbackHandler(SignupFragment fragment) {
			mActivity = new WeakReference<SignupFragment>(fragment);
		}

		@Override
		public void handleMessage(Message msg) {
			final SignupFragment fragment = mActivity.get();

			if (fragment != null && !fragment.isRemoving() && !fragment.isDetached()) {
				try {
					switch (msg.what) {
					// For codes 4 and 12, msg.obj carries a CallbackMessage whose object is a list
					// of one or two string lists: the first is taken as locked, the second as
					// unlocked. Each device in MainActivity's list whose hashed MAC appears in
					// either list is marked synchronized; the rest are set not to show the process
					// view. Example: lists [A] and [B] with devices A, B and C mark A and B and
					// hide C.
					case 4:
					case 12: {
						ArrayList<String> lockedDeviceList = null;
						ArrayList<String> unLockedDeviceList = null;
						if (msg.obj != null) {
							CallbackMessage callback = (CallbackMessage) msg.obj;
							if (callback.getObject() != null && callback.getObject() instanceof ArrayList) {
								ArrayList<ArrayList<String>> objList = (ArrayList<ArrayList<String>>) callback.getObject();
								// A list size other than 1 or 2 leaves both lists null, so every
								// device is set not to show the process view.
								if (objList.size() == 2) {
									lockedDeviceList = objList.get(0);
									unLockedDeviceList = objList.get(1);
								} else if (objList.size() == 1) {
									lockedDeviceList = objList.get(0);
								}

								((MainActivity) fragment.getActivity()).resetDeviceToShowProcessView();
								ArrayList<DeviceData> deviceDataList = ((MainActivity) fragment.getActivity()).getUserDeviceDataList();
								if (deviceDataList != null && !deviceDataList.isEmpty()) {
									for (int i = 0; i < deviceDataList.size(); i++) {
										DeviceData deviceData = deviceDataList.get(i);
										boolean isExistInLockList = false;
										if (lockedDeviceList != null) {
											for (int j = 0; j < lockedDeviceList.size(); j++) {
												if (lockedDeviceList.get(j).equals(deviceData.getHashedMac())) {
													isExistInLockList = true;
													break;
												}
											}
										}

										if (unLockedDeviceList != null && !isExistInLockList) {
											for (int j = 0; j < unLockedDeviceList.size(); j++) {
												if (unLockedDeviceList.get(j).equals(deviceData.getHashedMac())) {
													isExistInLockList = true;
													break;
												}
											}
										}

										if (!isExistInLockList) {
											((MainActivity) fragment.getActivity()).setDeviceToNotShowProcessView(deviceData.getHashedMac());
										} else {
											deviceData.setDeviceSynchronizedFromJavaServer(true);
										}
									}
								}
							}
						}

						// The switch to the device list is requested even when msg.obj was null or
						// not a list.
						if (((MainActivity) fragment.getActivity()).getHandler() != null) {
							((MainActivity) fragment.getActivity()).getHandler().obtainMessage(MainActivity.CHANGE_TO_DEVICE_LIST_FRAGMENT).sendToTarget();
						}
					}
						break;
					// Code 8 passes the callback's integer value to handleError, logging it when
					// logging is on.
					case 8: {
						CallbackMessage callback = null;
						if (msg.obj != null) {
							callback = (CallbackMessage) msg.obj;
						}

						if (callback != null) {
							if (SmartSwitchApplication.LOG)
								Utils.printLog(4096, "SmartSwitch", "CALLBACK - ERROR:" + callback.getValue());
							fragment.handleError(callback.getValue());
						}
						break;
					}
					// Code 1 flags that no device is logged in and switches to the device list,
					// both only when MainActivity has a handler.
					case 1: {
						if (((MainActivity) fragment.getActivity()).getHandler() != null) {
							((MainActivity) fragment.getActivity()).setNoDeviceLoggedIn(true);
							((MainActivity) fragment.getActivity()).getHandler().obtainMessage(MainActivity.CHANGE_TO_DEVICE_LIST_FRAGMENT).sendToTarget();
						}

						break;
					}
					}
				} catch (Exception e) {

				}
			}
		}

	}

	/**
	 * Hides the progress dialog for every code, then acts on a few. 111 enters offline mode once,
	 * disables reordering and adding devices, and shows the device list. 16 and 17 stop the
	 * process and post the switch to the device list. 102 shows a server-error dialog that closes
	 * the app. Other codes only hide the progress dialog.
	 */
	private void handleError(int errorCode) {
		((MainActivity) getActivity()).hideProgressDialog();

		switch (errorCode) {
		case 111: { // Switch to offline mode
			// Skipped entirely when already offline, so repeated 111 errors do nothing more.
			if (!((MainActivity) getActivity()).isOfflineMode()) {
				((MainActivity) getActivity()).setOfflineMode(true);
				getActivity().runOnUiThread(new Runnable() {
					public void run() {
						((MainActivity) getActivity()).setChangeDeviceOrderEnable(false);
						((MainActivity) getActivity()).setAddDeviceBtnEnable(false);
						((MainActivity) getActivity()).setOfflineMode(true);
						if (((MainActivity) getActivity()).getHandler() != null) {
							((MainActivity) getActivity()).getHandler().obtainMessage(MainActivity.CHANGE_TO_DEVICE_LIST_FRAGMENT).sendToTarget();
						}
					}
				});
			}
			break;
		}
		case 16:
		case 17: {
			((MainActivity) getActivity()).stopProcess(false);
			// Posted through this fragment's own handler, so the switch runs after the current
			// message finishes.
			mCallbackHandler.post(new Runnable() {
				public void run() {
					if (((MainActivity) getActivity()).getHandler() != null) {
						((MainActivity) getActivity()).getHandler().obtainMessage(MainActivity.CHANGE_TO_DEVICE_LIST_FRAGMENT).sendToTarget();
					}
				}
			});
			break;
		}
		case 102: {

			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// isClose true, no retry button and red style, so OK closes the app.
					showServerErrorDialog(((MainActivity) getActivity()).getString(R.string.error), ((MainActivity) getActivity()).getString(R.string.server_error_use_offline_no_home_network),
							true, false, true);
				}
			});
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Server-error dialog whose OK either closes the app (isClose) or follows up with an mDNS
	 * warning when off Wi-Fi with the "mdns_mode" preference false. The optional retry button
	 * restarts MainActivity's process. mIsErrorDialogVisible keeps a second such dialog from
	 * appearing while one is open.
	 */
	private void showServerErrorDialog(String errorTitle, String errorMsg, final boolean isClose, final boolean showRetry, final boolean useRedStyle) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setCancelable(false);

		LayoutInflater inflater = LayoutInflater.from(getActivity());
		View layout = inflater.inflate(R.layout.error_dialog_layout, null);

		TextView title = (TextView) layout.findViewById(R.id.title);
		TextView message = (TextView) layout.findViewById(R.id.message);
		Button btn1 = (Button) layout.findViewById(R.id.btn1);
		Button btn2 = (Button) layout.findViewById(R.id.btn2);

		title.setText(errorTitle);

		if (useRedStyle) {
			title.setBackgroundColor(Color.parseColor("#db0000"));
		}

		message.setText(errorMsg);

		builder.setView(layout);
		final AlertDialog dialog = builder.create();

		if (btn2.getVisibility() != View.VISIBLE) {
			btn2.setVisibility(View.VISIBLE);
		}

		btn2.setText(getString(R.string.ok));

		if (useRedStyle) {
			btn2.setBackgroundResource(R.drawable.round_side_red_button);
		}

		btn2.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();

				// Cleared before the follow-up, so the warning dialog below passes the visibility
				// guard.
				mIsErrorDialogVisible = false;

				if (isClose) {
					if (SmartSwitchApplication.LOG)
						Utils.printLog(4096, "SmartSwitch", "isClose: " + isClose);

					// Closing order: mark as finishing, stop the process, then finish the
					// activity.
					getActivity().runOnUiThread(new Runnable() {

						@Override
						public void run() {
							((MainActivity) getActivity()).setFinish(true);
							((MainActivity) getActivity()).stopProcess(true);
							((MainActivity) getActivity()).finishActivity();
						}
					});
				} else {
					// Warn when not on Wi-Fi and mDNS is disabled
					if (!((MainActivity) getActivity()).isWifiMode() && !(getActivity().getSharedPreferences("SmartSwitch", Context.MODE_PRIVATE)).getBoolean("mdns_mode", true)) {
						// "mdns_mode" defaults to true, so the warning appears only after it was
						// saved as false.
						getActivity().runOnUiThread(new Runnable() {

							@Override
							public void run() {
								// A red error dialog that does not close the app and has no retry
								// button.
								showErrorDialog(getString(R.string.error), getString(R.string.error_mdns_disabled), false, false, true);
							}
						});
					}
				}
			}
		});

		// Retry dismisses the dialog, clears the flag and restarts the process.
		if (showRetry) {
			if (btn1.getVisibility() != View.VISIBLE) {
				btn1.setVisibility(View.VISIBLE);
			}

			btn1.setText(getString(R.string.retry));
			btn1.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.dismiss();

					mIsErrorDialogVisible = false;

					((MainActivity) getActivity()).startProcess();
				}
			});
		} else {
			if (btn1.getVisibility() == View.VISIBLE) {
				btn1.setVisibility(View.GONE);
			}
		}

		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// Skips showing when the activity is finishing or another guarded dialog is up.
				// Unlike the other dialogs, it does not check isRemoving or isDetached.
				if (!getActivity().isFinishing() && !mIsErrorDialogVisible) {
					dialog.show();
					mIsErrorDialogVisible = true;
				}
			}
		});
	}

	/**
	 * Same as showServerErrorDialog without the mDNS follow-up. OK dismisses and, with isClose,
	 * closes the app; retry restarts the process; the same visibility flag applies.
	 */
	private void showErrorDialog(String errorTitle, String errorMsg, final boolean isClose, final boolean showRetry, final boolean useRedStyle) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setCancelable(false);

		LayoutInflater inflater = LayoutInflater.from(getActivity());
		View layout = inflater.inflate(R.layout.error_dialog_layout, null);

		TextView title = (TextView) layout.findViewById(R.id.title);
		TextView message = (TextView) layout.findViewById(R.id.message);
		Button btn1 = (Button) layout.findViewById(R.id.btn1);
		Button btn2 = (Button) layout.findViewById(R.id.btn2);

		title.setText(errorTitle);

		if (useRedStyle) {
			title.setBackgroundColor(Color.parseColor("#db0000"));
		}

		message.setText(errorMsg);

		builder.setView(layout);
		final AlertDialog dialog = builder.create();

		if (btn2.getVisibility() != View.VISIBLE) {
			btn2.setVisibility(View.VISIBLE);
		}

		btn2.setText(getString(R.string.ok));

		if (useRedStyle) {
			btn2.setBackgroundResource(R.drawable.round_side_red_button);
		}

		btn2.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();

				mIsErrorDialogVisible = false;

				if (isClose) {
					if (SmartSwitchApplication.LOG)
						Utils.printLog(4096, "SmartSwitch", "isClose: " + isClose);

					getActivity().runOnUiThread(new Runnable() {

						@Override
						public void run() {
							((MainActivity) getActivity()).setFinish(true);
							((MainActivity) getActivity()).stopProcess(true);
							((MainActivity) getActivity()).finishActivity();
						}
					});
				}
			}
		});

		if (showRetry) {
			if (btn1.getVisibility() != View.VISIBLE) {
				btn1.setVisibility(View.VISIBLE);
			}

			btn1.setText(getString(R.string.retry));
			btn1.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.dismiss();

					mIsErrorDialogVisible = false;

					((MainActivity) getActivity()).startProcess();
				}
			});
		} else {
			if (btn1.getVisibility() == View.VISIBLE) {
				btn1.setVisibility(View.GONE);
			}
		}

		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// Shares mIsErrorDialogVisible with showServerErrorDialog, so an open dialog of
				// either kind blocks the other.
				if (!getActivity().isFinishing() && !mIsErrorDialogVisible) {
					dialog.show();
					mIsErrorDialogVisible = true;
				}
			}
		});
	}

	/**
	 * Asks whether to sign in anyway. Continue repeats sign-in with force, going through the
	 * consent dialog when the opt-out flag is unset. Cancel only dismisses.
	 */
	private void showAnotherDeviceWillLogOutDialog() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setCancelable(false);

		LayoutInflater inflater = LayoutInflater.from(getActivity());
		View layout = inflater.inflate(R.layout.error_dialog_layout, null);

		TextView title = (TextView) layout.findViewById(R.id.title);
		TextView message = (TextView) layout.findViewById(R.id.message);
		Button btn1 = (Button) layout.findViewById(R.id.btn1);
		Button btn2 = (Button) layout.findViewById(R.id.btn2);

		title.setText(getString(R.string.already_signed_in_from_another_device_title));
		message.setText(getString(R.string.already_signed_in_from_another_device_and_will_logout));

		builder.setView(layout);
		final AlertDialog dialog = builder.create();

		if (btn1.getVisibility() != View.VISIBLE) {
			btn1.setVisibility(View.VISIBLE);
		}

		btn1.setText(getString(R.string.continue_text));
		btn1.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				if (!mPreference.getBoolean("do_not_show_sign_up_message_dialog", false)) {
					// Flags: sign-in, forced, credentials from the sign-in form.
					showUserSignupPageMessage(true, false, true, false);
				} else {
					requestSignin(true, false);
				}
			}
		});

		if (btn2.getVisibility() != View.VISIBLE) {
			btn2.setVisibility(View.VISIBLE);
		}

		btn2.setText(getString(R.string.cancel));
		btn2.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (!getActivity().isFinishing() && !isRemoving() && !isDetached()) {
					dialog.show();
				}
			}
		});
	}
}
