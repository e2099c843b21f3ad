/*
 * A single-line text that updates from workout broadcasts handed to onReceive. It shows the
 * current interval name, the workout name or a done message, and goes blank when the workout is
 * aborted.
 */
package com.dorrodex.jabitcommon.views;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;

import com.dorrodex.jabitcommon.AppResources;

public class IntervalDescriptionText extends IntervalTimeLeftText {

    public IntervalDescriptionText(Context context) {
        super(context);
        init();
    }

    public IntervalDescriptionText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public IntervalDescriptionText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Keeps the text to a single line however long the name is.
        setSingleLine();
    }

    /**
     * Actions are compared ignoring case, and any other action leaves the text unchanged.
     * setSelected(true) marks the view selected after each new text, which a single-line TextView
     * with marquee ellipsizing needs before it will scroll.
     */
    @Override
    public void onReceive(Intent intent) {
        if ("workout_interval_changed".equalsIgnoreCase(intent.getAction())) {
            setText(intent.getStringExtra("interval_name"));
            setSelected(true);
        } else if ("workout_loaded".equalsIgnoreCase(intent.getAction())) {
            setText(intent.getStringExtra("workout_name"));
            setSelected(true);
        } else if ("workout_done".equalsIgnoreCase(intent.getAction())) {
            setText(AppResources.Strings.workout_done);
            setSelected(true);
        } else if ("workout_aborted".equalsIgnoreCase(intent.getAction())) {
            setText("");
        }
    }

    /**
     * Returns false for the base class's scaling hook.
     */
    @Override
    protected boolean allowsScaling() {
        return false;
    }
}
