/*
 * Loads ad placements through the ad library for non-VIP users. init preloads the two connect
 * placements, and show only loads, displaying nothing. The VIP check reads AppState.vip, so it
 * follows whatever that field holds when the call is made.
 */
package free.vpn.proxy.china.vpn.common;

import android.app.Activity;
import android.content.Context;

import co.mellevel.lib.ad.AdLoader;
import co.mellevel.lib.ad.base.BaseAd;

import free.vpn.proxy.china.vpn.core.AppState;

import java.util.List;

/**
 * App side of the ad library: asks the placements to load, never for VIP users.
 */
public class AdManager {

    /** Preloads the placements the main screen shows after a connect. */
    public static void init(Context context) {
        loadAd(context, "vpn_connected_native");
        loadAd(context, "vpn_connected_full");
    }

    /** Gets a placement ready so that it can be shown when the user comes back. */
    public static void show(Activity activity, String placement) {
        loadAd(activity, placement);
    }

    public static void loadAd(Context context, String placement) {
        List<BaseAd> ads = AdLoader.getAdList(placement);
        // A VIP user or a placement with no ad list loads nothing; ads already loaded are left
        // alone, so repeat calls don't reload them.
        if (AppState.vip || ads == null) {
            return;
        }
        for (BaseAd ad : ads) {
            if (!ad.isLoaded()) {
                ad.load();
            }
        }
    }
}
