/*
 * Describes a classic Bluetooth device by wrapping its BluetoothDevice, with a mutable connection
 * status that starts as NotConnected. Ids use the "bt:" prefix, so the same address seen over LE
 * ("le:") still gets a different id.
 */
package com.dorrodex.jabit.devices;

import android.bluetooth.BluetoothDevice;

public class BluetoothDeviceInfo implements Device {
    private final BluetoothDevice bluetoothDevice;

    private DeviceStatus status;

    public BluetoothDeviceInfo(BluetoothDevice bluetoothDevice) {
        this.bluetoothDevice = bluetoothDevice;
        this.status = DeviceStatus.NotConnected;
    }

    public BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }

    @Override
    public String getId() {
        return "bt:" + bluetoothDevice.getAddress();
    }

    @Override
    public String getName() {
        return bluetoothDevice.getName();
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
