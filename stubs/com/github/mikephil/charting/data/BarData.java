/*
 * Stand-in for MPAndroidChart (com.github.mikephil.charting), which no reachable registry serves.
 * Written from the app's callers (DayGraphFragment, MonthGraphFragment, YearGraphFragment,
 * CustomMarkerView) only: just the members they use.
 */
package com.github.mikephil.charting.data;

import java.util.Arrays;

/** The bar sets of a chart, with the width of a bar in x units. */
public class BarData extends ChartData<BarDataSet> {

    /**
     * This is 0 until set, so bars are invisible; the library starts at 0.85.
     */
    private float mBarWidth;

    public BarData(BarDataSet... dataSets) {
        super(Arrays.asList(dataSets));
    }

    public float getBarWidth() {
        return mBarWidth;
    }

    /** Width of each bar in x units: 0.5 fills half the distance between neighbouring x values. */
    public void setBarWidth(float width) {
        mBarWidth = width;
    }
}
