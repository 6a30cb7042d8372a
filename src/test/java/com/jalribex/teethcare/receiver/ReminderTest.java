/*
 * Checks the three brushing reminders: each has an on switch, an HH:mm time and a weekday mask,
 * and a notification is expected only when a switched-on clock matches the current minute on a day
 * its mask includes. Most tests save the settings and restart the app so the check runs as after a
 * reboot, while the greeting test runs the service's timer runnable directly under shifted time
 * zones. Posted notifications are read back from the Robolectric shadow of the notification
 * manager.
 */
package com.jalribex.teethcare.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.jalribex.teethcare.AppTestBase;
import com.jalribex.teethcare.R;
import com.jalribex.teethcare.host.AndroidHost;
import com.jalribex.teethcare.services.Common;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ReminderTest extends AppTestBase {
    /**
     * Captured when the test object is built so the zone changed by the greeting test can be put
     * back after each test.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void finishFirstRun() throws InterruptedException {
        startAfterFirstRun();
        // Waits out the last seconds of a minute so the time a test reads as now is still the
        // current minute when the restarted app checks its clocks.
        while (Calendar.getInstance().get(Calendar.SECOND) >= 57) {
            Thread.sleep(500);
        }
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    private static String time(Calendar c) {
        return String.format(Locale.US, "%02d:%02d", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
    }

    private static int today() {
        // Calendar.SUNDAY (1) maps to bit 0 and SATURDAY (7) to bit 6; all seven bits together
        // give 127, the every-day mask used below.
        return 1 << (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1);
    }

    /** The reminders set are saved and the app starts again, as after a reboot. */
    private static List<Notification> startWith(boolean[] on, String[] times, int[] days) {
        Common.userInfo.setClockSwitch1(on[0]);
        Common.userInfo.setClockSwitch2(on[1]);
        Common.userInfo.setClockSwitch3(on[2]);
        Common.userInfo.setClockTime1(times[0]);
        Common.userInfo.setClockTime2(times[1]);
        Common.userInfo.setClockTime3(times[2]);
        Common.userInfo.setClockDayOfWeek1(days[0]);
        Common.userInfo.setClockDayOfWeek2(days[1]);
        Common.userInfo.setClockDayOfWeek3(days[2]);
        Common.userInfo.SyncToLocal(AndroidHost.app());
        AndroidHost.restart();
        return notifications();
    }

    private static List<Notification> notifications() {
        NotificationManager nm = (NotificationManager) AndroidHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getAllNotifications();
    }

    private static String text(Notification n) {
        return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void aClockSwitchedOnAtThisMinuteGreetsByName() {
        Common.userInfo.setNickName("Ann");
        String now = time(Calendar.getInstance());
        // Clocks 2 and 3 share the same time and every-day mask but are off, so a single
        // notification shows only clock 1 fired.
        List<Notification> posted = startWith(new boolean[]{true, false, false}, new String[]{now, now, now},
                new int[]{today(), 127, 127});
        assertEquals(1, posted.size());
        assertEquals(AndroidHost.app().getString(R.string.notification_title),
                posted.get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertTrue(text(posted.get(0)).contains("Ann"));
    }

    @Test
    public void clockThreeFiresAtItsOwnTime() {
        Calendar later = Calendar.getInstance();
        // Clock 1 is off and clock 2 is two hours out, so the one expected notification can only
        // come from clock 3.
        later.add(Calendar.HOUR_OF_DAY, 2);
        List<Notification> posted = startWith(new boolean[]{false, true, true},
                new String[]{"00:00", time(later), time(Calendar.getInstance())}, new int[]{127, 127, 127});
        assertEquals(1, posted.size());
    }

    @Test
    public void aClockOffTodayOrAMinuteAwayPostsNothing() {
        Calendar next = Calendar.getInstance();
        next.add(Calendar.MINUTE, 1);
        String now = time(Calendar.getInstance());
        List<Notification> posted = startWith(new boolean[]{true, true, false},
                new String[]{now, time(next), now}, new int[]{127 & ~today(), 127, 127});
        assertTrue(posted.isEmpty());
    }

    @Test
    public void theGreetingFollowsTheHour() {
        // Pairs of hours on each side of where the expected greeting changes, each with the string
        // its text must start with.
        int[] hours = {0, 1, 10, 11, 12, 13, 17, 18};
        int[] greetings = {R.string.strings105, R.string.strings104, R.string.strings104, R.string.strings110,
                R.string.strings110, R.string.strings111, R.string.strings111, R.string.strings105};
        TimerService service = AndroidHost.service(TimerService.class);
        Common.userInfo.setClockSwitch1(true);
        Common.userInfo.setClockDayOfWeek1(127);
        for (int i = 0; i < hours.length; i++) {
            Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            // Picks the offset that makes local time the wanted hour: wanted 10 with UTC at 15
            // gives ((10 - 15) % 24 + 24) % 24 = 19, which is over 12 and becomes -5, so the zone
            // is GMT-05:00 and local time reads 10.
            int offset = ((hours[i] - utc.get(Calendar.HOUR_OF_DAY)) % 24 + 24) % 24;
            TimeZone.setDefault(TimeZone.getTimeZone(String.format(Locale.US, "GMT%+03d:00", offset > 12 ? offset - 24 : offset)));
            // The clock time is taken after the zone change, so clock 1 is due in this very
            // minute.
            Common.userInfo.setClockTime1(time(Calendar.getInstance()));
            service.mTimerRunnable.run();
            NotificationManager nm = (NotificationManager) AndroidHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
            // The test reads the notification posted under NOTIFICATION_ID - 1 as the latest one.
            String latest = text(shadowOf(nm).getNotification(TimerService.NOTIFICATION_ID - 1));
            assertTrue(hours[i] + ": " + latest, latest.startsWith(AndroidHost.app().getString(greetings[i])));
        }
        assertEquals(hours.length, notifications().size());
    }
}
