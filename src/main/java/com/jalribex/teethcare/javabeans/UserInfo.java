/*
 * Holds the user's profile and settings in memory and maps each field to a SharedPreferences key
 * of the same name. getUserInfoFromSharedPreferences builds a fresh object from stored values,
 * falling back to per-field defaults, and SyncToLocal writes every field back in one edit. Setters
 * change only the object, so a change is lost unless SyncToLocal follows, as the intro page and
 * the portrait save do.
 */
package com.jalribex.teethcare.javabeans;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Calendar;

/**
 * The user's profile and settings, kept in SharedPreferences: SyncToLocal saves every field and
 * getUserInfoFromSharedPreferences loads them back. firstTimeIntoAPP turns true once the first run
 * is done.
 */
public class UserInfo {
    /**
     * Both load and save use this file name; changing it would leave saved values behind.
     */
    private static final String PREFS = "userinfo";

    /**
     * Starts at the moment of construction, which is also the load default when no birthday was
     * saved.
     */
    private Calendar birthday = Calendar.getInstance();
    private String nickName;
    private String token;
    private int gender;
    private int hand;
    private int manner;
    private int condition;
    private int brushTime;
    /**
     * The clockSwitch, clockTime and clockDayOfWeek fields form four slots that share their digit,
     * each saved under its own key.
     */
    private boolean clockSwitch1;
    private boolean clockSwitch2;
    private boolean clockSwitch3;
    private boolean clockSwitch4;
    private String clockTime1;
    private String clockTime2;
    private String clockTime3;
    private String clockTime4;
    private int clockDayOfWeek1;
    private int clockDayOfWeek2;
    private int clockDayOfWeek3;
    private int clockDayOfWeek4;
    /**
     * changeHead and lastSyncTime are longs, saved with putLong and read back with getLong under
     * matching keys.
     */
    private long changeHead;
    private boolean drinkingNotification;
    private boolean firstTimeDisplayPlaque;
    /**
     * False on a fresh install, which makes MainActivity send the user to the intro.
     */
    private boolean firstTimeIntoAPP;
    private int score;
    private String headUrl;
    /**
     * MainActivity tests this with TextUtils.isEmpty, which treats empty and null alike.
     */
    private String mac;
    private String deviceName;
    private long lastSyncTime;

    public static UserInfo getUserInfoFromSharedPreferences(Context context) {
        // MODE_PRIVATE keeps the file readable only by this app.
        SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Each call returns a new object, so changes made to an earlier one are in it only if they
        // were saved.
        UserInfo u = new UserInfo();
        // A missing birthday keeps the time this object was built.
        u.birthday.setTimeInMillis(sp.getLong("birthday", u.birthday.getTimeInMillis()));
        u.nickName = sp.getString("nickName", null);
        u.token = sp.getString("token", null);
        u.gender = sp.getInt("gender", 0);
        u.hand = sp.getInt("hand", 0);
        u.manner = sp.getInt("manner", 0);
        u.condition = sp.getInt("condition", 0);
        u.brushTime = sp.getInt("brushTime", 0);
        u.clockSwitch1 = sp.getBoolean("clockSwitch1", false);
        u.clockSwitch2 = sp.getBoolean("clockSwitch2", false);
        u.clockSwitch3 = sp.getBoolean("clockSwitch3", false);
        u.clockSwitch4 = sp.getBoolean("clockSwitch4", false);
        u.clockTime1 = sp.getString("clockTime1", null);
        u.clockTime2 = sp.getString("clockTime2", null);
        u.clockTime3 = sp.getString("clockTime3", null);
        u.clockTime4 = sp.getString("clockTime4", null);
        u.clockDayOfWeek1 = sp.getInt("clockDayOfWeek1", 0);
        u.clockDayOfWeek2 = sp.getInt("clockDayOfWeek2", 0);
        u.clockDayOfWeek3 = sp.getInt("clockDayOfWeek3", 0);
        u.clockDayOfWeek4 = sp.getInt("clockDayOfWeek4", 0);
        u.changeHead = sp.getLong("changeHead", 0);
        u.drinkingNotification = sp.getBoolean("drinkingNotification", false);
        u.firstTimeDisplayPlaque = sp.getBoolean("firstTimeDisplayPlaque", false);
        // Read as false when never saved, so only a saved true ends the first run.
        u.firstTimeIntoAPP = sp.getBoolean("firstTimeIntoAPP", false);
        u.score = sp.getInt("score", 0);
        u.headUrl = sp.getString("headUrl", null);
        // Unlike the other strings this defaults to an empty string, so after a load getMac
        // returns a string, never null.
        u.mac = sp.getString("mac", "");
        u.deviceName = sp.getString("deviceName", null);
        u.lastSyncTime = sp.getLong("lastSyncTime", 0);
        return u;
    }

    /**
     * Writes all fields in one editor; apply updates the in-memory preferences at once and the
     * file in the background, reporting no failure. A null string field removes its key, so the
     * next load returns that key's default: an empty string for mac and null for the rest.
     */
    public void SyncToLocal(Context context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putLong("birthday", birthday.getTimeInMillis())
                .putString("nickName", nickName)
                .putString("token", token)
                .putInt("gender", gender)
                .putInt("hand", hand)
                .putInt("manner", manner)
                .putInt("condition", condition)
                .putInt("brushTime", brushTime)
                .putBoolean("clockSwitch1", clockSwitch1)
                .putBoolean("clockSwitch2", clockSwitch2)
                .putBoolean("clockSwitch3", clockSwitch3)
                .putBoolean("clockSwitch4", clockSwitch4)
                .putString("clockTime1", clockTime1)
                .putString("clockTime2", clockTime2)
                .putString("clockTime3", clockTime3)
                .putString("clockTime4", clockTime4)
                .putInt("clockDayOfWeek1", clockDayOfWeek1)
                .putInt("clockDayOfWeek2", clockDayOfWeek2)
                .putInt("clockDayOfWeek3", clockDayOfWeek3)
                .putInt("clockDayOfWeek4", clockDayOfWeek4)
                .putLong("changeHead", changeHead)
                .putBoolean("drinkingNotification", drinkingNotification)
                .putBoolean("firstTimeDisplayPlaque", firstTimeDisplayPlaque)
                .putBoolean("firstTimeIntoAPP", firstTimeIntoAPP)
                .putInt("score", score)
                .putString("headUrl", headUrl)
                .putString("mac", mac)
                .putString("deviceName", deviceName)
                .putLong("lastSyncTime", lastSyncTime)
                .apply();
    }

    /**
     * Keeps the caller's Calendar itself, so later changes to it show up here and in the next
     * save.
     */
    public void setBirthday(Calendar birthday) {
        this.birthday = birthday;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    public void setHand(int hand) {
        this.hand = hand;
    }

    public void setManner(int manner) {
        this.manner = manner;
    }

    public void setCondition(int condition) {
        this.condition = condition;
    }

    public int getBrushTime() {
        return brushTime;
    }

    public void setBrushTime(int brushTime) {
        this.brushTime = brushTime;
    }

    public boolean isClockSwitch1() {
        return clockSwitch1;
    }

    public void setClockSwitch1(boolean clockSwitch1) {
        this.clockSwitch1 = clockSwitch1;
    }

    public boolean isClockSwitch2() {
        return clockSwitch2;
    }

    public void setClockSwitch2(boolean clockSwitch2) {
        this.clockSwitch2 = clockSwitch2;
    }

    public boolean isClockSwitch3() {
        return clockSwitch3;
    }

    public void setClockSwitch3(boolean clockSwitch3) {
        this.clockSwitch3 = clockSwitch3;
    }

    public boolean isClockSwitch4() {
        return clockSwitch4;
    }

    public void setClockSwitch4(boolean clockSwitch4) {
        this.clockSwitch4 = clockSwitch4;
    }

    public String getClockTime1() {
        return clockTime1;
    }

    public void setClockTime1(String clockTime1) {
        this.clockTime1 = clockTime1;
    }

    public String getClockTime2() {
        return clockTime2;
    }

    public void setClockTime2(String clockTime2) {
        this.clockTime2 = clockTime2;
    }

    public String getClockTime3() {
        return clockTime3;
    }

    public void setClockTime3(String clockTime3) {
        this.clockTime3 = clockTime3;
    }

    public String getClockTime4() {
        return clockTime4;
    }

    public void setClockTime4(String clockTime4) {
        this.clockTime4 = clockTime4;
    }

    public int getClockDayOfWeek1() {
        return clockDayOfWeek1;
    }

    public void setClockDayOfWeek1(int clockDayOfWeek1) {
        this.clockDayOfWeek1 = clockDayOfWeek1;
    }

    public int getClockDayOfWeek2() {
        return clockDayOfWeek2;
    }

    public void setClockDayOfWeek2(int clockDayOfWeek2) {
        this.clockDayOfWeek2 = clockDayOfWeek2;
    }

    public int getClockDayOfWeek3() {
        return clockDayOfWeek3;
    }

    public void setClockDayOfWeek3(int clockDayOfWeek3) {
        this.clockDayOfWeek3 = clockDayOfWeek3;
    }

    public int getClockDayOfWeek4() {
        return clockDayOfWeek4;
    }

    public void setClockDayOfWeek4(int clockDayOfWeek4) {
        this.clockDayOfWeek4 = clockDayOfWeek4;
    }

    public void setChangeHead(long changeHead) {
        this.changeHead = changeHead;
    }

    public void setDrinkingNotification(boolean drinkingNotification) {
        this.drinkingNotification = drinkingNotification;
    }

    public void setFirstTimeDisplayPlaque(boolean firstTimeDisplayPlaque) {
        this.firstTimeDisplayPlaque = firstTimeDisplayPlaque;
    }

    public boolean isFirstTimeIntoAPP() {
        return firstTimeIntoAPP;
    }

    /**
     * The intro sets this true and saves; MainActivity reads it on every launch to choose the
     * intro or the dashboard.
     */
    public void setFirstTimeIntoAPP(boolean firstTimeIntoAPP) {
        this.firstTimeIntoAPP = firstTimeIntoAPP;
    }

    public int getScore() {
        return score;
    }

    /**
     * PointsLevelActivity derives the level from this value against fixed starts: 600 points pass
     * 100, 200 and 500, giving level 4.
     */
    public void setScore(int score) {
        this.score = score;
    }

    public String getHeadUrl() {
        return headUrl;
    }

    /**
     * MainActivity stores the saved portrait's file path here.
     */
    public void setHeadUrl(String headUrl) {
        this.headUrl = headUrl;
    }

    public String getMac() {
        return mac;
    }

    /**
     * An empty or null value makes MainActivity.connect open the device manager instead of
     * connecting.
     */
    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public long getLastSyncTime() {
        return lastSyncTime;
    }

    public void setLastSyncTime(long lastSyncTime) {
        this.lastSyncTime = lastSyncTime;
    }
}
