/*
 * Base class for ANT+ sensors. The constructor requests plugin access at once, and the plugin
 * answers through onResultReceived, which stores the pcc, subscribes the subclass's data events
 * and applies the initial device state. Later states arrive through onDeviceStateChange, which
 * mirrors them into the database's status for this device. A device built from a type starts a
 * search with no device info until the database registers it. One built from an AntDeviceInfo
 * reconnects to that saved sensor.
 */
package com.dorrodex.jabit.devices;

import android.content.Context;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceType;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.dsi.ant.plugins.antplus.pccbase.PccReleaseHandle;
import com.dorrodex.jabit.App;

public abstract class AntDevice<T extends AntPluginPcc> extends DeviceHolder implements AntPluginPcc.IDeviceStateChangeReceiver, AntPluginPcc.IPluginAccessResultReceiver<T> {
    private Context context;
    private DeviceType deviceType;
    private PccReleaseHandle<T> releaseHandle;
    /**
     * Null until access succeeds and again after release; subclasses read it in their subscribe
     * methods.
     */
    protected T pcc;

    /**
     * deviceType is set only by this constructor; it is used later to register the device found by
     * the search. requestPcc is an overridden method called here, so subclass fields are not yet
     * initialised when it runs.
     */
    public AntDevice(Context context, DeviceType deviceType) {
        super(null);
        this.context = context;
        this.deviceType = deviceType;
        releaseHandle = requestPcc();
    }

    public AntDevice(Context context, AntDeviceInfo deviceInfo) {
        super(deviceInfo);
        this.context = context;
        releaseHandle = requestPcc();
    }

    abstract PccReleaseHandle<T> requestPcc();

    /**
     * The stored Device is read back through getDeviceInfo's cast to AntDeviceInfo, so anything
     * else here would make that cast throw.
     */
    public void setDevice(Device device) {
        this.device = device;
    }

    abstract void subscribeEvents();

    abstract void unsubscribeEvents();

    public Context getContext() {
        return context;
    }

    public AntDeviceInfo getDeviceInfo() {
        return (AntDeviceInfo) super.getDevice();
    }

    @Override
    public void release() {
        // Events are unsubscribed only when access was granted, because the subclasses dereference
        // pcc. Closing the handle is preferred, and releaseAccess is the fallback. Both fields are
        // cleared afterwards, so a second release does nothing.
        if (pcc != null) {
            unsubscribeEvents();
        }

        if (releaseHandle != null) {
            releaseHandle.close();
        } else {
            if (pcc != null) {
                pcc.releaseAccess();
            }
        }
        pcc = null;
        releaseHandle = null;
    }

    @Override
    public Device getDevice() {
        return getDeviceInfo();
    }

    @Override
    public void onDeviceStateChange(DeviceState deviceState) {
        // DEAD marks the device NotConnected, releases plugin access and removes it from the
        // database. TRACKING, SEARCHING and CLOSED map to Connected, Connecting and NotConnected.
        // Any other state leaves the status unchanged.
        if (deviceState == DeviceState.DEAD) {
            App.getInstance().getDatabase().updateDeviceStatus(getDeviceInfo(), DeviceStatus.NotConnected);
            release();
            App.getInstance().getDatabase().removeDevice(this);
        } else if (deviceState == DeviceState.TRACKING) {
            App.getInstance().getDatabase().updateDeviceStatus(getDeviceInfo(), DeviceStatus.Connected);
        } else if (deviceState == DeviceState.SEARCHING) {
            App.getInstance().getDatabase().updateDeviceStatus(getDeviceInfo(), DeviceStatus.Connecting);
        } else if (deviceState == DeviceState.CLOSED) {
            App.getInstance().getDatabase().updateDeviceStatus(getDeviceInfo(), DeviceStatus.NotConnected);
        }
    }

    @Override
    public void onResultReceived(T pcc, RequestAccessResult requestAccessResult, DeviceState deviceState) {
        if (requestAccessResult == RequestAccessResult.SUCCESS) {
            // A device started by search has no info yet, so it is registered using the plugin's
            // device number and name and the type given at construction.
            if (getDeviceInfo() == null) {
                App.getInstance().getDatabase().addAntDevice(this, pcc.getAntDeviceNumber(), pcc.getDeviceName(), deviceType);
            }
            // pcc must be stored before subscribeEvents, which uses the field. The initial state
            // is then handled as if it had just changed.
            this.pcc = pcc;
            subscribeEvents();
            onDeviceStateChange(deviceState);
        } else {
            // A failed search has no device info to update, so only a saved device gets marked
            // NotConnected.
            if (getDeviceInfo() != null) {
                App.getInstance().getDatabase().updateDeviceStatus(getDeviceInfo(), DeviceStatus.NotConnected);
            }
        }
    }
}
