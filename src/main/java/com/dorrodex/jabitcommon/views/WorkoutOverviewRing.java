/*
 * Draws the whole workout as a ring of coloured arcs, one per interval. The arcs run clockwise
 * from 12 o'clock, and each arc's sweep is its share of the total duration. The thickness and
 * offset attributes are used as percentages of the view height: updateStroke turns them into an
 * inset rectangle and a stroke width whenever the size changes. The timeline comes either from
 * setWorkout or from a "workout_loaded" intent, and is dropped on done or abort.
 */
package com.dorrodex.jabitcommon.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.dorrodex.jabitcommon.AppResources;
import com.dorrodex.jabitcommon.DisplayUtils;
import com.dorrodex.jabitcommon.IntervalTimeline;
import com.dorrodex.jabitcommon.WorkoutSerializer;
import com.dorrodex.jabitcommon.models.Interval;
import com.dorrodex.jabitcommon.models.Workout;

public class WorkoutOverviewRing extends View implements WorkoutControl {

    private IntervalTimeline workout;
    private Paint paint;
    private int thickness;
    private int offset;
    private RectF bounds;

    public WorkoutOverviewRing(Context context) {
        super(context);
        init(context, null);
    }

    public WorkoutOverviewRing(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public WorkoutOverviewRing(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    @TargetApi(21)
    WorkoutOverviewRing(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    private void clearWorkout() {
        workout = null;
        postInvalidate();
    }

    private void updateStroke(float width, float height) {
        // The inset is the offset percentage plus half the stroke, so the whole stroke falls
        // inside the view. Example: height 200, offset 5 and thickness 10 give 10 + 10 = 20 px
        // inset and a 20 px stroke.
        float radiusOffsetPx = (offset * height) / 100 + (thickness * height) / 200;
        bounds = new RectF(radiusOffsetPx, radiusOffsetPx, width - radiusOffsetPx, height - radiusOffsetPx);

        float strokeWidthPx = (thickness * height) / 100;
        paint.setStrokeWidth(strokeWidthPx);
    }

    private void init(Context context, AttributeSet attrs)
    {
        TypedArray a = context.obtainStyledAttributes(attrs, AppResources.Styleable.WorkoutOverviewRing);
        if (a != null) {
            // Defaults are thickness 1 and offset 0 when the attributes are absent.
            thickness = a.getDimensionPixelSize(AppResources.Styleable.WorkoutOverviewRing_thickness, 1);
            offset = a.getDimensionPixelOffset(AppResources.Styleable.WorkoutOverviewRing_offset, 0);
            a.recycle();
        } else {
            thickness = 1;
            offset = 0;
        }

        paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        // This raw width is replaced by updateStroke below and again on every size change.
        paint.setStrokeWidth(this.thickness);
        paint.setAntiAlias(true);

        // During construction, width and height are still 0, so these bounds are empty until
        // onSizeChanged supplies the real size.
        updateStroke(getWidth(), getHeight());
    }

    public void setWorkout(IntervalTimeline workout) {
        this.workout = workout;
        // invalidate must be called on the UI thread, unlike the postInvalidate used by
        // clearWorkout.
        invalidate();
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        if (workout != null) {
            float startAngle = 0;
            int totalDuration = workout.getTotalDuration();

            for (int i = 0; i < workout.getIntervalCount(); i++) {
                Interval interval = workout.getInterval(i);
                int endTime = workout.getIntervalEndTime(i);
                // Example: end time 150 of a 600 total gives 90 degrees; the next arc starts
                // there.
                float endAngle = (float) (endTime * 360) / totalDuration;

                paint.setColor(DisplayUtils.getIntensityColor(getContext(), interval.getIntensity(), false));
                // drawArc measures 0 degrees at 3 o'clock, so subtracting 90 starts the ring at
                // the top; the sweep is this interval's share.
                canvas.drawArc(bounds, startAngle - 90, endAngle - startAngle, false, paint);

                startAngle = endAngle;
            }
        }
    }

    @Override
    public void onReceive(Intent intent)
    {
        if ("workout_aborted".equalsIgnoreCase(intent.getAction())
                || "workout_done".equalsIgnoreCase(intent.getAction())) {
            clearWorkout();
        } else if ("workout_loaded".equalsIgnoreCase(intent.getAction())) {
            // Clearing first leaves an empty ring if the data fails to parse.
            clearWorkout();
            Workout w = WorkoutSerializer.parseWorkout(intent.getStringExtra("workout_data"));
            if (w != null) {
                workout = new IntervalTimeline(getContext(), w);
            }
        }
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        updateStroke(width, height);
    }

}
