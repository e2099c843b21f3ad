// Stand-in for the ANT+ plugin's bike power connection: access is never granted (plugin not
// installed, see AntPluginPcc), so no power data ever arrives.
package com.dsi.ant.plugins.antplus.pcc;

import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;

import java.util.EnumSet;

public class AntPlusBikePowerPcc extends AntPluginPcc {

    public interface IRawPowerOnlyDataReceiver {
        void onNewRawPowerOnlyData(long estTimestamp, EnumSet<EventFlag> eventFlags, long powerOnlyUpdateEventCount,
                                   int instantaneousPower, long accumulatedPower);
    }

    private AntPlusBikePowerPcc(int antDeviceNumber, String deviceName) {
        super(antDeviceNumber, deviceName);
    }

    /**
     * Drops the receiver, which the plugin would call.
     */
    public void subscribeRawPowerOnlyDataEvent(IRawPowerOnlyDataReceiver receiver) {
    }
}
