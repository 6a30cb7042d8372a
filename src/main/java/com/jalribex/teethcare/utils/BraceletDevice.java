package com.jalribex.teethcare.utils;

import android.content.Context;

import com.jalribex.cuptime.blesdk.Bledevice;

import java.util.Calendar;

/**
 * The toothbrush. Each command is written to the fff6 characteristic as a short packet whose first
 * byte is the code of its reply; the replies are notified on fff7 and decoded by TimerService and
 * DeviceManagerActivity.
 */
public class BraceletDevice extends Bledevice {
    public static final byte CMD_SYNC_TIME = 0x01;
    public static final byte CMD_BRUSHING_TIME = 7;
    public static final byte CMD_BATTERY = 19;
    public static final byte CMD_BRUSHING_DATA = 21;
    public static final byte CMD_VERSION = 0x27;
    public static final byte CMD_HAND = 54;
    /** Sent with CMD_BRUSHING_DATA: 0 asks for the records, ERASE_RECORDS erases them. */
    public static final byte ERASE_RECORDS = (byte) 0xFE;

    public BraceletDevice(Context context, String mac) {
        super(context, mac);
    }

    /**
     * Connects now when BleService is bound; otherwise the binding connects deviceMac.
     */
    public void connected(String mac) {
        deviceMac = mac;
        if (bleService != null) {
            bleService.initBluetoothDevice(mac, context);
        }
    }

    public void getBattery() {
        send(CMD_BATTERY);
    }

    public void getBrushingTime() {
        send(CMD_BRUSHING_TIME);
    }

    public void getHand() {
        send(CMD_HAND);
    }

    public void getBrushingData(byte which) {
        send(CMD_BRUSHING_DATA, which);
    }

    public void getVersion() {
        send(CMD_VERSION);
    }

    /**
     * Sets the toothbrush's clock: year within the century, month, day, hour, minute and second,
     * each in BCD as the records carry them.
     */
    public void syncTime(Calendar c) {
        send(CMD_SYNC_TIME, bcd(c.get(Calendar.YEAR) % 100), bcd(c.get(Calendar.MONTH) + 1),
                bcd(c.get(Calendar.DAY_OF_MONTH)), bcd(c.get(Calendar.HOUR_OF_DAY)),
                bcd(c.get(Calendar.MINUTE)), bcd(c.get(Calendar.SECOND)));
    }

    private static byte bcd(int value) {
        return (byte) ((value / 10) << 4 | value % 10);
    }

    private void send(byte... packet) {
        if (shujuCharateristic != null) {
            shujuCharateristic.setValue(packet);
        }
        writeValue(shujuCharateristic);
    }
}
