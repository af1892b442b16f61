/*
 * Registers on the application context for the step broadcast VpnActions sends and hands each step
 * number to one listener; a broadcast without a "step" extra yields 0.
 */
package co.mellevel.lib.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import co.mellevel.lib.utils.VpnActions;

/** Relays the steps of activation and connectivity checks to its listener. */
public class VpnActivateReceiver extends BroadcastReceiver {

    public interface ActivateListener {
        void onActivated(int step);
    }

    private final ActivateListener listener;

    private VpnActivateReceiver(ActivateListener listener) {
        this.listener = listener;
    }

    /**
     * Registered on the application context, so the caller must keep the returned receiver to
     * unregister it there; it outlives the Activity that registered it.
     */
    public static VpnActivateReceiver register(Context context, ActivateListener listener) {
        VpnActivateReceiver receiver = new VpnActivateReceiver(listener);
        context.getApplicationContext().registerReceiver(receiver, new IntentFilter(VpnActions.getStepAction()));
        return receiver;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        listener.onActivated(intent.getIntExtra("step", 0));
    }
}
