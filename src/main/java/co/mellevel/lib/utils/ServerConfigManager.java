/*
 * Singleton over Prefs that AppInitializer creates through the package-private init; getInstance
 * is null before that. ServerListLoader.store rewrites the EXT name on each successful load, and
 * setConnectFailCount overwrites the stored count.
 */
package co.mellevel.lib.utils;

import android.content.Context;

/** Settings that come with the stored server list, and the connect-fail count. */
public class ServerConfigManager {
    private static ServerConfigManager instance;

    private final Context context;

    private ServerConfigManager(Context context) {
        this.context = context;
    }

    static void init(Context context) {
        instance = new ServerConfigManager(context.getApplicationContext());
    }

    public static ServerConfigManager getInstance() {
        return instance;
    }

    /** The EXT tab's name; empty when the stored list has none. */
    public String getExtServerName() {
        return Prefs.getString(context, "ext_server_name");
    }

    public void setConnectFailCount(int count) {
        Prefs.putInt(context, "connect_fail_count", count);
    }
}
