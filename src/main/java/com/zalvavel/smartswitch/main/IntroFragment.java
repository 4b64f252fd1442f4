/*
 * Shows the intro screen with a tinted spinner while MainActivity's service utility logs the user
 * in or goes offline, then turns the service's callbacks into fragment changes on MainActivity's
 * handler. The activity calls registerCallback so CallbackHandler receives service messages, then
 * setUserInfo or setOfflineMode. setUserInfo also arms ForceCloseRunnalbe, which shows an error
 * dialog unless the timer is cleared within MAX_WAIT_TIME. CallbackHandler matches reported hashed
 * MACs against the user's device list, opens the device list, and passes error codes to
 * handleError. Once stop sets mFinishActivity, later calls tear the session down instead of
 * continuing.
 */
package com.zalvavel.smartswitch.main;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalvavel.smartswitch.R;
import com.zalvavel.smartswitch.application.SmartSwitchApplication;
import com.zalvavel.smartswitch.data.CallbackMessage;
import com.zalvavel.smartswitch.data.DeviceData;
import com.zalvavel.smartswitch.data.UserData;
import com.zalvavel.smartswitch.services.SmartSwitchServiceUtils;
import com.zalvavel.smartswitch.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class IntroFragment extends Fragment {

	/**
	 * Delay in milliseconds (60 s) before the timeout fires after setUserInfo. It is cancelled by
	 * clearForceCloseRunnable, stop, startSignupActivity, onDestroy or a code-0 message.
	 */
	private static final int MAX_WAIT_TIME = 60000;
	private SmartSwitchServiceUtils mServiceUtils;
	/**
	 * Set only by stop. Once true, setUserInfo, setOfflineMode and startSignupActivity stop or
	 * destroy the session instead of moving forward, and a code-0 message returns early.
	 */
	private boolean mFinishActivity = false;
	/**
	 * Keeps the 5-argument showErrorDialog and showServerErrorDialog from stacking: each shows
	 * only while this is false, sets it when shown, and clears it when OK or Retry is pressed.
	 */
	private boolean mIsErrorDialogVisible = false;
	/**
	 * Static, and rebuilt in every onViewCreated so it holds the current MainActivity. It is
	 * posted and removed only through mCallbackHandler.
	 */
	private static Runnable mForceCloseRunnalbe; 
	/**
	 * Holds the fragment weakly, so queued messages do not keep a destroyed fragment alive.
	 */
	private CallbackHandler mCallbackHandler = new CallbackHandler(this);
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{ 
		ViewGroup v = (ViewGroup)inflater.inflate(R.layout.activity_intro, null);
		return v;
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		// Keeps the screen on while the intro waits for the service. onDestroy clears the flag
		// again.
		if(getActivity() != null && getActivity().getWindow() != null)
			getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		((MainActivity)getActivity()).showToolBar(false);
		ActionBar bar = ((AppCompatActivity)getActivity()).getSupportActionBar();
		
		if(bar != null){
			bar.setTitle(getString(R.string.app_name));
		}
		
		// Must exist before setUserInfo posts it, so it is built as soon as the view is ready.
		mForceCloseRunnalbe = new ForceCloseRunnalbe((MainActivity)getActivity());
		// May still be null if registerCallback runs before the view is created, which is why
		// registerCallback fetches it again.
		mServiceUtils = ((MainActivity)getActivity()).getServiceUtil();

		ProgressBar progressBar = (ProgressBar)view.findViewById(R.id.intro_progress_bar);
		
		if (progressBar != null) {
			// Tints the indeterminate spinner drawable with a fixed color, drawn over the original
			// pixels (SRC_ATOP).
			Drawable progressDrawable = progressBar.getIndeterminateDrawable();
			progressDrawable.setColorFilter(Color.parseColor("#ff009bc9"), PorterDuff.Mode.SRC_ATOP);
		}
	}
	
	/**
	 * Marks the fragment as finishing and drops every pending post, including the timeout. It
	 * stops a started session before destroying a created one, then has MainActivity finish.
	 */
	public void stop(){
		mFinishActivity = true;
		mCallbackHandler.removeCallbacksAndMessages(null);
		if(mServiceUtils.isUserSessionStarted()){
			mServiceUtils.stopProcess();
		}
		
		if(mServiceUtils.isUserSessionCreated()){
			mServiceUtils.destroyUserSession();
		}
		
		((MainActivity)getActivity()).setFinish(true);
		((MainActivity)getActivity()).finishActivity();
	}

	@Override
	public void onStop() {
		super.onStop();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Removes the timeout and any delayed navigation runnables so none of them run against a
		// destroyed fragment.
		mCallbackHandler.removeCallbacksAndMessages(null);
		
		if(getActivity() != null && getActivity().getWindow() != null)
			getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	
	/**
	 * Must run before setUserInfo or setOfflineMode, or their results never reach CallbackHandler.
	 */
	public void registerCallback(){
		if(mServiceUtils == null)
			mServiceUtils =((MainActivity)getActivity()).getServiceUtil();
		
		mServiceUtils.registerCallback(mCallbackHandler);
	}
	
	public void setUserInfo(UserData user){
		if(mFinishActivity){
			// While finishing, a started session is only stopped here; it is not destroyed.
			if(mServiceUtils.isUserSessionStarted()){
				mServiceUtils.stopProcess();
			}
		}else{
			// Arms the 60 s timeout before the credentials go out. A reply must clear it, or the
			// unexpected-error dialog appears.
			mCallbackHandler.postDelayed(mForceCloseRunnalbe, MAX_WAIT_TIME);
			mServiceUtils.setUserInfo(user.getUsername(), user.getPassword(), user.getRegion());
		}
	}
	
	public void setOfflineMode(boolean offline){
		if(mFinishActivity){
			if(mServiceUtils.isUserSessionStarted()){
				mServiceUtils.stopProcess();
			}
			
			if(mServiceUtils.isUserSessionCreated()){
				mServiceUtils.destroyUserSession();
			}
		}else{
			mServiceUtils.setOfflineMode(offline);
		}
	}
	
	public void startSignupActivity(){
		// Clears the timeout and pending navigation first, so no later post can replace the signup
		// screen.
		mCallbackHandler.removeCallbacksAndMessages(null);
		if(mFinishActivity){
			if(mServiceUtils.isUserSessionStarted()){
				mServiceUtils.stopProcess();
			}
			
			if(mServiceUtils.isUserSessionCreated()){
				mServiceUtils.destroyUserSession();
			}
		}else{
			// Skips the switch when MainActivity has no handler; otherwise MainActivity's handler
			// performs the fragment change.
			if(((MainActivity)getActivity()).getHandler() != null)
				((MainActivity)getActivity()).getHandler().obtainMessage(MainActivity.CHANGE_TO_SINGUP_FRAGMENT).sendToTarget();
		}
	}

	/**
	 * Removes only the timeout runnable and leaves any posted navigation runnables queued.
	 */
	public void clearForceCloseRunnable(){
		if(mCallbackHandler != null)
			mCallbackHandler.removeCallbacks(mForceCloseRunnalbe);
	}
	
	private static class CallbackHandler extends Handler {
		private final WeakReference<IntroFragment> mActivity;
	
		public CallbackHandler(IntroFragment fragment) {
			mActivity = new WeakReference<IntroFragment>(fragment);
		}

		@SuppressWarnings({ "unchecked" })
		@Override
		public void handleMessage(Message msg) {
			// Null means the fragment has been garbage-collected, so the message is dropped.
			final IntroFragment activity = mActivity.get();
			if(activity == null)
				return;

			// Any exception while handling a message, such as a failed cast or a detached
			// activity, is swallowed, and the message is lost without a trace.
			try{
			    // Messages that arrive while the fragment is being removed or is detached are
			    // ignored.
			    if(activity.isRemoving() || activity.isDetached())
			    	return;
				
				switch(msg.what)
				{
					// Code 0 cancels the timeout and every other pending post. It then does
					// nothing more, whether or not the fragment is finishing.
					case 0:
						activity.mCallbackHandler.removeCallbacksAndMessages(null);
						if(activity.mFinishActivity){
							return;
						}
						break;
						
					// Codes 4, 12 and 13 may carry a CallbackMessage whose object is a list
					// holding one or two lists of hashed MACs, DCM first and SoC second.
					case 4:
					case 12:
					case 13:
						if(msg.obj != null && ((CallbackMessage)msg.obj).getObject() != null && ((CallbackMessage)msg.obj).getObject() instanceof ArrayList<?>){

							ArrayList<String> hashedMacListFromDCM = null;
							ArrayList<String> hashedMacListFromSoC = null;
							
							CallbackMessage dataMsg = (CallbackMessage)msg.obj;
							ArrayList<?> temp = ((ArrayList<?>)dataMsg.getObject());

							// Any other size leaves both lists null, so every user device ends up
							// marked not to show the process view.
							if(temp.size() == 2){
								hashedMacListFromDCM = (ArrayList<String>)temp.get(0);
								hashedMacListFromSoC = (ArrayList<String>)temp.get(1);								
							}else if(temp.size() == 1){
								hashedMacListFromDCM = (ArrayList<String>)temp.get(0);
							}
							
							((MainActivity)activity.getActivity()).resetDeviceToShowProcessView();
							ArrayList<DeviceData> userDeviceList = ((MainActivity)activity.getActivity()).getUserDeviceDataList();

							if(userDeviceList != null && !userDeviceList.isEmpty()){
								// Example: with DCM [a] and SoC [b], devices a and b are flagged
								// synchronized and device c is marked not to show the process
								// view. Each device costs a linear scan of both lists.
								for(int i = 0; i < userDeviceList.size(); i++){		
									boolean isFound = false;
									
									DeviceData device = userDeviceList.get(i);									
									if(hashedMacListFromDCM != null){
										for(int j = 0; j < hashedMacListFromDCM.size(); j++ ){
											String hashedMac = hashedMacListFromDCM.get(j);
											if(hashedMac.equals(device.getHashedMac())){
												isFound = true;
												break;												
											}
										}
									}
									
									// The SoC list is searched only when the DCM list had no
									// match.
									if(hashedMacListFromSoC != null && !isFound){
										for(int j = 0; j < hashedMacListFromSoC.size(); j++ ){
											String hashedMac = hashedMacListFromSoC.get(j);

											if(hashedMac.equals(device.getHashedMac())){
												isFound = true;
												break;												
											}
										}
									}
									
									if(!isFound){
										((MainActivity)activity.getActivity()).setDeviceToNotShowProcessView(device.getHashedMac());
									}else{
										// Only matched devices get this flag; unmatched ones keep
										// whatever value they already had.
										device.setDeviceSynchronizedFromJavaServer(true);
									}
								}
							}
							
							((MainActivity)activity.getActivity()).getHandler().obtainMessage(MainActivity.CHANGE_TO_DEVICE_LIST_FRAGMENT).sendToTarget();
						}
						
						// Code 13 also puts both MainActivity and the service into offline mode
						// and disables the add and reorder controls on the UI thread. It then
						// starts Utils' timer with the current time in seconds.
						if(msg.what == 13){
							((MainActivity)activity.getActivity()).setOfflineMode(true);
							
							activity.getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									((MainActivity)activity.getActivity()).setAddDeviceBtnEnable(false);
									((MainActivity)activity.getActivity()).setChangeDeviceOrderEnable(false);
								}
							});
							
							activity.mServiceUtils.setOfflineMode(true);
							Utils.startTimer(System.currentTimeMillis() / 1000);
						}
						
						// Posted for codes 4, 12 and 13 even when no MAC list came, so the device
						// list opens within 500 ms either way. Posting it on mCallbackHandler lets
						// stop and onDestroy cancel it.
						activity.mCallbackHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								if(((MainActivity)activity.getActivity()).getHandler() != null)
									((MainActivity)activity.getActivity()).getHandler().obtainMessage(MainActivity.CHANGE_TO_DEVICE_LIST_FRAGMENT)
									.sendToTarget();
							}
						}, 500);
						
						break;

					// Code 1 flags that no device is logged in and opens the device list straight
					// away.
					case 1:
						((MainActivity)activity.getActivity()).setNoDeviceLoggedIn(true);
						((MainActivity)activity.getActivity()).getHandler().obtainMessage(MainActivity.CHANGE_TO_DEVICE_LIST_FRAGMENT).sendToTarget();
						break;

					// Code 8 carries an error code in the CallbackMessage value. The case then
					// falls through to default, which only breaks.
					case 8:
						CallbackMessage data = null;
						
						if(msg.obj != null)
							data = (CallbackMessage)msg.obj;
						
						if(data != null){
							
							if(SmartSwitchApplication.LOG) {
								Utils.printLog(4096, "SmartSwitch", "CALLBACK - ERROR:" + data.getValue());
							}
							
							activity.handleError(data.getValue());
						}
					default:
						break;
				}
				
			}catch(Exception e){
				//do nothing
			}
		}
	}
	
	/**
	 * Hides the progress dialog for every code. Codes 16 and 17 stop the process and open the
	 * device list after 1.5 s. Code 102 shows a red server-error dialog whose OK closes the app
	 * and which has no Retry. Code 111 switches to offline mode. All other codes only hide the
	 * progress dialog.
	 */
	private void handleError(int code) {
		((MainActivity)getActivity()).hideProgressDialog();
		
		switch (code) {
		case 16:
		case 17:
			((MainActivity)getActivity()).stopProcess(false);
			mCallbackHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if(((MainActivity)getActivity()).getHandler() != null)
						((MainActivity)getActivity()).getHandler().obtainMessage(MainActivity.CHANGE_TO_DEVICE_LIST_FRAGMENT).sendToTarget();
				}
			}, 1500);	
			
			break;
		case 102:
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showServerErrorDialog(getString(R.string.error), getString(R.string.server_error_use_offline_no_home_network), true, false, true);			
				}
			});
			
			break;
		case 111:
			// Skips the offline switch, control disabling and navigation if MainActivity is
			// already offline.
			if(!((MainActivity)getActivity()).isOfflineMode())
			{
				((MainActivity)getActivity()).setOfflineMode(true);
				getActivity().runOnUiThread(new Runnable() { 
					public void run() { 
						((MainActivity)getActivity()).setChangeDeviceOrderEnable(false);
						((MainActivity)getActivity()).setAddDeviceBtnEnable(false);	
						((MainActivity)getActivity()).setOfflineMode(true);
						mCallbackHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								if(((MainActivity)getActivity()).getHandler() != null)
									((MainActivity)getActivity()).getHandler().obtainMessage(MainActivity.CHANGE_TO_DEVICE_LIST_FRAGMENT).sendToTarget();
							}
						}, 1500);
					} 
				}); 
			}
			break;
		default:
			break;
		}
	}



	/**
	 * Weak reference, so a pending 60 s post does not keep the activity alive. If the activity is
	 * gone or finishing, the run does nothing; otherwise it shows MainActivity's own dialog with
	 * the unexpected-error text.
	 */
	private static class ForceCloseRunnalbe implements Runnable{
	    private WeakReference<MainActivity> mActivity;

	    public ForceCloseRunnalbe(MainActivity activity){
	    	mActivity = new WeakReference<MainActivity>(activity);
	    }

	    @Override
	    public void run(){
	    	MainActivity activity = mActivity.get();
			if(SmartSwitchApplication.LOG) {
				Utils.printLog(4096, "SmartSwitch", "mForceCloseRunnalbe!!!!!!!!!!!!!");
			}
	    	
	    	if(activity != null && !activity.isFinishing())
	    		activity.showErrorDialog(activity.getString(R.string.error), activity.getString(R.string.error_unexpected_error), false, true, false);
	    }
	}
	
	/**
	 * Builds a non-cancelable dialog from error_dialog_layout, where btn2 is OK and btn1 is Retry.
	 * isClose makes OK stop the process and finish the activity. showRetryBtn shows Retry, which
	 * calls startProcess. bEllipsize only switches the title and OK button to the red style.
	 */
	private void showErrorDialog(final String errorTitle, final String errorsMsg, final boolean isClose, boolean showRetryBtn, boolean bEllipsize) {

		AlertDialog.Builder builder = (new AlertDialog.Builder(getActivity())).setCancelable(false);
		View base = LayoutInflater.from(getActivity()).inflate(R.layout.error_dialog_layout, null);
		TextView title = (TextView)base.findViewById(R.id.title);
		TextView message = (TextView)base.findViewById(R.id.message);
		Button retryBtn = (Button)base.findViewById(R.id.btn1);
		Button okBtn = (Button)base.findViewById(R.id.btn2);
		
		title.setText(errorTitle);
		
		if(bEllipsize)
			title.setBackgroundColor(Color.parseColor("#db0000"));
		
		message.setText(errorsMsg);
		
		builder.setView(base);
		
		final AlertDialog dialog = builder.create();
		
		if (okBtn.getVisibility() != View.VISIBLE) {
			okBtn.setVisibility(View.VISIBLE);
		}
		
		okBtn.setText(getString(R.string.ok));
		
		if(bEllipsize)
			okBtn.setBackgroundResource(R.drawable.round_side_red_button);
		
		okBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				mIsErrorDialogVisible = false;
				
				if(isClose){
					if(SmartSwitchApplication.LOG){
						Utils.printLog(4096, "SmartSwitch", "isClose: " + isClose);
					}
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							((MainActivity)getActivity()).setFinish(true);
							((MainActivity)getActivity()).stopProcess(true);
							((MainActivity)getActivity()).finishActivity();						
						}
					});
				}
			}
		});
		
		if(showRetryBtn) {
			if (retryBtn.getVisibility() != View.VISIBLE) {
				retryBtn.setVisibility(View.VISIBLE);
			}
			
			retryBtn.setText(getString(R.string.retry));
			retryBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					mIsErrorDialogVisible = false;
					((MainActivity)getActivity()).startProcess();
				}
			});
			
		} else {
			if (retryBtn.getVisibility() == View.VISIBLE) {
				retryBtn.setVisibility(View.GONE);
			}
		}
		
		// Shown through runOnUiThread so it can be built off the main thread. If the activity is
		// finishing or another guarded dialog is up, the new dialog is simply discarded.
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(!getActivity().isFinishing() && !mIsErrorDialogVisible){
					dialog.show();
					mIsErrorDialogVisible = true;
				}
			}
		});
		
	
	}
	
	/**
	 * Always uses the red style and hides Retry. OK finishes the activity without stopping the
	 * process, and mIsErrorDialogVisible is neither checked nor changed.
	 */
	private void showErrorDialog(final String errorTitle, final String errorsMsg) {

		AlertDialog.Builder builder = (new AlertDialog.Builder(getActivity())).setCancelable(false);
		View base = LayoutInflater.from(getActivity()).inflate(R.layout.error_dialog_layout, null);
		TextView title = (TextView)base.findViewById(R.id.title);
		TextView message = (TextView)base.findViewById(R.id.message);
		Button retryBtn = (Button)base.findViewById(R.id.btn1);
		Button okBtn = (Button)base.findViewById(R.id.btn2);
		
		title.setText(errorTitle);
		message.setText(errorsMsg);
		title.setBackgroundColor(Color.parseColor("#db0000"));
		retryBtn.setBackgroundResource(R.drawable.round_side_red_button);
		okBtn.setBackgroundResource(R.drawable.round_side_red_button);
		
		builder.setView(base);
		
		final AlertDialog dialog = builder.create();
		
		if(retryBtn.getVisibility() == View.VISIBLE)
			retryBtn.setVisibility(View.GONE);
			
		if (okBtn.getVisibility() != View.VISIBLE) {
			okBtn.setVisibility(View.VISIBLE);
		}
		
		okBtn.setText(getString(R.string.ok));
		
		okBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();

				((MainActivity)getActivity()).setFinish(true);
				((MainActivity)getActivity()).finishActivity();
				
			}
		});
		
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(!getActivity().isFinishing()){
					dialog.show();
				}
			}
		});
	}
	
	/**
	 * Same as the 5-argument showErrorDialog, except when OK is pressed with isClose false. In
	 * that case, if MainActivity is not in Wi-Fi mode and the "mdns_mode" preference is false, a
	 * follow-up dialog about mDNS being disabled appears.
	 */
	private void showServerErrorDialog(final String errorTitle, final String errorsMsg, final boolean isClose, boolean showRetryBtn, boolean bEllipsize) {

		AlertDialog.Builder builder = (new AlertDialog.Builder(getActivity())).setCancelable(false);
		View base = LayoutInflater.from(getActivity()).inflate(R.layout.error_dialog_layout, null);
		TextView title = (TextView)base.findViewById(R.id.title);
		TextView message = (TextView)base.findViewById(R.id.message);
		Button retryBtn = (Button)base.findViewById(R.id.btn1);
		Button okBtn = (Button)base.findViewById(R.id.btn2);
		
		title.setText(errorTitle);
		
		if(bEllipsize)
			title.setBackgroundColor(Color.parseColor("#db0000"));
		
		message.setText(errorsMsg);
		
		builder.setView(base);
		
		final AlertDialog dialog = builder.create();
		
		if (okBtn.getVisibility() != View.VISIBLE) {
			okBtn.setVisibility(View.VISIBLE);
		}
		
		okBtn.setText(getString(R.string.ok));
		
		if(bEllipsize)
			okBtn.setBackgroundResource(R.drawable.round_side_red_button);
		
		okBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				mIsErrorDialogVisible = false;
				
				if(isClose){
					if(SmartSwitchApplication.LOG){
						Utils.printLog(4096, "SmartSwitch", "isClose: " + isClose);
					}
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							((MainActivity)getActivity()).setFinish(true);
							((MainActivity)getActivity()).stopProcess(true);
							((MainActivity)getActivity()).finishActivity();						
						}
					});
				}else{
					if(!((MainActivity)getActivity()).isWifiMode()){
						SharedPreferences preference = getActivity().getSharedPreferences("SmartSwitch", Context.MODE_PRIVATE);
						// A missing preference counts as true, so by default no follow-up dialog
						// is shown.
						if(!preference.getBoolean("mdns_mode", true)){
							// mDNS is disabled: tell the user
							getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// mIsErrorDialogVisible was cleared when OK was pressed, so
									// this follow-up passes the visibility guard.
									showErrorDialog(getString(R.string.error), getString(R.string.error_mdns_disabled), false, false, true);
								}
							});
						}
					}
				}
			}
		});
		
		if(showRetryBtn) {
			if (retryBtn.getVisibility() != View.VISIBLE) {
				retryBtn.setVisibility(View.VISIBLE);
			}
			
			retryBtn.setText(getString(R.string.retry));
			retryBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					mIsErrorDialogVisible = false;
					((MainActivity)getActivity()).startProcess();
				}
			});
			
		} else {
			if (retryBtn.getVisibility() == View.VISIBLE) {
				retryBtn.setVisibility(View.GONE);
			}
		}
		
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Same guard as showErrorDialog: at most one of these dialogs at a time, and none
				// while the activity is finishing.
				if(!getActivity().isFinishing() && !mIsErrorDialogVisible){
					dialog.show();
					mIsErrorDialogVisible = true;
				}
			}
		});
	}
}
