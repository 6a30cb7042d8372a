/*
 * Stores brushing records in one SQLite table and reads them back as lists of BrushingRecord. A
 * single helper per process is created on first use; insertBrushRecord writes each record's start
 * time together with its year and day of year. The three queries then filter on those columns and
 * all go through the private query method, which turns each row into a new BrushingRecord. Each
 * SQL string supplies its own count column, which query reads like any stored field.
 */
package com.jalribex.teethcare.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.jalribex.teethcare.javabeans.BrushingRecord;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The brushing records on SQLite. year and year_day are the local calendar's, stored beside the
 * start time so that a year or a day is found without date arithmetic in SQL.
 */
public class DBHelper extends SQLiteOpenHelper {
    private static final String TABLE = "brush_record";
    /**
     * The one shared instance; getDbHelper creates it lazily.
     */
    private static DBHelper dbHelper;

    private DBHelper(Context context) {
        // Database file teethcare.db at version 1, so onCreate builds the table the first time the
        // file is opened.
        super(context, "teethcare.db", null, 1);
    }

    /**
     * Synchronized so that two threads arriving together cannot each build a helper. The
     * application context is kept rather than the caller's, so the helper outlives any activity
     * that first asked for it.
     */
    public static synchronized DBHelper getDbHelper(Context context) {
        if (dbHelper == null) {
            dbHelper = new DBHelper(context.getApplicationContext());
        }
        return dbHelper;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // count is not a stored column: every query adds it under that alias, and query reads it
        // back as if it were one.
        db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, start_time INTEGER,"
                + " year INTEGER, year_day INTEGER, total_time INTEGER, percent INTEGER, type INTEGER,"
                + " area1 INTEGER, area2 INTEGER, area3 INTEGER, area4 INTEGER, area5 INTEGER, area6 INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * br must carry a start time, since year and year_day are both taken from that same Calendar's
     * fields.
     */
    public void insertBrushRecord(BrushingRecord br) {
        ContentValues values = new ContentValues();
        values.put("start_time", br.getStartTime().getTimeInMillis());
        values.put("year", br.getStartTime().get(Calendar.YEAR));
        values.put("year_day", br.getStartTime().get(Calendar.DAY_OF_YEAR));
        values.put("total_time", br.getTotalTime());
        values.put("percent", br.getPercent());
        values.put("type", br.getType());
        values.put("area1", br.getArea1());
        values.put("area2", br.getArea2());
        values.put("area3", br.getArea3());
        values.put("area4", br.getArea4());
        values.put("area5", br.getArea5());
        values.put("area6", br.getArea6());
        getWritableDatabase().insert(TABLE, null, values);
    }

    public List<BrushingRecord> queryBrushRecordByYear(int year, int type) {
        // "1 AS count" gives the shared mapper the count column it expects, with each row standing
        // for one record.
        return query("SELECT *, 1 AS count FROM " + TABLE + " WHERE year = ? AND type = ? ORDER BY start_time",
                year, type);
    }

    /**
     * One record a day, the day's first, with count set to that day's number of records.
     */
    public List<BrushingRecord> queryBrushRecordGroupByYearDay(int year, int type) {
        // SQLite has a rule for a lone MIN() aggregate: the bare columns of * take their values
        // from the row holding that minimum, so each group returns its day's earliest record. For
        // example, records at 08:00 and 21:00 on day 45 give one row with the 08:00 data and count
        // 2. Grouping by year_day alone is enough because the WHERE clause already fixes the year.
        return query("SELECT *, MIN(start_time), COUNT(*) AS count FROM " + TABLE
                + " WHERE year = ? AND type = ? GROUP BY year_day ORDER BY start_time", year, type);
    }

    public List<BrushingRecord> queryBrushRecordByDay(Calendar day) {
        // Matches on the given Calendar's own year and day of year, whatever the type.
        return query("SELECT *, 1 AS count FROM " + TABLE + " WHERE year = ? AND year_day = ? ORDER BY start_time",
                day.get(Calendar.YEAR), day.get(Calendar.DAY_OF_YEAR));
    }

    public void deleteBrushRecords() {
        // A null where clause deletes every row.
        getWritableDatabase().delete(TABLE, null, null);
    }

    /**
     * Takes exactly two integer parameters, in the order their placeholders appear in sql.
     */
    private List<BrushingRecord> query(String sql, int first, int second) {
        List<BrushingRecord> records = new ArrayList<>();
        // rawQuery binds only strings. The INTEGER affinity of year, type and year_day makes
        // SQLite compare these values as numbers.
        Cursor c = getReadableDatabase().rawQuery(sql, new String[]{"" + first, "" + second});
        while (c.moveToNext()) {
            BrushingRecord br = new BrushingRecord();
            // The start is rebuilt in the default time zone from the stored milliseconds. Its day
            // can differ from the stored year_day if the zone has changed since the insert.
            Calendar start = Calendar.getInstance();
            start.setTimeInMillis(c.getLong(c.getColumnIndexOrThrow("start_time")));
            br.setStartTime(start);
            br.setTotalTime(c.getInt(c.getColumnIndexOrThrow("total_time")));
            br.setPercent(c.getInt(c.getColumnIndexOrThrow("percent")));
            br.setType(c.getInt(c.getColumnIndexOrThrow("type")));
            br.setCount(c.getInt(c.getColumnIndexOrThrow("count")));
            br.setArea1(c.getInt(c.getColumnIndexOrThrow("area1")));
            br.setArea2(c.getInt(c.getColumnIndexOrThrow("area2")));
            br.setArea3(c.getInt(c.getColumnIndexOrThrow("area3")));
            br.setArea4(c.getInt(c.getColumnIndexOrThrow("area4")));
            br.setArea5(c.getInt(c.getColumnIndexOrThrow("area5")));
            br.setArea6(c.getInt(c.getColumnIndexOrThrow("area6")));
            records.add(br);
        }
        c.close();
        return records;
    }
}
