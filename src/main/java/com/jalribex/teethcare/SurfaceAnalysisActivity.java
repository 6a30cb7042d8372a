/*
 * Lists every record of this year, timed and by area, with its start time and percent, adding the
 * areas for records by area.
 */
package com.jalribex.teethcare;

import com.jalribex.teethcare.javabeans.BrushingRecord;
import com.jalribex.teethcare.utils.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * The share of the surface each brushing this year covered, and the areas of the records by area.
 */
public class SurfaceAnalysisActivity extends AnalysisActivity {
    @Override
    protected String content() {
        StringBuilder sb = new StringBuilder(getString(R.string.analysis_surface)).append('\n');
        // Copied into a new list so appending the type 0 records leaves the query's list alone;
        // all timed records come first, then those by area.
        List<BrushingRecord> records = new ArrayList<>(db.queryBrushRecordByYear(year, 1));
        records.addAll(db.queryBrushRecordByYear(year, 0));
        for (BrushingRecord br : records) {
            sb.append(Util.when(br, "MM-dd HH:mm")).append("  ").append(getString(R.string.realtime_percent, br.getPercent()));
            if (br.getType() == 0) {
                sb.append("  ").append(Util.areas(this, br));
            }
            sb.append('\n');
        }
        return sb.toString();
    }
}
