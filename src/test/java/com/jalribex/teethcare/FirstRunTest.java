/*
 * Follows a fresh install from launch to the main screen, and checks that later launches skip the
 * setup. The first test steps through the intro images, device manager and connect introduction.
 * It then saves a nickname, restarts, and checks that the main screen opens directly with the
 * nickname kept. The second test drags past the last intro image and expects exactly one device
 * manager start.
 */
package com.jalribex.teethcare;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import com.jalribex.teethcare.host.AndroidHost;
import com.jalribex.teethcare.services.Common;
import com.jalribex.teethcare.settingpage.DeviceManagerActivity;
import com.youth.banner.Banner;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import android.app.AlertDialog;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FirstRunTest extends AppTestBase {
    @Test
    public void introThenDeviceSetupThenMainScreenFromNowOn() throws Exception {
        // On a fresh install the launcher finishes itself at once and starts the intro.
        MainActivity launcher = AndroidHost.launch();
        assertTrue(launcher.isFinishing());
        BannerActivity intro = AndroidHost.follow(BannerActivity.class);
        // The Banner's first child is the ViewPager that holds the image pages.
        ViewPager pages = (ViewPager) ((Banner) intro.findViewById(R.id.banner_banner)).getChildAt(0);
        assertEquals(R.mipmap.banner_1, shownImage(pages));

        // The toothbrush and permissions are set up before skipping, so that the device manager
        // can scan.
        toothbrushReady();
        intro.findViewById(R.id.banner_tv_skip).performClick();
        DeviceManagerActivity deviceManager = AndroidHost.follow(DeviceManagerActivity.class);
        // During first-run setup the device manager hides its back arrow.
        assertEquals(View.GONE, deviceManager.findViewById(R.id.deviceManager_iv_back).getVisibility());

        // Twenty seconds of main-looper time let the device manager's timed work run and show its
        // dialog. Its neutral button then leads to the connect introduction.
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        AndroidHost.idle();
        ConnectIntroduceActivity connectIntroduce = AndroidHost.follow(ConnectIntroduceActivity.class);
        connectIntroduce.findViewById(R.id.connectIntroduce_btn_start).performClick();
        AndroidHost.follow(MainActivity.class);
        // Every setup screen must be finishing once the main screen opens.
        assertTrue(intro.isFinishing() && deviceManager.isFinishing() && connectIntroduce.isFinishing());

        Common.userInfo.setNickName("Ann");
        Common.userInfo.SyncToLocal(AndroidHost.app());
        AndroidHost.restart();
        MainActivity main = AndroidHost.launch();
        // On later launches the main screen stays open and starts nothing. The nickname saved by
        // SyncToLocal survives the restart.
        assertTrue(!main.isFinishing());
        assertNull(shadowOf(AndroidHost.app()).getNextStartedActivity());
        assertEquals("Ann", Common.userInfo.getNickName());
    }

    @Test
    public void draggingPastTheLastImageOpensTheDeviceManagerOnce() throws Exception {
        toothbrushReady();
        AndroidHost.launch();
        BannerActivity intro = AndroidHost.follow(BannerActivity.class);
        ViewPager pages = (ViewPager) ((Banner) intro.findViewById(R.id.banner_banner)).getChildAt(0);
        // Item 6 shows the last image, banner_6.
        pages.setCurrentItem(6, false);
        AndroidHost.idle();
        assertEquals(R.mipmap.banner_6, shownImage(pages));
        pages.beginFakeDrag();
        // Five fake drags of -20 px pull the pager past its last image.
        for (int i = 0; i < 5; i++) {
            pages.fakeDragBy(-20);
        }
        pages.endFakeDrag();
        AndroidHost.idle();
        AndroidHost.follow(DeviceManagerActivity.class);
        // Only one device manager start may be queued.
        assertNull(shadowOf(AndroidHost.app()).getNextStartedActivity());
    }

    /**
     * The page in view is the child whose left edge equals the pager's scroll position. Its image
     * resource is returned, or 0 when no child matches.
     */
    private static int shownImage(ViewPager pages) {
        for (int i = 0; i < pages.getChildCount(); i++) {
            View page = pages.getChildAt(i);
            if (page.getLeft() == pages.getScrollX()) {
                Drawable d = ((ImageView) page).getDrawable();
                return shadowOf(d).getCreatedFromResId();
            }
        }
        return 0;
    }
}
