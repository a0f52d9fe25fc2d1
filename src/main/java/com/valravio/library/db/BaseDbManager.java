/*
 * Shared base for single-table SQLite managers: a subclass sets tableName and createSql, supplies
 * an open helper, and then uses the open and query methods. The open methods store the database in
 * a field that clear and the query methods read, so one of them must run before any query. The
 * inner SQLiteHelper runs createSql when the database file is first created, and no upgrade step
 * is taken.
 */
package com.valravio.library.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public abstract class BaseDbManager <T>
{


    public String tableName = "";
    public String createSql = "";



    protected Context context;
    protected SQLiteDatabase database;
    protected String logTag = "BaseDbManager";

    public BaseDbManager(Context context) {
        this.context = context;
    }


    public void clear()
    {
        openWritable("deleteDb");
        // A null where clause deletes every row of the table.
        database.delete(tableName, null, null);
    }

    protected int getVersion()
    {
        return 1;
    }


    protected void openReadable(String fromWhere) {
        Log.v(logTag, "open " + tableName + " for " + fromWhere);
        database = openHelper().getReadableDatabase();
    }

    protected void openWritable(String fromWhere) {
        Log.v(logTag, "open " + tableName + " for " + fromWhere);
        database = openHelper().getWritableDatabase();
    }


    protected Cursor query(String selection, String[] selectionArgs) {
        return database.query(tableName, new String[]{"*"}, selection, selectionArgs, null, null, null);
    }

    protected Cursor queryOrdered(String selection, String[] selectionArgs, String orderBy) {
        return database.query(tableName, new String[]{"*"}, selection, selectionArgs, null, null, orderBy);
    }

    /**
     * limit is passed as the SQL LIMIT text, for example "10", and every column of tableName is
     * returned.
     */
    protected Cursor queryPaged(String selection, String[] selectionArgs, String orderBy, String limit) {
        return database.query(tableName, new String[]{"*"}, selection, selectionArgs, null, null, orderBy, limit);
    }


    protected abstract SQLiteOpenHelper openHelper();
    /**
     * Being an inner class, the helper reads the owning manager's tableName and createSql at the
     * moment onCreate runs.
     */
    public class SQLiteHelper extends SQLiteOpenHelper {
        public SQLiteHelper(Context context, String name,
                            SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);

        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Log.w(tableName, createSql);
            db.execSQL(createSql);

        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
            //Do nothing for now
        }

    }
}
