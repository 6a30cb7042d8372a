/*
 * Opens as a bottom-anchored window that lets the user pick a profile picture from the camera or
 * the gallery. Both picks are handed to ImageUtilss, their results come back through
 * onActivityResult, and UCrop crops them. The cropped image's URI goes back to the caller with
 * RESULT_OK, and cancel returns RESULT_CANCELED. portrait_uri is made in onCreate, may be turned
 * into a content URI before the camera opens, and is replaced by UCrop's output.
 */
package com.jalribex.teethcare.settingpage;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.yalantis.ucrop.UCrop;
import com.jalribex.teethcare.R;
import com.jalribex.teethcare.utils.ImageUtilss;

import java.io.File;
import java.util.Calendar;
import java.util.Random;

public class PortraitSelectActivity extends Activity implements View.OnClickListener {

	TextView tv_cancel, tv_portraitFromPhoto, tv_portraitFromGallery, tv_prompt;
	Uri portrait_uri;
    private String baseDir = "";
    private File CacheDir;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_portrait_select);

        baseDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/com.jalribex.teethcare_simplyTeeth";
        CacheDir = getExternalCacheDir();
		// The file name is a random float from a time-seeded Random, giving a name like
		// "0.4213.png". From API 30 the file goes in the app's external cache folder, and below
		// that in a fixed folder on external storage.
		portrait_uri = Uri.fromFile(new File((Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? CacheDir:baseDir) + "/" + new Random(Calendar.getInstance().getTimeInMillis()).nextFloat() + ".png"));
	}
	
	boolean isInitalized = false ;
	@Override
	protected void onStart() {
		super.onStart();
		
		// Views are bound and the window sized on the first onStart only; onStart also runs after
		// every camera, gallery or crop screen returns.
		if(!isInitalized){
			getViews() ;
			adjustViewsParamLayouts();
			isInitalized = !isInitalized ;
		}
	
	}
	private void adjustViewsParamLayouts() {

		int width = super.getWindowManager().getDefaultDisplay().getWidth();

		int height = super.getWindowManager().getDefaultDisplay().getHeight();

		Window window = super.getWindow();

		WindowManager.LayoutParams lp = super.getWindow().getAttributes();
		window.setBackgroundDrawable(super.getResources().getDrawable(R.color.transparent));
		// On a 1080 by 1920 display the window is 972 by 633, the prompt row 115 high and each
		// option row 153.
		lp.width = (int) (width * 0.9);
		lp.height = (int) (height * 0.33);

		tv_prompt.getLayoutParams().height = (int) (height * 0.06);
		tv_portraitFromPhoto.getLayoutParams().height = (int) (height * 0.08);
		tv_portraitFromGallery.getLayoutParams().height = (int) (height * 0.08);
		tv_cancel.getLayoutParams().height = (int) (height * 0.08);

		// Pins the window to the bottom of the screen, so it reads as a sheet sliding up.
		lp.gravity = Gravity.BOTTOM;

		adjustFonts();
	}
	
	private void adjustFonts() {
		Typeface ttf = Typeface.createFromAsset(super.getResources().getAssets(), "fonts/Microsoft YaHei.ttf");
	}

	private void getViews() {
		tv_cancel = findViewById(R.id.portraitSelect_tv_cancel);
		tv_portraitFromPhoto = findViewById(R.id.portraitSelect_tv_option1);
		tv_portraitFromGallery = findViewById(R.id.portraitSelect_tv_option2);
		tv_prompt = findViewById(R.id.portraitSelect_tv_prompt);
		tv_cancel.setOnClickListener(this);
		tv_portraitFromGallery.setOnClickListener(this);
		tv_portraitFromPhoto.setOnClickListener(this);
	}
	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// crop the image stored at ImageUtilss.imageUri
		if( requestCode == ImageUtilss.GET_IMAGE_BY_CAMERA && resultCode == Activity.RESULT_OK ){

			if(ImageUtilss.imageUri != null){

				// If imageUri is null, the camera result is dropped and the window stays open.
				ImageUtilss.startUCrop(this,ImageUtilss.imageUri);
			}
		}

		// crop the image returned in the result intent
		if( requestCode == ImageUtilss.GET_IMAGE_FROM_PHONE && resultCode == Activity.RESULT_OK){
			if(data != null) {
				try {
					// Any failure while starting the crop is printed, and the window stays open.
					ImageUtilss.startUCrop(this, data.getData());
				} catch (Exception e){
					e.printStackTrace();
				}
			}
		}

		if(requestCode == ImageUtilss.CROP_IMAGE && resultCode == Activity.RESULT_OK){
			Intent mIntent = new Intent();
			// Returns portrait_uri, which the camera branch of onClick may have turned into a
			// content URI.
			mIntent.setData(portrait_uri);
			setResult(RESULT_OK, mIntent);
			finish();
		}

		// UCrop result
		if( requestCode == UCrop.REQUEST_CROP && resultCode == Activity.RESULT_OK){
			// UCrop's output URI replaces portrait_uri and is returned to the caller.
			portrait_uri = UCrop.getOutput(data);
			Intent mIntent = new Intent();
			mIntent.setData(portrait_uri);
			setResult(RESULT_OK, mIntent);
			finish();
		}

	}

	@Override
	public void onClick(View v) {
		
			if(v == tv_portraitFromGallery){

				ImageUtilss.openLocalImage(this);
			}
			else if (v == tv_portraitFromPhoto) {

				// Replaced before the camera opens, so a later CROP_IMAGE result returns this converted
				// URI. From API 30 the file lies in the app's own cache, which the media store
				// neither indexes nor lets an app add by path, so the file URI stays.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
					portrait_uri = ImageUtilss.getImageContentUri(this,portrait_uri);
				}

				// The camera is started with null as its second argument, so where it saves
				// depends on ImageUtilss.
				ImageUtilss.openCameraImage(this,null) ;
			}
			else if (v == tv_cancel) {
				// No data goes back with a cancel.
				setResult(RESULT_CANCELED);
				finish();
			}
		
	}

    @Override
    public void finish() {
        // Every close, including each result path, plays the push_bottom_out exit animation, and
        // the screen below gets no entry animation.
        super.finish();
        overridePendingTransition(0, R.anim.push_bottom_out);
    }

}
