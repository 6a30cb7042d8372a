/*
 * Part of the toothbrush stand-in for Robolectric runs (see Toothbrush): Robolectric's GATT
 * client, which also hands every characteristic the app writes to the toothbrush and reconnects
 * after the call, as a link over the air does.
 */
package com.jalribex.teethcare.host;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

@Implements(BluetoothGatt.class)
public class ToothbrushGatt extends ShadowBluetoothGatt {
    @RealObject
    private BluetoothGatt gatt;

    /** A link comes up after the call, as over the air, not inside it. */
    @Implementation
    @Override
    protected boolean connect() {
        new Handler(Looper.getMainLooper()).post(() -> ToothbrushGatt.super.connect());
        return true;
    }

    @Implementation(minSdk = 26)
    @Override
    protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        boolean written = super.writeCharacteristic(characteristic);
        if (written) {
            Toothbrush.onWrite(gatt, characteristic);
        }
        return written;
    }
}
