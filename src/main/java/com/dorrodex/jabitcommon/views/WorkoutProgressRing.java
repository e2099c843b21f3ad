/*
 * Applies whole-workout progress to the ring drawing inherited from IntervalProgressRing. It keeps
 * its own animator and interpolator because the parent's helpers are private. This onReceive
 * replaces the parent's, so interval intents here set no intensity colours. The workout total
 * becomes max on "workout_started", and progress, counted in milliseconds, animates to max over
 * max minus progress milliseconds. Interval changes re-sync progress and resume the animation only
 * when running; a pause stops it, and done, load or abort reset progress to zero.
 */
package com.dorrodex.jabitcommon.views;

import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;

public class WorkoutProgressRing extends IntervalProgressRing implements WorkoutControl {

    private ObjectAnimator animator;
    private TimeInterpolator interpolator;

    public WorkoutProgressRing(Context context) {
        super(context);
        // The parent constructor has already run its own init, including zeroing progress outside
        // the layout editor.
        init();
    }

    public WorkoutProgressRing(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public WorkoutProgressRing(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public WorkoutProgressRing(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        interpolator = new LinearInterpolator();
    }

    private void animateProgress(int msLeft) {
        if (animator != null) {
            animator.cancel();
        }

        // Animates from the current progress to max, the same way as the parent, but through this
        // class's separate animator field.
        animator = ObjectAnimator.ofInt(this, "progress", getMax());
        animator.setDuration(Math.max(0, msLeft));
        animator.setInterpolator(interpolator);
        animator.start();
    }

    private void reset() {
        setProgress(0);
        postInvalidate();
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
                // Example: max 1800000 and current 600000 leave 1200000 ms to animate.
                int msLeft = getMax() - progress;
                animateProgress(msLeft);
            }
        } else if ("workout_started".equalsIgnoreCase(intent.getAction())) {
            // Start sets the max before reading progress and always animates, whether or not a
            // running flag is present.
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
