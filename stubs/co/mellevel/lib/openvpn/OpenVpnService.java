// Stand-in for the OpenVPN engine: no tun device and no OpenVPN protocol. It opens a plain TCP
// connection to the profile's host and port, echoes a small payload through it while up and
// reports the status codes and byte totals the library listens for.
package co.mellevel.lib.openvpn;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.VpnService;

import co.mellevel.lib.utils.VpnActions;
import co.mellevel.lib.utils.VpnUtils;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Properties;

public class OpenVpnService extends VpnService {
    private static final int TIMEOUT_MILLIS = 5000;
    private static final int INTERVAL_MILLIS = 1000;
    private static final byte[] PAYLOAD = "stand-in tunnel keepalive\n".getBytes();

    private static OpenVpnService instance;
    private static volatile Tunnel tunnel;
    // Session name and configure intent of the tunnel; the stand-in has no tun interface to label.
    private static String vpnServer;
    private static PendingIntent pendingIntent;

    private BroadcastReceiver restartReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // 999: the MTU download failed and a reconnect was requested.
            if (intent.getIntExtra("status", 0) == 999 && tunnel != null) {
                startTunnel();
            }
        }
    };

    public static OpenVpnService getInstance() {
        return instance;
    }

    public static boolean isRunning() {
        Tunnel t = tunnel;
        return t != null && t.up;
    }

    public static boolean isStarting() {
        Tunnel t = tunnel;
        return t != null && !t.up;
    }

    public static void setVpnServer(String server) {
        vpnServer = server;
    }

    public static void setPendingIntent(PendingIntent intent) {
        pendingIntent = intent;
    }

    public static void stopVpn() {
        Tunnel t = tunnel;
        if (t != null) {
            t.shutDown();
        }
    }

    public boolean isConnected() {
        return isRunning();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        VpnActions.init(this);
        registerReceiver(restartReceiver, new IntentFilter(VpnActions.statusAction()));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startTunnel();
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        stopVpn();
        unregisterReceiver(restartReceiver);
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    private void startTunnel() {
        Tunnel old = tunnel;
        if (old != null) {
            old.close();
        }
        Tunnel t = new Tunnel();
        tunnel = t;
        t.start();
    }

    private void sendStatus(int status) {
        sendBroadcast(new Intent(VpnActions.statusAction()).putExtra("status", status));
    }

    private class Tunnel extends Thread {
        private final Socket socket = new Socket();
        private volatile boolean up;
        private boolean closed;

        @Override
        public void run() {
            long sent = 0;
            long recv = 0;
            try {
                Properties profile = VpnUtils.readProfile(OpenVpnService.this);
                if (profile == null) {
                    throw new IOException("no tunnel profile");
                }
                sendStatus(3);
                socket.connect(new InetSocketAddress(profile.getProperty("host"),
                        Integer.parseInt(profile.getProperty("port"))), TIMEOUT_MILLIS);
                socket.setSoTimeout(TIMEOUT_MILLIS);
                up = true;
                sendStatus(8);
                OutputStream out = socket.getOutputStream();
                InputStream in = socket.getInputStream();
                byte[] buffer = new byte[PAYLOAD.length];
                while (!isClosed()) {
                    out.write(PAYLOAD);
                    out.flush();
                    sent += PAYLOAD.length;
                    for (int n = 0; n < buffer.length; ) {
                        int read = in.read(buffer, n, buffer.length - n);
                        if (read < 0) {
                            throw new EOFException("tunnel closed by the server");
                        }
                        n += read;
                        recv += read;
                    }
                    sendBroadcast(new Intent(VpnActions.trafficAction())
                            .putExtra("sent", sent).putExtra("recv", recv));
                    Thread.sleep(INTERVAL_MILLIS);
                }
            } catch (Exception e) {
                // A close() by stopVpn or a restart ends the loop without a failure report.
                if (!isClosed()) {
                    e.printStackTrace();
                }
                shutDown();
            }
        }

        private synchronized boolean isClosed() {
            return closed;
        }

        /** Closes the connection; false when it was already closed. */
        synchronized boolean close() {
            if (closed) {
                return false;
            }
            closed = true;
            up = false;
            if (tunnel == this) {
                tunnel = null;
            }
            try {
                socket.close();
            } catch (Exception ignored) {
            }
            interrupt();
            return true;
        }

        void shutDown() {
            if (close()) {
                sendStatus(0);
                stopSelf();
            }
        }
    }
}
