/*
 * Connects to an ANT+ heart rate strap through the ANT+ plugin and passes every computed heart
 * rate to the app database. AntDevice calls requestPcc during construction and subscribeEvents
 * once access succeeds.
 */
package com.dorrodex.jabit.devices;

import android.app.Activity;
import android.content.Context;

import com.dsi.ant.plugins.antplus.pcc.AntPlusHeartRatePcc;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceType;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pccbase.PccReleaseHandle;
import com.dorrodex.jabit.App;

import java.math.BigDecimal;
import java.util.EnumSet;

public class AntHeartRateDevice extends AntDevice<AntPlusHeartRatePcc> {
    public AntHeartRateDevice(Context context) {
        super(context, DeviceType.HEARTRATE);
    }

    public AntHeartRateDevice(Context context, AntDeviceInfo deviceInfo) {
        super(context, deviceInfo);
    }

    @Override
    PccReleaseHandle<AntPlusHeartRatePcc> requestPcc() {
        if (getDeviceInfo() == null) {
            // No saved info means a plugin-driven search, which needs the context to be an
            // Activity. Otherwise the stored device number is used.
            return AntPlusHeartRatePcc.requestAccess((Activity) getContext(), getContext(), this, this);
        } else {
            return AntPlusHeartRatePcc.requestAccess(getContext(), getDeviceInfo().getAntDeviceNumber(), 0, this, this);
        }
    }

    @Override
    void subscribeEvents() {
        pcc.subscribeHeartRateDataEvent(new AntPlusHeartRatePcc.IHeartRateDataReceiver() {
            @Override
            public void onNewHeartRateData(long estTimestamp, EnumSet<EventFlag> eventFlags, final int computedHeartRate, long heartBeatCount, BigDecimal heartBeatEventTime, AntPlusHeartRatePcc.DataState dataState) {
                // The computed value is forwarded as received; neither dataState nor the beat
                // count is checked.
                App.getInstance().getDatabase().updateHeartrate(computedHeartRate);
            }
        });
    }

    @Override
    void unsubscribeEvents() {
        // A null receiver removes the subscription when the device is released.
        pcc.subscribeHeartRateDataEvent(null);
    }
}
