/*
 * Typed get and put pairs over a single private SharedPreferences file named by PREFERENCE_NAME.
 * Every method fetches the file from the given Context each time, so any Context of the app sees
 * the same values.
 */
package cn.valrano.shop.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings, in one shared preferences file. Without a default, a missing string reads
 * null, a missing int -1 and a missing boolean false.
 */
public class PreferencesUtils {

    public static final String PREFERENCE_NAME = "shop";

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    public static boolean putString(Context context, String key, String value) {
        // commit writes on the calling thread and returns false when the write fails. The same
        // holds for every put and for clear.
        return preferences(context).edit().putString(key, value).commit();
    }

    public static String getString(Context context, String key) {
        return getString(context, key, null);
    }

    public static String getString(Context context, String key, String defaultValue) {
        // A key that holds a value of another type makes this throw ClassCastException. The int
        // and boolean readers behave the same way.
        return preferences(context).getString(key, defaultValue);
    }

    public static boolean putInt(Context context, String key, int value) {
        return preferences(context).edit().putInt(key, value).commit();
    }

    public static int getInt(Context context, String key) {
        // A stored -1 and a missing key both read as -1 here.
        return getInt(context, key, -1);
    }

    public static int getInt(Context context, String key, int defaultValue) {
        return preferences(context).getInt(key, defaultValue);
    }

    public static boolean putBoolean(Context context, String key, boolean value) {
        return preferences(context).edit().putBoolean(key, value).commit();
    }

    public static boolean getBoolean(Context context, String key) {
        return getBoolean(context, key, false);
    }

    public static boolean getBoolean(Context context, String key, boolean defaultValue) {
        return preferences(context).getBoolean(key, defaultValue);
    }

    /**
     * Removes one key.
     */
    public static boolean clear(Context context, String key) {
        return preferences(context).edit().remove(key).commit();
    }
}
