/*
 * Runs the main VPN screen. onCreate wires the views, the navigation drawer and the VPN state
 * listener, then shows either the VIP guide or the splash overlay. The listener turns connect,
 * disconnect and error callbacks into status view codes. It uses attempting and triedHosts to tell
 * a failed attempt from a plain disconnect and to let failover visit each host once.
 * onActivityResult resumes a connect after the prepare screen or after a server was picked, and
 * onDestroy cancels pending connects and detaches the listener.
 */
package free.vpn.proxy.china.vpn.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;

import co.mellevel.lib.ServerInfo;
import co.mellevel.lib.VpnManager;
import co.mellevel.lib.VpnStateListener;
import co.mellevel.lib.fb.activity.ACFeedbackActivity;
import co.mellevel.lib.model.ServerSource;
import co.mellevel.lib.model.ServerStatus;
import co.mellevel.lib.rate.util.MarketUtils;
import co.mellevel.lib.utils.VpnConfig;

import free.vpn.proxy.china.vpn.R;
import free.vpn.proxy.china.vpn.core.AppState;
import free.vpn.proxy.china.vpn.fragment.DisconnectDialogFragment;
import free.vpn.proxy.china.vpn.fragment.NavigationFragment;
import free.vpn.proxy.china.vpn.fragment.SplashFragment;
import free.vpn.proxy.china.vpn.fragment.VipGuideFragment;
import free.vpn.proxy.china.vpn.helper.GuideChecker;
import free.vpn.proxy.china.vpn.util.PrefUtils;
import free.vpn.proxy.china.vpn.view.VpnStatusView;

import java.util.HashSet;
import java.util.Set;

/**
 * Main screen: the status view, the splash overlay and the navigation menu. It turns the VPN
 * callbacks into status view states and starts every other screen.
 */
public class MainActivity extends BaseActivity implements NavigationFragment.NavigationListener {
    private static final int REQUEST_PREPARE = 100;
    private static final int REQUEST_SERVER = 101;

    public boolean destroying;
    private VpnManager vpnManager;
    private VpnStatusView statusView;
    private DrawerLayout drawerLayout;
    private View splashLayout;
    private View appWallView;
    private SplashFragment splashFragment;
    private NavigationFragment navigationFragment;
    private final Handler handler = new Handler();
    // A connect attempt is running that has not succeeded yet; its end is a failure.
    private boolean attempting;
    // Hosts tried in the current attempt, so failover stops once every node had its turn.
    private final Set<String> triedHosts = new HashSet<>();

    /**
     * These callbacks touch statusView, so the listener is added only after onCreate has found the
     * views.
     */
    private final VpnStateListener stateListener = new VpnStateListener() {
        @Override
        public void onPrepared() {
            // Rechecks the account status on every prepare callback as well as at creation.
            checkMaintain();
        }

        @Override
        public void onPrepareIntent(Intent intent) {
            // The result comes back in onActivityResult under REQUEST_PREPARE, which connects only
            // on RESULT_OK.
            startActivityForResult(intent, REQUEST_PREPARE);
        }

        @Override
        public void onConnecting(ServerInfo server) {
            // A new attempt starts with only its first host marked as tried; a null server leaves
            // the set empty, so the first switch target is accepted.
            attempting = true;
            triedHosts.clear();
            if (server != null) triedHosts.add(server.getHost());
            statusView.updateState(102);
        }

        @Override
        public void onConnected(ServerInfo server) {
            attempting = false;
            triedHosts.clear();
            statusView.updateState(103);
        }

        @Override
        public void onDisconnected(ServerInfo server) {
            statusView.hideConnectedAd();
            // A drop while still attempting counts as a failed connect (104); after onConnected
            // has cleared the flag it is a plain disconnect (101). The flag is reset so the next
            // disconnect is judged afresh.
            statusView.updateState(attempting ? 104 : 101);
            attempting = false;
        }

        @Override
        public void onError(int code, String message) {
            // 2: no usable server (busy when the list itself is valid), 3: the tunnel did not start.
            if (code == 2 || code == 3) {
                attempting = false;
                // Example: code 3 gives 104; code 2 gives 106 when isServerValid() is true and 105
                // otherwise. Other codes change neither the state nor the flag.
                statusView.updateState(code == 3 ? 104 : vpnManager.isServerValid() ? 106 : 105);
            }
        }

        @Override
        public void onTrafficUpdate(long sentBytes, long receivedBytes) {
        }

        @Override
        public boolean onSwitchPort(int protocol, int port) {
            // Every port switch is accepted.
            return true;
        }

        @Override
        public boolean onSwitchServer(ServerInfo server) {
            // Set.add returns false for a host already in the set, so a host is refused the second
            // time it comes up. Start on A, a switch to B is accepted, a switch back to A is
            // refused. A null server is always refused.
            return server != null && triedHosts.add(server.getHost());
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Taken before super.onCreate inflates the layout, so the manager instance already exists
        // while the views are built.
        vpnManager = VpnManager.getInstance(this);
        super.onCreate(savedInstanceState);
        // Cached in AppState, which AdManager reads to skip ad loading for VIP users.
        AppState.vip = VpnConfig.isVip();
        // Until the user picks a server, the automatic free entry is the choice.
        if (AppState.vpnInfo == null) {
            AppState.autoSourceKey = ServerSource.FREE.key;
        }

        drawerLayout = findViewById(R.id.drawer_layout);
        splashLayout = findViewById(R.id.layout_splash);
        appWallView = findViewById(R.id.iv_app_wall);
        appWallView.setOnClickListener(v -> showSplashOverlay());
        findViewById(R.id.iv_menu).setOnClickListener(v -> openMenu());
        statusView = findViewById(R.id.vpn_status_view);
        statusView.setOnDisconnectAd(() -> new DisconnectDialogFragment().show(getSupportFragmentManager(), "disconnect"));

        navigationFragment = new NavigationFragment();
        navigationFragment.setNavigationListener(this);
        getSupportFragmentManager().beginTransaction().replace(R.id.layout_navigation, navigationFragment).commit();

        vpnManager.addListener(stateListener);
        // Restores the connected look when the screen opens with the tunnel already running.
        if (vpnManager.isVpnRunning()) {
            statusView.showConnected(true);
        }
        checkMaintain();

        if (GuideChecker.shouldShowGuide(context)) {
            // The time is saved before the guide opens, so GuideChecker.shouldShowGuide returns
            // false for the rest of the local day. At start the splash is shown only when the
            // guide is not.
            PrefUtils.putLong(context, "vip_guide_shown_ms", System.currentTimeMillis());
            VipGuideFragment.newInstance("main").show(getSupportFragmentManager(), "vip_guide");
        } else {
            showSplashOverlay();
        }
    }

    private void checkMaintain() {
        // Shows the notice only when an account is loaded and its status is MAINTAIN; nothing here
        // hides it again.
        if (VpnConfig.account != null && VpnConfig.account.status == ServerStatus.MAINTAIN) {
            statusView.showMaintainNotice();
        }
    }

    private void openMenu() {
        // The navigation fragment is refreshed on every open, not only at creation.
        navigationFragment.refresh();
        drawerLayout.openDrawer(GravityCompat.START);
    }

    public void connectVpn() {
        // Uses the server held in AppState.vpnInfo; until a server has been picked it is null, and
        // the null is passed on as is.
        vpnManager.connect(AppState.vpnInfo);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or refused result, for either request, leaves the tunnel as it is.
        if (resultCode != RESULT_OK) {
            return;
        }
        if (requestCode == REQUEST_PREPARE) {
            connectVpn();
        } else if (requestCode == REQUEST_SERVER && data != null) {
            // The picker returns the chosen node under "select_node"; it becomes the app-wide
            // choice that connectVpn reads.
            AppState.vpnInfo = (ServerInfo) data.getSerializableExtra("select_node");
            statusView.updateLocationText();
            if (vpnManager.isVpnRunning()) {
                // The old tunnel reports its end first; connect after it is down.
                vpnManager.disconnect();
                // The delayed connect is posted on handler, which onDestroy clears, so it never
                // runs after the screen is gone.
                handler.postDelayed(this::connectVpn, 1000);
            } else {
                connectVpn();
            }
        }
    }

    @Override
    public void onMenuAction(int action) {
        drawerLayout.closeDrawer(GravityCompat.START);
        // The drawer closes first for every action; values other than 201 to 205 do nothing else.
        if (action == 201) {
            SubscriptionActivity.start(context, "menu");
        } else if (action == 202) {
            MarketUtils.openMarket(context, getPackageName());
        } else if (action == 203) {
            startActivity(new Intent(context, ACFeedbackActivity.class));
        } else if (action == 204) {
            startActivity(new Intent(context, AboutActivity.class));
        } else if (action == 205) {
            navigationFragment.hideSignFailureHeader();
            connectVpn();
        }
    }

    @Override
    public void onVipChanged(boolean vip) {
        statusView.updateVipStyle(vip);
    }

    /** Puts the splash on top, or brings back the one that shrank into the app-wall icon. */
    public void showSplashOverlay() {
        splashLayout.setVisibility(View.VISIBLE);
        appWallView.setVisibility(View.INVISIBLE);
        // A null fragment means none is attached yet or removeAppWallFragment dropped it;
        // otherwise the existing one replays its entry animation instead of being added again.
        // commitAllowingStateLoss lets this run from a click after the state was saved, without
        // throwing.
        if (splashFragment == null) {
            splashFragment = new SplashFragment();
            getSupportFragmentManager().beginTransaction().replace(R.id.layout_splash, splashFragment).commitAllowingStateLoss();
        } else {
            splashFragment.playEntryAnimation();
        }
    }

    public void hideSplashOverlay() {
        splashLayout.setVisibility(View.GONE);
        // The app-wall icon stays visible while the splash fragment still exists, so a tap can
        // bring the splash back; with no fragment the icon stays hidden.
        appWallView.setVisibility(splashFragment != null ? View.VISIBLE : View.INVISIBLE);
    }

    public void removeAppWallFragment() {
        if (splashFragment != null) {
            getSupportFragmentManager().beginTransaction().remove(splashFragment).commitAllowingStateLoss();
            // Clearing the field makes the next showSplashOverlay create a fresh fragment.
            splashFragment = null;
        }
        appWallView.setVisibility(View.INVISIBLE);
    }

    /** Centre of the app-wall icon, where the splash shrinks to. */
    public float getCenterX() {
        // Example: x 300 and width 48 give 324.
        return appWallView.getX() + appWallView.getWidth() / 2f;
    }

    public float getCenterY() {
        return appWallView.getY() + appWallView.getHeight() / 2f;
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer before it can leave the screen.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // The flag is public so other code can see the screen going away. Pending posts are
        // cleared and the listener removed so no callback reaches released views.
        destroying = true;
        handler.removeCallbacksAndMessages(null);
        vpnManager.removeListener(stateListener);
        statusView.destroyNativeAd();
        super.onDestroy();
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_main;
    }
}
