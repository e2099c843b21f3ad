package com.dorrodex.jabit;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.dorrodex.jabit.devices.AntBikePowerDevice;
import com.dorrodex.jabit.devices.AntCadenceDevice;
import com.dorrodex.jabit.devices.AntDevice;
import com.dorrodex.jabit.devices.AntDeviceInfo;
import com.dorrodex.jabit.devices.AntHeartRateDevice;
import com.dorrodex.jabit.devices.BleDeviceInfo;
import com.dorrodex.jabit.devices.Device;
import com.dorrodex.jabit.devices.DeviceHolder;
import com.dorrodex.jabit.devices.DeviceStatus;
import com.dorrodex.jabit.devices.LeCadenceDevice;
import com.dorrodex.jabit.devices.LeHeartRateDevice;
import com.dorrodex.jabit.devices.LePowerDevice;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

/**
 * Hub of the connected sensors. Holds at most one sensor of each kind (heart rate, power,
 * cadence), keeps the chosen ones in the settings so they reconnect on the next start, and sends
 * every reading as a local broadcast ("current_hr", "current_power", "current_cadence") with the
 * extras "current_value" and "current_value_ts". Any change of the list or of a sensor's status is
 * announced with "devices_update". Readings and status changes may come from any thread.
 */
public class Database {
    /**
     * Example: "180d" expands to 0000180d-0000-1000-8000-00805f9b34fb.
     */
    public static final UUID HR_SERVICE_UUID = gattUuid("180d");
    public static final UUID HR_CHARACTERISTIC_UUID = gattUuid("2a37");
    public static final UUID POWER_SERVICE_UUID = gattUuid("1818");
    public static final UUID POWER_CHARACTERISTIC_UUID = gattUuid("2a63");
    public static final UUID CADENCE_SERVICE_UUID = gattUuid("1816");
    public static final UUID CADENCE_CHARACTERISTIC_UUID = gattUuid("2a5b");
    public static final UUID CLIENT_CONFIG_UUID = gattUuid("2902");

    private final Context context;
    /**
     * Guarded by its own monitor; callers outside get a copy from getDevices.
     */
    private final List<DeviceHolder> devices = new ArrayList<>();

    public Database(Context context) {
        // The holders built in reconnect get this context, so no Activity is held by them.
        this.context = context.getApplicationContext();
    }

    /**
     * Expands a 16-bit Bluetooth SIG number to its full UUID on the Bluetooth base UUID.
     */
    private static UUID gattUuid(String shortId) {
        return UUID.fromString("0000" + shortId + "-0000-1000-8000-00805f9b34fb");
    }

    /**
     * Reconnects the sensors saved in the settings. The holders connect from their constructors.
     */
    public void init() {
        AppPreferences settings = App.getInstance().getSettings();
        reconnect(HR_SERVICE_UUID, settings.getDeviceHr());
        reconnect(POWER_SERVICE_UUID, settings.getDevicePower());
        reconnect(CADENCE_SERVICE_UUID, settings.getDeviceCadence());
    }

    /**
     * Ids are "le:" plus a Bluetooth address or "ant:" plus an ANT+ device number; anything else is
     * ignored, as is a Bluetooth sensor on a device without Bluetooth. The kind is the sensor's
     * GATT service.
     */
    private void reconnect(UUID kind, String id) {
        DeviceHolder holder = null;
        // The saved id must not be null. An empty id, as removeDevice saves, matches neither
        // prefix and adds nothing.
        if (id.startsWith("le:")) {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter == null) {
                return;
            }
            // Strips "le:". No scan took place, so the signal strength is given as 0.
            holder = newLeDevice(context, kind, new BleDeviceInfo(adapter.getRemoteDevice(id.substring(3)), 0));
        } else if (id.startsWith("ant:")) {
            // A number part that is not a decimal int throws NumberFormatException.
            int number = Integer.parseInt(id.substring(4));
            if (HR_SERVICE_UUID.equals(kind)) {
                holder = new AntHeartRateDevice(context, new AntDeviceInfo(number, "ANT+ " + number, DeviceType.HEARTRATE));
            } else if (POWER_SERVICE_UUID.equals(kind)) {
                holder = new AntBikePowerDevice(context, new AntDeviceInfo(number, "ANT+ " + number, DeviceType.BIKE_POWER));
            } else {
                holder = new AntCadenceDevice(context, new AntDeviceInfo(number, "ANT+ " + number, DeviceType.BIKE_CADENCE));
            }
        }

        if (holder != null) {
            // Only the list change is locked; the broadcast goes out after the lock is dropped.
            synchronized (devices) {
                devices.add(holder);
            }
            broadcastDevicesUpdate();
        }
    }

    public void updateHeartrate(int bpm) {
        broadcastValue("current_hr", bpm);
    }

    public void updatePower(int watts) {
        broadcastValue("current_power", watts);
    }

    public void updateCadence(int rpm) {
        broadcastValue("current_cadence", rpm);
    }

    public void updateDeviceStatus(Device device, DeviceStatus status) {
        // A null device still announces an update, so listeners re-read the list.
        if (device != null) {
            device.setStatus(status);
        }
        broadcastDevicesUpdate();
    }

    /**
     * Registers a sensor found by an ANT+ search under the identity the plugin reported.
     */
    public void addAntDevice(AntDevice<?> holder, int antDeviceNumber, String deviceName, DeviceType deviceType) {
        holder.setDevice(new AntDeviceInfo(antDeviceNumber, deviceName, deviceType));
        addDevice(holder);
    }

    /**
     * Adds a connected sensor and saves it as the one of its kind. A sensor of the same kind held
     * before is released and dropped.
     */
    public void addDevice(DeviceHolder holder) {
        UUID kind = kindOf(holder);
        // Replaced holders are collected under the lock and released after it, so release never
        // runs while the list is locked.
        List<DeviceHolder> replaced = new ArrayList<>();
        synchronized (devices) {
            for (Iterator<DeviceHolder> it = devices.iterator(); it.hasNext(); ) {
                DeviceHolder held = it.next();
                // At most one holder per kind stays in the list after this loop.
                if (kindOf(held).equals(kind)) {
                    replaced.add(held);
                    it.remove();
                }
            }
            devices.add(holder);
        }
        for (DeviceHolder held : replaced) {
            held.release();
        }
        // The holder must already carry its device here; for ANT+ sensors addAntDevice sets it
        // first.
        setSavedId(kind, holder.getDevice().getId());
        broadcastDevicesUpdate();
    }

    /**
     * Drops a sensor from the list and, when it is the saved one of its kind, from the settings.
     * The caller releases it.
     */
    public void removeDevice(DeviceHolder holder) {
        synchronized (devices) {
            devices.remove(holder);
        }
        UUID kind = kindOf(holder);
        Device device = holder.getDevice();
        // Only the saved sensor clears the setting, so dropping another one of the same kind keeps
        // the saved choice.
        if (device != null && device.getId().equals(getSavedId(kind))) {
            setSavedId(kind, "");
        }
        broadcastDevicesUpdate();
    }

    public List<DeviceHolder> getDevices() {
        synchronized (devices) {
            // A snapshot: callers iterate without the lock, and later changes do not reach it.
            return new ArrayList<>(devices);
        }
    }

    /**
     * The kind of a sensor: the GATT service of its measurement, for ANT+ sensors too.
     */
    static UUID kindOf(DeviceHolder holder) {
        if (holder instanceof LeHeartRateDevice || holder instanceof AntHeartRateDevice) {
            return HR_SERVICE_UUID;
        }
        if (holder instanceof LePowerDevice || holder instanceof AntBikePowerDevice) {
            return POWER_SERVICE_UUID;
        }
        return CADENCE_SERVICE_UUID;
    }

    /**
     * A connection to a Bluetooth LE sensor of the given kind; it starts connecting at once.
     */
    static DeviceHolder newLeDevice(Context context, UUID kind, BleDeviceInfo info) {
        if (HR_SERVICE_UUID.equals(kind)) {
            return new LeHeartRateDevice(context, info);
        } else if (POWER_SERVICE_UUID.equals(kind)) {
            return new LePowerDevice(context, info);
        }
        return new LeCadenceDevice(context, info);
    }

    private String getSavedId(UUID kind) {
        AppPreferences settings = App.getInstance().getSettings();
        if (HR_SERVICE_UUID.equals(kind)) {
            return settings.getDeviceHr();
        } else if (POWER_SERVICE_UUID.equals(kind)) {
            return settings.getDevicePower();
        }
        return settings.getDeviceCadence();
    }

    private void setSavedId(UUID kind, String id) {
        AppPreferences settings = App.getInstance().getSettings();
        if (HR_SERVICE_UUID.equals(kind)) {
            settings.setDeviceHr(id);
        } else if (POWER_SERVICE_UUID.equals(kind)) {
            settings.setDevicePower(id);
        } else {
            settings.setDeviceCadence(id);
        }
    }

    private void broadcastValue(String action, int value) {
        Intent intent = new Intent(action);
        intent.putExtra("current_value", value);
        // Wall-clock time when the broadcast is built, in milliseconds.
        intent.putExtra("current_value_ts", System.currentTimeMillis());
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    private void broadcastDevicesUpdate() {
        // Carries no extras; receivers re-read getDevices.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("devices_update"));
    }
}
