package com.jalribex.teethcare.utils;

import android.content.Context;
import android.location.LocationManager;

public class Util {
    /**
     * Two BCD digits to their value: 0x24 gives 24.
     */
    public static int ConvertBCD2Decimal(byte b) {
        return ((b >> 4) & 0x0F) * 10 + (b & 0x0F);
    }

    /**
     * Two digits at least: 7 gives "07", 12 gives "12".
     */
    public static String concateZero(int value) {
        return value < 10 ? "0" + value : "" + value;
    }

    /**
     * True when either location provider is on; an LE scan finds nothing while both are off.
     */
    public static boolean isLocationEnable(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }
}
