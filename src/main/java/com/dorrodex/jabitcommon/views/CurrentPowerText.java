/*
 * Shows live power the same way CurrentHrText shows heart rate, swapping only the broadcast action
 * it listens for.
 */
package com.dorrodex.jabitcommon.views;

import android.content.Context;
import android.content.IntentFilter;
import android.util.AttributeSet;

public class CurrentPowerText extends CurrentHrText {
    public CurrentPowerText(Context context) {
        super(context);
    }

    public CurrentPowerText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CurrentPowerText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The value still arrives in the "current_value" extra and uses the same target and tolerance
     * coloring.
     */
    @Override
    protected IntentFilter getIntentFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("current_power");
        return filter;
    }
}
