/*
 * Keeps at most one GATT link, in mBluetoothGatt. The static fields mConnectionState and mBleState
 * let other code read the link state and the adapter state without binding. A client binds, takes
 * the instance from LocalBinder, and calls initialize before connect; connect returns false while
 * no adapter has been found. GATT callbacks are turned into broadcasts with no extras: connected
 * (after which service discovery starts), disconnected, services discovered, and battery level
 * changed. Listeners then read the details from this service.
 */
package com.dralaro.jonas.bluetooth;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;

import com.dralaro.jonas.common.KnDLog;

import java.util.List;
import java.util.UUID;

/**
 * Bound service that holds the GATT link to the umbrella. It reports the link's events as the
 * broadcasts KnBluetoothManager listens for, and writes what KnBluetoothManager sends.
 */
public class KnBluetoothLeService extends Service {
    public final static String ACTION_GATT_CONNECTED = "com.dralaro.bluetooth.le.ACTION_GATT_CONNECTED";
    public final static String ACTION_GATT_DISCONNECTED = "com.dralaro.bluetooth.le.ACTION_GATT_DISCONNECTED";
    public final static String ACTION_GATT_SERVICES_DISCOVERED = "com.dralaro.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
    public final static String ACTION_DATA_AVAILABLE = "com.dralaro.bluetooth.le.ACTION_DATA_AVAILABLE";

    /**
     * These are the standard Bluetooth SIG UUIDs for the Battery Level characteristic and the
     * Client Characteristic Configuration descriptor.
     */
    private static final UUID BATTERY_LEVEL = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * BluetoothProfile.STATE_DISCONNECTED, STATE_CONNECTING or STATE_CONNECTED.
     */
    public static int mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
    /**
     * The adapter's BluetoothAdapter.STATE_*, kept current from its state-change broadcast.
     */
    public static int mBleState = BluetoothAdapter.STATE_OFF;

    /**
     * Every bind returns this same binder, so all clients share one service instance and one link.
     */
    private final IBinder mBinder = new LocalBinder();
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothGatt mBluetoothGatt;
    /**
     * The address is kept after close, but connect reuses a link only while mBluetoothGatt is also
     * non-null.
     */
    private String mBluetoothDeviceAddress;

    public class LocalBinder extends Binder {
        public KnBluetoothLeService getService() {
            return KnBluetoothLeService.this;
        }
    }

    private final BroadcastReceiver mAdapterStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // If the state extra is missing, the state is recorded as off.
            mBleState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
        }
    };

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // The status argument is not checked. Transitional states such as disconnecting leave
            // mConnectionState and the broadcasts unchanged.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                mConnectionState = BluetoothProfile.STATE_CONNECTED;
                sendBroadcast(new Intent(ACTION_GATT_CONNECTED));
                // getServices gives full results only after ACTION_GATT_SERVICES_DISCOVERED.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
                sendBroadcast(new Intent(ACTION_GATT_DISCONNECTED));
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // A failed discovery sends no broadcast, so listeners keep waiting.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                sendBroadcast(new Intent(ACTION_GATT_SERVICES_DISCOVERED));
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Only battery level notifications are broadcast, and without the value. Notifications
            // from other characteristics are dropped.
            if (BATTERY_LEVEL.equals(characteristic.getUuid())) {
                sendBroadcast(new Intent(ACTION_DATA_AVAILABLE));
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        registerReceiver(mAdapterStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(mAdapterStateReceiver);
        // Closing releases the GATT link when the service goes away.
        close();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Returns false when the phone has no Bluetooth adapter.
     */
    public boolean initialize() {
        BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = manager == null ? null : manager.getAdapter();
        if (mBluetoothAdapter == null) {
            return false;
        }
        // The state broadcast reports only changes, so the current state is read here as a
        // starting value.
        mBleState = mBluetoothAdapter.getState();
        return true;
    }

    /**
     * Connects to the device at address, reusing the existing link when it is the same device.
     */
    public boolean connect(Context context, String address) {
        if (mBluetoothAdapter == null || address == null) {
            return false;
        }

        // The state is set to connecting before either branch runs. The GATT callback later moves
        // it to connected or disconnected.
        mConnectionState = BluetoothProfile.STATE_CONNECTING;
        if (address.equals(mBluetoothDeviceAddress) && mBluetoothGatt != null) {
            KnDLog.d("Reconnect : " + address);
            return mBluetoothGatt.connect();
        }

        // The old link is closed first so only one GATT connection is open at a time.
        close();
        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        // With autoConnect false, this is a direct connection attempt. A true result means the
        // attempt started, not that the link is up.
        mBluetoothGatt = device.connectGatt(context, false, mGattCallback);
        mBluetoothDeviceAddress = address;
        return true;
    }

    public void disconnect() {
        if (mBluetoothGatt != null) {
            // The GATT object is kept, so a later connect to the same address reuses it. The
            // callback then reports the disconnect.
            mBluetoothGatt.disconnect();
        }
    }

    public void close() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            // Setting the field to null turns the other methods into no-ops and makes the next
            // connect build a new link.
            mBluetoothGatt = null;
        }
    }

    public List<BluetoothGattService> getSupportedGattServices() {
        return mBluetoothGatt == null ? null : mBluetoothGatt.getServices();
    }

    /**
     * Turns notifications of the characteristic on or off, on the phone and, through its 0x2902
     * descriptor, on the device.
     */
    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        if (mBluetoothGatt == null) {
            return;
        }
        // Enabling notifications locally only lets the phone deliver them. The device starts
        // sending once the descriptor write below reaches it.
        mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);

        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        if (descriptor != null) {
            descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            mBluetoothGatt.writeDescriptor(descriptor);
        }
    }

    /**
     * Writes the one byte value; returns whether the write was started.
     */
    public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic, int value) {
        if (mBluetoothGatt == null) {
            return false;
        }
        // Only the low 8 bits of value are sent, e.g. 300 goes out as 44.
        characteristic.setValue(new byte[] { (byte) value });
        return mBluetoothGatt.writeCharacteristic(characteristic);
    }
}
