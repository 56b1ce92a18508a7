/*
 * Wraps one SharedPreferences file opened in private mode: the default file xl_share_sp through
 * getDefault, from or the Context constructor, or a named file through the String constructor.
 * Getters pass through with the caller's default, and every put or remove commits at once, so each
 * write is saved before the method returns.
 */
package com.cyvolio.cloud.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.cyvolio.cloud.XlShareApplication;

public class PrefsHelper {
	private SharedPreferences prefs = null;
	/**
	 * Each instance creates one editor, and every write reuses it.
	 */
	private SharedPreferences.Editor editor = null;

	public PrefsHelper(Context context) {
		prefs = context.getSharedPreferences("xl_share_sp",
				Context.MODE_PRIVATE);
		editor = prefs.edit();
	}

	public PrefsHelper(String fileName) {
		prefs = XlShareApplication.instance.getSharedPreferences(fileName,
				Context.MODE_PRIVATE);
		editor = prefs.edit();
	}

	public static PrefsHelper getDefault() {
		return new PrefsHelper(XlShareApplication.instance);
	}

	public static PrefsHelper from(Context cxt) {
		// Any Context works here, because it is reduced to the application context before the
		// default file is opened.
		return new PrefsHelper(cxt.getApplicationContext());
	}

	public String getString(String key, String defValue) {
		return prefs.getString(key, defValue);
	}

	public int getInt(String key, int defValue) {
		return prefs.getInt(key, defValue);
	}

	public long getLong(String key, long defValue) {
		return prefs.getLong(key, defValue);
	}

	public boolean contains(String key) {
		return prefs.contains(key);
	}

	public boolean getBoolean(String key, boolean defValue) {
		return prefs.getBoolean(key, defValue);
	}

	public void putString(String key, String value) {
		editor.putString(key, value);
		editor.commit();
	}

	public void putInt(String key, int value) {
		editor.putInt(key, value);
		editor.commit();
	}

	public void putLong(String key, long value) {
		editor.putLong(key, value);
		editor.commit();
	}

	public void putBoolean(String key, boolean value) {
		editor.putBoolean(key, value);
		editor.commit();
	}

	public void remove(String key) {
		editor.remove(key);
		editor.commit();
	}

}
