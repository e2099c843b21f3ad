/*
 * Shows live cadence the same way CurrentHrText shows heart rate, replacing only the broadcast
 * action it listens for.
 */
package com.dorrodex.jabitcommon.views;

import android.content.Context;
import android.content.IntentFilter;
import android.util.AttributeSet;

public class CurrentCadenceText extends CurrentHrText {
    public CurrentCadenceText(Context context) {
        super(context);
    }

    public CurrentCadenceText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CurrentCadenceText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected IntentFilter getIntentFilter() {
        // The payload is still read from the "current_value" extra by the parent class.
        IntentFilter filter = new IntentFilter();
        filter.addAction("current_cadence");
        return filter;
    }
}
