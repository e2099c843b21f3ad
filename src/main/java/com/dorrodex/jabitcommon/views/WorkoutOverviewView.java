/*
 * Draws the workout as a horizontal bar of interval blocks, each filled with a vertical gradient
 * picked by its intensity. It takes no intents; a timeline is supplied through setWorkout. One
 * gradient per intensity is rebuilt on every size change, because each gradient spans the view
 * height. With no intervals, the whole bar is filled with the unknown-intensity gradient.
 */
package com.dorrodex.jabitcommon.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import com.dorrodex.jabitcommon.DisplayUtils;
import com.dorrodex.jabitcommon.IntervalTimeline;
import com.dorrodex.jabitcommon.models.Intensity;
import com.dorrodex.jabitcommon.models.Interval;

public class WorkoutOverviewView extends View {

    private IntervalTimeline workout;
    private LinearGradient unknownGradient, easyGradient, moderateGradient, hardGradient, extremeGradient, restGradient;
    private Paint paint;

    public WorkoutOverviewView(Context context) {
        super(context);
        init(context);
    }

    public WorkoutOverviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public WorkoutOverviewView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    @TargetApi(21)
    public WorkoutOverviewView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    /**
     * The gradient runs top to bottom: the non-primary colour at the top, the primary colour at
     * 20% of the height, and back to the non-primary colour at the bottom. The layout editor
     * preview uses fixed red and green, since the DisplayUtils lookups are skipped there.
     */
    private LinearGradient createGradient(Intensity intensity, int h) {
        int midColor = isInEditMode() ? Color.RED : DisplayUtils.getIntensityColor(getContext(), intensity, false);
        int endColor = isInEditMode() ? Color.GREEN : DisplayUtils.getIntensityColor(getContext(), intensity, true);
        return new LinearGradient(0, 0, 0, h,
                new int[]{midColor, endColor, midColor},
                new float[]{0.0f, 0.2f, 1.0f}, Shader.TileMode.REPEAT);
    }

    private void init(Context context)
    {
        paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(1f);
    }

    public void setWorkout(IntervalTimeline workout) {
        this.workout = workout;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (getWidth() <= 0) return;
        if (workout == null) return;

        int startX = 0;
        // Held as a double, so endTime / totalDuration below is a fractional division rather than
        // an integer one.
        double totalDuration = workout.getTotalDuration();

        if (workout.getIntervalCount() == 0) {
            paint.setShader(unknownGradient);
            canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
            return;
        }

        for (int i = 0; i < workout.getIntervalCount(); i++) {
            Interval interval = workout.getInterval(i);
            int endTime = workout.getIntervalEndTime(i);
            // Rounding up closes gaps between blocks, because the next block starts at this pixel.
            // Example: end 200 of 600 on a 301 px width gives 100.33, rounded up to 101.
            int endX = (int) Math.ceil(((endTime / totalDuration) * getWidth()));

            if (interval.getIntensity() == Intensity.Rest) {
                paint.setShader(restGradient);
            } else if (interval.getIntensity() == Intensity.Easy) {
                paint.setShader(easyGradient);
            } else if (interval.getIntensity() == Intensity.Moderate) {
                paint.setShader(moderateGradient);
            } else if (interval.getIntensity() == Intensity.Hard) {
                paint.setShader(hardGradient);
            } else if (interval.getIntensity() == Intensity.Extreme) {
                paint.setShader(extremeGradient);
            } else {
                // Any intensity other than the five listed, including Unknown, uses the unknown
                // gradient.
                paint.setShader(unknownGradient);
            }

            canvas.drawRect(startX, 0, endX, getHeight(), paint);
            startX = endX;
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Each gradient depends on h, so all six are recreated whenever the height may have
        // changed.
        unknownGradient = createGradient(Intensity.Unknown, h);
        restGradient = createGradient(Intensity.Rest, h);
        easyGradient = createGradient(Intensity.Easy, h);
        moderateGradient = createGradient(Intensity.Moderate, h);
        hardGradient = createGradient(Intensity.Hard, h);
        extremeGradient = createGradient(Intensity.Extreme, h);
    }

}
