/*
 * Part of the toothbrush stand-in for Robolectric runs (see Toothbrush): Robolectric's GATT
 * client, which also hands every characteristic the app writes to the toothbrush.
 */
package com.jalribex.teethcare.host;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

@Implements(BluetoothGatt.class)
public class ToothbrushGatt extends ShadowBluetoothGatt {
    @RealObject
    private BluetoothGatt gatt;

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
