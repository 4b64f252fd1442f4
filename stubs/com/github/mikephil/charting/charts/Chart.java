/*
 * Stand-in for MPAndroidChart (com.github.mikephil.charting), which no reachable registry serves.
 * Written from the app's callers (DayGraphFragment, MonthGraphFragment, YearGraphFragment,
 * CustomMarkerView) only: just the members they use.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.listener.OnChartGestureListener;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

/**
 * Base of the chart views: the settings, parts and listeners that do not depend on the kind of data
 * (no-data text, legend, marker, touch settings, listeners).
 */
public abstract class Chart extends View {

    /** Selects, for getPaint, the paint of the text shown when the chart has no data. */
    public static final int PAINT_INFO = 7;

    protected final Paint mInfoPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected String mNoDataText;
    protected final Legend mLegend = new Legend();
    protected MarkerView mMarker;
    protected OnChartGestureListener mGestureListener;
    protected OnChartValueSelectedListener mSelectionListener;
    protected boolean mTouchEnabled = true;
    protected boolean mHighlightPerTapEnabled = true;
    /** Extra space in dp kept free at the left, top, right and bottom edges. */
    protected float mExtraLeftOffset, mExtraTopOffset, mExtraRightOffset, mExtraBottomOffset;

    /**
     * This stub has only this constructor and sets up only the info paint; MPAndroidChart also
     * offers Chart(Context) and a three-argument constructor.
     */
    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
        mInfoPaint.setTextAlign(Paint.Align.CENTER);
    }

    /** The paint selected by which (PAINT_INFO), or null for an unknown one. */
    public Paint getPaint(int which) {
        // Only the info paint is kept here; MPAndroidChart also returns the description paint for
        // PAINT_DESCRIPTION.
        if (which == PAINT_INFO) {
            return mInfoPaint;
        }
        return null;
    }

    /** The text drawn in the middle of the chart while it has no data. */
    public void setNoDataText(String text) {
        mNoDataText = text;
    }

    /** The stand-in draws no description (the screens set an empty one). */
    public void setDescription(Description description) {
    }

    public Legend getLegend() {
        return mLegend;
    }

    /** The popup drawn at every highlighted entry (none when null). */
    public void setMarker(MarkerView marker) {
        mMarker = marker;
    }

    public void setOnChartGestureListener(OnChartGestureListener listener) {
        mGestureListener = listener;
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
        mSelectionListener = listener;
    }

    /** Whether the chart handles touches at all (taps, their highlights and callbacks). */
    public void setTouchEnabled(boolean enabled) {
        mTouchEnabled = enabled;
    }

    /** Whether a tap highlights the entry under it. */
    public void setHighlightPerTapEnabled(boolean enabled) {
        mHighlightPerTapEnabled = enabled;
    }

    /** Nothing: the stand-in highlights on taps only. */
    public void setHighlightPerDragEnabled(boolean enabled) {
    }

    /** Nothing: the stand-in does not scroll. */
    public void setDragDecelerationFrictionCoef(float coef) {
    }

    /** Keeps extra free space, in dp, at the chart's edges. */
    public void setExtraOffsets(float left, float top, float right, float bottom) {
        mExtraLeftOffset = left;
        mExtraTopOffset = top;
        mExtraRightOffset = right;
        mExtraBottomOffset = bottom;
        invalidate();
    }

    /**
     * Animates the y values in over durationMillis. The stand-in does not animate: the chart is
     * simply redrawn in its final state.
     */
    public void animateY(int durationMillis, Easing.EasingOption easing) {
        invalidate();
    }

    protected float dpToPx(float dp) {
        return dp * getResources().getDisplayMetrics().density;
    }
}
