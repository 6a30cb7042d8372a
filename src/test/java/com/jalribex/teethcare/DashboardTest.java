/*
 * Checks the dashboard on the main screen against records inserted directly into the database. It
 * covers the averages, progress bar, level and name on first show, then each tile opening its
 * analysis screen. It also checks that a score change is redrawn when the home tab is clicked. The
 * last test drives the connect icon against the fake toothbrush through connect, a dropped link
 * and a manual disconnect.
 */
package com.jalribex.teethcare;

import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalribex.teethcare.host.AndroidHost;
import com.jalribex.teethcare.host.Toothbrush;
import com.jalribex.teethcare.services.Common;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DashboardTest extends AppTestBase {
    /**
     * A type 1 record that started minutesAgo minutes before now.
     */
    private static void record(int minutesAgo, int seconds, int percent) {
        Calendar start = Calendar.getInstance();
        start.add(Calendar.MINUTE, -minutesAgo);
        record(start, seconds, percent, 1);
    }

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private static int icon(MainActivity main, int id) {
        return shadowOf(((ImageView) main.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Clicks a tile, follows the screen it starts and returns that screen's content text.
     */
    private static String open(MainActivity main, int tile, Class<? extends AnalysisActivity> screen) {
        main.findViewById(tile).performClick();
        return ((TextView) AndroidHost.follow(screen).findViewById(R.id.analysis_tv_content)).getText().toString();
    }

    @Test
    public void dashboardShowsThisYearsAveragesAndTheLevel() {
        // Two records, of 130 s and 125 s, average 127.5 s, which is shown as 2 and 07. The
        // percents 100 and 80 average 90.
        record(2, 130, 100);
        record(1, 125, 80);
        Common.userInfo.setScore(150);
        MainActivity main = startAfterFirstRun();

        assertEquals("2", text(main, R.id.dash_tv_durationMins));
        assertEquals("07", text(main, R.id.dash_tv_durationSeconds));
        assertEquals("90%", text(main, R.id.dash_tv_surfacePercent));
        assertEquals(90, ((ProgressBar) main.findViewById(R.id.dash_progressbar_percent)).getProgress());
        // A score of 150 must show as level 2, both in the text and in the icon.
        assertEquals("Level/Lv2", text(main, R.id.dash_tv_level));
        assertEquals(R.mipmap.icon_level2, icon(main, R.id.dash_iv_level));
        assertEquals(Common.userInfo.getNickName(), text(main, R.id.dash_tv_name));

        // 2:10 is the 130 s record and 80% is the other record's percent. "2 times" counts both
        // records.
        assertTrue(open(main, R.id.dash_rl_duration, DurationAnalysisActivity.class).contains("2:10"));
        assertTrue(open(main, R.id.dash_rl_frequency, FrequencyAnalysisActivity.class).contains("2 times"));
        assertTrue(open(main, R.id.dash_rl_surface, SurfaceAnalysisActivity.class).contains("80%"));
        assertTrue(open(main, R.id.dash_rl_more, PointsLevelActivity.class).contains("Points: 150, level 2"));
    }

    @Test
    public void belowHalfTheBarStaysAt30AndLevelsStartAtTheirPoints() {
        // 40 is below half, yet the bar is expected to stop at 30. A score of 20000 must give the
        // level 9 icon.
        record(1, 120, 40);
        Common.userInfo.setScore(20000);
        MainActivity main = startAfterFirstRun();
        assertEquals("40%", text(main, R.id.dash_tv_surfacePercent));
        assertEquals(30, ((ProgressBar) main.findViewById(R.id.dash_progressbar_percent)).getProgress());
        assertEquals(R.mipmap.icon_level9, icon(main, R.id.dash_iv_level));

        // The score changes without a restart; clicking the home tab must redraw the icon for the
        // new score.
        Common.userInfo.setScore(99);
        main.findViewById(R.id.main_tv_home).performClick();
        assertEquals(R.mipmap.icon_level1, icon(main, R.id.dash_iv_level));
    }

    @Test
    public void theIconConnectsAndDisconnectsTheBoundToothbrush() throws Exception {
        Toothbrush toothbrush = toothbrushReady();
        Common.userInfo.setMac(Toothbrush.MAC);
        MainActivity main = startAfterFirstRun();
        // Before any click the bound toothbrush shows as disconnected.
        assertEquals(R.mipmap.icon_disconnect_little, icon(main, R.id.dash_iv_connect));

        main.findViewById(R.id.dash_iv_connect).performClick();
        // 600 ms of looper time lets the connection finish and the time sync reach the toothbrush.
        AndroidHost.advance(600);
        assertEquals(R.mipmap.icon_connect_little, icon(main, R.id.dash_iv_connect));
        // The clock sync must have set the toothbrush to within 5 s of now.
        assertTrue(Math.abs(toothbrush.clock.getTimeInMillis() - System.currentTimeMillis()) < 5000);

        // When the link drops, a strings20 toast is shown while MainActivity.mDevice is kept.
        toothbrush.drop();
        AndroidHost.idle();
        assertEquals(main.getString(R.string.strings20), ShadowToast.getTextOfLatestToast());
        assertNotNull(MainActivity.mDevice);

        // A click while the link is down must disconnect instead and clear mDevice.
        main.findViewById(R.id.dash_iv_connect).performClick();
        AndroidHost.idle();
        assertEquals(R.mipmap.icon_disconnect_little, icon(main, R.id.dash_iv_connect));
        assertNull(MainActivity.mDevice);
    }
}
