/*
 * Stand-in for MPAndroidChart (com.github.mikephil.charting), which no reachable registry serves.
 * Written from the app's callers (DayGraphFragment, MonthGraphFragment, YearGraphFragment,
 * CustomMarkerView) only: just the members they use.
 */
package com.github.mikephil.charting.data;

import java.util.List;

/** A set of points joined by a plain line of the set's colour and width (in dp). */
public class LineDataSet extends DataSet<Entry> {

    private float mLineWidth;

    public LineDataSet(List<Entry> entries, String label) {
        super(entries, label);
    }

    public float getLineWidth() {
        return mLineWidth;
    }

    public void setLineWidth(float width) {
        // Kept as given, unlike MPAndroidChart, which caps the width at 10 dp and stores it in
        // pixels.
        mLineWidth = width;
    }

    // Looks the stand-in does not draw (circles at the points, highlight lines): these keep nothing.

    public void setCircleColor(int color) {
    }

    public void setCircleColorHole(int color) {
    }

    public void setCircleRadius(float radius) {
    }

    public void setCircleHoleRadius(float radius) {
    }

    public void setDrawCircleHole(boolean enabled) {
    }

    public void setHighlightLineWidth(float width) {
    }
}
