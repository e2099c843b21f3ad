// Stand-in for the ANT+ plugin's PccReleaseHandle: closing it before the access answer arrives
// cancels that answer.
package com.dsi.ant.plugins.antplus.pccbase;

import android.os.Handler;

public class PccReleaseHandle<T extends AntPluginPcc> {

    private final Handler handler;
    private final Runnable answer;

    PccReleaseHandle(Handler handler, Runnable answer) {
        this.handler = handler;
        this.answer = answer;
    }

    public void close() {
        // Only cancels a pending answer; there is no connection to release.
        handler.removeCallbacks(answer);
    }
}
