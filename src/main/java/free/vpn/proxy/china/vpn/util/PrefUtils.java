/*
 * Wraps one private preferences file, "app_prefs", with typed getters whose defaults are false, 0
 * and 0L, and putters that save with apply. isAbVariant builds on them to draw a random group once
 * and keep it for the install.
 */
package free.vpn.proxy.china.vpn.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Random;

/**
 * The app's own preferences; missing values read as false / 0.
 */
public class PrefUtils {

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
    }

    public static boolean getBoolean(Context context, String key) {
        return prefs(context).getBoolean(key, false);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // read right after a put sees the new value.
        prefs(context).edit().putBoolean(key, value).apply();
    }

    public static int getInt(Context context, String key) {
        return prefs(context).getInt(key, 0);
    }

    public static void putInt(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).apply();
    }

    public static long getLong(Context context, String key) {
        return prefs(context).getLong(key, 0L);
    }

    public static void putLong(Context context, String key, long value) {
        prefs(context).edit().putLong(key, value).apply();
    }

    public static void putString(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    /**
     * The A/B group of this install, drawn once and kept under "ab_variant".
     */
    public static boolean isAbVariant(Context context) {
        // contains, unlike getBoolean, tells a stored false from a missing key, so the coin is
        // tossed only once; the stored value can be read back right after the apply.
        if (!prefs(context).contains("ab_variant")) {
            putBoolean(context, "ab_variant", new Random().nextBoolean());
        }
        return getBoolean(context, "ab_variant");
    }
}
