/*
 * Singleton that starts, watches and retries an OpenVPN-based tunnel and reports its progress to
 * registered VpnStateListener objects. connect() registers a status receiver and a traffic
 * receiver, then either waits for a valid server list (pendingConnect, resumed by the activation
 * listener on status 104) or picks a node and starts OpenVpnService with a watchdog timeout.
 * Status broadcasts drive StatusReceiver: status 8 posts success and launches a follow-up
 * ConnectTask, and status 0 logs the failure and calls tryNextNode, which tries the node's other
 * ports and then other nodes of the same group, but only if a listener agrees. Listener callbacks
 * are posted to the Handler made in the constructor, so they run on the looper of the thread that
 * first calls getInstance. Flags such as connecting, stopped, currentNode and portIndex are shared
 * by the receivers, the posted runnables and the background tasks.
 */
package co.mellevel.lib;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.net.VpnService;
import android.os.Handler;
import android.text.TextUtils;

import co.mellevel.lib.helper.AppType;
import co.mellevel.lib.helper.AppTypeNotFoundException;
import co.mellevel.lib.helper.AppTypeProvider;
import co.mellevel.lib.model.NodePort;
import co.mellevel.lib.model.ServerSource;
import co.mellevel.lib.model.ServerStatus;
import co.mellevel.lib.model.VpnNode;
import co.mellevel.lib.net.ConnectTask;
import co.mellevel.lib.net.ConnectivityChecker;
import co.mellevel.lib.net.HttpClient;
import co.mellevel.lib.net.ServerListLoader;
import co.mellevel.lib.openvpn.OpenVpnService;
import co.mellevel.lib.receiver.VpnActivateReceiver;
import co.mellevel.lib.stat.Analytics;
import co.mellevel.lib.stats.ConnectionStatus;
import co.mellevel.lib.stat.config.OnlineConfig;
import co.mellevel.lib.utils.AdTools;
import co.mellevel.lib.utils.AppInitializer;
import co.mellevel.lib.utils.AppState;
import co.mellevel.lib.utils.Prefs;
import co.mellevel.lib.utils.TaskExecutor;
import co.mellevel.lib.utils.VpnActions;
import co.mellevel.lib.utils.VpnConfig;
import co.mellevel.lib.utils.VpnUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * One instance per process, holding the application context, the connection flags and the node and
 * port cursors that the connect, retry and receiver code all read and update.
 */
@SuppressWarnings("UnusedDeclaration")
public class VpnManager {
    /**
     * Guards listener changes in addListener and removeListener, and the listener loops in
     * NotifyConnectError and NotifyConnecting.
     */
    private static final Object lock = new Object();

    /**
     * Created lazily by getInstance under a lock on the class object; getCachedInstance and the
     * static findServer read it directly.
     */
    private static VpnManager instance;

    // Attributes
    private List<VpnStateListener> listeners;

    /**
     * The application context, so the singleton does not hold on to the Activity or Service that
     * created it.
     */
    private Context appContext;

    // State

    private boolean connecting = false;

    private boolean reconnecting = false;

    /**
     * Start time for the install-reconnect event; status 8 reports the seconds elapsed since this
     * value.
     */
    private long installTime;

    /**
     * Set to true by NotifyConnecting and NotifyConnectSuccess, and to false by disconnect and
     * NotifyDisconnected; isConnected returns it.
     */
    private boolean connected;

    /**
     * Set by connect while the server list is invalid; the activation listener checks it on status
     * 104 to resume the connect, and connectNode clears it.
     */
    private boolean pendingConnect;

    /**
     * Set by disconnect and cleared by connect; while true, connectNode and tryNextNode do nothing
     * and the watchdog and TrafficReceiver stop the service.
     */
    private boolean stopped;

    /**
     * Registered on the first connect call; the null check keeps it from being registered a second
     * time.
     */
    private StatusReceiver statusReceiver;

    private TrafficReceiver trafficReceiver;

    /**
     * Set together with lastStartMillis each time startConnect launches the service;
     * getConnectTime returns it.
     */
    private long connectTime;

    /**
     * Connect timeout, 20000 ms from the constructor; used both as the watchdog delay and as the
     * threshold in isConnectTimedOut.
     */
    private long timeoutMillis;

    /**
     * The server the caller picked; pickNode looks for a node with the same host, and nextNode
     * takes its country when autoSwitch is off.
     */
    private ServerInfo currentServer;

    /**
     * The node in use, which can differ from currentServer; tryNextNode replaces it with
     * nextNode's result during retries.
     */
    private VpnNode currentNode;

    /**
     * Built from VpnConfig.nodes by the background load in the constructor and again on activation
     * status 104, so it stays null until the first of these runs.
     */
    private List<ServerInfo> serverList;

    /**
     * Index into currentNode.getPorts(); connectNode sets it from the requested protocol, and
     * tryNextNode advances it and resets it to 0 when it moves to a new node.
     */
    private int portIndex;

    private Handler handler;

    /**
     * Cursor into VpnConfig.nodes for nextNode when autoSwitch is on; connect does not reset it,
     * so it carries over between attempts.
     */
    private int serverIndex;

    /**
     * Set when nextNode wraps around or falls back, and cleared when a later node or another port
     * is chosen.
     */
    private boolean serverListEnd;

    /**
     * Set on activation status 20 and cleared on status 104.
     */
    private boolean activating = false;

    /**
     * Chooses the nextNode strategy: true walks the node list by cursor, false stays in the
     * selected country where it can.
     */
    private boolean autoSwitch = true;

    private VpnActivateReceiver.ActivateListener activationListener = new VpnActivateReceiver.ActivateListener() {
        @Override
        public void onActivated(int status) {
            // Status 104: if the list is now valid, it is rebuilt and a pending connect resumes,
            // otherwise listeners get onPrepared; if the list is still invalid, they get error 2.
            if (status == 104) {
                if (isServerValid()) {
                    serverList = VpnUtils.toServerList(VpnConfig.nodes);
                    if (pendingConnect) {
                        // -1 means no protocol preference, so connectNode keeps port index 0.
                        connectNode(-1);
                    } else {
                        handler.post(new NotifyPrepare());
                    }
                } else {
                    handler.post(new NotifyConnectError(2));
                }
                activating = false;
            } else if (status == 20) {
                // Status 20 reports error 7 and sets the last check time to 0, so the next status
                // 102 can start a connectivity check at once.
                activating = true;
                handler.post(new NotifyConnectError(7));

                AppState.getInstance().setLastCheckMillis(0L);
            } else if (status == 102) {
                // Status 102 starts a check only when an account exists and is not disabled, no
                // checker is running, and the last check is unset or at least 300000 ms (5
                // minutes) old; e.g. a check 200000 ms ago is skipped.
                long start = AppState.getInstance().getLastCheckMillis();
                if (VpnConfig.account != null
                        && VpnConfig.account.status != ServerStatus.DISABLED
                        && !ConnectivityChecker.isRunning()
                        && (start <= 0 || System.currentTimeMillis() - start >= 300000)
                        ) {
                    TaskExecutor.getInstance().execute(new ConnectivityChecker(appContext));
                }
            }
        }
    };

    /**
     * Set by checkMtu only after the test download succeeds; reset to false at the start of each
     * check.
     */
    private boolean mtuValid = false;

    /**
     * Saved MTU read after a successful download; -1 until then, and a failed download leaves the
     * previous value in place.
     */
    private int validMtu = -1;

    /**
     * Start time of the latest service launch; 0 means nothing has started yet, which keeps
     * isConnectTimedOut false.
     */
    private long lastStartMillis;

    /**
     * When true, the next successful connect logs an install-reconnect event and clears this flag,
     * so the event is logged once.
     */
    private boolean installReconnect = false;

    /**
     * Double-checked creation; the context is used only by the call that creates the instance and
     * is ignored afterwards.
     */
    public static VpnManager getInstance(Context context) {
        if (instance == null) {
            synchronized (VpnManager.class) {
                if (instance == null) {
                    instance = new VpnManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * Returns null until getInstance has run; the static findServer relies on it and fails if
     * called earlier.
     */
    public static VpnManager getCachedInstance() {
        //Not Thread Safe
        return instance;
    }

    /**
     * AppState.init runs first because the later init calls and the activation listener read
     * AppState.
     */
    private VpnManager(Context context) {
        appContext = context.getApplicationContext();
        handler = new Handler();
        listeners = new ArrayList<>();
        AppState.init(context);

        // Gives a 20000 ms connect timeout.
        setTimeoutSeconds(20);

        VpnActions.init(context);

        AppInitializer.init(context);

        VpnConfig.account = VpnUtils.loadAccount(context);
        // The activation receiver is registered only when the loader reports that activation is
        // still needed.
        if (ServerListLoader.shouldActivate(context)) {
            VpnActivateReceiver.register(context, activationListener);
        }

        // Nodes are loaded off the calling thread, so getServerList returns null until this task
        // finishes; refresh then runs the list check, and its handler posts go back to the
        // constructor's thread.
        TaskExecutor.getInstance().execute(new Runnable() {

            @Override
            public void run() {
                VpnConfig.nodes = VpnUtils.loadNodes(context);
                serverList = VpnUtils.toServerList(VpnConfig.nodes);
                VpnConfig.extraNodes.clear();
                VpnConfig.extraNodes.addAll(VpnUtils.loadExtraNodes(context));
                refresh();
            }
        });

        AdTools.getInstance(context).setEnabled(true);
    }

    @Deprecated
    public VpnNode getNode() {
        return currentNode;
    }

    /**
     * Built from currentNode, the node actually in use, rather than from the server the caller
     * selected.
     */
    public ServerInfo getCurrentServer() {
        return VpnUtils.toServerInfo(currentNode);
    }

    /**
     * add listener for VPN state.
     *
     * @param listener VpnStateListener
     */
    public void addListener(VpnStateListener listener) {
        // Null is ignored; the same listener can be added twice and will then be called twice.
        if (listener != null) {
            synchronized (lock) {
                listeners.add(listener);
            }
        }
    }

    /**
     * Remove a listener
     *
     * @param listener the listener in the list
     * @return always false
     */
    public boolean removeListener(VpnStateListener listener) {
        // Gives false whether or not the listener was in the list.
        if (listener == null) {
            return false;
        }
        synchronized (lock) {
            listeners.remove(listener);
            return false;
        }
    }

    /**
     * Trigger listener to notify state.
     */
    public void refresh() {
        // Same as refreshServers(false): listeners get onPrepared at once when the list is already
        // valid.
        refreshServers(false);
    }

    /**
     * Refresh server list
     *
     * @param force true if need refresh even if server valid.
     */
    public void refreshServers(boolean force) {
        // With no network the method returns without notifying anyone.
        if (!VpnUtils.isNetworkAvailable(appContext)) {
            return;
        }

        // Starts the server list loader while activation is still needed or a retry is due;
        // otherwise only the local config is checked.
        if (ServerListLoader.shouldActivate(appContext) || ServerListLoader.needsRetry()) {
            // 激活请求还未发送
            new ServerListLoader(appContext).start();
        } else {
            VpnUtils.checkLocalConfig();
        }
        // A valid list, when not forced, just notifies listeners; otherwise a connectivity check
        // is scheduled, 5000 ms later if no account is loaded yet and at once if one is.
        if (isServerValid() && !force) {
            handler.post(new NotifyPrepare());
        } else {
            long delay = 0;
            if (VpnConfig.account == null) {
                delay = 5000;
            }

            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    // Skips the check if one is already running, so repeated refreshes do not
                    // start parallel checkers.
                    if (!ConnectivityChecker.isRunning()) {
                        ConnectivityChecker checker = new ConnectivityChecker(appContext);
                        checker.start();
                    }
                }
            }, delay);
        }
    }

    /**
     * Check the validity of server list.
     *
     * @return true if server is valid.
     */
    public boolean isServerValid() {
        // Needs loaded nodes and a stored version code equal to the app's own; e.g. stored 41 with
        // the app at 42 gives false until that preference is written again.
        return VpnConfig.hasNodes()
                && Prefs.getInt(appContext, "version_code_server_valid", 0) == VpnUtils.getVersionCode(appContext);
    }

    /**
     * Check if vpn is connected.
     *
     * @return true if vpn connected.
     */
    public boolean isConnected() {
        return connected;
    }

    /**
     * Connect to the specific server.
     *
     * @param server server to be connect
     */
    public void connect(ServerInfo server) {
        // -1 asks for no particular protocol.
        connect(server, -1);
    }

    /**
     * Connect to the specific server.
     *
     * @param server      server to be connect
     * @param protocolInt vpn protocol to be connect
     */
    public void connect(ServerInfo server, int protocolInt) {
        // The flags are set before anything else so that receivers and a pending connect see an
        // active, not stopped, attempt.
        connecting = true;
        stopped = false;
        currentServer = server;

        if (statusReceiver == null) {
            statusReceiver = new StatusReceiver();
            appContext.registerReceiver(statusReceiver,
                    new IntentFilter(VpnActions.statusAction()));
        }

        if (trafficReceiver == null) {
            trafficReceiver = new TrafficReceiver();
            appContext.registerReceiver(trafficReceiver,
                    new IntentFilter(VpnActions.trafficAction()));
        }

        // With an invalid list, the connect is only recorded; the activation listener calls
        // connectNode once status 104 shows the list is valid.
        if (!isServerValid()) {
            pendingConnect = true;
            refresh();
        } else {
            //服务器列表是有效的
            connectNode(protocolInt);
        }
    }

    /**
     * Disconnect the VPN.will cancel the connecting if now trying to connect,
     * or, disconnect the VPN if connected.
     */
    public void disconnect() {
        // Setting stopped and clearing connecting also makes a queued RetryConnectTask,
        // tryNextNode, the watchdog and TrafficReceiver stop instead of retrying.
        OpenVpnService.stopVpn();
        connected = false;
        stopped = true;
        connecting = false;
    }

    /**
     * Check if the VPN service is running.
     */
    public boolean isVpnRunning() {
        return OpenVpnService.isRunning();
    }

    /**
     * Specify the timeout seconds for the connecting.
     *
     * @param timeoutSeconds timeout seconds value
     */
    private void setTimeoutSeconds(int timeoutSeconds) {
        // Seconds to milliseconds, e.g. 20 gives 20000.
        timeoutMillis = timeoutSeconds * 1000;
    }

    /**
     * Pass the server value to the VPN service.
     *
     * @param vpnServer vpn server
     */
    public void prepareConfig(String vpnServer) {
        OpenVpnService.setVpnServer(vpnServer);
    }

    public void startVpnIntent(PendingIntent intent) {
        OpenVpnService.setPendingIntent(intent);
    }

    /**
     * Get the server list
     *
     * @return list of servers
     */
    public List<ServerInfo> getServerList() {
        // May be null before the background node load finishes.
        return serverList;
    }

    public List<ServerInfo> getFreeServers(boolean enableFree) {
        return VpnUtils.filterServers(VpnConfig.freeServers, ServerSource.FREE, enableFree);
    }

    public List<ServerInfo> getVipServers(boolean enableVip) {
        return VpnUtils.filterServers(VpnConfig.vipServers, ServerSource.VIP, enableVip);
    }

    public List<ServerInfo> getExtServers(boolean enableExt) {
        return VpnUtils.filterServers(VpnConfig.extServers, ServerSource.EXT, enableExt);
    }

    public ServerInfo getSelectedServer() {
        return currentServer;
    }

    /**
     * Searches from the start of the list, since there is no start server.
     */
    public static ServerInfo findServer(String countryAbbr, String region, ServerSource from) {
        return findServer(null, countryAbbr, region, from);
    }

    public static ServerInfo findServer(ServerInfo start, String countryAbbr, String region, ServerSource from) {
        return findServer(start, countryAbbr, region, from, false);
    }

    public static ServerInfo findServer(ServerInfo start, String countryAbbr, String region, ServerSource from, boolean enableAd) {
        // Needs getInstance to have run, because the cached instance is used without a null check.
        VpnManager vpnManager = VpnManager.getCachedInstance();
        List<ServerInfo> serverInfos = vpnManager.getServerList();
        if (serverInfos == null || serverInfos.size() == 0) {
            return null;
        }
        int startIndex = 0;
        // Looks for start's host; if found, it searches after it, and if nothing matches there the
        // loop breaks and the search below starts again from index 0, wrapping around.
        for (; start != null && startIndex < serverInfos.size(); startIndex++) {
            if (start.getHost().equalsIgnoreCase(serverInfos.get(startIndex).getHost())) {
                ServerInfo target = VpnUtils.findServer(from, countryAbbr, region, serverInfos, startIndex + 1, enableAd);
                if (target != null) {
                    return target;
                } else {
                    break;
                }
            }
        }

        // Runs when start is null, not in the list, or had no match after it; e.g. list A,B,C with
        // start B and no match after B searches from A.
        ServerInfo result = VpnUtils.findServer(from, countryAbbr, region, serverInfos, 0, enableAd);
        if (result != null) {
            return result;
        }

        // With no match anywhere, the start server is returned unchanged, which may be null.
        return start;
    }

    public void setAutoSwitch(boolean autoSwitch) {
        this.autoSwitch = autoSwitch;
    }

    @SuppressWarnings("UnusedDeclaration")
    public void setInstallReconnect(boolean install) {
        installReconnect = install;
    }

    public void setInstallTime(long time) {
        installTime = time;
    }

    /**
     * Posted timeoutMillis after each service start; a running service is left alone, otherwise
     * the service is stopped when the user stopped or the start timed out.
     */
    private Runnable watchdog = new Runnable() {

        @Override
        public void run() {
            if (OpenVpnService.isRunning()) {
                return;
            }

            if (stopped || isConnectTimedOut()) {
                OpenVpnService.stopVpn();
            }
        }
    };

    /**
     * pendingConnect is cleared even when the method returns early, so a later activation does not
     * resume this connect again.
     */
    private void connectNode(int protocolInt) {
        pendingConnect = false;
        if (stopped || OpenVpnService.isStarting()) {
            return;
        }

        // Returns null when no node fits, which is reported as error 2.
        currentNode = pickNode();
        if (currentNode == null) {
            handler.post(new NotifyConnectError(2));
            return;
        }

        try {
            // A non-null intent means the user has not yet allowed the VPN; listeners get
            // onPrepareIntent and the caller must call connect again after consent.
            Intent intent = VpnService.prepare(appContext);
            if (intent != null) {
                handler.post(new NotifyPrepareIntent());
                return;
            }
        } catch (Throwable tr) {
            tr.printStackTrace();
            handler.post(new NotifyConnectError(4));
            return;
        }

        portIndex = 0;

        // The loop does not break, so the last port with the requested protocol wins; e.g. ports
        // with protocols p, q, p and protocolInt p give portIndex 2, and no match keeps 0.
        if (protocolInt != -1) {
            List<NodePort> portList = currentNode.getPorts();
            for (int i = 0; i < portList.size(); i++) {
                NodePort port = portList.get(i);
                if (port.protocol == protocolInt) {
                    portIndex = i;
                }
            }
        }

        // startConnect posts its own error, so onConnecting is sent only when the service was
        // started.
        if (startConnect())
            handler.post(new NotifyConnecting());
    }

    /**
     * Order of choice: the custom node if its host matches the selected server, then the node with
     * the selected host if the user may use it, then the first node the user may use.
     */
    private VpnNode pickNode() {
        if (currentServer != null && VpnConfig.customNode != null && VpnConfig.customNode.host.equals(currentServer.getHost())) {
            return VpnConfig.customNode;
        }

        if (!VpnConfig.hasNodes()) {
            return null;
        }

        // A VIP server is matched only for VIP users; otherwise the selection falls through to the
        // first allowed node.
        if (currentServer != null && (!currentServer.isVip() || VpnConfig.isVip())) {
            for (VpnNode node : VpnConfig.nodes) {
                if (node.host.equals(currentServer.getHost())) {
                    return node;
                }
            }
        }

        for (VpnNode node : VpnConfig.nodes) {
            //获取可用的免费服务器IP
            if (!node.vip || VpnConfig.isVip()) {
                // Non-VIP users get the first non-VIP node; VIP users get the first node; null if
                // every node is VIP and the user is not.
                return node;
            }
        }
        return null;
    }

    /**
     * Return a vpn node, by the order of the server list.
     *
     * @return VpnNode
     */
    private VpnNode nextNode() {
        // No switching away from the custom node, and none without a current node or a node list.
        if (!VpnConfig.hasNodes() || currentNode == null || currentNode == VpnConfig.customNode) {
            return null;
        }

        // Advances the cursor and wraps it to 0, marking the list end, then returns the first node
        // of the same group at or after the cursor without moving the cursor to it; e.g. groups
        // 1,2,1 with the cursor going 0 to 1 return index 2.
        if (autoSwitch) {
            serverIndex++;
            if (serverIndex >= VpnConfig.nodes.size() || serverIndex < 0) {
                serverListEnd = true;
                serverIndex = 0;
            }

            for (int i = serverIndex; i < VpnConfig.nodes.size(); i++) {
                if (currentNode.group == VpnConfig.nodes.get(i).group) {
                    return VpnConfig.nodes.get(i);
                }
            }
        } else {
            String sameCountry = null;
            if (currentServer != null) {
                sameCountry = currentServer.getCountry();
            }

            boolean found = false;
            // Returns the first same-group node after the current host in list order whose country
            // matches the selected one, or any country when there is no selected server.
            for (VpnNode node : VpnConfig.nodes) {
                if (node.group == currentNode.group) {
                    if (found) {
                        if (sameCountry == null || node.country.equalsIgnoreCase(sameCountry)) {
                            serverListEnd = false;
                            return node;
                        }
                    } else {
                        if (node.host.equalsIgnoreCase(currentNode.host)) {
                            found = true;
                        }
                    }
                }
            }

            for (VpnNode node : VpnConfig.nodes) {
                // No match after the current node, so the search wraps to the first same-group
                // node of that country, which can be the current node itself.
                if (node.group == currentNode.group && (sameCountry == null || node.country.equalsIgnoreCase(sameCountry))) {
                    // wrap around to the first matching node of the same group
                    serverListEnd = true;
                    return node;
                }
            }

            // No node of that country in the group, so any same-group node is taken and the end of
            // the list is marked.
            serverListEnd = true;
            for (VpnNode node : VpnConfig.nodes) {
                if (node.group == currentNode.group) {
                    return node;
                }
            }
            return null;
        }
        return null;
    }

    /**
     * The old watchdog is removed first so that a new start never leaves two timeouts pending.
     */
    private boolean startConnect() {
        try {
            handler.removeCallbacks(watchdog);

            // 检查是否已准备好
            Intent intent = VpnService.prepare(appContext);
            // Consent can be revoked between attempts; that case gives error 5 and no start.
            if (intent != null) {
                handler.post(new NotifyConnectError(5));
                return false;
            }

            // 开始新连接
            if (VpnUtils.prepareProfile(appContext, currentNode, portIndex)) {
                // 开启VPN服务
                appContext.startService(new Intent(appContext, OpenVpnService.class));

                // 设置超时
                connectTime = lastStartMillis = System.currentTimeMillis();
                // The watchdog is armed only after the service start, measured from the same
                // lastStartMillis that isConnectTimedOut checks.
                handler.postDelayed(watchdog, timeoutMillis);

                return true;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // A false return from prepareProfile and any exception both end here with error 3.
        handler.post(new NotifyConnectError(3));
        return false;
    }

    /**
     * True only after a start has happened, the service is not running, and timeoutMillis has
     * passed; e.g. started at t with 20000 ms, it is true from t+20000 on.
     */
    private boolean isConnectTimedOut() {
        return !isVpnRunning() && lastStartMillis > 0 && System.currentTimeMillis() - lastStartMillis >= timeoutMillis;
    }

    private boolean tryNextNode() {
        // Retries happen only during an active attempt: disconnect, or status 8 seeing a listed
        // package, clears connecting and so ends retrying.
        if (currentNode == null || stopped || !connecting) {
            return false;
        }

        final Intent intent;
        try {
            // Without VPN consent there is no retry.
            intent = VpnService.prepare(appContext);
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }
        if (intent != null) {
            return false;
        }

        // 检查是否需要其它端口重连
        if (++portIndex < currentNode.getPorts().size()) {
            // The next port of the same node comes first; the first listener that accepts
            // schedules a RetryConnectTask in 1000 ms, and if none accepts the code moves on to
            // another node.
            NodePort port = currentNode.getPorts().get(portIndex);
            serverListEnd = false;
            for (VpnStateListener listener : listeners) {
                if (listener.onSwitchPort(port.protocol, port.port)) {
                    handler.postDelayed(new RetryConnectTask(), 1000);
                    return true; // will try reconnect with new port
                }
            }
        }
        // Reset before moving to a new node, so its first port is tried.
        portIndex = 0;

        // 检查是否需要重连
        currentNode = nextNode();
        // currentNode has already been replaced at this point, even if no listener accepts the
        // switch below.
        if (currentNode == null) {
            return false;
        }

        for (VpnStateListener listener : listeners) {
            if (listener.onSwitchServer(VpnUtils.toServerInfo(currentNode))) {
                handler.postDelayed(new RetryConnectTask(), 1000);
                return true; // will try reconnect with new node
            }
        }

        return false;
    }

    public long getConnectTime() {
        return connectTime;
    }

    /**
     * Run a task on the shared executor.
     *
     * @param connectTask task to run
     */
    public void runTask(Runnable connectTask) {
        // Runs the task on the shared TaskExecutor, not on the handler thread.
        TaskExecutor.getInstance().execute(connectTask);
    }

    /**
     * Download a test file through the tunnel; on failure, step down to
     * <p/>
     * the next smaller MTU and, if configured, request a reconnect.
     *
     * @param connectTime start trying connect time
     */
    private void checkMtu(final long connectTime) {
        // The flag is cleared before the task starts, so a failed download leaves it false.
        mtuValid = false;
        runTask(new Runnable() {
            @Override
            public void run() {
                try {
                    // Fetches a test file from the node's host through the new tunnel; with no
                    // node the host part is empty and the request is expected to fail.
                    String download = "http://" + (currentNode == null ? "" : currentNode.host) + "/test.conf";
                    HttpClient.getInstance().get(download, null);
                    validMtu = Prefs.getInt(appContext, "valid_mtu", -1);
                    mtuValid = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The MTU is passed negated only when a saved MTU exists and the download failed;
                // in every other case it is passed as read, which can be -1.
                if (validMtu > 0 && !mtuValid) {
                    runTask(new ConnectTask(appContext, connectTime, currentNode, portIndex, -validMtu, true));
                } else {
                    runTask(new ConnectTask(appContext, connectTime, currentNode, portIndex, validMtu, true));
                }

                // Analytics and MTU stepping happen only when a saved MTU exists.
                if (validMtu > 0) {
                    Map<String, String> params = new HashMap<>();
                    params.put("country", VpnUtils.getCountry(appContext));
                    params.put("isWifi", String.valueOf(VpnUtils.isWifi(appContext)));
                    if (mtuValid) {
                        Analytics.logEvent(appContext, "mtu_download_success", params);
                    } else {
                        int currentMtu = Prefs.getInt(appContext, "valid_mtu", -1);
                        // all_mtus is a comma list; the saved MTU moves to the entry before the
                        // current one, e.g. list 1280,1400,1500 with current 1400 saves 1280; if
                        // the current value is first or absent, nothing is saved.
                        ArrayList<String> mtuList = new ArrayList<>(Arrays.asList(Prefs.getString(appContext, "all_mtus").split(",")));
                        int index = mtuList.indexOf(String.valueOf(currentMtu)) - 1;
                        if (index >= 0) {
                            Prefs.putInt(appContext, "valid_mtu", Integer.parseInt(mtuList.get(index)));
                            Prefs.putLong(appContext, "save_valid_mtu_millis", System.currentTimeMillis());
                        }
                        Analytics.logEvent(appContext, "mtu_download_failed", params);

                        // Automatic reconnect when mtu download failed
                        JSONObject mtuTestObject = OnlineConfig.getConfig("mtu_test");
                        // When the online config sets mtu_reconnect, a status 999 broadcast is
                        // sent on the same status action that StatusReceiver listens on.
                        if (mtuTestObject != null && mtuTestObject.optBoolean("mtu_reconnect")) {
                            Intent intent = new Intent(VpnActions.statusAction());
                            intent.putExtra("status", 999);
                            appContext.sendBroadcast(intent);
                        }
                    }
                }
            }
        });
    }

    public void fetchAccountIfNeeded() {
        String u = VpnUtils.getUserId();
        // The loader runs when there is no account, the user id is empty or equals a fixed test
        // id, or the account has userId 0 and status 0.
        if (VpnConfig.account == null || u.equals("testuser2cc245c4-e790-4e42") || TextUtils.isEmpty(u) ||
                (VpnConfig.account.userId == 0 && VpnConfig.account.status == 0)) {
            TaskExecutor.getInstance().execute(new ServerListLoader(appContext));
        }
    }

    /**
     * Returns true as soon as any package in the fixed list is installed; getApplicationInfo
     * throws for an absent package, which is caught so the loop goes on.
     */
    private boolean hasCompetitorApp(Context context) {
        String[] packs = new String[]{
                "free.vpn.unblock.proxy.vpnmaster",
                "free.vpn.unblock.proxy.vpnpro",
                "co.acnet.hotvpn",
                "free.vpn.unblock.proxy.vpnmonster",
                "free.vpn.unblock.proxy.freenetvpn",
        };

        for (String pack : packs) {
            try {
                ApplicationInfo info = context.getPackageManager().getApplicationInfo(pack, 0);
                if (info != null) {
                    return true;
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Same as trackEvent with no extra parameter.
     */
    public void trackEvent(String event) {
        trackEvent(event, null, null);
    }

    public void trackEvent(String event, String key, String value) {
        Map<String, String> params = new HashMap<>(2, 1f);
        // The pair is added only when both key and value are non-null.
        if (key != null && value != null) {
            params.put(key, value);
        }
        trackEvent(event, params);
    }

    public void trackEvent(String event, Map<String, String> params) {
        // Works on a copy so the caller's map is left unchanged; the standard fields written after
        // putAll overwrite caller keys of the same name.
        Map<String, String> copy = new HashMap<>();
        if (params != null && !params.isEmpty()) {
            copy.putAll(params);
        }
        copy.put("vpn_connected", isVpnRunning() ? "yes" : "no");
        copy.put("is_wifi", VpnUtils.isWifi(appContext) ? "yes" : "no");
        copy.put("country", VpnUtils.getCountry(appContext));
        Analytics.logEvent(appContext, event, copy);
    }

    /**
     * Asks the live service instance and gives false when there is none, so it can differ from the
     * connected flag.
     */
    public boolean isServiceConnected() {
        OpenVpnService service = OpenVpnService.getInstance();
        if (service != null) {
            return service.isConnected();
        }
        return false;
    }

    /**
     * Logs the event with the country only while the service reports a connection.
     */
    public void trackIfConnected(String event) {
        if (!isServiceConnected()) {
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("country", VpnUtils.getCountry(appContext));
        Analytics.logEvent(appContext, event, params);
    }


    /**
     * Turns service status broadcasts into listener events; state is 0 (idle), 3 (started) or 8
     * (connected), and keeps a success from being handled twice and a disconnect from being
     * reported twice.
     */
    private class StatusReceiver extends BroadcastReceiver {
        private int state = 0;
        private long connectStartMillis = 0;
        int lastStatus = -1;

        @Override
        public void onReceive(final Context context, Intent intent) {
            // A broadcast without a status extra reads as 0 and so takes the failure branch.
            int status = intent.getIntExtra("status", 0);

            if (status == 3) {
                // 已开始连接
                state = 3;
                // Marks the start of the attempt, used for conn_time and for the shut-down timeout
                // below.
                connectStartMillis = System.currentTimeMillis();
            } else if (status == 8) {
                // VPN服务已连接成功
                if (state != 8) {
                    // Repeated status 8 broadcasts pass this check only once per connection, so
                    // success, the follow-up task and the info event are not repeated.
                    state = 8;
                    handler.post(new NotifyConnectSuccess());
                    AppType appType = null;
                    try {
                        appType = AppTypeProvider.getAppType();
                    } catch (AppTypeNotFoundException e) {
                        e.printStackTrace();
                        // Without an app type the rest of this branch is skipped, including
                        // removing the watchdog and fetching the account.
                        return;
                    }
                    if (appType.supportsMtuTest()) {
                        checkMtu(connectStartMillis);
                    } else {
                        runTask(new ConnectTask(context, connectStartMillis, currentNode, portIndex, true));
                    }
                    if (currentNode != null) {
                        Map<String, String> params = new HashMap<>();
                        // Seconds rounded to whole numbers, e.g. 4600 ms gives 4.6, which rounds
                        // to 5.
                        params.put("conn_time", "" + Math.round(((System.currentTimeMillis() - connectStartMillis) / 1000f)));
                        params.put("host", currentNode.host);
                        params.put("isWifi", "" + VpnUtils.isWifi(context));
                        params.put("type", "success");
                        Analytics.logEvent(context, "vpn_5_connection_info", params);
                    }
                }

                handler.removeCallbacks(watchdog);
                //互斥应用检测
                if (hasCompetitorApp(context)) {
                    // With a listed package installed, connecting is cleared, so a later status 0
                    // does not lead to port or node retries.
                    connecting = false;
                }
                // install reconnect
                if (installReconnect) {
                    // Cleared first so the event is logged once; the time is whole seconds since
                    // installTime.
                    installReconnect = false;
                    long timeout = (System.currentTimeMillis() - installTime) / 1000;
                    trackEvent("vpn_6_install_reconnect_succ", "time", String.valueOf(timeout));
                }

                fetchAccountIfNeeded();
            } else if (status == 0) {

                // With network state 103 the node's MTU is passed to ConnectTask; otherwise the
                // constructor without an MTU is used.
                int network = ConnectionStatus.getInstance().getNetworkState();

                if (currentNode != null) {
                    JSONObject object = OnlineConfig.getConfig("connect_vpn_param.json");
                    // Shut-down timeout from online config, 9000 ms by default.
                    long timeoutMs = 9000;
                    if (object != null) {
                        timeoutMs = object.optLong("timeout", 9000);
                    }
                    if (!stopped) {
                        // A failure while not stopped is always reported, and the start time is
                        // reset so the next attempt is measured from now.
                        if (network == 103) {
                            runTask(new ConnectTask(context, connectStartMillis, currentNode, portIndex, currentNode.mtu, false));
                        } else {
                            runTask(new ConnectTask(context, connectStartMillis, currentNode, portIndex, false));
                        }
                        Map<String, String> params = new HashMap<>();
                        params.put("conn_time", "" + Math.round(((System.currentTimeMillis() - connectStartMillis) / 1000f)));
                        params.put("host", currentNode.host);
                        params.put("isWifi", "" + VpnUtils.isWifi(context));
                        params.put("type", "error");
                        Analytics.logEvent(context, "vpn_5_connection_info", params);
                        connectStartMillis = System.currentTimeMillis();
                    } else if (state != 8) {
                        // A stop before any success is reported only after the timeout; e.g. start
                        // at t, broadcast at t+12000 with 9000 ms is reported, while t+5000 is
                        // not.
                        if ((System.currentTimeMillis() - connectStartMillis > timeoutMs)) {
                            if (network == 103) {
                                runTask(new ConnectTask(context, connectStartMillis, currentNode, portIndex, currentNode.mtu, false));
                            } else {
                                runTask(new ConnectTask(context, connectStartMillis, currentNode, portIndex, false));
                            }
                            Map<String, String> params = new HashMap<>();
                            params.put("conn_time", "" + Math.round(((System.currentTimeMillis() - connectStartMillis) / 1000f)));
                            params.put("host", currentNode.host);
                            params.put("isWifi", "" + VpnUtils.isWifi(context));
                            params.put("type", "shut_down");
                            Analytics.logEvent(context, "vpn_5_connection_info", params);
                            connectStartMillis = System.currentTimeMillis();
                        }
                    }
                }

                if (tryNextNode()) {
                    // A scheduled retry resets state without telling listeners, so they see no
                    // disconnect between attempts.
                    state = 0;
                } else if (state != 0) {
                    // 连接失败或已停止，回到初始状态
                    state = 0;
                    // Only the first failure after a start or success notifies and saves the
                    // account; further status 0 broadcasts with state 0 do nothing.
                    handler.post(new NotifyDisconnected());

                    VpnUtils.saveAccount(context, VpnConfig.account);
                }
            }
        }
    }


    /**
     * Passes sent and received byte counts to listeners and, on each update, stops the service if
     * the user stopped or the start timed out.
     */
    private class TrafficReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            long outBytes = intent.getLongExtra("sent", 0);
            long inBytes = intent.getLongExtra("recv", 0);

            for (VpnStateListener listener : listeners) {
                listener.onTrafficUpdate(outBytes, inBytes);
            }

            if (stopped || isConnectTimedOut()) {
                OpenVpnService.stopVpn();
            }
        }
    }

    /**
     * Posted once per connection from status 8; sets connected, tells listeners, then logs both
     * the start and the success events.
     */
    private class NotifyConnectSuccess implements Runnable {

        @Override
        public void run() {
            connected = true;
            ServerInfo currentServer = VpnUtils.toServerInfo(currentNode);
            for (VpnStateListener callback : listeners) {
                callback.onConnected(currentServer);
            }
            if (currentNode != null) {
                Map<String, String> params = new HashMap<>(2, 1f);
                params.put("host", currentNode.host);
                params.put("first_open", String.valueOf(AppState.getInstance().isFirstOpen()));
                Analytics.logEvent(appContext, "vpn_4_connect_start", params);
            } else {
                Analytics.logEvent(appContext, "vpn_4_connect_start", "first_open", String.valueOf(AppState.getInstance().isFirstOpen()));
            }

            Map<String, String> params = new HashMap<>(2, 1f);
            params.put("first_open", String.valueOf(AppState.getInstance().isFirstOpen()));
            Analytics.logEvent(appContext, "vpn_4_connect_succ", params);
        }
    }

    /**
     * Tells each listener the code and its ErrorMessages text, then logs one error event.
     */
    private class NotifyConnectError implements Runnable {

        private int errorCode;

        public NotifyConnectError(int errorCode) {
            this.errorCode = errorCode;
        }

        @Override
        public void run() {
            synchronized (lock) {
                for (VpnStateListener callback : listeners) {
                    callback.onError(errorCode, ErrorMessages.getMessage(errorCode));
                }
            }

            Analytics.logEvent(appContext, "vpn_4_connect_error");
        }
    }

    /**
     * Sent when the server list is ready; tells listeners and logs the country.
     */
    private class NotifyPrepare implements Runnable {
        @Override
        public void run() {
            for (VpnStateListener listener : listeners) {
                listener.onPrepared();
            }
            Analytics.logEvent(appContext, "vpn_4_connect_prepare", "country", VpnUtils.getCountry(appContext));
        }
    }

    /**
     * Calls prepare again when it runs, so if consent was granted in the meantime, listeners are
     * not called.
     */
    private class NotifyPrepareIntent implements Runnable {

        @Override
        public void run() {
            Intent intent = OpenVpnService.prepare(appContext);
            if (intent != null) {
                for (VpnStateListener callback : listeners) {
                    callback.onPrepareIntent(intent);
                }
            }
        }
    }

    /**
     * Sets connected as soon as the service has been started, before any status 8 arrives.
     */
    private class NotifyConnecting implements Runnable {

        @Override
        public void run() {
            connected = true;
            ServerInfo currentServer = VpnUtils.toServerInfo(currentNode);
            synchronized (lock) {
                for (VpnStateListener callback : listeners) {
                    callback.onConnecting(currentServer);
                }
            }
            Analytics.logEvent(appContext, "vpn_4_connect_start_include_cancel", "host",
                    currentNode.host);
        }
    }

    /**
     * Clears connected and passes the node in use at the time, which tryNextNode may have changed.
     */
    private class NotifyDisconnected implements Runnable {

        @Override
        public void run() {
            connected = false;
            ServerInfo currentServer = VpnUtils.toServerInfo(currentNode);
            for (VpnStateListener callback : listeners) {
                callback.onDisconnected(currentServer);
            }
        }
    }

    /**
     * Checks connecting again when it runs, so a disconnect within the 1000 ms delay cancels the
     * retry; it starts with the currentNode and portIndex that tryNextNode set.
     */
    private class RetryConnectTask implements Runnable {

        @Override
        public void run() {
            if (connecting) {
                startConnect();
            }
        }
    }
}
