/*
 * Common contract for sensor descriptions: a stable id, a display name, and a status that device
 * classes update.
 */
package com.dorrodex.jabit.devices;

public interface Device {
    String getId();

    String getName();

    DeviceStatus getStatus();

    void setStatus(DeviceStatus status);
}
