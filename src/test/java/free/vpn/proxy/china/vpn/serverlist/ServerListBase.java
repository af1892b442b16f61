/*
 * Base class for the server-list Robolectric tests. Each test serves a JSON server list from
 * StubServer, starts the app as it starts after privacy consent, and then drives the screens
 * through view lookups. setUp and tearDown bracket every test with FreshProcess.reset and pause
 * the Choreographer for the test's length, so UI work runs only when a helper idles the main
 * looper. Background work is awaited with waitFor, which advances the main looper while polling a
 * condition. The view helpers (open, page, tabs, rows, tap) each idle briefly, so posted UI
 * updates have landed before they read or click.
 */
package free.vpn.proxy.china.vpn.serverlist;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowVpnService;

import co.mellevel.lib.ServerInfo;
import co.mellevel.lib.VpnManager;
import co.mellevel.lib.net.ConnectivityChecker;
import free.vpn.proxy.china.vpn.FreshProcess;
import free.vpn.proxy.china.vpn.R;
import free.vpn.proxy.china.vpn.activity.ServerListActivity;
import free.vpn.proxy.china.vpn.adapter.FragmentTabAdapter;
import free.vpn.proxy.china.vpn.core.AppContext;
import free.vpn.proxy.china.vpn.util.PrefUtils;
import stubserver.StubServer;

/** Shared set-up of the server list tests: the stand-in server, a fresh VpnManager, polling. */
abstract class ServerListBase {
    /**
     * The list most tests load. Tests serve PINNED and DATA in turn to change what a later refresh
     * returns.
     */
    static final String DATA = "stubs/stubserver/servers.json";
    static final String PINNED = "src/test/resources/servers-pinned.json";
    /**
     * start casts this to AppContext, so the test runner must be configured with that application
     * class.
     */
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set only by start(). It stays null in a test that never loads.
     */
    VpnManager vm;
    /**
     * The StubServer that is running now, or null. Only serve changes it.
     */
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        // Reset both here and in tearDown, so a test neither inherits state from the one before it
        // nor leaves state behind.
        FreshProcess.reset();
        // While paused, Choreographer frames run only as the main looper's clock is advanced by
        // idle. tearDown unpauses it.
        ShadowChoreographer.setPaused(true);
        // A null prepare result makes VpnService.prepare report that no user consent is needed, so
        // connecting never opens the system consent screen.
        ShadowVpnService.setPrepareResult(null);
        // Every test starts with this pref at false, whatever an earlier run stored.
        PrefUtils.putBoolean(app, "ab_variant", false);
    }

    @After
    public void tearDown() throws Exception {
        // Stops the server before the reset, so no request from this test reaches the next one.
        serve(null);
        FreshProcess.reset();
        ShadowChoreographer.setPaused(false);
    }

    /** (Re)starts the stand-in server with a data file; null only stops it. */
    void serve(String data) throws Exception {
        // The previous server is always stopped before a new one starts, so switching data files
        // never leaves two servers running.
        if (server != null) {
            server.stop();
            server = null;
        }
        if (data != null) {
            server = StubServer.start(18080, data);
        }
    }

    /** The app's start after consent (SDKs, VpnManager, its refresh). */
    void start() {
        // The consent pref is written before initSdks runs. vm is read afterwards from
        // getCachedInstance.
        PrefUtils.putBoolean(app, "agree_privacy", true);
        ((AppContext) app).initSdks();
        vm = VpnManager.getCachedInstance();
    }

    /** Starts the app against the stand-in server and waits until the list is loaded and measured. */
    void load(String data) throws Exception {
        serve(data);
        start();
        // Polls until the loaded list is reported valid, advancing the main looper between polls
        // so callbacks posted by the load can run.
        waitFor(vm::isServerValid);
        idle(5000); // the refresh's own check, 5 s later when no account was there
        // The load's own connectivity check may still be running, so the test also waits for it to
        // end.
        settle();
    }

    /** Waits until no connectivity check runs and its end has reached the screens. */
    static void settle() throws Exception {
        // The checker can post its result shortly after isRunning turns false. The 50 ms real
        // sleep gives that thread time to post, and the 100 ms idle then runs what it posted on
        // the main looper.
        waitFor(() -> !ConnectivityChecker.isRunning());
        Thread.sleep(50);
        idle(100);
    }

    static void idle(long millis) {
        // Advances the paused main looper's clock by millis and runs every task that falls due
        // within that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls for up to 10 s of real time. Each round advances the looper 10 ms before checking
        // the condition, then sleeps 10 ms so background threads make progress. A condition that
        // never holds ends in AssertionError("timed out").
        for (long end = System.nanoTime() + 10_000_000_000L; System.nanoTime() < end; Thread.sleep(10)) {
            idle(10);
            if (done.getAsBoolean()) {
                return;
            }
        }
        throw new AssertionError("timed out");
    }

    static ServerListActivity open() {
        // setup() takes the activity through create, start, resume and visible. The idle then runs
        // work those steps posted.
        ServerListActivity list = Robolectric.buildActivity(ServerListActivity.class).setup().get();
        idle(100);
        return list;
    }

    static List<String> tabs(Activity list) {
        TabLayout tabs = list.findViewById(R.id.layout_tab);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            View custom = tabs.getTabAt(i).getCustomView();
            // A tab with a custom view is read through that view, which is cast to TextView. Any
            // other tab uses its own text.
            titles.add(String.valueOf(custom != null ? ((TextView) custom).getText() : tabs.getTabAt(i).getText()));
        }
        return titles;
    }

    static SwipeRefreshLayout swipe(View page) {
        return page.findViewById(R.id.layout_swipe_refresh);
    }

    /** What a pull-down does once the spinner is dragged far enough: the layout's refresh listener. */
    static void pull(View page) throws Exception {
        // Reads the layout's private listener field by reflection and calls it, which skips the
        // drag gesture. Whether the spinner shows is left to the app's listener. This depends on
        // the support library keeping that field name.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe(page))).onRefresh();
    }

    /** Shows tab i of the server list and returns its page. */
    static View page(Activity list, int i) {
        ViewPager pager = list.findViewById(R.id.view_pager);
        // Switching without smooth scrolling, plus the idle, lets the page's fragment create its
        // view before getView is read.
        pager.setCurrentItem(i, false);
        idle(100);
        return ((FragmentTabAdapter) pager.getAdapter()).getFragment(i).getView();
    }

    /** The texts of a page's rows: country, then area when shown. */
    static List<String> rows(View page) {
        RecyclerView list = page.findViewById(R.id.rv_server);
        List<String> rows = new ArrayList<>();
        // getChildCount counts only the rows the RecyclerView has attached, so rows outside the
        // laid-out area are not listed.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView area = list.getChildAt(i).findViewById(R.id.area_tv);
            // Each entry reads "Country", or "Country/Area" when the area view is visible. For
            // example, "Japan/Tokyo".
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.country_tv)).getText()
                    + (area.getVisibility() == View.VISIBLE ? "/" + area.getText() : ""));
        }
        return rows;
    }

    /** Taps the row whose texts start with or end with text. */
    static void tap(View page, String text) {
        idle(100);
        RecyclerView list = page.findViewById(R.id.rv_server);
        List<String> rows = rows(page);
        for (int i = 0; i < rows.size(); i++) {
            // A prefix match finds entries such as "Optimal Location", and a suffix match finds an
            // area such as "Tokyo" in "Japan/Tokyo". The first match wins. Row i and child i are
            // the same view, since both come from the same attached children.
            if (rows.get(i).startsWith(text) || rows.get(i).endsWith(text)) {
                list.getChildAt(i).performClick();
                return;
            }
        }
        // The message lists the rows that were present, to show what the page held instead.
        throw new AssertionError(text + " not in " + rows);
    }

    static List<String> hosts(List<ServerInfo> servers) {
        List<String> hosts = new ArrayList<>();
        // Hosts keep the list's order, so callers can compare order as well as content.
        servers.forEach(s -> hosts.add(s.getHost()));
        return hosts;
    }
}
