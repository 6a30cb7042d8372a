/*
 * Lists each day the query returns for this year's timed records with its count, then the mean
 * count per listed day.
 */
package com.jalribex.teethcare;

import com.jalribex.teethcare.javabeans.BrushingRecord;
import com.jalribex.teethcare.utils.Util;

import java.util.List;

/**
 * How many times a day the teeth were brushed this year, and the average.
 */
public class FrequencyAnalysisActivity extends AnalysisActivity {
    @Override
    protected String content() {
        StringBuilder sb = new StringBuilder(getString(R.string.analysis_frequency)).append('\n');
        List<BrushingRecord> days = db.queryBrushRecordGroupByYearDay(year, 1);
        int total = 0;
        for (BrushingRecord day : days) {
            sb.append(getString(R.string.analysis_times, Util.when(day, "MM-dd"), day.getCount())).append('\n');
            total += day.getCount();
        }
        if (!days.isEmpty()) {
            // Integer division: counts 2, 3 and 2 give 7 / 3 = 2; the empty check keeps an empty
            // year from dividing by zero.
            sb.append(getString(R.string.analysis_average, "" + total / days.size()));
        }
        return sb.toString();
    }
}
