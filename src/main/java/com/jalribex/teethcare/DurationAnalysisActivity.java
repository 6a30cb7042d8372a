/*
 * Lists this year's timed records, type 1, each with its start and duration, then their mean
 * duration.
 */
package com.jalribex.teethcare;

import com.jalribex.teethcare.javabeans.BrushingRecord;
import com.jalribex.teethcare.utils.Util;

import java.util.List;

/**
 * This year's brushing durations and their average.
 */
public class DurationAnalysisActivity extends AnalysisActivity {
    @Override
    protected String content() {
        StringBuilder sb = new StringBuilder(getString(R.string.analysis_duration)).append('\n');
        List<BrushingRecord> records = db.queryBrushRecordByYear(year, 1);
        int total = 0;
        for (BrushingRecord br : records) {
            sb.append(Util.when(br, "MM-dd HH:mm")).append("  ").append(Util.duration(this, br.getTotalTime())).append('\n');
            total += br.getTotalTime();
        }
        if (!records.isEmpty()) {
            // Integer division: durations 100, 121 and 130 total 351, giving 117; an empty year
            // skips the line and the division by zero.
            sb.append(getString(R.string.analysis_average, Util.duration(this, total / records.size())));
        }
        return sb.toString();
    }
}
