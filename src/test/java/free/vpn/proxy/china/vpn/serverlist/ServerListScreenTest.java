/*
 * Robolectric tests of the server list screen as the user sees it, built on ServerListBase. They
 * check which tabs appear and in what order, which rows each tab shows, and what tapping a row
 * does: open the subscription screen, show a refusal toast, or finish with a picked server that
 * MainActivity then connects to. Tabs read left to right as the EXT name, "VIP Fast", "Free", and
 * page() indexes follow that order. With DATA the Free tab is index 2; with PINNED, which has no
 * EXT tab, it is index 1.
 */
package free.vpn.proxy.china.vpn.serverlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import co.mellevel.lib.ServerInfo;
import co.mellevel.lib.openvpn.OpenVpnService;
import free.vpn.proxy.china.vpn.R;
import free.vpn.proxy.china.vpn.activity.MainActivity;
import free.vpn.proxy.china.vpn.activity.ServerListActivity;
import free.vpn.proxy.china.vpn.activity.SubscriptionActivity;

@RunWith(RobolectricTestRunner.class)
public class ServerListScreenTest extends ServerListBase {

    /** From the main screen: tabs with EXT; a locked VIP server or its automatic entry opens the subscription, a busy one is refused, a pick connects. */
    @Test
    public void pickedServerIsHandedBackAndConnected() throws Exception {
        load(DATA);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        while (shadowOf(app).getNextStartedActivity() != null) ;
        main.findViewById(R.id.server_location_tv).performClick();
        Intent open = shadowOf(app).getNextStartedActivity();
        // Builds the list from the captured intent, so it starts with whatever extras MainActivity
        // put in.
        ServerListActivity list = Robolectric.buildActivity(ServerListActivity.class, open).setup().get();
        idle(100);
        assertEquals(Arrays.asList("World Cup", "VIP Fast", "Free"), tabs(list));
        // The EXT tab holds the automatic entry and then its one server, with the area after the
        // slash.
        assertEquals(Arrays.asList("Optimal Location", "United States/World Cup"), rows(page(list, 0)));

        // Both the automatic entry and a VIP row lead to SubscriptionActivity with from=server.
        // Each tap is expected to start exactly one activity.
        for (String row : Arrays.asList("Optimal Location", "Tokyo")) {
            tap(page(list, 1), row);
            Intent sub = shadowOf(app).getNextStartedActivity();
            assertEquals(SubscriptionActivity.class.getName(), sub.getComponent().getClassName());
            assertEquals("server", sub.getStringExtra("from"));
        }

        View free = page(list, 2);
        tap(free, "New York");
        // A refused row shows the network_notify_refresh toast and leaves the screen open.
        assertEquals(list.getString(R.string.network_notify_refresh), ShadowToast.getTextOfLatestToast());
        assertFalse(list.isFinishing());

        tap(free, "Los Angeles");
        assertTrue(list.isFinishing());
        // Robolectric does not hand an activity result back by itself, so the list's result code
        // and intent are passed to MainActivity by hand.
        shadowOf(main).receiveResult(open, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        Intent service = shadowOf(app).getNextStartedService();
        // Robolectric does not run a started service on its own, so the intent MainActivity sent
        // is used to build OpenVpnService and deliver one start command.
        Robolectric.buildService(OpenVpnService.class, service).create().startCommand(0, 1);
        waitFor(vm::isVpnRunning);
        assertEquals("127.0.0.3", vm.getCurrentServer().getHost());
    }

    /** The EXT tab follows the stored ext name: it appears and vanishes after a refresh. */
    @Test
    public void extTabAppearsAndVanishes() throws Exception {
        load(PINNED);
        ServerListActivity list = open();
        assertEquals(Arrays.asList("VIP Fast", "Free"), tabs(list));

        // The list now served has an EXT entry, and the pull on the VIP tab (index 0 at this
        // point) makes the screen fetch it.
        serve(DATA);
        pull(page(list, 0));
        waitFor(() -> tabs(list).size() == 3);
        assertEquals(Arrays.asList("World Cup", "VIP Fast", "Free"), tabs(list));
        assertEquals(Arrays.asList("Optimal Location", "United States/World Cup"), rows(page(list, 0)));

        serve(PINNED);
        // After the EXT tab appeared, VIP Fast moved to index 1, so the pull goes there.
        pull(page(list, 1));
        waitFor(() -> tabs(list).size() == 2);
        assertEquals(Arrays.asList("VIP Fast", "Free"), tabs(list));
        // With PINNED back, VIP Fast is index 0 again. Its fourth row is Japan/Tokyo: automatic
        // entry, Germany, United Kingdom, then Japan.
        assertEquals("Japan/Tokyo", rows(page(list, 0)).get(3));
    }

    /** Preferred VIP servers come first in their own order, after the automatic entry; free ones keep theirs. */
    @Test
    public void pinnedServersLeadTheVipList() throws Exception {
        load(PINNED);
        ServerListActivity list = open();
        // The automatic entry comes first, then the VIP servers in the pinned order from the data
        // file.
        assertEquals(Arrays.asList("Optimal Location", "Germany/Frankfurt", "United Kingdom/London",
                "Japan/Tokyo", "France/Paris"), rows(page(list, 0)));
        assertEquals(Arrays.asList("Optimal Location", "United States/Los Angeles",
                "United States/New York"), rows(page(list, 1)));
    }

    /** The automatic entry hands back the free server with the best signal, not itself. */
    @Test
    public void automaticEntryHandsBackTheBestServer() throws Exception {
        load(DATA);
        ServerListActivity list = open();
        tap(page(list, 2), "Optimal Location");
        // The result intent carries the picked server as a serializable extra under "select_node".
        // With DATA, the host expected from the automatic entry is 127.0.0.3.
        ServerInfo picked = (ServerInfo) shadowOf(list).getResultIntent().getSerializableExtra("select_node");
        assertEquals("127.0.0.3", picked.getHost());
    }
}
