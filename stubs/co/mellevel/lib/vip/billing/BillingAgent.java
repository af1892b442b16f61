// Stand-in for the VIP library's Play billing agent. No store is reachable: a purchase answers
// unpaid (billing unavailable) through the local "play_buy_result" broadcast. Only a test's own
// setPaidForTest(true) makes it answer paid.
package co.mellevel.lib.vip.billing;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;

import co.mellevel.lib.vip.util.BroadcastUtil;

public class BillingAgent {
    // Play Billing's BILLING_UNAVAILABLE response code.
    private static final int BILLING_UNAVAILABLE = 3;
    public static String currentVipType = "non";
    private static boolean paidForTest;
    private static BillingAgent instance;
    private final Context context;

    private BillingAgent(Context context) {
        this.context = context;
    }

    public static void setPaidForTest(boolean paid) {
        paidForTest = paid;
    }

    public static void init(Context context) {
        if (instance == null) instance = new BillingAgent(context.getApplicationContext());
    }

    public static BillingAgent getInstance(FragmentActivity activity) {
        init(activity);
        return instance;
    }

    public void purchase(String sku, String type) {
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(context);
        Intent result = new Intent(BroadcastUtil.buildAction(context, "play_buy_result"));
        result.putExtra("play_buy_successful", paidForTest);
        if (paidForTest) {
            currentVipType = sku;
            manager.sendBroadcast(new Intent(BroadcastUtil.buildAction(context, "vip_order_verified")));
        } else {
            result.putExtra("play_buy_failed_code", BILLING_UNAVAILABLE);
        }
        manager.sendBroadcast(result);
    }
}
