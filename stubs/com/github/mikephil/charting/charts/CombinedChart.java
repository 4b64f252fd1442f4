/*
 * Stand-in for MPAndroidChart (com.github.mikephil.charting), which no reachable registry serves.
 * Written from the app's callers (DayGraphFragment, MonthGraphFragment, YearGraphFragment,
 * CustomMarkerView) only: just the members they use.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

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
import com.github.mikephil.charting.listener.ChartTouchListener;

import java.util.ArrayList;
import java.util.List;

/**
 * A chart that draws the bars and lines of a CombinedData over one x axis, each data set scaled by
 * the left or the right y axis.
 *
 * Layout: the plot spans the whole view width (less the extra offsets) and is cut into equal slots,
 * one per x unit from the x axis minimum to its maximum; an entry with value x is drawn at the centre
 * of its slot: pixel x = left + (x - xMin + 0.5) * width / (xMax - xMin + 1). The y axis labels are
 * drawn inside the plot at its left and right edges, the x labels below it. Axis ends that are not
 * set follow the data.
 *
 * Touch: a touch that ends (ACTION_UP) without moving more than the touch slop is a tap. It calls
 * onChartSingleTapped, then highlights the entry nearest in x (of the sets that allow highlighting;
 * of entries at that x the one nearest in y) and calls onValueSelected; a tap that finds no entry, or
 * finds the entry already highlighted, clears the highlight and calls onNothingSelected. The chart
 * never zooms or scrolls: it always shows the whole x range.
 */
public class CombinedChart extends Chart {

    /** The order in which the kinds of data are drawn, later ones over earlier ones. */
    public enum DrawOrder {
        BAR, BUBBLE, LINE, CANDLE, SCATTER
    }

    /** About this many labels are drawn on a y axis. */
    private static final int Y_LABEL_COUNT = 6;

    private CombinedData mData;
    private DrawOrder[] mDrawOrder = new DrawOrder[]{
            DrawOrder.BAR, DrawOrder.BUBBLE, DrawOrder.LINE, DrawOrder.CANDLE, DrawOrder.SCATTER
    };
    private final XAxis mXAxis = new XAxis();
    private final YAxis mAxisLeft = new YAxis(YAxis.AxisDependency.LEFT);
    private final YAxis mAxisRight = new YAxis(YAxis.AxisDependency.RIGHT);
    private Highlight[] mHighlights;

    private boolean mDragEnabled = true;
    private boolean mScaleXEnabled = true;
    private boolean mScaleYEnabled = true;
    private boolean mPinchZoom;
    private boolean mDoubleTapToZoomEnabled = true;
    private boolean mAutoScaleMinMaxEnabled;
    private float mVisibleXRangeMinimum;

    // Plot rectangle and axis ranges, worked out by computeGeometry before drawing and touch handling.
    private final RectF mContent = new RectF();
    private float mXMin, mXMax, mLeftMin, mLeftMax, mRightMin, mRightMax;

    private final Paint mLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mGridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mDataPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private float mTouchStartX, mTouchStartY;
    private boolean mTouchMoved;
    private ChartTouchListener.ChartGesture mLastGesture = ChartTouchListener.ChartGesture.NONE;

    public CombinedChart(Context context) {
        super(context);
    }

    public CombinedChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CombinedChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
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

    public void setDrawOrder(DrawOrder[] order) {
        mDrawOrder = order;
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

    /** Whether a finger may drag the chart (a touch that moves is then a drag, not a tap). */
    public void setDragEnabled(boolean enabled) {
        mDragEnabled = enabled;
    }

    public boolean isDragEnabled() {
        return mDragEnabled;
    }

    /** Kept; the stand-in never zooms. */
    public void setScaleXEnabled(boolean enabled) {
        mScaleXEnabled = enabled;
    }

    /** Kept; the stand-in never zooms. */
    public void setScaleYEnabled(boolean enabled) {
        mScaleYEnabled = enabled;
    }

    /** Kept; the stand-in never zooms. */
    public void setPinchZoom(boolean enabled) {
        mPinchZoom = enabled;
    }

    /** Kept; the stand-in never zooms (two taps are two single taps). */
    public void setDoubleTapToZoomEnabled(boolean enabled) {
        mDoubleTapToZoomEnabled = enabled;
    }

    /** Kept; the y ranges follow the axis settings or the whole data, which is always all visible. */
    public void setAutoScaleMinMaxEnabled(boolean enabled) {
        mAutoScaleMinMaxEnabled = enabled;
    }

    /** The smallest x range zooming may show (kept; the stand-in always shows the whole range). */
    public void setVisibleXRangeMinimum(float minXRange) {
        mVisibleXRangeMinimum = minXRange;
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
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mTouchStartX = event.getX();
                mTouchStartY = event.getY();
                mTouchMoved = false;
                mLastGesture = ChartTouchListener.ChartGesture.NONE;
                if (mGestureListener != null) {
                    mGestureListener.onChartGestureStart(event, mLastGesture);
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // a second finger makes the touch a gesture, not a tap
                mTouchMoved = true;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mTouchMoved) {
                    float slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                    float dx = event.getX() - mTouchStartX;
                    float dy = event.getY() - mTouchStartY;
                    if (dx * dx + dy * dy > slop * slop) {
                        mTouchMoved = true;
                        if (mDragEnabled) {
                            mLastGesture = ChartTouchListener.ChartGesture.DRAG;
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                if (!mTouchMoved) {
                    mLastGesture = ChartTouchListener.ChartGesture.SINGLE_TAP;
                    performTap(event);
                }
                if (mGestureListener != null) {
                    mGestureListener.onChartGestureEnd(event, mLastGesture);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                if (mGestureListener != null) {
                    mGestureListener.onChartGestureEnd(event, mLastGesture);
                }
                break;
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
                        best = new Highlight(e.getX(), e.getY(), d, s);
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

    private boolean isHighlighted(int dataIndex, int dataSetIndex, Entry e) {
        if (mHighlights != null) {
            for (Highlight h : mHighlights) {
                if (h.getDataIndex() == dataIndex && h.getDataSetIndex() == dataSetIndex && h.getX() == e.getX()) {
                    return true;
                }
            }
        }
        return false;
    }

    private int indexOf(ChartData<?> data) {
        for (int d = 0; d < mData.getDataCount(); d++) {
            if (mData.getDataByIndex(d) == data) {
                return d;
            }
        }
        return -1;
    }

    // ---------------------------------------------------------------------------------------------
    // Geometry

    /** Works out the axis ranges from the axis settings and the data, and the plot rectangle. */
    private void computeGeometry() {
        float xMin = Float.MAX_VALUE, xMax = -Float.MAX_VALUE;
        float leftMin = Float.MAX_VALUE, leftMax = -Float.MAX_VALUE;
        float rightMin = Float.MAX_VALUE, rightMax = -Float.MAX_VALUE;
        for (int d = 0; d < mData.getDataCount(); d++) {
            ChartData<?> data = mData.getDataByIndex(d);
            if (data == null) {
                continue;
            }
            for (IDataSet<?> set : data.getDataSets()) {
                boolean left = set.getAxisDependency() == YAxis.AxisDependency.LEFT;
                for (int i = 0; i < set.getEntryCount(); i++) {
                    Entry e = set.getEntryForIndex(i);
                    xMin = Math.min(xMin, e.getX());
                    xMax = Math.max(xMax, e.getX());
                    if (left) {
                        leftMin = Math.min(leftMin, e.getY());
                        leftMax = Math.max(leftMax, e.getY());
                    } else {
                        rightMin = Math.min(rightMin, e.getY());
                        rightMax = Math.max(rightMax, e.getY());
                    }
                }
            }
        }
        float[] range = axisRange(mXAxis, xMin, xMax);
        mXMin = range[0];
        mXMax = range[1];
        range = axisRange(mAxisLeft, leftMin, leftMax);
        mLeftMin = range[0];
        mLeftMax = range[1];
        range = axisRange(mAxisRight, rightMin, rightMax);
        mRightMin = range[0];
        mRightMax = range[1];

        float top = dpToPx(mExtraTopOffset);
        float bottom = getHeight() - dpToPx(mExtraBottomOffset);
        // room for the top y label, which is drawn above its grid line
        float yLabelHeight = 0f;
        if (mAxisLeft.isEnabled()) {
            yLabelHeight = Math.max(yLabelHeight, textHeight(mAxisLeft));
        }
        if (mAxisRight.isEnabled()) {
            yLabelHeight = Math.max(yLabelHeight, textHeight(mAxisRight));
        }
        top += yLabelHeight + dpToPx(2f);
        if (mXAxis.isEnabled()) {
            float band = textHeight(mXAxis) + dpToPx(mXAxis.getYOffset()) + dpToPx(2f);
            if (mXAxis.getPosition() == XAxis.XAxisPosition.TOP) {
                top += band;
            } else {
                bottom -= band;
            }
        }
        mContent.set(dpToPx(mExtraLeftOffset), top, getWidth() - dpToPx(mExtraRightOffset), bottom);
    }

    /** The axis' set ends, or the data's; an empty or flat range is widened by one unit. */
    private static float[] axisRange(AxisBase axis, float dataMin, float dataMax) {
        if (dataMin > dataMax) {
            dataMin = 0f;
            dataMax = 1f;
        }
        float min = axis.isAxisMinCustom() ? axis.getAxisMinimum() : dataMin;
        float max = axis.isAxisMaxCustom() ? axis.getAxisMaximum() : dataMax;
        if (!(max > min)) {
            max = min + 1f;
        }
        return new float[]{min, max};
    }

    private float textHeight(AxisBase axis) {
        mLabelPaint.setTextSize(dpToPx(axis.getTextSize()));
        Paint.FontMetrics fm = mLabelPaint.getFontMetrics();
        return fm.descent - fm.ascent;
    }

    private float slotWidth() {
        return mContent.width() / (mXMax - mXMin + 1f);
    }

    private float xToPixel(float x) {
        return mContent.left + (x - mXMin + 0.5f) * slotWidth();
    }

    private float yToPixel(float y, YAxis.AxisDependency dependency) {
        float min = dependency == YAxis.AxisDependency.LEFT ? mLeftMin : mRightMin;
        float max = dependency == YAxis.AxisDependency.LEFT ? mLeftMax : mRightMax;
        return mContent.bottom - (y - min) / (max - min) * mContent.height();
    }

    /** x label values: each granularity step from min to max, thinned out so the labels do not overlap. */
    private List<Float> xLabelValues() {
        float step = mXAxis.isGranularityEnabled() && mXAxis.getGranularity() > 0f ? mXAxis.getGranularity() : 1f;
        mLabelPaint.setTextSize(dpToPx(mXAxis.getTextSize()));
        float widest = 0f;
        double first = Math.ceil(mXMin / step) * step;
        for (double v = first; v <= mXMax + step * 1e-3; v += step) {
            widest = Math.max(widest, mLabelPaint.measureText(mXAxis.getValueFormatter().getFormattedValue((float) v, mXAxis)));
        }
        float pxPerStep = step * slotWidth();
        int every = 1;
        while (every * pxPerStep < widest + dpToPx(4f) && every * step < mXMax - mXMin) {
            every++;
        }
        List<Float> values = new ArrayList<>();
        for (double v = first; v <= mXMax + step * 1e-3; v += step * every) {
            values.add((float) v);
        }
        return values;
    }

    /** y label values: multiples of a round step (1, 2 or 5 times a power of ten, at least the granularity). */
    private static List<Float> yLabelValues(AxisBase axis, float min, float max) {
        double raw = (max - min) / (Y_LABEL_COUNT - 1);
        double magnitude = Math.pow(10, Math.floor(Math.log10(raw)));
        double norm = raw / magnitude;
        double step = (norm < 1.5 ? 1 : norm < 3 ? 2 : norm < 7 ? 5 : 10) * magnitude;
        if (axis.isGranularityEnabled() && step < axis.getGranularity()) {
            step = axis.getGranularity();
        }
        List<Float> values = new ArrayList<>();
        double first = Math.ceil(min / step) * step;
        for (int i = 0; first + i * step <= max + step * 1e-3; i++) {
            values.add((float) (first + i * step));
        }
        return values;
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
        List<Float> xLabels = mXAxis.isEnabled() ? xLabelValues() : new ArrayList<Float>();
        List<Float> leftLabels = mAxisLeft.isEnabled() ? yLabelValues(mAxisLeft, mLeftMin, mLeftMax) : new ArrayList<Float>();
        List<Float> rightLabels = mAxisRight.isEnabled() ? yLabelValues(mAxisRight, mRightMin, mRightMax) : new ArrayList<Float>();

        drawGrid(canvas, xLabels, leftLabels, rightLabels);

        int saveId = canvas.save();
        canvas.clipRect(mContent);
        for (DrawOrder order : mDrawOrder) {
            if (order == DrawOrder.BAR) {
                drawBars(canvas, mData.getBarData());
            } else if (order == DrawOrder.LINE) {
                drawLines(canvas, mData.getLineData());
            }
            // the app builds no bubble, candle or scatter data
        }
        canvas.restoreToCount(saveId);

        drawAxes(canvas, xLabels, leftLabels, rightLabels);
        drawDescription(canvas);
        drawMarkers(canvas);
    }

    private void drawGrid(Canvas canvas, List<Float> xLabels, List<Float> leftLabels, List<Float> rightLabels) {
        if (mXAxis.isEnabled() && mXAxis.isDrawGridLinesEnabled()) {
            setGridPaint(mXAxis);
            for (float v : xLabels) {
                float px = xToPixel(v);
                canvas.drawLine(px, mContent.top, px, mContent.bottom, mGridPaint);
            }
        }
        drawYGrid(canvas, mAxisLeft, leftLabels);
        drawYGrid(canvas, mAxisRight, rightLabels);
    }

    private void drawYGrid(Canvas canvas, YAxis axis, List<Float> labels) {
        if (!axis.isEnabled() || !axis.isDrawGridLinesEnabled()) {
            return;
        }
        setGridPaint(axis);
        for (float v : labels) {
            float py = yToPixel(v, axis.getAxisDependency());
            canvas.drawLine(mContent.left, py, mContent.right, py, mGridPaint);
        }
    }

    private void setGridPaint(AxisBase axis) {
        mGridPaint.setStyle(Paint.Style.STROKE);
        mGridPaint.setColor(Color.LTGRAY);
        mGridPaint.setStrokeWidth(dpToPx(0.75f));
        float[] dash = axis.getGridDash();
        if (dash == null) {
            mGridPaint.setPathEffect(null);
        } else {
            mGridPaint.setPathEffect(new DashPathEffect(
                    new float[]{dpToPx(dash[0]), dpToPx(dash[1])}, dpToPx(axis.getGridDashPhase())));
        }
    }

    private void drawBars(Canvas canvas, BarData barData) {
        if (barData == null) {
            return;
        }
        int dataIndex = indexOf(barData);
        float halfWidth = barData.getBarWidth() * slotWidth() / 2f;
        mDataPaint.setStyle(Paint.Style.FILL);
        mDataPaint.setPathEffect(null);
        for (int s = 0; s < barData.getDataSets().size(); s++) {
            BarDataSet set = barData.getDataSets().get(s);
            YAxis.AxisDependency dependency = set.getAxisDependency();
            float min = dependency == YAxis.AxisDependency.LEFT ? mLeftMin : mRightMin;
            float max = dependency == YAxis.AxisDependency.LEFT ? mLeftMax : mRightMax;
            // bars grow from zero, or from the nearer axis end when zero is outside the range
            float base = yToPixel(Math.max(min, Math.min(0f, max)), dependency);
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                float px = xToPixel(e.getX());
                float py = yToPixel(e.getY(), dependency);
                mDataPaint.setColor(isHighlighted(dataIndex, s, e) ? set.getHighLightColor() : set.getColor());
                canvas.drawRect(px - halfWidth, Math.min(py, base), px + halfWidth, Math.max(py, base), mDataPaint);
            }
        }
    }

    private void drawLines(Canvas canvas, LineData lineData) {
        if (lineData == null) {
            return;
        }
        int dataIndex = indexOf(lineData);
        mDataPaint.setPathEffect(null);
        for (int s = 0; s < lineData.getDataSets().size(); s++) {
            LineDataSet set = lineData.getDataSets().get(s);
            YAxis.AxisDependency dependency = set.getAxisDependency();
            if (set.getEntryCount() == 0) {
                continue;
            }
            Path path = new Path();
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                if (i == 0) {
                    path.moveTo(xToPixel(e.getX()), yToPixel(e.getY(), dependency));
                } else {
                    path.lineTo(xToPixel(e.getX()), yToPixel(e.getY(), dependency));
                }
            }
            mDataPaint.setStyle(Paint.Style.STROKE);
            mDataPaint.setColor(set.getColor());
            mDataPaint.setStrokeWidth(dpToPx(set.getLineWidth()));
            canvas.drawPath(path, mDataPaint);

            // a vertical line through each highlighted point
            mDataPaint.setColor(set.getHighLightColor());
            mDataPaint.setStrokeWidth(dpToPx(set.getHighlightLineWidth()));
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                if (isHighlighted(dataIndex, s, e)) {
                    float px = xToPixel(e.getX());
                    canvas.drawLine(px, mContent.top, px, mContent.bottom, mDataPaint);
                }
            }

            mDataPaint.setStyle(Paint.Style.FILL);
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                float px = xToPixel(e.getX());
                float py = yToPixel(e.getY(), dependency);
                mDataPaint.setColor(set.getCircleColor());
                canvas.drawCircle(px, py, dpToPx(set.getCircleRadius()), mDataPaint);
                if (set.isDrawCircleHoleEnabled()) {
                    mDataPaint.setColor(set.getCircleColorHole());
                    canvas.drawCircle(px, py, dpToPx(set.getCircleHoleRadius()), mDataPaint);
                }
            }
        }
    }

    private void drawAxes(Canvas canvas, List<Float> xLabels, List<Float> leftLabels, List<Float> rightLabels) {
        mGridPaint.setPathEffect(null);
        mGridPaint.setColor(Color.GRAY);
        mGridPaint.setStrokeWidth(dpToPx(1f));

        if (mXAxis.isEnabled()) {
            boolean bottom = mXAxis.getPosition() == XAxis.XAxisPosition.BOTTOM;
            float lineY = bottom ? mContent.bottom : mContent.top;
            if (mXAxis.isDrawAxisLineEnabled()) {
                canvas.drawLine(mContent.left, lineY, mContent.right, lineY, mGridPaint);
            }
            mLabelPaint.setTextSize(dpToPx(mXAxis.getTextSize()));
            mLabelPaint.setColor(mXAxis.getTextColor());
            mLabelPaint.setTextAlign(Paint.Align.CENTER);
            Paint.FontMetrics fm = mLabelPaint.getFontMetrics();
            float baseline = bottom
                    ? mContent.bottom + dpToPx(mXAxis.getYOffset()) - fm.ascent
                    : mContent.top - dpToPx(mXAxis.getYOffset()) - fm.descent;
            for (int i = 0; i < xLabels.size(); i++) {
                float v = xLabels.get(i);
                String text = mXAxis.getValueFormatter().getFormattedValue(v, mXAxis);
                float px = xToPixel(v);
                if (mXAxis.isAvoidFirstLastClippingEnabled() && (i == 0 || i == xLabels.size() - 1)) {
                    float half = mLabelPaint.measureText(text) / 2f;
                    px = Math.max(half, Math.min(getWidth() - half, px));
                }
                canvas.drawText(text, px, baseline, mLabelPaint);
            }
        }
        drawYAxis(canvas, mAxisLeft, leftLabels);
        drawYAxis(canvas, mAxisRight, rightLabels);
    }

    /** The axis line at the plot's edge and the labels just inside it, each above its grid line. */
    private void drawYAxis(Canvas canvas, YAxis axis, List<Float> labels) {
        if (!axis.isEnabled()) {
            return;
        }
        boolean left = axis.getAxisDependency() == YAxis.AxisDependency.LEFT;
        float edge = left ? mContent.left : mContent.right;
        if (axis.isDrawAxisLineEnabled()) {
            canvas.drawLine(edge, mContent.top, edge, mContent.bottom, mGridPaint);
        }
        mLabelPaint.setTextSize(dpToPx(axis.getTextSize()));
        mLabelPaint.setColor(axis.getTextColor());
        mLabelPaint.setTextAlign(left ? Paint.Align.LEFT : Paint.Align.RIGHT);
        float x = left ? edge + dpToPx(axis.getXOffset()) : edge - dpToPx(axis.getXOffset());
        for (float v : labels) {
            float py = yToPixel(v, axis.getAxisDependency());
            canvas.drawText(axis.getValueFormatter().getFormattedValue(v, axis), x, py - dpToPx(2f), mLabelPaint);
        }
    }

    private void drawDescription(Canvas canvas) {
        if (mDescription == null || !mDescription.isEnabled() || TextUtils.isEmpty(mDescription.getText())) {
            return;
        }
        mLabelPaint.setTextSize(dpToPx(mDescription.getTextSize()));
        mLabelPaint.setColor(mDescription.getTextColor());
        mLabelPaint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText(mDescription.getText(), getWidth() - dpToPx(mDescription.getXOffset()),
                getHeight() - dpToPx(mDescription.getYOffset()), mLabelPaint);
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
