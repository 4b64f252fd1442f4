/*
 * Stand-in for MPAndroidChart (com.github.mikephil.charting), which no reachable registry serves.
 * Written from the app's callers (DayGraphFragment, MonthGraphFragment, YearGraphFragment,
 * CustomMarkerView) only: just the members they use.
 */
package com.github.mikephil.charting.components;

/** A chart's description text. The stand-in draws none (the screens set it empty): it keeps nothing. */
public class Description {

    /**
     * The library draws this text in a chart corner.
     */
    public void setText(String text) {
    }
}
