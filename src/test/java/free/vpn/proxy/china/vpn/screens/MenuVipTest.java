/*
 * Tests of the navigation drawer, the VIP guide dialogs and the subscription screen, all run on a
 * freshly consented MainActivity. The drawer is opened by tapping the menu icon and moved along
 * with slide, because frames only pass as the test clock advances. Accounts are set by writing
 * VpnConfig.account through the base's account helper. Each result is read from toasts, started
 * intents, view visibility or the analytics log. Reflection reaches the navigation fragment's
 * sign-in callback, and BillingAgent.setPaidForTest turns a failing purchase into a succeeding
 * one.
 */
package free.vpn.proxy.china.vpn.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import co.mellevel.lib.account.callback.SignInCallback;
import co.mellevel.lib.fb.activity.ACFeedbackActivity;
import co.mellevel.lib.model.SubscriptionInfo;
import co.mellevel.lib.utils.VpnConfig;
import co.mellevel.lib.vip.billing.BillingAgent;

import free.vpn.proxy.china.vpn.R;
import free.vpn.proxy.china.vpn.activity.AboutActivity;
import free.vpn.proxy.china.vpn.activity.MainActivity;
import free.vpn.proxy.china.vpn.activity.SubscriptionActivity;
import free.vpn.proxy.china.vpn.fragment.NavigationFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

public class MenuVipTest extends ScreenBase {

    /** The frames a device draws, in which the drawer's slide moves on. */
    private static void slide(DrawerLayout drawer) {
        // 40 steps of 16 ms cover 640 ms. No draw pass runs here, so computeScroll is called by
        // hand each step to move the drawer's scroller.
        for (int i = 0; i < 40; i++) {
            idle(16);
            drawer.computeScroll();
        }
    }

    @Test
    public void navigationMenuActions() throws Exception {
        MainActivity main = main();
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        click(main, R.id.iv_menu);
        slide(drawer);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        // With no account set, both sign-in and restore are refused with a toast.
        click(main, R.id.fbSignTv);
        assertEquals("Can't sign because you are not activated. >_<", ShadowToast.getTextOfLatestToast());
        click(main, R.id.restorePurchaseTv);
        assertEquals("Restore Premium failed >_<", ShadowToast.getTextOfLatestToast());
        // An account with status 1 lets the next sign-in succeed and fills in the account name.
        account(1);
        click(main, R.id.googleSignTv);
        assertEquals("Signed with Google", ShadowToast.getTextOfLatestToast());
        assertEquals("Google user", text(main, R.id.accountNameTv));
        click(main, R.id.vipMenuTv);
        // The subscription screen opens with from=menu; next consumes the started queue up to and
        // including that intent.
        assertEquals("menu", next(SubscriptionActivity.class).getStringExtra("from"));
        // Signing out brings back the sign-in header and hides the VIP item.
        click(main, R.id.signOutMenuTv);
        assertEquals("Sign out finish", ShadowToast.getTextOfLatestToast());
        assertTrue(shown(main.findViewById(R.id.signHeaderLayout)));
        assertFalse(shown(main.findViewById(R.id.vipMenuTv)));
        click(main, R.id.restorePurchaseTv);
        assertEquals("Restore Premium failed >_<", ShadowToast.getTextOfLatestToast());
        click(main, R.id.rateMenuTv);
        // Rating opens the store page for this package through a market URI.
        assertEquals("market://details?id=" + app.getPackageName(), shadowOf(app).getNextStartedActivity().getDataString());
        click(main, R.id.feedbackMenuTv);
        assertNotNull(next(ACFeedbackActivity.class));
        click(main, R.id.settingMenuTv);
        assertNotNull(next(AboutActivity.class));
        // Reopen the drawer, then close it with its own close icon; slide runs again so the
        // closing movement completes before the check.
        click(main, R.id.iv_menu);
        slide(drawer);
        click(main, R.id.closeIv);
        slide(drawer);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
    }

    @Test
    public void signInFailureShowsItsHeaderEachTime() throws Exception {
        MainActivity main = main();
        account(1);
        // signInCallback is a private field of NavigationFragment. It is read by reflection from
        // the fragment in layout_navigation so a failure can be delivered directly.
        Field field = NavigationFragment.class.getDeclaredField("signInCallback");
        field.setAccessible(true);
        SignInCallback callback = (SignInCallback) field.get(main.getSupportFragmentManager().findFragmentById(R.id.layout_navigation));
        for (int i = 0; i < 2; i++) {
            // Opening the menu puts the sign-in header back.
            click(main, R.id.iv_menu);
            assertFalse(shown(main.findViewById(R.id.signFailureHeaderTv)));
            // The failure header shows only after the callback's posted work runs, hence the 600
            // ms of frames.
            callback.onSignInFailed("cancelled");
            idle(600);
            assertTrue(shown(main.findViewById(R.id.signFailureHeaderTv)));
        }
    }

    @Test
    public void menuShowsVipUntilSubscriptionExpires() throws Exception {
        MainActivity main = main();
        VpnConfig.Account account = account(1);
        click(main, R.id.fbSignTv);
        // An expiry 60 s after the current clock makes the account VIP: the menu item shows the
        // VIP info text and the name takes colorVip.
        account.subscription = new SubscriptionInfo("sub_monthly_try", now() + 60_000);
        click(main, R.id.iv_menu);
        assertEquals(main.getString(R.string.menu_vip_info), text(main, R.id.vipMenuTv));
        assertEquals(main.getResources().getColor(R.color.colorVip), ((TextView) main.findViewById(R.id.accountNameTv)).getCurrentTextColor());
        // An expiry equal to the current clock already counts as expired: the upgrade text returns
        // and the name goes back to opaque white.
        account.subscription = new SubscriptionInfo("sub_monthly_try", now());
        click(main, R.id.iv_menu);
        assertEquals(main.getString(R.string.menu_upgrade_vip), text(main, R.id.vipMenuTv));
        assertEquals(0xffffffff, ((TextView) main.findViewById(R.id.accountNameTv)).getCurrentTextColor());
    }

    @Test
    public void vipGuidesTrialUnpaidAndCloseLeadsOn() throws Exception {
        consent();
        // Listing the trial product is what makes the vip_guide dialog appear when the main screen
        // opens.
        VpnConfig.products.add("sub_monthly_try");
        MainActivity main = open();
        // Billing is not set to pay, so the trial tap fails, logs reason=3, and leaves the guide
        // up.
        click(dialog(main, "vip_guide").getView().findViewById(R.id.vip_trial_tv));
        assertTrue(logged("vip_guide_fail", "reason=3"));
        assertTrue(dialog(main, "vip_guide").getDialog().isShowing());
        click(dialog(main, "vip_guide").getView().findViewById(R.id.close_iv));
        // The close tap leads on: after 400 ms vip_guide is gone and guide2 has taken its place.
        idle(400);
        assertNull(dialog(main, "vip_guide"));
        click(dialog(main, "guide2").getView().findViewById(R.id.startTrialTv));
        assertTrue(logged("vip_guide2_fail", "reason=3"));
        // Choosing free use shows the splash and removes guide2.
        click(dialog(main, "guide2").getView().findViewById(R.id.useFreeTv));
        assertTrue(shown(main.findViewById(R.id.layout_splash)));
        idle(400);
        assertNull(dialog(main, "guide2"));
    }

    @Test
    public void subscriptionListsProductsAndBuys() {
        VpnConfig.products.add("sub_a");
        VpnConfig.products.add("sub_b");
        // A throwaway Activity starts the subscription screen, and the recorded intent then builds
        // it, with both listed products as radio buttons.
        SubscriptionActivity.start(Robolectric.setupActivity(Activity.class), "server", true, 1);
        SubscriptionActivity sub = Robolectric.buildActivity(SubscriptionActivity.class, next(SubscriptionActivity.class)).setup().get();
        RadioGroup products = sub.findViewById(R.id.rg_products);
        assertEquals(2, products.getChildCount());
        // The checked button is the second product, sub_b.
        assertEquals("sub_b", ((TextView) products.findViewById(products.getCheckedRadioButtonId())).getText().toString());
        assertEquals(sub.getString(R.string.sub_stream_title), text(sub, R.id.tv_sub_title));
        click(sub, R.id.tv_sub_buy);
        // Without a paid result, the buy shows the failure toast and the screen stays.
        assertEquals(sub.getString(R.string.sub_buy_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(sub.isFinishing());
        // Once billing reports paid, the same tap finishes the screen and logs
        // vip_server_try_succ. The empty param makes logged match any message of that event.
        BillingAgent.setPaidForTest(true);
        click(sub, R.id.tv_sub_buy);
        assertTrue(sub.isFinishing());
        assertTrue(logged("vip_server_try_succ", ""));
    }
}
