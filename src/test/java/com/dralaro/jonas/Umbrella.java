/*
 * Plays the umbrella's side of a Bluetooth LE link on Robolectric shadows. The constructor builds
 * two primary services around the characteristics, and advertise feeds the phone's LE scans.
 * connect hooks into the phone's newest GATT connection and brings it up, after which
 * notifyBattery and leave drive that link. connect must run before notifyBattery and leave,
 * because both use the connection and phone callback it stores.
 */
package com.dralaro.jonas;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The umbrella, played on Robolectric's Bluetooth LE shadows: it advertises as JONAS, serves the
 * battery (2a19) and alert (2a06) characteristics, and keeps the bytes the phone writes to it.
 */
class Umbrella {
    /**
     * This is the device's one address; tests save it as the paired umbrella and compare stored
     * values against it.
     */
    static final String ADDRESS = "00:11:22:33:AA:BB";

    final BluetoothAdapter adapter;
    final BluetoothDevice device;
    final BluetoothGattCharacteristic battery = new BluetoothGattCharacteristic(uuid(0x2a19),
            BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
            BluetoothGattCharacteristic.PERMISSION_READ);
    final BluetoothGattCharacteristic alert = new BluetoothGattCharacteristic(uuid(0x2a06),
            BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
    /** What the phone wrote to the alert characteristic, a byte each. */
    final List<Integer> received = new ArrayList<>();
    private final BluetoothGattService[] services;
    /**
     * connect sets this to the phone's newest connection; it stays null until the first connect.
     */
    private BluetoothGatt gatt;
    /**
     * This is the phone's own callback, kept so that the wrapper in connect can pass events on to
     * it.
     */
    private BluetoothGattCallback phone;

    Umbrella(Context context, String name) {
        adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName(name);
        // This is the battery characteristic's first descriptor, where a test checks that the
        // phone wrote the notification enable value.
        battery.addDescriptor(new BluetoothGattDescriptor(uuid(0x2902), BluetoothGattDescriptor.PERMISSION_WRITE));
        BluetoothGattService batteryService = new BluetoothGattService(uuid(0x180f), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        batteryService.addCharacteristic(battery);
        BluetoothGattService alertService = new BluetoothGattService(uuid(0x1802), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        alertService.addCharacteristic(alert);
        services = new BluetoothGattService[] {batteryService, alertService};
    }

    private static UUID uuid(int shortUuid) {
        // Fills the 16-bit id into the fixed 128-bit form, so 0x2a19 gives
        // 00002a19-0000-1000-8000-00805f9b34fb.
        return UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", shortUuid));
    }

    /** Its advertisement reaches the phone's LE scans. */
    void advertise() {
        for (BluetoothAdapter.LeScanCallback scan : shadowOf(adapter).getLeScanCallbacks()) {
            // The device is reported with signal strength -60 and an empty advertisement to every
            // scan callback registered at that moment.
            scan.onLeScan(device, -60, new byte[0]);
        }
    }

    /** The link the phone asked for comes up. */
    void connect() {
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        // Only a connection the phone opened since the last call is rewired. Services are
        // therefore added and the callback wrapped once per connection, while a repeated connect
        // just reports the link up again.
        if (gatt != gatts.get(gatts.size() - 1)) {
            gatt = gatts.get(gatts.size() - 1);
            for (BluetoothGattService service : services) {
                shadowOf(gatt).addDiscoverableService(service);
            }
            phone = shadowOf(gatt).getGattCallback();
            // The wrapper passes connection and discovery events on to the phone but keeps writes:
            // the first byte of each written value goes to received instead of to the phone.
            shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
                @Override
                public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                    phone.onConnectionStateChange(gatt, status, newState);
                }

                @Override
                public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                    phone.onServicesDiscovered(gatt, status);
                }

                @Override
                public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                    // The byte is widened with its sign, so 0xC2 is stored as -62.
                    received.add((int) characteristic.getValue()[0]);
                }
            });
        }
        shadowOf(gatt).notifyConnection(ADDRESS);
    }

    /** Sends a battery value (or an event code) on the battery characteristic. */
    void notifyBattery(int value) {
        battery.setValue(new byte[] {(byte) value});
        // The change is delivered straight to the phone's callback, as if the umbrella had
        // notified it.
        phone.onCharacteristicChanged(gatt, battery, battery.getValue());
    }

    /** Goes out of range. */
    void leave() {
        shadowOf(gatt).notifyDisconnection(ADDRESS);
    }
}
