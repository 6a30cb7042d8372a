/*
 * Shows one day's brushing records in a ViewPager. The day comes from setDate, or is the current
 * time if none was set. Each render reads that day's records through
 * DBHelper.queryBrushRecordByDay and gives them to a new MyPagerAdapter. setDate may come before
 * or after onCreateView, because rendering waits until the pager exists.
 */
package com.jalribex.teethcare.history;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.jalribex.teethcare.R;
import com.jalribex.teethcare.adapter.MyPagerAdapter;
import com.jalribex.teethcare.javabeans.BrushingRecord;
import com.jalribex.teethcare.utils.DBHelper;

import java.util.Calendar;
import java.util.List;

public class RealtimeDataFragment extends Fragment {
    ViewPager vp;
    MyPagerAdapter adapter = null;
    Calendar c;

    public RealtimeDataFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_realtime_data, container, false);
        getViews(view);
        return view;
    }

    /**
     * Before the view exists only the date is stored, and getViews then shows that day.
     */
    public void setDate(Calendar _c) {
        c = _c;
        if (vp != null) {
            reenderData();
        }
    }

    private void getViews(View v) {
        vp = v.findViewById(R.id.frag_realtimeData_vp);
        // A date passed to setDate before the view existed is kept; only when none was given does
        // the view show today.
        if (c == null) {
            c = Calendar.getInstance();
        }
        reenderData();
    }

    private void reenderData() {
        DBHelper dbHelper = DBHelper.getDbHelper(getContext());
        List<BrushingRecord> records = dbHelper.queryBrushRecordByDay(c);

        // A fresh adapter replaces the old one instead of updating it, so the pager holds just the
        // records of the day now set.
        adapter = new MyPagerAdapter(getContext(),
                records);
        vp.setAdapter(adapter);
    }
}
