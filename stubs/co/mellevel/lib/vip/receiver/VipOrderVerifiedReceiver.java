// Stand-in for the VIP library's order-verified receiver: relays the local "vip_order_verified"
// broadcast to the registered listener.
package co.mellevel.lib.vip.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import co.mellevel.lib.vip.util.BroadcastUtil;

import java.util.HashMap;
import java.util.Map;

public class VipOrderVerifiedReceiver extends BroadcastReceiver {
    private static final Map<Listener, VipOrderVerifiedReceiver> RECEIVERS = new HashMap<>();
    private final Listener listener;

    public interface Listener {
        void onVerified();
    }

    private VipOrderVerifiedReceiver(Listener listener) {
        this.listener = listener;
    }

    public static void register(Context context, Listener listener) {
        unregister(context, listener);
        VipOrderVerifiedReceiver receiver = new VipOrderVerifiedReceiver(listener);
        RECEIVERS.put(listener, receiver);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver,
                new IntentFilter(BroadcastUtil.buildAction(context, "vip_order_verified")));
    }

    public static void unregister(Context context, Listener listener) {
        VipOrderVerifiedReceiver receiver = RECEIVERS.remove(listener);
        if (receiver != null) LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        listener.onVerified();
    }
}
