package com.jalribex.teethcare.dialogs;

import android.app.Activity;
import android.app.AlertDialog;

import com.jalribex.teethcare.R;

/**
 * Tells that the toothbrush could not be connected; its button runs close.
 */
public class DeviceNotFoundDialog extends AlertDialog {
    public DeviceNotFoundDialog(Activity activity, final Runnable close) {
        super(activity);
        setMessage(activity.getString(R.string.dialog_not_found));
        setCancelable(false);
        setButton(BUTTON_NEGATIVE, activity.getString(R.string.dialog_close), (dialog, which) -> close.run());
    }
}
