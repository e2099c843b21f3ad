/*
 * An auto-resizing text view that shows a live value received over a local broadcast and colors it
 * when the value is outside a target range. The receiver is registered while the view is attached,
 * using the action from getIntentFilter, which subclasses replace to listen for other values. Each
 * value or target change goes through updateText, which sets the text and color and sends
 * "off_target_changed" whenever the off-target state flips. The values 0 and -1 mean no reading or
 * no target throughout.
 */
package com.dorrodex.jabitcommon.views;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;

import com.dorrodex.jabitcommon.AppResources;

public class CurrentHrText extends AutoResizeTextView {
    /**
     * Captured after construction, so it holds the color from XML or the theme and is restored
     * whenever the value is in range.
     */
    protected int defaultTextColor;
    private int currentValue;
    private int targetValue;
    private int tolerance;
    /**
     * Read by isOffTarget; compared in setOffTarget to send a broadcast only on changes.
     */
    private boolean offTarget;

    public CurrentHrText(Context context) {
        super(context);
        initialize(context);
    }

    public CurrentHrText(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    public CurrentHrText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(context);
    }

    /**
     * Created once per view so the same receiver instance can be unregistered on detach.
     */
    private final BroadcastReceiver valueReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onValueReceived(intent);
        }
    };

    private void initialize(Context context) {
        // The parent constructor runs first, so the text color read here already includes any XML
        // styling.
        defaultTextColor = getCurrentTextColor();
        currentValue = 0;
        tolerance = 0;
    }

    private void onValueReceived(Intent intent) {
        // A broadcast without the extra yields -1, which shows as blank text and clears the
        // off-target state.
        currentValue = intent.getIntExtra("current_value", -1);
        updateText();
    }

    // Shows the current value and colors it when it lies outside target +/- tolerance.
    private void updateText() {
        // No reading shows empty text rather than 0 or -1.
        setText((currentValue == -1 || currentValue == 0) ? "" : String.valueOf(currentValue));

        Boolean offTarget = false;
        // Coloring needs a real target, a real reading and a tolerance other than -1; otherwise
        // the default color is used and the state is not off target.
        if ((targetValue != 0 && targetValue != -1 &&
                currentValue != 0 && currentValue != -1) && tolerance != -1) {
            // With target 140 and tolerance 5, 134 is too low, 146 too high, and 135 to 145
            // inclusive keep the default color.
            if (currentValue < targetValue - tolerance) {
                setTextColor(ContextCompat.getColor(getContext(), AppResources.Colors.colorIndicatorTooLow));
                offTarget = true;
            } else if (currentValue > targetValue + tolerance) {
                setTextColor(ContextCompat.getColor(getContext(), AppResources.Colors.colorIndicatorTooHigh));
                offTarget = true;
            } else {
                setTextColor(defaultTextColor);
            }
        } else {
            setTextColor(defaultTextColor);
        }
        setOffTarget(offTarget);
    }

    private void setOffTarget(Boolean offTarget) {
        // The broadcast carries no data, so receivers call isOffTarget on the view to learn the
        // new state.
        if (offTarget != this.offTarget) {
            // LocalBroadcastManager.sendBroadcast queues the delivery, so the field below is
            // already updated by the time receivers run on the main thread.
            Intent changeIntent = new Intent("off_target_changed");
            LocalBroadcastManager.getInstance(getContext())
                    .sendBroadcast(changeIntent);
        }
        this.offTarget = offTarget;
    }

    /**
     * The current reading is checked against the new target at once, without waiting for the next
     * broadcast.
     */
    public void setTarget(int target, int tolerance) {
        targetValue = target;
        this.tolerance = tolerance;
        updateText();
    }

    public boolean isOffTarget() {
        return offTarget;
    }

    /**
     * Subclasses override this to choose the action; the receiver is registered with whichever
     * filter the runtime type returns.
     */
    IntentFilter getIntentFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("current_hr");
        return filter;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Each attach starts blank so a value from an earlier attachment is not shown.
        currentValue = 0;
        setText("");
        // Registration here and unregistration on detach keep the receiver active only while the
        // view is attached.
        LocalBroadcastManager.getInstance(getContext())
                .registerReceiver(valueReceiver, getIntentFilter());
    }

    @Override
    protected void onDetachedFromWindow() {
        LocalBroadcastManager.getInstance(getContext())
                .unregisterReceiver(valueReceiver);
        super.onDetachedFromWindow();
    }
}
