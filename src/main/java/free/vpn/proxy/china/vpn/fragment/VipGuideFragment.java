/*
 * Shows a single VIP offer dialog with a trial button and a close button, and logs show, click,
 * close and purchase-result events. The trial button starts the monthly trial subscription through
 * BillingAgent. A local broadcast receiver, registered in onCreate and removed in onDestroy, logs
 * the purchase outcome. Closing either opens the second guide dialog or asks MainActivity for its
 * splash overlay, and then dismisses this dialog after a short delay.
 */
package free.vpn.proxy.china.vpn.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import co.mellevel.lib.VpnManager;
import co.mellevel.lib.vip.billing.BillingAgent;
import co.mellevel.lib.vip.util.BroadcastUtil;

import free.vpn.proxy.china.vpn.R;
import free.vpn.proxy.china.vpn.activity.MainActivity;
import free.vpn.proxy.china.vpn.helper.GuideChecker;
import free.vpn.proxy.china.vpn.util.EventTracker;

import java.util.HashMap;
import java.util.Map;

public class VipGuideFragment extends BaseDialogFragment {
    /**
     * Stays true until the close button is tapped. While it is true, onDestroy logs a close, so a
     * dismissal by any other path is still counted exactly once.
     */
    private boolean trackCloseOnDestroy = true;
    private GuideResultReceiver resultReceiver;

    public static VipGuideFragment newInstance(String from) {
        Bundle bundle = new Bundle();
        bundle.putString("from", from);

        VipGuideFragment fragment = new VipGuideFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.AppTheme);

        if (resultReceiver == null) {
            resultReceiver = new GuideResultReceiver();
        }
        // Only broadcasts carrying the action built from "play_buy_result" reach this receiver.
        LocalBroadcastManager.getInstance(context)
                .registerReceiver(resultReceiver, new IntentFilter(BroadcastUtil.buildAction(context, "play_buy_result")));

        EventTracker.logEvent(context, "vip_guide_show");
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The base call must come first, because rootView is read right after it.
        super.onCreateView(inflater, container, savedInstanceState);
        rootView.findViewById(R.id.close_iv).setOnClickListener(clickListener);
        rootView.findViewById(R.id.vip_trial_tv).setOnClickListener(clickListener);
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (trackCloseOnDestroy) {
            EventTracker.logEvent(context, "vip_guide_close");
        }

        // Unregistering here, paired with the registration in onCreate, keeps the receiver
        // listening as long as the fragment exists, even after its view is gone.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(resultReceiver);
        resultReceiver = null;
    }

    private void handleClick(View view) {
        int id = view.getId();
        // Each trial tap starts a new purchase flow, and the result reaches GuideResultReceiver.
        if (id == R.id.vip_trial_tv) {
            BillingAgent.getInstance(activity).purchase("sub_monthly_try", "subs");
            EventTracker.logEvent(context, "vip_guide_click");

        } else if (id == R.id.close_iv && trackCloseOnDestroy) {
            // Cleared before logging so the onDestroy path does not record this close a second
            // time, and a second tap before the dismiss runs does nothing.
            trackCloseOnDestroy = false;
            EventTracker.logEvent(context, "vip_guide_close");

            // The second guide is shown while this dialog is still up, and this one dismisses 320
            // ms later, so the two overlap briefly. The context must be a FragmentActivity, or a
            // MainActivity on the else path, or the casts throw ClassCastException.
            if (GuideChecker.shouldShowSecondGuide(context)) {
                VipGuide2Fragment.newInstance("guide2").show(((FragmentActivity) context).getSupportFragmentManager(), "guide2");
            } else {
                ((MainActivity) context).showSplashOverlay();
            }
            new Handler().postDelayed(this::dismissDelayed, 320);
        }
    }

    private void dismissDelayed() {
        // dismissAllowingStateLoss does not throw if the activity has already saved its state by
        // the time the delayed call runs.
        dismissAllowingStateLoss();
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_vip_guide;
    }

    private View.OnClickListener clickListener = view -> handleClick(view);

    private class GuideResultReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Map<String, String> params = new HashMap<>();
            params.put("vip_type", BillingAgent.currentVipType);
            params.put("vpn_connected", String.valueOf(VpnManager.getCachedInstance().isVpnRunning()));
            if (intent.getBooleanExtra("play_buy_successful", false)) {
                EventTracker.logEvent(context, "vip_guide_succ", params);
            } else {
                // A failure broadcast without a code extra is logged with reason 999.
                int code = intent.getIntExtra("play_buy_failed_code", 999);
                params.put("reason", String.valueOf(code));
                EventTracker.logEvent(context, "vip_guide_fail", params);
            }
        }
    }
}
