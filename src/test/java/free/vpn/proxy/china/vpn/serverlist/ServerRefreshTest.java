/*
 * Robolectric tests of pull-to-refresh on the server list. A refresh measures every server's
 * signal level again against the served list, and when a VPN is connected it first asks to
 * disconnect. Both tests load DATA, open the list and pull on the Free tab, index 2. They then use
 * ServerListBase's waiting helpers until the background work has finished.
 */
package free.vpn.proxy.china.vpn.serverlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import co.mellevel.lib.openvpn.OpenVpnService;
import co.mellevel.lib.utils.AppState;
import free.vpn.proxy.china.vpn.R;
import free.vpn.proxy.china.vpn.activity.ServerListActivity;

@RunWith(RobolectricTestRunner.class)
public class ServerRefreshTest extends ServerListBase {

    /**
     * A pull measures the nodes again: once they stop answering, the list
     * shows them busy and refuses them and the automatic entry.
     */
    @Test
    public void pullMeasuresLevelsAgain() throws Exception {
        load(DATA);
        // These are the levels after load: the first free server reads 0 and the second reads
        // above 0. A later all-zero result therefore shows the levels were measured again.
        assertEquals(0, vm.getFreeServers(true).get(0).getSignalLevel());
        assertTrue(vm.getFreeServers(true).get(1).getSignalLevel() > 0);
        ServerListActivity list = open();
        View free = page(list, 2);

        // With the server stopped, every measurement made by the pull fails.
        serve(null);
        pull(free);
        // The spinner is on right after the pull. settle then waits for the check to end, and the
        // spinner is expected off.
        assertTrue(swipe(free).isRefreshing());
        settle();
        assertFalse(swipe(free).isRefreshing());
        assertTrue(vm.getFreeServers(true).stream().allMatch(s -> s.getSignalLevel() == 0));
        tap(free, "Optimal Location");
        tap(free, "Los Angeles");
        // Two toasts are expected, one for the automatic entry and one for Los Angeles, because
        // both are refused once every level is 0.
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(list.getString(R.string.network_notify_refresh), ShadowToast.getTextOfLatestToast());
        assertFalse(list.isFinishing());
    }

    /** With the VPN running a refresh first asks to disconnect; OK disconnects, and the refresh follows. */
    @Test
    public void refreshWithRunningVpnAsksToDisconnectFirst() throws Exception {
        load(DATA);
        // Connects to the second free server and runs the service by hand, since Robolectric does
        // not start it.
        vm.connect(vm.getFreeServers(true).get(1));
        Robolectric.buildService(OpenVpnService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        waitFor(vm::isVpnRunning);
        ServerListActivity list = open();
        View free = page(list, 2);
        // Saved before the pull, so the last line can detect a check that started later.
        long checked = AppState.getInstance().getLastCheckMillis();

        pull(free);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(list.getString(R.string.network_disconnect_to_refresh),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // While the dialog is up, no refresh has started and the VPN is still running.
        assertFalse(swipe(free).isRefreshing());
        assertTrue(vm.isVpnRunning());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        assertFalse(vm.isVpnRunning());
        idle(1000);
        // After OK disconnects, the refresh is expected to run, seen as a last-check time newer
        // than the one saved above.
        waitFor(() -> AppState.getInstance().getLastCheckMillis() > checked);
    }
}
