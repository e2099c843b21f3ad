/*
 * Shows the time left in the current interval as formatted text, from "tick" broadcasts or from a
 * countdown animator. The countdown runs only when the workout is running and
 * setShouldAnimateTime(true) was called. The animator drives the "MSLeft" property, so every frame
 * goes through setMSLeft and then setText. The overridden setText resizes the font before each
 * change: text longer than four characters is shrunk from a base size taken from the layout
 * height.
 */
package com.dorrodex.jabitcommon.views;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.animation.LinearInterpolator;
import android.widget.TextView;

import com.dorrodex.jabitcommon.DisplayUtils;

public class IntervalTimeLeftText extends TextView {

    private ObjectAnimator timeAnimator;
    private LinearInterpolator interpolator;
    private float baseTextSize;
    private boolean shouldAnimateTime;

    public IntervalTimeLeftText(Context context) {
        super(context);
        // Fields are assigned only after the superclass constructor, so any setText call made
        // during it sees baseTextSize 0 and does no scaling.
        shouldAnimateTime = false;
        init(context, null);
    }

    public IntervalTimeLeftText(Context context, AttributeSet attrs) {
        super(context, attrs);
        shouldAnimateTime = false;
        init(context, attrs);
    }

    public IntervalTimeLeftText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        shouldAnimateTime = false;
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        interpolator = new LinearInterpolator();

        if (attrs != null) {
            // The base size comes from the XML textSize when one is given; otherwise it stays 0
            // and scaling waits for the first layout.
            TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.textSize});
            if (a != null) {
                baseTextSize = a.getDimension(0, 0);
                a.recycle();
            }
        }

        if (!isInEditMode()) {
            setText("");
        }
    }

    private void animateMillisLeft(int msLeft) {
        if (timeAnimator != null) {
            timeAnimator.cancel();
        }

        // Runs from msLeft down to 0 over msLeft milliseconds, so the shown value falls one
        // millisecond per real millisecond. "MSLeft" resolves to setMSLeft.
        timeAnimator = ObjectAnimator.ofInt(this, "MSLeft", msLeft, 0);
        timeAnimator.setDuration(Math.max(0, msLeft));
        timeAnimator.setInterpolator(interpolator);
        timeAnimator.start();
    }

    /**
     * Not private, so it can be overridden within the package; false turns off both the
     * layout-based base size and the length-based shrinking.
     */
    boolean allowsScaling() { return true; }

    private void adjustTextSize(CharSequence charSequence) {
        // check if we have a base text size to work with (and don't scale if not)
        if (baseTextSize != 0 && allowsScaling()) {
            // Example: with a base of 30 px, "1:05" (4 chars) stays at 30 px, while "12:34" (5
            // chars) becomes 30 / 1.3 ≈ 23.1 px.
            float size = (charSequence == null || charSequence.length() <= 4) ? baseTextSize : baseTextSize / 1.3f;
            setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
    }

    private void resetText() {
        setText("");
        cancelAnimation();
    }

    private void cancelAnimation() {
        if (timeAnimator != null) {
            timeAnimator.cancel();
        }
        timeAnimator = null;
    }

    public void onReceive(Intent intent) {
        if ("tick".equalsIgnoreCase(intent.getAction())) {
            setMSLeft(intent.getIntExtra("interval_left", 0));
        } else if ("workout_paused".equalsIgnoreCase(intent.getAction())) {
            cancelAnimation();
        } else if ("workout_interval_changed".equalsIgnoreCase(intent.getAction())) {
            // Without animation, or when paused, the static interval_left value is shown instead.
            if (intent.getBooleanExtra("workout_running", false) && getShouldAnimateTime()) {
                long currentTime = System.currentTimeMillis();
                long endTime = intent.getLongExtra("interval_ends_at", currentTime);
                // A missing end time defaults to now and yields 0; a past one is clamped to 0.
                int msLeft = (int) Math.max(0, endTime - currentTime);
                animateMillisLeft(msLeft);
            } else {
                setMSLeft(intent.getIntExtra("interval_left", 0));
            }
        } else if ("workout_loaded".equalsIgnoreCase(intent.getAction())
                || "workout_done".equalsIgnoreCase(intent.getAction())
                || "workout_aborted".equalsIgnoreCase(intent.getAction())) {
            resetText();
        }
    }

    public boolean getShouldAnimateTime() {
        return shouldAnimateTime;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (changed && allowsScaling()) {
            // The base is a third of the view height; a 90 px tall view gets 30 px. It is set
            // before super.onLayout and re-applied to the current text.
            baseTextSize = (bottom - top) / 3.0f;
            adjustTextSize(getText());
        }
        super.onLayout(changed, left, top, right, bottom);
    }

    public void setMSLeft(int msLeft) {
        // A zero value is passed to formatDuration as 1.
        setText(DisplayUtils.formatDuration(msLeft == 0 ? 1 : msLeft));
    }

    public void setShouldAnimateTime(boolean animateTime) {
        shouldAnimateTime = animateTime;
    }

    @Override
    public void setText(CharSequence text, TextView.BufferType type) {
        // The size is adjusted before the text is stored, so the new text lays out at its final
        // size.
        adjustTextSize(text);
        super.setText(text, type);
    }

}
