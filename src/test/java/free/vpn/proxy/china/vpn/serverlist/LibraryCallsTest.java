/*
 * Robolectric tests of the VpnManager calls that other code relies on, run against a server list
 * that ServerListBase.load serves from DATA and waits for. One test checks the per-source server
 * lists, findServer lookups by country, area and source, and that trackEvent writes to the
 * Analytics log tag. The other walks findServer's search order from a given start server,
 * including the wrap back to the top and the case where nothing matches.
 */
package free.vpn.proxy.china.vpn.serverlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import co.mellevel.lib.ServerInfo;
import co.mellevel.lib.VpnManager;
import co.mellevel.lib.model.ServerSource;

@RunWith(RobolectricTestRunner.class)
public class LibraryCallsTest extends ServerListBase {

    /** What other callers use: the per-source lists, findServer by country, area and source, event tracking. */
    @Test
    public void listsFindServerAndEvents() throws Exception {
        load(DATA);
        // With DATA, the free list comes back in this host order, so the expected lists pin the
        // order as well as the members.
        assertEquals(Arrays.asList("127.0.0.2", "127.0.0.3", "127.0.0.4"), hosts(vm.getFreeServers(true)));
        assertEquals(Arrays.asList("127.0.0.5"), hosts(vm.getVipServers(true)));
        assertEquals(Arrays.asList("127.0.0.6"), hosts(vm.getExtServers(true)));
        // The same call with false is expected to give an empty list once the list has loaded.
        assertTrue(vm.getFreeServers(false).isEmpty());

        // The country is given as "us" here and "US" below, and both find a server, so the tests
        // expect the country match to ignore case.
        assertEquals("127.0.0.3", VpnManager.findServer("us", null, ServerSource.FREE).getHost());
        assertEquals("127.0.0.6", VpnManager.findServer("US", "world cup", ServerSource.EXT).getHost());
        // The four-argument lookup finds no VIP server in Tokyo, but the five-argument overload
        // with a null start and true does find 127.0.0.5.
        assertNull(VpnManager.findServer("jp", "Tokyo", ServerSource.VIP));
        assertEquals("127.0.0.5", VpnManager.findServer(null, "jp", "Tokyo", ServerSource.VIP, true).getHost());

        vm.trackEvent("vpn_4_connect_fail", "vpn_connected", "yes");
        // Only the newest Analytics entry is checked, so entries logged earlier in the run do not
        // affect the result.
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Analytics");
        String event = logs.get(logs.size() - 1).msg;
        assertTrue(event, event.startsWith("vpn_4_connect_fail") && event.contains("vpn_connected=no"));
    }

    /** findServer goes on after the given server, wraps to the top, and with no match hands the start back. */
    @Test
    public void findServerStartsAfterStartAndWraps() throws Exception {
        load(DATA);
        ServerInfo first = VpnManager.findServer("us", null, null);
        assertEquals("127.0.0.3", first.getHost());
        ServerInfo next = VpnManager.findServer(first, "us", null, null);
        assertEquals("127.0.0.6", next.getHost());
        assertEquals("127.0.0.3", VpnManager.findServer(next, "us", null, null).getHost());
        ServerInfo busy = vm.getServerList().get(0);
        // "de" matches nothing. With a start server, findServer hands that same object back, so
        // assertSame is used. Without one, it returns null.
        assertSame(busy, VpnManager.findServer(busy, "de", null, null));
        assertNull(VpnManager.findServer("de", null, null));
    }
}
