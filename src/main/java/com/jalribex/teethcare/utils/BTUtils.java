package com.jalribex.teethcare.utils;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

public class BTUtils {
    /**
     * Whether the system holds a live link to the device. BluetoothDevice.isConnected is hidden
     * from the SDK, so it is called by reflection; a failure counts as not connected.
     */
    public static boolean isBluetoothConnected(BluetoothDevice device, Context context) {
        try {
            return (Boolean) BluetoothDevice.class.getMethod("isConnected").invoke(device);
        } catch (Exception e) {
            return false;
        }
    }
}
