/*
 * Routes the launch: until the first-run flag is saved it opens the intro and finishes, otherwise
 * it shows the dashboard inside main_fl_content. The bar's entries either swap the fragment in
 * that container or start other screens, the portrait one for a result that is saved into the
 * profile. The static mDevice is the toothbrush object that connect creates and toggles; being
 * public and static, other code can reach it without an instance.
 */
package com.jalribex.teethcare;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.jalribex.teethcare.history.HistoryDataFragment;
import com.jalribex.teethcare.history.RealtimeDataFragment;
import com.jalribex.teethcare.services.Common;
import com.jalribex.teethcare.settingpage.DeviceManagerActivity;
import com.jalribex.teethcare.settingpage.LogOutActivity;
import com.jalribex.teethcare.settingpage.PortraitSelectActivity;
import com.jalribex.teethcare.utils.AppManager;
import com.jalribex.teethcare.utils.BraceletDevice;
import com.jalribex.teethcare.utils.ImageUtilss;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The launcher. Until the first run is done it hands over to the intro pages; then it shows the
 * dashboard, with a bar of entries to the other pages and screens.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Matches the portrait pick's result in onActivityResult.
     */
    private static final int REQUEST_PORTRAIT = 1;

    /** The toothbrush while one is connected or connecting, else null. */
    public static BraceletDevice mDevice;
    public Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppManager.getInstance().addActivity(this);
        // The intro's last page sets this flag and saves it; while it is false this activity only
        // forwards and finishes, and the return skips the layout.
        if (!Common.userInfo.isFirstTimeIntoAPP()) {
            startActivity(new Intent(this, BannerActivity.class));
            finish();
            return;
        }
        setContentView(R.layout.activity_main);
        int[] entries = {R.id.main_tv_home, R.id.main_tv_today, R.id.main_tv_history, R.id.main_tv_device,
                R.id.main_tv_portrait, R.id.main_tv_logout};
        for (int id : entries) {
            findViewById(id).setOnClickListener(this);
        }
        // On recreation the fragment manager restores the shown fragment, so the dashboard is
        // added only on first creation.
        if (savedInstanceState == null) {
            show(new DashBoardFragment());
        }
    }

    private void show(Fragment fragment) {
        // commitNow applies the swap at once; replace removes whatever fragment held the
        // container.
        getSupportFragmentManager().beginTransaction().replace(R.id.main_fl_content, fragment).commitNow();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.main_tv_home) {
            show(new DashBoardFragment());
        } else if (id == R.id.main_tv_today) {
            show(new RealtimeDataFragment());
        } else if (id == R.id.main_tv_history) {
            show(new HistoryDataFragment());
        } else if (id == R.id.main_tv_device) {
            startActivity(new Intent(this, DeviceManagerActivity.class));
        } else if (id == R.id.main_tv_portrait) {
            startActivityForResult(new Intent(this, PortraitSelectActivity.class), REQUEST_PORTRAIT);
        } else if (id == R.id.main_tv_logout) {
            startActivity(new Intent(this, LogOutActivity.class));
        }
    }

    /**
     * The dashboard's connect icon: connects the bound toothbrush, or opens the device manager
     * when none is bound; with a toothbrush it disconnects it.
     */
    public void connect() {
        // Three cases in order: an existing device object is disconnected; with no stored address
        // the user is sent to bind one; otherwise a device is built and connected.
        if (mDevice != null) {
            mDevice.disconnectedDevice();
        } else if (TextUtils.isEmpty(Common.userInfo.getMac())) {
            startActivity(new Intent(this, DeviceManagerActivity.class));
        } else {
            // The application context keeps the static device from holding this activity.
            mDevice = new BraceletDevice(getApplicationContext(), Common.userInfo.getMac());
            mDevice.connected(Common.userInfo.getMac());
        }
    }

    /**
     * The cropped portrait is saved as the head image file, which the dashboard shows.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other requests, a cancel or an empty result leave the portrait unchanged.
        if (requestCode != REQUEST_PORTRAIT || resultCode != RESULT_OK || data == null) {
            return;
        }
        Bitmap bitmap = ImageUtilss.findHeadBitmap(this, data.getData());
        if (bitmap == null) {
            return;
        }
        // The head directory must exist before the file can be opened for writing.
        new File(ImageUtilss.headPath).mkdirs();
        try (FileOutputStream out = new FileOutputStream(ImageUtilss.tempFilePath)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
            // On a write failure the profile keeps its old portrait path.
            return;
        }
        Common.userInfo.setHeadUrl(ImageUtilss.tempFilePath);
        Common.userInfo.SyncToLocal(getApplicationContext());
        // A new dashboard reads the new portrait.
        show(new DashBoardFragment());
    }
}
