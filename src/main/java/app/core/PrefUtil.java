/*
 * Static shortcuts to the default SharedPreferences of AppContextHolder.context, so they need that
 * field set, which the Application's onCreate does. Prefkey overloads pass key.name() on to the
 * String versions. Getters fall back to null, 0 or the given default, and every put or remove is
 * saved with apply, which returns before the disk write ends.
 */
package app.core;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Map;

import yuku.perekammp3.storage.Prefkey;

/**
 * The default SharedPreferences, keyed by a String or by a {@link Prefkey}, whose name is the key.
 */
public class PrefUtil {
	private static SharedPreferences prefs() {
		// Fetched on each call instead of kept in a field, so the class holds no state of its own.
		return PreferenceManager.getDefaultSharedPreferences(AppContextHolder.context);
	}

	public static Map<String, ?> getAll() {
		return prefs().getAll();
	}

	public static String getString(String key) {
		return prefs().getString(key, null);
	}

	public static String getString(String key, String def) {
		return prefs().getString(key, def);
	}

	public static String getString(Prefkey key) {
		return getString(key.name());
	}

	public static String getString(Prefkey key, String def) {
		return getString(key.name(), def);
	}

	public static boolean getBoolean(String key, boolean def) {
		return prefs().getBoolean(key, def);
	}

	public static boolean getBoolean(Prefkey key, boolean def) {
		return getBoolean(key.name(), def);
	}

	/**
	 * A missing key reads as 0, the same as a stored 0.
	 */
	public static int getInt(String key) {
		return prefs().getInt(key, 0);
	}

	public static int getInt(Prefkey key, int def) {
		return prefs().getInt(key.name(), def);
	}

	/**
	 * A key never stored reads as 0, so RecordService can add to this total from the first
	 * recording on.
	 */
	public static long getLong(Prefkey key) {
		return prefs().getLong(key.name(), 0);
	}

	public static float getFloat(String key) {
		return prefs().getFloat(key, 0.f);
	}

	public static void putString(String key, String value) {
		// apply is asynchronous; a read right after still sees the new value in memory.
		prefs().edit().putString(key, value).apply();
	}

	public static void putString(Prefkey key, String value) {
		putString(key.name(), value);
	}

	public static void putBoolean(Prefkey key, boolean value) {
		prefs().edit().putBoolean(key.name(), value).apply();
	}

	public static void putInt(String key, int value) {
		prefs().edit().putInt(key, value).apply();
	}

	public static void putInt(Prefkey key, int value) {
		putInt(key.name(), value);
	}

	public static void putLong(Prefkey key, long value) {
		prefs().edit().putLong(key.name(), value).apply();
	}

	public static void remove(Prefkey key) {
		// Removing makes later reads fall back to their defaults.
		prefs().edit().remove(key.name()).apply();
	}
}
