/*
 * Fills a FrameLayout with one native ad. setLayoutRes must come before bindAd, which tears down
 * any previous ad, inflates that layout into the frame and copies the ad's title, description,
 * call to action and images into it. destroy undoes a bind and removes the children, so bindAd can
 * run again for another ad.
 */
package free.vpn.proxy.china.vpn.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import co.mellevel.lib.ad.nativead.BaseNativeAd;

import free.vpn.proxy.china.vpn.R;

/**
 * Shows one native ad in the layout given by setLayoutRes; its action view takes the clicks.
 */
public class NativeAdView extends FrameLayout {
    /**
     * Layout inflated on each bindAd; it must contain every id that bindAd looks up.
     */
    private int layoutRes;
    private BaseNativeAd ad;

    public NativeAdView(Context context) {
        super(context);
    }

    public NativeAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLayoutRes(int layoutRes) {
        this.layoutRes = layoutRes;
    }

    public void bindAd(String from, final BaseNativeAd ad) {
        // The old ad is unregistered and its views removed first, so repeated binds never stack
        // layouts inside this frame.
        destroy();
        this.ad = ad;
        LayoutInflater.from(getContext()).inflate(layoutRes, this, true);
        ((TextView) findViewById(R.id.textViewAppName)).setText(ad.title);
        ((TextView) findViewById(R.id.textViewAppDesc)).setText(ad.description);
        TextView actionView = findViewById(R.id.textViewAction);
        actionView.setText(ad.callToAction);

        final ImageView iconView = findViewById(R.id.imageViewAdIcon);
        if (ad.iconBitmap != null) {
            iconView.setImageBitmap(ad.iconBitmap);
        } else {
            iconView.setImageResource(R.drawable.ic_ad_icon_default);
            // The icon can arrive after binding; the identity check drops a bitmap from an ad that
            // is no longer the bound one.
            ad.setOnIconLoadedListener((loadedAd, bitmap) -> {
                if (loadedAd == this.ad) iconView.setImageBitmap(bitmap);
            });
        }
        ImageView coverView = findViewById(R.id.imageViewAdPic);
        if (ad.coverBitmap != null) {
            coverView.setImageBitmap(ad.coverBitmap);
        } else {
            coverView.setImageResource(R.drawable.native_ad_default_image);
        }
        ad.registerView(actionView);
        setVisibility(VISIBLE);
    }

    public void destroy() {
        if (ad != null) {
            // Clearing the listener keeps a late icon of this ad from reaching views that are
            // about to be removed.
            ad.setOnIconLoadedListener(null);
            ad.unregisterView();
            ad = null;
        }
        removeAllViews();
    }
}
