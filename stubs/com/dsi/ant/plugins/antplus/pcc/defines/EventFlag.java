// Stand-in for the ANT+ plugin's EventFlag: the flags of a data event. The stand-in sends no events.
package com.dsi.ant.plugins.antplus.pcc.defines;

public enum EventFlag {
}
