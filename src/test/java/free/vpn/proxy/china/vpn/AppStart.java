/*
 * Drives the whole app in Robolectric for a fixed span of wall-clock time and acts as the system
 * on each pass. Each pass advances the main looper, launches any explicitly started activity as
 * the new top, answers an implicit one with consent and RESULT_OK, and creates and starts the VPN
 * service. After the span it prints the top screen's visible texts and renders its decor view to a
 * PNG.
 */
package free.vpn.proxy.china.vpn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowVpnService;

import java.io.FileOutputStream;
import java.time.Duration;

import co.mellevel.lib.openvpn.OpenVpnService;
import free.vpn.proxy.china.vpn.activity.GodActivity;

/**
 * The start (README): Robolectric is the host. It launches GodActivity as Android does, follows the
 * screens the app opens, creates the service it starts and grants the VPN consent once asked, then
 * prints the texts the top screen shows and writes it as a PNG. Not a test: surefire skips it
 * unless named with -Dtest=AppStart.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication host = shadowOf(app);
        // Animations run on the frame clock, the tunnel in real time: pause the one for the other.
        ShadowChoreographer.setPaused(true);
        // Created on the first started service and then reused, so later starts reach the same
        // instance, as on a device.
        ServiceController<OpenVpnService> vpn = null;
        Activity top = Robolectric.buildActivity(GodActivity.class).setup().get();
        // Runs for start.millis of wall-clock time, 8000 by default; the value is read as a long
        // from the system properties.
        long end = System.currentTimeMillis() + Long.getLong("start.millis", 8000);
        while (System.currentTimeMillis() < end) {
            // Each pass moves the fake clock 100 ms and sleeps 20 ms of real time, so due posts
            // run and background threads get to progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
            Intent next = host.getNextStartedActivity();
            // An intent without a component is taken as the VPN consent request. Consent is
            // granted before the result is returned, so the app's next prepare check passes.
            if (next != null && next.getComponent() == null) {
                ShadowVpnService.setPrepareResult(null);
                shadowOf(top).receiveResult(next, Activity.RESULT_OK, null);
            } else if (next != null) {
                Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                // Only activities named explicitly are launched; setup drives each one to resumed,
                // and the last one launched is what gets printed and drawn.
                top = Robolectric.buildActivity(type, next).setup().get();
            }
            Intent service = host.getNextStartedService();
            if (service != null && vpn == null) {
                vpn = Robolectric.buildService(OpenVpnService.class, service).create();
            }
            if (service != null) {
                vpn.withIntent(service).startCommand(0, 1);
            }
        }
        System.out.println("Screen: " + top.getClass().getSimpleName());
        View root = top.getWindow().getDecorView();
        printTexts(root);
        // The decor view is measured and laid out at its current size before drawing, so the
        // bitmap matches the screen's dimensions.
        root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
        root.layout(0, 0, root.getWidth(), root.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        String file = System.getProperty("start.png", "target/screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("PNG: " + file);
    }

    private static void printTexts(View view) {
        // A hidden view hides its whole subtree, so nothing under it is printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
