// Stand-in for the ad library's image loader: shows the placeholder, then the bitmap read from
// the URL on a background thread.
package co.mellevel.lib.ad.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

public class ImageLoader {
    public interface Callback {
        void onLoaded(Bitmap bitmap);
    }

    public static void load(Context context, String url, ImageView view, int placeholderRes) {
        view.setImageResource(placeholderRes);
        if (!TextUtils.isEmpty(url)) loadBitmap(url, view::setImageBitmap);
    }

    // Calls back on the main thread, and only when a bitmap was read.
    public static void loadBitmap(String url, Callback callback) {
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try (InputStream in = new URL(url).openStream()) {
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                if (bitmap != null) main.post(() -> callback.onLoaded(bitmap));
            } catch (Exception e) {
                Log.w("ImageLoader", "load failed: " + url, e);
            }
        }).start();
    }
}
