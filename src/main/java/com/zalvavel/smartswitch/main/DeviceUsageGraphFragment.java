/*
 * Shows a device's power usage as day, month and year graphs in three tabs, and downloads the
 * device's stored usage records into the local database in pages. A download starts from a
 * START_DOWNLOAD_POWER_USAGE_DATA message on mTabHandler or from the menu dialog. Either path
 * posts DataCountRequestRunnable, which repeats the count request until CallbackHandler receives
 * the count. Pages are then requested by index, with DataRequestRunnable as a timed retry. Each
 * reply adds raw bytes to mRawDataList and advances the index. When the index reaches the total, a
 * worker thread decodes the bytes, writes them through DbMgr and redraws the day graph. The
 * handlers, the runnables and that thread all share the fields mStopDownloadData, mRetryCount and
 * mRequestDataStarted, and setDevice and setCurrentUserId must be called before the view is
 * created.
 */
package com.zalvavel.smartswitch.main;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;
import android.widget.TabWidget;
import android.widget.TextView;

import com.zalvavel.smartswitch.R;
import com.zalvavel.smartswitch.application.SmartSwitchApplication;
import com.zalvavel.smartswitch.data.CallbackMessage;
import com.zalvavel.smartswitch.data.CustomDate;
import com.zalvavel.smartswitch.data.DeviceData;
import com.zalvavel.smartswitch.data.PowerUsageHistoryData;
import com.zalvavel.smartswitch.data.RawPowerUsageData;
import com.zalvavel.smartswitch.services.SmartSwitchServiceUtils;
import com.zalvavel.smartswitch.utils.DbMgr;
import com.zalvavel.smartswitch.utils.TypefaceSpan;
import com.zalvavel.smartswitch.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Hosts the graph child fragments and runs the download. Child fragments reach back through
 * mTabHandler, and service replies arrive on mCallbackHandler.
 */
public class DeviceUsageGraphFragment extends Fragment implements TabHost.OnTabChangeListener
{
	private TabHost mTabHost;
	private SmartSwitchServiceUtils mServiceUtil;
	/**
	 * The graph child now attached. onTabChanged clears its chart before replacing it, and
	 * download completion redraws it when it is a DayGraphFragment.
	 */
	private Fragment mCurrentFragment;
	/**
	 * Dates passed in through mTabHandler for the next day or month child. Each is handed over
	 * once when that child is built, then set back to null.
	 */
	private CustomDate mDayDate, mMonthDate;
	private int mCurrentUserId;
	/**
	 * Argument bundle shared by all three child fragments: hashed MAC, device id, user id and time
	 * zone id.
	 */
	private Bundle data;
	private DbMgr mDbMgr;
	/**
	 * The dialog and its inflated layout. While the layout is null, every progress-update method
	 * returns early, so hiding the dialog also turns later updates into no-ops.
	 */
	private AlertDialog mPowerUsageDownloadProgressDialog;
	private View mPowerUsageDownloadProgressDialogLayout;

	/**
	 * what codes understood by mTabHandler. The first three switch tabs,
	 * START_DOWNLOAD_POWER_USAGE_DATA begins a download, and HIDE_DOWNLOADING_DIALOG has no case
	 * there.
	 */
	public final static int TAB_CHANGE_TO_DAY_GRAPH = 0;
	public final static int TAB_CHANGE_TO_MONTH_GRAPH = 1;
	public final static int TAB_CHANGE_TO_YEAR_GRAPH = 2;
	public static final int START_DOWNLOAD_POWER_USAGE_DATA = 3;
	public static final int HIDE_DOWNLOADING_DIALOG = 4;
	/**
	 * Limit on how many times a runnable may run before it gives up. Both runnables share
	 * mRetryCount, which is reset only by the menu dialog's download button and after each
	 * non-duplicate page.
	 */
	private final int MAX_RETRY_COUNT = 8;
	private final int MAX_DATA_PER_INDEX = 96;
	/**
	 * Local error code passed to handleError by the runnables when retries run out, with a null
	 * MAC.
	 */
	private final int ERROR_UNABLE_TO_UPDATE_NEW_DATA = 500;
	
	private DeviceData mDevice;
	
	private int mCurrentTab = 0;
	private int mRetryCount = 0;
	/**
	 * Number of records the device reported in its count reply. mCurrentDataIndex is the next
	 * index to request, and it ends the download once it reaches this total.
	 */
	private int mTotalDataIndex = 0;
	private int mCurrentDataIndex = 0;
	/**
	 * Records this download was expected to fetch: the total minus the starting index, fixed when
	 * the count arrives. The duplicate-page path rebuilds the index from it.
	 */
	private int mDataCountToBeDownload = 0;
	/**
	 * When false, the download starts just past the latest stored day rather than at index 0.
	 */
	private boolean mShouldDownloadAllData = false;
	/**
	 * Gates page replies: CallbackHandler drops what-11 messages while this is false.
	 */
	private boolean mRequestDataStarted = false;
	private boolean mIsUpdateFailed = false;
	/**
	 * Stop flag read by both runnables, by CallbackHandler and by the decode loop. Each of them
	 * ends its work when it sees the flag.
	 */
	private boolean mStopDownloadData = false;
	/**
	 * Keeps dialogs from stacking. While it is true, a newly built dialog is created but never
	 * shown, and each button handler clears it.
	 */
	private boolean mErrorDialogVisible = false;
	
	/**
	 * Pages received in arrival order, each holding its record count and its raw byte array.
	 */
	private ArrayList<RawPowerUsageData> mRawDataList;

	/**
	 * Static, so every instance posts retries on one Handler. Because the runnables are static
	 * too, the latest onViewCreated decides which runnables removeCallbacks cancels.
	 */
	private static Handler mDataHandler = new Handler();
	/**
	 * Registered with the service utility in onCreateView, so service replies arrive here as
	 * Messages.
	 */
	private CallbackHandler mCallbackHandler = new CallbackHandler(this);
	private static DataRequestRunnable mDataRequestRunnable;
	private static DataCountRequestRunnable mDataCountRequestRunnable;

	/**
	 * Fragment.instantiate and the framework's fragment re-creation require this public
	 * no-argument constructor.
	 */
	public DeviceUsageGraphFragment()
	{
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        ViewGroup view = (ViewGroup)inflater.inflate(R.layout.activity_device_graph_2, null);

		// Reads mDevice, so setDevice must already have been called or this throws.
		data = new Bundle();
		data.putString("mac", mDevice.getHashedMac());
		data.putInt("id", mDevice.getId());
		data.putInt("userId", mCurrentUserId);
		data.putString("timeZoneId", mDevice.getTimeZoneID());
		/**
		 * init TabHost
		 */
		mTabHost = view.findViewById(android.R.id.tabhost);
		mTabHost.setup();
		TabSpec spec1 = mTabHost.newTabSpec(getString(R.string.day));
		spec1.setIndicator(getString(R.string.day));
		spec1.setContent(R.id.tab_1);
        mTabHost.addTab(spec1);
		TabSpec spec2 = mTabHost.newTabSpec(getString(R.string.months));
		spec2.setIndicator(getString(R.string.month));
		spec2.setContent(R.id.tab_2);
        mTabHost.addTab(spec2);
		TabSpec spec3 = mTabHost.newTabSpec(getString(R.string.years));
		spec3.setIndicator(getString(R.string.year));
		spec3.setContent(R.id.tab_3);
		mTabHost.addTab(spec3);

		mDbMgr = DbMgr.getInstance(getActivity());
		mServiceUtil = ((MainActivity) getActivity()).getServiceUtil();
		// From here on, service replies for any pending request are delivered to mCallbackHandler.
		mServiceUtil.registerCallback(mCallbackHandler);

		// Let the fragment know it has an options menu
		setHasOptionsMenu(true);
		return view;
    }
    
	@Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
		super.onViewCreated(view, savedInstanceState);

		// Runnables are rebuilt for each view and stored in the static fields, so they hold a weak
		// link to this instance.
		mDataCountRequestRunnable = new DataCountRequestRunnable(this);
		mDataRequestRunnable = new DataRequestRunnable(this);

		((MainActivity)getActivity()).showToolBar(true);
		ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();

		if(actionBar != null)
		{
			actionBar.setHomeAsUpIndicator(R.drawable.ic_action_back);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);

			SpannableString ss = new SpannableString(mDevice.getDeviceName());
			ss.setSpan(new TypefaceSpan(getActivity(), "Roboto-Medium.ttf"), 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			actionBar.setTitle(ss);
		}

		// Only layouts whose smallest width is at least 600dp get a larger title size on every tab
		// label.
		if(Utils.getSmallestScreenWidthDP(getActivity()) >= 600)
		{
			final TabWidget tabWidget = mTabHost.findViewById(android.R.id.tabs);

			for(int i = 0; i < tabWidget.getChildCount(); i++)
			{
				TextView tv = tabWidget.getChildTabViewAt(i).findViewById(android.R.id.title);
				tv.setTextSize(Utils.dpToPx(getActivity(),12));
			}
		}

		// The listener is set before the current tab is selected. The first day child is then
		// attached directly below rather than through onTabChanged.
		mTabHost.setOnTabChangedListener(this);
		mTabHost.setCurrentTab(mCurrentTab);
		FragmentManager fm = getFragmentManager();
		mCurrentFragment = Fragment.instantiate(getActivity(), "com.zalvavel.smartswitch.main.DayGraphFragment");
		mCurrentFragment.setArguments(data);

		((DayGraphFragment) mCurrentFragment).setTabHandler(mTabHandler);

		// The replace carries no tag, and none of the transactions in this class does. So
		// findFragmentByTag in onTabChanged finds nothing from them, and each tab switch builds a
		// fresh child.
		fm.beginTransaction().replace(R.id.tab_1, mCurrentFragment).commit();
    }

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		// Cancels queued retries and callback messages so that no runnable or reply touches this
		// fragment after destruction.
		mDataHandler.removeCallbacks(mDataCountRequestRunnable);
		mDataHandler.removeCallbacks(mDataRequestRunnable);
		mCallbackHandler.removeCallbacksAndMessages(null);
	}

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.menu_graph, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The download-all item is the only one acted on, yet true is returned for every item.
        if(item.getItemId() == R.id.action_download_all_power_usage_data)
        {
        	showDownloadAllPowerUsageDataDialog();
        }
        
        return true;
    }

	/**
	 * 	OnTabChangeListener
	 */
	@Override
	public void onTabChanged(String tabId)
	{
		// Clears the outgoing child's chart first, then builds the child for the chosen tab,
		// matched by its tag string, and records the tab index in mCurrentTab.
		FragmentManager fm = getFragmentManager();

		if(mCurrentFragment != null)
		{
			if(mCurrentFragment instanceof DayGraphFragment)
			{
				((DayGraphFragment) mCurrentFragment).clearChart();
			}
			else if(mCurrentFragment instanceof MonthGraphFragment)
			{
				((MonthGraphFragment) mCurrentFragment).clearChart();
			}
			else if(mCurrentFragment instanceof YearGraphFragment)
			{
				((YearGraphFragment) mCurrentFragment).clearChart();
			}
		}

		if(tabId.equals(getString(R.string.day)) == true)
		{
			if(fm.findFragmentByTag(tabId) == null)
			{
				mCurrentFragment = Fragment.instantiate(getActivity(), "com.zalvavel.smartswitch.main.DayGraphFragment");
				mCurrentFragment.setArguments(data);

				((DayGraphFragment) mCurrentFragment).setTabHandler(mTabHandler);
				// A pending day date is applied once, so later visits to the tab open on the
				// child's own default date.
				if (mDayDate != null)
				{
					((DayGraphFragment) mCurrentFragment).setDateToShow(mDayDate);
					mDayDate = null;
				}

				fm.beginTransaction().replace(R.id.tab_1, mCurrentFragment).commit();
			}
			mCurrentTab = 0;
		}
		else if(tabId.equals(getString(R.string.months)) == true)
		{
			if(fm.findFragmentByTag(tabId) == null)
			{
				mCurrentFragment = Fragment.instantiate(getActivity(), "com.zalvavel.smartswitch.main.MonthGraphFragment");
				mCurrentFragment.setArguments(data);

				((MonthGraphFragment) mCurrentFragment).setTabHandler(mTabHandler);
				if (mMonthDate != null)
				{
					((MonthGraphFragment) mCurrentFragment).setDateToShow(mMonthDate);
					mMonthDate = null;
				}

				fm.beginTransaction().replace(R.id.tab_2, mCurrentFragment).commit();
			}
			mCurrentTab = 1;
		}
		else if(tabId.equals(getString(R.string.years)) == true)
		{
			if(fm.findFragmentByTag(tabId) == null)
			{
				mCurrentFragment = Fragment.instantiate(getActivity(), "com.zalvavel.smartswitch.main.YearGraphFragment");
				mCurrentFragment.setArguments(data);

				((YearGraphFragment) mCurrentFragment).setTabHandler(mTabHandler);

				fm.beginTransaction().replace(R.id.tab_3, mCurrentFragment).commit();
			}
			mCurrentTab = 2;
		}
	}

	/**
	 * Must be called before onCreateView, which builds the child arguments from this device.
	 */
	public void setDevice(DeviceData device)
	{
		mDevice = device;
	}

	public void setCurrentUserId(int userId)
	{
		mCurrentUserId = userId;
	}
	
	/**
	 * Lets other code deliver service messages to the same handler that drives the download.
	 */
	public Handler getHandler()
	{
		return mCallbackHandler;
	}

	/**
	 * Only marks the update as failed; no request or dialog is stopped here.
	 */
	public void handleNoDataConnection()
	{
		mIsUpdateFailed = true;
	}

	/**
	 * Either branch first cancels both retry runnables, so a pending request loop ends for any
	 * error code. This includes a 105 for another device, which is otherwise ignored.
	 */
	private void handleError(int error, String mac)
	{
		mDataHandler.removeCallbacks(mDataCountRequestRunnable);
		mDataHandler.removeCallbacks(mDataRequestRunnable);

		switch(error)
		{
			// device disconnected
			case 105:

				// The disconnect is acted on only when its hashed MAC is this device's, so other
				// devices' disconnects show no dialog.
				if(mDevice.getHashedMac().equals(mac) == true)
				{
					mIsUpdateFailed = true;

					if(mDbMgr == null)
					{
						mDbMgr = DbMgr.getInstance(getActivity());
					}

					if(mCurrentFragment instanceof DayGraphFragment)
					{
						((DayGraphFragment) mCurrentFragment).drawGraph();
					}

					hidePowerUsageDownloadProgressDialog();
					getActivity().runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							showErrorDialog(getString(R.string.error), getString(R.string.device_disconnected));
						}
					});
				}

				break;
			case ERROR_UNABLE_TO_UPDATE_NEW_DATA:

				// Reached from the runnables when retries run out, and from service error
				// callbacks carrying this code. The day graph is redrawn from what the database
				// already holds.
				mIsUpdateFailed = true;

				if(mDbMgr == null)
				{
					mDbMgr = DbMgr.getInstance(getActivity());
				}

				/**
				 * draw old data
				 */
				if(mCurrentFragment instanceof DayGraphFragment)
				{
					((DayGraphFragment) mCurrentFragment).drawGraph();
					hidePowerUsageDownloadProgressDialog();
				}
				else if(mCurrentFragment instanceof MonthGraphFragment)
				{
				}
				else if(mCurrentFragment instanceof YearGraphFragment)
				{
				}

				getActivity().runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						showErrorDialog(getString(R.string.error), getString(R.string.error_unable_to_update_new_graph_data));
					}
				});

				break;
		}
	}

	/**
	 * Builds a non-cancelable dialog with only an OK button. The build happens on the caller's
	 * thread, but the show is posted to the UI thread and skipped if the activity is finishing or
	 * another dialog is visible.
	 */
	private void showErrorDialog(String title, String message)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setCancelable(false);
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.error_dialog_layout, null);

		TextView titleTV = view.findViewById(R.id.title);
		TextView messageTV = view.findViewById(R.id.message);
		Button btn1 = view.findViewById(R.id.btn1);
		Button btn2 = view.findViewById(R.id.btn2);

		titleTV.setText(title);
		messageTV.setText(message);
		titleTV.setBackgroundColor(Color.parseColor("#db0000"));
		btn2.setBackgroundResource(R.drawable.round_side_red_button);
		btn1.setBackgroundResource(R.drawable.round_side_red_button);

		builder.setView(view);

		final AlertDialog dialog = builder.create();

		if(btn1.getVisibility() == View.VISIBLE)
		{
			btn1.setVisibility(View.GONE);
		}

		if(btn2.getVisibility() != View.VISIBLE)
		{
			btn2.setVisibility(View.VISIBLE);
		}

		btn2.setText(getString(R.string.ok));
		btn2.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dialog.dismiss();

				mErrorDialogVisible = false;
			}
		});

		getActivity().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				hidePowerUsageDownloadProgressDialog();

				if (getActivity().isFinishing() == false && mErrorDialogVisible == false)
				{
					dialog.show();

					mErrorDialogVisible = true;
				}
			}
		});
	}

	/**
	 * Stops the running service process before showing anything. Pressing OK also destroys the
	 * user session and finishes MainActivity.
	 */
	private void showInternetDisconnectedDialog()
	{
		if(mServiceUtil.isUserSessionStarted() == true)
		{
			mServiceUtil.stopProcess();
		}

		hidePowerUsageDownloadProgressDialog();

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setCancelable(false);
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.error_dialog_layout, null);

		TextView titleTV = view.findViewById(R.id.title);
		TextView messageTV = view.findViewById(R.id.message);
		Button btn1 = view.findViewById(R.id.btn1);
		Button btn2 = view.findViewById(R.id.btn2);

		titleTV.setBackgroundColor(Color.parseColor("#db0000"));
		btn2.setBackgroundResource(R.drawable.round_side_red_button);

		titleTV.setText(getString(R.string.error));
		messageTV.setText(getString(R.string.error_data_disconnected));

		builder.setView(view);
		final AlertDialog dialog = builder.create();

		if(btn1.getVisibility() == View.VISIBLE)
		{
			btn1.setVisibility(View.GONE);
		}

		if(btn2.getVisibility() != View.VISIBLE)
		{
			btn2.setVisibility(View.VISIBLE);
		}

		btn2.setText(getString(R.string.ok));
		btn2.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				mErrorDialogVisible = false;
				dialog.dismiss();

				if(mServiceUtil.isUserSessionStarted() == true)
				{
					mServiceUtil.stopProcess();
				}

				if(mServiceUtil.isUserSessionCreated() == true)
				{
					mServiceUtil.destroyUserSession();
				}

				getActivity().runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						((MainActivity)getActivity()).setFinish(true);
						((MainActivity)getActivity()).finishActivity();
					}
				});
			}
		});

		getActivity().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				((MainActivity)getActivity()).hideProgressDialog();

				if(getActivity().isFinishing() == false && mErrorDialogVisible == false)
				{
					dialog.show();

					mErrorDialogVisible = true;
				}
			}
		});
	}
	
	/**
	 * Inflates a new layout on each call and replaces the stored one, so all later progress
	 * updates go to the latest dialog. It starts indeterminate with the percent and value text
	 * hidden.
	 */
	private void showPowerUsageDownloadProgressDialog(String message)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		mPowerUsageDownloadProgressDialogLayout = LayoutInflater.from(getActivity()).inflate(R.layout.power_usage_download_dialog_layout, null);
		final TextView messageTV = mPowerUsageDownloadProgressDialogLayout.findViewById(R.id.message_text);
		final ProgressBar progressBar = mPowerUsageDownloadProgressDialogLayout.findViewById(R.id.progress_bar);
		final TextView percentageTV = mPowerUsageDownloadProgressDialogLayout.findViewById(R.id.percentage_text);
		final TextView valueTV = mPowerUsageDownloadProgressDialogLayout.findViewById(R.id.value_text);

		messageTV.setText(message);
		progressBar.setIndeterminate(true);
		progressBar.setProgress(0);
		percentageTV.setVisibility(View.INVISIBLE);
		valueTV.setVisibility(View.INVISIBLE);

		builder.setView(mPowerUsageDownloadProgressDialogLayout);
		mPowerUsageDownloadProgressDialog = builder.create();
		// Back cancels the dialog and stops the download, redrawing the day graph; touches outside
		// the dialog are ignored.
		mPowerUsageDownloadProgressDialog.setCancelable(true);
		mPowerUsageDownloadProgressDialog.setCanceledOnTouchOutside(false);
		mPowerUsageDownloadProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				stopDownloadingData(true);
			}
		});

		getActivity().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (getActivity().isFinishing() == false)
				{
					mPowerUsageDownloadProgressDialog.show();
				}
			}
		});
	}
    
	public boolean isPowerUsageDataDownloadStarted()
	{
		return mRequestDataStarted;
	}

	public boolean isPowerUsageDownloadProgressShowing()
	{
		if(mPowerUsageDownloadProgressDialog == null)
		{
			return false;
		}

		if(mPowerUsageDownloadProgressDialog.isShowing() == true)
		{
			return true;
		}

		return false;
	}
	
	/**
	 * Posted to the UI thread so it can be called from the worker thread and from the handlers
	 * alike.
	 */
	private void updatePowerUsageDownloadProgressDialogMessage(final String message)
	{
		if(mPowerUsageDownloadProgressDialogLayout == null)
		{
			return;
		}
		
		final TextView messageTV = mPowerUsageDownloadProgressDialogLayout.findViewById(R.id.message_text);
		
		if(messageTV != null)
		{
			getActivity().runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					messageTV.setText(message);
				}
			});
		}
	}
	
	/**
	 * Hidden views use INVISIBLE rather than GONE, so the dialog keeps its size when they are
	 * hidden.
	 */
	private void showPowerUsageDownloadProgressDialogPercentAndValue(final boolean show)
	{
		if(mPowerUsageDownloadProgressDialogLayout == null)
		{
			return;
		}
		
		final TextView percentageTV = mPowerUsageDownloadProgressDialogLayout.findViewById(R.id.percentage_text);
		final TextView valueTV = mPowerUsageDownloadProgressDialogLayout.findViewById(R.id.value_text);
		
		if(percentageTV != null && valueTV != null)
		{
			getActivity().runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					if(show == true)
					{
						percentageTV.setVisibility(View.VISIBLE);
						valueTV.setVisibility(View.VISIBLE);
					}
					else
					{
						percentageTV.setVisibility(View.INVISIBLE);
						valueTV.setVisibility(View.INVISIBLE);
					}
				}
			});
			
		}
	}

	/**
	 * Returns -1 when no dialog layout exists. CallbackHandler adds each page's count to this
	 * value, so with progress 20 and a 4-record page the next value set is 24.
	 */
	private int getPowerUsageDwonloadProgressDialogCurrentValue()
	{
		if(mPowerUsageDownloadProgressDialogLayout == null)
		{
			return -1;
		}

		ProgressBar progressBar = mPowerUsageDownloadProgressDialogLayout.findViewById(R.id.progress_bar);

		if(progressBar != null)
		{
			return progressBar.getProgress();
		}

		return -1;
	}
	
	/**
	 * Percent is value/max*100, truncated and capped at 100: value 7 with max 24 gives 29%. In
	 * download-all mode the value text reads "7 / 24", with the value capped at max. In the other
	 * mode the value text is blanked at 0 and otherwise left as it is.
	 */
	private void setPowerUsageDownloadProgressDialogProgressValue(final int value)
	{
		if(mPowerUsageDownloadProgressDialogLayout == null)
		{
			return;
		}
		
		final ProgressBar progressBar = mPowerUsageDownloadProgressDialogLayout.findViewById(R.id.progress_bar);
		final TextView valueTV = mPowerUsageDownloadProgressDialogLayout.findViewById(R.id.value_text);
		final TextView percentageTV = mPowerUsageDownloadProgressDialogLayout.findViewById(R.id.percentage_text);
		
		if(progressBar != null && valueTV != null && percentageTV != null)
		{
			getActivity().runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					if(mShouldDownloadAllData == true)
					{
						if(value == 0)
						{
							percentageTV.setText("0%");
							valueTV.setText(String.format("0 / %d", progressBar.getMax()));
						}
						else
						{
							int percentage = (int) (((float) value / progressBar.getMax()) * 100);
							
							if(percentage > 100)
							{
								percentage = 100;
							}
							
							percentageTV.setText(Integer.toString(percentage) + "%");
							valueTV.setText(String.format("%d / %d", value > progressBar.getMax() ? progressBar.getMax() : value, progressBar.getMax()));
						}
					}
					else
					{
						if(value == 0)
						{
							percentageTV.setText("0%");
							valueTV.setText("");
						}
						else
						{
							int percentage = (int) (((float) value / progressBar.getMax()) * 100);
							
							if(percentage > 100)
							{
								percentage = 100;
							}
							
							percentageTV.setText(Integer.toString(percentage) + "%");
						}
					}

					// A value of 0 only resets the text. Any positive value switches the bar to
					// determinate, and on Android N and later the change is animated.
					if(value > 0)
					{
						setPowerUsageDownloadProgressDialogProgressIntermediate(false);

						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
						{
							progressBar.setProgress(value, true);
						}
						else
						{
							progressBar.setProgress(value);
						}
					}
				}
			});
		}
	}
	
	/**
	 * Sets the bar's indeterminate state and tints both of its drawables. The circular spinner is
	 * shown only while the bar is determinate, the opposite of the flag.
	 */
	private void setPowerUsageDownloadProgressDialogProgressIntermediate(final boolean intermediate)
	{
		if(mPowerUsageDownloadProgressDialogLayout == null)
		{
			return;
		}
		
		final ProgressBar progressBar = mPowerUsageDownloadProgressDialogLayout.findViewById(R.id.progress_bar);
		final ProgressBar circleProgress = mPowerUsageDownloadProgressDialogLayout.findViewById(R.id.download_progress);
		
		if(progressBar != null)
		{
			getActivity().runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					progressBar.setIndeterminate(intermediate);
					
					if(progressBar.getProgressDrawable() != null)
					{
						progressBar.getProgressDrawable().setColorFilter(Color.parseColor("#ff009bc9"), PorterDuff.Mode.SRC_ATOP);
					}
					
					if(progressBar.getIndeterminateDrawable() != null)
					{
						progressBar.getIndeterminateDrawable().setColorFilter(Color.parseColor("#ff009bc9"), PorterDuff.Mode.SRC_ATOP);
					}
					
					if(circleProgress != null)
					{
						circleProgress.getIndeterminateDrawable().setColorFilter(Color.parseColor("#ff009bc9"), PorterDuff.Mode.SRC_ATOP);
						
						if(intermediate == true)
						{
							circleProgress.setVisibility(View.INVISIBLE);
						}
						else
						{
							circleProgress.setVisibility(View.VISIBLE);
						}
					}
				}
			});
		}
	}
	
	private void setPowerUsageDownloadProgressDialogProgressMax(final int max)
	{
		if(mPowerUsageDownloadProgressDialogLayout == null)
		{
			return;
		}
		
		final ProgressBar progressBar = mPowerUsageDownloadProgressDialogLayout.findViewById(R.id.progress_bar);
		
		if(progressBar != null)
		{
			getActivity().runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					progressBar.setMax(max);
				}
			});
		}
	}
	
	/**
	 * Clears the layout reference before dismissing, so update calls posted after this find no
	 * layout and return.
	 */
	public void hidePowerUsageDownloadProgressDialog()
	{
		mPowerUsageDownloadProgressDialogLayout = null;
		
		if(mPowerUsageDownloadProgressDialog != null)
		{	
			mPowerUsageDownloadProgressDialog.dismiss();
			mPowerUsageDownloadProgressDialog = null;
		}
	}

	/**
	 * Reuses the existing list when there is one, so a new download never keeps pages from an
	 * earlier one.
	 */
	private void initRawUsageDataList()
	{
		if(mRawDataList == null)
		{
			mRawDataList = new ArrayList<>();
		}
		else
		{
			mRawDataList.clear();
		}
	}

	/**
	 * Sets the stop flag, tells DbMgr to stop its update and cancels both retry runnables. A reply
	 * already on its way still arrives, but CallbackHandler sees the flag.
	 */
	public void stopDownloadingData(boolean isDestroy)
	{
		mStopDownloadData = true;
		mDbMgr.stopUpdatingPowerUsageData();
		mDataHandler.removeCallbacks(mDataCountRequestRunnable);
		mDataHandler.removeCallbacks(mDataRequestRunnable);

		// True from the progress dialog's cancel: the day graph is redrawn from stored data, and
		// month and year children are left as they are.
		if(isDestroy == true)
		{
			if(mCurrentFragment instanceof DayGraphFragment)
			{
				((DayGraphFragment) mCurrentFragment).drawGraph();
			}
			else if(mCurrentFragment instanceof MonthGraphFragment)
			{
			}
			else if(mCurrentFragment instanceof YearGraphFragment)
			{
			}
		}
	}

	/**
	 * Uses the first four bytes as a big-endian key. A page whose key matches a stored page's key
	 * is a duplicate: it is not added, and true is returned. data must hold at least four bytes.
	 */
	private boolean addNewRawUsageData(int count, byte[] data)
	{
		boolean dupData = false;
		int timestamp = (((data[0] & 0xff) << 24) | ((data[1] & 0xff) << 16) | ((data[2] & 0xff) << 8) | (data[3] & 0xff));

		for(int i = 0; i < mRawDataList.size(); i++)
		{
			RawPowerUsageData item = mRawDataList.get(i);

			if((((item.dataList[0] & 0xff) << 24) | ((item.dataList[1] & 0xff) << 16) | ((item.dataList[2] & 0xff) << 8) | (item.dataList[3] & 0xff)) == timestamp)
			{
				dupData = true;
				break;
			}
		}

		if(dupData == false)
		{
			RawPowerUsageData item = new RawPowerUsageData();
			item.count = count;
			item.dataList = data;
			mRawDataList.add(item);
		}

		// The sum of kept record counts is computed only for the log line.
		int dataReceiveCount = 0;
		for(int i = 0; i < mRawDataList.size(); i++)
		{
			dataReceiveCount += mRawDataList.get(i).count;
		}

		if(SmartSwitchApplication.LOG)
		{
			Utils.printLog(4096, "SmartSwitch", "Total Data received count: " + dataReceiveCount);
		}

		return dupData;
	}

	/**
	 * Waits 750 ms on the callback handler, switches the dialog to an indeterminate "updating"
	 * state, then decodes and stores the pages on a new thread so the database work stays off the
	 * UI thread.
	 */
	private void startUpdateRawUsageData()
	{
		mCallbackHandler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				updatePowerUsageDownloadProgressDialogMessage(getString(R.string.updating_power_usage_data));
				setPowerUsageDownloadProgressDialogProgressIntermediate(true);
				showPowerUsageDownloadProgressDialogPercentAndValue(false);

				Thread updateRawUsageDataRunnable = new Thread(new UpdateRawUsageDataRunnable());
				updateRawUsageDataRunnable.start();
			}
		}, 750);
	}

	/**
	 * Decodes every kept page into hourly rows and writes them in one DbMgr call. An empty list
	 * returns at once without touching the dialog.
	 */
	private class UpdateRawUsageDataRunnable implements Runnable
	{
		@Override
		public void run()
		{
			if(mRawDataList == null || mRawDataList.isEmpty() == true)
			{
				return;
			}

			// A stop requested before decoding discards all received pages and closes the dialog,
			// so nothing is written.
			if(mStopDownloadData == true)
			{
				initRawUsageDataList();
				hidePowerUsageDownloadProgressDialog();
				return;
			}

			ArrayList<PowerUsageHistoryData> updateDataList = new ArrayList<>();
			// Rows already stored for this user and device, searched below so that rewritten hours
			// keep their row id.
			ArrayList<PowerUsageHistoryData> list = mDbMgr.getAllDevicePowerUsageData(mCurrentUserId, mDevice.getHashedMac());
			TimeZone tz = TimeZone.getTimeZone(mDevice.getTimeZoneID());
			long currentTime = Utils.getTimeInSec();

			for(int i = 0; i < mRawDataList.size() && mStopDownloadData == false; i++)
			{
				RawPowerUsageData rawData = mRawDataList.get(i);

				// Pages reporting zero records are skipped even if they carry bytes.
				if(rawData.count > 0)
				{
					int index = 0;
					Calendar calendar = new GregorianCalendar(tz);

					while(index < rawData.dataList.length)
					{
						// Each record is 12 bytes: a 4-byte big-endian timestamp, 4 bytes of float
						// bits and a 4-byte unsigned value. Fewer than 12 remaining bytes end the
						// page.
						if((rawData.dataList.length - index) >= 12)
						{
							float current;
							int attr, timestamp, ic;
							timestamp = ((((rawData.dataList[index]) & 0xff) << 24) | (((rawData.dataList[index + 1]) & 0xff) << 16) | (((rawData.dataList[index + 2]) & 0xff) << 8) | (((rawData.dataList[index + 3]) & 0xff)));

							ic = (((rawData.dataList[index + 4]) & 0xff) << 24) | (((rawData.dataList[index + 5]) & 0xff) << 16) | (((rawData.dataList[index + 6]) & 0xff) << 8) |  (((rawData.dataList[index + 7]) & 0xff)); // ic
							// Reinterprets the raw IEEE 754 bits as a float rather than converting
							// the integer value.
							current = Float.intBitsToFloat(ic);

							attr = ((((rawData.dataList[index + 8]) & 0xff) << 24) | (((rawData.dataList[index + 9]) & 0xff) << 16) | (((rawData.dataList[index + 10]) & 0xff) << 8) |  (((rawData.dataList[index + 11]) & 0xff)));
							index += 12;

							// timestamp counts seconds since 1900-01-01, shifted here to the Unix epoch
							Calendar gmtCal = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
							// The mask makes the timestamp unsigned before scaling, so a raw int
							// of -1 is read as 4294967295 seconds, not -1.
							long utcTime = ((long)timestamp & 0xffffffffL) * 1000 - Utils.EPOCH_1900_TO_1970_MILLIS;
							gmtCal.setTimeInMillis(utcTime);

							int year = gmtCal.get(Calendar.YEAR);
							int month = gmtCal.get(Calendar.MONTH);
							int day = gmtCal.get(Calendar.DAY_OF_MONTH);
							int hour = gmtCal.get(Calendar.HOUR_OF_DAY);

							// The UTC date and hour are set as fields of a calendar in the device
							// zone, with minute 0. The calendar is reused across records, and its
							// seconds and milliseconds keep the values from when it was made.
							calendar.set(Calendar.YEAR, year);
							calendar.set(Calendar.MONTH, month);
							calendar.set(Calendar.DAY_OF_MONTH, day);
							calendar.set(Calendar.HOUR_OF_DAY, hour);
							calendar.set(Calendar.MINUTE, 0);

							// Records whose UTC time falls more than this many milliseconds before
							// now are dropped below.
							final long postTime = 15778476000L;
							Calendar hourBeforeCalendar = new GregorianCalendar(tz);
							hourBeforeCalendar.set(Calendar.YEAR, year);
							hourBeforeCalendar.set(Calendar.MONTH, month);
							hourBeforeCalendar.set(Calendar.DAY_OF_MONTH, day);
							hourBeforeCalendar.set(Calendar.HOUR_OF_DAY, hour);
							hourBeforeCalendar.set(Calendar.MINUTE, 0);
							hourBeforeCalendar.add(Calendar.MINUTE, -1);

							boolean dst = false;
							// DST is flagged only when the device zone is in daylight time at that
							// instant and has a nonzero DST offset. The flag is part of the row
							// match below.
							if(tz.inDaylightTime(calendar.getTime()) == true && tz.getDSTSavings() != 0)
							{
								dst = true;
							}

							// Reading back through get() recomputes the fields from the values set
							// above, so the row uses the calendar's normalized date and hour.
							year = calendar.get(Calendar.YEAR);
							month = calendar.get(Calendar.MONTH);
							day = calendar.get(Calendar.DAY_OF_MONTH);
							hour = calendar.get(Calendar.HOUR_OF_DAY);

							if(utcTime >= (currentTime * 1000L) - postTime)
							{
								// Hour and month are stored one-based, so a 13:00 record in March
								// becomes hour 14 and month 3. The unsigned value is divided by
								// 10, so 2345 gives 234.5. Ids stay -1 unless a stored row
								// matches.
								PowerUsageHistoryData updateData = new PowerUsageHistoryData(-1, -1, hour + 1, day, month + 1, year, current, (float)(attr & 0xffffffffL) / 10, dst);

								// A stored row matching on hour, day, month, year and DST lends
								// its id and device id to the new row.
								for(int j = 0; j < list.size(); j++)
								{
									PowerUsageHistoryData l = list.get(j);

									if(l.getHour() == updateData.getHour() && l.getDay() == updateData.getDay()
											&& l.getMonth() == updateData.getMonth() && l.getYear() == updateData.getYear() && l.isDST() == updateData.isDST())
									{
										updateData.setId(l.getId());
										updateData.setDeviceId(l.getDeviceId());
										break;
									}
								}

								// update data
								updateDataList.add(updateData);
							}
						}
						else
						{
							break;
						}
					}
				}
			}

			if(updateDataList.size() > 0)
			{
				mDbMgr.updatePowerData(mCurrentUserId, mDevice.getHashedMac(), updateDataList);
			}

			// The dialog closes whether or not anything was written. The day graph is redrawn only
			// if no stop was requested, and month and year children get no redraw.
			hidePowerUsageDownloadProgressDialog();

			if(mStopDownloadData == false)
			{
				if(mCurrentFragment instanceof DayGraphFragment)
				{
					((DayGraphFragment) mCurrentFragment).drawGraph();
				}
				else if(mCurrentFragment instanceof MonthGraphFragment)
				{
				}
				else if(mCurrentFragment instanceof YearGraphFragment)
				{
				}
			}
		}
	}

	/**
	 * The message is formatted with mTotalDataIndex, which is the last reported count and stays 0
	 * until a count reply has arrived.
	 */
	private void showDownloadAllPowerUsageDataDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setCancelable(false);
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.error_dialog_layout, null);

		TextView titleTV = view.findViewById(R.id.title);
		TextView messageTV = view.findViewById(R.id.message);
		Button btn1 = view.findViewById(R.id.btn1);
		Button btn2 = view.findViewById(R.id.btn2);

		titleTV.setText(getString(R.string.download_all_power_usage_data_title));
		messageTV.setText(String.format(getString(R.string.download_all_power_usage_data_message), mTotalDataIndex));

		builder.setView(view);

		final AlertDialog dialog = builder.create();

		if(btn1.getVisibility() != View.VISIBLE)
		{
			btn1.setVisibility(View.VISIBLE);
		}

		if(btn2.getVisibility() != View.VISIBLE)
		{
			btn2.setVisibility(View.VISIBLE);
		}

		btn1.setText(getString(R.string.download));
		btn1.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dialog.dismiss();
				mErrorDialogVisible = false;

				// Download-all mode clears any earlier stop and resets the retry budget before the
				// count request goes out. mRequestDataStarted is set later, when the count
				// arrives.
				mShouldDownloadAllData = true;
				mStopDownloadData = false;
				showPowerUsageDownloadProgressDialog(getString(R.string.downloading_power_usage_data));
				setPowerUsageDownloadProgressDialogProgressIntermediate(true);
				mRetryCount = 0;
				mDataHandler.post(mDataCountRequestRunnable);
			}
		});

		btn2.setText(getString(R.string.cancel));
		btn2.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dialog.dismiss();
				mErrorDialogVisible = false;
			}
		});

		getActivity().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				hidePowerUsageDownloadProgressDialog();

				if(getActivity().isFinishing() == false && mErrorDialogVisible == false)
				{
					dialog.show();

					mErrorDialogVisible = true;
				}
			}
		});
	}
    
    /**
     * Holds the fragment weakly so a queued retry does not keep it alive. Each run re-sends the
     * request for the current index, then either reposts itself after one second or gives up once
     * mRetryCount has reached MAX_RETRY_COUNT.
     */
    private static class DataRequestRunnable implements Runnable 
    {
    	private WeakReference<DeviceUsageGraphFragment> mActivity;
    	
    	public DataRequestRunnable(DeviceUsageGraphFragment activity)
    	{
    		mActivity = new WeakReference<DeviceUsageGraphFragment>(activity);
    	}
    	
        public void run() 
        {
        	DeviceUsageGraphFragment activity = mActivity.get();
        	            
        	if(activity != null)
        	{
        		try
        		{
					if(activity.mStopDownloadData == true)
					{
						return;
					}

					activity.mServiceUtil.getPowerUsageData(activity.mDevice.getHashedMac(), activity.mCurrentDataIndex);

					// The request above has already been sent even on this final run. Giving up
					// reports the local error and clears mRequestDataStarted, so any later page
					// reply is dropped.
					if(activity.mRetryCount >= activity.MAX_RETRY_COUNT)
					{
						mDataHandler.removeCallbacks(mDataRequestRunnable);
						activity.handleError(activity.ERROR_UNABLE_TO_UPDATE_NEW_DATA, null);
						activity.mRequestDataStarted = false;
					}
					else
					{
						activity.mRetryCount++;
						mDataHandler.postDelayed(mDataRequestRunnable, 1000);
					}
        		}
        		catch(Exception e)
        		{
        			e.printStackTrace();
        		}
        	}
        }
    }

    /**
     * Same pattern as DataRequestRunnable for the count request, at 1.5-second intervals. Giving
     * up reports the local error but leaves mRequestDataStarted unchanged.
     */
    private static class DataCountRequestRunnable implements Runnable 
    {
    	private WeakReference<DeviceUsageGraphFragment> mActivity;
    	
    	public DataCountRequestRunnable(DeviceUsageGraphFragment activity)
    	{
    		mActivity = new WeakReference<DeviceUsageGraphFragment>(activity);
    	}
    	
        public void run() 
        {
        	DeviceUsageGraphFragment activity = mActivity.get();
        	
        	if(activity != null)
        	{
        		try
        		{
        			if(activity.mStopDownloadData == true)
					{
						return;
					}

					activity.mServiceUtil.getPowerUsageDataCount(activity.mDevice.getHashedMac());
					if(activity.mRetryCount >= activity.MAX_RETRY_COUNT)
					{
						mDataHandler.removeCallbacks(mDataCountRequestRunnable);
						activity.handleError(activity.ERROR_UNABLE_TO_UPDATE_NEW_DATA, null);
					}
					else
					{
						activity.mRetryCount++;
						mDataHandler.postDelayed(mDataCountRequestRunnable, 1500);
					}
        		}
        		catch(Exception e)
        		{
        			e.printStackTrace();
        		}
        	}
        }
    }
	
    /**
     * Holds the fragment weakly and ignores messages once it is gone, removing or detached. Any
     * exception thrown while handling a message is caught and printed.
     */
    private static class CallbackHandler extends Handler
    {
		private final WeakReference<DeviceUsageGraphFragment> mActivity;

		public CallbackHandler(DeviceUsageGraphFragment activity)
		{
		  mActivity = new WeakReference<DeviceUsageGraphFragment>(activity);
		}

		@Override
		public void handleMessage(Message msg)
		{
			DeviceUsageGraphFragment fragment = mActivity.get();

			if(fragment == null || fragment.isRemoving() == true || fragment.isDetached() == true)
			{
				return;
			}

			try
			{
				switch(msg.what)
				{
					// error callback
					case 8:
					{
						CallbackMessage obj = null;

						if(msg.obj != null)
						{
							obj = (CallbackMessage)msg.obj;
						}

						if(obj != null)
						{
							if(SmartSwitchApplication.LOG)
							{
								Utils.printLog(4096, "SmartSwitch", "CALLBACK - ERROR:" + obj.getValue());
							}

							fragment.handleError(obj.getValue(), obj.getHashedMac());
						}

						break;
					}
					// power usage data count received
					case 10:
					{
						// The count retry is cancelled before the stop check, so a stopped
						// download also stops asking for the count.
						mDataHandler.removeCallbacks(mDataCountRequestRunnable);

						if(fragment.mStopDownloadData == true)
						{
							return;
						}

						if(msg.obj instanceof CallbackMessage || msg.obj == null)
						{
							// The reported count becomes the total, and the index restarts at 0
							// unless the incremental start below applies.
							fragment.mTotalDataIndex = ((CallbackMessage) msg.obj).getValue();
							fragment.mCurrentDataIndex = 0;

							if(fragment.mDbMgr == null)
							{
								fragment.mDbMgr = DbMgr.getInstance(fragment.getActivity());
							}

							// A device reporting no records ends the download here: the day graph
							// is redrawn, the dialog is closed and no page is requested.
							if(fragment.mTotalDataIndex == 0)
							{
								if(fragment.mCurrentFragment instanceof DayGraphFragment)
								{
									((DayGraphFragment) fragment.mCurrentFragment).drawGraph();
								}

								fragment.hidePowerUsageDownloadProgressDialog();
							}
							else
							{
								fragment.initRawUsageDataList();

								ArrayList<CustomDate> datedata = fragment.mDbMgr.getAvailablePowerHistoryDataDateWithDayMonthYear(fragment.mCurrentUserId, fragment.mDevice.getId());

								// In incremental mode, starts at total minus the whole hours since
								// midnight of the last listed stored date, minus 1, clamped at 0.
								// With total 100 and a stored day that began 30 hours ago, the
								// index is 100 - 30 - 1 = 69. If that midnight is less than an
								// hour ago, the index is 99.
								if(datedata.size() > 0 && fragment.mShouldDownloadAllData == false)
								{
									CustomDate date = datedata.get(datedata.size() - 1);
									GregorianCalendar dt = new GregorianCalendar(TimeZone.getTimeZone(fragment.mDevice.getTimeZoneID()));
									dt.set(Calendar.YEAR, date.getYear());
									dt.set(Calendar.MONTH, date.getMonth() - 1);
									dt.set(Calendar.DAY_OF_MONTH, date.getDay());
									dt.set(Calendar.HOUR_OF_DAY, 0);
									dt.set(Calendar.MINUTE, 0);

									long diff = dt.getTimeInMillis();
									long currentTime = Utils.getTimeInSec() * 1000L;

									diff = currentTime - diff;

									long hours = TimeUnit.MILLISECONDS.toHours(diff);

									if(hours == 0)
									{
										fragment.mCurrentDataIndex = fragment.mTotalDataIndex - 1;
									}
									else
									{
										fragment.mCurrentDataIndex = fragment.mTotalDataIndex - (int) hours - 1;
									}

									if(fragment.mCurrentDataIndex < 0)
									{
										fragment.mCurrentDataIndex = 0;
									}
								}

								// Fixed here for the rest of the download. The progress bar's
								// maximum is the same remaining count, and progress starts at 0.
								fragment.mDataCountToBeDownload = fragment.mTotalDataIndex - fragment.mCurrentDataIndex;
								fragment.updatePowerUsageDownloadProgressDialogMessage(fragment.getString(R.string.downloading_power_usage_data));
								fragment.setPowerUsageDownloadProgressDialogProgressMax(fragment.mTotalDataIndex - fragment.mCurrentDataIndex);
								fragment.setPowerUsageDownloadProgressDialogProgressValue(0);
								fragment.showPowerUsageDownloadProgressDialogPercentAndValue(true);

								// The first page is requested at once, and the runnable serves as
								// its one-second retry. Setting the flag lets page replies
								// through.
								fragment.mServiceUtil.getPowerUsageData(fragment.mDevice.getHashedMac(), fragment.mCurrentDataIndex);
								mDataHandler.postDelayed(mDataRequestRunnable, 1000);
								fragment.mRequestDataStarted = true;
							}

							if(SmartSwitchApplication.LOG)
							{
								Utils.printLog(4096, "SmartSwitch", "mTotalDataIndex = " + fragment.mTotalDataIndex);
							}
						}

						break;
					}
					// power usage data received
					case 11:
					{
						// Page replies that arrive while no download is running are dropped.
						if(fragment.mRequestDataStarted == false)
						{
							return;
						}

						if(msg.obj instanceof CallbackMessage || msg.obj == null)
						{
							mDataHandler.removeCallbacks(mDataRequestRunnable);

							// A stop seen here still goes through startUpdateRawUsageData, but the
							// worker finds the stop flag and discards the pages instead of writing
							// them.
							if(fragment.mStopDownloadData == true)
							{
								fragment.mRequestDataStarted = false;
								fragment.startUpdateRawUsageData();
								return;
							}

							CallbackMessage callbackmsg = (CallbackMessage)msg.obj;
							// The message value is the number of records in this page, and the
							// object is the page's raw bytes.
							int rawDataCount = callbackmsg.getValue();
							byte[] rawData = (byte[])callbackmsg.getObject();

							boolean dupData = fragment.addNewRawUsageData(rawDataCount, rawData);

							// A new page resets the retry budget and advances both the index and
							// the progress by its record count, so index 69 with a 4-record page
							// moves to 73.
							if(dupData == false)
							{
								fragment.mRetryCount = 0;
								fragment.mCurrentDataIndex += callbackmsg.getValue();
								fragment.setPowerUsageDownloadProgressDialogProgressValue(fragment.getPowerUsageDwonloadProgressDialogCurrentValue() + callbackmsg.getValue());
							}
							else
							{
								int dataReceiveCount = 0;
								for(int i = 0; i < fragment.mRawDataList.size(); i++)
								{
									dataReceiveCount += fragment.mRawDataList.get(i).count;
								}

								// On a duplicate, the index is rebuilt from how many records were
								// actually kept. For example, with total 100, 10 to download and 4
								// received, the next index is 100 - 10 + 4 = 94.
								fragment.mCurrentDataIndex = fragment.mTotalDataIndex - fragment.mDataCountToBeDownload + dataReceiveCount;
							}

							// The next page is requested while the index is below the total.
							// Otherwise the request flag is cleared and decoding begins.
							if(fragment.mCurrentDataIndex < fragment.mTotalDataIndex)
							{
								fragment.mServiceUtil.getPowerUsageData(fragment.mDevice.getHashedMac(), fragment.mCurrentDataIndex);
								mDataHandler.postDelayed(mDataRequestRunnable, 1000);
							}
							else
							{
								fragment.mRequestDataStarted = false;
								fragment.startUpdateRawUsageData();
							}
						}

						break;
					}
					default:
					{
						break;
					}
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
    }

	/**
	 * Created with the fragment's own Looper-less constructor, so it runs on the thread that built
	 * the fragment. Child graph fragments post here to switch tabs, optionally with a date for the
	 * new child, or to start a download.
	 */
	private Handler mTabHandler = new Handler(new Handler.Callback()
	{
		@Override
		public boolean handleMessage(Message msg)
		{
			switch(msg.what)
			{
				case TAB_CHANGE_TO_DAY_GRAPH:
					// The date is stored before the tab switch so onTabChanged can hand it to the
					// child it builds.
					if(msg.obj != null && msg.obj instanceof CustomDate)
					{
						mDayDate = (CustomDate) msg.obj;
					}

					mTabHost.setCurrentTab(0);

					break;
				case TAB_CHANGE_TO_MONTH_GRAPH:
					if(msg.obj != null && msg.obj instanceof CustomDate)
					{
						mMonthDate = (CustomDate) msg.obj;
					}

					mTabHost.setCurrentTab(1);
					break;
				case TAB_CHANGE_TO_YEAR_GRAPH:
					mTabHost.setCurrentTab(2);
					break;
				case START_DOWNLOAD_POWER_USAGE_DATA:
					if(msg.obj != null)
					{
						// obj must be a Boolean when present. It selects download-all or
						// incremental mode, and without it the previous mode is kept.
						mShouldDownloadAllData = (Boolean)msg.obj;
					}

					// Unlike the menu dialog path, this path leaves mRetryCount at its previous
					// value.
					mRequestDataStarted = true;
					mStopDownloadData = false;
					showPowerUsageDownloadProgressDialog(getString(R.string.downloading_power_usage_data));
					setPowerUsageDownloadProgressDialogProgressIntermediate(true);
					mDataHandler.post(mDataCountRequestRunnable);

					break;
			}

			return true;
		}
	});
}
