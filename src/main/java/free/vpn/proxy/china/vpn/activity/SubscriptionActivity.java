/*
 * Shows the products from VpnConfig.products as radio buttons and buys the checked one through the
 * billing agent. The start overloads put the caller tag, the stream flag and the preselected index
 * into the intent, and onCreate reads them back. The purchase outcome arrives as a local
 * broadcast: success logs a stat with the caller tag and closes the screen, failure shows a toast.
 * The receiver is registered in onCreate and unregistered in onDestroy.
 */
package free.vpn.proxy.china.vpn.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import co.mellevel.lib.utils.VpnConfig;
import co.mellevel.lib.vip.billing.BillingAgent;
import co.mellevel.lib.vip.util.BroadcastUtil;

import free.vpn.proxy.china.vpn.R;
import free.vpn.proxy.china.vpn.util.EventTracker;
import free.vpn.proxy.china.vpn.util.ToastHelper;

/**
 * Lists the products of the server list and buys the chosen one. The stream flag picks the
 * streaming headline, the index the product chosen first.
 */
public class SubscriptionActivity extends BaseActivity {
    private RadioGroup productGroup;
    private String from;

    /**
     * Listens on the local broadcast manager for the action built from "play_buy_result"; its
     * context parameter shadows the field.
     */
    private BroadcastReceiver resultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getBooleanExtra("play_buy_successful", false)) {
                EventTracker.logEvent(context, EventTracker.buildStatName(context, R.string.stat_vip_try_succ, from));
                finish();
            } else {
                ToastHelper.getInstance().show(context, R.string.sub_buy_failed);
            }
        }
    };

    public static void start(Context context, String from) {
        // Defaults: no streaming headline and the first product preselected.
        start(context, from, false, 0);
    }

    public static void start(Context context, String from, boolean stream) {
        start(context, from, stream, 0);
    }

    public static void start(Context context, String from, boolean stream, int index) {
        context.startActivity(new Intent(context, SubscriptionActivity.class)
                .putExtra("from", from).putExtra("stream", stream).putExtra("index", index));
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        from = getIntent().getStringExtra("from");
        ((TextView) findViewById(R.id.tv_sub_title)).setText(
                getIntent().getBooleanExtra("stream", false) ? R.string.sub_stream_title : R.string.sub_title);

        productGroup = findViewById(R.id.rg_products);
        int index = getIntent().getIntExtra("index", 0);
        for (int i = 0; i < VpnConfig.products.size(); i++) {
            RadioButton button = new RadioButton(context);
            // Ids start at 1 so a checked id maps back to its list index and never clashes with
            // the -1 that RadioGroup reports when nothing is checked.
            button.setId(i + 1);
            button.setText(VpnConfig.products.get(i));
            productGroup.addView(button);
            // An index past the end preselects nothing, so the user must pick before buying.
            if (i == index) button.setChecked(true);
        }
        findViewById(R.id.tv_sub_buy).setOnClickListener(v -> buy());

        LocalBroadcastManager.getInstance(context).registerReceiver(resultReceiver,
                new IntentFilter(BroadcastUtil.buildAction(context, "play_buy_result")));
    }

    private void buy() {
        int checked = productGroup.getCheckedRadioButtonId();
        // No checked button gives -1, caught here, and an empty product list always ends here.
        // Otherwise id 3 buys products.get(2).
        if (checked <= 0) {
            ToastHelper.getInstance().show(context, R.string.sub_no_product);
            return;
        }
        BillingAgent.getInstance(this).purchase(VpnConfig.products.get(checked - 1), "subs");
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(resultReceiver);
        super.onDestroy();
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_subscription;
    }
}
