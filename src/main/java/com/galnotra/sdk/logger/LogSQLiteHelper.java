/*
 * Stores log entries in one SQLite table, "log", with an autoincrement id, an integer type, a
 * timestamp and a JSON text column. insert and its typed wrappers add rows and can refuse a repeat
 * of the same type and text within an hour. The query methods read a limited number of rows of
 * given types, oldest or newest first, parse each text as JSON and add the timestamp or row id to
 * it. deleteByIds removes rows in one transaction, and any schema version change, up or down,
 * recreates the table empty.
 */
package com.galnotra.sdk.logger;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.galnotra.sdk.common.util.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/*
 log table structure:
 |-----|------|-----------|-------|
 | id  | type | timestamp | text  |
 |-----|------|-----------|-------|
 | INT | INT  | INT       | TEXT  |
 |-----|------|-----------|-------|
 */
class LogSQLiteHelper extends SQLiteOpenHelper {

    private static final String TAG = "LogSQLiteHelper";

    /**
     * Types 0 to 2 are used by the typed insert and query wrappers. This class references none of
     * 3 to 11; those reach the table only as type arguments to insert, queryCountByType or
     * queryLLHReportByType.
     */
    static final int LOG_TYPE_LOG = 0;

    static final int LOG_TYPE_CRASH = 1;

    static final int LOG_TYPE_REPORT = 2;

    public static final int LOG_TYPE_REPORT_INIT = 3;

    public static final int LOG_TYPE_REPORT_GET_VERSION = 4;

    public static final int LOG_TYPE_REPORT_BEGIN_LOGIN = 5;

    public static final int LOG_TYPE_REPORT_END_LOGIN = 6;

    public static final int LOG_TYPE_REPORT_DOWNLOAD = 7;

    public static final int LOG_TYPE_REPORT_PRE_PAY = 8;

    public static final int LOG_TYPE_REPORT_PAY_FAILED = 9;

    public static final int LOG_TYPE_REPORT_ERROR_LOG = 10;

    public static final int LOG_TYPE_REPORT_PAY_SUCCESS = 11;

    /**
     * Placed into ORDER BY through String.format, because SQLite bound parameters can stand only
     * for values, not for a sort direction.
     */
    private static final String SEQ_TYPE_ASC = "ASC";

    private static final String SEQ_TYPE_DESC = "DESC";

    /**
     * One hour in milliseconds (3,600,000): the minimum distance between two rows of the same type
     * and text when insert is called with limit.
     */
    private static final long MIN_REPORT_GAP = 60 * 60 * 1000L;

    private static final String TABLE_LOG = "log";

    private static final String COLUMN_LOG_ID = "id";

    private static final String COLUMN_LOG_TIMESTAMP = "timestamp";

    private static final String COLUMN_LOG_TEXT = "text";

    private static final String COLUMN_LOG_TYPE = "type";

    /**
     * Format arguments fill in the names and LIMIT 1; the two placeholders are bound to type and
     * text, so the query yields the newest timestamp for that exact pair.
     */
    private static final String SQL_QUERY_LAST_REPORT =
        "SELECT %s FROM %s WHERE %s = ? and %s = ? ORDER BY %s DESC LIMIT %s";

    /**
     * The order is fixed to DESC here, so queryLogsOrCrashes always returns the newest rows first.
     */
    private static final String SQL_QUERY_LOG =
        "SELECT %s,%s,%s,%s FROM %s WHERE %s = ? OR %s = ? ORDER BY %s DESC LIMIT %s";

    private static final String SQL_QUERY_COUNT_BY_TYPE = "SELECT COUNT(*) FROM %s WHERE %s = ?";

    private static final String SQL_QUERY_COUNT = "SELECT COUNT(*) FROM %s";

    /**
     * Takes eight format arguments in order: three selected columns, table, type column, sort
     * column, direction and limit.
     */
    private static final String SQL_QUERY_LOG_BY_TYPE =
        "SELECT %s,%s,%s FROM %s WHERE %s = ? ORDER BY %s %s LIMIT %s";

    private static final String SQL_DELETE = "%s = ?";

    private static final String SQL_DROP_TABLE = "DROP TABLE IF EXISTS %s";

    private static final String SQL_CREATE_LOG_TABLE =
        "CREATE TABLE IF NOT EXISTS %s(%s INTEGER PRIMARY KEY AUTOINCREMENT,%s INTEGER,%s INTEGER,%s TEXT)";

    public LogSQLiteHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    /**
     * Returns up to num rows of one type, ordered by timestamp in the seqType direction. Each text
     * gets a "ts" key holding the timestamp as a string, so the item text differs from the stored
     * text. A row whose text is not a JSON object is logged and left out, so its id never reaches
     * a Builder. A num of zero or less returns an empty list without opening the database.
     */
    private List<LogItem> queryByType(final int type, final int num,
                                      final String seqType) {
        List<LogItem> items = new ArrayList<LogItem>();

        if (num > 0) {
            SQLiteDatabase db = getReadableDatabase();

            // With num 20 and ASC this yields: SELECT id,timestamp,text FROM log WHERE type = ?
            // ORDER BY timestamp ASC LIMIT 20.
            String sql = String.format(SQL_QUERY_LOG_BY_TYPE,
                COLUMN_LOG_ID,
                COLUMN_LOG_TIMESTAMP,
                COLUMN_LOG_TEXT,
                TABLE_LOG,
                COLUMN_LOG_TYPE,
                COLUMN_LOG_TIMESTAMP,
                seqType,
                "" + num);

            Cursor cursor = db.rawQuery(sql, new String[]{"" + type});
            while (cursor.moveToNext()) {

                long id = cursor.getLong(0);
                long timeStamp = cursor.getLong(1);
                String text = cursor.getString(2);

                try {
                    JSONObject object = new JSONObject(text);
                    object.put("ts", "" + timeStamp);

                    LogItem item = new LogItem(id, type, timeStamp, object.toString());
                    items.add(item);
                } catch (JSONException e) {
                    LogUtils.w(TAG, "warning:", e);
                }
            }
            cursor.close();
        }

        return items;
    }

    /**
     * Deletes each id with its own statement inside one transaction. If any delete throws,
     * endTransaction runs without the success mark, so every deletion is rolled back and false is
     * returned. An id with no row is not an error. Null or empty input returns false without
     * opening the database.
     */
    public boolean deleteByIds(final Set<Long> ids) {
        boolean result = false;
        if (null != ids && !ids.isEmpty()) {
            SQLiteDatabase db = getReadableDatabase();

            db.beginTransaction();
            try {

                for (long id : ids) {
                    db.delete(TABLE_LOG,
                        String.format(SQL_DELETE, COLUMN_LOG_ID),
                        new String[]{"" + id});
                }

                db.setTransactionSuccessful();

                result = true;
            } catch (Exception e) {
                LogUtils.w(TAG, "warning:", e);

            } finally {
                db.endTransaction();
            }

        }

        return result;
    }

    /**
     * Null or empty text is never stored and returns false. With limit, a stored row at 10:00
     * makes a call at 10:30 with the same type and text return false, since 1,800,000 ms is under
     * the gap, while a call at 11:05 is stored. Because of Math.abs, a timestamp up to an hour
     * before the stored one is refused too. Success means SQLiteDatabase.insert did not return -1.
     */
    public boolean insert(final long timeStamp, final String text, final int type,
                          final boolean limit) {
        boolean success = false;

        if (!TextUtils.isEmpty(text)) {
            long lastTimestamp = 0;

            boolean gapEnough = true;

            if (limit) {
                SQLiteDatabase db = getReadableDatabase();

                String sql = String.format(SQL_QUERY_LAST_REPORT,
                    COLUMN_LOG_TIMESTAMP,
                    TABLE_LOG,
                    COLUMN_LOG_TYPE,
                    COLUMN_LOG_TEXT,
                    COLUMN_LOG_TIMESTAMP,
                    "1");
                Cursor cursor = db.rawQuery(sql, new String[]{"" + type, text});

                if (cursor.moveToNext()) {
                    lastTimestamp = cursor.getLong(0);
                }
                cursor.close();

                // With no earlier row, lastTimestamp stays 0, so any timeStamp at least 3,600,000
                // away from zero passes.
                gapEnough = Math.abs(timeStamp - lastTimestamp) >= MIN_REPORT_GAP;
            }

            if (gapEnough) {
                SQLiteDatabase db = getWritableDatabase();

                ContentValues cv = new ContentValues();
                cv.put(COLUMN_LOG_TYPE, type);
                cv.put(COLUMN_LOG_TIMESTAMP, timeStamp);
                cv.put(COLUMN_LOG_TEXT, text);

                long result = db.insert(TABLE_LOG, null, cv);
                success = (result != -1);
            }
        }

        return success;
    }

    /**
     * All three typed wrappers pass limit true, so each applies the one-hour repeat rule within
     * its own type.
     */
    public boolean insertCrash(final long timestamp, final String crash) {
        return insert(timestamp, crash, LOG_TYPE_CRASH, true);
    }

    public boolean insertLog(final long timestamp, final String log) {
        return insert(timestamp, log, LOG_TYPE_LOG, true);
    }

    public boolean insertReport(final long timestamp, final String report) {
        return insert(timestamp, report, LOG_TYPE_REPORT, true);
    }

    /**
     * IF NOT EXISTS means a call while the table already exists leaves it and its rows unchanged.
     */
    @Override
    public void onCreate(final SQLiteDatabase sqLiteDatabase) {
        String sql = String.format(SQL_CREATE_LOG_TABLE,
            TABLE_LOG,
            COLUMN_LOG_ID,
            COLUMN_LOG_TYPE,
            COLUMN_LOG_TIMESTAMP,
            COLUMN_LOG_TEXT);
        sqLiteDatabase.execSQL(sql);
    }

    /**
     * Drops and recreates the table whatever the two versions are, so every stored row is lost;
     * onUpgrade does the same.
     */
    @Override
    public void onDowngrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        String sql = String.format(SQL_DROP_TABLE, TABLE_LOG);
        db.execSQL(sql);
        onCreate(db);
    }

    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        String sql = String.format(SQL_DROP_TABLE, TABLE_LOG);
        db.execSQL(sql);
        onCreate(db);
    }

    /**
     * COUNT(*) yields one row even for an empty table; the 0 default only survives if the cursor
     * has no row.
     */
    public long queryCount() {
        long count = 0;

        SQLiteDatabase db = getReadableDatabase();
        String sql = String.format(SQL_QUERY_COUNT,
            TABLE_LOG);
        Cursor cursor = db.rawQuery(sql, null);

        if (cursor.moveToNext()) {
            count = cursor.getLong(0);
        }
        cursor.close();

        return count;
    }

    public long queryCountByType(final int type) {
        long count = 0;

        SQLiteDatabase db = getReadableDatabase();
        String sql = String.format(SQL_QUERY_COUNT_BY_TYPE,
            TABLE_LOG,
            COLUMN_LOG_TYPE);
        Cursor cursor = db.rawQuery(sql, new String[]{"" + type});

        if (cursor.moveToNext()) {
            count = cursor.getLong(0);
        }

        cursor.close();

        return count;
    }

    public List<LogItem> queryCrashes(final int num) {
        return queryByType(LOG_TYPE_CRASH, num, SEQ_TYPE_ASC);
    }

    /**
     * Returns up to num rows of the given type, oldest first. Each row is flattened into a map
     * from its top-level JSON keys to string values, plus "seq_id" holding the row id, which
     * replaces a stored key of that name. Nested objects or arrays become their JSON text, and no
     * "ts" key is added here. Rows whose text does not parse are logged and skipped.
     */
    public List<Map<String, String>> queryLLHReportByType(final int type, final int num) {
        List<Map<String, String>> items = new ArrayList<Map<String, String>>();

        if (num > 0) {
            SQLiteDatabase db = getReadableDatabase();

            String sql = String.format(SQL_QUERY_LOG_BY_TYPE,
                COLUMN_LOG_ID,
                COLUMN_LOG_TIMESTAMP,
                COLUMN_LOG_TEXT,
                TABLE_LOG,
                COLUMN_LOG_TYPE,
                COLUMN_LOG_TIMESTAMP,
                SEQ_TYPE_ASC,
                "" + num);

            Cursor cursor = db.rawQuery(sql, new String[]{"" + type});
            while (cursor.moveToNext()) {

                long id = cursor.getLong(0);
                String text = cursor.getString(2);

                try {
                    Map<String, String> itemMap = new HashMap<String, String>();
                    JSONObject object = new JSONObject(text);

                    object.put("seq_id", "" + id);

                    Iterator iterator = object.keys();
                    while (iterator.hasNext()) {
                        String key = iterator.next().toString();
                        String value = object.get(key).toString();
                        itemMap.put(key, value);
                    }

                    items.add(itemMap);

                } catch (JSONException e) {
                    LogUtils.w(TAG, "warning:", e);
                }
            }
            cursor.close();
        }

        return items;
    }

    public List<LogItem> queryLogs(final int num) {
        return queryByType(LOG_TYPE_LOG, num, SEQ_TYPE_ASC);
    }

    /**
     * Returns up to num rows of type LOG or CRASH together, newest first. Each row keeps its own
     * type from the table and gets a "ts" key, as in queryByType.
     */
    public List<LogItem> queryLogsOrCrashes(final int num) {
        List<LogItem> items = new ArrayList<LogItem>();

        if (num > 0) {
            SQLiteDatabase db = getReadableDatabase();

            String sql = String.format(SQL_QUERY_LOG,
                COLUMN_LOG_ID, COLUMN_LOG_TYPE, COLUMN_LOG_TIMESTAMP, COLUMN_LOG_TEXT,
                TABLE_LOG,
                COLUMN_LOG_TYPE, COLUMN_LOG_TYPE,
                COLUMN_LOG_TIMESTAMP, "" + num);

            Cursor cursor = db.rawQuery(sql, new String[]{"" + LOG_TYPE_LOG, "" + LOG_TYPE_CRASH});
            while (cursor.moveToNext()) {

                long id = cursor.getLong(0);
                int type = cursor.getInt(1);
                long timeStamp = cursor.getLong(2);
                String text = cursor.getString(3);

                try {
                    JSONObject object = new JSONObject(text);
                    object.put("ts", "" + timeStamp);

                    LogItem item = new LogItem(id, type, timeStamp, object.toString());
                    items.add(item);
                } catch (JSONException e) {
                    LogUtils.w(TAG, "warning:", e);
                }
            }
            cursor.close();
        }

        return items;
    }

    public List<LogItem> queryReports(final int num) {
        return queryByType(LOG_TYPE_REPORT, num, SEQ_TYPE_ASC);
    }

    /**
     * Same as queryReports but newest first, so a num of 1 gives only the most recent report.
     */
    public List<LogItem> queryReportsDesc(final int num) {
        return queryByType(LOG_TYPE_REPORT, num, SEQ_TYPE_DESC);
    }

}
