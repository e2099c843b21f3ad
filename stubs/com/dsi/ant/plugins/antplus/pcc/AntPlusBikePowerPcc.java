// Stand-in for the ANT+ plugin's bike power connection: access is never granted (plugin not
// installed, see AntPluginPcc), so no power data ever arrives.
package com.dsi.ant.plugins.antplus.pcc;

import android.app.Activity;
import android.content.Context;

import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.dsi.ant.plugins.antplus.pccbase.PccReleaseHandle;

import java.util.EnumSet;

public class AntPlusBikePowerPcc extends AntPluginPcc {

    public interface IRawPowerOnlyDataReceiver {
        void onNewRawPowerOnlyData(long estTimestamp, EnumSet<EventFlag> eventFlags, long powerOnlyUpdateEventCount,
                                   int instantaneousPower, long accumulatedPower);
    }

    private IRawPowerOnlyDataReceiver rawPowerOnlyDataReceiver;

    private AntPlusBikePowerPcc(int antDeviceNumber, String deviceName) {
        super(antDeviceNumber, deviceName);
    }

    public static PccReleaseHandle<AntPlusBikePowerPcc> requestAccess(
            Activity activity, Context context,
            IPluginAccessResultReceiver<AntPlusBikePowerPcc> resultReceiver,
            IDeviceStateChangeReceiver stateReceiver) {
        return answerNotInstalled(resultReceiver);
    }

    public static PccReleaseHandle<AntPlusBikePowerPcc> requestAccess(
            Context context, int antDeviceNumber, int searchProximityThreshold,
            IPluginAccessResultReceiver<AntPlusBikePowerPcc> resultReceiver,
            IDeviceStateChangeReceiver stateReceiver) {
        return answerNotInstalled(resultReceiver);
    }

    public void subscribeRawPowerOnlyDataEvent(IRawPowerOnlyDataReceiver receiver) {
        rawPowerOnlyDataReceiver = receiver;
    }
}
