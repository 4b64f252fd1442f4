/*
 * Draws one day of a device's hourly power history as a combined chart, with average power as
 * lines on the left axis and peak current as bars on the right. onCreateView reads the device,
 * user and time-zone arguments, and onViewCreated works out today's date in that zone and chooses
 * the date to show. It then loads the dates that have history and aligns the selection with
 * updateDateLabel. updateGraphData turns that day's records into gap-filled, DST-split entry lists
 * for setGraphData. The prev/next buttons and drawGraph repeat the same label-then-data sequence.
 */
package com.zalvavel.smartswitch.main;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.zalvavel.smartswitch.R;
import com.zalvavel.smartswitch.application.SmartSwitchApplication;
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
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.CombinedData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.github.mikephil.charting.listener.ChartTouchListener;
import com.github.mikephil.charting.listener.OnChartGestureListener;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class DayGraphFragment extends Fragment {
    private CombinedChart mChart;
    /**
     * Marker drawn for highlighted values; the touch listener in setGraphView also reads its
     * on-screen position to decide when to stop chart dragging.
     */
    private CustomMarkerView mCustomMarkerView;
    private String mDeviceMac;
    private int mDeviceId;

    private int mCurrentUserId;
    private DbMgr mDbMgr = null;

    /**
     * Dates that have stored history, loaded from DbMgr. The backward scan in updateDateLabel
     * lands on the latest date not after the selected one only when this list is in ascending date
     * order.
     */
    private ArrayList<CustomDate> mDateList;
    /**
     * Position in mDateList of the date on screen; the prev button is hidden at 0 and the next
     * button at the last index.
     */
    private int mDateListSelectedIndex = 0;
    private ImageButton mPrevBtn;
    private ImageButton mNextBtn;
    private TextView mDateTextView;

    /**
     * Indexed by the 1-based month (1 gives R.string.jan, 12 gives R.string.dec); slots 0 and 13
     * hold R.string.empty, so indexes 0 through 13 all resolve to a string.
     */
    private int[] graph_month_str_id = {R.string.empty, R.string.jan, R.string.feb, R.string.mar, R.string.apr, R.string.may, R.string.jun, R.string.jul, R.string.aug, R.string.sep, R.string.oct, R.string.nov, R.string.dec, R.string.empty};

    /**
     * The base Handler does nothing with the messages it receives, so messages 3 and 4 sent by
     * this fragment have an effect only after setTabHandler installs a handler that handles them.
     */
    private Handler mTabHandler = new Handler();
    /**
     * Data sets given to the chart by the last setGraphData call; that method discards this list
     * and builds a new one each time.
     */
    private ArrayList<IDataSet> mDataSetList;
    /**
     * Today's date in the device time zone, set once in onViewCreated with a 1-based month;
     * updateGraphData compares it with the selected date to decide whether to pad the day out to
     * hour 24.
     */
    private int mCurDay, mCurMonth, mCurYear;
    /**
     * Date being displayed, with a 1-based month so it can be compared with CustomDate values and
     * used to index graph_month_str_id.
     */
    private int mSelectedDay, mSelectedMonth, mSelectedYear;
    private String mTimeZoneId;
    /**
     * Optional date from setDateToShow; it must be set before onViewCreated to become the initial
     * selection, and while set, updateDateLabel looks for an exact match instead of the nearest
     * earlier date.
     */
    private CustomDate mDateToShow;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false because the fragment manager adds the view itself; the
        // arguments bundle must exist and carry "mac", "id", "userId" and "timeZoneId", or the
        // getArguments() calls below fail.
        View v = inflater.inflate(R.layout.day_graph_fragment, container, false);

        mDeviceMac = getArguments().getString("mac");
        mDeviceId = getArguments().getInt("id");
        mCurrentUserId = getArguments().getInt("userId");
        mTimeZoneId = getArguments().getString("timeZoneId");

        // Logs the received arguments only when SmartSwitchApplication.LOG is true.
        if(SmartSwitchApplication.LOG)Utils.printLog(4096, "SmartSwitch", "Device --------------------------------------: " + mDeviceId + ", " + mDeviceMac + ", " + mCurrentUserId + ", " + mTimeZoneId);

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // DbMgr is fetched lazily from the activity; updateGraphData and drawGraph repeat this
        // check because they can run when this method has not yet assigned it.
        if (mDbMgr == null)
            mDbMgr = DbMgr.getInstance(getActivity());

        mDateTextView = (TextView) view.findViewById(R.id.label);

        mPrevBtn = (ImageButton) view.findViewById(R.id.prev_btn);
        mNextBtn = (ImageButton) view.findViewById(R.id.next_btn);
        // Moves one date back in mDateList and stops at index 0. It then refreshes the label,
        // copies the date into mSelected*, updates which arrows are visible, and redraws the chart
        // for the new day.
        mPrevBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int val = mDateListSelectedIndex - 1;
                if (val >= 0) {
                    mDateListSelectedIndex = val;
                    CustomDate date = mDateList.get(mDateListSelectedIndex);
                    // The day is zero-padded by %02d, so day 7 of month 3 reads as the
                    // R.string.mar text followed by "/ 07 /" and the year.
                    String dateStr = String.format("%s / %02d / %d", getString(graph_month_str_id[date.getMonth()]), date.getDay(), date.getYear());
                    if (mDateTextView != null) {
                        mDateTextView.setText(dateStr);
                    }
                    mSelectedMonth = date.getMonth();
                    mSelectedDay = date.getDay();
                    mSelectedYear = date.getYear();

                    // With a single-entry list, both checks are true and both arrows end up
                    // hidden.
                    if (mDateListSelectedIndex == mDateList.size() - 1) {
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
        // Same steps as the prev handler, moving one date forward and stopping at the last index
        // of mDateList.
        mNextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int val = mDateListSelectedIndex + 1;
                if (val < mDateList.size()) {
                    mDateListSelectedIndex = val;
                    CustomDate date = mDateList.get(mDateListSelectedIndex);
                    String dateStr = String.format("%s / %02d / %d", getString(graph_month_str_id[date.getMonth()]), date.getDay(), date.getYear());
                    if (mDateTextView != null) {
                        mDateTextView.setText(dateStr);
                    }
                    mSelectedMonth = date.getMonth();
                    mSelectedDay = date.getDay();
                    mSelectedYear = date.getYear();

                    if (mDateListSelectedIndex == mDateList.size() - 1) {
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

        // TimeZone.getTimeZone falls back to GMT for an ID it does not recognise. The 1000L keeps
        // the seconds-to-milliseconds product in long arithmetic.
        TimeZone timeZone = TimeZone.getTimeZone(mTimeZoneId);
        Calendar c = new GregorianCalendar(timeZone);
        c.setTimeInMillis((Utils.getTimeInSec() * 1000L));
        mCurDay = c.get(Calendar.DAY_OF_MONTH);
        // Calendar.MONTH counts from 0, so 1 is added to match the 1-based months used by
        // CustomDate, DbMgr queries and graph_month_str_id.
        mCurMonth = c.get(Calendar.MONTH) + 1;
        mCurYear = c.get(Calendar.YEAR);
        // A date set through setDateToShow takes priority; otherwise the initial selection is
        // today in the device time zone.
        if (mDateToShow != null) {
            mSelectedDay = mDateToShow.getDay();
            mSelectedMonth = mDateToShow.getMonth();
            mSelectedYear = mDateToShow.getYear();
        } else {
            mSelectedDay = mCurDay;
            mSelectedMonth = mCurMonth;
            mSelectedYear = mCurYear;
        }
        SharedPreferences savedPrefs = getActivity().getSharedPreferences("SmartSwitch", Context.MODE_PRIVATE);
        // A stored "UpdateGraphData" flag means the data should be refreshed elsewhere, so this
        // view skips its own initial load (see below).
        boolean isUpdateData = savedPrefs.getBoolean("UpdateGraphData", false);

        // setGraphView must run before any updateGraphData or setNoDataText call, because it is
        // where mChart is assigned.
        setGraphView(view);

        // Both arrows start hidden; updateDateLabel makes them visible again once a position in
        // mDateList is known.
        mNextBtn.setVisibility(View.INVISIBLE);
        mPrevBtn.setVisibility(View.INVISIBLE);
        // Clears the flag with apply(), which writes asynchronously, and sends message 3 with
        // false to mTabHandler. On this path mDateList is not loaded and no chart data is set
        // here.
        if (isUpdateData) {
            SharedPreferences.Editor editor = savedPrefs.edit();
            editor.putBoolean("UpdateGraphData", false);
            editor.apply();
            mTabHandler.obtainMessage(3, Boolean.valueOf(false)).sendToTarget();
        } else {
            mDateList = mDbMgr.getAvailablePowerHistoryDataDateWithDayMonthYear(mCurrentUserId, mDeviceId);
            if (mDateList.isEmpty()) {
                // With no history at all, the label still shows the chosen date (today or the
                // requested one) and the chart shows the no-data text.
                String dateStr = String.format("%s / %02d / %d", getString(graph_month_str_id[mSelectedMonth]), mSelectedDay, mSelectedYear);
                if (mDateTextView != null) {
                    mDateTextView.setText(dateStr);
                }
                mChart.setNoDataText(getString(R.string.graph_no_data));
            } else {
                // updateDateLabel runs first because it may move mSelected* to a date that exists
                // in mDateList, and that is the date updateGraphData then queries.
                updateDateLabel();
                updateGraphData();
            }
        }
    }

    /**
     * mChart is null until onViewCreated has run, so this does nothing before then.
     */
    public void clearChart() {
        if (mChart != null) {
            mChart.clear();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Replaces the default handler; the messages sent from onViewCreated and drawGraph go to
     * whichever handler is set when they are sent.
     */
    public void setTabHandler(Handler handler) {
        mTabHandler = handler;
    }

    /**
     * Stores the date only; it affects the initial selection if called before onViewCreated and
     * the search mode of every later updateDateLabel call.
     */
    public void setDateToShow(CustomDate date) {
        mDateToShow = date;
    }

    /**
     * Binds mChart and applies the styling and touch behaviour that do not depend on the day's
     * data; setGraphData later adds axes, data sets and the marker.
     */
    private void setGraphView(View view) {
        mChart = (CombinedChart) view.findViewById(R.id.plot_graph);
        mChart.clear();

        Description description = new Description();
        description.setText("");
        mChart.setDescription(description);

        // The info paint draws the no-data message; it gets a larger text size when the smallest
        // screen width is at least 600dp.
        Paint p = mChart.getPaint(Chart.PAINT_INFO);
        p.setColor(Color.BLACK);
        if (Utils.getSmallestScreenWidthDP(getActivity()) >= 600) {
            p.setTextSize(Utils.dpToPx(getActivity(), 36));
        } else {
            p.setTextSize(Utils.dpToPx(getActivity(), 24));
        }

        // enable/disable touch gestures
        mChart.setNoDataText("");
        // Only horizontal drag and scale are allowed, so the y-axes keep the ranges that
        // setGraphData sets.
        mChart.setTouchEnabled(true);
        mChart.setDragEnabled(true);
        mChart.setScaleXEnabled(true);
        mChart.setScaleYEnabled(false);
        mChart.setPinchZoom(false);
        mChart.setDoubleTapToZoomEnabled(true);

        mChart.setAutoScaleMinMaxEnabled(true);

        Legend legendInfo = mChart.getLegend();
        legendInfo.setEnabled(false);

        mChart.setDragDecelerationFrictionCoef(0.9f);

        // Bars are drawn first, so the power lines appear on top of the peak-current bars.
        mChart.setDrawOrder(new CombinedChart.DrawOrder[]{
                CombinedChart.DrawOrder.BAR, CombinedChart.DrawOrder.BUBBLE, CombinedChart.DrawOrder.CANDLE, CombinedChart.DrawOrder.LINE, CombinedChart.DrawOrder.SCATTER
        });

        mCustomMarkerView = new CustomMarkerView(getActivity(), R.layout.custom_marker_view);
        // During a single-finger move that lands inside the marker's area, chart dragging is
        // turned off so the chart does not pan under the marker; ACTION_UP turns it back on.
        // Returning false lets the chart's own touch handling still process every event.
        mChart.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                int action = motionEvent.getAction();
                switch (action) {
                    case MotionEvent.ACTION_UP: {
                        mChart.setDragEnabled(true);
                    }
                    break;

                    case MotionEvent.ACTION_MOVE: {
                        // Moves with more than one finger return before the marker check and leave
                        // the drag setting unchanged.
                        if (motionEvent.getPointerCount() > 1)
                            return false;

                        if (mCustomMarkerView.getPosition().contains(motionEvent.getX(), motionEvent.getY())) {
                            if (mChart.isDragEnabled())
                                mChart.setDragEnabled(false);
                        }
                    }
                    break;
                }
                return false;
            }
        });

        // Every gesture callback is empty, so registering this listener has no effect on chart
        // behaviour.
        mChart.setOnChartGestureListener(new OnChartGestureListener() {
            @Override
            public void onChartGestureStart(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {
            }

            @Override
            public void onChartGestureEnd(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {
            }

            @Override
            public void onChartLongPressed(MotionEvent me) {
            }

            @Override
            public void onChartDoubleTapped(MotionEvent me) {
            }

            @Override
            public void onChartSingleTapped(MotionEvent me) {
            }

            @Override
            public void onChartFling(MotionEvent me1, MotionEvent me2, float velocityX, float velocityY) {
            }

            @Override
            public void onChartScale(MotionEvent me, float scaleX, float scaleY) {
            }

            @Override
            public void onChartTranslate(MotionEvent me, float dX, float dY) {
            }
        });
    }

    /**
     * Builds the axes and data sets from the lists prepared by updateGraphData. The axis tops are
     * padded: power by 20% (a 250 maximum gives 300) and peak current by 60% (700 gives 1120).
     * Once a padded top passes 1000, the unit label changes and tick values are divided by 1000,
     * so 1120 shows as 1.12.
     */
    private void setGraphData(final ArrayList<String> xVals, ArrayList<Entry> mValues1, ArrayList<Entry> mValues2, ArrayList<BarEntry> peakValueList1, ArrayList<BarEntry> peakValueList2, float max_power, float max_peak_current) {
        float max_power_val = max_power + (max_power * 0.2f);
        // Near-zero data would otherwise collapse the axis, so the power top is floored at 0.5
        // whenever the padded value is 0.1 or less.
        if (max_power_val <= 0.1) {
            max_power_val = 0.5f;
        }
        final boolean isMaxPowerOver1000 = ((max_power_val / 1000f) > 1f);

        float max_peak_current_val = max_peak_current + (max_peak_current * 0.6f);
        // This floor tests the raw peak-current maximum rather than the padded one, so a raw 0.1
        // pads to 0.16 but is then replaced with 0.5.
        if (max_peak_current <= 0.1) {
            max_peak_current_val = 0.5f;
        }
        final boolean isMaxPeakCurOver1000 = ((max_peak_current_val / 1000f) > 1f);

        // getView() must be non-null when this runs. The unit labels follow the same over-1000
        // flags that the axis formatters use below, so label and tick values stay in the same
        // unit.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TextView powerLabel = (TextView) getView().findViewById(R.id.power_label);
                TextView peakCurLabel = (TextView) getView().findViewById(R.id.peak_current_label);
                if (powerLabel != null) {
                    if (isMaxPowerOver1000) {
                        powerLabel.setText(getString(R.string.power_kwh));
                    } else {
                        powerLabel.setText(getString(R.string.power_wh));
                    }
                }
                if (peakCurLabel != null) {
                    if (isMaxPeakCurOver1000) {
                        peakCurLabel.setText(getString(R.string.peak_current_a));
                    } else {
                        peakCurLabel.setText(getString(R.string.peak_current_ma));
                    }
                }

                // clear any existing highlight
                mChart.highlightValues(null);
            }
        });

        // X-Axis Style
        XAxis x = mChart.getXAxis();
        // The x range 0 to 23 gives one slot per hour, with a granularity of 1 so no fractional
        // ticks are drawn.
        x.setPosition(XAxis.XAxisPosition.BOTTOM);
        x.setDrawGridLines(true);
        x.setDrawAxisLine(true);
        x.setAvoidFirstLastClipping(false);
        x.setGranularity(1f);
        x.setAxisMaximum(23f);
        x.setAxisMinimum(0f);

        x.setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                // Entries are placed at hour minus 1, so adding 1 here labels slot 0 as "1" and
                // slot 23 as "24".
                value = value + 1;
                return String.format("%d", (int) value);
            }
        });

        if (Utils.getSmallestScreenWidthDP(getActivity()) >= 600) {
            x.setTextSize(16.05f);
            x.setYOffset(10f);
        }

        // Y-Axis Style - Left
        YAxis y = mChart.getAxisLeft();
        y.removeAllLimitLines();
        y.enableGridDashedLine(10f, 10f, 10f);
        y.setDrawLimitLinesBehindData(true);
        // The left axis is pinned from 0 to the padded power maximum, and the power line sets are
        // attached to it.
        y.setAxisMinimum(0f);
        y.setAxisMaximum(max_power_val);

        y.setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                // Shows up to four decimals with HALF_UP rounding, so 1080 on an over-1000 axis
                // prints as "1.08", and 250 on a smaller axis prints as "250".
                DecimalFormat df = new DecimalFormat("###.####");
                df.setRoundingMode(RoundingMode.HALF_UP);
                if (isMaxPowerOver1000) {
                    value = value / 1000f;
                    return df.format(value);
                } else {
                    return df.format(value);
                }
            }
        });

        if (Utils.getSmallestScreenWidthDP(getActivity()) >= 600) {
            y.setTextSize(16.05f);
            y.setXOffset(10f);
        }

        // Y-Axis Style - Right
        YAxis yAxis2 = mChart.getAxisRight();
        yAxis2.removeAllLimitLines(); // reset all limit lines to avoid overlapping lines

        yAxis2.enableGridDashedLine(10f, 10f, 10f);
        yAxis2.setDrawLimitLinesBehindData(true);
        yAxis2.setAxisMinimum(0f);
        // The right axis is pinned from 0 to the padded peak-current maximum, and the bar sets are
        // attached to it.
        yAxis2.setAxisMaximum(max_peak_current_val);

        yAxis2.setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                DecimalFormat df = new DecimalFormat("###.####");
                df.setRoundingMode(RoundingMode.HALF_UP);
                if (isMaxPeakCurOver1000) {
                    value = value / 1000f;
                    return df.format(value);
                } else {
                    return df.format(value);
                }
            }
        });
        yAxis2.setEnabled(true);

        if (Utils.getSmallestScreenWidthDP(getActivity()) >= 600) {
            yAxis2.setXOffset(10f);
            yAxis2.setTextSize(16.05f);
        }

        // Extra bottom padding on 600dp-and-wider screens leaves room for the enlarged, offset
        // x-axis labels.
        if (Utils.getSmallestScreenWidthDP(getActivity()) >= 600)
            mChart.setExtraOffsets(0f, 0f, 0f, 10f);

        if (mDataSetList != null) {
            mDataSetList.clear();
            mDataSetList = null;
        }

        // A fresh list is built on every call, so data sets from a previous day never carry over.
        mDataSetList = new ArrayList<>();

        LineDataSet set2 = null;
        LineDataSet set3 = null;
        BarDataSet set4 = null;
        BarDataSet set5 = null;

        // set2 holds the line entries from before any DST change. Highlighting is off for it, so
        // taps select points on set3 or the bars instead.
        if (mValues1 != null && !mValues1.isEmpty()) {
            set2 = new LineDataSet(mValues1, "Dataset 1");
            set2.setColor(Color.parseColor("#ff6dc5e2"));
            set2.setCircleColor(Color.parseColor("#ff6dc5e2"));
            set2.setCircleColorHole(Color.WHITE);
            if (Utils.getSmallestScreenWidthDP(getActivity()) >= 600) {
                set2.setLineWidth(1.95f);
                set2.setCircleRadius(7.5f);
                set2.setCircleHoleRadius(3.75f);
                set2.setValueTextSize(16.05f);
            } else {
                set2.setLineWidth(1.3f);
                set2.setCircleRadius(5f);
                set2.setCircleHoleRadius(2.5f);
                set2.setValueTextSize(10.7f);
            }
            set2.setDrawCircleHole(true);
            set2.setHighlightEnabled(false);
            set2.setHighLightColor(Color.parseColor("#ff6dc5e2"));
            set2.setHighlightLineWidth(1.5f);
            set2.setAxisDependency(YAxis.AxisDependency.LEFT);
        }

        // set3 holds the line entries after a DST change; it is the only line set with
        // highlighting on.
        if (mValues2 != null && !mValues2.isEmpty()) {
            set3 = new LineDataSet(mValues2, "Dataset 2");
            set3.setColor(Color.parseColor("#ff009bc9"));
            set3.setCircleColor(Color.parseColor("#ff009bc9"));
            set3.setCircleColorHole(Color.WHITE);
            if (Utils.getSmallestScreenWidthDP(getActivity()) >= 600) {
                set3.setLineWidth(1.95f);
                set3.setCircleRadius(7.5f);
                set3.setCircleHoleRadius(3.75f);
                set3.setValueTextSize(18f);
            } else {
                set3.setLineWidth(1.3f);
                set3.setCircleRadius(5f);
                set3.setCircleHoleRadius(2.5f);
                set3.setValueTextSize(12f);
            }
            set3.setDrawCircleHole(true);
            set3.setValueTextColor(Color.WHITE);
            set3.setHighlightEnabled(true);
            set3.setHighLightColor(Color.parseColor("#ff6dc5e2"));
            set3.setHighlightLineWidth(1.5f);
            set3.setAxisDependency(YAxis.AxisDependency.LEFT);
        }

        // set4 holds the peak-current bars from before any DST change.
        if (peakValueList1 != null && !peakValueList1.isEmpty()) {
            set4 = new BarDataSet(peakValueList1, "Dataset 3");
            set4.setColor(Color.parseColor("#55E89612"));
            set4.setHighLightColor(Color.parseColor("#CCE89612"));
            if (Utils.getSmallestScreenWidthDP(getActivity()) >= 600) {
                set4.setValueTextSize(16.05f);
            } else {
                set4.setValueTextSize(10.7f);
            }
            set4.setHighlightEnabled(false);
            set4.setAxisDependency(YAxis.AxisDependency.RIGHT);
        }

        // set5 is created whenever mValues2 has entries, and it takes its entries from
        // peakValueList2.
        if (mValues2 != null && !mValues2.isEmpty()) {
            set5 = new BarDataSet(peakValueList2, "Dataset 4");

            set5.setColor(Color.parseColor("#55E89612"));
            set5.setHighLightColor(Color.parseColor("#CCE89612"));
            if (Utils.getSmallestScreenWidthDP(getActivity()) >= 600) {
                set5.setValueTextSize(18f);
            } else {
                set5.setValueTextSize(12f);
            }
            set5.setValueTextColor(Color.WHITE);
            set5.setHighlightEnabled(false);
            set5.setAxisDependency(YAxis.AxisDependency.RIGHT);
        }

        // Each set that exists is added with its value text turned off, so no numbers are drawn
        // over the points or bars.
        if (set2 != null) {
            mDataSetList.add(set2);
            set2.setDrawValues(false);
        }
        if (set3 != null) {
            mDataSetList.add(set3);
            set3.setDrawValues(false);
        }
        if (set4 != null) {
            mDataSetList.add(set4);
            set4.setDrawValues(false);
        }
        if (set5 != null) {
            mDataSetList.add(set5);
            set5.setDrawValues(false);
        }

        // Bars and lines go into separate containers inside one CombinedData; a set that was not
        // created is simply left out.
        CombinedData data = new CombinedData();

        LineData lineData = new LineData();
        BarData barData = new BarData();

        if (set4 != null)
            barData.addDataSet(set4);
        if (set5 != null)
            barData.addDataSet(set5);

        if (set2 != null)
            lineData.addDataSet(set2);
        if (set3 != null)
            lineData.addDataSet(set3);

        // Each bar is half an hour-slot wide.
        barData.setBarWidth(0.5f);

        data.setData(barData);
        data.setData(lineData);

        mChart.setData(data);

        mChart.getData().setHighlightEnabled(true);
        // Zooming in cannot show fewer than 6 hour slots at once.
        mChart.setVisibleXRangeMinimum(6);

        mChart.animateY(500, Easing.EasingOption.EaseInOutQuart);
        // The marker is attached on every call because mChart.clear() in setGraphView may have run
        // since the last call.
        mChart.setMarker(mCustomMarkerView);

        mChart.setHighlightPerDragEnabled(true);
        mChart.setHighlightPerTapEnabled(true);

        mChart.invalidate();
        // invalidate queues a redraw, and fitScreen resets any zoom or pan left over from the
        // previous day.
        mChart.fitScreen();
    }

    /**
     * Picks the position in mDateList that matches mSelected* and copies that entry back into
     * mSelected*, so the label and the next query always use a date that has history. Callers
     * invoke it only with a non-empty mDateList; with an empty one, date would stay null at the
     * format call.
     */
    private void updateDateLabel() {
        CustomDate date = null;
        // With an explicit date, only an exact day, month and year match moves the index.
        if (mDateToShow != null) {
            for (int i = 0; i < mDateList.size(); i++) {
                date = mDateList.get(i);
                if (date.getDay() == mSelectedDay && date.getMonth() == mSelectedMonth && date.getYear() == mSelectedYear) {
                    mDateListSelectedIndex = i;
                    break;
                }
            }
        } else {
            // Packs a date into one comparable integer, year*10000 + month*100 + day, which orders
            // correctly because month and day stay below 100. With selected day 14 and stored days
            // 10, 12 and 15 in the same month, the scan from the end skips 15 and stops at 12.
            int selectedDateValue = mSelectedYear * 10000 + mSelectedMonth * 100 + mSelectedDay;
            for (int i = (mDateList.size() - 1); i >= 0; i--) {
                date = mDateList.get(i);
                if (date.getYear() * 10000 + date.getMonth() * 100 + date.getDay() <= selectedDateValue) {
                    mDateListSelectedIndex = i;
                    break;
                }
            }
        }
        // If no entry matched, the index keeps its old value, while date holds the last element
        // examined (the last one for the exact search, the first one for the backward scan). The
        // label and mSelected* then take that element.
        String dateStr = String.format("%s / %02d / %d", getString(graph_month_str_id[date.getMonth()]), date.getDay(), date.getYear());
        if (mDateTextView != null) {
            mDateTextView.setText(dateStr);
        }
        mSelectedMonth = date.getMonth();
        mSelectedDay = date.getDay();
        mSelectedYear = date.getYear();

        // Shows or hides the arrows from the index, in the same way as the click handlers.
        if (mDateListSelectedIndex == mDateList.size() - 1) {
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
     * Turns the selected day's hourly records into four lists: power lines and peak-current bars,
     * each split into before and after a DST change. It fills missing hours with zero
     * placeholders, then passes the lists and the maxima to setGraphData.
     */
    private void updateGraphData() {
        if (mDbMgr == null)
            mDbMgr = DbMgr.getInstance(getActivity());

        ArrayList<PowerUsageHistoryData> dayDataList = mDbMgr.getPowerUsageHistoryDataListDay(mCurrentUserId, mDeviceId, mSelectedDay, mSelectedMonth, mSelectedYear);
        // A day with no records only sets the no-data text and returns, without calling
        // setGraphData.
        if (dayDataList.isEmpty()) {
            mChart.setNoDataText(getString(R.string.graph_no_data));
            mChart.invalidate();
            return;
        }
        // data of the previous hour, either real or filled in
        PowerUsageHistoryData pu_item_0_old = null;
        // The record currently being placed; after the main loop it holds the last record, and the
        // trailing fill starts from its hour.
        PowerUsageHistoryData pu_item_1 = null;
        // once the time switches between DST and standard time, the following entries go to the second data sets
        boolean isDiffGraph = false;
        // The maxima across all records size the two y-axes in setGraphData; starting at 0 keeps
        // both non-negative.
        float max_power = 0;
        float max_peak_current = 0;
        int count = dayDataList.size();
        for (int i = 0; i < count; i++) {
            PowerUsageHistoryData pu_item = dayDataList.get(i);
            if (max_power < pu_item.getAverage()) {
                max_power = pu_item.getAverage();
            }
            if (max_peak_current < pu_item.getPeakCurrent()) {
                max_peak_current = pu_item.getPeakCurrent();
            }
        }

        ArrayList<Entry> yVals1 = new ArrayList<>();
        ArrayList<Entry> yVals2 = new ArrayList<>();
        ArrayList<String> xVals = new ArrayList<String>();
        ArrayList<BarEntry> peakValuesList1 = new ArrayList<>();
        ArrayList<BarEntry> peakValuesList2 = new ArrayList<>();

        // xVals always gets the labels "1" through "24".
        for (int h = 1; h <= 24; h++) {
            xVals.add(Integer.toString(h));
        }
        if (!dayDataList.isEmpty()) {
            pu_item_1 = dayDataList.get(0);
            // Records use hours 1 to 24. If the first record is at hour h greater than 1, h-1
            // placeholders are added at x 0 to h-2. For example, a first record at hour 4 gives
            // placeholders at x 0, 1 and 2 for hours 1, 2 and 3.
            if ((pu_item_1.getHour() - 1) > 0) {
                // fill the hours before the first record with empty entries
                for (int i = 0; i < (pu_item_1.getHour() - 1); i++) {
                    Entry entry = new Entry(i, 0);
                    BarEntry perkCurrentEntry = new BarEntry(i, 0);
                    PowerUsageHistoryData pu_data = new PowerUsageHistoryData(-1, mDeviceId, (i + 1), pu_item_1.getDay(), pu_item_1.getMonth(), pu_item_1.getYear(), 0, 0, pu_item_1.isDST());
                    // A placeholder's DST flag comes from the time zone itself, checked at its
                    // local hour with minute 0. getDSTSavings() != 0 keeps zones that never
                    // observe DST marked false.
                    TimeZone timeZone = TimeZone.getTimeZone(mTimeZoneId);
                    Calendar today_c = new GregorianCalendar(timeZone);
                    today_c.set(pu_data.getYear(), pu_data.getMonth() - 1, pu_data.getDay(), pu_data.getHour() - 1, 0);
                    if (timeZone.inDaylightTime(today_c.getTime()) && timeZone.getDSTSavings() != 0) {
                        pu_data.setDST(true);
                    } else {
                        pu_data.setDST(false);
                    }

                    // The line entry carries the no-power label, and its bar twin carries a
                    // separate copy with the no-peak-current label, so the two entries never share
                    // one data object.
                    pu_data.setLabelType(PowerUsageHistoryData.LABEL_TYPE_NO_POWER_DATA);
                    pu_data.setDataType(PowerUsageHistoryData.DATA_TYPE_HOUR);
                    entry.setData(pu_data);
                    PowerUsageHistoryData pu_pc_data = new PowerUsageHistoryData(pu_data);
                    pu_pc_data.setLabelType(PowerUsageHistoryData.LBAEL_TYPE_NO_PEAK_CURRENT_DATA);
                    pu_pc_data.setDataType(PowerUsageHistoryData.DATA_TYPE_HOUR);
                    perkCurrentEntry.setData(pu_pc_data);

                    // When DST status flips between two consecutive placeholders, an extra span
                    // entry is added at the same x. Entering DST adds a DST_START span to the
                    // second series; leaving DST adds a DST_END span to the first. From then on,
                    // isDiffGraph sends every later entry to the second lists.
                    if (pu_item_0_old != null) {
                        if (pu_item_0_old.isDST() != pu_data.isDST()) {
                            isDiffGraph = true;
                            if (pu_data.isDST()) {
                                Entry entrySpan = new Entry(pu_data.getHour() - 1, pu_data.getAverage());
                                PowerUsageHistoryData pusp1 = new PowerUsageHistoryData(pu_data);
                                pusp1.setLabelType(PowerUsageHistoryData.LABEL_TYPE_DST_START);
                                pusp1.setDataType(PowerUsageHistoryData.DATA_TYPE_HOUR);
                                entrySpan.setData(pusp1);
                                yVals2.add(entrySpan);
                            } else if(!pu_data.isDST()) {
                                Entry entrySpan = new Entry(pu_data.getHour() - 1, pu_data.getAverage());
                                PowerUsageHistoryData pusp1 = new PowerUsageHistoryData(pu_data);
                                pusp1.setLabelType(PowerUsageHistoryData.LABEL_TYPE_DST_END);
                                pusp1.setDataType(PowerUsageHistoryData.DATA_TYPE_HOUR);
                                entrySpan.setData(pusp1);
                                yVals1.add(entrySpan);
                            }

                        }
                    }
                    if (isDiffGraph) {
                        yVals2.add(entry);
                        peakValuesList2.add(perkCurrentEntry);
                    } else {
                        yVals1.add(entry);
                        peakValuesList1.add(perkCurrentEntry);
                    }
                    // Each placeholder becomes the previous item, so the main loop's gap and DST
                    // checks continue from the last placeholder hour.
                    pu_item_0_old = pu_data;
                }
            }
        }

        for (int i = 0; i < dayDataList.size(); i++) {
            pu_item_1 = dayDataList.get(i);
            // hours run from 1 to 24

            if (pu_item_0_old != null) {
                // Fills the hours between two records. With a previous hour of 5 and a current
                // hour of 9, temp_count is 3, giving placeholders for hours 6, 7 and 8 at x 5, 6
                // and 7. Each pass reads pu_item_0_old and then advances it.
                if ((pu_item_1.getHour() - pu_item_0_old.getHour()) > 1) {
                    // fill the missing hours between two records with empty entries
                    int temp_count = (pu_item_1.getHour() - pu_item_0_old.getHour()) - 1;
                    // Once a DST flip is found inside this gap, is_first becomes false, and
                    // neither the placeholder where the flip happened nor any later placeholder in
                    // the same gap gets a bar entry.
                    boolean is_first = true;
                    for (int k = 0; k < temp_count; k++) {
                        Entry entry = new Entry(pu_item_0_old.getHour(), 0);
                        BarEntry peakValue = new BarEntry((pu_item_0_old.getHour()), 0);
                        PowerUsageHistoryData pu_data_new = new PowerUsageHistoryData(-1, mDeviceId, pu_item_0_old.getHour() + 1, pu_item_1.getDay(), pu_item_1.getMonth(), pu_item_1.getYear(), 0, 0, pu_item_1.isDST());
                        TimeZone timeZone = TimeZone.getTimeZone(mTimeZoneId);
                        Calendar today_c = new GregorianCalendar(timeZone);
                        today_c.set(pu_data_new.getYear(), pu_data_new.getMonth() - 1, pu_data_new.getDay(), pu_data_new.getHour() - 1, 0);
                        if (timeZone.inDaylightTime(today_c.getTime()) && timeZone.getDSTSavings() != 0) {
                            pu_data_new.setDST(true);
                        } else {
                            pu_data_new.setDST(false);
                        }
                        pu_data_new.setLabelType(PowerUsageHistoryData.LABEL_TYPE_NO_POWER_DATA);
                        pu_data_new.setDataType(PowerUsageHistoryData.DATA_TYPE_HOUR);
                        PowerUsageHistoryData pu_pc_data = new PowerUsageHistoryData(pu_data_new);
                        pu_pc_data.setLabelType(PowerUsageHistoryData.LBAEL_TYPE_NO_PEAK_CURRENT_DATA);
                        pu_pc_data.setDataType(PowerUsageHistoryData.DATA_TYPE_HOUR);
                        // Same span-entry handling as in the leading fill, applied here to each
                        // gap placeholder.
                        if (pu_data_new.isDST() != pu_item_0_old.isDST()) {
                            isDiffGraph = true;
                            is_first = false;
                            if (pu_data_new.isDST()) {
                                Entry entrySpan = new Entry(pu_data_new.getHour() - 1, pu_data_new.getAverage());
                                PowerUsageHistoryData pusp1 = new PowerUsageHistoryData(pu_data_new);
                                pusp1.setLabelType(PowerUsageHistoryData.LABEL_TYPE_DST_START);
                                pusp1.setDataType(PowerUsageHistoryData.DATA_TYPE_HOUR);
                                entrySpan.setData(pusp1);
                                yVals2.add(entrySpan);
                            } else if(!pu_data_new.isDST()) {
                                Entry entrySpan = new Entry(pu_data_new.getHour() - 1, pu_data_new.getAverage());
                                PowerUsageHistoryData pusp1 = new PowerUsageHistoryData(pu_data_new);
                                pusp1.setLabelType(PowerUsageHistoryData.LABEL_TYPE_DST_END);
                                pusp1.setDataType(PowerUsageHistoryData.DATA_TYPE_HOUR);
                                entrySpan.setData(pusp1);
                                yVals1.add(entrySpan);
                            }

                        }
                        if (isDiffGraph) {
                            entry.setData(pu_data_new);
                            peakValue.setData(pu_pc_data);
                            yVals2.add(entry);
                            if(is_first)peakValuesList2.add(peakValue);
                        } else {
                            entry.setData(pu_data_new);
                            peakValue.setData(pu_pc_data);
                            yVals1.add(entry);
                            if(is_first)peakValuesList1.add(peakValue);
                        }

                        pu_item_0_old = pu_data_new;
                    }
                }
                // When DST status differs between the previous item and this record: entering DST
                // relabels the last first-series point as DST_START, drops the last first-series
                // bar and shifts the previous item's hour forward by one. Leaving DST relabels the
                // last point and bar as DST_END. Either way, later entries go to the second lists.
                if (pu_item_0_old.isDST() != pu_item_1.isDST()) {
                    if (pu_item_1.isDST()) {
                        ((PowerUsageHistoryData) yVals1.get(yVals1.size() - 1).getData()).setLabelType(PowerUsageHistoryData.LABEL_TYPE_DST_START);
                        peakValuesList1.remove(peakValuesList1.size()-1);
                        // This mutates the previous entry's data object in place, shifting its
                        // hour by one.
                        pu_item_0_old.setHour(pu_item_0_old.getHour() + 1);
                    } else if(!pu_item_1.isDST()){
                        ((PowerUsageHistoryData) yVals1.get(yVals1.size() - 1).getData()).setDataType(PowerUsageHistoryData.DATA_TYPE_HOUR);
                        ((PowerUsageHistoryData) yVals1.get(yVals1.size() - 1).getData()).setLabelType(PowerUsageHistoryData.LABEL_TYPE_DST_END);
                        ((PowerUsageHistoryData) peakValuesList1.get(peakValuesList1.size() - 1).getData()).setDataType(PowerUsageHistoryData.DATA_TYPE_HOUR);
                        ((PowerUsageHistoryData) peakValuesList1.get(peakValuesList1.size() - 1).getData()).setLabelType(PowerUsageHistoryData.LABEL_TYPE_DST_END);
                    }
                    isDiffGraph = true;
                }
            }
            // For the first record placed in the second series, peakValuesList2 is still empty, so
            // the last first-series point takes this record's average. That way the first line
            // ends at the value where the second begins.
            if (isDiffGraph) {
                if (peakValuesList2.isEmpty()) {
                    if (yVals1.get(yVals1.size() - 1) != null)
                        yVals1.get(yVals1.size() - 1).setY(pu_item_1.getAverage());
                }
                // The line entry carries the record itself, while the bar gets a copy labelled as
                // a peak-current value, so relabelling one does not change the other.
                Entry entry = new Entry(pu_item_1.getHour() - 1, pu_item_1.getAverage());
                BarEntry peakCurrentEntry = new BarEntry(pu_item_1.getHour() - 1, pu_item_1.getPeakCurrent());
                PowerUsageHistoryData pu_data = new PowerUsageHistoryData(pu_item_1);
                pu_data.setLabelType(PowerUsageHistoryData.LABEL_TYPE_PEAK_CURRENT_VALUE);
                pu_data.setDataType(PowerUsageHistoryData.DATA_TYPE_HOUR);
                entry.setData(pu_item_1);
                peakCurrentEntry.setData(pu_data);
                yVals2.add(entry);
                peakValuesList2.add(peakCurrentEntry);
            } else {
                Entry entry = new Entry(pu_item_1.getHour() - 1, pu_item_1.getAverage());
                BarEntry peakCurEntry = new BarEntry((pu_item_1.getHour() - 1), pu_item_1.getPeakCurrent());
                PowerUsageHistoryData pu_data = new PowerUsageHistoryData(pu_item_1);
                pu_data.setLabelType(PowerUsageHistoryData.LABEL_TYPE_PEAK_CURRENT_VALUE);
                pu_data.setDataType(PowerUsageHistoryData.DATA_TYPE_HOUR);
                entry.setData(pu_item_1);
                peakCurEntry.setData(pu_data);
                yVals1.add(entry);
                peakValuesList1.add(peakCurEntry);
            }
            // The record becomes the previous item for the next iteration's gap and DST checks.
            pu_item_0_old = pu_item_1;
        }
        // fill the remaining hours of a past day with empty entries
        if ((mCurDay != mSelectedDay || mCurMonth != mSelectedMonth || mCurYear != mSelectedYear) && pu_item_1 != null) {
            for (int i = pu_item_1.getHour(); i < 24; i++) {
                // After a DST change the padding goes to the second series, otherwise to the
                // first, in both cases with the same placeholder construction as above.
                if (isDiffGraph) {
                    float val = (float) (i);
                    Entry entry = new Entry(val, 0);
                    BarEntry peakCurEntry = new BarEntry(val, 0);
                    PowerUsageHistoryData pu_data = new PowerUsageHistoryData(-1, mDeviceId, (i + 1), pu_item_1.getDay(), pu_item_1.getMonth(), pu_item_1.getYear(), 0, 0, pu_item_1.isDST());
                    TimeZone timeZone = TimeZone.getTimeZone(mTimeZoneId);
                    Calendar today_c = new GregorianCalendar(timeZone);
                    today_c.set(pu_data.getYear(), pu_data.getMonth() - 1, pu_data.getDay(), pu_data.getHour() - 1, 0);
                    if (timeZone.inDaylightTime(today_c.getTime()) && timeZone.getDSTSavings() != 0) {
                        pu_data.setDST(true);
                    } else {
                        pu_data.setDST(false);
                    }
                    pu_data.setLabelType(PowerUsageHistoryData.LABEL_TYPE_NO_POWER_DATA);
                    pu_data.setDataType(PowerUsageHistoryData.DATA_TYPE_HOUR);
                    PowerUsageHistoryData pu_pc_data = new PowerUsageHistoryData(pu_data);
                    pu_pc_data.setLabelType(PowerUsageHistoryData.LBAEL_TYPE_NO_PEAK_CURRENT_DATA);
                    pu_pc_data.setDataType(PowerUsageHistoryData.DATA_TYPE_HOUR);

                    entry.setData(pu_data);
                    peakCurEntry.setData(pu_pc_data);
                    yVals2.add(entry);
                    peakValuesList2.add(peakCurEntry);
                } else {
                    float val = (float) (i);
                    Entry entry = new Entry(val, 0);
                    BarEntry peakCurEntry = new BarEntry(val, 0);
                    PowerUsageHistoryData pu_data = new PowerUsageHistoryData(-1, mDeviceId, (i + 1), pu_item_1.getDay(), pu_item_1.getMonth(), pu_item_1.getYear(), 0, 0, pu_item_1.isDST());
                    TimeZone timeZone = TimeZone.getTimeZone(mTimeZoneId);
                    Calendar today_c = new GregorianCalendar(timeZone);
                    today_c.set(pu_data.getYear(), pu_data.getMonth() - 1, pu_data.getDay(), pu_data.getHour() - 1, 0);
                    if (timeZone.inDaylightTime(today_c.getTime()) && timeZone.getDSTSavings() != 0) {
                        pu_data.setDST(true);
                    } else {
                        pu_data.setDST(false);
                    }
                    pu_data.setLabelType(PowerUsageHistoryData.LABEL_TYPE_NO_POWER_DATA);
                    pu_data.setDataType(PowerUsageHistoryData.DATA_TYPE_HOUR);
                    PowerUsageHistoryData pu_pc_data = new PowerUsageHistoryData(pu_data);
                    pu_pc_data.setLabelType(PowerUsageHistoryData.LBAEL_TYPE_NO_PEAK_CURRENT_DATA);
                    pu_pc_data.setDataType(PowerUsageHistoryData.DATA_TYPE_HOUR);

                    entry.setData(pu_data);
                    peakCurEntry.setData(pu_pc_data);
                    yVals1.add(entry);
                    peakValuesList1.add(peakCurEntry);
                }
            }
        }
        // Copied into final locals so the anonymous Runnable can capture them.
        final ArrayList<String> finalXVals = xVals;
        final ArrayList<Entry> finalYVals1 = yVals1;
        final ArrayList<Entry> finalYVals2 = yVals2;
        final ArrayList<BarEntry> finalPeakValueList1 = peakValuesList1;
        final ArrayList<BarEntry> finalPeakValueList2 = peakValuesList2;
        final float finalMax_power = max_power;
        final float finalMax_peak_current = max_peak_current;
        // Every caller shown runs this on the UI thread, and in that case runOnUiThread runs
        // setGraphData immediately rather than queuing it.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setGraphData(finalXVals, finalYVals1, finalYVals2, finalPeakValueList1, finalPeakValueList2, finalMax_power, finalMax_peak_current);
            }
        });

    }

    /**
     * Reloads the list of available dates on the calling thread and does all view work on the UI
     * thread. Both branches cast the host to MainActivity to hide its progress dialog and then
     * send message 4 to mTabHandler.
     */
    public void drawGraph() {
        if (mDbMgr == null)
            mDbMgr = DbMgr.getInstance(getActivity());

        mDateList = mDbMgr.getAvailablePowerHistoryDataDateWithDayMonthYear(mCurrentUserId, mDeviceId);
        if (mDateList.isEmpty()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // With no history, the label shows whatever date mSelected* already holds and
                    // the chart shows the no-data text.
                    String dateStr = String.format("%s / %02d / %d", getString(graph_month_str_id[mSelectedMonth]), mSelectedDay, mSelectedYear);
                    if (mDateTextView != null) {
                        mDateTextView.setText(dateStr);
                    }

                    mChart.setNoDataText(getString(R.string.graph_no_data));
                    mChart.invalidate();
                    ((MainActivity) getActivity()).hideProgressDialog();
                    if (mTabHandler != null) {
                        Message msg = mTabHandler.obtainMessage(4);
                        msg.sendToTarget();
                    }
                }
            });
        } else {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Uses the same order as onViewCreated: align the selection with mDateList
                    // first, then load and draw that day.
                    updateDateLabel();
                    updateGraphData();
                    ((MainActivity) getActivity()).hideProgressDialog();
                    if (mTabHandler != null) {
                        Message msg = mTabHandler.obtainMessage(4);
                        msg.sendToTarget();
                    }
                }
            });
        }
    }
}
