/*
 * Singleton that init creates once. The constructor counts a missing first_open_millis as first
 * open and stores the current time, so every later process reads false. The last check time,
 * written by ConnectivityChecker, is kept in the same preferences.
 */
package co.mellevel.lib.utils;

import android.content.Context;

/** First open of the app and the time of the last connectivity check. */
public class AppState {
    private static AppState instance;

    private final Context context;
    private final boolean firstOpen;

    private AppState(Context context) {
        this.context = context;
        firstOpen = Prefs.getLong(context, "first_open_millis", 0) == 0;
        if (firstOpen) {
            Prefs.putLong(context, "first_open_millis", System.currentTimeMillis());
        }
    }

    /**
     * Synchronized, and a second call keeps the first instance, so the first-open check runs once
     * per process.
     */
    public static synchronized void init(Context context) {
        if (instance == null) {
            instance = new AppState(context.getApplicationContext());
        }
    }

    public static AppState getInstance() {
        return instance;
    }

    /** True during the first run of the app after install. */
    public boolean isFirstOpen() {
        return firstOpen;
    }

    public long getLastCheckMillis() {
        return Prefs.getLong(context, "last_check_millis", 0);
    }

    public void setLastCheckMillis(long millis) {
        Prefs.putLong(context, "last_check_millis", millis);
    }
}
