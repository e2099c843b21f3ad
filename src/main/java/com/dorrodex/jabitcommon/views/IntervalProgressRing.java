/*
 * Shows how far the current interval has progressed as a ring, coloured by that interval's
 * intensity, driven by workout broadcast intents passed to onReceive. An interval change sets the
 * ring's max to the interval total and its progress to the current value. If the workout is
 * running, an animator then moves progress up to max until the interval's end time. A pause stops
 * the animator. Load, done and abort reset the ring.
 */
package com.dorrodex.jabitcommon.views;

import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;

import com.dorrodex.jabitcommon.DisplayUtils;
import com.dorrodex.jabitcommon.models.Intensity;

public class IntervalProgressRing extends CircularProgress implements WorkoutControl {
    private ObjectAnimator animator;
    private TimeInterpolator interpolator;

    public IntervalProgressRing(Context context) {
        super(context);
        init();
    }

    public IntervalProgressRing(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public IntervalProgressRing(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    IntervalProgressRing(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        interpolator = new LinearInterpolator();
        if (!isInEditMode()) {
            // Skipped in the layout editor preview, where the ring keeps whatever its parent class
            // set up.
            setProgress(0);
        }
    }

    /**
     * A one-value ofInt starts from the current "progress" getter and ends at getMax(). For
     * example, with progress 3000, max 10000 and msLeft 7000, the linear interpolator advances it
     * about one unit per millisecond. The old animator is cancelled first so two animators never
     * write progress at once.
     */
    private void animateProgress(int msLeft) {
        if (animator != null) {
            animator.cancel();
        }

        animator = ObjectAnimator.ofInt(this, "progress", getMax());
        animator.setDuration(Math.max(0, msLeft));
        animator.setInterpolator(interpolator);
        animator.start();
    }

    private void reset() {
        // The animator is cancelled before progress is zeroed, so a running animation cannot
        // overwrite the 0 on its next frame.
        cancelAnimation();
        setIntensity(Intensity.Unknown);
        setProgress(0);

        postInvalidate();
    }

    private void cancelAnimation() {
        if (animator != null) {
            animator.cancel();
        }
        animator = null;
    }

    private void setIntensity(Intensity intensity) {
        int primaryColor = DisplayUtils.getIntensityColor(getContext(), intensity, true);
        int secondaryColor = DisplayUtils.getIntensityColor(getContext(), intensity, false);
        setActiveColors(primaryColor, secondaryColor);
    }

    @Override
    public void onReceive(Intent intent) {
        if ("workout_paused".equalsIgnoreCase(intent.getAction())) {
            // Progress stays wherever the animator left it.
            cancelAnimation();
        } else if ("workout_interval_changed".equalsIgnoreCase(intent.getAction())) {
            int total = intent.getIntExtra("interval_total", 0);
            // Max is set before anything else, so the progress below and the animation target both
            // use the new interval total.
            setMax(total);

            int progress = intent.getIntExtra("interval_current", 0);
            String intensityName = intent.getStringExtra("interval_intensity");
            // Enum.valueOf throws if the extra is missing or names no Intensity constant.
            Intensity intensity = Intensity.valueOf(intensityName);

            setIntensity(intensity);
            setProgress(progress);

            if (intent.getBooleanExtra("workout_running", false)) {
                long currentTime = System.currentTimeMillis();
                // Time left is measured on the wall clock. With ends_at equal to now + 4500,
                // msLeft is 4500. A missing extra defaults to now and gives 0, and a past end time
                // is clamped to 0. Either way the animation jumps straight to max.
                int msLeft = (int) Math.max(0, intent.getLongExtra("interval_ends_at", currentTime) - currentTime);
                animateProgress(msLeft);
            }
        } else if ("workout_done".equalsIgnoreCase(intent.getAction())
                || "workout_loaded".equalsIgnoreCase(intent.getAction())
                || "workout_aborted".equalsIgnoreCase(intent.getAction())) {
            reset();
        }
    }

}
