/*
 * Checks setting a portrait from the main screen. Both the gallery pick and the crop are answered
 * through Robolectric results, and the cropped file must become the saved portrait and still be
 * shown after a restart. A second test checks that the camera gets a FileProvider content Uri and
 * that cancelling leaves no portrait.
 */
package com.jalribex.teethcare;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.jalribex.teethcare.host.AndroidHost;
import com.jalribex.teethcare.services.Common;
import com.jalribex.teethcare.settingpage.PortraitSelectActivity;
import com.jalribex.teethcare.utils.ImageUtilss;
import com.jalribex.teethcare.utils.MyCircleHeadView;
import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.UCropActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PortraitTest extends AppTestBase {
    /**
     * Kept so that returnTo can hand the result back under the same intent the main screen started
     * with.
     */
    private Intent toSelect;

    private PortraitSelectActivity openPortrait(MainActivity main) {
        main.findViewById(R.id.main_tv_portrait).performClick();
        toSelect = shadowOf(AndroidHost.app()).getNextStartedActivity();
        // The selection screen is built from the recorded intent, because Robolectric only records
        // starts and does not launch the activity.
        return Robolectric.buildActivity(PortraitSelectActivity.class, toSelect).setup().get();
    }

    private void returnTo(MainActivity main, PortraitSelectActivity select) {
        assertTrue(select.isFinishing());
        // Forwards the selection screen's result code and data to the main screen.
        shadowOf(main).receiveResult(toSelect, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
    }

    private static Uri image(String name) throws Exception {
        // Writes a blank 40x40 PNG into the cache directory and returns its file Uri.
        File file = new File(AndroidHost.app().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    /** The width of the round portrait's image: -1 when it has none. */
    private static int portrait(MainActivity main) {
        // Reads the intrinsic width of the drawable, which MyCircleHeadView reports as -1 when it
        // has no bitmap.
        return ((MyCircleHeadView) ((ImageView) main.findViewById(R.id.dash_iv_portrait)).getDrawable()).getIntrinsicWidth();
    }

    @Test
    public void aPickedAndCroppedImageBecomesThePortrait() throws Exception {
        MainActivity main = startAfterFirstRun();
        PortraitSelectActivity select = openPortrait(main);
        // option2 opens the gallery pick.
        select.findViewById(R.id.portraitSelect_tv_option2).performClick();
        Intent pick = shadowOf(AndroidHost.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Answering the pick must start the cropper next. The cropped image is returned in the
        // UCrop output extra, not as the result data.
        shadowOf(select).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(image("picked.png")));
        Intent crop = shadowOf(AndroidHost.app()).getNextStartedActivity();
        assertEquals(UCropActivity.class.getName(), crop.getComponent().getClassName());
        shadowOf(select).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, image("haibao.jpg")));
        returnTo(main, select);

        // The portrait is saved to ImageUtilss.tempFilePath, and that path becomes the profile's
        // head URL.
        assertEquals(ImageUtilss.tempFilePath, Common.userInfo.getHeadUrl());
        assertTrue(new File(ImageUtilss.tempFilePath).isFile());
        assertTrue(portrait(main) > 0);
        // The saved path must still load a portrait after a restart.
        AndroidHost.restart();
        assertTrue(portrait(AndroidHost.launch()) > 0);
    }

    @Test
    public void theCameraGetsAFileProviderUriAndCancelChangesNothing() {
        MainActivity main = startAfterFirstRun();
        PortraitSelectActivity select = openPortrait(main);
        // option1 opens the camera.
        select.findViewById(R.id.portraitSelect_tv_option1).performClick();
        Intent camera = shadowOf(AndroidHost.app()).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera output must be a content Uri from the app's FileProvider authority, not a
        // file Uri.
        assertEquals("content", output.getScheme());
        assertEquals("com.jalribex.teethcare_simplyTeeth.fileProvider", output.getAuthority());

        // Cancelling leaves the head URL null.
        select.findViewById(R.id.portraitSelect_tv_cancel).performClick();
        returnTo(main, select);
        assertNull(Common.userInfo.getHeadUrl());
    }
}
