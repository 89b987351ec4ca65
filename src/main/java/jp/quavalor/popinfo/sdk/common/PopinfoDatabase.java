/*
 * SQLite helper for the SDK's popinfoWifi.db, shared across the process through a lazily created
 * instance. onCreate makes tables for SSIDs, periods, send and retry info, tracked events and
 * Wi-Fi entries, plus an index on event timestamps. onUpgrade either adds what an older schema
 * lacks or rebuilds everything. The static event helpers insert rows into events and delete them,
 * keeping a given set of ids.
 */
package jp.quavalor.popinfo.sdk.common;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import java.util.List;

public final class PopinfoDatabase extends SQLiteOpenHelper {

    private static final int DATABASE_VERSION = 3;
    private static final String DATABASE_NAME = "popinfoWifi.db";
    private static PopinfoDatabase instance = null;

    private PopinfoDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }
    
    /**
     * Synchronized so that two threads cannot each create a helper. The first caller's context
     * stays in the static instance, which is never cleared.
     */
    synchronized public static PopinfoDatabase getInstance(final Context context) {
        if(instance == null) {
            instance = new PopinfoDatabase(context);
        }
        return instance;
    }

    @Override
    final public void onCreate(final SQLiteDatabase db) {
        db.execSQL("create table if not exists tb_ssids (seqno INTEGER PRIMARY KEY AUTOINCREMENT,info_id text,essid text,bssid text,level integer)");
        db.execSQL("create table if not exists tb_periods (seqno INTEGER PRIMARY KEY AUTOINCREMENT,info_id text,start integer,end integer)");
        db.execSQL("create table if not exists tb_sendInfo (info_id text primary key,start integer,end integer)");
        db.execSQL("create table if not exists tb_retryInfo (info_id text primary key, retryaftertime integer)");
        //Table of tracked events
        db.execSQL("CREATE TABLE if not exists events (id integer PRIMARY KEY AUTOINCREMENT,"
                + "name TEXT NOT NULL," + "value TEXT DEFAULT ''," + "timestamp integer NOT NULL);");
        createTables(db);
    }
    /**
     * Shared by onCreate and the upgrade paths, so new and upgraded databases end up with the same
     * tb_wifiIn table and events index. The events table has to exist before the index statement
     * runs.
     */
    final private static void createTables(final SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + "tb_wifiIn" + " ("
                + "seqno"
                + " INTEGER PRIMARY KEY,"
                + "essid"
                + " text,"
                + "bssid"
                + " text,"
                + "level" + " integer)");
        db.execSQL("CREATE INDEX events_timestamp_index ON events (timestamp);");
    }
    @Override
    final public void onUpgrade(final SQLiteDatabase db, int oldVersion, int newVersion) {
        // From version 1, the events table is added and then createTables runs. From version 2,
        // only createTables runs, so an upgrade from 2 to 3 adds just the Wi-Fi table and index.
        // Any other old version has every table dropped and recreated, which loses all stored
        // rows.
        switch (oldVersion) {
            case 1:
                db.execSQL("CREATE TABLE if not exists events (id integer PRIMARY KEY AUTOINCREMENT,"
                        + "name TEXT NOT NULL," + "value TEXT DEFAULT ''," + "timestamp integer NOT NULL);");
                createTables(db);
                break;
            case 2:
                createTables(db);
                break;
            default:
                db.execSQL("drop table if exists tb_ssids");
                db.execSQL("drop table if exists tb_periods");
                db.execSQL("drop table if exists tb_sendInfo");
                db.execSQL("drop table if exists tb_retryInfo");
                db.execSQL("drop table if exists events");
                db.execSQL("drop table if exists tb_wifiIn");
                onCreate(db);
        }
    }
    
    /**
     * Adds a new event to the database.
     * @param context
     * @param name: event name
     * @param value: event value. May be null. If null, no value is set.
     * @param timestamp
     * @return whether the event was successfully inserted
     */
    public static boolean addEventTracking(final Context context, String name, String value, long timestamp) {
        PLog.d("<ET> DB addEventTracking()");
        boolean result = true;
        String sql = null;
        final SQLiteDatabase db = getInstance(context).getWritableDatabase();
        try {
            // With a null value the column is left out of the insert, so the empty-string default
            // applies instead of a bound null.
            if (value == null) {
                sql = "INSERT INTO events(name, timestamp) VALUES (?, ?);";
                db.execSQL(sql, new Object[] { name, timestamp });
            }
            else {
                sql = "INSERT INTO events(name, value, timestamp) VALUES (?, ?, ?);";
                db.execSQL(sql, new Object[] { name, value, timestamp });
            }
        }
        catch (Exception e) {
            result = false;
            PLog.e(e);
        }
        finally {
            // Writes the SQL with its parameters filled in, but only when the insert statement was
            // built. isDebugSdk always returns false, so this block does not run.
            if (PLog.isDebugSdk(context) && !TextUtils.isEmpty(sql)) {
                sql = sql.replaceFirst("\\?", name);
                if (value != null) {
                    sql = sql.replaceFirst("\\?", value);
                }
                sql = sql.replaceFirst("\\?", String.valueOf(timestamp));
                PLog.d("<ET> addEventTracking() sql=" + sql);
            }
        }
        return result;
    }

    /**
     * Builds DELETE FROM events and adds WHERE id NOT IN (...) when ids to keep are given; a null
     * or empty list deletes every event. For example, ids 4 and 7 produce DELETE FROM events WHERE
     * id NOT IN (4,7);. Returns false if execSQL throws.
     */
    public static boolean clearEventTracking(final Context context, final List<String> listToKeepIds) {
        PLog.d("<ET> DB clearEventTracking()");
        boolean successful = true;
        final StringBuilder sb = new StringBuilder();
        sb.append("DELETE FROM events");
        if (listToKeepIds != null && listToKeepIds.size() > 0) {
            sb.append(" WHERE id NOT IN (");
            for (int index = 0; index < listToKeepIds.size(); index++) {
                final String id = listToKeepIds.get(index);
                sb.append(id);
                if (index != listToKeepIds.size() - 1) {
                    sb.append(",");
                }
            }
            sb.append(");");
        }
        final SQLiteDatabase db = getInstance(context).getWritableDatabase();
        try {
            db.execSQL(sb.toString());
        }
        catch (Exception e) {
            successful = false;
            PLog.e(e);
        }
        finally {
            PLog.d("<ET> sql=" + sb);
        }
        return successful;
    }
}
