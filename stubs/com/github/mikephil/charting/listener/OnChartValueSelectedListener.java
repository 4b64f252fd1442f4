/*
 * Stand-in for MPAndroidChart (com.github.mikephil.charting), which no reachable registry serves.
 * Written from the app's callers (DayGraphFragment, MonthGraphFragment, YearGraphFragment,
 * CustomMarkerView) only: just the members they use.
 */
package com.github.mikephil.charting.listener;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;

/** Told when a tap highlights an entry, or clears the highlight. */
public interface OnChartValueSelectedListener {

    /** A tap highlighted entry e; h describes the highlight. */
    void onValueSelected(Entry e, Highlight h);

    /** A tap found no entry, or hit the entry that was already highlighted: nothing is highlighted now. */
    void onNothingSelected();
}
