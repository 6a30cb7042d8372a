/*
 * Shows the name, address and signal strength of the device passed in the launching intent, and
 * returns that same device when its row is tapped.
 */
package com.jalribex.teethcare;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Shows the toothbrush the scan found. Choosing it returns it as the "device" extra; back returns
 * RESULT_CANCELED.
 */
public class DeviceListActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_list);
        // The device comes in as the "device" extra; the rssi line falls back to 0 when none is
        // given.
        final BluetoothDevice device = getIntent().getParcelableExtra("device");
        ((TextView) findViewById(R.id.deviceList_tv_name)).setText(device.getName());
        ((TextView) findViewById(R.id.deviceList_tv_mac)).setText(device.getAddress());
        ((TextView) findViewById(R.id.deviceList_tv_rssi)).setText(
                getString(R.string.deviceList_rssi, getIntent().getIntExtra("rssi", 0)));
        findViewById(R.id.deviceList_ll_device).setOnClickListener(v -> {
            // The result uses the same key the device came in under.
            setResult(RESULT_OK, new Intent().putExtra("device", device));
            finish();
        });
    }
}
