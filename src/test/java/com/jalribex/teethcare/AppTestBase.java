package com.jalribex.teethcare;

import android.bluetooth.BluetoothAdapter;

import com.jalribex.teethcare.host.AndroidHost;
import com.jalribex.teethcare.host.Toothbrush;
import com.jalribex.teethcare.javabeans.BrushingRecord;
import com.jalribex.teethcare.services.Common;
import com.jalribex.teethcare.utils.DBHelper;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

import static org.robolectric.Shadows.shadowOf;

/**
 * Each test starts on a fresh install, with the Application created as Android creates it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    @Before
    public void bootApp() {
        AndroidHost.boot();
    }

    /** The first run is done and the app starts again: the main screen opens. */
    protected MainActivity startAfterFirstRun() {
        Common.userInfo.setFirstTimeIntoAPP(true);
        Common.userInfo.SyncToLocal(AndroidHost.app());
        AndroidHost.restart();
        return AndroidHost.launch();
    }

    /** A record already synced from the toothbrush. */
    protected static void record(Calendar start, int seconds, int percent, int type) {
        BrushingRecord br = new BrushingRecord();
        br.setStartTime(start);
        br.setTotalTime(seconds);
        br.setPercent(percent);
        br.setType(type);
        br.setArea3(7);
        DBHelper.getDbHelper(AndroidHost.app()).insertBrushRecord(br);
    }

    /** A toothbrush is on, Bluetooth is on and the user has allowed what the app asks for. */
    protected Toothbrush toothbrushReady() throws Exception {
        AndroidHost.grantPermissions();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        return Toothbrush.install();
    }
}
