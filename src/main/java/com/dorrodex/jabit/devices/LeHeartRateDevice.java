/*
 * Reads Bluetooth LE heart rate measurement notifications and passes each heart rate value to the
 * app database. BleDevice handles the connection and notification setup.
 */
package com.dorrodex.jabit.devices;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;

import com.dorrodex.jabit.App;
import com.dorrodex.jabit.Database;

import java.util.UUID;

public class LeHeartRateDevice extends BleDevice {
    public LeHeartRateDevice(Context context, BleDeviceInfo deviceInfo) {
        super(context, deviceInfo);
    }

    @Override
    UUID getServiceUuid() {
        return Database.HR_SERVICE_UUID;
    }

    @Override
    void handleCharacteristic(BluetoothGattCharacteristic characteristic) {
        boolean sixteenBit = (characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0) & 0x01) != 0;
        // The reading starts at offset 1, after the flags byte. Its width follows bit 0 of the
        // flags.
        int heartRate = characteristic.getIntValue(sixteenBit ? BluetoothGattCharacteristic.FORMAT_UINT16 : BluetoothGattCharacteristic.FORMAT_UINT8, 1);
        // Example: a flags byte of 0x01 followed by 0x48 0x00 reads as the little-endian 16-bit
        // value 72; with flags 0x00, the single byte 0x48 also gives 72.
        App.getInstance().getDatabase().updateHeartrate(heartRate);
    }

    @Override
    UUID getCharacteristicUuid() {
        return Database.HR_CHARACTERISTIC_UUID;
    }
}
