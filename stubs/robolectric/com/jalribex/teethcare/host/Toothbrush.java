/*
 * Stand-in for the toothbrush, a device, for Robolectric runs. It advertises a name with 1741 in a
 * real scan record, accepts a GATT link with one service holding fff6 (commands) and fff7
 * (notified replies), and answers each command of the app's protocol from its own state, which
 * the run that uses it sets. ToothbrushGatt hands it the app's writes.
 */
package com.jalribex.teethcare.host;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import com.jalribex.teethcare.utils.BraceletDevice;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

public class Toothbrush {
    public static final String MAC = "C8:FD:19:17:41:01";
    public static final String NAME = "TC-1741";
    private static final UUID SERVICE = uuid("fff0");
    private static final UUID COMMANDS = uuid("fff6");
    private static final UUID REPLIES = uuid("fff7");
    private static final UUID CLIENT_CONFIG = uuid("2902");

    static Toothbrush current;

    public int battery = 80;
    public int brushTime = 120;
    public int hand = 0;
    public String version = "105";
    /** Set by the app's syncTime. */
    public Calendar clock;
    private final List<byte[]> records = new ArrayList<>();

    public final BluetoothDevice device;
    private final BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private final BluetoothGattCharacteristic replies = new BluetoothGattCharacteristic(REPLIES,
            BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
    private final Handler radio = new Handler(Looper.getMainLooper());
    private BluetoothGatt gatt;

    private static UUID uuid(String shortId) {
        return UUID.fromString("0000" + shortId + "-0000-1000-8000-00805f9b34fb");
    }

    /**
     * Switches a new toothbrush on: from now on a GATT link to its MAC reaches it.
     */
    public static Toothbrush install() {
        current = new Toothbrush();
        return current;
    }

    private Toothbrush() {
        service.addCharacteristic(new BluetoothGattCharacteristic(COMMANDS,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        replies.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(replies);
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC);
        shadowOf(device).setName(NAME);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
    }

    private void accept(BluetoothGatt gatt) {
        this.gatt = gatt;
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).allowCharacteristicNotification(replies);
        // The link's connection callback runs on the main looper once queued work is idled,
        // whereas Android normally delivers BluetoothGattCallback calls on a binder thread.
        radio.post(() -> shadowOf(gatt).notifyConnection(MAC));
    }

    /** Sends one advertisement to every LE scan running. */
    public void advertise(int rssi) {
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        record.write(new byte[]{2, 0x01, 0x06}, 0, 3);
        record.write(NAME.length() + 1);
        record.write(0x09);
        record.write(NAME.getBytes(), 0, NAME.length());
        byte[] scanRecord = Arrays.copyOf(record.toByteArray(), 62);
        // Every LE scan callback is called at once, on the caller's thread, inside this method,
        // whereas Android delivers scan results later, on a thread of its own.
        Set<BluetoothAdapter.LeScanCallback> scans = new HashSet<>(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks());
        for (BluetoothAdapter.LeScanCallback scan : scans) {
            scan.onLeScan(device, rssi, scanRecord);
        }
    }

    /** Switched off: links to its MAC no longer come up. */
    public void switchOff() {
        shadowOf(device).setGattConnectionInterceptor(null);
    }

    /** The link drops, as when the toothbrush goes out of reach. */
    public void drop() {
        shadowOf(gatt).notifyDisconnection(MAC);
    }

    public void addTimedRecord(Calendar start, int seconds) {
        records.add(record(start, seconds, 0));
    }

    /** A record by area; each of brushedMarks (0 to 15) is a surface marked as brushed. */
    public void addAreaRecord(Calendar start, int seconds, int... brushedMarks) {
        byte[] record = record(start, seconds, 0x30);
        for (int mark : brushedMarks) {
            record[20 + mark] = 10;
        }
        records.add(record);
    }

    public int recordCount() {
        return records.size();
    }

    /** Record bytes: 21, number, BCD date and time (hour + hourOffset), duration little-endian. */
    private byte[] record(Calendar start, int seconds, int hourOffset) {
        byte[] r = new byte[36];
        r[0] = BraceletDevice.CMD_BRUSHING_DATA;
        r[1] = (byte) (records.size() + 1);
        r[2] = bcd(start.get(Calendar.YEAR) % 100);
        r[3] = bcd(start.get(Calendar.MONTH) + 1);
        r[4] = bcd(start.get(Calendar.DAY_OF_MONTH));
        r[5] = (byte) (bcd(start.get(Calendar.HOUR_OF_DAY)) + hourOffset);
        r[6] = bcd(start.get(Calendar.MINUTE));
        r[7] = bcd(start.get(Calendar.SECOND));
        r[8] = (byte) seconds;
        r[9] = (byte) (seconds >> 8);
        return r;
    }

    private static byte bcd(int value) {
        return (byte) ((value / 10) << 4 | value % 10);
    }

    private static int decimal(byte b) {
        return (b >> 4 & 0x0F) * 10 + (b & 0x0F);
    }

    static void onWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        if (current != null && current.gatt == gatt && COMMANDS.equals(characteristic.getUuid())) {
            current.command(characteristic.getValue());
        }
    }

    private void command(byte[] c) {
        switch (c[0]) {
            case BraceletDevice.CMD_BATTERY:
                reply(c[0], battery);
                break;
            case BraceletDevice.CMD_BRUSHING_TIME:
                int quarter = brushTime / 4;
                reply(c[0], brushTime - 3 * quarter, quarter, quarter, quarter);
                break;
            case BraceletDevice.CMD_HAND:
                reply(c[0], hand);
                break;
            case BraceletDevice.CMD_VERSION:
                reply(c[0], version.charAt(0), version.charAt(1), version.charAt(2));
                break;
            case BraceletDevice.CMD_SYNC_TIME:
                clock = Calendar.getInstance();
                clock.set(2000 + decimal(c[1]), decimal(c[2]) - 1, decimal(c[3]), decimal(c[4]), decimal(c[5]), decimal(c[6]));
                break;
            case BraceletDevice.CMD_BRUSHING_DATA:
                if (c[1] == BraceletDevice.ERASE_RECORDS) {
                    records.clear();
                } else {
                    for (byte[] record : records) {
                        notify(record);
                    }
                    reply(c[0], 0xFF);
                }
                break;
        }
    }

    private void reply(int... values) {
        byte[] packet = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            packet[i] = (byte) values[i];
        }
        notify(packet);
    }

    /** Notifies on fff7 while the app has switched notifications on there. */
    private void notify(final byte[] value) {
        if (!Arrays.equals(replies.getDescriptor(CLIENT_CONFIG).getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
            return;
        }
        // Each notification reaches the app's callback through the main looper, in the order
        // posted, only when the run idles it, whereas Android delivers onCharacteristicChanged on
        // a binder thread as packets arrive.
        radio.post(() -> {
            replies.setValue(value);
            shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, replies, value);
        });
    }
}
