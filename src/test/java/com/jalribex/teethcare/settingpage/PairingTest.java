/*
 * Walks the device manager screen through pairing, unbinding, scan and connect timeouts and
 * permission prompts, using a simulated toothbrush and Robolectric shadows for Bluetooth and the
 * system dialogs. The device list and the permission request arrive as started activities; the
 * helpers take the next started intent, build or answer it, and feed the result back to the
 * activity that asked. Time is advanced by hand: 1000 ms lets a connect finish, 20 seconds lets a
 * scan or connect deadline pass.
 */
package com.jalribex.teethcare.settingpage;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;

import com.jalribex.teethcare.AppTestBase;
import com.jalribex.teethcare.DeviceListActivity;
import com.jalribex.teethcare.MainActivity;
import com.jalribex.teethcare.R;
import com.jalribex.teethcare.dialogs.DeviceNotFoundDialog;
import com.jalribex.teethcare.dialogs.DeviceNotScannedDialog;
import com.jalribex.teethcare.host.AndroidHost;
import com.jalribex.teethcare.host.Toothbrush;
import com.jalribex.teethcare.receiver.TimerService;
import com.jalribex.teethcare.services.Common;
import com.jalribex.teethcare.utils.DBHelper;
import com.jalribex.teethcare.utils.PermissionsUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PairingTest extends AppTestBase {
    /**
     * Reaches the device manager the way a user does, from the device tab of the main screen.
     */
    private DeviceManagerActivity openDeviceManager() {
        MainActivity main = startAfterFirstRun();
        main.findViewById(R.id.main_tv_device).performClick();
        return AndroidHost.follow(DeviceManagerActivity.class);
    }

    private static String text(DeviceManagerActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The scan finds the toothbrush and the user chooses it in the list. */
    private static void choose(DeviceManagerActivity deviceManager, Toothbrush toothbrush) {
        // The toothbrush advertises before the list is read, since the device list shows what the
        // scan found.
        toothbrush.advertise(-60);
        Intent list = shadowOf(AndroidHost.app()).getNextStartedActivity();
        DeviceListActivity deviceList = Robolectric.buildActivity(DeviceListActivity.class, list).setup().get();
        assertEquals(Toothbrush.NAME, ((TextView) deviceList.findViewById(R.id.deviceList_tv_name)).getText().toString());
        deviceList.findViewById(R.id.deviceList_ll_device).performClick();
        // Hands the list's result to the device manager as if the list had finished and returned
        // to it.
        shadowOf(deviceManager).receiveResult(list, shadowOf(deviceList).getResultCode(), shadowOf(deviceList).getResultIntent());
    }

    private DeviceManagerActivity pair(Toothbrush toothbrush) {
        DeviceManagerActivity deviceManager = openDeviceManager();
        choose(deviceManager, toothbrush);
        // One second of simulated time lets the connection and its first replies complete.
        AndroidHost.advance(1000);
        return deviceManager;
    }

    /** The user answers the system's permission dialog, which asked for the names returned. */
    private static String[] answer(android.app.Activity activity, int result) {
        Intent request = shadowOf(AndroidHost.app()).getNextStartedActivity();
        // Robolectric delivers a permission request as a started activity whose intent lists the
        // names asked for.
        String[] names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] results = new int[names.length];
        // Every name asked for gets the same answer.
        java.util.Arrays.fill(results, result);
        shadowOf(activity).receiveResult(request, android.app.Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        return names;
    }

    @Test
    public void pairingBindsTheToothbrushAndShowsWhatItReports() throws Exception {
        Toothbrush toothbrush = toothbrushReady();
        toothbrush.battery = 77;
        DeviceManagerActivity deviceManager = pair(toothbrush);

        assertEquals(View.VISIBLE, deviceManager.findViewById(R.id.deviceManager_iv_back).getVisibility());
        assertEquals(Toothbrush.MAC, Common.userInfo.getMac());
        assertEquals(Toothbrush.NAME, text(deviceManager, R.id.chosenDevice_tv_deviceName));
        assertEquals(Toothbrush.MAC, text(deviceManager, R.id.chosenDevice_tv_deviceMac));
        // The firmware version and battery shown come from the toothbrush's replies after pairing.
        assertEquals("1.0.5", text(deviceManager, R.id.deviceManager_tv_firmwareVersion));
        assertEquals("77%", text(deviceManager, R.id.deviceManager_tv_battery));
        assertEquals(Common.userInfo.getNickName(), text(deviceManager, R.id.deviceManager_tv_username));
        assertEquals(View.VISIBLE, deviceManager.findViewById(R.id.deviceManager_ll_userInfo).getVisibility());
        // Pairing is expected to leave the timer service running.
        assertNotNull(AndroidHost.service(TimerService.class));
    }

    @Test
    public void unbindingClearsTheBindingScoreAndRecords() throws Exception {
        Toothbrush toothbrush = toothbrushReady();
        toothbrush.addTimedRecord(Calendar.getInstance(), 120);
        DeviceManagerActivity deviceManager = pair(toothbrush);
        // The single 120-second record synced at pairing gives a score of 10.
        assertEquals(10, Common.userInfo.getScore());

        deviceManager.findViewById(R.id.chosenDevice_btn_disconnect).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AndroidHost.advance(1000);

        assertEquals("", Common.userInfo.getMac());
        assertEquals(0, Common.userInfo.getScore());
        assertEquals(0, Common.userInfo.getLastSyncTime());
        assertTrue(DBHelper.getDbHelper(AndroidHost.app()).queryBrushRecordByYear(Calendar.getInstance().get(Calendar.YEAR), 1).isEmpty());
        // Unbinding also erases the records kept on the toothbrush itself.
        assertEquals(0, toothbrush.recordCount());
        assertNull(MainActivity.mDevice);
        assertEquals(View.VISIBLE, deviceManager.findViewById(R.id.deviceManager_btn_pair).getVisibility());
    }

    @Test
    public void withNothingAdvertisingTheNotScannedDialogOpensAndCloseResets() throws Exception {
        toothbrushReady();
        DeviceManagerActivity deviceManager = openDeviceManager();
        assertEquals(View.VISIBLE, deviceManager.findViewById(R.id.deviceManager_iv_pair).getVisibility());
        // With nothing advertising, 20 seconds of scanning opens the not-scanned dialog.
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof DeviceNotScannedDialog && dialog.isShowing());
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AndroidHost.idle();
        // Closing that dialog hides the scanning indicator and shows the pair button again.
        assertEquals(View.GONE, deviceManager.findViewById(R.id.deviceManager_iv_pair).getVisibility());
        assertEquals(View.VISIBLE, deviceManager.findViewById(R.id.deviceManager_btn_pair).getVisibility());
    }

    @Test
    public void aBondedConnectedToothbrushIsOfferedAndUsed() throws Exception {
        Toothbrush toothbrush = toothbrushReady();
        shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).setBondedDevices(java.util.Collections.singleton(toothbrush.device));
        shadowOf(toothbrush.device).setConnected(true);
        DeviceManagerActivity deviceManager = openDeviceManager();
        // The device is bonded and connected but never advertises, so the scan still times out;
        // after that dialog is closed, the pair button's confirm dialog binds the bonded
        // toothbrush.
        AndroidHost.advance(20000);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AndroidHost.idle();
        deviceManager.findViewById(R.id.deviceManager_btn_pair).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AndroidHost.advance(1000);
        assertEquals(Toothbrush.MAC, Common.userInfo.getMac());
        assertEquals(Toothbrush.NAME, text(deviceManager, R.id.chosenDevice_tv_deviceName));
    }

    @Test
    public void aConnectThatIsNotDoneIn20sOpensTheNotFoundDialog() throws Exception {
        Toothbrush toothbrush = toothbrushReady();
        DeviceManagerActivity deviceManager = openDeviceManager();
        // Switched off, the toothbrush still appears in the list but the connect never completes,
        // so after 20 seconds the not-found dialog shows and no device is kept.
        toothbrush.switchOff();
        choose(deviceManager, toothbrush);
        AndroidHost.advance(20000);
        assertTrue(ShadowDialog.getLatestDialog() instanceof DeviceNotFoundDialog);
        assertNull(MainActivity.mDevice);
    }

    @Test
    public void aDeniedLocationPermissionOffersTheSettings() {
        DeviceManagerActivity deviceManager = openDeviceManager();
        // The first answer denies the request the screen makes when it opens.
        answer(deviceManager, PackageManager.PERMISSION_DENIED);
        deviceManager.findViewById(R.id.deviceManager_btn_pair).performClick();
        // Pressing pair asks again with coarse location among the names, and a second denial opens
        // a dialog whose message is access_content.
        assertTrue(Arrays.asList(answer(deviceManager, PackageManager.PERMISSION_DENIED)).contains(Manifest.permission.ACCESS_COARSE_LOCATION));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(deviceManager.getString(R.string.access_content), shadowOf(dialog).getMessage());
    }

    @Test
    public void leavingTheScreenWhileScanningStopsTheScan() throws Exception {
        toothbrushReady();
        DeviceManagerActivity deviceManager = openDeviceManager();
        // The device manager starts a scan on opening; going back must remove its callback.
        assertFalse(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
        deviceManager.onBackPressed();
        AndroidHost.idle();
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void permissionsAreAskedForInSetsTheSystemAnswers() {
        MainActivity main = startAfterFirstRun();
        PermissionsUtils.SettingAll(main);
        // SettingAll first asks for a set without background location, then for background
        // location alone in a second request.
        assertFalse(Arrays.asList(answer(main, PackageManager.PERMISSION_GRANTED)).contains(Manifest.permission.ACCESS_BACKGROUND_LOCATION));
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}, answer(main, PackageManager.PERMISSION_GRANTED));

        String[] two = {Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION};
        // With a rationale due for the camera, a denial opens an explanation dialog, and accepting
        // it asks for both permissions again in the same order.
        shadowOf(main.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        PermissionsUtils.requestPermissions(main, null, two);
        answer(main, PackageManager.PERMISSION_DENIED);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AndroidHost.idle();
        assertArrayEquals(two, answer(main, PackageManager.PERMISSION_GRANTED));
    }
}
