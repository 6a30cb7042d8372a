/*
 * Shows a small dialog-style window that confirms logout. On its first onStart it binds the two
 * text buttons and sizes the window. Confirm closes every activity registered with AppManager.
 * Cancel closes only this one.
 */
package com.jalribex.teethcare.settingpage;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.jalribex.teethcare.R;
import com.jalribex.teethcare.utils.AppManager;

public class LogOutActivity extends Activity implements View.OnClickListener {

	TextView tv_confirm ; 
	TextView tv_cancel ;
	
	/**
	 * Ensures views are bound and the window sized only once, even though onStart runs on every
	 * return to the foreground.
	 */
	boolean isInitialized = false ;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppManager.getInstance().addActivity(this);
		setContentView(R.layout.activity_log_out);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
				
		if(!isInitialized){
			getViews() ;
			adjustViewsLayoutParams();
			initializeVariables() ;
			isInitialized = !isInitialized ;
		}
	}
	
	private void adjustViewsLayoutParams() {
		final int width = super.getWindowManager().getDefaultDisplay().getWidth();
		final int height = super.getWindowManager().getDefaultDisplay()
				.getHeight();

		final Window NBwindow = super.getWindow();
		final WindowManager.LayoutParams lpp = NBwindow
				.getAttributes();
		// On a 1080 by 1920 display the window is 1026 wide and 480 high, with a vertical margin
		// of 35 percent of the screen height.
		lpp.width = (int)(width*0.95);
		lpp.height = (int)(height*0.25);
		lpp.verticalMargin = (float)0.35 ;
		NBwindow.setBackgroundDrawable(getResources().getDrawable(
				R.color.transparent));
	}
	
	private void initializeVariables() {
	}

	private void getViews() {
		tv_confirm = findViewById(R.id.logOut_tv_confirm) ;
		tv_confirm.setOnClickListener(this);
		
		tv_cancel = findViewById(R.id.logOut_tv_cancel) ;
		tv_cancel.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if(v== tv_confirm){
			// This activity registered itself in onCreate, so it closes together with the rest of
			// the app.
			AppManager.getInstance().killAllActivity();
		}
		else if (v == tv_cancel) {
			finish();
		}
	}

}
