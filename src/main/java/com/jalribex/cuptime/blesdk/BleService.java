/*
 * Keeps a single BluetoothGatt link to one device and turns each GATT callback into a broadcast,
 * so listeners learn of connects, drops, discovery, data and signal strength without holding the
 * link. initBluetoothDevice arms needReconnect and opens the link; after a drop the callback calls
 * connect on the same link until disconnect clears the flag. Reads, writes and notification
 * switches go through gattFor, which passes a request on only for the stored device.
 * Characteristics can be used only after ACTION_GATT_SERVICES_DISCOVERED, because discovery starts
 * when the link connects.
 */
package com.jalribex.cuptime.blesdk;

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
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.util.List;
import java.util.UUID;

/**
 * Holds the one GATT link to the toothbrush and reports what happens on it as broadcasts: the
 * com.jalribex.teethcare.ble.service actions that Bledevice and the screens listen for.
 */
public class BleService extends Service {
    public static final String ACTION_GATT_CONNECTING = "com.jalribex.teethcare.ble.service.ACTION_GATT_CONNECTING";
    public static final String ACTION_GATT_CONNECTED = "com.jalribex.teethcare.ble.service.ACTION_GATT_CONNECTED";
    public static final String ACTION_GATT_DISCONNECTED = "com.jalribex.teethcare.ble.service.ACTION_GATT_DISCONNECTED";
    public static final String ACTION_GATT_SERVICES_DISCOVERED = "com.jalribex.teethcare.ble.service.ACTION_GATT_SERVICES_DISCOVERED";
    /**
     * Read replies and notifications both arrive under this action with the value as a byte array
     * in EXTRA_DATA, so a listener cannot tell them apart by action.
     */
    public static final String ACTION_DATA_AVAILABLE = "com.jalribex.teethcare.ble.service.ACTION_DATA_AVAILABLE";
    /**
     * Shares the EXTRA_DATA key but carries an int, so readers use getIntExtra here and
     * getByteArrayExtra for data.
     */
    public static final String ACTION_RSSI = "com.jalribex.teethcare.ble.service.RSSI";
    public static final String EXTRA_DATA = "com.jalribex.teethcare.ble.service.EXTRA_DATA";
    /** The client configuration descriptor that switches notifications on at the device. */
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public class LocalBinder extends Binder {
        public BleService getService() {
            return BleService.this;
        }
    }

    private final IBinder binder = new LocalBinder();
    private BluetoothGatt gatt;
    private String deviceAddress;
    /**
     * The disconnect callback reads this to decide whether to reconnect.
     */
    private boolean needReconnect;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                sendBroadcast(new Intent(ACTION_GATT_CONNECTED));
                // Characteristics are not available until discovery finishes and
                // ACTION_GATT_SERVICES_DISCOVERED is sent.
                g.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                sendBroadcast(new Intent(ACTION_GATT_DISCONNECTED));
                // Reconnects through the same link object rather than a new connectGatt.
                if (needReconnect) {
                    g.connect();
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            // A failed discovery sends nothing, so listeners get no signal for it.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                sendBroadcast(new Intent(ACTION_GATT_SERVICES_DISCOVERED));
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                sendBroadcast(new Intent(ACTION_DATA_AVAILABLE).putExtra(EXTRA_DATA, characteristic.getValue()));
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            sendBroadcast(new Intent(ACTION_DATA_AVAILABLE).putExtra(EXTRA_DATA, characteristic.getValue()));
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
            sendBroadcast(new Intent(ACTION_RSSI).putExtra(EXTRA_DATA, rssi));
        }
    };

    /**
     * Connects to the device and keeps reconnecting it after a drop until disconnect is called.
     */
    public boolean initBluetoothDevice(String mac, Context context) {
        // Set before connecting so that a drop of this first link is retried too.
        needReconnect = true;
        return ReccnnectBluetoothDevice(mac, context);
    }

    /**
     * Opens a new link to the device, closing the one before.
     */
    public boolean ReccnnectBluetoothDevice(String mac, Context context) {
        BluetoothAdapter adapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // Returns false with no adapter or no address, leaving any old link open.
        if (adapter == null || mac == null) {
            return false;
        }
        if (gatt != null) {
            // Closing first keeps only one client open at a time.
            gatt.close();
        }
        // Stored before connecting so gattFor matches this device as soon as the link object
        // exists.
        deviceAddress = mac;
        sendBroadcast(new Intent(ACTION_GATT_CONNECTING));
        gatt = adapter.getRemoteDevice(mac).connectGatt(context, false, gattCallback);
        // True only means the request started; the outcome arrives later as a broadcast.
        return gatt != null;
    }

    /**
     * A wanted drop: the link is not reconnected.
     */
    public void disconnect() {
        // Cleared before disconnecting so the disconnect callback does not reconnect; the link
        // stays open as an object until ReccnnectBluetoothDevice closes it.
        needReconnect = false;
        if (gatt != null) {
            gatt.disconnect();
        }
    }

    public void setNeedReconnect(boolean needReconnect) {
        this.needReconnect = needReconnect;
    }

    public String getDeviceAddress() {
        return deviceAddress;
    }

    public List<BluetoothGattService> getSupportedGattServices() {
        return gatt == null ? null : gatt.getServices();
    }

    /**
     * The link for a device: a null device means the connected one. Null when there is no link to
     * it.
     */
    private BluetoothGatt gattFor(BluetoothDevice device) {
        // If the stored address is A, a null device or one at A gets the link; one at any other
        // address gets null, and the caller drops the request.
        return device == null || device.getAddress().equals(deviceAddress) ? gatt : null;
    }

    public void readValue(BluetoothDevice device, BluetoothGattCharacteristic characteristic) {
        BluetoothGatt g = gattFor(device);
        if (g != null) {
            // The value comes back as ACTION_DATA_AVAILABLE.
            g.readCharacteristic(characteristic);
        }
    }

    public void writeValue(BluetoothDevice device, BluetoothGattCharacteristic characteristic) {
        BluetoothGatt g = gattFor(device);
        if (g != null) {
            // Sends whatever value the caller set on the characteristic beforehand.
            g.writeCharacteristic(characteristic);
        }
    }

    public void setCharacteristicNotification(BluetoothDevice device, BluetoothGattCharacteristic characteristic, boolean enabled) {
        BluetoothGatt g = gattFor(device);
        if (g == null) {
            return;
        }
        // This only routes notifications to the callback locally; the descriptor write below tells
        // the device to send them.
        g.setCharacteristicNotification(characteristic, enabled);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CONFIG);
        // Without the descriptor only the local switch changes.
        if (descriptor != null) {
            descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            g.writeDescriptor(descriptor);
        }
    }
}
