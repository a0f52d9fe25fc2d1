/*
 * Keeps app settings behind static methods that read and write either the default
 * SharedPreferences or a ConfigurableDb passed to init. The Pref methods go to SharedPreferences
 * and the Db methods go to the database, so a key written through one family is not seen by the
 * other. The pass key and member id are kept only in the database. Both stores sit in static
 * fields, so one init serves the whole process and a later init replaces them.
 */
package com.valravio.library;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

//Static access to the default shared preferences and to a configurable database. init(...) must be called first, otherwise the accessors throw a NullPointerException.
//TODO: maybe we should call throw new RuntimeException("BaseConf must be initialized before use.") if the db is null.
public abstract class BaseConf
{

	protected static SharedPreferences prefs;
	protected static ConfigurableDb db;
	
	public static void init(Context ctx, ConfigurableDb configurableDb)
	{
		prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		db = configurableDb;
	}
	
	public static String getPassKey()
	{
		// Returns null when no pass key has been stored.
		return getDbString("pass_key",null);
	}
	public static void setPassKey(String passKey)
	{
		setDbString("pass_key",passKey);
	}
	
	public static String getMemberId()
	{
		return getDbString("member_id",null);
	}
	public static void setMemberId(String memberId)
	{
		setDbString("member_id", memberId);
	}
	
	public static boolean getPrefBoolean(String key,boolean defaultRetrun)
	{
		return prefs.getBoolean(key,defaultRetrun);
	}
	
	public static boolean getDbBoolean(String key,boolean defaultRetrun)
	{
		return db.getBoolean(key,defaultRetrun);
	}
	
	public static void setPrefBoolean(String key,boolean value)
	{
		// commit writes synchronously, and its boolean success result is ignored here and in
		// setPrefString.
		prefs.edit().putBoolean(key,value).commit();
	}
	
	public static void setDbBoolean(String key,boolean value)
	{
		db.putBoolean(key,value);
	}
	
	public static String getPrefString(String key,String defaultRetrun)
	{
		return prefs.getString(key,defaultRetrun);
	}
	
	public static String getDbString(String key,String defaultRetrun)
	{
		return db.getString(key,defaultRetrun);
	}
	
	public static void setPrefString(String key,String value)
	{
		prefs.edit().putString(key,value).commit();
	}
	
	public static void setDbString(String key,String value)
	{
		db.putString(key,value);
	}
	
	public static long getDbLong(String key,long defaultRetrun)
	{
		return db.getLong(key,defaultRetrun);
	}
	
	public static void setDbLong(String key,long value)
	{
		db.putLong(key,value);
	}
	
	public static interface ConfigurableDb
	{
		public boolean getBoolean(String key,boolean defaultRetrun);
		public void putBoolean(String key,boolean value);
		public String getString(String key,String defaultRetrun);
		public void putString(String key,String value);
		public long getLong(String key,long defaultRetrun);
		public void putLong(String key,long value);
	}
}
