/*
 * Wraps the "ru.solrovio.socialk12.prefs" preferences file in static string and int accessors
 * keyed by name. setContext must run first; until then writes are skipped without error and reads
 * return "" or -1.
 */
package ru.solrovio.socialk12;

import android.content.Context;
import android.content.SharedPreferences;

public class KVStorage {
	
	private static final String SHARED_PREF_FNAME = "ru.solrovio.socialk12.prefs";
	private static Context context = null;
	
	public static void setContext(Context cContext) {
		context = cContext;
	}
	
	public static void removeValue(String key) {
		SharedPreferences.Editor e = editor();
		if ( e != null ) {
			e.remove(key);
			e.commit();
		}
	}
	
	public static void setStringValue(String key, String value) {
		SharedPreferences.Editor e = editor();
		if ( e != null ) {
			e.putString(key, value);
			e.commit();
		}
	}
	
	public static String getStringValue(String key) {
		SharedPreferences p = preferences();
		return ( p == null ) ? "" : p.getString(key, "");
	}
	
	public static void setIntValue(String key, int value) {
		SharedPreferences.Editor e = editor();
		if ( e != null ) {
			e.putInt(key, value);
			e.commit();
		}
	}
	
	/**
	 * -1 is both the missing-key default and the no-context result, so a stored -1 can't be told
	 * apart from either.
	 */
	public static int getIntValue(String key) {
		SharedPreferences p = preferences();
		return ( p == null ) ? -1 : p.getInt(key, -1);
	}
	
	private static SharedPreferences preferences() {
		return (context == null) ? null : context.getSharedPreferences(SHARED_PREF_FNAME, Context.MODE_PRIVATE);
	}
	
	private static SharedPreferences.Editor editor() {
		SharedPreferences p = preferences();
		return (p == null) ? null : p.edit();
	}
}
