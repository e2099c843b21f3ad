/*
 * Connection states that the device classes record as a sensor moves from search to live data.
 */
package com.dorrodex.jabit.devices;

public enum DeviceStatus {
    NotConnected,
    Connecting,
    Connected
}
