/*
 * Holds one shared instance whose getConfig builds, on each call, a new JSON object of the form
 * {"subs": [sku, sku]} listing the two subscription SKUs.
 */
package free.vpn.proxy.china.vpn.common;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.Collections;

/**
 * Billing setup handed to the VIP library: the subscription SKUs the screens buy.
 */
public class VipConfig {
    private static final VipConfig instance = new VipConfig();

    public static VipConfig getInstance() {
        return instance;
    }

    public JSONObject getConfig() {
        return new JSONObject(Collections.singletonMap("subs",
                new JSONArray(Arrays.asList("sub_monthly_try", "vpn_sub_1month_trial"))));
    }
}
