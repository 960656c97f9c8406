/*
 * Stores text values by gid in the SQLite table settings inside settings.db, version 1; Base.init
 * reads the stored sign-in from it. Reads bind the gid as a query argument, and save decides
 * between update and insert by reading first. The constructor passes Base's instance as the
 * Context, so the adapter can be built only after the application's onCreate.
 */
package com.lanteren.application.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lanteren.application.Base;

import java.util.HashMap;
import java.util.Map;

/**
 * The settings table: one value per gid, such as the stored sign-in.
 */
public class SettingsDatabaseAdapter extends SQLiteOpenHelper {

    private static final String TABLE = "settings";

    public SettingsDatabaseAdapter() {
        super(Base.getInstance(), "settings.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // gid is the primary key, so inserting a gid that is already present fails; save reads
        // first to avoid that.
        db.execSQL("CREATE TABLE " + TABLE + " (gid TEXT PRIMARY KEY, value TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}

    /**
     * The row (gid, value), or an empty map when there is none.
     */
    public Map<String, String> getByGid(String gid) {
        HashMap<String, String> row = new HashMap<>();
        Cursor cursor = getReadableDatabase().rawQuery("SELECT gid, value FROM " + TABLE + " WHERE gid = ?", new String[]{gid});
        // Only the first row is read; the primary key allows no second one.
        if (cursor.moveToFirst()) {
            row.put("gid", cursor.getString(0));
            row.put("value", cursor.getString(1));
        }
        cursor.close();
        return row;
    }

    public void insert(String gid, String value) {
        ContentValues values = new ContentValues();
        values.put("gid", gid);
        values.put("value", value);
        getWritableDatabase().insert(TABLE, null, values);
    }

    public void update(String gid, String value) {
        ContentValues values = new ContentValues();
        values.put("value", value);
        // A gid with no row changes nothing.
        getWritableDatabase().update(TABLE, values, "gid = ?", new String[]{gid});
    }

    /**
     * Updates the row, or inserts it when there is none.
     */
    public void save(String gid, String value) {
        // For example, save("email", value) on an empty table inserts, and a second call updates
        // the same row.
        if (!getByGid(gid).isEmpty()) {
            update(gid, value);
        } else {
            insert(gid, value);
        }
    }
}
