/*
 * Screen tests for the full-screen native ad and the rounded image view. Each test places an ad
 * object under a placement name through the base's ad helper, starts FullNativeAdActivity for that
 * placement, and rebuilds the started screen from the recorded intent. The ad screen shows the
 * placed ad's texts, or finishes at once when nothing is placed under the name. Leaving the main
 * screen for more than 30 seconds brings a loading dialog and then the return ad. CornerImageView
 * keeps a fixed width-to-height ratio and rejects negative radii.
 */
package free.vpn.proxy.china.vpn.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.View.MeasureSpec;

import co.mellevel.lib.ad.nativead.FacebookNativeAd;

import free.vpn.proxy.china.vpn.R;
import free.vpn.proxy.china.vpn.activity.FullNativeAdActivity;
import free.vpn.proxy.china.vpn.activity.MainActivity;
import free.vpn.proxy.china.vpn.view.CornerImageView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class AdScreensTest extends ScreenBase {

    /**
     * Starts the ad screen from a throwaway Activity, then builds it from the intent recorded for
     * FullNativeAdActivity, so the screen under test is the one the start call would open.
     */
    private FullNativeAdActivity fullAd(String placement) {
        FullNativeAdActivity.start(Robolectric.setupActivity(Activity.class), placement);
        return Robolectric.buildActivity(FullNativeAdActivity.class, next(FullNativeAdActivity.class)).setup().get();
    }

    @Test
    public void fullScreenAdShownWhenFilledClosedWhenNot() {
        FacebookNativeAd ad = new FacebookNativeAd();
        ad.title = "Fast VPN";
        ad.description = "Private and free";
        ad.callToAction = "Install";
        ad("t1_full", ad);
        FullNativeAdActivity shown = fullAd("t1_full");
        assertFalse(shown.isFinishing());
        assertEquals("Fast VPN", text(shown, R.id.textViewAppName));
        assertEquals("Private and free", text(shown, R.id.textViewAppDesc));
        assertEquals("Install", text(shown, R.id.textViewAction));
        // Nothing was placed under this name, so the screen finishes during its own setup.
        assertTrue(fullAd("t1_empty").isFinishing());
    }

    /**
     * True only while the newest dialog is a showing ProgressDialog; a dismissed one or any other
     * kind of dialog counts as not loading.
     */
    private static boolean returnLoading() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof ProgressDialog && dialog.isShowing();
    }

    @Test
    public void returnAdAfterMoreThan30sAway() throws Exception {
        FacebookNativeAd returnAd = new FacebookNativeAd();
        returnAd.title = "Fast VPN";
        ad("app_return", returnAd);
        consent();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        main.pause();
        // Exactly 30 000 ms away brings nothing; the next pass uses 30 001 ms, so the rule is
        // strictly more than 30 s.
        idle(30_000);
        main.resume();
        assertFalse(returnLoading());
        main.pause();
        idle(30_001);
        main.resume();
        assertTrue(returnLoading());
        // After 1 200 ms the loading dialog is gone and the ad screen has been started with the
        // app_return placement.
        idle(1200);
        assertFalse(returnLoading());
        Intent ad = next(FullNativeAdActivity.class);
        assertEquals("app_return", ad.getStringExtra("placement_name"));
        FullNativeAdActivity shown = Robolectric.buildActivity(FullNativeAdActivity.class, ad).setup().get();
        assertEquals("Fast VPN", text(shown, R.id.textViewAppName));
        // The close button finishes the ad screen.
        click(shown, R.id.iv_close_ad);
        assertTrue(shown.isFinishing());
    }

    @Test
    public void cornerImageViewKeepsRatioAndRefusesNegativeRadius() {
        CornerImageView view = new CornerImageView(app, Robolectric.buildAttributeSet().build());
        view.setPadding(8, 0, 8, 0);
        view.measure(MeasureSpec.makeMeasureSpec(320, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // Width 320 less 8 + 8 padding leaves 304, and 304 × 9 / 16 = 171, with no vertical
        // padding added.
        assertEquals(171, view.getMeasuredHeight());
        view.measure(MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(180, MeasureSpec.EXACTLY));
        // With the height fixed at 180, 180 × 16 / 9 = 320, plus the 16 of horizontal padding
        // gives 336, well under the 1000 limit.
        assertEquals(336, view.getMeasuredWidth());
        // A layer list is rounded layer by layer; setting one does not throw.
        view.setImageDrawable(new LayerDrawable(new Drawable[]{new ColorDrawable(Color.RED)}));
        // Both the general radius and a single-corner radius must throw IllegalArgumentException
        // for -4dp; fail() runs only if the constructor accepts the value.
        for (int attr : new int[]{R.attr.corner_radius, R.attr.corner_top_right_radius}) {
            try {
                new CornerImageView(app, Robolectric.buildAttributeSet().addAttribute(attr, "-4dp").build());
                fail();
            } catch (IllegalArgumentException expected) {
            }
        }
    }
}
