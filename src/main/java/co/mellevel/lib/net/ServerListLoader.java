/*
 * Fetches and stores the server list one run at a time. A run that finds another load under way
 * waits on the class monitor until it ends and then returns without fetching. The fetching run
 * sends step 20 when activation is due and requests the list with uid, pkg and ver. On success it
 * stores the account, the node lists, products and MTU settings in preferences and VpnConfig, and
 * clears retry; any failure sets retry.
 */
package co.mellevel.lib.net;

import android.content.Context;
import android.text.TextUtils;

import co.mellevel.lib.utils.Prefs;
import co.mellevel.lib.utils.TaskExecutor;
import co.mellevel.lib.utils.VpnActions;
import co.mellevel.lib.utils.VpnConfig;
import co.mellevel.lib.utils.VpnUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activates the account and fetches the server list from GET {base}/servers. Sends step 20 when
 * an activation starts, 102 once the list is stored and 104 when it ends, also on failure.
 */
public class ServerListLoader implements Runnable {
    /**
     * Read and written only while holding the class monitor, so only one run fetches at a time.
     */
    private static boolean running;
    /**
     * Volatile because executor threads write it and needsRetry may read it on any thread.
     */
    private static volatile boolean retry;

    private final Context context;

    public ServerListLoader(Context context) {
        this.context = context.getApplicationContext();
    }

    /** Activation is due until an account is stored and the list is valid for this version. */
    public static boolean shouldActivate(Context context) {
        return VpnConfig.account == null
                || Prefs.getInt(context, "version_code_server_valid", 0) != VpnUtils.getVersionCode(context);
    }

    /** True after a fetch failed. */
    public static boolean needsRetry() {
        return retry;
    }

    public void start() {
        TaskExecutor.getInstance().execute(this);
    }

    @Override
    public void run() {
        synchronized (ServerListLoader.class) {
            if (running) {
                // Another load runs: wait for it and go on with its result.
                while (running) {
                    try {
                        ServerListLoader.class.wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                return;
            }
            running = true;
        }
        try {
            if (shouldActivate(context)) {
                VpnActions.sendStep(context, 20);
            }
            Map<String, String> params = new HashMap<>();
            params.put("uid", VpnUtils.getUserId());
            params.put("pkg", context.getPackageName());
            params.put("ver", String.valueOf(VpnUtils.getVersionCode(context)));
            JSONObject json = new JSONObject(HttpClient.getInstance().get(VpnUtils.getApiBaseUrl(context) + "/servers", params));
            store(json);
            retry = false;
            VpnActions.sendStep(context, 102);
        } catch (Exception e) {
            e.printStackTrace();
            retry = true;
        } finally {
            synchronized (ServerListLoader.class) {
                running = false;
                ServerListLoader.class.notifyAll();
            }
            // The fetching run sends step 104 on success and on failure alike, after waiters are
            // released.
            VpnActions.sendStep(context, 104);
        }
    }

    /**
     * Order matters. Nodes are checked first, so a bad answer stores nothing. Preferences are
     * written before loadNodes and loadExtraNodes read them back, and the version is recorded
     * last, so shouldActivate stays true if an earlier step throws.
     */
    private void store(JSONObject json) throws Exception {
        JSONArray nodes = json.optJSONArray("nodes");
        // An answer without nodes is a failed load: nothing of it is stored.
        if (nodes == null || nodes.length() == 0) {
            throw new JSONException("no nodes");
        }
        // getJSONObject throws when "account" is missing, which also aborts before anything is
        // stored.
        JSONObject accountJson = json.getJSONObject("account");
        VpnConfig.Account account = new VpnConfig.Account();
        account.userId = accountJson.optInt("userId");
        account.status = accountJson.optInt("status");
        // A subscription only ever comes from the purchase check, never from this answer.
        account.subscription = VpnConfig.account == null ? null : VpnConfig.account.subscription;
        VpnUtils.saveAccount(context, account);

        JSONArray extraNodes = json.optJSONArray("extra_nodes");
        JSONArray products = json.optJSONArray("products");
        Prefs.putString(context, "nodes", nodes.toString());
        Prefs.putString(context, "extra_nodes", extraNodes == null ? "" : extraNodes.toString());
        Prefs.putString(context, "products", products == null ? "" : products.toString());
        Prefs.putString(context, "ext_server_name", json.optString("ext_server_name"));
        String mtus = json.optString("mtus");
        Prefs.putString(context, "all_mtus", mtus);
        // Set only when no positive MTU is stored, so an MTU stepped down earlier survives a
        // reload; mtus "1280,1400,1500" gives 1500.
        if (Prefs.getInt(context, "valid_mtu", -1) <= 0 && !TextUtils.isEmpty(mtus)) {
            // Start from the largest MTU; a failed MTU test steps it down.
            String[] all = mtus.split(",");
            Prefs.putInt(context, "valid_mtu", Integer.parseInt(all[all.length - 1].trim()));
        }

        VpnConfig.account = account;
        VpnConfig.nodes = VpnUtils.loadNodes(context);
        // extraNodes is final, so it is refilled in place rather than replaced.
        VpnConfig.extraNodes.clear();
        VpnConfig.extraNodes.addAll(VpnUtils.loadExtraNodes(context));
        VpnUtils.checkLocalConfig();
        Prefs.putInt(context, "version_code_server_valid", VpnUtils.getVersionCode(context));
    }
}
