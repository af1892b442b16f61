/*
 * Confirmation dialog for disconnecting the VPN that can also show a cached native ad.
 * onViewCreated wires the ad view and the two buttons, and onStart sizes the window to the screen
 * width with a transparent background and makes it non-cancelable. onResume fetches the cached ad
 * for non-VIP users and either binds it or hides the view, and onStop detaches the listener and
 * releases the ad.
 */
package free.vpn.proxy.china.vpn.fragment;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import co.mellevel.lib.VpnManager;
import co.mellevel.lib.ad.AdLoader;
import co.mellevel.lib.ad.base.BaseAd;
import co.mellevel.lib.ad.nativead.BaseNativeAd;

import free.vpn.proxy.china.vpn.R;
import free.vpn.proxy.china.vpn.core.AppState;
import free.vpn.proxy.china.vpn.view.NativeAdView;

public class DisconnectDialogFragment extends BaseDialogFragment {
    private NativeAdView nativeAdView;
    private BaseAd nativeAd;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The dialog has no title bar, and the Holo light min-width theme sets the base window
        // look before onStart overrides its size.
        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog_MinWidth);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        nativeAdView = view.findViewById(R.id.native_ad_view);
        nativeAdView.setLayoutRes(R.layout.layout_native_ad_view);
        view.findViewById(R.id.disconnect_done_tv).setOnClickListener(clickListener);
        view.findViewById(R.id.disconnect_cancel_tv).setOnClickListener(clickListener);
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null && dialog.getWindow() != null) {
            DisplayMetrics dm = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
            dialog.getWindow().setLayout(dm.widthPixels, ViewGroup.LayoutParams.MATCH_PARENT);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Back presses and outside touches cannot close the dialog, so the user has to pick
            // one of the two buttons.
            dialog.setCancelable(false);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (nativeAd != null) {
            nativeAd.setAdListener(null);
            nativeAd.release();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (!AppState.vip) {
            nativeAd = AdLoader.getCachedAd(context, "vpn_disconnected");
        }

        // With no ad, INVISIBLE hides the view but keeps its space, so the dialog layout does not
        // shift.
        if (nativeAd == null) {
            nativeAdView.setVisibility(View.INVISIBLE);
        } else {
            // The cast requires the ad cached for the "vpn_disconnected" placement to be a native
            // ad.
            nativeAdView.bindAd("disconnect", (BaseNativeAd) nativeAd);
        }
    }

    private View.OnClickListener clickListener = view -> onButtonClick(view);

    private void onButtonClick(View view) {
        switch (view.getId()) {
            // There is no break here, so after disconnecting, execution falls into the cancel case
            // and the dialog is dismissed either way.
            case R.id.disconnect_done_tv:
                VpnManager.getCachedInstance().disconnect();
            case R.id.disconnect_cancel_tv:
                // Allowing state loss keeps the dismissal from throwing if the click arrives after
                // the fragment's state was saved.
                dismissAllowingStateLoss();
                break;
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_disconnect;
    }
}
