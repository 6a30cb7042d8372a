package com.jalribex.teethcare.utils;

import android.app.Activity;
import android.app.AlertDialog;

public class DialogUtil {
    /**
     * A dialog that only its two buttons close: positive runs onPositive, negative onNegative.
     */
    public static void showModalDialog(Activity activity, int title, int message, int positive, int negative,
                                       final Runnable onPositive, final Runnable onNegative) {
        // The title, message and button labels are string resource ids. Both Runnables are run
        // directly, so neither may be null.
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(positive, (dialog, which) -> onPositive.run())
                .setNegativeButton(negative, (dialog, which) -> onNegative.run())
                .show();
    }
}
