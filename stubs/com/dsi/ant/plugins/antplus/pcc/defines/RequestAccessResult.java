// Stand-in for the ANT+ plugin's RequestAccessResult.
package com.dsi.ant.plugins.antplus.pcc.defines;

public enum RequestAccessResult {
    SUCCESS,
    DEPENDENCY_NOT_INSTALLED
}
