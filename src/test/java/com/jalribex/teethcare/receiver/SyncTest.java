/*
 * Pairs a simulated toothbrush with the app before each test, then starts TimerService with the
 * sync command and checks what lands in the database, the score, the battery and the brushing
 * time. Records are placed relative to one moment taken when the test object is built, so the
 * last-sync time and each record's time compare exactly. The last test destroys the service
 * between its start command and the idle that would run the sync.
 */
package com.jalribex.teethcare.receiver;

import android.content.Intent;

import com.jalribex.teethcare.AppTestBase;
import com.jalribex.teethcare.MainActivity;
import com.jalribex.teethcare.host.AndroidHost;
import com.jalribex.teethcare.host.Toothbrush;
import com.jalribex.teethcare.javabeans.BrushingRecord;
import com.jalribex.teethcare.services.Common;
import com.jalribex.teethcare.utils.DBHelper;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class SyncTest extends AppTestBase {
    private Toothbrush toothbrush;
    /**
     * One clock read per test; minutesAgo clones it so every offset is from the same instant.
     */
    private final Calendar now = Calendar.getInstance();

    @Before
    public void connectTheToothbrush() throws Exception {
        // The toothbrush must be ready before the app connects to its MAC, and idle lets that
        // connection finish.
        toothbrush = toothbrushReady();
        MainActivity main = startAfterFirstRun();
        Common.userInfo.setMac(Toothbrush.MAC);
        main.connect();
        AndroidHost.idle();
    }

    /** As the device manager starts it once a toothbrush is connected. */
    private void sync() {
        AndroidHost.app().startService(new Intent(AndroidHost.app(), TimerService.class)
                .putExtra(TimerService.EXTRA_COMMAND_ID, TimerService.COMMAND_SYNC));
        AndroidHost.idle();
    }

    private Calendar minutesAgo(int minutes) {
        Calendar c = (Calendar) now.clone();
        c.add(Calendar.MINUTE, -minutes);
        return c;
    }

    private List<BrushingRecord> stored() {
        DBHelper db = DBHelper.getDbHelper(AndroidHost.app());
        // Collects the current year's results for the second argument 1, then for 0; the tests
        // expect timed records ahead of area records in this list.
        List<BrushingRecord> records = new ArrayList<>(db.queryBrushRecordByYear(now.get(Calendar.YEAR), 1));
        records.addAll(db.queryBrushRecordByYear(now.get(Calendar.YEAR), 0));
        return records;
    }

    @Test
    public void syncStoresTheNewRecordsOnce() {
        toothbrush.battery = 55;
        toothbrush.brushTime = 140;
        // Last sync an hour back: the record 61 minutes old is skipped, as is the 20-second one,
        // so two of the four are stored.
        Common.userInfo.setLastSyncTime(minutesAgo(60).getTimeInMillis());
        int score = Common.userInfo.getScore();
        toothbrush.addTimedRecord(minutesAgo(30), 150);
        toothbrush.addAreaRecord(minutesAgo(20), 200, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11);
        toothbrush.addTimedRecord(minutesAgo(10), 20);
        toothbrush.addTimedRecord(minutesAgo(61), 120);
        sync();

        List<BrushingRecord> records = stored();
        assertEquals(2, records.size());
        assertEquals(150, records.get(0).getTotalTime());
        assertEquals(100, records.get(0).getPercent());
        BrushingRecord byArea = records.get(1);
        assertEquals(75, byArea.getPercent());
        assertEquals("5 5 7 7 3 0", byArea.getArea1() + " " + byArea.getArea2() + " " + byArea.getArea3() + " "
                + byArea.getArea4() + " " + byArea.getArea5() + " " + byArea.getArea6());
        assertEquals(minutesAgo(20).getTimeInMillis() / 1000, byArea.getStartTime().getTimeInMillis() / 1000);
        // The two stored records raise the score by 20 in all.
        assertEquals(score + 20, Common.userInfo.getScore());
        assertEquals(55, Common.battery);
        assertEquals(140, Common.userInfo.getBrushTime());

        // A second sync finds nothing newer than the last sync time, so neither the records nor
        // the score change.
        sync();
        assertEquals(2, stored().size());
        assertEquals(score + 20, Common.userInfo.getScore());
    }

    @Test
    public void recordsOutOfRangeAreDroppedAndTimesJustOverTheTargetSnap() {
        toothbrush.brushTime = 120;
        // With a 120-second target, 29 and 181 fall outside the kept range 30 to 180, 121 and 122
        // snap to 120 and 123 is kept; area records keep 300 but drop 29 and 301, which gives the
        // expected string.
        int[] timed = {29, 30, 180, 181, 121, 122, 123};
        for (int i = 0; i < timed.length; i++) {
            toothbrush.addTimedRecord(minutesAgo(30 - i), timed[i]);
        }
        toothbrush.addAreaRecord(minutesAgo(10), 29, 0);
        toothbrush.addAreaRecord(minutesAgo(9), 300, 0);
        toothbrush.addAreaRecord(minutesAgo(8), 301, 0);
        sync();

        StringBuilder times = new StringBuilder();
        for (BrushingRecord br : stored()) {
            times.append(br.getTotalTime()).append(' ');
        }
        assertEquals("30 180 120 120 123 300 ", times.toString());
    }

    @Test
    public void recordsBeforeTheLastSyncAreSkipped() {
        Calendar lastSync = minutesAgo(10);
        Common.userInfo.setLastSyncTime(lastSync.getTimeInMillis());
        Calendar before = (Calendar) lastSync.clone();
        // Records one second either side of the last sync show the skip is decided by each
        // record's own start time.
        before.add(Calendar.SECOND, -1);
        Calendar after = (Calendar) lastSync.clone();
        after.add(Calendar.SECOND, 1);
        toothbrush.addTimedRecord(before, 100);
        toothbrush.addTimedRecord(after, 110);
        sync();

        List<BrushingRecord> records = stored();
        assertEquals(1, records.size());
        assertEquals(110, records.get(0).getTotalTime());
    }

    @Test
    public void aServiceEndedMidSyncNeitherSyncsNorChecksReminders() {
        toothbrush.addTimedRecord(minutesAgo(10), 120);
        TimerService service = AndroidHost.service(TimerService.class);
        service.onStartCommand(new Intent(AndroidHost.app(), TimerService.class)
                .putExtra(TimerService.EXTRA_COMMAND_ID, TimerService.COMMAND_SYNC), 0, 2);
        // Destroying the service before the queued work runs must keep both the sync and the
        // reminder runnable from happening.
        service.onDestroy();
        AndroidHost.idle();
        assertTrue(stored().isEmpty());
        assertFalse(service.handler.hasCallbacks(service.mTimerRunnable));
    }
}
