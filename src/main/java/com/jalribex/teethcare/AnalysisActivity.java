package com.jalribex.teethcare;

import android.os.Bundle;
import android.widget.TextView;

import com.jalribex.teethcare.utils.DBHelper;

import java.util.Calendar;

/**
 * A plain page of text about this year's records, which each screen of the dashboard's tiles
 * writes in content().
 */
public abstract class AnalysisActivity extends BaseActivity {
    protected final int year = Calendar.getInstance().get(Calendar.YEAR);
    protected DBHelper db;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_analysis);
        db = DBHelper.getDbHelper(this);
        ((TextView) findViewById(R.id.analysis_tv_content)).setText(content());
    }

    protected abstract String content();
}
