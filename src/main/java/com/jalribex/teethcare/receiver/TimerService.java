/*
 * Runs a background service with two jobs. A handler runnable wakes at the start of each minute,
 * compares the clock and weekday with the four reminder slots in Common.userInfo, and posts a
 * notification for each slot that matches. A start command carrying COMMAND_SYNC registers a
 * broadcast receiver and asks MainActivity.mDevice for its battery level. Each reply the receiver
 * handles requests the next item: brushing time, hand, then brushing records. Records newer than
 * the last sync are checked, scored and stored through DBHelper, and a records reply whose second
 * byte is -1 ends the sync.
 */
package com.jalribex.teethcare.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import androidx.core.app.NotificationCompat;

import com.jalribex.teethcare.MainActivity;
import com.jalribex.teethcare.R;
import com.jalribex.teethcare.javabeans.BrushingRecord;
import com.jalribex.teethcare.services.Common;
import com.jalribex.teethcare.utils.BraceletDevice;
import com.jalribex.teethcare.utils.DBHelper;
import com.jalribex.teethcare.utils.Util;

import java.lang.ref.WeakReference;
import java.util.Calendar;

public class TimerService extends Service {
    /**
     * Callers put this under EXTRA_COMMAND_ID to start a sync; an intent without it only starts
     * the service and its reminder loop.
     */
    public static final int COMMAND_SYNC = 2725;
    public static final String EXTRA_COMMAND_ID = "COMMAND_ID";
    /**
     * The runnable reposts itself through this field and onDestroy removes it through this field,
     * so both must use the same Handler for the loop to stop.
     */
    Handler handler = new Handler();
    MyHandler mHandler;
    /**
     * Static and bumped after each notification, so every reminder gets its own id and does not
     * replace the one before it.
     */
    public static int NOTIFICATION_ID = 9888;
    NotificationManager mNotificationManager;

    /**
     * Runs on the handler and reposts itself for the start of the next minute, so each minute is
     * checked once and a reminder fires in its matching minute.
     */
    Runnable mTimerRunnable = new Runnable() {
        public void run() {
            // The four slots are checked on their own, so two slots set to the same minute post
            // two notifications.
            if (Common.userInfo.isClockSwitch1()) {
                if (isTimerMatched(Common.userInfo.getClockTime1(), Common.userInfo.getClockDayOfWeek1())) {
                    sendNotification();
                }
            }
            if (Common.userInfo.isClockSwitch2()) {
                if (isTimerMatched(Common.userInfo.getClockTime2(), Common.userInfo.getClockDayOfWeek2())) {
                    sendNotification();
                }
            }
            if (Common.userInfo.isClockSwitch3()) {
                if (isTimerMatched(Common.userInfo.getClockTime3(), Common.userInfo.getClockDayOfWeek3())) {
                    sendNotification();
                }
            }
            if (Common.userInfo.isClockSwitch4()) {
                if (isTimerMatched(Common.userInfo.getClockTime4(), Common.userInfo.getClockDayOfWeek4())) {
                    sendNotification();
                }
            }

            // Delays to the next whole minute: at 42.3 s past the minute, the remainder is 42300
            // ms and the delay is 17700 ms.
            handler.postDelayed(this, 60000 - System.currentTimeMillis() % 60000);
        }
    };

    DBHelper dbHelper = null;

    private static class MyHandler extends Handler {
        private WeakReference<TimerService> serviceWeakReference;

        public MyHandler(TimerService service) {
            serviceWeakReference = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(Message message) {
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // getIntExtra returns 0 when the extra is missing, so such intents skip the sync.
            if (COMMAND_SYNC == intent.getIntExtra(EXTRA_COMMAND_ID, 0)) {
                final IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction("com.jalribex.teethcare.ble.service.ACTION_DATA_AVAILABLE");
                // The receiver is registered before the first request so that the device's reply
                // has a listener when it is broadcast.
                registerReceiver(receiver, intentFilter);
                // Starts the request chain that the receiver carries on: each reply it handles
                // asks the device for the next item.
                MainActivity.mDevice.getBattery();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    // dayOfWeek is a bit mask: bit 0 = Sunday ... bit 6 = Saturday
    private boolean isTimerMatched(String timeStr, int dayOfWeek) {
        Calendar c = Calendar.getInstance();

        // timeStr must look like "HH:mm": "07:30" gives h = 7 and m = 30. Shorter or non-numeric
        // text makes substring or parseInt throw.
        int h = Integer.parseInt(timeStr.substring(0, 2));
        int m = Integer.parseInt(timeStr.substring(3));

        boolean timeMatched = false;

        // Both hour and minute must match. With the runnable running once per minute, a slot fires
        // at most once on each matching day.
        if (c.get(Calendar.HOUR_OF_DAY) == h && c.get(Calendar.MINUTE) == m) {
            timeMatched = true;
        }

        boolean dayMatched = false;

        // Only the check for today's weekday can succeed; e.g. on Wednesday a mask of 0x3E matches
        // through bit 0x08, while 0x41 does not.
        if (c.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY && (dayOfWeek & 0x01) != 0) {
            dayMatched = true;
        }
        if (c.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY && (dayOfWeek & 0x02) != 0) {
            dayMatched = true;
        }
        if (c.get(Calendar.DAY_OF_WEEK) == Calendar.TUESDAY && (dayOfWeek & 0x04) != 0) {
            dayMatched = true;
        }
        if (c.get(Calendar.DAY_OF_WEEK) == Calendar.WEDNESDAY && (dayOfWeek & 0x08) != 0) {
            dayMatched = true;
        }
        if (c.get(Calendar.DAY_OF_WEEK) == Calendar.THURSDAY && (dayOfWeek & 0x10) != 0) {
            dayMatched = true;
        }
        if (c.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY && (dayOfWeek & 0x20) != 0) {
            dayMatched = true;
        }
        if (c.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY && (dayOfWeek & 0x40) != 0) {
            dayMatched = true;
        }

        return dayMatched && timeMatched;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, not bound.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The receiver uses this helper to store synced brushing records.
        dbHelper = DBHelper.getDbHelper(getApplicationContext());

        handler = new Handler();
        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Posting right away checks the current minute at once; after that the runnable keeps
        // itself aligned to minute starts.
        handler.post(mTimerRunnable);
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(mTimerRunnable);
        try {
            unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            // no sync was under way, so the receiver was not registered
        }
        super.onDestroy();
    }

    private void sendNotification() {
        String content = "";
        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        Calendar c = Calendar.getInstance();
        // The greeting is chosen by hour: 1–10, 11–12 and 13–17 each have their own string, and
        // hours 18–23 and 0 fall to the last branch.
        if (c.get(Calendar.HOUR_OF_DAY) >= 1 && c.get(Calendar.HOUR_OF_DAY) < 11) {
            content = getResources().getString(R.string.strings104) + Common.userInfo.getNickName() + getResources().getString(R.string.strings106);
        } else if (c.get(Calendar.HOUR_OF_DAY) >= 11 && c.get(Calendar.HOUR_OF_DAY) < 13) {
            content = getResources().getString(R.string.strings110) + Common.userInfo.getNickName() + getResources().getString(R.string.strings106);
        } else if (c.get(Calendar.HOUR_OF_DAY) >= 13 && c.get(Calendar.HOUR_OF_DAY) < 18) {
            content = getResources().getString(R.string.strings111) + Common.userInfo.getNickName() + getResources().getString(R.string.strings106);
        } else {
            // Only this branch puts spaces around the nickname.
            content = getResources().getString(R.string.strings105) + " " + Common.userInfo.getNickName() + " " + getResources().getString(R.string.strings106);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.mipmap.icon_app)
                .setContentTitle(getResources().getString(R.string.notification_title))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(content))
                .setContentText(content).setDefaults(Notification.DEFAULT_SOUND);

        // notify replaces any notification that has the same id, so the counter is raised right
        // after posting.
        mNotificationManager.notify(NOTIFICATION_ID, builder.build());
        NOTIFICATION_ID++;
    }

    /*
     *	The following codes for get infomation from Teeth Care
     *
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // data[0] holds the command code of the reply, and each branch below handles one code
            // and then requests the next step.
            byte[] data = intent.getByteArrayExtra("com.jalribex.teethcare.ble.service.EXTRA_DATA");

            if (data[0] == BraceletDevice.CMD_BATTERY) {//获取电量应答
                // Masking reads the byte as unsigned: the byte -106 becomes 150.
                Common.battery = data[1] & 0xff;
                MainActivity.mDevice.getBrushingTime();
            } else if (data[0] == BraceletDevice.CMD_BRUSHING_TIME) {    //获取刷牙时间应答
                // The stored brush time is the sum of bytes 1–4. Later it is the target for
                // effective-time records and is used when snapping their duration.
                Common.userInfo.setBrushTime(data[1] + data[2] + data[3] + data[4]);
                Common.userInfo.SyncToLocal(getApplicationContext());
                MainActivity.mDevice.getHand();
            } else if (data[0] == BraceletDevice.CMD_HAND) {// 获取左右手应答
                // Only a value of exactly 1 sets hand to 1; any other value sets it to 0.
                if ((data[1] & 0xff) == 1) {
                    Common.userInfo.setHand(1);
                } else {
                    Common.userInfo.setHand(0);
                }
                Common.userInfo.SyncToLocal(getApplicationContext());

                MainActivity.mDevice.getBrushingData((byte) 0);
            } else if (data[0] == BraceletDevice.CMD_BRUSHING_DATA) {// brushing record response
                // -1 as a signed byte is 0xFF. Stamping the sync time now lets the next sync skip
                // these records, and unregistering ends this sync.
                if (data[1] == -1) {
                    Common.userInfo.setLastSyncTime(Calendar.getInstance().getTimeInMillis());
                    Common.userInfo.SyncToLocal(getApplicationContext());
                    unregisterReceiver(this);
                    return;
                } else {// get data
                    Calendar c = Calendar.getInstance();
                    // Date fields are BCD. A month byte of 0x12 converts to 12, and the -1 turns
                    // it into Calendar's zero-based month 11.
                    int year = Util.ConvertBCD2Decimal(data[2]) + 2000;
                    int month = Util.ConvertBCD2Decimal(data[3]) - 1;
                    int date = Util.ConvertBCD2Decimal(data[4]);
                    int hour = 0;
                    int type = 0;

                    // A byte at or above 0x24 has 0x30 removed before conversion and marks an
                    // area-type record (type 0). Lower bytes are read as they are and mark an
                    // effective-time record (type 1). For example, 0x38 becomes 0x08, which is
                    // hour 8.
                    if (data[5] >= 0x24) {
                        hour = Util.ConvertBCD2Decimal((byte) (data[5] - 0x30));
                        type = 0;
                    } else {
                        hour = Util.ConvertBCD2Decimal(data[5]);
                        type = 1;
                    }

                    int minute = Util.ConvertBCD2Decimal(data[6]);
                    int second = Util.ConvertBCD2Decimal(data[7]);
                    int time = 0;

                    c.set(year, month, date, hour, minute, second);

                    // Records at or before the last sync time are skipped, so a repeated sync does
                    // not store them twice.
                    if (c.getTimeInMillis() > Common.userInfo.getLastSyncTime()) {
                        // The duration is little-endian: data[8] = 0x2C and data[9] = 0x01 give 44
                        // + 256 = 300.
                        time = (data[8] & 0x00ff) + (data[9] << 8 & 0xff00);
                        if (type == 1) {//type of effective time
                            // A rejected record is only skipped; the receiver stays registered for
                            // the replies that follow.
                            if (time < 30 || time > 180) {
                                return;
                            }
                            // A duration one or two above the stored brush time snaps to it: with
                            // a brush time of 120, a duration of 121 or 122 is saved as 120.
                            if (Common.userInfo.getBrushTime() + 1 == time || Common.userInfo.getBrushTime() + 2 == time) {
                                time = Common.userInfo.getBrushTime();
                            }
                        } else {// type of divide by area
                            if (time < 30 || time > 300) {
                                return;
                            }
                        }

                        BrushingRecord br = new BrushingRecord();
                        br.setTotalTime(time);
                        br.setStartTime(c);
                        br.setType(type);

                        // count ends as the number of bytes in data[20..35] equal to 10, so it
                        // ranges from 0 to 16.
                        int count = 0;
                        if (type == 0) {
                            // Each part packs its areas as bit weights. Parts 1 and 2 take weights
                            // 1 and 4 from two bytes each, and parts 3–6 take 1, 2 and 4 from
                            // three bytes each. If data[20] and data[21] are both 10, part1 is 5
                            // and count is 2.
                            int part1 = 0, part2 = 0, part3 = 0, part4 = 0, part5 = 0, part6 = 0;

                            // a value of 10 marks a brushed area
                            if (data[20] == 10) {
                                part1 += 1;
                                count++;
                            }

                            if (data[21] == 10) {
                                part1 += 4;
                                count++;
                            }

                            if (data[22] == 10) {
                                part2 += 1;
                                count++;
                            }

                            if (data[23] == 10) {
                                part2 += 4;
                                count++;
                            }

                            if (data[24] == 10) {
                                part3 += 1;
                                count++;
                            }

                            if (data[25] == 10) {
                                part3 += 2;
                                count++;
                            }

                            if (data[26] == 10) {
                                part3 += 4;
                                count++;
                            }

                            if (data[27] == 10) {
                                part4 += 1;
                                count++;
                            }

                            if (data[28] == 10) {
                                part4 += 2;
                                count++;
                            }

                            if (data[29] == 10) {
                                part4 += 4;
                                count++;
                            }

                            if (data[30] == 10) {
                                part5 += 1;
                                count++;
                            }

                            if (data[31] == 10) {
                                part5 += 2;
                                count++;
                            }

                            if (data[32] == 10) {
                                part5 += 4;
                                count++;
                            }

                            if (data[33] == 10) {
                                part6 += 1;
                                count++;
                            }

                            if (data[34] == 10) {
                                part6 += 2;
                                count++;
                            }

                            if (data[35] == 10) {
                                part6 += 4;
                                count++;
                            }

                            br.setArea1(part1);
                            br.setArea2(part2);
                            br.setArea3(part3);
                            br.setArea4(part4);
                            br.setArea5(part5);
                            br.setArea6(part6);
                        }

                        // Area records divide count by 16, so 12 brushed areas give 75.
                        // Effective-time records divide the duration by the stored brush time, so
                        // a duration equal to it gives 100.
                        int percent = (int) (((type == 1 ? time : count) / (type == 1 ? Common.userInfo.getBrushTime() : 16.0f)) * 100);

                        // The percentage is capped at 100 before it is saved.
                        br.setPercent((percent > 100) ? 100 : percent);
                        dbHelper.insertBrushRecord(br);

                        // Every stored record adds 10 points, and the total is saved with the user
                        // info.
                        Common.userInfo.setScore(Common.userInfo.getScore() + 10);
                        Common.userInfo.SyncToLocal(getApplicationContext());
                    }
                }
            }
        }
    };
}
