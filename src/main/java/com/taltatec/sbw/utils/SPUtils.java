/*
 * Typed wrappers over one SharedPreferences file. put picks the editor method from the value's
 * runtime type. get reads through getAll, so a value stored under another type is converted
 * instead of causing a ClassCastException.
 */
package com.taltatec.sbw.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Preferences in the app's one file "book_config", the same file Helper.getSharedPreferences
 * returns.
 */
public class SPUtils {

	public static final String FILE_NAME = "book_config";

	private static SharedPreferences sp(Context context) {
		return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Stores a String, Integer, Boolean, Float or Long as that type; anything else as its text.
	 */
	public static void put(Context context, String key, Object value) {
		SharedPreferences.Editor editor = sp(context).edit();
		if (value instanceof Integer)
			editor.putInt(key, (Integer) value);
		else if (value instanceof Boolean)
			editor.putBoolean(key, (Boolean) value);
		else if (value instanceof Float)
			editor.putFloat(key, (Float) value);
		else if (value instanceof Long)
			editor.putLong(key, (Long) value);
		else
			editor.putString(key, value == null ? null : value.toString());
		// commit blocks until the file is written; its success result is ignored.
		editor.commit();
	}

	/**
	 * Returns the stored value typed like defaultValue, or defaultValue when the key is absent or
	 * its value cannot be read as that type.
	 */
	public static Object get(Context context, String key, Object defaultValue) {
		Object v = sp(context).getAll().get(key);
		if (v == null)
			return defaultValue;
		// A stored Long 3 with an Integer default goes on to the parsing branch and returns
		// Integer 3; a Long beyond int range throws and yields the default.
		if (defaultValue == null || defaultValue.getClass().isInstance(v))
			return v;
		try {
			String s = v.toString().trim();
			if (defaultValue instanceof String)
				return v.toString();
			if (defaultValue instanceof Integer)
				return Integer.valueOf(s);
			if (defaultValue instanceof Long)
				return Long.valueOf(s);
			if (defaultValue instanceof Float)
				return Float.valueOf(s);
			// Boolean.valueOf never throws: any text other than "true" in any case gives false,
			// not the default.
			if (defaultValue instanceof Boolean)
				return Boolean.valueOf(s);
		} catch (NumberFormatException e) {
		}
		return defaultValue;
	}

	public static void remove(Context context, String key) {
		sp(context).edit().remove(key).commit();
	}
}
