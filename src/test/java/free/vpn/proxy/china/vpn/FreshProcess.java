/*
 * Puts the static state of the app and its VPN library back to empty, by reflection and by direct
 * assignment. Singleton instances, the local broadcast manager, the region dialog, the loader's
 * retry flag and the ad cache are cleared, the service is stopped, and the config and app-state
 * fields are reset. ConnectBase calls it both before and after each test.
 */
package free.vpn.proxy.china.vpn;

import android.support.v4.content.LocalBroadcastManager;

import co.mellevel.lib.VpnManager;
import co.mellevel.lib.account.manager.AccountManager;
import co.mellevel.lib.ad.AdLoader;
import co.mellevel.lib.net.ServerListLoader;
import co.mellevel.lib.openvpn.OpenVpnService;
import co.mellevel.lib.utils.VpnConfig;
import co.mellevel.lib.utils.VpnUtils;
import co.mellevel.lib.vip.billing.BillingAgent;

import free.vpn.proxy.china.vpn.core.ActivityLifecycleObserver;
import free.vpn.proxy.china.vpn.core.AppState;
import free.vpn.proxy.china.vpn.helper.RegionBlocker;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Map;

/**
 * The tests share one JVM, so what the app and the library keep in statics outlives a test (its
 * old context, prefs and receivers). reset() clears it all, as a new process would.
 */
public final class FreshProcess {

    public static void reset() throws Exception {
        for (Class<?> type : new Class<?>[]{VpnManager.class, co.mellevel.lib.utils.AppState.class,
                AccountManager.class, ActivityLifecycleObserver.class, BillingAgent.class}) {
            field(type, "instance").set(null, null);
        }
        field(LocalBroadcastManager.class, "mInstance").set(null, null);
        field(RegionBlocker.class, "dialog").set(null, null);
        field(ServerListLoader.class, "retry").set(null, false);
        ((Map<?, ?>) field(AdLoader.class, "CACHE").get(null)).clear();
        BillingAgent.setPaidForTest(false);
        OpenVpnService.stopVpn();
        VpnConfig.account = null;
        VpnConfig.customNode = null;
        VpnConfig.products = new ArrayList<>();
        VpnConfig.nodes = new ArrayList<>();
        VpnConfig.extraNodes.clear();
        // Runs only after the VpnConfig fields are emptied, so it starts from that state rather
        // than from the previous test's.
        VpnUtils.checkLocalConfig();
        AppState.vip = false;
        AppState.vpnInfo = null;
        AppState.autoSourceKey = "";
    }

    /**
     * getDeclaredField finds only fields declared on that exact class, so a renamed field throws
     * NoSuchFieldException. setAccessible opens private fields, and set(null, …) then writes a
     * static.
     */
    private static Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
