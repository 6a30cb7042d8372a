package com.jalribex.teethcare;

import com.jalribex.teethcare.services.Common;

/**
 * The user's points and level, and the points each level starts at.
 */
public class PointsLevelActivity extends AnalysisActivity {
    /** Levels 2 to 9 start at these points, as the dashboard counts them. */
    private static final int[] LEVEL_STARTS = {100, 200, 500, 1000, 2000, 5000, 10000, 20000};

    @Override
    protected String content() {
        int points = Common.userInfo.getScore();
        int level = 1;
        for (int start : LEVEL_STARTS) {
            if (points >= start) {
                level++;
            }
        }
        StringBuilder sb = new StringBuilder(getString(R.string.analysis_points)).append('\n')
                .append(getString(R.string.analysis_level, points, level)).append('\n');
        for (int i = 0; i < LEVEL_STARTS.length; i++) {
            sb.append(getString(R.string.analysis_level_row, i + 2, LEVEL_STARTS[i])).append('\n');
        }
        return sb.toString();
    }
}
