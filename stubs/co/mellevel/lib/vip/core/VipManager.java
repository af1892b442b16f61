// Stand-in for the VIP library's entry point: starts the billing stand-in.
package co.mellevel.lib.vip.core;

import android.content.Context;

import co.mellevel.lib.vip.billing.BillingAgent;

import org.json.JSONObject;

public class VipManager {
    public static void init(Context context, JSONObject config) {
        BillingAgent.init(context);
    }
}
