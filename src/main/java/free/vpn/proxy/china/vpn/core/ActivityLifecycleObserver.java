/*
 * Drives the "app_return" ad from app-wide activity lifecycle events. When a non-ad activity
 * pauses, it records the pause time in AppContext and asks AdManager to show "app_return". When an
 * activity resumes for a non-VIP user more than 30 seconds after that pause, it shows a loading
 * dialog for 1.2 seconds and then shows the cached "app_return" ad. The inAdActivity flag
 * separates pauses caused by ad screens, so coming back from an ad does not start another round.
 * The observer is hooked up through register, which creates and registers the single instance
 * once.
 */
package free.vpn.proxy.china.vpn.core;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;

import co.mellevel.lib.ad.AdLoader;
import co.mellevel.lib.ad.HomeAdActivity;
import co.mellevel.lib.ad.base.BaseAd;
import co.mellevel.lib.ad.interstitial.NativeInterstitialAd;
import co.mellevel.lib.ad.nativead.BaseNativeAd;
import co.mellevel.lib.ad.nativead.PrimaryNativeAd;
import co.mellevel.lib.ad.nativead.SecondaryNativeAd;
import co.mellevel.lib.rate.activity.ACDataActivity;
import co.mellevel.lib.stat.Analytics;

import com.facebook.ads.AudienceNetworkActivity;
import com.google.android.gms.ads.AdActivity;
import com.mopub.mobileads.MoPubActivity;
import com.mopub.mobileads.MraidVideoPlayerActivity;

import free.vpn.proxy.china.vpn.R;
import free.vpn.proxy.china.vpn.activity.FullNativeAdActivity;
import free.vpn.proxy.china.vpn.common.AdManager;

import java.util.HashMap;
import java.util.Map;

public class ActivityLifecycleObserver implements Application.ActivityLifecycleCallbacks {
    /**
     * Single registered observer; register checks it so repeated calls never add a second
     * lifecycle callback.
     */
    private static ActivityLifecycleObserver instance;
    /**
     * Dialog from the latest showReturnLoading call; a new call replaces the reference, and
     * onActivityDestroyed and onReturnLoadingDone dismiss whatever it holds.
     */
    private ProgressDialog loadingDialog;
    /**
     * True when the last paused activity was an ad screen; showReturnLoading then skips, so
     * returning from an ad does not trigger another return ad.
     */
    private boolean inAdActivity = false;

    public static void register(Application application) {
        if (instance == null) {
            instance = new ActivityLifecycleObserver();
            application.registerActivityLifecycleCallbacks(instance);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {
        // VIP users never get the loading dialog or the return ad.
        if (!AppState.vip) {
            showReturnLoading(activity);
        }
        // Cleared on every resume; onActivityPaused sets it for any non-ad activity, so
        // shouldShowReturnAd is false only between such a pause and the next resume.
        AppContext.getInstance().setSuppressReturnAd(false);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Pausing an ad screen only marks inAdActivity and keeps lastPauseTime, so the stored time
        // stays the moment the app's own screen was left.
        if (activity instanceof AudienceNetworkActivity
            || activity instanceof AdActivity
            || activity instanceof HomeAdActivity
            || activity instanceof FullNativeAdActivity
            || activity instanceof MoPubActivity
            || activity instanceof MraidVideoPlayerActivity) {
            inAdActivity = true;
            return;
        }

        inAdActivity = false;
        AppContext.getInstance().setSuppressReturnAd(true);
        // ACDataActivity still suppresses the return ad, but its pause records no time and shows
        // no ad.
        if (activity instanceof ACDataActivity) {
            return;
        }

        // Compared against the 30-second threshold in showReturnLoading on the next resume.
        AppContext.getInstance().setLastPauseTime(System.currentTimeMillis());
        AdManager.show(activity, "app_return");
    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (loadingDialog != null) loadingDialog.dismiss();
    }

    private void showReturnLoading(Activity activity) {
        long lastPauseTime = AppContext.getInstance().getLastPauseTime();
        if (activity instanceof ACDataActivity) {
            return;
        }

        // Example: pause at t=0 and resume at t=31000 gives 31000 > 30000, so the dialog shows;
        // resume at exactly t=30000 does not. A lastPauseTime of 0 means no pause was recorded
        // yet, so the first launch skips.
        if (!inAdActivity && lastPauseTime != 0 && System.currentTimeMillis() - lastPauseTime > 30 * 1000) {
            loadingDialog = new ProgressDialog(activity);
            loadingDialog.setMessage(activity.getString(R.string.return_loading));
            loadingDialog.setCanceledOnTouchOutside(false);
            loadingDialog.show();
            // The Handler binds to the resuming thread's looper; after 1200 ms the dialog is
            // dismissed and a cached ad may be shown.
            new Handler().postDelayed(() -> onReturnLoadingDone(activity), 1200);
        }
    }

    private void onReturnLoadingDone(Activity activity) {
        if (loadingDialog != null) {
            try {
                // Dismissing can throw once the activity's window is gone; the error is logged
                // with the activity's class name instead of propagating.
                loadingDialog.dismiss();
            } catch (Exception e) {
                Map<String, String> params = new HashMap<>();
                params.put("errorMsg", e.getMessage());
                params.put("activity", activity.getClass().getSimpleName());
                Analytics.logEvent(
                    activity, "dismiss_dialog", params);
            }

            BaseAd ad = AdLoader.getCachedAd(activity, "app_return");
            // VIP is read again here, after the delay, not only at resume time.
            if (ad == null || AppState.vip) return;

            // Only PrimaryNativeAd and SecondaryNativeAd open FullNativeAdActivity; other native
            // types are skipped. NativeInterstitialAd and non-native ads use their own show().
            if (ad instanceof BaseNativeAd && !(ad instanceof NativeInterstitialAd)) {
                if (ad instanceof PrimaryNativeAd || ad instanceof SecondaryNativeAd) {
                    try {
                        // A failed start is sent as an analytics event rather than crashing the
                        // resume flow.
                        FullNativeAdActivity.start(activity, "app_return");
                    } catch (Exception e) {
                        Analytics.sendEvent(
                            activity,
                            "err_show_return_native_ad",
                            "show:" + e);
                    }
                }
            } else {
                ad.show();
            }
        }
    }
}
