/*
 * Base class for every connect test. Before each test it resets statics, starts the stub server on
 * port 18080, marks privacy consent and the VIP guide as done, initialises the SDKs and waits for
 * a valid server list, while a listener records events in heard. The helpers advance the fake main
 * looper alongside real time, can act as the host that creates and starts the VPN service, and
 * send status broadcasts.
 */
package free.vpn.proxy.china.vpn.connect;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowVpnService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import co.mellevel.lib.ServerInfo;
import co.mellevel.lib.VpnManager;
import co.mellevel.lib.VpnStateListener;
import co.mellevel.lib.openvpn.OpenVpnService;
import co.mellevel.lib.utils.VpnActions;
import free.vpn.proxy.china.vpn.FreshProcess;
import free.vpn.proxy.china.vpn.core.AppContext;
import free.vpn.proxy.china.vpn.util.PrefUtils;
import stubserver.StubServer;

/** Shared set-up of the connect tests: stand-in server, consented app, engine, static reset. */
@RunWith(RobolectricTestRunner.class)
public abstract class ConnectBase {
    protected static final String DATA = "stubs/stubserver/servers.json";
    protected AppContext app;
    protected StubServer server;
    protected VpnManager vpnManager;
    protected ServiceController<OpenVpnService> vpn;
    /**
     * When false, started services are left unhandled, so a subclass can send the status
     * broadcasts itself.
     */
    protected boolean engine = true;
    /** What the test's listener heard: "connected", "disconnected", "port:N", "server:host", "recv:N". */
    protected final List<String> heard = new ArrayList<>();

    /**
     * Only connect, disconnect, traffic and switch events are recorded; both switch callbacks
     * return false after recording.
     */
    protected final VpnStateListener recorder = new VpnStateListener() {
        public void onPrepared() {}
        public void onPrepareIntent(Intent intent) {}
        public void onConnecting(ServerInfo server) {}
        public void onConnected(ServerInfo server) { heard.add("connected"); }
        public void onDisconnected(ServerInfo server) { heard.add("disconnected"); }
        public void onError(int code, String message) {}
        public void onTrafficUpdate(long sent, long recv) { heard.add("recv:" + recv); }
        public boolean onSwitchPort(int protocol, int port) { heard.add("port:" + port); return false; }
        public boolean onSwitchServer(ServerInfo s) { heard.add("server:" + s.getHost()); return false; }
    };

    @Before
    public void startApp() throws Exception {
        FreshProcess.reset();
        // The host's wall clock starts at 1970; a phone's shows today.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        ShadowChoreographer.setPaused(true);
        server = StubServer.start(18080, DATA);
        app = (AppContext) RuntimeEnvironment.getApplication();
        // As after the privacy consent; the VIP guide was seen today, so the splash shows.
        PrefUtils.putBoolean(app, "agree_privacy", true);
        PrefUtils.putLong(app, "vip_guide_shown_ms", System.currentTimeMillis());
        app.initSdks();
        vpnManager = VpnManager.getCachedInstance();
        vpnManager.addListener(recorder);
        // Allows up to about 30 seconds of fake clock; startApp fails with "timed out" if the list
        // never loads from the stub server.
        waitFor(() -> vpnManager.isServerValid() && vpnManager.getServerList() != null);
    }

    @After
    public void stopAll() throws Exception {
        // The VPN is stopped before its service controller is destroyed, and statics are reset
        // last, so the next test starts from empty state.
        OpenVpnService.stopVpn();
        if (vpn != null) vpn.destroy();
        server.stop();
        FreshProcess.reset();
    }

    protected ServerInfo server(String host) {
        // Throws an AssertionError carrying the host when the current list lacks it, so a missing
        // node fails the test by name.
        for (ServerInfo s : vpnManager.getServerList()) if (s.getHost().equals(host)) return s;
        throw new AssertionError(host);
    }

    /**
     * Runs the main looper. With the engine on, it also plays the host: each started VPN service is
     * created once and started again on each start.
     */
    protected void idle(long millis) {
        // idleFor advances the fake clock and runs whatever falls due; the idle that follows runs
        // anything posted as a result.
        if (millis > 0) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        shadowOf(Looper.getMainLooper()).idle();
        // The controller is built once, from the first intent, and every later start goes to that
        // same service.
        for (Intent i; engine && (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (vpn == null) vpn = Robolectric.buildService(OpenVpnService.class, i).create();
            vpn.withIntent(i).startCommand(0, 1);
        }
    }

    /** Runs the main looper (fake clock) and the threads (real time) until the condition holds. */
    protected void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 300 rounds of 100 ms fake time plus a 20 ms real sleep: about 30 s on the looper
        // clock and at least 6 s of wall time.
        for (int i = 0; !condition.getAsBoolean(); i++) {
            assertTrue("timed out", i < 300);
            idle(100);
            Thread.sleep(20);
        }
    }

    protected void sendStatus(int... statuses) {
        // All statuses are broadcast first, and then a single idle(0) delivers them.
        for (int s : statuses) app.sendBroadcast(new Intent(VpnActions.statusAction()).putExtra("status", s));
        idle(0);
    }

    protected void grantConsent() {
        // A null prepare result makes VpnService.prepare report consent as already given, so no
        // consent activity is started.
        ShadowVpnService.setPrepareResult(null);
    }
}
