/*
 * Stand-in for the SeekArc view library (com.triggertrap.seekarc): a circular seek bar. Written
 * from the app's callers only (DeviceListFragment.showQuickRunDialog): progress and max, track and
 * progress widths, rounded edges, and a change listener fired by a touch along the arc. The arc is
 * drawn plainly: a full circle track with the progress swept clockwise from the top.
 */
package com.triggertrap.seekarc;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class SeekArc extends View {

    /** Told when the user starts and stops dragging, and on every progress change. */
    public interface OnSeekArcChangeListener {
        void onProgressChanged(SeekArc seekArc, int progress, boolean fromUser);

        void onStartTrackingTouch(SeekArc seekArc);

        void onStopTrackingTouch(SeekArc seekArc);
    }

    private static final int TRACK_COLOR = Color.rgb(0xd8, 0xd8, 0xd8);
    private static final int PROGRESS_COLOR = Color.rgb(0x00, 0x96, 0x88);

    private int mProgress = 0;
    private int mMax = 100;
    private boolean mTracking = false;
    private OnSeekArcChangeListener mListener;

    private final Paint mTrackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mProgressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mArcRect = new RectF();

    public SeekArc(Context context) {
        this(context, null);
    }

    public SeekArc(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * XML attributes are ignored here, unlike the library's SeekArc, which reads progress, max,
     * widths, colours and angles from attrs.
     */
    public SeekArc(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mTrackPaint.setStyle(Paint.Style.STROKE);
        mTrackPaint.setColor(TRACK_COLOR);
        mTrackPaint.setStrokeWidth(4);
        mProgressPaint.setStyle(Paint.Style.STROKE);
        mProgressPaint.setColor(PROGRESS_COLOR);
        mProgressPaint.setStrokeWidth(4);
    }

    public void setOnSeekArcChangeListener(OnSeekArcChangeListener listener) {
        mListener = listener;
    }

    public int getProgress() {
        return mProgress;
    }

    /** Sets the progress from code; the listener hears it with fromUser false. */
    public void setProgress(int progress) {
        updateProgress(progress, false);
    }

    /** A progress above the new max is brought down to it. */
    public void setMax(int max) {
        mMax = max;
        if (mProgress > mMax) {
            updateProgress(mMax, false);
        }
        invalidate();
    }

    /** Width in pixels of the track circle. */
    public void setArcWidth(int width) {
        mTrackPaint.setStrokeWidth(width);
        invalidate();
    }

    /** Width in pixels of the progress sweep. */
    public void setProgressWidth(int width) {
        mProgressPaint.setStrokeWidth(width);
        invalidate();
    }

    /** Round or square ends on the track and the progress sweep. */
    public void setRoundedEdges(boolean rounded) {
        Paint.Cap cap = rounded ? Paint.Cap.ROUND : Paint.Cap.BUTT;
        mTrackPaint.setStrokeCap(cap);
        mProgressPaint.setStrokeCap(cap);
        invalidate();
    }

    private void updateProgress(int progress, boolean fromUser) {
        if (progress < 0) progress = 0;
        if (progress > mMax) progress = mMax;
        // An unchanged progress stops here without telling the listener. The library's SeekArc
        // calls onProgressChanged on every update, before it clamps the value.
        if (progress == mProgress) return;
        mProgress = progress;
        if (mListener != null) {
            mListener.onProgressChanged(this, progress, fromUser);
        }
        invalidate();
    }

    /** The view is square: the smaller of the two sizes it is offered. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        int size = Math.min(width, height);
        setMeasuredDimension(size, size);
    }

    private float strokeWidth() {
        return Math.max(mTrackPaint.getStrokeWidth(), mProgressPaint.getStrokeWidth());
    }

    private float radius() {
        int w = getWidth() - getPaddingLeft() - getPaddingRight();
        int h = getHeight() - getPaddingTop() - getPaddingBottom();
        return (Math.min(w, h) - strokeWidth()) / 2f;
    }

    private float centerX() {
        return getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
    }

    private float centerY() {
        return getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float r = radius();
        if (r <= 0) return;
        float cx = centerX();
        float cy = centerY();
        mArcRect.set(cx - r, cy - r, cx + r, cy + r);
        canvas.drawArc(mArcRect, -90, 360, false, mTrackPaint);
        if (mMax > 0 && mProgress > 0) {
            float sweep = 360f * mProgress / mMax;
            canvas.drawArc(mArcRect, -90, sweep, false, mProgressPaint);
        }
    }

    /**
     * A drag starts on the ring (within a stroke width of it) and moves the progress to the angle
     * of the finger, clockwise from the top. Crossing the top while dragging holds the progress at
     * the end it came from instead of jumping between 0 and max.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) return false;
        float dx = event.getX() - centerX();
        float dy = event.getY() - centerY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                float distance = (float) Math.hypot(dx, dy);
                // A touch off the ring is refused. The library's SeekArc takes a touch anywhere
                // outside its touch-ignore radius and always calls onStartTrackingTouch.
                if (Math.abs(distance - radius()) > strokeWidth()) return false;
                mTracking = true;
                setPressed(true);
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (mListener != null) {
                    mListener.onStartTrackingTouch(this);
                }
                updateProgress(progressAt(dx, dy), true);
                return true;
            }
            case MotionEvent.ACTION_MOVE: {
                if (!mTracking) return false;
                int progress = progressAt(dx, dy);
                if (Math.abs(progress - mProgress) > mMax / 2) {
                    progress = mProgress > mMax / 2 ? mMax : 0;
                }
                updateProgress(progress, true);
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                if (!mTracking) return false;
                mTracking = false;
                setPressed(false);
                if (mListener != null) {
                    mListener.onStopTrackingTouch(this);
                }
                return true;
            }
        }
        return mTracking;
    }

    private int progressAt(float dx, float dy) {
        double angle = Math.toDegrees(Math.atan2(dx, -dy));
        if (angle < 0) angle += 360;
        return (int) Math.round(angle / 360 * mMax);
    }
}
