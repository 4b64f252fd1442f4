/*
 * Shows one device's power history for a single year as a combined chart: monthly average power as
 * a line on the left axis and peak current as bars on the right axis. Arguments supply the device,
 * user and time zone; onViewCreated works out the current year in that zone, loads the years that
 * have history, and lets the previous and next buttons step through them. For the chosen year,
 * updateGraphData reads the monthly records, pads months without data with zero-valued placeholder
 * entries and hands everything to setGraphData, which scales the axes and installs the data.
 * Tapping the marker of an already highlighted real month posts that year and month to the tab
 * handler; placeholder months open a one-at-a-time error dialog instead.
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
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.XAxis.XAxisPosition;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.components.YAxis.AxisDependency;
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

public class YearGraphFragment extends Fragment {
    /**
     * Month label resources indexed by month number, so 1 is January and 12 is December; the empty
     * entries at 0 and 13 give a blank label to x positions just outside the January to December
     * range.
     */
    private int[] graph_month_str_id = {
            R.string.empty,
            R.string.jan,
            R.string.feb,
            R.string.mar,
            R.string.apr,
            R.string.may,
            R.string.jun,
            R.string.jul,
            R.string.aug,
            R.string.sep,
            R.string.oct,
            R.string.nov,
            R.string.dec,
            R.string.empty
    };
    private CombinedChart mChart;
    private CustomMarkerView mCustomMarkerView;

    /**
     * Line data set from the last setGraphData call, with mDataSetIndex beside it.
     */
    private DataSet mDataSet;
    private int mDataSetIndex = 0;

    private DbMgr mDbMgr;
    private int mCurrentUserId;
    private int mDeviceId;
    /**
     * Year of "now" in the device's time zone. mSelectedYear is the year on screen and starts
     * equal to it; trailing months are padded only when the two differ.
     */
    private int mCurrentYear;
    private int mSelectedYear;
    private String mTimeZoneId;

    private ImageButton mPrevBtn;
    private ImageButton mNextBtn;
    private TextView mDateTextView;

    /**
     * Stays true while an error dialog is showing, so showErrorDialog never opens a second one on
     * top.
     */
    private boolean mErrorDialogVisible = false;

    /**
     * Whether the latest single tap fell inside the marker's rectangle; the selection listener
     * reads it to tell a tap on the marker from a tap on another point.
     */
    private boolean mCurrentMarkerClicked = false;
    /**
     * Highlight chosen by the first tap; a later tap on the marker opens that month, and
     * onNothingSelected restores it.
     */
    private Highlight mLastSelectedHighlight;

    /**
     * Receives the message for the chosen month; must be set through setTabHandler before a real
     * month's marker can be opened.
     */
    private Handler mTabHandler = null;

    /**
     * Years that have stored history, in ascending order as the index stepping assumes;
     * mDateListSelectedIndex is the position of the year on screen.
     */
    private ArrayList<CustomDate> mDateList;
    private int mDateListSelectedIndex;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The arguments must hold "id", "userId" and "timeZoneId"; they are read here, before
        // onViewCreated uses them to find the current year and query the database.
        View layout = inflater.inflate(R.layout.year_graph_fragment, container, false);
        mDeviceId = getArguments().getInt("id");
        mCurrentUserId = getArguments().getInt("userId");
        mTimeZoneId = getArguments().getString("timeZoneId");

        return layout;
    }

    /**
     * Order matters: the buttons need mDateList, which is loaded later in this method, but they
     * can only be clicked after it returns; setGraphView must run before mChart is used in the
     * empty-list branch.
     */
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mDateTextView = (TextView) view.findViewById(R.id.label);
        mPrevBtn = (ImageButton) view.findViewById(R.id.prev_btn);
        mNextBtn = (ImageButton)view.findViewById(R.id.next_btn);
        // Steps one year back in mDateList. At index 0 the click does nothing, so the index never
        // goes below zero even though the button is also hidden there.
        mPrevBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if( (mDateListSelectedIndex-1) >= 0 ) {
                    mDateListSelectedIndex -= 1;
                }
                else
                    return;

                CustomDate selectedDate = mDateList.get(mDateListSelectedIndex);
                String str = String.format("%d", selectedDate.getYear());
                mDateTextView.setText(str);
                mSelectedYear = selectedDate.getYear();

                // Each arrow is hidden at its end of the list. Example with three years: index 2
                // hides next, index 0 hides prev, index 1 shows both.
                if( mDateListSelectedIndex == (mDateList.size()-1) ) {
                    mNextBtn.setVisibility(View.INVISIBLE);
                } else {
                    mNextBtn.setVisibility(View.VISIBLE);
                }

                if( mDateListSelectedIndex == 0 ) {
                    mPrevBtn.setVisibility(View.INVISIBLE);
                } else {
                    mPrevBtn.setVisibility(View.VISIBLE);
                }


                // Reloads the chart for the new mSelectedYear.
                updateGraphData();

            }
        });

        mNextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mirror of the previous button: moves forward one year and ignores the click when
                // already on the last year.
                if( (mDateListSelectedIndex+1) < mDateList.size() ) {
                    mDateListSelectedIndex += 1;
                }
                else
                    return;

                CustomDate selectedDate = mDateList.get(mDateListSelectedIndex);
                String str = String.format("%d", selectedDate.getYear());
                mDateTextView.setText(str);
                mSelectedYear = selectedDate.getYear();

                if( mDateListSelectedIndex == (mDateList.size()-1) ) {
                    mNextBtn.setVisibility(View.INVISIBLE);
                } else {
                    mNextBtn.setVisibility(View.VISIBLE);
                }

                if( mDateListSelectedIndex == 0 ) {
                    mPrevBtn.setVisibility(View.INVISIBLE);
                } else {
                    mPrevBtn.setVisibility(View.VISIBLE);
                }


                updateGraphData();
            }
        });

        // The 1000L makes the product a long of milliseconds; the calendar in the device's zone
        // decides which year counts as current near a year boundary.
        Calendar cal = new GregorianCalendar(TimeZone.getTimeZone(mTimeZoneId));
        cal.setTimeInMillis(Utils.getTimeInSec()*1000L);
        mCurrentYear = cal.get(Calendar.YEAR);
        mSelectedYear = mCurrentYear;

        setGraphView(view);
        if( mDbMgr == null )
            mDbMgr = DbMgr.getInstance(getActivity());

        // With no stored years, the current year is shown, both arrows are hidden and only the
        // no-data text is set; updateDateLabel and updateGraphData run only on a non-empty list,
        // which updateDateLabel relies on.
        mDateList = mDbMgr.getAvailablePowerHistoryDataDateWithYear(mCurrentUserId, mDeviceId);

        if( mDateList.isEmpty() ) {
            String str = String.format("%d", mCurrentYear);
            mDateTextView.setText(str);
            mNextBtn.setVisibility(View.INVISIBLE);
            mPrevBtn.setVisibility(View.INVISIBLE);
            mChart.setNoDataText(getString(R.string.graph_no_data));
        } else {
            updateDateLabel();
            updateGraphData();
        }
    }

    /**
     * showSelectedDateGraph sends its month message to this handler.
     */
    public void setTabHandler(Handler tabHandler) {
        mTabHandler = tabHandler;
    }

    /**
     * X position of the last line entry built by updateGraphData, or 0 when none were built.
     */
    private int mLastIndex = 0;
    /**
     * One-time chart setup: text style, touch and zoom rules, the marker and the listeners. Data
     * and axis ranges are set per year in setGraphData.
     */
    private void setGraphView(View layout) {
        mChart = (CombinedChart) layout.findViewById(R.id.plot_graph);
        Description desc= new Description();
        desc.setText("");
        mChart.setDescription(desc);

        // The info paint draws the no-data text; larger text is used when the smallest screen
        // width is at least 600dp.
        Paint p = mChart.getPaint(Chart.PAINT_INFO);
        p.setColor(Color.BLACK);

        if( Utils.getSmallestScreenWidthDP(getActivity()) >= 600 )
            p.setTextSize(Utils.dpToPx(getActivity(), 36));
        else
            p.setTextSize(Utils.dpToPx(getActivity(), 24));

        mChart.setNoDataText("");
        mChart.setTouchEnabled(true);
        mChart.setDragEnabled(true);
        mChart.setScaleXEnabled(true);
        // Only horizontal zoom is allowed, so the left and right axis scales set in setGraphData
        // stay fixed.
        mChart.setScaleYEnabled(false);
        mChart.setPinchZoom(false);
        mChart.setDoubleTapToZoomEnabled(true);
        mChart.setAutoScaleMinMaxEnabled(true);

        Legend legend = mChart.getLegend();
        legend.setEnabled(false);

        mCustomMarkerView = new CustomMarkerView(getActivity(), R.layout.custom_marker_view);

        // Lets the marker be pressed without the chart panning: a single-finger move that lands
        // inside the marker's rectangle turns drag off, and lifting the finger turns it back on.
        // Returning false leaves the event to the chart's own handling.
        mChart.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {
                    case MotionEvent.ACTION_MOVE:
                        boolean markerTouched = false;
                        // Multi-touch is left alone so pinch and scale gestures are not affected.
                        if( event.getPointerCount() > 1 )
                            return false;

                        RectF position = mCustomMarkerView.getPosition();

                        markerTouched = position.contains(event.getX(), event.getY());
                        if( markerTouched ) {
                            if (mChart.isDragEnabled())
                                mChart.setDragEnabled(false);
                        }

                        break;

                    case MotionEvent.ACTION_UP:
                        mChart.setDragEnabled(true);
                        break;
                }
                return false;
            }
        });

        mChart.setOnChartGestureListener(new OnChartGestureListener(){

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
                // Records, for the tap that follows, whether it hit the drawn marker; the
                // value-selected callbacks read this flag.
                RectF position = mCustomMarkerView.getPosition();

                mCurrentMarkerClicked = position.contains(me.getX(), me.getY());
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

        // A first tap only stores its highlight. Once a highlight exists, a tap that hit the
        // marker opens the selected month; a tap on the marker that finds no value re-highlights
        // the stored point and then opens it as well.
        mChart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
            @Override
            public void onValueSelected(Entry e, Highlight h) {
                if( mLastSelectedHighlight != null && mCurrentMarkerClicked ) {
                    showSelectedDateGraph();
                } else {
                    mLastSelectedHighlight = h;
                }
            }

            @Override
            public void onNothingSelected() {
                if( mLastSelectedHighlight != null ) {
                    // Keeps the last point highlighted so its marker stays on screen instead of
                    // being cleared.
                    mChart.highlightValue(mLastSelectedHighlight);
                    if( mCurrentMarkerClicked ) {
                        showSelectedDateGraph();
                    }
                }
            }
        });

    }

    /**
     * Takes the record behind the marker's current point: placeholder months, or no record at all,
     * show an error dialog; a real month is posted as what 1 with a CustomDate of mSelectedYear
     * and that month, its other fields passed as -1.
     */
    private void showSelectedDateGraph() {
        if( mCustomMarkerView != null ) {
            PowerUsageHistoryData phd = mCustomMarkerView.getSelectedPowerUsageHistoryData();
            if( phd != null ) {
                // label types 4 and 5 mark months without data
                if ((phd.getLabelType() == PowerUsageHistoryData.LABEL_TYPE_NO_POWER_DATA ) || (phd.getLabelType() == PowerUsageHistoryData.LBAEL_TYPE_NO_PEAK_CURRENT_DATA)) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showErrorDialog(getString(R.string.error), getString(R.string.error_no_graph_data_available_selected_month));
                        }
                    });
                } else {
                    CustomDate date = new CustomDate(mSelectedYear, phd.getMonth(), -1, -1, -1, -1);
                    mTabHandler.obtainMessage(1, date).sendToTarget();
                }
            } else {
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
     * Scales both axes from the maxima, picks Wh or kWh and mA or A labels, and installs the line
     * and bar data. Example: maxAverage 850 gives an axis top of 1020, which is over 1000, so the
     * left axis is labelled in kWh and 1020 is shown as 1.02; maxPeakCurrent 500 gives 800, which
     * stays in mA.
     */
    private void setGraphData(ArrayList<String> week, ArrayList<Entry> average_values, ArrayList<BarEntry> peakCurrent_values, float maxAverage, float maxPeakCurrent) {

        // Headroom above the largest value: 20% for power and 60% for peak current.
        float max_power_value = maxAverage + (maxAverage * 0.20f);
        float max_peak_current_value = maxPeakCurrent + (maxPeakCurrent * 0.60f);

        // A zero maximum would collapse the axis, so small fixed tops are used instead; for the
        // right axis the test on maxPeakCurrent is the same as testing the derived value, because
        // 0 times 1.6 is 0.
        if(max_power_value == 0)
            max_power_value = 0.2f;

        if( maxPeakCurrent == 0 )
            max_peak_current_value = 0.1f;

        // Unit choice uses the padded axis top, not the raw maximum; the formatters below capture
        // these flags.
        final boolean isMaxPowerOver1000 = (max_power_value/1000.0f) > 1.0f;
        final boolean isMaxPeakCurOver1000 = (max_peak_current_value/1000.0f) > 1.0f;

        TextView power_label = (TextView) getView().findViewById(R.id.power_label);
        TextView peak_current_label = (TextView) getView().findViewById(R.id.peak_current_label);


        if( power_label != null ) {
            if( isMaxPowerOver1000 == true ) {
                power_label.setText(getString(R.string.power_kwh));
            } else {
                power_label.setText(getString(R.string.power_wh));
            }
        }

        if( peak_current_label != null ) {
            if( isMaxPeakCurOver1000 == true ) {
                peak_current_label.setText(getString(R.string.peak_current_a));
            } else {
                peak_current_label.setText(getString(R.string.peak_current_ma));
            }
        }

        YAxis y_axis = mChart.getAxisLeft();
        y_axis.removeAllLimitLines();
        y_axis.enableGridDashedLine(10f, 10f, 10f);
        y_axis.setDrawLimitLinesBehindData(true);


        y_axis.setGranularityEnabled(true);
        // A step of one tenth of the axis top allows about ten labelled steps, for example 102 for
        // a top of 1020.
        y_axis.setGranularity(max_power_value/10.0f);
        y_axis.setAxisMinimum(0f);
        y_axis.setAxisMaximum(max_power_value);
        y_axis.setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                // Shows up to four decimals, rounded half up, after dividing by 1000 when the axis
                // is in the larger unit.
                DecimalFormat df = new DecimalFormat("###.####");
                df.setRoundingMode(RoundingMode.HALF_UP);

                if( isMaxPowerOver1000 == true ) {
                    return df.format(value/1000);
                } else {
                    return df.format(value);
                }
            }
        });

        if( Utils.getSmallestScreenWidthDP(getActivity()) >= 600 ) {
            y_axis.setTextSize(16.05f);
            y_axis.setXOffset(10f);
        }

        YAxis y_axis_right = mChart.getAxisRight();
        y_axis_right.removeAllLimitLines();
        y_axis_right.enableGridDashedLine(10f, 10f, 10f);
        y_axis_right.setDrawLimitLinesBehindData(true);


        y_axis_right.setGranularityEnabled(true);
        y_axis_right.setAxisMinimum(0f);
        y_axis_right.setAxisMaximum(max_peak_current_value);
        y_axis_right.setValueFormatter(new IAxisValueFormatter() {

            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                DecimalFormat df = new DecimalFormat("###.####");
                df.setRoundingMode(RoundingMode.HALF_UP);

                if( isMaxPeakCurOver1000 == true ) {
                    return df.format(value/1000);
                } else {
                    return df.format(value);
                }
            }
        });

        if( Utils.getSmallestScreenWidthDP(getActivity()) >= 600 ) {
            y_axis_right.setTextSize(16.05f);
            y_axis_right.setXOffset(10f);
        }

        y_axis_right.setEnabled(true);

        XAxis x_axis = mChart.getXAxis();
        x_axis.setPosition(XAxisPosition.BOTTOM);
        x_axis.setDrawGridLines(true);
        x_axis.setDrawAxisLine(true);
        x_axis.setAvoidFirstLastClipping(false);
        // One label per month from position 0 to 11; index value+1 maps x 0 to January and x 11 to
        // December, and the cast truncates in-between positions to the month on their left.
        x_axis.setGranularity(1);
        x_axis.setAxisMaximum(11);
        x_axis.setAxisMinimum(0f);
        x_axis.setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                return getString(graph_month_str_id[(int)(value+1)]);
            }
        });

        if( Utils.getSmallestScreenWidthDP(getActivity()) >= 600 ) {
            x_axis.setTextSize(16.05f);
            x_axis.setYOffset(10f);
        }

        if( Utils.getSmallestScreenWidthDP(getActivity()) >= 600 ) {
            mChart.setExtraOffsets(0, 0, 0, 10);
        }

        LineDataSet mLineDataSet = new LineDataSet(average_values, "Dataset 1");
        mLineDataSet.setColor(Color.parseColor("#ff6dc5e2"));
        mLineDataSet.setCircleColor(Color.parseColor("#ff6dc5e2"));
        mLineDataSet.setCircleColorHole(Color.WHITE);

        if( Utils.getSmallestScreenWidthDP(getActivity()) >= 600 ) {
            mLineDataSet.setLineWidth(1.95f);
            mLineDataSet.setCircleRadius(7.5f);
            mLineDataSet.setCircleHoleRadius(3.75f);
            mLineDataSet.setValueTextSize(18.0f);
        } else {
            mLineDataSet.setLineWidth(1.3f);
            mLineDataSet.setCircleRadius(5.0f);
            mLineDataSet.setCircleHoleRadius(2.5f);
            mLineDataSet.setValueTextSize(12.0f);
        }
        mLineDataSet.setDrawCircleHole(true);
        mLineDataSet.setValueTextColor(Color.parseColor("#ff1c35ef"));
        mLineDataSet.setHighlightEnabled(true);
        mLineDataSet.setHighLightColor(Color.parseColor("#ff6dc5e2"));
        mLineDataSet.setHighlightLineWidth(1.0f);
        mLineDataSet.setDrawValues(false);
        // The line follows the left power axis and the bars follow the right peak-current axis,
        // whose ranges were set above.
        mLineDataSet.setAxisDependency(AxisDependency.LEFT);

        BarDataSet mBarDataSet = new BarDataSet(peakCurrent_values, "Dataset 1");
        mBarDataSet.setColor(Color.parseColor("#55E89612"));
        mBarDataSet.setHighLightColor(Color.parseColor("#CCE89612"));

        if( Utils.getSmallestScreenWidthDP(getActivity()) >= 600 )
            mBarDataSet.setValueTextSize(16.05f);
        else
            mBarDataSet.setValueTextSize(10.7f);

        mBarDataSet.setHighlightEnabled(false);
        mBarDataSet.setDrawValues(false);
        mBarDataSet.setAxisDependency(AxisDependency.RIGHT);

        CombinedData combineData = new CombinedData();
        BarData mBarData = new BarData(mBarDataSet);
        // Bars take half of the one-month spacing so the line points sit clearly above them.
        mBarData.setBarWidth(0.5f);
        combineData.setData(mBarData);
        combineData.setData(new LineData(mLineDataSet));

        mChart.setData(combineData);
        mChart.getData().setHighlightEnabled(true);
        // Zooming can never show fewer than five months at once.
        mChart.setVisibleXRangeMinimum(5);
        mChart.animateY(500, Easing.EasingOption.EaseInOutQuart);

        // The marker is installed after the data; its position is what the touch listeners test.
        mChart.setMarker(mCustomMarkerView);
        mChart.setHighlightPerDragEnabled(true);
        mChart.setHighlightPerTapEnabled(true);
        mChart.invalidate();
        // Resets any zoom or pan left from the year shown before.
        mChart.fitScreen();

        mDataSet = mLineDataSet;

    }

    /**
     * Picks the latest year in mDateList that is not after mSelectedYear by scanning from the end,
     * then shows it and sets the arrows. Example with three years and a selected year later than
     * all of them: index 2 is chosen and next is hidden.
     */
    private void updateDateLabel() {

        CustomDate date = null;
        for( int i =( mDateList.size()-1 ); i >= 0; i-- ) {
            date = mDateList.get(i);

            if( date.getYear() <= mSelectedYear ) {
                mDateListSelectedIndex = i;
                break;
            }
        }

        String str = String.format("%d", date.getYear());
        mDateTextView.setText(str);
        // mSelectedYear is replaced by the year actually found, so a current year without data
        // becomes the latest year that has data.
        mSelectedYear = date.getYear();

        if( (mDateListSelectedIndex == (mDateList.size()-1)) && (mDateList.size() > 0) ) {
            mNextBtn.setVisibility(View.INVISIBLE);
        } else {
            mNextBtn.setVisibility(View.VISIBLE);
        }

        if( (mDateListSelectedIndex == 0) && (mDateList.size() > 0) ) {
            mPrevBtn.setVisibility(View.INVISIBLE);
        } else {
            mPrevBtn.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds twelve-month series for mSelectedYear. Real records and zero placeholders are
     * appended in month order, so the gap filling expects phdList sorted by ascending month; x is
     * month minus one. Every placeholder gets the no-power label type on the line entry and a copy
     * with the no-peak-current label type on the bar entry.
     */
    private void updateGraphData() {

        if( mDbMgr == null )
            mDbMgr = DbMgr.getInstance(getActivity());

        ArrayList<PowerUsageHistoryData> phdList = mDbMgr.getPowerUsageHistoryDataListYear(mCurrentUserId, mDeviceId, mSelectedYear);

        // Only the no-data text is set; no chart data is built for a year without records.
        if( phdList.isEmpty() ) {
            mChart.setNoDataText(getString(R.string.graph_no_data));
            return;
        }

        ArrayList<Entry> average_power_values = new ArrayList<>();
        ArrayList<String> year = new ArrayList<>();
        ArrayList<BarEntry> peak_current_values = new ArrayList<>();

        // Labels for January to December from indices 1 to 12.
        for(int i = 1 ; i <= 12; i++)
            year.add(getString(graph_month_str_id[i]));

        PowerUsageHistoryData phd = null;
        //Fill empty data if no data from first month
        if( ! phdList.isEmpty() ) {
            phd = phdList.get(0);

            // Pads months before the first record. Example: the first record is month 4, so
            // placeholders go at x 0 to 2 for months 1 to 3.
            if( (phd.getMonth()-1) > 0 ) {
                for (int i = 0; i < (phd.getMonth()-1); i++) {
                    Entry e = new Entry(i, 0);
                    BarEntry be = new BarEntry(i,0);

                    PowerUsageHistoryData powerUsageHistoryData = new PowerUsageHistoryData(-1, mDeviceId, -1, -1, (i+1), phd.getYear(), 0.0f, 0.0f, phd.isDST());
                    powerUsageHistoryData.setLabelType(PowerUsageHistoryData.LABEL_TYPE_NO_POWER_DATA);
                    powerUsageHistoryData.setDataType(PowerUsageHistoryData.DATA_TYPE_MONTH);
                    PowerUsageHistoryData powerUsageHistoryData_bar_chart = new PowerUsageHistoryData(powerUsageHistoryData);
                    powerUsageHistoryData_bar_chart.setLabelType(PowerUsageHistoryData.LBAEL_TYPE_NO_PEAK_CURRENT_DATA);
                    powerUsageHistoryData_bar_chart.setDataType(PowerUsageHistoryData.DATA_TYPE_MONTH);
                    e.setData(powerUsageHistoryData);
                    be.setData(powerUsageHistoryData_bar_chart);

                    average_power_values.add(e);
                    peak_current_values.add(be);
                }
            }
        }

        PowerUsageHistoryData lastPeh = null;
        for( int i = 0; i < phdList.size(); i++ ) {
            phd = phdList.get(i);

            //Fill empty data if no data between months
            if( lastPeh != null ) {
                // Pads gaps between records. Example: last month 2 and current month 5 give two
                // placeholders at x 2 and 3 for months 3 and 4.
                if( (phd.getMonth() - lastPeh.getMonth()) > 1 ) {
                    for( int j = 0; j < (phd.getMonth() - lastPeh.getMonth() - 1); j++ ) {
                        Entry e = new Entry((lastPeh.getMonth() + j), 0);
                        BarEntry be = new BarEntry((lastPeh.getMonth() + j), 0);

                        PowerUsageHistoryData powerUsageHistoryData = new PowerUsageHistoryData(-1, mDeviceId, -1, -1, (lastPeh.getMonth() + j + 1), lastPeh.getYear(), 0.0f, 0.0f, lastPeh.isDST());
                        powerUsageHistoryData.setLabelType(PowerUsageHistoryData.LABEL_TYPE_NO_POWER_DATA);
                        powerUsageHistoryData.setDataType(PowerUsageHistoryData.DATA_TYPE_MONTH);
                        PowerUsageHistoryData powerUsageHistoryData_bar_chart = new PowerUsageHistoryData(powerUsageHistoryData);
                        powerUsageHistoryData_bar_chart.setLabelType(PowerUsageHistoryData.LBAEL_TYPE_NO_PEAK_CURRENT_DATA);
                        powerUsageHistoryData_bar_chart.setDataType(PowerUsageHistoryData.DATA_TYPE_MONTH);
                        e.setData(powerUsageHistoryData);
                        be.setData(powerUsageHistoryData_bar_chart);

                        average_power_values.add(e);
                        peak_current_values.add(be);
                    }
                }
            }

            phd.setDataType(PowerUsageHistoryData.DATA_TYPE_MONTH);
            Entry e = new Entry((phd.getMonth() - 1), phd.getAverage());
            BarEntry be = new BarEntry((phd.getMonth() - 1), phd.getPeakCurrent());

            // The line entry carries the stored record itself, while the bar entry gets a copy
            // marked as a peak-current value, so the label type can differ between the two.
            PowerUsageHistoryData powerUsageHistoryData = new PowerUsageHistoryData(phd);
            powerUsageHistoryData.setLabelType(PowerUsageHistoryData.LABEL_TYPE_PEAK_CURRENT_VALUE);
            powerUsageHistoryData.setDataType(PowerUsageHistoryData.DATA_TYPE_MONTH);
            e.setData(phd);
            be.setData(powerUsageHistoryData);

            average_power_values.add(e);
            peak_current_values.add(be);

            lastPeh = phd;
        }

        //Fill empty data if no data to the end month
        if( (mCurrentYear != mSelectedYear) && (!phdList.isEmpty()) ) {
            phd = phdList.get(phdList.size()-1);

            for( int i = phd.getMonth(); i < 12; i++ ) {
                Entry e = new Entry(i, 0);

                BarEntry be = new BarEntry(i,0);

                PowerUsageHistoryData powerUsageHistoryData = new PowerUsageHistoryData(-1, mDeviceId, -1, -1, (i+1), phd.getYear(), 0.0f, 0.0f, phd.isDST());
                powerUsageHistoryData.setLabelType(PowerUsageHistoryData.LABEL_TYPE_NO_POWER_DATA);
                powerUsageHistoryData.setDataType(PowerUsageHistoryData.DATA_TYPE_MONTH);
                PowerUsageHistoryData powerUsageHistoryData_bar_chart = new PowerUsageHistoryData(powerUsageHistoryData);
                powerUsageHistoryData_bar_chart.setLabelType(PowerUsageHistoryData.LBAEL_TYPE_NO_PEAK_CURRENT_DATA);
                powerUsageHistoryData_bar_chart.setDataType(PowerUsageHistoryData.DATA_TYPE_MONTH);
                e.setData(powerUsageHistoryData);
                be.setData(powerUsageHistoryData_bar_chart);

                average_power_values.add(e);
                peak_current_values.add(be);
            }
        }

        if( ! average_power_values.isEmpty() )
            mLastIndex = (int)average_power_values.get(average_power_values.size() - 1).getX();
        else
            mLastIndex = 0;


        // The maxima come only from real records, because placeholders are always zero;
        // setGraphData turns zero maxima into small fixed axis tops.
        float maxAverage = 0.0f;
        float maxPeakCurrent = 0.0f;
        for( int i = 0; i < phdList.size(); i++ ) {
            phd = phdList.get(i);

            if( maxAverage < phd.getAverage() ) {
                maxAverage = phd.getAverage();
            }

            if( maxPeakCurrent < phd.getPeakCurrent() ) {
                maxPeakCurrent = phd.getPeakCurrent();
            }
        }

        setGraphData(year, average_power_values, peak_current_values, maxAverage, maxPeakCurrent);

    }

    /**
     * Clears the data of the chart if the view has been created; the chart is filled again only by
     * updateGraphData.
     */
    public void clearChart() {
        if( mChart != null ) {
            mChart.clear();
        }
    }

    /**
     * Builds an error dialog with a red title that can be closed only through its single OK
     * button, the first button being hidden. It is shown only if no other error dialog is open and
     * the activity is not finishing, and OK clears the flag again.
     */
    private void showErrorDialog(String title, String msg) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity()).setCancelable(false);
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View dialogView = inflater.inflate(R.layout.error_dialog_layout, null);
        TextView titleTextView = (TextView) dialogView.findViewById(R.id.title);
        TextView msgTextView = (TextView) dialogView.findViewById(R.id.message);
        final Button confirmBtn1 = (Button) dialogView.findViewById(R.id.btn1);
        final Button confirmBtn2 = (Button) dialogView.findViewById(R.id.btn2);

        titleTextView.setText(title);
        msgTextView.setText(msg);
        titleTextView.setBackgroundColor(Color.parseColor("#db0000"));
        confirmBtn1.setBackgroundResource(R.drawable.round_side_red_button);
        confirmBtn2.setBackgroundResource(R.drawable.round_side_red_button);
        alertDialogBuilder.setView(dialogView);

        final AlertDialog dialog = alertDialogBuilder.create();
        if( confirmBtn1.getVisibility() == View.VISIBLE )
            confirmBtn1.setVisibility(View.GONE);
        if( confirmBtn2.getVisibility() != View.VISIBLE )
            confirmBtn2.setVisibility(View.VISIBLE);

        confirmBtn2.setText(getString(R.string.ok));
        confirmBtn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mErrorDialogVisible = false;
                dialog.dismiss();
            }
        });

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if( !getActivity().isFinishing() ) {
                    if( mErrorDialogVisible == false ) {
                        dialog.show();
                        mErrorDialogVisible = true;
                    }
                }
            }
        });
    }

}
