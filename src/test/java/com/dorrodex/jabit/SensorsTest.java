/*
 * Robolectric tests for Bluetooth LE sensors. setUp enables the shadow adapter, grants coarse
 * location and names a remote device. The helpers play the sensor's side: offer adds a service
 * with a notifying measurement and reports the connection, notify sends one measurement, and
 * reconnectSaved stores a device preference and calls Database.init as a start would. Tests cover
 * scanning and connecting from the device list, reconnection of a saved sensor, a sensor lacking
 * its service, ANT search without its plugin, heart rate and power on the main screen, and cadence
 * across the crank counter wrap.
 */
package com.dorrodex.jabit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dorrodex.jabit.devices.DeviceHolder;
import com.dorrodex.jabit.devices.DeviceStatus;
import com.dorrodex.jabit.service.IWorkout;
import com.dorrodex.jabit.service.IWorkoutService;
import com.dorrodex.jabitapp.R;
import com.dorrodex.jabitcommon.DisplayUtils;
import com.dorrodex.jabitcommon.models.Intensity;
import com.dorrodex.jabitcommon.models.Interval;
import com.dorrodex.jabitcommon.models.Workout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;
import java.util.UUID;

/** J19–J20: sensors found, connected, dropped and reconnected; their values on the main screen. */
@RunWith(RobolectricTestRunner.class)
public class SensorsTest {

    /**
     * The heart-rate sensor's address, also part of the "le:" id saved in preferences.
     */
    private static final String ADDRESS = "00:11:22:33:44:55";
    private SharedPreferences prefs;
    private BluetoothDevice sensor;

    @Before
    public void setUp() {
        Host.install();
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        sensor = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
        shadowOf(sensor).setName("HRM");
    }

    private Activity mainScreen() {
        // With the licence accepted, the splash leads straight on; 10 s lets it pass before
        // following to the activity it starts.
        prefs.edit().putBoolean("eula_accepted", true).commit();
        Activity splash = Host.start(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
        Host.advance(Duration.ofSeconds(10));
        return Host.follow(splash);
    }

    /** The sensor's side of a connection: a service whose measurement's config descriptor reads {@code config}. */
    private static BluetoothGattCharacteristic offer(BluetoothGatt gatt, UUID serviceUuid, UUID measurementUuid,
                                                     byte[] config) {
        // Builds the sensor's service with one notifying measurement characteristic that carries
        // the standard client configuration descriptor.
        BluetoothGattService service = new BluetoothGattService(serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic measurement = new BluetoothGattCharacteristic(measurementUuid,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        BluetoothGattDescriptor descriptor = new BluetoothGattDescriptor(Database.CLIENT_CONFIG_UUID,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE);
        // Under the Bluetooth client configuration rules, {0, 0} means notifications are off and
        // {1, 0} means they are on, which decides whether the app must write to enable them.
        descriptor.setValue(config);
        measurement.addDescriptor(descriptor);
        service.addCharacteristic(measurement);
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).allowCharacteristicNotification(measurement);
        // Reports the connection through the app's own callback, then idles so the app can run its
        // service discovery and setup.
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS,
                BluetoothProfile.STATE_CONNECTED);
        Host.idle();
        return measurement;
    }

    private static void notify(BluetoothGatt gatt, BluetoothGattCharacteristic measurement, int... bytes) {
        // Takes ints so values above 127, such as 150 or 0xff, can be written; the byte cast keeps
        // their low 8 bits.
        byte[] value = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            value[i] = (byte) bytes[i];
        }
        measurement.setValue(value);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, measurement, value);
        Host.idle();
    }

    private static String row(ListView list, int position) {
        // Builds the row view straight from the adapter and joins its two text lines with " / ".
        View view = list.getAdapter().getView(position, null, list);
        return ((TextView) view.findViewById(android.R.id.text1)).getText() + " / "
                + ((TextView) view.findViewById(android.R.id.text2)).getText();
    }

    private static int paintedColor(View view) {
        // A one-element array, so the anonymous canvas can store the colour.
        final int[] color = {0};
        // Draws onto a canvas that records the paint of the last rounded rectangle drawn; it stays
        // 0 if none is drawn.
        view.draw(new Canvas() {
            @Override
            public void drawRoundRect(RectF rect, float rx, float ry, Paint paint) {
                color[0] = paint.getColor();
            }
        });
        return color[0];
    }

    /** Saves the sensor under {@code pref}, as a connect did, and lets Database.init reconnect it as at a start. */
    private static BluetoothGatt reconnectSaved(SharedPreferences prefs, String pref, BluetoothDevice sensor) {
        // The "le:" plus address form is what a connect from the device list saves, as the scan
        // test checks.
        prefs.edit().putString(pref, "le:" + sensor.getAddress()).commit();
        App.getInstance().getDatabase().init();
        List<BluetoothGatt> gatts = shadowOf(sensor).getBluetoothGatts();
        // The newest GATT, opened by this init.
        return gatts.get(gatts.size() - 1);
    }

    @Test
    public void j19_scanFindsHeartRateSensorTapConnectsTapAgainReleases() {
        Activity main = mainScreen();
        main.findViewById(R.id.connect_bt_device).performClick(); // the drawer's Sensors row
        Activity list = Host.follow(main);
        assertEquals(DeviceListActivity.class, list.getClass());

        shadowOf(list).clickMenuItem(R.id.action_scan);
        // Returns the single active LE scan callback the scan started, through which an advert is
        // fed in by hand.
        BluetoothAdapter.LeScanCallback scan = shadowOf(BluetoothAdapter.getDefaultAdapter()).getSingleLeScanCallback();
        // Flags, then the complete list of 16-bit services: 0x180D Heart Rate.
        scan.onLeScan(sensor, -60, new byte[]{2, 0x01, 0x06, 3, 0x03, 0x0d, 0x18, 0, 0});
        Host.idle();
        ListView rows = list.findViewById(R.id.device_list);
        assertEquals(1, rows.getAdapter().getCount());
        assertEquals("HRM / Heart rate: NotConnected", row(rows, 0));

        // Tapping the row connects: it shows Connecting and saves the "le:" id under the
        // heart-rate preference.
        shadowOf(rows).performItemClick(0);
        Host.idle();
        assertEquals("HRM / Heart rate: Connecting", row(rows, 0));
        assertEquals("le:" + ADDRESS, prefs.getString("device_hr", ""));
        BluetoothGatt gatt = shadowOf(sensor).getBluetoothGatts().get(0);
        // Once the heart-rate service is offered with notifications off, the row turns Connected.
        offer(gatt, Database.HR_SERVICE_UUID, Database.HR_CHARACTERISTIC_UUID, new byte[]{0, 0});
        assertEquals("HRM / Heart rate: Connected", row(rows, 0));

        // A second tap releases the sensor: its GATT closes, the preference is blanked, the row
        // goes and the empty view shows.
        shadowOf(rows).performItemClick(0);
        Host.idle();
        assertTrue(shadowOf(gatt).isClosed());
        assertEquals("", prefs.getString("device_hr", "none"));
        assertEquals(0, rows.getAdapter().getCount());
        assertEquals(View.VISIBLE, list.findViewById(R.id.no_items).getVisibility());
    }

    @Test
    public void savedSensorReconnectsAtStartAndAfterDrop() {
        BluetoothGatt gatt = reconnectSaved(prefs, "device_hr", sensor);
        List<DeviceHolder> held = App.getInstance().getDatabase().getDevices();
        assertEquals(1, held.size());
        assertEquals("le:" + ADDRESS, held.get(0).getDevice().getId());
        // Until the sensor offers its services, the held device stays Connecting.
        assertEquals(DeviceStatus.Connecting, held.get(0).getDevice().getStatus());

        // A sensor that already notifies is not written to again.
        offer(gatt, Database.HR_SERVICE_UUID, Database.HR_CHARACTERISTIC_UUID, new byte[]{1, 0});
        assertEquals(DeviceStatus.Connected, held.get(0).getDevice().getStatus());
        assertNull(shadowOf(gatt).getLatestWrittenBytes());

        // A dropped link is reconnected: the shadow GATT reports connected again and the device
        // still reads Connected.
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS,
                BluetoothProfile.STATE_DISCONNECTED);
        Host.idle();
        assertTrue(shadowOf(gatt).isConnected());
        assertEquals(DeviceStatus.Connected, held.get(0).getDevice().getStatus());
    }

    @Test
    public void sensorWithoutItsServiceStaysNotConnected() {
        BluetoothGatt gatt = reconnectSaved(prefs, "device_hr", sensor);
        // The sensor is saved for heart rate but offers only a power service, so it stays
        // NotConnected.
        offer(gatt, Database.POWER_SERVICE_UUID, Database.POWER_CHARACTERISTIC_UUID, new byte[]{0, 0});
        assertEquals(DeviceStatus.NotConnected, App.getInstance().getDatabase().getDevices().get(0).getDevice().getStatus());
    }

    @Test
    public void antSearchWithoutThePluginAddsNothing() {
        // The device list opened directly; without the ANT plugin the ANT search adds no device,
        // saves nothing and leaves the empty view.
        Activity list = Host.start(DeviceListActivity.class, new Intent());
        shadowOf(list).clickMenuItem(R.id.action_ant_hr);
        Host.idle();
        assertTrue(App.getInstance().getDatabase().getDevices().isEmpty());
        assertEquals("", prefs.getString("device_hr", ""));
        assertEquals(View.VISIBLE, list.findViewById(R.id.no_items).getVisibility());
    }

    @Test
    public void j20_heartRateReachesScreenAndZone_lowPowerTurnsTooLow() throws Exception {
        BluetoothDevice meter = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:66");
        // Zones and target indicators on, current values hidden, and a power meter saved before
        // the start so it is reconnected with the main screen.
        prefs.edit().putBoolean("pref_show_hr_zones", true).putBoolean("pref_target_indicators", true)
                .putBoolean("hide_currents", true).putString("device_power", "le:" + meter.getAddress()).commit();
        Activity main = mainScreen();
        BluetoothGatt gatt = reconnectSaved(prefs, "device_hr", sensor);
        BluetoothGattCharacteristic hr = offer(gatt, Database.HR_SERVICE_UUID, Database.HR_CHARACTERISTIC_UUID,
                new byte[]{0, 0});

        // Flags 0x10 set the RR-interval bit and leave bit 0 clear, so the rate is one byte, 150,
        // followed by the RR interval 0x0190.
        notify(gatt, hr, 0x10, 150, 0x90, 0x01); // 8-bit form, followed by an RR interval
        TextView shown = main.findViewById(R.id.current_heart_rate);
        assertEquals("150", shown.getText().toString());
        // The fitted size stays within the layout's maximumTextSize, 28sp (28 px at this density).
        assertTrue(shown.getTextSize() <= 28f);
        View zone = main.findViewById(R.id.current_heart_rate_zone);
        assertEquals(View.VISIBLE, zone.getVisibility());
        // The zone badge must paint the Moderate colour for 150 bpm; paintedColor reads the colour
        // it draws.
        assertEquals(DisplayUtils.getIntensityColor(main, Intensity.Moderate, false), paintedColor(zone));
        // Flag bit 0 set means a 16-bit rate: 0x2c, 0x01 in little-endian order is 300.
        notify(gatt, hr, 0x01, 0x2c, 0x01); // 16-bit form: 300
        assertEquals("300", shown.getText().toString());

        // One 60 s Hard interval with a 200 W target, so the 150 W reading below falls short of
        // it.
        Workout workout = new Workout("sensor_test");
        workout.setName("Power");
        workout.setDescription("");
        Interval interval = new Interval();
        interval.setIntensity(Intensity.Hard);
        interval.setLengthInSeconds(60);
        interval.setTargetPower(200);
        workout.addInterval(interval);
        // The player service's binder, as MainActivity reaches it through App.
        IWorkoutService player = IWorkoutService.Stub.asInterface(Host.workoutService.onBind(new Intent()));
        player.setWorkout(new IWorkout(workout));
        Host.idle();
        player.play();
        Host.idle();
        // The power meter's GATT, opened because its preference was saved before the start.
        BluetoothGatt powerGatt = shadowOf(meter).getBluetoothGatts().get(0);
        BluetoothGattCharacteristic power = offer(powerGatt, Database.POWER_SERVICE_UUID,
                Database.POWER_CHARACTERISTIC_UUID, new byte[]{0, 0});
        notify(powerGatt, power, 0, 0, 150, 0); // flags, then 150 W
        TextView watts = main.findViewById(R.id.current_power);
        assertEquals("150", watts.getText().toString());
        // 150 W against the 200 W target shows in the too-low colour.
        assertEquals(main.getColor(R.color.colorIndicatorTooLow), watts.getCurrentTextColor());
        // Auto-hide would fade the targets out after 10 s; off target they stay up.
        Host.advance(Duration.ofSeconds(15));
        // After 15 s, off target, the targets table stays fully visible.
        assertEquals(1f, main.findViewById(R.id.targets_table).getAlpha(), 0f);
    }

    @Test
    public void cadenceComesFromCrankRevolutionsAcrossTheCounterWrap() {
        List<Intent> cadence = Host.broadcasts("current_cadence");
        // The same sensor, saved this time as the cadence device.
        BluetoothGatt gatt = reconnectSaved(prefs, "device_cadence", sensor);
        BluetoothGattCharacteristic csc = offer(gatt, Database.CADENCE_SERVICE_UUID,
                Database.CADENCE_CHARACTERISTIC_UUID, new byte[]{0, 0});
        // Wheel and crank data; crank revolutions, then the last crank event in 1/1024 s.
        notify(gatt, csc, 0x03, 9, 9, 9, 9, 9, 9, 0xff, 0xff, 0xe8, 0xfd); // 65535 revs at 65000
        // Crank revolutions wrap from 65535 to 1, which is 2, and event time wraps from 65000 to
        // 500, which is 1036/1024 s.
        notify(gatt, csc, 0x03, 9, 9, 9, 9, 9, 9, 0x01, 0x00, 0xf4, 0x01); // 1 rev at 500: 2 revs in 1036
        notify(gatt, csc, 0x03, 9, 9, 9, 9, 9, 9, 0x01, 0x00, 0xf4, 0x01); // no new crank event
        // Only one broadcast: the first reading gives no earlier event to compare, and the third
        // repeats the second.
        assertEquals(1, cadence.size());
        // 2 revolutions in 1036/1024 s is 2 × 60 × 1024 / 1036 ≈ 118.6 rpm, reported as 118.
        assertEquals(118, cadence.get(0).getIntExtra("current_value", -1));
    }
}
