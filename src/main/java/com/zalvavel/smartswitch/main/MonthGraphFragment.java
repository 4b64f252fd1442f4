/*
 * Charts one month of a device's stored power history as a combined chart, with a line of daily
 * average power on the left axis and bars of daily peak current on the right, one x slot per day.
 * When the view is created it reads the device, user and time zone from the arguments and works
 * out the current month in that zone. It then loads the months that have stored data, picks one,
 * and builds the chart. The prev and next buttons move an index through that month list and
 * rebuild the chart through updateGraphData. updateGraphData pads days without records with zero
 * entries, and setGraphData then sets the axes, units and styling. Tapping the marker of a day
 * that is already highlighted either posts that day to the tab handler or shows an error dialog
 * when the day has no data.
 */
package com.zalvavel.smartswitch.main;

import android.app.AlertDialog;
import android.app.Fragment;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.zalvavel.smartswitch.R;
import com.zalvavel.smartswitch.data.CustomDate;
import com.zalvavel.smartswitch.data.PowerUsageHistoryData;
import com.zalvavel.smartswitch.graph.CustomMarkerView;
import com.zalvavel.smartswitch.utils.DbMgr;
import com.zalvavel.smartswitch.utils.Utils;
import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.CombinedData;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.ChartTouchListener;
import com.github.mikephil.charting.listener.OnChartGestureListener;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class MonthGraphFragment extends Fragment {
	private TextView mDateTextView;
	private ImageButton mPrevBtn;
	private ImageButton mNextBtn;
	private CombinedChart mChart;
	/**
	 * Holds the line data set built by the last setGraphData call.
	 */
	private DataSet mDataSet;
	/**
	 * Months with stored history as returned by DbMgr; updateDateLabel's backward search treats
	 * later indexes as later months.
	 */
	private ArrayList<CustomDate> mDateList;
	/**
	 * Index into mDateList of the month being shown; the prev and next buttons move it by one and
	 * hide themselves at either end.
	 */
	private int mDateListSelectedIndex;
	private CustomMarkerView mCustomMarkerView;
	private int mDeviceId;
	private int mCurrentUserId;
	private DbMgr mDbMgr;
	/**
	 * Current and selected months are 1-based (1 to 12), matching CustomDate and the indexes of
	 * graph_month_str_id.
	 */
	private int mCurrentYear;
	private int mCurrentMonth;
	private int mSelectedYear;
	private int mSelectedMonth;
	private CustomDate mDateToShow; // Let user see this date graph as the selected one when the fragment is shown
	private String mTimeZoneId;
	/**
	 * Number of days in the selected month, recomputed by updateGraphData, for example 29 for
	 * February 2024.
	 */
	private int mMaxDaysInMonth;
	
	/**
	 * Indexed directly by the 1-based month, so slot 0 and slot 13 are empty entries and 1 to 12
	 * map to the month names.
	 */
	private int[] graph_month_str_id = {R.string.empty, R.string.jan, R.string.feb, R.string.mar, R.string.apr, R.string.may, R.string.jun, R.string.jul, R.string.aug, R.string.sep, R.string.oct, R.string.nov, R.string.dec, R.string.empty};
	
	/**
	 * Stops a second error dialog from being shown while one is open; the dialog's OK button
	 * clears it.
	 */
	private boolean mErrorDialogVisible = false;
	/**
	 * Highlight kept so that onNothingSelected can restore it and keep the marker on screen; it is
	 * not replaced while the marker itself is being tapped.
	 */
	private Highlight mLastSelectedHighlight;
	/**
	 * Set on each single tap to whether the tap landed inside the marker's drawn rectangle.
	 */
	private boolean mCurrentMarkerClicked = false;
	
	/**
	 * Receives message what 0 carrying the CustomDate of the day picked from the marker; it must
	 * be set before a day with data is opened.
	 */
	private Handler mTabHandler = null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.month_graph_fragment, container, false);
		mDeviceId = getArguments().getInt("id");
		mCurrentUserId = getArguments().getInt("userId");
		mTimeZoneId = getArguments().getString("timeZoneId");
		return view;
	}
	
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState); 
		
		mDbMgr = DbMgr.getInstance(getActivity());
		
		mDateTextView = (TextView) view.findViewById(R.id.label);
    	mPrevBtn = (ImageButton) view.findViewById(R.id.prev_btn);
    	mNextBtn = (ImageButton) view.findViewById(R.id.next_btn);
    		
    	// Steps one month back in mDateList. For example, with three months at index 1, a click
    	// moves to index 0, which hides prev and shows next before the chart is rebuilt.
    	mPrevBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				int pos = mDateListSelectedIndex - 1;
				if (pos >= 0) {
					mDateListSelectedIndex = pos;
					CustomDate date = mDateList.get(mDateListSelectedIndex);
					// Label is the month name resource followed by " / " and the year.
					String str = String.format("%s / %d", getString(graph_month_str_id[date.getMonth()]), date.getYear());
					mDateTextView.setText(str);
					
					mSelectedMonth = date.getMonth();
					mSelectedYear = date.getYear();
					
					if (mDateListSelectedIndex == mDateList.size()-1) {
						mNextBtn.setVisibility(View.INVISIBLE);
					} else {
						mNextBtn.setVisibility(View.VISIBLE);
					}
					if (mDateListSelectedIndex == 0) {
						mPrevBtn.setVisibility(View.INVISIBLE);
					} else {
						mPrevBtn.setVisibility(View.VISIBLE);
					}
					updateGraphData();
				}
			}
		});
    	
    	// Mirror of the prev handler, stepping one month forward; reaching the last index hides
    	// the next button.
    	mNextBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				int pos = mDateListSelectedIndex + 1;
				if (pos < mDateList.size()) {
					mDateListSelectedIndex = pos;
					CustomDate date = mDateList.get(mDateListSelectedIndex);
					String str = String.format("%s / %d", getString(graph_month_str_id[date.getMonth()]), date.getYear());
					mDateTextView.setText(str);
					
					mSelectedMonth = date.getMonth();
					mSelectedYear = date.getYear();
					
					if (mDateListSelectedIndex == mDateList.size()-1) {
						mNextBtn.setVisibility(View.INVISIBLE);
					} else {
						mNextBtn.setVisibility(View.VISIBLE);
					}
					if (mDateListSelectedIndex == 0) {
						mPrevBtn.setVisibility(View.INVISIBLE);
					} else {
						mPrevBtn.setVisibility(View.VISIBLE);
					}
					updateGraphData();
				}
			}
		});
    	
		// Current month is taken in the device's time zone, not the phone's; seconds are
		// multiplied by 1000L so the product stays in long arithmetic.
		Calendar currentCalendar = new GregorianCalendar(TimeZone.getTimeZone(mTimeZoneId));
		currentCalendar.setTimeInMillis(Utils.getTimeInSec() * 1000L);
		// Calendar.MONTH is 0-based, so adding one lines it up with the 1-based months used
		// elsewhere.
		mCurrentMonth = currentCalendar.get(Calendar.MONTH) + 1;
		mCurrentYear = currentCalendar.get(Calendar.YEAR);
		
		// A date handed in through setDateToShow takes precedence over the current month as the
		// initial selection.
		if (mDateToShow != null) {
			mSelectedMonth = mDateToShow.getMonth();
			mSelectedYear = mDateToShow.getYear();
		} else {
			mSelectedMonth = mCurrentMonth;
			mSelectedYear = mCurrentYear;
		}
		
		// The chart has to exist before updateGraphData or setNoDataText below touch mChart.
		setGraphView(view);
    	
		if (mDbMgr == null) {
			mDbMgr = DbMgr.getInstance(getActivity());
		}
		
		// With no stored months, the label shows the current month, both arrows are hidden and
		// only the no-data text is set; otherwise the selection is resolved before the chart is
		// filled.
		mDateList = mDbMgr.getAvailablePowerHistoryDataDateWithMonthYear(mCurrentUserId, mDeviceId);
		if (mDateList.isEmpty()) {
			String str = String.format("%s / %d", getString(graph_month_str_id[mCurrentMonth]), mCurrentYear);
			mDateTextView.setText(str);
			mNextBtn.setVisibility(View.INVISIBLE);
			mPrevBtn.setVisibility(View.INVISIBLE);
			mChart.setNoDataText(getString(R.string.graph_no_data));
		} else {
			updateDateLabel();
			updateGraphData();
		}
	}
	
	public void setTabHandler(Handler handler) {
		mTabHandler = handler;
	}
	
	public void setDateToShow(CustomDate customDate) {
		mDateToShow = customDate;
	}
	
	/**
	 * Configures the chart once per view: a blank description and black info text (36 dp on
	 * screens whose smallest width is at least 600 dp, else 24 dp). Scaling is horizontal only,
	 * with drag and double-tap zoom, and the marker view is created here for setGraphData to
	 * attach.
	 */
	private void setGraphView(View root) {
		mChart = (CombinedChart) root.findViewById(R.id.plot_graph);
		Description description = new Description();
		description.setText("");
		mChart.setDescription(description);
		Paint  paint = mChart.getPaint(Chart.PAINT_INFO);
		paint.setColor(Color.BLACK);
		if (Utils.getSmallestScreenWidthDP(getActivity()) >= 600) {
			paint.setTextSize(Utils.dpToPx(getActivity(), 36));
		} else {
			paint.setTextSize(Utils.dpToPx(getActivity(), 24));
		}
		mChart.setNoDataText("");
		mChart.setTouchEnabled(true);
		mChart.setDragEnabled(true);
		mChart.setScaleXEnabled(true);
		mChart.setScaleYEnabled(false);
		mChart.setPinchZoom(false);
		mChart.setDoubleTapToZoomEnabled(true);
		mChart.setAutoScaleMinMaxEnabled(true);
		mChart.getLegend().setEnabled(false);
		mChart.setDragDecelerationFrictionCoef(0.9f);
		
		mCustomMarkerView = new CustomMarkerView(getActivity(), R.layout.custom_marker_view);
		
		// During a one-finger move over the marker, chart dragging is switched off so the gesture
		// does not pan the chart; lifting the finger turns it back on. Returning false leaves
		// every event to the chart's own handling, and multi-finger moves return early so pinch
		// scaling is unaffected.
		mChart.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
                case MotionEvent.ACTION_MOVE:
                	if (event.getPointerCount() > 1) {
                		return false;
                	}
                	if (mCustomMarkerView.getPosition().contains(event.getX(), event.getY())) {
                		if (mChart.isDragEnabled()) {
                			mChart.setDragEnabled(false);
                		}
                	}
                    break;
                case MotionEvent.ACTION_UP:
                	mChart.setDragEnabled(true);
                	break;
                }
				return false;
			}
		});
		
		mChart.setOnChartGestureListener(new OnChartGestureListener() {
			
			@Override
			public void onChartTranslate(MotionEvent me, float dX, float dY) {
				
			}
			
			@Override
			public void onChartSingleTapped(MotionEvent me) {
				// Only records whether this tap hit the marker; the value-selection listener below
				// acts on the flag.
				RectF rect = mCustomMarkerView.getPosition();
				mCurrentMarkerClicked = rect.contains(me.getX(), me.getY());
			}
			
			@Override
			public void onChartScale(MotionEvent me, float scaleX, float scaleY) {
				
			}
			
			@Override
			public void onChartLongPressed(MotionEvent me) {
				
			}
			
			@Override
			public void onChartGestureStart(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {
				
			}
			
			@Override
			public void onChartGestureEnd(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {
				
			}
			
			@Override
			public void onChartFling(MotionEvent me1, MotionEvent me2, float velocityX, float velocityY) {
				
			}
			
			@Override
			public void onChartDoubleTapped(MotionEvent me) {
				
			}
		});
		
		mChart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
			
			@Override
			public void onValueSelected(Entry e, Highlight h) {
				// When a point is already highlighted and the tap was on the marker, the marker's
				// day is opened and the stored highlight is kept; any other selection becomes the
				// new stored highlight.
				if (mLastSelectedHighlight != null && mCurrentMarkerClicked) {
					showSelectedDateGraph();
					return;
				} else {
					mLastSelectedHighlight = h;
				}
			}
			
			@Override
			public void onNothingSelected() {
				// A tap that clears the selection re-highlights the stored point so the marker
				// stays visible, and opens its day if the tap was on the marker.
				if (mLastSelectedHighlight != null) {
					mChart.highlightValue(mLastSelectedHighlight);
					if (mCurrentMarkerClicked) {
						showSelectedDateGraph();
					}
				}
			}
		});
	}
	
	/**
	 * Opens the day shown in the marker. Padding entries (no-power or no-peak-current label types)
	 * and a null selection give an error dialog. A real record is sent to the tab handler as the
	 * selected year and month plus the record's day, with -1 for the remaining three CustomDate
	 * fields.
	 */
	private void showSelectedDateGraph() {
		if (mCustomMarkerView != null) {
			PowerUsageHistoryData data = mCustomMarkerView.getSelectedPowerUsageHistoryData();
			if (data != null) {
				if ((data.getLabelType() == PowerUsageHistoryData.LABEL_TYPE_NO_POWER_DATA) || (data.getLabelType() == PowerUsageHistoryData.LBAEL_TYPE_NO_PEAK_CURRENT_DATA)) {
					getActivity().runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							showErrorDialog(getString(R.string.error), getString(R.string.error_no_graph_data_available_selected_month));
						}
					});
					
				} else {
					CustomDate selectedDate = new CustomDate(mSelectedYear, mSelectedMonth, data.getDay(), -1, -1, -1);
					mTabHandler.obtainMessage(0, selectedDate).sendToTarget();
				}
			} else {
				// There is no data for present date
				getActivity().runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						showErrorDialog(getString(R.string.error), getString(R.string.error_no_graph_data_available_selected_month));
					}
				});
			}
		}
	}
	
	/**
	 * Axis tops are padded above the data: power by 20 percent (500 becomes 600) and peak current
	 * by 60 percent (250 becomes 400). An all-zero month falls back to 0.2 and 0.1 so the axes
	 * keep a nonzero range.
	 */
	private void setGraphData(ArrayList<String> labels, ArrayList<Entry> lineValues, ArrayList<BarEntry> barValues, float maxPower, float maxPeakCurrent) {
		float powerYMax = maxPower + (maxPower * 0.2f);
		if (powerYMax == 0) {
			powerYMax = 0.2f;
		}
		float peakCurrentYMax = maxPeakCurrent + (maxPeakCurrent * 0.6f);
		if (maxPeakCurrent == 0) {
			peakCurrentYMax = 0.1f;
		}
		
		boolean showInWatt = false;
		boolean showInAmpere = false;
		// Units switch on the padded maximum, not the raw one. For example, a max power of 850
		// pads to 1020, which is over 1000, so the power_kwh label is used and tick values are
		// divided by 1000.
		if (powerYMax / 1000 > 1.0f) {
			showInWatt = true;
		}
		if (peakCurrentYMax / 1000 > 1.0f) {
			showInAmpere = true;
		}
		TextView powerLabel = (TextView) getView().findViewById(R.id.power_label);
		TextView currentLabel = (TextView) getView().findViewById(R.id.peak_current_label);
		if (powerLabel != null) {
			if (showInWatt) {
				powerLabel.setText(getString(R.string.power_kwh));
			} else {
				powerLabel.setText(getString(R.string.power_wh));
			}
		}
		if (currentLabel != null) {
			if (showInAmpere) {
				currentLabel.setText(getString(R.string.peak_current_a));
			} else {
				currentLabel.setText(getString(R.string.peak_current_ma));
			}
		}
		
		// Final copy so the anonymous formatter below can read the decision.
		final boolean isMaxPowerOver1000 = showInWatt;
		
		YAxis powerAxis = mChart.getAxisLeft();
		powerAxis.removeAllLimitLines();
		powerAxis.enableGridDashedLine(10f, 10f, 10f);
		
		powerAxis.setDrawLimitLinesBehindData(true);
		powerAxis.setGranularityEnabled(true);
		// Granularity of a tenth of the axis top keeps the left axis to about ten steps, for
		// example steps of 60 for a top of 600.
		powerAxis.setGranularity(powerYMax/10);
		powerAxis.setAxisMinimum(0);
		powerAxis.setAxisMaximum(powerYMax);
		powerAxis.setValueFormatter(new IAxisValueFormatter() {
		    @Override
		    public String getFormattedValue(float value, AxisBase axis) {
		    	String str;
	    		// Shows up to four decimals rounded half up; for example, 1020 in kWh mode becomes
	    		// 1.02 and 0.123456 becomes 0.1235.
	    		DecimalFormat dFormat = new DecimalFormat("###.####");
				dFormat.setRoundingMode(RoundingMode.HALF_UP);
		        if (isMaxPowerOver1000) {
		        	str = dFormat.format(value/1000);	
		        } else {
		        	str = dFormat.format(value);
		        } 
		        return str;
		    }
		});
		if (Utils.getSmallestScreenWidthDP(getActivity()) >= 600) {
			powerAxis.setTextSize(16.05f);
			powerAxis.setXOffset(10);
		}
		
		YAxis currentAxis = mChart.getAxisRight();
		currentAxis.removeAllLimitLines();
		currentAxis.enableGridDashedLine(10f, 10f, 10f);
		
		currentAxis.setDrawLimitLinesBehindData(true);
		currentAxis.setGranularityEnabled(true);
		currentAxis.setAxisMinimum(0);
		currentAxis.setAxisMaximum(peakCurrentYMax);
		final boolean isMaxPeakCurOver1000 = showInAmpere;
		currentAxis.setValueFormatter(new IAxisValueFormatter() {
		    @Override
		    public String getFormattedValue(float value, AxisBase axis) {
		    	String str;
		    	DecimalFormat dFormat = new DecimalFormat("###.####");
				dFormat.setRoundingMode(RoundingMode.HALF_UP);
		        if (isMaxPeakCurOver1000) {
		        	str = dFormat.format(value/1000);
		        } else {
		        	str = dFormat.format(value);
		        }
		        return str;
		    }
		});
		if (Utils.getSmallestScreenWidthDP(getActivity()) >= 600) {
			currentAxis.setTextSize(16.05f);
			currentAxis.setXOffset(10);
		}
		currentAxis.setEnabled(true);
		
		XAxis xAxis = mChart.getXAxis();
		xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
		xAxis.setDrawGridLines(true);
		xAxis.setDrawAxisLine(true);
		xAxis.setAvoidFirstLastClipping(false);
		
		xAxis.setGranularity(1.0f);
		
		// One x slot per day, starting at 0, so a 30-day month spans 0 to 29.
		xAxis.setAxisMaximum(labels.size()-1);
		xAxis.setAxisMinimum(0);
		
		xAxis.setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
            	// Turns the 0-based x index back into the day number, so x 0 is labelled "1"; the
            	// int cast truncates fractional positions.
            	int pos = (int) (value+1);
            	return String.format("%d", pos);
            }
        });
		if (Utils.getSmallestScreenWidthDP(getActivity()) >= 600) {
			xAxis.setTextSize(16.05f);
			xAxis.setYOffset(10);
		}
		
		if (Utils.getSmallestScreenWidthDP(getActivity()) >= 600) {
			mChart.setExtraOffsets(0, 0, 0, 10);
		}
		
		// The line carries the daily averages against the left axis. Highlighting is enabled on
		// the line but disabled on the bars, so only the line's points can be selected and shown
		// in the marker.
		LineDataSet set1 = new LineDataSet(lineValues, "Dataset 1");
		set1.setColor(Color.parseColor("#ff6dc5e2"));
		if (Utils.getSmallestScreenWidthDP(getActivity()) >= 600) {
			set1.setLineWidth(1.95f);
		} else {
			set1.setLineWidth(1.3f);
		}
		set1.setCircleColor(Color.parseColor("#ff6dc5e2"));
		if (Utils.getSmallestScreenWidthDP(getActivity()) >= 600) {
			set1.setCircleRadius(5.0f * 1.5f);
			set1.setCircleHoleRadius(2.5f * 1.5f);
		} else {
			set1.setCircleRadius(5f);
			set1.setCircleHoleRadius(2.5f);
		}
		set1.setCircleColorHole(Color.WHITE);
		set1.setDrawCircleHole(true);
		if (Utils.getSmallestScreenWidthDP(getActivity()) >= 600) {
			set1.setValueTextSize(12.0f * 1.5f);	
		} else {
			set1.setValueTextSize(12.0f);	
		}
		
		set1.setValueTextColor(Color.parseColor("#ff1c35ef"));
		set1.setHighlightEnabled(true);
		set1.setHighLightColor(Color.parseColor("#ff6dc5e2"));
		set1.setHighlightLineWidth(1f);
		set1.setDrawValues(false);
		set1.setAxisDependency(YAxis.AxisDependency.LEFT);
		
		BarDataSet set2 = new BarDataSet(barValues, "Dataset 1");

		set2.setColor(Color.parseColor("#55E89612"));
		set2.setHighLightColor(Color.parseColor("#CCE89612"));
		if (Utils.getSmallestScreenWidthDP(getActivity()) >= 600) {
			set2.setValueTextSize(16.05f);
		} else {
			set2.setValueTextSize(10.7f);
		}
		set2.setHighlightEnabled(false);
		set2.setDrawValues(false);
		// Bars carry the daily peak current against the right axis.
		set2.setAxisDependency(YAxis.AxisDependency.RIGHT);
		
		CombinedData data = new CombinedData();
		
		LineData lineData = new LineData(set1);
		data.setData(lineData);
		
		BarData barData = new BarData(set2);
		// Half an x unit wide, which is half of each day's slot.
		barData.setBarWidth(0.5f);
		data.setData(barData);
		
		mChart.setData(data);
		
		mChart.getData().setHighlightEnabled(true);
		
		// Zooming in cannot show fewer than 5 days at once.
		mChart.setVisibleXRangeMinimum(5);
		
		mChart.animateY(500, Easing.EasingOption.EaseInOutQuart);
		
		mChart.setMarker(mCustomMarkerView);
		
		mChart.setHighlightPerDragEnabled(true);
		mChart.setHighlightPerTapEnabled(true);
		mChart.invalidate();
		// Resets any zoom or pan left from the previously shown month.
		mChart.fitScreen();

		mDataSet = set1;
	}
	
	/**
	 * With a date handed in, picks the entry matching the selected month exactly. Otherwise it
	 * scans backward for the latest month not after the selection. For example, with [Nov 2021,
	 * Jan 2022, Mar 2022] and February 2022 selected, index 1 is chosen.
	 */
	private void updateDateLabel() {
		CustomDate date = null;
		if (mDateToShow != null) {
			// Find the date which is equal to the selected month
			for (int i = 0; i < mDateList.size(); i++) {
				date = mDateList.get(i);
				if (date.getMonth() == mSelectedMonth && date.getYear() == mSelectedYear) {
					// Correct date is found
					mDateListSelectedIndex = i;
					break;
				}
			}
		} else {
			// Get the most recent selectable date
			for (int i = mDateList.size()-1; i >= 0; i--) {
				date = mDateList.get(i);
				if (date.getYear() < mSelectedYear || (date.getYear() == mSelectedYear && date.getMonth() <= mSelectedMonth)) {
					mDateListSelectedIndex = i;
					break;
				}
			}
		}
		
		// date stays null only when mDateList is empty; onViewCreated calls this only with a
		// non-empty list.
		if (date == null) {
			return;
		}
		
		String dateStr = String.format("%s / %d", getString(graph_month_str_id[date.getMonth()]), date.getYear());
		mDateTextView.setText(dateStr);
		// The selection is rewritten to the month actually found, so updateGraphData queries a
		// month that has data.
		mSelectedMonth = date.getMonth();
		mSelectedYear = date.getYear();
		if (mDateListSelectedIndex == mDateList.size()-1) {
			mNextBtn.setVisibility(View.INVISIBLE);
		} else {
			mNextBtn.setVisibility(View.VISIBLE);
		}
		if (mDateListSelectedIndex == 0) {
			mPrevBtn.setVisibility(View.INVISIBLE);
		} else {
			mPrevBtn.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Builds one entry per day for the selected month and hands the series and their maxima to
	 * setGraphData. The gap arithmetic expects dayDataList in ascending day order.
	 */
	private void updateGraphData() {
		if (mDbMgr == null) {
			mDbMgr = DbMgr.getInstance(getActivity());
		}
		
		// GregorianCalendar months are 0-based, hence mSelectedMonth-1; day 1 is enough to read
		// the month's length.
		Calendar cal = new GregorianCalendar(mSelectedYear, mSelectedMonth-1, 1);
		mMaxDaysInMonth = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
		ArrayList<PowerUsageHistoryData> dayDataList = mDbMgr.getPowerUsageHistoryDataListMonth(mCurrentUserId, mDeviceId, mSelectedMonth, mSelectedYear);
		// With no records, only the no-data text is set and the chart is left as it was.
		if (dayDataList.isEmpty()) {
			mChart.setNoDataText(getString(R.string.graph_no_data));
			return;
		}
		
		ArrayList<Entry> values = new ArrayList<Entry>();
		ArrayList<String> labels = new ArrayList<String>();
		ArrayList<BarEntry> barEntries = new ArrayList<BarEntry>();
		// Day labels "1" to N; setGraphData uses only their count.
		for (int i = 1; i <= mMaxDaysInMonth; i++) {
			labels.add(Integer.toString(i));
		}
		
		if (!dayDataList.isEmpty()) {
			// Fill in blank values on first position if dayDataList's first element's day is not 1
			PowerUsageHistoryData firstData = dayDataList.get(0);
			// Leading padding: a first record on day 4 adds zero entries at x 0, 1 and 2 for days
			// 1 to 3. Each one carries a placeholder record with -1 ids and zero values, whose
			// label types make showSelectedDateGraph report no data.
			if ((firstData.getDay() - 1) > 0) {
				for (int i = 0; i < (firstData.getDay() - 1); i++) {
					Entry entry = new Entry(i, 0.0f);
					BarEntry barEntry = new BarEntry(i, 0.0f);
					
					PowerUsageHistoryData data = new PowerUsageHistoryData(-1, mDeviceId, -1, i + 1, firstData.getMonth(), firstData.getYear(), 0.0f, 0.0f, firstData.isDST());
					data.setLabelType(PowerUsageHistoryData.LABEL_TYPE_NO_POWER_DATA);
					data.setDataType(PowerUsageHistoryData.DATA_TYPE_DAY);
					// The bar gets its own copy so it can carry a different label type from the
					// line entry.
					PowerUsageHistoryData barData = new PowerUsageHistoryData(data);
					barData.setLabelType(PowerUsageHistoryData.LBAEL_TYPE_NO_PEAK_CURRENT_DATA);
					barData.setDataType(PowerUsageHistoryData.DATA_TYPE_DAY);
					
					entry.setData(data);
					barEntry.setData(barData);
					
					values.add(entry);
					barEntries.add(barEntry);
				}
			}
		}
		
		PowerUsageHistoryData previousData = null;
		for (int i = 0; i < dayDataList.size(); i++) {
			PowerUsageHistoryData data = dayDataList.get(i);
			
			// If there is dry day
			if (previousData != null) {
				// Gap padding between records: previous day 5 and current day 9 give 3 gap days at
				// x 5, 6 and 7 for days 6, 7 and 8. Equal or descending days give zero or less, so
				// nothing is added.
				int dryDaysBetween = data.getDay() - previousData.getDay() - 1;
				if (dryDaysBetween > 0) {
					for (int j = 0; j < dryDaysBetween; j++) {
						Entry entry = new Entry(previousData.getDay()+j, 0.0f);
						BarEntry barEntry = new BarEntry(previousData.getDay()+j, 0.0f);
						
						PowerUsageHistoryData dryData = new PowerUsageHistoryData(-1, mDeviceId, -1, previousData.getDay()+j+1, previousData.getMonth(), previousData.getYear(), 0.0f, 0.0f, previousData.isDST());
						dryData.setLabelType(PowerUsageHistoryData.LABEL_TYPE_NO_POWER_DATA);
						dryData.setDataType(PowerUsageHistoryData.DATA_TYPE_DAY);
						PowerUsageHistoryData barData = new PowerUsageHistoryData(dryData);
						barData.setLabelType(PowerUsageHistoryData.LBAEL_TYPE_NO_PEAK_CURRENT_DATA);
						barData.setDataType(PowerUsageHistoryData.DATA_TYPE_DAY);
						
						entry.setData(dryData);
						barEntry.setData(barData);
						
						values.add(entry);
						barEntries.add(barEntry);
					}
				}
			}
			
			data.setDataType(PowerUsageHistoryData.DATA_TYPE_DAY);
			// A real record sits at x = day-1, with its average on the line and its peak current
			// on the bar; the line entry carries the record itself.
			Entry value = new Entry(data.getDay()-1, data.getAverage());
			BarEntry barEntry = new BarEntry(data.getDay()-1, data.getPeakCurrent());
			
			PowerUsageHistoryData barData = new PowerUsageHistoryData(data);
			barData.setLabelType(PowerUsageHistoryData.LABEL_TYPE_PEAK_CURRENT_VALUE);
			barData.setDataType(PowerUsageHistoryData.DATA_TYPE_DAY);
			
			value.setData(data);
			barEntry.setData(barData);
			
			values.add(value);
			barEntries.add(barEntry);
			
			previousData = data;
		}
		
		// Trailing padding happens only for past or future months. For example, a last record on
		// day 20 of a 30-day month adds x 20 to 29. In the current month the series ends at the
		// last record.
		if ( !((mCurrentMonth == mSelectedMonth) && (mCurrentYear == mSelectedYear)) ) {
			if (!dayDataList.isEmpty()) {
				// Fill in blank values if this month is not the current month
				PowerUsageHistoryData lastData = dayDataList.get(dayDataList.size()-1);
				int dayStartPos = lastData.getDay();
				
				for (int i = dayStartPos; i < mMaxDaysInMonth; i++) {
					Entry entry = new Entry(i, 0.0f);
					BarEntry barEntry = new BarEntry(i, 0.0f);
					
					// So, the day we set for dryData must be i+1!!!
					PowerUsageHistoryData dryData = new PowerUsageHistoryData(-1, mDeviceId, -1, i + 1, lastData.getMonth(), lastData.getYear(), 0.0f, 0.0f, lastData.isDST());
					dryData.setLabelType(PowerUsageHistoryData.LABEL_TYPE_NO_POWER_DATA);
					dryData.setDataType(PowerUsageHistoryData.DATA_TYPE_DAY);
					PowerUsageHistoryData barData = new PowerUsageHistoryData(dryData);
					barData.setLabelType(PowerUsageHistoryData.LBAEL_TYPE_NO_PEAK_CURRENT_DATA);
					barData.setDataType(PowerUsageHistoryData.DATA_TYPE_DAY);
					
					entry.setData(dryData);
					barEntry.setData(barData);
					
					values.add(entry);
					barEntries.add(barEntry);
				}
			}
		}
		
		// Maxima come from real records only and start at 0, so padding zeros and negative values
		// never raise them.
		float powerMax = 0.0f;
		float peakCurrentmax = 0.0f;
		for (int i = 0; i < dayDataList.size(); i++) {
			PowerUsageHistoryData data = dayDataList.get(i);
			if (powerMax < data.getAverage()) {
				powerMax = data.getAverage();
			}
			if (peakCurrentmax < data.getPeakCurrent()) {
				peakCurrentmax = data.getPeakCurrent();
			}
		}
		setGraphData(labels, values, barEntries, powerMax, peakCurrentmax);
	}
	
	/**
	 * Tolerates being called before the view has created the chart.
	 */
	public void clearChart() {
		if (mChart != null) {
			mChart.clear();
		}
	}
	
	/**
	 * Builds a non-cancelable dialog from the error layout, with the first button hidden and the
	 * second relabelled OK, so pressing OK is the only way to dismiss it and clear the visibility
	 * flag. Showing is posted to the UI thread and skipped while the activity is finishing or
	 * another error dialog from this fragment is open.
	 */
	private void showErrorDialog(String errorTitle, String errorMsg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setCancelable(false);
	    LayoutInflater inflater = LayoutInflater.from(getActivity());
	    View alertView = inflater.inflate(R.layout.error_dialog_layout, null);
	    TextView titleText = (TextView) alertView.findViewById(R.id.title);
	    TextView messageText = (TextView) alertView.findViewById(R.id.message);
	    Button button1 = (Button) alertView.findViewById(R.id.btn1);
	    Button button2 = (Button) alertView.findViewById(R.id.btn2);
	    titleText.setText(errorTitle);
	    messageText.setText(errorMsg);
		builder.setView(alertView);
    	final AlertDialog dialog = builder.create();
	    if (button1.getVisibility() == View.VISIBLE) {
	    	button1.setVisibility(View.GONE);
	    }
	    if (button2.getVisibility() != View.VISIBLE) {
	    	button2.setVisibility(View.VISIBLE);
	    }
	    button2.setText(getString(R.string.ok));
	    button2.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mErrorDialogVisible = false;
				dialog.dismiss();
			}
		});
	    
        getActivity().runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if (!getActivity().isFinishing()) {
					if (!mErrorDialogVisible) {
						dialog.show();
						mErrorDialogVisible = true;
					}
				}
			}
		});
	}
}
