package com.jalribex.teethcare;

import com.jalribex.teethcare.javabeans.BrushingRecord;

import java.util.ArrayList;
import java.util.List;

/**
 * The share of the surface each brushing this year covered, and the areas of the records by area.
 */
public class SurfaceAnalysisActivity extends AnalysisActivity {
    @Override
    protected String content() {
        StringBuilder sb = new StringBuilder(getString(R.string.analysis_surface)).append('\n');
        List<BrushingRecord> records = new ArrayList<>(db.queryBrushRecordByYear(year, 1));
        records.addAll(db.queryBrushRecordByYear(year, 0));
        for (BrushingRecord br : records) {
            sb.append(when(br, "MM-dd HH:mm")).append("  ").append(getString(R.string.realtime_percent, br.getPercent()));
            if (br.getType() == 0) {
                sb.append("  ").append(getString(R.string.realtime_areas, br.getArea1(), br.getArea2(),
                        br.getArea3(), br.getArea4(), br.getArea5(), br.getArea6()));
            }
            sb.append('\n');
        }
        return sb.toString();
    }
}
