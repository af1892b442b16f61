/*
 * Startup entry point. It must run before the ConnectionStatus or ServerConfigManager instances
 * are used, since both stay null until it creates them.
 */
package co.mellevel.lib.utils;

import android.content.Context;

import co.mellevel.lib.helper.AppType;
import co.mellevel.lib.helper.AppTypeProvider;
import co.mellevel.lib.stats.ConnectionStatus;

public class AppInitializer {

    /** Finds this app's AppType by package name and hands the context to the library singletons. */
    public static void init(Context context) {
        // When no AppType matches the package, none is set and AppTypeProvider.getAppType throws.
        for (AppType type : AppType.values()) {
            if (type.packageName.equals(context.getPackageName())) {
                AppTypeProvider.setAppType(type);
            }
        }
        ConnectionStatus.init(context);
        ServerConfigManager.init(context);
    }
}
