/*
 * A progress bar for the whole workout, driven by broadcast intents. Progress and max are treated
 * as milliseconds, so the time still to run is max minus progress. On "workout_started" the max is
 * set to the workout total, and an animator moves progress to max over the remaining time. An
 * interval change re-syncs progress to the current value and restarts the animation only while the
 * workout is running. A pause stops it, and done, load or abort reset it to zero.
 */
package com.dorrodex.jabitcommon.views;

import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;
import android.widget.ProgressBar;

public class WorkoutProgressBar extends ProgressBar implements WorkoutControl {

    private ObjectAnimator animator;
    private TimeInterpolator interpolator;

    public WorkoutProgressBar(Context context) {
        super(context);
        init();
    }

    public WorkoutProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public WorkoutProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        interpolator = new LinearInterpolator();
        setProgress(0);
    }

    private void animateProgress(int msLeft) {
        if (animator != null) {
            animator.cancel();
        }

        // The animation starts from the current progress and ends at max.
        animator = ObjectAnimator.ofInt(this, "progress", getMax());
        animator.setDuration(Math.max(0, msLeft));
        animator.setInterpolator(interpolator);
        animator.start();
    }

    private void reset() {
        setProgress(0);
        postInvalidate();
        // The animator is cancelled after progress is zeroed.
        cancelAnimation();
    }

    private void cancelAnimation() {
        if (animator != null) {
            animator.cancel();
        }
        animator = null;
    }

    @Override
    public void onReceive(Intent intent) {
        if ("workout_paused".equalsIgnoreCase(intent.getAction())) {
            cancelAnimation();
        } else if ("workout_interval_changed".equalsIgnoreCase(intent.getAction())) {
            int progress = intent.getIntExtra("workout_current", 0);
            setProgress(progress);
            postInvalidate();

            if (intent.getBooleanExtra("workout_running", false)) {
                // Example: max 600000 and current 150000 give 450000 ms, so the bar reaches the
                // end at the workout's finish.
                int msLeft = getMax() - progress;
                animateProgress(msLeft);
            }
        } else if ("workout_started".equalsIgnoreCase(intent.getAction())) {
            // Unlike an interval change, a start always animates, with no check of the running
            // flag.
            int total = intent.getIntExtra("workout_total", 0);
            setMax(total);

            int progress = intent.getIntExtra("workout_current", 0);
            setProgress(progress);

            int msLeft = getMax() - progress;
            animateProgress(msLeft);
        } else if ("workout_done".equalsIgnoreCase(intent.getAction())
                || "workout_loaded".equalsIgnoreCase(intent.getAction())
                || "workout_aborted".equalsIgnoreCase(intent.getAction())) {
            reset();
        }
    }

}
