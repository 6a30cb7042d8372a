/*
 * Dashboard tab that shows the user's nickname, score level, avatar and yearly brushing averages,
 * and reflects the toothbrush connection. onCreateView fills the views, computes averages from the
 * current year's records, and registers a receiver for disconnect and services-discovered
 * broadcasts. On discovery, the receiver shows the connected icon and syncs the device clock. On
 * disconnect, it either clears MainActivity.mDevice, when the user started it, or shows a toast.
 * Tapping the connect icon goes through MainActivity.connect, and the tiles open the analysis
 * screens.
 */
package com.jalribex.teethcare;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.jalribex.teethcare.javabeans.BrushingRecord;
import com.jalribex.teethcare.services.Common;
import com.jalribex.teethcare.utils.DBHelper;
import com.jalribex.teethcare.utils.MyCircleHeadView;
import com.jalribex.teethcare.utils.Util;

import java.util.Calendar;
import java.util.List;

public class DashBoardFragment extends  Fragment implements View.OnClickListener  {

    ProgressBar mProgressBar;
    TextView tv_surfacePercent, tv_durationMins, tv_frequencyDay,tv_duration_seconds,tv_level,tv_name,tv_points;
    ImageView iv_connect,iv_portrait,iv_level;
    /**
     * Set by onClick just before connect() when a device exists, and consumed by the next
     * disconnect broadcast. Only then does the icon switch and MainActivity.mDevice become null.
     * Otherwise a toast is shown and mDevice is kept.
     */
    boolean isManuallyDisconnected = false;
    RelativeLayout rl_duration, rl_frequency, rl_surface,rl_more;
    BroadcastReceiver receiver = new BroadcastReceiver() {
        // Registered on the activity in onCreateView and unregistered in onDestroy.
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.jalribex.teethcare.ble.service.ACTION_GATT_SERVICES_DISCOVERED".equals(intent.getAction())) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Switches to the connected icon, then after 500 ms syncs the device clock
                        // to the current Calendar. This needs MainActivity.mDevice to be non-null
                        // when the delayed task runs.
                        iv_connect.setImageDrawable(getResources().getDrawable(R.mipmap.icon_connect_little));
                        ((MainActivity) getActivity()).handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                MainActivity.mDevice.syncTime(Calendar.getInstance());
                            }
                        }, 500);

                    }
                });

            } else if ("com.jalribex.teethcare.ble.service.ACTION_GATT_DISCONNECTED".equals(intent.getAction())) {
                if(isManuallyDisconnected){ //主动断开
                    isManuallyDisconnected = false;

                    iv_connect.setImageDrawable(getResources().getDrawable(R.mipmap.icon_disconnect_little));
                    MainActivity.mDevice = null;
                }else{
                    Toast.makeText(context, R.string.strings20, Toast.LENGTH_SHORT).show();
                }

            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.fragment_dashboard, container, false);
        getViews(rootView);
        // Only the two actions the receiver handles are registered.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.jalribex.teethcare.ble.service.ACTION_GATT_DISCONNECTED");
        filter.addAction("com.jalribex.teethcare.ble.service.ACTION_GATT_SERVICES_DISCOVERED");

        tv_name.setText(Common.userInfo.getNickName());
        Calendar calendar = Calendar.getInstance();
        // d holds this year's records grouped by day and y holds the year's records. Both queries
        // pass the same extra argument, 1.
        List<BrushingRecord> d = DBHelper.getDbHelper(getContext()).queryBrushRecordGroupByYearDay(calendar.get(Calendar.YEAR), 1);
        List<BrushingRecord> y = DBHelper.getDbHelper(getContext()).queryBrushRecordByYear(calendar.get(Calendar.YEAR), 1);
        // Percent and total time are averaged over the y records and the count over the d groups,
        // with integer division. Example: total times of 130 and 95 give 225/2 = 112. Counts of 2,
        // 3 and 2 give 7/3 = 2. Empty lists leave the values at 0.
        int tmpCount = 0;
        int tmpTotalTime = 0;
        for (BrushingRecord br : y) {
            tmpTotalTime += br.getTotalTime();
        }
        int tmpPercent = 0;
        for (BrushingRecord br : y) {
            tmpPercent += br.getPercent();
        }
        for (BrushingRecord br : d) {
            tmpCount += br.getCount();
        }
        if(y.size()!=0)
            tmpPercent = tmpPercent /y.size();
        if(y.size()!=0)
            tmpTotalTime = tmpTotalTime /y.size();
        if(d.size()!=0)
            tmpCount = tmpCount /d.size();

        // 112 splits into 112/60 = 1 and 112%60 = 52, and the seconds go through concateZero.
        tv_durationMins.setText(""+tmpTotalTime/60);
        tv_duration_seconds.setText(Util.concateZero(tmpTotalTime%60));
        tv_frequencyDay.setText("" + tmpCount);
        tv_surfacePercent.setText(tmpPercent + "%");
        // Any average under 50 draws the bar at 30 while the text keeps the real value. For
        // example, 12 shows "12%" with the bar at 30.
        if (tmpPercent < 50)
            mProgressBar.setProgress(30);
        else
            mProgressBar.setProgress(tmpPercent);
        mProgressBar.invalidate();

        // Registered last, after getViews, so iv_connect is set before any broadcast can reach the
        // receiver.
        getActivity().registerReceiver(receiver, filter);
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters on the same activity that registerReceiver used in onCreateView.
        getActivity().unregisterReceiver(receiver);
    }


    /**
     * Besides finding the views and wiring the clicks, this sets the score, level, avatar and
     * initial connect icon from Common.userInfo and MainActivity.mDevice.
     */
    private void getViews(View rootView) {
        mProgressBar = rootView.findViewById(R.id.dash_progressbar_percent);
        mProgressBar.setIndeterminate(false);
        mProgressBar.setMax(100);

        tv_surfacePercent = rootView.findViewById(R.id.dash_tv_surfacePercent);
        tv_durationMins = rootView.findViewById(R.id.dash_tv_durationMins);
        tv_duration_seconds = rootView.findViewById(R.id.dash_tv_durationSeconds);
        tv_frequencyDay = rootView.findViewById(R.id.dash_tv_frequency);

        rl_duration = rootView.findViewById(R.id.dash_rl_duration);
        rl_duration.setOnClickListener(this);
        rl_frequency = rootView.findViewById(R.id.dash_rl_frequency);
        rl_frequency.setOnClickListener(this);
        rl_surface = rootView.findViewById(R.id.dash_rl_surface);
        rl_surface.setOnClickListener(this);

        iv_connect = rootView.findViewById(R.id.dash_iv_connect);
        iv_portrait = rootView.findViewById(R.id.dash_iv_portrait);
        tv_level = rootView.findViewById(R.id.dash_tv_level);
        tv_name = rootView.findViewById(R.id.dash_tv_name);
        tv_points = rootView.findViewById(R.id.dash_tv_points);
        iv_level = rootView.findViewById(R.id.dash_iv_level);
        rl_more = rootView.findViewById(R.id.dash_rl_more);
        rl_more.setOnClickListener(this);
        iv_connect = rootView.findViewById(R.id.dash_iv_connect);
        iv_connect.setOnClickListener(this);


        // Thresholds map the score to levels 1 through 9: under 100, 200, 500, 1000, 2000, 5000,
        // 10000 and 20000 give levels 1 to 8, and anything else gives 9. For example, 750 gives
        // level 4.
        int point = Common.userInfo.getScore();
        tv_points.setText(point+"");
        if (point < 100) {
            tv_level.setText(getResources().getString(R.string.strings127)+"/"+getResources().getString(R.string.strings138)+"1");
            iv_level.setImageDrawable(getResources().getDrawable(R.mipmap.icon_level1));
        } else if (point < 200) {
            tv_level.setText(getResources().getString(R.string.strings127)+"/"+getResources().getString(R.string.strings138)+"2");
            iv_level.setImageDrawable(getResources().getDrawable(R.mipmap.icon_level2));
        } else if (point < 500) {
            tv_level.setText(getResources().getString(R.string.strings127)+"/"+getResources().getString(R.string.strings138)+"3");
            iv_level.setImageDrawable(getResources().getDrawable(R.mipmap.icon_level3));
        } else if (point < 1000) {
            tv_level.setText(getResources().getString(R.string.strings127)+"/"+getResources().getString(R.string.strings138)+"4");
            iv_level.setImageDrawable(getResources().getDrawable(R.mipmap.icon_level4));
        } else if (point < 2000) {
            tv_level.setText(getResources().getString(R.string.strings127)+"/"+getResources().getString(R.string.strings138)+"5");
            iv_level.setImageDrawable(getResources().getDrawable(R.mipmap.icon_level5));
        } else if (point < 5000) {
            tv_level.setText(getResources().getString(R.string.strings127)+"/"+getResources().getString(R.string.strings138)+"6");
            iv_level.setImageDrawable(getResources().getDrawable(R.mipmap.icon_level6));
        } else if (point < 10000) {
            tv_level.setText(getResources().getString(R.string.strings127)+"/"+getResources().getString(R.string.strings138)+"7");
            iv_level.setImageDrawable(getResources().getDrawable(R.mipmap.icon_level7));
        } else if (point < 20000) {
            tv_level.setText(getResources().getString(R.string.strings127)+"/"+getResources().getString(R.string.strings138)+"8");
            iv_level.setImageDrawable(getResources().getDrawable(R.mipmap.icon_level8));
        } else if (point >= 20000) {
            tv_level.setText(getResources().getString(R.string.strings127)+"/"+getResources().getString(R.string.strings138)+"9");
            iv_level.setImageDrawable(getResources().getDrawable(R.mipmap.icon_level9));
        }
        // headUrl is read as a local file path. BitmapFactory.decodeFile returns null when the
        // file cannot be decoded.
        if (!TextUtils.isEmpty(Common.userInfo.getHeadUrl())) {
            Bitmap bitmap = BitmapFactory.decodeFile(Common.userInfo.getHeadUrl());
            Drawable drawable = new MyCircleHeadView(bitmap);
            iv_portrait.setImageDrawable(drawable);
        }

        // Only the disconnected icon is set here. The connected icon comes from the receiver, so
        // with a device present the layout's icon stays until discovery.
        if(MainActivity.mDevice == null){
            iv_connect.setImageDrawable(getResources().getDrawable(R.mipmap.icon_disconnect_little));
        }
    }

    @Override
    public void onClick(View view) {
        if (view == rl_more) {
            startActivity(new Intent(getContext(), PointsLevelActivity.class));
        }else if(view == iv_connect){
            // The same connect() call is made whether or not a device exists. The flag only tells
            // the receiver that the next disconnect came from the user.
            if(MainActivity.mDevice != null){
                isManuallyDisconnected = true;
            }
            ((MainActivity)getActivity()).connect();
        }else if (view == rl_duration) {
            startActivity(new Intent(getContext(), DurationAnalysisActivity.class));
        }else if (view == rl_frequency) {
            startActivity(new Intent(getContext(), FrequencyAnalysisActivity.class));
        } else if (view == rl_surface) {
            startActivity(new Intent(getContext(), SurfaceAnalysisActivity.class));
        }
    }
}
