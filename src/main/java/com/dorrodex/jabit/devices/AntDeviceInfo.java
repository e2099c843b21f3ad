/*
 * Describes one ANT+ sensor by device number, name and type, along with a mutable connection
 * status that starts as NotConnected.
 */
package com.dorrodex.jabit.devices;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceType;

public class AntDeviceInfo implements Device {
    private int antDeviceNumber;
    private String deviceName;
    private DeviceType deviceType;
    private DeviceStatus status;

    public AntDeviceInfo(int antDeviceNumber, String deviceName, DeviceType deviceType) {
        this.antDeviceNumber = antDeviceNumber;
        this.deviceName = deviceName;
        this.deviceType = deviceType;
        this.status = DeviceStatus.NotConnected;
    }

    public int getAntDeviceNumber() {
        return antDeviceNumber;
    }

    public DeviceType getDeviceType() {
        return deviceType;
    }

    @Override
    public String getId() {
        // The "ant:" prefix keeps these ids apart from the "le:" and "bt:" ids of Bluetooth
        // devices; device number 12345 gives "ant:12345".
        return "ant:" + antDeviceNumber;
    }

    @Override
    public String getName() {
        return deviceName;
    }

    @Override
    public DeviceStatus getStatus() {
        return status;
    }

    @Override
    public void setStatus(DeviceStatus status) {
        this.status = status;
    }
}
