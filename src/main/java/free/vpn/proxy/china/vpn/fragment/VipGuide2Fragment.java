/*
 * Shows a dialog that walks through three VIP benefit pages in a ViewPager, with three dot
 * indicators following the selected page and a "use free" link that appears only on the last page.
 * The trial button starts a monthly trial subscription purchase through BillingAgent. The outcome
 * comes back later as a local broadcast, which the inner receiver logs as success or failure. The
 * receiver is registered in onCreate and unregistered in onDestroy, so it listens for the
 * fragment's whole life, not just while the view exists.
 */
package free.vpn.proxy.china.vpn.fragment;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import co.mellevel.lib.VpnManager;
import co.mellevel.lib.rate.anim.AnimatorHelper;
import co.mellevel.lib.vip.billing.BillingAgent;
import co.mellevel.lib.vip.util.BroadcastUtil;

import free.vpn.proxy.china.vpn.R;
import free.vpn.proxy.china.vpn.adapter.ViewPagerAdapter;
import free.vpn.proxy.china.vpn.activity.MainActivity;
import free.vpn.proxy.china.vpn.util.EventTracker;
import free.vpn.proxy.china.vpn.view.VipGuideView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VipGuide2Fragment extends BaseDialogFragment {
    private ViewPager benefitPager;
    /**
     * Page views handed to the adapter; the list is cleared and refilled on every onStart.
     */
    private List<View> guideViews = new ArrayList<>();
    /**
     * The three resource arrays are read in parallel by page index, so each needs exactly three
     * entries to match the loop bound of 3 and the three indicators.
     */
    private int[] guideImages = new int[]{
            R.drawable.img_vip_guide1,
            R.drawable.img_vip_guide2,
            R.drawable.img_vip_guide3
    };

    private int[] mainDescRes = new int[]{
            R.string.vip_guide_main_desc1,
            R.string.vip_guide_main_desc2,
            R.string.vip_guide_main_desc3
    };

    private int[] subDescRes = new int[]{
            R.string.vip_guide_sub_desc1,
            R.string.vip_guide_sub_desc2,
            R.string.vip_guide_sub_desc3
    };

    private TextView useFreeView;
    private ImageView[] indicators = new ImageView[3];
    private Guide2ResultReceiver resultReceiver;

    /**
     * The source tag goes into the arguments bundle under "from", which the framework keeps across
     * fragment recreation, unlike a constructor argument.
     */
    public static VipGuide2Fragment newInstance(String from) {
        Bundle bundle = new Bundle();
        bundle.putString("from", from);

        VipGuide2Fragment fragment = new VipGuide2Fragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_vip_guide2;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.AppTheme);

        EventTracker.logEvent(context, "vip_guide2_show");

        // An existing receiver instance is reused, but registration still happens on every
        // onCreate.
        if (resultReceiver == null) {
            resultReceiver = new Guide2ResultReceiver();
        }
        // Only broadcasts carrying the action BroadcastUtil builds from "play_buy_result" reach
        // the receiver, and LocalBroadcastManager delivers them only within this app's process.
        LocalBroadcastManager.getInstance(context)
                .registerReceiver(resultReceiver, new IntentFilter(BroadcastUtil.buildAction(activity, "play_buy_result")));
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The base call must come first, because rootView is read right after it and returned at
        // the end.
        super.onCreateView(inflater, container, savedInstanceState);
        benefitPager = rootView.findViewById(R.id.vipBenefitVp);
        useFreeView = rootView.findViewById(R.id.useFreeTv);
        indicators[0] = rootView.findViewById(R.id.indicator1);
        indicators[1] = rootView.findViewById(R.id.indicator2);
        indicators[2] = rootView.findViewById(R.id.indicator3);

        benefitPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Positions 0 to 2 map straight onto the indicators: the selected one gets the
                // filled dot and the others the plain dot.
                for (int i = 0; i < 3; i++) {
                    if (i == position) {
                        indicators[i].setImageResource(R.drawable.shape_dot_selected);
                    } else {
                        indicators[i].setImageResource(R.drawable.shape_dot);
                    }
                }

                // Position 2 is the last page. The link is animated and shown each time that page
                // is selected. Leaving the page hides it with INVISIBLE, which keeps its space in
                // the layout.
                if (position == 2) {
                    AnimatorHelper.createAnimator(useFreeView).start();
                    useFreeView.setVisibility(View.VISIBLE);
                } else {
                    // isShown is false when the view or an ancestor is not visible, so a link that
                    // is already hidden is left alone.
                    if (useFreeView.isShown()) {
                        useFreeView.setVisibility(View.INVISIBLE);
                    }
                }
            }
        });

        useFreeView.setOnClickListener(clickListener);
        rootView.findViewById(R.id.startTrialTv).setOnClickListener(clickListener);
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing the field after unregistering lets a later onCreate on the same instance build
        // a fresh receiver.
        if (resultReceiver != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(resultReceiver);
            resultReceiver = null;
        }
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Back presses go through this Dialog subclass so the exit is logged before the dialog is
        // dismissed.
        return new Dialog(context, getTheme()) {
            @Override
            public void onBackPressed() {
                EventTracker.logEvent(context, "vip_guide2_exit");
                dismiss();
            }
        };
    }

    @Override
    public void onStart() {
        super.onStart();

        // onStart can run again after returning to the app, so rebuild the pages from scratch and
        // return to the page the user was on
        int page = benefitPager.getCurrentItem();
        guideViews.clear();
        for (int i = 0; i < 3; i++) {
            VipGuideView guideView = new VipGuideView(context);
            guideView.setContent(guideImages[i], mainDescRes[i], subDescRes[i]);
            guideViews.add(guideView);
        }
        ViewPagerAdapter adapter = new ViewPagerAdapter(guideViews);
        benefitPager.setAdapter(adapter);
        // Passing false switches pages without the slide animation. On the first start
        // getCurrentItem is 0, so the first page shows.
        benefitPager.setCurrentItem(page, false);
    }

    private void handleClick(View view) {
        if (view.getId() == R.id.startTrialTv) {
            // This call only starts the purchase flow; its outcome arrives later through
            // Guide2ResultReceiver.
            BillingAgent.getInstance(activity).purchase("sub_monthly_try", "subs");
            EventTracker.logEvent(context, "vip_guide2_try_click");

        } else if (view.getId() == R.id.useFreeTv) {
            // The host context must be a MainActivity, or the cast below throws
            // ClassCastException.
            EventTracker.logEvent(context, "vip_guide2_close");

            ((MainActivity) context).showSplashOverlay();
            // Dismissal runs 320 ms after the splash overlay is requested, on a Handler tied to
            // the calling thread's looper.
            new Handler().postDelayed(this::dismissDelayed, 320);

        }
    }

    private void dismissDelayed() {
        // dismissAllowingStateLoss does not throw if the activity has already saved its state by
        // the time the delayed call runs.
        dismissAllowingStateLoss();
    }

    /**
     * Field initializers run at construction, so this listener already exists when onCreateView
     * attaches it to both buttons.
     */
    private View.OnClickListener clickListener = view -> handleClick(view);

    private class Guide2ResultReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The parameters record the VIP type and whether the VPN is running at the moment the
            // result arrives.
            Map<String, String> params = new HashMap<>();
            params.put("vip_type", BillingAgent.currentVipType);
            params.put("vpn_connected", String.valueOf(VpnManager.getCachedInstance().isVpnRunning()));
            if (intent.getBooleanExtra("play_buy_successful", false)) {
                EventTracker.logEvent(context, "vip_guide2_succ", params);
            } else {
                // A failure broadcast without a code extra is logged with reason 999.
                int code = intent.getIntExtra("play_buy_failed_code", 999);
                params.put("reason", String.valueOf(code));
                EventTracker.logEvent(context, "vip_guide2_fail", params);
            }
        }
    }
}
