/*
 * Holds the AppType AppInitializer found; getAppType throws rather than returning null when no
 * package matched, so callers must handle that.
 */
package co.mellevel.lib.helper;

public class AppTypeProvider {
    private static AppType appType;

    public static void setAppType(AppType type) {
        appType = type;
    }

    public static AppType getAppType() throws AppTypeNotFoundException {
        if (appType == null) {
            throw new AppTypeNotFoundException("No AppType for this app");
        }
        return appType;
    }
}
