/*
 * Static helpers over one private SharedPreferences file named "vpn_lib". Writes use apply, so
 * they reach disk asynchronously but later reads in the same process see them at once.
 */
package co.mellevel.lib.utils;

import android.content.Context;
import android.content.SharedPreferences;

/** The library's own preferences. */
public class Prefs {

    private static SharedPreferences get(Context context) {
        return context.getSharedPreferences("vpn_lib", Context.MODE_PRIVATE);
    }

    public static int getInt(Context context, String key, int defValue) {
        return get(context).getInt(key, defValue);
    }

    public static void putInt(Context context, String key, int value) {
        get(context).edit().putInt(key, value).apply();
    }

    public static long getLong(Context context, String key, long defValue) {
        return get(context).getLong(key, defValue);
    }

    public static void putLong(Context context, String key, long value) {
        get(context).edit().putLong(key, value).apply();
    }

    /**
     * A missing key gives an empty string rather than null, so callers test with
     * TextUtils.isEmpty.
     */
    public static String getString(Context context, String key) {
        return get(context).getString(key, "");
    }

    public static void putString(Context context, String key, String value) {
        get(context).edit().putString(key, value).apply();
    }
}
