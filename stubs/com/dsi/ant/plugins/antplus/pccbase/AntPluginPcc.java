// Stand-in for the ANT+ plugin's AntPluginPcc: the ANT+ plugin service is not installed, so every
// access request is answered, on the main thread after the request returns, with
// DEPENDENCY_NOT_INSTALLED and a DEAD device. No connection (pcc) is ever made.
package com.dsi.ant.plugins.antplus.pccbase;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;

public abstract class AntPluginPcc {

    public interface IPluginAccessResultReceiver<T> {
        void onResultReceived(T result, RequestAccessResult resultCode, DeviceState initialDeviceState);
    }

    public interface IDeviceStateChangeReceiver {
        void onDeviceStateChange(DeviceState newDeviceState);
    }

    private final int antDeviceNumber;
    private final String deviceName;

    protected AntPluginPcc(int antDeviceNumber, String deviceName) {
        this.antDeviceNumber = antDeviceNumber;
        this.deviceName = deviceName;
    }

    /** Access through the plugin's search screen; the same for every sensor kind. */
    public static <T extends AntPluginPcc> PccReleaseHandle<T> requestAccess(
            Activity activity, Context context,
            IPluginAccessResultReceiver<T> resultReceiver, IDeviceStateChangeReceiver stateReceiver) {
        return answerNotInstalled(resultReceiver);
    }

    /** Access to the device with the given number; the same for heart rate and power. */
    public static <T extends AntPluginPcc> PccReleaseHandle<T> requestAccess(
            Context context, int antDeviceNumber, int searchProximityThreshold,
            IPluginAccessResultReceiver<T> resultReceiver, IDeviceStateChangeReceiver stateReceiver) {
        return answerNotInstalled(resultReceiver);
    }

    protected static <T extends AntPluginPcc> PccReleaseHandle<T> answerNotInstalled(
            final IPluginAccessResultReceiver<T> resultReceiver) {
        Handler handler = new Handler(Looper.getMainLooper());
        Runnable answer = new Runnable() {
            @Override
            public void run() {
                resultReceiver.onResultReceived(null, RequestAccessResult.DEPENDENCY_NOT_INSTALLED, DeviceState.DEAD);
            }
        };
        handler.post(answer);
        // Closing the handle removes the queued answer, so the receiver is never called.
        return new PccReleaseHandle<T>(handler, answer);
    }

    public int getAntDeviceNumber() {
        return antDeviceNumber;
    }

    public String getDeviceName() {
        return deviceName;
    }

    /**
     * Does nothing, as no connection is ever made.
     */
    public void releaseAccess() {
    }
}
