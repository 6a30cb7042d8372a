/*
 * Lets the user bind a bracelet over Bluetooth LE, shows the bound device with its firmware,
 * battery and user details, and removes the binding. Pairing starts at btn_pair, passes location
 * and Bluetooth permission checks, and reaches scan(), which enables the adapter if needed, offers
 * a bonded device that is already connected, or starts a 20 s LE scan whose first matching result
 * opens DeviceListActivity. The chosen device becomes the shared MainActivity.mDevice while a
 * progress dialog waits up to 20 s. The GATT broadcasts handled by receiver then either store the
 * MAC and name in Common.userInfo and start a sync, or on disconnect show a not-found dialog.
 * mHandler carries both watchdogs and the delayed unbind disconnect, and isScanning and
 * manuallyDisconnect decide what the callbacks do.
 */
package com.jalribex.teethcare.settingpage;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.jalribex.teethcare.BaseActivity;
import com.jalribex.teethcare.ConnectIntroduceActivity;
import com.jalribex.teethcare.DeviceListActivity;
import com.jalribex.teethcare.MainActivity;
import com.jalribex.teethcare.R;
import com.jalribex.teethcare.dialogs.DeviceNotFoundDialog;
import com.jalribex.teethcare.dialogs.DeviceNotScannedDialog;
import com.jalribex.teethcare.receiver.TimerService;
import com.jalribex.teethcare.services.Common;
import com.jalribex.teethcare.utils.AppManager;
import com.jalribex.teethcare.utils.BTUtils;
import com.jalribex.teethcare.utils.BraceletDevice;
import com.jalribex.teethcare.utils.DBHelper;
import com.jalribex.teethcare.utils.DialogUtil;
import com.jalribex.teethcare.utils.PermissionsUtils;
import com.jalribex.teethcare.utils.ToastUtil;
import com.jalribex.teethcare.utils.Tools;
import com.jalribex.teethcare.utils.Util;

import java.util.Set;

public class DeviceManagerActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Actions and extra key that receiver filters on; an intent filter matches only the exact
     * action string, so these must equal what the sending service broadcasts.
     */
    private static final String ACTION_GATT_SERVICES_DISCOVERED = "com.jalribex.teethcare.ble.service.ACTION_GATT_SERVICES_DISCOVERED";
    private static final String ACTION_GATT_DISCONNECTED = "com.jalribex.teethcare.ble.service.ACTION_GATT_DISCONNECTED";
    private static final String ACTION_DATA_AVAILABLE = "com.jalribex.teethcare.ble.service.ACTION_DATA_AVAILABLE";
    private static final String EXTRA_DATA = "com.jalribex.teethcare.ble.service.EXTRA_DATA";

    /**
     * View references filled once by initView; every display method assumes initView has already
     * run.
     */
    TextView tv_username, tv_battery, tv_firmwareVersion, tv_appVersion;
    Button btn_pair, btn_next, btn_unpair;
    ImageView iv_back;
    TextView tv1, tv2, tv_name, tv_mac, tv_connect;
    LinearLayout ll_userInfo;
    ImageView iv_prepair, iv_rssi, iv_pair;
    RelativeLayout rl_pair, rl_deviceInfo;
    /**
     * Stays null until initBlueDevice runs; scan() treats null as a sign that initialisation has
     * not happened yet.
     */
    BluetoothAdapter mBluetoothAdapter = null;
    /**
     * Request codes that tell results apart in onActivityResult. The location-settings screen is
     * launched with code 0, which matches neither, so its result is ignored.
     */
    private int REQUEST_ENABLE_BT = 1450;
    private int REQUEST_DEVICE_LIST = 1451;
    /**
     * Set when the user unbinds a connected device and consumed by the next disconnect broadcast. In
     * that case a toast is shown instead of the not-found dialog, and the flag resets to false.
     */
    boolean manuallyDisconnect = false;
    /**
     * The device being connected, taken from the DeviceListActivity result or from a bonded
     * device; read when services are discovered to store its address and name.
     */
    BluetoothDevice connected_device = null;
    /**
     * Non-null while a connection attempt is in progress; the connect watchdog dismisses it and
     * sets it back to null.
     */
    ProgressDialog connectDialog;
    Dialog not_found_dialog;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The view must exist before initView and the back-button check. The Bluetooth setup in
        // initBlueDevice waits until both the location and Bluetooth permissions succeed.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_manager);
        AppManager.getInstance().addActivity(this);
        initView();
        // With no MainActivity returned by AppManager there is nothing to go back to, so the back
        // arrow is hidden; iv_back and onBackPressed then close every activity instead.
        if (AppManager.getInstance().getSpecificActivity(MainActivity.class) == null) {
            iv_back.setVisibility(View.GONE);
        }
        PermissionsUtils.getPermission_Location(this, new PermissionsUtils.PermissionsUtilsListener() {
            @Override
            public void onSuccess() {
                PermissionsUtils.getPermission_BlueTool(DeviceManagerActivity.this, new PermissionsUtils.PermissionsUtilsListenerer() {
                    @Override
                    public void onSuccess() {
                        Log.e("test", "getPermission_BlueTool-onSuccess");
                        initBlueDevice();
                    }
                    @Override
                    public void onFail() {
                        ToastUtil.showShortToast(DeviceManagerActivity.this,
                                DeviceManagerActivity.this.getString(R.string.access_content));
                    }
                    @Override
                    public void onError() {
                        ToastUtil.showShortToast(DeviceManagerActivity.this,
                                DeviceManagerActivity.this.getString(R.string.access_content));
                    }
                });
            }

            @Override
            public void onFail() {
                PermissionsUtils.showToEnable(DeviceManagerActivity.this);
            }
        });

    }

    /**
     * Gets the adapter, registers receiver and sets the initial layout from the stored binding.
     * The adapter is assigned before anything else because displayScanning(true) at the end calls
     * startScan, which uses it.
     */
    private void initBlueDevice(){
        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        final IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_GATT_SERVICES_DISCOVERED);
        filter.addAction(ACTION_GATT_DISCONNECTED);
        filter.addAction(ACTION_DATA_AVAILABLE);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(receiver, filter);

        // User details are shown only while a live device object exists; otherwise the block stays
        // hidden.
        if (MainActivity.mDevice == null) {
            ll_userInfo.setVisibility(View.GONE);
        } else {
            tv_firmwareVersion.setText(Common.firmwarmVersion);
            tv_appVersion.setText(Common.appVersion);
            tv_battery.setText(Common.battery + "%");
            tv_username.setText(Common.userInfo.getNickName());
        }

        // A non-empty stored MAC means a binding exists, so the pair controls give way to the
        // device card. An unbind writes "" here, which counts the same as null.
        if (Common.userInfo.getMac() != null && !Common.userInfo.getMac().equals("")) {
            displayConnectionInfo(false);
            displayDeviceInfo(true);

            if (AppManager.getInstance().getSpecificActivity(MainActivity.class) != null) {
                if (MainActivity.mDevice != null) {
                    ll_userInfo.setVisibility(View.VISIBLE);
                }
            }
        }

        Log.e("test", "initBlueDevice-MainActivity.mDevice " + MainActivity.mDevice);
        // With no live device and no connected bonded device found, scanning starts straight away,
        // without waiting for a tap on btn_pair.
        if (MainActivity.mDevice == null && pairedDevice == null) {
            displayScanning(true);
        }
    }

    private void initView() {
        tv_username = findViewById(R.id.deviceManager_tv_username);
        tv_battery = findViewById(R.id.deviceManager_tv_battery);
        tv_firmwareVersion = findViewById(R.id.deviceManager_tv_firmwareVersion);
        tv_appVersion = findViewById(R.id.deviceManager_tv_appVersion);
        tv1 = findViewById(R.id.deviceManager_tv1);
        tv2 = findViewById(R.id.deviceManager_tv2);
        ll_userInfo = findViewById(R.id.deviceManager_ll_userInfo);
        btn_pair = findViewById(R.id.deviceManager_btn_pair);
        btn_pair.setOnClickListener(this);
        rl_pair = findViewById(R.id.deviceManager_rl_pair);
        iv_prepair = findViewById(R.id.deviceManager_iv_prepair);
        iv_pair = findViewById(R.id.deviceManager_iv_pair);
        btn_next = findViewById(R.id.deviceManager_btn_next);
        btn_next.setOnClickListener(this);
        iv_back = findViewById(R.id.deviceManager_iv_back);
        iv_back.setOnClickListener(this);
        rl_deviceInfo = findViewById(R.id.deviceManager_rl_deviceInfo);
        tv_name = findViewById(R.id.chosenDevice_tv_deviceName);
        tv_mac = findViewById(R.id.chosenDevice_tv_deviceMac);
        tv_connect = findViewById(R.id.chosenDevice_tv_rssi);
        iv_rssi = findViewById(R.id.chosenDevice_iv_rssiIcon);
        btn_unpair = findViewById(R.id.chosenDevice_btn_disconnect);
        btn_unpair.setOnClickListener(this);
    }

    /**
     * Shows or hides the bound-device card. btn_next appears only when
     * getSpecificActivity(MainActivity.class) returns null. The label and signal icon report
     * connected when MainActivity.mDevice is non-null and disconnected otherwise.
     */
    private void displayDeviceInfo(boolean is) {
        if (is) {
            if (AppManager.getInstance().getSpecificActivity(MainActivity.class) != null) {
                btn_next.setVisibility(View.GONE);
            } else {
                btn_next.setVisibility(View.VISIBLE);
            }

            tv_mac.setText(Common.userInfo.getMac());
            tv_name.setText(Common.userInfo.getDeviceName());
            if (MainActivity.mDevice != null) {
                tv_connect.setText(R.string.chosenDevice_str2);
                iv_rssi.setImageDrawable(getResources().getDrawable(R.mipmap.icon_rssi3));
            } else {
                tv_connect.setText(R.string.chosenDevice_str3);
                iv_rssi.setImageDrawable(getResources().getDrawable(R.mipmap.icon_rssi0));
            }
            rl_deviceInfo.setVisibility(View.VISIBLE);
        } else {
            rl_deviceInfo.setVisibility(View.GONE);
            btn_next.setVisibility(View.GONE);
        }

    }

    /**
     * true restores the pair button and its idle image; false also hides the scan texts and the
     * animated image, leaving none of the pairing area visible.
     */
    private void displayConnectionInfo(boolean is) {
        if (is) {
            btn_pair.setVisibility(View.VISIBLE);
            iv_prepair.setVisibility(View.VISIBLE);
            rl_pair.setVisibility(View.VISIBLE);
        } else {
            tv1.setVisibility(View.GONE);
            tv2.setVisibility(View.GONE);
            btn_pair.setVisibility(View.GONE);
            iv_pair.setVisibility(View.GONE);
            iv_prepair.setVisibility(View.GONE);
            rl_pair.setVisibility(View.GONE);
        }
    }

    /**
     * Reacts to the GATT broadcasts registered in initBlueDevice, updating the shared binding
     * state and the screen.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            Log.e("test", "action: " + action);
            if (ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // Stores the connected device as the binding and saves it, so a later
                        // launch finds a non-empty MAC in initBlueDevice.
                        Common.userInfo.setMac(connected_device.getAddress());
                        Common.userInfo.setDeviceName(connected_device.getName());
                        Common.userInfo.SyncToLocal(getApplicationContext());
                        displayDeviceInfo(true);

                        if (AppManager.getInstance().getSpecificActivity(MainActivity.class) != null) {
                            ll_userInfo.setVisibility(View.VISIBLE);
                            displayConnectionInfo(false);
                            connectDialog.cancel();
                            ToastUtil.showShortToast(context, R.string.strings113_2);
                        } else {
                            displayConnectionInfo(false);
                            ToastUtil.showShortToast(context, R.string.strings113_2);

                        }
                    }
                });

                // Two delayed steps on separate Handlers: at 300 ms the connect watchdog is
                // cancelled and a sync command goes to TimerService, and at 500 ms the firmware
                // version is requested if a device is still present.
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        if (MainActivity.mDevice != null) {
                            MainActivity.mDevice.getVersion();
                        }
                    }
                }, 500);

                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        mHandler.removeCallbacks(runnable_connectDialogWatchDog);
                        Intent i = new Intent(getApplicationContext(), TimerService.class);
                        i.putExtra(TimerService.EXTRA_COMMAND_ID, TimerService.COMMAND_SYNC);
                        startService(i);
                    }
                }, 300);

            } else if (ACTION_GATT_DISCONNECTED.equals(action)) {
                // The connect dialog is closed on any disconnect, whether the user caused it or
                // not.
                if (DeviceManagerActivity.this.connectDialog != null) {
                    connectDialog.cancel();
                }

                // An unexpected disconnect runs the watchdog at once rather than waiting out the
                // 20 s, so the not-found dialog appears immediately. A disconnect that follows an
                // unbind only shows a toast and clears the flag.
                if (!manuallyDisconnect) {
                    mHandler.removeCallbacks(runnable_connectDialogWatchDog);
                    runnable_connectDialogWatchDog.run();
                } else {
                    manuallyDisconnect = false;
                    ToastUtil.showShortToast(context, R.string.strings113);
                }

            } else if (ACTION_DATA_AVAILABLE.equals(action)) {
                // The first byte selects the packet type. Example for a version packet: bytes
                // {CMD_VERSION, 0x32, 0x30, 0x35} give (0x32-0x30).(0x30-0x30).(0x35-0x30) =
                // "2.0.5".
                byte[] data = intent
                        .getByteArrayExtra(EXTRA_DATA);
                if (data[0] == BraceletDevice.CMD_BATTERY) {
                } else if (data[0] == BraceletDevice.CMD_VERSION) {
                    // firmware version digits arrive as ASCII characters
                    Common.firmwarmVersion = (data[1] - 0x30) + "."
                            + (data[2] - 0x30) + "." + (data[3] - 0x30);
                    // The version reply refreshes the whole info block and closes any connect
                    // dialog still showing.
                    tv_firmwareVersion.setText(Common.firmwarmVersion);
                    tv_appVersion.setText(Common.appVersion);
                    tv_battery.setText(Common.battery + "%");
                    tv_username.setText(Common.userInfo.getNickName());
                    if (connectDialog != null) {
                        connectDialog.cancel();
                    }
                }
            } else if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {

            }
        }

    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            // receiver was never registered
        }
        // Clears every pending watchdog and delayed device call and stops a running scan, so none
        // of them runs against a destroyed activity.
        mHandler.removeCallbacksAndMessages(null);
        if (isScanning) {
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
    }

    /**
     * The user's answer returns to onActivityResult under REQUEST_ENABLE_BT; only RESULT_OK
     * continues the pairing flow.
     */
    private void enableBluetooth() {
        Intent enableBtIntent = new Intent(
                BluetoothAdapter.ACTION_REQUEST_ENABLE);
        startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
    }

    /**
     * Either button clears the stored binding, resets sync time and score, persists the change and
     * deletes all brush records. The positive button first sends getBrushingData(ERASE_RECORDS)
     * and waits 200 ms before disconnecting. The negative button disconnects at once.
     */
    private void showChangeBondDialog() {
        new AlertDialog.Builder(this)
                .setMessage(
                        getResources().getString(
                                R.string.Whether_to_replace_the_binding_of_bracelets))
                .setTitle(
                        getResources().getString(R.string.Switch_binding_bracelet))
                .setIconAttribute(android.R.attr.alertDialogIcon)
                .setCancelable(true)
                .setPositiveButton(R.string.LogOut_tv_comfirm,
                        new DialogInterface.OnClickListener() {
                            // The flag is set before the erase and disconnect so the disconnect
                            // broadcast shows a toast instead of the not-found dialog. mDevice
                            // stays non-null for the 200 ms until the posted disconnect runs.
                            public void onClick(DialogInterface dialog, int id) {
                                if (MainActivity.mDevice != null) {
                                    manuallyDisconnect = true;
                                    MainActivity.mDevice.getBrushingData(BraceletDevice.ERASE_RECORDS);
                                    mHandler.postDelayed(new Runnable() {

                                        @Override
                                        public void run() {
                                            MainActivity.mDevice
                                                    .disconnectedDevice();
                                            MainActivity.mDevice = null;
                                        }
                                    }, 200);
                                }
                                // The stored binding is cleared and saved whether or not a device
                                // was connected, then the screen goes back to the pair state and
                                // the local brush records are deleted.
                                Common.isNeedToUpdate = false;
                                Common.userInfo.setMac("");
                                Common.userInfo.setLastSyncTime(0);
                                Common.userInfo.setScore(0);
                                Common.userInfo.SyncToLocal(getApplicationContext());
                                displayDeviceInfo(false);
                                displayConnectionInfo(true);
                                ll_userInfo.setVisibility(View.GONE);
                                DBHelper.getDbHelper(
                                        DeviceManagerActivity.this.getApplicationContext()).deleteBrushRecords();
                            }
                        })
                .setNegativeButton(R.string.LogOut_tv_cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Same reset as the positive button, but without the erase command
                                // the disconnect happens at once.
                                if (MainActivity.mDevice != null) {
                                    manuallyDisconnect = true;
                                    MainActivity.mDevice
                                            .disconnectedDevice();
                                    MainActivity.mDevice = null;
                                }
                                Common.isNeedToUpdate = false;
                                Common.userInfo.setMac("");
                                Common.userInfo.setLastSyncTime(0);
                                Common.userInfo.setScore(0);
                                Common.userInfo.SyncToLocal(getApplicationContext());
                                displayDeviceInfo(false);
                                displayConnectionInfo(true);
                                ll_userInfo.setVisibility(View.GONE);
                                DBHelper.getDbHelper(
                                        DeviceManagerActivity.this.getApplicationContext()).deleteBrushRecords();
                            }
                        }).create().show();

    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After Bluetooth is enabled, fine location is checked again; if it is missing, a request
        // is made and pairing stops here, and onRequestPermissionsResult handles the answer.
        if (requestCode == REQUEST_ENABLE_BT && resultCode == Activity.RESULT_OK) {
            int checkLocationPermission = ContextCompat.checkSelfPermission(DeviceManagerActivity.this, Manifest.permission.ACCESS_FINE_LOCATION);
            if (checkLocationPermission != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(DeviceManagerActivity.this, new String[]{ Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION }, 1);
            } else {
                getPairedInfo();
                if (pairedDevice == null) {
                    displayScanning(true);
                }
            }
        } else if (requestCode == REQUEST_DEVICE_LIST && resultCode == Activity.RESULT_OK) {
            // A device picked from the list becomes the shared MainActivity.mDevice and a
            // connection starts. The progress dialog and its 20 s watchdog then wait for a GATT
            // broadcast.
            connected_device = data.getParcelableExtra("device");
            MainActivity.mDevice = new BraceletDevice(getApplicationContext(), connected_device.getAddress());
            MainActivity.mDevice.connected(connected_device.getAddress());
            startConntDialog();
        } else if (requestCode == REQUEST_DEVICE_LIST && resultCode == Activity.RESULT_CANCELED) {
            // Cancelling the list returns the screen to the idle pair state; the scan was already
            // stopped in the scan callback before the list opened.
            displayScanning(false);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Branches on the first requested permission. The requests made in this class list
        // ACCESS_FINE_LOCATION first, so their results reach the second branch. There a grant only
        // logs, and a refusal shows the enable prompt.
        if (permissions[0].equals(Manifest.permission.ACCESS_COARSE_LOCATION) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
            Log.e("test", "onRequestPermissionsResult");
            PermissionsUtils.getPermission_BlueTool(DeviceManagerActivity.this, new PermissionsUtils.PermissionsUtilsListenerer() {
                @Override
                public void onSuccess() {
                    initBlueDevice();
                }
                @Override
                public void onFail() {
                    ToastUtil.showShortToast(DeviceManagerActivity.this,
                            DeviceManagerActivity.this.getString(R.string.access_content));

                }
                @Override
                public void onError() {
                    ToastUtil.showShortToast(DeviceManagerActivity.this,
                            DeviceManagerActivity.this.getString(R.string.access_content));
                }
            });
        } else if (permissions[0].equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.e("test", "ACCESS_FINE_LOCATION:1");

            } else {
                Log.e("test", "ACCESS_FINE_LOCATION:2");
                PermissionsUtils.showToEnable(this);
            }
        }
    }


    /**
     * Shows a non-cancelable progress dialog and posts the connect watchdog, which fires after
     * 20000 ms unless a services-discovered or disconnect broadcast removes it first.
     */
    private void startConntDialog() {
        connectDialog = new ProgressDialog(DeviceManagerActivity.this);
        connectDialog.setMessage(getResources().getString(R.string.strings19));
        connectDialog.setCancelable(false);
        connectDialog.show();
        mHandler.postDelayed(runnable_connectDialogWatchDog, 20000);
    }

    /**
     * Ends a failed connection attempt: closes the progress dialog, shows the not-found dialog and
     * drops the shared device. It runs either after the 20 s timeout or at once on an unexpected
     * disconnect.
     */
    Runnable runnable_connectDialogWatchDog = new Runnable() {

        @Override
        public void run() {
            if (connectDialog != null) {
                connectDialog.dismiss();
                connectDialog = null;
            }
            // The not-found dialog is built once and reused for later failures; any exception
            // thrown while showing it is ignored.
            if (not_found_dialog == null) {
                not_found_dialog = new DeviceNotFoundDialog(DeviceManagerActivity.this, runnable_iv_close);
            }

            try {
                not_found_dialog.show();
            } catch (Exception e) {
            }
            MainActivity.mDevice.disconnectedDevice();
            MainActivity.mDevice = null;
        }
    };

    /**
     * Close action of the not-found dialog: returns the screen from scanning to the idle pair
     * state.
     */
    Runnable runnable_iv_close = new Runnable() {
        @Override
        public void run() {
            not_found_dialog.dismiss();
            displayScanning(false);
            displayConnectionInfo(true);
        }
    };

    /**
     * true swaps the pair button for the scan texts and animation and starts the LE scan. false
     * only restores the idle view and stops the animation; stopping the scan itself is left to
     * startScan(false). The image must hold an AnimationDrawable for both casts to succeed.
     */
    private void displayScanning(boolean is) {
        if (is) {
            btn_pair.setVisibility(View.GONE);
            tv1.setVisibility(View.VISIBLE);
            tv2.setVisibility(View.VISIBLE);
            iv_prepair.setVisibility(View.GONE);
            iv_pair.setVisibility(View.VISIBLE);
            ((AnimationDrawable) iv_pair.getDrawable()).start();
            startScan(true);
        } else {
            btn_pair.setVisibility(View.VISIBLE);
            tv1.setVisibility(View.GONE);
            tv2.setVisibility(View.GONE);
            iv_prepair.setVisibility(View.VISIBLE);
            iv_pair.setVisibility(View.GONE);
            ((AnimationDrawable) iv_pair.getDrawable()).stop();
        }
    }

    /**
     * Set by getPairedInfo when a bonded device passes the name filter and reports connected. If
     * several qualify, the last one iterated is kept.
     */
    BluetoothDevice pairedDevice = null;
    /**
     * Looks for a bonded device whose name contains "1741" or "1835" and is currently connected.
     * If one is found, a modal dialog offers either to connect to it directly or to start
     * scanning.
     */
    private void getPairedInfo() {
        Set<BluetoothDevice> pairedDevices = BluetoothAdapter.getDefaultAdapter()
                .getBondedDevices();
        if (pairedDevices.size() > 0) {
            for (BluetoothDevice device : pairedDevices) {
                String name = device.getName();
                if (name == null || (!name.contains("1741") && !name.contains("1835")))
                    continue;
                if(BTUtils.isBluetoothConnected(device, getApplicationContext())) {
                    pairedDevice = device;
                }

            }
        }

        if(pairedDevice != null ) {
            DialogUtil.showModalDialog(this,
                    R.string.strings115,
                    R.string.strings84,
                    R.string.strings98,
                    R.string.strings99,
                    new Runnable() {

                        @Override
                        public void run() {
                            // Reuses the bonded device as the binding target and starts the same
                            // connect flow as a device picked from the list.
                            connected_device = pairedDevice;
                            Common.userInfo.setMac(pairedDevice.getAddress());
                            Common.userInfo.setDeviceName(pairedDevice.getName());
                            MainActivity.mDevice = new BraceletDevice(
                                    getApplicationContext(),
                                    Common.userInfo.getMac());
                            MainActivity.mDevice.connected(Common.userInfo.getMac());
                            startConntDialog();
                        }
                    },
                    new Runnable() {

                        @Override
                        public void run() {
                            displayScanning(true);
                        }
                    });
        }
    }

    /**
     * A null adapter means initBlueDevice has not run, so this call only initialises. A disabled
     * adapter asks the user to enable Bluetooth, and pairing continues in onActivityResult.
     * Otherwise a connected bonded device is offered first, and scanning starts only when none is
     * found.
     */
    private void scan() {
        if(mBluetoothAdapter == null) {
            initBlueDevice();
            return;
        }
        if (!mBluetoothAdapter.isEnabled()) {
            enableBluetooth();
        } else {
            getPairedInfo();
            if (pairedDevice == null) {
                displayScanning(true);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Location services must be switched on before the permission checks. If they are off, the
        // settings screen opens and this tap does nothing more.
        if (v == btn_pair) {
            if(!Util.isLocationEnable(this)){
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivityForResult(intent,0);
            }
            else {
                int checkLocationPermission = ContextCompat.checkSelfPermission(DeviceManagerActivity.this, Manifest.permission.ACCESS_FINE_LOCATION);
                if (checkLocationPermission != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(DeviceManagerActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
                } else {
                    PermissionsUtils.getPermission_Location(this, new PermissionsUtils.PermissionsUtilsListenerer() {
                        @Override
                        public void onSuccess() {
                            Log.e("test", "getPermission_Location-onSuccess:");
                            PermissionsUtils.getPermission_BlueTool(DeviceManagerActivity.this, new PermissionsUtils.PermissionsUtilsListenerer() {
                                @Override
                                public void onSuccess() {
                                    scan();
                                }

                                @Override
                                public void onFail() {
                                    PermissionsUtils.showNeedPermission(DeviceManagerActivity.this, new PermissionsUtils.PermissionListener() {
                                        @Override
                                        public void granted(String permission) {
                                            scan();
                                        }

                                        @Override
                                        public void NeverAskAgain() {

                                        }

                                        @Override
                                        public void disallow(String permission) {

                                        }
                                    }, "");
                                }

                                @Override
                                public void onError() {
                                    PermissionsUtils.showToEnable(DeviceManagerActivity.this);
                                }
                            });

                        }

                        @Override
                        public void onFail() {
                            Log.e("test", "getPermission_Location-onFail:");
                            PermissionsUtils.showToEnable(DeviceManagerActivity.this);
                        }

                        @Override
                        public void onError() {
                            Log.e("test", "getPermission_Location-onError:");
                            PermissionsUtils.showToEnable(DeviceManagerActivity.this);
                        }
                    });
                }
            }

        } else if (v == iv_back) {
            // With no MainActivity returned, every tracked activity is closed; otherwise only the
            // top one is.
            if (AppManager.getInstance().getSpecificActivity(MainActivity.class) == null) {
                AppManager.getInstance().killAllActivity();
            } else {
                AppManager.getInstance().killTopActivity();
            }
        } else if (v == btn_unpair) {
            showChangeBondDialog();
        } else if (v == btn_next) {
            Intent i = new Intent(getApplicationContext(), ConnectIntroduceActivity.class);
            startActivity(i);
        }
    }

    /**
     * Created by the scanning watchdog. The three runnables below act on it, so they assume that
     * dialog has been shown.
     */
    DeviceNotScannedDialog dialog = null;
    Runnable runnable_skip = new Runnable() {

        @Override
        public void run() {
            dialog.dismiss();
            Intent i = new Intent(getApplicationContext(), ConnectIntroduceActivity.class);
            startActivity(i);
        }
    };

    /**
     * Retry from the not-scanned dialog: starts a fresh scan with a new 20 s watchdog and hides
     * the dialog.
     */
    Runnable runnable_refresh = new Runnable() {

        @Override
        public void run() {
            startScan(true);
            dialog.hide();
        }
    };

    Runnable runnable_close = new Runnable() {

        @Override
        public void run() {
            displayScanning(false);
            displayConnectionInfo(true);
            dialog.hide();
        }
    };

    Handler mHandler = new Handler();
    boolean isScanning = false;
    /**
     * Runs for each advertisement received during the scan. The name is decoded from the scan
     * record itself, and isScanning lets only the first match open DeviceListActivity, because
     * later matches from the same scan find the flag already false.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            String name = Tools.decodeDeviceName(scanRecord);
            if (name != null) {
                if (name.contains("1741") || name.contains("1835")) {
                    if (isScanning) {
                        isScanning = false;
                        startScan(false);
                        Intent i = new Intent(getApplicationContext(),
                                DeviceListActivity.class);
                        i.putExtra("device", device);
                        i.putExtra("rssi", rssi);
                        startActivityForResult(i, REQUEST_DEVICE_LIST);
                    }
                }
            }
        }
    };

    /**
     * true posts the 20 s scanning watchdog and then starts the scan. false stops the scan and
     * removes every pending runnable on mHandler, so the scanning watchdog, a connect watchdog and
     * a delayed disconnect are all dropped.
     */
    private void startScan(boolean is) {
        if (is) {
            mHandler.postDelayed(runnable_scanningWatchDog, 20000);
            mBluetoothAdapter.startLeScan(mLeScanCallback);
            isScanning = true;
        } else {
            mHandler.removeCallbacksAndMessages(null);
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
            isScanning = false;
        }
    }

    /**
     * Fires when 20 s of scanning find no match: stops the scan and offers retry, skip or close in
     * a DeviceNotScannedDialog. Any exception thrown while showing it is ignored.
     */
    Runnable runnable_scanningWatchDog = new Runnable() {

        @Override
        public void run() {
            try {
                startScan(false);
                dialog = new DeviceNotScannedDialog(DeviceManagerActivity.this,
                        runnable_refresh, runnable_skip, runnable_close);
                dialog.show();
            } catch (Exception e) {
            }

        }
    };

    @Override
    public void onBackPressed() {
        // Matches the back arrow: with no MainActivity returned, back closes every tracked
        // activity instead of only this one.
        if (AppManager.getInstance().getSpecificActivity(MainActivity.class) == null) {
            AppManager.getInstance().killAllActivity();
        } else {
            super.onBackPressed();
        }
    }
}
