/*
 * Base activity that removes the title bar, locks portrait orientation, and applies slide
 * transitions when starting activities and when finishing any activity other than MainActivity. It
 * also throttles touches by swallowing ACTION_DOWN events that come within 400 ms of the last
 * accepted one.
 */
package com.jalribex.teethcare;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.Window;

import androidx.fragment.app.FragmentActivity;

public class BaseActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before any content is set, which holds as long as
        // subclasses call setContentView after super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
    }
    @Override
    public void finish() {
        super.finish();
        if (this instanceof MainActivity) {

        } else {
            overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
        }
    }
    private static long lastClickTime;

    /**
     * lastClickTime is static, so the window is shared across all activities. Example: accepted at
     * 1000, then a down at 1300 gives 300 and is swallowed without moving lastClickTime, and a
     * down at 1450 gives 450 and is accepted. A difference of 0 counts as not fast.
     */
    public static boolean isFastDoubleClick() {
        long time = System.currentTimeMillis();
        long timeD = time - lastClickTime;
        if ( 0 < timeD && timeD < 400) {
            return true;
        }
        lastClickTime = time;
        return false;
    }
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (MotionEvent.ACTION_DOWN == ev.getAction()) {
            if (isFastDoubleClick())
            {
                // Returning true consumes the DOWN, so no view in this activity receives it.
                return true;
            }
        }
        return super.dispatchTouchEvent(ev);
    }
}
