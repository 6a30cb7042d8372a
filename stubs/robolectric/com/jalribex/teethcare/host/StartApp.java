/*
 * The app's start under Robolectric, its host here (README: "Start the app"): the Application is
 * created, then the launcher activity, resumed; it prints what the first screen shows. Then it
 * walks the first run (skip the intro, skip pairing when no toothbrush is found, start), starts
 * the app again as a new process and prints the first screen once more.
 */
package com.jalribex.teethcare.host;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalribex.teethcare.BannerActivity;
import com.jalribex.teethcare.ConnectIntroduceActivity;
import com.jalribex.teethcare.MainActivity;
import com.jalribex.teethcare.R;
import com.jalribex.teethcare.settingpage.DeviceManagerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * Drives the app through AndroidHost and records each screen by walking its decor view
 * depth-first. Subtrees not shown are skipped. A non-empty TextView adds its text in brackets. A
 * visible ImageView adds its drawable's resource entry name in angle brackets, or "image" when the
 * drawable carries no resource id.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        AndroidHost.boot();
        AndroidHost.launch();
        BannerActivity banner = AndroidHost.follow(BannerActivity.class);
        print("First start", banner);

        AndroidHost.grantPermissions();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        banner.findViewById(R.id.banner_tv_skip).performClick();
        print("Skip", AndroidHost.follow(DeviceManagerActivity.class));
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        AndroidHost.idle();
        ConnectIntroduceActivity intro = AndroidHost.follow(ConnectIntroduceActivity.class);
        print("No toothbrush found, skip", intro);
        intro.findViewById(R.id.connectIntroduce_btn_start).performClick();
        print("Start", AndroidHost.follow(MainActivity.class));

        AndroidHost.restart();
        print("Second start", AndroidHost.launch());
    }

    private static void print(String step, Activity activity) {
        StringBuilder shown = new StringBuilder();
        texts(activity.getWindow().getDecorView(), shown);
        System.out.println(step + " -> " + activity.getClass().getSimpleName() + ":" + shown);
    }

    private static void texts(View view, StringBuilder shown) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            shown.append(" [").append(((TextView) view).getText()).append(']');
        } else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null && view.getGlobalVisibleRect(new Rect())) {
            int image = shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
            shown.append(" <").append(image > 0 ? view.getResources().getResourceEntryName(image) : "image").append('>');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), shown);
            }
        }
    }
}
