/*
 * Draws a ring that shows progress out of max as an active arc running clockwise from the top,
 * with an inactive arc covering the rest of the circle. Each arc has its own colors, thickness and
 * offset; the thickness and offset are read from XML and then treated as percentages of the view
 * height. The paints and rectangles are built by updateActivePaint and updateInactivePaint, which
 * do nothing while the height is 0, so they first exist after onSizeChanged. When a drag listener
 * is set, a touch that starts on the ring near the end of the active arc begins a drag, and angles
 * measured clockwise from the top are sent to the listener; the view never changes its own
 * progress while dragging.
 */
package com.dorrodex.jabitcommon.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.dorrodex.jabitcommon.AppResources;

public class CircularProgress extends View {
    /**
     * Receives the start, each move, and the end or cancel of a drag; the degree runs from 0 at
     * the top clockwise to just under 360.
     */
    public interface OnDragListener {
        void onDrag(CircularProgress progress, float degree);

        void onEndDrag(CircularProgress progress);

        void onStartDrag(CircularProgress progress);
    }

    private Paint activePaint;
    private RectF activeRect;
    private int activeStartColor;
    private int activeEndColor;
    private float activeThickness;
    private float activeOffset;
    private Paint inactivePaint;
    private RectF inactiveRect;
    private int inactiveStartColor;
    private int inactiveEndColor;
    private float inactiveThickness;
    private float inactiveOffset;
    /**
     * Read through getMax, which maps 0 to 1 so drawing and touch math never divide by zero.
     */
    private int max;
    private int progress;
    private OnDragListener dragListener;
    /**
     * Set only when a drag was started on the ring, so move and up events are ignored otherwise.
     */
    private boolean dragging;

    public CircularProgress(Context context) {
        super(context);
        readAttributes(context, null);
    }

    public CircularProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    public CircularProgress(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs);
    }

    /**
     * The four-argument View constructor exists only from API level 21, hence the suppressed lint
     * check.
     */
    @SuppressLint("NewApi")
    CircularProgress(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        readAttributes(context, attrs);
    }

    private void updateActivePaint() {
        if (getHeight() > 0) {
            // The paint is created once and then only updated on later size or style changes.
            if (activePaint == null) {
                activePaint = new Paint();
                activePaint.setStyle(Paint.Style.STROKE);
                activePaint.setAntiAlias(true);
            }

            // Thickness and offset are percentages of the view height.
            activePaint.setStrokeWidth(activeThickness * getHeight() / 100);
            // Half the stroke plus the extra offset keeps the stroke, which is centered on the
            // rectangle's edge, inside the view: with height 200 and thickness 10 the stroke is 20
            // pixels wide and the rectangle is inset by 10 on each side.
            float offset = ((activeThickness * getHeight() / 2) / 100) +
                    ((activeOffset * getHeight()) / 100);
            activeRect = new RectF(offset, offset, getWidth() - offset, getHeight() - offset);

            // The gradient sweeps once around the center, from the start color to the end color.
            SweepGradient sweepGradient = new SweepGradient(
                    getWidth() / 2, getHeight() / 2, activeStartColor, activeEndColor);
            Matrix gm = new Matrix();
            // A sweep gradient begins at three o'clock; rotating it by -90 degrees moves its start
            // to the top, where the active arc begins.
            gm.postRotate(-90, getWidth() / 2, getHeight() / 2);
            sweepGradient.setLocalMatrix(gm);
            activePaint.setShader(sweepGradient);
        }
    }

    /**
     * Styles come from XML; with no attribute set the colors are 0, the thicknesses 1 and the
     * offsets 0.
     */
    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, AppResources.Styleable.CircularProgress);

        int activeStart = 0,
                activeEnd = 0,
                inactiveStart = 0,
                inactiveEnd = 0,
                thicknessActive = 1,
                thicknessInactive = 1,
                offsetActive = 0,
                offsetInactive = 0;

        if (typedArray != null) {
            activeStart = typedArray.getColor(AppResources.Styleable.CircularProgress_colorActiveStart, 0);
            activeEnd = typedArray.getColor(AppResources.Styleable.CircularProgress_colorActiveEnd, 0);
            inactiveStart = typedArray.getColor(AppResources.Styleable.CircularProgress_colorInactiveStart, 0);
            inactiveEnd = typedArray.getColor(AppResources.Styleable.CircularProgress_colorInactiveEnd, 0);
            thicknessActive = typedArray.getDimensionPixelSize(
                    AppResources.Styleable.CircularProgress_thicknessActive, 1);
            thicknessInactive = typedArray.getDimensionPixelSize(
                    AppResources.Styleable.CircularProgress_thicknessInactive, 1);
            offsetActive = typedArray.getDimensionPixelOffset(
                    AppResources.Styleable.CircularProgress_offsetActive, 0);
            offsetInactive = typedArray.getDimensionPixelOffset(
                    AppResources.Styleable.CircularProgress_offsetInactive, 0);

            typedArray.recycle();
        }

        // In a constructor the height is still 0, so these calls only store the values and the
        // paints are built later in onSizeChanged.
        setInactiveStyle(inactiveStart, inactiveEnd, thicknessInactive, offsetInactive);
        setActiveStyle(activeStart, activeEnd, thicknessActive, offsetActive);
    }

    private void updateInactivePaint() {
        if (getHeight() > 0) {
            if (inactivePaint == null) {
                inactivePaint = new Paint();
                inactivePaint.setStyle(Paint.Style.STROKE);
                inactivePaint.setAntiAlias(true);
            }

            inactivePaint.setStrokeWidth(inactiveThickness * getHeight() / 100);
            // Same inset rule as the active ring, using the inactive thickness and offset.
            float offset = ((inactiveThickness * getHeight() / 2) / 100) +
                    ((inactiveOffset * getHeight()) / 100);
            inactiveRect = new RectF(offset, offset, getWidth() - offset, getHeight() - offset);

            SweepGradient sweepGradient = new SweepGradient(
                    getWidth() / 2, getHeight() / 2, inactiveStartColor, inactiveEndColor);
            Matrix gm = new Matrix();
            gm.postRotate(-90, getWidth() / 2, getHeight() / 2);
            sweepGradient.setLocalMatrix(gm);
            inactivePaint.setShader(sweepGradient);
        }
    }

    private void setInactiveStyle(int startColor, int endColor, float thickness, float offset) {
        this.inactiveThickness = thickness;
        this.inactiveOffset = offset;
        this.inactiveStartColor = startColor;
        this.inactiveEndColor = endColor;

        updateInactivePaint();
    }

    /** Returns the angle of (x, y) around (cx, cy) in degrees, in the range [0, 360). */
    public float angleBetween(float cx, float x, float cy, float y) {
        // With the screen's y axis pointing down, atan2 grows clockwise from three o'clock, the
        // same way canvas arcs do; a point straight above the center gives -90, returned as 270.
        float deg = (float) Math.toDegrees(Math.atan2(y - cy, x - cx));

        return (deg < 0 ? deg + 360 : deg);
    }

    public void setActiveColors(int startColor, int endColor) {
        setActiveStyle(startColor, endColor, activeThickness, activeOffset);
    }

    /**
     * Stores the style and rebuilds the active paint at once if the view already has a height.
     */
    void setActiveStyle(int startColor, int endColor, float thickness, float offset) {
        this.activeThickness = thickness;
        this.activeOffset = offset;
        this.activeStartColor = startColor;
        this.activeEndColor = endColor;

        updateActivePaint();
    }

    public int getMax() {
        // 0 counts as 1 so a max that was never set cannot cause a division by zero.
        if (max == 0) {
            return 1;
        } else {
            return max;
        }
    }

    public int getProgress() {
        return progress;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Progress and max are not clamped against each other; for example progress 25 of max 100
        // gives a 90 degree sweep.
        float sweep = (getProgress() * 360.0F) / getMax();
        // The inactive arc starts where the active one ends; in canvas degrees the top is 270, so
        // a 90 degree sweep ends at 360, three o'clock.
        float start = sweep + 270;
        if (start > 360)
            start -= 360;

        // Covers the remaining 360 - sweep degrees, 270 in the example, to close the circle.
        canvas.drawArc(inactiveRect, start, 360 - sweep, false, inactivePaint);
        // The active arc always begins at the top and grows clockwise.
        canvas.drawArc(activeRect, 270, sweep, false, activePaint);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Both paints and rectangles depend on the width and height, so they are rebuilt on every
        // size change.
        super.onSizeChanged(w, h, oldw, oldh);
        updateActivePaint();
        updateInactivePaint();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (dragListener != null) {
            // The grab band reaches from the outer edge inward by twice the active thickness,
            // taken as a percentage of the width: with width 200 and thickness 10 a touch between
            // 60 and 100 pixels from the center counts.
            float outerRadius = getWidth() / 2;
            float innerRadius = outerRadius - ((activeThickness * 2 * getWidth()/ 100));
            // Distance of the touch from the view's center.
            float touchRadius = ((float) Math.sqrt(
                    Math.pow(event.getX() - (getWidth() / 2), 2) +
                    Math.pow(event.getY() - (getHeight() / 2), 2)));

            // A drag starts only when the ring is touched close to the current progress position.
            if (touchRadius >= innerRadius && touchRadius <= outerRadius &&
                    event.getAction() == MotionEvent.ACTION_DOWN) {
                // The progress position as degrees clockwise from the top, the same frame as the
                // touch angle below.
                float progressAngle = (getProgress() * 360.0F) / getMax();
                if (progressAngle < 0) progressAngle += 360;
                // Subtracting 270 and wrapping turns canvas degrees into degrees clockwise from
                // the top: a touch at three o'clock gives 0 - 270 + 360 = 90.
                float touchAngle = angleBetween(getWidth() / 2, event.getX(), getHeight() / 2,
                        event.getY()) - 270;
                if (touchAngle < 0) touchAngle += 360;

                // The shorter way round the circle is used, so touch 355 against progress 5 counts
                // as 10 degrees apart.
                float diff = Math.abs((touchAngle - progressAngle));
                if (diff < 0) diff += 360;
                diff = Math.min(diff, 360 - diff);
                if (diff < 0) diff += 360;

                // The touch must land within 15 degrees of the end of the active arc.
                if (diff < 15) {
                    dragging = true;

                    // Stops parent views, such as scrolling containers, from taking over the
                    // gesture while the ring is dragged.
                    getParent().requestDisallowInterceptTouchEvent(true);
                    dragListener.onStartDrag(this);
                    return true;
                }
            }

            // An up or a cancel ends a drag that this view started; without an active drag these
            // events fall through to the default handling.
            if (dragging && (event.getAction() == MotionEvent.ACTION_UP ||
                    event.getAction() == MotionEvent.ACTION_CANCEL)) {
                dragListener.onEndDrag(this);

                dragging = false;
                return true;
            }

            // Each move reports the finger's angle only; turning it into progress and calling
            // setProgress is left to the listener.
            if (dragging && event.getAction() == MotionEvent.ACTION_MOVE) {
                float touchAngle = angleBetween(getWidth() / 2, event.getX(),
                        getHeight() / 2, event.getY()) - 270;
                if (touchAngle < 0) touchAngle += 360;

                // The angle uses the same clockwise-from-top frame as the start check.
                dragListener.onDrag(this, touchAngle);
                return true;
            }
        }

        return super.onTouchEvent(event);
    }

    /**
     * Stores the value and schedules a redraw; the value is not validated.
     */
    public synchronized void setMax(int max) {
        this.max = max;
        invalidate();
    }

    public void setOnDragListener(OnDragListener listener) {
        dragListener = listener;
    }

    /**
     * Stores the value and schedules a redraw; values above max or below 0 are drawn as given.
     */
    public synchronized void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }
}
