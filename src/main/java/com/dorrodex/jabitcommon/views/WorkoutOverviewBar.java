/*
 * Draws the whole workout as a horizontal strip of contiguous coloured blocks, one per interval,
 * each ending at its interval's end time scaled to the view width. The timeline is built from
 * serialized workout data in a "workout_loaded" intent and dropped on done or abort. Draw does
 * nothing while there is no timeline.
 */
package com.dorrodex.jabitcommon.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.dorrodex.jabitcommon.DisplayUtils;
import com.dorrodex.jabitcommon.IntervalTimeline;
import com.dorrodex.jabitcommon.WorkoutSerializer;
import com.dorrodex.jabitcommon.models.Interval;
import com.dorrodex.jabitcommon.models.Workout;

public class WorkoutOverviewBar extends View implements WorkoutControl
{

    private IntervalTimeline workout;
    private Paint paint;

    public WorkoutOverviewBar(Context context) {
        super(context);
        init(context, null);
    }

    public WorkoutOverviewBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public WorkoutOverviewBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    @TargetApi(21)
    WorkoutOverviewBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    private void clearWorkout() {
        workout = null;
        postInvalidate();
    }

    private void init(Context context, AttributeSet attrs)
    {
        paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        if (workout != null) {
            float startX = 0;
            // The last interval's end time is expected to equal this total, so the strip fills the
            // full width.
            int totalDuration = workout.getTotalDuration();

            for (int i = 0; i < workout.getIntervalCount(); i++) {
                Interval interval = workout.getInterval(i);
                int endTime = workout.getIntervalEndTime(i);
                // Example: width 300, total 600 and end time 200 give endX 100. The next block
                // starts where this one ends, so blocks never overlap or leave gaps.
                float endX = (float) (getWidth() * endTime) / totalDuration;

                paint.setColor(DisplayUtils.getIntensityColor(getContext(), interval.getIntensity(), false));
                canvas.drawRect(startX, 0, endX, getHeight(), paint);

                startX = endX;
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
            // Clearing first means that if parsing returns null, nothing from the previous workout
            // stays drawn. postInvalidate only schedules the redraw, so that redraw sees the
            // timeline assigned below.
            clearWorkout();
            Workout w = WorkoutSerializer.parseWorkout(intent.getStringExtra("workout_data"));
            if (w != null) {
                workout = new IntervalTimeline(getContext(), w);
            }
        }
    }

}
