/*
 * Tests of the launch path: the routing screen, the consent screen and its policy link, the about
 * screen, and the main screen's splash, guides, maintenance notice and update prompt. Each test
 * starts from a fresh state and accepts consent where the main screen is needed. Time moves with
 * idle so the splash countdown and dismissals run. Stored preferences drive the once-per-day guide
 * and notice and the update prompt's interval and count. Remote config values written through
 * remoteConfig enable the prompt. A local ServerSocket serves an ad icon late, after the splash
 * that asked for it has gone.
 */
package free.vpn.proxy.china.vpn.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import co.mellevel.lib.ad.nativead.BaseNativeAd;
import co.mellevel.lib.model.ServerStatus;
import co.mellevel.lib.stat.config.OnlineConfig;
import co.mellevel.lib.utils.VpnConfig;

import free.vpn.proxy.china.vpn.R;
import free.vpn.proxy.china.vpn.activity.AboutActivity;
import free.vpn.proxy.china.vpn.activity.AgreePrivacyActivity;
import free.vpn.proxy.china.vpn.activity.GodActivity;
import free.vpn.proxy.china.vpn.activity.MainActivity;
import free.vpn.proxy.china.vpn.activity.PrivacyPolicyActivity;
import free.vpn.proxy.china.vpn.util.PrefUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;

public class StartScreensTest extends ScreenBase {

    @Test
    public void launchRoutesToConsentThenMain() {
        // Without stored consent the routing screen finishes and starts the consent screen. Once
        // agree_privacy is set, it starts the main screen instead.
        assertTrue(Robolectric.setupActivity(GodActivity.class).isFinishing());
        assertNotNull(next(AgreePrivacyActivity.class));
        PrefUtils.putBoolean(app, "agree_privacy", true);
        Robolectric.setupActivity(GodActivity.class);
        assertNotNull(next(MainActivity.class));
    }

    @Test
    public void consentAcceptStartsSdksAndMainCloseLeaves() throws Exception {
        // With nothing served remotely, app_config must still be found after accept.
        remoteConfig().clear();
        AgreePrivacyActivity consent = Robolectric.setupActivity(AgreePrivacyActivity.class);
        // Back does not leave the consent screen; only accept or close does.
        consent.onBackPressed();
        assertFalse(consent.isFinishing());
        click(consent, R.id.tv_accept);
        assertTrue(consent.isFinishing());
        assertNotNull(next(MainActivity.class));
        assertTrue(PrefUtils.getBoolean(app, "agree_privacy"));
        assertNotNull(OnlineConfig.getConfig("app_config"));

        // Consent is withdrawn so a new consent screen appears. Closing it finishes without
        // starting the main screen or storing agreement.
        PrefUtils.putBoolean(app, "agree_privacy", false);
        AgreePrivacyActivity closed = Robolectric.setupActivity(AgreePrivacyActivity.class);
        click(closed, R.id.iv_close);
        assertTrue(closed.isFinishing());
        assertNull(next(MainActivity.class));
        assertFalse(PrefUtils.getBoolean(app, "agree_privacy"));
    }

    @Test
    public void privacyPolicyLinkOpensPolicyPage() {
        TextView line = Robolectric.setupActivity(AgreePrivacyActivity.class).findViewById(R.id.tv_privacy_policy);
        Spanned text = (Spanned) line.getText();
        // The first clickable span must cover exactly the privacy_policy string. Clicking it
        // starts the policy page, which loads its URL into the web view.
        ClickableSpan link = text.getSpans(0, text.length(), ClickableSpan.class)[0];
        assertEquals(app.getString(R.string.privacy_policy), text.subSequence(text.getSpanStart(link), text.getSpanEnd(link)).toString());
        link.onClick(line);
        PrivacyPolicyActivity page = Robolectric.buildActivity(PrivacyPolicyActivity.class, next(PrivacyPolicyActivity.class)).setup().get();
        WebView web = page.findViewById(R.id.policy_web_view);
        assertEquals("http://www.policy-site.example/?p=9", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void aboutShowsVersionAndPolicyLink() {
        AboutActivity about = Robolectric.setupActivity(AboutActivity.class);
        assertEquals("1.0", text(about, R.id.version_tv));
        click(about, R.id.policy_tv);
        assertNotNull(next(PrivacyPolicyActivity.class));
    }

    @Test
    public void mainStartRevealsSplashThenLeaves() throws Exception {
        MainActivity main = main();
        View splash = main.findViewById(R.id.layout_splash);
        Drawable logo = main.findViewById(R.id.clip_logo).getBackground();
        assertTrue(shown(splash));
        // The logo clip starts below 10000, the full drawable level, and reaches it after 1 s of
        // reveal.
        assertTrue(logo.getLevel() < 10000);
        idle(1000);
        assertEquals(10000, logo.getLevel());
        assertTrue(shown(main.findViewById(R.id.countdown_progressbar)));
        // Four more seconds end the countdown: the splash is hidden and clip_logo has left the
        // view tree.
        idle(4000);
        assertFalse(shown(splash));
        assertNull(main.findViewById(R.id.clip_logo));
    }

    @Test
    public void closeButtonSkipsSplashForGood() throws Exception {
        MainActivity main = main();
        idle(1000);
        click(main, R.id.iv_close_splash);
        idle(500);
        // Gone with its fragment, not shrunk into the app-wall icon.
        assertFalse(shown(main.findViewById(R.id.layout_splash)));
        assertFalse(shown(main.findViewById(R.id.iv_app_wall)));
        assertNull(main.findViewById(R.id.clip_logo));
    }

    @Test
    public void adIconArrivingAfterTheSplashClosedIsIgnored() throws Exception {
        // Port 0 takes a free local port, and the app's request for the icon waits unanswered
        // until the accept below.
        try (ServerSocket icons = new ServerSocket(0)) {
            BaseNativeAd splashAd = new BaseNativeAd();
            splashAd.iconUrl = "http://127.0.0.1:" + icons.getLocalPort() + "/icon.png";
            ad("splash", splashAd);
            MainActivity main = main();
            idle(1000);
            click(main, R.id.iv_close_splash);
            idle(500);
            assertNull(main.findViewById(R.id.clip_logo));
            // The shown ad's icon is served only now, after its splash has gone.
            icons.setSoTimeout(5000);
            // accept throws after 5 s if no request has arrived, which fails the test.
            try (Socket s = icons.accept()) {
                // An HTTP/1.0 answer with no length, so closing the socket at the end of the block
                // ends the body.
                s.getOutputStream().write("HTTP/1.0 200 OK\r\n\r\n".getBytes());
                s.getOutputStream().write(Files.readAllBytes(Paths.get("src/main/res/drawable/ic_launcher.png")));
            }
            // Polls up to 100 × 20 ms = 2 s for the decoded bitmap, then idles so any posted work
            // aimed at the closed splash runs without throwing.
            for (int i = 0; i < 100 && splashAd.iconBitmap == null; i++) Thread.sleep(20);
            idle(100);
            assertNotNull(splashAd.iconBitmap);
        }
    }

    @Test
    public void leavingDuringLogoRevealEndsTheSplash() throws Exception {
        consent();
        // Updates are enabled with a 24 h interval and one showing, so a prompt would follow a
        // normal splash end.
        updateConfig(24, 1);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        idle(100);
        // The screen is torn down 100 ms in, still during the logo reveal.
        main.pause().stop().destroy();
        // No countdown, dismissal or update prompt follows on the closed screen.
        idle(5000);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void mainStartShowsVipGuideFirstOncePerDay() throws Exception {
        consent();
        // A listed trial product brings the vip_guide dialog on the first open instead of the
        // splash.
        VpnConfig.products.add("sub_monthly_try");
        MainActivity main = open();
        assertTrue(dialog(main, "vip_guide").getDialog().isShowing());
        assertFalse(shown(main.findViewById(R.id.layout_splash)));
        // A second open on the same day shows no guide and shows the splash instead.
        MainActivity again = open();
        assertNull(dialog(again, "vip_guide"));
        assertTrue(shown(again.findViewById(R.id.layout_splash)));
    }

    @Test
    public void maintenanceNoticeUntilGotItToday() throws Exception {
        consent();
        // An account with the MAINTAIN status brings up the maintenance layout.
        account(ServerStatus.MAINTAIN);
        MainActivity main = open();
        assertTrue(shown(main.findViewById(R.id.layout_maintain)));
        click(main, R.id.tv_got_it);
        assertFalse(shown(main.findViewById(R.id.layout_maintain)));
        // After got it, a new open on the same day has no maintenance layout at all.
        assertNull(open().findViewById(R.id.layout_maintain));
    }

    private static void updateConfig(int intervalHour, int maxTimes) throws Exception {
        // Builds app_config with updates on, latest_version 2 and two description lines. As the
        // interval test shows, (1, 2) prompts once an hour has passed since the last showing, up
        // to two counted showings.
        remoteConfig().put("app_config", "{\"update\":{\"enable\":true,\"max_times\":" + maxTimes
                + ",\"interval_hour\":" + intervalHour + ",\"latest_version\":2,\"desc\":[\"Faster\",\"Fixes\"]}}");
    }

    @Test
    public void updatePromptAfterSplashOpensStore() throws Exception {
        MainActivity main = main();
        updateConfig(24, 1);
        // Config set after the main screen opened still takes effect: the prompt shows when the
        // splash leaves, within 5 s.
        idle(5000);
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        // Description lines are numbered from 1, and each ends in a newline.
        assertEquals("1. Faster\n2. Fixes\n", ((TextView) prompt.findViewById(R.id.tv_update_desc)).getText().toString());
        // The confirm button dismisses the prompt and opens the store page.
        prompt.findViewById(R.id.tv_update_sure).performClick();
        assertFalse(prompt.isShowing());
        assertEquals("market://details?id=" + app.getPackageName(), shadowOf(app).getNextStartedActivity().getDataString());
    }

    /** Whether the splash leaving (reopened from the app-wall icon) brings the update prompt. */
    private boolean prompts(MainActivity main, long lastShown, int times) {
        PrefUtils.putLong(app, "key_last_show_update_millis", lastShown);
        PrefUtils.putInt(app, "show_update_times", times);
        // The latest dialog before the tap is kept, so a prompt counts only if a new dialog is
        // showing afterwards.
        Dialog before = ShadowDialog.getLatestDialog();
        // Tapping the app-wall icon reopens the splash, and 5 s let it run out and leave.
        click(main, R.id.iv_app_wall);
        idle(5000);
        Dialog prompt = ShadowDialog.getLatestDialog();
        if (prompt == before || !prompt.isShowing()) return false;
        // Dismissed so the next call starts with no prompt showing.
        prompt.dismiss();
        return true;
    }

    @Test
    public void updatePromptIntervalCountAndDailyReset() throws Exception {
        MainActivity main = main();
        idle(5000);
        // The clock once the first splash has gone. Each later call moves the clock 5 s further
        // on.
        long now = now();
        long hour = 3600_000L;
        updateConfig(1, 2);
        // With a 1 h interval, a showing 59 min ago is too soon and 61 min ago is due. The shown
        // count goes from 0 to 1 and the stored time to at least now.
        assertFalse(prompts(main, now - hour + 60_000, 0));
        assertTrue(prompts(main, now - hour - 60_000, 0));
        assertEquals(1, PrefUtils.getInt(app, "show_update_times"));
        assertTrue(PrefUtils.getLong(app, "key_last_show_update_millis") >= now);
        // With interval 0, a count of 1 out of 2 still prompts, and a count of 2 does not.
        updateConfig(0, 2);
        assertTrue(prompts(main, now(), 1));
        assertFalse(prompts(main, now(), 2));
        // With the last showing 48 h earlier, on an earlier day, the count starts over and the
        // prompt shows, leaving the count at 1.
        assertTrue(prompts(main, now - 48 * hour, 2));
        assertEquals(1, PrefUtils.getInt(app, "show_update_times"));
    }
}
