/*
 * Static key-value store over SharedPreferences that all the notification code uses. Each key is
 * kept in its own preferences file named after the key. Every call goes through the static
 * context, so callers must set it first.
 */
package com.dorretro.friendslegend;

import android.content.Context;
import android.content.SharedPreferences;

public class ToolByContext {
    /**
     * Set by each entry point, such as the receiver, checkTimer and the refresh setters; while it
     * is null, every read or write here fails.
     */
    public static Context context;
	
	public static boolean getBooleanForKey(String key)
	{
		return getBooleanForKey(key, false );
	}
	
	public static boolean getBooleanForKey(String key, boolean defaultValue)
	{
		// A key that isn't stored returns the default; the one-argument overloads use false, 0 and
		// the empty string.
		return context.getSharedPreferences(key, Context.MODE_PRIVATE).getBoolean(key,defaultValue);
	}

	public static int getIntForKey(String key)
	{
		return getIntForKey(key,0); 
	}
	
	public static int getIntForKey(String key, int defaultValue)
	{
		return context.getSharedPreferences(key, Context.MODE_PRIVATE).getInt(key,defaultValue);
	}
	
	public static String getStringForKey(String key)
	{
		return getStringForKey(key,""); 
	}
	
	public static String getStringForKey(String key, String defaultValue)
	{
		return context.getSharedPreferences(key, Context.MODE_PRIVATE).getString(key,defaultValue);
	}
	
	/**
	 * commit writes synchronously, so the value is on disk before a later receiver or job reads
	 * it.
	 */
	public static void putIntForKey( String key, int value)
	{
		Context thiz = context;
		SharedPreferences pref = thiz.getSharedPreferences(key, Context.MODE_PRIVATE);
		SharedPreferences.Editor PE = pref.edit();
		PE.putInt(key, value );
		PE.commit();
	}
	
	/**
	 * Like putIntForKey, this commits synchronously to the key's own file.
	 */
	public static void putBooleanForKey( String key, boolean value)
	{
		Context thiz = context;
		SharedPreferences pref = thiz.getSharedPreferences(key, Context.MODE_PRIVATE);
		SharedPreferences.Editor PE = pref.edit();
		PE.putBoolean(key,value);
		PE.commit();
	}

	public static void putStringForKey( String key, String value)
	{
		Context thiz = context;
		SharedPreferences pref = thiz.getSharedPreferences(key, Context.MODE_PRIVATE);
		SharedPreferences.Editor PE = pref.edit();
		PE.putString(key, value );
		PE.commit();
	}

}
