/*
 * Decides whether the VIP guide may open, from the "vip_guide" online config, the VIP flag, the
 * product list and the last-shown time kept in PrefUtils. MainActivity writes that time when it
 * shows the guide.
 */
package free.vpn.proxy.china.vpn.helper;

import android.content.Context;
import android.text.format.DateUtils;

import co.mellevel.lib.stat.config.OnlineConfig;
import co.mellevel.lib.utils.VpnConfig;

import free.vpn.proxy.china.vpn.util.PrefUtils;

import org.json.JSONObject;

/**
 * Reads the "vip_guide" online config: {"enable": bool, "second_guide": bool}.
 */
public class GuideChecker {

    private static JSONObject config() {
        JSONObject config = OnlineConfig.getConfig("vip_guide");
        // A missing config reads as empty, so both flags are false and the guide stays off.
        return config != null ? config : new JSONObject();
    }

    public static boolean isEnabled(Context context) {
        return config().optBoolean("enable");
    }

    public static boolean shouldShowSecondGuide(Context context) {
        return config().optBoolean("second_guide");
    }

    /**
     * The guide opens the main screen at most once a day, for a non-VIP user, once the server
     * list has brought products to buy.
     */
    public static boolean shouldShowGuide(Context context) {
        long lastShown = PrefUtils.getLong(context, "vip_guide_shown_ms");
        // lastShown 0 means never shown. isToday compares with the device's local day, so a guide
        // shown at 23:00 yesterday may show again just after midnight.
        return isEnabled(context) && !VpnConfig.isVip() && !VpnConfig.products.isEmpty()
                && (lastShown == 0 || !DateUtils.isToday(lastShown));
    }
}
