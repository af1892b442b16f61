/*
 * Shows the servers of one source (FREE, EXT or VIP) in a swipe-to-refresh list and returns the
 * chosen server to the host activity. The servers list is a single object shared with the adapter.
 * It is refilled by buildServerList in onViewCreated and in refreshServers, which read VpnManager,
 * move preferred servers to the front and prepend an automatic entry. A pull-down and a tap on the
 * empty view both go through requestRefresh, which starts a forced ConnectivityChecker run or
 * first asks the user to disconnect a running VPN. refreshServers and setRefreshing are public
 * entry points the owner uses to update the list and the spinner.
 */
package free.vpn.proxy.china.vpn.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.mellevel.lib.ServerInfo;
import co.mellevel.lib.VpnManager;
import co.mellevel.lib.model.ServerSource;
import co.mellevel.lib.net.ConnectivityChecker;
import co.mellevel.lib.stat.Analytics;
import co.mellevel.lib.utils.VpnConfig;
import co.mellevel.lib.vip.billing.BillingAgent;

import free.vpn.proxy.china.vpn.R;
import free.vpn.proxy.china.vpn.adapter.ClickableAdapter;
import free.vpn.proxy.china.vpn.adapter.CompactServerAdapter;
import free.vpn.proxy.china.vpn.adapter.ServerListAdapter;
import free.vpn.proxy.china.vpn.helper.GuideChecker;
import free.vpn.proxy.china.vpn.util.EventTracker;
import free.vpn.proxy.china.vpn.util.ToastHelper;
import free.vpn.proxy.china.vpn.core.AppState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ServerListFragment extends BaseDialogFragment implements View.OnClickListener {

    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefresh;
    private ClickableAdapter adapter;
    /**
     * This default is replaced in onCreate whenever arguments exist.
     */
    private ServerSource serverType = ServerSource.FREE;
    private RelativeLayout emptyLayout;
    /**
     * The list is filled in place with clear/addAll and never reassigned, because the adapter
     * keeps a reference to this same list.
     */
    private List<ServerInfo> servers = new ArrayList<>();
    /**
     * Selects the compact adapter and adds a "_b" suffix to each EventTracker event key.
     */
    private boolean abVariant;

    public ServerListFragment() {
        // Required empty public constructor
    }

    /**
     * Both values travel in the arguments Bundle, so they survive fragment re-creation, which goes
     * through the empty constructor.
     */
    public static ServerListFragment newInstance(ServerSource serverType, boolean abVariant) {
        Bundle args = new Bundle();
        args.putSerializable("server_type", serverType);
        args.putSerializable("enable_ui_b", abVariant);

        ServerListFragment fragment = new ServerListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            serverType = (ServerSource) getArguments().getSerializable("server_type");
            abVariant = getArguments().getBoolean("enable_ui_b");
        }

        // The adapter holds the same `servers` list object, so later `clear`/`addAll` calls only
        // need `notifyDataSetChanged`. `abVariant` selects the compact adapter.
        if (adapter == null) {
            adapter = abVariant ? new CompactServerAdapter(context, servers) : new ServerListAdapter(context, servers);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Clearing first prevents duplicates when the view is re-created while the fragment
        // instance and its list persist.
        servers.clear();
        servers.addAll(buildServerList());

        recyclerView = view.findViewById(R.id.rv_server);
        swipeRefresh = view.findViewById(R.id.layout_swipe_refresh);
        swipeRefresh.setOnRefreshListener(() -> refreshFromPull());

        // A connectivity check that is already in progress is shown by turning the spinner on at
        // once.
        if (ConnectivityChecker.isRunning()) {
            swipeRefresh.setRefreshing(true);
        }

        emptyLayout = view.findViewById(R.id.layout_server_empty);
        // With no servers, the list is hidden and the empty layout acts as a retry button handled
        // in onClick.
        if (servers.size() == 0) {
            recyclerView.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.VISIBLE);
            emptyLayout.setOnClickListener(this);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            emptyLayout.setVisibility(View.GONE);
        }

        adapter.setOnItemClickListener(server -> onServerSelected(server));
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(adapter);

        addTryFreeEntrance();
    }

    private void refreshFromPull() {
        requestRefresh("pull_down");
    }

    /**
     * VIP and EXT selections are logged before the result is returned, while FREE selections only
     * return the result.
     */
    private void onServerSelected(ServerInfo server) {
        if (server == null)
            return;

        if (serverType == ServerSource.VIP) {
            String key = EventTracker.buildStatName(context, R.string.stat_vip_click, "server");
            String serverName = server.getArea();
            List<String> vipServers = Arrays.asList("bbc", "tf1", "sky go", "abs", "netflix");
            // Capacity 2 with load factor 1 holds the single entry without resizing.
            Map<String, String> params = new HashMap<>(2, 1);
            // The area name is lowercased with Locale.US and matched against a fixed set of
            // streaming names, so an area "Netflix" logs is_stream=true.
            if (vipServers.contains(serverName.toLowerCase(Locale.US))) {
                params.put("is_stream", "true");
            } else {
                params.put("is_stream", "false");
            }

            EventTracker.logEvent(context, abVariant ? key + "_b" : key, params);
        } else if (serverType == ServerSource.EXT) {
            String key = EventTracker.buildStatName(context, R.string.stat_vip_click, "server_festival");
            EventTracker.logEvent(context, abVariant ? key + "_b" : key);
        }

        Intent intent = new Intent();
        intent.putExtra("select_node", server);
        // The host receives RESULT_OK with the server under "select_node", and onBackPressed then
        // navigates back from this screen.
        activity.setResult(Activity.RESULT_OK, intent);
        activity.onBackPressed();
    }

    private void addTryFreeEntrance() {
        // The try-free banner is skipped for VIP users, when the guide is disabled, and when no
        // products are loaded.
        if (VpnConfig.isVip() || !GuideChecker.isEnabled(context) || VpnConfig.products.size() == 0) {
            return;
        }

        View view = LayoutInflater.from(context).inflate(R.layout.layout_try_free, (ViewGroup) rootView, false);
        if (serverType == ServerSource.FREE) {
            // For FREE, the banner text is the second entry of the string array, and other sources
            // keep the layout's own text. The cast requires the root of layout_try_free to be a
            // TextView.
            String[] titles = getResources().getStringArray(R.array.txt_connected_vip_entrance);
            ((TextView) view).setText(titles[1]);
        }
        view.setOnClickListener(this);
        // FrameLayout params with bottom gravity place the banner over the lower edge of the list,
        // 32dp up from the bottom and inset 16dp on each side.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.BOTTOM;
        layoutParams.bottomMargin = EventTracker.dpToPx(context, 32);
        layoutParams.leftMargin = layoutParams.rightMargin = EventTracker.dpToPx(context, 16);

        ((ViewGroup) rootView).addView(view, layoutParams);
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_server;
    }

    /**
     * Returns a new list each call. An empty source gives an empty list without the automatic
     * entry, and that empty list is what shows the empty layout.
     */
    private List<ServerInfo> buildServerList() {
        List<ServerInfo> result = new ArrayList<>();
        if (serverType == ServerSource.FREE) {
            // FREE servers keep the order VpnManager returns, with no preferred-first reordering.
            List<ServerInfo> servers = VpnManager.getCachedInstance().getFreeServers(true);
            result.addAll(servers);
        } else {
            List<ServerInfo> servers = new ArrayList<>();
            if (serverType == ServerSource.EXT) {
                List<ServerInfo> extServers = VpnManager.getCachedInstance().getExtServers(true);
                servers.addAll(extServers);
            } else if (serverType == ServerSource.VIP) {
                List<ServerInfo> vipServers = VpnManager.getCachedInstance().getVipServers(true);
                servers.addAll(vipServers);
            }

            // Preferred servers are moved to the top of the list
            List<ServerInfo> pinned = new ArrayList<>();
            for (ServerInfo server : servers) {
                if (EventTracker.isPreferred(server)) pinned.add(server);
            }

            // Example: servers A, B, C, D with B and D preferred become B, D, A, C, because
            // removeAll followed by addAll(0) keeps the relative order within each group.
            servers.removeAll(pinned);
            servers.addAll(0, pinned);

            result.addAll(servers);
        }


        if (result.isEmpty()) {
            return result;
        }

        // Automatic (optimal location) entry placed before the real servers
        ServerInfo autoServer = new ServerInfo();
        // The automatic entry uses fixed type, id and level values. It is marked VIP for every
        // source except FREE and carries the current source.
        autoServer.setType(2);
        autoServer.setId(3001);
        autoServer.setLevel(2);
        autoServer.setVip(serverType != ServerSource.FREE);
        autoServer.setServerSource(serverType);
        result.add(0, autoServer);

        return result;
    }

    @Override
    public void onClick(View v) {
        // Handles both the try-free banner and the empty-layout tap, since both register this
        // fragment as their listener.
        if (v.getId() == R.id.server_try_free_tv) {
            // The purchase flow starts for every source; only VIP and FREE also record a purchase
            // source, while EXT leaves it unchanged.
            BillingAgent.getInstance(activity).purchase("vpn_sub_1month_trial", "subs");
            if (serverType == ServerSource.VIP) {
                String key = EventTracker.buildStatName(context, R.string.stat_vip_click, "server_try");
                EventTracker.logEvent(context, abVariant ? key + "_b" : key);
                AppState.purchaseSource = ServerSource.VIP;
            } else if (serverType == ServerSource.EXT) {
                String key = EventTracker.buildStatName(context, R.string.stat_vip_click, "server_festival_try");
                EventTracker.logEvent(context, abVariant ? key + "_b" : key);
            } else if (serverType == ServerSource.FREE) {
                String key = EventTracker.buildStatName(context, R.string.stat_vip_click, "free_try");
                EventTracker.logEvent(context, abVariant ? key + "_b" : key);
                AppState.purchaseSource = ServerSource.FREE;
            }
        } else if (v.getId() == R.id.layout_server_empty) {
            requestRefresh("refresh_btn");
        }

    }

    /**
     * Rebuilds the list from VpnManager and notifies the adapter. When the view exists without a
     * banner, it calls addTryFreeEntrance again, since that method may have returned early on an
     * earlier build.
     */
    public void refreshServers() {
        servers.clear();
        servers.addAll(buildServerList());
        // An empty result leaves the current visibility as it is. The check also requires the view
        // to exist, since this method can be called without it (or after the pager destroyed it).
        if (servers.size() != 0 && getView() != null) {
            recyclerView.setVisibility(View.VISIBLE);
            emptyLayout.setVisibility(View.GONE);

            View tryBtn = rootView.findViewById(R.id.server_try_free_tv);
            if (tryBtn == null)
                addTryFreeEntrance();
        }

        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    /**
     * Single path for pull-down, empty-view taps and post-disconnect retries, where action names
     * the trigger for analytics.
     */
    private void requestRefresh(String action) {
        // In the invalid-server state, any spinner started by the pull is stopped and only a toast
        // is shown.
        if (EventTracker.isServerInvalid(context)) {
            swipeRefresh.setRefreshing(false);
            ToastHelper.getInstance().show(context, R.string.error_tips_server_invalid);
            return;
        }

        // A running VPN must be disconnected before refreshing, so the user is asked to confirm
        // first.
        if (VpnManager.getCachedInstance().isVpnRunning()) {
            showRefreshConfirm(action);
        } else if (!ConnectivityChecker.isRunning()) {
            swipeRefresh.setRefreshing(true);
            Analytics.logEvent(context, "stat_3_4_3_server_refresh", "action", action);
            VpnManager.getCachedInstance().fetchAccountIfNeeded();

            // Starts a forced-refresh connectivity check, and this method does not stop the
            // spinner itself.
            new ConnectivityChecker(context).setForceRefresh(true).start();
        }
    }

    private void showRefreshConfirm(String action) {
        DialogInterface.OnClickListener confirmListener = (dialog, which) -> onRefreshConfirmed(action, dialog, which);

        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setMessage(R.string.network_disconnect_to_refresh);
        dialog.setNegativeButton(android.R.string.cancel, null);
        dialog.setPositiveButton(android.R.string.ok, confirmListener);
        dialog.show();
        // The pull already turned the spinner on, so it is cleared while the dialog waits, and the
        // retry turns it on again if the refresh proceeds.
        swipeRefresh.setRefreshing(false);
    }

    private void onRefreshConfirmed(String action, DialogInterface dialog, int which) {
        VpnManager.getCachedInstance().disconnect();
        // Waits 1000 ms after the disconnect before retrying. The retry goes back through
        // requestRefresh, so if the VPN still reports running, the confirmation appears again.
        new Handler().postDelayed(() -> retryRefresh(action), 1000);
    }

    private void retryRefresh(String action) {
        requestRefresh(action);
    }

    /**
     * The null check lets the owner call this before the view has been created.
     */
    public void setRefreshing(boolean refresh) {
        if (swipeRefresh != null) {
            swipeRefresh.setRefreshing(refresh);
        }
    }
}
