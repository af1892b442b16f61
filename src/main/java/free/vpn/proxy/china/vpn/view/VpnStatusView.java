/*
 * Draws the VPN home status screen and moves it between disconnected, connecting and connected
 * looks as state codes arrive through updateState. While connecting, a two-phase progress sweep
 * runs. If its long second phase ends with no VPN running, the attempt counts as failed, is
 * reported, and is handed to RegionBlocker, which may retry, open the server list or open
 * feedback. After a connect, a short finishing sweep and helmet slides run, then delayed handler
 * messages queue a rate dialog or native and full-screen ads, which poll again while AppContext
 * allows it. The handler, the animator field and failCount are shared by all these paths, and the
 * context must be a MainActivity for the casts used by clicks and the rate dialog.
 */
package free.vpn.proxy.china.vpn.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import co.mellevel.lib.VpnManager;
import co.mellevel.lib.ad.AdLoader;
import co.mellevel.lib.ad.base.BaseAd;
import co.mellevel.lib.ad.fullscreen.FullScreenAd;
import co.mellevel.lib.ad.nativead.BaseNativeAd;
import co.mellevel.lib.fb.activity.ACFeedbackActivity;
import co.mellevel.lib.rate.FeedbackCallback;
import co.mellevel.lib.rate.RateDialog;
import co.mellevel.lib.rate.RateHelper;
import co.mellevel.lib.stat.Analytics;
import co.mellevel.lib.utils.ServerConfigManager;
import co.mellevel.lib.utils.VpnConfig;
import co.mellevel.lib.vip.billing.BillingAgent;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import free.vpn.proxy.china.vpn.R;
import free.vpn.proxy.china.vpn.activity.FullNativeAdActivity;
import free.vpn.proxy.china.vpn.activity.MainActivity;
import free.vpn.proxy.china.vpn.activity.ServerListActivity;
import free.vpn.proxy.china.vpn.core.AppContext;
import free.vpn.proxy.china.vpn.core.AppState;
import free.vpn.proxy.china.vpn.common.AdManager;
import free.vpn.proxy.china.vpn.common.AnimationEndListener;
import free.vpn.proxy.china.vpn.helper.RegionBlocker;
import free.vpn.proxy.china.vpn.utils.AnimHelper;
import free.vpn.proxy.china.vpn.util.EventTracker;
import free.vpn.proxy.china.vpn.util.PrefUtils;
import free.vpn.proxy.china.vpn.util.ToastHelper;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Inflates its own layout into itself with attachToRoot set to true, so the bound views are
 * children of this ConstraintLayout.
 */
public class VpnStatusView extends ConstraintLayout {
    /**
     * Kept from the constructor and cast to MainActivity, Activity or FragmentActivity in the
     * click, dialog and server-list paths.
     */
    private Context context;
    private TextView serverLocationTv;
    private RotatingImageView earthIv;
    private ImageView earthPendantIv;
    private ImageView shadowIv;
    private ImageView topHelmetIv;
    private ImageView leftHelmetIv;
    private ImageView rightHelmetIv;
    private ImageView connectIv;
    private ImageView eyeIv;
    private ProgressBar connectingProgress;
    private ImageView statusTipsIv;
    private ImageView connectedTipsIv;
    private FrameLayout connectedAdLayout;
    private TextView vipBuyEntranceTv;
    private LinearLayout maintainLayout;
    /**
     * Holds whichever progress phase is current. It stays null until the first sweep starts, is
     * replaced when phase one ends, and is replaced again by the finishing sweep in showConnected.
     */
    private Animator animator;
    /**
     * The cached VpnManager taken in initView. It answers isVpnRunning and isConnected for clicks,
     * ad gating and failure detection.
     */
    private VpnManager connectionManager;
    private ViewChangeListener viewChangeListener;
    private RegionBlocker.Callback connectFailListener;
    private DisconnectAdListener disconnectAdListener;
    /**
     * The Handler(Callback) constructor binds to the looper of the thread that builds the view, so
     * these messages run on that thread. Returning false also lets Handler.handleMessage run,
     * which does nothing for a plain Handler.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_HIDE_CONNECTED_TOAST:
                    connectedTipsIv.setVisibility(GONE);
                    break;
                case MSG_SHOW_CONNECTED_AD:
                    // If no native ad is ready, this polls again every 300 ms while
                    // shouldShowReturnAd holds. showDisconnected ends the loop by removing queued
                    // MSG_SHOW_CONNECTED_AD messages.
                    BaseNativeAd nativeAd = (BaseNativeAd) AdLoader.getAd(context, "vpn_connected_native", false, false);
                    if (nativeAd != null) {
                        showConnectedAd(nativeAd);
                    } else {
                        if (AppContext.getInstance().shouldShowReturnAd()) {
                            handler.sendEmptyMessageDelayed(MSG_SHOW_CONNECTED_AD, 300);
                        }
                    }
                    break;
                case MSG_SHOW_RATE:
                    RateDialog dialog = RateHelper.createDialog(context, "conn_succ");
                    if (dialog != null) {
                        dialog.setFeedbackCallback(new FeedbackCallback() {
                            @Override
                            public void onFeedbackClick() {
                                context.startActivity(new Intent(context, ACFeedbackActivity.class));
                            }
                        });
                        // The destroying flag and the isAdded check keep the dialog off a closing
                        // activity and stop it from being added twice. commitAllowingStateLoss
                        // lets the add go through even after the activity has saved its state.
                        MainActivity activity = (MainActivity) context;
                        if (!activity.destroying && !dialog.isAdded()) {
                            activity.getSupportFragmentManager().beginTransaction().add(dialog, "rate_conn_succ").commitAllowingStateLoss();
                        }
                    }
                    break;
                case MSG_SHOW_CONNECTED_FULL:
                    // VIP users skip the first full-screen attempt entirely, so no retry is queued
                    // for them either.
                    if (!AppState.vip) {
                        showFullAd();
                    }
                    break;
                case MSG_SHOW_CONNECTED_FULL2:
                    // Tries full2 first and falls back to full. placementName tracks which
                    // placement supplied the ad, so FullNativeAdActivity opens the matching one.
                    String placementName = "vpn_connected_full2";
                    BaseAd fullAd2 = AdLoader.getAd(context, placementName, false, false);
                    if (fullAd2 == null) {
                        placementName = "vpn_connected_full";
                        fullAd2 = AdLoader.getAd(context, placementName, false, false);
                    }

                    if (fullAd2 != null) {
                        // When an ad exists but the user is VIP, nothing is shown and no retry is
                        // queued.
                        if (!AppState.vip) {
                            if (fullAd2 instanceof BaseNativeAd) {
                                FullNativeAdActivity.start(context, placementName);
                            } else {
                                fullAd2.show();
                            }
                        }
                    } else {
                        // With no ad from either placement, this polls every 320 ms for as long as
                        // shouldShowReturnAd holds.
                        if (AppContext.getInstance().shouldShowReturnAd()) {
                            handler.sendEmptyMessageDelayed(MSG_SHOW_CONNECTED_FULL2, 320);
                        }
                    }
                    break;
                default:
                    break;
            }
            return false;
        }
    });

    /**
     * Counts consecutive failed attempts. It is passed to RegionBlocker, stored through
     * ServerConfigManager, and reset only in showConnected.
     */
    private int failCount = 0;
    /**
     * Attached only to the second, long progress phase. It removes its own listeners first, so it
     * acts at most once per animator.
     */
    private AnimatorListenerAdapter animatorListener = new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
            animation.removeAllListeners();
            // Reaching the end of the long progress sweep without a running VPN counts as one
            // failed attempt. failCount grows until showConnected resets it to 0.
            if (!connectionManager.isVpnRunning()) {
                connectionManager.disconnect();
                failCount++;
                onConnectFailed();
                ServerConfigManager.getInstance().setConnectFailCount(failCount);
                // The failure event carries only the host. The map built below adds the host again
                // plus the first-open flag for a second event.
                connectionManager.trackEvent("vpn_4_connect_fail", "host", connectionManager.getCurrentServer().getHost());

                // A capacity of 2 with a load factor of 1.0 holds the two entries without a
                // resize.
                Map<String, String> map = new HashMap<>(2, 1.0f);
                map.put("host", connectionManager.getCurrentServer().getHost());
                map.put("first_open", String.valueOf(co.mellevel.lib.utils.AppState.getInstance().isFirstOpen()));
                connectionManager.trackEvent("vpn_4_connect_start", map);
            }
        }
    };

    private NativeAdView nativeAdView;

    /**
     * The XML inflation constructor, which delegates with a defStyleAttr of 0.
     */
    public VpnStatusView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VpnStatusView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initView();
    }

    /**
     * Returns early if the user tapped the got-it button earlier on the same calendar day in the
     * device's time zone. A tap at 23:50 followed by a call at 00:10 the next day shows the notice
     * again. A stored value of 0 means the button was never tapped.
     */
    public void showMaintainNotice() {
        long lastTime = PrefUtils.getLong(context, "click_known_maintain_ms");
        if (lastTime != 0) {
            Calendar now = Calendar.getInstance();
            Calendar last = Calendar.getInstance();
            last.setTimeInMillis(lastTime);
            if (now.get(Calendar.YEAR) == last.get(Calendar.YEAR)
                    && now.get(Calendar.MONTH) == last.get(Calendar.MONTH)
                    && now.get(Calendar.DAY_OF_MONTH) == last.get(Calendar.DAY_OF_MONTH)) {
                return;
            }
        }

        // A ViewStub can be inflated only once, so the non-null maintainLayout marks that the
        // notice already exists and only needs to be shown again.
        if (maintainLayout == null) {
            ((ViewStub) findViewById(R.id.stub_maintain)).inflate();
            maintainLayout = findViewById(R.id.layout_maintain);
            maintainLayout.findViewById(R.id.tv_got_it).setOnClickListener(clickListener);
        } else if (!maintainLayout.isShown()) {
            maintainLayout.setVisibility(VISIBLE);
        }
    }

    public void setOnViewChangeListener(ViewChangeListener listener) {
        this.viewChangeListener = listener;
    }

    @SuppressLint("SetTextI18n")
    private void initView() {
        // The view is inflated first, then bound, and only then is the manager fetched. Later
        // calls in this method depend on the bound views.
        View contentView = LayoutInflater.from(context).inflate(R.layout.view_vpn_status, this, true);
        bindViews(contentView);
        connectionManager = VpnManager.getCachedInstance();
        // Callbacks that RegionBlocker uses after a failure. onRetry ignores the count and
        // reconnects with AppState.vpnInfo.
        connectFailListener = new RegionBlocker.Callback() {
            @Override
            public void onRetry(int count) {
                connectionManager.connect(AppState.vpnInfo);
            }

            @Override
            public void onPromotion(String pkgName) {
                Map<String, String> map = new HashMap<>();
                map.put("packageName", pkgName);
                Analytics.logEvent(context, "promotion", map);
            }

            @Override
            public void onSelectServer() {
                Intent intent = new Intent(context, ServerListActivity.class);
                // The timeout extra and request code 101 mark this launch. The location click uses
                // the same code 101 without the extra.
                intent.putExtra("timeout", true);
                ((Activity) context).startActivityForResult(intent, 101);
            }

            @Override
            public void onFeedback() {
                context.startActivity(new Intent(context, ACFeedbackActivity.class));
            }
        };

        // The initial label only. updateLocationText replaces it once a connection succeeds.
        serverLocationTv.setText(context.getString(R.string.optimal_location));
        // Sets the starting helmet and eye images from VpnConfig. updateVipStyle can be called
        // again when VIP status changes.
        updateVipStyle(VpnConfig.isVip());
    }

    private void bindViews(View contentView) {
        serverLocationTv = contentView.findViewById(R.id.server_location_tv);
        earthIv = contentView.findViewById(R.id.earth_iv);
        earthPendantIv = contentView.findViewById(R.id.earth_pendant_iv);
        shadowIv = contentView.findViewById(R.id.shadow_iv);
        topHelmetIv = contentView.findViewById(R.id.top_helmet_iv);
        leftHelmetIv = contentView.findViewById(R.id.left_helmet_iv);
        rightHelmetIv = contentView.findViewById(R.id.right_helmet_iv);
        connectIv = contentView.findViewById(R.id.connect_iv);
        eyeIv = contentView.findViewById(R.id.eye_iv);
        connectingProgress = contentView.findViewById(R.id.connecting_progress);
        statusTipsIv = contentView.findViewById(R.id.status_tips_tv);
        connectedTipsIv = contentView.findViewById(R.id.connected_tips_tv);
        connectedAdLayout = contentView.findViewById(R.id.connected_ad_layout);
        vipBuyEntranceTv = contentView.findViewById(R.id.tv_vip_buy_entrance);


        // All clickable views share clickListener, which dispatches by view id.
        serverLocationTv.setOnClickListener(clickListener);
        earthIv.setOnClickListener(clickListener);
        connectIv.setOnClickListener(clickListener);
        vipBuyEntranceTv.setOnClickListener(clickListener);
        findViewById(R.id.buy_vip_entrance_layout).setOnClickListener(clickListener);

    }

    /**
     * Maps state codes to views. Codes outside 101–106 are ignored. Code 104 reports a failure
     * with the current failCount and does not increase it.
     */
    public void updateState(final int state) {
        if (state == 101) {
            showDisconnected(true);
        } else if (state == 102) {
            showConnecting();
        } else if (state == 103) {
            showConnected(false);
        } else if (state == 105) {
            showServerInvalidTip();
        } else if (state == 104) {
            onConnectFailed();
        } else if (state == 106) {
            showServerBusyTip();
        }
    }

    /**
     * With needAnim true it plays the reverse look: a shadow reveal, an eye fade and the helmet
     * slides. With false it hides the helmets and eye at once, which is what onConnectFailed uses.
     * Both paths then clear the pendant and the progress bar.
     */
    public void showDisconnected(boolean needAnim) {
        // Only detaches listeners, so the running progress animation no longer triggers the
        // connect-failure path. The animation itself is not cancelled here; a sweep that has not
        // started yet is dropped.
        handler.removeCallbacks(startProgressRunnable);
        if (animator != null) {
            animator.removeAllListeners();
        }
        connectIv.setAlpha(1.0f);
        connectIv.setImageResource(R.drawable.ic_btn_unconnected);
        if (needAnim) {
            AnimHelper.revealView(shadowIv);
            // Stops a queued eye and tips fade from running after a disconnect.
            handler.removeCallbacks(showTipsRunnable);
            AnimHelper.fadeIn(eyeIv);

            playDisconnectAnimation();
        } else {
            topHelmetIv.setVisibility(INVISIBLE);
            leftHelmetIv.setVisibility(INVISIBLE);
            rightHelmetIv.setVisibility(INVISIBLE);
            eyeIv.setVisibility(INVISIBLE);
        }
        earthPendantIv.clearAnimation();
        earthPendantIv.setVisibility(INVISIBLE);
        connectingProgress.setVisibility(INVISIBLE);
        // Only queued native-ad checks are dropped here. Other queued messages still run.
        handler.removeMessages(MSG_SHOW_CONNECTED_AD);
    }

    /**
     * The bar appears only after a 1 s delay. If showConnected removes startProgressRunnable
     * before then, a fast connect never shows the bar.
     */
    private void showConnecting() {
        if (maintainLayout != null && maintainLayout.isShown()) {
            maintainLayout.setVisibility(GONE);
        }
        connectIv.setAlpha(0.5f);
        connectIv.setImageResource(R.drawable.ic_btn_connected);
        AnimHelper.pulse(earthPendantIv);
        handler.postDelayed(startProgressRunnable, 1000L);
    }

    /**
     * Kept as one field instance so handler.removeCallbacks can match it.
     */
    private final Runnable startProgressRunnable = () -> startProgressAnimation();

    private void startProgressAnimation() {
        startProgress();
    }

    /**
     * Phase one runs from 0 to 40% of the maximum in 600 ms with acceleration, and its end builds
     * phase two. With a maximum of 100, the bar goes 0→40 in 0.6 s, then 40→100 over 19.2 s, or
     * 29.2 s when isLongTimeout is true. Failure is therefore judged about 19.8 s after the sweep
     * starts.
     */
    private void startProgress() {
        connectingProgress.setVisibility(VISIBLE);
        animator = ObjectAnimator.ofInt(connectingProgress, "progress", 0, (int) (connectingProgress.getMax() * 0.4));
        animator.setInterpolator(new AccelerateInterpolator());
        animator.setDuration(600L);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The animator field is replaced, so showDisconnected and showConnected act on
                // whichever phase is current.
                animator = ObjectAnimator.ofInt(connectingProgress, "progress", (int) (connectingProgress.getMax() * 0.4), connectingProgress.getMax());
                long duration = EventTracker.isLongTimeout(context) ? 29200L : 19200L;
                animator.setDuration(duration);
                // Ensures animatorListener is the only listener on phase two.
                animator.removeAllListeners();
                animator.addListener(animatorListener);
                animator.start();
            }
        });

        // Resets the bar before starting, so the last attempt's full bar does not flash.
        connectingProgress.setProgress(0);
        animator.start();
    }

    /**
     * The fast path sets the final look at once without animation. The helmets and eye stay hidden
     * while a native ad view is showing.
     */
    public void showConnected(boolean fast) {
        updateLocationText();
        failCount = 0;
        // A sweep that has not started yet is dropped: the attempt is over.
        handler.removeCallbacks(startProgressRunnable);
        if (fast) {
            if (nativeAdView != null && nativeAdView.isShown()) {
                leftHelmetIv.setVisibility(INVISIBLE);
                rightHelmetIv.setVisibility(INVISIBLE);
                topHelmetIv.setVisibility(INVISIBLE);
                eyeIv.setVisibility(INVISIBLE);
            } else {
                leftHelmetIv.setVisibility(VISIBLE);
                rightHelmetIv.setVisibility(VISIBLE);
                topHelmetIv.setVisibility(VISIBLE);
                eyeIv.setVisibility(VISIBLE);
            }
            earthPendantIv.setVisibility(INVISIBLE);
            shadowIv.setVisibility(INVISIBLE);
            connectIv.setAlpha(1.0f);
            connectIv.setImageResource(R.drawable.ic_btn_connected);
            return;
        }

        // The connected tips image is hidden 4 s after the connect.
        handler.sendEmptyMessageDelayed(MSG_HIDE_CONNECTED_TOAST, 4000);
        if (animator != null) {
            animator.cancel();
            animator.removeAllListeners();
            // The finishing sweep runs from wherever the bar stands to the maximum in 480 ms. At
            // 70 of 100 it covers the last 30.
            animator = ObjectAnimator.ofInt(connectingProgress, "progress", connectingProgress.getProgress(), connectingProgress.getMax());
            animator.setDuration(480L);
            animator.start();
        }

        // The 600 ms delay outlasts the 480 ms finishing sweep, so the bar is full before it is
        // hidden.
        handler.postDelayed(() -> finishConnecting(), 600L);
    }

    /**
     * The eye and tips fade in 1.2 s later, the helmets slide in and the pendant starts floating.
     */
    private void finishConnecting() {
        connectingProgress.setVisibility(INVISIBLE);
        connectIv.setAlpha(1.0f);
        connectIv.setImageResource(R.drawable.ic_btn_connected);
        AnimHelper.fadeIn(shadowIv);
        handler.postDelayed(showTipsRunnable, 1200L);
        playConnectedAnimation();
        AnimHelper.startFloat(earthPendantIv, 1200L);

        // Preloads the placement that showDisconnectAd later looks up in the cache.
        AdManager.loadAd(context, "vpn_disconnected");
    }

    /**
     * Stored as a field so showDisconnected can cancel it.
     */
    private Runnable showTipsRunnable = new Runnable() {
        @Override
        public void run() {
            AnimHelper.fadeIn(eyeIv, 1200L);
            AnimHelper.fadeIn(connectedTipsIv, 1200L);
        }
    };


    /**
     * Only the top helmet's slide carries the end listener. When it ends, a rate dialog is queued
     * in 400 ms if the connect-success prompt is unrated and allowed. Otherwise a native check is
     * queued at 1200 ms and a full-screen check at 480 ms. Both branches preload app_return.
     */
    private void playConnectedAnimation() {
        AnimationSet animationSet = new AnimationSet(true);
        animationSet.addAnimation(AnimHelper.createSlide(12, 21, leftHelmetIv));
        animationSet.addAnimation(AnimHelper.createSlide(11, 21, rightHelmetIv));
        Animation animation = AnimHelper.createSlide(14, 21, topHelmetIv);
        animationSet.addAnimation(animation);
        animation.setAnimationListener(new AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                if (!RateHelper.isRated(context, "conn_succ") && RateHelper.canShow(context, "conn_succ")) {
                    handler.sendEmptyMessageDelayed(MSG_SHOW_RATE, 400);
                } else {
                    // The cached result only picks a branch, and both branches queue the same 1200
                    // ms native check.
                    BaseNativeAd cachedAd = (BaseNativeAd) AdLoader.getCachedAd(context, "vpn_connected_native");
                    if (cachedAd == null) {
                        handler.sendEmptyMessageDelayed(MSG_SHOW_CONNECTED_AD, 1200);
                    } else {
                        handler.sendEmptyMessageDelayed(MSG_SHOW_CONNECTED_AD, 1200);
                    }
                    handler.sendEmptyMessageDelayed(MSG_SHOW_CONNECTED_FULL, 480);
                }
                AdManager.loadAd(context, "app_return");
            }
        });
        animationSet.start();
    }

    /**
     * Plays the disconnect slides with no listener, so nothing is queued when they end.
     */
    private void playDisconnectAnimation() {
        AnimationSet animationSet = new AnimationSet(true);
        animationSet.addAnimation(AnimHelper.createSlide(11, 22, leftHelmetIv));
        animationSet.addAnimation(AnimHelper.createSlide(12, 22, rightHelmetIv));
        animationSet.addAnimation(AnimHelper.createSlide(13, 22, topHelmetIv));
        animationSet.start();
    }

    /**
     * Reached from the end of the progress sweep, after failCount was increased, and from state
     * code 104.
     */
    private void onConnectFailed() {
        RegionBlocker.handleConnectFail(context, failCount, connectFailListener);
        if (viewChangeListener != null) {
            viewChangeListener.onViewFailed();
        }
        showDisconnected(false);
    }

    private void showServerInvalidTip() {
        // Only shows a toast. The connection state and views are left as they are.
        ToastHelper.getInstance().show(context, R.string.error_tips_server_invalid);
    }

    private void showServerBusyTip() {
        ToastHelper.getInstance().show(context, R.string.error_tips_server_busy);
    }

    /**
     * Runs the native-ad check right away. A miss then follows the 300 ms polling in the handler.
     */
    public void scheduleNativeAdCheck() {
        handler.sendEmptyMessage(MSG_SHOW_CONNECTED_AD);
    }

    // Prefers a loaded full-screen ad, then any cached one; otherwise retries via the handler
    private void showFullAd() {
        List<BaseAd> adList = AdLoader.getAdList("vpn_connected_full");
        BaseAd fullAd;
        // The condition short-circuits, so fullAd is read only from a non-empty list. Only the
        // first entry counts, and it must be a loaded FullScreenAd.
        if (adList == null || adList.isEmpty() || !((fullAd = adList.get(0)) instanceof FullScreenAd) || !fullAd.isLoaded()) {
            fullAd = null;
        }
        if (fullAd == null) {
            List<BaseAd> adList2 = AdLoader.getAdList("vpn_connected_full2");
            if (adList2 != null && !adList2.isEmpty()) {
                BaseAd candidate = adList2.get(0);
                if (candidate instanceof FullScreenAd && candidate.isLoaded()) {
                    fullAd = candidate;
                }
            }
        }
        // The native full-screen activity opens the placement that supplied the ad.
        String placement = "vpn_connected_full";
        // The cached fallback tries full, then full2. placement changes only when full2 supplies
        // the ad.
        if (fullAd == null) {
            fullAd = AdLoader.getCachedAd(context, placement);
        }
        if (fullAd == null) {
            placement = "vpn_connected_full2";
            fullAd = AdLoader.getCachedAd(context, placement);
        }
        if (fullAd != null) {
            if (fullAd instanceof BaseNativeAd) {
                FullNativeAdActivity.start(context, placement);
            } else {
                fullAd.show();
            }
        } else {
            // With nothing found, the MSG_SHOW_CONNECTED_FULL2 handler takes over, and it can poll
            // on its own.
            handler.sendEmptyMessage(MSG_SHOW_CONNECTED_FULL2);
        }
    }

    /**
     * A single listener for every clickable view, chosen by id.
     */
    private OnClickListener clickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.tv_got_it:
                    maintainLayout.setVisibility(GONE);
                    // Stores the tap time that showMaintainNotice compares by calendar day.
                    PrefUtils.putLong(context, "click_known_maintain_ms", System.currentTimeMillis());
                    break;
                case R.id.buy_vip_entrance_layout:
                    BillingAgent.getInstance((FragmentActivity) context).purchase("vpn_sub_1month_trial", "subs");
                    // The remote-config flag adds a _b suffix to the event, matching the label
                    // text chosen in onAttachedToWindow.
                    boolean variant = FirebaseRemoteConfig.getInstance().getBoolean("txt_buy_entrance_b");
                    EventTracker.logEvent(context, "vip_home_try_click" + (variant ? "_b" : ""));
                    break;
                // Opens the server list with request code 101 and no timeout extra.
                case R.id.server_location_tv:
                    ((Activity) context).startActivityForResult(new Intent(context, ServerListActivity.class), 101);
                    break;
                case R.id.earth_iv:
                case R.id.connect_iv:
                    // A running VPN leads to the disconnect-ad flow. Connected but not running
                    // leads to a disconnect, but only from the connect button. Tapping the earth
                    // in that state falls through to connectVpn.
                    statusTipsIv.setVisibility(INVISIBLE);
                    if (connectionManager.isVpnRunning()) {
                        showDisconnectAd();
                    } else if (connectionManager.isConnected() && v.getId() == R.id.connect_iv) {
                        connectionManager.disconnect();
                    } else {
                        ((MainActivity) context).connectVpn();
                    }
                    break;
            }
        }
    };

    public void setOnDisconnectAd(DisconnectAdListener adListener) {
        this.disconnectAdListener = adListener;
    }

    /**
     * Starts a load when nothing is cached and calls the listener either way. setOnDisconnectAd
     * must have been called before a tap while the VPN runs, because the listener is used without
     * a null check.
     */
    private void showDisconnectAd() {
        BaseAd interstitialAd = AdLoader.getCachedAd(context, "vpn_disconnected");
        if (interstitialAd == null) {
            AdManager.loadAd(context, "vpn_disconnected");
        }
        disconnectAdListener.onShow();
    }

    /**
     * A non-empty autoSourceKey shows the location icon with the optimal-location text. Otherwise
     * it shows the flag for lastCountryCode and the name in lastCountry.
     */
    public void updateLocationText() {
        String locationText = context.getString(R.string.optimal_location);
        if (!TextUtils.isEmpty(AppState.autoSourceKey)) {
            serverLocationTv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_location, 0, 0, 0);
        } else {
            serverLocationTv.setCompoundDrawablesWithIntrinsicBounds(EventTracker.getFlagDrawable(context, AppState.lastCountryCode), null, null, null);
            locationText = AppState.lastCountry;
        }
        serverLocationTv.setText(locationText);
    }

    /**
     * Swaps only the left and right helmets and the eye. The top helmet keeps its image.
     */
    public void updateVipStyle(boolean vip) {
        if (vip) {
            leftHelmetIv.setImageResource(R.drawable.bg_helmet_left_vip);
            rightHelmetIv.setImageResource(R.drawable.bg_helmet_right_vip);
            eyeIv.setImageResource(R.drawable.bg_eye_vip);
        } else {
            leftHelmetIv.setImageResource(R.drawable.bg_helmet_left_normal);
            rightHelmetIv.setImageResource(R.drawable.bg_helmet_right_normal);
            eyeIv.setImageResource(R.drawable.bg_eye_normal);
        }
    }

    /**
     * Told after each connect failure, once RegionBlocker has been called.
     */
    public interface ViewChangeListener {
        void onViewFailed();
    }

    /**
     * Called when the user taps to disconnect while the VPN runs, whether or not an ad is cached.
     */
    public interface DisconnectAdListener {
        void onShow();
    }

    /**
     * Picks entry 1 of the string array when the flag is true and entry 0 otherwise. The show
     * event is logged on every attach, so re-attaching logs it again.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        boolean variant = FirebaseRemoteConfig.getInstance().getBoolean("txt_buy_entrance_b");
        String[] entrances = getResources().getStringArray(R.array.txt_connected_vip_entrance);
        vipBuyEntranceTv.setText(entrances[variant ? 1 : 0]);
        EventTracker.logEvent(context, "vip_home_try_show" + (variant ? "_b" : ""));
    }

    public void showConnectedAd(BaseNativeAd connectedAd) {
        // Shows the ad only for a non-null ad, a non-VIP user and a running VPN. One NativeAdView
        // is created lazily and reused, and the old children are removed before it is added.
        if (connectedAd != null && !AppState.vip && connectionManager.isVpnRunning()) {
            if (nativeAdView == null) {
                nativeAdView = new NativeAdView(context);
                nativeAdView.setLayoutRes(R.layout.layout_native_ad_view);
            }

            nativeAdView.bindAd("", connectedAd);
            connectedAdLayout.removeAllViews();
            connectedAdLayout.addView(nativeAdView);
            AnimHelper.revealView(connectedAdLayout);

            // Hides the earth, helmets and eye so the ad takes their place.
            hideConnectedViews();
        }
    }

    /**
     * Destroys the ad view only if one was ever created. The field still points at it afterwards.
     */
    public void destroyNativeAd() {
        if (nativeAdView != null) {
            nativeAdView.destroy();
        }
    }

    /**
     * Restores only the earth. The helmets and eye stay hidden until showConnected or
     * showDisconnected sets them.
     */
    public void hideConnectedAd() {
        connectedAdLayout.setVisibility(GONE);
        earthIv.setVisibility(VISIBLE);
    }

    private void hideConnectedViews() {
        earthIv.setVisibility(INVISIBLE);
        leftHelmetIv.setVisibility(INVISIBLE);
        rightHelmetIv.setVisibility(INVISIBLE);
        topHelmetIv.setVisibility(INVISIBLE);
        eyeIv.setVisibility(INVISIBLE);
    }


    /**
     * Message ids only need to be unique within this handler. Matching the numbers of
     * updateState's state codes has no effect, since the two are never mixed.
     */
    private static final int MSG_HIDE_CONNECTED_TOAST = 101;
    private static final int MSG_SHOW_CONNECTED_AD = 102;
    private static final int MSG_SHOW_CONNECTED_FULL = 104;
    private static final int MSG_SHOW_CONNECTED_FULL2 = 105;
    private static final int MSG_SHOW_RATE = 103;
}
