/*
 * Text that shows workout progress from broadcasts: current over total when the interval changes,
 * the total count when a workout loads, and blank on abort.
 */
package com.dorrodex.jabitcommon.views;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;

import java.util.Locale;

public class IntervalIndexText extends IntervalTimeLeftText {

    public IntervalIndexText(Context context) {
        super(context);
    }

    public IntervalIndexText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IntervalIndexText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Actions are compared ignoring case, and any other action, including workout_done, leaves the
     * last count shown.
     */
    @Override
    public void onReceive(Intent intent) {
        if ("workout_interval_changed".equalsIgnoreCase(intent.getAction())) {
            int total = intent.getIntExtra("interval_num_total", 0);
            int current = intent.getIntExtra("interval_num_current", 0);
            // The current index arrives zero-based, so current 2 of total 5 shows "3/5"; missing
            // extras default to 0 and show "1/0". The number is formatted with the default locale.
            String text = String.format(Locale.getDefault(), "%d/%d", current + 1, total);
            setText(text);
        } else if ("workout_loaded".equalsIgnoreCase(intent.getAction())) {
            int total = intent.getIntExtra("interval_num_total", 0);
            String text = String.format(Locale.getDefault(), "%d", total);
            setText(text);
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
