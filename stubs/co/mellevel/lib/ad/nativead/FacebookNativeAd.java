// Stand-in for the ad library's Facebook native ad; without the Audience Network SDK there is no
// underlying com.facebook.ads.NativeAd.
package co.mellevel.lib.ad.nativead;

import com.facebook.ads.NativeAd;

public class FacebookNativeAd extends PrimaryNativeAd {
    public NativeAd getNativeAd() {
        return null;
    }

    @Override
    public String getPlatform() {
        return "native_fb";
    }
}
