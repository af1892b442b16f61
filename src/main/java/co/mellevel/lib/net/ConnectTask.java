/*
 * Builds one JSON report of a connect attempt, with user id, package, version, host, outcome,
 * elapsed time, MTU, network state, locale country and the port used, and posts it through
 * HttpClient. Exceptions are printed and dropped, so nothing reaches the executor.
 */
package co.mellevel.lib.net;

import android.content.Context;

import co.mellevel.lib.model.NodePort;
import co.mellevel.lib.model.VpnNode;
import co.mellevel.lib.utils.VpnUtils;

import org.json.JSONObject;

/**
 * Reports one connect attempt's outcome to POST {base}/report. A negative mtu is the stored MTU
 * whose test download failed; 0 means no MTU was given.
 */
public class ConnectTask implements Runnable {
    private final Context context;
    private final long startMillis;
    private final VpnNode node;
    private final int portIndex;
    private final int mtu;
    private final boolean success;

    /**
     * Reports without an MTU by sending 0.
     */
    public ConnectTask(Context context, long startMillis, VpnNode node, int portIndex, boolean success) {
        this(context, startMillis, node, portIndex, 0, success);
    }

    public ConnectTask(Context context, long startMillis, VpnNode node, int portIndex, int mtu, boolean success) {
        // The application context is kept so a report queued on a background thread holds no
        // Activity.
        this.context = context.getApplicationContext();
        this.startMillis = startMillis;
        this.node = node;
        this.portIndex = portIndex;
        this.mtu = mtu;
        this.success = success;
    }

    @Override
    public void run() {
        if (node == null) {
            return;
        }
        try {
            // conn_millis is taken when run executes, so time the task waited in the executor is
            // counted too.
            JSONObject report = new JSONObject()
                    .put("uid", VpnUtils.getUserId())
                    .put("pkg", context.getPackageName())
                    .put("ver", VpnUtils.getVersionCode(context))
                    .put("host", node.host)
                    .put("success", success)
                    .put("conn_millis", System.currentTimeMillis() - startMillis)
                    .put("mtu", mtu)
                    .put("network", VpnUtils.getNetworkState(context))
                    .put("country", VpnUtils.getCountry(context));
            // Port fields are added only for a valid index; an index of -1, for example, sends a
            // report without port and protocol.
            if (portIndex >= 0 && portIndex < node.getPorts().size()) {
                NodePort port = node.getPorts().get(portIndex);
                report.put("port", port.port).put("protocol", port.protocol);
            }
            HttpClient.getInstance().post(VpnUtils.getApiBaseUrl(context) + "/report", report.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
