/*
 * Connects to an ANT+ bike power sensor through the ANT+ plugin and passes each raw instantaneous
 * power reading to the app database. AntDevice calls requestPcc from its constructor and calls
 * subscribeEvents once access is granted.
 */
package com.dorrodex.jabit.devices;

import android.app.Activity;
import android.content.Context;

import com.dsi.ant.plugins.antplus.pcc.AntPlusBikePowerPcc;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceType;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pccbase.PccReleaseHandle;
import com.dorrodex.jabit.App;

import java.util.EnumSet;

public class AntBikePowerDevice extends AntDevice<AntPlusBikePowerPcc> {
    public AntBikePowerDevice(Context context) {
        super(context, DeviceType.BIKE_POWER);
    }

    public AntBikePowerDevice(Context context, AntDeviceInfo deviceInfo) {
        super(context, deviceInfo);
    }

    @Override
    PccReleaseHandle<AntPlusBikePowerPcc> requestPcc() {
        // With no stored device info, the plugin's own search UI is used, which requires the
        // context to be an Activity. With saved info, the stored device number is requested
        // directly.
        if (getDeviceInfo() == null) {
            return AntPlusBikePowerPcc.requestAccess((Activity) getContext(), getContext(), this, this);
        } else {
            return AntPlusBikePowerPcc.requestAccess(getContext(), getDeviceInfo().getAntDeviceNumber(), 0, this, this);
        }
    }

    @Override
    void subscribeEvents() {
        pcc.subscribeRawPowerOnlyDataEvent(new AntPlusBikePowerPcc.IRawPowerOnlyDataReceiver() {
            @Override
            public void onNewRawPowerOnlyData(long estTimestamp,
                                              EnumSet<EventFlag> eventFlags,
                                              long eventCount,
                                              int instantPower,
                                              long accumulatedPower) {
                // Only instantPower is used; the event count and accumulated power are ignored.
                App.getInstance().getDatabase().updatePower(instantPower);
            }
        });
    }

    @Override
    void unsubscribeEvents() {
        // Passing null drops the listener, so power updates stop reaching the database after
        // release.
        pcc.subscribeRawPowerOnlyDataEvent(null);
    }
}
