/*
 * Tests VpnManager with the engine off: no service is started, and the test feeds status codes to
 * the manager through broadcasts. Outcomes are read from the recorded listener events, the lines
 * logged under the Analytics tag, the stored valid_mtu pref and the statuses broadcast back.
 */
package free.vpn.proxy.china.vpn.connect;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import co.mellevel.lib.utils.Prefs;
import co.mellevel.lib.utils.VpnActions;
import free.vpn.proxy.china.vpn.screens.ScreenBase;

/** VpnManager with the test as the engine: it sends the engine's status broadcasts itself. */
public class VpnManagerTest extends ConnectBase {
    {
        // An instance initializer runs when JUnit constructs the test, before the inherited
        // @Before startApp, so idle never plays the host here.
        engine = false;
    }

    private long logged(String event) {
        // Counts log lines whose message starts with the event name and a space, so an event whose
        // name begins another event's name is not counted for it.
        return ShadowLog.getLogsForTag("Analytics").stream().filter(l -> l.msg.startsWith(event + " ")).count();
    }

    private List<String> offeredServers() {
        // substring(7) removes the "server:" prefix and keeps the order in which servers were
        // offered.
        return heard.stream().filter(h -> h.startsWith("server:")).map(h -> h.substring(7)).collect(Collectors.toList());
    }

    @Test
    public void mtuCheckKeepsOrStepsDownAndAsksReconnect() throws Exception {
        List<Integer> statuses = new ArrayList<>();
        // Records every status broadcast, including those the test sends itself; only codes the
        // test never sends, such as 999, show what the app sent.
        app.registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context c, Intent i) { statuses.add(i.getIntExtra("status", 0)); }
        }, new IntentFilter(VpnActions.statusAction()));
        grantConsent();
        vpnManager.connect(null);
        sendStatus(3, 8);
        waitFor(() -> logged("mtu_download_success") == 1);
        assertEquals(1400, Prefs.getInt(app, "valid_mtu", -1));
        assertEquals(0, statuses.stream().filter(s -> s == 999).count());

        // No /test.conf any more: each failed download steps down one MTU, to the lowest, and a
        // reconnect is asked for.
        server.stop();
        // Each failure steps down 100: 1400 to 1300, then 1200, where the value stays on the third
        // failure because 1200 is the lowest.
        for (int mtu : new int[]{1300, 1200, 1200}) {
            // The count taken before each round makes the wait pick up only this round's failure.
            long failed = logged("mtu_download_failed");
            sendStatus(3, 8);
            waitFor(() -> logged("mtu_download_failed") > failed);
            assertEquals(mtu, Prefs.getInt(app, "valid_mtu", -1));
        }
        waitFor(() -> statuses.contains(999));

        // Without an mtu_test config a failed download asks for no reconnect and throws nothing.
        List<Throwable> thrown = new ArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Background failures go to the default handler, which here collects them. The 200 ms
        // sleep gives a late throw time to land, and finally restores the old handler.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> thrown.add(e));
        try {
            ScreenBase.remoteConfig().remove("mtu_test");
            long failed = logged("mtu_download_failed");
            sendStatus(3, 8);
            waitFor(() -> logged("mtu_download_failed") > failed);
            Thread.sleep(200);
            assertEquals(asList(), thrown);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
    }

    @Test
    public void autoSwitchRotatesByARunningIndexAndWraps() throws Exception {
        grantConsent();
        // The index runs over the whole list and offers only nodes of the failed one's group: the
        // group-1 nodes .2 .3 .4 come first, then nothing, until it wraps to the start.
        vpnManager.connect(null);
        // Three 0 statuses after the first connect, then two more connects each followed by one 0;
        // across both phases the offers are .3, .4, then .2.
        sendStatus(0, 0, 0);
        for (int i = 0; i < 2; i++) {
            vpnManager.connect(null);
            sendStatus(0);
        }
        assertEquals(asList("127.0.0.3", "127.0.0.4", "127.0.0.2"), offeredServers());
    }

    @Test
    public void withoutAutoSwitchNextOfGroupAndCountryThenWraps() throws Exception {
        grantConsent();
        vpnManager.setAutoSwitch(false);
        vpnManager.connect(null);
        sendStatus(0, 0, 0);
        assertEquals(asList("127.0.0.3", "127.0.0.4", "127.0.0.2"), offeredServers());

        // A picked server keeps to its country: the Japanese .4 is skipped.
        heard.clear();
        // Picking .3 directly: its two failures offer .2 and then .3 again, wrapping past .4.
        vpnManager.connect(server("127.0.0.3"));
        sendStatus(0, 0);
        assertEquals(asList("127.0.0.2", "127.0.0.3"), offeredServers());
    }

    @Test
    public void repeatedStatusNotifiesOnce() throws Exception {
        grantConsent();
        vpnManager.connect(null);
        // A repeated 8 after connecting and a repeated 0 after disconnecting each add nothing to
        // heard, while a fresh 3, 8 connects again.
        sendStatus(3, 8, 8);
        // heard must equal exactly this list, so no traffic or switch events may be recorded
        // either.
        assertEquals(asList("connected"), heard);
        assertTrue(vpnManager.isConnected());
        vpnManager.disconnect();
        sendStatus(0, 0);
        assertEquals(asList("connected", "disconnected"), heard);
        assertFalse(vpnManager.isConnected());
        sendStatus(3, 8);
        assertEquals(asList("connected", "disconnected", "connected"), heard);
    }
}
