/*
 * Shows a full-screen native ad for the placement named in the launch intent, using the first
 * ready Facebook or AdMob native ad in AdLoader's list for that placement. Facebook ads are drawn
 * into this activity's own views. AdMob ads inflate their own layout into the root view, and the
 * custom views are hidden. The clicked and readyToClose flags, set by the ad listeners, decide in
 * onResume whether to show another ready ad or finish, and in onStop whether to reload the current
 * ad; onDestroy detaches the listeners and destroys an AdMob ad.
 */
package free.vpn.proxy.china.vpn.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Space;
import android.widget.TextView;

import co.mellevel.lib.ad.AdLoader;
import co.mellevel.lib.ad.base.BaseAd;
import co.mellevel.lib.ad.base.AdListenerAdapter;
import co.mellevel.lib.ad.nativead.AdmobNativeAd;
import co.mellevel.lib.ad.nativead.BaseNativeAd;
import co.mellevel.lib.ad.nativead.FacebookNativeAd;

import com.facebook.ads.AdChoicesView;
import com.facebook.ads.NativeAd;

import free.vpn.proxy.china.vpn.R;

import java.util.List;

public class FullNativeAdActivity extends Activity {

    private Context context;
    private ConstraintLayout rootView;
    private ImageView adPicView;
    private ImageView adIconView;
    private TextView appNameView;
    private TextView appDescView;
    private TextView actionView;
    private FrameLayout adChoiceLayout;
    private ContentLoadingProgressBar progressBar;
    private Space actionSpace;
    private Space adSpaceView;

    /**
     * The ad now on screen: showAd replaces it, the bitmap callbacks compare against it, and
     * onStop and onDestroy reload or release it.
     */
    private BaseNativeAd currentAd;
    private String placementName;
    /**
     * Set when the shown ad is clicked; onStop skips reloading a clicked ad, and onResume looks
     * for another ad only after a click.
     */
    private boolean clicked = false;
    /**
     * Set together with clicked by both click listeners; when it is true, onResume either shows a
     * fresh ad or finishes the page.
     */
    private boolean readyToClose = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.context = this;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_full_native_ad);
        bindViews();
    }

    public void bindViews() {
        rootView = findViewById(R.id.rootView);
        adPicView = findViewById(R.id.imageViewAdPic);
        adIconView = findViewById(R.id.imageViewAdIcon);
        appNameView = findViewById(R.id.textViewAppName);
        appDescView = findViewById(R.id.textViewAppDesc);
        actionView = findViewById(R.id.textViewAction);
        progressBar = findViewById(R.id.progressForwardingAd);
        adChoiceLayout = findViewById(R.id.adChoiceLayout);
        actionSpace = findViewById(R.id.actionSpace);
        adSpaceView = findViewById(R.id.adSpaceView);
    }

    /**
     * The placement goes under "placement_name", which onStart reads; a missing or empty name
     * makes the page finish at once.
     */
    public static void start(Context context, String placement) {
        Intent intent = new Intent(context, FullNativeAdActivity.class);
        intent.putExtra("placement_name", placement);
        context.startActivity(intent);
    }

    public void closePage(View view) {
        try {
            finish();
        } catch (Exception ignore) {
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The placement is read on every start, so returning to the page picks a ready ad again.
        placementName = getIntent().getStringExtra("placement_name");

        if (TextUtils.isEmpty(placementName)) {
            // With no placement there is nothing to show, so the page reports RESULT_OK and
            // closes.
            setResult(RESULT_OK);
            finish();
            return;
        }

        List<BaseAd> adList = AdLoader.getAdList(placementName);
        if (adList != null) {
            for (BaseAd ad : adList) {
                // Only the two native types this page can draw qualify. The first ready one that
                // shows without throwing is used, and an exception moves on to the next ad in the
                // list.
                if (ad.isReady() && (ad instanceof FacebookNativeAd || ad instanceof AdmobNativeAd)) {
                    try {
                        showAd((BaseNativeAd) ad);
                        setResult(RESULT_OK);
                        return;
                    } catch (Exception ignore) {
                    }
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // After a click, a ready ad from the same placement replaces the clicked one; if none is
        // ready, the page finishes.
        if (readyToClose) {
            if (clicked) {
                List<BaseAd> adList = AdLoader.getAdList(placementName);
                if (adList != null) {
                    for (BaseAd ad : adList) {
                        if (ad.isReady() && (ad instanceof AdmobNativeAd || ad instanceof FacebookNativeAd)) {
                            try {
                                showAd((BaseNativeAd) ad);
                                return;
                            } catch (Exception ignore) {
                            }
                        }
                    }
                }
            }

            try {
                finish();
            } catch (Exception ignore) {
            }
        } else if (currentAd == null) {
            try {
                finish();
            } catch (Exception ignore) {
            }
        }
    }

    private void showViews() {
        adPicView.setVisibility(View.VISIBLE);
        adIconView.setVisibility(View.VISIBLE);
        appNameView.setVisibility(View.VISIBLE);
        appDescView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.INVISIBLE);
        adChoiceLayout.setVisibility(View.VISIBLE);
        actionSpace.setVisibility(View.VISIBLE);
        actionView.setVisibility(View.VISIBLE);
    }

    private void hideViews() {
        adPicView.setVisibility(View.INVISIBLE);
        adIconView.setVisibility(View.INVISIBLE);
        appNameView.setVisibility(View.INVISIBLE);
        appDescView.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.INVISIBLE);
        adChoiceLayout.setVisibility(View.INVISIBLE);
        actionSpace.setVisibility(View.INVISIBLE);
        actionView.setVisibility(View.INVISIBLE);
    }

    private void showAd(final BaseNativeAd ad) {
        // Unregister first, so the previous ad stops tracking actionView before the views are
        // reused.
        if (currentAd != null) {
            currentAd.unregisterView();
        }

        // Remove the AdMob view left from a previously shown ad
        View adView = findViewById(R.id.admobRootView);
        if (adView != null) {
            rootView.removeView(adView);
        }

        // AdMob ads draw their own layout into rootView, sized from adSpaceView's layout params,
        // so the Facebook-style views are hidden; removing admobRootView above keeps these layouts
        // from stacking up.
        if (ad instanceof AdmobNativeAd) {
            hideViews();
            ViewGroup.LayoutParams spaceLp = adSpaceView.getLayoutParams();
            ((AdmobNativeAd) ad).show(rootView, R.layout.layout_full_native_ad_view, spaceLp);
            ad.setAdListener(new AdListenerAdapter() {
                @Override
                public void onAdClicked() {
                    super.onAdClicked();

                    clicked = true;
                    readyToClose = true;
                }

                @Override
                public void onAdClosed() {
                    super.onAdClosed();

                    // On close, the AdMob ad drops its listener and loads again.
                    ad.setAdListener(null);
                    ad.load();
                }
            });
            currentAd = ad;
            // The flags are reset so a click on the previous ad does not carry over to this one.
            clicked = false;
            readyToClose = false;
            return;
        }

        showViews();

        adChoiceLayout.removeAllViews();
        // Callers pass only AdMob or Facebook ads, so once past the AdMob branch this cast holds.
        NativeAd nativeAd = ((FacebookNativeAd) ad).getNativeAd();
        if (nativeAd != null) {
            AdChoicesView adChoicesView = new AdChoicesView(context, nativeAd, true);
            adChoiceLayout.addView(adChoicesView);
        }
        appNameView.setText(ad.title);
        if (!TextUtils.isEmpty(ad.description)) {
            appDescView.setText(ad.description);
        } else {
            appDescView.setVisibility(View.INVISIBLE);
        }
        actionView.setText(ad.callToAction);

        // The icon and cover follow the same three cases. A cached bitmap that is not recycled is
        // shown directly. An empty URL gets a fixed placeholder. Otherwise a loading image is
        // shown, and a listener sets the bitmap when it arrives.
        if (ad.iconBitmap != null && !ad.iconBitmap.isRecycled()) {
            adIconView.setImageBitmap(ad.iconBitmap);
        } else if (TextUtils.isEmpty(ad.iconUrl)) {
            adIconView.setImageResource(R.drawable.ad_load_icon);
        } else {
            adIconView.setImageResource(R.drawable.native_ad_load_icon);
            // The loaded bitmap is applied only if that ad is still currentAd, so a late callback
            // from a replaced ad is dropped.
            ad.setOnIconLoadedListener((loadedAd, bitmap) -> setIconBitmap(loadedAd, bitmap));
        }

        if (ad.coverBitmap != null && !ad.coverBitmap.isRecycled()) {
            adPicView.setImageBitmap(ad.coverBitmap);
        } else if (TextUtils.isEmpty(ad.coverUrl)) {
            adPicView.setImageResource(R.drawable.native_ad_default_image);
        } else {
            adPicView.setImageResource(R.drawable.native_ad_load_image);
            ad.setOnCoverLoadedListener((loadedAd, bitmap) -> setPicBitmap(loadedAd, bitmap));
        }

        ad.registerView(actionView);
        clicked = false;
        readyToClose = false;
        // On a Facebook click, the ad stops tracking the view and the call-to-action gives way to
        // the progress bar. The listener then removes itself, so later click events are not
        // handled again.
        ad.setAdListener(new AdListenerAdapter() {
            @Override
            public void onAdClicked() {
                super.onAdClicked();

                clicked = true;
                readyToClose = true;
                ad.unregisterView();

                actionView.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);

                ad.setAdListener(null);
            }
        });

        currentAd = ad;
    }

    /**
     * Target of the icon load callback; it ignores bitmaps for an ad that is no longer on screen.
     */
    private void setIconBitmap(BaseNativeAd ad, Bitmap bitmap) {
        if (currentAd != null && currentAd == ad) {
            adIconView.setImageBitmap(bitmap);
        }
    }

    private void setPicBitmap(BaseNativeAd ad, Bitmap bitmap) {
        if (currentAd != null && currentAd == ad) {
            adPicView.setImageBitmap(bitmap);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The AdChoices view is removed whenever the page stops; onStart calls showAd again when
        // the page returns, which rebuilds it for a Facebook ad.
        if (adChoiceLayout.getChildCount() > 0) {
            adChoiceLayout.removeAllViews();
        }

        // An ad that was not clicked is reloaded when the page leaves the foreground; a clicked
        // one is left alone.
        if (!clicked && currentAd != null) {
            currentAd.load();
        }
    }

    @Override
    protected void onDestroy() {
        // Detaches the listeners first, so no icon, cover or click callback reaches this destroyed
        // activity.
        if (currentAd != null) {
            currentAd.setOnIconLoadedListener(null);
            currentAd.setOnCoverLoadedListener(null);
            currentAd.setAdListener(null);
        }

        if (currentAd instanceof AdmobNativeAd) {
            ((AdmobNativeAd) currentAd).destroy();
        }

        super.onDestroy();
    }
}
