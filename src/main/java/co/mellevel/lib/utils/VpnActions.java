/*
 * Builds broadcast action names by prefixing the package name that init stores.
 */
package co.mellevel.lib.utils;

import android.content.Context;
import android.content.Intent;

/**
 * Broadcast actions of the library: status (extra "status"), traffic ("sent", "recv") and
 * activation/check steps ("step").
 */
public class VpnActions {
    private static String packageName = "";

    /**
     * Must run before any receiver registers or any step is sent, so both sides build the same
     * action name.
     */
    public static void init(Context context) {
        packageName = context.getPackageName();
    }

    public static String statusAction() {
        return packageName + ".VPN_STATUS";
    }

    public static String trafficAction() {
        return packageName + ".VPN_TRAFFIC";
    }

    public static String getStepAction() {
        return packageName + ".VPN_STEP";
    }

    public static void sendStep(Context context, int step) {
        // Broadcast without a target package to every receiver registered for the action.
        context.sendBroadcast(new Intent(getStepAction()).putExtra("step", step));
    }
}
