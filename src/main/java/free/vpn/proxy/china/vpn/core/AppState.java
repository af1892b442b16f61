package free.vpn.proxy.china.vpn.core;

import co.mellevel.lib.ServerInfo;
import co.mellevel.lib.model.ServerSource;

/**
 * Mutable static state shared across the process. vip starts false, the strings start empty and
 * purchaseSource starts as VIP.
 */
public class AppState {
    public static boolean vip;
    public static ServerInfo vpnInfo;
    public static String lastCountryCode = "";
    public static String lastCountry = "";
    public static String lastArea = "";
    public static String autoSourceKey = "";
    public static ServerSource purchaseSource = ServerSource.VIP;
}
