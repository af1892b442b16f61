/*
 * Process-wide static state shared without locking. ServerListLoader replaces account and nodes,
 * ConnectivityChecker writes levels into the node objects, and VpnUtils.checkLocalConfig swaps in
 * new server lists.
 */
package co.mellevel.lib.utils;

import co.mellevel.lib.ServerInfo;
import co.mellevel.lib.model.SubscriptionInfo;
import co.mellevel.lib.model.VpnNode;

import java.util.ArrayList;
import java.util.List;

/** What the library holds in memory: the activated account, the nodes and the server lists. */
public class VpnConfig {
    public static Account account;
    public static List<VpnNode> nodes = new ArrayList<>();
    /**
     * Final, so it is cleared and refilled in place, and references held elsewhere keep seeing the
     * current list.
     */
    public static final List<VpnNode> extraNodes = new ArrayList<>();
    public static VpnNode customNode;
    public static List<ServerInfo> freeServers = new ArrayList<>();
    public static List<ServerInfo> vipServers = new ArrayList<>();
    public static List<ServerInfo> extServers = new ArrayList<>();
    public static List<String> products = new ArrayList<>();

    public static boolean hasNodes() {
        return nodes != null && !nodes.isEmpty();
    }

    /** VIP only with an unexpired subscription; the server API never grants one. */
    public static boolean isVip() {
        SubscriptionInfo subscription = account == null ? null : account.getSubscription();
        // An expire time equal to the current millisecond already counts as expired.
        return subscription != null && subscription.getExpireTime() > System.currentTimeMillis();
    }

    /** The account the server API activated. */
    public static class Account {
        public int userId;
        public int status;
        public SubscriptionInfo subscription;

        public SubscriptionInfo getSubscription() {
            return subscription;
        }
    }
}
