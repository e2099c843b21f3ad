// Stand-in for the ANT+ plugin's bike cadence connection: access is never granted (plugin not
// installed, see AntPluginPcc), so no cadence data ever arrives.
package com.dsi.ant.plugins.antplus.pcc;

import android.content.Context;

import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.dsi.ant.plugins.antplus.pccbase.PccReleaseHandle;

import java.math.BigDecimal;
import java.util.EnumSet;

public class AntPlusBikeCadencePcc extends AntPluginPcc {

    public interface ICalculatedCadenceReceiver {
        void onNewCalculatedCadence(long estTimestamp, EnumSet<EventFlag> eventFlags, BigDecimal calculatedCadence);
    }

    private AntPlusBikeCadencePcc(int antDeviceNumber, String deviceName) {
        super(antDeviceNumber, deviceName);
    }

    public static PccReleaseHandle<AntPlusBikeCadencePcc> requestAccess(
            Context context, int antDeviceNumber, int searchProximityThreshold, boolean isSpeedCadenceCombinedSensor,
            IPluginAccessResultReceiver<AntPlusBikeCadencePcc> resultReceiver,
            IDeviceStateChangeReceiver stateReceiver) {
        return answerNotInstalled(resultReceiver);
    }

    /**
     * The body is empty, so the receiver is dropped; the real plugin keeps it and calls it with
     * each new cadence.
     */
    public void subscribeCalculatedCadenceEvent(ICalculatedCadenceReceiver receiver) {
    }
}
