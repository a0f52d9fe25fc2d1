/*
 * Stores configuration values as rows of a key and data table, where each data cell holds a JSON
 * object whose "value" field carries the boolean, string or long. The typed get methods read the
 * row through getItem and fall back to the caller's default when the row is missing, its JSON
 * cannot be parsed, or "value" is absent or of the wrong type. The put methods wrap the value in a
 * new JSON object and hand it to putItem, which updates an existing row or inserts a new one.
 * Failures are printed and never thrown to the caller.
 */
package com.valravio.library.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;

import com.valravio.library.BaseConf.ConfigurableDb;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigDbManager extends BaseDbManager<JSONObject> implements ConfigurableDb
{
    protected static String configTableName = "config";
    /**
     * Built from configTableName at construction; its column order (key, data) is what readItem's index
     * 1 relies on.
     */
    public String createTableSql = "create table "+configTableName+" (key VARCHAR(255) PRIMARY KEY, data VARCHAR(1024));";

    /**
     * Static, so every instance shares one helper, built with the context of the first instance
     * that opens the database.
     */
    private static SQLiteOpenHelper helper;


    protected String tag = "ConfigDbManager";

    /**
     * tableName and createSql are set here so that the base class's clear, query and onCreate act
     * on the config table.
     */
    public ConfigDbManager(Context context)
    {
        super(context);
        // The tag field already holds its value here, since field initialisers run before this
        // constructor body.
        logTag = tag;
        tableName = configTableName;
        createSql = createTableSql;

    }


    public JSONObject getItem(String key) {
        openReadable("getItem");

        JSONObject response = null;
        // Only the first matching row is read; key is the primary key, so there is at most one.
        Cursor c = query( "key=?", new String[]{key});
        try {
            if (c != null && c.moveToNext())
            {
                response = readItem(c);
            }
        }
        finally {
            if (c != null) {
                c.close();
            }
        }
        return response;
    }

    public void putItem(String key, JSONObject item)
    {
        try
        {
            // Chooses update or insert by a prior lookup: putItem("member_id", {"value":"42"})
            // inserts on the first call and overwrites the data cell on later ones.
            if(keyExists(key))
            {
                openWritable("update");
                {
                    ContentValues values = new ContentValues();
                    values.put("data", item.toString());
                    database.update(configTableName, values, "key=?", new String[]{key});
                }

            } else {
                openWritable("insert");
                {
                    ContentValues values = new ContentValues();
                    values.put("key", key);
                    values.put("data", item.toString());
                    database.insert(configTableName, null, values);
                }
            }

        }
        catch (Exception e){e.printStackTrace();}
    }


    protected JSONObject readItem(Cursor c) {
        JSONObject item = null;
        try
        {
            // Malformed JSON in the data column yields null, which the getters treat like a
            // missing row.
            item = new JSONObject(c.getString(1));
        } catch (Exception e){e.printStackTrace();}
        return item;
    }


    @Override
    protected SQLiteOpenHelper openHelper() {
        if (helper == null) {
            // configTableName also serves as the database file name.
            helper = new SQLiteHelper(context, configTableName, null, getVersion());
        }
        return helper;
    }

    protected boolean keyExists(String key)
    {
        // Opens read-only; putItem then reopens the database for writing before changing it.
        openReadable("isKeyExists");
        Cursor c = query( "key=?", new String[]{key});
        boolean exists = false;
        try {
            if (c != null) {
                try
                {
                    if (c.moveToNext()) {
                        exists = true;
                    }
                } catch(Exception e){e.printStackTrace();}
            }
        }
        finally {
            if (c != null) {
                c.close();
            }
        }
        return exists;
    }

    @Override
    public boolean getBoolean(String key,boolean defaultRetrun)
    {
        boolean returnValue = defaultRetrun;
        JSONObject value = getItem(key);
        if(value!=null) try {
            returnValue = value.getBoolean("value");
        } catch (JSONException e) {e.printStackTrace();}
        return returnValue;
    }

    @Override
    public void putBoolean(String key,boolean value) {
        JSONObject jsonToPut = new JSONObject();
        try {
            jsonToPut.put("value", value);
            putItem(key,jsonToPut);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getString(String key,String defaultRetrun) {
        String returnValue = defaultRetrun;
        JSONObject value = getItem(key);
        if(value!=null) try {
            returnValue = value.getString("value");
        } catch (JSONException e) {e.printStackTrace();}
        return returnValue;
    }

    @Override
    public void putString(String key,String value) {
        JSONObject jsonToPut = new JSONObject();
        try {
            // With a null value JSONObject.put drops the key, so "{}" is stored and getString
            // later returns its default.
            jsonToPut.put("value", value);
            putItem(key, jsonToPut);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public long getLong(String key, long defaultRetrun) {
        long returnValue = defaultRetrun;
        JSONObject value = getItem(key);
        if(value!=null) try {
            returnValue = value.getLong("value");
        } catch (JSONException e) {e.printStackTrace();}
        return returnValue;
    }

    @Override
    public void putLong(String key,long value) {
        JSONObject jsonToPut = new JSONObject();
        try {
            jsonToPut.put("value", value);
            putItem(key, jsonToPut);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


}
