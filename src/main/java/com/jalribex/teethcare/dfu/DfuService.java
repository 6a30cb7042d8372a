package com.jalribex.teethcare.dfu;

import android.app.Activity;

import com.jalribex.teethcare.MainActivity;

import no.nordicsemi.android.dfu.DfuBaseService;

/**
 * Runs the Nordic DFU that DfuTool starts; its notification opens the app.
 */
public class DfuService extends DfuBaseService {
    @Override
    protected Class<? extends Activity> getNotificationTarget() {
        return MainActivity.class;
    }
}
