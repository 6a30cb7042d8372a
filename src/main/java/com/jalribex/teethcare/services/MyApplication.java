/*
 * Runs once per process start to fill shared app state. It stores itself as a static instance,
 * puts the version name, a LanguageUtils and the saved UserInfo into Common, starts TimerService
 * and initialises Bugly crash reporting. When isFirstTimeIntoAPP() returns false, it then writes a
 * full set of default profile values and reminder settings and saves them.
 */
package com.jalribex.teethcare.services;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.tencent.bugly.Bugly;
import com.jalribex.teethcare.javabeans.UserInfo;
import com.jalribex.teethcare.receiver.TimerService;
import com.jalribex.teethcare.utils.LanguageUtils;

import java.util.Calendar;

public class MyApplication extends Application {

    private static MyApplication instance;

    public static MyApplication getInstance(){
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Set first, so getInstance() returns this object to any code that runs later in this
        // method.
        instance = MyApplication.this;

        try {
            // If the package lookup fails, Common.appVersion keeps whatever value it had before.
            Common.appVersion = getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        Common.languageUtils = new LanguageUtils(getApplicationContext());

        Common.userInfo = UserInfo.getUserInfoFromSharedPreferences(getApplicationContext());

        startService(new Intent(getApplicationContext(), TimerService.class));

        Bugly.init(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);

        // This test needs the UserInfo loaded above, so the load must come first.
        if (!Common.userInfo.isFirstTimeIntoAPP()) {
            Calendar mCalendar = Calendar.getInstance();
            mCalendar.set(1990, 0, 1);
            Common.userInfo.setBirthday(mCalendar);
            Common.userInfo.setNickName("SimplyTeeth");
            Common.userInfo.setToken("abccc");
            Common.userInfo.setGender(1);
            Common.userInfo.setHand(0);
            Common.userInfo.setManner(0);
            Common.userInfo.setCondition(0);
            Common.userInfo.setBrushTime(120);
            Common.userInfo.setClockSwitch1(false);
            Common.userInfo.setClockSwitch2(false);
            Common.userInfo.setClockSwitch3(false);
            Common.userInfo.setClockSwitch4(false);
            Common.userInfo.setClockTime1("08:30");
            Common.userInfo.setClockTime2("13:00");
            Common.userInfo.setClockTime3("21:00");
            Common.userInfo.setClockTime4("23:00");
            Common.userInfo.setClockDayOfWeek1(127);
            Common.userInfo.setClockDayOfWeek2(127);
            Common.userInfo.setClockDayOfWeek3(127);
            Common.userInfo.setClockDayOfWeek4(127);
            // The head-change time is set to the current moment.
            Common.userInfo.setChangeHead(Calendar.getInstance().getTimeInMillis());
            Common.userInfo.setDrinkingNotification(false);
            Common.userInfo.setFirstTimeDisplayPlaque(true);
            // Saves the defaults so the next launch loads them from shared preferences.
            Common.userInfo.SyncToLocal(getApplicationContext());
        }
    }

    /**
     * Android calls onTerminate only in emulated process environments, never on real devices.
     */
    @Override
    public void onTerminate() {
        super.onTerminate();
    }
}
