/*
 * Drives DfuTool's scan with a hand-built advertisement: a device named DfuTarg makes it start
 * DfuService with that device's address and the firmware zip's URI, and events the DFU library
 * broadcasts locally come back to the listener as progress states. Any other advertised name
 * starts nothing.
 */
package com.jalribex.teethcare.ryan;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.net.Uri;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalribex.teethcare.AppTestBase;
import com.jalribex.teethcare.dfu.DfuService;
import com.jalribex.teethcare.host.AndroidHost;

import org.junit.Test;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import no.nordicsemi.android.dfu.DfuBaseService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class DfuToolTest extends AppTestBase {
    private static final String ADDRESS = "D0:FF:00:00:00:01";
    /**
     * Every state DfuTool hands to its listener, in order.
     */
    private final List<Integer> states = new ArrayList<>();

    private DfuTool scanFor(String advertisedName, File zip) throws Exception {
        AndroidHost.grantPermissions();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        DfuTool tool = new DfuTool(AndroidHost.app(), zip.getPath(), states::add);
        tool.startScan(true);
        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        // A 31-byte advertising record with one structure: a length byte counting the type byte
        // plus the name, type 0x09 (complete local name), then the name's bytes; the rest stays
        // zero.
        byte[] record = new byte[31];
        record[0] = (byte) (advertisedName.length() + 1);
        record[1] = 0x09;
        System.arraycopy(advertisedName.getBytes(), 0, record, 2, advertisedName.length());
        // Copied first so a callback that stops the scan cannot change the set being walked.
        for (BluetoothAdapter.LeScanCallback scan : new HashSet<>(shadowOf(adapter).getLeScanCallbacks())) {
            scan.onLeScan(device, -50, record);
        }
        return tool;
    }

    private static void fromDfuLibrary(Intent event) {
        // Each event is tagged with the scanned device's address, as the library's own broadcasts
        // carry it.
        LocalBroadcastManager.getInstance(AndroidHost.app()).sendBroadcast(event.putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, ADDRESS));
        AndroidHost.idle();
    }

    @Test
    public void aDfuTargetGetsTheZipAndItsEventsReachTheListener() throws Exception {
        File zip = new File(AndroidHost.app().getCacheDir(), "firmware.zip");
        zip.createNewFile();
        scanFor("DfuTarg", zip);
        Intent started = shadowOf(AndroidHost.app()).getNextStartedService();
        assertEquals(DfuService.class.getName(), started.getComponent().getClassName());
        assertEquals(ADDRESS, started.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
        assertEquals(Uri.fromFile(zip), started.getParcelableExtra(DfuBaseService.EXTRA_FILE_URI));

        fromDfuLibrary(new Intent(DfuBaseService.BROADCAST_PROGRESS).putExtra(DfuBaseService.EXTRA_DATA, 42));
        fromDfuLibrary(new Intent(DfuBaseService.BROADCAST_PROGRESS).putExtra(DfuBaseService.EXTRA_DATA, DfuBaseService.PROGRESS_COMPLETED));
        // A second scan starts the update again, so the error that follows belongs to a running
        // update; the second start is taken off the queue.
        scanFor("DfuTarg", zip);
        shadowOf(AndroidHost.app()).getNextStartedService();
        fromDfuLibrary(new Intent(DfuBaseService.BROADCAST_ERROR).putExtra(DfuBaseService.EXTRA_DATA, 4096)
                .putExtra(DfuBaseService.EXTRA_ERROR_TYPE, DfuBaseService.ERROR_TYPE_OTHER));
        // A plain progress value passes through, completion becomes PROGRESS_FINISHED and the
        // error becomes PROGRESS_FAILED.
        assertEquals(Arrays.asList(42, DfuTool.PROGRESS_FINISHED, DfuTool.PROGRESS_FAILED), states);
    }

    @Test
    public void anotherNameStartsNothing() throws Exception {
        scanFor("TC-1741", new File(AndroidHost.app().getCacheDir(), "firmware.zip"));
        assertNull(shadowOf(AndroidHost.app()).getNextStartedService());
    }
}
