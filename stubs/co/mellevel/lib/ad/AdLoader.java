// Stand-in for the ad library's loader and its per-placement cache. No ad network is reachable,
// so a placement stays unfilled until putAd (a test) fills it.
package co.mellevel.lib.ad;

import android.content.Context;

import co.mellevel.lib.ad.base.BaseAd;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdLoader {
    private static final Map<String, List<BaseAd>> CACHE = new HashMap<>();

    public static void putAd(String placement, BaseAd ad) {
        List<BaseAd> list = CACHE.get(placement);
        if (list == null) {
            list = new ArrayList<>();
            CACHE.put(placement, list);
        }
        list.add(ad);
    }

    public static List<BaseAd> getAdList(String placement) {
        return CACHE.get(placement);
    }

    public static BaseAd getCachedAd(Context context, String placement) {
        List<BaseAd> list = CACHE.get(placement);
        if (list != null) {
            for (BaseAd ad : list) {
                if (ad.isReady()) return ad;
            }
        }
        return null;
    }

    // take removes the ad from the cache; reload would ask the network for another (none here).
    public static BaseAd getAd(Context context, String placement, boolean take, boolean reload) {
        BaseAd ad = getCachedAd(context, placement);
        if (ad != null && take) CACHE.get(placement).remove(ad);
        return ad;
    }
}
