package com.dorrodex.jabit.devices;

/**
 * One live sensor connection, wrapping the identity of the sensor it talks to. The identity is
 * null while an ANT+ search has not found a sensor yet.
 */
public abstract class DeviceHolder {
    protected Device device;

    public DeviceHolder(Device device) {
        this.device = device;
    }

    public Device getDevice() {
        return device;
    }

    /**
     * Closes the connection. The holder is not used again afterwards.
     */
    public abstract void release();
}
