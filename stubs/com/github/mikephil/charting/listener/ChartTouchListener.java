/*
 * Stand-in for MPAndroidChart (com.github.mikephil.charting), which no reachable registry serves.
 * Written from the app's callers (DayGraphFragment, MonthGraphFragment, YearGraphFragment,
 * CustomMarkerView) only: just the members they use.
 */
package com.github.mikephil.charting.listener;

/** Holds the kinds of gesture a chart reports to its OnChartGestureListener. */
public final class ChartTouchListener {

    private ChartTouchListener() {
    }

    /** What a touch turned out to be. */
    public enum ChartGesture {
        NONE, DRAG, SINGLE_TAP
    }
}
