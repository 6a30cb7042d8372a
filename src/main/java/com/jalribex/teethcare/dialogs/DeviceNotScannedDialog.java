package com.jalribex.teethcare.dialogs;

import android.app.AlertDialog;
import android.content.Context;

import com.jalribex.teethcare.R;

/**
 * Tells that no toothbrush was found, offering to search again, to skip pairing or to close.
 */
public class DeviceNotScannedDialog extends AlertDialog {
    public DeviceNotScannedDialog(Context context, final Runnable refresh, final Runnable skip, final Runnable close) {
        super(context);
        setMessage(context.getString(R.string.dialog_not_scanned));
        setCancelable(false);
        setButton(BUTTON_POSITIVE, context.getString(R.string.dialog_refresh), (dialog, which) -> refresh.run());
        setButton(BUTTON_NEUTRAL, context.getString(R.string.dialog_skip), (dialog, which) -> skip.run());
        setButton(BUTTON_NEGATIVE, context.getString(R.string.dialog_close), (dialog, which) -> close.run());
    }
}
