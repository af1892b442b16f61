// Stand-in for the ad library's SecondaryNativeAd type.
package co.mellevel.lib.ad.nativead;

public class SecondaryNativeAd extends BaseNativeAd {
}
