/*
 * Connects to an ANT+ bike cadence sensor through the ANT+ plugin and sends each calculated
 * cadence to the app database as a whole number. AntDevice drives the flow: it calls requestPcc in
 * its constructor and subscribeEvents after access succeeds.
 */
package com.dorrodex.jabit.devices;

import android.app.Activity;
import android.content.Context;

import com.dsi.ant.plugins.antplus.pcc.AntPlusBikeCadencePcc;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceType;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pccbase.PccReleaseHandle;
import com.dorrodex.jabit.App;

import java.math.BigDecimal;
import java.util.EnumSet;

public class AntCadenceDevice extends AntDevice<AntPlusBikeCadencePcc> {
    public AntCadenceDevice(Context context) {
        super(context, DeviceType.BIKE_CADENCE);
    }

    public AntCadenceDevice(Context context, AntDeviceInfo deviceInfo) {
        super(context, deviceInfo);
    }

    @Override
    PccReleaseHandle<AntPlusBikeCadencePcc> requestPcc() {
        if (getDeviceInfo() == null) {
            // Searching through the plugin UI needs an Activity, so this branch casts the context.
            return AntPlusBikeCadencePcc.requestAccess((Activity) getContext(), getContext(), this, this);
        } else {
            // For a saved device, the boolean tells the plugin whether the sensor is a combined
            // speed-and-cadence unit, based on the stored type being BIKE_SPDCAD.
            return AntPlusBikeCadencePcc.requestAccess(getContext(), getDeviceInfo().getAntDeviceNumber(), 0, getDeviceInfo().getDeviceType() == DeviceType.BIKE_SPDCAD, this, this);
        }
    }

    @Override
    void subscribeEvents() {
        pcc.subscribeCalculatedCadenceEvent(new AntPlusBikeCadencePcc.ICalculatedCadenceReceiver() {
            @Override
            public void onNewCalculatedCadence(long estTimestamp, EnumSet<EventFlag> eventFlags, final BigDecimal calculatedCadence) {
                // intValue drops the fraction, so a cadence of 87.9 is stored as 87.
                App.getInstance().getDatabase().updateCadence(calculatedCadence.intValue());
            }
        });
    }

    @Override
    void unsubscribeEvents() {
        pcc.subscribeCalculatedCadenceEvent(null);
    }
}
