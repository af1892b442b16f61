// Stand-in for the ad library's native ad shown as an interstitial.
package co.mellevel.lib.ad.interstitial;

import co.mellevel.lib.ad.nativead.BaseNativeAd;

public class NativeInterstitialAd extends BaseNativeAd {
}
