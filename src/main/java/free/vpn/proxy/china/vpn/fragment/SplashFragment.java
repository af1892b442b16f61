/*
 * Runs the app's splash overlay: a logo reveal, then a native ad in the splash slot, then an
 * animated exit into the main screen. A single Handler runs the steps: message 101 grows the logo
 * clip, 103 polls the ad loader, 102 starts the skip countdown, and 104 runs the update-dialog
 * check. The ad is shown by showAd, and either the countdown ending or a click on the close button
 * or countdown bar leads to dismissWithAnimation. The skipped flag chooses the exit: a fade that
 * removes the overlay, or a shrink toward a point that playEntryAnimation can later reverse. The
 * context must be a MainActivity, because the handler and the animations cast it.
 */
package free.vpn.proxy.china.vpn.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import co.mellevel.lib.VpnManager;
import co.mellevel.lib.ad.AdLoader;
import co.mellevel.lib.ad.base.AdListenerAdapter;
import co.mellevel.lib.ad.base.BaseAd;
import co.mellevel.lib.ad.nativead.AdChoicesNativeAd;
import co.mellevel.lib.ad.nativead.AdmobNativeAd;
import co.mellevel.lib.ad.nativead.BaseNativeAd;
import co.mellevel.lib.ad.nativead.FacebookNativeAd;
import co.mellevel.lib.ad.nativead.FallbackNativeAd;
import co.mellevel.lib.rate.util.MarketUtils;
import co.mellevel.lib.stat.config.OnlineConfig;

import com.facebook.ads.AdChoicesView;
import com.facebook.ads.NativeAd;

import free.vpn.proxy.china.vpn.R;
import free.vpn.proxy.china.vpn.activity.MainActivity;
import free.vpn.proxy.china.vpn.common.AdManager;
import free.vpn.proxy.china.vpn.util.EventTracker;
import free.vpn.proxy.china.vpn.util.PrefUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class SplashFragment extends DialogFragment implements View.OnClickListener {
    private View rootView;
    private ContentLoadingProgressBar loadingBar;
    /**
     * Set when the view is created; the ad poll uses it to hold back a fallback ad for the first
     * five seconds.
     */
    long startTime;
    /**
     * Despite its name, this flag turns true only when the shown ad is clicked, and showAd resets
     * it to false. It stops the countdown from closing the splash, and onStop uses it to force a
     * fade-out exit.
     */
    private boolean adShown = false;
    /**
     * When true, dismissWithAnimation fades the overlay out and removes it. When false, the splash
     * shrinks toward a point and stays in place, hidden, so it can be shown again.
     */
    private boolean skipped = false;

    private ImageView closeButton;
    private ProgressBar countdownBar;


    public boolean isSkipped() {
        return skipped;
    }

    /**
     * Each step posts the next one, so the logo reveal must finish before any ad polling or
     * countdown starts.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // A step still pending when the main screen closes does nothing.
            if (((MainActivity) context).destroying) {
                return false;
            }
            switch (msg.what) {
                // Raises the clip level by logoDelta every 4 ms until it reaches the 10000 maximum
                // of a ClipDrawable. With a step of 100, that takes at least 100 ticks, or about
                // 400 ms.
                case 101:
                    if (logoClip.getLevel() < 10000) {
                        logoClip.setLevel(logoClip.getLevel() + logoDelta);
                        handler.sendEmptyMessageDelayed(101, 4);
                    } else {
                        // 103 is queued ahead of 102. If an ad is ready on the first poll, it is
                        // shown and its countdown starts, so the 102 that follows finds the
                        // animator running and does nothing.
                        handler.sendEmptyMessage(103);//加载广告
                        handler.sendEmptyMessage(102);
                        return false;
                    }
                    break;

                case 102:
                    startCountdown();
                    break;

                case 103:
                    //循环加载广告
                    try {
                        // The poll is repeated every 300 ms for as long as isVisible() is true. It
                        // stops once an ad is accepted, or when dismissWithAnimation removes
                        // pending 103 messages.
                        BaseAd splashAd = AdLoader.getAd(context, "splash", false, false);
                        // A FallbackNativeAd is accepted only after 5 s. For example, one offered
                        // 2 s after startTime is ignored and the poll repeats, while any other ad
                        // type is taken at once.
                        if (splashAd != null && (!(splashAd instanceof FallbackNativeAd) || System.currentTimeMillis() - startTime > 5_000)) {
                            if (splashAd instanceof BaseNativeAd) {
                                showAd((BaseNativeAd) splashAd);
                                // If the countdown from 102 is already running, this call returns
                                // early, so an ad that arrives late does not restart the three
                                // seconds.
                                startCountdown();
                            }
                            return false;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (isVisible()) {
                        handler.sendEmptyMessageDelayed(103, 300);
                    }
                    break;

                // Posted by every dismissWithAnimation call. checkForUpdate applies its own daily
                // and interval limits.
                case 104:
                    checkForUpdate();
                    break;
                default:
                    break;
            }

            return false;
        }
    });

    private TextView adLabel;
    private LinearLayout adLayout;
    private FrameLayout adContainer;
    private ImageView coverImage;
    private ImageView iconImage;
    private TextView actionButton;
    private AlertDialog updateDialog;
    private BaseNativeAd currentAd;

    /**
     * Binds the ad to either the small or the large stub layout, or for AdmobNativeAd to its own
     * inflated layout, and makes it the current ad. playEntryAnimation calls it again with the
     * same ad, so each step has to work on a layout that was already built.
     */
    private void showAd(@NonNull BaseNativeAd ad) {
        if (currentAd != null) {
            currentAd.unregisterView();
        }

        // The large layout is used whenever a cover bitmap or cover URL exists; with neither, the
        // small one is used.
        int layoutId = ad.coverBitmap == null && TextUtils.isEmpty(ad.coverUrl) ? R.id.layout_splash_ad_small : R.id.layout_splash_ad_large;
        ViewStub viewStub = rootView.findViewById(layoutId);
        // After inflate() the stub is gone from the view tree, so a repeat call finds null and
        // keeps the layout inflated the first time.
        if (viewStub != null) viewStub.inflate();

        coverImage = rootView.findViewById(R.id.iv_splash_ad_cover);

        iconImage = rootView.findViewById(R.id.iv_splash_ad_icon);
        FrameLayout adChoiceLayout = rootView.findViewById(R.id.choice_splash_fb);
        TextView titleView = rootView.findViewById(R.id.tv_splash_ad_title);
        TextView summaryView = rootView.findViewById(R.id.tv_splash_ad_desc);
        actionButton = rootView.findViewById(R.id.tv_splash_ad_action);
        loadingBar = rootView.findViewById(R.id.loading_redirect_splash);

        // The AdmobNativeAd path empties the container, so adLayout is put back before another ad
        // is shown.
        if (adContainer.indexOfChild(adLayout) == -1) {
            adContainer.removeAllViews();
            adContainer.addView(adLayout);
        }
        // The tag marks that the fade-in has already run. The shrink exit clears it after a click,
        // so the layout fades in again the next time it is shown.
        if (adLayout.getTag() == null) {
            adLayout.setTag(0);
            ObjectAnimator animator = ObjectAnimator.ofFloat(adLayout, View.ALPHA, 0f, 1f);
            animator.setDuration(200L);
            animator.start();
        }
        adContainer.setVisibility(View.VISIBLE);
        // A fresh ad starts as not clicked, which lets the countdown dismiss the splash again.
        adShown = false;

        // On a click, the view is unregistered and the listener removed, so later taps are not
        // handled a second time. The action text is swapped for a spinner.
        ad.setAdListener(new AdListenerAdapter() {

            @Override
            public void onAdClicked() {
                super.onAdClicked();
                adShown = true;
                ad.unregisterView();
                actionButton.setVisibility(View.INVISIBLE);
                loadingBar.setVisibility(View.VISIBLE);
                // Only a countdown start still waiting in the queue is cancelled. A countdown
                // already running ends without dismissing, because adShown is now true.
                handler.removeMessages(102);
                ad.setAdListener(null);
            }
        });
        adLabel.setVisibility(View.VISIBLE);

        // The AdmobNativeAd layout replaces the container's content, so the action button and
        // spinner used by the click listener are looked up again inside that layout.
        if (ad instanceof AdmobNativeAd) {
            adContainer.removeAllViews();
            ((AdmobNativeAd) ad).inflateInto(adContainer, R.layout.layout_splash_admob_ad);

            actionButton = rootView.findViewById(R.id.ad_call_to_action);
            loadingBar = rootView.findViewById(R.id.progressForwarding);
            adContainer.setPadding(0, EventTracker.dpToPx(context, 24.0f), 0, 0);

            currentAd = ad;
        } else {
            adLayout.setVisibility(View.VISIBLE);

            iconImage.setVisibility(View.VISIBLE);
            loadingBar.setVisibility(View.INVISIBLE);
            actionButton.setVisibility(View.VISIBLE);

            titleView.setText(ad.title);
            summaryView.setText(ad.description);
            actionButton.setText(ad.callToAction);

            // A recycled bitmap is treated as missing. The icon is drawn round only in ads that
            // have no cover URL.
            if (ad.iconBitmap != null && !ad.iconBitmap.isRecycled()) {
                if (TextUtils.isEmpty(ad.coverUrl)) {
                    iconImage.setImageDrawable(toCircularDrawable(ad.iconBitmap));
                } else {
                    iconImage.setImageBitmap(ad.iconBitmap);
                    iconImage.setBackgroundColor(Color.TRANSPARENT);
                }
            } else {
                if (TextUtils.isEmpty(ad.iconUrl)) {
                    iconImage.setImageResource(R.drawable.ic_ad_icon_default);
                    iconImage.setBackgroundColor(Color.TRANSPARENT);
                } else {
                    // The icon is set later, when loading finishes; updateIconForAd skips it if
                    // another ad has become current by then.
                    ad.setOnIconLoadedListener((shownAd, bitmap) -> updateIconForAd(ad, shownAd, bitmap));
                }
            }

            // findViewById returns null when the inflated layout has no cover view, and in that
            // case the cover step is skipped.
            if (coverImage != null) {
                coverImage.setVisibility(View.VISIBLE);
                if (ad.coverBitmap != null && !ad.coverBitmap.isRecycled()) {
                    coverImage.setImageBitmap(ad.coverBitmap);
                } else {
                    if (TextUtils.isEmpty(ad.coverUrl)) {
                        coverImage.setImageResource(R.drawable.native_ad_default_image);
                    } else {
                        coverImage.setImageResource(R.drawable.native_ad_load_image);
                        ad.setOnCoverLoadedListener(this::updateCoverForAd);
                    }

                }
            }

            // FacebookNativeAd makes only the action button clickable; any other ad makes the
            // whole layout clickable.
            boolean facebookAd = ad instanceof FacebookNativeAd;
            if (facebookAd) {
                ad.registerView(actionButton);
            } else {
                ad.registerView(adLayout);
            }

            // Old AdChoices views are cleared first, so a repeated showAd does not stack a second
            // copy.
            if (adChoiceLayout != null) {
                adChoiceLayout.removeAllViews();
            }
            if (adChoiceLayout != null && facebookAd) {
                NativeAd nativeAd = ((FacebookNativeAd) ad).getNativeAd();
                if (nativeAd != null) {
                    AdChoicesView adChoicesView = new AdChoicesView(context, nativeAd, true);
                    adChoiceLayout.addView(adChoicesView);
                }
            } else if (adChoiceLayout != null && ad instanceof AdChoicesNativeAd) {
                ((AdChoicesNativeAd) ad).addAdChoicesView(adChoiceLayout);
            }

            currentAd = ad;

            // The platform is stored only for ads that are neither native_fb nor
            // native_advanced_admob.
            if (!"native_fb".equals(currentAd.getPlatform()) && !"native_advanced_admob".equals(currentAd.getPlatform())) {
                PrefUtils.putString(context, "native_platform_shown", currentAd.getPlatform());
            }
        }

    }

    /**
     * Reads the bitmap from ad.iconBitmap, using the same round or plain rule as showAd. Callbacks
     * for an ad that is no longer current are ignored.
     */
    private void updateIconForAd(@NonNull BaseNativeAd ad, BaseNativeAd shownAd, Bitmap bitmap) {
        if (currentAd != null && currentAd == shownAd) {
            if (TextUtils.isEmpty(ad.coverUrl)) {
                iconImage.setImageDrawable(toCircularDrawable(ad.iconBitmap));
            } else {
                iconImage.setImageBitmap(ad.iconBitmap);
                iconImage.setBackgroundColor(Color.TRANSPARENT);
            }
        }
    }

    /**
     * A late cover is applied only while its ad is still current; otherwise the image of a newer
     * ad would be replaced.
     */
    private void updateCoverForAd(BaseNativeAd shownAd, Bitmap bitmap) {
        if (currentAd != null && currentAd == shownAd) {
            coverImage.setImageBitmap(bitmap);
        }
    }


    /**
     * Wraps the bitmap in a circular rounded drawable for icons shown without a cover.
     */
    private Drawable toCircularDrawable(Bitmap src) {
        RoundedBitmapDrawable roundedBitmapDrawable = RoundedBitmapDrawableFactory.create(getResources(), src);
        roundedBitmapDrawable.setCircular(true);
        return roundedBitmapDrawable;
    }

    private Context context;

    /**
     * endX and endY are the point the shrink moves toward, in the root view's parent coordinates.
     * The fade path ignores them.
     */
    public void dismissWithAnimation(float endX, float endY) {

        handler.sendEmptyMessageDelayed(104, 480);

        // The fade exit runs at most once per 500 ms. It hides the overlay and removes the app
        // wall fragment only after the fade ends, and only while a context is attached.
        if (skipped && rootView != null && System.currentTimeMillis() - lastAnimTime > 500) {
            lastAnimTime = System.currentTimeMillis();
            ((MainActivity) context).supportInvalidateOptionsMenu();
            rootView.animate().alpha(0f).setDuration(240);
            ObjectAnimator alpha = ObjectAnimator.ofFloat(rootView, View.ALPHA, 1f, 0f);
            alpha.setDuration(240);
            alpha.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    if (context != null) {
                        ((MainActivity) context).hideSplashOverlay();
                        ((MainActivity) context).removeAppWallFragment();
                    }
                }
            });
            alpha.start();
            return;
        }

        // Ad polling stops here, so no ad appears during or after the shrink. A repeat call within
        // 1 s skips the animation.
        handler.removeMessages(103);

        // 加限制防止重复触发动画
        if (rootView != null && System.currentTimeMillis() - lastAnimTime > 1_000) {
            lastAnimTime = System.currentTimeMillis();

            ObjectAnimator scaleXSplash = ObjectAnimator.ofFloat(rootView, View.SCALE_X, 1f, 0f);
            ObjectAnimator scaleYSplash = ObjectAnimator.ofFloat(rootView, View.SCALE_Y, 1f, 0f);
            scaleXSplash.setDuration(320);
            scaleYSplash.setDuration(320);

            // The view's centre is moved to the target point. For example, with a width of 1080
            // and endX 900, the translation becomes 900 - 540 = 360.
            ObjectAnimator tx = ObjectAnimator.ofFloat(rootView, View.TRANSLATION_X, 0, endX - rootView.getWidth() / 2);
            ObjectAnimator ty = ObjectAnimator.ofFloat(rootView, View.TRANSLATION_Y, 0, endY - rootView.getHeight() / 2);
            tx.setDuration(220);
            ty.setDuration(220);
            tx.setStartDelay(100);
            ty.setStartDelay(100);

            ObjectAnimator fade = ObjectAnimator.ofFloat(rootView, View.ALPHA, 1f, 0.7f);
            fade.setDuration(320);

            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    // The close button is made visible again and the root view is hidden, not
                    // removed, so playEntryAnimation can bring it back.
                    closeButton.setVisibility(View.VISIBLE);
                    rootView.setVisibility(View.INVISIBLE);
                    // After a click the ad layout is hidden and its fade-in marker cleared, so the
                    // next showAd fades it in again.
                    if (adShown) {
                        adLayout.setTag(null);
                        adLayout.setVisibility(View.INVISIBLE);
                    }
                    if (context != null) {
                        ((MainActivity) context).hideSplashOverlay();
                    }
                }
            });
            animatorSet.playTogether(scaleXSplash, scaleYSplash, fade, tx, ty);
            animatorSet.start();
            ((MainActivity) context).supportInvalidateOptionsMenu();
        }
    }

    /**
     * Time of the last exit animation, used to throttle repeat exits: 500 ms for the fade, 1 s for
     * the shrink.
     */
    private long lastAnimTime;

    /**
     * Reverses the shrink, from whatever translation is left, back to full size and position.
     * Setting skipped means the next dismiss fades the overlay out instead of shrinking it.
     */
    public void playEntryAnimation() {

        if (rootView != null) {
            skipped = true;
            rootView.setVisibility(View.VISIBLE);

            ObjectAnimator scaleXSplash = ObjectAnimator.ofFloat(rootView, View.SCALE_X, 0f, 1f);
            ObjectAnimator scaleYSplash = ObjectAnimator.ofFloat(rootView, View.SCALE_Y, 0f, 1f);
            scaleXSplash.setDuration(320);
            scaleYSplash.setDuration(320);

            ObjectAnimator fade = ObjectAnimator.ofFloat(rootView, View.ALPHA, 0.7f, 1f);
            fade.setDuration(320);

            float currX = rootView.getTranslationX();
            ObjectAnimator tx = ObjectAnimator.ofFloat(rootView, View.TRANSLATION_X, currX, 0);
            float currY = rootView.getTranslationY();
            ObjectAnimator ty = ObjectAnimator.ofFloat(rootView, View.TRANSLATION_Y, currY, 0);
            tx.setDuration(220);
            ty.setDuration(220);
            tx.setStartDelay(100);
            ty.setStartDelay(100);

            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.playTogether(scaleXSplash, scaleYSplash, fade, tx, ty);
            animatorSet.start();

            // The current ad is bound again, which resets its click flag and listener after the
            // earlier exit.
            if (currentAd != null) {
                showAd(currentAd);
            }
        }
    }

    /**
     * Drawable for the logo clip; its level is the part of the logo revealed, from 0 to 10000.
     */
    private ClipDrawable logoClip;
    /**
     * Pixel step added to the clip level on each 101 tick; it comes from a dimension resource,
     * truncated to an int.
     */
    private int logoDelta;
    private ObjectAnimator progressAnimator;

    /**
     * Any click stops the countdown and starts the exit. Only the close button and the countdown
     * bar set skipped; other clicks get the shrink exit.
     */
    @Override
    public void onClick(View v) {
        handler.removeMessages(102);
        // Listeners are removed before cancel(), because cancel() also fires onAnimationEnd, which
        // would otherwise call dismissWithAnimation a second time.
        if (progressAnimator != null) {
            progressAnimator.removeAllListeners();
            progressAnimator.cancel();
        }

        if (v.getId() == R.id.countdown_progressbar
                || v.getId() == R.id.iv_close_splash) {
            skipped = true;
        }

        dismissWithAnimation(((MainActivity) context).getCenterX(), ((MainActivity) context).getCenterY());

        countdownBar.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    /**
     * The splash ad load starts here, before the view exists, so the 103 poll has had time to find
     * it.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (EventTracker.isNetworkUnavailable(context)) {
            VpnManager.getCachedInstance().trackEvent("vpn_0_network_not_available");
        }

        AdManager.loadAd(context, "splash");
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_splash,
                container,
                false);

        if (EventTracker.isAltBackground()) {
            rootView.setBackgroundResource(R.drawable.bg_splash);
        } else {
            rootView.setBackgroundResource(R.drawable.bg_splash);
        }

        return rootView;
    }

    /**
     * Animates the bar's progress from its current value to its maximum over 3 s. When it ends
     * without a click, the splash is dismissed; with no ad shown, skipped is set so that the
     * overlay fades out.
     */
    private void startCountdown() {
        if (progressAnimator != null && progressAnimator.isRunning()) return;

        countdownBar.setVisibility(View.VISIBLE);
        closeButton.setVisibility(View.VISIBLE);

        // ofInt with a single value animates from the current progress. The listener is added
        // after start(), yet it still receives the end event.
        progressAnimator = ObjectAnimator.ofInt(countdownBar, "progress", countdownBar.getMax())
                .setDuration(3000L);
        progressAnimator.start();
        progressAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (!adShown) {
                    if (currentAd == null) {
                        skipped = true;
                    }
                    dismissWithAnimation(((MainActivity) context).getCenterX(), ((MainActivity) context).getCenterY());
                    countdownBar.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    /**
     * startTime has to be set before message 101, because the ad poll that follows compares
     * against it.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        startTime = System.currentTimeMillis();

        initViews();

        logoDelta = (int) getResources().getDimension(R.dimen.splash_logo_delta);
        handler.sendEmptyMessage(101);
    }

    /**
     * Looks up the views and listeners that the handler steps and the exits use. The logo's clip
     * level starts at 0, so it is fully hidden until 101 reveals it.
     */
    private void initViews() {
        closeButton = rootView.findViewById(R.id.iv_close_splash);
        closeButton.setOnClickListener(this);

        countdownBar = rootView.findViewById(R.id.countdown_progressbar);
        countdownBar.setOnClickListener(this);

        adContainer = rootView.findViewById(R.id.layout_splash_ad_container);
        adLayout = rootView.findViewById(R.id.layout_splash_ad);
        adLabel = rootView.findViewById(R.id.tv_ad_label);

        View clipLogo = rootView.findViewById(R.id.clip_logo);
        clipLogo.setBackgroundResource(R.drawable.clip_splash_logo);
        logoClip = (ClipDrawable) clipLogo.getBackground();

        logoClip.setLevel(0);
    }

    /**
     * Runs when a click has sent the user away from the app. The splash is marked skipped so that,
     * once the user comes back, the overlay fades away instead of shrinking.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (adShown) {
            skipped = true;

            dismissWithAnimation(0.f, 0.f);
        }
    }

    /**
     * Shows the update dialog only if every gate passes: network present, app_config holding an
     * enabled update block, an installed version not up to date, the interval elapsed, and the
     * daily count below max_times.
     */
    private void checkForUpdate() {
        if (EventTracker.isNetworkUnavailable(context)) {
            return;
        }
        JSONObject config = OnlineConfig.getConfig("app_config");
        if (config == null) {
            return;
        }

        long lastShowUpdateMillis = PrefUtils.getLong(context, "key_last_show_update_millis");
        // An unset timestamp reads as 0, which is not today, so the count resets to zero. The same
        // 0 also makes the hours check below pass.
        if (!DateUtils.isToday(lastShowUpdateMillis)) {
            PrefUtils.putInt(context, "show_update_times", 0);
        }

        JSONObject updateInfo = config.optJSONObject("update");
        if (updateInfo == null) {
            return;
        }
        boolean enable = updateInfo.optBoolean("enable");
        int maxTimes = updateInfo.optInt("max_times");
        int interval = updateInfo.optInt("interval_hour");
        int latestVersion = updateInfo.optInt("latest_version");
        JSONArray descArray = updateInfo.optJSONArray("desc");

        // The description array is numbered line by line: ["Faster", "Fixes"] becomes "1.
        // Faster\n2. Fixes\n".
        StringBuilder newFeatureBuilder = new StringBuilder();
        if (descArray != null) {
            for (int i = 0; i < descArray.length(); i++) {
                newFeatureBuilder.append(i + 1).append(". ").append(descArray.optString(i)).append("\n");
            }
        }

        int showTimes = PrefUtils.getInt(context, "show_update_times");
        if (!enable) {
            return;
        }

        if (EventTracker.isUpToDate(context, latestVersion)) {
            return;
        }

        // Integer division truncates toward whole hours. For example, 5 h 59 min since the last
        // showing with interval_hour 6 gives 5 - 6 < 0, so nothing is shown.
        long hours = (System.currentTimeMillis() - lastShowUpdateMillis) / 1000 / 60 / 60;
        if (hours - interval < 0) {
            return;
        }

        // A missing max_times reads as 0, which stops the dialog every time.
        if (showTimes >= maxTimes) {
            return;
        }

        // The timestamp and count are stored only after the dialog is shown, so a failed gate does
        // not use up the day's quota.
        showUpdateDialog(newFeatureBuilder.toString());

        PrefUtils.putLong(context, "key_last_show_update_millis", System.currentTimeMillis());
        PrefUtils.putInt(context, "show_update_times", ++showTimes);
    }

    /**
     * The view is inflated with no parent, since the AlertDialog supplies its own container;
     * setView attaches it there.
     */
    private void showUpdateDialog(String desc) {
        @SuppressLint("InflateParams")
        View layoutView = LayoutInflater.from(context).inflate(R.layout.layout_update_dialog, null);
        TextView textView = layoutView.findViewById(R.id.tv_update_desc);
        textView.setText(desc);
        updateDialog = new AlertDialog.Builder(context).setView(layoutView).create();

        // The close button only dismisses the dialog; the confirm button opens the store page for
        // this package and then dismisses it.
        layoutView.findViewById(R.id.iv_close_update).setOnClickListener(v -> dismissUpdateDialog(v));
        layoutView.findViewById(R.id.tv_update_sure).setOnClickListener(v -> openRatingPage(v));

        if (updateDialog != null && !updateDialog.isShowing()) {
            updateDialog.show();
        }
    }

    private void dismissUpdateDialog(View view) {
        if (updateDialog != null && updateDialog.isShowing()) {
            updateDialog.dismiss();
        }
    }

    private void openRatingPage(View view) {
        MarketUtils.openMarket(context, context.getPackageName());

        if (updateDialog != null && updateDialog.isShowing()) {
            updateDialog.dismiss();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The listener is cleared first, so a click that arrives late cannot touch views that are
        // already destroyed. Each ad type is then released through its own destroy method.
        if (currentAd != null) {
            currentAd.setAdListener(null);

            if (currentAd instanceof AdmobNativeAd) {
                ((AdmobNativeAd) currentAd).destroy(true);
            } else if (currentAd instanceof AdChoicesNativeAd) {
                ((AdChoicesNativeAd) currentAd).destroy();
            }
            // An icon or cover that loads later no longer matches the current ad.
            currentAd = null;
        }
    }
}
