package free.vpn.proxy.china.vpn.core;

import co.mellevel.lib.ServerInfo;
import co.mellevel.lib.model.ServerSource;

/**
 * Mutable static state shared across the process. vip starts false, the strings start empty and
 * accountType starts as VIP.
 */
public class AppState {
    public static boolean vip;
    public static ServerInfo vpnInfo;
    public static String lastSessionId = "";
    public static String lastServerName = "";
    public static String lastServerCountry = "";
    public static String lastServerIp = "";
    public static ServerSource accountType = ServerSource.VIP;
}
