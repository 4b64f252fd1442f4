/*
 * Stand-in for MPAndroidChart (com.github.mikephil.charting), which no reachable registry serves.
 * Written from the app's callers (DayGraphFragment, MonthGraphFragment, YearGraphFragment,
 * CustomMarkerView) only: just the members they use.
 */
package com.github.mikephil.charting.components;

/** The horizontal axis: a label below the plot at each x unit. */
public class XAxis extends AxisBase {

    /** Where the labels are drawn: the screens put them at the bottom, where the stand-in always does. */
    public enum XAxisPosition {
        /**
         * Only BOTTOM here; the library also has TOP, its default.
         */
        BOTTOM
    }

    private float mYOffset;

    public void setPosition(XAxisPosition position) {
    }

    public float getYOffset() {
        return mYOffset;
    }

    /** Gap in dp between the plot and the labels. */
    public void setYOffset(float offset) {
        mYOffset = offset;
    }

    /** Nothing: the stand-in draws no grid lines. */
    public void setDrawGridLines(boolean enabled) {
    }

    /** Nothing: the stand-in draws no axis line. */
    public void setDrawAxisLine(boolean enabled) {
    }

    /** Nothing: each label is centred in its x slot, inside the plot. */
    public void setAvoidFirstLastClipping(boolean enabled) {
    }
}
