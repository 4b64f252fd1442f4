/*
 * Stand-in for MPAndroidChart (com.github.mikephil.charting), which no reachable registry serves.
 * Written from the app's callers (DayGraphFragment, MonthGraphFragment, YearGraphFragment,
 * CustomMarkerView) only: just the members they use.
 */
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.IAxisValueFormatter;

/**
 * Settings shared by the x axis and the y axes: the range (the screens always set both ends), the
 * label formatter and the label size in dp. The stand-in draws an axis as its labels only.
 */
public abstract class AxisBase {

    private IAxisValueFormatter mValueFormatter;
    /**
     * Both ends stay 0 until set here; the library works the range out from the data.
     */
    private float mAxisMinimum;
    private float mAxisMaximum;
    private float mTextSize = 10f;

    public IAxisValueFormatter getValueFormatter() {
        return mValueFormatter;
    }

    public void setValueFormatter(IAxisValueFormatter formatter) {
        mValueFormatter = formatter;
    }

    public float getAxisMinimum() {
        return mAxisMinimum;
    }

    public float getAxisMaximum() {
        return mAxisMaximum;
    }

    public void setAxisMinimum(float min) {
        mAxisMinimum = min;
    }

    public void setAxisMaximum(float max) {
        mAxisMaximum = max;
    }

    public float getTextSize() {
        return mTextSize;
    }

    public void setTextSize(float size) {
        mTextSize = size;
    }

    /** Nothing: the labels keep plain even steps (one per x unit; a fixed number on a y axis). */
    public void setGranularity(float granularity) {
    }
}
