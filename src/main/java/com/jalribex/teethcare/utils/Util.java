package com.jalribex.teethcare.utils;

import android.content.Context;
import android.location.LocationManager;

import com.jalribex.teethcare.R;
import com.jalribex.teethcare.javabeans.BrushingRecord;

import java.text.SimpleDateFormat;
import java.util.Locale;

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
     * A duration as minutes and two-digit seconds: 125 gives "Duration: 2:05".
     */
    public static String duration(Context context, int seconds) {
        return context.getString(R.string.realtime_duration, seconds / 60, concateZero(seconds % 60));
    }

    public static String when(BrushingRecord br, String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(br.getStartTime().getTime());
    }

    /**
     * The six areas of a record by area, each a bit set of its surfaces brushed.
     */
    public static String areas(Context context, BrushingRecord br) {
        return context.getString(R.string.realtime_areas, br.getArea1(), br.getArea2(), br.getArea3(),
                br.getArea4(), br.getArea5(), br.getArea6());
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
