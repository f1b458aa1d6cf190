/*
 * Keeps per-URL download progress in one SQLite table and exposes it through the DownloadCache
 * key/value methods. Each DownloadStore wraps a DatabaseHelper bound to one URL. Every put or get
 * reads or writes the columns of the row whose url equals that URL, so that row must exist (see
 * addUrl) or puts report false and gets fall back to their defaults. Each helper call opens the
 * database, runs one statement and closes it again. Failures are logged and swallowed, never
 * thrown.
 */
package app.download;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.galvotor.proguard.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class DownloadStore implements DownloadCache {

    public DatabaseHelper helper;

    /**
     * dbName serves as both the database name and the table name; url picks the row that every
     * later read and write targets.
     */
    public DownloadStore(Context c, String dbName, String url) {
        helper = new DatabaseHelper(c, dbName, url);
    }

    @Override
    public boolean putInt(String key, int value) {
        // Updates only the named column of the bound row; returns false when no row matches or the
        // update throws.
        ContentValues values = new ContentValues();
        values.put(key, value);
        return helper.updateValues(values);
    }

    @Override
    public void addUrl(String url) {
        List<String> urls = helper.queryUrls();
        // The duplicate check reads every stored url; if that query fails, the list comes back
        // empty and the insert still goes ahead.
        if(urls.contains(url)) {
            return;
        }

        // Seeds the row with zeros and empty strings, so later reads of hcl and het for that url
        // see "" rather than null.
        ContentValues values = new ContentValues();
        values.put("url", url);
        values.put("tln", 0);
        values.put("het", "");
        values.put("hcl", "");
        values.put("rc", 0);
        values.put("nf", 0);
        helper.insertValues(values);
    }

    @Override
    public void removeUrl(String url) {
        helper.deleteUrl(url);
    }

    @Override
    public boolean putLong(String key, long value) {
        ContentValues values = new ContentValues();
        values.put(key, value);
        return helper.updateValues(values);
    }

    @Override
    public boolean putString(String key, String value) {
        ContentValues values = new ContentValues();
        values.put(key, value);
        return helper.updateValues(values);
    }

    @Override
    public String getString(String key) {
        // Returns null when the bound row is missing or the query failed, because queryValues then
        // hands back an empty ContentValues.
        ContentValues value = helper.queryValues();
        return value.getAsString(key);
    }

    @Override
    public int getInt(String key, int defaultValue) {
        final ContentValues value = helper.queryValues();
        final Integer result = value.getAsInteger(key);
        // The default covers only a missing row or key, e.g. getInt("nf", 3) yields 3 when no row
        // exists; a stored 0 is returned as 0.
        return result == null? defaultValue : result;
    }

    @Override
    public long getLong(String key, long defaultValue) {
        final ContentValues value = helper.queryValues();
        final Long result = value.getAsLong(key);
        return result == null? defaultValue : result;
    }

    /**
     * A non-static inner class tied to one table and one url; DownloadStore reaches the database
     * only through it.
     */
    public class DatabaseHelper extends SQLiteOpenHelper {

        public final String url;
        public final String tableName;
        public static final int DB_VERSION = 1;
        public final String createSql;
        public final String[] columns = {
                "url", "tln", "het", "hcl", "rc", "nf"
        };

        public DatabaseHelper(Context context, String name, String url) {
            super(context, name, null, DB_VERSION);
            this.url = url;
            this.tableName = name;
            // The literal pieces describe a table with url as the TEXT primary key, tln, rc and nf
            // as INTEGER, and het and hcl as TEXT, in the same order as columns.
            this.createSql = StringUtils.concatThree(StringUtils.concatFive(StringUtils.concatFive(StringUtils.concatFive("CREATE TABLE ",
                    tableName, " (", "url", " TEXT PRIMARY KEY , "), "tln", " INTEGER, ", "het", " TEXT, "), "hcl",
                    " TEXT, ", "rc", " INTEGER, "), "nf", " INTEGER);");
        }

        public void insertValues(ContentValues values) {
            SQLiteDatabase db = null;
            try {
                db = getWritableDatabase();
                db.insert(tableName, null, values);
            } catch (Exception e) {
                if(DownloadConfig.ENABLE_LOG) DownloadLog.error("insert contentvalue failed" + e);
            } finally {
                IoUtils.closeQuietly(db);
            }
        }

        public boolean updateValues(ContentValues values) {
            SQLiteDatabase db = null;
            boolean isSuccessed = false;
            try {
                db = getWritableDatabase();
                // Filters on this helper's url, not on any url inside values, so puts always land
                // on the bound row; success means at least one row changed.
                int item = db.update(tableName, values, "url = ? ", new String[]{url});
                if (item > 0) {
                    isSuccessed = true;
                }
            } catch (Exception e) {
                if(DownloadConfig.ENABLE_LOG) DownloadLog.error("update contentvalue failed" + e);
            } finally {
                IoUtils.closeQuietly(db);
            }
            return isSuccessed;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            if(DownloadConfig.ENABLE_LOG) DownloadLog.debug(StringUtils.newBuilder("Create db ").append(tableName).toString());
            db.execSQL(createSql);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            if(DownloadConfig.ENABLE_LOG) DownloadLog.debug("AppDatabase onUpgrade from " +oldVersion+ " to "+newVersion +".");
            // An upgrade drops the table with all stored progress and recreates it empty.
            db.execSQL(StringUtils.newBuilder("DROP TABLE if exists ").append(tableName).toString());
            db.execSQL(createSql);
        }

        public ContentValues queryValues() {
            SQLiteDatabase db = null;
            ContentValues value = new ContentValues();
            Cursor c = null;
            try {
                db = getReadableDatabase();
                // url is the primary key, so at most one row matches, and only that first row is
                // read.
                c = db.query(tableName, columns, "url = ? ", new String[]{url}, null, null, null);
                if (c != null && c.getCount() > 0) {
                    c.moveToFirst();
                    // Indices 0 to 5 follow the order of the columns array; reordering that array
                    // would mismatch these getters.
                    value.put("url", c.getString(0));
                    value.put("tln", c.getLong(1));
                    value.put("het", c.getString(2));
                    value.put("hcl", c.getString(3));
                    value.put("rc", c.getInt(4));
                    value.put("nf", c.getInt(5));
                }
            } catch (Exception e) {
                if(DownloadConfig.ENABLE_LOG) DownloadLog.error("query contentvalue failed" + e);
            } finally {
                IoUtils.closeQuietly(c);
                IoUtils.closeQuietly(db);
            }
            return value;
        }

        public List<String> queryUrls() {
            SQLiteDatabase db = null;
            List<String> list = new ArrayList<String>();
            Cursor c = null;
            try {
                db = getReadableDatabase();
                c = db.query(tableName, new String[]{"url"}, null, null, null, null, null);
                if (c != null && c.getCount() > 0) {
                    c.moveToFirst();
                    do {
                        list.add(c.getString(c.getColumnIndex("url")));
                    } while (c.moveToNext());
                    c.close();
                }
            } catch (Exception e) {
                if(DownloadConfig.ENABLE_LOG) DownloadLog.error("getURLKeyList failed" + e);
            } finally {
                IoUtils.closeQuietly(c);
                IoUtils.closeQuietly(db);
            }
            return list;
        }

        public void deleteUrl(String url) {
            SQLiteDatabase db = null;
            try {
                db = getWritableDatabase();
                // String.valueOf turns a null url into the text "null", so a null argument only
                // deletes a row stored under that text.
                db.delete(tableName, "url = ? ", new String[]{String.valueOf(url)});
            } catch (Exception e) {
                if(DownloadConfig.ENABLE_LOG) DownloadLog.error("query contentvalue failed" + e);
            } finally {
                IoUtils.closeQuietly(db);
            }
        }
    }
}
