/*
 * Runs on the shared executor. It first reloads the server list on the same thread when asked,
 * waiting for a load already under way. It then probes each node in VpnConfig.nodes in turn,
 * writes the level into the node object and into "node_levels" under levelKey, rebuilds the server
 * lists and records the check time.
 */
package co.mellevel.lib.net;

import android.content.Context;

import co.mellevel.lib.model.VpnNode;
import co.mellevel.lib.utils.AppState;
import co.mellevel.lib.utils.Prefs;
import co.mellevel.lib.utils.TaskExecutor;
import co.mellevel.lib.utils.VpnActions;
import co.mellevel.lib.utils.VpnConfig;
import co.mellevel.lib.utils.VpnUtils;

import java.net.InetSocketAddress;
import java.net.Socket;

import org.json.JSONObject;

/**
 * Measures a TCP connect to each node's first port and sets its signal level (0 = no answer,
 * 4 = fastest), stores the levels and the check time, then sends step 104.
 */
public class ConnectivityChecker implements Runnable {
    private static final int TIMEOUT_MILLIS = 3000;
    /**
     * Set in start before the task is queued, so isRunning is true at once; run's finally clears
     * it even on failure.
     */
    private static volatile boolean running;

    private final Context context;
    private boolean forceRefresh;

    public ConnectivityChecker(Context context) {
        this.context = context.getApplicationContext();
    }

    public static boolean isRunning() {
        return running;
    }

    /** With true, the server list is fetched again before the nodes are measured. */
    public ConnectivityChecker setForceRefresh(boolean forceRefresh) {
        this.forceRefresh = forceRefresh;
        return this;
    }

    public void start() {
        running = true;
        TaskExecutor.getInstance().execute(this);
    }

    @Override
    public void run() {
        running = true;
        try {
            if (forceRefresh) {
                new ServerListLoader(context).run();
            }
            JSONObject levels = new JSONObject();
            // Nodes are probed one after another, so each unreachable node can add up to the
            // three-second connect timeout.
            for (VpnNode node : VpnConfig.nodes) {
                node.level = node.getPorts().isEmpty() ? 0 : measure(node.host, node.getPorts().get(0).port);
                levels.put(VpnUtils.levelKey(node), node.level);
            }
            Prefs.putString(context, "node_levels", levels.toString());
            VpnUtils.checkLocalConfig();
            AppState.getInstance().setLastCheckMillis(System.currentTimeMillis());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            running = false;
            VpnActions.sendStep(context, 104);
        }
    }

    /**
     * The time includes resolving the host name. Under 100 ms gives 4, under 300 gives 3, under
     * 1000 gives 2 and slower gives 1, so 250 ms gives 3; any failure, the timeout included, gives
     * 0.
     */
    private static int measure(String host, int port) {
        long start = System.currentTimeMillis();
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), TIMEOUT_MILLIS);
        } catch (Exception e) {
            return 0;
        }
        long millis = System.currentTimeMillis() - start;
        return millis < 100 ? 4 : millis < 300 ? 3 : millis < 1000 ? 2 : 1;
    }
}
