// Stand-in for the ANT+ plugin's heart-rate connection: access is never granted (plugin not
// installed, see AntPluginPcc), so no heart-rate data ever arrives.
package com.dsi.ant.plugins.antplus.pcc;

import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;

import java.math.BigDecimal;
import java.util.EnumSet;

public class AntPlusHeartRatePcc extends AntPluginPcc {

    public enum DataState {
    }

    public interface IHeartRateDataReceiver {
        void onNewHeartRateData(long estTimestamp, EnumSet<EventFlag> eventFlags, int computedHeartRate,
                                long heartBeatCount, BigDecimal heartBeatEventTime, DataState dataState);
    }

    private AntPlusHeartRatePcc(int antDeviceNumber, String deviceName) {
        super(antDeviceNumber, deviceName);
    }

    /**
     * Drops the receiver, which the plugin would call.
     */
    public void subscribeHeartRateDataEvent(IHeartRateDataReceiver receiver) {
    }
}
