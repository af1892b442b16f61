/*
 * Ties each app built on the library to its package name and its MTU-test setting; AppInitializer
 * picks the constant whose package name equals the running app's.
 */
package co.mellevel.lib.helper;

/** The apps built on this library, known by package name. */
public enum AppType {
    PROXY_CHINA("free.vpn.proxy.china.vpn", true);

    public final String packageName;
    private final boolean mtuTest;

    AppType(String packageName, boolean mtuTest) {
        this.packageName = packageName;
        this.mtuTest = mtuTest;
    }

    public boolean supportsMtuTest() {
        return mtuTest;
    }
}
