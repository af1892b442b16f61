// Stand-in for the ad library's native ad: the content fields the screens draw, click
// registration, and icon/cover bitmaps loaded from their URLs on request.
package co.mellevel.lib.ad.nativead;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;

import co.mellevel.lib.ad.base.BaseAd;
import co.mellevel.lib.ad.image.ImageLoader;

public class BaseNativeAd extends BaseAd {
    public String title;
    public String description;
    public String callToAction;
    public String iconUrl;
    public String coverUrl;
    public Bitmap iconBitmap;
    public Bitmap coverBitmap;
    private OnImageLoadedListener iconListener;
    private OnImageLoadedListener coverListener;
    private View clickView;

    public interface OnImageLoadedListener {
        void onImageLoaded(BaseNativeAd ad, Bitmap bitmap);
    }

    public String getPlatform() {
        return "native";
    }

    public void registerView(View view) {
        unregisterView();
        clickView = view;
        view.setOnClickListener(v -> {
            if (adListener != null) adListener.onAdClicked();
        });
    }

    public void unregisterView() {
        if (clickView != null) clickView.setOnClickListener(null);
        clickView = null;
    }

    public void setOnIconLoadedListener(OnImageLoadedListener listener) {
        iconListener = listener;
        if (listener != null && iconBitmap == null && !TextUtils.isEmpty(iconUrl)) {
            ImageLoader.loadBitmap(iconUrl, bitmap -> {
                iconBitmap = bitmap;
                if (iconListener != null) iconListener.onImageLoaded(this, bitmap);
            });
        }
    }

    public void setOnCoverLoadedListener(OnImageLoadedListener listener) {
        coverListener = listener;
        if (listener != null && coverBitmap == null && !TextUtils.isEmpty(coverUrl)) {
            ImageLoader.loadBitmap(coverUrl, bitmap -> {
                coverBitmap = bitmap;
                if (coverListener != null) coverListener.onImageLoaded(this, bitmap);
            });
        }
    }
}
