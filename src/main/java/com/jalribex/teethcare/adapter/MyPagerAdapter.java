/*
 * Builds one plain TextView per record for a ViewPager, showing the record's time, duration and
 * percent, with the areas added for records by area.
 */
package com.jalribex.teethcare.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.jalribex.teethcare.R;
import com.jalribex.teethcare.javabeans.BrushingRecord;
import com.jalribex.teethcare.utils.Util;

import java.util.List;

/**
 * One page a record: its start time, duration, percent and, for a record by area, the areas.
 */
public class MyPagerAdapter extends PagerAdapter {
    private final Context context;
    /**
     * Held as given; callers who change it must call notifyDataSetChanged for the pager to follow.
     */
    private final List<BrushingRecord> records;

    public MyPagerAdapter(Context context, List<BrushingRecord> records) {
        this.context = context;
        this.records = records;
    }

    @Override
    public int getCount() {
        return records.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        BrushingRecord br = records.get(position);
        StringBuilder sb = new StringBuilder()
                .append(Util.when(br, "HH:mm:ss")).append('\n')
                .append(Util.duration(context, br.getTotalTime())).append('\n')
                .append(context.getString(R.string.realtime_percent, br.getPercent()));
        // Type 0 is the record by area; timed records get no area line.
        if (br.getType() == 0) {
            sb.append('\n').append(Util.areas(context, br));
        }
        TextView page = new TextView(context);
        page.setText(sb);
        page.setTextSize(20);
        page.setPadding(48, 48, 48, 48);
        // The page must be added to the container before it is returned.
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself, so identity decides the match.
        return view == object;
    }
}
