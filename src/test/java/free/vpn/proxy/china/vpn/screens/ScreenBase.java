/*
 * Resets the app before and after each test, fixes the clock, pauses frames, and gives the screen
 * tests small helpers. Main-thread work moves only through idle, which advances the paused looper
 * in 16 ms frames, so every click is followed by a short idle. Helpers fake the consent step, the
 * account, the ads under a placement and the remote config values. Others read back started
 * intents, dialogs by tag, analytics log lines, texts and visibility.
 */
package free.vpn.proxy.china.vpn.screens;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import co.mellevel.lib.VpnManager;
import co.mellevel.lib.ad.AdLoader;
import co.mellevel.lib.ad.base.BaseAd;
import co.mellevel.lib.stat.config.OnlineConfig;
import co.mellevel.lib.utils.VpnConfig;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import free.vpn.proxy.china.vpn.FreshProcess;
import free.vpn.proxy.china.vpn.R;
import free.vpn.proxy.china.vpn.activity.MainActivity;
import free.vpn.proxy.china.vpn.core.AppContext;
import free.vpn.proxy.china.vpn.util.PrefUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

/**
 * Shared setup of the screen tests: each test is a fresh install of the app. The app's and the
 * library's code are instrumented so that, as on a device, they read the one clock the framework
 * (DateUtils) reads too, which idleFor advances.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"free.vpn.proxy.china.vpn", "co.mellevel.lib"})
public abstract class ScreenBase {
    // The running test application, cast to AppContext so initSdks can be called on it.
    final AppContext app = (AppContext) RuntimeEnvironment.getApplication();
    // Ads placed by this test. JUnit builds a new instance per test, so the after-run release
    // touches only this test's ads.
    private final List<BaseAd> ads = new ArrayList<>();

    @Before
    @After
    public void clean() throws Exception {
        // Each test is a new install: nothing of an earlier test's process is left.
        FreshProcess.reset();
        // Ads are released after the process reset; on the before-run the list is still empty.
        for (BaseAd ad : ads) ad.release();
        // Loads the online config defaults from the app's XML, so getConfig has values before any
        // remote fetch.
        OnlineConfig.init(app, R.xml.default_online_config);
    }

    @Before
    public void clock() {
        // Frames run only as idleFor advances the clock, which starts at noon of the real date.
        ShadowChoreographer.setPaused(true);
        // Only the hour is set to 12; the minutes, seconds and date keep their real values.
        Calendar noon = Calendar.getInstance();
        noon.set(Calendar.HOUR_OF_DAY, 12);
        SystemClock.setCurrentTimeMillis(noon.getTimeInMillis());
    }

    /** The clock the app reads (its System.currentTimeMillis). */
    static long now() {
        return SystemClock.uptimeMillis();
    }

    /** What the consent screen does on accept; the library then loads its stored lists. */
    void consent() throws InterruptedException {
        // Stores the same preference the launch screen checks before routing to the main screen.
        PrefUtils.putBoolean(app, "agree_privacy", true);
        app.initSdks();
        // Polls up to 300 × 10 ms = 3 s until the cached VpnManager has a server list. It returns
        // either way, so a list still missing after 3 s is left to the test.
        for (int i = 0; i < 300 && VpnManager.getCachedInstance().getServerList() == null; i++) {
            Thread.sleep(10);
        }
    }

    MainActivity main() throws InterruptedException {
        consent();
        return open();
    }

    static MainActivity open() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // idle(0) runs no frame step, only the messages already due, such as those posted during
        // setup.
        idle(0);
        return main;
    }

    static VpnConfig.Account account(int status) {
        // Replaces the shared static account with a new one for user 1001. The returned object
        // stays live, so a test can set its subscription later.
        VpnConfig.account = new VpnConfig.Account();
        VpnConfig.account.userId = 1001;
        VpnConfig.account.status = status;
        return VpnConfig.account;
    }

    void ad(String placement, BaseAd ad) {
        // Kept for release in clean and handed to AdLoader under the placement name.
        ads.add(ad);
        AdLoader.putAd(placement, ad);
    }

    /** The remote config stand-in serves its defaults; tests change what it serves here. */
    @SuppressWarnings("unchecked")
    public static Map<String, String> remoteConfig() throws Exception {
        // Reads the singleton's private values map by reflection. The live map is returned, so put
        // and clear change what is served.
        Field f = FirebaseRemoteConfig.class.getDeclaredField("values");
        f.setAccessible(true);
        return (Map<String, String>) f.get(FirebaseRemoteConfig.getInstance());
    }

    /** Runs the main thread for the given time, frame by frame. */
    static void idle(long millis) {
        // Steps are at most 16 ms: idle(100) runs six steps of 16 ms and one of 4 ms, and the
        // final idle then runs whatever is due at the end time.
        for (long step; millis > 0; millis -= step) {
            step = Math.min(millis, 16);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void click(Activity activity, int id) {
        click(activity.findViewById(id));
    }

    /** Taps the view, then lets a few frames run (a pending layout holds posted messages). */
    static void click(View view) {
        view.performClick();
        idle(100);
    }

    /** The next started screen of the given class, skipping others. */
    Intent next(Class<?> type) {
        // Intents of other classes are consumed and lost during the search; returns null when none
        // matches.
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(type.getName())) return i;
        }
        return null;
    }

    static DialogFragment dialog(FragmentActivity activity, String tag) {
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    static boolean logged(String event, String param) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Analytics")) {
            // The message must start with the event name plus a space, so a longer event sharing
            // the prefix does not match. An empty param matches any message of the event.
            if (item.msg.startsWith(event + " ") && item.msg.contains(param)) return true;
        }
        return false;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static boolean shown(View view) {
        // A missing view counts as not shown; only the view's own visibility is checked, not its
        // parents'.
        return view != null && view.getVisibility() == View.VISIBLE;
    }
}
