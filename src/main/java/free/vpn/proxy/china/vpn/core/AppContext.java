/*
 * Sets up the process-wide application object: it holds the static instance and the flags shared
 * with ActivityLifecycleObserver (lastPauseTime, suppressReturnAd) and starts the SDKs. onCreate
 * returns early in any process whose name is not the package name, so there getInstance stays
 * null. Full SDK setup waits for the "agree_privacy" preference. initSdks is public so it can run
 * later, once consent is given.
 */
package free.vpn.proxy.china.vpn.core;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.multidex.MultiDex;
import android.text.TextUtils;

import co.mellevel.lib.VpnManager;
import co.mellevel.lib.fb.util.MetaDataUtil;
import co.mellevel.lib.stat.StatAgent;
import co.mellevel.lib.stat.StatInitializer;
import co.mellevel.lib.stat.config.OnlineConfig;
import co.mellevel.lib.vip.core.VipManager;

import free.vpn.proxy.china.vpn.R;
import free.vpn.proxy.china.vpn.activity.MainActivity;
import free.vpn.proxy.china.vpn.common.AdManager;
import free.vpn.proxy.china.vpn.common.VipConfig;
import free.vpn.proxy.china.vpn.util.EventTracker;
import free.vpn.proxy.china.vpn.util.PrefUtils;

public class AppContext extends Application {
    /**
     * Set only in the main process's onCreate; null before that and in any other process.
     */
    private static AppContext instance;

    private boolean foreground = true;
    private long lastPauseTime = 0;
    private boolean suppressReturnAd = false;

    public static AppContext getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        final String processName = EventTracker.getProcessName(this, android.os.Process.myPid());
        if (!TextUtils.equals(processName, getPackageName())) {
            // avoid start multi process
            return;
        }
        instance = this;
        // Runs regardless of privacy consent; everything in initSdks waits for it.
        StatInitializer.preInit(this);

        if (PrefUtils.getBoolean(this, "agree_privacy")) {
            initSdks();
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installing MultiDex in attachBaseContext, which runs before onCreate, makes classes in
        // secondary dex files loadable by the time onCreate runs.
        MultiDex.install(this);
    }

    public boolean getForeground() {
        return foreground;
    }

    public void setForeground(boolean isForeground) {
        foreground = isForeground;
    }

    public void setLastPauseTime(long time) {
        lastPauseTime = time;
    }

    public long getLastPauseTime() {
        return lastPauseTime;
    }

    public void setSuppressReturnAd(boolean suppress) {
        suppressReturnAd = suppress;
    }

    public boolean shouldShowReturnAd() {
        // Inverted flag: true unless a non-ad screen paused since the last activity resume.
        return !suppressReturnAd;
    }

    public void initSdks() {
        // The observer is registered before the ad SDKs start, and register ignores repeat calls
        // to initSdks.
        ActivityLifecycleObserver.register(this);
        initThirdPartySdks();
        // Called for its side effect; the following lines use getCachedInstance, so this call must
        // come first.
        VpnManager.getInstance(this);
        VpnManager.getCachedInstance().refresh();
        AdManager.init(this);
        VipManager.init(this, VipConfig.getInstance().getConfig());

        Intent intent = new Intent(this, MainActivity.class);
        // NEW_TASK is needed because the intent is built from the application context rather than
        // an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        VpnManager.getCachedInstance().startVpnIntent(PendingIntent.getActivity(this, 0, intent, 0));
        VpnManager.getCachedInstance().prepareConfig(getString(R.string.app_name));
    }

    private void initThirdPartySdks() {
        StatAgent.init(this);
        StatAgent.initFlurry(this, MetaDataUtil.getValue(this, "FLURRY_API_KEY"));
        com.google.firebase.FirebaseApp.initializeApp(this);
        OnlineConfig.init(this, R.xml.default_online_config);
    }
}
