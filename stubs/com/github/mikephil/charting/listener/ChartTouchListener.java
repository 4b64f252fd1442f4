/*
 * Stand-in for MPAndroidChart (com.github.mikephil.charting), which no reachable registry serves.
 * Written from the app's callers (DayGraphFragment, MonthGraphFragment, YearGraphFragment,
 * CustomMarkerView) only: just the members they use.
 */
package com.github.mikephil.charting.listener;

/** Holds the type of gesture named in OnChartGestureListener's signatures. */
public final class ChartTouchListener {

    private ChartTouchListener() {
    }

    /** What a touch turned out to be. The stand-in reports no gestures besides taps, so it names none. */
    public enum ChartGesture {
    }
}
