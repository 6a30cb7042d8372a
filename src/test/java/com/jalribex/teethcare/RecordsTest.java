/*
 * Seeds brushing records over two days, starts the app past its first run and drives the Today
 * tab, a date change, a fresh fragment with a preset date, then the History tab. The realtime
 * fragment is expected to show one ViewPager page per record of the chosen day, each page a
 * TextView whose text starts with the record's clock time.
 */
package com.jalribex.teethcare;

import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.jalribex.teethcare.history.HistoryDataFragment;
import com.jalribex.teethcare.history.RealtimeDataFragment;

import org.junit.Test;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class RecordsTest extends AppTestBase {
    /**
     * Returns the current moment moved back daysAgo days, with hour and minute set; seconds are
     * left as they are.
     */
    private static Calendar day(int daysAgo, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_YEAR, -daysAgo);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        return c;
    }

    private static String page(ViewPager pager, int position) {
        // Asks the adapter to build the page directly rather than scrolling to it, so any position
        // can be read whatever page is on screen.
        return ((TextView) pager.getAdapter().instantiateItem(pager, position)).getText().toString();
    }

    @Test
    public void todayShowsEachRecordOfTheDayAndHistoryOpens() {
        record(day(0, 8, 5), 125, 100, 1);
        record(day(0, 21, 40), 150, 56, 0);
        record(day(1, 20, 0), 100, 83, 1);
        MainActivity main = startAfterFirstRun();

        main.findViewById(R.id.main_tv_today).performClick();
        RealtimeDataFragment today = (RealtimeDataFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_fl_content);
        ViewPager pager = today.getView().findViewById(R.id.frag_realtimeData_vp);
        // Only today's two records count; the one from a day earlier belongs to the other date.
        assertEquals(2, pager.getAdapter().getCount());
        // The first record lasted 125 seconds, which the page is expected to show as 2:05.
        assertTrue(page(pager, 0).startsWith("08:05") && page(pager, 0).contains("2:05"));
        assertTrue(page(pager, 1).startsWith("21:40") && page(pager, 1).contains("0 0 7 0 0 0"));

        // Setting the date on a shown fragment rebuilds its pager, so the pager is looked up
        // again; yesterday's single 100-second record reads 1:40.
        today.setDate(day(1, 0, 0));
        pager = today.getView().findViewById(R.id.frag_realtimeData_vp);
        assertEquals(1, pager.getAdapter().getCount());
        assertTrue(page(pager, 0).contains("1:40"));

        // setDate is called before the fragment is attached, so the date has to hold until its
        // view is built.
        RealtimeDataFragment yesterday = new RealtimeDataFragment();
        yesterday.setDate(day(1, 0, 0));
        main.getSupportFragmentManager().beginTransaction().replace(R.id.main_fl_content, yesterday).commitNow();
        assertEquals(1, ((ViewPager) yesterday.getView().findViewById(R.id.frag_realtimeData_vp)).getAdapter().getCount());

        main.findViewById(R.id.main_tv_history).performClick();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_fl_content) instanceof HistoryDataFragment);
        assertEquals(main.getString(R.string.history_title),
                ((TextView) main.getSupportFragmentManager().findFragmentById(R.id.main_fl_content).getView()).getText().toString());
    }
}
