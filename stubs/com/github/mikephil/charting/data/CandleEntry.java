/*
 * Stand-in for MPAndroidChart (com.github.mikephil.charting), which no reachable registry serves.
 * Written from the app's callers (DayGraphFragment, MonthGraphFragment, YearGraphFragment,
 * CustomMarkerView) only: just the members they use.
 */
package com.github.mikephil.charting.data;

/**
 * A candle-stick entry. The app only tests entries with instanceof CandleEntry and never builds one,
 * so this carries nothing beyond Entry.
 */
public class CandleEntry extends Entry {

    /**
     * The library's candles take high, low, open and close.
     */
    public CandleEntry(float x, float y) {
        super(x, y);
    }
}
