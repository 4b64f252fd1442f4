/*
 * Stand-in for MPAndroidChart (com.github.mikephil.charting), which no reachable registry serves.
 * Written from the app's callers (DayGraphFragment, MonthGraphFragment, YearGraphFragment,
 * CustomMarkerView) only: just the members they use.
 */
package com.github.mikephil.charting.components;

/** A vertical axis, the left one or the right one: labels just inside that edge of the plot. */
public class YAxis extends AxisBase {

    /** The axis a data set is scaled by. */
    public enum AxisDependency {
        LEFT, RIGHT
    }

    private final AxisDependency mDependency;
    private float mXOffset;

    /**
     * Labels always sit inside the plot here; the library's default puts them outside.
     */
    public YAxis(AxisDependency dependency) {
        mDependency = dependency;
    }

    public AxisDependency getAxisDependency() {
        return mDependency;
    }

    public float getXOffset() {
        return mXOffset;
    }

    /** Gap in dp between the plot's edge and the labels. */
    public void setXOffset(float offset) {
        mXOffset = offset;
    }

    /** Nothing: the stand-in draws both y axes (the screens only ever switch the right one on). */
    public void setEnabled(boolean enabled) {
    }

    /** Nothing: the app adds no limit lines, so there is never one to remove. */
    public void removeAllLimitLines() {
    }

    /** Nothing: the stand-in draws no limit lines. */
    public void setDrawLimitLinesBehindData(boolean enabled) {
    }

    /** Nothing: the stand-in draws no grid lines. */
    public void enableGridDashedLine(float lineLength, float spaceLength, float phase) {
    }

    /** Nothing: the labels keep plain even steps. */
    public void setGranularityEnabled(boolean enabled) {
    }
}
