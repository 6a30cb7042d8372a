/*
 * Connects a BraceletDevice to the simulated toothbrush and records every connect, disconnect and
 * data broadcast, so each command is checked by the reply payload it produces, in order. It also
 * covers reconnection after an unwanted drop, commands addressed to another device, and reading a
 * local name from advertising data.
 */
package com.jalribex.teethcare.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.jalribex.cuptime.blesdk.BleService;
import com.jalribex.teethcare.AppTestBase;
import com.jalribex.teethcare.host.AndroidHost;
import com.jalribex.teethcare.host.Toothbrush;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class BleLinkTest extends AppTestBase {
    private final List<String> actions = new ArrayList<>();
    private final List<byte[]> replies = new ArrayList<>();
    private Toothbrush toothbrush;
    private BraceletDevice device;

    @Before
    public void connect() throws Exception {
        toothbrush = toothbrushReady();
        // Registered before connecting so the GATT_CONNECTED broadcast is caught too.
        AndroidHost.app().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                actions.add(intent.getAction());
                if (BleService.ACTION_DATA_AVAILABLE.equals(intent.getAction())) {
                    replies.add(intent.getByteArrayExtra(BleService.EXTRA_DATA));
                }
            }
        }, new IntentFilter() {{
            addAction(BleService.ACTION_GATT_CONNECTED);
            addAction(BleService.ACTION_GATT_DISCONNECTED);
            addAction(BleService.ACTION_DATA_AVAILABLE);
        }});
        device = new BraceletDevice(AndroidHost.app(), Toothbrush.MAC);
        // Idle lets the link come up before any test runs.
        device.connected(Toothbrush.MAC);
        AndroidHost.idle();
    }

    @Test
    public void linkAnswersEachCommandAndReportsTheDisconnect() {
        assertTrue(device.isConnected());
        assertTrue(device.shujuCharateristic.getUuid().toString().contains("fff6"));
        toothbrush.battery = 64;
        toothbrush.addTimedRecord(Calendar.getInstance(), 120);
        device.getBattery();
        device.getBrushingTime();
        device.getHand();
        device.getVersion();
        device.getBrushingData((byte) 0);
        // Replies arrive in command order once the looper runs: one per command, except brushing
        // data, which yields two.
        AndroidHost.idle();
        assertArrayEquals(new byte[]{19, 64}, replies.get(0));
        assertArrayEquals(new byte[]{7, 30, 30, 30, 30}, replies.get(1));
        assertArrayEquals(new byte[]{54, 0}, replies.get(2));
        assertArrayEquals(new byte[]{0x27, '1', '0', '5'}, replies.get(3));
        assertEquals(21, replies.get(4)[0]);
        // One stored record gives a reply starting with 21, followed by a second 21 reply, {21,
        // -1}.
        assertArrayEquals(new byte[]{21, -1}, replies.get(5));

        Calendar now = Calendar.getInstance();
        device.syncTime(now);
        device.getBrushingData(BraceletDevice.ERASE_RECORDS);
        AndroidHost.idle();
        // syncTime sets the toothbrush clock to the second, and the ERASE_RECORDS argument erases
        // every stored record.
        assertEquals(now.getTimeInMillis() / 1000, toothbrush.clock.getTimeInMillis() / 1000);
        assertEquals(0, toothbrush.recordCount());

        device.disconnectedDevice();
        AndroidHost.idle();
        assertFalse(device.isConnected());
        assertEquals(BleService.ACTION_GATT_DISCONNECTED, actions.get(actions.size() - 1));
    }

    @Test
    public void anUnwantedDropReconnectsButADisconnectDoesNot() {
        toothbrush.drop();
        AndroidHost.idle();
        // A drop the app did not ask for makes it connect again; an explicit disconnect does not.
        assertTrue(device.isConnected());
        assertEquals(BleService.ACTION_GATT_CONNECTED, actions.get(actions.size() - 1));

        device.disconnectedDevice();
        AndroidHost.idle();
        assertEquals(BleService.ACTION_GATT_DISCONNECTED, actions.get(actions.size() - 1));
        assertFalse(device.isConnected());
    }

    @Test
    public void commandsForAnotherDeviceAreNotSent() {
        // With the device field pointing at another address, the test expects commands to go
        // unsent, so no reply arrives.
        device.device = android.bluetooth.BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        device.getBattery();
        AndroidHost.idle();
        assertTrue(replies.isEmpty());
    }

    @Test
    public void decodeDeviceNameReadsTheLocalNameOfTheRecord() {
        // Advertising data is a run of length-type-data structures: the flags structure {2, 1, 6},
        // then length 5, type 8 (shortened local name) and four name bytes.
        byte[] shortened = {2, 1, 6, 5, 8, 'T', '1', '7', '4', 0, 0};
        assertEquals("T174", Tools.decodeDeviceName(shortened));
        // A zero length ends the data with no name, and a length of 9 that runs past the end of
        // the bytes also gives null.
        assertNull(Tools.decodeDeviceName(new byte[]{2, 1, 6, 0, 0}));
        assertNull(Tools.decodeDeviceName(new byte[]{2, 1, 6, 9, 9, 'T', '1'}));
    }
}
