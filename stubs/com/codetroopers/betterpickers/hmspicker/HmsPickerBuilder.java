// Replacement for betterpickers' HmsPickerBuilder: sets up and shows an HmsPickerDialogFragment.
package com.codetroopers.betterpickers.hmspicker;

import android.app.FragmentManager;

import java.util.ArrayList;
import java.util.List;

public class HmsPickerBuilder {

    private FragmentManager manager;
    private int styleResId;
    private int timeInSeconds;
    private final List<HmsPickerDialogFragment.HmsPickerDialogHandlerV2> handlers = new ArrayList<>();

    public HmsPickerBuilder setFragmentManager(FragmentManager manager) {
        this.manager = manager;
        return this;
    }

    public HmsPickerBuilder setStyleResId(int styleResId) {
        this.styleResId = styleResId;
        return this;
    }

    public HmsPickerBuilder setTimeInSeconds(int timeInSeconds) {
        this.timeInSeconds = timeInSeconds;
        return this;
    }

    public HmsPickerBuilder addHmsPickerDialogHandler(HmsPickerDialogFragment.HmsPickerDialogHandlerV2 handler) {
        handlers.add(handler);
        return this;
    }

    public void show() {
        HmsPickerDialogFragment fragment = HmsPickerDialogFragment.newInstance(styleResId, timeInSeconds);
        fragment.setHandlers(handlers);
        fragment.show(manager, "hms_dialog");
    }
}
