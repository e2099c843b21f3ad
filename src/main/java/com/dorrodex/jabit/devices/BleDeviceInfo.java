/*
 * Describes a Bluetooth LE device found in a scan, together with its signal strength and a mutable
 * connection status that starts as NotConnected. parseServiceUuids turns raw advertisement bytes
 * into the list of service UUIDs the device advertises.
 */
package com.dorrodex.jabit.devices;

import android.bluetooth.BluetoothDevice;
import android.os.ParcelUuid;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BleDeviceInfo implements Device {
    private final BluetoothDevice bluetoothDevice;
    private final int rssi;
    private DeviceStatus status;

    public BleDeviceInfo(BluetoothDevice bluetoothDevice, int rssi) {
        this.bluetoothDevice = bluetoothDevice;
        this.rssi = rssi;
        this.status = DeviceStatus.NotConnected;
    }

    /**
     * The data is a run of structures, each made of a length byte, a type byte and data, where the
     * length counts the type byte plus the data. A 16-bit UUID is read little-endian and placed
     * into the base-UUID pattern: the bytes 03 03 34 12 give length 3, type 3 and the short
     * 0x1234, which becomes 00001234-0000-1000-8000-00805f9b34fb, leaving length 1 and ending the
     * inner loop. A 128-bit entry with length 17 yields one UUID, whose first eight bytes form the
     * low half.
     */
    public static List<ParcelUuid> parseServiceUuids(byte[] advertisedData) {
        List<ParcelUuid> uuids = new ArrayList<>();

        ByteBuffer buffer = ByteBuffer.wrap(advertisedData).order(ByteOrder.LITTLE_ENDIAN);
        while (buffer.remaining() > 2) {
            byte length = buffer.get();
            // A zero length marks the padding after the last structure, so parsing stops there.
            if (length == 0) break;

            byte type = buffer.get();
            switch (type) {
                case 0x02: // Partial list of 16-bit UUIDs
                case 0x03: // Complete list of 16-bit UUIDs
                    while (length >= 2) {
                        uuids.add(new ParcelUuid(UUID.fromString(String.format(
                                "%08x-0000-1000-8000-00805f9b34fb", buffer.getShort()))));
                        length -= 2;
                    }
                    break;

                case 0x06: // Partial list of 128-bit UUIDs
                case 0x07: // Complete list of 128-bit UUIDs
                    while (length >= 16) {
                        long lsb = buffer.getLong();
                        long msb = buffer.getLong();
                        uuids.add(new ParcelUuid(new UUID(msb, lsb)));
                        length -= 16;
                    }
                    break;

                default:
                    // The type byte has already been read, so only length - 1 data bytes are
                    // skipped.
                    buffer.position(buffer.position() + length - 1);
                    break;
            }
        }

        return uuids;
    }

    public int getRssi() {
        return rssi;
    }

    public BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }

    @Override
    public String getId() {
        // The "le:" prefix plus the hardware address keeps these ids distinct from classic
        // Bluetooth and ANT+ ids.
        return "le:" + bluetoothDevice.getAddress();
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
