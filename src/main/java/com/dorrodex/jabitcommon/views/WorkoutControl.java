/*
 * Common contract for workout views that react to broadcast intents and can be shown or hidden.
 */
package com.dorrodex.jabitcommon.views;

import android.content.Intent;

public interface WorkoutControl {
    void onReceive(Intent intent);
    void setVisibility(int visibility);
}
