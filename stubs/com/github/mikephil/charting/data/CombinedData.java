/*
 * Stand-in for MPAndroidChart (com.github.mikephil.charting), which no reachable registry serves.
 * Written from the app's callers (DayGraphFragment, MonthGraphFragment, YearGraphFragment,
 * CustomMarkerView) only: just the members they use.
 */
package com.github.mikephil.charting.data;

/** The bars and lines one CombinedChart shows together. */
public class CombinedData {

    /** Index of the bar data and of the line data, as Highlight.getDataIndex names them. */
    private static final int BAR_INDEX = 0;
    private static final int LINE_INDEX = 1;

    private BarData mBarData;
    private LineData mLineData;

    public void setData(BarData data) {
        mBarData = data;
    }

    public void setData(LineData data) {
        mLineData = data;
    }

    public BarData getBarData() {
        return mBarData;
    }

    public LineData getLineData() {
        return mLineData;
    }

    /** Number of parts getDataByIndex knows (bars and lines), whether set or not. */
    public int getDataCount() {
        return 2;
    }

    /** The bars (0) or the lines (1); null when that part is not set. */
    public ChartData<?> getDataByIndex(int index) {
        if (index == BAR_INDEX) {
            return mBarData;
        } else if (index == LINE_INDEX) {
            return mLineData;
        }
        return null;
    }

    /** Turns tap highlighting on or off for every data set of the bars and the lines. */
    public void setHighlightEnabled(boolean enabled) {
        if (mBarData != null) {
            mBarData.setHighlightEnabled(enabled);
        }
        if (mLineData != null) {
            mLineData.setHighlightEnabled(enabled);
        }
    }
}
