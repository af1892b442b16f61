// Stand-in for the ad library's FallbackNativeAd type.
package co.mellevel.lib.ad.nativead;

public class FallbackNativeAd extends BaseNativeAd {
}
