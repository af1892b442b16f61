/*
 * Singleton that init creates with the application context; getInstance returns null until
 * AppInitializer.init has run, and getNetworkState delegates to VpnUtils.
 */
package co.mellevel.lib.stats;

import android.content.Context;

import co.mellevel.lib.utils.VpnUtils;

/** The device's network state: 101 none, 102 Wi-Fi, 103 mobile. */
public class ConnectionStatus {
    private static ConnectionStatus instance;

    private final Context context;

    private ConnectionStatus(Context context) {
        this.context = context;
    }

    /**
     * Each call replaces the instance.
     */
    public static void init(Context context) {
        instance = new ConnectionStatus(context.getApplicationContext());
    }

    public static ConnectionStatus getInstance() {
        return instance;
    }

    public int getNetworkState() {
        return VpnUtils.getNetworkState(context);
    }
}
