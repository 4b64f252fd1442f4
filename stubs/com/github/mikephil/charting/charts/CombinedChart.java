/*
 * Stand-in for MPAndroidChart (com.github.mikephil.charting), which no reachable registry serves.
 * Written from the app's callers (DayGraphFragment, MonthGraphFragment, YearGraphFragment,
 * CustomMarkerView) only: just the members they use.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.CombinedData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;

/**
 * A chart that draws the bars and then the lines of a CombinedData over one x axis, each data set
 * scaled by the left or the right y axis, plainly: filled bars rising from the axis minimum, lines
 * between the points, labels, and the marker at the highlighted entry.
 *
 * Layout: the plot spans the whole view width (less the extra offsets) and is cut into equal slots,
 * one per x unit from the x axis minimum to its maximum; an entry with value x is drawn at the centre
 * of its slot: pixel x = left + (x - xMin + 0.5) * width / (xMax - xMin + 1). The x labels, one per
 * x unit, are drawn below the plot; each y axis has labels at even steps inside its edge of the plot.
 *
 * Touch: every touch that ends (ACTION_UP) is a tap. It calls onChartSingleTapped, then highlights
 * the entry nearest in x (of the sets that allow highlighting; of entries at that x the one nearest
 * in y) and calls onValueSelected; a tap that finds no entry, or finds the entry already
 * highlighted, clears the highlight and calls onNothingSelected. The chart never zooms or scrolls:
 * it always shows the whole x range.
 */
public class CombinedChart extends Chart {

    /** The order in which the kinds of data are drawn, later ones over earlier ones. */
    public enum DrawOrder {
        BAR, BUBBLE, LINE, CANDLE, SCATTER
    }

    /** Number of even steps between a y axis' labels. */
    private static final int Y_STEPS = 5;

    private CombinedData mData;
    private final XAxis mXAxis = new XAxis();
    private final YAxis mAxisLeft = new YAxis(YAxis.AxisDependency.LEFT);
    private final YAxis mAxisRight = new YAxis(YAxis.AxisDependency.RIGHT);
    private Highlight[] mHighlights;
    private boolean mDragEnabled = true;

    // The plot rectangle, worked out by computeGeometry before drawing and touch handling.
    private final RectF mContent = new RectF();

    private final Paint mLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mDataPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CombinedChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Sets the data to show; highlights of the previous data are dropped. */
    public void setData(CombinedData data) {
        mData = data;
        mHighlights = null;
        invalidate();
    }

    public CombinedData getData() {
        return mData;
    }

    /** Removes the data and the highlights: the chart shows its no-data text. */
    public void clear() {
        mData = null;
        mHighlights = null;
        invalidate();
    }

    /** Nothing: the stand-in draws bars under lines, as the screens' order (and the default) does. */
    public void setDrawOrder(DrawOrder[] order) {
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    /** Kept for isDragEnabled; the stand-in does not scroll. */
    public void setDragEnabled(boolean enabled) {
        mDragEnabled = enabled;
    }

    public boolean isDragEnabled() {
        return mDragEnabled;
    }

    // Zoom settings: the stand-in never zooms, so these keep nothing.

    public void setScaleXEnabled(boolean enabled) {
    }

    public void setScaleYEnabled(boolean enabled) {
    }

    public void setPinchZoom(boolean enabled) {
    }

    public void setDoubleTapToZoomEnabled(boolean enabled) {
    }

    public void setAutoScaleMinMaxEnabled(boolean enabled) {
    }

    public void setVisibleXRangeMinimum(float minXRange) {
    }

    /** Resets zoom and scrolling. The stand-in never zooms or scrolls, so this only redraws. */
    public void fitScreen() {
        invalidate();
    }

    /** Replaces the highlights (null clears them) without calling the selection listener. */
    public void highlightValues(Highlight[] highlights) {
        mHighlights = (highlights == null || highlights.length == 0) ? null : highlights;
        invalidate();
    }

    /** Highlights the entry h names (null clears) without calling the selection listener. */
    public void highlightValue(Highlight highlight) {
        highlightValue(highlight, false);
    }

    /**
     * Highlights the entry h names, or clears the highlight when h is null or names no entry; then,
     * when callListener is set, tells the selection listener.
     */
    private void highlightValue(Highlight h, boolean callListener) {
        Entry e = h == null ? null : getEntryForHighlight(h);
        mHighlights = e == null ? null : new Highlight[]{h};
        if (callListener && mSelectionListener != null) {
            if (e == null) {
                mSelectionListener.onNothingSelected();
            } else {
                mSelectionListener.onValueSelected(e, h);
            }
        }
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mTouchEnabled || mData == null) {
            return super.onTouchEvent(event);
        }
        // Every ACTION_UP counts as a tap here, even one that ends a drag; the library's chart
        // tells taps from drags and flings with a gesture detector.
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            performTap(event);
        }
        return true;
    }

    /** A tap: onChartSingleTapped first, then the highlight and the selection listener. */
    private void performTap(MotionEvent event) {
        if (mGestureListener != null) {
            mGestureListener.onChartSingleTapped(event);
        }
        if (!mHighlightPerTapEnabled) {
            return;
        }
        computeGeometry();
        Highlight h = getHighlightByTouchPoint(event.getX(), event.getY());
        if (h == null || isHighlighted(h)) {
            highlightValue(null, true);
        } else {
            highlightValue(h, true);
        }
    }

    private boolean isHighlighted(Highlight h) {
        if (mHighlights != null) {
            for (Highlight highlighted : mHighlights) {
                if (h.equalTo(highlighted)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The entry nearest to the touch in x (then in y) among the sets that allow highlighting, or null. */
    private Highlight getHighlightByTouchPoint(float x, float y) {
        Highlight best = null;
        float bestDx = Float.MAX_VALUE;
        float bestDy = Float.MAX_VALUE;
        for (int d = 0; d < mData.getDataCount(); d++) {
            ChartData<?> data = mData.getDataByIndex(d);
            if (data == null) {
                continue;
            }
            for (int s = 0; s < data.getDataSets().size(); s++) {
                IDataSet<?> set = data.getDataSets().get(s);
                if (!set.isHighlightEnabled()) {
                    continue;
                }
                for (int i = 0; i < set.getEntryCount(); i++) {
                    Entry e = set.getEntryForIndex(i);
                    float dx = Math.abs(xToPixel(e.getX()) - x);
                    float dy = Math.abs(yToPixel(e.getY(), set.getAxisDependency()) - y);
                    boolean sameColumn = Math.abs(dx - bestDx) <= 0.5f;
                    if ((dx < bestDx && !sameColumn) || (sameColumn && dy < bestDy)) {
                        best = new Highlight(e.getX(), d, s);
                        bestDx = dx;
                        bestDy = dy;
                    }
                }
            }
        }
        return best;
    }

    private IDataSet<?> getDataSet(Highlight h) {
        if (mData == null) {
            return null;
        }
        ChartData<?> data = mData.getDataByIndex(h.getDataIndex());
        if (data == null || h.getDataSetIndex() < 0 || h.getDataSetIndex() >= data.getDataSets().size()) {
            return null;
        }
        return data.getDataSets().get(h.getDataSetIndex());
    }

    /** The entry of the highlight's data set at the highlight's x, or null. */
    private Entry getEntryForHighlight(Highlight h) {
        IDataSet<?> set = getDataSet(h);
        if (set == null) {
            return null;
        }
        for (int i = 0; i < set.getEntryCount(); i++) {
            Entry e = set.getEntryForIndex(i);
            if (e.getX() == h.getX()) {
                return e;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------------------------------------
    // Geometry

    /** Works out the plot rectangle: room above for the top y labels, below for the x labels. */
    private void computeGeometry() {
        float top = dpToPx(mExtraTopOffset) + Math.max(textHeight(mAxisLeft), textHeight(mAxisRight));
        float bottom = getHeight() - dpToPx(mExtraBottomOffset) - textHeight(mXAxis) - dpToPx(mXAxis.getYOffset());
        mContent.set(dpToPx(mExtraLeftOffset), top, getWidth() - dpToPx(mExtraRightOffset), bottom);
    }

    private float textHeight(AxisBase axis) {
        mLabelPaint.setTextSize(dpToPx(axis.getTextSize()));
        Paint.FontMetrics fm = mLabelPaint.getFontMetrics();
        return fm.descent - fm.ascent;
    }

    private float slotWidth() {
        return mContent.width() / (mXAxis.getAxisMaximum() - mXAxis.getAxisMinimum() + 1f);
    }

    private float xToPixel(float x) {
        return mContent.left + (x - mXAxis.getAxisMinimum() + 0.5f) * slotWidth();
    }

    private float yToPixel(float y, YAxis.AxisDependency dependency) {
        YAxis axis = dependency == YAxis.AxisDependency.LEFT ? mAxisLeft : mAxisRight;
        float min = axis.getAxisMinimum();
        return mContent.bottom - (y - min) / (axis.getAxisMaximum() - min) * mContent.height();
    }

    // ---------------------------------------------------------------------------------------------
    // Drawing

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mData == null) {
            if (!TextUtils.isEmpty(mNoDataText)) {
                Paint.FontMetrics fm = mInfoPaint.getFontMetrics();
                canvas.drawText(mNoDataText, getWidth() / 2f, (getHeight() - fm.ascent - fm.descent) / 2f, mInfoPaint);
            }
            return;
        }
        computeGeometry();
        drawBars(canvas, mData.getBarData());
        drawLines(canvas, mData.getLineData());
        drawXLabels(canvas);
        drawYLabels(canvas, mAxisLeft);
        drawYLabels(canvas, mAxisRight);
        drawMarkers(canvas);
    }

    private void drawBars(Canvas canvas, BarData barData) {
        if (barData == null) {
            return;
        }
        float halfWidth = barData.getBarWidth() * slotWidth() / 2f;
        mDataPaint.setStyle(Paint.Style.FILL);
        for (BarDataSet set : barData.getDataSets()) {
            mDataPaint.setColor(set.getColor());
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                float px = xToPixel(e.getX());
                // Each bar runs up from the plot's bottom edge, the axis minimum; the library's
                // bars start at zero.
                canvas.drawRect(px - halfWidth, yToPixel(e.getY(), set.getAxisDependency()), px + halfWidth,
                        mContent.bottom, mDataPaint);
            }
        }
    }

    private void drawLines(Canvas canvas, LineData lineData) {
        if (lineData == null) {
            return;
        }
        mDataPaint.setStyle(Paint.Style.STROKE);
        for (LineDataSet set : lineData.getDataSets()) {
            // Only the line between the points is drawn: no circles at the points, which the
            // library's line sets draw by default.
            Path path = new Path();
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                if (i == 0) {
                    path.moveTo(xToPixel(e.getX()), yToPixel(e.getY(), set.getAxisDependency()));
                } else {
                    path.lineTo(xToPixel(e.getX()), yToPixel(e.getY(), set.getAxisDependency()));
                }
            }
            mDataPaint.setColor(set.getColor());
            mDataPaint.setStrokeWidth(dpToPx(set.getLineWidth()));
            canvas.drawPath(path, mDataPaint);
        }
    }

    /** One label per x unit, centred in its slot below the plot. */
    private void drawXLabels(Canvas canvas) {
        mLabelPaint.setTextSize(dpToPx(mXAxis.getTextSize()));
        mLabelPaint.setTextAlign(Paint.Align.CENTER);
        float baseline = mContent.bottom + dpToPx(mXAxis.getYOffset()) - mLabelPaint.getFontMetrics().ascent;
        // A label is drawn at every x unit however crowded; the library thins its x labels, to
        // about six by default.
        for (float v = mXAxis.getAxisMinimum(); v <= mXAxis.getAxisMaximum(); v++) {
            String text = mXAxis.getValueFormatter().getFormattedValue(v, mXAxis);
            canvas.drawText(text, xToPixel(v), baseline, mLabelPaint);
        }
    }

    /** Labels at Y_STEPS even steps from the axis minimum to its maximum, each just above its value. */
    private void drawYLabels(Canvas canvas, YAxis axis) {
        boolean left = axis.getAxisDependency() == YAxis.AxisDependency.LEFT;
        mLabelPaint.setTextSize(dpToPx(axis.getTextSize()));
        mLabelPaint.setTextAlign(left ? Paint.Align.LEFT : Paint.Align.RIGHT);
        float x = left ? mContent.left + dpToPx(axis.getXOffset()) : mContent.right - dpToPx(axis.getXOffset());
        for (int i = 0; i <= Y_STEPS; i++) {
            // The steps are exact fifths of the range, not the rounded intervals the library
            // picks.
            float v = axis.getAxisMinimum() + i * (axis.getAxisMaximum() - axis.getAxisMinimum()) / Y_STEPS;
            String text = axis.getValueFormatter().getFormattedValue(v, axis);
            canvas.drawText(text, x, yToPixel(v, axis.getAxisDependency()), mLabelPaint);
        }
    }

    /** For each highlight: the marker is filled with the entry, then drawn at the entry's point. */
    private void drawMarkers(Canvas canvas) {
        if (mMarker == null || mHighlights == null) {
            return;
        }
        for (Highlight h : mHighlights) {
            IDataSet<?> set = getDataSet(h);
            Entry e = getEntryForHighlight(h);
            if (e == null) {
                continue;
            }
            float px = xToPixel(e.getX());
            float py = yToPixel(e.getY(), set.getAxisDependency());
            mMarker.refreshContent(e, h);
            mMarker.draw(canvas, px, py);
        }
    }
}
