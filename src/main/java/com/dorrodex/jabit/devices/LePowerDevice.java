/*
 * Reads Bluetooth LE cycling power measurement notifications and passes the instantaneous power to
 * the app database, while BleDevice handles the connection.
 */
package com.dorrodex.jabit.devices;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;

import com.dorrodex.jabit.App;
import com.dorrodex.jabit.Database;

import java.util.UUID;

public class LePowerDevice extends BleDevice {
    public LePowerDevice(Context context, BleDeviceInfo deviceInfo) {
        super(context, deviceInfo);
    }

    @Override
    UUID getServiceUuid() {
        return Database.POWER_SERVICE_UUID;
    }

    @Override
    void handleCharacteristic(BluetoothGattCharacteristic characteristic) {
        // The power is a signed 16-bit value at offset 2, just after the 16-bit flags field; the
        // flags themselves are not read.
        int power = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT16, 2);
        App.getInstance().getDatabase().updatePower(power);
    }

    @Override
    UUID getCharacteristicUuid() {
        return Database.POWER_CHARACTERISTIC_UUID;
    }
}
