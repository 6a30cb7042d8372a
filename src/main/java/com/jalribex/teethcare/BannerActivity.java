/*
 * Shows a six-image banner before device management and registers itself with AppManager. Tapping
 * the skip text opens DeviceManagerActivity right away. Dragging past the last image does the
 * same, through onPageScrolled and a one-launch-per-drag flag that onPageScrollStateChanged
 * resets.
 */
package com.jalribex.teethcare;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.jalribex.teethcare.adapter.MyImageLoad;
import com.jalribex.teethcare.settingpage.DeviceManagerActivity;
import com.jalribex.teethcare.utils.AppManager;
import com.youth.banner.Banner;

import java.util.ArrayList;
import java.util.List;

public class BannerActivity extends Activity implements  ViewPager.OnPageChangeListener{

    Banner banner;
    TextView tv_skip;
    boolean isStartActivity = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppManager.getInstance().addActivity(this);
        setContentView(R.layout.activity_banner);
        banner = findViewById(R.id.banner_banner);
        banner.setImageLoader(new MyImageLoad());
        // The list holds mipmap resource ids for MyImageLoad. Their order sets the page positions,
        // and the index 5 check in onPageScrolled assumes exactly six entries, so adding or
        // removing an image means changing that check.
        List images = new ArrayList();
        banner.stopAutoPlay();
        images.add(R.mipmap.banner_1);
        images.add(R.mipmap.banner_2);
        images.add(R.mipmap.banner_3);
        images.add(R.mipmap.banner_4);
        images.add(R.mipmap.banner_5);
        images.add(R.mipmap.banner_6);
        banner.setImages(images);
        // Sets a 3000 ms page delay after auto-play was stopped just above.
        banner.setDelayTime(3000);
        banner.start();
        banner.setOnPageChangeListener(this);
        tv_skip = findViewById(R.id.banner_tv_skip);
        tv_skip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The skip path neither sets isStartActivity nor finishes this activity, so the
                // banner stays in the back stack.
                Intent intent = new Intent(getApplicationContext(), DeviceManagerActivity.class);
                startActivity(intent);
            }
        });
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Index 5 is the last of the six images, and positionOffset > 0 means dragging beyond it.
        // Scroll callbacks repeat during one drag, so isStartActivity limits the launch to once a
        // drag.
        if(position == 5 && positionOffset>0 && !isStartActivity){
            isStartActivity = true;
            Intent intent = new Intent(getApplicationContext(), DeviceManagerActivity.class);
            startActivity(intent);
        }
    }

    @Override
    public void onPageSelected(int position) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // The drag has ended, so the next drag past the last page launches again.
        if (state == ViewPager.SCROLL_STATE_IDLE) {
            isStartActivity = false;
        }
    }
}
