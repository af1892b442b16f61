/*
 * Shows the server list as tabs in a ViewPager, one ServerListFragment per server source: VIP and
 * FREE always, plus an EXT tab in front when the server config names an extended server. The tabs
 * are built shortly after onCreate through a delayed handler message. StepReceiver rebuilds them
 * when a step-104 broadcast shows the EXT server appearing or disappearing. fragments, tabTitles
 * and hasExtServer must stay in step: index 0 is the EXT page exactly when hasExtServer is true.
 * Two more receivers log purchase results and react to VIP verification, and onDestroy unregisters
 * the receivers and clears pending messages.
 */
package free.vpn.proxy.china.vpn.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import co.mellevel.lib.VpnManager;
import co.mellevel.lib.model.ServerSource;
import co.mellevel.lib.net.ConnectivityChecker;
import co.mellevel.lib.utils.ServerConfigManager;
import co.mellevel.lib.utils.VpnActions;
import co.mellevel.lib.utils.VpnConfig;
import co.mellevel.lib.vip.billing.BillingAgent;
import co.mellevel.lib.vip.receiver.VipOrderVerifiedReceiver;
import co.mellevel.lib.vip.util.BroadcastUtil;

import free.vpn.proxy.china.vpn.R;
import free.vpn.proxy.china.vpn.adapter.FragmentTabAdapter;
import free.vpn.proxy.china.vpn.core.AppState;
import free.vpn.proxy.china.vpn.fragment.ServerListFragment;
import free.vpn.proxy.china.vpn.util.PrefUtils;
import free.vpn.proxy.china.vpn.util.EventTracker;
import free.vpn.proxy.china.vpn.util.ToastHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ServerListActivity extends BaseActivity {

    /**
     * Parallel to tabTitles; both lists are edited together at the same indices so each title
     * matches its page.
     */
    private List<ServerListFragment> fragments = new ArrayList<>();
    private List<String> tabTitles = new ArrayList<>();
    private FragmentTabAdapter pagerAdapter;
    private StepReceiver stepReceiver;
    private BuyResultReceiver buyResultReceiver;

    /**
     * Name of the EXT server last seen; page-selection logging compares tab text against it.
     */
    private String extServerName = null;
    /**
     * True while fragment index 0 is the EXT page; StepReceiver compares it with fresh config to
     * decide whether to rebuild.
     */
    private boolean hasExtServer;
    /**
     * AB flag read once in onCreate; when set, several stat names get a "_b" suffix, and it is
     * passed to each fragment.
     */
    boolean abVariant;

    private final int billingMessage = 101;
    private final int refreshMessage = 102;

    /**
     * Messages run on the main thread; returning false lets Handler fall through to its own
     * handleMessage, which does nothing here.
     */
    private Handler handler = new Handler(message -> ServerListActivity.this.handleMessage(message));

    private VipOrderVerifiedReceiver.Listener vipVerifiedCallback = () -> ServerListActivity.this.onVipOrderVerified();

    private TabLayout tabLayout;


    private ViewPager viewPager;

    /**
     * billingMessage starts BillingAgent and refreshMessage builds the tabs; any other what value
     * is ignored.
     */
    private boolean handleMessage(Message message) {
        if (message.what == billingMessage) {
            BillingAgent.init(this);
        } else if (message.what == refreshMessage) {
            setupTabs();
        }

        return false;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The static VIP flag is refreshed from VpnConfig on each creation and decides below
        // whether billing and the verified-order listener are set up.
        AppState.vip = VpnConfig.isVip();
        abVariant = PrefUtils.isAbVariant(context);

        initViews();

        if (stepReceiver == null) {
            stepReceiver = new StepReceiver();
            // Registered globally for the step action, unlike the purchase receiver, which uses
            // LocalBroadcastManager; onDestroy undoes both.
            registerReceiver(stepReceiver, new IntentFilter(VpnActions.getStepAction()));
        }

        if (buyResultReceiver == null) {
            buyResultReceiver = new BuyResultReceiver();
        }

        LocalBroadcastManager.getInstance(context).registerReceiver(buyResultReceiver,
                new IntentFilter(BroadcastUtil.buildAction(context, "play_buy_result")));

        if (!AppState.vip) {
            VipOrderVerifiedReceiver.register(context, vipVerifiedCallback);
            // Non-VIP users only: billing starts one second later through the handler.
            handler.sendEmptyMessageDelayed(billingMessage, 1000);
        }
    }

    private void initViews() {
        tabLayout = findViewById(R.id.layout_tab);
        viewPager = findViewById(R.id.view_pager);

        // Tab setup waits 24 ms through the handler instead of running inline, so it runs after
        // onCreate returns.
        handler.sendEmptyMessageDelayed(refreshMessage, 24);
    }

    /**
     * Appends to fragments and tabTitles, so it must run only once per activity or pages would be
     * duplicated. With an EXT name, the pages are EXT, VIP and FREE, titled with that name,
     * main_fast and network_free_server; without one, only VIP and FREE.
     */
    private void setupTabs() {
        extServerName = ServerConfigManager.getInstance().getExtServerName();
        hasExtServer = !TextUtils.isEmpty(extServerName);
        if (hasExtServer) {
            fragments.add(ServerListFragment.newInstance(ServerSource.EXT, abVariant));
            tabTitles.add(extServerName);
            EventTracker.logEvent(context, EventTracker.buildStatName(context, R.string.stat_vip_show, "server_festival"));
        } else {
            String statName = EventTracker.buildStatName(context, R.string.stat_vip_show, "server");
            // Without an EXT tab the VIP tab comes first, so its show event goes through
            // trackEventOnce, with "_b" in the AB variant.
            EventTracker.trackEventOnce(context, abVariant ? statName + "_b" : statName);
        }
        fragments.add(ServerListFragment.newInstance(ServerSource.VIP, abVariant));
        fragments.add(ServerListFragment.newInstance(ServerSource.FREE, abVariant));
        tabTitles.add(getString(R.string.main_fast));
        tabTitles.add(getString(R.string.network_free_server));

        pagerAdapter = new FragmentTabAdapter(getSupportFragmentManager(), fragments);
        viewPager.setAdapter(pagerAdapter);

        viewPager.addOnPageChangeListener(pageChangeListener);
        // setupWithViewPager creates the tabs from the adapter, so refreshTabTitles runs after it
        // to label them from tabTitles.
        tabLayout.setupWithViewPager(viewPager);

        refreshTabTitles();
    }

    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            if (pagerAdapter != null) {
                // The newly selected page's refresh indicator follows whether ConnectivityChecker
                // is still running.
                pagerAdapter.getFragment(position).setRefreshing(ConnectivityChecker.isRunning());
            }

            TabLayout.Tab tab = tabLayout.getTabAt(position);
            if (tab == null || tab.getText() == null) {
                return;
            }

            String title = tab.getText().toString();
            // The selected tab is identified by its text, not its position, because the EXT tab
            // shifts the others by one.
            if (title.equals(extServerName)) {
                EventTracker.logEvent(context, EventTracker.buildStatName(context, R.string.stat_vip_show, "server_festival"));
            } else if (title.equals(getString(R.string.main_fast))) {
                EventTracker.logEvent(context, EventTracker.buildStatName(context, R.string.stat_vip_show, "server"));
            } else if (title.equals(getString(R.string.network_free_server))) {
                String statName = EventTracker.buildStatName(context, R.string.stat_vip_show, "free");
                EventTracker.logEvent(context, abVariant ? statName + "_b" : statName);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    @Override
    protected void onDestroy() {
        if (stepReceiver != null) {
            unregisterReceiver(stepReceiver);
            stepReceiver = null;
        }

        VipOrderVerifiedReceiver.unregister(context, vipVerifiedCallback);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(buyResultReceiver);
        buyResultReceiver = null;
        // Drops pending billing or refresh messages so they cannot run against a destroyed
        // activity.
        handler.removeCallbacksAndMessages(null);

        super.onDestroy();
    }

    private View createExtTabView() {
        TextView textView = new TextView(context);

        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        textView.setLayoutParams(params);

        textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.selector_tab_world_cup, 0, 0, 0);
        textView.setText(extServerName);
        textView.setSingleLine(true);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        textView.setAllCaps(true);
        textView.setGravity(Gravity.CENTER);
        textView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        textView.setTextColor(ContextCompat.getColorStateList(context, R.color.color_tab_text_world_cup));
        textView.setCompoundDrawablePadding(EventTracker.dpToPx(context, 8f));

        return textView;
    }

    /**
     * Hides the try-free label when the current layout contains one, then shows a toast.
     */
    private void onVipOrderVerified() {
        if (findViewById(R.id.server_try_free_tv) != null) {
            findViewById(R.id.server_try_free_tv).setVisibility(View.INVISIBLE);
        }

        ToastHelper.getInstance().show(context, "Sample VPN is refreshing servers");
    }

    /**
     * Records only successful purchases. The stat name follows the purchase source in AppState,
     * plus "_b" in the AB variant, and the params carry the VIP type and whether the VPN is
     * running.
     */
    class BuyResultReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The params are built for every broadcast but used only on success; a purchase source
            // matching none of the three branches logs nothing.
            Map<String, String> params = new HashMap<>();
            params.put("vip_type", BillingAgent.currentVipType);
            params.put("vpn_connected", String.valueOf(VpnManager.getCachedInstance().isVpnRunning()));

            if (intent.getBooleanExtra("play_buy_successful", false)) {
                if (ServerSource.EXT == AppState.purchaseSource) {
                    String statName = EventTracker.buildStatName(context, R.string.stat_vip_try_succ, "server_festival");
                    EventTracker.logEvent(context, abVariant ? statName + "_b" : statName, params);
                } else if (ServerSource.VIP == AppState.purchaseSource) {
                    String statName = EventTracker.buildStatName(context, R.string.stat_vip_try_succ, "server");
                    EventTracker.logEvent(context, abVariant ? statName + "_b" : statName, params);
                } else if (ServerSource.FREE == AppState.purchaseSource) {
                    String statName = EventTracker.buildStatName(context, R.string.stat_vip_try_succ, "free");
                    EventTracker.logEvent(context, abVariant ? statName + "_b" : statName, params);
                }
            }
        }
    }

    class StepReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only step 104 is handled; a missing extra reads as 0 and is ignored.
            int step = intent.getIntExtra("step", 0);
            if (step == 104) {
                for (ServerListFragment fragment : fragments) {
                    // Every page stops its refresh indicator first.
                    fragment.setRefreshing(false);
                }

                String extServerName = ServerConfigManager.getInstance().getExtServerName();
                // Rebuild the pages only when the ext tab appears or disappears
                if (hasExtServer == TextUtils.isEmpty(extServerName)) {
                    if (!TextUtils.isEmpty(extServerName)) {
                        // Inserting at index 0 in both lists puts the EXT page and title first,
                        // matching the layout setupTabs builds.
                        fragments.add(0, ServerListFragment.newInstance(ServerSource.EXT, abVariant));
                        tabTitles.add(0, extServerName);
                        ServerListActivity.this.extServerName = extServerName;
                        hasExtServer = true;
                    } else {
                        fragments.remove(0);
                        tabTitles.remove(0);
                        hasExtServer = false;
                    }

                    // A new adapter is set instead of notifying the old one, because pages were
                    // inserted or removed at the front.
                    pagerAdapter = new FragmentTabAdapter(getSupportFragmentManager(), fragments);
                    viewPager.setAdapter(pagerAdapter);
                } else if (pagerAdapter != null) {
                    pagerAdapter.notifyDataSetChanged();
                }

                // Titles and the EXT custom view are applied again after each step-104 update.
                refreshTabTitles();


            }
        }
    }

    /**
     * Labels each tab from tabTitles by index, skipping missing tabs, then replaces tab 0's view
     * with the custom EXT view when that tab exists.
     */
    private void refreshTabTitles() {
        for (int i = 0; i < tabTitles.size(); i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            if (tab != null) {
                tab.setText(tabTitles.get(i));
            }
        }

        if (hasExtServer) {
            TabLayout.Tab tab = tabLayout.getTabAt(0);
            if (tab != null) {
                View tabView = createExtTabView();
                tab.setCustomView(tabView);
            }
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_server_list;
    }
}
