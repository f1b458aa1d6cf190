/*
 * ContentProvider over the SQLite database pkx_cache.db, where a content URI's last path segment
 * picks the table by index into TABLES. getContentUri builds those URIs from the app's package,
 * and query, insert, update and delete pass their selection and values straight through to the
 * chosen table.
 */
package com.galvotor.stats;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * The SDK's ad cache: table 2 holds per-package ad records (pkgName, ctime, cdata, stype, status),
 * table 3 the cached ad-server answers (key, data, ts).
 */
public class PkxCacheProvider extends ContentProvider {
    /**
     * Indexes 0 and 1 are null, so only 2 (ad_record) and 3 (request_cache) name real tables.
     */
    private static final String[] TABLES = {null, null, "ad_record", "request_cache"};
    private SQLiteOpenHelper helper;

    public static Uri getContentUri(Context context, int table) {
        // The authority is the package name plus .PkxCacheProvider, and the table index is the
        // whole path.
        return Uri.parse("content://" + context.getPackageName() + ".PkxCacheProvider/" + table);
    }

    private static String table(Uri uri) {
        // A non-numeric last segment throws NumberFormatException and an index outside 0 to 3
        // throws ArrayIndexOutOfBoundsException; 0 or 1 passes a null table name on.
        return TABLES[Integer.parseInt(uri.getLastPathSegment())];
    }

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), "pkx_cache.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE ad_record(_id INTEGER PRIMARY KEY AUTOINCREMENT, pkgName TEXT, "
                        + "ctime INTEGER, cdata TEXT, stype TEXT, status INTEGER)");
                db.execSQL("CREATE TABLE request_cache(_id INTEGER PRIMARY KEY AUTOINCREMENT, key TEXT, data TEXT, ts INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        // The database file is opened lazily on the first get...Database call, not here.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return helper.getReadableDatabase().query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = helper.getWritableDatabase().insert(table(uri), null, values);
        // SQLite's insert returns -1 on failure, and that value is appended to the URI as is.
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return helper.getWritableDatabase().update(table(uri), values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return helper.getWritableDatabase().delete(table(uri), selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
