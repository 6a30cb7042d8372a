/*
 * Sends info and error messages to the Android log under the single tag blesdk.
 */
package com.jalribex.cuptime.blesdk;

import android.util.Log;

public class MyLog {
    private static final String TAG = "blesdk";

    public static void i(String msg) {
        Log.i(TAG, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }
}
