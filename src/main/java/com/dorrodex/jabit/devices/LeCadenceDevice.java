/*
 * Turns notifications from a Bluetooth LE cycling speed and cadence sensor into cadence in
 * revolutions per minute. The value comes from the change in the cumulative crank count and crank
 * event time between two consecutive notifications.
 */
package com.dorrodex.jabit.devices;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;

import com.dorrodex.jabit.App;
import com.dorrodex.jabit.Database;

import java.util.UUID;

public class LeCadenceDevice extends BleDevice {
    /**
     * -1 means no earlier sample exists yet, so the first crank reading only primes these fields
     * and reports nothing.
     */
    private int previousCrankRevs = -1;
    private int previousEventTime = -1;

    public LeCadenceDevice(Context context, BleDeviceInfo deviceInfo) {
        super(context, deviceInfo);
    }

    @Override
    UUID getServiceUuid() {
        return Database.CADENCE_SERVICE_UUID;
    }

    @Override
    void handleCharacteristic(BluetoothGattCharacteristic characteristic) {
        int flags = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
        // Bit 0 signals that 6 bytes of wheel data come first, which are skipped; bit 1 signals
        // crank data. Without crank data nothing is reported.
        boolean hasWheel = (flags & 0x01) != 0;
        boolean hasCrank = (flags & 0x02) != 0;

        int offset = 1;
        if (hasWheel) {
            offset += 6;
        }

        if (hasCrank) {
            int crankRevs = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, offset);
            offset += 2;
            int eventTime = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, offset);

            if (previousCrankRevs != -1) {
                // 16-bit counters wrap around
                int time;
                // Example of a wrap: an earlier time of 65000 and a new time of 500 give 65536 +
                // 500 - 65000 = 1036.
                if (previousEventTime > eventTime) {
                    time = 65536 + eventTime - previousEventTime;
                } else {
                    time = eventTime - previousEventTime;
                }

                // An unchanged event time means no new crank event. Returning here avoids dividing
                // by zero and leaves the previous sample in place.
                if (time == 0) {
                    return;
                }

                // Event times count in 1/1024 s. For example, 2 revolutions over 1024 ticks is 2
                // per second, which is reported as 120.
                float seconds = time / 1024.0f;

                int revs;
                if (previousCrankRevs > crankRevs) {
                    revs = 65536 + crankRevs - previousCrankRevs;
                } else {
                    revs = crankRevs - previousCrankRevs;
                }

                App.getInstance().getDatabase().updateCadence((int) ((revs / seconds) * 60.0));
            }

            previousCrankRevs = crankRevs;
            previousEventTime = eventTime;
        }
    }

    @Override
    UUID getCharacteristicUuid() {
        return Database.CADENCE_CHARACTERISTIC_UUID;
    }
}
