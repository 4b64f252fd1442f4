/*
 * Stand-in for MPAndroidChart (com.github.mikephil.charting), which no reachable registry serves.
 * Written from the app's callers (DayGraphFragment, MonthGraphFragment, YearGraphFragment,
 * CustomMarkerView) only: just the members they use.
 */
package com.github.mikephil.charting.highlight;

/**
 * Names one highlighted entry of a CombinedData: the entry's x, which part of the combined data it is
 * in (CombinedData.getDataByIndex) and which data set of that part.
 */
public class Highlight {

    private final float mX;
    private final int mDataIndex;
    private final int mDataSetIndex;

    /**
     * Takes the data index second, unlike MPAndroidChart, whose three-argument constructor (x,
     * dataSetIndex, stackIndex) leaves the data index to setDataIndex.
     */
    public Highlight(float x, int dataIndex, int dataSetIndex) {
        mX = x;
        mDataIndex = dataIndex;
        mDataSetIndex = dataSetIndex;
    }

    public float getX() {
        return mX;
    }

    public int getDataIndex() {
        return mDataIndex;
    }

    public int getDataSetIndex() {
        return mDataSetIndex;
    }

    /** True when h names the same entry: same x, same part and same data set. */
    public boolean equalTo(Highlight h) {
        return h != null && h.mX == mX && h.mDataIndex == mDataIndex && h.mDataSetIndex == mDataSetIndex;
    }
}
