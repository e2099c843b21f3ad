/*
 * Lets the user view and change the sensors the database holds. One list shows the database's held
 * sensors first and this screen's own BLE scan results after them. Tapping a row either releases
 * and removes a held sensor, or connects a found one through Database.addDevice. A time-limited
 * scan, started from the menu, feeds onDeviceFound on the UI thread, which keeps only sensors
 * advertising a known service and skips addresses already shown. Every change, whether made here
 * or announced by the database's devices_update broadcast, ends in refresh, which takes a new held
 * snapshot and redraws the list.
 */
package com.dorrodex.jabit;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelUuid;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dorrodex.jabit.devices.AntBikePowerDevice;
import com.dorrodex.jabit.devices.AntCadenceDevice;
import com.dorrodex.jabit.devices.AntHeartRateDevice;
import com.dorrodex.jabit.devices.BleDeviceInfo;
import com.dorrodex.jabit.devices.Device;
import com.dorrodex.jabit.devices.DeviceHolder;
import com.dorrodex.jabitapp.R;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Lists the held sensors followed by the BLE sensors found by a scan. Tapping a found sensor
 * connects it, tapping a held one drops it.
 */
public class DeviceListActivity extends Activity {

    /**
     * The services a scan result must advertise to get a row; the matched one also decides which
     * kind of connection a tap builds.
     */
    private static final UUID[] SERVICES = {
            Database.HR_SERVICE_UUID, Database.POWER_SERVICE_UUID, Database.CADENCE_SERVICE_UUID
    };

    /**
     * Created with the activity on the main thread, so the scan timeout posted to it also runs
     * there and may touch scanning and the list.
     */
    private final Handler handler = new Handler();
    /**
     * A copy from Database.getDevices, replaced on each refresh rather than edited, so rows do not
     * shift while the database list changes on another thread.
     */
    private List<DeviceHolder> held = new ArrayList<>();
    /**
     * Scan results of this screen only; they reach the database only when tapped, and a row leaves
     * this list once it is connected.
     */
    private final List<FoundDevice> found = new ArrayList<>();
    private BaseAdapter adapter;
    private View emptyView;
    /**
     * Set from startLeScan until stopScan; it keeps a second scan and a second timeout from
     * starting, and makes stopScan harmless when nothing runs.
     */
    private boolean scanning;

    private static class FoundDevice {
        final BleDeviceInfo info;
        final UUID service;

        FoundDevice(BleDeviceInfo info, UUID service) {
            this.info = info;
            this.service = service;
        }
    }

    /**
     * Database may send devices_update from any thread, but LocalBroadcastManager delivers it on
     * the main thread, so refresh may touch the adapter here.
     */
    private final BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refresh();
        }
    };

    private final BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
            // Scan results arrive on a binder thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onDeviceFound(device, rssi, scanRecord);
                }
            });
        }
    };

    /**
     * Ends a scan after its time limit; stopScan removes it again when the scan stops earlier.
     */
    private final Runnable stopScanRunnable = new Runnable() {
        @Override
        public void run() {
            stopScan();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_list);

        getActionBar().setDisplayHomeAsUpEnabled(true);

        emptyView = findViewById(R.id.no_items);
        adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                // Held sensors come first, then found ones: with 2 held and 3 found there are 5
                // rows, and row 2 is found.get(0).
                return held.size() + found.size();
            }

            @Override
            public Object getItem(int position) {
                return position < held.size() ? held.get(position) : found.get(position - held.size());
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = convertView != null ? convertView
                        : getLayoutInflater().inflate(android.R.layout.simple_list_item_2, parent, false);
                Device device;
                UUID service;
                // Held rows take their kind from the holder's class and found rows from the
                // matched service; a sensor with an empty name is shown by its id.
                if (position < held.size()) {
                    device = held.get(position).getDevice();
                    service = Database.kindOf(held.get(position));
                } else {
                    FoundDevice f = found.get(position - held.size());
                    device = f.info;
                    service = f.service;
                }
                ((TextView) view.findViewById(android.R.id.text1)).setText(
                        TextUtils.isEmpty(device.getName()) ? device.getId() : device.getName());
                ((TextView) view.findViewById(android.R.id.text2)).setText(
                        kindName(service) + ": " + device.getStatus());
                return view;
            }
        };

        ListView listView = (ListView) findViewById(R.id.device_list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onRowClicked(position);
            }
        });

        // Unregistered in onDestroy, so the list follows database changes for the whole life of
        // the activity, paused or not.
        LocalBroadcastManager.getInstance(this).registerReceiver(updateReceiver, new IntentFilter("devices_update"));
        refresh();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // No scan outlasts the visible screen; stopScan also cancels the pending timeout.
        stopScan();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateReceiver);
        super.onDestroy();
    }

    private void refresh() {
        // The new snapshot comes before the notify, so getCount and getView see the same held
        // list; the empty view shows only when held and found are both empty.
        held = App.getInstance().getDatabase().getDevices();
        adapter.notifyDataSetChanged();
        emptyView.setVisibility(adapter.getCount() == 0 ? View.VISIBLE : View.GONE);
    }

    private void onRowClicked(int position) {
        if (position < held.size()) {
            DeviceHolder holder = held.get(position);
            // Released here because removeDevice leaves releasing to its caller; removeDevice also
            // clears the saved id if this was the saved sensor of its kind.
            holder.release();
            App.getInstance().getDatabase().removeDevice(holder);
        } else {
            // The holder connects at once and outlives this screen, so it gets the app context.
            FoundDevice f = found.remove(position - held.size());
            // addDevice releases any held sensor of the same kind and saves this one's id;
            // removing the row from found first keeps the sensor from showing twice after the
            // refresh.
            App.getInstance().getDatabase().addDevice(Database.newLeDevice(getApplicationContext(), f.service, f.info));
        }
        refresh();
    }

    private void onDeviceFound(BluetoothDevice device, int rssi, byte[] scanRecord) {
        UUID service = null;
        // Every advertised service is checked without stopping, so the last match wins: a record
        // listing 1818 and then 180d gives heart rate.
        for (ParcelUuid uuid : BleDeviceInfo.parseServiceUuids(scanRecord)) {
            for (UUID known : SERVICES) {
                if (known.equals(uuid.getUuid())) {
                    service = known;
                }
            }
        }
        if (service == null)
            return;

        // One row per address: a sensor already listed or held is not added again.
        String id = "le:" + device.getAddress();
        for (DeviceHolder holder : held) {
            if (id.equals(holder.getDevice().getId()))
                return;
        }
        for (FoundDevice f : found) {
            if (id.equals(f.info.getId()))
                return;
        }

        // The signal strength is the one from the first sighting; later results for the same
        // address return above and never update it.
        found.add(new FoundDevice(new BleDeviceInfo(device, rssi), service));
        refresh();
    }

    private static String kindName(UUID service) {
        if (Database.HR_SERVICE_UUID.equals(service))
            return "Heart rate";
        if (Database.POWER_SERVICE_UUID.equals(service))
            return "Power";
        // Any other service counts as cadence, the same default Database.kindOf uses.
        return "Cadence";
    }

    private void scan() {
        BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
        if (bluetooth == null) {
            Toast.makeText(this, "Bluetooth is not available", Toast.LENGTH_SHORT).show();
            return;
        }
        if (!bluetooth.isEnabled()) {
            // Asks the system to turn Bluetooth on and returns; no result is awaited, so the user
            // taps scan again.
            startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
            return;
        }
        // From API 23 a BLE scan finds nothing without the location permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Request code 1 is the one onRequestPermissionsResult checks before starting the
            // scan.
            requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
            return;
        }
        if (scanning)
            return;

        scanning = true;
        bluetooth.startLeScan(scanCallback);
        // The scan lasts 10000 ms, ten seconds, before stopScanRunnable ends it.
        handler.postDelayed(stopScanRunnable, 10000);
    }

    private void stopScan() {
        if (!scanning)
            return;

        scanning = false;
        handler.removeCallbacks(stopScanRunnable);
        BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
        if (bluetooth != null) {
            // stopLeScan needs the same callback instance that startLeScan got.
            bluetooth.stopLeScan(scanCallback);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A cancelled request gives an empty result array, and that case, like a denial, leaves
        // the scan unstarted.
        if (requestCode == 1 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            scan();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.device_list, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.action_scan:
                scan();
                return true;
            // The ANT+ search needs the Activity; a sensor it finds registers itself with the
            // database.
            case R.id.action_ant_hr:
                new AntHeartRateDevice(this);
                return true;
            case R.id.action_ant_power:
                new AntBikePowerDevice(this);
                return true;
            case R.id.action_ant_cadence:
                new AntCadenceDevice(this);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
