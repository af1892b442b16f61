/*
 * Contract a VpnManager client implements to follow a connection: consent, connecting, connected
 * and disconnected for a ServerInfo, coded errors and traffic counters. The two boolean callbacks
 * let the client decide whether a failed attempt is retried on another port or server.
 */
package co.mellevel.lib;

import android.content.Intent;

/**
 * Callbacks of {@link VpnManager}, all on the thread that created the manager.
 */
public interface VpnStateListener {
    void onPrepared();

    /** The user's VPN consent is needed: start the intent, then connect again. */
    void onPrepareIntent(Intent intent);

    void onConnecting(ServerInfo server);

    void onConnected(ServerInfo server);

    void onDisconnected(ServerInfo server);

    /** code: see {@link ErrorMessages}. */
    void onError(int code, String message);

    void onTrafficUpdate(long sentBytes, long receivedBytes);

    /** Return true to retry the same node on this port. */
    boolean onSwitchPort(int protocol, int port);

    /** Return true to retry on this server. */
    boolean onSwitchServer(ServerInfo server);
}
