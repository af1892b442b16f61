/*
 * Static helpers behind the loaders and the connect path. They store the account and node lists as
 * JSON in Prefs and parse them back with their stored levels, and they turn nodes into ServerInfo
 * lists split by source. They also pick a usable server, write and read the tunnel profile, and
 * report app metadata and network state. checkLocalConfig reads only VpnConfig.nodes, so it must
 * run after those are replaced.
 */
package co.mellevel.lib.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.TextUtils;

import co.mellevel.lib.ServerInfo;
import co.mellevel.lib.model.NodePort;
import co.mellevel.lib.model.ServerSource;
import co.mellevel.lib.model.VpnNode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VpnUtils {
    /**
     * The tunnel profile, a java.util.Properties file in getFilesDir(): host, port, protocol and,
     * when the node has one, mtu. The engine reads it through {@link #readProfile}.
     */
    public static final String PROFILE_FILE = "vpn_profile.conf";

    /**
     * Restores only id and status; an empty stored value or one that is not valid JSON gives null.
     */
    public static VpnConfig.Account loadAccount(Context context) {
        String json = Prefs.getString(context, "account");
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            JSONObject object = new JSONObject(json);
            VpnConfig.Account account = new VpnConfig.Account();
            account.userId = object.optInt("userId");
            account.status = object.optInt("status");
            return account;
        } catch (JSONException e) {
            return null;
        }
    }

    /** Stores the account's id and status; a subscription is never stored. */
    public static void saveAccount(Context context, VpnConfig.Account account) {
        // Null stores an empty value, which loadAccount reads back as null.
        if (account == null) {
            Prefs.putString(context, "account", "");
            return;
        }
        try {
            Prefs.putString(context, "account", new JSONObject().put("userId", account.userId)
                    .put("status", account.status).toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /** The stored nodes with their last measured levels; also reloads the stored products. */
    public static List<VpnNode> loadNodes(Context context) {
        List<String> products = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(Prefs.getString(context, "products"));
            for (int i = 0; i < array.length(); i++) {
                products.add(array.getString(i));
            }
        } catch (JSONException ignored) {
        }
        VpnConfig.products = products;
        return parseNodes(context, "nodes");
    }

    public static List<VpnNode> loadExtraNodes(Context context) {
        return parseNodes(context, "extra_nodes");
    }

    /**
     * Parses the array stored under key. Each node's source defaults to FREE, and its level comes
     * from node_levels by levelKey, 0 when unmeasured. A missing host or port, or malformed JSON,
     * throws JSONException, which stops parsing and returns the nodes finished so far.
     */
    private static List<VpnNode> parseNodes(Context context, String key) {
        List<VpnNode> nodes = new ArrayList<>();
        try {
            String levelsJson = Prefs.getString(context, "node_levels");
            JSONObject levels = TextUtils.isEmpty(levelsJson) ? new JSONObject() : new JSONObject(levelsJson);
            String json = Prefs.getString(context, key);
            JSONArray array = TextUtils.isEmpty(json) ? new JSONArray() : new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                VpnNode node = new VpnNode();
                node.host = o.getString("host");
                node.country = o.optString("country");
                node.countryCode = o.optString("country_code");
                node.area = o.optString("area");
                node.group = o.optInt("group");
                node.vip = o.optBoolean("vip");
                node.preferred = o.optBoolean("preferred");
                node.mtu = o.optInt("mtu");
                node.source = ServerSource.FREE;
                // An unknown or missing source keeps FREE; "vip" gives VIP.
                for (ServerSource source : ServerSource.values()) {
                    if (source.key.equals(o.optString("source"))) {
                        node.source = source;
                    }
                }
                JSONArray ports = o.optJSONArray("ports");
                for (int j = 0; ports != null && j < ports.length(); j++) {
                    NodePort port = new NodePort();
                    port.protocol = ports.getJSONObject(j).optInt("protocol");
                    port.port = ports.getJSONObject(j).getInt("port");
                    node.getPorts().add(port);
                }
                // Looked up after the ports are added, because the key uses the first port.
                node.level = levels.optInt(levelKey(node));
                nodes.add(node);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return nodes;
    }

    /** Key of a node's stored level: host and first port, as nodes may share a host. */
    public static String levelKey(VpnNode node) {
        return node.host + ":" + (node.getPorts().isEmpty() ? 0 : node.getPorts().get(0).port);
    }

    public static ServerInfo toServerInfo(VpnNode node) {
        return node == null ? null : new ServerInfo(node);
    }

    /**
     * A null list gives an empty list; each ServerInfo is a fresh copy with type and id left at 0.
     */
    public static List<ServerInfo> toServerList(List<VpnNode> nodes) {
        List<ServerInfo> servers = new ArrayList<>();
        if (nodes != null) {
            for (VpnNode node : nodes) {
                servers.add(new ServerInfo(node));
            }
        }
        return servers;
    }

    /** Rebuilds the free, VIP and EXT lists from the nodes in memory. */
    public static void checkLocalConfig() {
        List<ServerInfo> free = new ArrayList<>();
        List<ServerInfo> vip = new ArrayList<>();
        List<ServerInfo> ext = new ArrayList<>();
        for (ServerInfo server : toServerList(VpnConfig.nodes)) {
            if (server.getSource() == ServerSource.EXT) {
                ext.add(server);
            } else if (server.getSource() == ServerSource.VIP) {
                vip.add(server);
            } else {
                free.add(server);
            }
        }
        VpnConfig.freeServers = free;
        VpnConfig.vipServers = vip;
        VpnConfig.extServers = ext;
    }

    /** The servers of one source; none when the source is not enabled. */
    public static List<ServerInfo> filterServers(List<ServerInfo> servers, ServerSource source, boolean enable) {
        List<ServerInfo> result = new ArrayList<>();
        for (int i = 0; enable && servers != null && i < servers.size(); i++) {
            if (servers.get(i).getSource() == source) {
                result.add(servers.get(i));
            }
        }
        return result;
    }

    /**
     * The first server from startIndex on that is not busy and matches the source, country code
     * and area (null or empty matches all). VIP servers qualify for a VIP user or with enableAd.
     */
    public static ServerInfo findServer(ServerSource from, String countryAbbr, String region,
                                        List<ServerInfo> servers, int startIndex, boolean enableAd) {
        for (int i = Math.max(startIndex, 0); i < servers.size(); i++) {
            ServerInfo server = servers.get(i);
            if ((from == null || server.getSource() == from)
                    && (TextUtils.isEmpty(countryAbbr) || countryAbbr.equalsIgnoreCase(server.getCountryCode()))
                    && (TextUtils.isEmpty(region) || region.equalsIgnoreCase(server.getArea()))
                    && (!server.isVip() || VpnConfig.isVip() || enableAd)
                    && server.getSignalLevel() > 0) {
                return server;
            }
        }
        return null;
    }

    /** Writes the tunnel profile for the node's port; false when there is no such port or no file. */
    public static boolean prepareProfile(Context context, VpnNode node, int portIndex) {
        if (node == null || portIndex < 0 || portIndex >= node.getPorts().size()) {
            return false;
        }
        NodePort port = node.getPorts().get(portIndex);
        Properties profile = new Properties();
        profile.setProperty("host", node.host);
        profile.setProperty("port", String.valueOf(port.port));
        profile.setProperty("protocol", String.valueOf(port.protocol));
        if (node.mtu > 0) {
            profile.setProperty("mtu", String.valueOf(node.mtu));
        }
        try (OutputStream out = new FileOutputStream(new File(context.getFilesDir(), PROFILE_FILE))) {
            // Properties.store writes ISO 8859-1 with escapes and a date comment line, which
            // Properties.load in readProfile reads back.
            profile.store(out, null);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The profile prepareProfile wrote, or null when there is none. The MTU the device found to
     * work ("valid_mtu") replaces the node's, so a restart after a failed MTU test uses it.
     */
    public static Properties readProfile(Context context) {
        // A missing or unreadable file gives null. A profile with mtu 1500 and valid_mtu 1400
        // returns 1400, and valid_mtu -1, never set, keeps 1500.
        Properties profile = new Properties();
        try (InputStream in = new FileInputStream(new File(context.getFilesDir(), PROFILE_FILE))) {
            profile.load(in);
        } catch (IOException e) {
            return null;
        }
        int validMtu = Prefs.getInt(context, "valid_mtu", -1);
        if (validMtu > 0) {
            profile.setProperty("mtu", String.valueOf(validMtu));
        }
        return profile;
    }

    /** The server API's base URL, meta-data SERVER_API_BASE_URL of the application. */
    public static String getApiBaseUrl(Context context) throws IOException {
        try {
            Bundle metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA).metaData;
            String url = metaData == null ? null : metaData.getString("SERVER_API_BASE_URL");
            if (TextUtils.isEmpty(url)) {
                throw new IOException("No SERVER_API_BASE_URL meta-data");
            }
            return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
        } catch (PackageManager.NameNotFoundException e) {
            throw new IOException(e);
        }
    }

    /**
     * 0 when the package cannot be found; ServerListLoader compares this value to decide whether
     * activation is due.
     */
    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /**
     * The country of the configuration's locale, which may be empty.
     */
    public static String getCountry(Context context) {
        return context.getResources().getConfiguration().locale.getCountry();
    }

    /** 101 no network, 102 Wi-Fi, 103 mobile (any other network). */
    public static int getNetworkState(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return 101;
        }
        return info.getType() == ConnectivityManager.TYPE_WIFI ? 102 : 103;
    }

    public static boolean isNetworkAvailable(Context context) {
        return getNetworkState(context) != 101;
    }

    public static boolean isWifi(Context context) {
        return getNetworkState(context) == 102;
    }

    /** The activated account's id; empty before activation. */
    public static String getUserId() {
        return VpnConfig.account == null ? "" : String.valueOf(VpnConfig.account.userId);
    }
}
