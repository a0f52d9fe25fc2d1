/*
 * Keeps sticker ids with a timestamp in a table named "sticker". Recent stickers are listed newest
 * first, and saveSticker updates or inserts depending on hasSticker. One static SQLiteOpenHelper
 * is built on first use and shared by every instance.
 */
package com.valravio.core.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public class StickerDbManager extends CoreDbManager {
    /**
     * Shared by all instances. The context of the first instance to open the database is the one
     * it keeps.
     */
    private static SQLiteOpenHelper dbHelper;
    protected static String stickerLogTag;
    protected static String stickerTableName;
    /**
     * An instance initializer, so it runs after the static block has set stickerTableName and reads
     * "create table sticker (...)".
     */
    public String createTableSql = "create table " + stickerTableName + " (sticker_id VARCHAR(255) PRIMARY KEY, time INT);";

    static {
        stickerLogTag = "StickerDbManager";
        stickerTableName = "sticker";
    }

    public StickerDbManager(Context ctx) {
        super(ctx);
        // Gives the base class the table name and the create statement built by the instance
        // initializer.
        tableName = stickerTableName;
        createSql = createTableSql;
    }

    public ArrayList<String> getStickerIds() {
        ArrayList<String> stickerList = new ArrayList<>();
        openReadable("getList");
        // "1=1" matches every row, ordered by time, newest first. Column 0 of each row is read as
        // the id.
        Cursor cursor = query("1=1 ORDER BY time DESC", null);
        try {
            while (cursor != null && cursor.moveToNext()) {
                stickerList.add(cursor.getString(0));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return stickerList;
    }

    public void saveSticker(String stickerId, long time) {
        try {
            // An existing id only gets its time replaced, and an unknown id is inserted. Any
            // exception is printed and swallowed, so the caller never learns that a save failed.
            if (hasSticker(stickerId)) {
                openWritable("update");
                ContentValues values = new ContentValues();
                values.put("time", time);
                this.database.update(stickerTableName, values, "sticker_id=?", new String[]{stickerId});
                return;
            }
            openWritable("insert");
            ContentValues values = new ContentValues();
            values.put("sticker_id", stickerId);
            values.put("time", time);
            this.database.insert(stickerTableName, null, values);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected SQLiteOpenHelper openHelper() {
        if (dbHelper == null) {
            // The table name doubles as the database name here.
            dbHelper = new SQLiteHelper(this.context, stickerTableName, null, getVersion());
        }
        return dbHelper;
    }

    protected boolean hasSticker(String stickerId) {
        openReadable("isKeyExists");
        Cursor cursor = query("sticker_id=?", new String[]{stickerId});
        // A null cursor counts as "not stored".
        if (cursor == null) {
            return false;
        }
        try {
            return cursor.moveToNext();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            cursor.close();
        }
    }
}
