// Stand-in for the ANT+ plugin's DeviceState.
package com.dsi.ant.plugins.antplus.pcc.defines;

public enum DeviceState {
    DEAD,
    CLOSED,
    SEARCHING,
    TRACKING
}
