/*
 * Shows the navigation menu dialog with one of three lazily inflated headers: sign-in buttons when
 * there is no account, account details when signed in, or an animated failure banner after a
 * failed sign-in. Clicks either forward numbered actions (200–205) to NavigationListener or start
 * sign-in, restore or sign-out through AccountManager with signInCallback. Callback results become
 * message codes 100–106 posted to messageHandler, which shows toasts and updates the header.
 * Analytics events carry vip_type from getVipType. viewCreated keeps the restore and sign-out
 * handlers from touching views after the view is destroyed.
 */
package free.vpn.proxy.china.vpn.fragment;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import co.mellevel.lib.VpnManager;
import co.mellevel.lib.account.callback.SignInCallback;
import co.mellevel.lib.account.manager.AccountInfo;
import co.mellevel.lib.account.manager.AccountManager;
import co.mellevel.lib.ad.image.ImageLoader;
import co.mellevel.lib.utils.VpnConfig;

import free.vpn.proxy.china.vpn.R;
import free.vpn.proxy.china.vpn.activity.MainActivity;
import free.vpn.proxy.china.vpn.common.AnimationEndListener;
import free.vpn.proxy.china.vpn.core.AppState;
import free.vpn.proxy.china.vpn.util.EventTracker;
import free.vpn.proxy.china.vpn.util.PrefUtils;
import free.vpn.proxy.china.vpn.util.ToastHelper;

import java.util.HashMap;
import java.util.Map;

public class NavigationFragment extends BaseDialogFragment {
    /**
     * Null until showSignHeader has inflated its stub; the null check there decides whether to
     * inflate.
     */
    private ConstraintLayout signHeaderLayout;
    private ConstraintLayout signedHeaderLayout;
    private ImageView accountAvatarIv;
    private TextView accountNameTv;
    private TextView accountIdTv;
    private TextView vipMenuTv;
    /**
     * Null until the failure stub is inflated; showSignFailureHeader uses it to avoid inflating
     * twice.
     */
    private TextView signFailureHeaderTv;
    private TextView restorePurchaseTv;
    /**
     * Each ViewStub can be inflated once; a second inflate would throw, so the show methods
     * inflate only while the matching field is still null.
     */
    private ViewStub signHeaderStub;
    private ViewStub failureGuideHeaderStub;
    private ViewStub signedHeaderStub;
    private NavigationListener navigationListener;
    private AccountManager signInManager;
    /**
     * True between onCreateView and onDestroyView; message codes 102 and 104 check it before
     * touching views.
     */
    private boolean viewCreated;
    /**
     * Set by showSignFailureHeader and cleared by hideSignFailureHeader; while set, the VIP menu
     * sends action 205 instead of 201.
     */
    private boolean signFailureShown;
    // Sign-In type
    private int signInType;

    public void setNavigationListener(NavigationListener listener) {
        navigationListener = listener;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // bindViews reads rootView and context from the base class, so it runs after
        // super.onCreateView.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        bindViews();
        viewCreated = true;
        // Assigned after bindViews; updateHeaderState works here because it calls
        // AccountManager.getInstance directly instead of signInManager.
        signInManager = AccountManager.getInstance(context).configure(false);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        viewCreated = false;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_navigation;
    }

    /**
     * After the first inflate, the layout is looked up again and the click listeners are reset on
     * each call; the VIP menu gets its VIP background back.
     */
    private void showSignHeader() {
        if (signHeaderLayout == null) {
            signHeaderStub.inflate();
        }
        signHeaderLayout = rootView.findViewById(R.id.signHeaderLayout);
        rootView.findViewById(R.id.fbSignTv).setOnClickListener(clickListener);
        rootView.findViewById(R.id.googleSignTv).setOnClickListener(clickListener);

        vipMenuTv.setBackgroundResource(R.drawable.bg_menu_vip);
    }

    /**
     * Fades and slides the failure banner in while the current header exits. The exit animation's
     * end listener turns the VIP menu into a "connect now" button, so if no matching header was
     * inflated, neither the exit nor that change happens.
     */
    private void showSignFailureHeader() {
        if (signFailureHeaderTv == null) {
            failureGuideHeaderStub.inflate();
        }
        signFailureHeaderTv = rootView.findViewById(R.id.signFailureHeaderTv);
        signFailureHeaderTv.setVisibility(View.VISIBLE);
        signFailureHeaderTv.startAnimation(createHeaderAnimation(false));
        AnimationSet animationSet = createHeaderAnimation(true);
        animationSet.setAnimationListener(new AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                vipMenuTv.setBackgroundResource(R.drawable.bg_menu_connect);
                vipMenuTv.setText(getString(R.string.connect_now));
            }
        });

        // The animated header is the one that matches the current account state.
        if (signInManager.getAccount() == null) {
            if (signHeaderLayout != null) {
                signHeaderLayout.startAnimation(animationSet);
            }
        } else {
            if (signedHeaderLayout != null) {
                signedHeaderLayout.startAnimation(animationSet);
            }
        }
        // Set even when no header was animated, which still switches the VIP menu to action 205.
        signFailureShown = true;
    }

    private void showSignedHeader() {
        if (signedHeaderLayout == null) {
            signedHeaderStub.inflate();
        }
        signedHeaderLayout = rootView.findViewById(R.id.signedHeaderLayout);
        accountAvatarIv = rootView.findViewById(R.id.accountAvatarIv);
        accountNameTv = rootView.findViewById(R.id.accountNameTv);
        accountIdTv = rootView.findViewById(R.id.accountIdTv);
        rootView.findViewById(R.id.signOutMenuTv).setOnClickListener(clickListener);
    }

    /**
     * Public entry point: re-reads the account and reports AppState.vip to the listener.
     */
    public void refresh() {
        updateHeaderState();
        if (navigationListener != null) {
            navigationListener.onVipChanged(AppState.vip);
        }
    }

    /**
     * With no account, it shows the sign-in header and hides the VIP menu. Otherwise it shows the
     * account header with ID, avatar and name, styled for VIP. The VIP menu text is set in both
     * cases.
     */
    private void updateHeaderState() {
        AccountInfo account = AccountManager.getInstance(context).getAccount();
        if (account == null) {
            showSignHeader();
            signHeaderLayout.setVisibility(View.VISIBLE);
            vipMenuTv.setVisibility(View.GONE);
            if (signedHeaderLayout != null) {
                signedHeaderLayout.setVisibility(View.GONE);
            }
            if (signFailureHeaderTv != null) {
                signFailureHeaderTv.setVisibility(View.GONE);
            }
        } else {
            showSignedHeader();
            signedHeaderLayout.setVisibility(View.VISIBLE);
            vipMenuTv.setVisibility(View.VISIBLE);
            if (signHeaderLayout != null) {
                signHeaderLayout.setVisibility(View.GONE);
            }

            String accountIdText = getString(R.string.account_id_placeholder, account.getUserId());
            SpannableString ss = new SpannableString(accountIdText);
            ss.setSpan(new StyleSpan(Typeface.BOLD), accountIdText.indexOf("ID"), 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            accountIdTv.setText(ss);
            ImageLoader.load(
                context,
                account.getAvatarUrl(),
                accountAvatarIv,
                R.drawable.ic_me_free);
            accountNameTv.setText(account.getName());

            // Both branches set colors and the drawable, because the same views are reused across
            // calls and must drop VIP styling when it ends.
            if (VpnConfig.isVip()) {
                accountNameTv.setTextColor(ContextCompat.getColor(context, R.color.colorVip));
                accountNameTv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_nav_vip_crown, 0, 0, 0);
                accountIdTv.setTextColor(ContextCompat.getColor(context, R.color.colorVip));
            } else {
                accountNameTv.setTextColor(Color.WHITE);
                accountNameTv.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                accountIdTv.setTextColor(ContextCompat.getColor(context, R.color.colorMenuBtnStroke));
            }
        }

        // Reads VpnConfig.isVip directly, not AppState.vip.
        vipMenuTv.setText(getString(VpnConfig.isVip() ? R.string.menu_vip_info : R.string.menu_upgrade_vip));
    }

    /**
     * Every lookup goes through rootView. Ending with updateHeaderState makes the header match the
     * account each time the view is created.
     */
    private void bindViews() {
        signHeaderStub = rootView.findViewById(R.id.signHeaderStub);
        failureGuideHeaderStub = rootView.findViewById(R.id.failureGuideHeaderStub);
        signedHeaderStub = rootView.findViewById(R.id.signedHeaderStub);
        vipMenuTv = rootView.findViewById(R.id.vipMenuTv);
        vipMenuTv.setOnClickListener(clickListener);
        rootView.findViewById(R.id.closeIv).setOnClickListener(clickListener);
        rootView.findViewById(R.id.rateMenuTv).setOnClickListener(clickListener);
        rootView.findViewById(R.id.feedbackMenuTv).setOnClickListener(clickListener);
        rootView.findViewById(R.id.settingMenuTv).setOnClickListener(clickListener);
        restorePurchaseTv = rootView.findViewById(R.id.restorePurchaseTv);
        restorePurchaseTv.setOnClickListener(clickListener);

        updateHeaderState();
    }

    /**
     * The Handler binds to the thread that constructs the fragment. Codes: 100 sign-in success,
     * 101 sign-in failure, 102/103 restore success/failure, 104/105 sign-out success/failure, 106
     * expired session.
     */
    private Handler messageHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 100:
                    String type = "";
                    // 1 is Facebook and 2 is Google; any other value leaves type empty, so the
                    // toast reads just "Signed with ".
                    int signedType = signInManager.getSignInType();
                    if (signedType == 1) {
                        type = "Facebook";
                    } else if (signedType == 2) {
                        type = "Google";
                    }
                    ToastHelper.getInstance().show(context, "Signed with " + type);
                    updateHeaderState();
                    break;
                case 101:
                    ToastHelper.getInstance().show(context, "Sign in failed >_<");
                    // The failure banner appears only while the VPN is not running.
                    if (!VpnManager.getCachedInstance().isVpnRunning()) {
                        showSignFailureHeader();
                    }
                    break;
                case 102:
                    if (viewCreated) {
                        // Case 102 sets AppState.vip before updating the header, while 104 does
                        // the reverse. Both read VpnConfig.isVip, so the order does not change
                        // what the header shows.
                        AppState.vip = VpnConfig.isVip();
                        updateHeaderState();
                        if (navigationListener != null)
                            navigationListener.onVipChanged(AppState.vip);
                        ToastHelper.getInstance().show(context, "Restore Premium finish");
                    }
                    break;
                case 103:
                    ToastHelper.getInstance().show(context, "Restore Premium failed >_<");
                    break;
                case 104:
                    if (viewCreated) {
                        updateHeaderState();
                        AppState.vip = VpnConfig.isVip();
                        if (navigationListener != null)
                            navigationListener.onVipChanged(AppState.vip);
                        ToastHelper.getInstance().show(context, "Sign out finish");
                    }
                    break;
                case 105:
                    ToastHelper.getInstance().show(context, "Sign Out failed >_<");
                    break;
                case 106:
                    // Offers a fresh sign-in through the same callback, so the result flows back
                    // into this handler.
                    new AlertDialog.Builder(context)
                        .setMessage(R.string.msg_expired_to_sign_again)
                        .setPositiveButton(R.string.sign_in_again, (dialog, which) -> {
                            signInManager.reSignIn(activity, signInCallback);
                        }).setNegativeButton(android.R.string.cancel, null).show();
                    break;
            }
            // Returning false lets the Handler's own handleMessage run too, and in a plain Handler
            // that does nothing.
            return false;
        }
    });

    /**
     * Each result is posted to messageHandler as a code so the view changes happen there. Logging
     * runs in the callback, choosing Facebook or Google event names from signInType.
     */
    private SignInCallback signInCallback = new SignInCallback() {
        @Override
        public void onSignInSuccess(AccountInfo user) {
            messageHandler.sendEmptyMessage(100);

            // Capacity 2 with load factor 1 holds both entries without resizing.
            Map<String, String> params = new HashMap<>(2, 1.f);
            params.put("vip_type", getVipType());
            // "first" is true while first_signed_ms is still 0; it is read before the putLong
            // below overwrites it, so the order matters.
            params.put("first", String.valueOf(PrefUtils.getLong(context, "first_signed_ms") == 0));
            if (signInType == 1) {
                EventTracker.logEvent(context, "sign_in_fb_succ", params);
            } else if (signInType == 2) {
                EventTracker.logEvent(context, "sign_in_g_succ", params);
            }

            // save first signed time
            PrefUtils.putLong(context, "first_signed_ms", System.currentTimeMillis());
        }

        @Override
        public void onSignInFailed(String errMsg) {
            messageHandler.sendEmptyMessage(101);

            Map<String, String> params = new HashMap<>(2, 1.f);
            params.put("vip_type", getVipType());
            params.put("reason", errMsg);
            if (signInType == 1) {
                EventTracker.logEvent(context, "sign_in_fb_fail", params);
            } else if (signInType == 2) {
                EventTracker.logEvent(context, "sign_in_g_fail", params);
            }
        }

        @Override
        public void onSignInCancel() {
            ToastHelper.getInstance().show(context, "Cancel");

            EventTracker.logEvent(context, "sign_in_fb_cancel");
        }

        @Override
        public void onRestoreSuccess() {
            messageHandler.sendEmptyMessage(102);

            Map<String, String> params = new HashMap<>(2, 1.f);
            params.put("vip_type", getVipType());
            if (signInType == 1) {
                EventTracker.logEvent(context, "sign_in_fb_restore_succ", params);
            } else if (signInType == 2) {
                EventTracker.logEvent(context, "sign_in_g_restore_succ", params);
            }
        }

        @Override
        public void onRestoreFailed(String errMsg) {
            messageHandler.sendEmptyMessage(103);

            Map<String, String> params = new HashMap<>(4, 1.f);
            params.put("vip_type", getVipType());
            params.put("reason", errMsg);
            if (signInType == 1) {
                EventTracker.logEvent(context, "sign_in_fb_restore_fail", params);
            } else if (signInType == 2) {
                EventTracker.logEvent(context, "sign_in_g_restore_fail", params);
            }
        }

        @Override
        public void onSignOutSuccess() {
            messageHandler.sendEmptyMessage(104);
        }

        @Override
        public void onSignOutFailed(String errMsg) {
            Message msg = new Message();
            // Code 105 shows the generic sign-out failure toast; the line below also shows one
            // that includes errMsg.
            msg.what = 105;
            msg.obj = errMsg;
            messageHandler.sendMessage(msg);

            ToastHelper.getInstance().show(context, "onSignOutFailed: " + errMsg);
        }

        @Override
        public void onSignExpired() {
            messageHandler.sendEmptyMessage(106);
        }
    };

    /**
     * Sends action codes to the listener: 200 close, 201 VIP menu, 202 rate, 203 feedback, 204
     * settings, 205 VIP menu after a sign-in failure.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.closeIv:
                    if (navigationListener != null) navigationListener.onMenuAction(200);
                    break;
                case R.id.fbSignTv:
                    // Sign-in requires VpnConfig.account.
                    if (VpnConfig.account == null) {
                        ToastHelper.getInstance().show(context, "Can't sign because you are not activated. >_<");
                        return;
                    }

                    signInType = 1;
                    signInManager.signIn(NavigationFragment.this, 1, signInCallback);

                    Map<String, String> params1 = new HashMap<>(2, 1.f);
                    params1.put("vip_type", getVipType());
                    EventTracker.logEvent(context, "sign_in_fb_click", params1);
                    break;
                case R.id.googleSignTv:
                    // The same activation check as the Facebook button applies.
                    if (VpnConfig.account == null) {
                        ToastHelper.getInstance().show(context, "Can't sign because you are not activated. >_<");
                        return;
                    }

                    signInType = 2;
                    signInManager.signIn(NavigationFragment.this, 2, signInCallback);

                    Map<String, String> params2 = new HashMap<>(2, 1.f);
                    params2.put("vip_type", getVipType());
                    EventTracker.logEvent(context, "sign_in_g_click", params2);
                    break;
                case R.id.rateMenuTv:
                    if (navigationListener != null) navigationListener.onMenuAction(202);
                    break;
                case R.id.feedbackMenuTv:
                    if (navigationListener != null) navigationListener.onMenuAction(203);
                    break;
                case R.id.settingMenuTv:
                    if (navigationListener != null) navigationListener.onMenuAction(204);
                    break;
                case R.id.vipMenuTv:
                    if (navigationListener != null) {
                        // After the failure banner the button reads "connect now", so it sends 205
                        // instead of the upgrade action.
                        if (signFailureShown) {
                            navigationListener.onMenuAction(205);
                        } else {
                            navigationListener.onMenuAction(201);
                        }
                    }
                    break;
                case R.id.restorePurchaseTv:
                    // signInType is left unchanged, so restore events use the last clicked
                    // provider; with no sign-in click since the fragment was created it is 0, and
                    // neither restore event is logged.
                    signInManager.restorePurchase(NavigationFragment.this, signInCallback);
                    EventTracker.logEvent(context, "sign_in_click_restore");
                    break;
                case R.id.signOutMenuTv:
                    // context is cast to MainActivity, so this fragment must be hosted by
                    // MainActivity.
                    signInManager.signOut((MainActivity) context, signInCallback);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Returns the subscription type only if it expires later than now. Expired subscriptions, ones
     * expiring exactly now, a missing subscription and a missing account all give "non".
     */
    private String getVipType() {
        co.mellevel.lib.model.SubscriptionInfo subscription = VpnConfig.account == null ? null : VpnConfig.account.getSubscription();
        if (subscription == null) return "non";

        if (subscription.getExpireTime() > System.currentTimeMillis()) {
            return subscription.getType();
        } else {
            return "non";
        }
    }

    /**
     * Exit runs alpha 1→0 and moves from 0 up to -24% of the view's own height; enter runs alpha
     * 0→1 and moves from +24% to 0. Both run for 480 ms.
     */
    private AnimationSet createHeaderAnimation(boolean exit) {
        float fromY = exit ? 0f : 0.24f;
        float toY = exit ? -0.24f : 0f;
        AlphaAnimation alphaAnim = exit ? new AlphaAnimation(1f, 0f) : new AlphaAnimation(0f, 1f);
        TranslateAnimation translateAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
            Animation.RELATIVE_TO_SELF, fromY, Animation.RELATIVE_TO_SELF, toY);

        AnimationSet animSet = new AnimationSet(true);
        animSet.setDuration(480);
        animSet.addAnimation(alphaAnim);
        animSet.addAnimation(translateAnim);
        // fillAfter keeps the final frame, so an exited header stays invisible until
        // clearAnimation is called in hideSignFailureHeader.
        animSet.setFillAfter(true);

        return animSet;
    }

    /**
     * Does nothing unless the banner was shown. It clears the held animations so the restored
     * header becomes visible, preferring the sign-in header if inflated, and resets the VIP menu
     * to its upgrade text and background.
     */
    public void hideSignFailureHeader() {
        if (!signFailureShown) return;

        // signFailureHeaderTv is non-null here because signFailureShown is set only after that
        // view is found.
        signFailureHeaderTv.clearAnimation();
        signFailureHeaderTv.setVisibility(View.GONE);
        if (signHeaderLayout != null) {
            signHeaderLayout.clearAnimation();
            signHeaderLayout.setVisibility(View.VISIBLE);
        } else if (signedHeaderLayout != null) {
            signedHeaderLayout.clearAnimation();
            signedHeaderLayout.setVisibility(View.VISIBLE);
        }
        vipMenuTv.setText(getString(R.string.menu_upgrade_vip));
        vipMenuTv.setBackgroundResource(R.drawable.bg_menu_vip);
        signFailureShown = false;
    }

    /**
     * onMenuAction receives codes 200–205 from clicks; onVipChanged receives AppState.vip after
     * refresh, restore and sign-out.
     */
    public interface NavigationListener {
        void onMenuAction(int action);

        void onVipChanged(boolean vip);
    }
}
