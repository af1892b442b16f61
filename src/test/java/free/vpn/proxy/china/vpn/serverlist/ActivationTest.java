/*
 * Tests of server-list activation through the VPN manager vm. They cover how a connect, a refresh
 * or a tap on the empty list behaves when the server API is down, answers with no nodes, or was
 * last asked by a different app version. A listener records the manager's callbacks as short
 * strings in heard. The tests wait on that list, on ServerListLoader, or on the manager's validity
 * check. Started services and activities are read from the framework's recorded queues.
 */
package free.vpn.proxy.china.vpn.serverlist;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import co.mellevel.lib.ServerInfo;
import co.mellevel.lib.VpnStateListener;
import co.mellevel.lib.net.ServerListLoader;
import co.mellevel.lib.openvpn.OpenVpnService;
import free.vpn.proxy.china.vpn.R;
import free.vpn.proxy.china.vpn.activity.MainActivity;
import free.vpn.proxy.china.vpn.activity.ServerListActivity;

@RunWith(RobolectricTestRunner.class)
public class ActivationTest extends ServerListBase {
    /**
     * Callback events in arrival order, as "prepared", "consent", "connecting <host>" or "error
     * <code>". Cleared before a phase whose order is checked.
     */
    private final List<String> heard = new ArrayList<>();

    /** A connect asked before the list is there waits (error 7 while activating) and resumes once it is loaded. */
    @Test
    public void parkedConnectResumesAfterActivation() throws Exception {
        start(); // the server is not up yet: the start's activation fails

        vm.addListener(listener());
        waitFor(ServerListLoader::needsRetry);
        // Extra time and a short idle let the callbacks from the failed activation arrive before
        // heard is checked.
        Thread.sleep(300);
        idle(10);
        assertFalse(vm.isServerValid());
        // The failed start reports both error 7 and error 2.
        assertTrue(heard.containsAll(Arrays.asList("error 7", "error 2")));

        heard.clear();
        serve(DATA); // a connect now parks, and its own refresh activates

        vm.connect(null);
        // The connect is parked: no VPN service has been started yet.
        assertNull(shadowOf(app).getNextStartedService());
        waitFor(() -> heard.contains("connecting 127.0.0.2"));
        // The parked connect first reports error 7, then connects to the first listed host once
        // its own refresh has loaded the list.
        assertEquals(Arrays.asList("error 7", "connecting 127.0.0.2"), heard.subList(0, 2));
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(OpenVpnService.class.getName(), service.getComponent().getClassName());
        assertTrue(vm.isServerValid());
        // The loaded list keeps the order of the served data.
        assertEquals(Arrays.asList("127.0.0.2", "127.0.0.3", "127.0.0.4", "127.0.0.5", "127.0.0.6"),
                hosts(vm.getServerList()));
    }

    /** A list stored by another app version is not valid until the server API is asked again. */
    @Test
    public void listIsInvalidAfterVersionChange() throws Exception {
        load(DATA);
        assertTrue(vm.isServerValid());
        // Raising the installed versionCode to 2 makes the stored list invalid, even though the
        // list itself has not changed.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 2;
        assertFalse(vm.isServerValid());
        vm.addListener(listener());
        // A refresh asks the API again, and onPrepared follows once the list is valid again.
        vm.refresh();
        waitFor(() -> heard.contains("prepared"));
        assertTrue(vm.isServerValid());
    }

    /** An answer without nodes is a failed load: it is not stored as valid, and the next connect asks again. */
    @Test
    public void answerWithoutNodesIsAskedAgain() throws Exception {
        // A temp file holding an account but empty nodes and extra_nodes, served as the API
        // answer.
        Path empty = Files.createTempFile("servers", ".json");
        Files.write(empty, ("{\"account\": {\"userId\": 1001, \"status\": 1}, \"mtus\": \"1400\","
                + " \"nodes\": [], \"extra_nodes\": []}").getBytes(UTF_8));
        serve(empty.toString());
        start();
        vm.addListener(listener());
        waitFor(() -> heard.contains("error 2"));
        assertFalse(vm.isServerValid());

        serve(DATA);
        // With real data served, a connect asks the API again and reaches connecting.
        vm.connect(null);
        waitFor(() -> heard.contains("connecting 127.0.0.2"));
        assertTrue(vm.isServerValid());
    }

    /** A first load by tap-to-refresh waits for the load already running: the list fills, no "No server" toast. */
    @Test
    public void tapToRefreshFirstLoadShowsNoFalseToast() throws Exception {
        start(); // the server is not up yet: the start's activation fails
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(ServerListLoader::needsRetry);
        idle(5000); // the start's own check, 5 s later when no account was there
        settle();
        serve(DATA);
        // Toasts shown so far are forgotten, so the final check sees only those from the tap
        // onward.
        ShadowToast.reset();

        main.findViewById(R.id.server_location_tv).performClick();
        // Built from the intent that the location tap started.
        ServerListActivity list = Robolectric.buildActivity(ServerListActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        idle(100);
        // Tapping the empty view on the first page asks for a refresh while the first load is
        // still running.
        page(list, 0).findViewById(R.id.layout_server_empty).performClick();
        waitFor(vm::isServerValid);
        settle();
        idle(100);
        // The third page holds the loaded rows, and no invalid-server toast was shown.
        assertTrue(rows(page(list, 2)).contains("United States/Los Angeles"));
        assertFalse(ShadowToast.showedToast(list.getString(R.string.error_tips_server_invalid)));
    }

    private VpnStateListener listener() {
        // Records only the prepare, consent, connecting and error callbacks; the two switch
        // callbacks return false.
        return new VpnStateListener() {
            public void onPrepared() {
                heard.add("prepared");
            }

            public void onPrepareIntent(Intent intent) {
                heard.add("consent");
            }

            public void onConnecting(ServerInfo server) {
                heard.add("connecting " + server.getHost());
            }

            public void onConnected(ServerInfo server) {
            }

            public void onDisconnected(ServerInfo server) {
            }

            public void onError(int code, String message) {
                heard.add("error " + code);
            }

            public void onTrafficUpdate(long sent, long received) {
            }

            public boolean onSwitchPort(int protocol, int port) {
                return false;
            }

            public boolean onSwitchServer(ServerInfo server) {
                return false;
            }
        };
    }
}
