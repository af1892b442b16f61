/*
 * The tests share one flow. startMain builds the main screen, grantConsent and tap start a
 * connect, and waitFor keeps both the fake looper and real threads moving until the recorded
 * listener events, dialogs or started activities show the outcome. Results are read from the
 * connect button's drawable id and alpha, the fragment manager, the latest dialog and the started
 * intents.
 */
package free.vpn.proxy.china.vpn.connect;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import co.mellevel.lib.ad.AdLoader;
import co.mellevel.lib.ad.nativead.FacebookNativeAd;
import co.mellevel.lib.net.ServerListLoader;
import free.vpn.proxy.china.vpn.R;
import free.vpn.proxy.china.vpn.activity.FullNativeAdActivity;
import free.vpn.proxy.china.vpn.activity.MainActivity;
import free.vpn.proxy.china.vpn.activity.ServerListActivity;
import free.vpn.proxy.china.vpn.view.VpnStatusView;
import stubserver.StubServer;

/** Connect, disconnect, failover and what follows a connect, on the main screen. */
public class ConnectFlowTest extends ConnectBase {
    private MainActivity main;

    private ImageView connectButton() {
        return main.findViewById(R.id.connect_iv);
    }

    private int buttonImage() {
        // Reads the resource id the button's current drawable was created from, so tests can
        // compare it with R.drawable ids.
        return shadowOf(connectButton().getDrawable()).getCreatedFromResId();
    }

    private void tap() {
        connectButton().performClick();
        // A posted transaction may wait for the next frame.
        idle(100);
    }

    private Intent nextActivity() throws Exception {
        // Each poll removes an intent from the queue, so the one found must be kept; the
        // one-element array lets the lambda store it, since a lambda captures only effectively
        // final locals.
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        return next[0];
    }

    private MainActivity startMain() {
        // Stores the built activity in main, which the helpers read.
        return main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private void connectAndWait() throws Exception {
        heard.clear();
        tap();
        waitFor(() -> heard.contains("connected") && vpnManager.isVpnRunning());
        // An extra second of looper time lets work posted after the connect run before the test
        // looks at the screen.
        idle(1000);
    }

    private void connectedMain() throws Exception {
        startMain();
        grantConsent();
        connectAndWait();
    }

    @Test
    public void connectsFromMainScreenAfterConsent() throws Exception {
        startMain();
        tap();
        // Without consent granted, the first tap asks for it through an activity, and the tunnel
        // does not start yet.
        Intent consent = nextActivity();
        assertFalse(vpnManager.isVpnRunning());
        grantConsent();
        shadowOf(main).receiveResult(consent, Activity.RESULT_OK, null);
        // Two traffic updates are awaited so their byte counts can be compared; the second recv
        // must be the larger one.
        waitFor(() -> heard.stream().filter(h -> h.startsWith("recv:")).count() >= 2);
        assertTrue(vpnManager.isVpnRunning());
        // The automatic node's first port is dead; the tunnel came up on its next one.
        assertTrue(heard.contains("port:11940"));
        assertEquals("127.0.0.2", vpnManager.getCurrentServer().getHost());
        String[] recv = heard.stream().filter(h -> h.startsWith("recv:")).toArray(String[]::new);
        // substring(5) strips the "recv:" prefix, so "recv:2048" gives 2048.
        assertTrue(Long.parseLong(recv[1].substring(5)) > Long.parseLong(recv[0].substring(5)));
        idle(1000);
        assertEquals(R.drawable.ic_btn_connected, buttonImage());
        assertEquals(1f, connectButton().getAlpha(), 0f);
    }

    @Test
    public void disconnectsThroughItsDialog() throws Exception {
        connectedMain();
        tap();
        // Tapping while connected opens the fragment tagged disconnect. Cancel must close it and
        // leave the tunnel up; done must disconnect.
        DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("disconnect");
        dialog.getView().findViewById(R.id.disconnect_cancel_tv).performClick();
        idle(100);
        assertNull(main.getSupportFragmentManager().findFragmentByTag("disconnect"));
        assertTrue(vpnManager.isVpnRunning());

        tap();
        dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("disconnect");
        dialog.getView().findViewById(R.id.disconnect_done_tv).performClick();
        waitFor(() -> heard.contains("disconnected"));
        assertNull(main.getSupportFragmentManager().findFragmentByTag("disconnect"));
        assertFalse(vpnManager.isVpnRunning());
        assertEquals(R.drawable.ic_btn_unconnected, buttonImage());
    }

    @Test
    public void failsOverToTheNextNode() throws Exception {
        startMain();
        grantConsent();
        // The picked node has only a dead port: the next node of its group takes over.
        main.findViewById(R.id.server_location_tv).performClick();
        // The server list activity is answered directly with the chosen node in select_node, as
        // the list screen would return it.
        shadowOf(main).receiveResult(nextActivity(), Activity.RESULT_OK,
                new Intent().putExtra("select_node", server("127.0.0.4")));
        waitFor(() -> heard.contains("connected") && vpnManager.isVpnRunning());
        // Both the recorded switch event and the current server must name .3.
        assertTrue(heard.contains("server:127.0.0.3"));
        assertEquals("127.0.0.3", vpnManager.getCurrentServer().getHost());
    }

    @Test
    public void quickConnectEndsTheProgressSweep() {
        VpnStatusView status = startMain().findViewById(R.id.vpn_status_view);
        // Connected (103) 100 ms after connecting (102), before the progress sweep has started.
        status.updateState(102);
        idle(100);
        status.updateState(103);
        idle(1500);
        assertEquals(View.INVISIBLE, main.findViewById(R.id.connecting_progress).getVisibility());
    }

    @Test
    public void allNodesDeadShowsFailedViewAndHelp() throws Exception {
        startMain();
        grantConsent();
        // With the stub server stopped, both .3 and .4 are offered before the help dialog shows.
        server.stop();
        tap();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertTrue(heard.contains("server:127.0.0.3") && heard.contains("server:127.0.0.4"));
        assertFalse(vpnManager.isVpnRunning());
        assertEquals(R.drawable.ic_btn_unconnected, buttonImage());
        AlertDialog help = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.connect_fail_msg),
                ((TextView) help.findViewById(android.R.id.message)).getText().toString());
        // The neutral button opens the server list with timeout set to true.
        help.getButton(Dialog.BUTTON_NEUTRAL).performClick();
        Intent next = nextActivity();
        assertEquals(ServerListActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("timeout", false));
    }

    /** Restarts the stand-in server with a data file and has the app load its list. */
    private void serve(String data) throws Exception {
        server.stop();
        server = StubServer.start(18080, data);
        // Runs the loader directly on the test thread instead of waiting for the app to load the
        // list.
        new ServerListLoader(app).run();
    }

    @Test
    public void connectAgainAfterAllNodesFailedEndsInHelp() throws Exception {
        // Every node lists only a port that nothing listens on.
        Path dead = Files.createTempFile("servers", ".json");
        // The pattern takes each ports array up to its first closing bracket, so every node ends
        // up with a single entry: protocol 1 on port 11949.
        Files.write(dead, new String(Files.readAllBytes(Paths.get(DATA)), UTF_8)
                .replaceAll("\"ports\": \\[[^\\]]*\\]", "\"ports\": [{\"protocol\": 1, \"port\": 11949}]").getBytes(UTF_8));
        serve(dead.toString());
        startMain();
        grantConsent();
        tap();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertTrue(heard.contains("server:127.0.0.3") && heard.contains("server:127.0.0.4"));

        // Connecting again, then Retry: each attempt fails at once, before its progress sweep
        // would start, and ends in the failed view and the help dialog.
        ShadowDialog.getLatestDialog().dismiss();
        tap();
        waitFor(() -> ShadowDialog.getLatestDialog().isShowing());
        // Past the end of a progress sweep, in frame-sized steps so that posted steps run on time.
        for (int i = 0; i < 400; i++) idle(100);
        AlertDialog help = (AlertDialog) ShadowDialog.getLatestDialog();
        // The positive button is Retry. The wait needs a different dialog instance, so the retry
        // must fail into a new help dialog.
        help.getButton(Dialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != help && ShadowDialog.getLatestDialog().isShowing());
        for (int i = 0; i < 400; i++) idle(100);
        assertEquals(R.drawable.ic_btn_unconnected, buttonImage());

        // With the original list served again, a normal connect must succeed after the failures.
        serve(DATA);
        ShadowDialog.getLatestDialog().dismiss();
        connectAndWait();
    }

    @Test
    public void afterConnectRatePromptThenConnectedAd() throws Exception {
        connectedMain();
        // The first successful connect shows the rate prompt fragment tagged rate_conn_succ.
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("rate_conn_succ") != null);

        // The prompt shows once a day: the next connect shows the connected ads instead.
        FacebookNativeAd ad = new FacebookNativeAd();
        ad.title = "Ad title";
        // The ads are handed to AdLoader under the placement names the connected screen uses.
        AdLoader.putAd("vpn_connected_native", ad);
        AdLoader.putAd("vpn_connected_full", new FacebookNativeAd());
        vpnManager.disconnect();
        waitFor(() -> heard.contains("disconnected"));
        connectAndWait();
        View adLayout = main.findViewById(R.id.connected_ad_layout);
        waitFor(() -> adLayout.getVisibility() == View.VISIBLE);
        assertEquals("Ad title", ((TextView) adLayout.findViewById(R.id.textViewAppName)).getText().toString());
        // While the native ad shows, the earth image is hidden, and the full-screen ad is launched
        // with its placement name.
        assertEquals(View.INVISIBLE, main.findViewById(R.id.earth_iv).getVisibility());
        Intent full = nextActivity();
        assertEquals(FullNativeAdActivity.class.getName(), full.getComponent().getClassName());
        assertEquals("vpn_connected_full", full.getStringExtra("placement_name"));
    }
}
