/*
 * Static helpers used across the app: event logging through the analytics library,
 * once-per-install events backed by PrefUtils, stat names built from string formats, unit and
 * package lookups, and VPN checks that read VpnManager, VpnConfig and Firebase Remote Config. None
 * of them keeps state of its own; the once-only events keep theirs in preferences.
 */
package free.vpn.proxy.china.vpn.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import co.mellevel.lib.ServerInfo;
import co.mellevel.lib.VpnManager;
import co.mellevel.lib.model.ServerSource;
import co.mellevel.lib.model.ServerStatus;
import co.mellevel.lib.stat.Analytics;
import co.mellevel.lib.utils.VpnConfig;
import co.mellevel.lib.utils.VpnUtils;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import free.vpn.proxy.china.vpn.R;

import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * App-wide helpers: events through the analytics library, stat names, and small lookups.
 */
public class EventTracker {

    public static void logEvent(Context context, String name) {
        Analytics.logEvent(context, name);
    }

    public static void logEvent(Context context, String name, Map<String, String> params) {
        Analytics.logEvent(context, name, params);
    }

    /** Logs the event only the first time it happens on this install. */
    public static void trackEventOnce(Context context, String name) {
        String key = "event_once_" + name;
        if (!PrefUtils.getBoolean(context, key)) {
            // The flag is written before logging, so the event is sent at most once even if
            // logging throws; only a cleared preference file sends it again.
            PrefUtils.putBoolean(context, key, true);
            logEvent(context, name);
        }
    }

    /** Fills the place into a stat name format, e.g. vip_%1$s_click with "server". */
    public static String buildStatName(Context context, int formatRes, String place) {
        // The place fills the first format argument; a format with no argument returns the string
        // unchanged.
        return context.getString(formatRes, place);
    }

    public static int dpToPx(Context context, float dp) {
        // Rounds to the nearest pixel: 16 dp at density 2.75 gives 44.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // An unknown package gives an empty name rather than null.
            return "";
        }
    }

    public static String getProcessName(Context context, int pid) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
        // Returns null when the list is unavailable or no running process has that pid.
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo info : processes) {
                if (info.pid == pid) {
                    return info.processName;
                }
            }
        }
        return null;
    }

    /** The flag_<country code> drawable, or flag_default when there is none. */
    public static Drawable getFlagDrawable(Context context, String countryCode) {
        // Empty or null codes skip the lookup. Locale.US gives the same ASCII lowercase in any
        // device locale, so "DE" looks up flag_de. getIdentifier returns 0 for a missing drawable,
        // which falls back to flag_default.
        int id = TextUtils.isEmpty(countryCode) ? 0 : context.getResources().getIdentifier(
                "flag_" + countryCode.toLowerCase(Locale.US), "drawable", context.getPackageName());
        return ContextCompat.getDrawable(context, id != 0 ? id : R.drawable.flag_default);
    }

    /** The server the automatic entry of a source stands for: the one with the best signal. */
    public static ServerInfo resolveServer(ServerSource source) {
        VpnManager manager = VpnManager.getCachedInstance();
        // VIP and EXT have their own lists; every other source, FREE included, uses the free list.
        List<ServerInfo> servers = source == ServerSource.VIP ? manager.getVipServers(true)
                : source == ServerSource.EXT ? manager.getExtServers(true) : manager.getFreeServers(true);
        ServerInfo best = null;
        for (ServerInfo server : servers) {
            // Strict greater-than keeps the first of equally strong servers; an empty list returns
            // null.
            if (best == null || server.getSignalLevel() > best.getSignalLevel()) {
                best = server;
            }
        }
        return best;
    }

    public static boolean isPreferred(ServerInfo server) {
        return server.isPreferred();
    }

    /** True when the activated account is disabled, so no refresh can bring servers back. */
    public static boolean isServerInvalid(Context context) {
        // No activated account counts as valid; only a DISABLED status is invalid. The context is
        // not read.
        return VpnConfig.account != null && VpnConfig.account.status == ServerStatus.DISABLED;
    }

    public static boolean isNetworkUnavailable(Context context) {
        return !VpnUtils.isNetworkAvailable(context);
    }

    public static boolean isUpToDate(Context context, int latestVersion) {
        // Equal codes count as up to date.
        return VpnUtils.getVersionCode(context) >= latestVersion;
    }

    public static boolean isAltBackground() {
        return FirebaseRemoteConfig.getInstance().getBoolean("splash_alt_background");
    }

    /** Connects over mobile data get the longer progress sweep. */
    public static boolean isLongTimeout(Context context) {
        // Any connection that is not Wi-Fi counts as long, not only mobile data.
        return !VpnUtils.isWifi(context);
    }
}
