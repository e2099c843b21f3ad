// Stand-in for the ANT+ plugin's DeviceType: the sensor kinds the app connects to.
package com.dsi.ant.plugins.antplus.pcc.defines;

public enum DeviceType {
    BIKE_POWER,
    BIKE_CADENCE,
    BIKE_SPDCAD,
    HEARTRATE
}
