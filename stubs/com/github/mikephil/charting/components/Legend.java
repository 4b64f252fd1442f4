/*
 * Stand-in for MPAndroidChart (com.github.mikephil.charting), which no reachable registry serves.
 * Written from the app's callers (DayGraphFragment, MonthGraphFragment, YearGraphFragment,
 * CustomMarkerView) only: just the members they use.
 */
package com.github.mikephil.charting.components;

/** The chart's legend. The screens switch it off and the stand-in draws none, so it keeps nothing. */
public class Legend {

    /**
     * The library draws a legend unless switched off.
     */
    public void setEnabled(boolean enabled) {
    }
}
