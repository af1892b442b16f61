// Stand-in for the ad library's AdMob native ad: inflates the given layout and takes its clicks.
package co.mellevel.lib.ad.nativead;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class AdmobNativeAd extends SecondaryNativeAd {
    private View adView;

    @Override
    public String getPlatform() {
        return "native_advanced_admob";
    }

    public void show(ViewGroup root, int layoutRes, ViewGroup.LayoutParams params) {
        adView = LayoutInflater.from(root.getContext()).inflate(layoutRes, root, false);
        root.addView(adView, params);
        registerView(adView);
    }

    public void inflateInto(ViewGroup container, int layoutRes) {
        adView = LayoutInflater.from(container.getContext()).inflate(layoutRes, container, false);
        container.addView(adView);
        registerView(adView);
    }

    public void destroy() {
        destroy(false);
    }

    public void destroy(boolean removeView) {
        unregisterView();
        if (removeView && adView != null && adView.getParent() instanceof ViewGroup) {
            ((ViewGroup) adView.getParent()).removeView(adView);
        }
        adView = null;
        release();
    }
}
