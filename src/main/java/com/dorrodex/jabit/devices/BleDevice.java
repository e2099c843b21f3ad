/*
 * Base class for Bluetooth LE sensors. The constructor connects right away, and the GATT callbacks
 * then run a chain: connection, service discovery, a read of the characteristic's client-config
 * descriptor, enabling notifications (writing the descriptor first if needed), and finally
 * Connected. Each step writes its outcome to the database, and any failure sets NotConnected.
 * After setup, each notification of the subclass's characteristic goes to handleCharacteristic.
 * Connection-state changes are handled on the main looper, and release nulls gatt so that events
 * from the old connection are dropped.
 */
package com.dorrodex.jabit.devices;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.dorrodex.jabit.App;
import com.dorrodex.jabit.Database;

import java.util.Arrays;
import java.util.UUID;

abstract class BleDevice extends DeviceHolder {
    private Context context;
    /**
     * Bound to the main looper so that connection-state handling runs off the thread the GATT
     * callbacks arrive on.
     */
    private Handler handler;
    private BluetoothGatt gatt;
    /**
     * Set during readCharacteristicDescriptor; the descriptor callbacks use it to turn on local
     * notification delivery.
     */
    private BluetoothGattCharacteristic characteristic;
    private BluetoothGattCallback gattCallback;

    public BleDevice(Context context, BleDeviceInfo deviceInfo) {
        super(deviceInfo);
        this.context = context;
        this.handler = new Handler(context.getMainLooper());
        connect();
    }

    private void connect() {
        App.getInstance().getDatabase().updateDeviceStatus(getDevice(), DeviceStatus.Connecting);
        gattCallback = new BluetoothGattCallback() {
            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                super.onCharacteristicChanged(gatt, characteristic);
                // Notifications for other characteristics are ignored.
                if (getCharacteristicUuid().equals(characteristic.getUuid())) {
                    handleCharacteristic(characteristic);
                }
            }

            @Override
            public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
                Log.d("Bluetooth LeConnection", "onConnectionStateChange: " + status + " state: " + newState + " gatt: " + gatt.hashCode());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (this) {
                            // Events from a connection that has been released or replaced are
                            // dropped; gatt objects are compared by identity.
                            if (BleDevice.this.gatt == null || BleDevice.this.gatt != gatt) {
                                return;
                            }

                            // Only a successful connect starts discovery, and a disconnect retries
                            // on the same gatt. Other combinations, such as connected with a
                            // failure status, are ignored.
                            if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                                onConnected();
                            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                                reconnect();
                            }
                        }
                    }
                });
            }

            @Override
            public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                super.onDescriptorRead(gatt, descriptor, status);
                // A read that arrives after release, or a failed read, ends setup as NotConnected.
                if (BleDevice.this.gatt == null || status != BluetoothGatt.GATT_SUCCESS) {
                    App.getInstance().getDatabase().updateDeviceStatus(getDevice(), DeviceStatus.NotConnected);
                    return;
                }

                if (descriptor.getUuid().equals(Database.CLIENT_CONFIG_UUID)) {
                    // If the sensor already has notifications enabled, only local delivery is
                    // switched on here. Otherwise the descriptor is written, and onDescriptorWrite
                    // completes the setup.
                    if (Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                        if (characteristic == null || BleDevice.this.gatt == null) {
                            App.getInstance().getDatabase().updateDeviceStatus(getDevice(), DeviceStatus.NotConnected);
                            return;
                        }

                        BleDevice.this.gatt.setCharacteristicNotification(characteristic, true);
                        App.getInstance().getDatabase().updateDeviceStatus(getDevice(), DeviceStatus.Connected);
                    } else {
                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        if (!BleDevice.this.gatt.writeDescriptor(descriptor)) {
                            App.getInstance().getDatabase().updateDeviceStatus(getDevice(), DeviceStatus.NotConnected);
                        }
                    }
                } else {
                    // Only the client-config descriptor is ever read, so any other descriptor
                    // counts as a failure.
                    App.getInstance().getDatabase().updateDeviceStatus(BleDevice.this.getDevice(), DeviceStatus.NotConnected);
                }
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                super.onDescriptorWrite(gatt, descriptor, status);
                // Local delivery is enabled only after the write succeeds, and the result decides
                // the status.
                if (status == BluetoothGatt.GATT_SUCCESS && characteristic != null && BleDevice.this.gatt != null
                        && BleDevice.this.gatt.setCharacteristicNotification(characteristic, true)) {
                    App.getInstance().getDatabase().updateDeviceStatus(getDevice(), DeviceStatus.Connected);
                } else {
                    App.getInstance().getDatabase().updateDeviceStatus(getDevice(), DeviceStatus.NotConnected);
                }
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                super.onServicesDiscovered(gatt, status);
                // Results for a gatt other than the current one are treated as failures.
                if (status == BluetoothGatt.GATT_SUCCESS && gatt == BleDevice.this.gatt) {
                    readCharacteristicDescriptor();
                } else {
                    App.getInstance().getDatabase().updateDeviceStatus(BleDevice.this.getDevice(), DeviceStatus.NotConnected);
                }
            }
        };

        // autoConnect false makes a direct connection attempt. A null result marks the device
        // NotConnected at once, and nothing retries it.
        gatt = ((BleDeviceInfo) getDevice()).getBluetoothDevice().connectGatt(context, false, gattCallback);

        if (gatt == null) {
            App.getInstance().getDatabase().updateDeviceStatus(getDevice(), DeviceStatus.NotConnected);
        }
    }

    /**
     * Status stays Connecting until the descriptor steps finish. A false return means discovery
     * was never started, so onServicesDiscovered will not follow.
     */
    private void onConnected() {
        App.getInstance().getDatabase().updateDeviceStatus(getDevice(), DeviceStatus.Connecting);

        if (!gatt.discoverServices()) {
            App.getInstance().getDatabase().updateDeviceStatus(getDevice(), DeviceStatus.NotConnected);
        }
    }

    /**
     * Reuses the existing gatt object to attempt the connection again; the status reads
     * NotConnected until a new connected event arrives.
     */
    private void reconnect() {
        App.getInstance().getDatabase().updateDeviceStatus(getDevice(), DeviceStatus.NotConnected);
        gatt.connect();
    }

    /**
     * Looks up the subclass's service and characteristic. Reading the client-config descriptor
     * starts the asynchronous step that onDescriptorRead handles. A missing service or
     * characteristic, or a read that cannot start, falls through to NotConnected.
     */
    private void readCharacteristicDescriptor() {
        Log.d("Bluetooth LeConnection", "onServices mGatt=" + (gatt == null ? "null" : gatt.hashCode()));
        if (gatt != null) {
            BluetoothGattService service = gatt.getService(getServiceUuid());

            if (service != null) {
                Log.d("Bluetooth LeConnection", "onServices: got service");
                characteristic = service.getCharacteristic(getCharacteristicUuid());

                if (characteristic != null) {
                    Log.d("Bluetooth LeConnection", "onServices: got characteristic");
                    BluetoothGattDescriptor descriptor = characteristic.getDescriptor(Database.CLIENT_CONFIG_UUID);

                    if (gatt.readDescriptor(descriptor)) {
                        return;
                    } else {
                        Log.d("Bluetooth LeConnection", "onServices: failed to read characteristic");
                    }
                }
            }

            App.getInstance().getDatabase().updateDeviceStatus(BleDevice.this.getDevice(), DeviceStatus.NotConnected);
        }
    }

    abstract UUID getServiceUuid();

    /**
     * Called directly on the GATT callback thread, not through the handler, once for each
     * notification of the characteristic named by getCharacteristicUuid.
     */
    abstract void handleCharacteristic(BluetoothGattCharacteristic characteristic);

    abstract UUID getCharacteristicUuid();

    @Override
    public void release() {
        try {
            // The field is cleared before disconnecting and closing, so connection events posted
            // afterwards fail the identity check and are dropped. The status is set to
            // NotConnected even if closing throws.
            synchronized (this) {
                if (gatt != null) {
                    BluetoothGatt gatt = this.gatt;
                    this.gatt = null;
                    gatt.disconnect();
                    gatt.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        App.getInstance().getDatabase().updateDeviceStatus(getDevice(), DeviceStatus.NotConnected);
    }
}
