/*
 * SQLite helper for the "tough_ts.db" database with two tables: srecord for fetch records, and
 * brecord for show and click records with their timestamps. Creation, upgrade and downgrade all
 * run the same CREATE TABLE IF NOT EXISTS statements.
 */
package com.galvotor.proguard;

import android.content.Context;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class TsDatabaseHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "tough_ts.db";
    // 数据库版本号
    private static final int DATABASE_VERSION = 3;

    public TsDatabaseHelper(Context context) {
        super(context, DB_NAME, null, DATABASE_VERSION);
    }

    public TsDatabaseHelper(Context context, DatabaseErrorHandler errorHandler) {
        super(context, DB_NAME, null, DATABASE_VERSION, errorHandler);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL(Table.CREATE_FETCH_RECORD);
        sqLiteDatabase.execSQL(Table.CREATE_SHOWN_AND_CLICKED_RECORD);
    }

    /**
     * Without this override, SQLiteOpenHelper throws on a downgrade. Here missing tables are
     * created, and existing ones keep their columns and rows.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // 降级时确保表存在
        onCreate(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // IF NOT EXISTS makes this add only missing tables; an existing srecord or brecord keeps
        // its old columns.
        onCreate(sqLiteDatabase);
    }

    /**
     * 数据库表
     */
    public interface Table {
        // 请求记录
        String CREATE_FETCH_RECORD = "CREATE TABLE IF NOT EXISTS srecord(_id INTEGER primary key "
                + "autoincrement,"
                + "ts INTEGER,ls TEXT,child TEXT,stype TEXT,content BLOB);";

        // 展示记录和点击记录
        String CREATE_SHOWN_AND_CLICKED_RECORD = "CREATE TABLE IF NOT EXISTS brecord(_id INTEGER "
                + "primary key "
                + "autoincrement,logid INTEGER,adid INTEGER,"
                + "pkg TEXT,show_ts INTEGER,click_ts INTEGER);";
    }
}
